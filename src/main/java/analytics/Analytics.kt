package analytics

import android.util.Pair
import tracking.Tracker

object Analytics {
    // Sends the event with its parameters through Tracker.sender; nothing is sent before initModule.
    fun track(event: AnalyticsEvent, vararg params: Pair<String, String>) {
        Tracker.sender?.send(event, params.toList())
    }
}

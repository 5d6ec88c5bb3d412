/*
 * Builds a JSON body from the event name, the app's package name and each parameter pair, then
 * posts it to /tracking; only a log line follows either way.
 */
package analytics

import android.content.Context
import android.util.Pair
import log.Logger
import network.ApiClient
import org.json.JSONObject

class AnalyticsSender(private val context: Context) {
    private val logger = Logger.create("AnalyticsSender")

    fun send(event: AnalyticsEvent, params: List<Pair<String, String>>) {
        val body = JSONObject().put("event", event.name).put("app", context.packageName)
        for (param in params) {
            // A parameter named event or app replaces that field.
            body.put(param.first, param.second)
        }
        ApiClient.getInstance().call("POST", "/tracking", body) {}
            .enqueue({ logger.debug("sent ${event.name}") }, { logger.debug("tracking failed: $it") })
    }
}

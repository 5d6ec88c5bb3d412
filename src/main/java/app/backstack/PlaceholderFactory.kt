package app.backstack

import android.widget.FrameLayout
import app.widget.PlaceholderView

/**
 * Ignores the container and returns a new PlaceholderView for host.
 */
class PlaceholderFactory(private val host: ScreenActivity) : Function1<FrameLayout, Any?> {
    override fun invoke(container: FrameLayout): Any {
        return PlaceholderView(host)
    }
}

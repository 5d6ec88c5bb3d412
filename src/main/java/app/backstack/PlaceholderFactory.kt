/*
 * Screen factory that ignores the container and returns a new PlaceholderView built on the host on
 * every call.
 */
package app.backstack

import android.widget.FrameLayout
import app.widget.PlaceholderView

class PlaceholderFactory(private val host: ScreenActivity) : Function1<FrameLayout, BaseStackView> {
    override fun invoke(container: FrameLayout): BaseStackView {
        return PlaceholderView(host)
    }
}

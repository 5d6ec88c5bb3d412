/*
 * Screen factory that ignores the container and returns a new WebViewFragment built on the host on
 * every call.
 */
package app.backstack

import android.widget.FrameLayout
import com.navercorp.nng.android.sdk.ui.WebViewFragment

class WebViewFactory(private val host: ScreenActivity) : Function1<FrameLayout, BaseStackView> {
    override fun invoke(container: FrameLayout): BaseStackView {
        return WebViewFragment(host)
    }
}

/*
 * A transaction step that builds a screen with the factory and schedules its attachment. The new
 * view gets the optional tag as a deferred activation, the page-finished listener when it is a
 * WebViewFragment, and the indicator as its pager callback. An AttachViewAction for containerView
 * is then queued on the transaction, which is labeled with the view's tag name. The secondary
 * constructor draws the container, listener and indicator from a ScreenActivity.
 */
package app.backstack

import android.widget.FrameLayout
import app.backstack.web.WebViewClientListener
import com.navercorp.nng.android.sdk.ui.WebViewFragment
import com.navercorp.nng.android.sdk.ui.custom.IndicatorView

class FragmentCommitAction(
    private val factory: (FrameLayout) -> BaseStackView,
    private val containerView: FrameLayout,
    private val listener: WebViewClientListener,
    private val indicator: IndicatorView,
    private val tag: Any?
) : Function1<FragmentStack.Transaction, Unit> {
    constructor(factory: (FrameLayout) -> BaseStackView, host: ScreenActivity, tag: Any?)
        : this(factory, host.contentView, host, host.indicator, tag)

    override fun invoke(transaction: FragmentStack.Transaction) {
        factory(containerView).also {
            tag?.let { tag ->
                it.activateWhenAttached(tag)
            }
            if (it is WebViewFragment) {
                it.setPageFinishedListener(listener)
            }
            it.bindViewPagerCallback(indicator)
            transaction.actions.add(AttachViewAction(it, containerView, transaction))
            transaction.withTag(it.getTagName())
        }
    }
}

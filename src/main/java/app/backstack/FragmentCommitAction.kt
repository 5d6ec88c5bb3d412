package app.backstack

import android.widget.FrameLayout
import com.navercorp.nng.android.sdk.ui.WebViewFragment

class FragmentCommitAction(
    private val factory: (FrameLayout) -> BaseStackView,
    private val host: ScreenActivity,
    private val tag: Any?
) : Function1<LifecycleDispatcher.Transaction, Unit> {
    /**
     * Builds the view into the host container and queues an AttachViewAction. Tags the transaction
     * with the view's tag name. A non-null tag is activated once attached.
     */
    override fun invoke(transaction: LifecycleDispatcher.Transaction) {
        factory(host.containerView).also {
            tag?.let { tag ->
                it.activateWhenAttached(tag)
            }
            if (it is WebViewFragment) {
                it.setPageFinishedListener(host)
            }
            it.bindViewPagerCallback(host.indicator)
            it.getTagName()
            transaction.actions.add(AttachViewAction(it, host.containerView, transaction))
            transaction.withTag(it.getTagName())
        }
    }
}

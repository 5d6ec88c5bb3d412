package sdk

import android.app.Activity
import android.net.Uri
import android.widget.FrameLayout
import app.backstack.BaseFragment
import app.backstack.FragmentCommitAction
import app.backstack.ScreenDialog
import app.backstack.screen.CurrentScreen
import com.navercorp.nng.android.sdk.ui.WebViewFragment
import config.ApiConfig
import core.SdkCore

/**
 * Runs the SDK's work on the main thread, and opens and closes the SDK dialog that its pages show
 * in, over the game's activity.
 */
class SdkController {

    fun post(task: () -> Unit) {
        SdkCore.handler.post { task() }
    }

    fun postDelayed(delay: Long, task: () -> Unit) {
        SdkCore.handler.postDelayed({ task() }, delay)
    }

    // Runs a loader on the main thread; a loader opens its page with show.
    fun load(loader: () -> Unit) {
        SdkCore.runOnMainThread(loader)
    }

    fun unload(dispatch: Boolean) {
        close(dispatch)
    }

    /**
     * Dismisses the SDK dialog; with dispatch the dismissal is posted to the main thread instead of
     * run now.
     */
    fun close(dispatch: Boolean) {
        val dialog = SdkCore.dialog ?: return
        SdkCore.dialog = null
        if (dispatch) post(dialog::dismiss) else SdkCore.runOnMainThread(dialog::dismiss)
    }

    // The writer asks over SdkCore.currentActivity before back leaves it, so it is set here as the
    // start calls set it.
    fun openFeedWriter(context: Activity, url: String = ApiConfig.loungePage("write")) {
        SdkCore.currentActivity = context
        show(context, url)
    }

    fun writeFeed(context: Activity, boardId: Int, title: String, content: String, image: Uri) {
        openFeedWriter(context, Uri.parse(ApiConfig.loungePage("write")).buildUpon()
            .appendQueryParameter("boardId", boardId.toString())
            .appendQueryParameter("title", title)
            .appendQueryParameter("content", content)
            .appendQueryParameter("image", image.toString())
            .build().toString())
    }

    /**
     * Pushes a web page onto the SDK dialog's stack, opening the dialog over activity first when
     * none is showing.
     */
    fun show(activity: Activity, url: String) = SdkCore.runOnMainThread {
        val dialog = SdkCore.dialog ?: openDialog(activity)
        val factory = { container: FrameLayout ->
            WebViewFragment(container.context).apply { keyboardDetector = dialog.keyboardDetector }
        }
        dialog.dispatcher.transact(FragmentCommitAction(factory, dialog.contentView, dialog, dialog.indicator, url))
    }

    private fun openDialog(activity: Activity): ScreenDialog {
        // The dialog's host lifecycle is a headless fragment's, added to the game's activity once.
        val host = BaseFragment.hostOf(activity)
        if (CurrentScreen.instance == null) {
            CurrentScreen.initInstance(activity)
        }
        val dialog = ScreenDialog(activity, host.lifecycle, android.R.style.Theme_Translucent_NoTitleBar)
        host.observers.add(dialog)
        dialog.setOnDismissListener {
            host.observers.remove(dialog)
            if (SdkCore.dialog === dialog) SdkCore.dialog = null
        }
        SdkCore.dialog = dialog
        dialog.show()
        return dialog
    }
}

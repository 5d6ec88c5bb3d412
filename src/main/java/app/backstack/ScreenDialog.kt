/*
 * Shows the same back, close and indicator chrome as the activity, inside a dialog whose back
 * stack is BaseDialog's dispatcher. onCreate inflates the layout and sets up a KeyboardDetector
 * popup that uses CurrentScreen's expand threshold. The popup is shown once the root view is
 * attached, and dismiss removes it along with its listener and cache. Stack pushes and pops and
 * page starts refresh the buttons, and applySystemUiFlags sets the decor flags according to the
 * dimmed state and orientation.
 */
package app.backstack

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.PopupWindow
import androidx.lifecycle.Lifecycle
import app.backstack.res.R
import app.backstack.screen.CurrentScreen
import app.backstack.screen.KeyboardDetector
import app.backstack.web.WebViewClientListener
import com.navercorp.nng.android.sdk.ui.custom.IndicatorView
import core.SdkCore

class ScreenDialog(context: Context, lifecycle: Lifecycle, themeResId: Int)
    : BaseDialog(context, lifecycle, themeResId)
    , WebViewClientListener
{
    lateinit var contentView: FrameLayout
    lateinit var backButton: ImageView
    lateinit var closeButton: ImageView
    lateinit var indicator: IndicatorView
    // Created in onCreate, and dismiss uses it, so onCreate must have run before the dialog is
    // dismissed.
    lateinit var keyboardDetector: KeyboardDetector

    // The last record is never popped. The dialog is dismissed instead, through this class's
    // override, so the detector popup goes with it.
    fun popOrDismiss() {
        // With two records, the top one is popped and one is left; with one record, the dialog is
        // dismissed.
        if (dispatcher.backStack.size > 1)
            dispatcher.popTop()
        else
            dismiss()
    }

    // Undimmed, the activity's current flags are copied and hide-navigation, stable and sticky
    // immersive are added. Dimmed in portrait, the flags are replaced by plain IMMERSIVE. Dimmed
    // in landscape, nothing changes. A missing window or activity returns early in both branches.
    override fun applySystemUiFlags(dimmed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val isLandscape = context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        if (!dimmed) {
            @Suppress("NAME_SHADOWING")
            val window = window ?: return
            val activity = getActivity() ?: return
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                activity.window.decorView.systemUiVisibility or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        } else if (!isLandscape) {
            @Suppress("DEPRECATION", "NAME_SHADOWING")
            val window = window ?: return
            getActivity() ?: return
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE
        }
    }

    override fun onPageStarted(webView: WebView, url: String?) {
        updateButtons()
    }

    override fun onPageFinished(webView: WebView, url: String?) {
    }

    override fun onUrlChanged(view: WebView, loadState: Int, restored: Boolean) {
    }

    override fun onRecordPopped(stackRecord: FragmentStack.BackStackRecord, newStackSize: Int) {
        updateButtons()
    }

    override fun onRecordPushed(stackRecord: FragmentStack.BackStackRecord, newStackSize: Int) {
        updateButtons()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.screen_container)
        keyboardDetector = KeyboardDetector()
        val rootView = findViewById<View>(R.id.root)
        // Attach the keyboard detector popup to the root view
        keyboardDetector.contentView = FrameLayout(rootView.context)
        @Suppress("DEPRECATION")
        keyboardDetector.setWindowLayoutMode(0, 0)
        // The popup takes no touches and no focus, so taps and keys still reach the dialog.
        keyboardDetector.isTouchable = false
        keyboardDetector.isFocusable = false
        keyboardDetector.isOutsideTouchable = true
        keyboardDetector.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
        keyboardDetector.inputMethodMode = PopupWindow.INPUT_METHOD_NEEDED
        keyboardDetector.listener = this
        // Throws before the popup is shown or any button is bound if CurrentScreen was never
        // initialized.
        val currentScreen = CurrentScreen.instance
            ?: throw IllegalStateException("Not Initialized. Call CurrentScreen.initInstance() first")
        keyboardDetector.expandThreshold = currentScreen.expandThreshold
        // The detector watches layout passes of its own content view; dismiss removes this same
        // listener.
        keyboardDetector.contentView.viewTreeObserver.addOnGlobalLayoutListener(keyboardDetector.layoutListener)
        // onCreate runs before the dialog's window is added, so the popup is shown once the root
        // view is attached and has that window's token.
        rootView.post { keyboardDetector.showAtLocation(rootView, Gravity.TOP, 0, 0) }
        contentView = findViewById(R.id.content_view)
        backButton = findViewById(R.id.back_btn)
        closeButton = findViewById(R.id.close_btn)
        indicator = findViewById(R.id.indicator)

        backButton.setOnClickListener {
            onBackButtonClicked(it)
        }
        // The method reference behaves the same as the lambda form used for the back button.
        closeButton.setOnClickListener(::onCloseClicked)
    }

    private fun onCloseClicked(view: View) {
        // Closing is routed through SdkCore.controller rather than dismissing here.
        SdkCore.controller.close(false)
    }

    private fun onBackButtonClicked(view: View) {
        onBackPressed()
    }

    // Runs for every dismissal, including the one from popOrDismiss, so the popup never outlives
    // the dialog.
    override fun dismiss() {
        super.dismiss()
        keyboardDetector.dismiss()
        keyboardDetector.contentView.viewTreeObserver.removeOnGlobalLayoutListener(keyboardDetector.layoutListener)
        keyboardDetector.cache.clear()
    }

    // Follows the same rule as ScreenActivity.updateButtons, applied to the dispatcher's stack.
    fun updateButtons() {
        @Suppress("NAME_SHADOWING")
        dispatcher.getTopRecord()?.fragment?.let { fragment ->
            if (dispatcher.canGoBack()) {
                backButton.visibility = View.VISIBLE
            } else {
                backButton.visibility = View.GONE
            }
            if (fragment.isKeyboardAware) {
                indicator.visibility = View.VISIBLE
            } else {
                indicator.visibility = View.GONE
            }
        }
    }
}

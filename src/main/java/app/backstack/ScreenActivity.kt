/*
 * Runs a full-screen immersive activity that drives its own LifecycleRegistry, so the
 * FragmentStack built on that registry follows the activity's state. onCreate publishes the
 * activity to SdkCore and builds and observes the stack. It then inflates the views and reads the
 * "TYPE" and "URL" extras to push a first screen. Stack push and pop events and page start and
 * finish events all call updateButtons. onViewAttached covers the root view with an overlay
 * holding a given view until onReady empties and removes it.
 */
package app.backstack

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import app.backstack.res.R
import app.backstack.web.OverlayHost
import app.backstack.web.WebViewClientListener
import com.navercorp.nng.android.sdk.ui.custom.IndicatorView
import core.SdkCore
import java.lang.ref.WeakReference

class ScreenActivity
    : Activity()
    , LifecycleOwner
    , FragmentStack.StackObserver
    , WebViewClientListener
    , ActivityViewListener
{
    // Every lifecycle override below forwards its event here after calling super, so observers of
    // getLifecycle see the same state as the activity.
    private val lifecycleRegistry = LifecycleRegistry(this)

    override fun getLifecycle(): Lifecycle = lifecycleRegistry

    // Assigned in onCreate before initViews and any transact, because the observer callbacks it
    // triggers read both this stack and the button views.
    lateinit var viewStackManager: FragmentStack
    lateinit var rootView: ViewGroup
    lateinit var contentView: FrameLayout
    lateinit var backButton: ImageView
    lateinit var closeButton: ImageView
    lateinit var indicator: IndicatorView
    // Written only by onViewAttached; onReady takes it out of rootView but leaves this reference
    // set.
    var overlay: ViewGroup? = null; private set

    // Called on each window focus change, so the flags are set again whenever focus returns; below
    // KitKat nothing is changed.
    fun fullScreenImmersive(view: View) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            @Suppress("DEPRECATION")
            view.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    @Suppress("DEPRECATION")
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        fullScreenImmersive(window.decorView)
        super.onWindowFocusChanged(hasFocus)
    }

    override fun onRecordPopped(stackRecord: FragmentStack.BackStackRecord, newStackSize: Int) {
        updateButtons()
    }

    override fun onRecordPushed(stackRecord: FragmentStack.BackStackRecord, newStackSize: Int) {
        updateButtons()
    }

    override fun onPageStarted(webView: WebView, url: String?) {
        updateButtons()
    }

    override fun onPageFinished(webView: WebView, url: String?) {
        updateButtons()
    }

    override fun onUrlChanged(view: WebView, loadState: Int, restored: Boolean) {}

    // The overlay is added last to rootView, so it is drawn above the existing content.
    override fun onViewAttached(activity: Activity, view: View) {
        overlay = OverlayHost.OverlayView(this).also {
            it.addView(view, OverlayHost.layoutParams)
            rootView.addView(it, OverlayHost.layoutParams)
        }
    }

    override fun onReady() {
        overlay?.removeAllViews()
        rootView.removeView(overlay)
    }

    fun setKeyboardArea(view: View?) {}

    private fun onBackButtonClicked(view: View) {
        onBackPressed()
    }

    private fun onCloseClicked(view: View) {
        finish()
    }

    // Applies the same immersive flags as fullScreenImmersive, but without the SDK check.
    fun initViews() {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

        setContentView(R.layout.screen_container)
        rootView = findViewById(R.id.root)
        contentView = findViewById(R.id.content_view)
        backButton = findViewById(R.id.back_btn)
        closeButton = findViewById(R.id.close_btn)
        indicator = findViewById(R.id.indicator)

        backButton.setOnClickListener {
            onBackButtonClicked(it)
        }
        closeButton.setOnClickListener {
            onCloseClicked(it)
        }
    }

    // If the stack has no top record, or that record has no fragment, both views keep whatever
    // visibility they already had.
    fun updateButtons() {
        @Suppress("NAME_SHADOWING")
        viewStackManager.getTopRecord()?.fragment?.let { fragment ->
            if (viewStackManager.canGoBack()) {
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

    // The stack gets the back press first; the activity's default handling, which finishes it,
    // runs only when the stack returns false.
    override fun onBackPressed() {
        if (!viewStackManager.onBackPressed()) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SdkCore.currentActivity = this
        SdkCore.activityRef = WeakReference(this)
        // The stack is built and observed before ON_CREATE is dispatched, so it receives that
        // event along with every later one.
        viewStackManager = FragmentStack(lifecycleRegistry)
        viewStackManager.addObserver(this)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        // Must come before the transact calls below, because pushing a record calls updateButtons,
        // which reads backButton and indicator.
        initViews()
        val url = intent.getStringExtra("URL")
        val type = intent.getStringExtra("TYPE")

        // The extra is compared with lowercased enum names, so "webview" selects WEBVIEW, while
        // "WebView" or a missing extra gives UNKNOWN and no screen is pushed.
        when (ScreenType.values().find { it.name.lowercase() == type } ?: ScreenType.UNKNOWN) {
            ScreenType.BANNER -> {
                // The banner screen is committed with a null URL; only the web view screen
                // receives the extra.
                val nextScreenFactory = PlaceholderFactory(this@ScreenActivity)
                viewStackManager.transact(FragmentCommitAction(nextScreenFactory, this@ScreenActivity, null))
            }
            ScreenType.WEBVIEW -> {
                val nextScreenFactory = WebViewFactory(this@ScreenActivity)
                viewStackManager.transact(FragmentCommitAction(nextScreenFactory, this@ScreenActivity, url))
            }
            else -> {}
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the global references so SdkCore no longer points at a destroyed activity.
        SdkCore.currentActivity = null; SdkCore.activityRef = null
        // Set true in onStart and cleared only here, so it stays true while the activity is
        // stopped.
        SdkCore.isActivityStarted = false
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    }

    override fun onPause() {
        super.onPause()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    }

    override fun onResume() {
        super.onResume()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onStart() {
        super.onStart()
        SdkCore.isActivityStarted = true
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onStop() {
        super.onStop()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
    }
}

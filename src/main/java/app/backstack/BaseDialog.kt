/*
 * A Dialog that owns its LifecycleRegistry and a FragmentStack driven by it, while listening to
 * the host lifecycle passed in. Window events move its own registry: creation goes to CREATED,
 * window attach to RESUMED, detach to ON_PAUSE and dismiss to DESTROYED. Creation and dismissal
 * also post SDK load and unload notices through SdkCore.controller. The host lifecycle gates the
 * stack, which is resumed or paused only while the host is at least STARTED or RESUMED. show()
 * merges the host activity's window flags and system UI visibility into the dialog window, so the
 * dialog keeps the host's immersive look.
 */
package app.backstack

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.View
import android.view.WindowManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import app.backstack.screen.KeyboardDetector
import core.SdkCore
import app.theme.ThemeResources
import app.util.DeviceInfo

abstract class BaseDialog(context: Context, private val lifecycle: Lifecycle, themeResId: Int) :
    Dialog(context, themeResId), LifecycleOwner,
    LifecycleListener, FragmentStack.StackObserver, KeyboardDetector.KeyboardListener {

    /**
     * Screen stack of this dialog. It is built on the dialog's own registry, so its state follows
     * the dialog window rather than the host.
     */
    val dispatcher: FragmentStack
    private val lifecycleRegistry = LifecycleRegistry(this)

    /**
     * Dim strength behind the window, applied in show(). It is expected in the 0 to 1 range, and
     * subclasses override it.
     */
    open fun getDimAmount(): Float = 0.7f

    /**
     * Kotlin runs initializers in declaration order, so lifecycleRegistry is already set here.
     * Moving this block above it would hand FragmentStack an uninitialized registry.
     */
    init {
        dispatcher = FragmentStack(lifecycleRegistry)
        dispatcher.addObserver(this)
    }

    override fun onPause(owner: LifecycleOwner) {
        // Runs only while the host lifecycle still reports RESUMED at the moment of the call.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            dispatcher.onPause(this)
        }
    }

    override fun dismiss() {
        super.dismiss()
        // Own lifecycle ends on dismiss. The unload callback is posted through SdkCore.controller, not
        // called inline.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        SdkCore.controller.post(SdkUnloadedAction)
    }

    override fun onDestroy(owner: LifecycleOwner) {
    }

    override fun getLifecycle(): Lifecycle {
        return lifecycleRegistry
    }

    override fun onStart(owner: LifecycleOwner) {
    }

    override fun onResume(owner: LifecycleOwner) {
        // Example: a host that is only CREATED skips both the stack resume and the flag update.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            dispatcher.onResume(this)
            window?.let { window ->
                getActivity()?.let { act ->
                    val flag = act.window.decorView.systemUiVisibility
                    // Keeps the host's current system UI flags and adds hide-navigation,
                    // layout-stable and immersive-sticky. The dialog window therefore re-hides the
                    // navigation bar on every resume.
                    var xdecorFlag = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // 2
                    xdecorFlag = xdecorFlag or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    xdecorFlag = xdecorFlag or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    window.decorView.systemUiVisibility = flag or xdecorFlag
                }
            }
        }
    }

    override fun onStop(owner: LifecycleOwner) {

    }

    override fun onCreate(owner: LifecycleOwner) {
    }

    /**
     * Unwraps at most one wrapper layer, or accepts the context itself when it is an Activity.
     * Anything else returns null, and the callers then skip all window styling.
     */
    fun getActivity(): Activity? {
        val context: Context = context
        if (context is ContextThemeWrapper && context.baseContext is Activity) {
            return context.baseContext as Activity?
        }
        if (context is ContextWrapper && context.baseContext is Activity) {
            return context.baseContext as Activity?
        }
        return if (context is Activity) context else null
    }


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        // The posted resume runs after attach completes, whatever the host state. The inline one
        // below runs immediately, and only when the host is already resumed.
        SdkCore.controller.post { dispatcher.onResume(this) }
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            dispatcher.onResume(this)
        }
    }

    override fun onBackPressed() {
        // Back goes to the stack first. The dialog's default back handling runs only when the
        // stack reports it did not consume the event.
        if (!dispatcher.onBackPressed()) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        SdkCore.controller.post(SdkLoadedAction)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            dispatcher.onPause(this)
        }
        // The top screen is told it paused even when the host was not resumed. Only after that
        // does the dialog's own registry leave RESUMED.
        dispatcher.getTopRecord()?.fragment?.onViewPaused()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Regaining focus re-runs onResume, which resumes the stack again and re-applies the
        // immersive flags. The owner argument is not read there.
        if (hasFocus) {
            onResume(this)
        }
    }

    override fun show() {
        window?.let { window ->
            getActivity()?.let { act ->
                val parentFlags = act.window.attributes.flags
                val originAttr: WindowManager.LayoutParams = window.attributes
                originAttr.flags = (WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH or WindowManager.LayoutParams.FLAG_DIM_BEHIND or parentFlags)
                originAttr.dimAmount = getDimAmount()
                originAttr.windowAnimations = ThemeResources.dialogAnimations
                window.attributes = originAttr
                if (DeviceInfo.hasNavigationBar()) {
                    window.navigationBarColor = Color.TRANSPARENT
                }
                // The dialog window neither resizes nor pans when the soft keyboard opens.
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                val flag = act.window.decorView.systemUiVisibility
                // Not-focusable is set before super.show() and cleared right after it. The window
                // is added without taking focus and can receive input once shown.
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                )
                var xdecorFlag: Int = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                xdecorFlag = xdecorFlag or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                xdecorFlag = xdecorFlag or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                window.decorView.systemUiVisibility = flag or xdecorFlag
            }
        }

        super.show()
        window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    }

    /**
     * Posted through SdkCore.controller. Does nothing while sdkLoadListener is null.
     */
    object SdkUnloadedAction : Function0<Unit> {
        override fun invoke() {
            SdkCore.sdkLoadListener?.onSdkDidUnloaded()
        }
    }

    /**
     * Posted from onCreate. Like the unload action, it does nothing while sdkLoadListener is null.
     */
    object SdkLoadedAction : Function0<Unit> {
        override fun invoke() {
            SdkCore.sdkLoadListener?.onSdkDidLoaded()
        }
    }

}

/*
 * A FrameLayout base for one stacked screen whose setup is tied to window attachment rather than
 * construction. On attach it marks itself attached and runs onInit with any restored state. It
 * then builds its content through createView, and if a view comes back it wires an optional
 * keyboard listener and calls onViewReady. Finally it runs any target deferred by
 * activateWhenAttached. Detach runs the paused and detach hooks and clears parentView and
 * arguments. Saving wraps the FrameLayout's state in a Bundle under superStateKey, and restoring
 * keeps that Bundle for onInit on the next attach.
 */
package app.backstack

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.backstack.screen.KeyboardDetector
import log.Logger
import java.lang.ref.WeakReference

abstract class BaseStackView : FrameLayout {

    constructor(context: Context) : super(context)

    constructor(context: Context, attr: AttributeSet?) : super(context, attr)

    val logger = Logger.create("BaseStackView")
    var savedInstanceState: Bundle? = null
    private val superStateKey = "bundle_super"

    abstract fun onInit(savedState: Bundle?)

    open fun getAnchorViewUsingByKeyboardDetector(): View? {
        return null
    }

    /**
     * Walks down the focused-child chain from this view and returns the first view that itself has
     * focus. It returns null when the chain ends at a view without focus.
     */
    val deepestFocusedChild: View?
        get() {
            var focused: View? = this
            while (focused != null) {
                if (focused.isFocused) {
                    return focused
                }

                if (focused is ViewGroup) {
                    focused = focused.focusedChild
                } else {
                    focused = null
                }
            }
            return null
        }

    /**
     * FragmentCommitAction uses this as the transaction tag. Subclasses can override it for a name
     * that does not depend on hashCode.
     */
    open fun getTagName(): String = "Stack_${this.hashCode()}"

    var arguments: Bundle? = null
    var parentView: ViewGroup? = null

    var keyboardDetector: KeyboardDetector? = null
    private var keyboardListener: KeyboardDetector.KeyboardListener? = null

    /**
     * Does nothing unless a subclass returns an anchor view and keyboardDetector was set before
     * this runs. The view and bundle parameters are not read here.
     */
    open fun attachKeyboardListener(view: View, bundle: Bundle?) {
        getAnchorViewUsingByKeyboardDetector()?.let { anchorView ->
            keyboardDetector?.let { detector ->
                val listener = object : KeyboardDetector.KeyboardListener {
                    // keyboardEventListener
                    override fun onKeyboardVisibilityChanged(
                        keyboardShown: Boolean,
                        windowHeight: Int,
                        screenHeight: Int,
                        navHeight: Int,
                        anchorTop: Int
                    ) {
                        val location = IntArray(2)
                        anchorView.getLocationInWindow(location)
                        logger.debug("KeyboardDetector isOpen=$keyboardShown wHeight=$windowHeight sHieght=$screenHeight nHeight=$navHeight aTop=$anchorTop")

                        // Example: with the keyboard shown, windowHeight 1200 and the anchor's top
                        // at y=300 in the window, the anchor gets height 900 and ends at the
                        // window's bottom edge. Hiding the keyboard restores MATCH_PARENT.
                        anchorView.layoutParams.height =
                            if (keyboardShown) windowHeight - location[1] else LayoutParams.MATCH_PARENT
                        anchorView.requestLayout()
                    }
                }
                // The detector keeps the listener only through a WeakReference; the screen holds it,
                // so it lives as long as the screen.
                keyboardListener = listener
                detector.listeners.add(WeakReference<KeyboardDetector.KeyboardListener>(listener))
            }
        }
    }

    open val isKeyboardAware: Boolean get() = false

    abstract fun createView(inflater: LayoutInflater): View?

    fun createLayoutParams(): LayoutParams {
        return LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
    }

    /**
     * isAttachedToWindow reports this flag rather than the View's own state. It turns true before
     * onInit runs and false at the very start of detach, and both onMeasure and
     * activateWhenAttached rely on it.
     */
    private var attached = false
    /**
     * Holds one target only. A second call before attach replaces the first.
     */
    private var pendingTarget: Any? = null

    interface Activation {
        fun run()
    }

    interface PagerCallback {
        fun onActiveChanged(active: Boolean)
        fun onPageSelected(selected: Int)

        // viewPager callback
        fun onPageScrollStateChanged(state: Int)
        fun onPageRangeChanged(size: Int, range: Int)
        fun onPageScrolled(position: Int, value: Float, offset: Int)
    }

    var viewPagerCallback: PagerCallback? = null

    fun bindViewPagerCallback(viewPagerCallback: PagerCallback) {
        this.viewPagerCallback = viewPagerCallback
    }

    /**
     * Order: the view becomes visible, then onShow runs, then the pager callback is told the view
     * is active.
     */
    fun show() {
        visibility = View.VISIBLE
        onShow()
        viewPagerCallback?.onActiveChanged(true)
    }

    open fun onShow() {
    }

    open fun onHide() {
    }

    override fun isAttachedToWindow(): Boolean {
        return attached
    }

    open fun onViewReady() {
    }

    open fun onViewPaused() {
    }

    /**
     * By default only targets implementing Activation run. Others are ignored unless a subclass
     * overrides this.
     */
    open fun activate(target: Any?) {
        if (target is Activation) {
            target.run()
        }
    }

    fun activateWhenAttached(target: Any?) {
        if (attached) {
            activate(target)
        } else {
            pendingTarget = target
        }
    }

    open fun onDetach() {

    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attached = true
        // Null on first attach unless a restore or save has set it.
        onInit(savedInstanceState)
        createView(LayoutInflater.from(context))?.let { view ->
            attachKeyboardListener(view, savedInstanceState)
            onViewReady()
        }

        // Runs after onViewReady, so a deferred target finds the content already built.
        pendingTarget?.let {
            activate(it)
            pendingTarget = null
        }
    }

    override fun onDetachedFromWindow() {
        attached = false
        onViewPaused()
        onDetach()
        // A re-attached view starts without parentView and arguments unless they are set again.
        parentView = null
        this.arguments = null
        super.onDetachedFromWindow()
    }

    override fun dispatchWindowFocusChanged(hasFocus: Boolean) {
        super.dispatchWindowFocusChanged(hasFocus)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Measure only while attached
        if (isAttachedToWindow) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    /**
     * state저장/복구
     */
    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state !is Bundle) {
            super.onRestoreInstanceState(state)
            return
        }

        // The whole Bundle is kept for onInit. Only the FrameLayout state stored under
        // superStateKey is handed to super.
        savedInstanceState = state
        val superState = state.getParcelable<Parcelable>(superStateKey)
        if (superState != null) {
            super.onRestoreInstanceState(superState)
        } else {
            // A Bundle without the key is passed to super unchanged.
            super.onRestoreInstanceState(state)
        }
    }

    override fun onSaveInstanceState(): Parcelable? {
        // Each save builds a fresh Bundle and replaces any restored one.
        savedInstanceState = Bundle()
        val superState = super.onSaveInstanceState()
        savedInstanceState!!.putParcelable(superStateKey, superState)
        return savedInstanceState
    }
}

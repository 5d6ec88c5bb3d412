package app.backstack.screen

import android.graphics.Rect
import android.view.ViewTreeObserver
import android.widget.PopupWindow
import java.lang.ref.WeakReference

/**
 * Invisible popup that measures the visible window frame on each global layout. A frame whose
 * bottom lies more than expandThreshold above the tallest one seen in this orientation counts as
 * the soft keyboard being shown.
 */
class KeyboardDetector : PopupWindow() {

    interface KeyboardListener {
        fun onKeyboardVisibilityChanged(
            keyboardShown: Boolean,
            windowHeight: Int,
            screenHeight: Int,
            navHeight: Int,
            anchorTop: Int
        ) {
        }

        fun applySystemUiFlags(dimmed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        }
    }

    val listeners = ArrayList<WeakReference<KeyboardListener>>()
    var listener: KeyboardListener? = null
    var expandThreshold = 0

    // Tallest frame bottom seen, per orientation: the height without a keyboard.
    val cache = HashMap<Int, Int>()

    val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        val view = contentView ?: return@OnGlobalLayoutListener
        val frame = Rect()
        view.getWindowVisibleDisplayFrame(frame)
        val orientation = view.resources.configuration.orientation
        val fullHeight = maxOf(cache[orientation] ?: 0, frame.bottom)
        cache[orientation] = fullHeight
        val keyboardShown = fullHeight - frame.bottom > expandThreshold
        val screenHeight = view.resources.displayMetrics.heightPixels

        listener?.applySystemUiFlags(keyboardShown, frame.left, frame.top, frame.right, frame.bottom)
        listeners.removeAll { it.get() == null }
        for (reference in ArrayList(listeners)) {
            reference.get()?.onKeyboardVisibilityChanged(
                keyboardShown, frame.bottom, screenHeight, maxOf(screenHeight - fullHeight, 0), frame.top
            )
        }
    }
}

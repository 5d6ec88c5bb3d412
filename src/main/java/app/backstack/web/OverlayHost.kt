package app.backstack.web

import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * The layer that web content's full-screen view (a video, say) is shown in, above the screens.
 */
object OverlayHost {
    val layoutParams: ViewGroup.LayoutParams
        get() = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

    class OverlayView(context: Context) : FrameLayout(context) {
        init {
            setBackgroundColor(Color.BLACK)
        }
    }
}

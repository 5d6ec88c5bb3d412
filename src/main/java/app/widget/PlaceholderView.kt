package app.widget

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import app.backstack.BaseStackView

/**
 * The screen a banner shows: one plain grey block that fills it.
 */
class PlaceholderView(context: Context) : BaseStackView(context) {

    override fun onInit(savedState: Bundle?) {
    }

    override fun createView(inflater: LayoutInflater): View? {
        if (childCount > 0) return getChildAt(0)
        return View(context).also {
            it.setBackgroundColor(Color.LTGRAY)
            addView(it, createLayoutParams())
        }
    }
}

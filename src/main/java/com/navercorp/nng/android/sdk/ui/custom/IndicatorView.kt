package com.navercorp.nng.android.sdk.ui.custom

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import app.backstack.BaseStackView

/**
 * Page dots for the screen on top: one dot a page, the selected one white.
 */
class IndicatorView(context: Context, attrs: AttributeSet?) : View(context, attrs), BaseStackView.PagerCallback {

    private var pageCount = 0
    private var selected = 0
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onActiveChanged(active: Boolean) {
        // The pages belong to the screen that was active; an inactive one has none to show.
        if (!active) {
            pageCount = 0
            invalidate()
        }
    }

    override fun onPageSelected(selected: Int) {
        this.selected = selected
        invalidate()
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageRangeChanged(size: Int, range: Int) {
        pageCount = size
        invalidate()
    }

    override fun onPageScrolled(position: Int, value: Float, offset: Int) {
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val radius = height / 2f
        for (page in 0 until pageCount) {
            paint.color = if (page == selected) Color.WHITE else Color.GRAY
            canvas.drawCircle(width / 2f + (page - (pageCount - 1) / 2f) * radius * 3, radius, radius, paint)
        }
    }
}

package com.navercorp.nng.android.sdk.ui.custom

import android.content.Context
import android.util.AttributeSet
import android.view.View
import app.backstack.BaseStackView

/**
 * The page indicator's place in the screen's layout; no screen reports pages to it yet.
 */
class IndicatorView(context: Context, attrs: AttributeSet?) : View(context, attrs), BaseStackView.PagerCallback {

    override fun onActiveChanged(active: Boolean) {
    }

    override fun onPageSelected(selected: Int) {
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageRangeChanged(size: Int, range: Int) {
    }

    override fun onPageScrolled(position: Int, value: Float, offset: Int) {
    }
}

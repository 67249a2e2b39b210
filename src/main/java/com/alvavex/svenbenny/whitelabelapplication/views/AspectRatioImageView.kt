/*
 * Sizes the view to the width spec and gives it a height matching the drawable's intrinsic aspect
 * ratio; without a drawable it measures normally.
 */
package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.support.v7.widget.AppCompatImageView
import android.view.View

class AspectRatioImageView(context: Context) : AppCompatImageView(context) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val drawable = drawable
        if (drawable != null) {
            val width = View.MeasureSpec.getSize(widthMeasureSpec)
            // Integer math, for example width 600 with a 400x300 drawable gives 600*300/400 = 450.
            val height = width * drawable.intrinsicHeight / drawable.intrinsicWidth
            setMeasuredDimension(width, height)
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}

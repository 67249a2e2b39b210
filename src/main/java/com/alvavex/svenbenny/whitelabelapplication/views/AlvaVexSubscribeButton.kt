/*
 * A button that, when the enable_material_design_ui resource flag is true, replaces its background
 * with the button_brand_color_rounded drawable. Each constructor runs the same helper after its
 * super call, so the drawable replaces any background the superclass set from attributes or style.
 * When the flag is false, the inherited background stays as it is.
 */
package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.os.Build
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatButton
import android.util.AttributeSet
import com.adi.communication.R

class AlvaVexSubscribeButton : AppCompatButton {

    constructor(context: Context) : super(context) {
        applyRoundedBackground(context)
    }


    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        applyRoundedBackground(context)
    }


    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        applyRoundedBackground(context)
    }


    /**
     * Apply a custom background iff the UI is using material design.
     */
    private fun applyRoundedBackground(context: Context) {
        val resources = context.resources

        // draw a round-cornered button iff using material design
        if (resources.getBoolean(R.bool.enable_material_design_ui)) {
            // API 16 and later assign through the background property; older versions use
            // setBackgroundDrawable to set the same drawable.
            if (Build.VERSION.SDK_INT >= 16) {
                background = ContextCompat.getDrawable(context, R.drawable.button_brand_color_rounded)
            } else {
                setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.button_brand_color_rounded))
            }
        }
    }

}

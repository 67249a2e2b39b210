/*
 * Button whose every constructor turns off all-caps text. When the material design resource flag
 * is true, it also gets the rounded border drawable as its background. When the flag is false, the
 * theme background stays.
 */
package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.os.Build
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatButton
import android.util.AttributeSet

import com.adi.communication.R

class AlvaVexRoundedStrokeButton : AppCompatButton {

    constructor(context: Context) : super(context) {
        applyBackground(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        applyBackground(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr) {
        applyBackground(context)
    }

    private fun applyBackground(context: Context) {
        // Applied before the flag check, so the text keeps its given case whatever the flag says.
        // It also overrides any textAllCaps from the layout, because it runs after the superclass
        // constructor.
        setAllCaps(false)
        if (context.resources.getBoolean(R.bool.enable_material_design_ui)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                background = ContextCompat.getDrawable(context, R.drawable.border_button_background_rounded)
            } else {
                @Suppress("DEPRECATION")
                setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.border_button_background_rounded))
            }
        }
    }
}

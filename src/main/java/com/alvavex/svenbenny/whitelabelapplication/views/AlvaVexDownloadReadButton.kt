/*
 * Button that, in every constructor, swaps its background for the rounded-corner download
 * drawable, so instances built in code and instances inflated from XML look alike. The swap
 * happens only when the boolean resource that enables the material design UI is true. Otherwise
 * the theme's background stays.
 */
package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.os.Build
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatButton
import android.util.AttributeSet

import com.adi.communication.R

class AlvaVexDownloadReadButton : AppCompatButton {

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
        if (context.resources.getBoolean(R.bool.enable_material_design_ui)) {
            // The background property setter needs API 16, so older releases take the deprecated
            // call to set the same drawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                background = ContextCompat.getDrawable(context, R.drawable.download_button_round_corner)
            } else {
                @Suppress("DEPRECATION")
                setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.download_button_round_corner))
            }
        }
    }
}

/*
 * A LinearLayout that clips all child drawing to a rounded rectangle covering the whole canvas.
 * Each constructor converts the fixed 4 dp radius to pixels, but only when the material design
 * flag is on. With the flag off, the radius stays at 0 and the clip is a plain rectangle. The clip
 * is applied in dispatchDraw and removed again after the children have been drawn.
 */
package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Region
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import com.adi.communication.R

/**
 * Linear layout that clips its children to rounded corners.
 */
class AlvavexRoundedCornerLinearView : LinearLayout {

    /**
     * This is in pixels, not DIPs, and stays 0 unless initCornerRadius sees the flag set.
     */
    private var cornerRadius: Float = 0.toFloat()


    constructor(context: Context) : super(context) {
        initCornerRadius(context, null, 0)
    }


    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initCornerRadius(context, attrs, 0)
    }


    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initCornerRadius(context, attrs, defStyleAttr)
    }


    /**
     * Set up the corner radius iff the UI is using material design.
     */
    private fun initCornerRadius(context: Context, attrs: AttributeSet?, defStyle: Int) {
        val resources = context.resources

        // draw a round-cornered square iff using material design
        if (resources.getBoolean(R.bool.enable_material_design_ui)) {
            val r = context.resources
            // For example, 4 dp at a display density of 2.0 gives 8 px.
            cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    CORNER_RADIUS_DP, r.displayMetrics)

            // The software layer is enabled only when a non-zero radius will be used for path
            // clipping.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
    }


    override fun dispatchDraw(canvas: android.graphics.Canvas) {
        // The save count is kept so that restoreToCount can later remove the clip, leaving the
        // parent's later drawing unclipped.
        val sc = canvas.save()
        val p = Path()
        // The rectangle spans the full canvas, and both corner axes use the same radius.
        p.addRoundRect(RectF(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat()), cornerRadius,
                cornerRadius, Path.Direction.CW)

        canvas.clipPath(p, Region.Op.INTERSECT)
        canvas.clipPath(p)
        super.dispatchDraw(canvas)
        // This restores the canvas to the state saved before clipping.
        canvas.restoreToCount(sc)
    }


    /** Static fields.  */
    companion object {

        /** The radius of the corners, in DIPs.  */
        private val CORNER_RADIUS_DP = 4.0f
    }

}

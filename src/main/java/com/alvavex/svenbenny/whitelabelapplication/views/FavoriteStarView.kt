/*
 * Draws a five-pointed star on a CheckBox, outlined always and filled only while checked. Star
 * vertices are stored as fractions of the padded content area, and onSizeChanged scales them into
 * pixel points and rebuilds one closed path. onDraw strokes that path and adds the fill when
 * isChecked, while toggle and setChecked post a redraw so the fill follows the checked state.
 */
package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.util.AttributeSet
import android.widget.CheckBox
import com.adi.communication.R
import com.alvavex.svenbenny.whitelabelapplication.Attrs

/**
 * An empty star that turns full when pressed
 */
class FavoriteStarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : CheckBox(context, attrs, defStyle) {

    /**
     * Ten vertices in 0..1 units, alternating outer tip and inner corner clockwise from the top
     * centre (0.5, 0); their order is the drawing order of the path.
     */
    private val unitPoints = arrayOf(
        PointF(0.5f, 0.0f), PointF(0.63f, 0.36f), PointF(1f, 0.4f), PointF(0.71f, 0.65f), PointF(0.79f, 1f),
        PointF(0.5f, 0.76f), PointF(0.22f, 1f), PointF(0.32f, 0.65f), PointF(0f, 0.40f), PointF(0.36f, 0.36f)
    )
    /**
     * Allocated in init with one PointF per unit point, then overwritten in place on every size
     * change.
     */
    private val scaledPoints: Array<PointF?>
    private val outlinePaint: Paint
    private val fillPaint: Paint
    private val starPath: Path

    init {
        scaledPoints = arrayOfNulls(unitPoints.size)
        outlinePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        starPath = Path()

        if (this.isInEditMode) {
            outlinePaint.color = Color.LTGRAY
            fillPaint.color = Color.BLUE
        } else {
            val fillColor = resources.getColor(R.color.default_favoritestarcolor_fillColor)
            val outlineColor = resources.getColor(R.color.default_favoritestarcolor_outlineColor)
            // Styled attribute index 0 sets the fill and index 1 the outline; each falls back to
            // the resource colour when absent.
            val array = context.obtainStyledAttributes(attrs, Attrs.Styleable.FavoriteStarColor, defStyle, 0)
            fillPaint.color = array.getColor(0, fillColor)
            outlinePaint.color = array.getColor(1, outlineColor)
            array.recycle()
        }
        outlinePaint.style = Paint.Style.STROKE
        outlinePaint.strokeWidth = 1f
        fillPaint.style = Paint.Style.FILL

        for (index in scaledPoints.indices) {
            scaledPoints[index] = PointF()
        }

        // Without this, onDraw may be skipped and the star never appears.
        this.setWillNotDraw(false)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        for (index in scaledPoints.indices) {
            // Example: w = 100 with 10 px padding each side gives an 80 px content width, so x =
            // 0.5 maps to 0.5 * 80 + 10 = 50.
            scaledPoints[index]!!.set(unitPoints[index].x * (w - paddingLeft - paddingRight) + paddingLeft,
                    unitPoints[index].y * (h - paddingTop - paddingBottom) + paddingTop)
        }

        starPath.reset()
        starPath.moveTo(scaledPoints[0]!!.x, scaledPoints[0]!!.y)
        for (index in 1 until scaledPoints.size) {
            starPath.lineTo(scaledPoints[index]!!.x, scaledPoints[index]!!.y)
        }
        starPath.close()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawPath(starPath, outlinePaint)
        if (isChecked) {
            canvas.drawPath(starPath, fillPaint)
        }
    }

    override fun toggle() {
        super.toggle()
        // The fill depends on isChecked, so the star must redraw after each state change.
        postInvalidate()
    }

    override fun setChecked(checked: Boolean) {
        super.setChecked(checked)
        postInvalidate()
    }

    companion object {
        private const val TAG = "FavoriteStarView"
    }


}

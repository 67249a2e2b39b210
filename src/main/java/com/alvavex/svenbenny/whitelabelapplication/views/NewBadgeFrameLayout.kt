package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import com.adi.communication.R

/**
 * Full size transparent view, with a "new" badge across the top right corner.
 */
class NewBadgeFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : FrameLayout(context, attrs, defStyle) {

    private val brandPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val blackPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val shadowPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val trianglePath: Path = Path()
    private val cornerPath: Path = Path()
    private val textPath: Path = Path()
    private var label: String? = null
    /**
     * 3 dp. It sets the size of the black corner triangles and the inset of the shadow line and
     * the label path.
     */
    private val strokeWidth: Float


    init {
        isInEditMode
        // FrameLayout skips onDraw by default; without this the badge never draws.
        setWillNotDraw(false)

        // set up the paint to fill in the background
        brandPaint.isAntiAlias = true
        brandPaint.color = resources.getColor(R.color.brand_color)

        // set up the paint to draw the black corners
        blackPaint.isAntiAlias = true
        blackPaint.color = Color.BLACK

        // set up the paint to draw the (drop)shadow
        shadowPaint.isAntiAlias = true
        shadowPaint.color = Color.argb(128, 0, 0, 0)

        // set up the paint to draw the text in white
        textPaint.isAntiAlias = true
        textPaint.color = Color.argb(255, 255, 255, 255)
        textPaint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12.0f, resources.displayMetrics)
        textPaint.typeface = Typeface.SANS_SERIF
        textPaint.textAlign = Paint.Align.CENTER
        // drawTextOnPath is not supported by hardware acceleration on older API levels, so the
        // view renders into a software layer. textPaint is also applied when that layer is
        // composited.
        setLayerType(View.LAYER_TYPE_SOFTWARE, textPaint)

        // get the label to draw on the tile
        label = resources.getString(R.string.new_issue_string)
        if (label == null) {
            label = "new"
        }

        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3.0f, resources.displayMetrics)
    }


    override fun onDraw(canvas: Canvas) {
        // fill the diagonal band across the top-right corner with the brand color
        val x0 = width * 0.58f
        val x1 = width * 0.82f
        val y0 = height * 0.13f
        val y1 = height * 0.31f

        trianglePath.moveTo(x0, 0f)
        trianglePath.lineTo(x1, 0f)
        trianglePath.lineTo(width.toFloat(), y0)
        trianglePath.lineTo(width.toFloat(), y1)
        trianglePath.close()
        canvas.drawPath(trianglePath, brandPaint)
        // Paths are reused across frames and must be reset after use, or the next frame appends to
        // the old contours.
        trianglePath.reset()

        // small black triangles at both ends of the band
        cornerPath.reset()
        cornerPath.moveTo(x0, 0f)
        cornerPath.rLineTo(0f, strokeWidth)
        cornerPath.rLineTo(strokeWidth, 0f)
        cornerPath.close()
        canvas.drawPath(cornerPath, blackPaint)
        cornerPath.reset()

        cornerPath.moveTo(width.toFloat(), y1)
        cornerPath.rLineTo(-strokeWidth, 0f)
        cornerPath.rLineTo(0f, -strokeWidth)
        cornerPath.close()
        canvas.drawPath(cornerPath, blackPaint)

        // shadow line along the outer edge of the band
        canvas.drawLine(x0 + strokeWidth, strokeWidth, width.toFloat() - strokeWidth, y1 - strokeWidth, shadowPaint)

        // the label is drawn along the middle of the band
        textPath.reset()
        // The label baseline runs from the middle of the band's top edge to the middle of its
        // right edge, both inset by strokeWidth.
        textPath.moveTo(x1 - (x1 - x0) / 2f, strokeWidth)
        textPath.lineTo(width.toFloat() - strokeWidth, y1 - (y1 - y0) / 2f)

        val text = label!!.toUpperCase()
        // This is passed as the vertical offset. Ascent is negative, so with ascent -11 and
        // descent 3 the result is -8, and the glyphs shift down 4 px to sit centred on the path.
        val textHeight = textPaint.descent() + textPaint.ascent()
        val hOffset = -textHeight / 2f

        canvas.drawTextOnPath(text, textPath, 0f, hOffset, textPaint)

        super.onDraw(canvas)
    }

}

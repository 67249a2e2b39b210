/*
 * Draws one circle per ViewPager page plus a filled circle marking the current page, and lets taps
 * and drags on the indicator move the pager. setViewPager registers the view as the pager's
 * page-change listener. onPageScrolled and onPageSelected then update currentPage, positionOffset
 * and snapPage, which onDraw turns into circle positions, and every event is passed on to the
 * optional listener from setOnPageChangeListener. Touches either fake-drag the pager or, as taps
 * on the outer thirds, step one page. Only the current page survives save and restore, and
 * setCurrentItem needs a bound pager.
 */
package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Parcel
import android.os.Parcelable
import android.support.v4.view.MotionEventCompat
import android.support.v4.view.ViewConfigurationCompat
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.LinearLayout.HORIZONTAL
import android.widget.LinearLayout.VERTICAL

import com.adi.communication.R
import com.alvavex.svenbenny.whitelabelapplication.Attrs
import com.viewpagerindicator.PageIndicator

class IssuePreviewPageIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = R.attr.vpiCirclePageIndicatorStyle) : View(context, attrs, defStyle), PageIndicator {
    private val pagePaint: Paint
    private val strokePaint: Paint
    private val fillPaint: Paint
    /**
     * The page the pager reports as current. During a scroll it follows onPageScrolled, so it is
     * the left one of the two pages in view.
     */
    private var currentPage: Int = 0
    /**
     * The page the filled circle uses when snap is on. It changes only in onPageSelected and on
     * restore, so the fill jumps instead of following a scroll.
     */
    private var snapPage: Int = 0
    /**
     * Fraction, from 0 up to 1, of the scroll from currentPage toward the next page. It slides the
     * filled circle when snap is off.
     */
    private var positionOffset: Float = 0.toFloat()
    private var radius: Float = 0.toFloat()
    private var viewPager: ViewPager? = null
    /**
     * Outside listener that receives each page-change event after this view has updated its own
     * state.
     */
    private var listener: ViewPager.OnPageChangeListener? = null
    /**
     * Either LinearLayout.HORIZONTAL or VERTICAL. It decides the axis of the row of circles and
     * which measure method handles which dimension.
     */
    private var orientation: Int = 0
    private var centered: Boolean = false
    private var snap: Boolean = false
    /**
     * Space between neighbouring circles. It is 0 unless set through the styled attribute, and no
     * setter changes it.
     */
    private val gap: Float
    var pageColor: Int
        get() = pagePaint.color
        set(pageColor) {
            pagePaint.color = pageColor
            invalidate()
        }
    var fillColor: Int
        get() = fillPaint.color
        set(fillColor) {
            fillPaint.color = fillColor
            invalidate()
        }
    /**
     * Latest ViewPager scroll state. Unless snap is on, onPageSelected moves the fill only while
     * this is idle.
     */
    private var scrollState: Int = 0
    /**
     * Becomes true once a move has gone past touchSlop. Until then, an up event is treated as a
     * tap.
     */
    private var dragging: Boolean = false
    private var lastMotionX = -1f
    /**
     * Id, not index, of the pointer whose x drives the drag. Pointer indexes shift as fingers go
     * down and up, so the id is turned back into an index on each move.
     */
    private var activePointerId = INVALID_POINTER
    /**
     * Scaled paging touch slop from ViewConfiguration, in pixels. A move must exceed it before
     * dragging starts.
     */
    private val touchSlop: Int
    var strokeColor: Int
        get() = strokePaint.color
        set(strokeColor) {
            strokePaint.color = strokeColor
            invalidate()
        }
    var strokeWidth: Float
        get() = strokePaint.strokeWidth
        set(strokeWidth) {
            strokePaint.strokeWidth = strokeWidth
            invalidate()
        }

    init {

        pagePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        if (isInEditMode) {
        }

        //Load defaults from resources
        val res = resources
        // These resource values are the fallbacks used when the styled attributes below are
        // absent.
        val defaultPageColor = res.getColor(R.color.default_circle_indicator_page_color)
        val defaultFillColor = res.getColor(R.color.default_circle_indicator_fill_color)
        val defaultOrientation = res.getInteger(R.integer.default_circle_indicator_orientation)
        val defaultStrokeColor = res.getColor(R.color.default_circle_indicator_stroke_color)
        val defaultStrokeWidth = res.getDimension(R.dimen.default_circle_indicator_stroke_width)
        val defaultRadius = res.getDimension(R.dimen.default_circle_indicator_radius)
        val defaultCentered = res.getBoolean(R.bool.default_circle_indicator_centered)
        val defaultSnap = res.getBoolean(R.bool.default_circle_indicator_snap)

        //Retrieve styles attributes
        val a = context.obtainStyledAttributes(attrs, Attrs.Styleable.IssuePreviewPageIndicator, defStyle, 0)

        // The numeric arguments are indexes into the Attrs.Styleable.IssuePreviewPageIndicator
        // array. Each read falls back to its resource default, except gap, which falls back to 0.
        centered = a.getBoolean(2, defaultCentered)
        orientation = a.getInt(0, defaultOrientation)
        pagePaint.style = Paint.Style.FILL
        pagePaint.color = a.getColor(5, defaultPageColor)
        strokePaint.style = Paint.Style.STROKE
        strokePaint.color = a.getColor(8, defaultStrokeColor)
        strokePaint.strokeWidth = a.getDimension(9, defaultStrokeWidth)
        fillPaint.style = Paint.Style.FILL
        fillPaint.color = a.getColor(3, defaultFillColor)
        radius = a.getDimension(6, defaultRadius)
        snap = a.getBoolean(7, defaultSnap)
        gap = a.getDimension(4, 0f)

        // Without a background attribute the view gets a transparent background.
        setBackgroundResource(a.getResourceId(1, android.R.color.transparent))
        // The TypedArray must be recycled only after all values are read, so every read has to
        // come before this line.
        a.recycle()

        val configuration = ViewConfiguration.get(context)
        touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration)
    }

    fun setCentered(centered: Boolean) {
        this.centered = centered
        invalidate()
    }

    fun getOrientation(): Int {
        return orientation
    }

    fun getRadius(): Float {
        return radius
    }

    fun setRadius(radius: Float) {
        this.radius = radius
        invalidate()
    }

    fun setSnap(snap: Boolean) {
        this.snap = snap
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        viewPager?.let {
            val count = it.adapter!!.count
            if (count == 0)
                return

            if (currentPage >= count) {
                setCurrentItem(count - 1)
                return
            }

            // Lengths along the drawing direction and the padding across it
            val drawLong: Int
            val paddingBefore: Int
            val paddingAfter: Int
            val paddingSide: Int
            // For VERTICAL the axes swap: the row runs down the view, paddingTop leads along it,
            // and paddingLeft offsets across it.
            if (orientation == HORIZONTAL) {
                drawLong = width
                paddingBefore = paddingLeft
                paddingAfter = paddingRight
                paddingSide = paddingTop
            } else {
                drawLong = height
                paddingBefore = paddingTop
                paddingAfter = paddingBottom
                paddingSide = paddingLeft
            }
            var twoRadius = radius * 2
            // Circle centres start one radius inside the leading padding and sit one radius in
            // from the side padding.
            val topOffset = paddingSide + radius
            var leftOffset = paddingBefore + radius
            // Centering adds half the free length minus half of count times (gap + 2r). With width
            // 200, no padding, radius 5, gap 5 and 4 pages, leftOffset is 5 + 100 - 30 = 75,
            // giving centres at 75, 90, 105 and 120.
            if (centered) {
                leftOffset += (drawLong - paddingBefore - paddingAfter) / 2.0f - count * (gap + twoRadius) / 2.0f
            }
            // Draw stroked circles
            var radius = radius
            // Page circles shrink by half the stroke width, while the stroke is drawn at the full
            // radius around them. From here on the local radius shadows the field, but positions
            // still use the field. With a zero stroke width the radii stay equal, so no stroke is
            // drawn.
            if (strokePaint.strokeWidth > 0) {
                radius -= strokePaint.strokeWidth / 2.0f
            }

            (0 until count)
                    .map { iLoop ->
                        val dX = leftOffset + iLoop * (2 * this@IssuePreviewPageIndicator.radius + gap)
                        val dY = topOffset
                        // For VERTICAL the pair is swapped, so first is always x and second y.
                        if (orientation == HORIZONTAL) Pair(dX, dY)
                        else Pair(dY, dX)
                    }
                    .forEach { pair ->
                        if (pagePaint.alpha > 0) {
                            // A fully transparent page color skips the page circles but keeps the
                            // strokes.
                            canvas.drawCircle(pair.first, pair.second, radius, pagePaint)
                        }
                        if (radius != this@IssuePreviewPageIndicator.radius) {
                            canvas.drawCircle(pair.first, pair.second, this@IssuePreviewPageIndicator.radius, strokePaint)
                        }
                    }

            // Draw the filled circle according to the current scroll
            var cx = if (snap) snapPage * (twoRadius + gap) else currentPage * (twoRadius + gap)
            // Example without snap: currentPage 1, positionOffset 0.5, radius 5 and gap 5 give cx
            // = 15 + 7.5 = 22.5, halfway between the second and third circles. With snap, the fill
            // sits on snapPage and ignores the offset.
            if (!snap) {
                cx += positionOffset * (twoRadius + gap)
            }
            val dX: Float
            val dY: Float
            if (orientation == HORIZONTAL) {
                dX = leftOffset + cx
                dY = topOffset
            } else {
                dX = topOffset
                dY = leftOffset + cx
            }
            // Drawn last at the full radius, on top of the page circles.
            canvas.drawCircle(dX, dY, this.radius, fillPaint)
        }
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {

        // If the base View consumes the event, as it does when clickable, paging handling is
        // skipped.
        if (super.onTouchEvent(ev)) {
            return true
        }
        // With no bound pager, or when the adapter's count is 0, touches are not consumed.
        if (viewPager == null || viewPager!!.adapter!!.count == 0) {
            return false
        }

        // Masking strips the pointer index from the action, so multi-touch actions compare equal
        // to the constants.
        val action = ev.action and MotionEvent.ACTION_MASK
        when (action) {
            // The true returned for ACTION_DOWN keeps this view receiving the rest of the gesture.
            MotionEvent.ACTION_DOWN -> {
                activePointerId = MotionEventCompat.getPointerId(ev, 0)
                lastMotionX = ev.x
            }

            MotionEvent.ACTION_MOVE -> {
                val activePointerIndex = MotionEventCompat.findPointerIndex(ev, activePointerId)
                val x = MotionEventCompat.getX(ev, activePointerIndex)
                // deltaX is measured from the last x used for a drag step, so before dragging
                // starts it grows from the down point.
                val deltaX = x - lastMotionX

                if (!dragging) {
                    if (Math.abs(deltaX) > touchSlop) {
                        dragging = true
                    }
                }

                if (dragging) {
                    lastMotionX = x
                    // A fake drag begins on the first dragging move and is reused afterwards. If
                    // the pager refuses to begin one, that move is dropped.
                    if (viewPager!!.isFakeDragging || viewPager!!.beginFakeDrag()) {
                        viewPager!!.fakeDragBy(deltaX)
                    }
                }
            }

            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                // A gesture that never passed the slop counts as a tap. On a 300 px wide view, x
                // below 100 goes back one page unless on the first, and x above 200 goes forward
                // one unless on the last. A cancel returns true there without changing the page.
                if (!dragging) {
                    val count = viewPager!!.adapter!!.count
                    val width = width.toFloat()
                    val halfWidth = width / 2f
                    val sixthWidth = width / 6f

                    if (currentPage > 0 && ev.x < halfWidth - sixthWidth) {
                        if (action != MotionEvent.ACTION_CANCEL) {
                            viewPager!!.setCurrentItem(currentPage - 1)
                        }
                        return true
                    } else if (currentPage < count - 1 && ev.x > halfWidth + sixthWidth) {
                        if (action != MotionEvent.ACTION_CANCEL) {
                            viewPager!!.setCurrentItem(currentPage + 1)
                        }
                        return true
                    }
                }

                // Reached after a drag, or after a tap in the middle third or toward an end page.
                // It clears the drag state and finishes any fake drag so the pager settles on a
                // page.
                dragging = false
                activePointerId = INVALID_POINTER
                if (viewPager!!.isFakeDragging) viewPager!!.endFakeDrag()
            }

            MotionEvent.ACTION_POINTER_DOWN -> {
                // A new finger takes over the drag, and lastMotionX resets to its x so the next
                // move does not jump.
                val index = MotionEventCompat.getActionIndex(ev)
                lastMotionX = MotionEventCompat.getX(ev, index)
                activePointerId = MotionEventCompat.getPointerId(ev, index)
            }

            MotionEvent.ACTION_POINTER_UP -> {
                val pointerIndex = MotionEventCompat.getActionIndex(ev)
                val pointerId = MotionEventCompat.getPointerId(ev, pointerIndex)
                if (pointerId == activePointerId) {
                    // When the active finger lifts, the pointer at index 1 takes over if index 0
                    // lifted, otherwise index 0 does. lastMotionX is then reread from whichever
                    // pointer is active.
                    val newPointerIndex = if (pointerIndex == 0) 1 else 0
                    activePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex)
                }
                lastMotionX = MotionEventCompat.getX(ev, MotionEventCompat.findPointerIndex(ev, activePointerId))
            }
        }
        return true
    }

    override fun setViewPager(view: ViewPager) {
        // Rebinding the same pager returns at once. Otherwise the old pager's listener is cleared
        // before the new pager is checked for an adapter and bound.
        if (viewPager == view) {
            return
        }
        viewPager?.let {
            it.setOnPageChangeListener(null)
        }

        view.adapter ?: throw IllegalStateException("ViewPager does not have adapter instance.")

        viewPager = view
        // The pager holds one listener set this way, so any listener already set on it is
        // replaced. Outside code gets events by registering through this view's
        // setOnPageChangeListener.
        viewPager!!.setOnPageChangeListener(this)
        invalidate()
    }

    /**
     * Moves the pager and the indicator together and throws if no pager is bound.
     * setViewPager(view, initialPosition) binds first, so it can always call this.
     */
    override fun setCurrentItem(item: Int) {
        viewPager?.let {
            it.setCurrentItem(item)
            currentPage = item
            invalidate()
        } ?: throw IllegalStateException("ViewPager has not been bound.")
    }

    override fun setViewPager(view: ViewPager, initialPosition: Int) {
        setViewPager(view)
        setCurrentItem(initialPosition)
    }

    override fun notifyDataSetChanged() {
        invalidate()
    }

    /**
     * Tracks the state so onPageSelected can tell a settled selection from one made mid-scroll.
     */
    override fun onPageScrollStateChanged(state: Int) {
        scrollState = state
        listener?.onPageScrollStateChanged(state)
    }

    /**
     * Runs on every scroll frame and drives the sliding fill through position and offset.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        currentPage = position
        this.positionOffset = positionOffset
        invalidate()
        listener?.onPageScrolled(position, positionOffset, positionOffsetPixels)
    }

    override fun onPageSelected(position: Int) {
        // Without snap, a selection made while dragging or settling is left to onPageScrolled,
        // which keeps moving the fill. With snap, or when idle, both pages update at once.
        if (snap || scrollState == ViewPager.SCROLL_STATE_IDLE) {
            currentPage = position
            snapPage = position
            invalidate()
        }
        listener?.onPageSelected(position)
    }

    override fun setOnPageChangeListener(listener: ViewPager.OnPageChangeListener) {
        this.listener = listener
    }

    /**
     * The circles lie along the long axis, so for VERTICAL measureWidth computes the height and
     * measureHeight the width.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (orientation == HORIZONTAL) {
            setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec))
        } else {
            setMeasuredDimension(measureHeight(widthMeasureSpec), measureWidth(heightMeasureSpec))
        }
    }

    /**
     * Determines the width of this view
     *
     * @param measureSpec A measureSpec packed into an int
     * @return The width of the view, honoring constraints from measureSpec
     */
    private fun measureWidth(measureSpec: Int): Int {
        var result: Int
        val specMode = View.MeasureSpec.getMode(measureSpec)
        val specSize = View.MeasureSpec.getSize(measureSpec)

        // With no pager bound, every mode falls back to the spec size, even UNSPECIFIED.
        if (specMode == View.MeasureSpec.EXACTLY || viewPager == null) {
            //We were told how big to be, or there are no pages to count
            result = specSize
        } else {
            //Calculate the width according the views count
            val count = viewPager!!.adapter!!.count
            // With no padding, radius 5, gap 5 and 4 pages, the result is 40 + 15 + 1 = 56.
            result = (paddingLeft.toFloat() + paddingRight.toFloat() + count.toFloat() * 2f * radius + (count - 1).toFloat() * gap + 1f).toInt()
            //Respect AT_MOST value if that was what is called for by measureSpec
            if (specMode == View.MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize)
            }
        }
        return result
    }

    /**
     * Determines the height of this view
     *
     * @param measureSpec A measureSpec packed into an int
     * @return The height of the view, honoring constraints from measureSpec
     */
    private fun measureHeight(measureSpec: Int): Int {
        var result: Int
        val specMode = View.MeasureSpec.getMode(measureSpec)
        val specSize = View.MeasureSpec.getSize(measureSpec)

        // Unless the size is exact, it is the circle diameter plus the vertical padding plus 1.
        // Radius 5 with no padding gives 11, capped by the spec size under AT_MOST.
        if (specMode == View.MeasureSpec.EXACTLY) {
            //We were told how big to be
            result = specSize
        } else {
            //Measure the height
            result = (2f * radius + paddingTop.toFloat() + paddingBottom.toFloat() + 1f).toInt()
            //Respect AT_MOST value if that was what is called for by measureSpec
            if (specMode == View.MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize)
            }
        }
        return result
    }

    public override fun onRestoreInstanceState(state: Parcelable) {
        state as SavedState
        // The cast throws if the state is not a SavedState. Both pages restart at the saved page,
        // so the fill shows it before the pager reports anything.
        super.onRestoreInstanceState(state.superState)
        currentPage = state.savedPage
        snapPage = state.savedPage
        requestLayout()
    }

    public override fun onSaveInstanceState(): Parcelable {
        val superState = super.onSaveInstanceState()
        val savedState = SavedState(superState)
        // Only currentPage is saved; snapPage, the offset and the bound pager are not.
        savedState.savedPage = currentPage
        return savedState
    }

    /**
     * Orientation swaps the measured axes, so a layout is requested rather than just a redraw.
     */
    fun setOrientation(orientation: Int) {
        when (orientation) {
            HORIZONTAL, VERTICAL -> {
                this.orientation = orientation
                requestLayout()
            }
            else -> throw IllegalArgumentException("Orientation must be either HORIZONTAL or VERTICAL.")
        }
    }

    /**
     * Parcelable wrapper that keeps the base View state and adds the saved page.
     */
    class SavedState : BaseSavedState {
        var savedPage: Int = 0

        constructor(superState: Parcelable) : super(superState) {}

        /**
         * Reads in the order writeToParcel writes: base state first, then the page int.
         */
        private constructor(`in`: Parcel) : super(`in`) {
            savedPage = `in`.readInt()
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            super.writeToParcel(dest, flags)
            dest.writeInt(savedPage)
        }

        companion object {

            @JvmField val CREATOR = object : Parcelable.Creator<SavedState> {
                override fun createFromParcel(`in`: Parcel): SavedState {
                    return SavedState(`in`)
                }

                override fun newArray(size: Int): Array<SavedState?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    companion object {
        /**
         * Marks that no pointer is tracked; it is set after ACTION_UP or ACTION_CANCEL.
         */
        private val INVALID_POINTER = -1
    }
}

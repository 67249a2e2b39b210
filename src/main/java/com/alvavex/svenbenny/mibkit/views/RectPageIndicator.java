package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.alvavex.svenbenny.mibkit.R;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Page indicator for a ViewPager that draws one rounded rect per adapter page, with the current
 * page in the selected colours. Rect heights come from setRectHeights; pages past that list get
 * minRectHeight. When fades is on, every rect fades out while the pager is idle and comes back at
 * full alpha while it scrolls.
 */
public class RectPageIndicator extends View implements PageIndicator {

    private final Paint unselectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unselectedOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Each run lowers all four alphas by fadeStep and redraws. It re-posts itself every 30 ms
     * until all four reach 0. It runs on the UI thread because it is queued with post/postDelayed.
     */
    private final Runnable fadeRunnable = new Runnable() {
        public final void run() {
            if (!fades)
                return;

            // fade out selected Paint
            int alphaSelected = Math.max(selectedPaint.getAlpha() - fadeStep, 0);
            // fade out unselected rects
            int alphaUnselected = Math.max(unselectedPaint.getAlpha() - fadeStep, 0);
            // fade out selected Paint outline
            int alphaOutlineSelected = Math.max(selectedOutlinePaint.getAlpha() - fadeStep, 0);
            // fade out unselected Paint outline
            int alphaOutlineUnselected = Math.max(unselectedOutlinePaint.getAlpha() - fadeStep, 0);

            // assign new values
            selectedPaint.setAlpha(alphaSelected);
            unselectedPaint.setAlpha(alphaUnselected);
            selectedOutlinePaint.setAlpha(alphaOutlineSelected);
            unselectedOutlinePaint.setAlpha(alphaOutlineUnselected);
            invalidate();
            // keep fading while any paint is still visible
            if (alphaSelected > 0.0f || alphaUnselected > 0.0f || alphaOutlineSelected > 0.0f || alphaOutlineUnselected > 0.0f) {
                // The 30 ms interval must match the divisor in setFadeLength, or the fade will no
                // longer last fadeLength.
                postDelayed(this, 30L);
            }
        }
    };

    private ShapeDrawable rectDrawable; // The main rect drawable
    private ShapeDrawable selectedOutlineDrawable; // The outline drawable of the selected rect
    private ShapeDrawable unselectedOutlineDrawable; // The outline drawable of the unselected rects
    private int rectWidth; // The width of the main rect drawable
    private int maxRectHeight; // The height of the highest rect
    private int minRectHeight; // The height of the smallest Rect
    private int gapWidth; // The width of the gap between rects
    // keep references to the different values
    private float selectedOutlineThickness;
    private float unselectedOutlineThickness;
    // the array list for the Rect height
    private ArrayList<Float> rectHeights;

    /**
     * Milliseconds to wait after the pager settles before the fade starts.
     */
    private int fadeDelay;
    private int fadeLength; // Length of fading in milliseconds
    private int fadeStep; // The alpha decrease per fade step
    private boolean fades; // Whether or not to fade out
    private boolean centered; // Draw the rects centered
    private boolean staticCurrentPageIndicator; // draw the current rect always  in center
    private boolean autoScale; // shrink the rects when they do not fit into the view

    /**
     * Zero-based index of the highlighted rect.
     */
    private int currentItem; // goes with View pager
    /**
     * The full alpha of each paint as configured. Fading returns the paints to these values.
     */
    private int unselectedAlpha; // the default alpha values of our paint objects
    private int selectedAlpha; // the default alpha values of our paint objects
    private int unselectedOutlineAlpha; // the default alpha values of our paint objects
    private int selectedOutlineAlpha; // the default alpha values of our paint objects
    private ViewPager viewPager; // The Viewpager with the Rects
    private ViewPager.OnPageChangeListener onPageChangeListener;

    public RectPageIndicator(Context context) {
        this(context, null);
    }

    public RectPageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Defaults come from library resources and are overridden by the styled attributes.
     */
    public RectPageIndicator(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final Resources res = getResources();
        final float defaultRadius = res.getDimension(R.dimen.default_rectPageIndicator_cornerRadius);
        final boolean defaultFades = res.getBoolean(R.bool.default_rectPageIndicator_fades);
        final int defaultFadeLength = res.getInteger(R.integer.default_rectPageIndicator_fadeLength);
        final int defaultFadeDelay = res.getInteger(R.integer.default_rectPageIndicator_fadeDelay);
        final float defaultRectWidth = res.getDimension(R.dimen.default_rectPageIndicator_rectWidth);
        final float defaultGapWidth = res.getDimension(R.dimen.default_rectPageIndicator_gapWidth);

        final boolean defaultCentered = res.getBoolean(R.bool.default_rectPageIndicator_centered);
        final boolean defaultStaticCurrentPageIndicator = res.getBoolean(R.bool.default_rectPageIndicator_staticCurrentPageIndicator);
        final boolean defaultAutoScale = res.getBoolean(R.bool.default_rectPageIndicator_autoScale);
        final int defaultUnselectedColor = res.getColor(R.color.default_rectPageIndicator_unselectedColor);
        final int defaultSelectedColor = res.getColor(R.color.default_rectPageIndicator_selectedColor);
        final int defaultUnselectedOutlineColor = res.getColor(R.color.default_rectPageIndicator_unselectedOutlineColor);
        final int defaultSelectedOutlineColor = res.getColor(R.color.default_rectPageIndicator_selectedOutlineColor);
        final float defaultRectHeight = res.getDimension(R.dimen.default_rectPageIndicator_maxRectHeight);
        final float defaultMinRectHeight = res.getDimension(R.dimen.default_rectPageIndicator_minRectHeight);


        // read the styled attributes
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RectPageIndicator, defStyle, 0);
        float radius = a.getDimension(R.styleable.RectPageIndicator_cornerRadius, defaultRadius);
        // RoundRectShape takes eight radii, an x/y pair for each corner, so every corner gets the
        // same radius.
        float[] outerRadii = {radius, radius, radius, radius, radius, radius, radius, radius};
        rectDrawable = new ShapeDrawable(new RoundRectShape(outerRadii, null, null));

        selectedOutlineThickness = a.getDimension(R.styleable.RectPageIndicator_selectedOutlineThickness, 0.0f);
        // The inner rect is an inset on each side. A thickness of 3 leaves a 3 px ring and cuts
        // the middle out of the shape.
        RectF innerRect = new RectF(selectedOutlineThickness, selectedOutlineThickness, selectedOutlineThickness, selectedOutlineThickness);
        selectedOutlineDrawable = new ShapeDrawable(new RoundRectShape(outerRadii, innerRect, outerRadii));

        unselectedOutlineThickness = a.getDimension(R.styleable.RectPageIndicator_unselectedOutlineThickness, 0.0f);
        RectF unselectedInnerRect = new RectF(unselectedOutlineThickness, unselectedOutlineThickness, unselectedOutlineThickness, unselectedOutlineThickness);
        unselectedOutlineDrawable = new ShapeDrawable(new RoundRectShape(outerRadii, unselectedInnerRect, outerRadii));

        // With fades on, setFades posts fadeRunnable. The first tick therefore runs after the
        // constructor has finished setting the colours.
        setFades(a.getBoolean(R.styleable.RectPageIndicator_fades, defaultFades));
        setFadeLength(a.getInteger(R.styleable.RectPageIndicator_fadeLength, defaultFadeLength));
        fadeDelay = a.getInteger(R.styleable.RectPageIndicator_fadeDelay, defaultFadeDelay);
        float rectWidth = a.getDimension(R.styleable.RectPageIndicator_rectWidth, defaultRectWidth);
        float gapWidth = a.getDimension(R.styleable.RectPageIndicator_gapWidth, defaultGapWidth);

        centered = a.getBoolean(R.styleable.RectPageIndicator_centered, defaultCentered);
        staticCurrentPageIndicator = a.getBoolean(R.styleable.RectPageIndicator_staticCurrentPageIndicator, defaultStaticCurrentPageIndicator);
        autoScale = a.getBoolean(R.styleable.RectPageIndicator_autoScale, defaultAutoScale);
        unselectedPaint.setColor(a.getColor(R.styleable.RectPageIndicator_unselectedColor, defaultUnselectedColor));
        selectedPaint.setColor(a.getColor(R.styleable.RectPageIndicator_selectedColor, defaultSelectedColor));


        // The alpha is part of the colour, so it can only be read after setColor.
        unselectedAlpha = unselectedPaint.getAlpha();
        selectedAlpha = selectedPaint.getAlpha();
        unselectedOutlinePaint.setColor(a.getColor(R.styleable.RectPageIndicator_unselectedOutlineColor, defaultUnselectedOutlineColor));
        selectedOutlinePaint.setColor(a.getColor(R.styleable.RectPageIndicator_selectedOutlineColor, defaultSelectedOutlineColor));


        unselectedOutlineAlpha = unselectedOutlinePaint.getAlpha();
        selectedOutlineAlpha = selectedOutlinePaint.getAlpha();

        // Both outline drawables get their paint set again in onDraw before they are drawn.
        selectedOutlineDrawable.getPaint().set(unselectedOutlinePaint);
        unselectedOutlineDrawable.getPaint().set(selectedOutlinePaint);

        // assign reference values. This will be used when the rectHeight array is set
        float rectHeight = a.getDimension(R.styleable.RectPageIndicator_maxRectHeight, defaultRectHeight);
        float minRectHeight = a.getDimension(R.styleable.RectPageIndicator_minRectHeight, defaultMinRectHeight);
        rectHeights = null;

        this.rectWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, rectWidth, getResources().getDisplayMetrics());
        this.gapWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, gapWidth, getResources().getDisplayMetrics());
        this.maxRectHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, rectHeight, getResources().getDisplayMetrics());
        this.minRectHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, minRectHeight, getResources().getDisplayMetrics());

        // set default values for preview window
        if (isInEditMode()) {
            // Sample heights so the layout editor shows something without a ViewPager.
            setRectHeights(new ArrayList<Float>(Arrays.asList(new Float[]{10f, 20f, 15f, 12f, 10f, 20f, 19f})));
            currentItem = rectHeights.size() / 2;
        }

        a.recycle();
    }

    /**
     * Sets the new value array list for the rect height
     *
     * @param rectHeights - the new input values
     */
    public void setRectHeights(ArrayList<Float> rectHeights) {
        // The list is copied, so the caller's list is never rescaled in place.
        this.rectHeights = new ArrayList<Float>(rectHeights);
        float maxHeight = 0;
        // get the max value
        for (float f : this.rectHeights)
            if (f > maxHeight)
                maxHeight = f;
        // scale the values to the maximum rect height
        int size = this.rectHeights.size();
        for (int i = 0; i < size; i++) {
            // Heights are scaled so the largest equals maxRectHeight, and none goes below
            // minRectHeight. With {10, 20, 15}, maxRectHeight 40 and minRectHeight 25 the result
            // is {25, 40, 30}.
            float height = maxHeight > 0 ? (this.rectHeights.get(i) / maxHeight) * maxRectHeight : 0;
            if (height < minRectHeight) {
                // check if it is higher than the minimum rect height
                height = minRectHeight;
            }
            this.rectHeights.set(i, height);
        }

        invalidate();
    }

    /**
     * Set the valued for the max rect - set max rect height
     *
     * @param maxRectHeight - pixel value
     */
    public void setMaxRectHeight(int maxRectHeight) {
        // Heights already passed to setRectHeights are not rescaled. The new value affects later
        // setRectHeights calls, vertical placement and measuring.
        this.maxRectHeight = maxRectHeight;
        invalidate();
    }

    /**
     * Set the min rect size valued
     *
     * @param minRectHeight - pixel value of the min rectHeight
     */
    public void setMinRectHeight(int minRectHeight) {
        // Only later setRectHeights calls and rects past the heights list use the new value.
        this.minRectHeight = minRectHeight;
        invalidate();
    }

    /**
     * @return Whether or not the indicator fades out.
     */
    public boolean getFades() {
        return fades;
    }

    /**
     * Set whether to fade out when idle or not
     *
     * @param fades
     */
    public void setFades(boolean fades) {
        // This acts only on a change, so repeated calls never queue fadeRunnable twice.
        if (fades != this.fades) {
            this.fades = fades;
            if (fades) {
                // start fading
                post(fadeRunnable);
            } else {
                // Cancels any pending tick so the restored alphas are not faded again.
                removeCallbacks(fadeRunnable);
                // assign default values to paint, before the fading has started
                selectedPaint.setAlpha(selectedAlpha);
                unselectedPaint.setAlpha(unselectedAlpha);
                selectedOutlinePaint.setAlpha(selectedOutlineAlpha);
                unselectedOutlinePaint.setAlpha(unselectedOutlineAlpha);
                invalidate();
            }
        }
    }

    /**
     * @return Returns the delay in ms before the rect start fading out
     */
    public int getFadeDelay() {
        return fadeDelay;
    }

    /**
     * Define the delay before the rect fading starts
     *
     * @param fadeDelay
     */
    public void setFadeDelay(int fadeDelay) {
        this.fadeDelay = fadeDelay;
    }

    /**
     * @return the fade length in ms
     */
    public int getFadeLength() {
        return fadeLength;
    }

    /**
     * How long does the fading take
     *
     * @param fadeLength
     */
    public void setFadeLength(int fadeLength) {
        this.fadeLength = fadeLength;
        // Gives the per-tick alpha drop for 30 ms ticks. For fadeLength 300 that is 300 / 30 = 10
        // ticks, and 255 / 10 = 25 per tick. Values below 30 make the divisor zero, and the
        // integer division then throws ArithmeticException.
        fadeStep = 255 / (fadeLength / 30);
    }

    /**
     * The centered state. Do you want to draw the rects in the center of this view.
     *
     * @param centered - true or false
     */
    public void setCentered(boolean centered) {
        this.centered = centered;
        invalidate();
    }

    /**
     * Get the auto scale value.
     *
     * @return True if auto scale is active. Otherwise false
     */
    public boolean getAutoScale() {
        return autoScale;
    }

    /**
     * Set/define if you want ot have auto scale or not.
     *
     * @param autoScale - true or false
     */
    public void setAutoScale(boolean autoScale) {
        // No redraw here. The new value applies on the next draw.
        this.autoScale = autoScale;
    }

    /**
     * @return The color of the unselected rects.
     */
    public int getUnselectedColor() {
        return unselectedPaint.getColor();
    }

    /**
     * Set the color of the unselected rects.
     *
     * @param unselectedColor
     */
    public void setUnselectedColor(int unselectedColor) {
        unselectedPaint.setColor(unselectedColor);
        unselectedAlpha = unselectedPaint.getAlpha();
        invalidate();
    }

    /**
     * @return The color of the selected rect.
     */
    public int getSelectedColor() {
        return selectedPaint.getColor();
    }

    /**
     * Set the color of the selected rect.
     *
     * @param selectedColor
     */
    public void setSelectedColor(int selectedColor) {
        selectedPaint.setColor(selectedColor);
        selectedAlpha = selectedPaint.getAlpha();
        invalidate();
    }

    /**
     * Get the selected rect outline color. This will only be used if the selected outline thickness is greater than 0.
     *
     * @return Outline color of the selected rect
     */
    public int getSelectedOutlineColor() {
        return selectedOutlinePaint.getColor();
    }

    /**
     * Set the color of the outline of the selected rect. This will only be used if the selected outline thickness is greater than 0.
     *
     * @param selectedOutlineColor
     */
    public void setSelectedOutlineColor(int selectedOutlineColor) {
        // No invalidate. The colour shows on the next draw.
        selectedOutlinePaint.setColor(selectedOutlineColor);
        selectedOutlineAlpha = selectedOutlinePaint.getAlpha();
    }

    /**
     * Set the outline color of the unselected rects.
     *
     * @param unselectedOutlineColor
     */
    public void setUnselectedOutlineColor(int unselectedOutlineColor) {
        unselectedOutlinePaint.setColor(unselectedOutlineColor);
        unselectedOutlineAlpha = unselectedOutlinePaint.getAlpha();
    }

    /**
     * Get the current static Page indicator state variable.
     *
     * @return true or false
     */
    public boolean getStaticCurrentPageIndicator() {
        return staticCurrentPageIndicator;
    }

    /**
     * The current page indicator - the selected Rect - is always displayed in the center of this view and
     * the other Pages are drawn to the left and right of this current page indicator.
     *
     * @param staticCurrentPageIndicator
     */
    public void setStaticCurrentPageIndicator(boolean staticCurrentPageIndicator) {
        // No invalidate. The new mode shows on the next draw.
        this.staticCurrentPageIndicator = staticCurrentPageIndicator;
    }

    /**
     * with of the main rect drawable
     *
     * @return rectWidth in pixel
     */
    public int getRectWidth() {
        return this.rectWidth;
    }

    /**
     * Set the width of the main rect
     *
     * @param mRectWidth - value in pixel
     */
    public void setRectWidth(int mRectWidth) {
        this.rectWidth = mRectWidth;
        invalidate();
    }

    /**
     * The width of the gap between the rects
     *
     * @return Width in pixels
     */
    public int getGapWidth() {
        return this.gapWidth;
    }

    /**
     * Set the width of the gap between the rects in pixels
     *
     * @param gapWidth
     */
    public void setGapWidth(int gapWidth) {
        this.gapWidth = gapWidth;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);


        int count;
        // get the adapter count
        if (viewPager != null) {
            // The adapter is not null here, because setViewPager refuses a pager without one.
            count = viewPager.getAdapter().getCount();
        } else if (isInEditMode()) {
            count = 7;
        } else
            return;
        if (count == 0) {
            // no rects to draw
            return;
        }
        // Clamps currentItem to the last page. setCurrentItem invalidates, so the next pass does
        // the drawing.
        if (currentItem >= count) {
            // the current item is out of bounds
            setCurrentItem(count - 1);
            return;
        }

        // view width
        final int width = getWidth();


        // for auto scale we have more to track
        int rectWidth, gapWidth;
        float outlineWierdScale = 1.0f;
        // fullWidth includes a trailing gap after the last rect. fullRectsWidth below does not.
        int fullRectWidth = this.rectWidth + this.gapWidth;
        int fullWidth = fullRectWidth * count;

        int availableWidth = width - getPaddingLeft() - getPaddingRight();
        if (autoScale && fullWidth > availableWidth) {
            // define new scaled rect values
            outlineWierdScale = (float) availableWidth / (float) fullWidth;
            rectWidth = (int) (this.rectWidth * outlineWierdScale);
            gapWidth = (int) (this.gapWidth * outlineWierdScale);
        } else {
            // otherwise use the normal values for the main rect drawable
            outlineWierdScale = 1.0f;
            rectWidth = this.rectWidth;
            gapWidth = this.gapWidth;
        }

        // the step size
        int rectStepSize = rectWidth + gapWidth;

        // calculations for the paddings
        int fullRectsWidth = (rectStepSize * count) - gapWidth;
        // With centered and static set, the current rect's left edge is placed at mid-view. With
        // centered alone, the whole row is centered. Otherwise the row starts at the left padding.
        // Vertically, a band of maxRectHeight is centered, and every rect hangs down from that
        // same top.
        int top = getPaddingTop();
        int left = getPaddingLeft();
        int right = getPaddingRight();
        int bottom = getPaddingBottom();

        // now the drawing calculation section
        if (centered && staticCurrentPageIndicator) {
            // the current rect stays in the center of the view
            left += ((width - left - right) / 2) - (rectWidth / 2);
        } else if (centered) {
            //normal draw mode
            // define the offset for centered rects - use the full view width
            left += ((width - left - right) / 2) - (fullRectsWidth / 2);
        }
        // define top offset for rects
        top += ((getHeight() - top - bottom) / 2) - (this.maxRectHeight / 2);

        // Bounds of the rect with the given index
        int touchLeft, touchTop, touchRight, touchBottom;
        // Tracks whether rectPaint holds the selected paint. This way the paint is swapped only on
        // entering and leaving the current rect, not on every iteration.
        boolean isOnSelectedDrawn = false;
        Paint rectPaint = rectDrawable.getPaint();
        rectPaint.set(unselectedPaint);

        // This outline paint is set once per draw, because every non-current rect shares it.
        if (unselectedOutlineThickness > 0.0f) {
            unselectedOutlineDrawable.getPaint().set(unselectedOutlinePaint);
        }

        // get the rect height array size
        int arraySize = rectHeights != null ? rectHeights.size() : 0;

        for (int i = 0; i < count; i++) {
            // Pages are offset from the current one. Rects before it get negative offsets and fall
            // left of the current rect.
            if (staticCurrentPageIndicator) {
                // here we have to use the full rect width values.
                touchLeft = left + ((i - currentItem) * rectStepSize);
            } else {
                touchLeft = left + (i * rectStepSize);
            }

            // get the current rect width size
            touchRight = touchLeft + rectWidth;
            // calc the touch values
            touchTop = top;

            // get the touch bottom
            if (i < arraySize) {
                // The float height is truncated to whole pixels.
                touchBottom = top + rectHeights.get(i).intValue();
            } else {
                // fill the rest of the view with min height rects
                touchBottom = top + minRectHeight;
            }

            // only draw rects that lie within the view
            if (touchLeft < 0 || touchRight > width) {
                // Rects that are only partly inside the view are skipped entirely, not clipped.
                continue;
            }

            if (i == currentItem) {
                // the current rect
                isOnSelectedDrawn = true;
                rectPaint.set(selectedPaint);
            } else if (isOnSelectedDrawn) {
                // not the current item anymore
                isOnSelectedDrawn = false;
                rectPaint.set(unselectedPaint);
            }

            // set the size of the rect drawable
            rectDrawable.setBounds(touchLeft, touchTop, touchRight, touchBottom);

            rectDrawable.draw(canvas);

            // draw the outline around the Paint rect
            if (i == currentItem && selectedOutlineThickness > 0.0f) {
                // The outline bounds grow by the scaled thickness, and the ring's inset is the
                // unscaled thickness. At scale 1 with thickness 3, the bounds grow by 3 and the
                // hole matches the filled rect exactly.
                int outlineOffset = (int) (selectedOutlineThickness * outlineWierdScale);
                // get the paint
                selectedOutlineDrawable.getPaint().set(selectedOutlinePaint);
                // set the bounds of the outline drawable
                selectedOutlineDrawable.setBounds(touchLeft - outlineOffset, touchTop - outlineOffset, touchRight + outlineOffset, touchBottom + outlineOffset);

                // draw the outline rect
                selectedOutlineDrawable.draw(canvas);
            } else {
                // Non-current rects get the unselected outline only when its thickness is
                // positive.
                if (unselectedOutlineThickness > 0.0f) {
                    int outlineOffset = (int) (unselectedOutlineThickness * outlineWierdScale);
                    unselectedOutlineDrawable.setBounds(touchLeft - outlineOffset, touchTop - outlineOffset, touchRight + outlineOffset, touchBottom + outlineOffset);

                    // draw the outline rect
                    unselectedOutlineDrawable.draw(canvas);
                }
            }
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }

    // Page Indicator start
    public void setViewPager(ViewPager view) {
        // Re-binding the same pager is a no-op, so the listener is not set twice.
        if (viewPager == view)
            return;

        // This detaches from the old pager. Any other listener set directly on it is dropped as
        // well.
        if (viewPager != null) {
            // remove no longer used listener
            viewPager.setOnPageChangeListener(null);
        }

        // onDraw and onMeasure call getAdapter() without a null check.
        if (view.getAdapter() == null)
            throw new IllegalStateException("ViewPager does not have adapter instance.");

        // assign the new view reference
        viewPager = view;
        // A pager keeps a single listener here, so this indicator takes over that listener. Others
        // have to go through setOnPageChangeListener.
        viewPager.setOnPageChangeListener(this);
        // draw after the viewpager is set
        currentItem = viewPager.getCurrentItem();
        invalidate();

        // Fading starts right away, not after fadeDelay. The double post delays it until
        // already-queued messages have run.
        post(new Runnable() {
            @Override
            public void run() {
                // if fading out is enabled start fade on
                if (fades)
                    post(fadeRunnable);
            }
        });
    }

    /**
     * Throws when no pager is bound.
     */
    public void setCurrentItem(int item) {
        if (viewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        // The pager is moved as well, so the indicator and the pager stay in step.
        viewPager.setCurrentItem(item);
        currentItem = item;
        invalidate();
    }

    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    public void notifyDataSetChanged() {
        // the page count is read again when measuring and drawing
        requestLayout();
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Every pager callback is forwarded to the listener set through setOnPageChangeListener.
        if (onPageChangeListener != null) {
            onPageChangeListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (fades) {
            // A non-zero pixel offset means the page is moving, so the indicator is shown at full
            // alpha. An offset of 0 means it has settled, so the fade is scheduled.
            if (positionOffsetPixels != 0) {
                removeCallbacks(fadeRunnable); // make sure we are not going to fade out
                selectedPaint.setAlpha(selectedAlpha);
                unselectedPaint.setAlpha(unselectedAlpha);
                selectedOutlinePaint.setAlpha(selectedOutlineAlpha);
                unselectedOutlinePaint.setAlpha(unselectedOutlineAlpha);
                invalidate();
            } else {
                removeCallbacks(fadeRunnable);
                postDelayed(fadeRunnable, fadeDelay);
            }
        }

        if (onPageChangeListener != null) {
            onPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

    }

    @Override
    public void onPageSelected(int position) {
        currentItem = position;
        invalidate();
        // Runs one fade tick at once, as part of this call. With fades on, this also queues the
        // following ticks every 30 ms. With fades off it does nothing.
        fadeRunnable.run();

        if (onPageChangeListener != null) {
            onPageChangeListener.onPageSelected(position);
        }

    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // Only one forwarded listener is kept, so this replaces any earlier one.
        onPageChangeListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float measuredWidth;
        int count;
        // get the measure spec modes
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);

        // An exact width, or no pager, uses the spec size. Otherwise the width is the padding,
        // plus the unselected rects with their outlines on both sides, plus the selected rect with
        // its outline, plus the gaps between rects. For 5 pages with rects of 20, unselected
        // outline 2, selected outline 3, gaps of 10 and no padding, that is 4·24 + 26 + 4·10 =
        // 162.
        if (widthSpecMode == MeasureSpec.EXACTLY || viewPager == null) {
            // use the given width
            measuredWidth = widthSpecSize;
        } else {
            // get the adapter count
            count = viewPager.getAdapter().getCount();
            // the unselected rects and the selected rect with their outlines plus the gaps
            measuredWidth = (getPaddingLeft() + getPaddingRight()) + ((count - 1.0f) * (rectWidth + unselectedOutlineThickness * 2.0f)) + ((rectWidth + 2 * selectedOutlineThickness)) +
                    (count - 1) * gapWidth;

            if (widthSpecMode == MeasureSpec.AT_MOST) {
                measuredWidth = Math.min(measuredWidth, widthSpecSize);
            }
        }

        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        float measuredHeight;

        if (heightSpecMode == MeasureSpec.EXACTLY) {
            measuredHeight = heightSpecSize;
        } else {
            // Room for the tallest rect plus the thicker outline above and below, plus the
            // vertical padding.
            measuredHeight = maxRectHeight + 2 * Math.max(selectedOutlineThickness, unselectedOutlineThickness) + getPaddingTop() + getPaddingBottom();

            if (heightSpecMode == MeasureSpec.AT_MOST) {
                measuredHeight = Math.min(measuredHeight, heightSpecSize);
            }
        }

        // Rounds up so that fractional outline thickness is never cut off.
        setMeasuredDimension((int) Math.ceil(measuredWidth), (int) Math.ceil(measuredHeight));
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the state came from onSaveInstanceState.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        currentItem = savedState.currentItem;
        // Only currentItem is restored. The pager must still be bound again with setViewPager.
        requestLayout();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.currentItem = currentItem;
        return savedState;
    }

    static class SavedState extends BaseSavedState {
        int currentItem;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Reads fields in the same order writeToParcel writes them, after the superclass state.
         */
        private SavedState(Parcel in) {
            super(in);
            currentItem = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(currentItem);
        }

        /**
         * Android needs this static CREATOR field to rebuild the state from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}

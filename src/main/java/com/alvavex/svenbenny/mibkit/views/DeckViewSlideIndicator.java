/*
 * Draws a row of page dots for a DeckViewPager and moves a filled dot to show the current page.
 * Colors, stroke, radius, orientation and snap come from resources, are overridden by XML
 * attributes in the constructor, and can be changed later by the setters. setDeckViewPager
 * registers this view as the pager's page change listener. The scroll and select callbacks then
 * store the page and offset in fields that onDraw reads, and forward each callback to an optional
 * outside listener. onMeasure sizes the view from the radius, padding and page count, and onDraw
 * paints one outlined dot per page with the filled dot on top.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.alvavex.svenbenny.mibkit.R;

public class DeckViewSlideIndicator extends View implements ViewPager.OnPageChangeListener {
	/**
	 * LOGTAG
	 */
	private final static String TAG = "DeckViewSlideIndicator";
	/**
	 * Fills each page dot; onDraw checks its alpha so a fully transparent color skips the fill.
	 */
	private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Outlines each page dot at the full radius; its width also shrinks the page fill radius by
	 * half the width.
	 */
	private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Paints the moving current-page dot at the full radius, over the page dots.
	 */
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mOrientation;
	/**
	 * Page last reported by the pager or set through setCurrentItem; with snap off it is the base
	 * of the filled dot's position.
	 */
	private int currentPage = 0;
	private float mRadius;
	/**
	 * When true the filled dot jumps between pages on selection; when false it follows the scroll
	 * offset.
	 */
	private boolean mSnap;
	private DeckViewPager deckViewPager;
	private ViewPager.OnPageChangeListener mListener;
	/**
	 * Set only in onPageSelected, and read for the filled dot's position only when snap is on.
	 */
	private int selectedPage;
	/**
	 * Fraction of the way from currentPage to the next page, as reported by onPageScrolled; it is
	 * added only when snap is off.
	 */
	private float positionOffset;

	public DeckViewSlideIndicator(Context context) {
		this(context, null);
	}

	public DeckViewSlideIndicator(Context context, AttributeSet attrs) {
		this(context, attrs,  0);
	}

	public DeckViewSlideIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Load defaults from resources
		final Resources res = getResources();
		final int defaultPageColor = res.getColor(R.color.default_deckViewIndicator_pageColor);
		final int defaultFillColor = res.getColor(R.color.default_deckViewIndicator_fillColor);
		final int defaultOrientation = res.getInteger(R.integer.default_deckViewIndicator_orientation);
		final int defaultStrokeColor = res.getColor(R.color.default_deckViewIndicator_strokeColor);
		final float defaultStrokeWidth = res.getDimension(R.dimen.default_deckViewIndicator_strokeWidth);
		final float defaultRadius = res.getDimension(R.dimen.default_deckViewIndicator_radius);
		final boolean defaultSnap = res.getBoolean(R.bool.default_deckViewIndicator_snap);

		// Retrieve styles attributes
		TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.DeckViewSlideIndicator, defStyle, 0);

		mOrientation = styledAttrs.getInt(R.styleable.DeckViewSlideIndicator_android_orientation, defaultOrientation);

		pagePaint.setStyle(Paint.Style.FILL);
		pagePaint.setColor(styledAttrs.getColor(R.styleable.DeckViewSlideIndicator_pageColor, defaultPageColor));

		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(styledAttrs.getColor(R.styleable.DeckViewSlideIndicator_strokeColor, defaultStrokeColor));
		strokePaint.setStrokeWidth(styledAttrs.getDimension(R.styleable.DeckViewSlideIndicator_strokeWidth, defaultStrokeWidth));

		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(styledAttrs.getColor(R.styleable.DeckViewSlideIndicator_fillColor, defaultFillColor));

		mRadius = styledAttrs.getDimension(R.styleable.DeckViewSlideIndicator_radius, defaultRadius);

		mSnap = styledAttrs.getBoolean(R.styleable.DeckViewSlideIndicator_snap, defaultSnap);

		Drawable background = styledAttrs.getDrawable(R.styleable.DeckViewSlideIndicator_android_background);
		if (background != null) {
			// setBackground exists only from API 16, so older versions use setBackgroundDrawable.
			if (Build.VERSION.SDK_INT < 16) {
				setBackgroundDrawable(background);
			} else {
				setBackground(background);
			}
		}

		// All attributes are read before this call, since the TypedArray must not be used after it
		// is recycled.
		styledAttrs.recycle();
	}

	public void setPageColor(int pageColor) {
		pagePaint.setColor(pageColor);
		invalidate();
	}

	public int getPageColor() {
		return pagePaint.getColor();
	}

	public void setFillColor(int fillColor) {
		fillPaint.setColor(fillColor);
		invalidate();
	}

	public int getFillColor() {
		return fillPaint.getColor();
	}

	/**
	 * Only 0 and 1 are accepted; any other value throws and leaves the orientation unchanged.
	 */
	public void setOrientation(int orientation) {
		switch (orientation) {
			// 0 = horizontal, 1 = vertical
			case 0:
			case 1:
				mOrientation = orientation;
				requestLayout();
				break;

			default:
				throw new IllegalArgumentException("Orientation must be either HORIZONTAL or VERTICAL.");
		}
	}

	public int getOrientation() {
		return mOrientation;
	}

	public void setStrokeColor(int strokeColor) {
		strokePaint.setColor(strokeColor);
		invalidate();
	}

	public int getStrokeColor() {
		return strokePaint.getColor();
	}

	public void setStrokeWidth(float strokeWidth) {
		strokePaint.setStrokeWidth(strokeWidth);
		invalidate();
	}

	public float getStrokeWidth() {
		return strokePaint.getStrokeWidth();
	}

	public void setRadius(float radius) {
		mRadius = radius;
		invalidate();
	}

	public float getRadius() {
		return mRadius;
	}

	public void setSnap(boolean snap) {
		mSnap = snap;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Ask the pager for how many pages we have.
		final int count;
		// In the layout editor no pager is bound, so three pages are assumed for the preview; at
		// runtime nothing is drawn until a pager is set.
		if (!isInEditMode()) {
			if (deckViewPager == null)
				return;

			count = deckViewPager.getCount();

		} else {
			count = 3;
		}

		// With zero or one page there is nothing to indicate, so no dots are drawn.
		if (count <= 1) {
			return;
		}

		// If the current page position is somehow over range, shift the
		// indicator to the last available index.
		if (currentPage >= count) {
			// setCurrentItem moves the pager and redraws, so this pass draws nothing and the next
			// one uses the clamped page; e.g. count 3 with currentPage 5 moves to page 2.
			setCurrentItem(count - 1);
			return;
		}

		int longOffset;
		int shortOffset;
		// Picks which padding is the long offset, added along the row of dots, and which is the
		// short one, the fixed coordinate shared by every dot.
		if (mOrientation == 0) {
			longOffset = getPaddingLeft();
			shortOffset = getPaddingTop();
		} else {
			longOffset = getPaddingTop();
			shortOffset = getPaddingLeft();
		}

		// Dots are spaced three radii apart centre to centre, which leaves one radius of gap
		// between neighbours.
		final float threeRadius = mRadius * 3;
		final float shortOffsetPadded = shortOffset + mRadius;
		final float longOffsetPadded = longOffset + mRadius;
		float dX;
		float dY;

		// The stroke is centred on the circle's edge, so shrinking the fill by half its width
		// keeps the fill inside it; e.g. radius 4 and stroke 2 give a fill radius of 3.
		float pageFillRadius = mRadius;
		if (strokePaint.getStrokeWidth() > 0) {
			pageFillRadius -= strokePaint.getStrokeWidth() / 2.0f;
		}

		// Draw the page circles
		for (int iLoop = 0; iLoop < count; iLoop++) {
			// Centre of dot iLoop along the row; with radius 4 and no padding, three dots sit at
			// 4, 16 and 28.
			float drawLong = longOffsetPadded + (iLoop * threeRadius);
			if (mOrientation == 0) {
				dX = shortOffsetPadded;
				dY = drawLong;
			} else {
				dX = drawLong;
				dY = shortOffsetPadded;
			}
			// Only paint fill if not completely transparent
			if (pagePaint.getAlpha() > 0) {
				canvas.drawCircle(dX, dY, pageFillRadius, pagePaint);
			}

			// Only paint stroke if a stroke width was non-zero
			if (pageFillRadius != mRadius) {
				canvas.drawCircle(dX, dY, mRadius, strokePaint);
			}
		}

		// With snap on, the dot sits on the selected page; otherwise it starts at the page being
		// scrolled from and moves by the offset. E.g. radius 4, currentPage 1 and offset 0.5 give
		// cx = 12 + 6 = 18, a centre at 22, halfway between the dots at 16 and 28.
		float cx = (mSnap ? selectedPage : currentPage) * threeRadius;
		if (!mSnap) {
			// Draw the filled circle according to the current scroll
			cx += (positionOffset * threeRadius);
		}
		if (mOrientation == 0) {
			dX = shortOffsetPadded;
			dY = longOffsetPadded + cx;
		} else {
			dX = longOffsetPadded + cx;
			dY = shortOffsetPadded;
		}
		// Drawn last at full radius so it covers the page dot and its outline beneath.
		canvas.drawCircle(dX, dY, mRadius, fillPaint);
	}

	/**
	 * Expects a non-null view, which it dereferences. Rebinding the same pager returns early, the
	 * old pager's listener is cleared before the new one is set, and currentPage is synced from
	 * the new pager's current item.
	 */
	public void setDeckViewPager(DeckViewPager view) {
		if (deckViewPager == view) {
			return;
		}

		if (deckViewPager != null) {
			deckViewPager.setOnPageChangeListener(null);
		}

		deckViewPager = view;
		deckViewPager.setOnPageChangeListener(this);
		currentPage = deckViewPager.getCurrentItem();
		invalidate();
	}

	/**
	 * Throws until a pager is bound; it moves the pager first, then records the page here and
	 * redraws.
	 */
	public void setCurrentItem(int item) {
		if (deckViewPager == null) {
			throw new IllegalStateException("DeckView has not been bound.");
		}

		deckViewPager.setCurrentItem(item);
		currentPage = item;
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Stores the page being scrolled from and the fraction toward the next, redraws, then
		// forwards the call to the outside listener.
		currentPage = position;
		this.positionOffset = positionOffset;
		invalidate();

		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		currentPage = position;
		// Both fields are updated so the dot lands correctly whether snap is on or off.
		selectedPage = currentPage;

		if (mListener != null) {
			mListener.onPageSelected(position);
		}

		invalidate();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}

	/**
	 * The pager's callbacks reach this listener only after this view has stored its own state;
	 * pass null to stop forwarding.
	 */
	public void setOnPageChangedListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final float threeRadius = mRadius * 3;

		// Measure the width: room for a single indicator
		final int firstMode = MeasureSpec.getMode(widthMeasureSpec);
		final int firstSize = MeasureSpec.getSize(widthMeasureSpec);
		float width;
		if (firstMode == MeasureSpec.EXACTLY) {
			// We were told how big to be
			width = firstSize;
		} else {
			// When the width is not exact, it is three radii plus top and bottom padding, capped
			// by an AT_MOST limit.
			final float desiredWidth = threeRadius + getPaddingTop() + getPaddingBottom();
			width = firstMode == MeasureSpec.AT_MOST ? Math.min(desiredWidth, firstSize) : desiredWidth;
		}
		// Rounded up so fractional sizes never cut off part of a dot.
		final int measuredWidth = (int) Math.ceil(width);

		// Measure the height: room for one indicator per page plus one
		float height = 0;
		final int secondMode = MeasureSpec.getMode(heightMeasureSpec);
		final int secondSize = MeasureSpec.getSize(heightMeasureSpec);
		// Height stays 0 when the spec is not exact and no pager is bound outside edit mode.
		if (secondMode == MeasureSpec.EXACTLY) {
			// We were told how big to be
			height = secondSize;
		} else if (isInEditMode()) {
			// Edit mode assumes three pages, without the extra slot used at runtime.
			height = getPaddingLeft() + getPaddingRight() + threeRadius * 3;
			if (secondMode == MeasureSpec.AT_MOST) {
				height = Math.min(height, secondSize);
			}
		} else if (deckViewPager != null) {
			// E.g. radius 4, three pages and no padding give 4 × 12 = 48 pixels.
			final int count = deckViewPager.getCount() + 1;
			final float horizontalPadding = getPaddingLeft() + getPaddingRight();
			height = count * threeRadius + horizontalPadding;
			if (secondMode == MeasureSpec.AT_MOST) {
				height = Math.min(height, secondSize);
			}
		}

		setMeasuredDimension(measuredWidth, (int) Math.ceil(height));
	}
}

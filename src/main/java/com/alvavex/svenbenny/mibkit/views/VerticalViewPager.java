/*
 * Lays out adapter pages top to bottom, with each page's offset equal to the summed heights, in
 * client heights, of the pages before it, and scrolls the whole group with scrollTo. populate
 * keeps only the current page and one neighbour on each side in items, recomputes the offsets and
 * the scroll range, and requests layout; onMeasure and onLayout then size and place the children
 * from those ItemInfos. In touch handling, a mostly vertical move past the slop starts a drag and
 * performDrag scrolls. On release, determineTargetPage picks a page, and setCurrentItemInternal
 * settles to it through the Scroller while computeScroll steps each frame. Before the first
 * layout, item changes are only recorded and are applied by onLayout.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * A pager whose pages lie one below the other and are swiped up and down. It takes the support
 * library's PagerAdapter, OnPageChangeListener and PageTransformer. Page i starts at the scroll
 * offset (in page heights) of the pages before it; the adapter's page width is read as a height.
 * Subclasses see the drag state and the page infos, so they can drive the pager themselves.
 */
public class VerticalViewPager extends ViewGroup {

	/** One page the adapter has made: where it lies (offset) and how tall it is (widthFactor). */
	static class ItemInfo {
		/**
		 * The adapter's object for this page, matched to child views through isViewFromObject.
		 */
		Object object;
		int position;
		/**
		 * The adapter's getPageWidth, used here as the page height in client heights; 1 is one
		 * full view.
		 */
		float widthFactor;
		/**
		 * The top of the page in client heights, set by populate.
		 */
		float offset;
	}

	private static final int MAX_SETTLE_DURATION = 600; // ms
	/**
	 * This value and MIN_FLING_VELOCITY are scaled by density in the constructor; a release counts
	 * as a fling only when it passes both.
	 */
	private static final int MIN_DISTANCE_FOR_FLING = 25; // dp
	private static final int MIN_FLING_VELOCITY = 400; // dp

	/**
	 * A quintic ease-out, (t-1)^5 + 1, which starts fast and reaches 1 at t = 1; for example t =
	 * 0.5 gives 0.96875.
	 */
	private static final Interpolator interpolator = new Interpolator() {
		@Override
		public float getInterpolation(float t) {
			t -= 1.0f;
			return t * t * t * t * t + 1.0f;
		}
	};

	/**
	 * Kept sorted by position and holding only the pages around the current item.
	 */
	final ArrayList<ItemInfo> items = new ArrayList<ItemInfo>();
	PagerAdapter pagerAdapter;
	/** The page last announced as selected. */
	int selectedPosition;
	private int curItem;
	/**
	 * -1 means no saved position is waiting for an adapter.
	 */
	private int restoredCurItem = -1;
	private Parcelable restoredAdapterState;
	private ClassLoader restoredClassLoader;
	/** The settling scroller; read by subclasses under this name. */
	private Scroller f;
	/**
	 * The number of pages kept on each side of the current one.
	 */
	private final int offscreenPageLimit = 1;
	/**
	 * The scroll limits in client heights. maxScrollOffset lets the last page end at the bottom of
	 * the view.
	 */
	float minScrollOffset = 0;
	float maxScrollOffset = 0;

	/**
	 * True while onMeasure runs populate, so addView uses addViewInLayout and asks for no further
	 * layout.
	 */
	private boolean inLayout;
	/**
	 * Until the first onLayout, item changes are only stored; onLayout then jumps to curItem
	 * without animating.
	 */
	private boolean firstLayout = true;
	/**
	 * Set on release so populate does nothing until the settle ends; it is cleared by
	 * completeScroll and by new touches.
	 */
	private boolean populatePending;
	private int scrollState = ViewPager.SCROLL_STATE_IDLE;

	boolean isBeingDragged;
	/**
	 * Set once a sideways move or a scrolling child takes the gesture; interception then stays off
	 * until the next down.
	 */
	private boolean isUnableToDrag;
	private int touchSlop;
	private float lastMotionX, lastMotionY, initialMotionX, initialMotionY;
	/**
	 * The id of the pointer the drag follows, or -1 before any down.
	 */
	int activePointer = -1;
	VelocityTracker velocityTracker;
	private int minVelocity;
	int maxVelocity;
	private int flingDistance;
	boolean flinging;

	/**
	 * While this is true, onTouchEvent consumes every event without acting on it.
	 */
	boolean fakeDragging;
	long fakeDragTime;
	float fakeDragDistance;
	float fakeDragStart;

	private ViewPager.OnPageChangeListener pageChangeListener;
	private ViewPager.PageTransformer pageTransformer;

	/**
	 * Posted when a settle finishes: it reports the idle state and rebuilds the pages around the
	 * final item.
	 */
	private final Runnable endScrollRunnable = new Runnable() {
		@Override
		public void run() {
			setScrollState(ViewPager.SCROLL_STATE_IDLE);
			populate();
		}
	};

	public VerticalViewPager(Context context) {
		this(context, null);
	}

	public VerticalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Clears the ViewGroup's will-not-draw flag so the drawing callbacks run.
		setWillNotDraw(false);
		f = new Scroller(context, interpolator);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		float density = context.getResources().getDisplayMetrics().density;
		// The system slop and maximum velocity come already scaled. The dp constants are scaled
		// here: at density 2 the minimum fling velocity is 800 px/s and the fling distance is 50
		// px.
		touchSlop = configuration.getScaledPagingTouchSlop();
		minVelocity = (int) (MIN_FLING_VELOCITY * density);
		maxVelocity = configuration.getScaledMaximumFlingVelocity();
		flingDistance = (int) (MIN_DISTANCE_FOR_FLING * density);
	}

	public void setAdapter(PagerAdapter adapter) {
		// The old pages are destroyed inside a startUpdate/finishUpdate pair before the new
		// adapter takes over, and the scroll returns to the top.
		if (pagerAdapter != null) {
			pagerAdapter.startUpdate(this);
			for (ItemInfo ii : items) {
				pagerAdapter.destroyItem(this, ii.position, ii.object);
			}
			pagerAdapter.finishUpdate(this);
			items.clear();
			removeAllViews();
			curItem = 0;
			scrollTo(0, 0);
		}
		pagerAdapter = adapter;
		if (adapter != null) {
			populatePending = false;
			boolean wasFirstLayout = firstLayout;
			firstLayout = true;
			// A state restored before any adapter existed is applied now, and the item is forced
			// even if it is unchanged.
			if (restoredCurItem >= 0) {
				adapter.restoreState(restoredAdapterState, restoredClassLoader);
				setCurrentItemInternal(restoredCurItem, false, true, 0);
				restoredCurItem = -1;
				restoredAdapterState = null;
				restoredClassLoader = null;
			} else if (!wasFirstLayout) {
				// After a layout has happened, pages are built right away; otherwise they wait for
				// the requested layout.
				populate();
			} else {
				requestLayout();
			}
		}
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		pageChangeListener = listener;
	}

	public void setPageTransformer(boolean reverseDrawingOrder, ViewPager.PageTransformer transformer) {
		pageTransformer = transformer;
	}

	public int getCurrentItem() {
		return curItem;
	}

	public void setCurrentItem(int item) {
		populatePending = false;
		// The change animates only once the first layout has happened.
		setCurrentItemInternal(item, !firstLayout, false, 0);
	}

	public void setCurrentItem(int item, boolean smoothScroll) {
		populatePending = false;
		setCurrentItemInternal(item, smoothScroll, false, 0);
	}

	void setCurrentItemInternal(int item, boolean smoothScroll, boolean always, int velocity) {
		// With no adapter or no pages there is nothing to select.
		if (pagerAdapter == null || pagerAdapter.getCount() <= 0) {
			return;
		}
		// Choosing the same item while pages exist is ignored unless always is set, as on a
		// release that must settle back.
		if (!always && curItem == item && items.size() != 0) {
			return;
		}
		// The item is clamped to the adapter's range; with 5 pages, 9 becomes 4.
		item = Math.max(0, Math.min(item, pagerAdapter.getCount() - 1));
		boolean dispatchSelected = curItem != item;
		// Before the first layout there are no sizes, so the item is recorded and announced and
		// layout is requested; onLayout then scrolls to it.
		if (firstLayout) {
			curItem = item;
			if (dispatchSelected) {
				dispatchOnPageSelected(item);
			}
			requestLayout();
		} else {
			// The pages must exist before scrollToItem reads the target's offset.
			populate(item);
			scrollToItem(item, smoothScroll, velocity, dispatchSelected);
		}
	}

	void dispatchOnPageSelected(int position) {
		selectedPosition = position;
		if (pageChangeListener != null) {
			pageChangeListener.onPageSelected(position);
		}
	}

	void setScrollState(int newState) {
		if (scrollState == newState) {
			return;
		}
		scrollState = newState;
		if (pageChangeListener != null) {
			pageChangeListener.onPageScrollStateChanged(newState);
		}
	}

	int getClientHeight() {
		return getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
	}

	private void scrollToItem(int item, boolean smoothScroll, int velocity, boolean dispatchSelected) {
		ItemInfo info = infoForPosition(item);
		int destY = 0;
		if (info != null) {
			// The target is converted to pixels and clamped to the scroll range; offset 2 at a
			// client height of 800 gives 1600.
			destY = (int) (getClientHeight() * Math.max(minScrollOffset, Math.min(info.offset, maxScrollOffset)));
		}
		if (smoothScroll) {
			smoothScrollTo(destY, velocity);
			// A smooth scroll announces the selection when the settle starts, not when it ends.
			if (dispatchSelected) {
				dispatchOnPageSelected(item);
			}
		} else {
			if (dispatchSelected) {
				dispatchOnPageSelected(item);
			}
			// Any running settle is stopped first so the scroller cannot move the view away from
			// the jump.
			completeScroll(false);
			scrollTo(0, destY);
			scrollOffsetChanged(destY);
		}
	}

	private void smoothScrollTo(int y, int velocity) {
		if (getChildCount() == 0) {
			return;
		}
		int sy = getScrollY();
		int dy = y - sy;
		// If the view is already there, the settle finishes at once: pages are rebuilt and the
		// state goes idle.
		if (dy == 0) {
			completeScroll(false);
			populate();
			setScrollState(ViewPager.SCROLL_STATE_IDLE);
			return;
		}
		setScrollState(ViewPager.SCROLL_STATE_SETTLING);
		// At least 1, so the divisions below never divide by zero.
		int height = Math.max(1, getClientHeight());
		int duration;
		velocity = Math.abs(velocity);
		if (velocity > 0) {
			float half = height / 2f;
			// With a velocity, the distance is eased by a sine of the fraction of a page moved,
			// and the duration is four times the time needed to cover it at that speed. With
			// height 1000, dy 500 and velocity 2000, the fraction is 0.5, so the sine is 0, the
			// distance is 500, and the duration of 1000 is capped to 600.
			float distance = half + half * (float) Math.sin((Math.min(1f, Math.abs(dy) / (float) height) - 0.5f) * 0.4712389f);
			duration = 4 * Math.round(1000 * Math.abs(distance / velocity));
		} else {
			// With no velocity, the duration is 100 ms plus 100 ms per page moved; half a page
			// takes 150 ms.
			duration = (int) ((Math.abs(dy) / (float) height + 1) * 100);
		}
		f.startScroll(getScrollX(), sy, 0, dy, Math.min(duration, MAX_SETTLE_DURATION));
		// Starts the frame loop that computeScroll continues.
		ViewCompat.postInvalidateOnAnimation(this);
	}

	@Override
	public void computeScroll() {
		// Each frame moves to the scroller's position and posts the next frame. Once the scroller
		// is done, completeScroll ends the settle, and it does nothing when no settle is under
		// way.
		if (!f.isFinished() && f.computeScrollOffset()) {
			int y = f.getCurrY();
			if (getScrollY() != y) {
				scrollTo(f.getCurrX(), y);
				scrollOffsetChanged(y);
			}
			ViewCompat.postInvalidateOnAnimation(this);
			return;
		}
		completeScroll(true);
	}

	private void completeScroll(boolean postEvents) {
		// Only a settle in progress needs ending; otherwise only the flags are cleared.
		boolean needPopulate = scrollState == ViewPager.SCROLL_STATE_SETTLING;
		if (needPopulate) {
			f.abortAnimation();
			int y = f.getCurrY();
			if (getScrollY() != y) {
				scrollTo(getScrollX(), y);
				scrollOffsetChanged(y);
			}
		}
		populatePending = false;
		flinging = false;
		if (needPopulate) {
			// When called from a frame, the end is posted to the next frame; direct callers get it
			// at once.
			if (postEvents) {
				ViewCompat.postOnAnimation(this, endScrollRunnable);
			} else {
				endScrollRunnable.run();
			}
		}
	}

	/** Tells the listener and the page transformer where the pages are at scroll position y. */
	boolean scrollOffsetChanged(int y) {
		if (items.size() == 0) {
			return false;
		}
		ItemInfo ii = currentInfo();
		int height = Math.max(1, getClientHeight());
		// The fraction of the current page scrolled past its top: y 1200, height 800, offset 1 and
		// factor 1 give 0.5.
		float pageOffset = ((float) y / height - ii.offset) / ii.widthFactor;
		if (pageChangeListener != null) {
			pageChangeListener.onPageScrolled(ii.position, pageOffset, (int) (pageOffset * height));
		}
		if (pageTransformer != null) {
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				// Each page's position against the view's top, in client heights: 0 is fully
				// shown, -1 is one page above and 1 is one page below.
				pageTransformer.transformPage(child, (child.getTop() - getPaddingTop() - y) / (float) height);
			}
		}
		return true;
	}

	/** The page that holds the top of the visible area. */
	ItemInfo currentInfo() {
		int height = getClientHeight();
		float scrollOffset = height > 0 ? (float) getScrollY() / height : 0;
		ItemInfo result = null;
		for (ItemInfo ii : items) {
			// Because items are sorted, the last page that starts at or above the scroll offset
			// wins, and the first item is the fallback. The 0.0001 margin absorbs float error from
			// integer scroll positions.
			if (result == null || ii.offset <= scrollOffset + 0.0001f) {
				result = ii;
			}
		}
		return result;
	}

	private ItemInfo infoForPosition(int position) {
		for (ItemInfo ii : items) {
			if (ii.position == position) {
				return ii;
			}
		}
		return null;
	}

	private ItemInfo infoForChild(View child) {
		for (ItemInfo ii : items) {
			if (pagerAdapter.isViewFromObject(child, ii.object)) {
				return ii;
			}
		}
		return null;
	}

	void populate() {
		populate(curItem);
	}

	/** Makes the pages within the offscreen limit around newCurrentItem and drops the others. */
	void populate(int newCurrentItem) {
		curItem = newCurrentItem;
		// curItem is updated even when building is skipped, which happens with no window token or
		// while population is pending.
		if (pagerAdapter == null || populatePending || getWindowToken() == null) {
			return;
		}
		pagerAdapter.startUpdate(this);
		int count = pagerAdapter.getCount();
		// With curItem 5, 10 pages and a limit of 1, pages 4 to 6 are kept.
		int start = Math.max(0, curItem - offscreenPageLimit);
		int end = Math.min(count - 1, curItem + offscreenPageLimit);
		// The loop walks backwards so each removal leaves the indexes still to visit unchanged.
		for (int i = items.size() - 1; i >= 0; i--) {
			ItemInfo ii = items.get(i);
			if (ii.position < start || ii.position > end) {
				items.remove(i);
				pagerAdapter.destroyItem(this, ii.position, ii.object);
			}
		}
		for (int position = start; position <= end; position++) {
			if (infoForPosition(position) == null) {
				ItemInfo ii = new ItemInfo();
				ii.position = position;
				ii.object = pagerAdapter.instantiateItem(this, position);
				ii.widthFactor = pagerAdapter.getPageWidth(position);
				int index = 0;
				// Finds the insert index that keeps items sorted by position.
				while (index < items.size() && items.get(index).position < position) {
					index++;
				}
				items.add(index, ii);
			}
		}
		// A page starts where the pages before it end.
		float offset = 0;
		// Offsets are summed over every adapter page, not just the built ones, so unbuilt pages
		// still push later pages down.
		for (int position = 0; position < count; position++) {
			ItemInfo ii = infoForPosition(position);
			if (ii != null) {
				ii.offset = offset;
			}
			if (position == count - 1) {
				// The last page's end minus one view height: three full-height pages give a
				// maximum of 2.
				maxScrollOffset = offset + pagerAdapter.getPageWidth(position) - 1;
			}
			offset += pagerAdapter.getPageWidth(position);
		}
		minScrollOffset = 0;
		ItemInfo current = infoForPosition(curItem);
		// Tells the adapter the primary page, passing null if that page was not built.
		pagerAdapter.setPrimaryItem(this, curItem, current != null ? current.object : null);
		pagerAdapter.finishUpdate(this);
		requestLayout();
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		if (inLayout) {
			addViewInLayout(child, index, params);
		} else {
			super.addView(child, index, params);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A reattached view takes the first-layout path again and jumps to curItem without
		// animating.
		firstLayout = true;
	}

	@Override
	protected void onDetachedFromWindow() {
		// The pending end-of-scroll and any settle animation are dropped so nothing runs after
		// detach.
		removeCallbacks(endScrollRunnable);
		if (!f.isFinished()) {
			f.abortAnimation();
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes whatever size the parent offers; the children never affect it.
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
		inLayout = true;
		// Pages are built here so they exist when the children are measured.
		populate();
		inLayout = false;
		int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
		int height = getClientHeight();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			ItemInfo ii = infoForChild(child);
			if (child.getVisibility() != GONE && ii != null) {
				// Each page gets the full width and a height scaled by its factor; 800 × 0.5 gives
				// 400.
				child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int) (height * ii.widthFactor), MeasureSpec.EXACTLY));
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Offsets are in client heights, so a height change snaps the scroll to the current page
		// at the new height.
		if (h != oldh && !firstLayout) {
			completeScroll(false);
			ItemInfo ii = infoForPosition(curItem);
			scrollTo(getScrollX(), ii != null ? (int) (ii.offset * getClientHeight()) : 0);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int height = getClientHeight();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			ItemInfo ii = infoForChild(child);
			if (child.getVisibility() != GONE && ii != null) {
				// The top comes from the offset: at height 800, the third of three full pages has
				// offset 2 and lands at 1600 plus padding.
				int top = getPaddingTop() + (int) (height * ii.offset);
				child.layout(getPaddingLeft(), top, getPaddingLeft() + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			}
		}
		// The first layout has sizes at last, so it jumps to the recorded item without announcing
		// it again.
		if (firstLayout) {
			scrollToItem(curItem, false, 0, false);
		}
		firstLayout = false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		// The gesture has ended, so dragging stops and the up goes to the children.
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			endDrag();
			return false;
		}
		// Later events reuse the decision already made for this gesture.
		if (action != MotionEvent.ACTION_DOWN) {
			if (isBeingDragged) {
				return true;
			}
			if (isUnableToDrag) {
				return false;
			}
		}
		if (action == MotionEvent.ACTION_DOWN) {
			lastMotionX = initialMotionX = ev.getX();
			lastMotionY = initialMotionY = ev.getY();
			activePointer = ev.getPointerId(0);
			isUnableToDrag = false;
			f.computeScrollOffset();
			// A touch during a settle that is still more than the slop from its end catches the
			// page and drags at once; otherwise the settle is finished and the gesture is decided
			// afresh.
			if (scrollState == ViewPager.SCROLL_STATE_SETTLING && Math.abs(f.getFinalY() - f.getCurrY()) > touchSlop) {
				// catch the page while it settles
				f.abortAnimation();
				populatePending = false;
				populate();
				isBeingDragged = true;
				setScrollState(ViewPager.SCROLL_STATE_DRAGGING);
			} else {
				completeScroll(false);
				isBeingDragged = false;
			}
		} else if (action == MotionEvent.ACTION_MOVE) {
			int index = ev.findPointerIndex(activePointer);
			if (index >= 0) {
				float y = ev.getY(index);
				float dy = y - lastMotionY;
				// Children under the finger are checked first, so nested vertical scrollers keep
				// their own drags.
				if (dy != 0 && canScroll(this, false, (int) dy, (int) ev.getX(index), (int) y)) {
					// a child scrolls this way: leave the gesture to it
					lastMotionX = ev.getX(index);
					lastMotionY = y;
					isUnableToDrag = true;
					return false;
				}
				startDragIfMoved(ev.getX(index), y);
				if (isBeingDragged) {
					performDrag(y);
				}
			}
		}
		// Velocity is recorded while intercepting too, so a drag that starts here already has a
		// history.
		trackVelocity(ev);
		return isBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (fakeDragging) {
			return true;
		}
		// With no pages, the event is left to other views.
		if (pagerAdapter == null || pagerAdapter.getCount() == 0) {
			return false;
		}
		trackVelocity(ev);
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// A down that reaches this point stops any settle and rebuilds the pages.
				f.abortAnimation();
				populatePending = false;
				populate();
				lastMotionX = initialMotionX = ev.getX();
				lastMotionY = initialMotionY = ev.getY();
				activePointer = ev.getPointerId(0);
				break;
			case MotionEvent.ACTION_MOVE: {
				int index = ev.findPointerIndex(activePointer);
				if (index >= 0) {
					if (!isBeingDragged) {
						startDragIfMoved(ev.getX(index), ev.getY(index));
					}
					if (isBeingDragged) {
						performDrag(ev.getY(index));
					}
				}
				break;
			}
			case MotionEvent.ACTION_UP:
				if (isBeingDragged) {
					velocityTracker.computeCurrentVelocity(1000, maxVelocity);
					int initialVelocity = (int) velocityTracker.getYVelocity(activePointer);
					// Stops populate from dropping pages until the settle ends.
					populatePending = true;
					ItemInfo ii = currentInfo();
					// The fraction of the current page scrolled, worked out as in
					// scrollOffsetChanged.
					float pageOffset = ((float) getScrollY() / Math.max(1, getClientHeight()) - ii.offset) / ii.widthFactor;
					int index = ev.findPointerIndex(activePointer);
					float y = index >= 0 ? ev.getY(index) : lastMotionY;
					int nextPage = determineTargetPage(ii.position, pageOffset, initialVelocity, (int) (y - initialMotionY));
					// always is true so that releasing on the current page still settles back to
					// it.
					setCurrentItemInternal(nextPage, true, true, initialVelocity);
					endDrag();
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				if (isBeingDragged) {
					// A cancelled drag settles back to the current page.
					scrollToItem(curItem, true, 0, false);
					endDrag();
				}
				break;
		}
		return true;
	}

	private void startDragIfMoved(float x, float y) {
		float yDiff = Math.abs(y - initialMotionY);
		float xDiff = Math.abs(x - initialMotionX);
		// Mostly vertical means the vertical distance is more than twice the horizontal one; a
		// sideways move past the slop gives up the gesture instead.
		if (yDiff > touchSlop && yDiff * 0.5f > xDiff) {
			isBeingDragged = true;
			if (getParent() != null) {
				// Once the pager drags, its ancestors may no longer take the gesture.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			setScrollState(ViewPager.SCROLL_STATE_DRAGGING);
			// Moves the reference point to the edge of the slop so the page does not jump by the
			// slop distance.
			lastMotionY = y - initialMotionY > 0 ? initialMotionY + touchSlop : initialMotionY - touchSlop;
			lastMotionX = x;
		} else if (xDiff > touchSlop) {
			isUnableToDrag = true;
		}
	}

	private void performDrag(float y) {
		float deltaY = lastMotionY - y;
		lastMotionY = y;
		float height = getClientHeight();
		float scrollY = Math.max(minScrollOffset * height, Math.min(getScrollY() + deltaY, maxScrollOffset * height));
		// The fraction lost when the scroll is cast to an int is carried in lastMotionY, so slow
		// drags do not drift.
		lastMotionY += scrollY - (int) scrollY;
		scrollTo(getScrollX(), (int) scrollY);
		scrollOffsetChanged((int) scrollY);
	}

	private void trackVelocity(MotionEvent ev) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
	}

	/** The page a drag ends on: a fling goes on to the next page or back, a slow drag rounds. */
	int determineTargetPage(int currentPage, float pageOffset, int velocity, int deltaY) {
		int targetPage;
		// For a fling, a finger moving down (positive velocity) stays on currentPage, the page
		// whose top is above; a finger moving up goes to the next page.
		if (Math.abs(deltaY) > flingDistance && Math.abs(velocity) > minVelocity) {
			targetPage = velocity > 0 ? currentPage : currentPage + 1;
		} else {
			// A slow drag rounds with a bias, so leaving curItem takes 60% of a page either way.
			// Forward, an offset of 0.5 gives (int)0.9 = 0 and the page stays. Backward from
			// curItem 3, currentPage is 2 and offset 0.5 gives 2 + (int)1.1 = 3.
			float truncator = currentPage >= curItem ? 0.4f : 0.6f;
			targetPage = currentPage + (int) (pageOffset + truncator);
		}
		if (items.size() > 0) {
			// The result is limited to pages present in items.
			targetPage = Math.max(items.get(0).position, Math.min(targetPage, items.get(items.size() - 1).position));
		}
		return targetPage;
	}

	/** Ends a drag driven from code: the drag state is cleared. */
	void endFakeDrag() {
		endDrag();
		fakeDragging = false;
	}

	private void endDrag() {
		isBeingDragged = false;
		isUnableToDrag = false;
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	/** Whether a view under (x, y) inside v can scroll vertically by dy. */
	private boolean canScroll(View v, boolean checkV, int dy, int x, int y) {
		// Children are walked from the last drawn down, and the point is translated into each
		// child's coordinates. The root is not tested itself, because checkV is false on the first
		// call.
		if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			int scrollX = v.getScrollX();
			int scrollY = v.getScrollY();
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				View child = group.getChildAt(i);
				if (y + scrollY >= child.getTop() && y + scrollY < child.getBottom()
						&& x + scrollX >= child.getLeft() && x + scrollX < child.getRight()
						&& canScroll(child, true, dy, x + scrollX - child.getLeft(), y + scrollY - child.getTop())) {
					return true;
				}
			}
		}
		// canScrollVertically(-dy): a finger moving down (dy > 0) needs content that can still
		// scroll up.
		return checkV && v.canScrollVertically(-dy);
	}

	@Override
	public Parcelable onSaveInstanceState() {
		SavedState ss = new SavedState(super.onSaveInstanceState());
		ss.currentItem = curItem;
		if (pagerAdapter != null) {
			ss.adapterState = pagerAdapter.saveState();
		}
		return ss;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}
		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());
		// With an adapter, the state is restored now; otherwise it is kept for setAdapter.
		if (pagerAdapter != null) {
			pagerAdapter.restoreState(ss.adapterState, ss.loader);
			setCurrentItemInternal(ss.currentItem, false, true, 0);
		} else {
			restoredCurItem = ss.currentItem;
			restoredAdapterState = ss.adapterState;
			restoredClassLoader = ss.loader;
		}
	}

	/** The current page and the adapter's state. */
	public static class SavedState extends View.BaseSavedState {
		int currentItem;
		Parcelable adapterState;
		ClassLoader loader;

		public SavedState(Parcelable superState) {
			super(superState);
		}

		SavedState(Parcel in, ClassLoader loader) {
			super(in, loader);
			// Falls back to this class's loader to read the nested adapter state.
			if (loader == null) {
				loader = getClass().getClassLoader();
			}
			currentItem = in.readInt();
			adapterState = in.readParcelable(loader);
			this.loader = loader;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(currentItem);
			out.writeParcelable(adapterState, flags);
		}

		/**
		 * A ClassLoaderCreator lets the platform pass the loader needed for the nested adapter
		 * state.
		 */
		public static final Parcelable.ClassLoaderCreator<SavedState> CREATOR = new Parcelable.ClassLoaderCreator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in, ClassLoader loader) {
				return new SavedState(in, loader);
			}

			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in, null);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}

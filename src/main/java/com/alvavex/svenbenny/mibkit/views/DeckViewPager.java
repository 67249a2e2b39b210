/*
 * Shows a deck of slides as a vertical pager, routes touches to the content of the current slide,
 * and posts gestures on an EventBus. A GestureDetector with the inner listener sorts the touch
 * stream into long press, double tap and single tap. A single tap falls through to handleTap,
 * which hands it to a clickable area, inline popup, image sequence or video on the current page,
 * or else posts a HotZoneEvent for the touched edge. startTransition runs a programmatic page
 * change with its own Scroller, which computeScroll drives frame by frame as a fake drag and then
 * settles on the pending item. The flags tocOpen, justAttached and dispatchingDirect are read
 * across these paths, and the saved state carries the view's alpha.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Scroller;

import com.alvavex.svenbenny.mibkit.adapters.SlidePagerAdapter;
import com.alvavex.svenbenny.mibkit.blockview.BlockViewBuilder;
import com.alvavex.svenbenny.mibkit.overlay.OverlayView;
import com.alvavex.svenbenny.mibkit.events.DoubleTapEvent;
import com.alvavex.svenbenny.mibkit.events.HotZoneEvent;
import com.alvavex.svenbenny.mibkit.events.LongPressEvent;
import com.alvavex.svenbenny.mibkit.model.Anchor;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.model.Slide;
import com.alvavex.svenbenny.mibkit.transition.DepthPageTransformer;
import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.mibkit.utils.MibUtils;
import com.alvavex.svenbenny.mibkit.utils.RenderUtils;
import com.alvavex.svenbenny.mibkit.utils.ViewportOffsets;

import java.lang.reflect.Field;
import java.util.HashSet;

import de.greenrobot.event.EventBus;
import com.otaliastudios.zoom.ZoomLayout;

/**
 * This is a class which is really our ViewPager
 */
public class DeckViewPager extends VerticalViewPager {

	private static final String TAG = DeckViewPager.class.getSimpleName();
    private GestureDetector gestureDetector;
    /**
     * True from construction and again on every attach, until the first layout clears it; while it
     * is true, setCurrentItem records lastSetItem.
     */
    public boolean justAttached = true;
	/**
	 * Target page of startTransition, applied when the transition scroller finishes.
	 */
	private int pendingItem;
	/**
	 * Non-null from startTransition until computeScroll sees it finished and clears it; while it
	 * is set, computeScroll never calls the superclass scroll.
	 */
	public Scroller transitionScroller;
	private DisplayMetrics displayMetrics;
	private SlidePagerAdapter adapter;
	private boolean tocOpen = false;
	/**
	 * Sent as the position of each DoubleTapEvent; stays -1 until setVerticalPosition is called.
	 */
	private int verticalPosition = -1;
	private float hotZoneMargin;
	private ViewportOffsets issueBorder;
	private boolean compact;
	/**
	 * Stays -1 unless setCurrentItem runs before the first layout after attach; any other value
	 * makes onRestoreInstanceState keep the current item instead of the saved one.
	 */
	private int lastSetItem = -1;
	/**
	 * The superclass's own Scroller, read by reflection in init; null if that lookup fails, in
	 * which case startTransition skips aborting it.
	 */
	private Scroller scroller;
	/**
	 * Kept so onLayout and computeScroll can call the listener directly.
	 */
	private ViewPager.OnPageChangeListener pageChangeListener;

	/**
	 * Instantiate the cool ViewPager.
	 */
	public DeckViewPager(final Context appcontext) {
		super(appcontext);
		init();
	}

	/**
	 * Instantiate the cool ViewPager.
	 */
	public DeckViewPager(final Context appcontext, final AttributeSet attrs) {
		super(appcontext, attrs);
		init();
	}

	/**
	 * Shared setup for both constructors.
	 */
	private void init() {
		gestureDetector = new GestureDetector(getContext(),
				new DeckGestureListener());

		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		this.displayMetrics = metrics;

        try {
            // Reads the superclass private field named "f" and uses it as the pager's Scroller;
            // any failure only prints the stack trace and leaves scroller null.
            Field scrollerField = VerticalViewPager.class.getDeclaredField("f");
            scrollerField.setAccessible(true);
            scroller = (Scroller) scrollerField.get(this);
        } catch (IllegalArgumentException e) {
        	e.printStackTrace();
        } catch (IllegalAccessException e) {
        	e.printStackTrace();
        } catch (NoSuchFieldException e) {
        	e.printStackTrace();
        }
		
		lastSetItem=-1;
	}
	
	@Override
	public void setAdapter(final PagerAdapter adapter) {
		// Null is accepted so the adapter can be cleared; any other type is refused before the
		// superclass sees it, so the cast below cannot fail.
		if (adapter != null && !SlidePagerAdapter.class.isInstance(adapter)) {
			throw new IllegalArgumentException("Adapter must be a " + SlidePagerAdapter.class.getSimpleName());
		}
		super.setAdapter(adapter);
		this.adapter = (SlidePagerAdapter) adapter;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Rearms the one-time page 0 report for the next layout.
		justAttached = true;
	}

	@Override
	public void setOnPageChangeListener(final ViewPager.OnPageChangeListener listener) {
		super.setOnPageChangeListener(listener);
		this.pageChangeListener = listener;
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		super.onLayout(changed, l, t, r, b);
		// On the first layout after attach, when page 0 is showing, the listener is told directly
		// that page 0 is selected; the flag is then cleared after any first layout, so this
		// happens at most once per attach.
		if (justAttached && pageChangeListener != null && getCurrentItem() == 0) {
			pageChangeListener.onPageSelected(0);
		}
		justAttached = false;
	}

	/**
	 * Intercepts touches on an image that lies above a webview on the
	 * current page.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Takes the gesture when the touch point hits both a WebView and an ImageView that are
		// direct children of the current page and the image comes later in child order, so it is
		// drawn on top; for example, web view at index 1 and image at index 3 intercept. If either
		// view is not a direct child, indexOfChild gives -1 and the default handling runs.
		ViewGroup parent = this;

		WebView webView = null;

		webView = (WebView) MibUtils.findViewAt(parent, event, WebView.class, 0);
		if (webView != null) {
			ImageView imageOnTop = null;
			imageOnTop = (ImageView) MibUtils.findViewAt(parent, event, ImageView.class, 0);

			// The current page is looked up as the child view whose id equals the current item
			// index.
			ViewGroup currentPage = (ViewGroup) findViewById(getCurrentItem());
			if (currentPage != null && imageOnTop != null) {
				final int indexOfImage = currentPage.indexOfChild(imageOnTop);

				final int indexOfWebView = currentPage.indexOfChild(webView);

				if (indexOfImage != -1 && indexOfWebView != -1
						&& indexOfImage > indexOfWebView) {
					return true;
				}
			}
		}

		return super.onInterceptTouchEvent(event);
	}

	/**
	 * True only while dispatchTouchEventDirect runs.
	 */
	private boolean dispatchingDirect = false;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees every event, even during direct dispatch, so taps are still recognised
		// while the pager's own scrolling is held off by returning false.
		gestureDetector.onTouchEvent(event);

		if (this.dispatchingDirect) {
			return false;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Dispatches through the normal ViewGroup path with the flag set, so onTouchEvent does not
	 * scroll the pager; the flag is reset right after.
	 */
	final boolean dispatchTouchEventDirect(MotionEvent ev) {
		this.dispatchingDirect = true;
		boolean returner = super.dispatchTouchEvent(ev);
		this.dispatchingDirect = false;
		return returner;
	}

	/**
	 * Checks the grandparent only: true when the view's parent's parent is a SlideShowViewPager.
	 */
	private static boolean isInSlideShow(View v) {
		ViewParent vp = v.getParent();
		if (vp != null) {
			ViewParent parent0 = vp.getParent();
			if (parent0 != null
					&& SlideShowViewPager.class.isInstance(parent0)) {
				return true;
			}
		}

		// not in a slideshow
		return false;
	}

	/**
	 * Tries targets in a fixed order: clickable area, inline popup, image sequence, then video,
	 * and the first hit consumes the tap. Unlike the others, the image sequence is not skipped
	 * inside a slideshow. With the TOC open, a tap that hits none of these returns false and posts
	 * nothing. Otherwise it always posts a HotZoneEvent and returns true.
	 */
	public final boolean handleTap(MotionEvent event) {
		ViewGroup currentPage = (ViewGroup) findViewById(getCurrentItem());
		ClickableAreaBlock.ClickableAreaView clickableArea = null;
		clickableArea = (ClickableAreaBlock.ClickableAreaView) MibUtils.findViewAt(currentPage,
				event, ClickableAreaBlock.ClickableAreaView.class, 0);
		if (clickableArea != null && !isInSlideShow(clickableArea)) {
			clickableArea.setContext(this.getContext());
			clickableArea.callOnClick();
			return true;
		}
		
		InlinePopupView popupView = null;
		popupView = (InlinePopupView) MibUtils.findViewAt(currentPage, event, InlinePopupView.class, 0);
		if (popupView != null && !isInSlideShow(popupView)) {
			popupView.dispatchTouchEvent(event);
			return true;
		}

        ImageSequenceView imageSequence = null;
        imageSequence = (ImageSequenceView) MibUtils.findViewAt(currentPage, event, ImageSequenceView.class, 0);
        if (imageSequence != null) {
            imageSequence.dispatchTouchEvent(event);
            return true;
        }

		AlvaVexVideoView videoView;
		videoView = (AlvaVexVideoView) MibUtils.findViewAt(currentPage, event,
				AlvaVexVideoView.class, 0);

		if (videoView != null && !isInSlideShow(videoView)) {
			videoView.callOnClick();
			return true;
		}

		if (this.tocOpen) {
			return false;
		}

		// The edge zone comes from the display metrics, hot-zone margin, issue border and compact
		// flag set through the setters below.
		int zone = MibUtils.getTouchEdge(event, this.displayMetrics,
				this.hotZoneMargin, this.issueBorder, this.compact);
		HotZoneEvent hotZoneEvent = new HotZoneEvent();
		hotZoneEvent.mZone = zone;
		EventBus.getDefault().post(hotZoneEvent);

		return true;
	}

	/**
	 * Classifies gestures for this pager and posts LongPressEvent and DoubleTapEvent on the
	 * default EventBus.
	 */
	private final class DeckGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public final void onLongPress(MotionEvent e) {
			
			// Long presses are not posted while the TOC is open.
			if (DeckViewPager.this.tocOpen) {
				return;
			}
			
			Logger.d(TAG, "longPress!");
			LongPressEvent lpe= new LongPressEvent();
			EventBus.getDefault().post(lpe);
			super.onLongPress(e);
		}
		@Override
		public final boolean onDoubleTap(MotionEvent event) {
			if (DeckViewPager.this.tocOpen) {
				return false;
			}

            // A double tap over a TouchImageView, ZoomLayout or OverlayView is left to that view
            // by returning false; only a tap over none of them posts a DoubleTapEvent carrying
            // verticalPosition.
            TouchImageView tiv = null;
            tiv = (TouchImageView) MibUtils.findViewAt(DeckViewPager.this,
                    event, TouchImageView.class, 0);
            if (tiv != null) {
                // don't pass this event along
                return false;
            }

			ZoomLayout zl = null;
			zl = (ZoomLayout) MibUtils.findViewAt(DeckViewPager.this, event,
					ZoomLayout.class, 0);
			if (zl != null) {
				// don't pass this event along
				return false;
			}
			
			OverlayView overlay = null;
			overlay = (OverlayView) MibUtils.findViewAt(DeckViewPager.this, event, OverlayView.class, 0);
			if (overlay != null) {
				// let the overlay have the event
				return false;
			}
			
			Logger.d(TAG, "DoubleTap!");
			DoubleTapEvent de = new DoubleTapEvent();
			de.mPosition = DeckViewPager.this.verticalPosition;
			EventBus.getDefault().post(de);
			
			return true;
		}

		@Override
		public final boolean onSingleTapConfirmed(MotionEvent event) {
			// Applies the same three exclusions as double tap, in a different order, before
			// handleTap gets the event.
			Logger.d(TAG, "singletap!");

            TouchImageView tiv = null;
            tiv = (TouchImageView) MibUtils.findViewAt(DeckViewPager.this,
                    event, TouchImageView.class, 0);
            if (tiv != null) {
                // don't pass this event along
                return false;
            }
            
			OverlayView overlay = null;
			overlay = (OverlayView) MibUtils.findViewAt(DeckViewPager.this, event, OverlayView.class, 0);
			if (overlay != null) {
				// let the overlay have the event
				return false;
			}

			ZoomLayout zl = null;
			zl = (ZoomLayout) MibUtils.findViewAt(DeckViewPager.this, event,
					ZoomLayout.class, 0);

			if (zl != null) {
				// don't pass this event along
				return false;
			}

			return handleTap(event);
		}

		@Override
		public final boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// True only when vertical movement dominates; for example, distanceX 3 and distanceY
			// 10 give true, while 10 and 3 give false.
			return Math.abs(distanceX) < Math.abs(distanceY);
		}
	}

	/**
	 * Returns null when there is no adapter, its slide list is null, or the current index is
	 * outside that list.
	 */
	public Slide getCurrentSlide() {
		Slide slide = null;
		if (this.adapter != null) {
			int currentItem = getCurrentItem();
			if (this.adapter.slides != null && currentItem >= 0
					&& currentItem < this.adapter.slides.size()) {
				slide = this.adapter.slides.get(currentItem);
			}
		}
		return slide;
	}

	/**
	 * Returns early only when already on the page with no transition running. Otherwise it stops
	 * any running transition and any scroll animation of the pager's own scroller. anchor.offset
	 * picks the interpolator: 0 linear, 1 decelerate, 2 accelerate, any other
	 * accelerate-decelerate, which is also used for a null anchor. anchor.index 1 installs a
	 * DepthPageTransformer, which computeScroll removes when the fake drag ends.
	 */
	public final void startTransition(final int position, final Anchor anchor) {
		if (position == getCurrentItem() && (transitionScroller == null
				|| transitionScroller.isFinished())) {
			// Already on this item and no transition is running
			return;
		} else if (transitionScroller != null && !transitionScroller.isFinished()) {
			transitionScroller.forceFinished(true);
		}
		if (scroller != null && !scroller.isFinished()) {
			scroller.abortAnimation();
		}
		Context context = getContext();
		if (context != null) {
            DepthPageTransformer depthPageTransformer = null;
			if (anchor != null) {
				switch (anchor.offset) {
					case 0:
            			transitionScroller = new Scroller(context, new LinearInterpolator());
						break;
					case 1:
            			transitionScroller = new Scroller(context, new DecelerateInterpolator());
						break;
					case 2:
            			transitionScroller = new Scroller(context, new AccelerateInterpolator());
						break;
					default:
            			transitionScroller = new Scroller(context, new AccelerateDecelerateInterpolator());
						break;
				}
				if (anchor.index == 1) {
					depthPageTransformer = new DepthPageTransformer();
				}
			} else {
            	transitionScroller = new Scroller(context, new AccelerateDecelerateInterpolator());
			}

            if (depthPageTransformer != null) {
                setPageTransformer(false, depthPageTransformer);
            }
		} else {
			Logger.w(TAG, "Unable to preform transition, context is null");
			return;
		}

		this.pendingItem = position;

		// The target Y is the pager's client height times position, and the move takes 350 ms. For
		// example, height 768 and position 3 give 2304.
		final int startScrollX = getScrollX();
		final int startScrollY = getScrollY();
		final int finalYPosition = super.getClientHeight() * position;
		transitionScroller.startScroll(startScrollX, startScrollY, startScrollX,
				finalYPosition - startScrollY, 350);

		// Begins a fake drag unless one is already running or the user is dragging: scroll state
		// becomes dragging, distance and start are reset, and the velocity tracker gets a
		// synthetic ACTION_DOWN at the origin whose time later move events reuse as their down
		// time.
		if (!this.fakeDragging && !this.isBeingDragged) {
			this.fakeDragging = true;
			super.setScrollState(ViewPager.SCROLL_STATE_DRAGGING);
			this.fakeDragDistance = 0;
			this.fakeDragStart = 0;

			if (this.velocityTracker == null) {
				this.velocityTracker = VelocityTracker.obtain();
			} else {
				this.velocityTracker.clear();
			}
			final long time = SystemClock.uptimeMillis();
			final MotionEvent ev = MotionEvent.obtain(time, time,
					MotionEvent.ACTION_DOWN, 0, 0, 0);
			this.velocityTracker.addMovement(ev);
			ev.recycle();
			fakeDragTime = time;
		}
		// Schedules the next frame so computeScroll starts stepping the transition.
		ViewCompat.postInvalidateOnAnimation(this);
	}

	@Override
	public void computeScroll() {
		if (this.transitionScroller != null) {
			if (this.transitionScroller.computeScrollOffset()) {
				if (this.fakeDragging) {
					// The step moves the view to the scroller's Y; for example, scrollY 1000 and
					// scroller Y 1100 give deltaY -100 and targetY 1100.
					final float deltaY = getScrollY() - transitionScroller.
							getCurrY();

                    if (!this.fakeDragging) {
                        throw new IllegalStateException("No fake drag in progress. Call beginFakeDrag first.");
                    }

                    this.fakeDragDistance += deltaY;

                    float oldY = getScrollY();
                    float targetY = oldY - deltaY;

                    // Clamps to the scroll range: min and max scroll offsets times the client
                    // height, narrowed to the first and last loaded items' offsets when those are
                    // not the adapter's ends. For example, height 768 and maxScrollOffset 4 give a
                    // bottom of 3072.
                    final float scrollHeight = super.getClientHeight() * 1.0f;
                    float scrollTop = minScrollOffset * scrollHeight;
                    float scrollBottom = maxScrollOffset * scrollHeight;

                    VerticalViewPager.ItemInfo startItem = items.get(0);
                    VerticalViewPager.ItemInfo lastItem = items.get(items.size() - 1);
                    if (startItem.position != 0) {
                        scrollTop = startItem.offset * scrollHeight;
                    }
                    if (lastItem.position != pagerAdapter.getCount() - 1) {
                        scrollBottom = lastItem.offset * scrollHeight;
                    }

                    if (targetY < scrollTop) {
                        targetY = scrollTop;
                    } else if (targetY > scrollBottom) {
                        targetY = scrollBottom;
                    }

                    // Don't lose the rounded component
                    this.fakeDragDistance += (targetY - (int) targetY);

                    scrollTo(getScrollX(), (int) targetY);
                    scrollOffsetChanged((int) targetY);

                    // Page-selected fires as soon as the page under the scroll position differs
                    // from the selected one, before the transition ends.
                    final int page = super.currentInfo().position;
                    if (page != this.selectedPosition) {
                        dispatchOnPageSelected(page);
                    }

                    // Synthesize an event for the VelocityTracker.
                    final long time = SystemClock.uptimeMillis();
                    // The move event carries the total fake distance as its Y, so the tracker sees
                    // the whole motion since the synthetic down.
                    final MotionEvent ev = MotionEvent.obtain(fakeDragTime, time,
                            MotionEvent.ACTION_MOVE, 0, this.fakeDragDistance, 0);
                    if (velocityTracker != null) {
                        velocityTracker.addMovement(ev);
                    }
                    ev.recycle();
				}
				ViewCompat.postInvalidateOnAnimation(this);
			}
			// Clearing the scroller hands later frames back to the superclass computeScroll.
			if (this.transitionScroller.isFinished()) {
				Logger.d(TAG, "transition is done");
				transitionScroller = null;

				// The listener is detached while the drag settles, so page changes during settling
				// do not reach it.
				if (fakeDragging) {
					// Fake stop drag;
					ViewPager.OnPageChangeListener tempListener = pageChangeListener;
					setOnPageChangeListener(null);

                    if (!this.fakeDragging) {
                        throw new IllegalStateException("No fake drag in progress. Call beginFakeDrag first.");
                    }

                    final VelocityTracker velocityTracker = this.velocityTracker;
                    // Velocity is in pixels per second, capped at maxVelocity. The page offset is
                    // the fraction past the current item; for example, scrollY 2304, height 768,
                    // item offset 3 and widthFactor 1 give 0.
                    velocityTracker.computeCurrentVelocity(1000, maxVelocity);
                    int initialVelocity = (int) velocityTracker.getYVelocity(activePointer);
                    this.flinging = true;
                    final int height = super.getClientHeight();
                    int scrollYCurrent = this.getScrollY();
                    VerticalViewPager.ItemInfo ii = super.currentInfo();
                    final int currentPage = ii.position;
                    final float pageOffset = ((float) scrollYCurrent / height - ii.offset) /
                            ii.widthFactor;
                    final int totalDelta = (int) (fakeDragDistance - fakeDragStart);
                    int nextPage = super.determineTargetPage(currentPage, pageOffset, initialVelocity, totalDelta);
                    this.setCurrentItemInternal(nextPage, true, true, initialVelocity);

                    super.endFakeDrag();
					
					this.fakeDragging = false;
					// After settling, the pager jumps without animation to pendingItem and drops
					// the transformer, and the restored listener is then told that pendingItem is
					// selected.
					setCurrentItem(this.pendingItem, false);
                    setPageTransformer(false, null);
					
					setOnPageChangeListener(tempListener);
					if (tempListener != null) {
						tempListener.onPageSelected(pendingItem);
					}
				}
			}
		} else {
			super.computeScroll();
		}
	}

	/**
	 * Returns 0 when no adapter is set.
	 */
	public int getCount() {
		if (adapter == null) {
			return 0;
		} else {
			return adapter.getCount();
		}

	}

	/**
	 * Decides whether a touch on the current page should pass through it. Over a clickable area
	 * the answer is false, except when an invisible trigger of a shown popup overlaps that area.
	 * Without a clickable area, a visible pixel of an image or any WebView at the point gives
	 * false, and anything else gives true. depth is passed through to each view search.
	 */
	public final boolean shouldPassThrough(final MotionEvent event, int depth) {
		ViewGroup vg = (ViewGroup) findViewById(getCurrentItem());

		// check if a ClickableAreaView exists at this point
		ClickableAreaBlock.ClickableAreaView clickableView = null;
		clickableView = (ClickableAreaBlock.ClickableAreaView) MibUtils.findViewAt(vg, event,
				ClickableAreaBlock.ClickableAreaView.class, depth);
		if (clickableView != null) {
			// check if a popupView tied to this view exists
			HashSet<String> popupIds = BlockViewBuilder.popupTriggerIds;
			HashSet<String> visiblePopIds = BlockViewBuilder.shownPopupIds;

			// iterate over all popups (even though we are only looking for one)
			for (String popId : popupIds) {
				// Trigger ids map to view ids through RenderUtils.positiveHash, so a match means
				// the clickable area is itself a popup trigger.
				View target = vg
						.findViewById(RenderUtils.positiveHash(popId));
				if (target != null && target.getId() == clickableView.getId()) {
					return false;
				}
			}

			// iterate over all popups
			for (String viseId : visiblePopIds) {
				View popupView = BlockViewBuilder.popupViews.get(viseId);

				int childCount = vg.getChildCount();
				int targetId = RenderUtils.positiveHash(viseId);
				// The trigger of each shown popup is searched for within every direct child of the
				// page.
				for (int i = 0; i < childCount; i++) {
					View container = vg.getChildAt(i);
					View triggered = container.findViewById(targetId);

					// check if trigger exists, popupView is showing and that
					// the triggering view overlaps the clickable area
					if (triggered != null && popupView != null) {
						Rect triggeredViewBound = new Rect();
						triggered.getGlobalVisibleRect(triggeredViewBound);
						Rect clickableAreaBound = new Rect();
						clickableView.getGlobalVisibleRect(clickableAreaBound);
						if (triggeredViewBound.intersect(clickableAreaBound)
								&& triggered.getVisibility() == View.INVISIBLE) {
							return true;
						}
					}
				}
			}
			return false;
		}

		// check if an ImageView exists at this point and return earlier if it
		// does
		ImageView imageView = null;
		imageView = (ImageView) MibUtils.findViewAt(vg, event,
				ImageView.class, depth);
		if (imageView != null && MibUtils.isTouchOnVisiblePixel(imageView,
				event)) {
			return false;
		}

		// check if a webview exists at this point
        WebView webView = null;
        webView = (WebView) MibUtils.findViewAt(vg, event, WebView.class, depth);
        if (webView != null) {
            return false;
        }

		return true;
	}

	/**
	 * True when the raw touch point lies inside the global visible rect of an invisible trigger
	 * view of a shown popup on the current page. A missing or non-visible page, a missing trigger,
	 * or a popup not in popupViews is skipped.
	 */
	final boolean isTouchOnOverlay(final MotionEvent event) {
		ViewGroup vg = (ViewGroup) findViewById(getCurrentItem());

		// check if a popupView tied to this view is showing
		HashSet<String> visiblePopIds = BlockViewBuilder.shownPopupIds;
		for (String visePopupId : visiblePopIds) {
			View popupView = BlockViewBuilder.popupViews.get(visePopupId);
			if (vg == null || vg.getVisibility() != View.VISIBLE) {
				continue;
			}

			int childCount = vg.getChildCount();
			int targetId = RenderUtils.positiveHash(visePopupId);
			for (int i = 0; i < childCount; i++) {
				View container = vg.getChildAt(i);
				View triggered = container.findViewById(targetId);
				if (triggered == null || popupView == null) {
					continue;
				}
				Rect triggeredViewBound = new Rect();
				triggered.getGlobalVisibleRect(triggeredViewBound);

				if (triggeredViewBound.contains((int) event.getRawX(),
						(int) event.getRawY())
						&& triggered.getVisibility() == View.INVISIBLE) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * While true, long presses and double taps are not posted, and single taps that miss the
	 * page's interactive views post no hot-zone event.
	 */
	public void setTOC(boolean visible) {
		this.tocOpen = visible;
	}

	public void setVerticalPosition(int position) {
		this.verticalPosition = position; 
	}

	public void setDisplayMetrics(DisplayMetrics metrics) {
		this.displayMetrics = metrics;
	}

	public void setHotZoneMargin(float hotZoneMargin) {
		this.hotZoneMargin = hotZoneMargin;
	}

	public void setIssueBorder(ViewportOffsets issueBorder) {
		this.issueBorder = issueBorder;
	}

	public void setCompact(boolean compact) {
		this.compact = compact;
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);
		// put what is needed in ss
		ss.alpha = getAlpha();
		return ss;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState ss = (SavedState) state;
		// When an item was set before the first layout after attach, the saved item is replaced
		// with the current one, so restoring does not undo that choice; any state that is not this
		// SavedState goes straight to the superclass.
		if (lastSetItem != -1) {
			VerticalViewPager.SavedState vvpss = (VerticalViewPager.SavedState) ss.getSuperState();
			if (vvpss != null) {
				vvpss.currentItem = getCurrentItem();
			}
		}
		super.onRestoreInstanceState(ss.getSuperState());

		// pull out what we saved
		setAlpha(ss.alpha);
	}

	/**
	 * Writes alpha after the superclass fields, and the parcel constructor reads it back in the
	 * same order.
	 */
	public static class SavedState extends VerticalViewPager.SavedState {
		float alpha;

		public SavedState(final Parcelable superState) {
			super(superState);
		}

		SavedState(final Parcel in, final ClassLoader loader) {
			super(in, loader);
			alpha = in.readFloat();
		}

		@Override
		public void writeToParcel(final Parcel out, final int flags) {
			super.writeToParcel(out, flags);
			out.writeFloat(alpha);
		}

		@Override
		public String toString() {
			return "DeckViewPager.SavedState{"
					+ Integer.toHexString(System.identityHashCode(this))
					+ " alpha=" + alpha + "}";
		}

		/**
		 * Builds instances through the constructor that takes a class loader, so the superclass
		 * state can restore its nested parcelable.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = ParcelableCompat
				.newCreator(new ParcelableCompatCreatorCallbacks<SavedState>() {
					@Override
					public SavedState createFromParcel(final Parcel in,
													   final ClassLoader loader) {
						return new SavedState(in, loader);
					}

					@Override
					public SavedState[] newArray(final int size) {
						return new SavedState[size];
					}
				});
	}

	@Override
	public void setCurrentItem(final int item) {
		// The item is recorded only before the first layout after attach, for
		// onRestoreInstanceState to use.
		if (justAttached) {
           lastSetItem=item;
		}
		super.setCurrentItem(item);
	}
	@Override
	public final void setCurrentItem(final int item, final boolean smoothScroll) {
		if (justAttached) {
           lastSetItem=item;
		}
		super.setCurrentItem(item, smoothScroll);
	}
}

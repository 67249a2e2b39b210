/*
 * Hosts a TowerContentView (R.id.towerFrame) in a vertical ScrollView and keeps only a window of
 * its blocks attached, asking a TowerScrollAdapter to attach and detach blocks as the scroll
 * position moves, the size changes, or the view enters and leaves the window. Touch interception
 * lets zoomable, inline-popup and web content keep drags they can use, and a GestureDetector turns
 * double taps, long presses and single taps into EventBus events. When a drag ends, ScrollSettler
 * polls until scrolling stops, snaps to an aligned block, posts a TransitionEvent and runs
 * updateBlockVisibility, which starts or stops media, HTML zones, clickable areas, slideshows and
 * image sequences. Saved scroll and adapter state are applied at once, or held until setAdapter if
 * no adapter is set yet.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.adapters.TowerScrollAdapter;
import com.alvavex.svenbenny.mibkit.blockview.BlockViewBuilder;
import com.alvavex.svenbenny.mibkit.overlay.OverlayView;
import com.alvavex.svenbenny.mibkit.dialogs.VerticalFragment;
import com.alvavex.svenbenny.mibkit.events.DoubleTapEvent;
import com.alvavex.svenbenny.mibkit.events.HotZoneEvent;
import com.alvavex.svenbenny.mibkit.events.ImageSequenceDelayStartEvent;
import com.alvavex.svenbenny.mibkit.events.LongPressEvent;
import com.alvavex.svenbenny.mibkit.events.TransitionEvent;
import com.alvavex.svenbenny.mibkit.model.AbstractBlockItem;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.model.HtmlBlock;
import com.alvavex.svenbenny.mibkit.model.ImageSequenceBlock;
import com.alvavex.svenbenny.mibkit.model.MediaBlock;
import com.alvavex.svenbenny.mibkit.model.SlideShowBlock;
import com.alvavex.svenbenny.mibkit.model.Tower;
import com.alvavex.svenbenny.mibkit.utils.IssueSize;
import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.mibkit.utils.MibUtils;
import com.alvavex.svenbenny.mibkit.utils.RenderUtils;
import com.alvavex.svenbenny.mibkit.utils.VerticalActionHandler;
import com.alvavex.svenbenny.mibkit.utils.ViewportOffsets;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashSet;

import com.otaliastudios.zoom.ZoomLayout;

public class TowerScrollView extends ScrollView {
	/**
	 * Scroll Y at the last movement check. onTouchEvent measures drag distance from it,
	 * ScrollSettler treats an unchanged value as "scroll stopped", and onScrollChanged only
	 * notifies transitions when the scroll sits exactly on it.
	 */
	private int lastScrollCheck;
	boolean isScrolling;
	private static final String LOG_TAG = "TowerScrollView";
	/**
	 * Set by updateContent; until then updateBlockVisibility returns false without touching any
	 * block.
	 */
	private boolean hasPopulated;
	private SlideShowViewPager slideShowPager;
	private boolean ready;
	private String issueName;
	IssueSize issueSize;
	private TowerScrollListener listener;
	/**
	 * View under the finger at ACTION_DOWN, read on later ACTION_MOVE events to decide whether to
	 * intercept; cleared on ACTION_UP.
	 */
	private View touchedView;
	private DisplayMetrics displayMetrics;
	private int orientation;
	/**
	 * Used both as the drag distance in pixels that fires transitions and as the polling delay in
	 * milliseconds for ScrollSettler.
	 */
	final private int SCROLL_THRESHOLD = 100;
	private GestureDetector gestureDetector;
	private float scale;
	ViewportOffsets pageMetrics;
	boolean toc;
	private boolean compact;
	/**
	 * Stays -1 until setVerticalPosition; copied into each DoubleTapEvent and TransitionEvent.
	 */
	private int verticalPosition;
	/**
	 * Blocks already activated by updateBlockVisibility; diffed against the current window to find
	 * blocks that just appeared or disappeared.
	 */
	private ArrayList<Block> visibleBlocks = new ArrayList<Block>();
	
	/**
	 * -1 means no pending scroll; any other value is applied on the next onMeasure and then reset.
	 */
	private int pendingScroll = -1;
	/**
	 * Saved scroll and adapter state kept when onRestoreInstanceState runs before an adapter
	 * exists; setAdapter consumes them when pendingRestoreScroll is 0 or more.
	 */
	private int pendingRestoreScroll = -1;
    private Parcelable pendingState;
    private ClassLoader pendingClassLoader;
    
    /**
     * Number of view heights kept attached above the scroll position; the window below reaches one
     * height further. Never below 1.
     */
    private int offscreenPageLimit = 1;
    private TowerScrollAdapter adapter;
    /**
     * Signed scroll distance summed since the last content update in onScrollChanged; reset to 0
     * after each update.
     */
    private int scrollDelta;
    /**
     * Scroll Y recorded by the last updateContent that found the tower view; the base for
     * computing which strips to attach and detach.
     */
    private int lastScrollY;
    
    /**
     * Supplies the selected flag, media playback managers and the played-once lists used by
     * updateBlockVisibility.
     */
    private VerticalFragment parentFragment;
	
	/**
	 * Called from onScrollChanged with the new scroll Y on every scroll change.
	 */
	public interface TowerScrollListener {
		public void onScrolled(int scrollY);
	}
	
	public TowerScrollView(Context context) {
		this(context, null);
	}
	
	public TowerScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	/**
	 * Display metrics and orientation are read once here, so configureIssue builds pageMetrics
	 * from the configuration as it was when the view was created.
	 */
	public TowerScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		gestureDetector = new GestureDetector(context, new TowerGestureListener());
		setSmoothScrollingEnabled(true);
		verticalPosition = -1;
		displayMetrics = context.getResources().getDisplayMetrics();
		orientation = context.getResources().getConfiguration().orientation;
	}
	public void setVerticalPosition(int verticalPosition) {
		this.verticalPosition = verticalPosition;
	}
	
	public void setParentFragment(VerticalFragment verticalFragment) {
		parentFragment = verticalFragment;
	}
	
	/**
	 * First, when a WebView and an ImageView are both under the touch and the ImageView comes
	 * later among the tower frame's direct children (so it is drawn above), the gesture is
	 * intercepted at once. indexOfChild gives -1 for views that are not direct children, which
	 * skips this rule.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		ViewGroup root = (ViewGroup) findViewById(R.id.towerFrame);
		WebView webView = (WebView) MibUtils.findViewAt(root, event, WebView.class, 0);
		if (webView != null) {
			ImageView imageView = (ImageView) MibUtils.findViewAt(root, event, ImageView.class, 0);
			if (imageView != null) {
				int imageViewIndex = root.indexOfChild(imageView);
				int webViewIndex = root.indexOfChild(webView);
				if (imageViewIndex != -1 && webViewIndex != -1 && imageViewIndex > webViewIndex) {
					return true;
				}
			}
		}
		
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			touchedView = MibUtils.findViewAt(root, event, View.class, 0);
			break;
		
		case MotionEvent.ACTION_MOVE:
			// dY is the vertical motion from the newest historical sample to the current one, or
			// simply the current Y when there is no history. The child is asked whether it can
			// scroll by -dY: a finger moving down 12 px gives dY 12 and checks
			// canScrollVertically(-12), i.e. whether the child can still pan toward its top.
			float dY0 = 0;
			if (event.getHistorySize() > 0) {
				dY0 = event.getHistoricalY(event.getHistorySize()-1);	
			}
			float dY1 = event.getY();
			
			float dY = dY1-dY0;
			
			// No view or a clickable area falls through to ScrollView's own intercept logic.
			if (touchedView == null || touchedView.getClass() == ClickableAreaBlock.ClickableAreaView.class) {
				break;
			}
			else if (touchedView.getClass() == InlinePopupView.class) {
				TouchImageView imageView = (TouchImageView) MibUtils.findViewAt(root, event, TouchImageView.class, 0);
				if (imageView != null) {
					if (imageView.getState() != TouchImageView.State.ZOOM && imageView.getState() != TouchImageView.State.ANIMATE_ZOOM) {
						if (imageView.canScrollVertically((int) (dY * -1))) {
							// vertical pan is possible, can't intercept
						}
						else {
							// vertical pan isn't possible, intercept
							break;
						}
					}
					return false;
				}
				break;
			}
			else if ((touchedView.getClass() == TouchImageView.class) || (touchedView.getClass() == ZoomLayout.class)) {
				if (touchedView.canScrollVertically((int) (dY * -1))) {
					// vertical pan is possible, can't intercept
				}
				else {
					// vertical pan isn't possible, intercept
					break;
				}
				return false;
			}
			// any other view: don't intercept
			return false;
		
		case MotionEvent.ACTION_UP:
			touchedView = null;
			break;
		}
		
		return super.onInterceptTouchEvent(event);
	}
	
	/**
	 * Re-posts itself every SCROLL_THRESHOLD ms until two consecutive reads of getScrollY match,
	 * then snaps, notifies transitions, refreshes block visibility and clears isScrolling. Polling
	 * stops without settling if the view has no Handler.
	 */
	private class ScrollSettler implements Runnable {
		@Override
		public void run() {
			final int scrollY = getScrollY();
			if (scrollY == lastScrollCheck) {
				// scroll stopped moving, align Blocks with align properties.
				TowerScrollView scrollView = (TowerScrollView)TowerScrollView.this;
				if (scrollView.getContext() != null && scrollView.issueSize != null) {
					int newOrientation = scrollView.getContext().getResources().getConfiguration().orientation;
					int tabWidth = scrollView.issueSize.width;
					int height = scrollView.getContext().getResources().getDisplayMetrics().heightPixels;
					int width = scrollView.getContext().getResources().getDisplayMetrics().widthPixels;
					TowerContentView towerView = (TowerContentView)scrollView.findViewById(R.id.towerFrame);
					Tower towerModel = towerView.getTowerModel();
					// The snap search window runs from 100 px above the scroll position to half a
					// display height below, both ends exclusive. With scrollY 2000 and a display
					// height of 1600 it is (1900, 2800); the first block in model order with a
					// non-zero snap and an opacity in that range is chosen.
					final int SCROLL_THRESHOLD = 100;
					final int opacity;
					final int minY = scrollView.getScrollY() - SCROLL_THRESHOLD;
					final int maxY = scrollView.getScrollY() + (int)((float)height / 2f);
					Block targetBlock = null;
					for (Block block: towerModel.blocks) {
						final int currentOpacity = block.opacity;
						if (currentOpacity > minY && currentOpacity < maxY) {
							// A non-zero snap marks an aligned block. The first one in
							// model order inside the window wins.
							boolean right = block.snap != 0;
							if (right) {
								targetBlock = block;
								break;
							}
						}
					}
					if (targetBlock != null) {
						opacity = targetBlock.opacity;
						int margin = 0;
						// snap 1 in landscape outside the table of contents offsets by half the
						// difference between issue width and display height: width 2048 and height
						// 1536 give a margin of 256, so the scroll target is opacity - 256. snap 2
						// uses the smaller display dimension in every orientation. Any other value
						// keeps a margin of 0.
						switch (targetBlock.snap) {
						case 1:
							if ((newOrientation == Configuration.ORIENTATION_PORTRAIT) || TowerScrollView.this.toc) {
								margin = 0;
							}
							else {
								margin = (tabWidth - height) / 2;
							}
							break;
						case 2:
							margin = (tabWidth - Math.min(height, width)) / 2;
							break;
						}
						Block firstBlock = towerModel.blocks.get(0);
						// In landscape, when the first block also has snap 1,
						// pageMetrics.topOffset is added back, giving a target of opacity - margin
						// + topOffset.
						if ((newOrientation == Configuration.ORIENTATION_PORTRAIT) || firstBlock == null || (firstBlock.snap != 1)) {
							scrollView.smoothScrollTo(0, opacity - margin);
						}
						else {
							scrollView.smoothScrollTo(0, opacity - (margin - scrollView.pageMetrics.topOffset));
						}
					}
				}
				
				// Runs whether or not a snap happened; smoothScrollTo only starts an animation, so
				// transitions and visibility are computed from the scroll position at this moment.
				TowerScrollView.this.notifyTransitions();
				TowerScrollView.this.updateBlockVisibility(false);
				TowerScrollView.this.isScrolling = false;
			}
			else {
				lastScrollCheck = scrollY;
				Handler handler = TowerScrollView.this.getHandler();
				if (handler != null) {
					handler.postDelayed(this, SCROLL_THRESHOLD);
				}
			}
		}
	}
	
	/**
	 * One shared runnable, so a new post after a touch up reuses the same settler and its
	 * lastScrollCheck.
	 */
	private ScrollSettler scrollSettler = new ScrollSettler();
	
	/**
	 * The gesture detector sees every event first. When it consumes one, such as a handled double
	 * tap, ScrollView's own scrolling is skipped for that event. During a move, once the scroll
	 * has drifted more than 100 px from lastScrollCheck (say 500 to 620), the baseline moves to
	 * 620 and transitions are posted. On touch up after any movement, ScrollSettler starts 100 ms
	 * later.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		final int masked = action & MotionEvent.ACTION_MASK;
		if (gestureDetector.onTouchEvent(ev)) {
			return true;
		}
		final boolean hasMoved = lastScrollCheck != getScrollY();
		final int delta = Math.abs(lastScrollCheck - getScrollY());
		if (masked == MotionEvent.ACTION_MOVE) {
			if (hasMoved && (delta > SCROLL_THRESHOLD)) {
				lastScrollCheck = getScrollY();
				notifyTransitions();
				isScrolling = true;
			}
		}
		else if (masked == MotionEvent.ACTION_UP) {
			if (hasMoved) {
				lastScrollCheck = getScrollY();
				getHandler().postDelayed(scrollSettler, SCROLL_THRESHOLD);
			}
			isScrolling = false;
		}
		else {
			isScrolling = false;
		}
		return super.onTouchEvent(ev);
	}
	
	public void setTowerScrollListener(TowerScrollListener listener) {
		this.listener = listener;
	}

	/**
	 * Uses the display height rather than the view height. Among blocks with a transition, the
	 * last one in model order whose opacity is below scrollY + height/2 wins. With height 1600 and
	 * scrollY 1000, a block at 1700 qualifies (2500 < 2600) but one at 1900 does not. The event is
	 * posted whenever any block has a transition, even if none qualifies and mTransition is never
	 * set.
	 */
	private void notifyTransitions() {
		int height = getContext().getResources().getDisplayMetrics().heightPixels;
		int visibleBottom = getScrollY() + height;
		TowerContentView towerView = (TowerContentView)findViewById(R.id.towerFrame);
		if (towerView == null) {
			return;
		}
		Tower towerModel = towerView.getTowerModel();
		TransitionEvent action = new TransitionEvent();
		action.mPosition = verticalPosition;
		boolean dirty = false;
		for (Block block: towerModel.blocks) {
			if (block.hasTransition()) {
				dirty = true;
				if ((block.opacity + (height / 2)) < visibleBottom) {
					action.mTransition = block.transition;
				}
			}
		}
		if (dirty) {
			EventBus.getDefault().post(action);
		}
	}
	
	/**
	 * Content is refreshed after the accumulated scroll exceeds half the attached height above the
	 * view: with height 1000 and limit 1, after 500 px. At the top (newY <= 0) or when the
	 * viewport bottom reaches adapter.getMaxBottom(), any non-zero movement triggers a refresh so
	 * the edges are filled.
	 */
	@Override
	protected void onScrollChanged(int newX, int newY, int oldX, int oldY) {
		super.onScrollChanged(newX, newY, oldX, oldY);

		scrollDelta += (newY - oldY);
		
		int scrollDistance = Math.abs(scrollDelta);
		int height = getHeight();
		
		if (scrollDistance > height * offscreenPageLimit / 2
				|| scrollDistance > 0 && (newY <= 0 || (getHeight() + newY) >= adapter.getMaxBottom())) {
			updateContent(false);
			scrollDelta = 0;
		}
		
		if (listener != null) {
			listener.onScrolled(newY);
		}
		if (lastScrollCheck == getScrollY()) {
			notifyTransitions();
		}
	}

	/**
	 * If the scroll did not land on y, for example because the content is still too short, and y
	 * is within maxScroll (adapter.maxHeight minus the display height, e.g. 10000 - 1600 = 8400),
	 * the scroll is retried once after the next layout pass. Each retry goes through this method
	 * again and can register another one-shot listener if it still falls short.
	 */
	@Override
	public void scrollTo(final int x, final int y) {
		super.scrollTo(x, y);
		if (adapter == null) {
			return;
		}
		int maxScroll = (adapter.maxHeight - getContext().getResources().getDisplayMetrics().heightPixels);
		if (y != getScrollY() && (y <= maxScroll)) {
			ViewTreeObserver vto = getViewTreeObserver();
			final int targetY = y;
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				
				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					TowerScrollView.this.scrollTo(0, targetY);
					if (Build.VERSION.SDK_INT < 16) {
						getViewTreeObserver().removeGlobalOnLayoutListener(this);
					} else {
						getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
				}
			});
		}
		notifyTransitions();
	}
	
	public void setTOC(boolean toc) {
		this.toc = toc;
	}
	
	public void setCompact(boolean compact) {
		this.compact = compact;
	}
	
	/**
	 * pageMetrics must be set here before taps are handled or a snap-1 block in landscape settles,
	 * since both read it. The right padding of leftOffset applies only when the stored toc flag
	 * (from setTOC) and the toc argument are both false; the argument is used for nothing else.
	 */
	public final void configureIssue(IssueSize issueSize, boolean toc, String issueName, float scale) {
		this.issueSize = issueSize;
		this.issueName = issueName;
		pageMetrics = new ViewportOffsets(displayMetrics, orientation,this.issueSize.width, this.issueSize.height);
		this.scale = scale;
		if (!this.toc && !toc) {
			setPadding(0, 0, pageMetrics.leftOffset, 0);
		}
	}
	
	/**
	 * Double taps are ignored in the table of contents and over TouchImageView, ZoomLayout or
	 * OverlayView so those views keep their own gestures. Otherwise a DoubleTapEvent is posted and
	 * returning true stops ScrollView from handling the event.
	 */
	private class TowerGestureListener extends GestureDetector.SimpleOnGestureListener {
	    @Override
	    public boolean onDoubleTap(MotionEvent ev) {
	    	if (toc) {
	    		return false;
	    	}
	        final ViewGroup towerFrame = (ViewGroup)findViewById(R.id.towerFrame);
	        if (towerFrame != null) {
	        	TouchImageView touchImageView = (TouchImageView) MibUtils.findViewAt(towerFrame, ev, TouchImageView.class, 0);
	        	if (touchImageView != null) {
	        		return false;
	        	}
	        	
	        	ZoomLayout zoomLayout = (ZoomLayout) MibUtils.findViewAt(towerFrame, ev, ZoomLayout.class, 0);
	        	if (zoomLayout != null) {
	        		return false;
	        	}
	        	OverlayView overlayView = (OverlayView) MibUtils.findViewAt(towerFrame, ev, OverlayView.class, 0);
				if (overlayView != null) {
					return false;
				}
	        }
	        DoubleTapEvent action = new DoubleTapEvent();
	        action.mPosition = verticalPosition;
	        EventBus.getDefault().post(action);
	        return true;
	    }
	    
	    @Override
	    public void onLongPress(MotionEvent ev) {
	    	if (toc) {
	    		return;
	    	}
	    	Logger.debug(LOG_TAG, "longPress!");
	    	EventBus.getDefault().post(new LongPressEvent());
	    }
	    
	    /**
	     * Checks run in order: a clickable area is left unconsumed, a TouchImageView consumes the
	     * tap silently, a ZoomLayout or overlay is left unconsumed, the table of contents is left
	     * unconsumed, and only then does an ImageView hit on a visible pixel post a HotZoneEvent
	     * with the edge zone. The zone is computed before the visible-pixel check.
	     */
	    @Override
	    public boolean onSingleTapConfirmed(MotionEvent ev) {
	    	Logger.debug(LOG_TAG, "singletap!");
	        final ViewGroup towerFrame = (ViewGroup)findViewById(R.id.towerFrame);
	        ClickableAreaBlock.ClickableAreaView clickableAreaView = (ClickableAreaBlock.ClickableAreaView) MibUtils.findViewAt(towerFrame, ev, ClickableAreaBlock.ClickableAreaView.class, 0);
	        
	        if (clickableAreaView != null) {
	        	return false;
	        }
	        
	        TouchImageView touchImageView = (TouchImageView) MibUtils.findViewAt(towerFrame, ev, TouchImageView.class, 0);
	        if (touchImageView != null) {
		        return true;
	        }
	        
	        ZoomLayout zoomLayout = (ZoomLayout) MibUtils.findViewAt(towerFrame, ev, ZoomLayout.class, 0);
	        if (zoomLayout != null) {
	        	return false;
	        }
	        
	        OverlayView overlayView = (OverlayView) MibUtils.findViewAt(towerFrame, ev, OverlayView.class, 0);
	        if (overlayView != null) {
	        	return false;
	        }
	        	
	    	if (toc) {
	    		return false;
	    	}
	    	ImageView imageView = (ImageView) MibUtils.findViewAt(towerFrame, ev, ImageView.class, 0);
	        if (imageView != null) {
	    		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
	    		int zone = MibUtils.getTouchEdge(ev, metrics, scale, pageMetrics, compact);
	    		if (!MibUtils.isTouchOnVisiblePixel(imageView, ev)) {
	    			return false;
	    		}
				HotZoneEvent action = new HotZoneEvent();
				action.mZone = zone;
				EventBus.getDefault().post(action);
				return true;
	        }
	        return false;
	    }
	}
	
	/**
	 * Returns true when the tap should fall through to the caller. Over a clickable area whose id
	 * matches a popup trigger found in the tower frame, it returns false at once. It returns true
	 * at once if a shown popup's trigger is INVISIBLE and its on-screen rect overlaps the
	 * clickable area. Otherwise a clickable area or a visible-pixel ImageView counts as handled,
	 * and any WebView under the tap also gives false.
	 */
	public final boolean resolveTapTarget(MotionEvent ev) {
        final ViewGroup towerFrame = (ViewGroup)findViewById(R.id.towerFrame);
        ClickableAreaBlock.ClickableAreaView clickableAreaView = (ClickableAreaBlock.ClickableAreaView) MibUtils.findViewAt(towerFrame, ev, ClickableAreaBlock.ClickableAreaView.class, 0);
        boolean handled = false;
        if (clickableAreaView != null) {
            HashSet<String> popupTriggers = BlockViewBuilder.popupTriggerIds;
            HashSet<String> shownPopups = BlockViewBuilder.shownPopupIds;
        	for (String popupName : popupTriggers) {
	        	View popupTrigger = (View) towerFrame.findViewById(RenderUtils.positiveHash(popupName));
	        	if (popupTrigger != null) {
		        	if (popupTrigger.getId() == clickableAreaView.getId()) {
		        		return false;
		        	}
	        	}
        	}
    		for (String popupName: shownPopups) {
    			View popupView = BlockViewBuilder.popupViews.get(popupName);
	        	for (int i = 0; i < towerFrame.getChildCount(); i++) {
		        	View towerHolder = towerFrame.getChildAt(i);
		        	View popupTrigger = (View) towerHolder.findViewById(RenderUtils.positiveHash(popupName));
	        		if ((popupTrigger != null) && (popupView != null)) {
	        			// Rect.intersect overwrites hitRect with the overlap, so a fresh Rect is
	        			// built for every trigger.
	        			Rect hitRect = new Rect();
	        			popupTrigger.getGlobalVisibleRect(hitRect);
	        			Rect touchRect = new Rect();
	        			clickableAreaView.getGlobalVisibleRect(touchRect);
	        			if (hitRect.intersect(touchRect)) {
	        				if (popupTrigger.getVisibility() == View.INVISIBLE) {
	        					return true;
	        				}
	        			}
	        		}
        		}
        	}
	        
        	handled = true;
        }
        ImageView imageView = (ImageView) MibUtils.findViewAt(towerFrame, ev, ImageView.class, 0);
        if (imageView != null && MibUtils.isTouchOnVisiblePixel(imageView, ev)) {
        	handled = true;
        }
        WebView webView = (WebView) MibUtils.findViewAt(towerFrame, ev, WebView.class, 0);
        return !((webView != null) || handled);
	}
	
	/**
	 * Held until the next onMeasure so the scroll happens once the content has been measured; -1
	 * cannot be requested because it marks "none".
	 */
	public void setPendingScroll(int scrollY) {
		pendingScroll = scrollY;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A forced update recomputes the whole attached window from the new height and
		// re-measures.
		updateContent(true);
	}
	
	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		super.onMeasure(widthSpec, heightSpec);
		if (pendingScroll != -1) {
			scrollTo(0, pendingScroll);
			pendingScroll = -1;
		}
	}
	
	/**
	 * Setting the same adapter does nothing. The old adapter detaches blocks over the full tower
	 * height before the switch. Pending restored state is applied before the window is computed,
	 * so the window follows the restored scroll. The first window here is always one height above
	 * to two below, whatever the limit: scrollY 3000 and height 1000 give [2000, 5000].
	 */
	public void setAdapter(TowerScrollAdapter adapter) {
		if (this.adapter == adapter) {
			return;
		}
		
		if (this.adapter != null) {
			final TowerContentView towerView = (TowerContentView)findViewById(R.id.towerFrame);
			if (towerView != null)
			{
				this.adapter.detachBlocksInRange(0, towerView.getHeight(), towerView, 0);
			}
		}
		
		this.adapter = adapter;
		
		if (this.adapter != null) {
	        if (pendingRestoreScroll >= 0) {
	        	this.adapter.restoreState(pendingState);
				scrollTo(0, pendingRestoreScroll);
				pendingRestoreScroll = -1;
		        pendingState = null;
		        pendingClassLoader = null;
	        } 
	        final int height = getHeight();
			final int scrollY = getScrollY();
			int minPos = scrollY - height;
			int maxPos = scrollY + (height * 2);

			final TowerContentView towerView = (TowerContentView)findViewById(R.id.towerFrame);
			if (towerView != null)
			{
				this.adapter.attachBlocksInRange(minPos, maxPos, towerView, 0);
			}
		}
	}
	
	public void setOffscreenPageLimit(int limit) {
		// Values of 0 or less become 1. Only a real change causes a forced content update.
		if (limit <= 0) {
			limit = 1;
		}
		if (limit != offscreenPageLimit) {
			offscreenPageLimit = limit;
			// apply new value
			updateContent(true);
		}
	}
	
	/**
	 * The window is [scrollY - limit*h, scrollY + (limit+1)*h], and the previous window is the
	 * same span shifted back by scrollDiff. With h 1000, limit 1 and a scroll from 0 to 400, the
	 * new window is [-600, 2400] and the old one [-1000, 2000], so [-1000, -600] is detached and
	 * [2000, 2400] attached, each passing the 400 offset. A forced call, no movement, or a jump
	 * larger than limit*h does a full detach and attach of the whole window.
	 */
	private void updateContent(boolean force) {
		final int height = getHeight();
		final int scrollY = getScrollY();
		int scrollDiff = scrollY - lastScrollY;
		int scrollDistance = Math.abs(scrollDiff);
		
		int minPos = scrollY - offscreenPageLimit * height;
		int maxPos = scrollY + (offscreenPageLimit + 1) * height;
		
		int prevMinPos = minPos - scrollDiff;
		int prevMaxPos = maxPos - scrollDiff;
		
		Logger.debug(LOG_TAG, "Updating view old[" + prevMinPos + ", " + prevMaxPos + "] new[" + minPos + ", " + maxPos + "] forceUpdate?"+force);
		
		final TowerContentView towerView = (TowerContentView)findViewById(R.id.towerFrame);
		if (towerView != null)
		{
			if ((force) ||
				(scrollDiff == 0) ||
				(scrollDistance > height*offscreenPageLimit))
			{
				// full redraw
				adapter.detachBlocksInRange(minPos, maxPos, towerView, 0);
				adapter.attachBlocksInRange(minPos, maxPos, towerView, 0);
			}
			else
			{
				if (scrollDiff > 0) // scrolling down
				{
					adapter.detachBlocksInRange(prevMinPos, minPos, towerView, scrollDiff);
					adapter.attachBlocksInRange(prevMaxPos, maxPos, towerView, scrollDiff);
				} else if (scrollDiff < 0) {
					adapter.detachBlocksInRange(maxPos, prevMaxPos, towerView, scrollDiff);
					adapter.attachBlocksInRange(minPos, prevMinPos, towerView, scrollDiff);
				}
			}
			lastScrollY = scrollY;
		}
		
		// A forced update also re-measures against the parent's size with UNSPECIFIED specs and
		// then refreshes block visibility, so activation reflects the newly attached blocks.
		hasPopulated = true;
		if (force)
		{
			int layoutWidth = 0;
			int layoutHeight = 0;

			final ViewParent parent = getParent();
			if (parent instanceof View) {
				layoutWidth = ((View)parent).getWidth();
				layoutHeight = ((View)parent).getHeight();
			}
			
			measure(MeasureSpec.makeMeasureSpec(layoutWidth, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(layoutHeight, MeasureSpec.UNSPECIFIED));
			refreshVisibility();
			} // if (force)
	}
	
	/**
	 * Rebuilds the attached window from the current scroll before super runs, using the same
	 * bounds as updateContent.
	 */
	@Override
	protected void onAttachedToWindow() {
		
		if (adapter != null)
		{
			final TowerContentView towerView = (TowerContentView)findViewById(R.id.towerFrame);
			if (towerView != null)
			{
				final int height = getHeight();
				final int scrollY = getScrollY();
				int minPos = scrollY - offscreenPageLimit * height;
				int maxPos = scrollY + (offscreenPageLimit + 1) * height;
				adapter.detachBlocksInRange(minPos, maxPos, towerView, 0);
				adapter.attachBlocksInRange(minPos, maxPos, towerView, 0);
			}
		}
		super.onAttachedToWindow();
	}	
	
	/**
	 * Asks the adapter to detach with a 0..0 range before the view leaves the window.
	 */
	@Override
	protected void onDetachedFromWindow() {
		if (adapter != null)
		{
			final TowerContentView towerView = (TowerContentView)findViewById(R.id.towerFrame);
			if (towerView != null)
			{
				adapter.detachBlocksInRange(0, 0, towerView, 0);
			}
		}
		super.onDetachedFromWindow();
	}	
	
	/**
	 * Parcel order is scroll position, adapter state, visibility, and the reading constructor must
	 * keep that order. savedClassLoader is not written; it is filled from the loader on read.
	 */
	public static class SavedState extends BaseSavedState {
        int scrollPosition;
        Parcelable adapterState;
        ClassLoader savedClassLoader;
        int visibilityState;
        
        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(scrollPosition);
            out.writeParcelable(adapterState, flags);
            out.writeInt(visibilityState);
        }

        @Override
        public String toString() {
            return "TowerScrollView.SavedState{"
                    + Integer.toHexString(System.identityHashCode(this))
                    + " position=" + scrollPosition + "}";
        }

        public static final Parcelable.Creator<SavedState> CREATOR =
            ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<SavedState>() {
                @Override
                public SavedState createFromParcel(Parcel in, ClassLoader loader) {
                    return new SavedState(in, loader);
                }

                @Override
                public SavedState[] newArray(int size) {
                    return new SavedState[size];
                }
            });

        @SuppressWarnings("deprecation")
		SavedState(Parcel in, ClassLoader loader) {
            super(in);
            // A null loader falls back to this class's loader so the adapter state can still be
            // unparcelled.
            if (loader == null) {
                loader = getClass().getClassLoader();
            }
            scrollPosition = in.readInt();
            adapterState = in.readParcelable(loader);
            visibilityState = in.readInt();
            savedClassLoader = loader;
        }
    }
	
	/**
	 * When layout moves the scroll position, the attached blocks are rebased incrementally and the
	 * tower view is laid out again at its measured size, so blocks attached by that update get
	 * positioned.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int startScrollY= getScrollY();
		
		super.onLayout(changed, left, top, right, bottom);


		int newScrollY = getScrollY();
		if (startScrollY != newScrollY)
		{
			// rebase content
			updateContent(false);
			final TowerContentView towerView = (TowerContentView)findViewById(R.id.towerFrame);
			if (towerView != null)
			{
				towerView.layout(towerView.getLeft(), towerView.getTop(),
						towerView.getLeft() + towerView.getMeasuredWidth(),
						towerView.getTop() + towerView.getMeasuredHeight());
			}
		} // if (startScrollY != newScrollY)
	}
	
	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);
		
		ss.scrollPosition = getScrollY();

		// adapterState stays null when no adapter is set.
		if (adapter != null)
		{
			ss.adapterState = adapter.saveState();
		}
		
		ss.visibilityState = getVisibility();
		
		return ss;
	}
	
	@Override
	public void onRestoreInstanceState(Parcelable state) {
        // States from other classes go straight to ScrollView.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());

		// Without an adapter the scroll and adapter state wait for setAdapter; visibility is
		// restored in either case.
		if (adapter != null)
		{
			adapter.restoreState(ss.adapterState);
			scrollTo(0, ss.scrollPosition);
		}
		else
		{
			pendingRestoreScroll = ss.scrollPosition;
	        pendingState = ss.adapterState;
	        pendingClassLoader = ss.savedClassLoader;
		}
		
		setVisibility(ss.visibilityState);
	}
	
	public final void refreshVisibility() {
		updateBlockVisibility(false);
	}

	/**
	 * Works in two passes against a window from 100 px above scrollY to one display height below.
	 * First, visible blocks are deactivated when the fragment is not selected or their top lies
	 * more than their own height outside the window: scrollY 5000, display 1600, top 3000, height
	 * 500 gives a lower bound of 4400, so the block is deactivated. New blocks need their top
	 * strictly inside the window, and the wider exit bound stops edge blocks from toggling.
	 * Returns true when a displayMode 2 media item passed the pause check.
	 */
	public final boolean updateBlockVisibility(boolean pause) {
		Logger.debug(LOG_TAG, "blockVisibilityCheck("+pause+") VerticalPos: " + verticalPosition + " hasPopulated?" + hasPopulated);
		ArrayList<Block> removeList = new ArrayList<Block>();
		TowerContentView towerView = (TowerContentView)findViewById(R.id.towerFrame);
		if (towerView == null) {
			return false;
		}
		else {
			if (!hasPopulated) {
				return false;
			}
			Tower towerModel = towerView.getTowerModel();
			int height = getContext().getResources().getDisplayMetrics().heightPixels;
			int delta = 100;
			int minY = getScrollY() - delta;
			int maxY = getScrollY() + height;
			boolean autoplay = false;
			boolean active = true;
			if (parentFragment != null)
			{
				active = parentFragment.selected;
			}
			// if we moved the visible region, pause any block that has disappeared.
			for (Block block: visibleBlocks) {
				int top = block.opacity;
				int margin = block.height;
				boolean offscreen = top < minY - margin ||
							top > maxY + margin;
				if (!active || offscreen)
				{
					removeList.add(block);
				}
			}
			
			visibleBlocks.removeAll(removeList);
			
			for (Block newlyInvisibleBlock: removeList) {
				for (AbstractBlockItem blockItem: newlyInvisibleBlock.items) {
					if (MediaBlock.class.isInstance(blockItem)) {
						MediaBlock mediaBlock = (MediaBlock) blockItem;
						if (parentFragment != null) {
							// Only displayMode 0 media is paused on leaving; clickable areas with
							// the Hidden trigger open when their block disappears.
							if (mediaBlock.displayMode == 0) {
								VerticalActionHandler.handleMediaAction(getContext(), TowerScrollView.this,
										parentFragment.mediaPlaybackManager,
										mediaBlock, "pause", parentFragment.getVerticalId(), issueName);
							}
						}
					}
					else if (HtmlBlock.class.isInstance(blockItem)) {
						HtmlBlock htmlBlock = (HtmlBlock) blockItem;
						htmlBlock.notifyZone(false);	
					}
					else if (ClickableAreaBlock.class.isInstance(blockItem)) {
						ClickableAreaBlock clickableAreaBlock = (ClickableAreaBlock) blockItem;
						if ((parentFragment != null) &&
							(clickableAreaBlock.trigger == ClickableAreaBlock.ClickableAreaTrigger.Hidden)) {
							clickableAreaBlock.openArea(parentFragment.getActivity());
						}
					}
					else if (SlideShowBlock.class.isInstance(blockItem)) {
						SlideShowBlock slideShowBlock = (SlideShowBlock) blockItem;
						if (slideShowBlock.autoPlay) {
							slideShowBlock.stopAutoPlay();
						}
					}
				}
			}

			// An unselected fragment only deactivates; nothing new is activated.
			if (!active) {
				return false;
			}
			
			ArrayList<Block> addedList = new ArrayList<Block>();
			for (Block block: towerModel.blocks) {
				int top = block.opacity;
				
				if (top <= minY ||
					top >= maxY) {
					continue;
				}
				addedList.add(block);
			}
			// Only blocks that were not already visible are activated, so items start once per
			// appearance.
			addedList.removeAll(visibleBlocks);
			
			for (Block mibBlock: addedList) {
				// skip popups that are not shown
				if ((mibBlock.popupInfo != null) && (!mibBlock.popupInfo.autoClose)) {
					continue;
				}
				
				for (AbstractBlockItem blockItem: mibBlock.items) {
					if (MediaBlock.class.isInstance(blockItem)) {
						MediaBlock mediaBlock = (MediaBlock) blockItem;
						if (parentFragment != null) {
							// playCount 0 never plays. displayMode 4 plays on a freshly created
							// player. Other media go through the shared playback manager, where
							// displayMode 2 is skipped while pause is true; each continue skips
							// only the current item.
							if (mediaBlock.playCount == 0) {
								// ignore
							}
							else if (mediaBlock.displayMode == 4) {
								VerticalActionHandler.handleMediaAction(getContext(), TowerScrollView.this,
										parentFragment.createMediaPlayer(),
										mediaBlock, "play", parentFragment.getVerticalId(), issueName);
							}
							else {
								if (mediaBlock.displayMode == 2) {
									if (pause) {
										continue;  
									}
									// autoplay is set before the once-per rules, so it can be true
									// even if the item is then skipped as already played.
									autoplay = true;
								}

								// play once per issue
								if (mediaBlock.playCount == 4) {
									if (parentFragment.mediaPlayedIssueList.contains(mediaBlock.resourceName)) {
										continue;
									}
									parentFragment.mediaPlayedIssueList.add(mediaBlock.resourceName);
								}
								// play once per vertical
								if (mediaBlock.playCount == 3) {
									if (parentFragment.mediaPlayedVerticalList.contains(mediaBlock.resourceName)) {
										continue;
									}
									parentFragment.mediaPlayedVerticalList.add(mediaBlock.resourceName);
								}
	
								VerticalActionHandler.handleMediaAction(getContext(), TowerScrollView.this,
										parentFragment.mediaPlaybackManager,
										mediaBlock, "play", parentFragment.getVerticalId(), issueName);
							}
						}
					}
					else if (HtmlBlock.class.isInstance(blockItem)) {
						HtmlBlock htmlBlock = (HtmlBlock) blockItem;
						htmlBlock.notifyZone(true);	
					}
					else if (ClickableAreaBlock.class.isInstance(blockItem)) {
						ClickableAreaBlock clickableAreaBlock = (ClickableAreaBlock) blockItem;
						if ((parentFragment != null) &&
							(clickableAreaBlock.trigger == ClickableAreaBlock.ClickableAreaTrigger.Visible)) {
							clickableAreaBlock.openArea(parentFragment.getActivity());
						}
					}
					else if (SlideShowBlock.class.isInstance(blockItem)) {
						SlideShowBlock slideShowBlock = (SlideShowBlock) blockItem;
						if (slideShowBlock.autoPlay) {
							slideShowBlock.startAutoPlay();
						}
					}
					else if (ImageSequenceBlock.class.isInstance(blockItem)) {
						// Image sequences get a delayed start posted on the event bus rather than
						// started here.
						ImageSequenceBlock imageSequenceBlock = (ImageSequenceBlock) blockItem;
						ImageSequenceDelayStartEvent event = new ImageSequenceDelayStartEvent(imageSequenceBlock);
						EventBus.getDefault().post(event);
					}
				}
			}
			
			// Added after all items run, including popup blocks that were skipped above.
			visibleBlocks.addAll(addedList);
			
			return autoplay;
		}		
	}
	
}

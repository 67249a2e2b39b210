/*
 * Splits each touch gesture between a deck pager page, a tower scroll view and an enclosing issue
 * pager. On ACTION_DOWN, onInterceptTouchEvent checks whether the touch lands on a page view that
 * handles gestures itself; if so, it intercepts so that onTouchEvent can relay the gesture to the
 * deck pager. When the deck pager declines, onTouchEvent cancels the gesture there and restarts it
 * on the tower, while moves over the deck pager's overlay go to the issue pager. Drag flags carry
 * these choices across events and are reset on every ACTION_DOWN, and a tap listener forwards
 * confirmed single taps to the deck pager.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alvavex.svenbenny.mibkit.AppResources;
import com.alvavex.svenbenny.mibkit.overlay.OverlayView;
import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.mibkit.utils.MibUtils;

import com.otaliastudios.zoom.ZoomLayout;

/**
 * Routes touches between the deck pager, the tower scroll view and the issue pager.
 */
public class VerticalView extends FrameLayout {
    private static final String tag = "VerticalView";

    private GestureDetector gestureDetector;

    /**
     * True while events are relayed to the deck pager; set only when interception happened over a
     * view that handles gestures itself.
     */
    private boolean pagerDragging = false;
    /**
     * True while the tower accepts the rerouted gesture; updated from each dispatch result, so a
     * false return from the tower ends the relay.
     */
    private boolean towerDragging = false;
    // is the issue-viewpager dragging
    private boolean issueDragging = false;

    // set when a single tap may be forwarded to the deck pager
    private boolean interceptArmed;

    public VerticalView(Context context) {
        this(context, null, 0);
    }

    public VerticalView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        gestureDetector = new GestureDetector(context, new TapListener());
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Masked so that pointer index bits do not hide the kind of action.
        final int action = motionEvent.getAction() & MotionEvent.ACTION_MASK;

        // Without a deck pager drag, the event goes to whichever target has taken over, or
        // nowhere, but it is always consumed.
        if (!pagerDragging) {
            if (towerDragging){
                towerDragging =((TowerScrollView) findViewById(AppResources.Ids.TowerView)).dispatchTouchEvent(motionEvent);
            } else if (issueDragging) {
                if (getParent() instanceof IssueViewPager) {
                    IssueViewPager parent = (IssueViewPager)getParent();
                    if (parent != null) {
                        // The issue pager's return value decides whether later events keep going
                        // to it.
                        issueDragging = parent.onTouchEvent(motionEvent);
                    }
                }
            }
            return true;
        }


        final DeckViewPager deckViewPager = (DeckViewPager) findViewById(AppResources.Ids.deckViewPager);

        // A copy is shifted for the deck pager so the original event stays available for the tower
        // hand-off below; the copy is recycled on both paths.
        final MotionEvent deckMotionEvent = MotionEvent.obtain(motionEvent);
        final ViewGroup.LayoutParams deckLayoutParams = deckViewPager.getLayoutParams();

        if (deckLayoutParams != null && ViewGroup.MarginLayoutParams.class.isInstance(deckLayoutParams)) {
            final ViewGroup.MarginLayoutParams deckMarginLayoutParams = (ViewGroup.MarginLayoutParams) deckViewPager.getLayoutParams();
            // Subtracts the pager's margins: with left 20 and top 40, a touch at (100, 200)
            // becomes (80, 160).
            deckMotionEvent.offsetLocation(-deckMarginLayoutParams.leftMargin, -deckMarginLayoutParams.topMargin);
        }

        boolean handled = deckViewPager.dispatchTouchEventDirect(deckMotionEvent);

        // When the deck pager declines mid-gesture, it gets a cancel and the tower gets the same
        // event rewritten as a new down, so the tower can take over the rest of the gesture. Up
        // and cancel events are not rerouted.
        if (!handled && action != MotionEvent.ACTION_CANCEL && action != MotionEvent.ACTION_UP) {
            // The original event is changed in place, so its action no longer matches the one the
            // framework delivered.
            motionEvent.setAction(MotionEvent.ACTION_CANCEL);
            deckViewPager.dispatchTouchEvent(motionEvent);

            final TowerScrollView tower = (TowerScrollView) findViewById(AppResources.Ids.TowerView);
            motionEvent.setAction(MotionEvent.ACTION_DOWN);
            towerDragging = tower.dispatchTouchEvent(motionEvent);
            // Later events take the non-pager path and go to the tower for as long as it keeps
            // accepting them.
            pagerDragging = false;
            deckMotionEvent.recycle();
        } else {
            deckMotionEvent.recycle();
        }

        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        // set initial intercept state
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // Each new gesture starts with no target and no armed tap.
            interceptArmed = false;
            pagerDragging = false;
            towerDragging = false;
            issueDragging = false;
        }

        // give the tap-listener a chance to handle the touch event
        gestureDetector.onTouchEvent(motionEvent);

        final TowerScrollView tower = (TowerScrollView) findViewById(AppResources.Ids.TowerView);
        // The routing below runs only when the tower is visible, has content and reports a tap
        // target under the event.
        if (tower != null && tower.getVisibility() == View.VISIBLE && tower.getChildCount() != 0 && tower.resolveTapTarget(motionEvent)) {
            final ImageView imageView = (ImageView) findViewById(AppResources.Ids.bookmarkIcon);
            boolean isPointerOverBookmarkView = false;
            if (imageView != null) {
                final int[] location = new int[2];
                imageView.getLocationOnScreen(location);

                final Rect rect = new Rect(
                    location[0],
                    location[1],
                    location[0] + imageView.getWidth(),
                    location[1] + imageView.getHeight()
                );

                // Raw screen coordinates are used because the rect comes from getLocationOnScreen.
                isPointerOverBookmarkView = rect.contains((int) motionEvent.getRawX(), (int) motionEvent.getRawY());
            }

            if (!isPointerOverBookmarkView&&!(tower.isScrolling))
            {
                final DeckViewPager deckViewPager = (DeckViewPager)findViewById(AppResources.Ids.deckViewPager);
                // check for touches on views that handle gestures themselves
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    // The current page is found by using the current item position as a view id.
                    final ViewGroup viewGroup = (ViewGroup) deckViewPager.findViewById(deckViewPager.getCurrentItem());

                    // Touches on these views, which process gestures themselves, are relayed to
                    // the deck pager.
                    boolean isTouchOnBlocker = MibUtils.findViewAt(viewGroup, motionEvent, SlideShowViewPager.class, 0) != null
                            || MibUtils.findViewAt(viewGroup, motionEvent, TouchImageView.class, 0) != null
                            || MibUtils.findViewAt(viewGroup, motionEvent, ZoomLayout.class, 0) != null
                            || MibUtils.findViewAt(viewGroup, motionEvent, OverlayView.class, 0) != null;

                    if (!isTouchOnBlocker) {
                        ImageSequenceView imageSequenceView = (ImageSequenceView) MibUtils.findViewAt(viewGroup, motionEvent, ImageSequenceView.class, 0);
                        if (imageSequenceView == null) {
                            MibUtils.findViewAt(viewGroup, motionEvent, ImageSequenceView.class, 0);
                            isTouchOnBlocker = imageSequenceView != null || MibUtils.findViewAt(viewGroup, motionEvent, WebView.class, 0) != null;
                        } else {
                            isTouchOnBlocker = true;
                        }
                    }

                    // Returning true intercepts the rest of the gesture, which then arrives in
                    // onTouchEvent with pagerDragging set.
                    if (isTouchOnBlocker) {
                        pagerDragging = true;
                        return true;
                    }
                }

                // A move over the deck pager's overlay is passed to onTouchEvent at once; because
                // pagerDragging is false, it reaches the issue pager.
                if (motionEvent.getAction() == MotionEvent.ACTION_MOVE &&
                    deckViewPager.isTouchOnOverlay(motionEvent)) {
                    issueDragging = true;
                    onTouchEvent(motionEvent);
                }

                // Lets a later confirmed single tap be forwarded, until the next ACTION_DOWN
                // clears the flag.
                interceptArmed = true;
            }
        }

        return super.onInterceptTouchEvent(motionEvent);
    }

    private final class TapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public final boolean onSingleTapConfirmed(final MotionEvent motionEvent) {
            Logger.log(tag, "SingleTap detected!");

            final DeckViewPager deckViewPager = (DeckViewPager) findViewById(AppResources.Ids.deckViewPager);

            if (deckViewPager != null &&
                deckViewPager.getVisibility() == View.VISIBLE &&
                interceptArmed) {
                deckViewPager.handleTap(motionEvent);
            }

            return true;
        }
    }
}

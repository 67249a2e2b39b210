package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A ViewPager that keeps its parent from intercepting touches once a horizontal scroll is detected
 */
public class ScrollDirectionViewPager extends ViewPager {
    private GestureDetector gestureDetector;
    private boolean horizontalScrollActive = false;

    public ScrollDirectionViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new ScrollListener());
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Once a horizontal scroll is seen, the flag stays latched until UP or CANCEL, so later vertical
        // scroll steps do not release it.
        if (!horizontalScrollActive) {
            horizontalScrollActive = gestureDetector.onTouchEvent(motionEvent);
        }

        if (motionEvent.getAction() == MotionEvent.ACTION_UP
                || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            horizontalScrollActive = false;
        }

        // This runs on every event, so parent interception is allowed again on UP and for gestures
        // never judged horizontal.
        getParent().requestDisallowInterceptTouchEvent(horizontalScrollActive);
        return super.onTouchEvent(motionEvent);
    }


    private final class ScrollListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Equal distances count as not horizontal.
            return Math.abs(distanceX) > Math.abs(distanceY);
        }
    }
}

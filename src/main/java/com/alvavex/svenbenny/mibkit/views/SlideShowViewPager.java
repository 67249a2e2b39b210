/*
 * A ViewPager that moves to the next page on a timer, can refuse user swipes, and posts a
 * SingleTapEvent on the default EventBus when a tap is confirmed. It reaches into ViewPager's
 * private fields by reflection, so that timed moves use a SlideScroller and touches go back to the
 * original scroller. The timer is one Runnable on a Handler. It is re-posted when a page settles,
 * when the view is attached, and when a page is selected (through the listener built in
 * setUserCanScroll). It is cancelled on detach and on touch down.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.alvavex.svenbenny.mibkit.adapters.SlideShowAdapter;
import com.alvavex.svenbenny.mibkit.events.SingleTapEvent;
import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.mibkit.utils.SlideScroller;
import com.viewpagerindicator.PageIndicator;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;

/**
 * 幻灯片轮播组件
 */
public class SlideShowViewPager extends ScrollDirectionViewPager {
    private static String TAG = "SlideShowViewPager";
    /**
     * Lower bound in ms for the auto-play interval; it is both the default and the clamp used by
     * setAutoPlayInterval.
     */
    private static int MIN_INTERVAL = 50;
    /**
     * Bound to the Looper of the thread that builds the view, so the runnable runs on that thread.
     */
    public Handler handler = new Handler();
    public Runnable autoScrollRunnable = new Runnable() {
        @Override
        public final void run() {
            int curItem = getCurrentItem();
            // wrap the index around once it reaches the end of the int range
            if (curItem == Integer.MAX_VALUE)
                curItem %= ((SlideShowAdapter) getAdapter()).getBlockCount();

            // The scroller is swapped only when needed, since each swap is a reflective field
            // write.
            if (currentScroller != autoScroller)
                setScroller(autoScroller);
            // smoothScroll decides whether the move is animated or instant.
            setCurrentItem(++curItem, smoothScroll);
        }
    };
    private boolean userCanScroll = false;
    private PageIndicator pageIndicator = null;
    private OnPageChangeListener pageChangeListener = null;
    private boolean smoothScroll = true;
    private GestureDetector gestureDetector;
    private SlideScroller autoScroller;
    private Scroller defaultScroller;
    private Scroller currentScroller;
    private Field scrollerField;
    public int autoPlayInterval = MIN_INTERVAL;
    public boolean autoPlay = false;

    public SlideShowViewPager(final Context context) {
        this(context, null);
    }

    public SlideShowViewPager(final Context context,
                              AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new TapGestureListener());

        try {
            // Reads ViewPager's private scroller and static interpolator. Any failure is only
            // printed, which leaves these fields null.
            scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            Field interpolatorF = ViewPager.class.getDeclaredField("sInterpolator");
            interpolatorF.setAccessible(true);
            Interpolator interpolator = (Interpolator) interpolatorF.get(null);
            // prepare a SlideScroller for autoPlay
            autoScroller = new SlideScroller(getContext(), interpolator);
            // Taken after super() has built the pager's own scroller, so onDown can restore it.
            defaultScroller = (Scroller) scrollerField.get(this);
            currentScroller = defaultScroller;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }

    private void setScroller(final Scroller scroller) {
        try {
            // Writing the private field makes later setCurrentItem animations use this scroller.
            scrollerField.set(this, scroller);
            currentScroller = scroller;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public void setPageIndicator(PageIndicator pageIndicator) {
        this.pageIndicator = pageIndicator;
        if (this.pageIndicator != null) {
            this.pageIndicator.setOnPageChangeListener(pageChangeListener);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        // With swiping off, the pager never intercepts, so touches reach its children.
        if (!userCanScroll) return false;
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        // The detector is fed before the check, so taps are still seen when swiping is off.
        gestureDetector.onTouchEvent(ev);
        // The event is consumed, so the rest of the gesture keeps arriving here without moving
        // pages.
        if (!userCanScroll) return true;
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean canScrollHorizontally(final int direction) {
        if (!userCanScroll) return false;
        return super.canScrollHorizontally(direction);
    }

    @Override
    protected final boolean canScroll(final View v, final boolean checkV, final int dx,
                                final int x, final int y) {
        if (!userCanScroll) return false;
        return super.canScroll(v, checkV, dx, x, y);
    }

    @Override
    protected final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        // An offset of 0 means a page has fully settled. The pending run is removed first, so only
        // one is queued.
        if (autoPlay && positionOffset == 0) {
            handler.removeCallbacks(autoScrollRunnable);
            handler.postDelayed(autoScrollRunnable, autoPlayInterval);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (autoPlay) {
            handler.removeCallbacks(autoScrollRunnable);
            handler.postDelayed(autoScrollRunnable, autoPlayInterval);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelled before detach, so no advance runs on a detached view.
        handler.removeCallbacks(autoScrollRunnable);
        super.onDetachedFromWindow();
    }

    public void setUserCanScroll(final boolean yes) {
        userCanScroll = yes;
        // Besides the flag, this builds the listener that restarts the timer on each page
        // selection.
        pageChangeListener = new OnPageChangeListener() {
            @Override
            public final void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public final void onPageSelected(int arg0) {
                if (autoPlay) {
                    handler.removeCallbacks(autoScrollRunnable);
                    handler.postDelayed(autoScrollRunnable, autoPlayInterval);
                }
            }

            @Override
            public final void onPageScrollStateChanged(int arg0) {
            }
        };
        // The listener goes to the indicator if there is one, else to the pager. setPageIndicator
        // also hands the indicator this listener, which is null until this method runs.
        if (pageIndicator != null) {
            pageIndicator.setOnPageChangeListener(pageChangeListener);
        } else {
            setOnPageChangeListener(pageChangeListener);
        }
    }

    public void setAutoScrollDuration(final int ms) {
        autoScroller.duration = ms;
    }

    public void setAutoPlayInterval(final int ms) {
        // For example, 20 becomes 50, while 3000 stays 3000.
        autoPlayInterval = Math.max(ms, MIN_INTERVAL);
    }

    public void setAutoPlay(final boolean yes) {
        // Only the flag changes. It is read when a run is scheduled, so the timer starts at the
        // next attach or page settle.
        autoPlay = yes;
    }

    public void setSmoothScroll(final boolean smoothScroll) {
        this.smoothScroll = smoothScroll;
    }

    private final class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public final boolean onSingleTapConfirmed(MotionEvent arg0) {
            Logger.debug(TAG, "SingleTap detected!");
            if (autoPlay) {
                handler.removeCallbacks(autoScrollRunnable);
                // A confirmed tap with auto-play cancels the pending run and advances one page at
                // once.
                autoScrollRunnable.run();
            }
            EventBus.getDefault().post(new SingleTapEvent());
            return true;
        }

        @Override
        public final boolean onDown(final MotionEvent e) {
            // On touch down with swiping allowed, the default scroller comes back so drags move at
            // normal speed, and the timer stops until the next page settles.
            if (autoPlay && userCanScroll) {
                if (currentScroller == autoScroller)
                    setScroller(defaultScroller);
                handler.removeCallbacks(autoScrollRunnable);
            }
            return false;
        }

    }
}

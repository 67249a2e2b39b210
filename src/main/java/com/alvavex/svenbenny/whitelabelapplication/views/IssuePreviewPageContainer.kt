package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.os.Build
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

/**
 * A container that forwards its touch events to a ViewPager.
 */
class IssuePreviewPageContainer : FrameLayout, ViewPager.OnPageChangeListener {
    /** the view pager for this IssuePreviewPageContainer, we need the view pager for forwarding touch events properly */
    private var viewPager: ViewPager? = null

    /** flag indicating whether the view pager is currently scrolling or not (used to redraw while scrolling) */
    private var isScrolling: Boolean = false

    constructor(context: Context) : super(context)

    /**
     * Constructs a new IssuePreviewPageContainer
     *
     * @param context this view's context
     * @param attrs this view's attributes
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    init {
        initView()
    }

    /**
     * Perform setup on the view.
     */
    private fun initView() {
        // Children may draw outside this container's bounds.
        clipChildren = false
        // software layer below JELLY_BEAN
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // Below JELLY_BEAN the container renders in a software layer.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
    }

    /**
     * Sets the ViewPager for this IssuePreviewPageContainer.
     *
     * @param pager the ViewPager for this IssuePreviewPageContainer
     */
    fun setViewPager(pager: ViewPager) {
        this.viewPager = pager
        // Added beside the pager's other listeners, so the preview keeps following the page.
        pager.addOnPageChangeListener(this)
    }

    /**
     * Forwards the provided MotionEvent to the ViewPager so that scrolling works properly.
     *
     * @param ev the motion event to forward
     *
     * @return the ViewPager's result, or the default handling when no ViewPager is set
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (viewPager == null) {
            return super.onTouchEvent(ev)
        }

        // Every touch on this container goes to the pager, and the pager's result decides whether
        // this container keeps the gesture.
        return viewPager!!.dispatchTouchEvent(ev)
    }

    /**
     * Invoked when page scroll state changes; tracked only below JELLY_BEAN_MR2.
     *
     * @param state the new scroll state
     *
     * @see android.os.Build.VERSION_CODES#JELLY_BEAN_MR2
     * @see ViewPager.SCROLL_STATE_IDLE
     */
    override fun onPageScrollStateChanged(state: Int) {
        // On JELLY_BEAN_MR2 and later, isScrolling stays false, so onPageScrolled never
        // invalidates.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            isScrolling = state != ViewPager.SCROLL_STATE_IDLE
        }
    }

    /**
     * Invoked when page is scrolled. Redraws while scrolling.
     *
     * @param position the current page position
     * @param positionOffset the current page offset
     * @param positionOffsetPixels the amount the pager has been scrolled in pixels
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // Forces a redraw; only happens when paging on an API lower than JELLY_BEAN_MR2
        if (isScrolling) {
            // Redraws the container on every scroll callback while the pager is not idle.
            invalidate()
        }

    }

    /**
     * Invoked when page is selected. Does nothing.
     */
    override fun onPageSelected(position: Int) {
    }
}

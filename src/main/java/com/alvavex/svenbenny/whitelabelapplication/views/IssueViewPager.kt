/*
 * ViewPager whose swipe paging can be switched off. While paging is disabled, it neither handles
 * nor intercepts touches, so they reach its child views instead. Paging starts enabled.
 */
package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

/**
 *
 * Custom view pager which can enable or disable the touch event for paging.
 */
class IssueViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {

    /**
     * Starts false, but init sets it true, so paging is on after construction. The non-null
     * assertions below hold because it is only ever assigned non-null values.
     */
    private var pagingEnabled: Boolean? = false

    init {
        pagingEnabled = true
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return if (pagingEnabled!!) {
            super.onTouchEvent(event)
        } else {
            false
        }
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return if (pagingEnabled!!) {
            super.onInterceptTouchEvent(event)
        } else {
            false
        }
    }

    fun setPagingEnabled(enabled: Boolean) {
        pagingEnabled = enabled
    }
}

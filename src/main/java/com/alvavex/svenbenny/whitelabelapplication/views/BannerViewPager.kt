package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewGroup
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.mibkit.utils.Logger
import com.alvavex.svenbenny.mibkit.views.ScrollDirectionViewPager

/**
 * A ViewPager to show banners
 */
class BannerViewPager(context: Context, attrs: AttributeSet) : ScrollDirectionViewPager(context, attrs) {
    private var listener: BannerTouchListener? = null

    init {
        setOffscreenPageLimit(OFFSCREEN_PAGE_LIMIT)
    }

    /**
     * Sets a listener to call back if the user touches the banner
     *
     * @param listener the listener.
     */
    fun setListener(listener: BannerTouchListener) {
        this.listener = listener
    }

    /**
     * Listener for when the user touches the banner. This is used to add and remove callbacks.
     */
    interface BannerTouchListener {
        /** Called when the user touches the banner */
        fun onTouchStarted()

        /** Called when the user lets go of the banner */
        fun onTouchEnded()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only ACTION_UP and ACTION_CANCEL end a touch. Every other action, including MOVE, reports a
        // start, so onTouchStarted fires many times per gesture.
        if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
            Logger.log(TAG, "adding callback")
            listener?.onTouchEnded()
        } else {
            Logger.log(TAG, "removing callback")
            listener?.onTouchStarted()
        }
        val ctx = context
        // Refresh is turned off on every touch event and never turned back on here.
        if (ctx is AlvaVexActivity) {
            ctx.setRefreshEnabled(false)
        }
        return super.onTouchEvent(event)
    }

    fun setHeight(height: Int) {
        val params = layoutParams
        // Only a negative height (MATCH_PARENT or WRAP_CONTENT) is replaced. Once a fixed height
        // is set, later calls change nothing.
        if (params.height < 0) {
            params.height = height
            layoutParams = params
        }
    }

    companion object {
        private const val OFFSCREEN_PAGE_LIMIT = 2
        private const val TAG = "BannerViewPager"
    }
}

package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.View
import com.adi.communication.R
import com.alvavex.svenbenny.mibkit.views.ScrollDirectionViewPager
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo

/**
 * A View pager to show featured content.
 */
class FeaturedContentViewPager
/**
 * Constructs a new FeaturedContentViewPager.
 *
 * @param context this View's Context
 * @param attrs this View's attributes
 */
@JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ScrollDirectionViewPager(context, attrs) {
    init {
        if (isInEditMode) {
        }
        val pageMargin = resources.getDimension(R.dimen.featured_issue_page_margin).toInt()
        setPageMargin(pageMargin)

        setPageTransformer(false, object : ViewPager.PageTransformer {
            override fun transformPage(page: View, f: Float) {
                // Rotation is -45 degrees per page of offset. A neighbour at f = 1 turns -45, and
                // at f = -0.5 it turns 22.5.
                page.rotationY = -45.0f * f
                // Fades with distance but never below 0.75. f = 0.1 gives 0.9, and f = 0.5 or more
                // gives 0.75.
                page.alpha = Math.max(0.75f, 1.0f - Math.abs(f))

                // Set a flag on the featured product image view if it's the current page. The flag is used to show
                // or hide the tap to read label during paused state.
                if (page is FeaturedProductImageView) {
                    // Only an exact zero offset marks the current page, so a page mid-swipe is not
                    // current.
                    page.currentPage = f == 0.0f

                    // Update tap to read label visibility, if needed
                    val tapToRead = page.tapToRead
                    val productInfo = page.productInfo
                    if (tapToRead != null && productInfo != null) {
                        // The label is only toggled while paused. In other states its visibility
                        // is left as it is.
                        if (productInfo.state == ProductInfo.STATE_PAUSED) {
                            tapToRead.visibility = if (page.currentPage) View.VISIBLE else View.GONE
                        }
                    }
                }
            }
        })
    }
}

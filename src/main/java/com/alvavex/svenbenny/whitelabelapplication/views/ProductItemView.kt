package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.View
import com.adi.communication.R
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo

/**
 * View to display a product in a product list view.
 */
class ProductItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : ProductItemView2(context, attrs, defStyle) {

    override fun onProductChanged() {
        super.onProductChanged()

        val resources = context.resources
        val config = resources.configuration
        // In landscape the shorter side is screenHeightDp, so the test always uses the portrait
        // width.
        val screenWidthDp = if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) config.screenHeightDp else config.screenWidthDp

        // no need to futher mess with the views if the screen is wide enough already...
        if (screenWidthDp >= 480) {
            return
        }

        // Layouts without a favorite button skip star handling.
        val starButton = findViewById<View>(R.id.favorite_button) ?: return

        // mProduct must be set before this is called; !! throws otherwise.
        val state = mProduct!!.state
        if (state == ProductInfo.STATE_DOWNLOADING || state == ProductInfo.STATE_PAUSED) {
            // The star is on only while the product is downloading or paused.
            runOnMainThread(FavoriteStarOnRunnable(starButton))
        } else {
            runOnMainThread(FavoriteStarOffRunnable(starButton))
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        if (isInEditMode) {
            // no fiddling with the inflated layout if we are in the layout editor...
            return
        }

        val titleStarDescription: View = findViewById(R.id.issue_title_star_descr)
        // The listener is attached only when the layout marks this view clickable.
        if (titleStarDescription.isClickable) {
            titleStarDescription.setOnClickListener(FavoriteStarClickListener)
        }
    }

}

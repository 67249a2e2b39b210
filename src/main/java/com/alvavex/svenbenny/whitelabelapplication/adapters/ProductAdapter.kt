/*
 * Fills a product grid by binding each ProductInfo to a ProductItemView row. getView reuses a
 * recycled row only when it already is a ProductItemView and otherwise inflates a new one. It then
 * hides every purchase, download, read and favorite control and loads the cover with a fade-in.
 * The cover height is derived from the parent's width and the configured number of grid columns.
 * The row also has archive mode switched on.
 */
package com.alvavex.svenbenny.whitelabelapplication.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import com.adi.communication.R
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.views.ProductItemView
import com.alvavex.svenbenny.whitelabelapplication.views.ViewCache as ViewFinder
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader

class ProductAdapter(context: Context, resource: Int, objects: List<ProductInfo>) :
        ArrayAdapter<ProductInfo>(context, 0, objects) {

    /**
     * Shows the same placeholder drawable while a cover is loading, when its URL is empty and when
     * loading fails, so a row never shows a stale cover from recycling.
     */
    private val imageOptions: DisplayImageOptions

    init {
        val imageLoadingOptionsBuilder = DisplayImageOptions.Builder()
        imageLoadingOptionsBuilder.showImageForEmptyUri(R.drawable.issue_cover_thumbnail)
        imageLoadingOptionsBuilder.showImageOnFail(R.drawable.issue_cover_thumbnail)
        imageLoadingOptionsBuilder.showImageOnLoading(R.drawable.issue_cover_thumbnail)
        imageLoadingOptionsBuilder.cacheInMemory(true)
        imageLoadingOptionsBuilder.cacheOnDisk(true)
        imageLoadingOptionsBuilder.displayer(com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(250))
        imageOptions = imageLoadingOptionsBuilder.build()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val productInfo = getItem(position)
        var view = convertView

        // A recycled view of another type is discarded, because the cast below requires a
        // ProductItemView.
        if (view == null || view !is ProductItemView) {
            view = LayoutInflater.from(context).inflate(R.layout.issue_list_item, null)
        }

        val itemView = view as ProductItemView
        val cover = ViewFinder.findView(itemView, R.id.image) as ImageView?
        val title = ViewFinder.findView(itemView, R.id.product_title) as TextView?
        val description = ViewFinder.findView(itemView, R.id.product_description) as TextView?
        val purchaseButton = ViewFinder.findView<View>(itemView, R.id.purchase_button)
        val downloadButton = ViewFinder.findView<View>(itemView, R.id.download_button)
        val downloadCancelButton = ViewFinder.findView<View>(itemView, R.id.download_cancel_button)
        val readButton = ViewFinder.findView<View>(itemView, R.id.read_button)
        val downloadBadge = ViewFinder.findView<View>(itemView, R.id.badge_frame)

        val tapToReadLabel = ViewFinder.findView<View>(itemView, R.id.tap_to_read)
        val favoriteButton = ViewFinder.findView<View>(itemView, R.id.favorite_button)

        // Every action control is hidden on each bind, so a recycled row shows none of them
        // whatever its previous state; the layout must contain all of these ids or the non-null
        // assertions throw.
        purchaseButton!!.visibility = View.GONE
        downloadButton!!.visibility = View.GONE
        downloadCancelButton!!.visibility = View.GONE
        readButton!!.visibility = View.GONE
        downloadBadge!!.visibility = View.GONE
        tapToReadLabel!!.visibility = View.GONE
        favoriteButton!!.visibility = View.GONE

        ImageLoader.getInstance().displayImage(productInfo!!.coverUrl, cover, imageOptions)

        val frameWidth = parent.width

        val itemMargins = context.resources.getDimension(R.dimen.grid_item_padding)
        val items = context.resources.getInteger(R.integer.library_grid_items)

        // Cover height is 1.33 times the column width minus its padding
        val itemWidth = frameWidth / items * 1.0f - itemMargins * 2.0f
        val imageHeight = (itemWidth * 1.33f).toInt()

        val coverParams = cover!!.layoutParams
        coverParams.height = imageHeight
        cover.layoutParams = coverParams

        title!!.text = productInfo.title
        // The description view is optional in the layout, while the title view must exist.
        if (description != null) {
            description.text = productInfo.description
        }

        itemView.archiveMode = true

        return itemView
    }
}

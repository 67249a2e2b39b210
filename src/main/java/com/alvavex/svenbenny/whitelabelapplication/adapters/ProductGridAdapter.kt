/*
 * Lays products out as a grid inside a list-style adapter. Each adapter row is a horizontal
 * LinearLayout holding `columns` product cells, so getCount counts rows, not products. allProducts
 * holds everything added and visibleProducts the subset shown, both kept in ProductInfoComparator
 * order. Subclasses supply the TypedFilter that narrows the shown set and must call setFilter
 * during construction. getView reuses a row's child views, binds each cell's text, cover, badge,
 * favorite star and buttons, and pads a short last row with invisible placeholder cells.
 */
package com.alvavex.svenbenny.whitelabelapplication.adapters

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import lib.widget.filter.TypedFilter
import com.adi.communication.R
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.whitelabelapplication.ProductActionHelper
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.ProductInfoComparator
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelManager
import com.alvavex.svenbenny.whitelabelapplication.views.FavoriteStarView
import com.alvavex.svenbenny.whitelabelapplication.views.ProductItemView
import com.alvavex.svenbenny.whitelabelapplication.views.ViewCache
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer

import java.util.Comparator
import java.util.TreeSet

abstract class ProductGridAdapter<FilterType>(mContext: Context, data: Set<ProductInfo>) : BaseAdapter(), Filterable {
    private val context = mContext
    /**
     * A TreeSet sorted by getComparator(), so products the comparator rates as equal collapse into
     * one entry.
     */
    @JvmField  val allProducts = TreeSet(getComparator()).apply { addAll(data) }  as TreeSet<ProductInfo>
    /**
     * Starts as a copy of all products; addProducts changes only allProducts, so new products show
     * only after a filter or replaceProducts refills this set.
     */
    @JvmField  val visibleProducts = TreeSet(getComparator()).apply { addAll(allProducts) } as TreeSet<ProductInfo>
    /**
     * Monitor that addProducts holds while it adds to allProducts.
     */
    @JvmField val lock = Any()
    protected lateinit var mFilter: TypedFilter<FilterType>

    /**
     * Cells per row, from the library_grid_items resource; getCount, getView and the cell widths
     * divide by it, so it must be at least 1.
     */
    @JvmField var columns = context.getResources().getInteger(R.integer.library_grid_items)

    /**
     * Covers show the brand background color while loading or when there is no URL, and the issue
     * cover placeholder on failure.
     */
    private val thumbnailOptions = DisplayImageOptions.Builder().apply {
        showImageForEmptyUri(R.color.brand_background_color)
        showImageOnLoading(R.color.brand_background_color)
        showImageOnFail(R.drawable.issue_cover_thumbnail)
        cacheInMemory(true)
        cacheOnDisk(true)
        displayer(FadeInBitmapDisplayer(250))
    }.build()
    
    companion object {

        @JvmStatic private val VIEW_STATES_KEY = "AlvaVexStoreItemViewStates"
        @JvmStatic private val UNREAD_ISSUES_KEY = "UnreadIssues"
        @JvmStatic fun getViewStatesKey(): String {
            return VIEW_STATES_KEY
        }

        @JvmStatic fun getUnreadIssuesKey() : String{
            return UNREAD_ISSUES_KEY
        }
        // Builds a new comparator on each call; each product set gets its own when the adapter is
        // built.
        @JvmStatic fun getComparator(): Comparator<ProductInfo> {
            return ProductInfoComparator() as Comparator<ProductInfo>
        }
    }
    /**
     * Holds a per-product "new" flag keyed by the product id as a string; getView shows the badge
     * frame when the flag is true.
     */
    private val prefs = context.getSharedPreferences(WhiteLabelManager.BADGE_NEW_KEY, Context.MODE_PRIVATE)

    override fun getItem(position: Int): Any? {
        return getProductAt(position)
    }
    private val handler = Handler(Looper.getMainLooper())

    override fun getFilter(): Filter {
        return getCurrentFilter() as Filter
    }

    fun setFilter(filter: TypedFilter<FilterType>) {
        this.mFilter = filter
    }

    /**
     * mFilter is lateinit, so this call, and getFilter, throws
     * UninitializedPropertyAccessException until setFilter has run.
     */
    fun getCurrentFilter() : TypedFilter<FilterType>{
        return  mFilter
    }

    /**
     * Returns true if at least one product was new to the set. It does not call
     * notifyDataSetChanged.
     */
    fun addProducts(productInfoCollection: Collection<ProductInfo>): Boolean {
        synchronized(lock) {
            return allProducts.addAll(productInfoCollection)
        }
    }

    /**
     * Rows, rounded up: 7 shown products over 3 columns give ceil(7 / 3.0) = 3 rows, the last
     * holding one product and two placeholders.
     */
    override fun  getCount() : Int {
        return Math.ceil((visibleProducts.size * 1.0f / columns).toDouble()).toInt()
    }

    /**
     * Walks the sorted set from the start, so each lookup is linear in the position; a position
     * past the end gives null.
     */
    private  fun getProductAt(position: Int) : ProductInfo? {
        var pos = 0
        for (info in visibleProducts) {
            if (pos == position) {
                return info
            }
            pos++
        }
        return null
    }

    /**
     * The row index is the id, so ids follow rows, not products, and change when filtering moves
     * products.
     */
    override fun  getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun  getView(position: Int, view: View?, viewGroup: ViewGroup?): View {
        var cellView: View
        // Each column's share of the parent's width, falling back to the recycled row's width,
        // else 0.
        val width = if (viewGroup != null) {
            viewGroup!!.getWidth() / columns
        } else if (view != null) {
            view!!.getWidth() / columns
        } else {
            0
        }
        var params: ViewGroup.LayoutParams
        val horizontalMargin = context!!.getResources().getDimension(R.dimen.library_horizontal_margin).toInt()
        // Example: a 1080 px parent, 3 columns and a 48 px margin give width 360, gutter 16 and
        // cellWidth 360 − (48 + 16) = 296.
        val gutter = horizontalMargin / columns
        val cellWidth = width - (horizontalMargin + gutter)
        // A recycled view is cast to LinearLayout, so it must be a row built here; a new row
        // starts empty and gains its children below.
        var rowView = if (view != null) view as LinearLayout else LinearLayout(context!!).apply { orientation = LinearLayout.HORIZONTAL}
        for (i in 0..columns - 1) {
            // Position is a row index: row 2 with 3 columns covers products 6, 7 and 8.
            val productIndex = position * columns + i
            // getChildAt gives null when the row has no child at i yet, which marks the slot for
            // insertion.
            var cellViewToReuse: View? = rowView!!.getChildAt(i)
            var addNewView = cellViewToReuse == null

            if (productIndex < visibleProducts.size ) {
                val productInfo = getProductAt(productIndex)
                // Inflates a fresh item when the slot is empty or holds a placeholder; otherwise
                // the existing ProductItemView is bound again.
                val productItemView : ProductItemView = if (cellViewToReuse == null || cellViewToReuse !is ProductItemView) {
                    LayoutInflater.from(context).inflate(R.layout.issue_list_item, null, false) as ProductItemView
                } else cellViewToReuse
                cellView = productItemView as View
                val thumbnail = ViewCache.findView<View>(cellView, R.id.image) as ImageView?
                val thumbnailFrame = ViewCache.findView<View>(cellView, R.id.issue_thumbnail_frame)
                val productTitle = ViewCache.findView<View>(cellView, R.id.product_title) as TextView?
                val productDescription = ViewCache.findView<View>(cellView, R.id.product_description) as TextView?
                ViewCache.findView<View>(cellView, R.id.download_textview)
                val badgeFrame = ViewCache.findView<View>(cellView, R.id.badge_frame)
                val mPurchaseButton = ViewCache.findView<View>(cellView, R.id.purchase_button) as Button?
                val mDownloadButton = ViewCache.findView<View>(cellView, R.id.download_button) as Button?
                val mCancelDownloadButton = ViewCache.findView<View>(cellView, R.id.download_cancel_button) as Button?
                val mReadButton = ViewCache.findView<View>(cellView, R.id.read_button) as Button?
                val compatibilityCheckBox = ViewCache.findView<View>(cellView, R.id.favorite_button) as FavoriteStarView?
                val downloadProgressBar = ViewCache.findView<View>(cellView, R.id.download_progress) as ProgressBar?
                ViewCache.findView<View>(cellView, R.id.extract_txt)
                ViewCache.findView<View>(cellView, R.id.extract_progress_txt)
                productItemView.product = productInfo!!
                val state = productInfo!!.state
                // Only downloading or paused products touch the bar: progress.second sets its
                // maximum and progress.first its position, each converted through Long to Int.
                if (state == ProductInfo.STATE_DOWNLOADING || state == ProductInfo.STATE_PAUSED) {
                    val progress = productInfo.progress
                    downloadProgressBar!!.max = (progress.second as Number).toLong().toInt()
                    downloadProgressBar.progress = (progress.first as Number).toLong().toInt()
                }
                productItemView.onProductChanged()
                if (badgeFrame != null) {
                    // Shows the badge only when the stored flag for this product id is true; a
                    // missing flag counts as false.
                    badgeFrame.visibility = if (prefs.getBoolean(productInfo.id.toString(), false)) View.VISIBLE else View.GONE
                }
                if (compatibilityCheckBox != null) {
                    // Products of type 1 hide the star; every other product gets it bound below.
                    if (productInfo.type == 1) {
                        compatibilityCheckBox.visibility = View.GONE
                    } else {
                        // The listener is cleared before setChecked, so rebinding a recycled cell
                        // fires neither the previous product's listener nor a toggle for this one.
                        compatibilityCheckBox.setOnCheckedChangeListener(null)
                        compatibilityCheckBox.setChecked(productInfo.isFavorite!!)
                        // The adapter's context must be an AlvaVexActivity here, or the cast
                        // throws ClassCastException.
                        compatibilityCheckBox.setOnCheckedChangeListener(ProductActionHelper.DownloadToggleListener(productInfo, (badgeFrame!!), context as AlvaVexActivity))
                    }
                }
                if (productInfo.state == ProductInfo.STATE_DOWNLOADED) {
                    // A downloaded product's cancel button is labelled with the extracting text.
                    mCancelDownloadButton!!.setText(R.string.progressive_notification_content_text_extracting)
                }
                // Each button gets a new listener bound to this product and its badge frame,
                // replacing any listener left from the recycled cell's previous product.
                mDownloadButton!!.setOnClickListener(ProductActionHelper.DownloadClickListener(productInfo, (badgeFrame!!), null))
                mCancelDownloadButton!!.setOnClickListener(ProductActionHelper.CancelClickListener(productInfo, (badgeFrame!!), null))
                mPurchaseButton!!.setOnClickListener(ProductActionHelper.BuyClickListener(productInfo, (badgeFrame!!), null))
                // Zip content opens a preview from the read button. Other content gets the
                // open-issue listener there.
                if (productInfo.contentType != null && productInfo.contentType.equals("zip")) {
                    mReadButton!!.setOnClickListener(ProductActionHelper.PreviewClickListener(productInfo, (badgeFrame!!), null))
                } else {
                    mReadButton!!.setOnClickListener(ProductActionHelper.OpenIssueClickListener(productInfo, (badgeFrame!!), null))
                }
                var imageUrl = productInfo.coverUrl
                ImageLoader.getInstance().displayImage(imageUrl, thumbnail, thumbnailOptions)

                // The cover frame is 1.33 times the cell width less padding on both sides: with
                // cellWidth 296 and 8 px padding, (296 − 16) × 1.33 ≈ 372 px tall.
                val frameSize = (cellWidth * 1.0f - context!!.getResources().getDimension(R.dimen.grid_item_padding) * 2.0f) * 1.33f
                val thumbnailLayoutParams = thumbnailFrame!!.layoutParams
                thumbnailLayoutParams!!.height = frameSize.toInt()
                thumbnailFrame.layoutParams = thumbnailLayoutParams
                // Cover taps follow the read button's split: zip content opens the preview, other
                // content gets the badge listener.
                if (productInfo.contentType != null && productInfo.contentType.equals("zip"))
                    thumbnail!!.setOnClickListener(ProductActionHelper.PreviewClickListener(productInfo, (badgeFrame!!), null))
                 else
                    thumbnail!!.setOnClickListener(ProductActionHelper.BadgeClickListener(productInfo, (badgeFrame!!), null))
                productTitle!!.text = productInfo.title
                if (productDescription != null) {
                    productDescription.text = productInfo.description
                }

                // A newly inflated item takes the place of whatever sat at slot i, and addView
                // then puts it in at the same index.
                if (cellView !== cellViewToReuse) {
                    if (cellViewToReuse != null) rowView!!.removeView(cellViewToReuse)
                    addNewView = true
                }
                cellView.visibility = View.VISIBLE
            } else {
                // Slots past the last product hold a blank View set to INVISIBLE, not GONE, so it
                // still takes up its width and the real cells keep their column positions.
                if (cellViewToReuse == null){
                    cellViewToReuse = View(context)
                }
                cellViewToReuse!!.visibility = View.INVISIBLE
                cellView = cellViewToReuse
            }

            /* Add the cell view to the layout at [i] */
            if (addNewView){rowView!!.addView(cellView, i)}


            /* Adjust horizontal margins based on position */

            params = cellView.layoutParams as LinearLayout.LayoutParams

            // Every cell gets the same width. The first cell takes the full margin on its left and
            // the last on its right, with half margins between cells. A single column falls into
            // the first branch.
            params.width = cellWidth
            if (i == 0) {
                (params as LinearLayout.LayoutParams).setMargins(horizontalMargin, 0, horizontalMargin / 2, 0)
            } else if (i == columns - 1) {
                (params as LinearLayout.LayoutParams).setMargins(horizontalMargin / 2, 0, horizontalMargin, 0)
            } else {
                (params as LinearLayout.LayoutParams).setMargins(horizontalMargin / 2, 0, horizontalMargin / 2, 0)
            }
            // Assigning the params back makes the cell lay out again with the new width and
            // margins.
            cellView.layoutParams = params
        }


        // The same row object is returned whether it was recycled or built new.
        return (rowView)!!
    }
}

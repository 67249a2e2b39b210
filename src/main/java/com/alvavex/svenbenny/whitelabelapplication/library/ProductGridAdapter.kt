/*
 * Shows a flat product list as a grid by making each adapter item one horizontal row of
 * columnCount cells, so getCount, getItem and getView count rows while products stays a single
 * list. getView reuses a row's existing children where it can and binds each cell's text, cover,
 * progress, badge and buttons to ProductActionHelper listeners. Cells past the end of the list
 * become invisible placeholders. ProductFilter always searches the list given to the constructor
 * and matches products by title or description, and folders by name, their products or nested sub
 * folders. publishResults then swaps products and refreshes the grid, while matchFound carries
 * state between the recursive sub folder search and performFiltering.
 */
package com.alvavex.svenbenny.whitelabelapplication.library

import android.app.Activity
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.support.v4.app.FragmentActivity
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
import com.adi.communication.R
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.serviceplus.pojos.Folders
import com.alvavex.svenbenny.whitelabelapplication.ProductActionHelper
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelManager
import com.alvavex.svenbenny.whitelabelapplication.events.SearchEvent
import com.alvavex.svenbenny.whitelabelapplication.views.FavoriteStarView
import com.alvavex.svenbenny.whitelabelapplication.views.ProductItemView
import com.alvavex.svenbenny.whitelabelapplication.views.ViewCache
import de.greenrobot.event.EventBus
import java.util.Locale

class ProductGridAdapter(mActivity : Activity, mData : List<ProductInfo>) : BaseAdapter(), Filterable {

    /**
     * The list the grid currently shows. publishResults replaces it with filter results, and every
     * row and cell index is taken from it.
     */
    var products: List<ProductInfo>

    /**
     * Keeps the unfiltered list, because products is reassigned by each filter pass. Clearing the
     * search therefore restores this list and not the last result.
     */
    private val sourceData : List<Any>

    private var filter : ProductFilter ? = null
    private val activity : Activity
    /**
     * Must be positive, because getCount, getItem and getView all divide or step by it.
     */
    var columnCount : Int

    private val preferences: SharedPreferences

    init {
        activity = mActivity
        products = mData
        sourceData = products
        columnCount = activity.resources.getInteger(R.integer.library_grid_items)
        // Mode 0 is private mode. The file holds one boolean per product id, which decides whether
        // that product's new badge is shown.
        preferences = activity.getSharedPreferences(WhiteLabelManager.BADGE_NEW_KEY, 0)
    }

    /**
     * Returns the products of row i as a sub list, so the last row may be short. For example, 7
     * products in 3 columns give row 2 as subList(6, 7). A negative row or one past the end gives
     * null.
     */
    override fun getItem(i: Int): Any? {
        val start = i * columnCount
        if (i < 0 || start >= products.size) {
            return null
        }
        return products.subList(start, Math.min(start + columnCount, products.size))
    }

    /**
     * The row position serves as the id, so ids follow the current filtered order.
     */
    override fun getItemId(i: Int): Long {
        return i.toLong()
    }

    /**
     * Rounds up so a partly filled last row still counts. For example, 7 products in 3 columns
     * give ceil(2.33) = 3 rows, and an empty list gives 0.
     */
    override fun getCount(): Int {
        return Math.ceil((products.size * 1f / columnCount).toDouble()).toInt()
    }

    /**
     * Walks the list to the element at index i. An index past the end gives null, so the caller
     * skips binding.
     */
    private fun productAt(i: Int): ProductInfo? {
        var index = 0
        for (info in products) {
            if (index == i) {
                return info
            }
            index++
        }
        return null
    }

    /**
     * Builds or reuses one row. Each column either holds a ProductItemView bound to a product or
     * an invisible placeholder that keeps the column's space.
     */
    override fun getView(position: Int, view: View?, viewGroup: ViewGroup?): View {
        // A recycled row is always a LinearLayout that this method built, so its children line up
        // with the columns.
        var row = view as LinearLayout?
        val gridWidth =
            if (viewGroup != null) viewGroup.width / columnCount else if (row != null) row.width / columnCount else 0
        val padding = activity.resources.getDimension(R.dimen.library_horizontal_margin).toInt()
        // Subtracts the margins so the cells and margins fill the width. For example, width 900, 3
        // columns and padding 30 give gridWidth 300 and cellWidth 300 - (10 + 30) = 260. The
        // margins below add 45 + 30 + 45 = 120, and 3 × 260 + 120 = 900.
        val cellWidth = gridWidth - (padding / columnCount + padding)
        if (row == null) {
            row = LinearLayout(activity)
            row.orientation = LinearLayout.HORIZONTAL
        }
        for (col in 0 until columnCount) {
            // Maps the row and column back to the flat list. Row 2, column 1 with 3 columns is
            // product 7.
            val cellPosition = position * columnCount + col
            var newCellView: View? = row.getChildAt(col)
            var insertCell = newCellView == null
            var cellView : View
            if (cellPosition < products.size) {
                val info = productAt(cellPosition)
                var itemView = newCellView
                // A placeholder or missing child cannot show a product, so a fresh item layout is
                // inflated instead.
                if (newCellView == null || newCellView !is ProductItemView) {
                    val inflater = LayoutInflater.from(activity)
                    itemView = inflater.inflate(R.layout.issue_list_item, null, false)
                }
                cellView = itemView as ProductItemView
                val thumb = ViewCache.findView<View>(cellView, R.id.image) as ImageView?
                val frame : View? = ViewCache.findView<View>(cellView, R.id.issue_thumbnail_frame)
                val name = ViewCache.findView<View>(cellView, R.id.product_title) as TextView?
                val desc = ViewCache.findView<View>(cellView, R.id.product_description) as TextView?
                ViewCache.findView<View>(cellView, R.id.download_textview)
                val newBadge: View? = ViewCache.findView<View>(cellView, R.id.badge_frame)

                val buyButton = ViewCache.findView<View>(cellView, R.id.purchase_button) as Button?
                val dlButton = ViewCache.findView<View>(cellView, R.id.download_button) as Button?
                val cancelButton = ViewCache.findView<View>(cellView, R.id.download_cancel_button) as Button?
                val readButton = ViewCache.findView<View>(cellView, R.id.read_button) as Button?
                val favorites = ViewCache.findView<View>(cellView, R.id.favorite_button) as FavoriteStarView?
                val progressDl = ViewCache.findView<View>(cellView, R.id.download_progress) as ProgressBar?

                if (info != null) {
                    // The product is set before onProductChanged so the view refreshes its state
                    // from the new product.
                    cellView.product = info
                    val productState = info.state
                    // Progress is only bound while downloading or paused. The pair's second value
                    // is the maximum and its first value is the current amount.
                    if (productState == ProductInfo.STATE_DOWNLOADING || productState == ProductInfo.STATE_PAUSED) {
                        val progress = info.progress
                        progressDl!!.max = progress.second.toInt()
                        progressDl.progress = progress.first.toInt()
                    }
                    cellView.onProductChanged()
                    if (newBadge != null) {
                        newBadge.visibility =
                            if (preferences.getBoolean(info.id.toString(), false)) View.VISIBLE else View.GONE
                    }
                    if (favorites != null) {
                        // Type 1 products hide the favorite star.
                        if (info.type == 1) {
                            favorites.visibility = View.GONE
                        } else {
                            favorites.setOnCheckedChangeListener(null) // reset listener to avoid click events firing unwanted changes
                            favorites.isChecked = info.isFavorite!!
                            favorites.setOnCheckedChangeListener(ProductActionHelper.DownloadToggleListener(info, newBadge!!, activity as AlvaVexActivity))
                        }
                    }
                    // These calls use !!, so the item layout must contain the badge frame and all
                    // four buttons or binding throws.
                    dlButton!!.setOnClickListener(ProductActionHelper.DownloadClickListener(info, newBadge!!, null))
                    cancelButton!!.setOnClickListener(ProductActionHelper.CancelClickListener(info, newBadge, null))
                    buyButton!!.setOnClickListener(ProductActionHelper.BuyClickListener(info, newBadge, null))
                    // The activity must be a FragmentActivity here. The favorite listener above
                    // also needs it to be an AlvaVexActivity.
                    val dlMgr = (activity as FragmentActivity).supportFragmentManager

                    readButton!!.setOnClickListener(ProductActionHelper.OpenIssueClickListener(info, newBadge, dlMgr))
                    val sBuilder = activity as FragmentActivity
                    val requestBuilder: RequestBuilder<Drawable> = Glide.with(sBuilder).load(info.coverUrl)
                    // Covers skip the disk cache but may use the memory cache, and show the
                    // placeholder drawable until the image loads.
                    requestBuilder
                            .apply(
                                    RequestOptions()
                                       .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .skipMemoryCache(false)
                                    .placeholder(R.drawable.issue_cover_thumbnail)
                            )
                            .into(thumb!!)
                    // Keeps a 1.33 height-to-width cover ratio inside the item padding. With
                    // cellWidth 260 and padding 10, this gives (260 - 20) × 1.33 = 319.
                    var height = ((cellWidth * 1f - activity.resources.getDimension(R.dimen.grid_item_padding) * 2) * 1.33f).toInt()
                    var lp = frame!!.layoutParams
                    lp.height = height
                    frame.layoutParams = lp
                    val mgr = (activity as FragmentActivity).supportFragmentManager
                    thumb.setOnClickListener(ProductActionHelper.BadgeClickListener(info, newBadge, mgr))
                    name!!.text = info.title
                    desc?.text = info.description
                }
                // A freshly inflated view replaces whatever child held this column and is added at
                // the same index.
                if (cellView !== newCellView) {
                    if (newCellView != null) {
                        row!!.removeView(newCellView)
                    }
                    insertCell = true
                }
                cellView.setVisibility(View.VISIBLE)
            } else {
                if (newCellView == null) {
                    // INVISIBLE rather than GONE keeps the empty slot's width, so a short last row
                    // stays aligned with the rows above.
                    newCellView = View(activity) // blank placeholder
                }
                cellView = newCellView
                cellView.setVisibility(View.INVISIBLE)
            }
            if (insertCell) {
                row!!.addView(cellView, col)
            }
            // Every child was added to the LinearLayout row, so its params are
            // LinearLayout.LayoutParams.
            val originalLp = cellView.layoutParams
            val lp = originalLp as LinearLayout.LayoutParams
            lp.width = cellWidth
            // The outer columns get the full padding on the outside and half on the inside. Inner
            // columns get half on both sides, so neighbouring gaps add up to one padding.
            if (col == 0) {
                lp.setMargins(padding, 0, padding / 2, 0)
            } else if (col == columnCount - 1) {
                lp.setMargins(padding / 2, 0, padding, 0)
            } else {
                lp.setMargins(padding / 2, 0, padding / 2, 0)
            }
            cellView.setLayoutParams(lp)
        }
        return row!!
    }

    /**
     * Creates one ProductFilter over the unfiltered list on first use and returns the same one
     * after that.
     */
    override fun getFilter(): Filter {
        if (filter == null) {
            filter = ProductFilter(sourceData)
        }
        return filter!!
    }

    // Set once a nested sub folder search has found a match
    var matchFound: Boolean = false
    /**
     * Filter runs performFiltering on a worker thread and publishResults on the UI thread.
     */
    inner class ProductFilter(mFolderData: List<Any>) : Filter() {
        private val data: List<Any>

        init {
            data = mFolderData
        }

        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val results = FilterResults()
            // An empty or null query returns all the source data, which restores the full grid.
            if (constraint != null && constraint.length > 0) {
                val result = ArrayList<Any>()
                val size = data.size
                for (i in 0 until size) {
                    // A folder is kept if its name matches, if a product listed in its issue_ids
                    // matches, or if its first sub folder matches by name or by a nested search.
                    if (data[i] is Folders) {
                        val folders = data[i] as Folders
                        val subFolder = folders.subFoldersData
                        var subResult = false
                        if (matchesFolder(folders, constraint)) {
                            subResult = true
                        } else if (subFolder != null && subFolder.size > 0) {
                            // Only the first entry of subFoldersData is checked here and searched
                            // further. All matching is case-insensitive under the default locale.
                            if (subFolder.size > 0 && subFolder[0].name!!.lowercase(Locale.getDefault()).contains(
                                    constraint.toString().lowercase(Locale.getDefault()))) {
                                subResult = true
                            } else if (subFolder.size > 0) {
                                subResult = matchesSubFolder(subFolder[0], constraint)
                            }
                        }
                        if (subResult) {
                            // matchesSubFolder returns true only after setting matchFound, so
                            // clearing it here lets the next folder's nested search start fresh.
                            matchFound = false
                        }
                        if (folders.name!!.lowercase(Locale.getDefault()).contains(constraint.toString()
                                        .lowercase(Locale.getDefault())) || subResult) {
                            result.add(folders)
                        }

                    }
                    if (data[i] is ProductInfo) {
                        var info = data[i] as ProductInfo
                        // A product is kept when its title or description contains the query. For
                        // example, "Win" matches "Winter Issue" because both are lowercased.
                        if (info.title!!.lowercase(Locale.getDefault()).contains(constraint.toString()
                                        .lowercase(Locale.getDefault())) || info.description!!.lowercase(Locale.getDefault()).contains(constraint.toString().lowercase(Locale.getDefault()))) {
                            result.add(data[i])
                        }
                    }
                }
                results.count = result.size
                results.values = result
            } else {
                results.count = data.size
                results.values = data
            }
            return results
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {

            // Missing results leave the current list and grid unchanged.
            if (results == null || results.values == null)
                return
            products = results.values as List<ProductInfo>
            // An empty result posts SearchEvent(true) on the default EventBus before the grid is
            // refreshed.
            if (products.isEmpty()) {
                val searchEvent = SearchEvent(true)
                EventBus.getDefault().post(searchEvent)
            }
            // Refreshing makes getCount recompute the rows for the new list.
            notifyDataSetChanged()
        }

        /**
         * Searches one sub folder and then its children depth-first. Each recursive call's return
         * value is ignored, and the shared matchFound flag records the hit and stops the remaining
         * loops.
         */
        private fun matchesSubFolder(folders: Folders.SubFolders, constraint: CharSequence) : Boolean {
            var searchProduct = false
            var subFolder = folders.sub_folders
            val manager = WhiteLabelManager.get()
            // Stops at the first manager product that is listed in this folder's issue_ids and
            // matches the query.
            outer@ for (product : ProductInfo in manager!!.products) {
                for (i in folders.issue_ids!!.indices) {
                    if (product.id == folders.issue_ids!![i]) {
                        if (product.title!!.lowercase(Locale.getDefault()).contains(constraint.toString().lowercase(Locale.getDefault()))
                                || product.description!!.lowercase(Locale.getDefault()).contains(constraint.toString().lowercase(Locale.getDefault()))) {
                            searchProduct = true
                            break@outer
                        }
                    }
                }
            }
            if (!matchFound && searchProduct) {
                matchFound = true
                return true
            }
            // Checks each child's name and descends into it when the name does not match. It stops
            // as soon as matchFound is set.
            if (!matchFound && subFolder != null && subFolder.size > 0) {
                for (i in subFolder.indices) {
                    val sub = subFolder[i]
                    if (sub.name!!.lowercase(Locale.getDefault()).contains(constraint.toString().lowercase(Locale.getDefault()))) {
                        matchFound = true
                        break
                    } else if (!matchFound) {
                        matchesSubFolder(sub, constraint)
                    } else {
                        break
                    }
                }
            }
            return matchFound
        }

        /**
         * True when any manager product listed in the folder's issue_ids has a title or
         * description containing the query. Unlike matchesSubFolder, it does not touch matchFound.
         */
        private fun matchesFolder(folders: Folders, constraint: CharSequence) : Boolean {
            var searchProduct = false
            val manager = WhiteLabelManager.get()
            outer@ for (product : ProductInfo in manager!!.products) {
                for (i in folders.issue_ids!!.indices) {
                    if (product.id == folders.issue_ids!![i]) {
                        if (product.title!!.lowercase(Locale.getDefault()).contains(constraint.toString().lowercase(Locale.getDefault()))
                                || product.description!!.lowercase(Locale.getDefault()).contains(constraint.toString().lowercase(Locale.getDefault()))) {
                            searchProduct = true
                            break@outer
                        }
                    }
                }
            }
            return searchProduct
        }
    }

}

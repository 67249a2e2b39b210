/*
 * Lays a mixed list of folders and products out as a grid: each adapter row is a horizontal
 * LinearLayout holding columnCount cells. getCount reports rows, and getView maps a row position
 * plus a column to a flat index into items, reusing or inflating a cell and binding folder or
 * product data to it. Tapping a folder image gathers its sub-folders and member products and shows
 * them in a LibraryFolderFragment dialog. SearchFilter searches allItems, with its helpers
 * accumulating hits in the shared matchedFolders and matchedProducts lists; publishResults then
 * swaps items and refreshes the grid.
 */
package com.alvavex.svenbenny.whitelabelapplication.library

import android.app.Activity
import android.content.Context
import android.os.Bundle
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
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.ServicePlusUtils
import com.alvavex.svenbenny.serviceplus.pojos.Folders
import com.alvavex.svenbenny.serviceplus.pojos.Folders.SubFolders
import com.alvavex.svenbenny.whitelabelapplication.ProductActionHelper
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelManager
import com.alvavex.svenbenny.whitelabelapplication.views.FavoriteStarView
import com.alvavex.svenbenny.whitelabelapplication.views.ProductItemView
import com.alvavex.svenbenny.whitelabelapplication.views.ViewCache

/**
 * The activity is cast to FragmentActivity and AlvaVexActivity while binding, and each element of
 * mData is expected to be a Folders.SubFolders or a ProductInfo.
 */
class LibraryAdapter(
        mActivity: Activity,
        mData: List<Any>
) : BaseAdapter(), Filterable {

    private val activity: Activity = mActivity
    /** The full list of folders and products */
    private var items : List<Any> = mData
    /** Collection used for data feed */
    private var allItems : List<Any> = items
    /** List of matches based on hierarchy */
    private var matchedFolders : ArrayList<Any> = ArrayList()
    /**
     * Scratch lists filled by collectMatchingFolders and matchesSearch during performFiltering,
     * then merged into the result and cleared so the next search starts empty.
     */
    private var matchedProducts : ArrayList<Any> = ArrayList()

    /** The number of items to display per row */
    var columnCount = activity.resources.getInteger(R.integer.library_grid_items)

    /**
     * Keys in these preferences are product ids as strings, and a true value makes getView show
     * that product's badge frame.
     */
    private var prefs = activity.getSharedPreferences(WhiteLabelManager.BADGE_NEW_KEY, Context.MODE_PRIVATE)

    private var selectedProduct : ProductInfo? = null
    /**
     * Created lazily by getFilter and then reused for every later filter call.
     */
    private var searchFilter: SearchFilter? = null


    companion object {

        /**
         * Bundle keys under which FolderClickListener stores the folder contents and title for
         * LibraryFolderFragment.
         */
        private val KEY_FOLDER_DATA = "mFolderData"
        private val KEY_FOLDER_TITLE = "mFolderTitle"

        /**
         * Exposed so code that reads the fragment arguments uses the same strings as
         * FolderClickListener, which writes them.
         */
        fun getFolderDataKey(): String {
            return KEY_FOLDER_DATA
        }

        fun getFolderTitleKey(): String {
            return KEY_FOLDER_TITLE
        }
    }

    /**
     * Counts rows, not items. With 7 items and 3 columns, 7 / 3 = 2.33 rounds up to 3 rows, and
     * the last row has one real cell and two placeholders.
     */
    override fun getCount(): Int {
        // divide by number of grid columns
        val size = Math.ceil((items.size * 1f/columnCount).toDouble()).toInt()
        return size
    }


    /**
     * Takes a flat item index, unlike getCount, which counts rows. It walks the list until the
     * counter reaches position, and returns null when position is negative or past the end.
     */
    override fun getItem(position: Int): Any? {
        var index = -1
        for (item in items) {
            index++
            if (index == position)
                return item
        }
        return null
    }

    /**
     * The row position doubles as the stable id.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Builds a single row. Each of the columnCount slots is filled with a bound ProductItemView
     * or, past the end of items, with an invisible placeholder, and then sized with margins.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        // Splits the parent's width evenly across columns. A 900 px parent with 3 columns gives
        // 300 per column; with no parent and no convertView the width is 0.
        val width = when {
            parent != null -> parent.width / columnCount
            convertView != null -> convertView.width / columnCount
            else -> 0
        }

        val margin = activity.resources.getDimension(R.dimen.library_horizontal_margin).toInt()
        // With width 300, margin 30 and 3 columns, itemWidth = 300 - (10 + 30) = 260. Three cells
        // of 260 plus the margins set below (45 + 30 + 45 = 120) fill the 900 px row exactly.
        val itemWidth = width - (margin/columnCount + margin) // space needed for margins

        // Recycled rows keep their existing children, and each slot is checked against its old
        // child below.
        val row = convertView as LinearLayout? ?: LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }

        // Iterate through the number of columns
        var i = 0
        while (i < columnCount) {

            // Row 2, column 1 with 3 columns maps to flat index 3 * 2 + 1 = 7.
            val itemIndex = (columnCount * position) + i

            val oldChild = row.getChildAt(i)
            var isNewChild = oldChild == null

            var product : View
            var item : Any?
            if (itemIndex < items.size) {
                item = getItem(itemIndex)

                // A slot that last held a placeholder View is replaced by a freshly inflated cell.
                // Inflating with a null root leaves it without layout params until addView
                // supplies the row's defaults.
                val v = when(oldChild) {
                    is ProductItemView -> oldChild
                    else -> LayoutInflater.from(activity).inflate(R.layout.issue_list_item, null, false) as ProductItemView
                }

                product = v
                // The folder branch force-unwraps most of these, so the inflated layout must
                // contain every id it uses.
                val imageIv : ImageView? = ViewCache.findView<View>(product, R.id.image) as ImageView?
                val contentFrame : View? = ViewCache.findView<View>(product, R.id.issue_thumbnail_frame)
                val title: TextView? = ViewCache.findView<View>(product, R.id.product_title) as TextView?
                val description: TextView? = ViewCache.findView<View>(product, R.id.product_description) as TextView?
                val downloadButton: TextView? = ViewCache.findView<View>(product, R.id.download_textview) as TextView?
                val bageFrame: View? = ViewCache.findView<View>(product, R.id.badge_frame)

                val buyButton: Button? = ViewCache.findView<View>(product, R.id.purchase_button) as Button?
                val openButton: Button? = ViewCache.findView<View>(product, R.id.download_button) as Button?
                val cancelButton: Button? = ViewCache.findView<View>(product, R.id.download_cancel_button) as Button?
                val readButton: Button? = ViewCache.findView<View>(product, R.id.read_button) as Button?
                val favoriteButton: FavoriteStarView? = ViewCache.findView<View>(product, R.id.favorite_button) as FavoriteStarView?
                val progressBar : ProgressBar? = ViewCache.findView<View>(product, R.id.download_progress) as ProgressBar?

                if (item is Folders.SubFolders) {
                    // get folder image
                    var imageUrl: String? = null
                    val service = FulfillmentService.instance
                    // A custom folder image is used only once the fulfillment service exists and
                    // its app config has loaded; otherwise the default folder drawable is shown.
                    if (service != null && service.appConfigLoaded) {
                        val info = service.appConfig!!
                        if (info.folder_image_url_template != null) {
                            imageUrl = ServicePlusUtils.formatImageUrl(info.folder_image_url_template!!, item.id, false)
                        }
                    }

                    if (imageUrl != null) {
                        // Disk caching is off but the memory cache stays on, so an image no longer
                        // in memory is fetched again.
                        Glide.with(activity)
                                .load(imageUrl)
                                .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(false)
                                        .placeholder(R.drawable.default_folder)
                                )
                                .into(imageIv!!)
                    } else {
                        // Clearing cancels any earlier Glide load on this recycled ImageView, so
                        // that load cannot overwrite the default image afterwards.
                        Glide.with(activity).clear(imageIv!!)
                        imageIv.setImageResource(R.drawable.default_folder)
                    }

                    // A recycled cell may have shown a product, so every product-only control is
                    // hidden for folders.
                    description?.visibility = View.GONE

                    bageFrame!!.visibility = View.GONE

                    downloadButton!!.visibility = View.GONE
                    buyButton!!.visibility = View.GONE
                    openButton!!.visibility = View.GONE
                    cancelButton!!.visibility = View.GONE
                    readButton!!.visibility = View.GONE
                    favoriteButton!!.visibility = View.GONE
                    progressBar!!.visibility = View.GONE

                    // force the view to be valid to display
                    val FOLDER_ASPECTUAL_RATIO = 1.33f
                    // The height is (itemWidth minus both paddings) times 1.33. With itemWidth 260
                    // and padding 10, that is 240 * 1.33 = 319.2, which becomes 319.
                    val height = ((1f * itemWidth - 2*activity.resources.getDimension(R.dimen.grid_item_padding)) * FOLDER_ASPECTUAL_RATIO).toInt()
                    var lp = contentFrame!!.layoutParams
                    lp.height = height
                    contentFrame.layoutParams = lp

                    // add a click listener to navigate to the next folder
                    imageIv!!.setOnClickListener(FolderClickListener(item))

                    title!!.text = item.name

                }

                if (item is ProductInfo) {
                    selectedProduct = item

                    // The product is attached and its progress values are set before
                    // onProductChanged runs.
                    product.product = item

                    val state = item.state

                    // The bar is updated only while downloading or paused. In other states it
                    // keeps whatever values it held before.
                    if (state == ProductInfo.STATE_DOWNLOADING || state == ProductInfo.STATE_PAUSED) {
                        val progress = item.progress
                        progressBar!!.max = progress.second.toLong().toInt()
                        progressBar.progress = progress.first.toLong().toInt()
                    }

                    product.onProductChanged()

                    //add badge info for user
                    if (bageFrame != null) {
                        // The badge shows only when the preferences hold true under this product's
                        // id.
                        bageFrame.visibility = if (prefs.getBoolean(item.id.toString(), false)) View.VISIBLE else View.GONE
                    }

                    if ( favoriteButton != null) {
                        if (item.type == 1) {
                            favoriteButton.visibility = View.GONE
                        } else {
                            // The old listener is removed before isChecked is set, so the
                            // programmatic change does not fire a listener left over from the
                            // previous product bound to this view.
                            favoriteButton.setOnCheckedChangeListener(null)
                            // isFavorite must be non-null for every product whose type is not 1.
                            val isFavorite = item.isFavorite!!
                            favoriteButton.isChecked = isFavorite
                            // This cast requires the hosting activity to be a AlvaVexActivity. The
                            // other listeners and Glide calls require a FragmentActivity.
                            favoriteButton.setOnCheckedChangeListener(ProductActionHelper.DownloadToggleListener(item, bageFrame!!, activity as AlvaVexActivity))
                        }
                    }

                    // Products require the badge frame to exist; it is force-unwrapped here and
                    // passed to each action listener.
                    openButton!!.setOnClickListener(ProductActionHelper.DownloadClickListener(item, bageFrame!!, null))
                    cancelButton!!.setOnClickListener(ProductActionHelper.CancelClickListener(item, bageFrame, null))
                    buyButton!!.setOnClickListener(ProductActionHelper.BuyClickListener(item, bageFrame, null))
                    readButton!!.setOnClickListener(ProductActionHelper.OpenIssueClickListener(item, bageFrame, (activity as FragmentActivity).supportFragmentManager))

                    Glide.with(activity as FragmentActivity)
                            .load(item.coverUrl)
                            .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(false)
                                    .placeholder(R.drawable.default_folder)
                            )
                            .into(imageIv!!)

                    // force the view to be valid to display
                    val HEIGHT = ((1f * itemWidth - 2*activity.resources.getDimension(R.dimen.grid_item_padding)) * 1.33f).toInt()
                    var lp = contentFrame!!.getLayoutParams()
                    lp.height = HEIGHT
                    contentFrame.layoutParams = lp

                    imageIv.setOnClickListener(ProductActionHelper.BadgeClickListener(item, bageFrame, (activity as FragmentActivity).supportFragmentManager))

                    title!!.text = item.title
                    description?.text = item.description
                }
                // The slot also counts as new when the old child was not reused, for example a
                // placeholder being replaced by a real cell.
                isNewChild = isNewChild || product !== oldChild
                // remove old child if new one doesn't match
                if (isNewChild) {
                    if (oldChild != null)
                        row.removeView(oldChild)
                }
                // Restores visibility for a cell that an earlier bind turned into an invisible
                // filler.
                product.visibility = View.VISIBLE
            } else {
                // The empty slots of the last row use INVISIBLE rather than GONE, so they keep
                // their width and the real cells in that row stay aligned with the rows above.
                val view = if (oldChild == null) View(activity) else oldChild
                // invalid item due to item count per row
                view.visibility = View.INVISIBLE
                product = view
            }

            if (isNewChild)
                // The child is inserted at column index i so that getChildAt(i) finds it on the
                // next recycle.
                row.addView(product, i)
            // The cast holds because the row is a LinearLayout, which gives added children
            // LinearLayout.LayoutParams.
            val params : LinearLayout.LayoutParams = product.layoutParams as LinearLayout.LayoutParams
            params.width = itemWidth
            // Outer edges get the full margin and inner gaps get half from each neighbour. With a
            // single column, only the first branch applies.
            if (i==0)
                params.setMargins(margin, 0, margin/2, 0)
            else if(i == columnCount - 1)
                params.setMargins(margin/2, 0, margin, 0)
            else
                params.setMargins(margin/2, 0, margin/2, 0)
            product.layoutParams = params

            i++
        }
        return row
    }


    /**
     * item must be a Folders.SubFolders, because onClick casts it without a check.
     */
    inner class FolderClickListener(private val item: Any) : View.OnClickListener {

        override fun onClick(v: View) {

            val mergedArray : ArrayList<Any> = ArrayList()
            val content: ArrayList<Any> = ArrayList()

            val selected = (item as Folders.SubFolders)
            // Both sub_folders and issue_ids are force-unwrapped, so a folder missing either
            // throws on tap.
            mergedArray.addAll(selected.sub_folders!!)
            // loop the entire product collection
            // if products has a folder id from the parent folder
            // add it to filtered collection
            for (info in WhiteLabelManager.get()!!.products) {
                // Products are collected in the order of WhiteLabelManager's product list, not the
                // order of issue_ids. An id listed twice adds the product twice.
                val tmpArr = selected.issue_ids!!
                for (j in 0 until tmpArr.size) {
                    if (info.id == tmpArr[j]) {
                        content.add(info)
                    }
                }
            }
            // Sub-folders come first and products after them in the dialog's data.
            mergedArray.addAll(content)

            // create a new folder dialog fragment
            val f = LibraryFolderFragment()
            val args = Bundle()
            // Every element must be Serializable whenever the Bundle is actually serialized.
            args.putSerializable(getFolderDataKey(), mergedArray)
            args.putString(getFolderTitleKey(), selected.name)
            f.arguments = args
            f.show((activity as FragmentActivity).supportFragmentManager, "libraryFolderViewDialog")
        }

    }


    /**
     * Passes allItems, which never changes, so the cached filter always searches the full list.
     */
    override fun getFilter(): android.widget.Filter {
        if (searchFilter == null)
            searchFilter = SearchFilter(allItems)
        return searchFilter!!
    }



    inner class SearchFilter(mFolderData: List<Any>) : android.widget.Filter() {

        /**
         * Fixed at construction, so filtering never narrows an already filtered list.
         */
        private var sourceItems: List<Any> = mFolderData

        /**
         * Android's Filter runs performFiltering on a worker thread and publishResults on the main
         * thread. Locking both on this filter keeps them from touching the match lists at the same
         * time.
         */
        @Synchronized
        override fun performFiltering(constraint: CharSequence?): FilterResults {

            val results = FilterResults()

            // search constraint
            if (constraint != null && constraint.length > 0) {

                var filteredList = ArrayList<Any>()

                val searchWord = constraint.toString().toLowerCase()

                val size = sourceItems.size

                // look in folder collection
                // check the folder properties
                // check sub_folders
                // check if matches folder id before checking sub folders

                for (i in 0 until size) {
                    // For each top-level folder, matching folder names are gathered from its whole
                    // subtree and matching products from its hierarchy.
                    if (sourceItems.get(i) is SubFolders) {
                        val folder = sourceItems.get(i) as SubFolders
                        // update list of filtered folders for finalize filtering after scan
                        collectMatchingFolders(folder, constraint)
                        // check the entire hierarchy for filtered products ids
                        matchesSearch(folder, constraint)
                    } else if (sourceItems.get(i) is ProductInfo) {
                        // look in product collection by title or description
                        var item = sourceItems.get(i) as ProductInfo
                        // Products need a non-null title and description. A match on either one
                        // includes the product.
                        if (item.title!!.toLowerCase().contains(searchWord) || item.description!!.toLowerCase().contains(searchWord)) {
                            filteredList.add(item)
                        }
                    }
                }

                // search by folder

                if (matchedFolders.size > 0) {
                    // Matched folders are placed after the directly matched products. distinct
                    // keeps the first occurrence of each element and preserves order.
                    filteredList.addAll(matchedFolders)
                    matchedFolders.clear()
                    // use set to reduce duplicate entries
                    if (filteredList.size > 1) {
                        // If deduplication fails, the list is kept without duplicates removed.
                        try {
                            filteredList = ArrayList(filteredList.distinct())
                        } catch(e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }

                // add matched products to list
                if (matchedProducts.size > 0) {
                    // Products found through folders come last, so a product that also matched
                    // directly keeps its earlier position when distinct removes repeats.
                    filteredList.addAll(matchedProducts)
                    matchedProducts.clear()
                    // use set to reduce duplicate entries
                    if (filteredList.size > 1) {
                        try {
                            filteredList = ArrayList(filteredList.distinct())
                        } catch(e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }

                results.count = filteredList.size
                results.values = filteredList
            } else {
                // An empty or null constraint returns the whole source list itself.
                results.count = sourceItems.size
                results.values = sourceItems
            }

            return results
        }

        @Synchronized
        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {

            // Null results leave the current items unchanged.
            if (results?.values == null) { return }
            items = (results !!.values) as MutableList<Any>
            // An empty result also clears both match lists.
            if (items.isEmpty()) {
                matchedFolders.clear()
                matchedProducts.clear()
            }
            // refresh the list/grid with filtered values
            notifyDataSetChanged()

        }

        // Search on different levels
        // Folder Name, Product Name, Product Desc
        private fun matchesSearch(subFolders: SubFolders, searchWord: CharSequence): Boolean {

            // This method adds at most one product per call. The outer loop stops at the first
            // matching product that belongs to this folder, and then the method returns without
            // descending. Only when no product matches does it recurse, and only into sub-folders
            // whose names do not match. The recursive return value is ignored, so the recursion
            // matters only for the products it adds. For example, if products 5 and 9 in issue_ids
            // [5, 9] both match, only whichever comes first in the product list is added.
            val folderArray = subFolders.getSub_folders()

            var result = false

            var searchWord = searchWord.toString().toLowerCase()

            // Search product info.
            val entries = WhiteLabelManager.get()!!.products
            loop@ for (info in entries) {
                //add the products that matches to the search.
                val tmpArr = subFolders.getIssue_ids()!!
                for (j in tmpArr.indices) {
                    if (info.id == tmpArr[j]) {
                        // check product title/desc match
                        if (info.title!!.toLowerCase().contains(searchWord) || info.description!!.toLowerCase().contains(searchWord)) {
                            matchedProducts.add(info)
                            result = true
                            // The label breaks out of both loops, not just the inner one.
                            break@loop
                        }
                    }
                }
            }

            if (result)
                return true

            // vertical scan the folder hierarchy
            if (folderArray != null && folderArray!!.size > 0) {
                for (i in folderArray!!.indices) {
                    val f = folderArray!![i]
                    // Every sub-folder must have a name, because it is force-unwrapped here.
                    val name = f.getName()!!.toLowerCase()
                    // Check folder name match
                    if (name.contains(searchWord)) {
                        result = true
                    } else {
                        matchesSearch(f, searchWord)//Lets go deeper.
                    }
                }
            }
            return result
        }


        /**
         * A folder whose name contains the word is copied into a new SubFolders carrying its name,
         * sub-folders, issue ids and id. The method then always recurses into every sub-folder, so
         * matches at any depth land in one flat list.
         */
        private fun collectMatchingFolders(internalSubFolder: SubFolders, searchWord: CharSequence) {

            val name = internalSubFolder.getName()!!.toLowerCase()
            var word = searchWord.toString().toLowerCase()

            if (name.contains(word)) {

                // collect results to use for data feed
                val newFolder = Folders.SubFolders()
                newFolder.name = internalSubFolder.getName()
                newFolder.setSub_folders(internalSubFolder.getSub_folders())
                newFolder.setIssue_ids(internalSubFolder.getIssue_ids())
                newFolder.setId(internalSubFolder.getId())

                matchedFolders.add(newFolder)

                // drop duplicate results
                if (matchedFolders.size > 1) {
                    // distinct removes only elements that are equal, and each copy here is a new
                    // object.
                    var list = matchedFolders.distinct()
                    try {
                        matchedFolders = ArrayList(list)
                    } catch(e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            val folderArray = internalSubFolder.getSub_folders()
            // vertical scan the folder hierarchy
            if (folderArray != null && folderArray!!.size > 0) {
                for (i in folderArray!!.indices) {
                    val sub = folderArray!![i]
                    // Recursion continues even below a matching folder, so a matching child is
                    // collected alongside its matching parent.
                    collectMatchingFolders(sub, searchWord)
                }
            }

        }

    }



}

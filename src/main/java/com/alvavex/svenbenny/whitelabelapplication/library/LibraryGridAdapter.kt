/*
 * Backs a library grid by packing `columns` items into each adapter row, so each row is a
 * horizontal LinearLayout of cells built or reused in getView. An item is either a Folders, shown
 * with a thumbnail from the app-config URL template that opens a LibraryFolderFragment dialog on
 * tap, or a ProductInfo, bound to a ProductItemView with download, cancel, buy, read, favorite and
 * badge listeners from ProductActionHelper. SearchFilter searches the list given at construction
 * and fills the shared matchedFolders and matchedProducts buffers while walking folder trees. On
 * publish it swaps the displayed list and refreshes the grid. Rows are derived from items and
 * columns, so any change to either must be followed by notifyDataSetChanged.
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
import com.alvavex.svenbenny.mibkit.interfaces.ArchiveHost
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.ServicePlusUtils
import com.alvavex.svenbenny.serviceplus.pojos.Folders
import com.alvavex.svenbenny.whitelabelapplication.ProductActionHelper
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelManager
import com.alvavex.svenbenny.whitelabelapplication.events.SearchEvent
import com.alvavex.svenbenny.whitelabelapplication.views.FavoriteStarView
import com.alvavex.svenbenny.whitelabelapplication.views.ProductItemView
import com.alvavex.svenbenny.whitelabelapplication.views.ViewCache
import de.greenrobot.event.EventBus

/**
 * Holds two lists: items is what the grid currently shows and may be swapped by the filter, while
 * sourceItems keeps the list passed in so every search starts from the full data. Positions passed
 * to getItem in getView are cell indexes into items, not adapter row positions.
 */
class LibraryGridAdapter(mActivity: Activity, mData: MutableList<Any?>) : BaseAdapter(), Filterable {
    private var activity = mActivity
    /**
     * Displayed list that getCount, getItem and getView read; SearchFilter.publishResults replaces
     * it with each filter result.
     */
    private var items = mData
    /**
     * Last ProductInfo bound in getView; listeners capture it at bind time, so each cell's
     * listeners keep that cell's product even though later cells overwrite this field.
     */
    private var product: ProductInfo? = null
    /**
     * Scratch buffers that SearchFilter fills during one filtering pass and clears once their
     * contents are copied into the result, or when a result comes back empty.
     */
    var matchedFolders = arrayListOf<Any?>()
    var matchedProducts = arrayListOf<Any?>()
    private var searchFilter: SearchFilter? = null
    /**
     * Unfiltered list; the filter searches this, so a new query can bring back items that an
     * earlier search removed.
     */
    private var sourceItems: MutableList<out Any?>
    /**
     * Cells per row, first read from the library_grid_items integer resource; setColumns can
     * change it later.
     */
    private var columns = activity.resources.getInteger(R.integer.library_grid_items)
    /**
     * Badge flags stored under the product id as a string key; a true value makes the badge frame
     * visible in getView.
     */
    private var preferences = activity.getSharedPreferences(WhiteLabelManager.BADGE_NEW_KEY, Context.MODE_PRIVATE)

    init {
        // Starts as the very list passed in, the same object as items until the filter replaces
        // items.
        sourceItems = items
    }

    /**
     * The column count drives both getCount and cell widths, so the grid is refreshed at once;
     * recycled rows holding more children than the new count are trimmed in getView.
     */
    fun setColumns(columns: Int) {
        this.columns = columns

        notifyDataSetChanged()
    }

    /**
     * The id is the row position, the same value getView receives.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Counts rows, not items, and a partial last row still counts: 7 items in 3 columns gives
     * ceil(7 / 3.0) = 3 rows, the last holding one item and two invisible cells. Zero items give
     * zero rows.
     */
    override fun getCount(): Int {
        return Math.ceil((items.size * 1.0f / columns).toDouble()).toInt()
    }

    /**
     * Builds one row with exactly `columns` child cells of fixed width. Cell i shows item position
     * * columns + i, so with 3 columns row 2 shows items 6, 7 and 8. Existing children are reused
     * in place where they fit, and slots past the end of items get invisible views so the last row
     * keeps its alignment.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var issueRowHeight = 0

        if (parent != null) {
            // Width available to each column: a 1080 px parent with 3 columns gives 360. A parent
            // not yet laid out has width 0, and so this value is 0.
            issueRowHeight = parent.width / columns
        } else if (convertView != null) {
            issueRowHeight = convertView.width / columns
        }


        val commonMargins = activity.resources.getDimension(R.dimen.library_horizontal_margin).toInt()
        // Each cell gives up commonMargins / columns + commonMargins so the margins set at the end
        // of the loop fit the row: with 1080 px, 3 columns and 24 px margins each cell is 360 - (8
        // + 24) = 328 wide, and the margins 24+12, 12+12 and 12+24 add up to 96 = 1080 - 3 * 328.
        val gridItemWidth = issueRowHeight - (commonMargins / columns + commonMargins)

        // A recycled row is reused as it is; only a null convertView gets a new horizontal
        // LinearLayout.
        var rowLayout = convertView as LinearLayout?

        if (rowLayout == null) {
            rowLayout = LinearLayout(activity)
            rowLayout.orientation = LinearLayout.HORIZONTAL
        }

        val downloadHostInfo = null

        // A row recycled from before a setColumns call may hold more cells than are now needed;
        // the extra trailing children are removed so the loop below sees only indexes 0 until
        // columns.
        if (rowLayout.childCount > columns) {
            rowLayout.removeViews(columns, rowLayout.childCount - columns)
        }

        for (i in 0..columns - 1) {
            var gridChild = rowLayout.getChildAt(i)
            var needToAdd = false

            // No child sits at this slot yet, so whatever view ends up in it has to be added to
            // the row.
            if (gridChild == null) {
                needToAdd = true
            }

            val cellView: View

            // True only for slots that map to a real item; the last row may have fewer.
            if (position * columns + i < items.size) {
                //Library icon and title cell

                val itemAtPosition = getItem(position * columns + i)

                val productItemView: ProductItemView
                // A ProductItemView already in the slot is reused for folders and products alike,
                // since both use the issue_list_item layout; any other view, such as a
                // placeholder, is replaced by a newly inflated one.
                if (gridChild is ProductItemView) {
                    productItemView = gridChild
                } else {
                    productItemView = LayoutInflater.from(activity).inflate(R.layout.issue_list_item, null, false) as ProductItemView
                }
                cellView = productItemView

                // Each lookup may return null; the branches below force non-null on most of them,
                // so the issue_list_item layout must contain these ids.
                val imageView = ViewCache.findView<View>(cellView, R.id.image) as ImageView?
                val issueThumbnailFrame = ViewCache.findView<View>(cellView, R.id.issue_thumbnail_frame)
                val productTitleView = ViewCache.findView<View>(cellView, R.id.product_title) as TextView?
                val contentDescriptionTextView = ViewCache.findView<View>(cellView, R.id.product_description) as TextView?
                val downloadTextView = ViewCache.findView<View>(cellView, R.id.download_textview) as TextView?
                val badgeButton = ViewCache.findView<View>(cellView, R.id.badge_frame)
                val buyButton = ViewCache.findView<View>(cellView, R.id.purchase_button) as Button?
                val downloadButton = ViewCache.findView<View>(cellView, R.id.download_button) as Button?
                val cancelButton = ViewCache.findView<View>(cellView, R.id.download_cancel_button) as Button?
                val readButton = ViewCache.findView<View>(cellView, R.id.read_button) as Button?
                val favoriteButton = ViewCache.findView<View>(cellView, R.id.favorite_button) as FavoriteStarView?
                val downloadProgress = ViewCache.findView<View>(cellView, R.id.download_progress) as ProgressBar?

                if (itemAtPosition is Folders) {
                    val service = FulfillmentService.instance

                    var issueThumbnailUrl: String? = null

                    // A folder thumbnail URL is built only when the fulfillment service exists,
                    // its app config is loaded and the config holds a folder image template;
                    // otherwise issueThumbnailUrl stays null and the default folder drawable is
                    // used.
                    if (service != null && service.appConfig != null && service.appConfigLoaded) {
                        service.appConfig!!.folder_image_url_template?.let { appconfigFolderUrl ->
                            var folderUrl: String? = null
                            folderUrl = ServicePlusUtils.formatImageUrl(appconfigFolderUrl, itemAtPosition.id, false)

                            issueThumbnailUrl = folderUrl

                        }
                    }

                    if (issueThumbnailUrl != null) {
                        Glide.with(activity)
                                .load(issueThumbnailUrl)
                                .apply(RequestOptions()
                                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                                        .skipMemoryCache(false)
                                        .placeholder(R.drawable.default_folder)
                                ).into(imageView!!)
                    } else {
                        // Clearing cancels any Glide load still pending on this recycled
                        // ImageView, so an image requested for a previous item cannot replace the
                        // default drawable set next.
                        Glide.with(activity).clear(imageView!!)
                        imageView.setImageResource(R.drawable.default_folder)
                    }

                    //Hide other views for folder
                    contentDescriptionTextView?.visibility = View.GONE
                    downloadTextView!!.visibility = View.GONE
                    badgeButton!!.visibility = View.GONE
                    buyButton!!.visibility = View.GONE
                    downloadButton!!.visibility = View.GONE
                    cancelButton!!.visibility = View.GONE
                    readButton!!.visibility = View.GONE
                    favoriteButton!!.visibility = View.GONE
                    downloadProgress!!.visibility = View.GONE

                    //Align height
                    val ratio = gridItemWidth * 1.0f - activity.resources.getDimension(R.dimen.grid_item_padding) * 2
                    // The frame height is 1.33 times the cell width less padding on both sides: a
                    // 328 px cell with 8 px padding gives (328 - 16) * 1.33 = 414.96, truncated to
                    // 414.
                    val height = (ratio * 1.33f).toInt()

                    val thumbnailParams = issueThumbnailFrame!!.layoutParams
                    thumbnailParams.height = height
                    issueThumbnailFrame.layoutParams = thumbnailParams

                    //Open a dialog listing the folder's subfolders and issues
                    imageView!!.setOnClickListener {
                        // The dialog list holds the folder's subfolders first, then each product
                        // in the manager's list whose id appears in issue_ids, in the manager's
                        // order rather than issue_ids order. sub_folders and issue_ids must be
                        // non-null when the image is tapped.
                        val folderContents = arrayListOf<Any?>()
                        val folderProducts = arrayListOf<Any?>()
                        folderContents.addAll(itemAtPosition.sub_folders!!)
                        WhiteLabelManager.get()!!.products.forEach { productInfo ->
                            for (index in 0..itemAtPosition.issue_ids!!.size - 1) {
                                if (productInfo.id == itemAtPosition.issue_ids!![index]) {
                                    folderProducts.add(productInfo)
                                }
                            }
                        }
                        folderContents.addAll(folderProducts)

                        val folderDialog = LibraryFolderFragment()
                        val bundle = Bundle()
                        // The list goes in as a Serializable, so its elements must be serializable
                        // for the dialog arguments to be saved.
                        bundle.putSerializable(FOLDER_DATA_KEY, folderContents)
                        bundle.putString(FOLDER_TITLE_KEY, itemAtPosition.name)
                        folderDialog.arguments = bundle
                        // The cast requires the hosting Activity to be a FragmentActivity; the
                        // dialog is shown through its support fragment manager under a fixed tag.
                        folderDialog.show((activity as FragmentActivity).supportFragmentManager, "libraryFolderViewDialog")
                    }

                    productTitleView!!.text = itemAtPosition.name
                }
                // Not an else branch: each item is checked against both types, though only one can
                // match.
                if (itemAtPosition is ProductInfo) {
                    product = itemAtPosition
                    if (product != null) {
                        // The view gets the product first, and onProductChanged is called only
                        // after the progress bar values are set.
                        productItemView.product = product!!

                        // Progress is a pair read as (current, max) and copied into the bar only
                        // while the product is downloading or paused; in other states the bar
                        // keeps whatever values it last held.
                        if (product!!.state == ProductInfo.STATE_DOWNLOADING || product!!.state == ProductInfo.STATE_PAUSED) {
                            val progress = product!!.progress
                            downloadProgress!!.max = progress.second.toInt()
                            downloadProgress.progress = progress.first.toInt()
                        }
                        productItemView.onProductChanged()

                        if (badgeButton != null) {
                            // The badge shows only when the preference stored under this product
                            // id is true; a missing key counts as false.
                            badgeButton.visibility = if (preferences.getBoolean(product!!.id.toString(), false)) View.VISIBLE else View.GONE
                        }
                        if (favoriteButton != null) {
                            // Type 1 products get no favorite star.
                            if (product!!.type == 1) {
                                favoriteButton.visibility = View.GONE
                            } else {
                                // The listener is removed before setChecked so that restoring the
                                // stored favorite state on a recycled view does not fire the
                                // listener left by the cell's previous product. isFavorite must be
                                // non-null.
                                favoriteButton.setOnCheckedChangeListener(null)
                                favoriteButton.setChecked(product!!.isFavorite!!)
                                // The hosting activity must be an AlvaVexActivity that implements
                                // ArchiveHost for this cast to succeed.
                                favoriteButton.setOnCheckedChangeListener(
                                        ProductActionHelper.DownloadToggleListener(product!!,
                                                badgeButton!!, activity as AlvaVexActivity as ArchiveHost))
                            }
                        }
                        // Each action button gets a new listener built around this product and
                        // badge, replacing whatever the recycled view held; badgeButton must be
                        // non-null here.
                        downloadButton!!.setOnClickListener(ProductActionHelper.DownloadClickListener(
                                product!!, badgeButton!!, downloadHostInfo))
                        cancelButton!!.setOnClickListener(ProductActionHelper.CancelClickListener(
                                product!!, badgeButton, downloadHostInfo))
                        buyButton!!.setOnClickListener(ProductActionHelper.BuyClickListener(
                                product!!, badgeButton, null))
                        readButton!!.setOnClickListener(ProductActionHelper.OpenIssueClickListener(
                                product!!, badgeButton, (activity as FragmentActivity).supportFragmentManager))


                        // Cover loads skip the disk cache but may use the memory cache, showing
                        // the issue cover thumbnail until the image arrives.
                        Glide.with(activity as FragmentActivity)
                                .load(product!!.coverUrl)
                                .apply(RequestOptions()
                                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                                        .skipMemoryCache(false)
                                        .placeholder(R.drawable.issue_cover_thumbnail)
                                ).into(imageView!!)

                        //Align height
                        val ratio = gridItemWidth * 1.0f - activity.resources.getDimension(R.dimen.grid_item_padding) * 2
                        val height = (ratio * 1.33f).toInt()

                        val thumbnailParams = issueThumbnailFrame!!.layoutParams
                        thumbnailParams.height = height
                        issueThumbnailFrame.layoutParams = thumbnailParams
                        //Set click listener for cover to handle badge click
                        imageView.setOnClickListener(ProductActionHelper
                                .BadgeClickListener(product!!, badgeButton, (activity as FragmentActivity).supportFragmentManager))

                        productTitleView!!.text = product!!.title
                        if (contentDescriptionTextView != null) {
                            contentDescriptionTextView.text = product!!.description
                        }
                    }
                }

                // cellView differs from the slot's child when a new ProductItemView was inflated;
                // the old child is removed and the new one is inserted at the same index i,
                // keeping cell order.
                if (cellView !== gridChild) {
                    if (gridChild != null) {
                        rowLayout.removeView(gridChild)
                    }
                    needToAdd = true
                }
                // A ProductItemView hidden earlier as an empty slot is shown again when it gets an
                // item.
                cellView.visibility = View.VISIBLE
            } else {
                // For an empty slot any existing child, even a ProductItemView, is kept but made
                // invisible, and a plain View is created only when the slot has none. Invisible
                // rather than gone, so it still takes its width and the real cells keep their
                // column positions.
                if (gridChild == null) {
                    gridChild = View(activity)
                }
                gridChild.visibility = View.INVISIBLE
                cellView = gridChild
            }

            if (needToAdd) {
                rowLayout.addView(cellView, i)
            }

            // Views added to a LinearLayout without explicit params receive
            // LinearLayout.LayoutParams, so this cast holds for both reused and newly added cells.
            val layoutParams = cellView.layoutParams as LinearLayout.LayoutParams

            layoutParams.width = gridItemWidth

            // Outer edges get the full margin and inner edges half, so two neighbours leave a full
            // margin between them. With a single column, index 0 matches first and gets the full
            // margin on the left and half on the right.
            when (i) {
                0 -> layoutParams.setMargins(commonMargins, 0, commonMargins / 2, 0)
                columns - 1 -> layoutParams.setMargins(commonMargins / 2, 0, commonMargins, 0)
                else -> layoutParams.setMargins(commonMargins / 2, 0, commonMargins / 2, 0)
            }
            cellView.layoutParams = layoutParams
        }
        return rowLayout
    }

    /**
     * Created once and cached with sourceItems, so every later search runs over the list from
     * construction rather than over the currently filtered items.
     */
    override fun getFilter(): Filter {
        if (searchFilter == null)
            searchFilter = SearchFilter(sourceItems)
        return searchFilter!!
    }

    /**
     * Linear scan returning the element at position, or null for any position outside items.
     */
    override fun getItem(position: Int): Any? {
        items.forEachIndexed() { index, any ->
            if (index == position) {
                return any
            }
        }
        return null
    }

    companion object {

        /**
         * Bundle keys under which getView puts the folder contents and title for the dialog.
         */
        private val FOLDER_DATA_KEY = "mFolderData"

        private val FOLDER_TITLE_KEY = "mFolderTitle"
    }

    /**
     * Inner class, so it reads and writes the adapter's items, matchedFolders and matchedProducts
     * directly.
     */
    inner class SearchFilter(mFolderData: MutableList<out Any?>) : Filter() {

        private var sourceData = mFolderData

        @Synchronized
        override fun performFiltering(searchWord: CharSequence?): Filter.FilterResults {
            val results = Filter.FilterResults()
            // A null or empty query returns sourceData unchanged, which restores the full list.
            if (searchWord != null && searchWord.length > 0) {
                var allResults = arrayListOf<Any?>()

                // Matching is a case-insensitive substring test: "sea" matches a folder named
                // "Seasons" or a product whose title or description contains "SEA". Names, titles
                // and descriptions are force-unwrapped, so nulls there throw.
                for (i in 0..sourceData.size - 1) {
                    if (sourceData[i] is Folders) {
                        var currentFolder = sourceData[i] as Folders
                        //Collect subfolders whose name matches
                        addMatchingSubFolders(currentFolder.subFoldersData, searchWord)

                        // Only when none of the folder's own issues matched is the first subfolder
                        // searched for matching issues, and only if that subfolder's name does not
                        // match; later entries of subFoldersData are not searched here.
                        // matchesFolderIssues runs first and adds at most one product.
                        if (!matchesFolderIssues(currentFolder, searchWord) && (currentFolder.subFoldersData != null && currentFolder.subFoldersData!!.size > 0)) {
                            if (currentFolder.subFoldersData?.size ?: 0 > 0) {
                                if (!(currentFolder.subFoldersData!![0].name!!.toLowerCase().contains(searchWord.toString().toLowerCase()))) {
                                    matchesSubFolder(currentFolder.subFoldersData!![0], searchWord)
                                }
                            }
                        }

                        //Add the folder itself if its name matches
                        if (currentFolder.name!!.toLowerCase().contains(searchWord.toString().toLowerCase())) {
                            allResults.add(currentFolder)
                        }

                    } else if (sourceData[i] is ProductInfo) {
                        var currentProduct = sourceData[i] as ProductInfo
                        // Top-level products match on either title or description.
                        if (currentProduct.title!!.toLowerCase().contains(searchWord.toString().toLowerCase()) ||
                                currentProduct.description!!.toLowerCase().contains(searchWord.toString().toLowerCase())) {
                            allResults.add(currentProduct)
                        }

                    }
                }

                //Add all matched folder names
                if (matchedFolders.size > 0) {
                    // The result order is direct top-level matches in source order, then matched
                    // subfolders, then matched products; each buffer is cleared once copied so the
                    // next pass starts empty.
                    allResults.addAll(matchedFolders)
                    matchedFolders.clear()

                    //Filter those from subfolders with the same name
                    if (allResults.size > 1) {
                        try {
                            // distinct keeps first occurrences in order, judged by equals.
                            allResults = ArrayList<Any?>(allResults.distinct())
                        } catch (e: Exception) {
                            // If deduplication throws, the list keeps its duplicates and filtering
                            // still completes.
                            e.printStackTrace()
                        }
                    }
                }

                //Add all matched folder contents
                if (matchedProducts.size > 0) {
                    allResults.addAll(matchedProducts)
                    matchedProducts.clear()

                    //Filter same products
                    if (allResults.size > 1) {
                        try {
                            allResults = ArrayList<Any?>(allResults.distinct())
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                results.count = allResults.size
                results.values = allResults
            } else {
                results.count = sourceData.size
                results.values = sourceData
            }
            return results
        }

        override fun publishResults(searchWord: CharSequence?, results: Filter.FilterResults?) {
            if (results != null && results.values != null) {
                // Unchecked cast: values is either sourceData or an ArrayList built above. For an
                // empty query items becomes the same list object as sourceItems.
                items = results.values as MutableList<Any?>
                // An empty result clears any leftover buffer entries under the filter's lock and
                // posts SearchEvent(true) on the default EventBus before the grid is refreshed.
                if (items.isEmpty()) {
                    synchronized(this) {
                        matchedFolders.clear()
                        matchedProducts.clear()
                    }
                    EventBus.getDefault().post(SearchEvent(true))
                }

                notifyDataSetChanged()
            }
        }

        /**
         * Searches a subfolder tree for matching issues. If one of this subfolder's issues
         * matches, that single product is added to matchedProducts and true is returned; otherwise
         * it descends into nested subfolders whose names do not match, ignoring their return
         * values, and returns false. issue_ids must be non-null.
         */
        private fun matchesSubFolder(subFolders: Folders.SubFolders, searchWord: CharSequence): Boolean {

            var itemsInSubFolder = subFolders.sub_folders
            WhiteLabelManager.get()!!.products.forEach { product ->
                subFolders.issue_ids!!.forEach { currentproductId ->
                    if (product.id == currentproductId) {
                        if (product.title!!.toLowerCase().contains(searchWord.toString().toLowerCase()) ||
                                product.description!!.toLowerCase().contains(searchWord.toString().toLowerCase())) {
                            matchedProducts.add(product)
                            return true
                        }
                    }
                }
            }

            // Nested subfolders whose names match are skipped here; addMatchingSubFolders walks
            // the same sub_folders tree and adds them as folder results.
            if (itemsInSubFolder != null && itemsInSubFolder.size > 0) {
                for (i in 0..itemsInSubFolder.size - 1) {
                    if (itemsInSubFolder[i].name!!.toLowerCase().contains(searchWord.toString().toLowerCase())) {
                        continue
                    }

                    matchesSubFolder(itemsInSubFolder[i], searchWord)
                }
            }
            return false
        }

        /**
         * Same early-exit rule as matchesSubFolder but for a top-level folder's issue_ids, with no
         * recursion: the first product, in the manager's order, whose id is listed and whose title
         * or description matches is added, and true is returned.
         */
        private fun matchesFolderIssues(folder: Folders, searchWord: CharSequence): Boolean {
            WhiteLabelManager.get()!!.products.forEach { product ->
                folder.issue_ids!!.forEach { currentproductId ->
                    if (product.id == currentproductId) {
                        if (product.title!!.toLowerCase().contains(searchWord.toString().toLowerCase()) ||
                                product.description!!.toLowerCase().contains(searchWord.toString().toLowerCase())) {
                            matchedProducts.add(product)
                            return true
                        }
                    }
                }
            }

            return false
        }

        /**
         * Depth-first walk of a subfolder tree: each subfolder whose name matches is copied into a
         * new Folders object, so it can be shown as a folder cell, and appended to matchedFolders.
         * Children are searched whether or not their parent matched.
         */
        private fun addMatchingSubFolders(folders: MutableList<Folders.SubFolders>?, searchWord: CharSequence) {
            if (folders != null && folders.size > 0) {
                for (i in 0..folders.size - 1) {
                    //Add those subfolders with a name matching with the search term
                    if (folders[i].name!!.toLowerCase().contains(searchWord.toString().toLowerCase())) {
                        val subFolder = Folders()
                        subFolder.name = folders[i].name
                        subFolder.sub_folders = folders[i].sub_folders
                        subFolder.issue_ids = folders[i].issue_ids
                        subFolder.id = folders[i].id
                        matchedFolders.add(subFolder)

                        // After each addition the buffer is deduplicated by equals and replaced
                        // with a new ArrayList, so matchedFolders may be a different list object
                        // after this call.
                        if (matchedFolders.size > 1) {
                            var results = matchedFolders.distinct()
                            //Filter those from subfolders with the same name
                            try {
                                matchedFolders = ArrayList<Any?>(results)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }

                    if (folders[i].sub_folders != null && folders[i].sub_folders!!.size > 0) {
                        addMatchingSubFolders(folders[i].sub_folders, searchWord)
                    }
                }
            }
        }
    }
}

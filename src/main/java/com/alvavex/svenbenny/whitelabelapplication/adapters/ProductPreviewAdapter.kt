/*
 * Shows one preview page per product and narrows the product set with an embedded filter. The
 * constructor fills products and copies it into filteredProducts. ProductFilter builds a new
 * sorted set from products under lock in performFiltering, and publishResults swaps it into
 * filteredProducts before calling notifyDataSetChanged. getCount, getProductAt and positionOf all
 * read filteredProducts, so they reflect only the last published filter pass. Page views move in a
 * cycle: destroyItem detaches a view and pushes it onto recycledViews, and instantiateItem pops it
 * and binds it to the product at the requested position.
 */
package com.alvavex.svenbenny.whitelabelapplication.adapters

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.adi.communication.R
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.views.ProductPreviewItemView
import com.alvavex.svenbenny.whitelabelapplication.views.ViewCache
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer
import lib.widget.filter.TypedFilter
import java.util.Stack
import java.util.TreeSet

/**
 * Pager adapter over a product set, narrowed by ProductFilter. Pages follow the order of
 * filteredProducts, which is sorted by ProductGridAdapter.getComparator().
 */
class ProductPreviewAdapter(mContext: Context, data: Set<ProductInfo>?, mFocusedId: Long, mFocusedType: Int) : PagerAdapter(), Filterable {
    /**
     * Guards products between addProducts and the filtering loop, which may run on different
     * threads.
     */
    val lock = Object()

    /**
     * Both sets use the same comparator, so products that compare as equal collapse into one
     * entry. Pages follow filteredProducts in comparator order.
     */
    val products: TreeSet<ProductInfo>
    val filteredProducts: TreeSet<ProductInfo>


    private val displayOptions: DisplayImageOptions

    private val context: Context
    private val focusedId: Long
    private val focusedType: Int

    /**
     * Stack of detached page views that instantiateItem reuses before it inflates a new one.
     */
    private val recycledViews = Stack<View>()

    @JvmField
    val filter: ProductFilter
    
    init {
        this.context = mContext
        this.focusedId = mFocusedId
        this.focusedType = mFocusedType

        filter = ProductFilter()

        val builder = DisplayImageOptions.Builder()
        builder.showImageOnLoading(R.color.brand_background_color)
        builder.showImageForEmptyUri(R.color.brand_background_color)
        builder.showImageOnFail(R.drawable.issue_cover_thumbnail)
        builder.cacheInMemory(true)
        builder.cacheOnDisk(true)
        builder.displayer(FadeInBitmapDisplayer(250))
        displayOptions = builder.build()

        products = TreeSet(ProductGridAdapter.getComparator())
        if(data != null) {
            products.addAll(data)
        }

        // Until the first filter pass is published, every product is shown.
        filteredProducts = TreeSet(ProductGridAdapter.getComparator())
        filteredProducts.addAll(products)
    }

    inner class ProductFilter : TypedFilter<Any?>() {
        /**
         * Holds the last mode passed to the filter.
         */
        var currentFilter: Int = 0

        override fun performFiltering(o: Any?): Filter.FilterResults? {
            return performFilter(o as Int?)
        }

        override fun publishResults(o: Any?, filterResults: Filter.FilterResults) {
            filteredProducts.clear()

            // A count of -1 restores the full set. A count of 0 with null values, as produced for
            // an empty products set, leaves the pages empty.
            if (filterResults.count != -1) {
                if (filterResults.values != null) {
                    filteredProducts.addAll(filterResults.values as TreeSet<ProductInfo>)
                }
            }
            else
                filteredProducts.addAll(products)

            notifyDataSetChanged()
        }

        private fun performFilter(integer: Int?): Filter.FilterResults {
            // A null constraint throws here, because of the !! operator.
            currentFilter = integer!!

            val ret = Filter.FilterResults()
            if (products.isEmpty()) {
                ret.count = 0
            } else {
                val set = TreeSet(ProductGridAdapter.getComparator())

                synchronized(lock) {
                    for (p in products) {
                        // For example, an entitled product of type 1 shown in the issues grid is
                        // kept by FILTER_FAVORITE but dropped by FILTER_ALL. Unknown modes keep
                        // every product.
                        if (integer == FILTER_FAVORITE) {
                            if (p.entitled)
                                set.add(p)
                        } else if (integer == FILTER_ALL) {
                            if (p.displayInIssuesGrid)
                                // products of type 1 are only listed while not entitled
                                if (p.type == 1) {
                                    if (!p.entitled)
                                        set.add(p)
                                } else {
                                    set.add(p)
                                }
                        } else if (integer == FILTER_SAME_PRODUCT) {
                            // Keeps only the product whose id and type match the ones given to the
                            // constructor.
                            if (p.type == focusedType && p.id == focusedId) {
                                set.add(p)
                            }
                        } else {
                            set.add(p)
                        }

                    }
                }


                ret.count = set.size
                ret.values = set
            }

            return ret
        }

    }

    override fun getFilter(): Filter? {
        return filter
    }

    /**
     * Walks the sorted set in order, so the cost grows linearly with position. Returns null when
     * position is at or past the end.
     */
    fun getProductAt(position: Int): ProductInfo? {
        var i = 0
        for (p in filteredProducts) {
            if (i == position)
                return p
            i++
        }
        return null
    }

    /**
     * Returns the set size when nothing matches. For example, with 3 products and no match it
     * returns 3, which is not a valid page index.
     */
    fun positionOf(id: Long, type: Int): Int{
        var i = 0
        for (p in filteredProducts) {
            if (p.id == id && p.type == type)
                break
            i++
        }
        return i
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val v: View
        if (recycledViews.isEmpty()) {
            val inflater = LayoutInflater.from(context)
            v = inflater.inflate(R.layout.issue_preview_item, container, false)
        } else {
            v = recycledViews.pop()
        }

        // A recycled view keeps the visibility and progress values set for its earlier product,
        // because they are only assigned, never reset.
        val previewItem = ViewCache.findView<View>(v, R.id.issue_preview_item_frame) as ProductPreviewItemView?

        val product = getProductAt(position)

        // the child views are looked up inside the preview item frame
        val title = ViewCache.findView<View>(previewItem!!, R.id.product_title) as TextView?
        val description = ViewCache.findView<View>(previewItem, R.id.product_description) as TextView?
        ViewCache.findView<View>(previewItem, R.id.favorite_button)
        val progressBar = ViewCache.findView<View>(previewItem, R.id.download_progress) as ProgressBar?
        val extractTxt = ViewCache.findView<View>(previewItem, R.id.extract_txt) as TextView?
        val extractProgressTxt = ViewCache.findView<View>(previewItem, R.id.extract_progress_txt) as TextView?

        previewItem.product = product

        val productState = product!!.state
        if (productState == ProductInfo.STATE_DOWNLOADING || productState == ProductInfo.STATE_PAUSED) {
            val progress = product.progress
            // The progress pair holds the current amount first and the maximum second, and the bar
            // receives both as Int values.
            progressBar!!.max = progress.second.toInt()
            progressBar.progress = progress.first.toInt()
        }
        if (product.state == ProductInfo.STATE_DOWNLOADED) {
            extractTxt!!.visibility = View.VISIBLE
            extractProgressTxt!!.visibility = View.VISIBLE
        }

        previewItem.onProductChanged()

        title!!.text = product.title
        description!!.text = product.description

        container.addView(v)

        return v
    }
    /**
     * Cancels any pending image load for the view, so a late bitmap does not land in a view that
     * has been recycled.
     */
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        val view = `object` as View

        // Cancel a pending image load for this item
        val issuesView = ViewCache.findView<View>(view, R.id.image) as ImageView?
        if(issuesView != null)
            ImageLoader.getInstance().cancelDisplayTask(issuesView)

        container.removeView(view)
        // keep the item view for reuse in instantiateItem
        recycledViews.push(view)
    }

    override fun getCount(): Int {
        return filteredProducts.size
    }

    /**
     * Returns true if at least one product was new. The new products reach the pages only after
     * the next filter pass is published.
     */
    fun addProducts(productInfoCollection: Collection<ProductInfo>): Boolean {
        var ret = false
        synchronized(lock) {
           ret = products.addAll(productInfoCollection)
        }
        return ret
    }

    /**
     * Because every page counts as changed, each notifyDataSetChanged destroys all pages and
     * instantiates them again.
     */
    override fun getItemPosition(`object`: Any): Int {
        // this prevents the adapter to use an instantiated item from its cache
        return PagerAdapter.POSITION_NONE
    }
    /**
     * The page key returned by instantiateItem is the view itself.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    companion object{
        /**
         * These values are the modes accepted by ProductFilter, passed as the filter constraint.
         */
        val FILTER_ALL = 0
        val FILTER_FAVORITE = 1
        val FILTER_SAME_PRODUCT = 3
    }
}

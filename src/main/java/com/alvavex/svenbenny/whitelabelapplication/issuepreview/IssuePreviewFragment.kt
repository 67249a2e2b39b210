/*
 * Shows products one per page in a swipeable pager inside a dialog. onCreate reads the sort
 * filter, the optional category id and the focused product from saved state or from the arguments,
 * then builds the adapter from WhiteLabelManager's products. With a category id it also loads the
 * categories, picks the matching one and narrows the adapter's filtered list through
 * categoryFilter. issueObserver reloads products whenever the product set changes, and
 * pagerObserver moves the pager back to the focused product after each adapter change. Both
 * observers and the category subscription are released in onDestroyView and onDestroy.
 */
package com.alvavex.svenbenny.whitelabelapplication.issuepreview

import com.adi.communication.R
import com.alvavex.fulfillmentkit.model.Category
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.rating.AppRater
import com.alvavex.svenbenny.applib.scheduling.ObservableTransformers
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelManager
import com.alvavex.svenbenny.whitelabelapplication.adapters.ProductGridAdapter
import com.alvavex.svenbenny.whitelabelapplication.adapters.ProductPreviewAdapter
import com.alvavex.svenbenny.whitelabelapplication.adapters.SortModeAdapter
import com.alvavex.svenbenny.whitelabelapplication.views.IssuePreviewPageContainer
import lib.widget.filter.TypedFilter

class IssuePreviewFragment : android.support.v4.app.DialogFragment() {
    private var pager: android.support.v4.view.ViewPager? = null
    private var adapter: ProductPreviewAdapter? = null
    /**
     * The focused product id and type come from the arguments or the saved state. They are updated
     * on every page selection and used to find the pager position again after the adapter changes.
     */
    private var focusedProductId = 0F.toLong()
    private var focusedProductType = 0
    private var categoryId = 0F.toLong()
    private var filterType = 0
    /**
     * getLong returns 0 for a missing key, so this flag is what records whether categoryId was
     * really supplied.
     */
    private var hasCategoryId = false
    /**
     * Kept so that onDestroy can unsubscribe.
     */
    private var categorySubscription: rx.Subscription? = null

    /**
     * Each change starts a new thread. It clears the adapter's products under the adapter lock,
     * adds the manager's current list, then reapplies the current filter so filteredProducts is
     * rebuilt.
     */
    private val issueObserver = object : android.database.DataSetObserver() {
        override fun onChanged() {
            Thread(java.lang.Runnable {
                if (adapter != null) {
                    synchronized(adapter!!.lock) {
                        adapter!!.products.clear()
                    }

                    val products = WhiteLabelManager.get()!!.products.products
                    adapter!!.addProducts(products)
                    adapter!!.filter.filter(adapter!!.filter.currentFilter)
                }
            }).start()
        }
    }

    /**
     * Registered in onCreateView and removed in onDestroyView, so it only runs while the pager
     * exists.
     */
    private val pagerObserver = object : android.database.DataSetObserver() {
        override fun onChanged() {
            pager!!.currentItem = adapter!!.positionOf(focusedProductId, focusedProductType)
        }
    }

    /**
     * Keeps the adapter's filtered products whose id appears in the category's issue_ids, ordered
     * by the grid comparator. For example, filtered ids {3, 5, 8} with issue_ids [5, 8, 9] leave
     * {5, 8}.
     */
    private val categoryFilter = object : TypedFilter<Category>() {
        private var currentCategory: Category? = null

        override fun performFiltering(constraint: Category): android.widget.Filter.FilterResults {
            currentCategory = constraint;
            val results = android.widget.Filter.FilterResults()
            // An empty list, a null category or null issue_ids gives count 0 and no values, and
            // publishResults then leaves the list empty.
            if (!adapter!!.filteredProducts.isEmpty() && currentCategory != null && currentCategory!!.issue_ids != null) {
                // A sorted set orders the results and also drops products that the comparator
                // treats as equal.
                val filteredSet = sortedSetOf(ProductGridAdapter.getComparator())
                filteredSet.addAll(adapter!!.filteredProducts
                        .filter({
                            currentCategory!!.issue_ids!!.contains(it.id)
                        }))

                results.count = filteredSet.size
                results.values = filteredSet;
            } else {
                results.count = 0
            }
            return results;
        }

        override fun publishResults(constraint: Category, filterResults: android.widget.Filter.FilterResults) {
            adapter!!.filteredProducts.clear()
            // The list is cleared first, so a result without values leaves the pager empty.
            if (filterResults.count != -1 && filterResults.values != null) {
                // The cast matches performFiltering, because sortedSetOf builds a
                // java.util.TreeSet.
                adapter!!.filteredProducts.addAll(filterResults.values as java.util.TreeSet<ProductInfo>)
            }
            adapter!!.notifyDataSetChanged()
        }
    }

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)

        // Saved state wins over the arguments, so a recreated dialog returns to the product that
        // was on screen rather than the one it first opened on.
        if (savedInstanceState != null) {
            filterType = savedInstanceState.getInt(KEY_FILTER)
            hasCategoryId = savedInstanceState.containsKey(KEY_CATEGORY_ID)
            categoryId = savedInstanceState.getLong(KEY_CATEGORY_ID)
            focusedProductId = savedInstanceState.getLong(KEY_FOCUSED_PRODUCT_ID)
            focusedProductType = savedInstanceState.getInt(KEY_FOCUSED_PRODUCT_TYPE)
        } else {
            // newInstance never puts KEY_CATEGORY_ID, so fragments built through it take the
            // filterType path.
            filterType = getArguments()!!.getInt(KEY_FILTER)
            hasCategoryId = arguments!!.containsKey(KEY_CATEGORY_ID)
            categoryId = arguments!!.getLong(KEY_CATEGORY_ID)
            focusedProductId = getArguments()!!.getLong(KEY_FOCUSED_PRODUCT_ID)
            focusedProductType = getArguments()!!.getInt(KEY_FOCUSED_PRODUCT_TYPE)
        }

        val products = WhiteLabelManager.get()!!.products
        adapter = ProductPreviewAdapter(activity!!, products.products, focusedProductId, focusedProductType)

        // With a category, the products are sorted with mode_first and narrowed later, once the
        // matching category arrives.
        if (!hasCategoryId) {
            adapter!!.filter.filter(filterType)
        } else {
            adapter!!.filter.filter(SortModeAdapter.mode_first)
            // The categories stream is flattened to single categories, and only the one with the
            // matching id passes. If FulfillmentService.instance is null, nothing subscribes and
            // the list stays sorted but unfiltered.
            categorySubscription = FulfillmentService.instance?.categories
                    ?.flatMap(CategoriesFlattener)
                    ?.filter { it.id == categoryId }
                    ?.compose(ObservableTransformers.ioMain())
                    ?.subscribe({ categoryFilter.filter(it); adapter!!.notifyDataSetChanged() }, CategoryErrorLogger)
        }

        // Registered after the adapter exists, so issueObserver always finds a non-null adapter.
        // It is unregistered in onDestroy.
        products.registerObserver(issueObserver)
    }

    override fun onDetach() {
        if (activity == null) {
            return
        }

        super.onDetach()
    }

    override fun onDestroyView() {
        // This pairs with the registration in onCreateView, because the adapter outlives the view.
        adapter!!.unregisterDataSetObserver(pagerObserver)
        super.onDestroyView()
    }

    override fun onDestroy() {
        // This stops background reloads and category results from reaching this fragment after it
        // is destroyed.
        WhiteLabelManager.get()!!.products.unregisterObserver(issueObserver)
        categorySubscription?.unsubscribe()
        if (activity is AlvaVexActivity) {
            // record an app rating event
            AppRater.obtain(activity as AlvaVexActivity).recordEvent()
        }

        super.onDestroy()
    }

    override fun onCreateDialog(savedInstanceState: android.os.Bundle?): android.app.Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The transparent window background means only the inflated layout is visible.
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        return dialog
    }

    override fun onCreateView(inflater: android.view.LayoutInflater, container: android.view.ViewGroup?, savedInstanceState: android.os.Bundle?): android.view.View? {
        return inflater.inflate(R.layout.issue_preview_fragment, container, false).apply {
            pager = findViewById(R.id.issue_preview_item_pager) as android.support.v4.view.ViewPager
            // Registered before the pager gets the adapter, so every later adapter change moves
            // the pager back to the focused product.
            adapter!!.registerDataSetObserver(pagerObserver)
            pager!!.adapter = adapter
            // Keeps two pages on each side of the current one alive.
            pager!!.offscreenPageLimit = 2
            pager!!.setOnPageChangeListener(object : android.support.v4.view.ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) {
                    // getProductAt returns a nullable value, and here it is asserted non-null for
                    // every selected page.
                    val product = adapter!!.getProductAt(position)
                    focusedProductId = product!!.id
                    focusedProductType = product.type
                }
            })

            val margin = this@IssuePreviewFragment.resources.getDimensionPixelSize(R.dimen.issue_preview_negative_page_margin)
            pager!!.pageMargin = margin

            (findViewById(R.id.pager_container) as? IssuePreviewPageContainer)?.setViewPager(pager!!)

            pager!!.currentItem = adapter!!.positionOf(focusedProductId, focusedProductType)
        }
    }

    override fun onSaveInstanceState(outState: android.os.Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_FILTER, filterType)
        // The category id is saved only when present, so the containsKey check in onCreate stays
        // meaningful.
        if (hasCategoryId) outState.putLong(KEY_CATEGORY_ID, categoryId)

        // This saves the product on screen. When getProductAt returns null the keys are left out,
        // and onCreate then reads 0 for both.
        val currentProduct = adapter!!.getProductAt(pager!!.currentItem)
        if (currentProduct != null) {
            outState.putLong(KEY_FOCUSED_PRODUCT_ID, currentProduct.id)
            outState.putInt(KEY_FOCUSED_PRODUCT_TYPE, currentProduct.type)
        }
    }

    companion object {
        val KEY_FILTER = "filter"
        val KEY_FOCUSED_PRODUCT_ID = "focused_product_id"
        val KEY_FOCUSED_PRODUCT_TYPE = "focused_product_type"
        val KEY_CATEGORY_ID = "category_id"
        val TAG = ProductPreviewAdapter::class.java.simpleName

        /**
         * Sets the no-title style and stores the filter and focused product in the arguments. It
         * stores no category id.
         */
        fun newInstance(filterType: Int, focusedProductId: Long, focusedProductType: Int): IssuePreviewFragment {
            return IssuePreviewFragment().apply {
                setStyle(android.support.v4.app.DialogFragment.STYLE_NO_TITLE,
                        R.style.IssuePreviewStyle)

                arguments = android.os.Bundle().apply {
                    putInt(KEY_FILTER, filterType)
                    putLong(KEY_FOCUSED_PRODUCT_ID, focusedProductId)
                    putInt(KEY_FOCUSED_PRODUCT_TYPE, focusedProductType)
                }
            }
        }
    }
}

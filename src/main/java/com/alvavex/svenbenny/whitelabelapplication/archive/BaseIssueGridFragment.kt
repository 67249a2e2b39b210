/*
 * Shows the shared WhiteLabelManager product list in a ListView, through a ProductGridAdapter
 * built by a subclass and narrowed by a filter value the subclass picks. onCreate builds the
 * adapter, sets its column count and registers a data-set observer. When the products change, the
 * observer refills the adapter on a background thread and reapplies the filter. onCreateView
 * inflates the list, and the scroll listener reports top-of-list state to subclasses through
 * setScrolledToTop. SearchEvents from EventBus swap the empty-view text, and onDestroy removes
 * both the EventBus subscription and the observer.
 */
package com.alvavex.svenbenny.whitelabelapplication.archive

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ListView
import android.widget.TextView
import com.adi.communication.R
import com.alvavex.svenbenny.whitelabelapplication.ProductList
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelManager
import com.alvavex.svenbenny.whitelabelapplication.issuepreview.ContainerFragment
import de.greenrobot.event.EventBus
import java.util.HashMap

internal abstract class BaseIssueGridFragment<FilterType> : android.support.v4.app.Fragment(), com.alvavex.svenbenny.whitelabelapplication.adapters.CategoryPagerAdapter.TabItem {

    /**
     * Shown as the pager tab title; the shown subclasses assign it in their title or category
     * constructors.
     */
    override var title: String? = null
        protected set

    /**
     * Created in onCreate by createAdapter, so it is null before then; onResume and the observer
     * both rely on it.
     */
    protected var adapter: com.alvavex.svenbenny.whitelabelapplication.adapters.ProductGridAdapter<FilterType>? = null
    /**
     * Set in onCreateView; reading it before the first view exists throws.
     */
    protected lateinit var mIssueGridView: android.widget.ListView
    protected lateinit var mHandler: Handler
    // Reloads the adapter's products whenever the product list changes
    private val observer = object : android.database.DataSetObserver() {
        override fun onChanged() {
            // Each change starts a new thread. allProducts is cleared while holding the adapter's
            // lock; the refill and the filter update run after the lock is released.
            Thread(Runnable {
                adapter?.apply {
                    synchronized(lock) {
                        allProducts.clear()
                    }

                    addProducts(com.alvavex.svenbenny.whitelabelapplication.WhiteLabelManager.Companion.get()!!.products.products)
                    // Reassigned after the refill so the adapter's current filter again holds this
                    // fragment's getFilter() value.
                    getCurrentFilter().value = this@BaseIssueGridFragment.getFilter()
                }
            }).start()
        }
    }
    private var cache: HashMap<Any, Any>? = null

    abstract fun setScrolledToTop(scrollTop: Boolean)

    abstract fun getFilter(): FilterType

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mHandler = Handler(android.os.Looper.getMainLooper())

        WhiteLabelManager.get()!!.products.apply {
            val productAdapter = createAdapter(this)
            adapter = productAdapter
            // The column count comes from the library_grid_items integer resource, so it can vary
            // with device configuration.
            productAdapter.columns = this@BaseIssueGridFragment.resources.getInteger(R.integer.library_grid_items)
            productAdapter.notifyDataSetChanged()
            // Registered only after the adapter exists, and removed in onDestroy so the shared
            // product list stops calling back into this fragment.
            registerObserver(observer)
        }

        // Lets onEventMainThread receive SearchEvents; paired with the unregister call in
        // onDestroy.
        EventBus.getDefault().register(this)
    }

    protected abstract fun createAdapter(products: ProductList): com.alvavex.svenbenny.whitelabelapplication.adapters.ProductGridAdapter<FilterType>

    override fun onResume() {
        super.onResume()
        // Pushed again on every resume. For example, a CategoryFragment restores its category
        // after the base onCreate has built the adapter, and that category reaches the adapter
        // here.
        adapter!!.getCurrentFilter().value = getFilter()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The layout must contain empty_view, a ListView with id store_library_issues (otherwise
        // the cast fails) and empty_view_text inside the empty view.
        val view = inflater.inflate(R.layout.issue_list_view, container, false)
        val emptyView = view.findViewById<View>(R.id.empty_view)
        mIssueGridView = view.findViewById<View>(R.id.store_library_issues) as ListView
        mIssueGridView.setOnScrollListener(ScrollListener())
        mIssueGridView.emptyView = emptyView

        // The header is added before the adapter is set, the order ListView header support relies
        // on.
        val header = createHeaderView(inflater)
        if (header != null) {
            mIssueGridView.addHeaderView(header)
        }
        mIssueGridView.adapter = adapter

        if (emptyView != null) {
            val emptyText = emptyView.findViewById<View>(R.id.empty_view_text) as TextView
            if (emptyText != null) {
                // The initial empty text depends on whether a parent ContainerFragment has its
                // search expanded; later changes arrive through onEventMainThread.
                val parent = parentFragment
                if (parent is ContainerFragment && parent.isSearchExpanded) {
                    emptyText.setText(R.string.issues_search_empty)
                } else {
                    emptyText.setText(R.string.issues_search_default)
                }
            }
        }

        return view
    }

    /**
     * Subclasses override this to supply a list header; the default null adds none.
     */
    protected open fun createHeaderView(inflater: LayoutInflater): View? {
        return null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    override fun onDestroy() {
        // Unsubscribing before super.onDestroy stops search events from reaching a fragment that
        // is being destroyed.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
        WhiteLabelManager.get()!!.products.unregisterObserver(observer)
    }

    /**
     * EventBus calls this on the main thread. view is null after onDestroyView, and then nothing
     * changes.
     */
    open fun onEventMainThread(event: com.alvavex.svenbenny.whitelabelapplication.events.SearchEvent) {
        view?.apply {
            val emptyText = findViewById<View>(R.id.empty_view_text) as TextView
            if (event.searchIsOpen) {
                emptyText.setText(R.string.issues_search_empty)
            } else {
                emptyText.setText(R.string.issues_search_default)
            }
        }
    }

    open fun clearCache() {
        if (cache != null) {
            cache!!.clear()
        }
    }

    /**
     * Pauses image loading during flings only (pauseOnScroll false, pauseOnFling true) and reports
     * whether the list sits at its very top.
     */
    inner class ScrollListener : com.nostra13.universalimageloader.core.listener.PauseOnScrollListener(com.nostra13.universalimageloader.core.ImageLoader.getInstance(), false, true) {
        override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
            super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount)

            // "Top" means position 0 is visible and the first child's top edge is at 0. For
            // example, the first item visible but scrolled up 20px gives top -20, so false. A list
            // with no child counts as top.
            if (firstVisibleItem == 0) {
                val v = mIssueGridView.getChildAt(0)
                mIssueGridView.headerViewsCount
                val offset = v?.top ?: 0
                if (offset == 0) {
                    setScrolledToTop(true)
                } else {
                    setScrolledToTop(false)
                }
            } else {
                setScrolledToTop(false)
            }
        }

        override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
            super.onScrollStateChanged(view, scrollState)
        }
    }
}

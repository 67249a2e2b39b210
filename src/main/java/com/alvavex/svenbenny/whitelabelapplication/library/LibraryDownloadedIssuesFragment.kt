/*
 * Shows a list of products from the WhiteLabelManager collection, rebuilding a sorted adapter
 * whenever that collection notifies a change or a matching DownloadedIssuesEvent arrives. onCreate
 * registers with the EventBus, loads once, then subscribes dataObserver, and onDestroy undoes
 * both, so reloads can happen while the view is absent. loadIssues sorts and de-duplicates through
 * a TreeSet using the shared comparator, keeping only ready products while connected. The scroll
 * listener toggles the host activity's refresh flag, and SearchEvent messages swap the empty-list
 * text.
 */
package com.alvavex.svenbenny.whitelabelapplication.library

import android.app.Activity
import android.content.Context
import android.database.DataSetObserver
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.TextView

import com.adi.communication.R
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.scheduling.ConnectivityHelper
import com.alvavex.svenbenny.mibkit.events.DownloadedIssuesEvent
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.ProductInfoComparator
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelManager
import com.alvavex.svenbenny.whitelabelapplication.events.SearchEvent
import com.alvavex.svenbenny.whitelabelapplication.issuepreview.ContainerFragment
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener
import de.greenrobot.event.EventBus

import java.util.ArrayList
import java.util.TreeSet

class LibraryDownloadedIssuesFragment : Fragment() {
    /**
     * Replaced by a new instance on each loadIssues rather than updated, so nothing should hold on
     * to an old adapter.
     */
    internal var adapter: ProductGridAdapter? = null
    private var activity: Activity? = null

    private var issueList: ListView? = null

    private var archiveButtonsLayout: View? = null
    private var featuredArchiveButton: View? = null
    private var connectionPendingFrame: View? = null
    private var headerView: View? = null

    /**
     * Every notification from the products collection rebuilds the whole list synchronously on the
     * notifying thread.
     */
    private val dataObserver = object : DataSetObserver() {
        override fun onChanged() {
            super.onChanged()
            // run() executes on the calling thread, no new thread is started
            Thread(Runnable {
                loadIssues()
            }).run()
        }
    }

    /**
     * The library flags given here keep images loading during ordinary scrolls and pause them only
     * while the list is flung.
     */
    internal inner class IssuesScrollListener : PauseOnScrollListener(ImageLoader.getInstance(), false, true) {
        override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
            super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount)
            // Refresh is enabled only while the list is scrolled to the very top
            if (firstVisibleItem == 0) {
                val firstChild = issueList?.getChildAt(0)
                issueList?.headerViewsCount
                // Refresh turns on only when the first child sits flush with the top; scrolled 5
                // px into the header, top is -5 and refresh stays off. The cast requires the host
                // to be an AlvaVexActivity.
                val top = if (firstChild == null) 0 else firstChild.top
                if (top == 0) {
                    (activity as AlvaVexActivity).isRefreshEnabled = true
                } else {
                    (activity as AlvaVexActivity).isRefreshEnabled = false
                }
            } else {
                (activity as AlvaVexActivity).isRefreshEnabled = false
            }
        }

        override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
            super.onScrollStateChanged(view, scrollState)
        }
    }

    /**
     * Mirrors onCreate: both subscriptions last for the fragment's whole life, not just its
     * view's.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        WhiteLabelManager
                .get()!!
                .products
                .unregisterObserver(dataObserver)
    }

    /**
     * Both overloads store the host, so loadIssues and the scroll listener can reach it whichever
     * one the platform calls.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        activity = context as Activity?
    }

    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        this.activity = activity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Guarded because EventBus rejects registering the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        val products = WhiteLabelManager
                .get()!!
                .products

        // Runs before any view exists, so issueList is still null here and only the adapter is
        // kept; onCreateView attaches it later.
        loadIssues()

        products.registerObserver(dataObserver)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.issue_list_view, container, false) as ViewGroup

        issueList = rootView.findViewById(R.id.store_library_issues)

        val emptyView = rootView.findViewById<View>(R.id.empty_view)
        val onScrollListener = IssuesScrollListener()
        issueList?.setOnScrollListener(onScrollListener)
        issueList?.setOnScrollListener(onScrollListener)

        issueList?.emptyView = emptyView

        headerView = inflater.inflate(R.layout.issues_list_header, null, false)

        // Each header section is hidden at creation, and no code in this class makes these private
        // references visible again.
        connectionPendingFrame =
                headerView?.findViewById(R.id.issue_connection_pending_frame)
        connectionPendingFrame?.visibility = View.GONE

        archiveButtonsLayout = headerView?.findViewById(R.id.archiveButtonsLayout)
        archiveButtonsLayout?.visibility = View.GONE

        featuredArchiveButton = headerView?.findViewById(R.id.featured_content_archive_button)
        featuredArchiveButton?.visibility = View.GONE

        if (headerView != null) {
            // Added before the adapter is assigned, which older ListView versions require.
            issueList?.addHeaderView(headerView)
        }

        issueList?.adapter = adapter as ListAdapter?

        if (emptyView != null) {
            val emptyText = emptyView.findViewById<TextView>(R.id.empty_view_text)

            val parent = parentFragment

            // Picks the empty text from the parent's search state, e.g. an expanded search in a
            // ContainerFragment gives issues_search_empty.
            if (parent != null && parent is ContainerFragment && parent.isSearchExpanded) {
                emptyText.setText(R.string.issues_search_empty)
            } else {
                emptyText.setText(R.string.issues_search_default)
            }
        }

        return rootView
    }

    /**
     * Requires an attached fragment, since context!! and activity!! throw otherwise. Products the
     * comparator ranks as equal collapse to the first one added, and the result comes out in
     * comparator order.
     */
    private fun loadIssues() {
        val issues = ArrayList<ProductInfo>()

        val issuesSet = TreeSet<ProductInfo>(issueComparator)

        // Connectivity is read on every load, so a reload after reconnecting narrows the list to
        // ready products.
        val online = ConnectivityHelper.isConnected(context!!)
        val manager = WhiteLabelManager.get()!!

        // If we are online show only the issues in the ready state, otherwise show all issues
        if (online) {
            manager.products
                    .products
                    .filterTo(issuesSet) { it.state == ProductInfo.STATE_READY }
        } else {
            manager.products.forEach { issuesSet.add(it) }
        }

        issues.addAll(issuesSet)

        adapter = ProductGridAdapter(activity!!, issues)
        adapter?.columnCount = activity!!.resources.getInteger(R.integer.library_grid_items)
        adapter?.notifyDataSetChanged()
        // When the view is not yet created, issueList is null and this assignment is skipped.
        issueList?.adapter = adapter
    }

    /**
     * EventBus delivers methods with this name on the main thread; the text is only changed when
     * the view exists.
     */
    fun onEventMainThread(event: SearchEvent) {
        val v = view
        if (v != null) {
            val emptyText = v.findViewById<TextView>(R.id.empty_view_text)
            if (event.searchIsOpen) {
                emptyText.setText(R.string.issues_search_empty)
            } else {
                emptyText.setText(R.string.issues_search_default)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun onEventMainThread(event: DownloadedIssuesEvent) {
        // Only a value of 1 triggers a reload; any other value is ignored.
        if (event.mDownloadedIssuesButton == 1) {
            loadIssues()
        }
    }

    companion object LibraryFragmentCompanion {
        private val TAG = "LibraryFolderDownloadedIssues"

        /**
         * Companion-level, so one comparator instance is shared by all fragments.
         */
        private val issueComparator = ProductInfoComparator()
    }
}

/*
 * Hosts a two-page library screen in a ViewPager, with page 0 showing the library view and page 1
 * showing downloaded issues, and wires a toolbar search field that filters whichever page is
 * visible. onCreate builds both child fragments and the pager adapter, and onCreateView attaches
 * that adapter to the pager. onActivityCreated keeps pagerPosition in step with the selected page,
 * and onSaveInstanceState stores it under "pager_position". The search text lives in a
 * companion-level savedQuery, so onPrepareOptionsMenu can reopen the field with the last query.
 * Expanding or collapsing the field posts a SearchEvent on the default EventBus.
 */
package com.alvavex.svenbenny.whitelabelapplication.library

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v7.widget.SearchView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.adi.communication.R
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.fragment.BaseFragment
import com.alvavex.svenbenny.applib.scheduling.ConnectivityHelper
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelManager
import com.alvavex.svenbenny.whitelabelapplication.events.SearchEvent
import com.alvavex.svenbenny.whitelabelapplication.issuemigration.IssueMigrator
import de.greenrobot.event.EventBus

class IssuesFragment : BaseFragment() {
    private var viewPager: ViewPager? = null
    private var pagerAdapter: LibraryPagerAdapter? = null
    /**
     * Assigned in onCreate; the query listener reads it directly, so it must not run before
     * onCreate.
     */
    lateinit var libraryFragment: LibraryViewFragment
    lateinit var libraryFolderDownloadedIssues: LibraryDownloadedIssuesFragment
    /**
     * Chooses which page the typed text filters: 0 filters the library view, 1 the downloaded
     * issues, and any other value filters nothing.
     */
    var pagerPosition: Int = 0
    /**
     * Set by both onAttach overloads; onCreate needs it to be non-null to build the pager adapter.
     */
    private var activity: Activity? = null
    private var searchMenuItem: MenuItem? = null
    private var searchView: SearchView? = null

    private val actionExpandListener = SearchExpandListener()
    private val queryTextListener = object : SearchView.OnQueryTextListener {
        // Submitting passes the whole query to WhiteLabelManager.filterProducts and then drops
        // focus from the field; returning true marks the submit as handled.
        override fun onQueryTextSubmit(query: String): Boolean {
            WhiteLabelManager.get()!!.filterProducts(query)

            if (searchView != null) {
                searchView!!.clearFocus()
            }

            return true
        }

        override fun onQueryTextChange(newText: String): Boolean {
            // Stored before any filtering, so the text is kept even when no adapter can apply it
            // yet.
            savedQuery = newText
            if (pagerPosition == 0) {
                // Prefers this fragment's own adapter and falls back to the static
                // currentLibraryView held by LibraryPagerAdapter. If neither has an adapter, the
                // text is saved but not applied.
                if (this@IssuesFragment.libraryFragment.adapter != null) {
                    (this@IssuesFragment.libraryFragment.adapter)!!.filter.filter(newText)
                } else if (LibraryPagerAdapter.currentLibraryView != null
                        && LibraryPagerAdapter.currentLibraryView!!.adapter != null) {
                    LibraryPagerAdapter.currentLibraryView!!.adapter!!.filter.filter(newText)
                }
            } else if (pagerPosition == 1) {
                // Same fallback order as page 0, applied to the downloaded-issues fragment.
                if (this@IssuesFragment.libraryFolderDownloadedIssues.adapter != null) {
                    (this@IssuesFragment.libraryFolderDownloadedIssues.adapter)!!.filter.filter(newText)
                } else if (LibraryPagerAdapter.currentDownloadedIssues != null
                        && LibraryPagerAdapter.currentDownloadedIssues!!.adapter != null) {
                    LibraryPagerAdapter.currentDownloadedIssues!!.adapter!!.filter.filter(newText)
                }
            }

            return true
        }
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        this.activity = activity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        if (savedInstanceState != null) {
            // Falls back to 0 when the key is absent.
            pagerPosition = savedInstanceState.getInt("pager_position", 0)
        }

        libraryFragment = LibraryViewFragment()
        libraryFolderDownloadedIssues = LibraryDownloadedIssuesFragment()

        // The activity!! needs onAttach to have run first, which the fragment lifecycle ensures.
        pagerAdapter = LibraryPagerAdapter(activity!!, childFragmentManager, libraryFragment, libraryFolderDownloadedIssues)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        showTitle(R.string.issues_title)
        val v = inflater.inflate(R.layout.issues_view, container, false)

        viewPager = v.findViewById(R.id.viewPager) as ViewPager
        viewPager!!.adapter = pagerAdapter

        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val activity = getActivity() as AlvaVexActivity
        // The cast throws unless the host is a AlvaVexActivity.
        activity.setRefreshEnabled(false)

        // Only onPageSelected matters here: it updates pagerPosition so that later keystrokes
        // filter the page now on screen.
        viewPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                pagerPosition = position
            }

            override fun onPageScrollStateChanged(arg0: Int) {

            }

            override fun onPageScrolled(arg0: Int, arg1: Float, arg2: Int) {

            }
        })
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity = context as Activity?
        // issue migrator
        val fulfillmentService = FulfillmentService.instance
        // Migration runs on every attach, and only while a FulfillmentService instance exists; a
        // null issuesDir makes the !! throw.
        if (fulfillmentService != null) {
            IssueMigrator(context, fulfillmentService.issuesDir!!).migrateIssues()
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu?) {
        super.onPrepareOptionsMenu(menu)

        searchMenuItem = menu!!.findItem(R.id.search)
        val searchItem = menu.findItem(R.id.searchActionItem)
        val tocItem = menu.findItem(R.id.tocActionItem)
        val playListActionItem = menu.findItem(R.id.playlistActionItem)
        val shareActionItem = menu.findItem(R.id.shareActionItem)
        val bookmarksActionItem = menu.findItem(R.id.bookmarksActionItem)
        val logoutActionItem = menu.findItem(R.id.logoutActionItem)
        val refreshActionItem = menu.findItem(R.id.refresh)

        if (searchMenuItem != null) {
            // Search is shown only when the brand flag is on and the device is connected;
            // otherwise the item is both hidden and disabled.
            if (resources.getBoolean(R.bool.brand_search_enabled)) {
                if (ConnectivityHelper.isConnected(getActivity()!!)) {
                    searchView = searchMenuItem!!.actionView as SearchView

                    if (searchView != null) {
                        searchMenuItem!!.setOnActionExpandListener(actionExpandListener)
                        searchView!!.setOnQueryTextListener(queryTextListener)
                        searchView!!.queryHint = resources.getText(R.string.issues_search_hint)

                        // When restoring, the item is expanded first and then setQuery runs with
                        // submit set to true. That fires onQueryTextSubmit, so filterProducts runs
                        // again with the saved text.
                        if (savedQuery != null && savedQuery!!.isNotEmpty()) {
                            searchMenuItem!!.expandActionView()
                            searchView!!.setQuery(savedQuery, true)
                            searchView!!.clearFocus()
                        }
                    }
                    searchMenuItem!!.isVisible = true
                    searchMenuItem!!.isEnabled = true
                } else {
                    searchMenuItem!!.isVisible = false
                    searchMenuItem!!.isEnabled = false
                }
            } else {
                searchMenuItem!!.isVisible = false
                searchMenuItem!!.isEnabled = false
            }
        }

        // Safe calls are used because a menu may not contain these items; each one found is hidden
        // on this screen.
        refreshActionItem?.isVisible = false
        searchItem?.isVisible = false
        logoutActionItem?.isVisible = false
        shareActionItem?.isVisible = false
        tocItem?.isVisible = false
        playListActionItem?.isVisible = false
        bookmarksActionItem?.isVisible = false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The key must match the one read back in onCreate.
        outState.putInt("pager_position", pagerPosition)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Both callbacks return true, so the expand or collapse goes ahead after the event is posted.
     */
    inner class SearchExpandListener : MenuItem.OnActionExpandListener {

        override fun onMenuItemActionExpand(item: MenuItem): Boolean {
            EventBus.getDefault().post(SearchEvent(true))
            return true
        }

        override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
            EventBus.getDefault().post(SearchEvent(false))
            // Clearing here stops the next onPrepareOptionsMenu from re-expanding the search with
            // old text.
            clearSavedQuery()

            return true
        }
    }

    companion object {

        /**
         * Shared by every instance and kept across fragment recreation within the process, but
         * never written to the Bundle, so it is lost when the process dies.
         */
        private var savedQuery: String? = null

        fun clearSavedQuery() {
            savedQuery = null
        }
    }
}

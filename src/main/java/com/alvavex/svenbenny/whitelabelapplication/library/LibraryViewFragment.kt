/*
 * Shows the issue library as a list under a header that holds an auto-rotating banner pager, a
 * featured product card and an archive button. List rows come from WhiteLabelManager: its folders
 * come first, followed by products whose ids are in the unmapped id list. Banners and the
 * featured-content rules come from the FulfillmentService library. If the folders are not loaded
 * when the view is created, a single rebuild runs 4 seconds later. A main-looper handler drives
 * the banner rotation. The archive button follows the downloaded files in my_issues: a delete-only
 * FileObserver, a listener on the bound download service and several EventBus events all update
 * it.
 */
package com.alvavex.svenbenny.whitelabelapplication.library

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.os.FileObserver
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ListView
import android.widget.TextView

import com.adi.communication.R
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent
import com.alvavex.svenbenny.applib.scheduling.ConnectivityHelper
import com.alvavex.svenbenny.mibkit.events.ShowArchiveEvent
import com.alvavex.svenbenny.mibkit.services.download.DownloadBinder
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.ServicePlusCallbacks
import com.alvavex.svenbenny.serviceplus.pojos.Banner
import com.alvavex.svenbenny.serviceplus.pojos.Folders
import com.alvavex.svenbenny.serviceplus.pojos.Library
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.ProductInfoComparator
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelManager
import com.alvavex.svenbenny.whitelabelapplication.adapters.BannerPagerAdapter
import com.alvavex.svenbenny.whitelabelapplication.adapters.ProductPreviewAdapter
import com.alvavex.svenbenny.whitelabelapplication.events.IssuePreviewEvent
import com.alvavex.svenbenny.whitelabelapplication.events.PurchaseProductEvent
import com.alvavex.svenbenny.whitelabelapplication.events.RemoveIssuesEvent
import com.alvavex.svenbenny.whitelabelapplication.events.SearchEvent
import com.alvavex.svenbenny.whitelabelapplication.issuepreview.ContainerFragment
import com.alvavex.svenbenny.whitelabelapplication.issuepreview.IssuePreviewFragment
import com.alvavex.svenbenny.whitelabelapplication.views.BannerViewPager
import com.alvavex.svenbenny.whitelabelapplication.views.FeaturedContentView
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener
import com.viewpagerindicator.CirclePageIndicator
import de.greenrobot.event.EventBus

import java.io.File
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.util.ArrayList
import java.util.Collections
import java.util.TreeSet

class LibraryViewFragment : Fragment(), BannerViewPager.BannerTouchListener {
    /**
     * Becomes true once setupBanners has a library to read, and stays false until then. While it
     * is false, updateFeaturedVisibility calls setupBanners again.
     */
    private var bannersConfigured: Boolean = false
    /**
     * Created in onCreate, started in onResume and stopped in onPause, so deletions are only
     * observed while the fragment is resumed.
     */
    private var fileObserver: FileObserver? = null

    /**
     * Replaced with a new adapter each time a rebuilt issue list is non-empty. It stays null while
     * the list is empty, so the empty view shows.
     */
    internal var adapter: LibraryGridAdapter? = null

    /**
     * Zero means the banner images have not been measured yet, and setupBanners then starts
     * BannerSizeTask instead of filling the pager. Width and height are restored from saved state,
     * so a recreated fragment skips the measuring step.
     */
    private var bannerHeight: Int = 0
    private var bannerWidth: Int = 0
    /**
     * Restored pager page, applied only when it is nonzero because 0 is already the pager's first
     * page.
     */
    private var savedBannerPosition: Int = 0

    /**
     * Set only while the service connection is up. serviceBound tells onStop whether the listener
     * was ever added.
     */
    private var downloadService: DownloadBinder? = null
    private var serviceBound = false

    /**
     * Set in onAttach, which runs before onCreate, so the non-null assertions in onCreate and
     * later rely on that order.
     */
    private var activity: Activity? = null
    private var listView: ListView? = null
    private var bannerViewPager: BannerViewPager? = null
    private var expireDateText: TextView? = null
    /**
     * Delay in milliseconds between automatic banner advances. It starts from a resource and is
     * floored at MIN_BANNER_INTERVAL, then setupBanners replaces it with the library's
     * banner_display_time when that value is positive. For example, a resource value of 300
     * becomes 500, and a library value of 8000 replaces either.
     */
    private var bannerChangeInterval: Int = 0

    private var bannerIndicator: CirclePageIndicator? = null

    private var featuredProduct: ProductInfo? = null
    private var featuredContentView: FeaturedContentView? = null
    private var archiveButton: View? = null
    private var bannerContainer: View? = null
    private var archiveButtonsLayout: View? = null

    /**
     * Fetched lazily from FulfillmentService. While it is null, setupBanners does nothing and the
     * featured card is hidden by setupFeaturedContent.
     */
    private var library: Library? = null

    private var headerView: View? = null
    private var connectionPendingFrame: View? = null


    /**
     * Any completed download means at least one issue exists, so the archive button is shown. The
     * work is posted to the main-thread handler because the callback may arrive on another thread.
     * It returns quietly if the header views have not been created yet.
     */
    private val bannerDownloadListener = object : MIBDownloadService.NoOpDownloadListener() {
        override fun onComplete(issueUrl: String) {
            handler.post(Runnable {
                if (archiveButtonsLayout == null) {
                    return@Runnable
                }
                if (archiveButton == null) {
                    return@Runnable
                }
                archiveButtonsLayout!!.visibility = View.VISIBLE
                archiveButton!!.visibility = View.VISIBLE
            })
        }
    }

    /**
     * Bound with flags 0, so binding does not create the service. The connection only fires while
     * the download service is already running.
     */
    private val libraryServiceConnection = object : ServiceConnection {

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            downloadService = service as DownloadBinder
            downloadService!!.addListener(bannerDownloadListener)
            serviceBound = true
        }

        override fun onServiceDisconnected(name: ComponentName) {
            downloadService = null
            serviceBound = false
        }
    }

    /**
     * Orders the unmapped products. A TreeSet using it also drops any product that the comparator
     * ranks equal to one already added.
     */
    private val productComparator = ProductInfoComparator()

    /**
     * Returns Folders objects first, then the ProductInfo entries for unmapped issue ids, each
     * product once and in comparator order. For example, unmapped ids "5" and "3" with products 3,
     * 5 and 7 yield all folders followed by products 3 and 5 as ordered by the comparator. The
     * list mixes both types, so the adapter must handle each.
     */
    private fun buildIssueList(): MutableList<Any?> {
        val products = ArrayList<Any?>()

        if (WhiteLabelManager.get()!!.folders != null) {
            if (WhiteLabelManager.get()!!.folders!!.size > 0) {
                val folders = ArrayList<Folders>()
                folders.addAll(WhiteLabelManager.get()!!.folders!!)
                products.addAll(folders)
            }
        }
        if (WhiteLabelManager.get()!!.products.allProducts != null && WhiteLabelManager.get()!!.getUnmappedIssueIds() != null &&
                WhiteLabelManager.get()!!.products.allProducts.size > 0 && WhiteLabelManager.get()!!.getUnmappedIssueIds()!!.size > 0) {

            val issueIds = WhiteLabelManager.get()!!.getUnmappedIssueIds()!!
            // Ids arrive as strings and are compared against the Long product ids. A non-numeric
            // id makes toLong throw here.
            val ids = issueIds.map { it.toLong() }

            val unmappedProducts = TreeSet<ProductInfo>(productComparator)
            // Takes the first product whose id matches. An id with no matching product is skipped.
            for (id in ids) {
                for (pack in WhiteLabelManager.get()!!.products.allProducts) {
                    if (pack.id == id) {
                        unmappedProducts.add(pack)
                        break
                    }
                }
            }

            products.addAll(unmappedProducts.toTypedArray())
        }

        return products
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // The check avoids registering twice. The matching unregister is in onDestroy.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        // Only the measured banner size and the pager page survive recreation; the library and the
        // views are rebuilt.
        if (savedInstanceState != null) {
            bannerHeight = savedInstanceState.getInt(BANNER_HEIGHT_KEY)
            bannerWidth = savedInstanceState.getInt(BANNER_HEIGHT_WIDTH)
            savedBannerPosition = savedInstanceState.getInt(BANNER_CURRENT_ITEM_KEY)
        }

        bannerChangeInterval = activity!!.resources.getInteger(R.integer.banner_change_interval)
        if (bannerChangeInterval < MIN_BANNER_INTERVAL) {
            bannerChangeInterval = MIN_BANNER_INTERVAL
        }

        // The my_issues folder inside the app's external downloads directory, the same folder
        // onCreateView scans for archived issues.
        var path: String = (getActivity()!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.absolutePath + File.separator + "my_issues" + File.separator)
        // FileObserver delivers events on its own thread, so the view change is posted to the
        // main-thread handler. It hides the archive section only when FulfillmentService's issues
        // directory exists and lists no files. A null directory or a failed listing leaves the
        // section unchanged.
        fileObserver = object : FileObserver(path, FileObserver.DELETE) {
            override fun onEvent(event: Int, file: String?) {
                if ((event and FileObserver.DELETE) == FileObserver.DELETE) {
                    val fulfillmentService: FulfillmentService = FulfillmentService.instance!!
                    val issuesDir: String? = fulfillmentService.issuesDir
                    if (issuesDir == null) {
                        return
                    }
                    val issuesDirFile = File(issuesDir)
                    val issueFiles = issuesDirFile.listFiles()
                    if (issueFiles == null) {
                        return
                    } else if (issueFiles.size == 0) {
                        handler.post(Runnable {
                            hideArchiveSection()
                        })
                    }
                }
            }
        }
    }

    /**
     * Paired with the unbind in onStop, so the download listener is only attached while the
     * fragment is started.
     */
    override fun onStart() {
        super.onStart()
        val intent = Intent(getActivity(), MIBDownloadService::class.java)
        getActivity()!!.bindService(intent, libraryServiceConnection, 0)
    }

    override fun onStop() {
        super.onStop()
        // The listener is removed only if the connection actually arrived and added it.
        if (serviceBound) {
            downloadService!!.removeListener(bannerDownloadListener)
        }
        getActivity()!!.unbindService(libraryServiceConnection)
    }

    /**
     * Assumes the host is an Activity; any other Context makes this cast throw.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity = context as Activity
    }

    /**
     * Older platforms call this overload instead; both overloads store the same host reference.
     */
    @SuppressWarnings("deprecation")
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        this.activity = activity
    }

    /**
     * Moves the pager one page forward, wraps to the first page after the last, and reposts
     * itself. With 3 pages it cycles 0, 1, 2, 0. The chain stops only when the callback is
     * removed, which happens in onTouchStarted, onDestroy and before every repost in setupBanners.
     * It expects the pager adapter to be set, and every post is made after the adapter is
     * assigned.
     */
    private val bannerRunnable = object : Runnable {
        override fun run() {
            val currentItem = bannerViewPager!!.currentItem
            val adapter = bannerViewPager!!.adapter

            if (currentItem >= adapter!!.count - 1) {
                bannerViewPager!!.currentItem = 0
            } else {
                bannerViewPager!!.currentItem = currentItem + 1
            }

            handler.postDelayed(this, bannerChangeInterval.toLong())
        }
    }

    /**
     * Builds the header, decides the archive button's visibility from the files already on disk,
     * sets the empty-view text, and then either fills the list now or schedules a delayed load.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.issue_list_view, container, false) as ViewGroup

        listView = v.findViewById(R.id.store_library_issues) as ListView
        val emptyView = v.findViewById<View>(R.id.empty_view)

        // Set this class up to handle pausing image loading during fast scrolling
        val scrollListener = LibraryScrollListener()
        listView!!.setOnScrollListener(scrollListener)
        listView!!.emptyView = emptyView
        // Create a header view to display in the list
        headerView = inflater.inflate(R.layout.issues_list_header, null, false)
        connectionPendingFrame = headerView!!.findViewById(R.id.issue_connection_pending_frame)
        connectionPendingFrame!!.visibility = View.GONE
        // Build the UI
        expireDateText = headerView!!.findViewById(R.id.featured_content_expire_date) as TextView
        archiveButtonsLayout = headerView!!.findViewById(R.id.archiveButtonsLayout)
        archiveButton = headerView!!.findViewById(R.id.featured_content_archive_button)
        featuredContentView = headerView!!.findViewById(R.id.featured_content_view) as FeaturedContentView
        featuredContentView!!.setOnClickListener(purchaseClickListener)
        archiveButton!!.setOnClickListener(View.OnClickListener {
            // Switch the tabs to archive section
            EventBus.getDefault().post(SwitchFragmentEvent(activity!!.resources.getString(R.string.archive_title)))
        })

        // Only files that ArchiveFileFilter accepts count. A missing folder makes listFiles return
        // null, which is treated the same as an empty one.
        val path: String = (getActivity()!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.absolutePath
                + File.separator + "my_issues" + File.separator)
        val dir = File(path)
        val allfiles = dir.listFiles(ArchiveFileFilter)

        if (allfiles != null && allfiles!!.isNotEmpty())  {
            archiveButtonsLayout!!.visibility = View.VISIBLE
            archiveButton!!.visibility = View.VISIBLE
        } else {
            hideArchiveSection()
        }
        // The header is added before any adapter is set in this method. Older ListView versions
        // required that order.
        if (headerView != null) {
            listView!!.addHeaderView(headerView)
        }

        // Set the empty view
        if (emptyView != null) {
            val emptyViewText = emptyView!!.findViewById(R.id.empty_view_text) as TextView

            // The text depends on whether the parent ContainerFragment's search is expanded when
            // the view is created. Later changes arrive through SearchEvent.
            if (parentFragment != null && parentFragment is ContainerFragment && (parentFragment as ContainerFragment).isSearchExpanded) {
                emptyViewText.setText(R.string.issues_search_empty)
            } else {
                emptyViewText.setText(R.string.issues_search_default)
            }
        }
        // Build the issue list once the folders are loaded, otherwise retry after a delay
        if (WhiteLabelManager.get()!!.folders != null && WhiteLabelManager.get()!!.folders!!.size > 0) {
            val fulfillmentService: FulfillmentService? = FulfillmentService.instance
            if (library == null && fulfillmentService != null) {
                library = fulfillmentService!!.library
            }

            buildIssueList()
            // The list and adapter are built only for a non-empty result; otherwise the list keeps
            // its empty view.
            if (buildIssueList().size > 0) {
                adapter = LibraryGridAdapter(this.activity!!, buildIssueList())
                // The column count comes from a resource, so it can differ by screen
                // configuration.
                adapter!!.setColumns(this.activity!!.resources.getInteger(R.integer.library_grid_items))
                listView!!.setAdapter(adapter)
            }
            setupBanners()
            setupFeaturedContent()
            updateFeaturedVisibility()
        } else {
            // Banners and featured content are also deferred to the delayed load in this branch.
            loadLibraryAfterDelay()
        }
        return v
    }

    /**
     * Watching starts on every resume, but the data refresh runs only when AlvaVexActivity
     * requests it. Folders are reloaded through the fulfillment binder and the product filter is
     * reapplied. The list is then rebuilt from whatever has arrived 4 seconds later.
     */
    override fun onResume() {
        super.onResume()

        fileObserver!!.startWatching()

        if (!AlvaVexActivity.shouldRefreshLibrary()) {
            return
        }

        WhiteLabelManager.get()!!.refreshLibrary(true)
        if (WhiteLabelManager.get()!!.fulfillmentBinder != null) {
            WhiteLabelManager.get()!!.fulfillmentBinder!!.service.loadFolders(
                    WhiteLabelManager.get()!!.foldersListener as ServicePlusCallbacks.FoldersCallback)
            WhiteLabelManager.get()!!.products.applyFilter()
        }
        loadLibraryAfterDelay()

    }

    override fun onPause() {
        super.onPause()
        // Mirrors onResume, so no deletion events are handled while paused.
        fileObserver!!.stopWatching()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Removing the pending banner advance keeps bannerRunnable from touching the pager after
        // destruction.
        handler.removeCallbacks(bannerRunnable)
        EventBus.getDefault().unregister(this)
    }

    /**
     * Runs once, 4000 ms later, on the calling thread's looper, which is the main thread because
     * it is called from lifecycle methods. It is not cancelled, so the isAdded check skips the
     * work after detachment. If FulfillmentService exists but still has no library, it stops
     * without scheduling another try. If there is no FulfillmentService at all, it continues with
     * a null library.
     */
    private fun loadLibraryAfterDelay() {
        Handler().postDelayed({
            if (!isAdded) {
                return@postDelayed
            }
            val fulfillmentService: FulfillmentService? = FulfillmentService.instance
            if (library == null && fulfillmentService != null) {
                library = fulfillmentService!!.library
                if (library == null) {
                    return@postDelayed
                }
            }
            if (buildIssueList().isNotEmpty()) {
                adapter = LibraryGridAdapter(activity!!, buildIssueList())
                // isAdded is checked again before reading resources through the host activity.
                if (isAdded) {
                    adapter!!.setColumns(activity!!.resources.getInteger(R.integer.library_grid_items))
                }
                listView!!.setAdapter(adapter)
            }
            setupBanners()
            setupFeaturedContent()
            updateFeaturedVisibility()
        }, 4000)
    }

    /**
     * The button is always hidden. The whole layout collapses only when the featured card is not
     * visible and the expire-date text is GONE, because those share the header. If
     * featuredContentView is null, the layout is left as it is.
     */
    private fun hideArchiveSection() {
        if (featuredContentView != null) {
            if ((featuredContentView!!.visibility != View.VISIBLE) && (expireDateText!!.visibility == View.GONE)) {
                archiveButtonsLayout!!.visibility = View.GONE
            }
        }
        archiveButton!!.visibility = View.GONE
    }

    /**
     * Does nothing until both the header and a library exist. It then takes one of three paths:
     * with no banners, the pager and indicator are hidden; with an unmeasured size, measuring
     * starts in the background; with a known size, the pager is filled at once.
     */
    private fun setupBanners() {
        if (headerView == null) {
            return
        }
        bannerViewPager = headerView!!.findViewById(R.id.bannerView) as BannerViewPager
        bannerIndicator = headerView!!.findViewById(R.id.bannerPagerIndicator) as CirclePageIndicator
        if (bannerViewPager == null) {
            return
        }
        bannerViewPager!!.setListener(this)
        if (library != null) {
            bannersConfigured = true
            val bannerSwitchTime = library!!.banner_display_time
            if (bannerSwitchTime > 0) {
                bannerChangeInterval = bannerSwitchTime
            }
            val banners = library!!.banners
            // The header is made visible when there are banners or when the library has featured
            // content. Otherwise its visibility is left unchanged.
            if (banners == null || banners.isEmpty()) {
                if (!library!!.hasFeaturedContent()) {
                    if (banners != null && banners.isNotEmpty()) {
                        headerView!!.visibility = View.VISIBLE
                    }
                } else {
                    headerView!!.visibility = View.VISIBLE
                }
            } else {
                headerView!!.visibility = View.VISIBLE
            }
            if (banners == null || banners.isEmpty()) {
                bannerViewPager!!.visibility = View.GONE
                bannerIndicator!!.visibility = View.GONE
            } else if (bannerHeight == 0) {
                // Without a connection nothing is measured, and bannerHeight stays 0, so the next
                // call to setupBanners tries again.
                if (context != null && ConnectivityHelper.isConnected(context!!)) {
                    BannerSizeTask().execute(banners)
                }
            } else {
                val adapter = BannerPagerAdapter(banners, bannerWidth, bannerHeight)
                bannerViewPager!!.adapter = adapter
                if (savedBannerPosition != 0) {
                    bannerViewPager!!.currentItem = savedBannerPosition
                }
                // The pending callback is removed first, so only one rotation chain runs even when
                // setupBanners is called repeatedly.
                handler.removeCallbacks(bannerRunnable)
                handler.postDelayed(bannerRunnable, bannerChangeInterval.toLong())
                bannerViewPager!!.visibility = View.VISIBLE
                // The indicator is shown only for two or more banners. With one banner, its
                // visibility is not changed here.
                if (banners.size > 1) {
                    bannerIndicator!!.visibility = View.VISIBLE
                }
                // Attach the indicator to the pager only when it is shown
                if (bannerIndicator != null && bannerIndicator!!.visibility == View.VISIBLE) {
                    bannerIndicator!!.setViewPager(bannerViewPager!!)
                }
            }
        }
    }

    /**
     * The current page is saved only once the pager has been looked up by setupBanners.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(BANNER_HEIGHT_KEY, bannerHeight)
        outState.putInt(BANNER_HEIGHT_WIDTH, bannerWidth)
        if (bannerViewPager != null) {
            outState.putInt(BANNER_CURRENT_ITEM_KEY, bannerViewPager!!.currentItem)
        }
    }

    /**
     * Only a value of 1 shows the section; any other value is ignored. This event never hides the
     * section.
     */
    @SuppressWarnings("unused")
    fun onEventMainThread(event: ShowArchiveEvent) {

        //if there are any of downloaded issues show this button
        if (archiveButtonsLayout != null && archiveButton != null) {
            if (event.showButton() == 1) {
                archiveButtonsLayout!!.visibility = View.VISIBLE
                archiveButton!!.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Unlike onCreateView, this check counts every entry in my_issues, not just the files that
     * ArchiveFileFilter accepts. The flag is reset on the event object, so a second delivery of
     * the same object does nothing.
     */
    @SuppressWarnings("unused")
    fun onEventMainThread(event: RemoveIssuesEvent) {
        if (event.mRemoveIssuesButton == 1) {
            val path: String = (getActivity()!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.absolutePath +
                    File.separator +
                    "my_issues")
            val dir = File(path)
            val allfiles = dir.listFiles()
            if (allfiles == null || allfiles.isEmpty()) {
                hideArchiveSection()
            }
            event.mRemoveIssuesButton = 0 //reset the value
        }
    }

    /**
     * Removing the sticky copy stops it from being delivered again on a later registration.
     * Resetting the count makes the dialog open once per event object, and only when the count is
     * exactly 1.
     */
    fun onEventMainThread(event: IssuePreviewEvent) {
        // Show the preview dialog once for the selected product
        EventBus.getDefault().removeStickyEvent(event)
        if (event.mProduct != null && event.mPreviewCount == 1) {
            IssuePreviewFragment.newInstance(ProductPreviewAdapter.FILTER_SAME_PRODUCT,
                    event.mProduct!!.id,
                    event.mProduct!!.type)
                    .show(childFragmentManager, "preview")
            event.mPreviewCount = 0
        }
    }

    // Edit the empty view message with the search text is empty
    @SuppressWarnings("unused")
    fun onEventMainThread(event: SearchEvent) {
        val emptyView = view
        if (emptyView != null) {
            val emptyViewText = emptyView.findViewById(R.id.empty_view_text) as TextView
            if (event.searchIsOpen) {
                emptyViewText.setText(R.string.issues_search_empty)
            } else {
                emptyViewText.setText(R.string.issues_search_default)
            }
        }
    }

    /**
     * Binds the featured product and then hides the card in three cases: when there is no library,
     * when the library has no featured content, or when the featured type is "subscription" and
     * any subscription product is active. For example, type "subscription" with one active product
     * hides the card. updateFeaturedVisibility runs right after this and can change the result.
     */
    private fun setupFeaturedContent() {
        featuredProduct = WhiteLabelManager.get()!!.featuredProduct
        if (featuredContentView == null || featuredProduct == null) {
            return
        }
        featuredContentView!!.setProduct(featuredProduct!!)
        featuredContentView!!.refresh()
        if (library == null || !library!!.hasFeaturedContent() || library!!.featuredContentType.equals("subscription") && library!!.activeSubscriptionProducts.isNotEmpty()) {
            // hide the featured content if:
            // No advertising must be visible for Subscriber who have a mapped issue or subscription.
            // No banners or featured issue is mapped
            featuredContentView!!.visibility = View.GONE
        } else {
            featuredContentView!!.visibility = View.VISIBLE
        }
    }

    /**
     * Runs after setupBanners and setupFeaturedContent and applies the final visibility rules in
     * order, so later steps override earlier ones.
     */
    private fun updateFeaturedVisibility() {
        if (!bannersConfigured) {
            setupBanners()
        }
        if (featuredContentView != null) {
            val product = WhiteLabelManager.get()!!.featuredProduct
            // The product is rebound and refreshed only when the manager's featured product has
            // changed since the last bind.
            if (featuredContentView!!.getProduct() != product) {
                featuredContentView!!.setProduct(product!!)
                featuredContentView!!.refresh()
            }
            featuredProduct = WhiteLabelManager.get()!!.featuredProduct
            if (featuredProduct != null && featuredContentView != null && library != null) {
                val productMap = library!!.activeSubscriptionProducts
                // If an active subscription covers the featured product, the card is hidden only
                // when the product's type is 1; any other type leaves its visibility unchanged. If
                // no active subscription covers it, the card is shown.
                if (productMap.contains(featuredProduct!!.id)) {
                    // hide the featured content above the feed if:
                    // No Advertising is mapped in a subscription and feeds are switched on and this feature is used by the subscriber
                    if (featuredProduct!!.type == 1) {
                        featuredContentView!!.visibility = View.GONE
                    }
                } else {
                    featuredContentView!!.visibility = View.VISIBLE
                }
            }
        }

        var banners: List<Banner>? = null
        if (library != null) {
            banners = library!!.banners
        }
        if (bannerContainer != null && banners != null && banners!!.isNotEmpty()) {
            bannerContainer!!.visibility = View.VISIBLE
        }
        // Any featured product whose id is not -1 forces both the card and the archive layout
        // visible, whatever the subscription check above decided.
        if ((featuredContentView != null) and (featuredProduct != null)) {
            if (featuredProduct!!.id != -1L) {
                featuredContentView!!.visibility = View.VISIBLE
                archiveButtonsLayout!!.visibility = View.VISIBLE
            }
        }
        // A layout that is INVISIBLE becomes VISIBLE here, while a GONE layout stays GONE.
        if (archiveButtonsLayout != null) {
            if (archiveButtonsLayout!!.visibility != View.GONE)
                archiveButtonsLayout!!.visibility = View.VISIBLE
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return super.onOptionsItemSelected(item)
    }

    /**
     * Posts a purchase event for the product shown on the card at click time. Nothing happens
     * while no featured product is set.
     */
    private val purchaseClickListener = View.OnClickListener {
        if (featuredProduct != null) {
            EventBus.getDefault().post(PurchaseProductEvent(featuredProduct!!))
        }
    }

    /**
     * Rotation pauses while the user touches the banner.
     */
    override fun onTouchStarted() {
        handler.removeCallbacks(bannerRunnable)
    }

    /**
     * Rotation resumes after five intervals, so with a 500 ms interval the next advance comes 2500
     * ms after the touch ends.
     */
    override fun onTouchEnded() {
        handler.postDelayed(bannerRunnable, (bannerChangeInterval * 5).toLong())
    }

    /**
     * Bound to the main looper, so runnables posted from the FileObserver thread or the download
     * listener update views on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Loads the banner images to measure them, then displays them in the pager afterwards
    private inner class BannerSizeTask : AsyncTask<List<Banner>, Void, List<Int>>() {
        // Assigned in the background step and read in onPostExecute, which the task runs
        // afterwards.
        private var banners: List<Banner>? = null
        private var maxBannerHeight: Int = 0
        private var maxBannerWidth: Int = 0
        private val bannerHeights = ArrayList<Int>()
        private val bannerSizes = ArrayList<Int>()

        override fun doInBackground(vararg params: List<Banner>): List<Int> {
            return loadBannerSizes(*params)
        }

        override fun onPostExecute(values: List<Int>?) {
            super.onPostExecute(values)
            if (values != null && values.size > 1) {
                bannerWidth = values[0]
                bannerHeight = values[1]
            }

            val adapter = BannerPagerAdapter(banners!!, bannerWidth, bannerHeight)
            bannerViewPager!!.adapter = adapter
            handler.removeCallbacks(bannerRunnable)
            handler.postDelayed(bannerRunnable, bannerChangeInterval.toLong())
            bannerViewPager!!.visibility = View.VISIBLE
            if (banners!!.size > 1) {
                bannerIndicator!!.visibility = View.VISIBLE
            }
            // Attach the indicator to the pager only when it is shown
            if (bannerIndicator != null && bannerIndicator!!.visibility == View.VISIBLE) {
                bannerIndicator!!.setViewPager(bannerViewPager!!)
            }
        }

        // The height is the tallest decoded image, but the width is taken from the last image that
        // decoded. For example, banners of 800x200 and 600x300 give [600, 300]. A bitmap that
        // fails to decode is skipped. Any malformed URL or IO error ends the loop and keeps the
        // sizes gathered so far.
        private fun loadBannerSizes(vararg params: List<Banner>): List<Int> {
            banners = params[0]
            // Download images and decode them temporarily, just to find what size each one is
            try {
                for (i in 0 until banners!!.size) {
                    val image = banners!![i].image
                    val imageUrl = URL(image)
                    val connection = imageUrl.openConnection()
                    val mInputStream = connection.getInputStream()
                    val bmp = mInputStream.use { BitmapFactory.decodeStream(it) } ?: continue
                    bannerHeights.add(bmp.height)
                    maxBannerWidth = bmp.width
                }
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            // No height is known when no banner image could be loaded
            maxBannerHeight = if (bannerHeights.isEmpty()) 0 else Collections.max(bannerHeights)
            // The result is empty unless both a width and a height were found, and onPostExecute
            // treats an empty result as no measurement.
            if (maxBannerWidth > 0 && maxBannerHeight > 0) {
                // Index 0 holds the width and index 1 the height, matching how onPostExecute reads
                // them.
                bannerSizes.add(0, maxBannerWidth)
                bannerSizes.add(1, maxBannerHeight)
            }

            return bannerSizes
        }
    }

    /**
     * Pauses image loading during flings but not during normal scrolling. The host's
     * pull-to-refresh is enabled only while the list sits at its very top. This requires the host
     * to be an AlvaVexActivity.
     */
    inner class LibraryScrollListener : PauseOnScrollListener(ImageLoader.getInstance(), false, true) {

        override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
            super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount)
            if (0 == firstVisibleItem) {
                //This will be null if the list is empty or no library content downloaded
                var childAt: View? = listView!!.getChildAt(0);
                listView!!.headerViewsCount
                // A missing first child counts as offset 0, so an empty list still allows refresh.
                if ((childAt?.top ?: 0) == 0) {
                    (activity as AlvaVexActivity).setRefreshEnabled(true)
                } else {
                    (activity as AlvaVexActivity).setRefreshEnabled(false)
                }
            } else {
                (activity as AlvaVexActivity).setRefreshEnabled(false)
            }
        }

        override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
            super.onScrollStateChanged(view, scrollState)
        }
    }

    companion object {

        private val TAG = "LibraryViewFragment"

        /**
         * Lower bound in milliseconds for the resource-defined rotation interval.
         */
        private val MIN_BANNER_INTERVAL = 500

        /**
         * The keys used by onSaveInstanceState and onCreate to store and restore the banner size
         * and the current pager page.
         */
        private const val BANNER_HEIGHT_KEY = "BannerHeight"

        private const val BANNER_HEIGHT_WIDTH = "BannerWidth"

        private const val BANNER_CURRENT_ITEM_KEY = "BannerPagerCurrentItem"
    }
}

/*
 * Shows a grid of issues under a header that holds a rotating banner pager, a featured-product
 * panel and an archive button, and keeps each part's visibility in step with the library,
 * downloads and search state. The library comes from FulfillmentService; setUpBanners reads it,
 * and the adapter observer calls setUpBanners again when data changes. Banner sizes are measured
 * once off the main thread by BannerSizeTask, saved in the instance state and reused after
 * recreation. A bound download service and a file observer on the downloaded issues folder show or
 * hide the archive button as issues finish or are deleted. Every view change is posted to the
 * main-looper handler.
 */
package com.alvavex.svenbenny.whitelabelapplication.archive

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.database.DataSetObserver
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.os.FileObserver
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.TextView

import com.adi.communication.R
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent
import com.alvavex.svenbenny.applib.scheduling.ConnectivityHelper
import com.alvavex.svenbenny.mibkit.events.ShowArchiveEvent
import com.alvavex.svenbenny.mibkit.services.download.DownloadBinder
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService
import com.alvavex.svenbenny.mibkit.utils.Logger
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.pojos.Banner
import com.alvavex.svenbenny.serviceplus.pojos.Library
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelManager
import com.alvavex.svenbenny.whitelabelapplication.adapters.BannerPagerAdapter
import com.alvavex.svenbenny.whitelabelapplication.adapters.SortModeAdapter
import com.alvavex.svenbenny.whitelabelapplication.events.PurchaseProductEvent
import com.alvavex.svenbenny.whitelabelapplication.events.SearchEvent
import com.alvavex.svenbenny.whitelabelapplication.issuepreview.ContainerFragment
import com.alvavex.svenbenny.whitelabelapplication.views.BannerViewPager
import com.alvavex.svenbenny.whitelabelapplication.views.FeaturedContentView
import com.viewpagerindicator.CirclePageIndicator
import de.greenrobot.event.EventBus

import java.io.File
import java.io.FileFilter
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.util.ArrayList
import java.util.Collections
import java.util.NoSuchElementException

/**
 * Fragment listing issues, with a header holding rotating banners and featured content.
 */
@SuppressLint("ValidFragment")
internal class IssueListFragment() : TitledGridFragment(), BannerViewPager.BannerTouchListener {

    /**
     * Stores the title on the fragment, which lets the list show it as a tab or page title.
     */
    constructor(title: String) : this() {
        this.title = title
    }

    private var  headerView: View? = null
    private var featuredContentView: FeaturedContentView? = null
    private var archiveButtonsLayout: View? = null
    private var product: ProductInfo? = null
    private var expireDateView: TextView? = null
    private var archiveButton: View? = null
    /**
     * Pager page restored from saved state; 0 means the pager's default first page is kept.
     */
    private var bannerPagerItem = 0
    private var bannerViewPager: BannerViewPager? = null
    private var pageIndicator: CirclePageIndicator? = null
    /**
     * Bound to the main looper, so anything posted from download, file observer or background
     * callbacks runs on the UI thread.
     */
    var handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Milliseconds between banner changes. It starts from a resource value of at least
     * MIN_INTERVAL, and a positive library display time replaces it.
     */
    private var bannerInterval = 0
    /**
     * downloadService and serviceConnected are valid only between onServiceConnected and
     * onServiceDisconnected, and onStop checks serviceConnected before it detaches the listener.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            downloadService = service as DownloadBinder
            downloadService!!.addListener(downloadListener)
            serviceConnected = true
        }

        override fun onServiceDisconnected(name: ComponentName) {
            downloadService = null
            serviceConnected = false
        }
    }
    private val downloadListener = object : MIBDownloadService.NoOpDownloadListener() {
        // Download callbacks may arrive off the main thread, so the view change is posted. The
        // null checks cover completions that arrive before onCreateView has found the archive
        // views.
        public override fun onComplete(issueUrl: String) {
            handler.post(Runnable {
                if (archiveButtonsLayout == null) {
                    return@Runnable
                }
                if (archiveButton == null) {
                    return@Runnable
                }
                archiveButtonsLayout!!.setVisibility(VISIBLE)
                archiveButton!!.setVisibility(VISIBLE)
            })
        }
    }
    /**
     * Non-null only while the service is connected.
     */
    private var downloadService: DownloadBinder? = null
    private var serviceConnected = false
    /**
     * Set once setUpBanners has found a library, which changes how adapterObserver decides to
     * rebuild banners.
     */
    private var hasLibrary = false
    /**
     * Zero until banner images have been measured or restored; setUpBanners treats height 0 as
     * "sizes unknown".
     */
    private var bannerHeight = 0
    private var bannerWidth = 0
    // Advances the banner pager, wrapping around to the first page, and reschedules itself.
    internal val bannerRotator: Runnable = object : Runnable {
        override fun run() {
            // Example with three banners: page 2 wraps to 0 and page 1 moves to 2.
            var currentPage = bannerViewPager!!.getCurrentItem()
            val adapter = bannerViewPager!!.adapter!!
            if (currentPage >= adapter.count - 1)
                currentPage = 0
            else
                currentPage++
            bannerViewPager!!.setCurrentItem(currentPage)
            handler.postDelayed(this, bannerInterval.toLong())
        }
    }
    private var bannerFrame: View? = null
    private var issuesObserver: FileObserver? = null
    private var connectionPendingFrame: View? = null
    private var library: Library? = null
    /**
     * Posts the product current at click time, so it picks up later changes made by
     * updateFeaturedContent.
     */
    private val purchaseClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            if (product != null) {
                EventBus.getDefault().post(PurchaseProductEvent(product!!))
            }
        }
    }
    private val adapterObserver = object : DataSetObserver() {
        override fun onChanged() {
            super.onChanged()
            if (connectionPendingFrame != null) {
                // The pending-connection frame stays until the adapter has at least one item.
                if (!adapter!!.isEmpty()) {
                    connectionPendingFrame!!.setVisibility(GONE)
                }
            }
            // With a library, banners are rebuilt only when AlvaVexActivity reports an update.
            // Without one, every data change retries setUpBanners, which picks up a library that
            // arrives later.
            if (hasLibrary) {
                if (AlvaVexActivity.isLibraryUpdated()) {
                    refreshBanners()
                }
            } else {
                refreshBanners()
            }
            if (featuredContentView != null) {
                val product = WhiteLabelManager.get()!!.featuredProduct
                // An identity check, so the panel only reloads when WhiteLabelManager returns a
                // different product object.
                if (featuredContentView!!.product !== product) {
                    featuredContentView!!.product = product
                    featuredContentView!!.refresh()
                }
                updateFeaturedContent()
            }
            setContentVisibility(VISIBLE)
        }
    }

    override fun onTouchStarted() {
        // Stops rotation while the user drags the banner pager.
        handler.removeCallbacks(bannerRotator)
    }

    override fun onTouchEnded() {
        // Rotation resumes after five intervals, so with 3000 ms it waits 15000 ms before the next
        // automatic change.
        handler.postDelayed(bannerRotator, (bannerInterval * 5).toLong())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            // Restoring the measured sizes makes setUpBanners build the adapter at once and skip a
            // new BannerSizeTask.
            bannerHeight = savedInstanceState.getInt(BANNER_HEIGHT_KEY)
            bannerWidth = savedInstanceState.getInt(BANNER_WIDTH_KEY)
            bannerPagerItem = savedInstanceState.getInt(BANNER_PAGER_POSITION_KEY)
        }
        val res = resources
        bannerInterval = res.getInteger(R.integer.banner_change_interval)
        if (bannerInterval < MIN_INTERVAL) {
            bannerInterval = MIN_INTERVAL
        }
        adapter!!.registerDataSetObserver(adapterObserver)
        // Watches the downloads my_issues folder for DELETE events only. FileObserver delivers
        // events on its own thread, so the UI update below is posted to the handler.
        issuesObserver = object : FileObserver(activity!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + "my_issues" + File.separator, FileObserver.DELETE) {
            override fun onEvent(event: Int, path: String?) {
                if (event and FileObserver.DELETE == FileObserver.DELETE) {
                    val issuesDir = FulfillmentService.instance!!.issuesDir
                    if (issuesDir == null) {
                        return
                    }
                    // listFiles returns null when the folder is missing or unreadable, and then
                    // nothing changes. The archive is hidden only when the folder exists and is
                    // empty.
                    val files = File(issuesDir).listFiles()
                    if (files == null) {
                        return
                    } else if (files.size == 0) {
                        handler.post(Runnable { updateArchiveVisibility() })
                    }
                }
            }

        }
    }

    public override fun onStart() {
        super.onStart()
        val binderIntent = Intent(activity, MIBDownloadService::class.java)
        // Flags 0 do not create the service, so the connection and the listener exist only while
        // MIBDownloadService is already running.
        activity!!.bindService(binderIntent, serviceConnection, 0)

    }

    public override fun onStop() {
        super.onStop()
        if (serviceConnected) {
            // The listener is removed before unbinding so the service no longer calls back into a
            // stopped fragment.
            downloadService!!.removeListener(downloadListener)
        }
        activity!!.unbindService(serviceConnection)
    }

    override fun createHeaderView(inflater: LayoutInflater): View? {
        // Inflated once and kept across view recreations, so header state survives while the
        // fragment instance lives.
        if (headerView == null) {
            headerView = inflater.inflate(R.layout.issues_list_header, null, false)
        }
        return headerView
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = super.onCreateView(inflater, container, savedInstanceState)
        // The header lookups need headerView to be non-null, and createHeaderView is what sets it.
        connectionPendingFrame = headerView!!.findViewById(R.id.issue_connection_pending_frame)
        bannerFrame = headerView!!.findViewById(R.id.bannerFrame)
        if (library != null && connectionPendingFrame != null) {
            connectionPendingFrame!!.setVisibility(GONE)
        }
        product = WhiteLabelManager.get()!!.featuredProduct
        featuredContentView = headerView!!.findViewById(R.id.featured_content_view) as? FeaturedContentView
        featuredContentView?.setOnClickListener(purchaseClickListener)
        if (featuredContentView != null && product != null) {
            featuredContentView!!.product = product
            featuredContentView!!.refresh()
            if (library != null && library!!.hasFeaturedContent()) {
                var isVisible: Boolean
                // A subscription offer shows only when the library lists no active subscription
                // products. Any other featured type always shows, and a missing library or no
                // featured content hides the panel.
                if (library!!.featuredContentType == "subscription") {
                    isVisible = library!!.activeSubscriptionProducts.isEmpty()
                } else {
                    isVisible = true
                }
                if (isVisible) {
                    featuredContentView!!.visibility = VISIBLE
                } else {
                    featuredContentView!!.visibility = GONE
                }
            } else {
                featuredContentView!!.visibility = GONE
            }
        }
        archiveButtonsLayout = headerView!!.findViewById(R.id.archiveButtonsLayout)
        expireDateView = headerView!!.findViewById(R.id.featured_content_expire_date) as TextView
        archiveButton = headerView!!.findViewById(R.id.featured_content_archive_button)
        archiveButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                EventBus.getDefault().post(SwitchFragmentEvent(resources.getString(R.string.archive_title)))
            }
        })
        // Only issues that MIBDownloadService reports complete count, so partial downloads do not
        // reveal the archive button.
        val ifs = File(activity!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + "my_issues" + File.separator).listFiles(issue_file_filter)
        if (ifs != null && ifs.size > 0) {
            archiveButtonsLayout!!.setVisibility(VISIBLE)
            archiveButton!!.setVisibility(VISIBLE)
        } else {
            updateArchiveVisibility()
        }
        setUpBanners()
        // A null parent gives null here. Content starts hidden while the container's search is
        // expanded.
        val fragment = parentFragment as ContainerFragment?
        if (fragment != null && fragment.isSearchExpanded) {
            setContentVisibility(GONE)
        }
        return v

    }

    override fun onResume() {
        super.onResume()
        // Watching runs only between onResume and onPause, so deletions made while the fragment is
        // paused are not reported.
        issuesObserver!!.startWatching()
    }

    override fun onPause() {
        super.onPause()
        issuesObserver!!.stopWatching()
    }

    override fun onDestroy() {
        // Detaching the observer and removing the rotator stops callbacks into this fragment after
        // it is destroyed.
        adapter!!.unregisterDataSetObserver(adapterObserver)
        handler.removeCallbacks(bannerRotator)
        super.onDestroy()
    }

    /**
     * Always hides the archive button. The surrounding layout is hidden only when neither the
     * featured panel nor the expiry date is showing in it.
     */
    private fun updateArchiveVisibility() {
        if (featuredContentView != null) {
            if (featuredContentView!!.getVisibility() != VISIBLE && expireDateView!!.getVisibility() == GONE) {
                archiveButtonsLayout!!.setVisibility(GONE)
            }
        }
        archiveButton!!.setVisibility(GONE)
    }

    private object issue_file_filter : FileFilter {
        override fun accept(f: File): Boolean {
            // Accepts a file only when the download service reports the issue at that path as
            // complete.
            return MIBDownloadService.isIssueComplete(f.getAbsolutePath())
        }
    }

    /**
     * Can run many times from onCreateView and adapterObserver; each run reloads the library and
     * rebuilds the pager from it. It exits early without a header or pager view.
     */
    private fun setUpBanners() {
        if (headerView == null) {
            return
        }
        bannerViewPager = headerView!!.findViewById(R.id.bannerView) as? BannerViewPager
        pageIndicator = headerView!!.findViewById(R.id.bannerPagerIndicator) as? CirclePageIndicator
        if (bannerViewPager == null) {
            return
        }
        val fulfillmentService = FulfillmentService.instance
        if (fulfillmentService != null) {
            library = fulfillmentService.library
        }
        bannerViewPager!!.setListener(this)
        if (library != null) {
            hasLibrary = true
            val bannerDisplayTime = library!!.banner_display_time
            if (bannerDisplayTime > 0) {
                bannerInterval = bannerDisplayTime
            }
            val banners = library!!.banners
            // The header is shown if there are banners or featured content, even when the pager
            // itself is then hidden.
            if (banners != null && !banners.isEmpty() || library!!.hasFeaturedContent()) {
                headerView!!.setVisibility(VISIBLE)
            }
            if (banners == null || banners.isEmpty()) {
                bannerViewPager!!.setVisibility(GONE)
                pageIndicator!!.setVisibility(GONE)
                return
            }
            // With unknown sizes and a connection, measuring runs in the background and
            // onPostExecute finishes the setup. Offline, the pager is left as it is until a later
            // call.
            if (bannerHeight == 0) {
                if (ConnectivityHelper.isConnected(context!!)) {
                    BannerSizeTask().execute(banners)
                    return
                }
            } else {
                val adapter = BannerPagerAdapter(banners, bannerWidth, bannerHeight)
                bannerViewPager!!.setAdapter(adapter)
                if (bannerPagerItem != 0) {
                    bannerViewPager!!.setCurrentItem(bannerPagerItem)
                }
                // Removing first keeps a single rotator chain, because this method can run
                // repeatedly.
                handler.removeCallbacks(bannerRotator)
                handler.postDelayed(bannerRotator, bannerInterval.toLong())
                bannerViewPager!!.setVisibility(VISIBLE)
                // The indicator is shown only for more than one banner, and then bound to the
                // pager.
                if (banners.size > 1) {
                    pageIndicator!!.setVisibility(VISIBLE)
                }
                if (pageIndicator != null && pageIndicator!!.getVisibility() == VISIBLE) {
                    pageIndicator!!.setViewPager(bannerViewPager)
                }
            }
        }
    }

    /**
     * Downloads the banner images off the main thread to find one size for all pages, then builds
     * the pager in onPostExecute on the UI thread.
     */
    private inner class BannerSizeTask : AsyncTask<List<Banner>, Void, List<Int>>() {
        /**
         * Assigned in loadBannerSizes and read in onPostExecute, which AsyncTask runs after
         * doInBackground returns.
         */
        private lateinit var banners: List<Banner>
        private var maxBannerHeight: Int = 0
        private var lastBannerWidth: Int = 0
        private val bannerHeights = ArrayList<Int>()
        private val bannerSizes = ArrayList<Int>()

        override fun doInBackground(vararg params: List<Banner>): List<Int> {
            return loadBannerSizes(*params)
        }

        override fun onPostExecute(bannerSizes: List<Int>?) {
            super.onPostExecute(bannerSizes)
            // The result holds [width, height] only when measuring succeeded. Otherwise the
            // previous sizes are kept, which are 0 on a first run.
            if (bannerSizes != null && bannerSizes.size > 1) {
                bannerWidth = bannerSizes[0]
                bannerHeight = bannerSizes[1]
            }
            val adapter = BannerPagerAdapter(banners, bannerWidth, bannerHeight)
            bannerViewPager!!.setAdapter(adapter)
            handler.removeCallbacks(bannerRotator)
            handler.postDelayed(bannerRotator, bannerInterval.toLong())
            bannerViewPager!!.setVisibility(VISIBLE)
            if (banners.size > 1) {
                pageIndicator!!.setVisibility(VISIBLE)
            }
            if (pageIndicator != null && pageIndicator!!.getVisibility() == VISIBLE) {
                pageIndicator!!.setViewPager(bannerViewPager)
            }
        }

        private fun loadBannerSizes(vararg params: List<Banner>): List<Int> {
            // Only the first list passed to execute is used.
            banners = params[0]
            try {
                for (i in 0 until banners.size) {
                    val url = URL(banners[i].image)
                    // Images that fail to decode are skipped. Example: images of 640x200 and
                    // 640x320 give the result [640, 320], using the last decoded width and the
                    // tallest height.
                    val bmp = url.openConnection().getInputStream().use { BitmapFactory.decodeStream(it) } ?: continue
                    bannerHeights.add(bmp.height)
                    lastBannerWidth = bmp.width
                }
                // If no image decoded, the list is empty and Collections.max throws
                // NoSuchElementException; the handler below then returns an empty result.
                maxBannerHeight = Collections.max(bannerHeights)
                if (lastBannerWidth > 0 && maxBannerHeight > 0) {
                    bannerSizes.add(0, lastBannerWidth)
                    bannerSizes.add(1, maxBannerHeight)
                }
            } catch (e: MalformedURLException) {
                Logger.error(TAG, e.message)
            } catch (e: IOException) {
                Logger.error(TAG, e.message)
            } catch (e: NoSuchElementException) {
                Logger.error(TAG, e.message)
            }

            return bannerSizes
        }
    }

    /**
     * Delegates to setUpBanners, which re-reads the library and resets the pager.
     */
    private fun refreshBanners() {
        setUpBanners()
    }

    private fun updateFeaturedContent() {
        var fulfillmentService = FulfillmentService.instance
        // Loads the library only if it is not set yet. When FulfillmentService itself is null the
        // method goes on, and the library check below skips the update.
        if (library == null) {
            if (fulfillmentService != null) {
                library = fulfillmentService.library
                if (library == null) {
                    return
                }
            }
        }
        product = WhiteLabelManager.get()!!.featuredProduct
        if (product != null && featuredContentView != null && library != null) {
            val activeSubscriptionProducts = library!!.activeSubscriptionProducts
            // A subscribed product hides the panel only when its type is 1; other subscribed types
            // leave it as it is. A product not subscribed to is always shown.
            if (activeSubscriptionProducts.contains(product!!.id)) {
                if (product!!.type == 1) {
                    featuredContentView!!.visibility = GONE
                }
            } else {
                featuredContentView!!.visibility = VISIBLE
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saving sizes lets a recreated fragment skip image measuring in setUpBanners.
        outState.putInt(BANNER_HEIGHT_KEY, bannerHeight)
        outState.putInt(BANNER_WIDTH_KEY, bannerWidth)
        // The position is saved only when a pager view was found; otherwise onCreate restores 0.
        if (bannerViewPager != null) {
            outState.putInt(BANNER_PAGER_POSITION_KEY, bannerViewPager!!.getCurrentItem())
        }
    }

    fun setContentVisibility(visibility: Int) {
        val banners = if (library == null) null else library!!.banners
        // The banner frame is changed only when the library has banners, so an empty banner area
        // never becomes visible.
        if (bannerFrame != null && banners != null && !banners.isEmpty()) {
            bannerFrame!!.setVisibility(visibility)
        }
        if (featuredContentView != null) {
            if (visibility == VISIBLE) {
                if (product != null && product!!.id != -1L) { // Visible only when there is a valid product
                    featuredContentView!!.setVisibility(visibility)
                    archiveButtonsLayout!!.setVisibility(visibility)
                }
            } else {
                // Hiding is unconditional, while showing above also needs a valid product.
                featuredContentView!!.setVisibility(visibility)
            }
        }
        // Here a GONE layout comes back only when its archive button or expiry date still shows,
        // so showing content never brings back an archive area that updateArchiveVisibility hid.
        if (archiveButtonsLayout != null) {
            if (archiveButtonsLayout!!.getVisibility() != GONE || archiveButton!!.getVisibility() == VISIBLE || expireDateView!!.getVisibility() != GONE) {
                archiveButtonsLayout!!.setVisibility(visibility)
            }
        }
    }

    override fun onEventMainThread(event: SearchEvent) {
        super.onEventMainThread(event)
        // Header content is hidden while search is open and shown again when it closes.
        setContentVisibility(if (event.searchIsOpen) GONE else VISIBLE)
    }

    fun onEventMainThread(event: ShowArchiveEvent) {
        // The archive is revealed only when the event's showButton value is 1 and the archive
        // views exist.
        if (archiveButtonsLayout != null && archiveButton != null && event.showButton() == 1) {
            archiveButtonsLayout!!.setVisibility(VISIBLE)
            archiveButton!!.setVisibility(VISIBLE)
        }
    }

    /**
     * Pull-to-refresh is enabled only while the grid is scrolled to the top.
     */
    override fun setScrolledToTop(scrolledToTop: Boolean) {
        (activity as AlvaVexActivity).setRefreshEnabled(scrolledToTop)
    }

    /**
     * Chooses which SortModeAdapter mode this grid uses.
     */
    override fun getFilter(): Int = SortModeAdapter.mode_fifth

    companion object {
        private val TAG = "AllIssueFragment"

        /**
         * Lower bound in milliseconds for the resource banner interval. A positive library display
         * time replaces the interval without this bound.
         */
        private val MIN_INTERVAL = 500

        /**
         * Bundle keys shared by onSaveInstanceState and onCreate.
         */
        private val BANNER_PAGER_POSITION_KEY = "BannerPagerCurrentItem"
        private val BANNER_WIDTH_KEY = "BannerWidth"
        private val BANNER_HEIGHT_KEY = "BannerHeight"
    }
}

/*
 * Shows a pager of issue lists, one page per category entry, and sets up the options menu for this
 * screen. onCreate builds the pager adapter and restores its saved state and page. onCreateView
 * inflates the layout and, based on a boolean resource, uses either swipe paging with a tab strip
 * or a category-picker dialog. It then subscribes to the fulfillment service's categories, which
 * fill both the adapter and the picker's name list and move the pager to a remembered page. Search
 * text drives WhiteLabelManager product filtering and is kept in companion fields that outlive
 * each instance. Sticky IssuePreviewEvents open an IssuePreviewFragment whose filter depends on
 * the kind of page showing, and logout deletes downloaded products before showing the login
 * dialog.
 */
package com.alvavex.svenbenny.whitelabelapplication.issuepreview

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.support.v4.app.DialogFragment
import android.support.v4.content.ContextCompat
import android.support.v4.view.PagerTabStrip
import android.support.v4.view.ViewPager
import android.support.v7.widget.SearchView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import com.adi.communication.R
import com.admarvel.android.ads.AdMarvelUtils
import com.admarvel.android.ads.AdMarvelView
import com.admarvel.android.ads.AdSize
import com.alvavex.fulfillmentkit.model.Categories
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.fragment.BaseFragment
import com.alvavex.svenbenny.applib.fragment.IssueFragment as ContentFragment
import com.alvavex.svenbenny.applib.scheduling.ConnectivityHelper
import com.alvavex.svenbenny.applib.scheduling.ObservableTransformers
import com.alvavex.svenbenny.mibkit.events.AudioPlaylistEvent
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.mibkit.utils.Logger
import com.alvavex.svenbenny.mibkit.utils.MibUtils
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.LoginWebDialog
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelManager
import com.alvavex.svenbenny.whitelabelapplication.adapters.CategoryPagerAdapter
import com.alvavex.svenbenny.whitelabelapplication.adapters.ProductPreviewAdapter
import com.alvavex.svenbenny.whitelabelapplication.events.IssuePreviewEvent
import com.alvavex.svenbenny.whitelabelapplication.events.SearchEvent
import com.alvavex.svenbenny.whitelabelapplication.issuemigration.IssueMigrator
import com.alvavex.svenbenny.whitelabelapplication.archive.CategoryFragment
import com.alvavex.svenbenny.whitelabelapplication.archive.IssueListFragment
import com.alvavex.svenbenny.whitelabelapplication.archive.ShelfFragment
import com.alvavex.svenbenny.whitelabelapplication.views.IssueViewPager
import de.greenrobot.event.EventBus
import rx.Subscription
import rx.functions.Action1

/**
 * This handles showing Issues, Categories, and Shelf preview fragments
 */

class ContainerFragment : BaseFragment() {

    /**
     * Created in onCreate, before any view exists, so its restored state is already in place when
     * onCreateView attaches it to issuePager.
     */
    private lateinit var pagerAdapter: CategoryPagerAdapter
    private lateinit var issuePager: IssueViewPager
    private lateinit var categoryTypeText: TextView
    private lateinit var categoriesButton: Button
    /**
     * Rebuilt by setCategories: three fixed entries first, then each category name. The picker
     * dialog uses a row's position directly as the pager page, so this order has to line up with
     * the adapter's pages.
     */
    private lateinit var categoryNames: ArrayList<String>

    /**
     * Last Categories received from the subscription; stays null until the first emission.
     */
    private var categories: Categories? = null
    private lateinit var loginPreferences: LoginPreferences
    private var searchMenuItem: MenuItem? = null
    private var logoutMenuItem: MenuItem? = null
    private var searchView: SearchView? = null
    private lateinit var adMarvelLayout: RelativeLayout

    private var admarvelEnabled: Boolean = false
    private var logoutEnabled: Boolean = false
    /**
     * Compared with 1 in onPrepareOptionsMenu; any other value hides the logout item even when
     * logoutEnabled is true.
     */
    private var logoutType: Int = 0
    private var adMarvelView: AdMarvelView? = null
    private var adParams: MutableMap<String, Any?>? = null
    private var categoriesEnabled: Boolean = false
    /**
     * Held so onDestroyView can unsubscribe and the callback no longer touches this fragment's
     * views once they are gone.
     */
    private var categoriesSubscription: Subscription? = null
    /**
     * This fragment's current pager position (which category item is showing), restored from the saved state.
     */
    private var savedPagerPosition: Int = 0

    /**
     * Keeps "1.0" when the package lookup fails; sent as APP_VERSION with each ad request.
     */
    private var appVersion = "1.0"

    /**
     * Reads false until onPrepareOptionsMenu has stored the search item.
     */
    val isSearchExpanded: Boolean
        get() = if (searchMenuItem != null) {
            searchMenuItem!!.isActionViewExpanded
        }else false

    /**
     * Both submit and each text change re-filter the products, so results follow typing; submit
     * also drops focus from the field.
     */
    private val queryListener = object : SearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(query: String): Boolean {
            WhiteLabelManager.get()!!.filterProducts(query)
            searchView?.clearFocus()
            return true
        }

        override fun onQueryTextChange(newText: String): Boolean {
            WhiteLabelManager.get()!!.filterProducts(newText)
            return true
        }
    }
    /**
     * Expand and collapse are announced with SearchEvent. Collapsing also clears the filter with
     * an empty query and forgets searchQuery, so the next menu preparation does not reopen search.
     */
    private val expandListener = object : MenuItem.OnActionExpandListener {
        override fun onMenuItemActionExpand(item: MenuItem): Boolean {
            EventBus.getDefault().post(SearchEvent(true))
            return true
        }

        override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
            EventBus.getDefault().post(SearchEvent(false))
            WhiteLabelManager.get()!!.filterProducts("")
            searchQuery = null
            return true
        }
    }

    /**
     * Runs each time the menu is prepared. Search is shown only when the brand flag is set and the
     * device is connected; otherwise it is hidden and disabled.
     */
    override fun onPrepareOptionsMenu(menu: Menu?) {
        super.onPrepareOptionsMenu(menu)
        searchMenuItem = menu!!.findItem(R.id.search)
        logoutMenuItem = menu.findItem(R.id.logout_user)
        // Items hidden on this screen
        val searchActionItem = menu.findItem(R.id.searchActionItem)
        val tocActionItem = menu.findItem(R.id.tocActionItem)
        val playlistActionItem = menu.findItem(R.id.playlistActionItem)
        val shareActionItem = menu.findItem(R.id.shareActionItem)
        val bookmarksActionItem = menu.findItem(R.id.bookmarksActionItem)
        val logoutActionItem = menu.findItem(R.id.logoutActionItem)
        val refresh = menu.findItem(R.id.refresh)

        // Setup search item:
        if (searchMenuItem != null) {
            if (resources.getBoolean(R.bool.brand_search_enabled)) {
                if (ConnectivityHelper.isConnected(activity!!)) {
                    searchView = searchMenuItem!!.actionView as SearchView
                    if (searchView != null) {
                        searchMenuItem!!.setOnActionExpandListener(expandListener)
                        searchView!!.setOnQueryTextListener(queryListener)
                        searchView!!.queryHint = resources.getText(R.string.issues_search_hint)
                        // Search for previously filtered products
                        if (searchQuery != null && !searchQuery!!.isEmpty()) {
                            searchMenuItem!!.expandActionView()
                            searchView!!.setQuery(searchQuery, true)
                            searchView!!.clearFocus()
                        }
                    }
                    searchMenuItem!!.isVisible = true
                    searchMenuItem!!.isEnabled = true
                }
                else {
                    searchMenuItem!!.isVisible = false
                    searchMenuItem!!.isEnabled = false
                }
            }
            else {
                searchMenuItem!!.isVisible = false
                searchMenuItem!!.isEnabled = false
            }
        }
        //Setup logout item:
        if (logoutMenuItem != null) {
            // Both conditions must hold; for example, logoutEnabled true with logoutType 2 keeps
            // the item hidden.
            logoutMenuItem!!.isVisible = logoutEnabled && logoutType == 1
        }
        // These items are hidden on this screen no matter what else the menu prepares.
        searchActionItem?.isVisible = false
        shareActionItem?.isVisible = false
        tocActionItem?.isVisible = false
        playlistActionItem?.isVisible = false
        bookmarksActionItem?.isVisible = false
        logoutActionItem?.isVisible = false
        refresh?.isVisible = false
    }


    /**
     * Logout is consumed (returns true) even when the initial-page flag is off, in which case
     * nothing else happens.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            R.id.logout_user -> {
                if (resources.getBoolean(R.bool.app_enable_initial_page)) {
                    // Delete all downloaded issues
                    val downloadedItems = ArrayList(WhiteLabelManager.get()!!.loadDownloadedProducts().orEmpty())
                    if (downloadedItems.size > 0) {
                        deleteProducts(downloadedItems)
                    }
                    loginPreferences.clearSessionTokenKey()
                    loginPreferences.clearSessionToken()
                    LoginWebDialog.getInstance()!!.show(activity!!)
                }
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * setHasOptionsMenu makes the menu callbacks above run for this fragment. The saved page is
     * read here so onCreateView can show the matching category title.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        pagerAdapter = CategoryPagerAdapter(activity!!, childFragmentManager)
        if (savedInstanceState != null && savedInstanceState.containsKey(ADAPTER_STATE_KEY)) {
            pagerAdapter.restoreState(savedInstanceState.getParcelable<Parcelable>(ADAPTER_STATE_KEY), null)
        }
        categoriesEnabled = resources.getBoolean(R.bool.enable_category_section)
        // With no saved bundle, or no stored position, the page is 0.
        savedPagerPosition = savedInstanceState?.getInt(PAGER_POSITION_KEY, 0) ?: 0
    }

    /**
     * Saves the adapter state, the current page and the query. It also copies the query into the
     * companion field, so it outlives this instance.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(ADAPTER_STATE_KEY, pagerAdapter.saveState())
        outState.putInt(PAGER_POSITION_KEY, issuePager.currentItem)
        if (searchView != null) {
            searchQuery = searchView!!.query.toString()
            if (searchQuery != null) {
                outState.putString(SEARCH_STRING_STATE_KEY, searchQuery)
            }
        }
    }

    /**
     * prefs and prefsEditor are assigned to companion fields here; deleteProducts depends on this
     * having run first.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        showTitle(R.string.issues_title)
        loginPreferences = LoginPreferences(activity!!.applicationContext)
        prefs = activity!!.getSharedPreferences(SEARCH_FILE, Context.MODE_PRIVATE)
        prefsEditor = prefs!!.edit()

        if (savedInstanceState != null) {

            // A saved bundle overrides the companion query; if the key is missing, getString
            // yields null and clears it.
            searchQuery = savedInstanceState.getString(SEARCH_STRING_STATE_KEY)
        }

        val v = inflater.inflate(R.layout.issues_view, container, false)

        issuePager = v.findViewById(R.id.viewPager)
        adMarvelLayout = v.findViewById(R.id.ad_marvel_banner_layout)
        // Starts invisible and becomes visible only when a banner site id is available below.
        adMarvelLayout.visibility = View.INVISIBLE
        admarvelEnabled = resources.getBoolean(R.bool.admarvel_enabled)

        issuePager.setAdapter(pagerAdapter)

        val tabStrip = v.findViewById<PagerTabStrip>(R.id.tab_strip)
        tabStrip.setTabIndicatorColorResource(R.color.brand_color)

        val customTitle = v.findViewById<RelativeLayout>(R.id.custom_title)
        categoriesButton = v.findViewById(R.id.categories_txt)
        categoryTypeText = v.findViewById(R.id.category_type_txt)

        // Without categories, the pager swipes between pages with a tab strip. With categories,
        // swiping is off, the top margin is zeroed, and pages are chosen from the picker dialog
        // shown in the custom title.
        if (!categoriesEnabled) {
            issuePager.setPagingEnabled(true)
            tabStrip.visibility = View.VISIBLE
            customTitle.visibility = View.GONE
        } else {
            val viewParams = issuePager.layoutParams as ViewGroup.MarginLayoutParams
            viewParams.topMargin = 0

            issuePager.setPagingEnabled(false)
            tabStrip.visibility = View.GONE
            customTitle.visibility = View.VISIBLE
            // setCategories(null) fills the three fixed names, so the picker has rows before the
            // categories arrive.
            setCategoryTitle(pagerAdapter.getPageTitle(savedPagerPosition))
            setCategories(null)
            // The dialog is rebuilt on each click from the current categoryNames, so names added
            // by a later emission appear next time it opens.
            categoriesButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    val dialog = AlertDialog.Builder(activity, R.style.DialogSlideAnim).create()
                    val inflater = LayoutInflater.from(activity)
                    val v = inflater.inflate(R.layout.dialog_categories, null)
                    dialog.setView(v)
                    dialog.setTitle(null)
                    dialog.setMessage(null)
                    val listView = v.findViewById<ListView>(R.id.dialog_list_category)
                    val cancelBtn = v.findViewById<TextView>(R.id.dialog_button_cancel)
                    cancelBtn.setTextColor(ContextCompat.getColor(activity!!, R.color.brand_text_color))
                    cancelBtn.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            dialog.dismiss()
                        }
                    })
                    val adapter = ArrayAdapter<String>(activity, R.layout.custom_simple_list_item_1, categoryNames)
                    listView.adapter = adapter
                    val dividerColor = ContextCompat.getColor(activity!!, R.color.brand_text_color)
                    listView.setDivider(ColorDrawable(dividerColor))
                    listView.dividerHeight = 1
                    listView.onItemClickListener = object : AdapterView.OnItemClickListener {
                        override fun onItemClick(parent: AdapterView<*>?, itemView: View?, position: Int, id: Long) {
                            // Jumps without animation to the page with the same index as the
                            // chosen row, then updates the title to match.
                            issuePager.setCurrentItem(position, false)
                            setCategoryTitle(pagerAdapter.getPageTitle(position))
                            dialog.dismiss()
                        }
                    }
                    // Anchored to the bottom with a transparent window background.
                    dialog.window.setGravity(Gravity.BOTTOM)
                    dialog.window.setBackgroundDrawableResource(android.R.color.transparent)
                    dialog.setCancelable(true)
                    dialog.show()

                }
            })
        }

        // If the service instance is null, no categories, ad banner or logout settings are loaded
        // for this view.
        val fulfillmentService = FulfillmentService.instance
        if (fulfillmentService != null) {
            val cats = fulfillmentService.categories
            categoriesSubscription = cats.compose(ObservableTransformers.ioMain())
                    .subscribe(object : Action1<Categories> {
                        override fun call(categories: Categories) {
                            pagerAdapter.setCategories(categories)
                            this@ContainerFragment.categories = categories
                            setCategories(categories)
                            // Page choice after categories load: a session page count takes
                            // priority when categories are enabled, otherwise the last selected
                            // page is used. An index beyond the last tab falls back to 0. For
                            // example, with 5 tabs the last index is 4, so 6 gives page 0 and 3
                            // gives page 3.
                            if (categoriesEnabled && AlvaVexActivity.sessionEventCount > 0) {
                                val positionsize = pagerAdapter.tabs.size - 1
                                if (positionsize < AlvaVexActivity.sessionEventCount) {
                                    issuePager.setCurrentItem(0, false)
                                } else {
                                    issuePager.setCurrentItem(AlvaVexActivity.sessionEventCount, false)
                                }
                                setCategoryTitle(pagerAdapter.getPageTitle(issuePager.currentItem))
                            } else if (focusedPosition > 0) {
                                val positionsize = pagerAdapter.tabs.size - 1
                                if (positionsize < focusedPosition) {
                                    issuePager.setCurrentItem(0, false)
                                } else {
                                    issuePager.setCurrentItem(focusedPosition, false)
                                }
                                setCategoryTitle(pagerAdapter.getPageTitle(issuePager.currentItem))
                            } else if (focusedPosition > 0) {
                                issuePager.setCurrentItem(focusedPosition, false)
                                setCategoryTitle(pagerAdapter.getPageTitle(issuePager.currentItem))
                            }

                        }
                    }, CategoriesErrorHandler)

            // Tablets use the tablet banner site id and phones the smartphone one; both the
            // partner id and the matching site id must be non-null for the banner to load.
            val appConfig = fulfillmentService.appConfig
            if (admarvelEnabled) {
                if (MibUtils.isTablet(activity!!)) {
                    if (appConfig != null) {
                        if (appConfig.adMarvelPartnerId != null) {
                            if (appConfig.adMarvelTabBannerSiteId != null) {
                                adMarvelLayout.visibility = View.VISIBLE
                                loadAdMarvelBanner(appConfig.adMarvelPartnerId, appConfig.adMarvelTabBannerSiteId)
                            }
                        }
                    }
                } else {
                    if (appConfig != null) {
                        if (appConfig.adMarvelPartnerId != null) {
                            if (appConfig.adMarvelSmartPhoneBannerSiteId != null) {
                                adMarvelLayout.visibility = View.VISIBLE
                                loadAdMarvelBanner(appConfig.adMarvelPartnerId, appConfig.adMarvelSmartPhoneBannerSiteId)
                            }
                        }
                    }
                }
            }

            // Read here and used by onPrepareOptionsMenu to decide whether the logout item is
            // visible.
            if (appConfig != null) {
                logoutEnabled = appConfig.isLogoutEnabled
                logoutType = appConfig.logoutType
            }
        }
        // onCreateView can run again for the same instance while unregistering only happens in
        // onDestroy, so registration is guarded against a second register.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        return v
    }

    /**
     * Any previous ad view is destroyed before a new one is made, so at most one stays referenced.
     * The new view is added to the layout only when an ad is received.
     */
    private fun loadAdMarvelBanner(partner: String?, siteId: String?) {
        try {
            val pInfo = activity!!.getPackageManager().getPackageInfo(activity!!.getPackageName(), 0)
            appVersion = pInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        // An empty placement map is passed to the ad SDK's initialize call.
        val placementDimensions = HashMap<AdMarvelUtils.SDKAdNetwork, String>()
        AdMarvelUtils.initialize(activity, placementDimensions)
        this.adMarvelView?.destroy()
        val adMarvelView = AdMarvelView(activity, AdSize.HEIGHT_AUTO)
        this.adMarvelView = adMarvelView
        val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        adMarvelView.layoutParams = layoutParams
        adMarvelView.setTextBorderColor(Color.parseColor("#000000"))
        adMarvelView.setBackgroundColor(Color.parseColor("#726D6D"))
        adMarvelView.setTextFontColor(Color.parseColor("#00FF00"))
        adMarvelView.setTextBackgroundColor(Color.parseColor("#726D6D"))
        try {
            val pInfo = activity!!.getPackageManager().getPackageInfo(activity!!.getPackageName(), 0)
            appVersion = pInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        adParams = HashMap<String, Any?>()
        adParams!!["APP_VERSION"] = appVersion
        adMarvelView.requestNewAd(adParams, partner, siteId)
        adMarvelView.setListener(object : AdMarvelView.AdMarvelViewListener {

            override fun onReceiveAd(adView: AdMarvelView) {
                adMarvelLayout.clearFocus()
                adView.focus()
                // addView throws if the child already has a parent, so a view that was added for
                // an earlier ad is removed first.
                adMarvelLayout.removeView(adView)
                adMarvelLayout.addView(adView)

            }

            override fun onRequestAd(adView: AdMarvelView) {
            }

            override fun onFailedToReceiveAd(adView: AdMarvelView, arg1: Int, arg2: AdMarvelUtils.ErrorReason) {
            }

            override fun onClickAd(adView: AdMarvelView, clickDestinationUrl: String) {
            }

            override fun onAdUnloaded(adView: AdMarvelView) {

            }

            override fun onExpand(arg0: AdMarvelView) {
            }

            override fun onClose(adView: AdMarvelView) {
            }
        })

    }

    /**
     * A sticky preview event posted before this view existed is handled now rather than waiting
     * for a new post.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val storedEvent = EventBus.getDefault().getStickyEvent(IssuePreviewEvent::class.java)
        if (storedEvent != null) {
            onEventMainThread(storedEvent)
        }
    }

    /**
     * The library is refreshed on every resume, and the banner resumes with the fragment.
     */
    override fun onResume() {
        super.onResume()
        WhiteLabelManager.get()!!.refreshLibrary(true)
        if (admarvelEnabled && adMarvelView != null) {
            adMarvelView!!.resume(activity)
        }
    }

    /**
     * Stores the current page in the activity-wide sessionEventCount while the activity is marked
     * started, and 0 otherwise. The categories callback in onCreateView reads this value back to
     * choose a page.
     */
    override fun onStop() {
        super.onStop()
        if (AlvaVexActivity.isActivityStarted) {
            AlvaVexActivity.sessionEventCount = issuePager.currentItem
        } else {
            AlvaVexActivity.sessionEventCount = 0
        }
    }

    /**
     * Unsubscribes before the view is torn down, so a late categories emission cannot reach
     * issuePager or the title views.
     */
    override fun onDestroyView() {
        categoriesSubscription?.unsubscribe()
        categoriesSubscription = null
        super.onDestroyView()
    }

    /**
     * Unregisters from EventBus first, so no preview event arrives while the fragment is being
     * destroyed; the banner is destroyed after.
     */
    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
        if (admarvelEnabled && adMarvelView != null) {
            adMarvelView!!.destroy()
        }
    }

    override fun onPause() {
        super.onPause()
        if (admarvelEnabled && adMarvelView != null) {
            adMarvelView!!.pause(activity)
        }
    }

    /**
     * Migration runs on every attach when the service exists. A null context or issuesDir throws
     * here.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        val fulfillmentService = FulfillmentService.instance
        if (fulfillmentService != null) {
            // Migrate existing issues into the current issues directory
            val migrator = IssueMigrator(context!!, fulfillmentService.issuesDir!!)
            migrator.migrateIssues()
        }
    }

    /**
     * EventBus delivers this on the main thread because of the method name. Removing the sticky
     * event means each preview request opens only one dialog.
     */
    fun onEventMainThread(event: IssuePreviewEvent) {
        // A library waiting in the back stack leaves the sticky event to the library on screen.
        if (!isAdded || view == null) return
		EventBus.getDefault().removeStickyEvent(event)
        val product = event.mProduct
        if (product != null) {
            var previewFragment: IssuePreviewFragment
            // Filter by page kind: the all-issues list uses FILTER_ALL, the shelf uses
            // FILTER_FAVORITE, a category page gets its category id, and any other page falls back
            // to FILTER_FAVORITE. A single-product event always uses FILTER_SAME_PRODUCT.
            if (!event.mOnlyThisProduct) {
                val fragment = pagerAdapter.getItem(issuePager.currentItem)
                // Default for any other fragment
                previewFragment = IssuePreviewFragment.newInstance(ProductPreviewAdapter.FILTER_FAVORITE, product.id, product.type)
                if (fragment is IssueListFragment) {
                    // All issues
                    previewFragment = IssuePreviewFragment.newInstance(ProductPreviewAdapter.FILTER_ALL, product.id, product.type)
                } else if (fragment is ShelfFragment) {
                    // User shelf/favorites
                    previewFragment = IssuePreviewFragment.newInstance(ProductPreviewAdapter.FILTER_FAVORITE, product.id, product.type)
                } else if (fragment is CategoryFragment) {
                    // Products of the shown category
                    val category = fragment.category!!
                    val productType = product.type
                    // Category previews are built by hand: STYLE_NO_TITLE with the preview style,
                    // and arguments carrying the category id and the focused product's id and
                    // type.
                    previewFragment = IssuePreviewFragment()
                    previewFragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.IssuePreviewStyle)
                    val args = Bundle()
                    args.putLong(IssuePreviewFragment.KEY_CATEGORY_ID, category.id)
                    args.putLong(IssuePreviewFragment.KEY_FOCUSED_PRODUCT_ID, product.id)
                    args.putInt(IssuePreviewFragment.KEY_FOCUSED_PRODUCT_TYPE, productType)
                    previewFragment.setArguments(args)
                }
            } else {
                // this should be same product
                previewFragment = IssuePreviewFragment.newInstance(ProductPreviewAdapter.FILTER_SAME_PRODUCT, product.id, product.type)
            }

            // Shown through the child fragment manager under the tag "preview".
            previewFragment.show(childFragmentManager, "preview")

        }
    }

    /**
     * For each product: stop audio if the now-reading fragment shows that issue, remove that
     * fragment unless the host has content flagged, delete the product, and drop any stored search
     * data. The host must be an AlvaVexActivity or the cast throws.
     */
    private fun deleteProducts(items: List<ProductInfo>) {
        for (info in items) {
            val issueFragment = fragmentManager!!.
                    findFragmentByTag(resources.getString(R.string.nowreading_title))
            // A fragment tagged with the now-reading title may not exist.
            val f = issueFragment as? ContentFragment
            if (f != null && !f.isRemoving) {
                if (f.issue != null && info.issueDirectory != null) {
                    val dir = info.issueDirectory
                    // The product counts as open when its issue directory equals the open issue's
                    // issueUrl; then an AudioPlaylistEvent with action "stop" is posted.
                    if (dir == f.issue!!.issueUrl) {
                        val playlistEvent = AudioPlaylistEvent()
                        playlistEvent.mAction = "stop"
                        EventBus.getDefault().post(playlistEvent)
                    }
                }
            }
            // Remove the now-reading fragment
            if (!((activity as AlvaVexActivity).hasMibContent) && issueFragment != null) {
                val transaction = fragmentManager!!.beginTransaction()
                transaction.remove(
                        fragmentManager!!.
                                findFragmentByTag(resources.getString(R.string.nowreading_title))!!).commit()
            }
            WhiteLabelManager.get()!!.deleteProduct(info)
            // commit writes the removal synchronously; the key is only removed when present.
            if (prefs!!.contains(SEARCHED_DATA_KEY)) {
                prefsEditor!!.remove(SEARCHED_DATA_KEY)
                prefsEditor!!.commit()
            }
        }
    }

    /**
     * Replaces the list with a new one instead of appending. For example, two categories give five
     * names, with those categories at positions 3 and 4. A non-null Categories whose inner list is
     * null throws.
     */
    fun setCategories(categories: Categories?) {
        categoryNames = ArrayList()
        categoryNames.add(getString(R.string.all_issues_title))
        categoryNames.add((getString(R.string.my_issues_title)))
        categoryNames.add((getString(R.string.downloaded_issues_title)))
        if (categories != null) {
            for (category in categories.categories!!) {
                categoryNames.add(category.name.toString())
            }
        }
    }

    /**
     * In landscape or on a tablet the text is set at once. On a portrait phone it waits for the
     * next layout pass, so categoriesButton has a measured width. The listener removes itself so
     * it runs only once, and API levels below 16 use the older remove method.
     */
    fun setCategoryTitle(title: CharSequence?) {
        val isTablet = MibUtils.isTablet(context)
        val orientation = resources.configuration.orientation
        if (orientation == Configuration.ORIENTATION_LANDSCAPE || isTablet) {
            categoryTypeText.text = title
        } else {
            categoriesButton.viewTreeObserver.addOnGlobalLayoutListener(
                    object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            if (Build.VERSION.SDK_INT < 16) {
                                categoriesButton.viewTreeObserver.
                                        removeGlobalOnLayoutListener(this)
                            } else {
                                categoriesButton.viewTreeObserver.
                                        removeOnGlobalLayoutListener(this)
                            }
                            // Titles of 20 or more characters are left-aligned and pushed past the
                            // button: a 200 px button gives a 290 px left margin. Shorter titles
                            // are centered with no margin.
                            if (title!!.length >= 20) {
                                categoryTypeText.gravity = Gravity.LEFT
                                val categoryParams = categoryTypeText.
                                        layoutParams as RelativeLayout.LayoutParams
                                categoryParams.leftMargin = categoriesButton.width + 90
                                categoryTypeText.layoutParams = categoryParams
                            } else {
                                categoryTypeText.gravity = Gravity.CENTER
                                val categoryParams = categoryTypeText.
                                        layoutParams as RelativeLayout.LayoutParams
                                categoryParams.leftMargin = 0
                                categoryTypeText.layoutParams = categoryParams
                            }
                            categoryTypeText.text = title
                        }
                    })
        }
    }

    /**
     * Refresh starts disabled and is re-enabled only when the pager is idle. The selected page
     * goes into the companion focusedPosition, which outlives this instance.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setRefreshEnabled(false)
        issuePager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
                setRefreshEnabled(state == ViewPager.SCROLL_STATE_IDLE)
            }

            override fun onPageSelected(position: Int) {
                focusedPosition = position
            }

            override fun onPageScrolled(arg0: Int, arg1: Float, arg2: Int) {

            }
        })
    }

    fun setRefreshEnabled(enabled: Boolean) {
        // The host activity must be a AlvaVexActivity; the cast throws otherwise.
        val activity = activity as AlvaVexActivity
        activity.setRefreshEnabled(enabled)
    }

    /**
     * These fields are shared by every instance and outlive each one. That is how the query,
     * preferences and last selected page carry over when the fragment is recreated.
     */
    companion object {

        private var searchQuery: String? = null
        private var prefs: SharedPreferences? = null
        private var prefsEditor: SharedPreferences.Editor? = null
        private val SEARCH_FILE = "search_file"
        private val SEARCHED_DATA_KEY = "searched_data"
        private val PAGER_POSITION_KEY = "pager_position"
        /**
         * Last page selected in the pager
         */
        private var focusedPosition: Int = 0

        private val TAG = "e"
        private val ADAPTER_STATE_KEY = "adapter-state"
        private val SEARCH_STRING_STATE_KEY = "search-string-state"

        /**
         * Only logs the failure; the adapter and picker keep whatever categories they already had.
         */
        private object CategoriesErrorHandler : Action1<Throwable> {
            override fun call(t: Throwable?) {
                Logger.error(TAG, "Unable to get categories", t)
            }
        }
    }
}

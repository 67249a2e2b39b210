package com.alvavex.svenbenny.applib

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.support.v4.app.FragmentManager
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.admarvel.android.ads.AdMarvelActivity
import com.admarvel.android.ads.AdMarvelInterstitialAds
import com.adcolony.sdk.h
import com.alvavex.svenbenny.applib.cache.AppConfigCache
import com.alvavex.svenbenny.applib.content.ReadingPreferences
import com.alvavex.svenbenny.applib.events.LoadDemoMIBEvent
import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent
import com.alvavex.svenbenny.applib.events.NetworkConnectivityEvent
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent
import com.alvavex.svenbenny.applib.events.ToggleMenuItemVisibilityEvent
import com.alvavex.svenbenny.applib.favorites.FavoritesDialog
import com.alvavex.svenbenny.applib.fcm.FcmRegistrationManager
import com.alvavex.svenbenny.applib.fragment.IssueFragment
import com.alvavex.svenbenny.applib.fragment.RetainedFragment
import com.alvavex.svenbenny.applib.fragment.ZipReaderFragment
import com.alvavex.svenbenny.applib.gcm.GcmRegistrationManager
import com.alvavex.svenbenny.applib.scheduling.ConnectivityHelper
import com.alvavex.svenbenny.applib.screens.ScreenSizeComparator
import com.alvavex.svenbenny.applib.services.FavoritesService
import com.alvavex.svenbenny.applib.views.PlaylistDialogFragment
import com.alvavex.svenbenny.mibkit.dialogs.SearchDialog
import com.alvavex.svenbenny.mibkit.dialogs.TocDialog
import com.alvavex.svenbenny.mibkit.events.AudioPlaylistEvent
import com.alvavex.svenbenny.mibkit.events.DecompressEvent
import com.alvavex.svenbenny.mibkit.events.InternalLinkEvent
import com.alvavex.svenbenny.mibkit.events.JumpEvent
import com.alvavex.svenbenny.mibkit.events.SingleTapEvent
import com.alvavex.svenbenny.mibkit.interfaces.ArchiveHost
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks
import com.alvavex.svenbenny.mibkit.model.MIBIssue
import com.alvavex.svenbenny.mibkit.utils.Decompressor
import com.alvavex.svenbenny.mibkit.utils.MibUtils
import com.alvavex.svenbenny.mibkit.utils.PlaylistPlayer
import com.alvavex.svenbenny.mibkit.utils.RenderUtils
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig
import de.greenrobot.event.EventBus
import rx.Observable
import java.io.File

/**
 * The one activity of the app (AlvaVexActivity is its other name): drawer, toolbar and title,
 * pull-to-refresh, reading mode and chrome, the options menu of the reader, the bookmarks kept by
 * FavoritesService, and the push registrations that follow it. WhiteLabelActivity fills in the
 * sections; the fragments cast their activity to it.
 */
open class BaseIssueActivity : RefreshableActivity(), ArchiveHost, FavoriteCallbacks {

    open var isFulfillmentBound: Boolean = false
    open var fulfillmentBinder: FulfillmentService.LocalBinder? = null

    lateinit var drawerLayout: DrawerLayout
    lateinit var drawerList: ListView
    var toolbar: Toolbar? = null
    var toolbarTitle: TextView? = null
    /** The title shown in the toolbar, the same view as [toolbarTitle]. */
    val titleView: View?
        get() = toolbarTitle
    /** The toolbar's background; the drawer toggle fades it while the drawer slides. */
    val actionBarDrawable = ColorDrawable()
    var drawerToggle: ActionBarDrawerToggle? = null
    var drawerHeader: View? = null
    var drawerAdapter: DrawerAdapter? = null
    var shareMenuItem: MenuItem? = null
    var titleHidden: Boolean = false
    var isArchiveShown: Boolean = false
    var hasNamedFragment: Boolean = false
    var hasMibContent: Boolean = false
    var pendingIssueSwitch: Boolean = false
    var decompressor: Decompressor? = null
    var favoritesMessenger: Messenger? = null
    /** AdMarvel interstitials run when the app config names the partner and a site. */
    val admarvelEnabled: Boolean
        get() = getAdPartnerId() != null && getAdSiteId() != null

    private var readingMode = false
    private var menuItemsVisible = true
    private var backNavigationMode = false
    private var contentPath: String? = null
    private var adMarvelActivity: AdMarvelActivity? = null
    private var connectivityReceiver: BroadcastReceiver? = null
    private var playlistPlayer: PlaylistPlayer? = null
    /** The demo issue being unpacked, opened once it is. */
    private var pendingDemoPath: String? = null

    /** A row of the drawer opens the section named by its title; the header row opens nothing. */
    val drawerItemClickListener = AdapterView.OnItemClickListener { parent, _, position, _ ->
        @Suppress("UNCHECKED_CAST")
        val item = parent.getItemAtPosition(position) as Triple<Int, String, Int>?
        if (item != null) {
            switchFragment(item.second, item.third)
        }
    }

    private val favoritesConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            favoritesMessenger = Messenger(service)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            favoritesMessenger = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appContext = applicationContext
        nowReadingTitle = getString(R.string.nowreading_title)
        libraryRefreshRequested = true
        RenderUtils.initImageLoader(applicationContext)

        // The toolbar of the layout is the action bar.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.issue_activity)
        drawerLayout = findViewById(R.id.drawer_layout)
        drawerList = findViewById(R.id.left_drawer)
        toolbar = findViewById(R.id.toolbar)
        toolbarTitle = findViewById(R.id.toolbar_title)
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout)
        swipeRefreshLayout.setOnRefreshListener(this)

        setSupportActionBar(toolbar)
        actionBarDrawable.color = resources.getColor(R.color.custom_actionbar_background_color)
        supportActionBar!!.setBackgroundDrawable(actionBarDrawable)
        supportActionBar!!.setDisplayShowTitleEnabled(false)

        drawerToggle = NavigationDrawerToggle(this, drawerLayout, toolbar!!, 0, 0, actionBarDrawable)
        drawerLayout.addDrawerListener(drawerToggle!!)
        drawerList.onItemClickListener = drawerItemClickListener

        decompressor = Decompressor(this)
        interstitialAds = AdMarvelInterstitialAds(this, AdMarvelListener(this))
        val zoneId = getString(R.string.adcolony_zone_id)
        adColonyListener = if (zoneId.isEmpty()) null else AdColonyListener(this, zoneId)
        InterstitialHelper.instance.activity = this

        pushEnabled = resources.getBoolean(R.bool.brand_gcm_push_enabled)
        firebasePushEnabled = resources.getBoolean(R.bool.brand_fcm_push_enabled)
        // The push registrations follow this activity's start and stop, and let go when it is
        // destroyed.
        if (firebasePushEnabled) {
            application.registerActivityLifecycleCallbacks(FcmRegistrationManager.getInstance())
        }
        if (pushEnabled) {
            application.registerActivityLifecycleCallbacks(GcmRegistrationManager.getInstance())
        }

        bindService(Intent(this, FavoritesService::class.java), favoritesConnection, Context.BIND_AUTO_CREATE)
        EventBus.getDefault().register(this)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        drawerToggle!!.syncState()
        drawerToggle!!.toolbarNavigationClickListener = View.OnClickListener { onBackPressed() }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        drawerToggle!!.onConfigurationChanged(newConfig)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        unbindService(favoritesConnection)
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver)
            connectivityReceiver = null
        }
        if (InterstitialHelper.instance.activity === this) {
            InterstitialHelper.instance.activity = null
            interstitialAds = null
            adColonyListener = null
        }
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        isActivityStarted = true
    }

    override fun onStop() {
        // Set before the fragments stop: only leaving for good ends the session.
        isActivityStarted = !isFinishing
        super.onStop()
    }

    override fun onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
            return
        }
        if (backNavigationMode) {
            setBackNavigationMode(false)
        }
        super.onBackPressed()
    }

    // ---------------------------------------------------------------------------------------------
    // Sections

    /** The app config the backend gave: kept for the running app; the ads read their ids from it. */
    open fun applyAppConfig(config: AppConfig) {
        AppConfigCache.config = config
    }

    /** The folder of HTML content that the non-MIB content section shows. */
    open fun setContentPath(contentPath: String) {
        this.contentPath = contentPath
    }

    /**
     * Shows the section named by [title]; here only Now Reading, the issue that is open. The
     * subclass adds the others.
     */
    open fun switchFragment(title: String, vid: Int) {
        if (title == nowReadingTitle) {
            supportFragmentManager.popBackStack(nowReadingTitle, 0)
            showReadingToolbar()
            setReadingMode(true)
        } else if (title == getString(R.string.non_mib_content_title)) {
            val fm = supportFragmentManager
            if (fm.findFragmentByTag(title) == null && contentPath != null) {
                fm.beginTransaction().replace(R.id.content_frame, ZipReaderFragment.newInstance(contentPath!!), title)
                        .addToBackStack(title).commit()
            }
            showReadingToolbar()
            setReadingMode(true)
        }
        drawerLayout.closeDrawer(GravityCompat.START)
    }

    /**
     * Opens the issue at the event's path in the reader, in place of the one read before. A start
     * vertical is handed to the reader as its one-shot start page, a start vertical id (and
     * block) as a jump it takes when it shows.
     */
    fun onEventMainThread(event: LoadNewMIBEvent) {
        val path = event.mMIBPath ?: return
        if (event.mStartVertical > 0) {
            getSharedPreferences(IssueFragment.startingPositionPrefsName, Context.MODE_PRIVATE).edit()
                    .putInt(path, event.mStartVertical).apply()
        }
        if (event.mStartVerticalId != null) {
            val jump = JumpEvent()
            jump.mPath = "/" + event.mStartVerticalId + (if (event.mStartBlockId != null) "/" + event.mStartBlockId else "")
            EventBus.getDefault().postSticky(jump)
        }
        openIssue(path, event.mUrl)
    }

    /** The open issue's folder is gone: the bundled demo issue takes its place. */
    fun onEventMainThread(event: LoadDemoMIBEvent) {
        val asset = demoAsset() ?: return
        val path = helpMibPath()!!
        if (File(path + File.separator + "issue.xml").exists()) {
            openIssue(path, null)
            return
        }
        // unpacked from its copy in the files folder first
        val copy = File(filesDir, asset)
        copy.parentFile!!.mkdirs()
        assets.open(asset).use { input -> copy.outputStream().use { input.copyTo(it) } }
        pendingDemoPath = path
        decompressor!!.enqueue(copy.path, path)
    }

    /** The issue audio: the playlist the reader fills plays, pauses and stops on these. */
    fun onEventMainThread(event: AudioPlaylistEvent) {
        playlistPlayer?.onAudioPlaylistEvent(event)
    }

    private fun openIssue(path: String, url: String?) {
        val fm = supportFragmentManager
        val retained = RetainedFragment.findOrCreate<PlaylistPlayer>(fm, audioPlaylistTag)
        if (retained.value == null) {
            retained.value = PlaylistPlayer(applicationContext, PlaylistPlayer.DEFAULT_ID)
        }
        playlistPlayer = retained.value

        val fragment = IssueFragment()
        val args = Bundle()
        args.putString(IssueFragment.mibPathKey, path)
        args.putString(IssueFragment.mibUrlKey, url)
        fragment.arguments = args
        // the reader is the bottom of the back stack; the sections go over it
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        fm.beginTransaction().replace(R.id.content_frame, fragment, nowReadingTitle)
                .addToBackStack(nowReadingTitle).commit()
        hasMibContent = true
        isArchiveShown = false
        if (backNavigationMode) {
            setBackNavigationMode(false)
        }
        showReadingToolbar()
        setReadingMode(true)
        drawerLayout.closeDrawer(GravityCompat.START)
    }

    /** The issue the reader shows, if one is open. */
    private fun openIssue(): MIBIssue? {
        return (supportFragmentManager.findFragmentByTag(nowReadingTitle) as? IssueFragment)?.issue
    }

    open fun onEventMainThread(event: SwitchFragmentEvent) {
        switchFragment(event.fragment, 0)
    }

    /** Internal links name sections of the subclass; it handles them. */
    open fun onEvent(event: InternalLinkEvent) {
    }

    /** A finished unpacking of the bundled demo issue opens it (see LoadDemoMIBEvent). */
    open fun onEventMainThread(event: DecompressEvent?) {
        if (event != null && event.isDone && event.result && event.mDecompressPath == pendingDemoPath) {
            pendingDemoPath = null
            openIssue(event.mDecompressPath, null)
        }
    }

    /**
     * Opens what was read last: the issue or HTML content whose folder the reading preferences
     * hold. [hideTitle] hides the toolbar title, for layouts without sections.
     */
    open fun initContent(openLastRead: Boolean, hideTitle: Boolean) {
        if (hideTitle) {
            toolbarTitle!!.visibility = View.GONE
            titleHidden = true
        }
        if (!openLastRead) return
        val path = currentIssuePath() ?: return
        if (File(path + File.separator + "issue.xml").exists()) {
            val url = getSharedPreferences(ReadingPreferences.prefsName(), Context.MODE_PRIVATE).getString(IssueFragment.mibUrlKey, null)
            openIssue(path, url)
        } else if (File(path + File.separator + "index.html").exists()) {
            setContentPath(path)
            switchFragment(getString(R.string.non_mib_content_title), 0)
        }
    }

    /** The section layout of the archive: the library's back stack with a back button. */
    open fun showArchive() {
        isArchiveShown = true
        showDefaultToolbar()
        setReadingMode(false)
        showBackButton()
    }

    /** The folder of the help issue bundled in the assets under demo/, or null when there is none. */
    open fun helpMibPath(): String? {
        val asset = demoAsset() ?: return null
        // The archive unpacks beside its copy in the files folder, without its extension.
        val path = File(filesDir, asset).absolutePath
        return path.substring(0, path.length - 4)
    }

    /** The demo archive of the assets that suits this screen best. */
    private fun demoAsset(): String? {
        val files = assets.list("demo")
        if (files == null || files.isEmpty()) return null
        return "demo" + File.separator + files.sortedWith(ScreenSizeComparator(resources))[0]
    }

    /** The folder of the issue read last, as the reader saved it. */
    open fun currentIssuePath(): String? {
        return getSharedPreferences(ReadingPreferences.prefsName(), Context.MODE_PRIVATE)
                .getString(ReadingPreferences.xmlPathKey(), null)
    }

    /** Whether the reader's usage may be tracked: the brand decides. */
    open fun trackingConsent(): Observable<Boolean> {
        return Observable.just(resources.getBoolean(R.bool.brand_tracking_consent))
    }

    /** True while a screen shows content that may take the whole screen. */
    open fun isFullScreenFragmentVisible(): Boolean {
        val fm = supportFragmentManager
        val reading = fm.findFragmentByTag(nowReadingTitle)
        val content = fm.findFragmentByTag(getString(R.string.non_mib_content_title))
        return (reading != null && reading.isVisible) || (content != null && content.isVisible)
    }

    /** Pull-to-refresh asks the library to load again. */
    override fun onRefresh() {
        libraryRefreshRequested = true
        swipeRefreshLayout.isRefreshing = false
    }

    // ---------------------------------------------------------------------------------------------
    // Toolbar, drawer and reading mode

    open fun showReadingToolbar() {
        supportActionBar!!.show()
        toolbarTitle!!.visibility = View.GONE
    }

    open fun showDefaultToolbar() {
        supportActionBar!!.show()
        if (!titleHidden) {
            toolbarTitle!!.visibility = View.VISIBLE
        }
    }

    /** Reading mode shows the reader's menu items and keeps pull-to-refresh off. */
    open fun setReadingMode(reading: Boolean) {
        readingMode = reading
        if (reading) {
            setRefreshEnabled(false)
        }
        invalidateOptionsMenu()
    }

    /** Hides or shows the toolbar over full-screen content. */
    fun toggleChromeVisibility() {
        if (!isFullScreenFragmentVisible()) return
        val actionBar = supportActionBar!!
        if (actionBar.isShowing) actionBar.hide() else actionBar.show()
    }

    fun onEventMainThread(event: SingleTapEvent) {
        toggleChromeVisibility()
    }

    /** Whether the drawer follows a swipe from the edge; its button still opens it. */
    fun setDrawerEnabled(enabled: Boolean) {
        drawerLayout.setDrawerLockMode(if (enabled) DrawerLayout.LOCK_MODE_UNLOCKED else DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
    }

    /** The toolbar's navigation button opens the drawer again. */
    fun installDrawerNavigationListener() {
        drawerToggle!!.isDrawerIndicatorEnabled = true
        drawerToggle!!.syncState()
    }

    /** The toolbar's navigation button goes back instead of opening the drawer. */
    fun showBackButton() {
        setBackNavigationMode(true)
    }

    fun setBackNavigationMode(enabled: Boolean) {
        backNavigationMode = enabled
        // The toolbar shows the theme's up arrow in place of the drawer's, and back again.
        if (enabled) {
            drawerToggle!!.isDrawerIndicatorEnabled = false
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        } else {
            supportActionBar!!.setDisplayHomeAsUpEnabled(false)
            drawerToggle!!.isDrawerIndicatorEnabled = true
        }
        drawerLayout.setDrawerLockMode(if (enabled) DrawerLayout.LOCK_MODE_LOCKED_CLOSED else DrawerLayout.LOCK_MODE_UNLOCKED)
    }

    // ---------------------------------------------------------------------------------------------
    // Menu

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.issue_menu, menu)
        shareMenuItem = menu.findItem(R.id.shareActionItem)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // The reader's items show while an issue is read, unless a screen over it hid them.
        menu.setGroupVisible(R.id.menuItemGroup, readingMode && menuItemsVisible)
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (drawerToggle!!.onOptionsItemSelected(item)) {
            return true
        }
        val fm = supportFragmentManager
        when (item.itemId) {
            R.id.tocActionItem -> {
                val issue = openIssue() ?: return true
                TocDialog.newInstance(issue).show(fm, "toc")
                return true
            }
            R.id.searchActionItem -> {
                val issue = openIssue() ?: return true
                SearchDialog.newInstance(issue).show(fm, "search")
                return true
            }
            R.id.bookmarksActionItem -> {
                if (openIssue() != null) FavoritesDialog.newInstance().show(fm, "bookmarks")
                return true
            }
            R.id.playlistActionItem -> {
                val dialog = PlaylistDialogFragment()
                dialog.player = playlistPlayer ?: return true
                dialog.show(fm, "playlist")
                return true
            }
            R.id.shareActionItem -> {
                val issue = openIssue() ?: return true
                val share = Intent(Intent.ACTION_SEND)
                share.type = "text/plain"
                share.putExtra(Intent.EXTRA_SUBJECT, issue.brand)
                share.putExtra(Intent.EXTRA_TEXT, issue.issueShortDescription ?: issue.description)
                startActivity(Intent.createChooser(share, null))
                return true
            }
        }
        if (item.itemId == R.id.refresh) {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun onEventMainThread(event: ToggleMenuItemVisibilityEvent) {
        menuItemsVisible = event.visibility == View.VISIBLE
        invalidateOptionsMenu()
    }

    /** Watches connectivity when asked to, posting each change as hasConnection. */
    fun onEventMainThread(event: NetworkConnectivityEvent) {
        if (!event.startBroadcastReceiver || connectivityReceiver != null) return
        connectivityReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val changed = NetworkConnectivityEvent()
                changed.hasConnection = ConnectivityHelper.isConnected(context)
                EventBus.getDefault().post(changed)
            }
        }
        registerReceiver(connectivityReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    // ---------------------------------------------------------------------------------------------
    // Bookmarks and downloaded issues, kept by FavoritesService

    /** Stores a favorite: type 1 is a downloaded issue, type 2 a vertical of an issue. */
    fun addFavorite(issueId: String, verticalId: String, name: String, position: Int, type: Int, isLocal: Boolean) {
        val data = Bundle()
        data.putInt(FavoritesService.favoriteTypeKey, type)
        data.putString(FavoritesService.issueIdKey, issueId)
        data.putString(FavoritesService.verticalIdKey, verticalId)
        data.putString(FavoritesService.favoriteNameKey, name)
        data.putInt(FavoritesService.verticalNumberKey, position)
        data.putBoolean(FavoritesService.isLocalKey, isLocal)
        sendToFavorites(FavoritesService.addWhat, data)
    }

    override fun removeFavorite(issueId: String?, verticalId: String?) {
        val data = Bundle()
        data.putString(FavoritesService.issueIdKey, issueId)
        data.putString(FavoritesService.verticalIdKey, verticalId)
        sendToFavorites(FavoritesService.removeWhat, data)
    }

    private fun sendToFavorites(what: Int, data: Bundle) {
        val messenger = favoritesMessenger ?: return
        val msg = Message.obtain(null, what)
        msg.data = data
        try {
            messenger.send(msg)
        } catch (e: RemoteException) {
            // the service is gone; it comes back with the next binding
        }
    }

    override fun addBookmark(mibPath: String, verticalId: String, verticalName: String, position: Int, type: Int, notify: Boolean) {
        addFavorite(mibPath, verticalId, verticalName, position, type, notify)
    }

    override fun removeBookmark(mibPath: String, verticalId: String) {
        removeFavorite(mibPath, verticalId)
    }

    override fun addArchive(issuePath: String, verticalId: String, title: String, position: Int, type: Int, flag: Boolean) {
        addFavorite(issuePath, verticalId, title, position, type, flag)
    }

    override fun removeArchive(issuePath: String, verticalId: String) {
        removeFavorite(issuePath, verticalId)
    }

    override fun isBookmarked(mibPath: String, verticalId: String): Boolean {
        return FavoritesService.instance?.isFavorite(mibPath, verticalId) ?: false
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * The drawer's rows: icon, title and the count of new items. Each row is tagged with its
     * title so a row can be found by it.
     */
    class DrawerAdapter(context: Context, resource: Int, items: ArrayList<Triple<Int, String, Int>>) :
            ArrayAdapter<Triple<Int, String, Int>>(context, resource, items) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val row = convertView ?: LayoutInflater.from(context).inflate(R.layout.nav_drawer_item, parent, false)
            val item = getItem(position)!!
            val icon = row.findViewById<ImageView>(R.id.nav_drawer_icon)
            if (item.first != 0) icon.setImageResource(item.first) else icon.setImageDrawable(null)
            row.findViewById<TextView>(R.id.nav_drawer_title).text = item.second
            row.tag = item.second
            return row
        }
    }

    companion object {
        /** Tag of the retained fragment that holds the issue's audio playlist. */
        const val audioPlaylistTag = "audio_playlist"

        @JvmStatic
        var nowReadingTitle: String = ""
        @JvmStatic
        var configRefreshed: Boolean = false
        @JvmStatic
        var isSkipLaunchCount: Boolean = false
        @JvmStatic
        var sessionEventCount: Int = 0
        @JvmStatic
        var isActivityStarted: Boolean = false
        @JvmStatic
        val interstitialHelper: InterstitialHelper
            get() = InterstitialHelper.instance

        private var appContext: Context? = null
        private var pushEnabled = false
        private var firebasePushEnabled = false
        private var interstitialAds: AdMarvelInterstitialAds? = null
        private var adColonyListener: h? = null
        private var libraryRefreshRequested = false
        private var libraryUpdated = false

        @JvmStatic
        fun getAppContext(): Context = appContext!!

        /** True once after the library was asked to load again; the load then counts as an update. */
        @JvmStatic
        fun shouldRefreshLibrary(): Boolean {
            val requested = libraryRefreshRequested
            libraryRefreshRequested = false
            if (requested) libraryUpdated = true
            return requested
        }

        /** True once after a library load that [shouldRefreshLibrary] started. */
        @JvmStatic
        fun isLibraryUpdated(): Boolean {
            val updated = libraryUpdated
            libraryUpdated = false
            return updated
        }

        @JvmStatic
        fun isPushEnabled(): Boolean = pushEnabled

        @JvmStatic
        fun isFirebasePushEnabled(): Boolean = firebasePushEnabled

        @JvmStatic
        fun getAdPartnerId(): String? = AppConfigCache.config?.adMarvelPartnerId

        /** The interstitial site of the device class: tablet or phone. */
        @JvmStatic
        fun getAdSiteId(): String? {
            val config = AppConfigCache.config ?: return null
            val context = appContext ?: return null
            return if (MibUtils.isTablet(context)) config.adMarvelTabBannerSiteId else config.adMarvelSmartPhoneBannerSiteId
        }

        @JvmStatic
        fun getInterstitialAds(): AdMarvelInterstitialAds? = interstitialAds

        @JvmStatic
        fun getAdExtras(): Map<String, Any> = HashMap()

        @JvmStatic
        fun getAdColonyListener(): h? = adColonyListener

        @JvmStatic
        fun getAdMarvelActivity(activity: BaseIssueActivity): AdMarvelActivity? = activity.adMarvelActivity

        @JvmStatic
        fun setAdMarvelActivity(activity: BaseIssueActivity, adMarvelActivity: AdMarvelActivity) {
            activity.adMarvelActivity = adMarvelActivity
        }
    }
}

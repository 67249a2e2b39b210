/*
 * Hosts the reader's main screen: a navigation drawer whose rows stand for content sections, with
 * the fulfillment service supplying the app configuration that shapes the drawer, analytics,
 * subscriptions and start screen. onCreate binds that service through serviceConnection, builds
 * the base drawer rows and registers download receivers. Once the configuration is available, the
 * connection callback adds RSS and live rows, replays and processes finished downloads, runs
 * setupFromAppConfig and picks the start section. Navigation requested by EventBus events and
 * internal-scheme links ends in switchFragment, which matches a title against string resources and
 * replaces the content frame. Process-wide flags live in the companion object and in
 * SharedPreferences files, notably LaunchFrom and CheckConfigState, which onPause and onDestroy
 * write and onCreate and showStartPage read to tell a fresh launch from a configuration change.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.Dialog
import android.app.DownloadManager
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.IBinder
import android.os.Message
import android.os.Process
import android.os.RemoteException
import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.View
import android.widget.ArrayAdapter
import android.widget.HeaderViewListAdapter
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.adi.communication.R
import com.crashlytics.android.Crashlytics
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.PendingDynamicLinkData
import com.alvavex.svenbenny.applib.BaseIssueActivity
import com.alvavex.svenbenny.applib.ColorDrawerToggle
import com.alvavex.svenbenny.applib.analytics.AnalyticsListener as AnalyticsHandler
import com.alvavex.svenbenny.applib.analytics.AnalyticsManager
import com.alvavex.svenbenny.applib.analytics.FacebookTracker as FacebookHandler
import com.alvavex.svenbenny.applib.analytics.FlurryTracker as FlurryHandler
import com.alvavex.svenbenny.applib.analytics.GoogleAnalyticsTracker as GoogleAnalyticsHandler
import com.alvavex.svenbenny.applib.analytics.LocalyticsTracker as LocalyticsHandler
import com.alvavex.svenbenny.applib.analytics.EventTracker as OmnitureHandler
import com.alvavex.svenbenny.applib.cache.AppConfigCache
import com.alvavex.svenbenny.applib.fragment.ZipReaderFragment as HtmlContentFragment
import com.alvavex.svenbenny.applib.content.ReadingPreferences
import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent
import com.alvavex.svenbenny.applib.services.FavoritesService
import com.alvavex.svenbenny.applib.rating.AppRater
import com.alvavex.svenbenny.applib.scheduling.ConnectivityHelper as NetworkUtils
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent
import com.alvavex.svenbenny.mibkit.events.DecompressEvent
import com.alvavex.svenbenny.mibkit.events.InternalLinkEvent
import com.alvavex.svenbenny.mibkit.events.ScrubberEvent
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService
import com.alvavex.svenbenny.mibkit.utils.CheckHelpMibStateSingleton
import com.alvavex.svenbenny.mibkit.utils.MibUtils as DeviceUtils
import com.alvavex.svenbenny.mibkit.utils.Logger
import com.alvavex.svenbenny.mibkit.utils.LogoutPreferences as LogoutSettings
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences as SessionStore
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.ServicePlusCallbacks as ServiceCallbacks
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig
import com.alvavex.svenbenny.whitelabelapplication.analytics.AdobeAnalyticsBridge as AdobeHandler
import com.alvavex.svenbenny.whitelabelapplication.analytics.FirebaseEventTracker as FirebaseHandler
import com.alvavex.svenbenny.whitelabelapplication.adapters.ProductGridAdapter
import com.alvavex.svenbenny.whitelabelapplication.events.DecompressIssueEvent
import com.alvavex.svenbenny.whitelabelapplication.events.IssuePreviewEvent
import com.alvavex.svenbenny.whitelabelapplication.events.OpenHtmlContentEvent
import com.alvavex.svenbenny.whitelabelapplication.events.ProductPurchasedEvent
import com.alvavex.svenbenny.whitelabelapplication.events.SubscriptionPopupEvent
import com.alvavex.svenbenny.whitelabelapplication.library.IssuesFragment as FolderLibraryFragment
import com.alvavex.svenbenny.whitelabelapplication.issuepreview.AboutFragment
import com.alvavex.svenbenny.whitelabelapplication.issuepreview.FavoritesFragment
import com.alvavex.svenbenny.whitelabelapplication.issuepreview.HelpFragment
import com.alvavex.svenbenny.whitelabelapplication.issuepreview.ContainerFragment as LibraryFragment
import com.alvavex.svenbenny.whitelabelapplication.issuepreview.LiveFragment
import com.alvavex.svenbenny.whitelabelapplication.issuepreview.MyAccountFragment
import com.alvavex.svenbenny.whitelabelapplication.issuepreview.RssFeedFragment
import com.alvavex.svenbenny.whitelabelapplication.issuepreview.SubscriptionsFragment as SubscriptionsPopupFragment
import com.alvavex.svenbenny.whitelabelapplication.archive.ArchiveListFragment as ArchiveFragment
import com.alvavex.svenbenny.whitelabelapplication.BillingCoordinator as BillingManager
import com.alvavex.svenbenny.whitelabelapplication.LoginWebDialog as LoginDialogManager
import com.alvavex.svenbenny.whitelabelapplication.PreferencesHelper as ProcessPreferences
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelManager as ServiceConnector
import de.greenrobot.event.EventBus
import io.fabric.sdk.android.Fabric
import rx.functions.Action1
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.ArrayList
import java.util.HashMap

/**
 * Members marked override replace declarations inherited from BaseIssueActivity, so their
 * signatures are tied to it. The onEvent, onEventMainThread and onEventBackgroundThread methods
 * follow the greenrobot EventBus naming that selects the delivery thread, so renaming one changes
 * or stops its delivery.
 */
class WhiteLabelActivity : BaseIssueActivity() {

    /**
     * Both are read from resources in onCreate. setupFromAppConfig adds a Facebook tracker only
     * when useFacebook is true and facebookApiKey is non-null and non-empty.
     */
    var useFacebook: Boolean = false
    var facebookApiKey: String? = null
    /**
     * Set only when helpMibPath() returns a path. In that case onCreate skips the loading dialog
     * even when no issue has been read yet.
     */
    var helpAvailable: Boolean = false
    /**
     * Taken from the app config only when its RSS feed is enabled, and handed to RssFeedFragment
     * under rssFeedUrlKey. Otherwise it stays null, and the fragment then receives a null URL.
     */
    var rssFeedUrl: String? = null
    /**
     * Set by onRefresh whenever a refresh is attempted while online, and again after a new config
     * arrives.
     */
    var configReloadRequested: Boolean = false
    /**
     * Written only by serviceConnection: set on connect and cleared on disconnect. Most reads
     * dereference fulfillmentBinder with !!, so those paths assume the connection is live.
     */
    override var isFulfillmentBound: Boolean = false
    override var fulfillmentBinder: FulfillmentService.LocalBinder? = null

    private var aboutFragment: Fragment? = null
    private var favoritesFragment: Fragment? = null
    private var liveFragment: Fragment? = null
    private var myAccountFragment: Fragment? = null
    private var issuesFragment: Fragment? = null
    private var archiveFragment: Fragment? = null
    private var rssFeedFragment: Fragment? = null
    private var htmlContentFragment: Fragment? = null
    /**
     * The first live window whose name and URL are both non-empty, together with its position in
     * the config list. addLiveMenuItems records it, and the live/open internal link uses it.
     */
    private var liveWindowName: String? = null
    private var liveWindowIndex: Int = 0
    /**
     * The drawer index where setupFromAppConfig inserts My Account. 3 is the slot after Now
     * Reading, Library and Favorites in the classic layout that onCreate builds.
     */
    private var myAccountPosition: Int = 0
    /**
     * Created by showLoadingDialog, which also locks the orientation. When the config arrives,
     * whoever dismisses it calls resetOrientation to unlock the screen; onPause and onDestroy only
     * dismiss it.
     */
    private var progressDialog: ProgressDialog? = null
    private var logoutSettings: LogoutSettings? = null
    private var sessionStore: SessionStore? = null
    /**
     * folderSectionEnabled holds the current config's value. cachedFolderSectionEnabled is what
     * loadFolderSectionEnabled last read from preferences, and it stays false until the key has
     * been saved once.
     */
    private var folderSectionEnabled: Boolean = false
    private var cachedFolderSectionEnabled: Boolean = false
    /**
     * Tag of the live fragment last committed, built from the title plus the window index. It is
     * saved across recreation and looked up by isFullScreenFragmentVisible.
     */
    private var liveFragmentTag: String? = null
    /**
     * True while the RSS feed is the shown section. It is saved in onSaveInstanceState and copied
     * into hasNamedFragment when the activity is recreated.
     */
    private var fragmentWithName: Boolean = false
    /**
     * Path of non-issue HTML content, set by setContentPath or by OpenHtmlContentEvent. It must be
     * non-null when switchFragment opens the non_mib_content_title section, since it is read there
     * with !!.
     */
    private var contentPath: String? = null
    /**
     * Pid of this process. onCreate compares it with the pid stored by onSaveInstanceState to
     * decide whether the session must be cleared.
     */
    private var processId: Int? = 0
    /**
     * Result of bindService in onCreate. onDestroy unbinds serviceConnection only when this is
     * true, because the bind is skipped while offline.
     */
    private var fulfillmentBindRequested: Boolean = false

    /**
     * Listens for DownloadManager completion broadcasts and reads the status row of the download
     * named in the intent. Only STATUS_SUCCESSFUL leads to work; the other states are just logged,
     * and a failure also shows a toast.
     */
    private val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L)
            val query = DownloadManager.Query().setFilterById(downloadId)
            val c = downloadManager.query(query)
            while (c.moveToNext()) {
                val status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))
                when (status) {
                    DownloadManager.STATUS_PAUSED -> Logger.debug(logTag, "Download paused!")
                    DownloadManager.STATUS_PENDING -> Logger.debug(logTag, "Download pending!")
                    DownloadManager.STATUS_RUNNING -> Logger.debug(logTag, "Download in progress!")
                    DownloadManager.STATUS_SUCCESSFUL -> {
                        Logger.debug(logTag, "Download complete!")
                        // processCompletedDownloads scans every download id stored in preferences,
                        // not only the one in this broadcast. Any stored download whose file is
                        // available is therefore handed to the decompressor.
                        processCompletedDownloads()
                    }
                    DownloadManager.STATUS_FAILED -> {
                        Logger.debug(logTag, "Download failed!")
                        Toast.makeText(applicationContext, "Download Failed!", Toast.LENGTH_SHORT).show()
                    }
                    else -> Logger.debug(logTag, "Download is nowhere in sight")
                }
            }
            // The cursor is closed after the loop, so each broadcast releases the query it opened.
            c.close()
        }
    }

    private val notificationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
        }
    }

    /**
     * Receives the fulfillment binder and applies the app config, either at once when the service
     * already holds it or through a one-shot listener. Both paths run the same setup: folder
     * section pref, RSS row, pending and new download completions, setupFromAppConfig, live rows,
     * start page, logout settings and the loading dialog.
     */
    private var serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // The binder is cast to FulfillmentService.LocalBinder, so the service's fields and
            // methods are reached directly through binder.service.
            fulfillmentBinder = service as FulfillmentService.LocalBinder
            isFulfillmentBound = true

            // Config already fetched, so the setup runs synchronously. addLiveMenuItems comes
            // after setupFromAppConfig because it takes its insertion index from
            // subscriptionEnabled, which setupFromAppConfig sets; this places the live rows after
            // My Account.
            if (fulfillmentBinder!!.service.appConfigLoaded) {
                setFolderSectionEnabled(this@WhiteLabelActivity, fulfillmentBinder!!.service.appConfig!!.isFolderSectionEnabled)
                saveFolderSectionPref(this@WhiteLabelActivity, isFolderSectionEnabled(this@WhiteLabelActivity))
                rssFeedEnabled = fulfillmentBinder!!.service.appConfig!!.isRssFeedEnabled
                if (rssFeedEnabled) {
                    addRssMenuItem(this@WhiteLabelActivity)
                    rssFeedUrl = fulfillmentBinder!!.service.appConfig!!.rssFeedUrl
                }
                invalidateOptionsMenu()

                // Completions that could not reach the service earlier are replayed before new
                // downloads are scanned.
                postPendingDownloadCompletes()
                processCompletedDownloads()
                setupFromAppConfig()

                addLiveMenuItems(this@WhiteLabelActivity)

                // In this path, when the brand shows the start section at every launch, nothing
                // here chooses a start section. Otherwise showStartPage decides between the
                // library, the configured section and staying in Now Reading.
                if (!applicationContext.resources.getBoolean(R.bool.should_show_at_every_launch)) {
                    showStartPage(this@WhiteLabelActivity)
                }

                if (fulfillmentBinder!!.service.appConfig != null) {
                    getLogoutManager(this@WhiteLabelActivity)!!.setLogoutEnabled(fulfillmentBinder!!.service.appConfig!!.isLogoutEnabled)
                    getLogoutManager(this@WhiteLabelActivity)!!.setLogoutType(fulfillmentBinder!!.service.appConfig!!.logoutType)
                }

                // Dismisses the loading dialog from onCreate and lifts the orientation lock that
                // showLoadingDialog set.
                val progressDialog = getProgressDialog(this@WhiteLabelActivity)
                if (progressDialog != null) {
                    if (progressDialog.isShowing) {
                        progressDialog.dismiss()
                        resetOrientation(this@WhiteLabelActivity)
                    }
                }
                applyAppConfig(fulfillmentBinder?.service?.appConfig!!)
            } else {
                // Config not yet loaded, so a listener waits for it. The listener removes itself
                // on its first call, which keeps later config loads from rerunning this setup;
                // applyAppConfig runs first here but last in the branch above.
                fulfillmentBinder!!.service.addAppConfigListener(object : ServiceCallbacks.AppConfigCallback {
                    override fun onAppConfigLoaded(config: AppConfig?) {
                        fulfillmentBinder!!.service.removeAppConfigListener(this)

                        // A null config means the fetch failed. The dialog is cleared, a toast
                        // reports the failure, and showStartPage still runs unless the brand shows
                        // the start section at every launch.
                        if (config == null) {
                            val progressDialog = getProgressDialog(this@WhiteLabelActivity)
                            if (progressDialog != null) {
                                if (progressDialog.isShowing) {
                                    progressDialog.dismiss()
                                    resetOrientation(this@WhiteLabelActivity)
                                }
                            }
                            Toast.makeText(applicationContext, R.string.unable_to_fetch_appconfig, Toast.LENGTH_LONG).show()
                            if (!applicationContext.resources.getBoolean(R.bool.should_show_at_every_launch)) {
                                showStartPage(this@WhiteLabelActivity)
                            }
                        } else {
                            applyAppConfig(config)
                            setFolderSectionEnabled(this@WhiteLabelActivity, fulfillmentBinder!!.service.appConfig!!.isFolderSectionEnabled)
                            saveFolderSectionPref(this@WhiteLabelActivity, isFolderSectionEnabled(this@WhiteLabelActivity))
                            rssFeedEnabled = config.isRssFeedEnabled
                            if (rssFeedEnabled) {
                                addRssMenuItem(this@WhiteLabelActivity)
                                rssFeedUrl = config.rssFeedUrl
                            }
                            invalidateOptionsMenu()

                            postPendingDownloadCompletes()
                            processCompletedDownloads()
                            setupFromAppConfig()

                            addLiveMenuItems(this@WhiteLabelActivity)

                            // Unlike the already-loaded path, this branch also handles brands that
                            // show a start section at every launch. In classic mode (neither
                            // omniture nor live) showStartSection opens startInSection directly;
                            // in omniture or live mode nothing is opened here.
                            if (applicationContext.resources.getBoolean(R.bool.should_show_at_every_launch)) {
                                if (!omnitureEnabled && !liveEnabled) {
                                    showStartSection()
                                }
                            } else {
                                showStartPage(this@WhiteLabelActivity)
                            }

                            if (fulfillmentBinder!!.service.appConfig != null) {
                                getLogoutManager(this@WhiteLabelActivity)!!.setLogoutEnabled(fulfillmentBinder!!.service.appConfig!!.isLogoutEnabled)
                                getLogoutManager(this@WhiteLabelActivity)!!.setLogoutType(fulfillmentBinder!!.service.appConfig!!.logoutType)
                            }

                            val progressDialog = getProgressDialog(this@WhiteLabelActivity)
                            if (progressDialog != null) {
                                if (progressDialog.isShowing) {
                                    progressDialog.dismiss()
                                    resetOrientation(this@WhiteLabelActivity)
                                }
                            }
                        }
                    }
                })
            }
        }

        // Only the local references are dropped. onDestroy still calls unbindService later,
        // because fulfillmentBindRequested stays true.
        override fun onServiceDisconnected(name: ComponentName) {
            fulfillmentBinder = null
            isFulfillmentBound = false
        }
    }

    /**
     * Reports whether the app's assets contain ADBMobileConfig.json by opening and closing it. An
     * IOException on open means the file is absent; one on close is only logged, and the file
     * still counts as present.
     */
    private fun hasAdbMobileConfig(): Boolean {
        val assetManager = resources.assets

        val optionsFile: InputStream
        try {
            optionsFile = assetManager.open("ADBMobileConfig.json") ?: return false
        } catch (ioe: IOException) {
            Logger.error(logTag, "IO Exception: " + ioe.message)
            return false
        }
        try {
            optionsFile.close()
        } catch (ioe: IOException) {
            Logger.error(logTag, "IO Exception: " + ioe.message)
        }
        return true
    }

    /**
     * Opens the section named by startInSection, comparing it with the companion tags Library,
     * Live, MyAccount and Help; any other value opens nothing. For Library, an exception from the
     * switch ends the activity with finish().
     */
    fun showStartSection() {
        if (startInSection == libraryTag) {
            try {
                val title = resources.getString(R.string.issues_title)
                switchFragment(title, 0)
            } catch (e: Exception) {
                finish()
            }
        } else if (startInSection == liveTag) {
            // With brand live disabled, a Live start section opens the library instead.
            if (!brandLiveEnabled) {
                val title = resources.getString(R.string.issues_title)
                switchFragment(title, 0)
            } else if (fulfillmentBinder!!.service.appConfig!!.liveWindowData != null && fulfillmentBinder!!.service.appConfig!!.liveWindowData!!.size > 0) {
                val size = fulfillmentBinder!!.service.appConfig!!.liveWindowData!!.size
                var b = 0
                while (b < size) {
                    val name = fulfillmentBinder!!.service.appConfig!!.liveWindowData!![b].name
                    val url = fulfillmentBinder!!.service.appConfig!!.liveWindowData!![b].live_url
                    if (name != null && name.isNotEmpty() && url != null && url.isNotEmpty()) {
                        switchFragment(name, b)
                        return
                    }
                    b++
                    if (b == fulfillmentBinder!!.service.appConfig!!.liveWindowData!!.size) {
                        val title = resources.getString(R.string.issues_title)
                        switchFragment(title, 0)
                    }
                }
            }
        } else if (startInSection == myAccountTag) {
            // With subscriptions off, a MyAccount start section opens nothing.
            if (subscriptionEnabled) {
                val title = resources.getString(R.string.myaccount_title)
                switchFragment(title, 0)
            }
        } else if (startInSection == helpTag) {
            // Help opens only when a help MIB path exists, after setting the help singleton's
            // state to 1 as the help/open link also does. Otherwise the library opens.
            if (helpMibPath() == null) {
                val title = resources.getString(R.string.issues_title)
                switchFragment(title, 0)
            } else {
                val helpUrlManager = CheckHelpMibStateSingleton.Instance()
                helpUrlManager.setState(1)
                val title = resources.getString(R.string.help_title)
                switchFragment(title, 0)
            }
        }
    }

    /**
     * Returns the tag_name of the live window whose name equals the given title. It returns null
     * when no window matches, when the config is missing, or when a NullPointerException occurs,
     * which includes an unbound service. With duplicate names the last match wins, since the loop
     * does not stop early.
     */
    private fun getLiveWindowTag(name: String): String? {
        var tagName: String? = null
        try {
            if (fulfillmentBinder!!.service.appConfig != null) {
                val liveWindowData = fulfillmentBinder!!.service.appConfig!!.liveWindowData
                if (liveWindowData != null && liveWindowData.size > 0) {
                    for (b in liveWindowData.indices) {
                        if (liveWindowData[b].name != null) {
                            if (liveWindowData[b].name!!.isNotEmpty() && liveWindowData[b].name == name) {
                                tagName = liveWindowData[b].tag_name
                            }
                        }
                    }
                }
            }
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
        return tagName
    }

    /**
     * Walks the view-states preferences for keys containing DOWNLOAD_ID_SUFFIX, each holding a
     * DownloadManager id. Each download with an available file is reported to the fulfillment
     * service or recorded for later replay, then queued for decompression and announced as an
     * Issue Delivered analytics event.
     */
    protected fun processCompletedDownloads() {
        val preferences = getSharedPreferences(ProductGridAdapter.getViewStatesKey(), Context.MODE_PRIVATE)
        for (key in preferences.all.keys) {
            if (key.contains(ProductInfo.DOWNLOAD_ID_SUFFIX)) {
                val downloadId = preferences.getLong(key, 0)

                if (downloadId != 0L) {
                    val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

                    // getUriForDownloadedFile returns null until the download has succeeded, so
                    // unfinished downloads are skipped and left for a later call.
                    val uri = downloadManager.getUriForDownloadedFile(downloadId) ?: continue

                    // The key's prefix before the suffix is the bundle id. A key of 12345 followed
                    // by DOWNLOAD_ID_SUFFIX gives bundleIdKey 12345, reads the issue id from 12345
                    // plus MIB_ID_SUFFIX, and sets bundleId to 12345L; a prefix that is not a
                    // number leaves bundleId at -1.
                    val bundleIdKey = key.substring(0, key.indexOf(ProductInfo.DOWNLOAD_ID_SUFFIX))
                    val issueId = preferences.getInt(bundleIdKey + ProductInfo.MIB_ID_SUFFIX, -1)
                    var bundleId = -1L
                    try {
                        bundleId = java.lang.Long.valueOf(bundleIdKey)
                    } catch (e: NumberFormatException) {
                    }

                    // Without an issue id nothing is reported, but the file is still decompressed
                    // below and the analytics event carries issue -1.
                    if (issueId != -1) {
                        // The service is told only when it is bound and its config is loaded.
                        // Otherwise, and also when a retry is cancelled, the pair bundleIdKey to
                        // issueId goes into downloadCompletePrefsName, which
                        // postPendingDownloadCompletes replays later.
                        if (isFulfillmentBound && fulfillmentBinder!!.service.appConfigLoaded) {
                            fulfillmentBinder!!.service.notifyDownloadComplete(bundleId,
                                    issueId, object : ServiceCallbacks.RetryCallback {
                                override fun onCancel() {
                                    getSharedPreferences(downloadCompletePrefsName, Context.MODE_PRIVATE)
                                            .edit()
                                            .putInt(bundleIdKey, issueId)
                                            .apply()
                                }

                                override fun onRetry() {
                                }
                            })
                        } else {
                            getSharedPreferences(downloadCompletePrefsName, Context.MODE_PRIVATE)
                                    .edit()
                                    .putInt(bundleIdKey, issueId)
                                    .apply()
                        }
                    }

                    // The downloaded file is queued with a null destination, unlike
                    // DecompressIssueEvent, which passes one.
                    decompressor!!.enqueue(uri.path, null)
                    val event = AnalyticsEvent()
                    event.mEventDescription = "Issue Delivered"

                    val parameters = event.mParameters
                    parameters["issue"] = issueId.toString()

                    EventBus.getDefault().post(event)
                }
            }
        }
    }

    /**
     * Steps in order: restore saved flags, clear the session on a new process when forced logout
     * is on, cache section titles, show the loading dialog when nothing is readable, bind the
     * fulfillment service when online, set up the drawer toggle and content, register receivers,
     * handle a launch link, then fill the drawer rows.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState != null) {
            liveFragmentTag = savedInstanceState.getString(liveNameWindowKey)
            isArchiveShown = savedInstanceState.getBoolean(archiveFragKey)
            fragmentWithName = savedInstanceState.getBoolean(fragWithNameKey)
        }

        sessionStore = SessionStore(applicationContext)
        logoutSettings = LogoutSettings(applicationContext)

        // Forced logout: onSaveInstanceState stores the pid, so a recreation within the same
        // process finds the same value and keeps the session. A new process, or no stored pid
        // (read as 0), clears the session token and its key. For example, a stored 4021 against a
        // current 5120 forces a new login.
        if (resources.getBoolean(R.bool.app_enable_initial_page) && resources.getBoolean(R.bool.enable_force_logout)) {
            processId = Process.myPid()
            val processPreferences = ProcessPreferences(applicationContext)
            val oldProcessId = if (processPreferences.preferences!!.contains("process_id")) {
                processPreferences.preferences?.getInt("process_id", 0)
            } else {
                0
            }
            if (processId != oldProcessId) {
                sessionStore?.clearSessionToken()
                sessionStore?.clearSessionTokenKey()
            }
        }

        val res = resources

        // Localized section titles are cached in static fields. switchFragment itself matches
        // against fresh resource strings, so callers must pass exactly these texts.
        BaseIssueActivity.nowReadingTitle = res.getString(R.string.nowreading_title)

        issuesTitle = res.getString(R.string.issues_title)
        favoritesTitle = res.getString(R.string.favorites_title)
        myAccountTitle = res.getString(R.string.myaccount_title)
        helpTitle = res.getString(R.string.help_title)
        aboutTitle = res.getString(R.string.about_title)
        archiveTitle = res.getString(R.string.archive_title)

        val sharedPrefs = getSharedPreferences(ReadingPreferences.prefsName(), Context.MODE_PRIVATE)
        // The last read issue path. A path inside the bundled demo counts as no issue, here and
        // likewise in onKeyDown and showStartPage.
        var xmlPathToRead = sharedPrefs.getString(ReadingPreferences.xmlPathKey(), null)
        if (xmlPathToRead != null && xmlPathToRead.contains("/files/demo/demo")) {
            xmlPathToRead = null
        }

        // With a null path the string template yields the text null, giving a relative File. The
        // null case is always tested before these files are consulted below.
        val fullPath = "$xmlPathToRead" + File.separator + "issue.xml"
        val indexxml = File(fullPath)
        val indexhtml = File("$xmlPathToRead" + File.separator + "index.html")

        // The loading dialog appears only when no help MIB exists and there is either no last
        // issue or an issue with neither issue.xml nor index.html. serviceConnection dismisses it
        // once the config has been handled.
        if (helpMibPath() != null) {
            helpAvailable = true
        } else if (xmlPathToRead == null) {
            showLoadingDialog()
        } else if (!indexxml.exists() && !indexhtml.exists()) {
            showLoadingDialog()
        }

        // The service is bound only while connected. Offline, the config-driven setup in
        // serviceConnection never runs for this instance, and the library opens directly when
        // there is nothing to read.
        if (NetworkUtils.isConnected(this)) {
            fulfillmentBindRequested = bindService(Intent(applicationContext, FulfillmentService::class.java),
                    serviceConnection, Context.BIND_AUTO_CREATE)
        } else {
            if (progressDialog != null) {
                if (progressDialog!!.isShowing) {
                    progressDialog!!.dismiss()
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR)
                }
            }

            val applicationPreferences = getSharedPreferences(activityPrefsName, Context.MODE_PRIVATE)
            // A LaunchFrom of false means the last onPause was not a configuration change, so
            // CheckConfigState is forced to true and the offline fallback below can run. After a
            // rotation, the values written by onPause and onDestroy keep CheckConfigState false
            // and skip the fallback.
            val LaunchFrom = applicationPreferences.getBoolean("LaunchFrom", true)
            if (!LaunchFrom) {
                applicationPreferences.edit().putBoolean("CheckConfigState", true).commit()
            }
            if (xmlPathToRead == null) {
                if (applicationPreferences.getBoolean("CheckConfigState", true)) {
                    val title = res.getString(R.string.issues_title)
                    switchFragment(title, 0)
                    Toast.makeText(this, R.string.unable_to_fetch_appconfig, Toast.LENGTH_LONG).show()
                }
            } else if (!indexxml.exists()) {
                if (applicationPreferences.getBoolean("CheckConfigState", true)) {
                    val title = res.getString(R.string.issues_title)
                    switchFragment(title, 0)
                    Toast.makeText(this, R.string.unable_to_fetch_appconfig, Toast.LENGTH_LONG).show()
                }
            }
        }

        drawerToggle = object : ColorDrawerToggle(this, drawerLayout, toolbar!!, 0, 0, actionBarDrawable) {
            override fun onDrawerStateChanged(newState: Int) {
                // The "new items" badge on the Library row is refreshed each time the drawer
                // settles open or closed.
                if (newState == DrawerLayout.STATE_SETTLING) {
                    val sharedPreferences = getSharedPreferences(ServiceConnector.BADGE_NEW_KEY, Context.MODE_PRIVATE)
                    // The badge count comes from the BADGE_NEW_KEY preferences file. 0, also the
                    // default, hides the badge, while 3 shows the text 3.
                    val issueId = sharedPreferences.getInt(ServiceConnector.BADGE_COUNT_KEY, 0)
                    val issuesText = res.getString(R.string.issues_title)
                    // Drawer rows are found by a view tag equal to the issues title. When no view
                    // carries it, as in omniture or live mode where no Library row is added, the
                    // update is skipped.
                    val view = drawerLayout.findViewWithTag<View>(issuesText) ?: return
                    val newItem = view.findViewById<View>(R.id.nav_drawer_new_items) as TextView
                    newItem.text = Integer.toString(issueId)
                    newItem.visibility = if (0 < issueId)
                        View.VISIBLE
                    else
                        View.GONE
                }
            }
        }

        // A recreated activity that was showing the archive goes straight back to it; otherwise
        // content starts according to the mode.
        if (!isArchiveShown) {
            if (fragmentWithName) {
                hasNamedFragment = true
            }
            if (omnitureEnabled || liveEnabled) {
                initContent(false, true)
            } else {
                application.registerActivityLifecycleCallbacks(BillingManager.INSTANCE as Application.ActivityLifecycleCallbacks)
                val serviceConnector = ServiceConnector.get()!!
                val context = applicationContext
                // The shared services are bound only while ServiceConnector.resumed is false,
                // which onDestroy restores. Binding through the application context lets these
                // connections outlive this activity instance, and onDestroy relies on that when it
                // keeps them across a config refresh.
                if (!serviceConnector.resumed) {
                    serviceConnector.context = context
                    serviceConnector.context!!.bindService(Intent(serviceConnector.context, FavoritesService::class.java),
                            serviceConnector.favoritesConnection, Context.BIND_AUTO_CREATE)
                    serviceConnector.context!!.bindService(Intent(serviceConnector.context, FulfillmentService::class.java),
                            serviceConnector.fulfillmentConnection, Context.BIND_AUTO_CREATE)
                    serviceConnector.context!!.startService(Intent(serviceConnector.context, MIBDownloadService::class.java))
                    serviceConnector.resumed = true
                }
                initContent(true, false)
            }
        } else {
            showArchive()
        }

        drawerLayout.setDrawerListener(drawerToggle as DrawerLayout.DrawerListener)

        omnitureKeyEnabled = res.getBoolean(R.bool.omniture_key_enabled)
        omnitureConfigEnabled = res.getBoolean(R.bool.omniture_config_enabled)
        brandLiveEnabled = res.getBoolean(R.bool.brand_live_enabled)
        useFacebook = res.getBoolean(R.bool.use_fb)
        facebookApiKey = res.getString(R.string.fb_api_key)
        startInSection = res.getString(R.string.brand_start_in)
        // Rating prompt thresholds are the days until prompt, 0 for the second threshold, and the
        // events until prompt. A launch is counted only on a fresh creation, not when restoring
        // from saved state.
        AppRater.setThresholds(res.getInteger(R.integer.brand_rate_days_until_prompt), 0, res.getInteger(R.integer.brand_rate_events_until_prompt))
        if (savedInstanceState == null) AppRater.obtain(this).recordLaunch()

        // Both receivers are unregistered in onDestroy, and the registration must stay paired with
        // that call.
        registerReceiver(downloadReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        registerReceiver(notificationReceiver, IntentFilter("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED"))

        val launchIntent = intent
        if (launchIntent != null) {
            // Links are handled only for launches not started from recents. After a link is
            // handled, the intent is replaced by a plain ACTION_MAIN so a recreation does not
            // replay it.
            if ((launchIntent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
                if (handleInternalLink(launchIntent)) {
                    setIntent(Intent(Intent.ACTION_MAIN))
                }
            }
        }

        // Set up navigation drawer items
        val items = ArrayList<Triple<Int, String, Int>>()
        // Each row holds an icon, a title and a number that is 0 here and the window index for
        // live rows. Classic mode lists Now Reading, Library and Favorites, then optional My
        // Account and Help, then About. On a cold start subscriptionEnabled is still false here,
        // and setupFromAppConfig inserts My Account later.
        items.add(Triple(R.drawable.now_reading, getResources().getString(R.string.nowreading_title), 0))
        if (!(omnitureEnabled || liveEnabled)) {
            items.add(Triple(R.drawable.library, getResources().getString(R.string.issues_title), 0))
            items.add(Triple(R.drawable.favorites, getResources().getString(R.string.favorites_title), 0))
        }

        if (subscriptionEnabled)
            items.add(Triple(R.drawable.my_account, getResources().getString(R.string.myaccount_title), 0))
        if (helpMibPath() != null)
            items.add(Triple(R.drawable.help, getResources().getString(R.string.help_title), 0))
        items.add(Triple(R.drawable.about, getResources().getString(R.string.about_title), 0))

        // The header is inflated only while drawerHeader is null, so it is never added to the list
        // twice. The logo drawable menu_top_logo is optional: getIdentifier returns 0 when the
        // brand lacks it, and the default image stays.
        if (drawerHeader == null) {
            drawerHeader = layoutInflater.inflate(R.layout.navigation_drawer_header, null)
            val logoImage = drawerHeader!!.findViewById<View>(R.id.nav_drawer_logo) as ImageView
            val logoId = getResources().getIdentifier("menu_top_logo", "drawable", getPackageName())
            if (logoId != 0) {
                logoImage.setImageResource(logoId)
            }
            drawerList.addHeaderView(drawerHeader)
        }

        drawerAdapter = BaseIssueActivity.DrawerAdapter(this, 0, items)

        drawerList.setAdapter(drawerAdapter)
        drawerList.setOnItemClickListener(drawerItemClickListener)

        VersionUpdater.checkForUpdate(applicationContext)
        // After onRefresh restarts the activity with a new config, the library is refreshed and
        // opened.
        if (BaseIssueActivity.configRefreshed) {
            val serviceConnector = ServiceConnector.get()
            serviceConnector!!.refreshLibrary(true)

            val issuesTitle = resources.getString(R.string.issues_title)
            switchFragment(issuesTitle, 0)
        }

        // FCM configuration
        if (resources.getBoolean(R.bool.brand_enable_universal_link)) {
            if (resources.getBoolean(R.bool.fcm_json_enabled)) {
                // firebaseAnalytics is lateinit and assigned only here, when universal links and
                // the FCM JSON flag are both on. Reading it in any other case throws
                // UninitializedPropertyAccessException.
                firebaseAnalytics = FirebaseAnalytics.getInstance(this)
                FirebaseDynamicLinks.getInstance()
                        .getDynamicLink(getIntent())
                        .addOnSuccessListener(this, OnSuccessListener<PendingDynamicLinkData> { })
                        .addOnFailureListener(this, OnFailureListener { })
            }
        }
    }

    /**
     * Shows a non-cancelable spinner while the config loads.
     */
    private fun showLoadingDialog() {
        val res = resources
        val config = res.configuration

        // Locks the current orientation, which keeps a rotation from recreating the activity under
        // the spinner. resetOrientation, or the offline branch of onCreate, sets the sensor
        // orientation back.
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        }

        progressDialog = ProgressDialog(this)
        progressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        progressDialog!!.setMessage(getResources().getString(R.string.loading_data_dialog))
        progressDialog!!.setCanceledOnTouchOutside(false)
        progressDialog!!.setCancelable(false)
        progressDialog!!.show()
    }

    /**
     * When the shared services were started in onCreate, the download service is bound on each
     * start and unbound in onStop. Crash reporting starts only after tracking consent emits true;
     * an error from the consent source is ignored.
     */
    public override fun onStart() {
        super.onStart()

        if (ServiceConnector.get()!!.resumed) {
            val serviceConnector = ServiceConnector.get()!!
            serviceConnector.context!!.bindService(Intent(serviceConnector.context, MIBDownloadService::class.java),
                    serviceConnector.downloadConnection, Context.BIND_AUTO_CREATE)
        }

        trackingConsent().subscribe(Action1<Boolean> { enabled ->
            if (enabled!!) {
                Fabric.with(this@WhiteLabelActivity, Crashlytics())
                Crashlytics.setString("manifest git sha", "906331e")
                Crashlytics.setString("flavor", "google")
                Crashlytics.setString("alvavex version", "8.1.5")
            }
        }, Action1<Throwable> { })
    }

    /**
     * Stores the path that switchFragment uses the next time it opens non-MIB content.
     */
    override fun setContentPath(contentPath: String) {
        this.contentPath = contentPath
    }

    /**
     * Shows the section named by title; vid is the live window index. contentId serves as both
     * fragment tag and back-stack name. It is set to null when the section is already present or
     * the title is unknown, which skips both the transaction and the screen analytics event.
     * Afterwards the drawer closes and reading mode, archive or title visibility is updated.
     */
    override fun switchFragment(title: String, vid: Int) {
        var contentId: String? = title
        isArchiveShown = false
        fragmentWithName = false
        val classTypeValue: Int

        // classTypeValue is 1 in omniture or live mode and 0 in classic library mode, and it stays
        // fixed for the whole call.
        classTypeValue = if (omnitureEnabled || liveEnabled) {
            1
        } else {
            0
        }

        getSharedPreferences(activityPrefsName, Context.MODE_PRIVATE)

        val fragmentManager = supportFragmentManager

        if (resources.getString(R.string.nowreading_title) == title) {
            showReadingToolbar()
            Logger.debug(logTag, "Now Reading")
            // popBackStack with flag 0 removes the entries above the Now Reading entry but keeps
            // that entry, returning to the reader already on the stack.
            fragmentManager.popBackStack(resources.getString(R.string.nowreading_title), 0)
            val color = resources.getColor(R.color.custom_actionbar_background_color)
            if (actionBarDrawable.color != color) {
                actionBarDrawable.color = color
            }
            val event = ScrubberEvent()
            event.mAction = "off"
            EventBus.getDefault().post(event)
        } else {
            showDefaultToolbar()
            val color = resources.getColor(R.color.solid_grey_40)
            if (actionBarDrawable.color != color) {
                actionBarDrawable.color = color
            }
            supportActionBar?.show()
        }

        var fragment: Fragment? = null
        // Library has three cases. With no fragment yet, one is created. An existing hidden one in
        // classic mode is popped back to, and rebuilt if offline. An existing visible one, or any
        // in omniture or live mode, is left alone when online and rebuilt when offline. A rebuild
        // removes the old fragment and picks the folder or plain library through
        // loadFolderSectionEnabled.
        if (resources.getString(R.string.issues_title) == title) {
            if (fragmentManager.findFragmentByTag(resources.getString(R.string.issues_title)) == null) {
                if (loadFolderSectionEnabled())
                    issuesFragment = FolderLibraryFragment()
                else
                    issuesFragment = LibraryFragment()
                if (!NetworkUtils.isConnected(this)) {
                    Toast.makeText(this, R.string.unable_to_fetch_appconfig, Toast.LENGTH_LONG).show()
                }
                fragment = issuesFragment
            } else if (classTypeValue == 0 && !fragmentManager.findFragmentByTag(resources.getString(R.string.issues_title))!!.isVisible) {
                fragmentManager.popBackStack(resources.getString(R.string.issues_title), 0)
                if (!NetworkUtils.isConnected(this)) {
                    if (issuesFragment != null) {
                        val transaction = fragmentManager.beginTransaction()
                        transaction.remove(issuesFragment!!)
                        transaction.commit()
                    }
                    if (loadFolderSectionEnabled())
                        issuesFragment = FolderLibraryFragment()
                    else
                        issuesFragment = LibraryFragment()
                    fragment = issuesFragment
                    if (!NetworkUtils.isConnected(this)) {
                        Toast.makeText(this, R.string.unable_to_fetch_appconfig, Toast.LENGTH_LONG).show()
                    }
                } else {
                    contentId = null
                }
            } else if (NetworkUtils.isConnected(this)) {
                contentId = null
            } else {
                if (issuesFragment != null) {
                    val transaction = fragmentManager.beginTransaction()
                    transaction.remove(issuesFragment!!)
                    transaction.commit()
                }
                if (loadFolderSectionEnabled())
                    issuesFragment = FolderLibraryFragment()
                else
                    issuesFragment = LibraryFragment()
                fragment = issuesFragment
                if (!NetworkUtils.isConnected(this)) {
                    Toast.makeText(this, R.string.unable_to_fetch_appconfig, Toast.LENGTH_LONG).show()
                }
            }
        } else if (resources.getString(R.string.non_mib_content_title) == title) {
            showReadingToolbar()
            if (fragmentManager.findFragmentByTag(resources.getString(R.string.non_mib_content_title)) == null) {
                htmlContentFragment = HtmlContentFragment.newInstance(contentPath!!)
                fragment = htmlContentFragment
            } else {
                contentId = null
            }
            val color = resources.getColor(R.color.custom_actionbar_background_color)
            if (actionBarDrawable.color != color) {
                actionBarDrawable.color = color
            }
            supportActionBar?.hide()
        } else if (resources.getString(R.string.favorites_title) == title) {
            if (fragmentManager.findFragmentByTag(resources.getString(R.string.favorites_title)) == null) {
                if (favoritesFragment == null) {
                    favoritesFragment = FavoritesFragment()
                }
                fragment = favoritesFragment
            } else {
                contentId = null
            }
        } else if (resources.getString(R.string.myaccount_title) == title) {
            if (fragmentManager.findFragmentByTag(resources.getString(R.string.myaccount_title)) == null) {
                if (myAccountFragment == null) {
                    myAccountFragment = MyAccountFragment()
                }
                fragment = myAccountFragment
            } else {
                contentId = null
            }
        } else if (liveTagName == getLiveWindowTag(title)) {
            if (fragmentManager.findFragmentByTag(title) == null) {
                if (liveFragment == null) {
                    liveFragment = LiveFragment()
                }
                fragment = liveFragment
            } else {
                contentId = null
            }
        } else if (resources.getString(R.string.help_title) == title) {
            // Help is built anew each time it is not present, while the other sections reuse their
            // cached fragment objects.
            if (fragmentManager.findFragmentByTag(resources.getString(R.string.help_title)) == null) {
                fragment = HelpFragment()
            } else {
                contentId = null
            }
        } else if (resources.getString(R.string.about_title) == title) {
            if (fragmentManager.findFragmentByTag(resources.getString(R.string.about_title)) == null) {
                if (aboutFragment == null) {
                    aboutFragment = AboutFragment()
                }
                fragment = aboutFragment
            } else {
                contentId = null
            }
        } else if (resources.getString(R.string.archive_title) == title) {
            if (fragmentManager.findFragmentByTag(resources.getString(R.string.archive_title)) == null) {
                if (archiveFragment == null) {
                    archiveFragment = ArchiveFragment()
                }
                fragment = archiveFragment
            } else {
                contentId = null
            }
        } else if (resources.getString(R.string.rss_feed_title) == title) {
            if (fragmentManager.findFragmentByTag(resources.getString(R.string.rss_feed_title)) == null) {
                if (rssFeedFragment == null) {
                    rssFeedFragment = RssFeedFragment()
                }
                val bundle = Bundle()
                bundle.putString(rssFeedUrlKey, rssFeedUrl)
                fragment = rssFeedFragment
                fragment!!.arguments = bundle
            } else {
                contentId = null
            }
            fragmentWithName = true
        } else {
            // An unknown title changes nothing beyond the toolbar, drawer and mode updates that
            // follow.
            contentId = null
        }
        // contentId is non-null only when fragment is too, so this block runs exactly when a
        // section is to be added. Every target except the archive first returns to the Now Reading
        // entry when one exists, which keeps sections from piling up above the reader.
        if (fragment != null && contentId != null) {
            if (resources.getString(R.string.archive_title) != title) {
                fragmentManager.popBackStack(resources.getString(R.string.nowreading_title), 0)
            }
            val transaction = fragmentManager.beginTransaction()

            // Live windows always get a fresh LiveFragment that carries the index and name. The
            // tag is the title plus vid: title News with vid 2 gives News2, which is kept in
            // liveFragmentTag.
            if (liveTagName == getLiveWindowTag(title)) {
                val fragToReplace = LiveFragment()
                val b = Bundle()
                b.putInt("index", vid)
                b.putString("name", title)
                fragToReplace.arguments = b
                transaction.replace(R.id.content_frame, fragToReplace, contentId + vid)
                liveFragmentTag = contentId + vid
            } else {
                transaction.replace(R.id.content_frame, fragment, contentId)
            }
            transaction.addToBackStack(contentId)
            transaction.commit()
        }
        // Since contentId is non-null only when a fragment was added, the screen event fires once
        // for each committed switch.
        if (contentId != null) {
            val event = AnalyticsEvent()
            event.mScreenTag = contentId
            EventBus.getDefault().post(event)
        }
        drawerLayout.closeDrawer(Gravity.LEFT)
        // In classic mode the outcome drives follow-up state: the archive view, the RSS flag or
        // reading mode, with reading mode on only for Now Reading and non-MIB content. The archive
        // view opens only when the archive fragment was newly added; if it was already present,
        // fragment is null and reading mode is simply turned off. In omniture or live mode, only
        // the title view is hidden on those two reading screens.
        if (classTypeValue == 0) {
            if (fragment is ArchiveFragment && resources.getString(R.string.archive_title) == title) {
                isArchiveShown = true
                showArchive()
            } else if (fragment is RssFeedFragment && resources.getString(R.string.rss_feed_title) == title) {
                fragmentWithName = true
            } else if (resources.getString(R.string.nowreading_title) == title || resources.getString(R.string.non_mib_content_title) == title) {
                setReadingMode(true)
            } else {
                setReadingMode(false)
            }
        } else {
            if (resources.getString(R.string.nowreading_title) == title || resources.getString(R.string.non_mib_content_title) == title) {
                titleView!!.visibility = View.GONE
            }
        }
    }

    /**
     * Posted switch requests carry no window index, so vid is 0.
     */
    override fun onEventMainThread(event: SwitchFragmentEvent) {
        switchFragment(event.fragment, 0)
    }

    /**
     * contentPath is set before switching because switchFragment reads it when the title is the
     * non-MIB content title.
     */
    fun onEventMainThread(event: OpenHtmlContentEvent) {
        contentPath = event.contentPath
        switchFragment(event.fragment, 0)
    }

    public override fun onPause() {
        super.onPause()

        val applicationPreferences = getSharedPreferences(activityPrefsName, Context.MODE_PRIVATE)

        // LaunchFrom is false after an ordinary pause and true during a configuration change.
        // onCreate and showStartPage treat a false value as a return after a real leave.
        if (!isChangingConfigurations) {
            applicationPreferences.edit().putBoolean("LaunchFrom", false).commit()
        } else {
            applicationPreferences.edit().putBoolean("LaunchFrom", true).commit()
        }

        if (progressDialog != null) {
            if (progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            }
        }

        // Dismiss the login dialogs
        val logManager = LoginDialogManager.getInstance()!!
        // The login dialogs are closed here so they do not stay attached to a paused window.
        if (logManager.loginDialog != null) {
            if (logManager.loginDialog!!.isShowing) {
                logManager.loginDialog!!.dismiss()
            }
        }
        if (logManager.alertDialog != null) {
            if (logManager.alertDialog!!.isShowing) {
                logManager.alertDialog!!.dismiss()
            }
        }

        val onlyOnce = OnlyOnceGuard.getInstance()
        onlyOnce!!.reset()
    }

    /**
     * Login gate when the initial page is enabled: a fresh login only clears its flag, a non-empty
     * session token lets the activity resume as usual, and otherwise the login dialog is shown
     * before resuming. Each path calls super.onResume exactly once.
     */
    public override fun onResume() {
        if (sessionStore!!.isJustLoggedIn()) {
            sessionStore!!.setJustLoggedIn(false)
        } else if (resources.getBoolean(R.bool.app_enable_initial_page)) {
            if (sessionStore!!.getSessionToken() != null && sessionStore!!.getSessionToken()!!.isNotEmpty()) {
                super.onResume()
                return
            }
            val logManager = LoginDialogManager.getInstance()
            logManager!!.show(this@WhiteLabelActivity)
        }

        super.onResume()
    }

    /**
     * The base result is ignored; returning true keeps the options menu displayed.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)
        return true
    }

    /**
     * When the drawer is already open at creation, the action bar gets a black background.
     */
    protected override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            supportActionBar!!.setBackgroundDrawable(ColorDrawable(Color.BLACK))
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    public override fun onStop() {
        super.onStop()

        // Mirrors onStart, except that the download connection is left bound while configRefreshed
        // is true.
        if (ServiceConnector.get()!!.resumed && !BaseIssueActivity.configRefreshed) {
            val serviceConnector = ServiceConnector.get()!!
            serviceConnector.context!!.unbindService(serviceConnector.downloadConnection)
        }
    }

    /**
     * Teardown releases this instance's fulfillment binding, releases the shared service bindings
     * only when truly finishing outside a config refresh, stores the launch flags, unregisters the
     * receivers, and dismisses dialogs and popups.
     */
    public override fun onDestroy() {
        // The fulfillment connection is unbound only if it was bound in onCreate.
        if (fulfillmentBindRequested) {
            unbindService(serviceConnection)
            fulfillmentBindRequested = false
        }

        val applicationPreferences = getSharedPreferences(activityPrefsName, Context.MODE_PRIVATE)
        if (!isChangingConfigurations) {
            if (!BaseIssueActivity.configRefreshed) {
                val serviceConnector = ServiceConnector.get()!!
                if (serviceConnector.resumed) {
                    // Before unbinding, the favorites service is sent an unregisterWhat message
                    // with replyMessenger as its replyTo; a RemoteException is ignored. Resetting
                    // resumed and context afterwards lets the next onCreate bind the services
                    // again.
                    val msg = Message.obtain(null,
                            FavoritesService.unregisterWhat)
                    msg.replyTo = serviceConnector.replyMessenger
                    try {
                        serviceConnector.favoritesMessenger!!.send(msg)
                    } catch (e: RemoteException) {

                    }

                    serviceConnector.context!!.unbindService(serviceConnector.favoritesConnection)
                    serviceConnector.context!!.unbindService(serviceConnector.fulfillmentConnection)
                    serviceConnector.resumed = false
                    serviceConnector.context = null
                }
            }
            // A finishing activity sets both flags to true, so the next launch behaves as fresh. A
            // configuration change stores CheckConfigState false, so the recreated instance's
            // offline check and showStartPage skip forcing the library.
            applicationPreferences.edit().putBoolean("CheckConfigState", true).commit()
            applicationPreferences.edit().putBoolean("LaunchFrom", true).commit()
        } else {
            applicationPreferences.edit().putBoolean("CheckConfigState", false).commit()
        }

        unregisterReceiver(downloadReceiver)
        unregisterReceiver(notificationReceiver)

        if (progressDialog != null) {
            if (progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            }
        }

        val logManager = LoginDialogManager.getInstance()!!
        if (logManager.loginDialog != null) {
            if (logManager.loginDialog!!.isShowing) {
                logManager.loginDialog!!.dismiss()
            }
        }
        if (logManager.alertDialog != null) {
            if (logManager.alertDialog!!.isShowing) {
                logManager.alertDialog!!.dismiss()
            }
        }

        val subSuccessPopup = SubscriptionSuccessPopup.getInstance()
        subSuccessPopup!!.dismiss(this)
        val onlyOnce = OnlyOnceGuard.getInstance()
        onlyOnce!!.reset()
        super.onDestroy()
    }

    /**
     * A link delivered to a running instance is handled as at launch, but the intent is not
     * replaced.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleInternalLink(intent)
    }

    private fun handleInternalLink(intent: Intent): Boolean {
        val applicationUri = intent.data
        var result = false
        if (applicationUri != null && applicationUri.scheme != null && applicationUri.scheme == "internal") {
            result = true
            // A tapped download notification carries its data: it leaves the notifier's groups as
            // a swipe would.
            intent.extras?.let {
                sendBroadcast(Intent(MIBDownloadService.getDeleteNotificationAction(this)).setPackage(packageName).putExtras(it))
            }

            val destination = applicationUri.schemeSpecificPart.substring(2)

            val event = InternalLinkEvent()
            event.mDestination = destination
            onEvent(event)
        }

        return result
    }

    /**
     * Parses destination as command/argument[/extra...], and fewer than two parts does nothing.
     * issue and subscriptions accept any argument; library, help, my_account, live and now_reading
     * act only when the argument is open. For example, library/open switches to the library, while
     * library/x returns early.
     */
    override fun onEvent(event: InternalLinkEvent) {
        super.onEvent(event)
        val destination = event.mDestination

        // Trailing empty parts are dropped, so issue/42/ has only two parts.
        val commands = destination.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        if (commands.size <= 1) {
            return
        }

        val command = commands[0]
        val activeProduct = commands[1]

        // For issue, a non-numeric argument leaves mag_id at -1 and is logged. With only two
        // parts, or a third part of open, a sticky preview for a bare type 0 product with that id
        // is posted and the library opens. Any other third part is a vertical id to jump to inside
        // a downloaded issue.
        if ("issue".equals(command, ignoreCase = true)) {
            var mag_id: Long = -1
            try {
                mag_id = java.lang.Long.valueOf(activeProduct)
            } catch (e: NumberFormatException) {
                Logger.warn(logTag, "Unable to parse issue id", e)
            }

            if (commands.size <= 2 || "open".equals(commands[2], ignoreCase = true)) {
                val previewEvent = IssuePreviewEvent()
                previewEvent.mProduct = ProductInfo(applicationContext)
                previewEvent.mProduct!!.id = mag_id
                previewEvent.mProduct!!.type = 0
                previewEvent.mOnlyThisProduct = true

                val intent = resources.getString(R.string.issues_title)
                switchFragment(intent, 0)

                // The preview is posted sticky after the switch, so the library fragment created
                // by the transaction still receives it when it registers later.
                EventBus.getDefault().postSticky(previewEvent)
            } else if (mag_id != -1L) {

                // The issue must be in the shared product list. A READY issue with a directory is
                // loaded at commands[2] and, if given, block commands[3]; for example
                // issue/42/v3/b7 starts at vertical v3, block b7. Any other issue shows its
                // preview instead.
                val info = ServiceConnector.get()!!.products.findProduct(mag_id, 0)
                if (info == null) {
                    Toast.makeText(applicationContext, "Unable to find issue", Toast.LENGTH_SHORT).show()
                    return
                }
                if (!TextUtils.isEmpty(info.issueDirectory) && info.state == ProductInfo.STATE_READY) {
                    val event_load = LoadNewMIBEvent()
                    event_load.mMIBPath = info.issueDirectory
                    event_load.mStartVerticalId = commands[2]
                    if (commands.size > 3) {
                        event_load.mStartBlockId = commands[3]
                    }
                    EventBus.getDefault().post(event_load)

                } else {
                    val previewEvent = IssuePreviewEvent()
                    previewEvent.mProduct = info
                    previewEvent.mOnlyThisProduct = true

                    val intent = resources.getString(R.string.issues_title)
                    switchFragment(intent, 0)

                    EventBus.getDefault().postSticky(previewEvent)
                    return
                }
            }
        }

        // subscriptions/open shows the subscriptions popup. subscriptions/<id> previews a type 1
        // product with that id, or -1 if it cannot be parsed. Neither case returns, so execution
        // continues to the open check below.
        if ("subscriptions".equals(command, ignoreCase = true)) {
            if ("open".equals(activeProduct, ignoreCase = true)) {
                val popupEvent = SubscriptionPopupEvent()
                EventBus.getDefault().post(popupEvent)
            } else {
                val previewEvent = IssuePreviewEvent()
                previewEvent.mProduct = ProductInfo(applicationContext)

                var product_id: Long = -1
                try {
                    product_id = java.lang.Long.valueOf(activeProduct)
                } catch (e: NumberFormatException) {
                    Logger.warn(logTag, "Unable to parse subscription id", e)
                }

                previewEvent.mProduct!!.id = product_id
                previewEvent.mProduct!!.type = 1
                previewEvent.mOnlyThisProduct = true

                val intent = resources.getString(R.string.issues_title)
                switchFragment(intent, 0)

                EventBus.getDefault().postSticky(previewEvent)
            }

        }

        // Only open links continue past this point. For issue/42/open the argument is 42, so it
        // stops here after the issue handling above.
        if (!"open".equals(activeProduct, ignoreCase = true)) {
            return
        }

        if ("library".equals(command, ignoreCase = true)) {
            val intent = resources.getString(R.string.issues_title)
            switchFragment(intent, 0)
        }

        // help/open sets the help state the same way showStartSection does before opening Help.
        if ("help".equals(command, ignoreCase = true)) {
            val helpUrlManager = CheckHelpMibStateSingleton.Instance()
            helpUrlManager.setState(1)
            val intent = resources.getString(R.string.help_title)
            switchFragment(intent, 0)
        }

        if ("my_account".equals(command, ignoreCase = true)) {
            val intent = resources.getString(R.string.myaccount_title)
            switchFragment(intent, 0)
        }

        // live/open opens the first valid live window recorded by addLiveMenuItems. Before the
        // config arrives liveWindowName is null, and nothing happens.
        if ("live".equals(command, ignoreCase = true)) {
            if (this.liveWindowName != null && this.liveWindowName!!.isNotEmpty()) {
                switchFragment(this.liveWindowName!!, this.liveWindowIndex)
            }
        }

        // now_reading/open opens the reader only when a non-demo last issue path exists on disk.
        // Otherwise a no-issue toast is shown.
        if ("now_reading".equals(command, ignoreCase = true)) {
            val mActivity = baseContext

            val sharedPrefs = mActivity.getSharedPreferences(ReadingPreferences.prefsName(), Context.MODE_PRIVATE)
            val lastIssuePath = sharedPrefs.getString(ReadingPreferences.xmlPathKey(), null)
            if (lastIssuePath != null && !lastIssuePath.contains("/files/demo/demo")) {
                if (!File(lastIssuePath).exists()) {
                    val noIssuesLoadedError = resources.getString(R.string.no_issue_downloaded)
                    Toast.makeText(this, noIssuesLoadedError, Toast.LENGTH_LONG).show()
                    return
                }
                val intent = resources.getString(R.string.nowreading_title)
                switchFragment(intent, 0)
            } else {
                val noIssuesLoadedError = resources.getString(R.string.no_issue_downloaded)
                Toast.makeText(this, noIssuesLoadedError, Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onEventMainThread(event: DecompressEvent?) {
        super.onEventMainThread(event)

        // Only isDone, result and a path different from currentIssuePath() decide this test. With
        // result false the trailing check fails, and with result true the bracket reduces to the
        // path comparison. A freshly unpacked issue other than the one being read is then sent to
        // the favorites service as a local entry, and a RemoteException is swallowed.
        if (event!!.isDone && (!event.result || event.mDecompressPath != currentIssuePath()) && event.result) {
            // Track the selected location
            val locationMsg = Message.obtain()
            locationMsg.what = FavoritesService.addWhat
            val bundle = Bundle()
            bundle.putString(FavoritesService.issueIdKey, event.mDecompressPath)
            bundle.putBoolean(FavoritesService.isLocalKey, true)
            locationMsg.data = bundle
            try {
                favoritesMessenger!!.send(locationMsg)
            } catch (e: RemoteException) {
            }
        }
    }

    /**
     * Replays download completions that were stored while the service was unavailable. Keys are
     * bundle ids and values are issue ids: key 12345 with value 42 reports bundle 12345L and issue
     * 42. A key that is not a number or lies outside Int range throws NumberFormatException, which
     * is logged like an IllegalStateException before moving on. Zero values are skipped, and an
     * entry is removed only when the callback's onRetry runs.
     */
    fun postPendingDownloadCompletes() {
        val preferences = getSharedPreferences(downloadCompletePrefsName, Context.MODE_PRIVATE)

        for (key in preferences.all.keys) {
            try {
                val id = Integer.valueOf(key).toLong()
                val issueId = preferences.getInt(key, 0)
                if (issueId != 0) {
                    fulfillmentBinder!!.service.notifyDownloadComplete(id, issueId,
                            object : ServiceCallbacks.RetryCallback {
                                override fun onRetry() {
                                    getSharedPreferences(downloadCompletePrefsName, Context.MODE_PRIVATE)
                                            .edit()
                                            .remove(key)
                                            .apply()
                                }

                                override fun onCancel() {}
                            })
                }
            } catch (e: IllegalStateException) {
                Logger.warn(logTag, "Unable post download complete", e)
            } catch (e: NumberFormatException) {
                Logger.warn(logTag, "Unable post download complete", e)
            }

        }
    }

    /**
     * Applies the config to analytics, the inclusive issue prompt, subscriptions and sharing. It
     * returns early when the binder, service or config is null, so nothing happens before the
     * connection exists.
     */
    fun setupFromAppConfig() {
        val classTypeValue: Int

        if (omnitureEnabled || liveEnabled) {
            classTypeValue = 1
        } else {
            classTypeValue = 0
        }

        val servicePlusConfig = fulfillmentBinder ?: return
        val fulfillmentService = servicePlusConfig.service ?: return
        val appConfig = fulfillmentService.appConfig ?: return

        // Trackers are built only after consent emits true. The resulting list is appended to
        // AnalyticsManager.trackers rather than replacing the entries already there.
        trackingConsent().subscribe(Action1<Boolean> { enabled ->
            if (enabled) {
                val analyticsProviderList = createHandlerList(this@WhiteLabelActivity)

                if (appConfig.localyticsKey != null) {
                    analyticsProviderList.add(LocalyticsHandler(applicationContext,
                            appConfig.localyticsKey!!,
                            appConfig.localyticsSenderId,
                            appConfig.localyticsPushEnabled)
                    )
                }
                // Adobe tracking has two routes. A config omniture key, no bundled
                // ADBMobileConfig.json and omniture_config_enabled off add the event tracker; a
                // bundled config file with omniture_config_enabled on adds the Adobe bridge. Other
                // combinations add neither.
                if (appConfig.omnitureKey != null && !isAdbConfigPresent(this@WhiteLabelActivity)) {
                    if (!omnitureConfigEnabled) {
                        analyticsProviderList.add(OmnitureHandler(applicationContext,
                                appConfig.omnitureKey!!,
                                appConfig.omnitureTrackingServer!!,
                                appConfig.isOmnitureOfflineReportingEnabled)
                        )
                    }
                }
                if (appConfig.flurryKey != null) {
                    analyticsProviderList.add(FlurryHandler(applicationContext,
                            appConfig.flurryKey!!))
                }
                if (appConfig.googleAnalyticsKey != null) {
                    analyticsProviderList.add(GoogleAnalyticsHandler(applicationContext,
                            appConfig.googleAnalyticsKey!!))
                    // Google Analytics also sends a one-time install referrer hit through
                    // setAnalyticsTrackers.
                    setAnalyticsTrackers(this@WhiteLabelActivity, appConfig.googleAnalyticsKey)
                }
                if (isAdbConfigPresent(this@WhiteLabelActivity)) {
                    if (omnitureConfigEnabled) {
                        analyticsProviderList.add(AdobeHandler(applicationContext))
                    }
                }
                // Firebase is the fallback tracker. It is added only when the FCM flag is on and
                // the config names none of the Localytics, Omniture, Flurry or Google Analytics
                // keys.
                if (resources.getBoolean(R.bool.fcm_json_enabled)) {
                    if (appConfig.localyticsKey == null && appConfig.omnitureKey == null && appConfig.flurryKey == null && appConfig.googleAnalyticsKey == null) {
                        analyticsProviderList.add(FirebaseHandler(this@WhiteLabelActivity))
                    }
                }
                if (useFacebook && facebookApiKey != null) {
                    if (facebookApiKey!!.isNotEmpty()) {
                        analyticsProviderList.add(FacebookHandler(this@WhiteLabelActivity, facebookApiKey!!))
                    }
                }
                val analyticsManager = AnalyticsManager.getInstance()
                if (analyticsManager != null) {
                    analyticsManager.trackers.addAll(analyticsProviderList)
                }
            }
        }, Action1<Throwable> { })

        val inclusiveIssueSettings = getSharedPreferences(inclusivePrefsName, Context.MODE_PRIVATE)

        // The inclusive issue prompt appears in classic mode only, when the config names an issue
        // id other than 0 and inclusiveFirstKey is still unset or true.
        if (appConfig.inclusive_issue_id != 0 && classTypeValue == 0 && inclusiveIssueSettings.getBoolean(inclusiveFirstKey, true)) {

            // mark as no longer the first time in case user says no to popup prompt
            inclusiveIssueSettings.edit().putBoolean(inclusiveFirstKey, false).apply()

            val id = appConfig.inclusive_issue_id
            val title = R.string.inclusive_issue_download_dialog_title
            val message = R.string.inclusive_issue_download_dialog_text

            val args = Bundle()
            args.putInt("title", title)
            args.putInt("msg", message)
            args.putInt("id", id)

            // Title, message and id travel as fragment arguments, so the fragment manager can
            // rebuild the dialog with them.
            val newFragment = InclusiveIssueDialog()
            newFragment.arguments = args

            newFragment.show(supportFragmentManager, null)
        }

        if (classTypeValue == 0) {
            // if apps api setting is test then show subs,
            // else show subs only in production
            val subs_api_state = appConfig.subscriptionApiState
            // A test device with API state test enables subscriptions; otherwise only the state
            // production does, compared case-insensitively. For example, state test on a non-test
            // device gives false. In omniture or live mode the previous value is kept.
            if (appConfig.test_device && "test".equals(subs_api_state, ignoreCase = true)) {
                subscriptionEnabled = true
            } else {
                subscriptionEnabled = "production".equals(subs_api_state, ignoreCase = true)
            }
        }

        if (subscriptionEnabled) {
            val items = (drawerList.adapter as HeaderViewListAdapter).wrappedAdapter as ArrayAdapter<Triple<Int, String, Int>?>
            // Inserts My Account at index 3 unless the row there already has either its icon or
            // its title. With the classic rows, index 3 is right after Favorites.
            myAccountPosition = 3
            val item = items.getItem(myAccountPosition)!!
            if (item.first != R.drawable.my_account && item.second != getResources().getString(R.string.myaccount_title)) {
                items.insert(Triple(R.drawable.my_account, getResources().getString(R.string.myaccount_title), 0), myAccountPosition)
            }
        }

        // Share visibility follows the config, and the menu is invalidated only when the
        // visibility actually changes.
        if (shareMenuItem != null) {
            val sharingEnabled = appConfig.isSharingEnabled
            if (sharingEnabled != shareMenuItem!!.isVisible) {
                shareMenuItem!!.isVisible = sharingEnabled
                invalidateOptionsMenu()
            }
        }
    }

    /**
     * The popup is shown without a title, under the tag SubscriptionsPopup.
     */
    fun onEventMainThread(event: SubscriptionPopupEvent) {
        val newFragment = SubscriptionsPopupFragment()
        newFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0)
        newFragment.show(supportFragmentManager, "SubscriptionsPopup")
    }

    /**
     * Handled on a background thread. A successful purchase whose product has a currency code
     * posts an Item purchased event with name, price and currency.
     */
    fun onEventBackgroundThread(event: ProductPurchasedEvent) {
        if (event.mResult == BillingManager.BILLING_RESPONSE_RESULT_OK && event.mProduct != null && event.mProduct!!.currencyCode != null) {
            val value = event.mProduct!!.productIdentifier
            val currency = event.mProduct!!.currencyCode!!
            // Price is given in micro units: 4990000 divided by 1000000 gives 4.99, sent as the
            // text 4.99.
            val price = (event.mProduct!!.priceMicroUnits / 1000000f).toString()
            val name = event.mProduct!!.title!!

            val analyticsEvent = AnalyticsEvent()

            analyticsEvent.mEventDescription = "Item purchased"

            val parameters = HashMap<String, String>()
            parameters["issue"] = name
            parameters["price"] = price
            parameters["currency"] = currency
            analyticsEvent.mParameters = parameters
            EventBus.getDefault().post(analyticsEvent)
        }
    }

    /**
     * Queues a decompression with an explicit destination; the request is dropped when no
     * decompressor exists.
     */
    fun onEvent(event: DecompressIssueEvent) {
        if (decompressor != null) {
            decompressor!!.enqueue(event.mMIBFilePath,
                    event.mDestinationDirectory)
        }
    }

    /**
     * Billing results go to the billing core only when the coordinator is ready, while super still
     * receives every result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val billingManager = BillingManager.INSTANCE
        if (billingManager!!.isReady())
            com.alvavex.svenbenny.billing.core.BillingManager.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * In omniture or live mode the back key is consumed: it leaves the activity only when there is
     * no readable non-demo issue with issue.xml, and otherwise does nothing. Other keys, and back
     * in classic mode, go to the base class.
     */
    public override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && (omnitureEnabled || liveEnabled)) {
            val sharedPrefs = getSharedPreferences(ReadingPreferences.prefsName(),
                    Context.MODE_PRIVATE)
            var xmlPathToRead = sharedPrefs.getString(ReadingPreferences.xmlPathKey(), null)
            if (xmlPathToRead != null && xmlPathToRead.contains("/files/demo/demo")) {
                xmlPathToRead = null
            }
            val indexxml = File("$xmlPathToRead" + File.separator + "issue.xml")

            if (xmlPathToRead == null || !indexxml.exists()) {
                super.onBackPressed()
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * A plain revokeIssues string on the bus sends the classic app back to the library by posting
     * a SwitchFragmentEvent. Other strings are ignored.
     */
    fun onEventMainThread(event: String) {
        if ("revokeIssues" == event) {
            if (!omnitureEnabled && !liveEnabled) {
                val title = resources.getString(R.string.issues_title)
                EventBus.getDefault().post(SwitchFragmentEvent(title))
            }
        }
    }

    /**
     * Returns the folder flag saved by saveFolderSectionPref. Before anything has been saved, it
     * returns the cached value, false by default.
     */
    private fun loadFolderSectionEnabled(): Boolean {
        val cont = getSharedPreferences(activityPrefsName, Context.MODE_PRIVATE)
        if (cont.contains(folderSectionEnabledKey)) {
            cachedFolderSectionEnabled = cont.getBoolean(folderSectionEnabledKey, false)
        }
        return cachedFolderSectionEnabled
    }

    /**
     * Saves the live tag and section flags that onCreate restores. With forced logout, it also
     * stores this pid, the value onCreate compares against to detect a new process.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(liveNameWindowKey, liveFragmentTag)
        outState.putBoolean(archiveFragKey, isArchiveShown)
        outState.putBoolean(fragWithNameKey, fragmentWithName)

        if (resources.getBoolean(R.bool.app_enable_initial_page) && resources.getBoolean(R.bool.enable_force_logout)) {
            val preferences = ProcessPreferences(applicationContext)
            preferences.editor?.putInt("process_id", Process.myPid())
            preferences.editor?.commit()
        }

        super.onSaveInstanceState(outState)
    }

    /**
     * A visible live fragment counts as full screen; otherwise the base class decides.
     */
    override fun isFullScreenFragmentVisible(): Boolean {
        val currentFragment = supportFragmentManager.findFragmentByTag(liveFragmentTag)
        return if (currentFragment != null && currentFragment.isVisible)
            true
        else
            super.isFullScreenFragmentVisible()
    }

    /**
     * Pull-to-refresh clears the service's config and fetches a new one. On success the new config
     * is stored, the cache cleared, configRefreshed set, and the activity restarted with its own
     * intent and no animation. On failure the spinner stops and a toast is shown; offline, only
     * the toast and spinner stop happen.
     */
    override fun onRefresh() {
        if (NetworkUtils.isConnected(this)) {
            if (isFulfillmentBound) {
                // Clearing appConfigLoaded and appConfig first means other readers see no config
                // until the fetch returns.
                fulfillmentBinder!!.service.appConfigLoaded = false
                fulfillmentBinder!!.service.appConfig = null
                fulfillmentBinder!!.service.fetchAppConfig(object : ServiceCallbacks.AppConfigCallback {
                    override fun onAppConfigLoaded(config: AppConfig?) {
                        fulfillmentBinder!!.service.removeAppConfigListener(this)

                        if (config == null) {
                            swipeRefreshLayout.isRefreshing = false
                            Toast.makeText(applicationContext, R.string.unable_to_fetch_appconfig, Toast.LENGTH_LONG).show()
                        } else {
                            fulfillmentBinder!!.service.appConfig = config
                            AppConfigCache.config = null
                            BaseIssueActivity.configRefreshed = true
                            configReloadRequested = true
                            // finish followed by startActivity, wrapped in
                            // overridePendingTransition(0, 0), replaces the screen without a
                            // visible transition. configRefreshed then keeps the shared services
                            // bound across the restart and makes the new onCreate open the
                            // library.
                            val refresh = intent
                            overridePendingTransition(0, 0)
                            refresh.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                            finish()

                            overridePendingTransition(0, 0)
                            startActivity(refresh)
                        }
                    }
                })
            }
            configReloadRequested = true
        } else {
            Toast.makeText(applicationContext, R.string.no_internet_connection, Toast.LENGTH_LONG).show()
            swipeRefreshLayout.isRefreshing = false
        }
    }

    /**
     * Asks whether to download the inclusive issue. As a nested class built without arguments it
     * can be recreated by the fragment manager, and it reads title, message and id from its
     * arguments. Yes starts the download and opens Now Reading; No only closes the dialog.
     */
    class InclusiveIssueDialog : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val title = arguments!!.getInt("title")
            val message = arguments!!.getInt("msg")
            val id = arguments!!.getInt("id")
            return AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton(android.R.string.yes, DialogInterface.OnClickListener { dialog, whichButton ->
                val serviceConnector = ServiceConnector.get()
                serviceConnector!!.downloadProductById(id.toLong())

                // The cast relies on the dialog being hosted by WhiteLabelActivity, which is where
                // setupFromAppConfig shows it.
                val activity = activity as WhiteLabelActivity

                val intent = resources.getString(R.string.nowreading_title)
                activity.switchFragment(intent, 0)
            }).setNegativeButton(android.R.string.no, DialogInterface.OnClickListener { dialog, whichButton -> }).create()
        }

        override fun onDestroyView() {
            super.onDestroyView()
        }
    }

    /**
     * Process-wide state and helpers. Its fields outlive any single activity and are shared by
     * every instance, and its functions read or write a given activity's private fields on behalf
     * of the service connection callbacks.
     */
    companion object {

        lateinit var firebaseAnalytics: FirebaseAnalytics

        /**
         * Sends one screen view carrying campaign parameters parsed from a store details URL built
         * from the package name and the stored referrer, then removes the referrer so the hit is
         * sent once. Nothing is sent when no referrer, or an empty one, is stored.
         */
        fun setAnalyticsTrackers(mActivity: Activity, key: String?) {
            ReferrerStore.init(mActivity.applicationContext)
            if (ReferrerStore.referrerName != null) {
                if (ReferrerStore.referrerName!!.isNotEmpty()) {
                    val tracker = GoogleAnalytics.getInstance(mActivity.applicationContext).newTracker(key)
                    val url = ("https://play.google.com/store/apps/details?id=" + mActivity.packageName +
                            "&referrer=" + ReferrerStore.referrerName)
                    tracker.send(HitBuilders.ScreenViewBuilder().setCampaignParamsFromUrl(url).build())
                    ReferrerStore.removeReferrer()
                }
            }
        }

        /**
         * Start section name. onCreate loads it from brand_start_in, and showStartPage may
         * overwrite it with Library.
         */
        var startInSection: String? = null
        val libraryTag = "Library"
        private val myAccountTag = "MyAccount"
        private val liveTag = "Live"
        /**
         * A live window's tag_name must equal this value for switchFragment to treat that window's
         * title as live.
         */
        private var liveTagName = "Live"
        private val helpTag = "Help"
        const val logTag = "WhiteLabelActivity"
        /**
         * omnitureEnabled and liveEnabled select the omniture or live layout in place of the
         * classic library throughout this class; their setters are private.
         */
        var omnitureConfigEnabled: Boolean = false
            private set
        private var omnitureKeyEnabled: Boolean = false
        lateinit var aboutTitle: String
        lateinit var archiveTitle: String
        lateinit var favoritesTitle: String
        lateinit var helpTitle: String
        lateinit var myAccountTitle: String
        lateinit var issuesTitle: String
        /**
         * Set from the config in serviceConnection; when it is true, the RSS row is added.
         */
        var rssFeedEnabled: Boolean = false
        var liveEnabled: Boolean = false
            private set
        var omnitureEnabled: Boolean = false
            private set
        /**
         * Preference file names and keys. activityPrefsName holds LaunchFrom, CheckConfigState,
         * isFirstTime and the folder flag.
         */
        const val inclusivePrefsName = "InclusiveIssuePreferences"
        const val inclusiveFirstKey = "InclusiveIssueFirst"
        const val downloadCompletePrefsName = "DownloadCompletePreferences"
        const val activityPrefsName = "com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity"
        private const val folderSectionEnabledKey = "folder_section_enabled"
        const val rssFeedUrlKey = "rss_feed_url"
        private const val liveNameWindowKey = "liveNameWindow"
        private const val archiveFragKey = "archive_frag"
        private const val fragWithNameKey = "frag_with_name"
        /**
         * Chosen by setupFromAppConfig in classic mode. It also governs the My Account row and
         * start section, and it shifts the position of the live rows.
         */
        var subscriptionEnabled: Boolean = false
            private set
        private var brandLiveEnabled: Boolean = false

        /**
         * These companion accessors only read or write fields of the activity passed in; they hold
         * no state of their own.
         */
        fun isFolderSectionEnabled(mActivity: WhiteLabelActivity): Boolean {
            return mActivity.folderSectionEnabled
        }

        fun setFolderSectionEnabled(mActivity: WhiteLabelActivity, hasFolders: Boolean) {
            mActivity.folderSectionEnabled = hasFolders
        }

        fun getLogoutManager(mActivity: WhiteLabelActivity): LogoutSettings? {
            return mActivity.logoutSettings
        }

        fun getProgressDialog(mActivity: WhiteLabelActivity): ProgressDialog? {
            return mActivity.progressDialog
        }

        fun isAdbConfigPresent(mActivity: WhiteLabelActivity): Boolean {
            return mActivity.hasAdbMobileConfig()
        }

        /**
         * Returns a new empty list on each call, which setupFromAppConfig then fills.
         */
        fun createHandlerList(mActivity: WhiteLabelActivity): ArrayList<AnalyticsHandler> {
            return ArrayList()
        }

        /**
         * Written with commit, which blocks until the value has been written.
         */
        fun saveFolderSectionPref(mActivity: WhiteLabelActivity, hasFolders: Boolean) {
            val preferences = mActivity.getSharedPreferences(activityPrefsName, Context.MODE_PRIVATE)
            val edit = preferences.edit()
            edit.putBoolean(folderSectionEnabledKey, hasFolders)
            edit.commit()
        }

        /**
         * Places the RSS row just before the current last row. With rows Now Reading, Library,
         * Favorites, About, the result is Now Reading, Library, Favorites, RSS Feed, About.
         */
        fun addRssMenuItem(mActivity: WhiteLabelActivity) {
            val items = (mActivity.drawerList.adapter as HeaderViewListAdapter).wrappedAdapter as ArrayAdapter<Triple<Int, String, Int>>
            val item = items.getItem(items.count - 1)
            items.remove(item)
            if (DeviceUtils.isTablet(mActivity)) {
                items.add(Triple(R.drawable.rss_feed_tablet, mActivity.resources.getString(R.string.rss_feed_title), 0))
            } else {
                items.add(Triple(R.drawable.rss_feed_smartphone, mActivity.resources.getString(R.string.rss_feed_title), 0))
            }
            items.add(item)
        }

        /**
         * Inserts one drawer row for each live window with a non-empty name and URL, right after
         * the fixed rows. The index is 3, or 4 with subscriptions, in classic mode, and 1 or 2 in
         * omniture or live mode. For example, classic mode with subscriptions and windows A and B
         * puts A at 4 and B at 5. The third value is the window index, later used as vid.
         */
        fun addLiveMenuItems(mActivity: WhiteLabelActivity) {
            if (brandLiveEnabled) {
                val items = (mActivity.drawerList.adapter as HeaderViewListAdapter).wrappedAdapter as ArrayAdapter<Triple<Int, String, Int>>
                val con = mActivity.fulfillmentBinder!!.service.appConfig!!.liveWindowData
                var count = if (omnitureEnabled || liveEnabled) {
                    if (subscriptionEnabled) 2 else 1
                } else {
                    if (subscriptionEnabled) 4 else 3
                }
                if (con != null && con.size > 0) {
                    for (i in con.indices) {
                        if (con[i].name != null && con[i].name!!.isNotEmpty() && con[i].live_url != null && con[i].live_url!!.isNotEmpty()) {
                            val resourceId: Int
                            // Only the first four windows get icons, looked up by fixed drawable
                            // names; later windows, or missing drawables, get 0.
                            resourceId = when (i) {
                                0 -> mActivity.resources.getIdentifier("live", "drawable", mActivity.packageName)
                                1 -> mActivity.resources.getIdentifier("second_live", "drawable", mActivity.packageName)
                                2 -> mActivity.resources.getIdentifier("third_live", "drawable", mActivity.packageName)
                                3 -> mActivity.resources.getIdentifier("fourth_live", "drawable", mActivity.packageName)
                                else -> 0
                            }
                            items.insert(Triple(resourceId, con[i].name!!, i), count)
                            count++
                        }
                    }

                    // The first qualifying window is remembered for the live/open link.
                    for (b in con.indices) {
                        if (con[b].name != null && !con[b].name!!.isEmpty() && con[b].live_url != null && con[b].live_url!!.isNotEmpty()) {
                            mActivity.liveWindowName = con[b].name
                            mActivity.liveWindowIndex = b
                            break
                        }
                    }
                }
            }
        }

        /**
         * Runs in classic mode only and decides the opening section from the last read issue and
         * the isFirstTime flag, which reads false until this method stores true. With no readable
         * issue it opens the library when CheckConfigState allows. On the first run it uses
         * brand_start_in, mapping None to the library, and always reaches showStartSection at the
         * end.
         */
        fun showStartPage(mActivity: WhiteLabelActivity) {
            if (!omnitureEnabled && !liveEnabled) {
                val applicationPreferences = mActivity.getSharedPreferences(activityPrefsName, Context.MODE_PRIVATE)
                val isFirstTime = applicationPreferences.getBoolean("isFirstTime", false)

                val sharedPrefs = mActivity.getSharedPreferences(ReadingPreferences.prefsName(), Context.MODE_PRIVATE)
                var xmlPathToRead = sharedPrefs.getString(ReadingPreferences.xmlPathKey(), null)
                if (xmlPathToRead != null && xmlPathToRead.contains("/files/demo/demo")) {
                    xmlPathToRead = null
                }

                val fullPath = "$xmlPathToRead" + File.separator + "issue.xml"
                val indexxml = File(fullPath)
                // As in onCreate, a LaunchFrom of false forces CheckConfigState to true so the
                // library fallback can run.
                val LaunchFrom = applicationPreferences.getBoolean("LaunchFrom", true)
                if (!LaunchFrom) {
                    applicationPreferences.edit().putBoolean("CheckConfigState", true).commit()
                }
                // No last issue: after the first run, the library opens when CheckConfigState is
                // true. On the first run brand_start_in is taken, and None is turned into Library
                // and shown at once.
                if (xmlPathToRead == null) {
                    if (isFirstTime) {
                        if (applicationPreferences.getBoolean("CheckConfigState", true)) {
                            startInSection = libraryTag
                            mActivity.showStartSection()
                        }
                    } else {
                        startInSection = mActivity.resources.getString(R.string.brand_start_in)
                        if (startInSection!!.equals("None", ignoreCase = true)) {
                            startInSection = libraryTag
                            mActivity.showStartSection()
                        }
                    }
                } else if (!indexxml.exists()) {
                    // A last issue path without issue.xml opens the library, again subject to
                    // CheckConfigState.
                    if (applicationPreferences.getBoolean("CheckConfigState", true)) {
                        startInSection = libraryTag
                        mActivity.showStartSection()
                    }
                }
                // On the first run the chosen section opens here, and isFirstTime is then stored
                // as true so later launches skip this step.
                if (!isFirstTime) {
                    mActivity.showStartSection()
                    applicationPreferences.edit().putBoolean("isFirstTime", true).commit()
                }
            }
        }

        /**
         * Undoes the orientation lock that showLoadingDialog set.
         */
        fun resetOrientation(activity: Activity) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR)
        }
    }
}

/*
 * Android service that sets up an HTTP client for a backend, then loads and keeps app config,
 * folders, library and subscription data for the app. onCreate builds storage paths, a user-agent
 * string, an OkHttp client with a response cache, a Gson instance and a Retrofit BackendService,
 * then fetches the app config at once or waits for a connectivity broadcast. The config and
 * folders loaders are guarded by loading flags and report to listener sets through companion
 * notify helpers, and the listener passed to the starting call is removed once it has a result.
 * Purchase verification, subscription cancellation, download notices and registration updates
 * refuse to run until appConfigLoaded is set. Clients reach the service through LocalBinder or the
 * companion instance, which is set only between onCreate and onDestroy.
 */
package com.alvavex.svenbenny.serviceplus

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Binder
import android.os.Build
import android.os.Environment
import android.os.IBinder
import android.provider.Settings
import android.util.Log

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.alvavex.fulfillmentkit.BackendService
import com.alvavex.fulfillmentkit.R
import com.alvavex.fulfillmentkit.util.CacheUtils
import com.alvavex.fulfillmentkit.util.UserAgentInterceptor
import com.alvavex.fulfillmentkit.model.ApplicationConfig
import com.alvavex.fulfillmentkit.model.Categories
import com.alvavex.fulfillmentkit.model.Issue
import com.alvavex.fulfillmentkit.model.Subscription
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig
import com.alvavex.svenbenny.serviceplus.pojos.Banner
import com.alvavex.svenbenny.serviceplus.pojos.BannerTypeAdapter
import com.alvavex.svenbenny.serviceplus.pojos.CheckAccess
import com.alvavex.svenbenny.serviceplus.pojos.Folders
import com.alvavex.svenbenny.serviceplus.pojos.Library
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusIssue
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusSubscription

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.TimeUnit

import okhttp3.Cache
import okhttp3.OkHttpClient

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

import rx.Subscriber
import rx.Observable
import rx.functions.Func1

/**
 * One instance is published through the companion's instance, and bound clients get that same
 * object from LocalBinder. Callbacks from enqueued calls reach the main thread through the
 * Retrofit callback executor, so the loading flags and cached results below are updated there. The
 * synchronous verify and cancel calls instead block whichever thread invokes them.
 */
@Deprecated("Use {@link FulfillmentKitService} instead.")
class FulfillmentService : Service() {

    /**
     * Last access-check result, written only by AccessCheckCallback: the converted body on
     * success, null on failure.
     */
    private var checkAccess: CheckAccess? = null
    /**
     * Last result of loadFolders: null before the first load and after any failed one.
     */
    private var folders: Folders? = null

    /**
     * Null until fetchAppConfig succeeds, and null again after any failed fetch. appConfigLoaded
     * stays true once set, so a success followed by a failure leaves it true while appConfig is
     * null.
     */
    var appConfig: AppConfig? = null
    /**
     * Absolute path ending in the platform separator. It sits under the external Downloads files
     * directory when storage is mounted, otherwise under internal filesDir.
     */
    var issuesDir: String? = null
    /**
     * Starts from the max_request_size resource and is replaced by the config's
     * max_issue_request_size only when that value is above zero. For example, a resource value of
     * 20 with a config value of 0 keeps 20.
     */
    var maxRequestSize: Int = 0
    /**
     * Built once in onCreate and handed to UserAgentInterceptor, which the OkHttp client uses for
     * every request.
     */
    var userAgent: String? = null
    /**
     * Each flag is set while its request is in flight and makes a repeat call return early. The
     * response and failure paths clear it, and accessLoading is cleared by AccessCheckCallback.
     */
    var accessLoading: Boolean = false
    var foldersLoading: Boolean = false
    var libraryLoading: Boolean = false

    /**
     * appConfigLoading stops a second config request from starting while one is running.
     * appConfigLoaded gates the purchase, cancel, download and registration calls.
     */
    var appConfigLoading: Boolean = false
    var appConfigLoaded: Boolean = false

    /**
     * Because these are CopyOnWriteArraySets, a listener added twice is held once. The notify
     * helpers iterate a snapshot, so a listener can be removed while a notification runs without a
     * ConcurrentModificationException.
     */
    val appConfigListeners = CopyOnWriteArraySet<ServicePlusCallbacks.AppConfigCallback>()
    val checkAccessListeners = CopyOnWriteArraySet<ServicePlusCallbacks.CheckAccessCallback>()
    val foldersListeners = CopyOnWriteArraySet<ServicePlusCallbacks.FoldersCallback>()

    private var cacheDir: String? = null
    private var brandAppName: String? = null
    /**
     * Tracks whether connectivityReceiver is currently registered, so onDestroy unregisters it at
     * most once. Unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    private var receiverRegistered = false

    private val binder = LocalBinder()

    /**
     * Null until onCreate builds it. Every request method dereferences it with !!, so calling one
     * before onCreate throws NullPointerException.
     */
    internal var backendService: BackendService? = null
    var library: Library? = null
    /**
     * Loaded from shared preferences in onCreate and persisted by saveSessionToken. It is sent
     * with the library and download-complete requests.
     */
    var sessionToken: String? = null

    /**
     * Gson with the Banner adapter registered. This same instance is passed to every
     * ServicePlusUtils.convert call, including those in the nested mappers and in
     * AccessCheckCallback.
     */
    private var gson: Gson? = null
    /**
     * Owns the 1 MiB response cache that fetchLibrary prunes on a forced refresh.
     */
    private var httpClient: OkHttpClient? = null

    /**
     * Registered only when onCreate finds no network. On the first broadcast that reports a
     * connected or connecting network, it unregisters itself and starts the config fetch.
     * Broadcasts reporting no network are ignored, and the receiver stays registered.
     */
    private val connectivityReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val connManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo: NetworkInfo? = connManager.activeNetworkInfo
            if (networkInfo != null && networkInfo.isConnectedOrConnecting) {
                // Clearing the flag right after unregistering keeps onDestroy from unregistering
                // the receiver a second time.
                unregisterReceiver(this)
                receiverRegistered = false
                fetchAppConfig()
            }
        }
    }

    /**
     * Reads versionName for this app's own package. If the package manager cannot find the
     * package, the string 0.1 is used instead.
     */
    private val appVersion: String
        get() {
            val packageManager = packageManager
            val packageName = applicationInfo.packageName
            var version: String
            try {
                val packageInfo = packageManager.getPackageInfo(packageName, 0)
                version = packageInfo.versionName
            } catch (e: PackageManager.NameNotFoundException) {
                version = "0.1"
            }

            return version
        }

    /**
     * Updates the in-memory token and writes it to preferences with apply, so onCreate can reload
     * it after a restart.
     */
    fun saveSessionToken(sessionToken: String?) {
        this.sessionToken = sessionToken
        this.getSharedPreferences(prefsName, 0).edit().putString(sessionTokenKey, this.sessionToken).apply()
    }

    /**
     * Returns the value stored under appUuidKey. On the first call it copies
     * Settings.Secure.ANDROID_ID into preferences, so later calls return that stored copy even if
     * ANDROID_ID changes.
     */
    fun getAppUuid(): String {
        var uuid = this.getSharedPreferences(prefsName, 0).getString(appUuidKey, null)
        if (uuid == null) {
            uuid = Settings.Secure.getString(this.contentResolver, Settings.Secure.ANDROID_ID)
            this.getSharedPreferences(prefsName, 0).edit().putString(appUuidKey, uuid).apply()
        }

        return uuid
    }

    /**
     * Returns the Rx Observable from BackendService without subscribing to it. No request runs
     * until a caller subscribes.
     */
    val categories: Observable<Categories>
        get() = backendService!!.categories()

    /**
     * The order of steps matters. The user agent needs getAppUuid and appVersion, the OkHttp
     * client needs the finished user agent and the cache directory, and Retrofit needs the client
     * and gson. fetchAppConfig needs backendService, so starting it any earlier would dereference
     * a null backendService.
     */
    override fun onCreate() {
        super.onCreate()
        // Published first so other components can reach the service through the companion as soon
        // as it exists.
        instance = this

        this.sessionToken = this.getSharedPreferences(prefsName, 0).getString(sessionTokenKey, null)

        val baseDir: String
        // Uses the app-specific external Downloads directory only when external storage reports
        // MEDIA_MOUNTED, otherwise internal storage.
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            baseDir = applicationContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.absolutePath
        } else {
            baseDir = applicationContext.filesDir.absolutePath
        }
        this.issuesDir = baseDir + File.separator + issuesDirName + File.separator
        this.cacheDir = baseDir + File.separator + cacheDirName + File.separator

        // Creates the issues and cache directories, with any missing parents, when they are
        // absent.
        val issues = File(this.issuesDir!!)
        if (!issues.exists()) {
            issues.mkdirs()
        }

        val cache = File(this.cacheDir!!)
        if (!cache.exists()) {
            cache.mkdirs()
        }

        this.brandAppName = resources.getString(R.BrandIds.brand_app_name)
        val brandId = getString(R.BrandIds.brand_id)
        val apiKey = getString(R.BrandIds.brand_api_key)
        val appVersion = appVersion
        val deviceLocale = Locale.getDefault().language + "_" + Locale.getDefault().country

        // Screen size is reported as long side x short side
        val metrics = resources.displayMetrics
        // In portrait, a 1080x1920 screen reports widthPixels 1080 and heightPixels 1920, so width
        // becomes 1920 and height 1080. In landscape the same screen reports 1920 and 1080, which
        // are used as they are.
        val orientation = resources.configuration.orientation
        val width: Int
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            width = metrics.widthPixels
        } else {
            width = metrics.heightPixels
        }
        val height: Int
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            height = metrics.heightPixels
        } else {
            height = metrics.widthPixels
        }

        // The store resource flags take precedence over the manufacturer, and store_amazon wins
        // over store_google. Only when neither flag is set does a device whose manufacturer equals
        // Amazon (ignoring case) report Amazon; every other device reports Android.
        val device: String
        if (resources.getBoolean(R.StoreIds.store_amazon)) {
            device = "Amazon"
        } else if (resources.getBoolean(R.StoreIds.store_google)) {
            device = "GooglePlay"
        } else if (Build.MANUFACTURER.equals("Amazon", ignoreCase = true)) {
            device = "Amazon"
        } else {
            device = "Android"
        }

        // Produces a string such as <brandId> <version> (Android 1920x1080 320ppi; Android
        // <release>; en_US; <brandId>; <version>; <uuid>; <apiKey>). The xdpi value is truncated
        // to an integer.
        this.userAgent = brandId + ' ' + appVersion + " (" + device + ' ' + width + 'x' + height + ' ' + metrics.xdpi.toInt() + "ppi; "
        this.userAgent += "Android " + Build.VERSION.RELEASE + "; " + deviceLocale + "; " + brandId + "; " + appVersion + "; "
        this.userAgent += this.getAppUuid() + "; " + apiKey + ')'

        // Initialize OkHttp client
        val client = OkHttpClient.Builder()
                .cache(Cache(cache, 1024L * 1024))
                .readTimeout(30L, TimeUnit.SECONDS)
                .connectTimeout(30L, TimeUnit.SECONDS)

        // The interceptor receives the user agent as a finished string, so all three parts must be
        // appended before this point. The cache limit set above is 1024 x 1024 = 1,048,576 bytes.
        this.httpClient = client
                .addInterceptor(UserAgentInterceptor(this.userAgent!!))
                .build()

        this.gson = GsonBuilder()
                .registerTypeAdapter(Banner::class.java, BannerTypeAdapter().nullSafe())
                .create()

        this.maxRequestSize = resources.getInteger(R.ValueIds.max_request_size)

        // The base URL is service_plus_url, then the API version, then a trailing slash, which
        // Retrofit requires of a base URL. fetchLibrary rebuilds the same prefix to match cached
        // issue URLs.
        val retrofit = Retrofit.Builder()
                .baseUrl(getString(R.BrandIds.service_plus_url) + resources.getString(R.BrandIds.brand_api_version) + "/")
                .client(this.httpClient!!)
                // Call callbacks run on the main thread, as Retrofit does on a device (it knows only Dalvik as Android).
                .callbackExecutor { android.os.Handler(android.os.Looper.getMainLooper()).post(it) }
                .addConverterFactory(GsonConverterFactory.create(this.gson!!))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build()
        this.backendService = retrofit.create(BackendService::class.java)

        val connManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connManager.activeNetworkInfo
        // Only the app config is requested here. Folders, library and subscriptions wait for
        // explicit calls.
        if (networkInfo != null && networkInfo.isConnectedOrConnecting) {
            fetchAppConfig()
        } else {
            registerReceiver(this.connectivityReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
            receiverRegistered = true
        }
    }

    /**
     * Unregisters the receiver if it is still waiting, drops every listener so none is called
     * afterwards, and clears the companion instance. In-flight calls are not cancelled, so their
     * callbacks can still run and update this object's fields.
     */
    override fun onDestroy() {
        if (receiverRegistered) {
            unregisterReceiver(this.connectivityReceiver)
        }
        this.appConfigListeners.clear()
        this.checkAccessListeners.clear()
        this.foldersListeners.clear()
        instance = null
        super.onDestroy()
    }

    /**
     * Every bind returns the same LocalBinder instance.
     */
    override fun onBind(intent: Intent): IBinder? {
        return this.binder
    }

    fun addAppConfigListener(listener: ServicePlusCallbacks.AppConfigCallback) {
        this.appConfigListeners.add(listener)
    }

    fun removeAppConfigListener(listener: ServicePlusCallbacks.AppConfigCallback) {
        this.appConfigListeners.remove(listener)
    }

    /**
     * A listener passed here is added before the loading check, so a call made while a fetch is in
     * flight joins that fetch and hears its result. Only the listener of the call that started the
     * fetch is removed afterwards. Listeners that joined stay registered and hear every later
     * result until removed.
     */
    fun fetchAppConfig(listener: ServicePlusCallbacks.AppConfigCallback? = null) {
        listener?.let {
            this.appConfigListeners.add(it)
        }

        if (this.appConfigLoading) {
            return
        }

        this.appConfigLoading = true
        this.backendService!!.getApplicationConfigCall().enqueue(object : Callback<ApplicationConfig> {
            override fun onResponse(call: Call<ApplicationConfig>, response: Response<ApplicationConfig>) {
                appConfigLoading = false
                // A non-2xx answer is routed through onFailure, so listeners get a null config and
                // appConfig is cleared, exactly as for a network error.
                if (!response.isSuccessful) {
                    onFailure(call, IOException("Non success response"))
                    return
                }

                appConfig = ServicePlusUtils.convert<AppConfig>(AppConfig::class.java, response.body()!!, gson!!)
                if (appConfig!!.max_issue_request_size > 0) {
                    maxRequestSize = appConfig!!.max_issue_request_size
                }

                // appConfigLoaded is set before listeners run, so a listener may call the gated
                // endpoints immediately.
                appConfigLoaded = true
                notifyAppConfigListeners(this@FulfillmentService)

                listener?.let {
                    appConfigListeners.remove(listener)
                }
            }

            override fun onFailure(call: Call<ApplicationConfig>, throwable: Throwable) {
                appConfigLoading = false
                // Clearing appConfig does not reset appConfigLoaded, so the gated endpoints stay
                // enabled after a later failure.
                appConfig = null
                notifyAppConfigListeners(this@FulfillmentService)

                listener?.let {
                    appConfigListeners.remove(listener)
                }
            }
        })
    }

    /**
     * Follows the same flow as fetchAppConfig. A listener joins any load in flight, the result or
     * null reaches every folders listener, and only the listener of the starting call is removed.
     */
    fun loadFolders(listener: ServicePlusCallbacks.FoldersCallback? = null) {
        listener?.let {
            this.foldersListeners.add(it)
        }

        if (this.foldersLoading) {
            return
        }

        this.foldersLoading = true
        this.backendService!!.getFoldersCall().enqueue(object : Callback<com.alvavex.fulfillmentkit.model.Folders> {
            override fun onResponse(call: Call<com.alvavex.fulfillmentkit.model.Folders>, response: Response<com.alvavex.fulfillmentkit.model.Folders>) {
                foldersLoading = false
                if (!response.isSuccessful) {
                    onFailure(call, IOException("Non success response"))
                    return
                }

                folders = ServicePlusUtils.convert<Folders>(Folders::class.java, response.body()!!, gson!!)

                notifyFoldersListeners(this@FulfillmentService)

                listener?.let {
                    foldersListeners.remove(listener)
                }
            }

            override fun onFailure(call: Call<com.alvavex.fulfillmentkit.model.Folders>, throwable: Throwable) {
                foldersLoading = false
                folders = null
                notifyFoldersListeners(this@FulfillmentService)

                listener?.let {
                    foldersListeners.remove(listener)
                }
            }
        })
    }

    /**
     * The callback stores the result a second time. It receives null on failure, so a failed load
     * through this method clears a library loaded earlier. Calling fetchLibrary directly only sets
     * library on success.
     */
    fun loadLibrary() {
        this.fetchLibrary(object : ServicePlusCallbacks.LibraryCallback {
            override fun onLibraryLoaded(library: Library?) {
                this@FulfillmentService.library = library
            }
        }, false)
    }

    /**
     * Unlike the config and folders loaders, this keeps no listener set. A call made while a load
     * is running returns without ever calling its listener.
     */
    fun fetchLibrary(listener: ServicePlusCallbacks.LibraryCallback, forceRefresh: Boolean) {
        if (this.libraryLoading) {
            return
        }

        this.libraryLoading = true

        // Before the request, a forced refresh removes cached responses whose URL matches the base
        // prefix followed by issues/.*, so those entries are not reused from the cache.
        if (forceRefresh) {
            CacheUtils.removeMatchingUrls(this.httpClient!!.cache()!!,
                    getString(R.BrandIds.service_plus_url) + resources.getString(R.BrandIds.brand_api_version) + "/" +
                            "issues/.*")
        }

        backendService!!.getLibraryCall(sessionToken).enqueue(object : Callback<com.alvavex.fulfillmentkit.model.Library> {
            override fun onResponse(call: Call<com.alvavex.fulfillmentkit.model.Library>, response: Response<com.alvavex.fulfillmentkit.model.Library>) {
                libraryLoading = false
                if (!response.isSuccessful) {
                    listener.onLibraryLoaded(null)
                    return
                }

                // Expired products are filtered out of the converted library in place before it is
                // stored and handed to the listener.
                library = ServicePlusUtils.convert<Library>(Library::class.java, response.body()!!, gson!!)
                library = removeExpiredProducts(library!!)

                listener.onLibraryLoaded(library)
            }

            // The listener runs before libraryLoading is cleared. A fetchLibrary call made from
            // inside the listener on this path therefore returns early.
            override fun onFailure(call: Call<com.alvavex.fulfillmentkit.model.Library>, throwable: Throwable) {
                listener.onLibraryLoaded(null)
                libraryLoading = false
            }
        })
    }

    /**
     * The issues backendService.getIssues answers, as ServicePlusIssues.
     */
    @Suppress("UNCHECKED_CAST")
    fun convertIssues(issues: Collection<Issue>): List<ServicePlusIssue> =
            IssueListMapper<Any, Any>(this).call(issues) as List<ServicePlusIssue>

    /**
     * Fails at once when no library is loaded or the library lists no active subscription product
     * ids. Otherwise it requests exactly those ids.
     */
    fun fetchActiveSubscriptions(listener: ServicePlusCallbacks.SubscriptionsCallback) {
        if (library == null || library!!.activeSubscriptionProducts.isEmpty()) {
            listener.onFailure()
            return
        }

        this.fetchSubscriptions(library!!.activeSubscriptionProducts, listener)
    }

    /**
     * An empty id list fails without sending a request. The ids are sent as the single string that
     * CacheUtils.join builds.
     */
    fun fetchSubscriptions(subscriptions: List<Long>, listener: ServicePlusCallbacks.SubscriptionsCallback) {
        if (subscriptions.size == 0) {
            listener.onFailure()
            return
        }

        this.backendService!!.getSubscriptionsCall(CacheUtils.join(subscriptions))
                .enqueue(object : Callback<Collection<Subscription>> {
                    override fun onResponse(call: Call<Collection<Subscription>>, response: Response<Collection<Subscription>>) {
                        if (!response.isSuccessful) {
                            listener.onFailure()
                            return
                        }

                        // Converts each Subscription in the body one by one with the shared gson,
                        // keeping the body's order. The list is presized to the body's count.
                        val serviceSubscriptions = ArrayList<ServicePlusSubscription>(response.body()!!.size)
                        for (s in response.body()!!) {
                            serviceSubscriptions.add(ServicePlusUtils.convert<ServicePlusSubscription>(ServicePlusSubscription::class.java, s, gson!!))
                        }

                        listener.onSubscriptionsLoaded(serviceSubscriptions)
                    }

                    override fun onFailure(call: Call<Collection<Subscription>>, throwable: Throwable) {
                        listener.onFailure()
                    }
                })
    }

    /**
     * Runs the request with execute, which blocks the calling thread until the answer arrives, so
     * callers must not use the main thread. It returns false before the config has loaded or on an
     * IOException. It returns true only for 200 or 201; any other code, including other 2xx codes
     * such as 204, gives false.
     */
    fun verifyGooglePurchase(purchaseType: String?, signedData: String, signature: String): Boolean {
        if (!this.appConfigLoaded) {
            return false
        }

        val params = HashMap<String, String?>(3)
        params["purchase_type"] = purchaseType
        params["google_receipt"] = signedData
        params["google_signature"] = signature

        val response: Response<Void>
        try {
            response = this.backendService!!.verifyGooglePurchaseCall(params).execute()
        } catch (e: IOException) {
            return false
        }

        return response.code() == HttpURLConnection.HTTP_OK || response.code() == HttpURLConnection.HTTP_CREATED
    }

    /**
     * JvmOverloads gives Java callers a two-argument form without the listener. Unlike the other
     * gated calls, this one throws IllegalStateException instead of reporting failure when the
     * config has not loaded.
     */
    @JvmOverloads
    fun notifyDownloadComplete(id: Long, type: Int, listener: ServicePlusCallbacks.RetryCallback? = null) {
        if (!this.appConfigLoaded) {
            throw IllegalStateException("Must receive AppConfig before hitting any other endpoints.")
        }

        // type is widened to Long for the request. The outcome reaches the optional listener
        // through DownloadCallback.
        this.backendService!!.notifyDownloadCompleteCall(id, type.toLong(), this.sessionToken).enqueue(DownloadCallback(listener))
    }

    /**
     * Blocks like verifyGooglePurchase, but catches every Throwable, logs its message and returns
     * false. Success again means exactly 200 or 201.
     */
    fun cancelGoogleSubscription(id: String): Boolean {
        if (!this.appConfigLoaded) {
            return false
        }

        val subscription = HashMap<String, String>(1)
        subscription.put("google_subscription_id", id)

        val response: Response<Void>
        try {
            response = this.backendService!!.cancelGoogleSubscriptionCall(subscription).execute()
        } catch (e: Throwable) {
            Log.e(logTag, e.message)
            return false
        }

        return response.code() == HttpURLConnection.HTTP_OK || response.code() == HttpURLConnection.HTTP_CREATED
    }

    /**
     * Before the config has loaded, it reports failure through the listener instead of throwing.
     * Otherwise RegistrationCallback maps a 2xx response to onSuccess and everything else,
     * including a transport failure, to onFailure.
     */
    fun updateRegistrationId(registrationId: String, listener: ServicePlusCallbacks.ActionCallback) {
        if (!this.appConfigLoaded) {
            listener.onFailure()
            return
        }

        val params = HashMap<String, String>(1)
        params["registration_id"] = registrationId

        this.backendService!!.updateRegistrationIdCall(params).enqueue(RegistrationCallback(listener))
    }

    /**
     * Lets a client in the same process that binds to the service get the service object directly.
     */
    inner class LocalBinder : Binder() {
        val service: FulfillmentService
            get() = this@FulfillmentService
    }

    /**
     * Keeps a server answer apart from a transport error. Any response becomes onResult(true) for
     * 200 or 201 and onResult(false) for every other code, while a failed call goes to onFailure.
     */
    class PurchaseVerifyCallback(private val listener: ServicePlusCallbacks.FlagCallback) : Callback<Void> {
        override fun onResponse(call: Call<Void>, response: Response<Void>) {
            val result = response.code() == HttpURLConnection.HTTP_OK || response.code() == HttpURLConnection.HTTP_CREATED
            listener.onResult(result)
        }

        override fun onFailure(call: Call<Void>, throwable: Throwable) {
            listener.onFailure()
        }
    }

    /**
     * A successful response calls onRetry, and an unsuccessful response or failed call calls
     * onCancel. With no listener, every outcome is dropped.
     */
    private class DownloadCallback(private val listener: ServicePlusCallbacks.RetryCallback?) : Callback<Void> {
        override fun onResponse(call: Call<Void>, response: Response<Void>) {
            if (listener != null) {
                if (response.isSuccessful) {
                    listener.onRetry()
                } else {
                    listener.onCancel()
                }
            }
        }

        override fun onFailure(call: Call<Void>, throwable: Throwable) {
            listener?.let {
                listener.onCancel()
            }
        }
    }

    private class RegistrationCallback(private val listener: ServicePlusCallbacks.ActionCallback) : Callback<Void> {
        override fun onResponse(call: Call<Void>, response: Response<Void>) {
            if (response.isSuccessful) {
                listener.onSuccess()
            } else {
                listener.onFailure()
            }
        }

        override fun onFailure(call: Call<Void>, throwable: Throwable) {
            listener.onFailure()
        }
    }

    /**
     * Appends every emitted list to the supplied issues list. On completion that accumulated list
     * goes to the listener, and on error the listener's onFailure is called instead.
     */
    private class IssueListSubscriber(private val listener: ServicePlusCallbacks.IssuesCallback?, private val issues: ArrayList<ServicePlusIssue>) : Subscriber<List<ServicePlusIssue>>() {
        override fun onNext(servicePlusIssues: List<ServicePlusIssue>) {
            issues.addAll(servicePlusIssues)
        }

        override fun onCompleted() {
            listener!!.onIssuesLoaded(issues)
        }

        override fun onError(throwable: Throwable) {
            listener!!.onFailure()
        }
    }

    /**
     * Casts its argument to a Collection of Issue without a check, so any other input throws
     * ClassCastException. Each issue is then converted with the service's gson into a new list
     * sized to the input, keeping the input's order.
     */
    private class IssueListMapper<T, R>(private val service: FulfillmentService) : Func1<Any, Any> {
        override fun call(issues: Any): Any {
            val serviceIssues = ArrayList<ServicePlusIssue>((issues as Collection<Issue>).size)
            for (s in issues) {
                serviceIssues.add(ServicePlusUtils.convert(
                        ServicePlusIssue::class.java, s, service.gson!!))
            }

            return serviceIssues
        }
    }

    /**
     * Performs the same cast and conversion as IssueListMapper.
     */
    private class IssueListConverter<T, R>(private val service: FulfillmentService) : Func1<Any, Any> {
        override fun call(issues: Any): Any {
            val serviceIssues = ArrayList<ServicePlusIssue>((issues as Collection<Issue>).size)
            for (s in issues) {
                serviceIssues.add(ServicePlusUtils.convert(
                        ServicePlusIssue::class.java, s, service.gson!!))
            }

            return serviceIssues
        }
    }

    /**
     * Applies the fetchAppConfig pattern to the service's fields. It clears accessLoading, stores
     * the converted result or null, notifies every check-access listener, then removes only the
     * listener it was built with. A non-2xx response takes the failure path.
     */
    class AccessCheckCallback(private val service: FulfillmentService, private val listener: ServicePlusCallbacks.CheckAccessCallback?) : Callback<com.alvavex.fulfillmentkit.model.CheckAccess> {
        override fun onResponse(call: Call<com.alvavex.fulfillmentkit.model.CheckAccess>, response: Response<com.alvavex.fulfillmentkit.model.CheckAccess>) {
            service.accessLoading = false
            if (!response.isSuccessful) {
                onFailure(call, IOException("Non success response"))
                return
            }

            service.checkAccess = ServicePlusUtils.convert<CheckAccess>(CheckAccess::class.java, response.body()!!, service.gson!!)

            notifyCheckAccessListeners(service)

            listener?.let {
                service.checkAccessListeners.remove(listener)
            }
        }

        override fun onFailure(call: Call<com.alvavex.fulfillmentkit.model.CheckAccess>, throwable: Throwable) {
            service.accessLoading = false
            service.checkAccess = null
            notifyCheckAccessListeners(service)

            listener?.let {
                service.checkAccessListeners.remove(listener)
            }
        }
    }

    companion object {
        private val logTag = FulfillmentService::class.java.simpleName
        private val issuesDirName = "my_issues"
        private val cacheDirName = "cache"
        private val prefsName = "FulfillmentService"
        private val sessionTokenKey = "session_token_key"
        private val appUuidKey = "app_uuid"

        /**
         * Set by onCreate and cleared by onDestroy, and only readable from outside the class.
         * Callers must handle null while the service is not running.
         */
        var instance: FulfillmentService? = null
            private set

        /**
         * JvmField exposes these to Java callers as plain static fields.
         */
        @JvmField
        val issueType = "issue"
        @JvmField
        val subscriptionType = "subscription"

        // Drops expired products, and those whose expiry date can't be parsed, from the available issues and entitlements
        internal fun removeExpiredProducts(library: Library): Library {
            // Without an expired-products list, the library is returned unchanged.
            if (library.expiredProducts == null) {
                return library
            }

            // Each expired id's expiry string is parsed as UTC, with the trailing Z matched as a
            // literal. A negative remainingMs means the expiry is past: an expiry 5,000 ms before
            // now gives -5,000 and the id is removed from available_issues and entitlements, while
            // one 5,000 ms ahead gives 5,000 and is kept. The library is changed in place, and the
            // same object is returned.
            for (pid in library.expiredProducts!!) {
                try {
                    val expiryString = library.getExpiredProductExpiryDate(pid)
                    val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
                    formatter.timeZone = TimeZone.getTimeZone("UTC")
                    // A string that does not match the pattern throws ParseException and is
                    // treated as expired in the catch below.
                    val expiryDate = formatter.parse(expiryString)

                    val now = Date().time
                    val expiryTime = expiryDate.time

                    val remainingMs = expiryTime - now
                    if (remainingMs < 0) {
                        library.available_issues!!.remove(pid)
                        library.entitlements!!.remove(pid)
                    }
                } catch (e: ParseException) {
                    library.available_issues!!.remove(pid)
                    library.entitlements!!.remove(pid)
                }

            }

            return library
        }

        /**
         * Each notify helper walks a snapshot of its set and passes every listener the current
         * field, which is null after a failure.
         */
        private fun notifyAppConfigListeners(service: FulfillmentService) {
            for (listener in service.appConfigListeners) {
                listener.onAppConfigLoaded(service.appConfig)
            }
        }

        private fun notifyCheckAccessListeners(service: FulfillmentService) {
            for (listener in service.checkAccessListeners) {
                listener.onCheckAccessLoaded(service.checkAccess)
            }
        }

        private fun notifyFoldersListeners(service: FulfillmentService) {
            for (listener in service.foldersListeners) {
                listener.onFoldersLoaded(service.folders)
            }
        }
    }
}

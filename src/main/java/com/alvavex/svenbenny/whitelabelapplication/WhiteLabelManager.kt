/*
 * Keeps one process-wide manager that binds to the fulfillment, favorites and download services
 * and turns their results into a shared ProductList of issues and subscriptions, plus an adapter
 * of folders and unmapped issues. Once fulfillmentConnection has an app config, initialize fetches
 * the library. libraryListener then updates the "new" badges, removes expired and deleted local
 * copies, and requests issues in chunks and subscriptions. The issue and subscription callbacks
 * build ProductInfo objects on a single worker thread, attach store details, and finally load
 * folders. Downloads run through startDownload and a DownloadCallback cached per product id, which
 * moves products through download states; EventBus events for purchases, decompression, badges and
 * imports update the same products.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.support.v4.util.LongSparseArray
import android.text.TextUtils
import android.util.Log
import android.widget.Toast

import com.adi.communication.R
import com.alvavex.fulfillmentkit.util.CacheUtils as Ids
import com.alvavex.svenbenny.applib.AppSettings
import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent
import com.alvavex.svenbenny.applib.content.ReadingPreferences as ReaderPreferences
import com.alvavex.svenbenny.applib.scheduling.ObservableTransformers
import com.alvavex.svenbenny.applib.services.FavoritesService
import com.alvavex.svenbenny.billing.BillingProduct
import com.alvavex.svenbenny.mibkit.events.DecompressEvent
import com.alvavex.svenbenny.mibkit.events.DownloadedIssuesEvent
import com.alvavex.svenbenny.mibkit.services.download.DownloadBinder
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService
import com.alvavex.svenbenny.mibkit.utils.Logger as MibLog
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.ServicePlusUtils
import com.alvavex.svenbenny.serviceplus.ServicePlusCallbacks.AppConfigCallback
import com.alvavex.svenbenny.serviceplus.ServicePlusCallbacks.FoldersCallback
import com.alvavex.svenbenny.serviceplus.ServicePlusCallbacks.IssuesCallback
import com.alvavex.svenbenny.serviceplus.ServicePlusCallbacks.LibraryCallback
import com.alvavex.svenbenny.serviceplus.ServicePlusCallbacks.SubscriptionsCallback
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig
import com.alvavex.svenbenny.serviceplus.pojos.Folders
import com.alvavex.svenbenny.serviceplus.pojos.Library
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusIssue
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusSubscription
import com.alvavex.svenbenny.whitelabelapplication.events.ImportWizardDecompressEvent
import com.alvavex.svenbenny.whitelabelapplication.events.ProductPurchasedEvent
import com.alvavex.svenbenny.whitelabelapplication.events.PurchaseProductEvent
import com.alvavex.svenbenny.whitelabelapplication.events.RemoveBadgeEvent
import com.alvavex.svenbenny.whitelabelapplication.events.RemoveIssuesEvent
import com.alvavex.svenbenny.whitelabelapplication.importer.ImportPreferences
import com.alvavex.svenbenny.whitelabelapplication.library.ObservableList as LibraryItems

import com.alvavex.svenbenny.whitelabelapplication.BillingCoordinator as BillingManager
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelDownloadNotifier as DownloadState
import de.greenrobot.event.EventBus

import java.io.File
import java.io.FileFilter
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale
import java.util.TimeZone
import java.util.TreeSet
import java.util.concurrent.Executor
import java.util.concurrent.Executors

import org.apache.commons.io.FileUtils

import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * The constructor is private, so the one instance comes from get() in the companion object, and
 * its init block registers it on the default EventBus.
 */
class WhiteLabelManager private constructor() {

    /**
     * Gate set from outside. While it is false, libraryListener and foldersListener drop their
     * results and startDownload does nothing.
     */
    var resumed: Boolean = false

    /**
     * A single worker thread, so the issue, subscription and owned-subscription callbacks apply
     * their product updates one at a time, in the order they were submitted.
     */
    private val executor: Executor = Executors.newSingleThreadExecutor()

    /**
     * Non-null only while the favorites service is bound. deleteProduct, applyExpiredProducts and
     * applyDeletedIssues send remove messages through it with !!, so they assume it is set.
     */
    var favoritesMessenger: Messenger? = null
    private var favoritesBound: Boolean = false

    /**
     * True between connect and disconnect of fulfillmentConnection. Executor tasks check it before
     * they dereference fulfillmentBinder.
     */
    private var fulfillmentBound: Boolean = false
    /**
     * Set on connect and cleared on disconnect. Most methods here dereference it with !!, so they
     * assume the fulfillment service is bound.
     */
    var fulfillmentBinder: FulfillmentService.LocalBinder? = null
    var downloadService: DownloadBinder? = null
    /**
     * Notifier task taken from the download service. startDownload registers each product and its
     * URL with it before the transfer starts.
     */
    private var downloadState: DownloadState? = null

    /**
     * Shared list of every issue and subscription product. Listeners, events and download
     * callbacks all look up and mutate entries in this one list.
     */
    var products: ProductList = ProductList()
        private set

    /**
     * Library view model that foldersListener fills with folders followed by unmapped issues.
     */
    var adapter = LibraryItems()
        private set

    /**
     * Replaced as a whole each time foldersListener receives data, then read by mergeProducts.
     */
    var folders: List<Folders> = ArrayList()

    /**
     * Must be set before libraryListener or the badge and import events run, because they use it
     * with !!. The issue and subscription tasks return early while it is null.
     */
    var context: Context? = null

    /**
     * Cache of the library's unmapped issue ids, refreshed on each getUnmappedIssueIds call.
     */
    private var unmappedIssueIds: List<Long> = ArrayList()

    /**
     * Runs after every library fetch. It first updates badges, then removes expired and then
     * deleted local copies, then starts the issue and subscription requests, and finally may
     * verify store-owned subscriptions. It does nothing for a null library or while not resumed.
     */
    private val libraryListener: LibraryCallback = object : LibraryCallback {
        override fun onLibraryLoaded(library: Library?) {
            if (!resumed) {
                return
            }
            if (library != null) {
                // The badge file holds one boolean per issue id, true while the issue still shows
                // as new, plus the total under BADGE_COUNT_KEY.
                val badgeKey = context!!.getSharedPreferences(BADGE_NEW_KEY, Context.MODE_PRIVATE)
                val editor = badgeKey.edit()

                // The first-start flag is cleared with commit, so it is written synchronously, and
                // on that first run only one issue may keep its badge.
                val firstStartEditor = context!!.getSharedPreferences("firstStart", Context.MODE_PRIVATE)
                val firstStart = firstStartEditor.getBoolean("firstStart", true)
                var limit = NEW_BADGE_LIMIT
                if (firstStart) {
                    firstStartEditor.edit().putBoolean("firstStart", false).commit()
                    limit = 1
                }
                var index = 0
                val res = library.available_issues
                res?.let {
                    // Ids whose stored flag is already false are skipped and not counted. Example:
                    // with limit 5 and 8 ids that have no stored flag (default true), the first 5
                    // keep true and index reaches 5, and the other 3 are set to false.
                    for (id: Long in it) {
                        if (badgeKey.getBoolean(id.toString(), true)) {
                            if (index < limit) {
                                editor.putBoolean(id.toString(), true)
                                index++
                            } else {
                                editor.putBoolean(id.toString(), false)
                            }
                        }
                    }
                }
                // The stored count is the number of ids left marked new in this pass, never more
                // than the limit.
                editor.putInt(BADGE_COUNT_KEY, index)
                editor.commit()
                // Expired copies are handled before deleted ones. Both run before the issue list
                // is requested, so the later product states start from the cleaned directories.
                applyExpiredProducts(library)
                applyDeletedIssues(library)

                val issuesService = fulfillmentBinder?.service
                if (issuesService != null) {
                    if (issuesService.library == null) {
                        issuesListener.onFailure()
                    } else {
                        // Reads the ids from the service's stored library rather than the library
                        // argument. An empty list reports failure and makes no request.
                        val issueIds: List<Long> = issuesService.library!!.available_issues!!
                        if (issueIds.size == 0) {
                            issuesListener.onFailure()
                        } else {
                            // The issue IDs are fetched in chunks of at most maxIssuesPerCall.
                            val chunks = ArrayList<List<Long>>()
                            var i = 0
                            while (i < issueIds.size) {
                                // The end index is the smaller of one request size or the
                                // remaining count, added to the start. Example: 250 ids with
                                // maxRequestSize 100 give the chunks [0,100), [100,200) and
                                // [200,250).
                                chunks.add(issueIds.subList(i, Math.min(issuesService.maxRequestSize, issueIds.size - i) + i))
                                i += issuesService.maxRequestSize
                            }
                            // The first chunk seeds the chain. Each response is converted into
                            // ServicePlusIssue objects by the service before it reaches the
                            // subscriber.
                            var issuesObservable = issuesService.backendService!!.getIssues(Ids.join(chunks[0]))
                                    .map { issues -> issuesService.convertIssues(issues) }

                            val countForSets = chunks.size
                            for (chunk in 1 until countForSets) {
                                // concat subscribes to each request only after the previous one
                                // completes, so the chunks are fetched one after another and
                                // arrive in chunk order.
                                issuesObservable = Observable.concat(issuesObservable,
                                        issuesService.backendService!!.getIssues(Ids.join(chunks[chunk]))
                                                .map { issues -> issuesService.convertIssues(issues) })
                            }
                            // Collects every chunk. onIssuesLoaded gets the full list once on
                            // completion; an error in any chunk calls onFailure instead, and the
                            // partial results are dropped.
                            val issues = ArrayList<ServicePlusIssue>(issueIds.size)
                            // The requests run on the io scheduler and the callbacks run on the
                            // main thread, which then hands the work to the executor.
                            issuesObservable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(object : Subscriber<List<ServicePlusIssue>>() {
                                        override fun onCompleted() {
                                            issuesListener.onIssuesLoaded(issues)
                                        }

                                        override fun onError(e: Throwable) {
                                            issuesListener.onFailure()
                                        }

                                        override fun onNext(result: List<ServicePlusIssue>) {
                                            issues.addAll(result)
                                        }
                                    })
                        }
                    }
                }

                // Independent of the issue request. A missing library or an empty list of
                // subscription products reports failure without a fetch.
                val subscriptionsService = fulfillmentBinder?.service
                if (subscriptionsService != null) {
                    if (subscriptionsService.library == null) {
                        subscriptionsListener.onFailure()
                    } else if (subscriptionsService.library!!.available_subscription_products!!.isEmpty()) {
                        subscriptionsListener.onFailure()
                    } else {
                        subscriptionsService.fetchSubscriptions(subscriptionsService.library!!.available_subscription_products!!, subscriptionsListener)
                    }
                }

                // && binds tighter than ||, so this reads (ready and STORE_GOOGLE) or (restoring
                // purchases and STORE_GOOGLE). Either way the active store must be STORE_GOOGLE.
                if (BillingManager.INSTANCE.isReady() && BillingManager.INSTANCE.store == BillingManager.STORE_GOOGLE ||
                        AppSettings.isRestoringPurchases && BillingManager.INSTANCE.store == BillingManager.STORE_GOOGLE) {
                    fulfillmentBinder!!.service.fetchActiveSubscriptions(ownedSubscriptionsListener)
                }
            }
        }
    }

    /**
     * Called after the issue task has processed its list. It replaces folders and pushes the
     * merged folders and unmapped issues into the adapter.
     */
    val foldersListener: FoldersCallback = object : FoldersCallback {
        override fun onFoldersLoaded(folders: Folders?) {
            if (!resumed) {
                return
            }
            if (folders == null) {
                return
            }
            this@WhiteLabelManager.folders = folders.foldersData
            // The merge runs only once the service has a library, because mergeProducts reads the
            // unmapped ids from it.
            if (fulfillmentBinder!!.service.library != null) {
                adapter.addAll(mergeProducts(products, this@WhiteLabelManager.folders))
                adapter.observers.notifyChanged()
            }
        }
    }

    /**
     * Binding the fulfillment service is what starts everything: downloaded products are added
     * first, then initialize runs as soon as an app config is available.
     */
    val fulfillmentConnection = object : ServiceConnection {

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            fulfillmentBinder = service as FulfillmentService.LocalBinder
            fulfillmentBound = true
            // Adds the complete downloads found on disk before any library fetch.
            // loadDownloadedProducts builds a new ProductInfo for each folder it cannot match.
            loadDownloadedProducts()?.let { products.addAll(it) }

            // Without a loaded config it waits on a one-shot listener that removes itself. A null
            // config shows a toast and leaves initialize unrun.
            if (!fulfillmentBinder!!.service.appConfigLoaded) {
                fulfillmentBinder!!.service.addAppConfigListener(object : AppConfigCallback {
                    override fun onAppConfigLoaded(config: AppConfig?) {
                        fulfillmentBinder!!.service.removeAppConfigListener(this)
                        if (config != null) {
                            initialize(this@WhiteLabelManager)
                            return
                        }
                        Toast.makeText(context, R.string.unable_to_fetch_appconfig, Toast.LENGTH_LONG).show()
                    }
                })
                return
            }
            initialize(this@WhiteLabelManager)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            fulfillmentBinder = null
            fulfillmentBound = false
        }
    }

    /**
     * Passed as replyTo when registering with the favorites service, so that service's add and
     * remove replies reach IncomingHandler.
     */
    val replyMessenger = Messenger(IncomingHandler(this))

    val favoritesConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            favoritesMessenger = Messenger(service)
            favoritesBound = true
            // Registration message. A failed send is ignored, which leaves the service bound but
            // without a reply channel.
            val msg = Message.obtain(null, FavoritesService.registerWhat)
            msg.replyTo = replyMessenger
            try {
                favoritesMessenger!!.send(msg)
            } catch (e: RemoteException) {
                // Do nothing.
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            favoritesMessenger = null
            favoritesBound = false
        }
    }

    /**
     * Dereferences fulfillmentBinder with !!, so the fulfillment service must already be connected
     * when this connects.
     */
    val downloadConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            downloadService = service as DownloadBinder

            // Applies the config's progressive_download flag as the split-download setting,
            // waiting for the config if it is not loaded yet.
            if (!fulfillmentBinder!!.service.appConfigLoaded) {
                fulfillmentBinder!!.service.addAppConfigListener(object : AppConfigCallback {
                    override fun onAppConfigLoaded(config: AppConfig?) {
                        fulfillmentBinder!!.service.removeAppConfigListener(this)
                        if (config != null) {
                            downloadService!!.setUseSplitDownloads(config.progressive_download)
                            return
                        }
                        Toast.makeText(context, R.string.unable_to_fetch_appconfig, Toast.LENGTH_LONG).show()
                    }
                })
            } else {
                downloadService!!.setUseSplitDownloads(fulfillmentBinder!!.service.appConfig!!.progressive_download)
            }

            // Takes the notifier from the current task. When that is null but a notifier task is
            // active, it reads the current task again.
            downloadState = downloadService!!.currentTask as DownloadState?

            if (downloadState == null) {
                if (downloadService!!.isActive(DownloadState::class.java)) {
                    downloadState = downloadService!!.currentTask as DownloadState?
                }
            }

            // Rechecks every known product against disk and the service, so downloads still
            // running reattach their callbacks after a reconnect.
            for (product in products) {
                updateProductState(this@WhiteLabelManager, product)
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            downloadService = null
        }
    }

    /**
     * One DownloadCallback per product id, reused for each later download or reattach of that id.
     */
    private val callbacks = LongSparseArray<DownloadCallback>()

    /**
     * Assigned in init, because issuesListener and subscriptionsListener are referenced by
     * libraryListener, which is declared above.
     */
    private val issuesListener: IssuesCallback
    private val subscriptionsListener: SubscriptionsCallback

    // Removes subscriptions that are no longer owned in the store, then reloads the library.
    private val ownedSubscriptionsListener: SubscriptionsCallback

    /**
     * Registers on EventBus first, then creates fresh products and adapter instances, then builds
     * the three listeners.
     */
    init {
        EventBus.getDefault().register(this)
        products = ProductList()
        adapter = LibraryItems()

        // Turns backend issues into ProductInfo entries on the executor. It skips the work if the
        // service is unbound, the context is unset or the library is missing.
        issuesListener = object : IssuesCallback {
            override fun onIssuesLoaded(resultList: List<ServicePlusIssue>) {
                executor.execute(Runnable {
                    if (!fulfillmentBound) {
                        return@Runnable
                    }
                    if (context == null) {
                        return@Runnable
                    }

                    val library = fulfillmentBinder!!.service.library
                    if (library == null) {
                        MibLog.error(TAG, "Library is null when receiving issues from backend")
                        return@Runnable
                    }
                    val deletedIssues = library.deleted_issue_ids
                    val entitledProducts = library.entitlements
                    // Gathers only the issues that have a store product identifier, so they can be
                    // sent for price and details lookup.
                    val issues = ArrayList<ProductInfo>(resultList.size)

                    for (issue: ServicePlusIssue in resultList) {
                        val issueObj = ProductInfo(context)
                        issueObj.position = issue.position
                        issueObj.title = issue.title
                        issueObj.description = issue.description

                        // With STORE_NONE active, an issue counts as purchasable if it has an
                        // identifier for either STORE_GOOGLE or STORE_AMAZON.
                        if (BillingManager.INSTANCE.store == BillingManager.STORE_NONE) {
                            if (issue.getProductIdentifier(BillingManager.getStoreName(BillingManager.STORE_GOOGLE)) == null) {
                                if (issue.getProductIdentifier(BillingManager.getStoreName(BillingManager.STORE_AMAZON)) != null) {
                                    issueObj.purchasableInStore = true
                                }
                            } else {
                                issueObj.purchasableInStore = true
                            }
                        }

                        // Identifier for the active store. An empty result decides the grid
                        // visibility further down.
                        issueObj.productIdentifier = issue.getProductIdentifier(BillingManager.INSTANCE.storeName)
                        issueObj.id = issue.id

                        val favoritesService = FavoritesService.instance!!
                        val issueId = java.lang.Long.toString(issueObj.id)
                        // The favorite flag is read on io and applied on the main thread, so it
                        // may still have its default value while this loop goes on.
                        Observable.defer { Observable.just(favoritesService.isIssueDownloaded(issueId)) }
                                .compose(ObservableTransformers.ioMain())
                                .subscribe { favorite: Boolean -> issueObj.isFavorite = favorite }

                        issueObj.loadState()
                        issueObj.type = 0
                        issueObj.entitled = issue.isEntitled
                        // A zero mib_id falls back to content_id. Example: mib_id 0 with
                        // content_id 42 gives mibId 42, while mib_id 7 gives 7.
                        if (issue.mib_id == 0 && issue.content_id != 0) {
                            issueObj.mibId = issue.content_id
                        } else {
                            issueObj.mibId = issue.mib_id
                        }
                        issueObj.contentId = issue.content_id
                        issueObj.contentUrl = issue.content_url
                        issueObj.contentType = issue.content_type
                        issueObj.displayInIssuesGrid = true
                        issueObj.imageUrls = ArrayList<String>()

                        val serviceInterface = FulfillmentService.instance
                        // The cover URL and local path are set only with a loaded config. The path
                        // is a plain concatenation, e.g. issuesDir "/d/issues/" and id 12 give
                        // "/d/issues/12".
                        if (serviceInterface != null && serviceInterface.appConfig != null && serviceInterface.appConfigLoaded) {
                            val imageUrlTemplate = serviceInterface.appConfig!!.issue_image_url_template
                            issueObj.coverUrl = ServicePlusUtils.formatImageUrl(imageUrlTemplate!!, issueObj.id, false)
                            issueObj.localPath = serviceInterface.issuesDir + issueObj.id.toString()
                        }

                        if (issue.previewImages != null) {
                            issueObj.imageUrls!!.addAll(issue.previewImages!!)
                        }

                        if (issue.released_at != null) {
                            try {
                                // Parsed with DATE_FORMAT_FULL in the default locale. A parse
                                // failure is printed and leaves releaseDate unset.
                                val parsedReleaseDate = SimpleDateFormat(ProductInfo.DATE_FORMAT_FULL, Locale.getDefault()).parse(issue.released_at)
                                issueObj.releaseDate = parsedReleaseDate
                            } catch (exception: ParseException) {
                                exception.printStackTrace()
                            }
                        }

                        // A library entitlement marks the issue entitled even when the backend
                        // issue itself does not say so.
                        if (entitledProducts != null && entitledProducts.contains(issueObj.id)) {
                            issueObj.setEntitled(true)
                        }
                        // Syncs the download state from disk and the download service before the
                        // product is placed in the list.
                        updateProductState(this@WhiteLabelManager, issueObj)

                        // Issues the library lists as deleted are taken out of the list. All
                        // others go through toggle.
                        if (deletedIssues != null && deletedIssues.contains(issueObj.id)) {
                            products.remove(issueObj)
                        } else {
                            products.toggle(issueObj)
                        }

                        // Only issues with a store identifier are priced. An issue with neither an
                        // identifier nor an entitlement is hidden from the grid.
                        if (!TextUtils.isEmpty(issueObj.productIdentifier)) {
                            issues.add(issueObj)
                        } else {
                            if (!issueObj.entitled) {
                                // Issues without a store product and without entitlement can't be read.
                                issueObj.displayInIssuesGrid = false
                            }
                        }
                    }

                    // Store details are applied to every non-subscription product (type other than
                    // 1) whose id appears in the inventory. A failed or empty result changes
                    // nothing.
                    BillingManager.INSTANCE.purchaseProducts(issues, object : BillingManager.ProductDetailsListener {
                        override fun onDetailsResult(result: Int, inventory: LongSparseArray<BillingProduct>?) {
                            if (result == BillingManager.BILLING_RESPONSE_RESULT_OK && inventory != null) {
                                if (inventory.size() == 0) return
                                for (product: ProductInfo in products) {
                                    if (product.type != 1) {
                                        val productId = product.id
                                        if (inventory.indexOfKey(productId) >= 0) {
                                            val billingProduct = inventory.get(productId)!!
                                            product.applyBillingProduct(billingProduct)
                                        }
                                    }
                                }
                            }
                        }
                    })

                    // Folders load only after the issues are in the list, because mergeProducts
                    // looks them up by id.
                    products.applyFilter()
                    fulfillmentBinder!!.service?.loadFolders(foldersListener)
                })
            }

            override fun onFailure() {
                MibLog.warn(TAG, "Unable to get issues.")
            }
        }

        // Builds subscription products on the executor. It needs the app config as well, because
        // the cover URL template comes from it.
        subscriptionsListener = object : SubscriptionsCallback {
            override fun onSubscriptionsLoaded(resultList: List<ServicePlusSubscription>) {
                executor.execute(Runnable {
                    if (!fulfillmentBound) {
                        return@Runnable
                    }
                    if (context == null) {
                        return@Runnable
                    }
                    if (!fulfillmentBinder!!.service.appConfigLoaded) {
                        return@Runnable
                    }
                    val subsList = ArrayList<ProductInfo>(resultList.size)
                    val library = fulfillmentBinder!!.service.library
                    if (library == null) {
                        MibLog.error(TAG, "Library is null when receiving subscriptions from backend")
                        return@Runnable
                    }
                    val activeSubscriptionProducts = library.activeSubscriptionProducts
                    val imageUrlTemplate = fulfillmentBinder!!.service.appConfig!!.subscription_image_url_template
                    for (subscription: ServicePlusSubscription in resultList) {
                        val product = ProductInfo(context)
                        product.applySubscription(subscription)
                        product.coverUrl = ServicePlusUtils.formatImageUrl(imageUrlTemplate!!, product.id, false)
                        // Subscriptions the library reports as active stay in the list but are
                        // hidden from the issues grid.
                        if (activeSubscriptionProducts != null && activeSubscriptionProducts.contains(product.id)) {
                            product.displayInIssuesGrid = false
                        }
                        products.toggle(product)
                        subsList.add(product)
                    }
                    BillingManager.INSTANCE.purchaseProducts(subsList, object : BillingManager.ProductDetailsListener {
                        override fun onDetailsResult(result: Int, inventory: LongSparseArray<BillingProduct>?) {
                            // A restore in progress ends with any details result, and onFailure
                            // clears the flag as well.
                            if (AppSettings.isRestoringPurchases) {
                                AppSettings.isRestoringPurchases = false
                            }
                            if (result == BillingManager.BILLING_RESPONSE_RESULT_OK && inventory != null) {
                                if (inventory.size() == 0) return
                                for (product: ProductInfo in products) {
                                    // Only type 1 products receive subscription details, matched
                                    // by product id.
                                    if (product.type == 1) {
                                        val details = inventory.get(product.id)
                                        if (details != null) {
                                            product.applyBillingProduct(details)
                                        }
                                    }
                                }
                            }
                        }
                    })
                    products.applyFilter()
                })
            }

            override fun onFailure() {
                MibLog.warn(TAG, "Unable to get subscriptions.")
                if (AppSettings.isRestoringPurchases) {
                    AppSettings.isRestoringPurchases = false
                }
            }
        }

        // Checks each subscription from the service against store ownership. A subscription the
        // store does not report as owned is cancelled on the service. A failed cancel is logged
        // and skipped, and an UnsupportedOperationException leaves that subscription untouched.
        ownedSubscriptionsListener = object : SubscriptionsCallback {
            override fun onSubscriptionsLoaded(resultList: List<ServicePlusSubscription>) {
                executor.execute(Runnable {
                    if (!fulfillmentBound) {
                        return@Runnable
                    }
                    if (resultList.isEmpty()) {
                        return@Runnable
                    }
                    var orphanedEntitlements = false
                    for (subscription: ServicePlusSubscription in resultList) {
                        // Builds a store product of type 1 for this store's identifier, used only
                        // for the ownership check and the cancel call.
                        val skuDetails = BillingProduct(
                                subscription.getProductIdentifier(BillingManager.INSTANCE.storeName),
                                1
                        )
                        try {
                            val isPurchased = BillingManager.INSTANCE.isReady() && com.alvavex.svenbenny.billing.core.BillingManager.isOwned(skuDetails)
                            if (!isPurchased) {
                                if (!fulfillmentBinder!!.service.cancelGoogleSubscription(skuDetails.sku)) {
                                    MibLog.error(TAG, "Unable to remove invalid google subscription.")
                                    continue
                                }
                                orphanedEntitlements = true
                            }
                        } catch (exception: UnsupportedOperationException) {
                            MibLog.exception(TAG, "Unable to check if product is owned", exception)
                        }
                    }
                    // The library is refetched without refresh only if at least one entitlement
                    // was removed, and the result goes through libraryListener again.
                    if (orphanedEntitlements) {
                        fulfillmentBinder!!.service.fetchLibrary(libraryListener, false)
                    }
                })
            }

            override fun onFailure() {
                MibLog.warn(TAG, "Unable to verify owned subscriptions.")
            }
        }
    }

    /**
     * Returns the entries of type 1, which are subscriptions, whatever their purchase state.
     */
    val purchasedProducts: List<ProductInfo>
        get() {
            val productList = ArrayList<ProductInfo>()
            for (product: ProductInfo in products) {
                if (product.type == 1) {
                    productList.add(product)
                }
            }
            return productList
        }

    /**
     * Null when unbound, without a library, or without featured content. If parseType gives -1,
     * the strings "issue" and "subscription" map to 0 and 1; any other string stays -1.
     */
    val featuredProduct: ProductInfo?
        get() {
            if (fulfillmentBinder == null) {
                return null
            }
            val library = fulfillmentBinder!!.service.library
            if (library != null && library.hasFeaturedContent()) {
                val featuredContentId = library.featuredContentId
                val featuredContentType = library.featuredContentType
                var productType = BillingProduct.parseType(featuredContentType)
                if (productType == -1 && featuredContentType != null) {
                    if (featuredContentType == "issue") {
                        productType = 0
                    } else if (featuredContentType == "subscription") {
                        productType = 1
                    }
                }
                return this.products.findProduct(featuredContentId, productType)
            }

            return null
        }

    /**
     * Refreshes the cached unmapped ids from the service library. Returns null when unbound or
     * when no library is loaded.
     */
    fun getUnmappedIssueIds(): List<Long>? {
        if (fulfillmentBinder == null) {
            return null
        }
        val library = fulfillmentBinder!!.service.library
        if (library != null) {
            unmappedIssueIds = library.unmapped_issue_ids!!
            return unmappedIssueIds
        }
        return null
    }

    /**
     * Directories of downloaded issues, or null if the issues directory doesn't exist.
     */
    private val issueDirectories: Array<File>?
        get() {
            // Uses the service's issuesDir, so it needs a bound service. IssueDirectoryFilter
            // keeps only folders that hold issue content.
            val targetDirectory = File(fulfillmentBinder!!.service.issuesDir)
            return if (targetDirectory.exists() && targetDirectory.isDirectory)
                targetDirectory.listFiles(IssueDirectoryFilter)
            else
                null
        }

    /**
     * Collects the products whose downloaded content is complete.
     */
    fun loadDownloadedProducts(): Collection<ProductInfo>? {
        // A folder named by a number, e.g. "123", is first matched with findProduct(123, 0). A
        // failed number or id match falls back to a path lookup, and then to a new ProductInfo
        // built from the folder. Only products whose localPath passes isIssueDownloaded are
        // returned.
        val issuesList = issueDirectories
        if (issuesList != null) {
            val products = ArrayList<ProductInfo>(issuesList.size)
            for (issueFolder: File in issuesList) {
                var issue: ProductInfo?
                try {
                    val id = java.lang.Long.valueOf(issueFolder.name)
                    issue = this.products.findProduct(id, 0)
                } catch (e: NumberFormatException) {
                    MibLog.error(TAG, e.toString())
                    issue = null
                }

                if (issue == null) {
                    // Local issues are looked up by their path.
                    issue = this.products.findByIssueDirectory(issueFolder.absolutePath)
                    if (issue == null) {
                        // Falls back to the application instance when no context has been set yet.
                        if (context != null) {
                            issue = ProductInfo(issueFolder, context!!)
                        } else {
                            issue = ProductInfo(issueFolder, WhiteLabelApplication.instance)
                        }
                    }
                }
                if (issue.localPath != null) {
                    if (MIBDownloadService.isIssueDownloaded(issue.localPath!!)) {
                        products.add(issue)
                    }
                }
            }

            return products
        }
        return null
    }

    /**
     * Clears the entitlement of all issues and empties the product list.
     */
    fun resetProducts() {
        // Clears the entitlement on every issue (type 0), then empties allProducts under the
        // list's lock. applyFilter then refreshes the filtered view.
        for (product: ProductInfo in products) {
            if (product.type == 0) {
                product.setEntitled(false)
            }
        }
        val productList = products
        if (!productList.allProducts.isEmpty()) {
            synchronized(productList.lock) { productList.allProducts.clear() }
        }
        products.applyFilter()
    }

    /**
     * Marks the product as no longer new and lowers the stored count by one, never below zero.
     * apply writes asynchronously.
     */
    fun onEvent(event: RemoveBadgeEvent) {
        val badge = context!!.getSharedPreferences(BADGE_NEW_KEY, Context.MODE_PRIVATE)
        val editor = badge.edit()
        editor.putBoolean(event.product!!.id.toString(), false)
        var totalCount = badge.getInt(BADGE_COUNT_KEY, 0)
        if (totalCount > 0) {
            totalCount -= 1
            editor.putInt(BADGE_COUNT_KEY, totalCount)
        }
        editor.apply()
    }

    /**
     * Does nothing without a local path or when the directory is missing. A running download is
     * cancelled first, so no more bytes are written into the folder being deleted.
     */
    fun deleteProduct(product: ProductInfo) {

        if (TextUtils.isEmpty(product.localPath)) return
        val localDirectory = File(product.localPath)

        if (localDirectory.exists()) {
            val state = product.state
            if (state == ProductInfo.STATE_DOWNLOADING || state == ProductInfo.STATE_METADATA_READY) {
                resetDownload(product)
            }

            // Imported products leave the list entirely. Fetched ones go back to ENTITLED, so they
            // can be downloaded again.
            if (product.imported) {
                products.remove(product)
            } else {
                product.updateState(ProductInfo.STATE_ENTITLED)
            }
            // Deletion runs on its own thread. The favorites notice and applyFilter follow at
            // once, without waiting for it.
            val deletionThread = DeleteDirectoryThread(localDirectory)
            deletionThread.start()

            val msg = Message.obtain()
            msg.what = FavoritesService.removeWhat
            val data = Bundle()
            // Favorites are keyed by the absolute directory path, with isLocalKey false.
            data.putString(FavoritesService.issueIdKey, localDirectory.absolutePath)
            data.putBoolean(FavoritesService.isLocalKey, false)
            msg.data = data
            try {
                favoritesMessenger!!.send(msg)
            } catch (e: RemoteException) {
                // Do nothing.
            }

            products.applyFilter()
        }
    }

    /**
     * Deletes quietly, so a failed delete throws nothing, and then posts the removal and
     * downloaded-issues events with flag 1 whether or not the delete succeeded.
     */
    private class DeleteDirectoryThread(private val file: File?) : Thread() {
        override fun run() {
            FileUtils.deleteQuietly(file)

            val removeIssueEvent = RemoveIssuesEvent()
            removeIssueEvent.setMRemoveIssuesButton(1)
            EventBus.getDefault().post(removeIssueEvent)
            val downloadEvent = DownloadedIssuesEvent()
            downloadEvent.mDownloadedIssuesButton = 1
            EventBus.getDefault().post(downloadEvent)
        }
    }

    /**
     * Runs on the main thread. When billing is not ready, the same listener gets
     * SERVICE_UNAVAILABLE at once, so callers still receive a ProductPurchasedEvent.
     */
    fun onEventMainThread(event: PurchaseProductEvent) {
        if (event.mProduct == null) {
            return
        }
        val billing = BillingManager.INSTANCE
        val product = event.mProduct!!
        val listener = object : BillingManager.PurchaseListener {
            override fun onPurchaseResult(result: Int, product: ProductInfo) {
                MibLog.info(TAG, "onPurchaseComplete: " + result + " sku: " + product.productIdentifier)
                EventBus.getDefault().post(ProductPurchasedEvent(result, product))
                // An ALREADY_OWNED result triggers fulfillPurchases, so the existing purchase is
                // fulfilled.
                if (result == BillingManager.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                    BillingManager.INSTANCE.fulfillPurchases()
                }
            }
        }
        if (!billing.isReady()) {
            listener.onPurchaseResult(BillingManager.BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE, product)
            return
        }
        val billingProduct = BillingProduct(product.productIdentifier, product.type)
        com.alvavex.svenbenny.billing.core.BillingManager.purchase(billing.activity, billingProduct, billing.PurchaseCallback(product, listener))
    }

    /**
     * Only OK results matter. A subscription purchase refetches the library, and an issue purchase
     * marks the list's own copy entitled, found by id and type rather than by the event's object.
     */
    fun onEventMainThread(event: ProductPurchasedEvent) {
        if (event.mProduct == null) {
            return
        }
        if (event.mResult != BillingManager.BILLING_RESPONSE_RESULT_OK) {
            return
        }
        if (event.mProduct!!.type == 1) {
            fulfillmentBinder!!.service.fetchLibrary(libraryListener, false)
        }
        if (event.mProduct!!.type == 0) {
            val product = products.findProduct(event.mProduct!!.id, event.mProduct!!.type)
            product?.setEntitled(true)
        }
    }

    /**
     * The key is the file name without its last four characters, cut at the last dash. Example: a
     * path ending in "/456-1" plus a four-character suffix gives "456-1", then "456", which parses
     * to 456. A key that is not a number ends the handler.
     */
    fun onEvent(event: DecompressEvent) {
        val mibPath = event.mMIBPath
        val startIndex = event.mMIBPath.lastIndexOf(File.separator) + 1
        val endIndex = event.mMIBPath.length - 4
        var issueKey = mibPath.substring(startIndex, endIndex)
        val dashIndex = issueKey.lastIndexOf("-")
        if (dashIndex != -1) {
            issueKey = issueKey.substring(0, dashIndex)
        }
        val issueId: Long
        try {
            issueId = java.lang.Long.valueOf(issueKey)
        } catch (e: NumberFormatException) {
            return
        }
        var product = products.findProduct(issueId, 0)
        // Start events need the product to exist already. They record the decompress path as the
        // product's local path.
        if (event.isStarted) {
            product!!.updateState(ProductInfo.STATE_DECOMPRESSING)
            product.updateDecompressProgress(event.mProgress, event.mNumOfEntries)
            product.localPath = event.mDecompressPath
            return
        }
        if (event.isDone) {
            if (!TextUtils.isDigitsOnly(issueKey) && event.javaClass == DecompressEvent::class.java) {
                return
            }
            // Import-wizard events build a new product from the decompressed folder and add it
            // with toggle, in place of the looked-up one.
            if (event.javaClass == ImportWizardDecompressEvent::class.java) {
                product = ProductInfo(File(event.mDecompressPath), this.context!!)
                products.toggle(product)
            }
            // The final state comes from the event result, and applyFilter publishes the change.
            product!!.updateState(if (event.result) ProductInfo.STATE_READY else ProductInfo.STATE_FAILED)
            products.applyFilter()
            return
        }
        // Events that are neither started nor done only carry progress.
        product!!.updateDecompressProgress(event.mProgress, event.mNumOfEntries)
    }

    /**
     * Drops the imported file's entry from the import preferences, keyed by the file name after
     * the last separator.
     */
    fun onEvent(event: LoadNewMIBEvent) {
        val mibPath = event.mMIBPath!!
        val startIndex = event.mMIBPath!!.lastIndexOf(File.separator) + 1
        val fileName = mibPath.substring(startIndex)
        val editor = context!!.getSharedPreferences(ImportPreferences.PREFS_NAME, Context.MODE_PRIVATE).edit()
        editor.remove(fileName)
        editor.apply()
    }

    fun filterProducts(filterString: CharSequence) {
        products.getFilter().filter(filterString)
    }

    /**
     * Ids of zero or less are ignored. Every product with a matching id starts a download,
     * whatever its type.
     */
    fun downloadProductById(productId: Long) {
        if (productId <= 0) {
            return
        }
        for (product: ProductInfo in products) {
            if (product.id == productId) {
                startDownload(product)
            }
        }
    }

    /**
     * Begins the download for a product.
     *
     * @param product The productInfo object to download.
     */
    fun startDownload(product: ProductInfo) {
        // Skipped while not resumed and for imported products. The notifier learns the URL before
        // the service starts, and the destination is issuesDir plus the id.
        if (resumed && !product.imported) {
            val url = downloadUrl(product)
            downloadState!!.addProductInfo(product, url)
            downloadService!!.startDownload(url, fulfillmentBinder!!.service.userAgent,
                    fulfillmentBinder!!.service.issuesDir + product.id, getDownloadCallback(product))
            product.updateState(ProductInfo.STATE_DOWNLOADING)
        }
    }

    /** The URL a product downloads from, which keys its download and its notification. */
    private fun downloadUrl(product: ProductInfo): String {
        // The URL keys both the service transfer and the callbacks. Example: content URL U with
        // token T gives "U?session_token=T"; without a token U is used as it is.
        val contentUrl = product.contentUrl
        val sessionKey: String =
                if (fulfillmentBinder?.service?.sessionToken != null)
                    "?session_token=" + fulfillmentBinder!!.service.sessionToken!!
                else
                    ""
        return contentUrl + sessionKey
    }

    fun resetDownload(product: ProductInfo?) {
        if (product != null) {
            // An existing "_temp" folder means an update was in progress over a finished copy.
            // Only the transfer is cancelled and the old copy stays READY. Otherwise the
            // partial folder is deleted and the product returns to ENTITLED.
            val mIncompleteFile = File(product.localPath + "_temp")
            // It must rebuild the same URL used at start, since cancelDownload finds the transfer
            // by it.
            val url = downloadUrl(product)
            if (mIncompleteFile.exists()) {
                downloadService!!.cancelDownload(url)
                product.updateState(ProductInfo.STATE_READY)
                return
            }
            downloadService!!.cancelDownload(url)
            FileUtils.deleteQuietly(File(product.localPath))
            product.updateState(ProductInfo.STATE_ENTITLED)
        }
    }

    /**
     * Returns the cached callback for the id or creates and stores one, so reattaching after a
     * reconnect reuses the same object.
     */
    internal fun getDownloadCallback(product: ProductInfo): DownloadCallback {
        var issueIdDownloadListener: DownloadCallback? = callbacks.get(product.id)
        if (issueIdDownloadListener == null) {
            issueIdDownloadListener = DownloadCallback(product.id)
            callbacks.put(product.id, issueIdDownloadListener)
        }
        return issueIdDownloadListener
    }

    /**
     * Nothing happens while unbound. The filter is applied right after the fetch is requested.
     */
    fun refreshLibrary(refresh: Boolean) {
        if (fulfillmentBinder != null) {
            fulfillmentBinder!!.service.fetchLibrary(libraryListener, refresh)
            this.products.applyFilter()
        }
    }

    /**
     * Check if expired products exist. If yes, then delete them.
     */
    private fun applyExpiredProducts(library: Library?) {
        // Only expired ids with a local folder are handled. The expiry is parsed as UTC
        // "yyyy-MM-dd'T'HH:mm:ss'Z'". A time still in the future or exactly now skips the id, e.g.
        // expiry 10:00 against now 09:00; an unparseable date skips it too.
        if (library == null || library.expiredProducts == null) {
            return
        }
        var productsExpired = 0
        for (id: Number in library.expiredProducts!!) {
            val issueId = id.toLong()
            val deletedDirectory =
                    File(fulfillmentBinder!!.service.issuesDir + issueId.toString())
            if (deletedDirectory.exists()) {
                try {
                    val expiryString = library.getExpiredProductExpiryDate(issueId)
                    val fulfillmentFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
                    fulfillmentFormat.timeZone = TimeZone.getTimeZone("UTC")
                    val expireDate = fulfillmentFormat.parse(expiryString)
                    if (expireDate.time - System.currentTimeMillis() >= 0) {
                        // skip not really expired issue
                        continue
                    }
                } catch (e: ParseException) {
                    e.printStackTrace()
                    continue
                }

                // Forgets the reader's last opened issue if it points at the folder about to be
                // deleted.
                val sharedPreferences = context!!.getSharedPreferences(ReaderPreferences.PREFS_NAME, Context.MODE_PRIVATE)
                if (sharedPreferences.getString("issue", null) == deletedDirectory.absolutePath) {
                    sharedPreferences.edit().remove("issue").apply()
                }

                val product = this@WhiteLabelManager.products.findProduct(issueId, 0)
                product!!.updateState(ProductInfo.STATE_NONE)

                val msg = Message.obtain(null, FavoritesService.removeWhat)
                val data = Bundle()
                data.putString(FavoritesService.issueIdKey, fulfillmentBinder!!.service.issuesDir + issueId.toString())
                msg.data = data
                try {
                    favoritesMessenger!!.send(msg)
                } catch (e: RemoteException) {
                    // Do nothing.
                }
                FileUtils.deleteQuietly(deletedDirectory)
                productsExpired++
            }
        }

        // One expiry shows the singular message. More use the plural format with the count, e.g. 3
        // fills in "3".
        if (productsExpired > 0) {
            val zeroCountText: String
            if (productsExpired == 1) {
                zeroCountText = context!!.resources.getString(R.string.expired_issues_dialog_message_sing)
            } else {
                val multipleCountText = context!!.resources.getString(R.string.expired_issues_dialog_message_plur)
                zeroCountText = String.format(multipleCountText, productsExpired)
            }
            Toast.makeText(context, zeroCountText, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Deletes local copies of the issues that the library lists as deleted.
     */
    private fun applyDeletedIssues(library: Library?) {
        // Like applyExpiredProducts but with no date check or toast. It also tolerates a missing
        // product, which returns to ENTITLED.
        if (library == null) {
            return
        }

        if (library.deleted_issue_ids != null) {
            for (deletedIssueId: Long in library.deleted_issue_ids!!) {
                val deletedDirectory =
                        File(fulfillmentBinder!!.service.issuesDir + deletedIssueId.toString())
                if (deletedDirectory.exists()) {
                    val sharedPreferences = context!!.getSharedPreferences(ReaderPreferences.PREFS_NAME, Context.MODE_PRIVATE)
                    if (sharedPreferences.getString("issue", null) == deletedDirectory.absolutePath) {
                        sharedPreferences.edit().remove("issue").apply()
                    }

                    products.findProduct(deletedIssueId, 0)?.updateState(ProductInfo.STATE_ENTITLED)

                    val msg = Message.obtain(null, FavoritesService.removeWhat)
                    val data = Bundle()
                    data.putString(FavoritesService.issueIdKey, fulfillmentBinder!!.service.issuesDir + deletedIssueId.toString())
                    msg.data = data
                    try {
                        favoritesMessenger!!.send(msg)
                    } catch (e: RemoteException) {
                        // Do nothing.
                    }
                    FileUtils.deleteQuietly(deletedDirectory)
                }
            }
        }
    }

    /**
     * Folders first, then the unmapped issues sorted by the issue comparator.
     */
    private fun mergeProducts(productList: ProductList?, folderList: List<Folders>?): List<Any> {
        // For each unmapped id, the first product with that id is taken and ids with no product
        // are skipped. The TreeSet orders them with ISSUE_COMPARATOR and drops items that compare
        // as equal.
        val merged = ArrayList<Any>()
        if (folderList != null && !folderList.isEmpty()) {
            val folderItems = ArrayList<Any>()
            folderItems.addAll(folderList)
            merged.addAll(folderItems)
        }
        if (productList!!.allProducts != null && getUnmappedIssueIds() != null && !productList.allProducts.isEmpty()) {
            val unmappedIds = getUnmappedIssueIds()!!
            if (!unmappedIds.isEmpty()) {
                val sortedIssues = TreeSet<ProductInfo>(ISSUE_COMPARATOR)
                for (id: Number in getUnmappedIssueIds()!!) {
                    val issueId = id.toLong()
                    for (product in productList.allProducts) {
                        if (product.id == issueId) {
                            sortedIssues.add(product)
                            break
                        }
                    }
                }
                merged.addAll(sortedIssues)
            }
        }
        return merged
    }

    /**
     * Requests a refreshing library fetch first, then adds local issues that carry export.xml,
     * then complete downloads, then fulfills pending purchases once billing is ready.
     */
    private fun initialize(manager: WhiteLabelManager) {
        Log.e(TAG, "init() called with: ")
        manager.fulfillmentBinder!!.service.fetchLibrary(manager.libraryListener, true)

        // Create products for local issues that carry an export.xml.
        val localIssuesDirectories = manager.issueDirectories

        var localIssues: MutableList<ProductInfo>? = null
        if (localIssuesDirectories != null && localIssuesDirectories.isNotEmpty()) {
            localIssues = ArrayList<ProductInfo>()
            for (issue in localIssuesDirectories) {
                val exportXml = File(issue.absolutePath + File.separator + "export.xml")
                if (exportXml.exists() && exportXml.isFile) {
                    localIssues.add(ProductInfo(issue, manager.context!!))
                }
            }
        }

        if (localIssues != null && localIssues.isNotEmpty()) {
            manager.products.addAll(localIssues)
        }

        val productsDownloaded = manager.loadDownloadedProducts()
        if (productsDownloaded != null && productsDownloaded.isNotEmpty()) {
            manager.products.addAll(productsDownloaded)
        }

        if (BillingManager.INSTANCE.isReady()) {
            BillingManager.INSTANCE.fulfillPurchases()
        }
    }

    /**
     * Acts only on products that are DOWNLOADING or METADATA_READY and have a local path. A
     * complete download becomes READY and notifies the service; complete metadata moves
     * DOWNLOADING to METADATA_READY.
     */
    private fun updateProductState(manager: WhiteLabelManager, product: ProductInfo) {
        if (product.state != ProductInfo.STATE_DOWNLOADING && product.state != ProductInfo.STATE_METADATA_READY) {
            return
        }
        val localPath = product.localPath ?: return
        if (MIBDownloadService.isIssueDownloaded(localPath)) {
            product.updateState(ProductInfo.STATE_READY)
            manager.fulfillmentBinder!!.service.notifyDownloadComplete(product.id, product.mibId)
        } else if (product.state == ProductInfo.STATE_DOWNLOADING && MIBDownloadService.isIssueComplete(localPath)) {
            product.updateState(ProductInfo.STATE_METADATA_READY)
        }
        // With the download service bound, a transfer still running for this URL gets its callback
        // reattached and the method returns. Otherwise the state settles to READY if the files are
        // downloaded, or FAILED.
        if (manager.downloadService != null) {
            val contentUrl = product.contentUrl
            if (contentUrl != null && manager.downloadService!!.isDownloading(manager.downloadUrl(product))) {
                if (product.state == ProductInfo.STATE_DOWNLOADING && MIBDownloadService.isIssueComplete(localPath)) {
                    product.updateState(ProductInfo.STATE_METADATA_READY)
                }
                manager.downloadService!!.attachListener(manager.downloadUrl(product), manager.getDownloadCallback(product))
                return
            }
            product.updateState(if (MIBDownloadService.isIssueDownloaded(localPath)) ProductInfo.STATE_READY else ProductInfo.STATE_FAILED)
        }
    }

    /**
     * Handles the replies of the favorites service.
     */
    class IncomingHandler(manager: WhiteLabelManager) : Handler() {
        private val weakManager = WeakReference<WhiteLabelManager>(manager)

        override fun handleMessage(msg: Message) {
            val manager = weakManager.get() ?: return
            val prefix = FulfillmentService.instance!!.issuesDir
            val data = msg.data
            val id = data.getString(FavoritesService.issueIdKey)
            val verticalId = data.getString(FavoritesService.verticalIdKey)
            // Only issue replies are handled, i.e. messages without a vertical id. The id is a
            // path with issuesDir stripped, e.g. "/d/issues/12" minus "/d/issues/" gives 12.
            if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(prefix) && verticalId == null) {
                val issueId: Int
                try {
                    issueId = Integer.valueOf(id!!.replace(prefix!!, ""))
                } catch (error: NumberFormatException) {
                    MibLog.error(TAG, "Unable to get issue id from favorite id")
                    return
                }

                val product = manager.products.findProduct(issueId.toLong(), 0)
                val what = msg.what
                if (what == FavoritesService.addWhat) {
                    product!!.isFavorite = true
                } else if (what == FavoritesService.removeWhat) {
                    product!!.isFavorite = false
                }
            }
        }
    }

    /**
     * Looks up the product by id on every event, so it updates whichever object the list holds at
     * that time.
     */
    inner class DownloadCallback(private val issueId: Long) : MIBDownloadService.IssueDownloadListener {

        /**
         * Metadata finished first: the product becomes METADATA_READY while the rest of the
         * content continues.
         */
        override fun onIssueComplete(issueUrl: String) {
            MibLog.info(TAG, "Metadata download complete for $issueId")
            val product = products.findProduct(issueId, 0)
            if (product != null) {
                product.updateState(ProductInfo.STATE_METADATA_READY)
            }
        }

        override fun onDecompressStarted(issueUrl: String) {
            val product = products.findProduct(issueId, 0)
            if (product != null) {
                product.updateState(ProductInfo.STATE_DECOMPRESSING)
                // Notifies the list's observers directly so views show the decompressing state at
                // once.
                products.dataSetObservable.notifyChanged()
            }
        }

        /**
         * When a "_temp" folder with issue.xml or index.html exists, the old folder is removed,
         * first quietly and then with forceDelete, and the new copy is renamed into its place.
         */
        override fun onComplete(issueUrl: String) {
            MibLog.info(TAG, "Issue download complete for $issueId")
            val product = products.findProduct(issueId, 0)
            if (product != null) {
                val file = File(product.localPath + "_temp")
                if (file.exists()) {
                    val mIssueXml = File(file.path + File.separator + "issue.xml")
                    val mContentHtml = File(file.path + File.separator + "index.html")

                    if (mIssueXml.exists() || mContentHtml.exists()) {
                        // The new copy is complete; replace the old one.
                        val mFinalDestination = File(product.localPath)

                        if (!FileUtils.deleteQuietly(mFinalDestination)) {
                            try {
                                FileUtils.forceDelete(mFinalDestination)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        file.renameTo(File(product.localPath))
                        product.tempIssueDirectory = null
                    }
                }
                // READY is set even when no temp folder existed, i.e. for a first download written
                // straight to the final path.
                product.updateState(ProductInfo.STATE_READY)
                products.applyFilter()

                // Store the MIB id next to the downloaded issue.
                val service = fulfillmentBinder!!.service
                val productId = issueId.toString()
                val mibId = product.mibId.toString()
                val issueDirectory = service.issuesDir + productId
                // Written into issuesDir plus id, overwriting any earlier file. It holds the
                // decimal mib id in UTF-8, e.g. 42 as "42".
                val mibIdFile = File(issueDirectory, "mib_id.txt")
                val stream = FileOutputStream(mibIdFile, false)
                try {
                    stream.write(mibId.toByteArray(Charsets.UTF_8))
                } finally {
                    stream.close()
                }
                fulfillmentBinder!!.service.notifyDownloadComplete(product.id, product.mibId)
            }
        }

        /**
         * Cancelling does nothing here. resetDownload sets the state itself.
         */
        override fun onIssueCancelled(issueUrl: String) {}

        override fun onError(issueUrl: String, reason: Int) {
            // Reason 7 is ignored entirely and leaves the state unchanged.
            if (reason == 7) {
                return
            }
            MibLog.error(TAG, "Download failed for $issueId reason: $reason")
            val product = products.findProduct(issueId, 0)
            // 11: not enough free disk space
            if (reason == 11) {
                // Posted to the main looper, so the toast is shown on the main thread.
                Handler(Looper.getMainLooper()).post { Toast.makeText(context, R.string.download_error_insufficient_space, Toast.LENGTH_LONG).show() }
            }
            if (product != null) {
                val mIncompleteFile = File(product.localPath + "_temp")
                val mFinalDestination = File(product.localPath)
                val state: Int
                // A failed update over an existing copy keeps it READY only if that copy still has
                // issue.xml or index.html; otherwise the state is left untouched. Reason 6 returns
                // to ENTITLED, and any other reason gives FAILED.
                if (mIncompleteFile.exists() && mFinalDestination.exists()) {
                    val mIssueXml = File(mFinalDestination.path + File.separator + "issue.xml")
                    val mContentHtml = File(mFinalDestination.path + File.separator + "index.html")
                    if (!mIssueXml.exists() && !mContentHtml.exists()) {
                        return
                    }
                    state = ProductInfo.STATE_READY
                } else if (reason == 6) {
                    state = ProductInfo.STATE_ENTITLED
                } else {
                    state = ProductInfo.STATE_FAILED
                }
                product.updateState(state)
            }
        }

        /**
         * Stores the byte counts, then passes them to each product listener, with true as the last
         * argument while the product is PAUSED.
         */
        override fun onProgress(issueUrl: String, downloaded: Long, total: Long) {
            val product = products.findProduct(issueId, 0)
            if (product != null) {
                val state = product.state
                product.bytesDownloaded = downloaded
                product.totalBytes = total
                for (listener in product.listeners) {
                    if (state == ProductInfo.STATE_PAUSED) {
                        listener.onProgressChanged(product.bytesDownloaded, product.totalBytes, true)
                    } else {
                        listener.onProgressChanged(product.bytesDownloaded, product.totalBytes, false)
                    }
                }
            }
        }
    }

    companion object {

        private val TAG = "f"

        /**
         * Name of the preferences file that holds the per-issue badge flags and the badge count.
         */
        val BADGE_NEW_KEY = "Badge New"

        val BADGE_COUNT_KEY = "Badge Count"

        /**
         * Most issues marked new per library load; the first start uses 1 instead.
         */
        val NEW_BADGE_LIMIT = 5
        private val ISSUE_COMPARATOR = ProductInfoComparator()

        /**
         * Volatile, so the double-checked locking in get() publishes a fully built instance to
         * other threads.
         */
        @Volatile
        private var instance: WhiteLabelManager? = null

        /**
         * The first call constructs the manager and so registers it on EventBus. Later calls
         * return the same instance.
         */
        fun get(): WhiteLabelManager? {
            if (instance == null) {
                synchronized(WhiteLabelManager::class.java) {
                    if (instance == null) {
                        instance = WhiteLabelManager()
                    }
                }
            }
            return instance
        }
    }

    /**
     * Accepts only directories that contain issue.xml or index.html, the same markers onComplete
     * and onError check.
     */
    private object IssueDirectoryFilter : FileFilter {

        override fun accept(file: File?): Boolean {
            if (file != null && file.exists() && file.isDirectory) {
                val issueXml = File(file.path + File.separator + "issue.xml")
                val contentHtml = File(file.path + File.separator + "index.html")
                return issueXml.exists() || contentHtml.exists()
            }
            return false
        }
    }
}

/*
 * Connects the app's activities to a billing service and turns its answers into result codes for
 * listeners. When the first `WhiteLabelActivity` starts, `onActivityStarted` picks a store from
 * boolean resources, registers with EventBus and starts `BillingManager`. `onEvent` then records
 * whether setup succeeded, and `isReady` is true only once both that flag and
 * `BillingManager.isReady()` hold. Product detail queries go out through `ProductDetailsCallback`,
 * which maps raw billing codes with `mapResponseCode` and re-keys results by product id. A final
 * destroy of such an activity undoes the registrations and disposes the manager.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.support.v4.util.LongSparseArray
import android.text.TextUtils
import com.adi.communication.R
import com.alvavex.svenbenny.applib.BaseIssueActivity
import com.alvavex.svenbenny.billing.core.BillingManager
import com.alvavex.svenbenny.billing.core.Product2
import com.alvavex.svenbenny.billing.events.BillingManagerInitCompleteEvent
import com.alvavex.svenbenny.mibkit.utils.Logger
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import de.greenrobot.event.EventBus

class BillingCoordinator private constructor() : Application.ActivityLifecycleCallbacks {
    /**
     * Most recently started `WhiteLabelActivity`; kept here for other code to read.
     */
    internal var activity: Activity? = null
    /**
     * One of the `STORE_*` constants, set each time setup starts; `storeName` reads it.
     */
    internal var store = 0
    /**
     * Set only by `onEvent`, and cleared on the final activity destroy.
     */
    private var billingReady = false

    init {
        // Fills the shared companion reference that every billing call goes through.
        billingClient = BillingManager.INSTANCE
    }

    fun isReady(): Boolean {
        return billingReady && BillingManager.isReady()
    }

    val storeName: String
        get() = getStoreName(store)

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {
        if (activity is WhiteLabelActivity) {
            // Setup runs again on each start until billing reports ready, so a failed setup is
            // retried.
            if (!isReady()) {
                var store = STORE_NONE
                val isAndroidStore = activity.resources.getBoolean(R.bool.store_amazon)
                val isGooglePlayStore = activity.resources.getBoolean(R.bool.store_google)
                val applicationContext = activity.applicationContext

                // The Amazon flag is checked first, so if both resources are true the store is
                // Amazon.
                if (isAndroidStore) {
                    store = STORE_AMAZON
                } else if (isGooglePlayStore) {
                    store = STORE_GOOGLE
                }
                // Registration comes before `initialize` so the completion event can reach
                // `onEvent`; the guard keeps repeated starts from registering twice.
                if (!EventBus.getDefault().isRegistered(this)) {
                    EventBus.getDefault().register(this)
                }

                this.store = store
                // The value passed matches the `STORE_*` constants: 1 for Amazon, 2 for Google, 0
                // for none.
                billingClient!!.initialize(
                        if (store == STORE_AMAZON)
                            1
                        else if (store == STORE_GOOGLE)
                            2
                        else
                            0,
                        applicationContext)
            }
            this.activity = activity
        }
    }

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        val isChangingConfigurations = activity.isChangingConfigurations
        // Configuration changes such as rotation also destroy the activity, so they are left out
        // here and billing stays up.
        if (activity is WhiteLabelActivity && !isChangingConfigurations) {
            if (!BaseIssueActivity.isSkipLaunchCount) {
                EventBus.getDefault().unregister(this)
                this.billingReady = false
                if (billingClient != null) {
                    BillingManager.dispose()
                }
                // After this the coordinator gets no more lifecycle callbacks from this
                // application.
                activity.application.unregisterActivityLifecycleCallbacks(this)
            }
        }
    }

    /**
     * EventBus calls this by its method name; only a response code of 0 counts as ready.
     */
    fun onEvent(event: BillingManagerInitCompleteEvent) {
        this.billingReady = event.mResponscode == 0
    }

    fun purchaseProducts(products: Collection<ProductInfo>, listener: ProductDetailsListener) {
        // While `BaseIssueActivity.isSkipLaunchCount` is set, the query goes ahead even when
        // billing is not ready.
        if (!isReady()) {
            if (!BaseIssueActivity.isSkipLaunchCount) {
                // Listeners get `REQUEST_CODE` (99) and null details instead of a billing result.
                listener.onDetailsResult(REQUEST_CODE, null)
                return
            }
        }

        val billingProducts = ArrayList<Product2>()

        for (product in products) {
            val sku = product.productIdentifier
            // Products with a null or empty identifier are left out of the query, so they never
            // appear in the results.
            if (!TextUtils.isEmpty(sku)) {
                billingProducts.add(
                        Product2(sku, product.type))
            }
        }

        // The callback keeps the original products so the returned SKUs can be mapped back to
        // product ids.
        billingClient!!.queryDetails(billingProducts,
                ProductDetailsCallback(listener, products, billingProducts))
    }

    fun fulfillPurchases() {
        // Same readiness gate as `purchaseProducts`, but it returns quietly with no callback.
        if (!isReady()) {
            if (!BaseIssueActivity.isSkipLaunchCount) {
                return
            }
        }
        BillingManager.consumePurchase(FulfillmentCallback)
    }

    // Maps a billing response code to the result code handed to listeners.
    private fun mapResponseCode(responseCode: Int): Int {
        // Raw codes and listener codes differ: for example, raw 0 becomes 1
        // (`BILLING_RESPONSE_RESULT_OK`), raw 4 becomes 2, 1001 becomes 6, and any unlisted code
        // becomes -1.
        when (responseCode) {
            0 -> return BILLING_RESPONSE_RESULT_OK
            1, 2 -> return BILLING_RESPONSE_RESULT_UNKNOWN_ERROR
            3 ->
                return BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE
            4 -> return BILLING_RESPONSE_RESULT_USER_CANCELED
            5 ->
                return BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE
            6 ->
                return BILLING_RESPONSE_RESULT_DEVELOPER_ERROR
            1001 ->
                return BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED
            else -> return BILLING_RESPONSE_RESULT_UNKNOWN_ERROR
        }
    }

    private fun deliverDetails(callback: ProductDetailsCallback) {
        // Queues the same SKU list again with the same callback, so the listener hears nothing
        // until a later answer arrives.
        billingClient!!.queueDetailsQuery(callback.billingProducts, callback)
    }

    interface ProductDetailsListener {
        fun onDetailsResult(resultCode: Int, details: LongSparseArray<Product2>?)
    }

    private inner class ProductDetailsCallback(private var listener: ProductDetailsListener?,
                                               products: Collection<ProductInfo>,
                                               internal val billingProducts: Collection<Product2>) : BillingManager.DetailsListener {
        /**
         * Keyed by product identifier; if two products share an identifier, the later one wins.
         */
        private val productsByKey: MutableMap<String?, ProductInfo?>

        init {
            this.productsByKey = HashMap()
            for (product in products) {
                this.productsByKey.put(product.productIdentifier, product)
            }
        }

        override fun onDetailsResult(responseCode: Int, database: Collection<Product2>?) {
            if (listener == null) {
                Logger.e(TAG, "ProductDetails is complete but has no listener.")
            } else if (responseCode == 2) {
                deliverDetails(this)
                return
            } else {
                val map = LongSparseArray<Product2>()

                // A null result still reaches the listener, as an empty map with the mapped code.
                if (database != null) {
                    for (skuDetails in database) {
                        val product = productsByKey[skuDetails.sku]

                        if (product != null) {
                            // Returned SKUs that match no requested product are dropped; the map
                            // key is the product's numeric id.
                            map.put(product.id, skuDetails)
                        }
                    }
                }

                listener!!.onDetailsResult(mapResponseCode(responseCode), map)
            }
        }
    }

    interface PurchaseListener {
        fun onPurchaseResult(resultCode: Int, product: ProductInfo)
    }

    internal inner class PurchaseCallback(private var product: ProductInfo, private var listener: PurchaseListener?) : BillingManager.PurchaseListener {
        override fun onPurchased(responseCode: Int) {
            if (listener == null) {
                Logger.e(TAG, "Purchase is complete but has no listener. product: $product")
            } else {
                listener!!.onPurchaseResult(mapResponseCode(responseCode), product)
            }
        }
    }

    /**
     * Holds the store ids, the listener result codes and the lazily created singleton.
     */
    companion object {

        private val TAG = "p"
        /**
         * Shared by all instances and set by the constructor; `onActivityDestroyed` disposes the
         * manager but does not clear this reference.
         */
        internal var billingClient: BillingManager? = null
        val STORE_NONE = 0
        val STORE_AMAZON = 1
        val STORE_GOOGLE = 2
        private val REQUEST_CODE = 99
        val BILLING_RESPONSE_RESULT_OK = 1
        private val BILLING_RESPONSE_RESULT_USER_CANCELED = 2
        private val BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 3
        private val BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 4
        val BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 5
        val BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 6
        val BILLING_RESPONSE_RESULT_UNKNOWN_ERROR = -1

        @Volatile
        private var instance: BillingCoordinator? = null

        /**
         * Double-checked locking: the volatile field lets later calls skip the lock once the
         * instance exists.
         */
        val INSTANCE: BillingCoordinator
            get() {
                if (instance == null) {
                    synchronized(BillingCoordinator::class.java) {
                        if (instance == null) {
                            instance = BillingCoordinator()
                        }
                    }
                }

                return instance!!
            }


        fun getStoreName(store: Int): String {
            if (store == STORE_AMAZON) {
                return "amazon"
            } else if (store == STORE_GOOGLE) {
                return "google"
            } else {
                // `STORE_NONE` and any unknown value give an empty string.
                return ""
            }
        }
    }

    private object FulfillmentCallback : BillingManager.ConsumeListener {
        override fun onConsumed(success: Boolean) {
            // On failure nothing happens; on success the fulfillment service reloads its library.
            if (success) {
                val fulfillmentService = FulfillmentService.instance!!

                fulfillmentService.loadLibrary()
            }
        }
    }
}

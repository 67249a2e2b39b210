/*
 * Wraps the Google Play in-app billing service (API version 3) behind the BillingHandler interface
 * and keeps a per-type cache of owned SKUs that is saved to shared preferences. initialize binds
 * to the service, and the handler only becomes ready once the connection callback confirms in-app
 * support. Every public operation other than initialize and dispose then goes through checkReady.
 * A purchase starts in launchPurchaseFlow, which opens the Play buy screen, and ends in
 * handleActivityResult, which parses the result, optionally checks the signature locally, and
 * sends the receipt to the FulfillmentService backend, whose callback updates the cache and
 * notifies the listener. queryInventoryAsync and queryPurchases2 run their service calls on a new
 * thread and report from that thread, with getSkuDetails and getPurchases doing the batching and
 * paging.
 */
package com.alvavex.svenbenny.billing

import android.app.Activity
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.os.RemoteException
import android.text.TextUtils
import android.util.Log
import com.android.vending.billing.IInAppBillingService
import com.alvavex.svenbenny.billing.core.BillingHandler
import com.alvavex.svenbenny.billing.core.BillingListener
import com.alvavex.svenbenny.billing.core.Product2
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.ServicePlusCallbacks
import org.json.JSONException
import org.json.JSONObject

class InAppBillingHandler : BillingHandler {

    /**
     * Receives every result. dispose clears it, so replies that arrive afterwards from the backend
     * or a worker thread are skipped by the ?. calls.
     */
    private var listener: BillingListener? = null

    /**
     * Holds the application context rather than the one passed in, so the handler does not keep an
     * Activity alive. It is null after dispose, which makes getPurchases and getSkuDetails return
     * 6.
     */
    private var context: Context? = null
    private var serviceConnection: ServiceConnection? = null
    /**
     * Set in onServiceConnected and cleared on disconnect or dispose.
     */
    private var service: IInAppBillingService? = null

    /**
     * Owned SKUs keyed by ITEM_TYPE_INAPP and ITEM_TYPE_SUBS. initialize fills both keys, and
     * every later change is written back under the matching preference key.
     */
    private lateinit var ownedSkus: HashMap<String, MutableSet<String>>

    /**
     * Becomes true only inside onServiceConnected, after in-app support is confirmed. Until then
     * checkReady rejects every call, even one made right after initialize returns.
     */
    private var setupDone = false
    /**
     * Once set it is never cleared: initialize and checkReady throw, and a connection callback
     * that arrives late does nothing.
     */
    private var disposed = false
    /**
     * Decides whether queryPurchases2 asks Google Play for subscription purchases at all.
     */
    private var subscriptionsSupported = false

    private var publicKey : String? = null
    /**
     * True only when a non-empty key was given. It gates the local signature check in
     * handleActivityResult.
     */
    private var verificationEnabled = false

    /**
     * Setup is asynchronous: this method only loads the cache and starts binding. The listener
     * hears onSetupFinished(0) from onServiceConnected, or onSetupFinished(1) either here or there
     * when binding or the support check fails. A handler can be initialized only once and never
     * after dispose.
     */
    override fun initialize(context: Context, base64PublicKey: String?, listener: BillingListener) {
        if (disposed) {
            throw IllegalStateException("Cannot init, handler is disposed.")
        }
        if (setupDone) {
            throw IllegalStateException("Handler is already initialized")
        }

        this.context = context.applicationContext
        this.listener = listener

        publicKey = base64PublicKey
        if (!publicKey.isNullOrEmpty()) {
            verificationEnabled = true
        }

        // The cache is created before binding starts, because the connection callback and the
        // queries read it.
        ownedSkus = hashMapOf()
        val prefs = this.context!!.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // When nothing has been stored yet, the cache starts as an empty set. The cache works on
        // copies: a stored set that the preferences hand out must not change, or writing it back
        // counts as no change and never reaches the disk.
        ownedSkus[ITEM_TYPE_INAPP] = HashSet(prefs.getStringSet(PREFS_KEY_SKUS_INAPP, HashSet())!!)
        ownedSkus[ITEM_TYPE_SUBS] = HashSet(prefs.getStringSet(PREFS_KEY_SKUS_SUBS, HashSet())!!)

        // Android calls these methods on the main thread after bindService. A disconnect clears
        // only the service, so setupDone stays true.
        serviceConnection = object : ServiceConnection {
            override fun onServiceDisconnected(name: ComponentName) {
                logDebug("Billing service disconnected.")
                service = null
            }

            override fun onServiceConnected(name: ComponentName, binder: IBinder) {
                // dispose may run before the bind completes. Returning here keeps a disposed
                // handler from becoming ready.
                if(disposed) {
                    logDebug("Billing service connected, but handler is disposed.")
                    return
                }

                logDebug("Billing service connected.")
                service = IInAppBillingService.Stub.asInterface(binder)

                val packageName = context.packageName
                try {
                    logDebug("Checking for in-app billing version 3 support.")

                    // A non-zero answer for in-app items fails the whole setup with 1 and leaves
                    // setupDone false.
                    val response = service!!.isBillingSupported(3, packageName, ITEM_TYPE_INAPP)
                    if (response != 0) {
                        this@InAppBillingHandler.listener?.onSetupFinished(1)
                        subscriptionsSupported = false
                        return
                    } else {
                        logDebug("In-app billing version 3 supported for $packageName")
                    }

                    // Missing subscription support does not fail setup. It only keeps
                    // subscriptionsSupported false, so queryPurchases2 skips the subscription
                    // query.
                    val subsResponse = service!!.isBillingSupported(3, packageName, ITEM_TYPE_SUBS)
                    if (subsResponse == 0) {
                        logDebug("Subscriptions AVAILABLE.")
                        subscriptionsSupported = true
                    } else {
                        logDebug("Subscriptions NOT AVAILABLE. Response: $subsResponse")
                    }

                    // Set before the listener is told 0, so the listener may call other methods
                    // from inside onSetupFinished.
                    setupDone = true
                } catch (e: RemoteException) {
                    this@InAppBillingHandler.listener?.onSetupFinished(1)
                    e.printStackTrace()
                    return
                }

                this@InAppBillingHandler.listener?.onSetupFinished(0)
            }
        }

        // The intent is limited to the Play Store package. queryIntentServices checks that such a
        // service exists before binding; if none is found or bindService returns false, the
        // listener gets 1 at once.
        val serviceIntent = Intent("com.android.vending.billing.InAppBillingService.BIND")
        serviceIntent.setPackage("com.android.vending")
        val packageManager = this.context!!.packageManager
        val resolveInfos = packageManager.queryIntentServices(serviceIntent, 0)
        if (resolveInfos != null && resolveInfos.isNotEmpty()) {
            if (!this.context!!.bindService(serviceIntent, serviceConnection!!, Context.BIND_AUTO_CREATE)) {
                listener?.onSetupFinished(1)
            }
        } else {
            listener?.onSetupFinished(1)
        }
    }

    /**
     * Only starts the Play buy screen; the outcome comes back through the activity's
     * onActivityResult, which must pass it on to handleActivityResult. A null activity, a non-zero
     * buy-intent code, or a failure to send the intent is reported straight to onPurchaseFinished.
     * extraData is not used.
     */
    override fun launchPurchaseFlow(activity: Activity?, sku: Product2, extraData: String?) {
        checkReady()

        if (activity == null) {
            Log.w(TAG, "In-app billing warning: purchaseItem: Activity is null")
            listener!!.onPurchaseFinished(1, null)
            return
        }

        try {
            logDebug("Constructing buy intent for ${sku.sku}, item type: ${sku.type}")
            // The item type comes from getSkuType. A Product2 type other than 0 or 1 gives a null
            // type string.
            val buyIntentBundle = service!!.getBuyIntent(BILLING_API_VERSION, context!!.packageName, sku.sku, getSkuType(sku), null)
            val response = getResponseCode(buyIntentBundle)
            if (response != 0) {
                logError("Unable to buy item, Error response: $response")
                // The Play code is translated before it reaches the listener. For example, a code
                // of 7 is reported as 1001.
                listener?.onPurchaseFinished(mapResponseCode(response), null)
                return
            }

            val pendingIntent = buyIntentBundle.getParcelable<PendingIntent>(RESPONSE_BUY_INTENT)
            logDebug("Launching buy intent for ${sku.sku}")

            // The request code carries the item type into handleActivityResult. For example, type
            // 1 sends 1002, which requestCodeToType later turns back into "subs"; any other type
            // sends 0, which maps to a null type.
            activity.startIntentSenderForResult(pendingIntent!!.intentSender, when(sku.type) {
                0-> PURCHASE_REQUEST_CODE_ITEM
                1-> PURCHASE_REQUEST_CODE_SUBS
                else-> 0
            }, Intent(), 0, 0, 0)
        } catch (e: IntentSender.SendIntentException) {
            logError("SendIntentException while launching purchase flow for sku ${sku.sku}")
            e.printStackTrace()
            listener?.onPurchaseFinished(1, null)
        } catch (e: RemoteException) {
            logError("RemoteException while launching purchase flow for sku ${sku.sku}")
            e.printStackTrace()
            listener?.onPurchaseFinished(1, null)
        }
    }

    /**
     * Expects the data from the buy screen that launchPurchaseFlow opened. On success it parses
     * the purchase and, when a key was supplied, checks its signature locally. It then asks the
     * backend to verify the receipt, and onPurchaseFinished is called later from that reply. Null
     * data returns without telling the listener.
     */
    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        checkReady()

        if (data == null) {
            logError("Null data in IAB activity result.")
            return
        }

        // The response code may arrive as an Int or a Long. A missing code counts as 0, and any
        // other type throws.
        val responseObj = data.extras!!.get(RESPONSE_CODE)
        val response: Int
        if (responseObj == null) {
            logError("Intent with no response code, assuming OK (known issue)")
            response = 0
        } else if (responseObj is Int) {
            response = responseObj
        } else if (responseObj is Long) {
            response = responseObj.toInt()
        } else {
            logError("Unexpected type for intent response code.")
            logError(responseObj.javaClass.name)
            throw RuntimeException("Unexpected type for intent response code: ${responseObj.javaClass.name}")
        }
        val purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA)
        val dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE)

        // Only RESULT_OK combined with code 0 counts as a purchase; every other combination below
        // reports a failure code without a product.
        if (resultCode == Activity.RESULT_OK && response == 0) {
            logDebug("Successful resultcode from purchase activity.")
            logDebug("Purchase data: $purchaseData")
            logDebug("Data signature: $dataSignature")
            logDebug("Extras: ${data.extras}")

            if (purchaseData == null) {
                logError("purchaseData is null")
                listener?.onPurchaseFinished(1, null)
                return
            }

            val purchase: Purchase
            try {
                // A JSONException from parsing is caught below and reported as 1.
                purchase = Purchase(purchaseData, requestCodeToType(requestCode), dataSignature)

                if (verificationEnabled) {
                    val base64PublicKey = publicKey
                    val verified: Boolean
                    // Verification needs all three strings to be non-empty; otherwise it counts as
                    // failed and the purchase is reported as 1.
                    if (!TextUtils.isEmpty(purchaseData) && !TextUtils.isEmpty(base64PublicKey) && !TextUtils.isEmpty(dataSignature)) {
                        verified = Security.verify(Security.generatePublicKey(base64PublicKey), purchaseData, dataSignature)
                    } else {
                        Log.e("IABUtil/Security", "Purchase verification failed: missing data.")
                        verified = false
                    }
                    if (!verified) {
                        logError("Purchase signature verification FAILED for sku ${purchase.sku}")
                        listener?.onPurchaseFinished(1, null)
                        return
                    }

                    logDebug("Purchase signature successfully verified locally.")
                }
            } catch (e: JSONException) {
                logError("Failed to parse purchase data.")
                e.printStackTrace()
                listener?.onPurchaseFinished(1, null)
                return
            }

            // Runs when the backend replies. It builds the Purchase again from the same captured
            // strings. An accepted purchase is added to the cache, the cache set is saved, and the
            // listener gets 0. A rejected one gets 3. Both outcomes carry a Product2 whose type is
            // 1 for "subs" and 0 otherwise.
            val callback = object: ServicePlusCallbacks.FlagCallback {
                override fun onResult(result: Boolean) {
                    val purchase: Purchase
                    try {
                        purchase = Purchase(purchaseData, requestCodeToType(requestCode), dataSignature)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        listener!!.onPurchaseFinished(1, null)
                        return
                    }

                    var response = 3
                    if (result) {
                        // Any type other than ITEM_TYPE_INAPP is saved under the subscriptions
                        // key.
                        val prefsKey = if (purchase.type == ITEM_TYPE_INAPP) PREFS_KEY_SKUS_INAPP else PREFS_KEY_SKUS_SUBS
                        ownedSkus[purchase.type]!!.add(purchase.sku)
                        context!!.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                                .edit()
                                .putStringSet(prefsKey, ownedSkus[purchase.type])
                                .apply()
                        response = 0
                    }
                    listener?.onPurchaseFinished(response, Product2(purchase.sku, if (purchase.type.equals(ITEM_TYPE_SUBS, true)) 1 else 0))
                }

                // A failed backend call reports 3 with no product, and the cache is left as it
                // was.
                override fun onFailure() {
                    logDebug("unable to verify with backend")
                    listener?.onPurchaseFinished(3, null)
                }

            }

            // The request body has three entries: the backend item type from toVerificationType
            // ("issue" or "subscription"), the raw purchase JSON, and its signature.
            val fulfillmentService = FulfillmentService.instance!!
            val cleanType = toVerificationType(purchase.type)
            val map: MutableMap<String, Any> = HashMap(3)
            map["purchase_type"] = cleanType!!
            map["google_receipt"] = purchaseData!!
            map["google_signature"] = dataSignature!!

            // enqueue returns at once, so this method finishes before the listener hears about the
            // purchase.
            fulfillmentService.backendService!!.verifyGooglePurchaseCall(map).enqueue(FulfillmentService.PurchaseVerifyCallback(callback))
        } else if (resultCode == Activity.RESULT_OK) {
            logDebug("Result code was OK but in-app billing response was: $response")
            listener?.onPurchaseFinished(mapResponseCode(response), null)
        } else if (resultCode == Activity.RESULT_CANCELED) {
            logDebug("Purchase canceled - Response: $response")
            listener?.onPurchaseFinished(mapResponseCode(response), null)
        } else {
            logError("Purchase failed. Result code: $resultCode. Response: $response")
            listener?.onPurchaseFinished(1, null)
        }
    }

    /**
     * Unbinds from the service and clears every reference. A second call skips the unbind because
     * serviceConnection is already null. After this, all other methods throw.
     */
    override fun dispose() {
        logDebug("Disposing.")

        // Cleared first, so checkReady fails even before disposed is set below.
        setupDone = false
        if (serviceConnection != null) {
            logDebug("Unbinding from service.")
            if (context != null) {
                context?.unbindService(serviceConnection!!)
            }
        }

        disposed = true
        context = null
        serviceConnection = null
        service = null
        listener = null
    }

    /**
     * Splits the products by type and looks up their details on a new thread. The listener gets
     * onInventoryQueried on that thread with the mapped code and the set of parsed products.
     */
    override fun queryInventoryAsync(products: Collection<Product2>) {
        checkReady()

        val inappSkus = ArrayList<String>()
        val subsSkus = ArrayList<String>()

        // Types other than 0 and 1 match neither branch and are left out of both queries.
        for (sku in products) {
            when (sku.type) {
                0 -> inappSkus.add(sku.sku)
                1 -> subsSkus.add(sku.sku)
            }
        }

        val worker = object: Runnable {
            override fun run() {
                val details = HashSet<Product2>()
                var response = 0

                if(!inappSkus.isEmpty()) {
                    val skuDetails = getSkuDetails(ITEM_TYPE_INAPP, inappSkus)
                    response = getResponseCode(skuDetails)
                    if(response == 0) {
                        val detailsList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)
                        if(detailsList != null) {
                            for(thisResponse in detailsList) {
                                val sku = parseSkuDetails(thisResponse)
                                if(sku != null) {
                                    details.add(sku)
                                }
                            }
                        }
                    }
                }

                // Subscriptions are queried only if the in-app query succeeded or was not needed.
                // For example, if the in-app lookup returns 6, subscriptions are skipped and the
                // listener gets the mapped 6 with whatever details were collected so far.
                if(!subsSkus.isEmpty() && response == 0) {
                    val skuDetails = getSkuDetails(ITEM_TYPE_SUBS, subsSkus)
                    response = getResponseCode(skuDetails)
                    if(response == 0) {
                        val detailsList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)
                        if(detailsList != null) {
                            for(thisResponse in detailsList) {
                                val sku = parseSkuDetails(thisResponse)
                                if(sku != null) {
                                    details.add(sku)
                                }
                            }
                        }
                    }
                }

                // Called on the worker thread, not on the main thread.
                listener?.onInventoryQueried(mapResponseCode(response), details)
            }
        }

        Thread(worker).start()
    }

    /**
     * Google Play accepts at most MAX_SKUS_PER_REQUEST SKUs per call, so this asks for them in
     * batches and merges every successful batch into one bundle. It empties the list it is given.
     * The returned code is 0 if any batch succeeded and 6 if none did.
     */
    private fun getSkuDetails(itemType: String, skus: ArrayList<String>): Bundle {
        val detailsBundle = Bundle()
        // Starts at 6, so the result is a failure unless some batch replaces it with 0.
        detailsBundle.putInt(RESPONSE_CODE, 6)

        do {
            // Takes up to 20 from the front. For example, 45 SKUs are sent as 20, 20 and 5 in
            // three calls.
            val end = if(skus.size <= MAX_SKUS_PER_REQUEST)
                skus.size
            else
                MAX_SKUS_PER_REQUEST

            val workingList = ArrayList(skus.subList(0, end))

            val innerBundle = Bundle()
            innerBundle.putStringArrayList("ITEM_ID_LIST", workingList)
            var response: Bundle?
            try {
                // A missing service or context ends the loop with 6, even if earlier batches had
                // already succeeded.
                if(service == null || context == null) {
                    detailsBundle.putInt(RESPONSE_CODE, 6)
                    return detailsBundle
                } else {
                    response = service!!.getSkuDetails(3, context!!.packageName, itemType, innerBundle)
                }
            } catch (e: RemoteException) {
                e.printStackTrace()
                response = null
            }

            // A batch that throws or returns a non-zero code is skipped without changing the code.
            // Once one batch has succeeded, the code stays 0.
            if(response != null && getResponseCode(response) == 0) {
                detailsBundle.putInt(RESPONSE_CODE, 0)
                val list = detailsBundle.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)
                if(list == null) {
                    detailsBundle.putStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST, ArrayList(response.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)))
                } else {
                    list.addAll(response.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)!!)
                    detailsBundle.putStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST, list)
                }
            }

            // removeAll drops every copy of the batch's SKUs, so a duplicate further down the list
            // is never sent again.
            skus.removeAll(workingList)
        } while (!skus.isEmpty())

        logDebug("got sku details: $detailsBundle")

        return detailsBundle
    }



    /**
     * Re-checks the cache against what Google Play reports, on a new thread. It drops SKUs that
     * are no longer reported and adds new ones only after backend verification. If anything
     * changed, it saves the cache, then calls onQueryPurchasesFinished with the mapped in-app
     * code.
     */
    override fun queryPurchases2() {
        checkReady()

        val worker = object: Runnable {
            override fun run() {
                val inappResponse = Bundle()
                val subsResponse = Bundle()

                // Subscriptions are fetched only when the in-app call succeeded and setup found
                // them supported; otherwise subsResponse stays empty.
                val response = getPurchases(ITEM_TYPE_INAPP, inappResponse)
                if (response == 0 && subscriptionsSupported) {
                    getPurchases(ITEM_TYPE_SUBS, subsResponse)
                }

                var dataChanged = false
                if(response == 0) {
                    logDebug("queryPurchases()")
                    logDebug("inapp: $inappResponse")
                    logDebug("subs: $subsResponse")
                    logDebug("ownedItems: $ownedSkus")

                    val purchases = HashMap<String, ArrayList<String>?>()
                    purchases[ITEM_TYPE_INAPP] = inappResponse.getStringArrayList(RESPONSE_INAPP_ITEM_LIST)
                    purchases[ITEM_TYPE_SUBS] = subsResponse.getStringArrayList(RESPONSE_INAPP_ITEM_LIST)

                    val purchaseData = HashMap<String, ArrayList<String>?>()
                    purchaseData[ITEM_TYPE_INAPP] = inappResponse.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST)
                    purchaseData[ITEM_TYPE_SUBS] = subsResponse.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST)

                    val dataSignature = HashMap<String, ArrayList<String>?>()
                    dataSignature[ITEM_TYPE_INAPP] = inappResponse.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST)
                    dataSignature[ITEM_TYPE_SUBS] = subsResponse.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST)

                    // Both keys are always present, so each loop pass handles one item type. A
                    // missing list is treated as empty.
                    for (itemType in purchases.keys) {
                        var thisPurchases = purchases[itemType]
                        val thisPurchaseData = purchaseData[itemType]
                        val signatureData = dataSignature[itemType]

                        if (thisPurchases == null) {
                            thisPurchases = ArrayList()
                        }

                        val toRemove = ArrayList<String>()

                        //remove any cached purchases that are no longer there
                        for (sku in ownedSkus[itemType]!!) {
                            // A cached in-app SKU that Google Play no longer reports is removed. A
                            // subscription is removed only if cancelGoogleSubscription returns
                            // true.
                            if(!thisPurchases.contains(sku)) {
                                var verified = true
                                if(itemType == ITEM_TYPE_SUBS) {
                                    verified = FulfillmentService.instance!!.cancelGoogleSubscription(sku)
                                }

                                logDebug("found invalid sku: '$sku' type: $itemType")
                                if(verified) {
                                    toRemove.add(sku)
                                }
                            }
                        }
                        // The removals are collected first and applied after the loop, because
                        // removing from a set while iterating over it throws
                        // ConcurrentModificationException.
                        if(!toRemove.isEmpty()) {
                            ownedSkus[itemType]!!.removeAll(toRemove)
                            dataChanged = true
                        }

                        // The SKU, data and signature lists are read by the same index, so they
                        // must come back from getPurchases in the same order and length.
                        for (i in thisPurchases.indices) {
                            val sku = thisPurchases[i]
                            val data = thisPurchaseData!![i]
                            val signature = signatureData!![i]

                            // Only SKUs not yet cached are checked with the backend, and this call
                            // blocks on the worker thread. dataChanged is set for each such SKU
                            // whether or not it passes verification.
                            if(!ownedSkus[itemType]!!.contains(sku)) {
                                if(FulfillmentService.instance != null && FulfillmentService.instance!!.verifyGooglePurchase(toVerificationType(itemType), data, signature)) {
                                    ownedSkus[itemType]!!.add(sku)
                                } else {
                                    logDebug("Failed to verify purchase($sku)")
                                }

                                dataChanged = true
                            }
                        }
                    }
                }

                // Both sets are written in one edit. Nothing is saved once dispose has cleared the
                // context.
                if (dataChanged && context != null) {
                    context!!.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                            .edit()
                            .putStringSet(PREFS_KEY_SKUS_INAPP, ownedSkus[ITEM_TYPE_INAPP])
                            .putStringSet(PREFS_KEY_SKUS_SUBS, ownedSkus[ITEM_TYPE_SUBS])
                            .apply()
                }

                // Called on the worker thread. Only the in-app code is reported, even when the
                // subscription query ran.
                listener?.onQueryPurchasesFinished(mapResponseCode(response), dataChanged)
            }
        }

        Thread(worker).start()
    }

    /**
     * Runs a blocking remote query on the caller's thread and ignores the cache. Any non-zero
     * code, including 6 when the service is not connected, returns false.
     */
    override fun isPurchased(sku: Product2): Boolean {
        checkReady()

        val data = Bundle()
        val response = getPurchases(getSkuType(sku), data)
        if (response != 0) {
            return false
        }

        return data.getStringArrayList(RESPONSE_INAPP_ITEM_LIST)?.contains(sku.sku) ?: false

    }

    /**
     * Collects every page of purchases for one item type into result, adding to any lists it
     * already holds. It returns 0 on success, 6 when not connected, or the first non-zero code
     * from Google Play; pages merged before that code stay in result.
     */
    private fun getPurchases(itemType: String?, result: Bundle?): Int {
        require(result != null) { "result cannot be null" }

        if(service == null || context == null) {
            return 6
        }

        // The first call sends a null token. Each reply's token asks for the next page, and a
        // missing or empty token ends the loop.
        var continuationToken: String? = null
        do {
            var response: Bundle?
            try {
                // On a RemoteException nothing is merged and the token keeps its last value, so
                // the loop condition decides whether the same page is asked for again.
                response = service!!.getPurchases(3, context!!.packageName, itemType, continuationToken)
            } catch (e: RemoteException) {
                e.printStackTrace()
                response = null
            }

            if(response != null) {
                val responseCode = getResponseCode(response)
                if (responseCode != 0) {
                    logDebug("Failed to getPurchases ($responseCode)")
                    return responseCode
                }

                // Existing lists are extended rather than replaced, so items from every page end
                // up in one list.
                var thisSkus = result.getStringArrayList(RESPONSE_INAPP_ITEM_LIST)
                var purchaseDataList = result.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST)
                var signatureList = result.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST)

                if (response.containsKey(RESPONSE_INAPP_ITEM_LIST)) {
                    if (thisSkus == null) {
                        thisSkus = ArrayList()
                    }
                    thisSkus.addAll(response.getStringArrayList(RESPONSE_INAPP_ITEM_LIST)!!)
                    result.putStringArrayList(RESPONSE_INAPP_ITEM_LIST, thisSkus)
                }

                if (response.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST)) {
                    if (purchaseDataList == null) {
                        purchaseDataList = ArrayList()
                    }
                    purchaseDataList.addAll(response.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST)!!)
                    result.putStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST, purchaseDataList)
                }

                if (response.containsKey(RESPONSE_INAPP_SIGNATURE_LIST)) {
                    if (signatureList == null) {
                        signatureList = ArrayList()
                    }
                    signatureList.addAll(response.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST)!!)
                    result.putStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST, signatureList)
                }

                // getString gives null when the reply has no token, which stops the loop.
                continuationToken = response.getString(INAPP_CONTINUATION_TOKEN)
            }
        } while (!TextUtils.isEmpty(continuationToken))

        return 0
    }

    /**
     * Guards every operation that needs a live, set-up connection. Disposal is checked first, so a
     * disposed handler reports that rather than not being initialized.
     */
    private fun checkReady() {
        if (disposed) {
            throw IllegalStateException(InAppBillingHandler::class.java.simpleName + " was disposed of, so it cannot be used.")
        }
        if(!setupDone) {
            throw IllegalStateException(InAppBillingHandler::class.java.simpleName + " was not initialized, so it cannot be used.")
        }
    }

    companion object {
        private const val TAG = "a"

        /**
         * Turns logDebug output on or off for all instances. logError always logs.
         */
        @JvmStatic var debugLogging = false

        private const val PREFS_NAME = "owned_items"
        private const val PREFS_KEY_SKUS_INAPP = "owned_skus_inapp"
        private const val PREFS_KEY_SKUS_SUBS = "owned_skus_subs"

        private const val ITEM_TYPE_INAPP = "inapp"
        private const val ITEM_TYPE_SUBS = "subs"

        private const val RESPONSE_CODE = "RESPONSE_CODE"
        private const val RESPONSE_BUY_INTENT = "BUY_INTENT"
        private const val RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA"
        private const val RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE"
        private const val RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST"
        private const val RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST"
        private const val RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST"
        private const val RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST"
        private const val INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN"

        /**
         * request code for inapp purchases
         */
        private const val PURCHASE_REQUEST_CODE_ITEM = 1001
        /**
         * request code for subscription purchases
         */
        private const val PURCHASE_REQUEST_CODE_SUBS = 1002
        /**
         * Max number of SKUs in a request to Google Play.
         */
        private const val MAX_SKUS_PER_REQUEST = 20

        private const val BILLING_API_VERSION = 3

        /**
         * Reverses the request codes chosen in launchPurchaseFlow. Any other code, including 0,
         * gives null.
         */
        private fun requestCodeToType(requestCode: Int): String? =
            when(requestCode) {
                PURCHASE_REQUEST_CODE_ITEM-> ITEM_TYPE_INAPP
                PURCHASE_REQUEST_CODE_SUBS-> ITEM_TYPE_SUBS
                else->null
            }

        /**
         * Maps Product2.type 0 and 1 to the type strings Google Play uses. Any other value gives
         * null.
         */
        private fun getSkuType(sku: Product2): String? =
            when(sku.type) {
                0-> ITEM_TYPE_INAPP
                1-> ITEM_TYPE_SUBS
                else-> null
            }

        /**
         * Turns a Google Play item type into the purchase_type value the backend expects: "inapp"
         * gives "issue", "subs" gives "subscription", and anything else, including null, gives
         * null.
         */
        private fun toVerificationType(gmsItemType: String?): String? {
            if (gmsItemType == null) {
                return null
            }

            if (gmsItemType.equals(ITEM_TYPE_INAPP)) {
                return "issue"
            } else if (gmsItemType.equals(ITEM_TYPE_SUBS)) {
                return "subscription"
            }
            return null
        }

        internal fun logDebug(msg: String) {
            if (debugLogging) {
                Log.d(TAG, msg)
            }
        }

        private fun logError(msg: String) {
            Log.e(TAG, "In-app billing error: $msg")
        }

        /**
         * Maps a Google Play billing response code to the code reported to the listener.
         */
        private fun mapResponseCode(response: Int): Int =
            when(response) {
                // 0 stays 0, 1 becomes 4, 4 becomes 5 and 7 becomes 1001. Every other code, such
                // as 6, becomes 1.
                0-> 0
                1-> 4
                4-> 5
                7-> 1001
                else-> 1
            }

        /**
         * Reads RESPONSE_CODE from a service bundle. A missing code counts as 0, an Int or a Long
         * is returned as an Int, and any other type throws.
         */
        private fun getResponseCode(data: Bundle): Int {
            val responseObj = data.get(RESPONSE_CODE)
            if (responseObj == null) {
                logDebug("Bundle with null response code, assuming OK (known issue)")
                return 0
            }

            return when (responseObj) {
                is Int -> responseObj
                is Long -> responseObj.toInt()
                else-> {
                    logError("Unexpected type for bundle response code.")
                    logError(responseObj.javaClass.name)
                    throw RuntimeException("Unexpected type for bundle response code: ${responseObj.javaClass.name}")
                }
            }
        }

        /**
         * Builds a Product2 from one JSON entry of a details list. Null or empty input, or JSON
         * that fails to parse, gives null, and queryInventoryAsync skips such entries.
         */
        private fun parseSkuDetails(unparsed: String?): Product2? {
            if (TextUtils.isEmpty(unparsed)) {
                return null
            }

            try {
                val json = JSONObject(unparsed!!)
                val product = Product2()
                // optString returns an empty string for a missing key, so an incomplete entry
                // still produces a product with empty fields.
                product.sku = json.optString("productId")
                product.price = json.optString("price")
                product.title = json.optString("price_amount_micros")
                product.description = json.optString("price_currency_code")
                product.type = Product2.parseType(json.optString("type"))
                return product
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return null
        }
    }
}

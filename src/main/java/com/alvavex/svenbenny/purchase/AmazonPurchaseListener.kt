/*
 * Connects Amazon in-app purchasing callbacks to the app's billing listener. initialize must run
 * first: it stores the listener and registers with PurchasingService, and every later result goes
 * out through callback.a. purchase, requestProductData and restorePurchases only start requests,
 * and their results arrive later in the on*Response methods. Purchase and purchase-update receipts
 * are turned into Base64 JSON and sent to the backend through FulfillmentService. Only a
 * successful backend response leads to SUCCESS, and for a single purchase it also sends Amazon's
 * fulfillment notice.
 */
package com.alvavex.svenbenny.purchase

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Base64

import com.amazon.device.iap.PurchasingListener
import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.model.FulfillmentResult
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.ProductType
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.Receipt
import com.amazon.device.iap.model.RequestId
import com.amazon.device.iap.model.UserDataResponse
import com.alvavex.svenbenny.billing.core.BillingHandler
import com.alvavex.svenbenny.billing.core.BillingListener
import com.alvavex.svenbenny.billing.BillingProduct
import com.alvavex.svenbenny.serviceplus.FulfillmentService

import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Response

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.exceptions.Exceptions
import rx.functions.Action1
import rx.functions.Func0
import rx.functions.Func1
import rx.schedulers.Schedulers

class AmazonPurchaseListener : PurchasingListener, BillingHandler {
    /**
     * Filled by purchase. An entry is removed only when a failed purchase response has no receipt,
     * and its sku then names the failed product.
     */
    private val requestSkus = HashMap<RequestId, String?>()
    /**
     * Any response handled before initialize throws UninitializedPropertyAccessException here.
     */
    private lateinit var callback: BillingListener

    /**
     * A failed status reports FAILURE with a null collection. Otherwise each entry becomes a
     * BillingProduct with its map key as sku, the mapped type and Amazon's price string. Because
     * of the early return, the check below always sends SUCCESS.
     */
    override fun onProductDataResponse(response: ProductDataResponse) {
        if (response.requestStatus !== ProductDataResponse.RequestStatus.SUCCESSFUL) {
            callback.a(FAILURE, null as Collection<BillingProduct>?)
            return
        }

        val amazonProductMap = response.productData
        val products = ArrayList<BillingProduct>()
        for (key in amazonProductMap.keys) {
            val product = amazonProductMap[key]!!
            val type = mapProductType(product.productType)
            products.add(BillingProduct(key, type, product.price))
        }

        callback.a(if (response.requestStatus === ProductDataResponse.RequestStatus.SUCCESSFUL) SUCCESS else FAILURE, products)
    }

    override fun onPurchaseResponse(response: PurchaseResponse) {
        var product: BillingProduct? = null
        val receipt = response.receipt

        if (response.requestStatus === PurchaseResponse.RequestStatus.SUCCESSFUL) {
            product = BillingProduct(receipt!!.sku, mapProductType(receipt.productType))

            val userData = response.userData
            // Non-null copy of the receipt that the deferred lambda captures.
            val finalReceipt = receipt
            // Verifies the receipt with the backend before the purchase is marked as fulfilled
            Observable.defer(Func0<Observable<Response<Void>>> {
                // Fields common to both verification calls: the user id, the receipt id as
                // "token", the product type name and the sku.
                val jsonRequest = JSONObject()
                try {
                    jsonRequest.put("userId", userData.userId)
                    jsonRequest.put("token", finalReceipt.receiptId)
                    jsonRequest.put("itemType", finalReceipt.productType.toString())
                    jsonRequest.put("sku", finalReceipt.sku)
                } catch (e: JSONException) {
                    return@Func0 Observable.error(e)
                }

                // Entitled items go to the issue endpoint and subscriptions to the subscription
                // endpoint. Any other type gets Observable.empty, which completes without an item,
                // so neither subscriber action calls the listener.
                if (finalReceipt.productType === ProductType.ENTITLED) {
                    // Base64.DEFAULT pads the output and wraps lines at 76 characters. The backend
                    // receives that text under the "receipt" key.
                    val receiptParam = String(Base64.encode(jsonRequest.toString().toByteArray(), Base64.DEFAULT))
                    return@Func0 FulfillmentService.instance!!
                        .backendService!!
                        .verifyAmazonIssuePurchase(finalReceipt.sku, hashMapOf(Pair("receipt", receiptParam)))
                } else if (finalReceipt.productType === ProductType.SUBSCRIPTION) {
                    try {
                        val subscriptionPeriod = JSONObject()
                        subscriptionPeriod.put("startDate", formatDate(finalReceipt.purchaseDate))
                        // formatDate returns null for a missing cancel date, and JSONObject.put
                        // with null removes the key, so "endDate" is then omitted.
                        subscriptionPeriod.put("endDate", formatDate(finalReceipt.cancelDate))

                        jsonRequest.put("subscriptionPeriod", subscriptionPeriod)
                    } catch (e: JSONException) {
                        return@Func0 Observable.error(e)
                    }
                    val receiptParam = String(Base64.encode(jsonRequest.toString().toByteArray(), Base64.DEFAULT))
                    return@Func0 FulfillmentService.instance!!
                        .backendService!!
                        .verifyAmazonSubscriptionPurchase(finalReceipt.sku, hashMapOf(Pair("receipt", receiptParam)))
                } else {
                    return@Func0 Observable.empty()
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(Action1<Response<Void>> { voidResponse ->
                var status = PAYLOAD_FAILED
                if (voidResponse.isSuccessful) {
                    status = SUCCESS
                    // Amazon is told the purchase is fulfilled only after the backend has accepted
                    // the receipt.
                    PurchasingService.notifyFulfillment(finalReceipt.receiptId, FulfillmentResult.FULFILLED)
                }
                callback.a(status, product)
            }, Action1<Throwable> { callback.a(PAYLOAD_FAILED, product) })
        } else {
            // Without a receipt, the sku comes from the id recorded in purchase, and that entry is
            // removed. An unknown request id gives a null sku.
            val purchasedSku = if (receipt != null) receipt.sku else requestSkus.remove(response.requestId)
            product = BillingProduct(purchasedSku)
            callback.a(FAILURE, product)
        }
    }

    /**
     * Encodes each receipt the same way as in onPurchaseResponse, collects them with toList and
     * sends the wrapped payload once per response page.
     */
    override fun onPurchaseUpdatesResponse(response: PurchaseUpdatesResponse) {
        if (response.requestStatus !== PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            callback.a(FAILURE, false)
        }

        val userData = response.userData
        // Each receipt is encoded on its own, then all of them are sent as one Base64 payload
        Observable.from<Receipt>(response.receipts).map(Func1<Receipt, String> { receipt ->
            val jsonRequest = JSONObject()
            try {
                jsonRequest.put("userId", userData.userId)
                jsonRequest.put("token", receipt.receiptId)
                jsonRequest.put("itemType", receipt.productType.toString())
                jsonRequest.put("sku", receipt.sku)

                // Only subscriptions carry a period. Entitled and consumable receipts send the
                // four common fields.
                if (receipt.productType === ProductType.SUBSCRIPTION) {
                    val subscriptionPeriod = JSONObject()
                    subscriptionPeriod.put("startDate", formatDate(receipt.purchaseDate))
                    subscriptionPeriod.put("endDate", formatDate(receipt.cancelDate))

                    jsonRequest.put("subscriptionPeriod", subscriptionPeriod)
                }
            } catch (e: JSONException) {
                // Exceptions.propagate rethrows the checked JSONException unchecked, so it reaches
                // the error action and is reported as FAILURE.
                throw Exceptions.propagate(e)
            }

            String(Base64.encode(jsonRequest.toString().toByteArray(), Base64.DEFAULT))
        }).toList().map(Func1<List<String>, String> { receipts ->
            val jsonRequest = JSONObject()
            val receiptArray = JSONArray()
            for (s in receipts) {
                receiptArray.put(s)
            }

            try {
                jsonRequest.put("receipts", receiptArray)
            } catch (e: JSONException) {
                throw Exceptions.propagate(e)
            }

            // The outer payload is {"receipts":[...]} with one Base64 string per receipt, encoded
            // in Base64 again. With zero receipts, toList still emits an empty list, so an empty
            // array is sent.
            Base64.encodeToString(jsonRequest.toString().toByteArray(), Base64.DEFAULT)
        }).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).flatMap(Func1<String, Observable<Response<Void>>> { s ->
            FulfillmentService.instance!!
                .backendService!!
                .updateAmazonPurchases(hashMapOf(Pair("updates", s)))
        }).subscribe(Action1<Any> { status ->
            if ((status as Response<*>).isSuccessful) {
                callback.a(SUCCESS, true)
            } else {
                callback.a(PAYLOAD_FAILED, false)
            }
        }, Action1<Throwable> { ignored -> callback.a(FAILURE, false) })

        // reset=false asks Amazon for the next page. That page comes back through this method, is
        // sent to the backend separately and triggers its own callback.
        if (response.hasMore()) {
            PurchasingService.getPurchaseUpdates(false)
        }
    }

    override fun onUserDataResponse(userDataResponse: UserDataResponse) {}

    /**
     * key is not used. Registration uses the application context, and SUCCESS is reported at once,
     * before Amazon has answered anything.
     */
    override fun initialize(cx: Context, key: String?, handler: BillingListener) {
        callback = handler
        PurchasingService.registerListener(cx.applicationContext, this)
        callback.a(SUCCESS)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

    }

    override fun supportsPurchase(product: BillingProduct): Boolean {
        throw UnsupportedOperationException()
    }

    /**
     * activity and payload are not used. The returned RequestId is stored so a failed response
     * without a receipt can still give its sku.
     */
    override fun purchase(activity: Activity?, product: BillingProduct, payload: String?) {
        val requestId = PurchasingService.purchase(product.sku)
        requestSkus[requestId] = product.sku
    }

    /**
     * Collecting skus into a HashSet drops duplicate skus before the request is sent.
     */
    override fun requestProductData(products: Collection<BillingProduct>) {
        if (products.isEmpty()) {
            callback.a(FAILURE, products)
        }
        val skuBuilder = HashSet<String>()
        for (product in products) {
            skuBuilder.add(product.sku)
        }

        PurchasingService.getProductData(skuBuilder)
    }

    /**
     * reset=true asks for all purchase updates from the start. Results arrive in
     * onPurchaseUpdatesResponse, which pages on through hasMore.
     */
    override fun restorePurchases() {
        PurchasingService.getPurchaseUpdates(true)
    }

    override fun release() {

    }

    /**
     * Converts Amazon's product type to the billing layer's codes. Any other type maps to -1.
     */
    private fun mapProductType(productType: ProductType): Int {
        return when (productType) {
            ProductType.ENTITLED -> ITEM_TYPE_INAPP
            ProductType.SUBSCRIPTION -> ITEM_TYPE_SUBS
            ProductType.CONSUMABLE -> ITEM_TYPE_CONSUMABLE
            else -> -1
        }
    }

    /**
     * Null input gives null. Otherwise the result is a four-digit year, month and day joined by
     * dashes, in the device's default time zone.
     */
    private fun formatDate(date: Date?): String? {
        if (date == null) {
            return null
        }
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe and
        // this runs on io-scheduler threads. Locale.US keeps the digits ASCII.
        val df = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        return df.format(date)
    }

    companion object {
        // Result codes reported to the billing listener
        private const val SUCCESS = 0
        private const val FAILURE = 1
        /**
         * Reported when the store step succeeded but backend verification was rejected or failed.
         */
        private const val PAYLOAD_FAILED = 3

        // Product type codes of the billing layer
        private const val ITEM_TYPE_INAPP = 0
        private const val ITEM_TYPE_SUBS = 1
        private const val ITEM_TYPE_CONSUMABLE = 2
    }
}

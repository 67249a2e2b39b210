/*
 * Pairs a billing result code with the product it concerns; the no-argument form starts with the
 * unknown-error code and no product.
 */
package com.alvavex.svenbenny.whitelabelapplication.events

import com.alvavex.svenbenny.whitelabelapplication.BillingCoordinator
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo

class ProductPurchasedEvent {
    var mResult: Int
    var mProduct: ProductInfo?

    constructor() {
        mResult = BillingCoordinator.BILLING_RESPONSE_RESULT_UNKNOWN_ERROR
        mProduct = null
    }

    constructor(result: Int, product: ProductInfo) : super() {
        mResult = result
        mProduct = product
    }
}

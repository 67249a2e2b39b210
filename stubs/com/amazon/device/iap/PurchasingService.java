/*
 * Stand-in for Amazon In-App Purchasing 2.0's PurchasingService, the calls the app makes: each goes
 * to the Amazon Appstore stand-in (com.alvavex.standin.billing.AppstoreStandIn), which answers
 * through the registered listener as the store does for a user who has not paid.
 */
package com.amazon.device.iap;

import android.content.Context;

import com.alvavex.standin.billing.AppstoreStandIn;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.RequestId;

import java.util.Set;

public final class PurchasingService {
    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener listener) {
        AppstoreStandIn.installed().register(listener);
    }

    public static RequestId getProductData(Set<String> skus) {
        return AppstoreStandIn.installed().getProductData(skus);
    }

    public static RequestId purchase(String sku) {
        return AppstoreStandIn.installed().purchase(sku);
    }

    public static RequestId getPurchaseUpdates(boolean reset) {
        return AppstoreStandIn.installed().getPurchaseUpdates(reset);
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        AppstoreStandIn.installed().notifyFulfillment(receiptId, result);
    }
}

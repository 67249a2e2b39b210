package com.alvavex.svenbenny.billing.core;

import java.util.Collection;
import java.util.Set;

/**
 * Receives a BillingHandler's results (BillingManager). The handlers report them under the names
 * below; InAppBillingHandler names two of them otherwise, AmazonPurchaseListener calls all four
 * by the short name a.
 */
public interface BillingListener {
    void onSetupFinished(int responseCode);

    void onPurchaseFinished(int responseCode, Product2 item);

    void onDetailsReceived(int responseCode, Collection<Product2> skuDetails);

    void onConsumeFinished(int responseCode, boolean wasUnlocked);

    default void onInventoryQueried(int responseCode, Set<Product2> skuDetails) {
        onDetailsReceived(responseCode, skuDetails);
    }

    default void onQueryPurchasesFinished(int responseCode, boolean dataChanged) {
        onConsumeFinished(responseCode, dataChanged);
    }

    default void a(int responseCode) {
        onSetupFinished(responseCode);
    }

    default void a(int responseCode, Product2 item) {
        onPurchaseFinished(responseCode, item);
    }

    default void a(int responseCode, Collection<Product2> skuDetails) {
        onDetailsReceived(responseCode, skuDetails);
    }

    default void a(int responseCode, boolean wasUnlocked) {
        onConsumeFinished(responseCode, wasUnlocked);
    }
}

package com.alvavex.svenbenny.billing.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Collection;

/**
 * A store's in-app billing, as BillingManager drives it. The handlers implement each call under one
 * of two names (InAppBillingHandler under the older ones); each name runs the other, so a handler
 * implements one of every pair.
 */
public interface BillingHandler {
    /**
     * Starts the store's billing; the result arrives in {@link BillingListener#onSetupFinished}.
     *
     * @param base64PublicKey the store's key for local signature checks, or null for none
     */
    void initialize(Context context, String base64PublicKey, BillingListener listener);

    /** Starts buying the product; the result arrives in {@link BillingListener#onPurchaseFinished}. */
    default void purchase(Activity activity, Product2 product, String payload) {
        launchPurchaseFlow(activity, product, payload);
    }

    default void launchPurchaseFlow(Activity activity, Product2 product, String extraData) {
        purchase(activity, product, extraData);
    }

    /** Asks the store for the products' details; they arrive in {@link BillingListener#onDetailsReceived}. */
    default void requestProductData(Collection<Product2> products) {
        queryInventoryAsync(products);
    }

    default void queryInventoryAsync(Collection<Product2> products) {
        requestProductData(products);
    }

    /** Brings the user's purchases up to date; the result arrives in {@link BillingListener#onConsumeFinished}. */
    default void restorePurchases() {
        queryPurchases2();
    }

    default void queryPurchases2() {
        restorePurchases();
    }

    /** The result of the store's purchase screen, as the activity that started it received it. */
    default void onActivityResult(int requestCode, int resultCode, Intent data) {
        handleActivityResult(requestCode, resultCode, data);
    }

    default void handleActivityResult(int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }

    /** @return true if the user owns the product */
    default boolean supportsPurchase(Product2 product) {
        return isPurchased(product);
    }

    default boolean isPurchased(Product2 product) {
        return supportsPurchase(product);
    }

    /** Lets go of the store's billing. */
    default void dispose() {
        release();
    }

    default void release() {
        dispose();
    }
}

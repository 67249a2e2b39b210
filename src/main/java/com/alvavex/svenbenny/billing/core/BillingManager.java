package com.alvavex.svenbenny.billing.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alvavex.svenbenny.billing.InAppBillingHandler;
import com.alvavex.svenbenny.billing.events.BillingManagerInitCompleteEvent;
import com.alvavex.svenbenny.purchase.AmazonPurchaseListener;

import de.greenrobot.event.EventBus;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

/**
 * The Core class that handles initialization of the proper in-app handler and sets a listener
 * to deliver events regardless of the underlying billing service.
 */
public class BillingManager implements BillingListener {
    public interface PurchaseListener {
        /**
         * Notifies the listener of the purchase attempt's response code.
         *
         * @param responseCode the code returned by the response
         */
        void onPurchased(int responseCode);
    }

    public interface ConsumeListener {
        /**
         * Notifies the listener of the consumption result.
         * @param success true if the product was consumed
         */
        void onConsumed(boolean success);
    }

    public interface DetailsListener {
        /**
         * Called when the request for details is resolved.
         * @param responseCode the response from the underlying Billing handler
         * @param skuDetails a list of SKU details
         */
        void onDetailsResult(int responseCode, Collection<Product2> skuDetails);
    }

    private final static String TAG = "a";

    // enables debug logging, also passed on to the in-app billing handler
    private static boolean DEBUG = false;

    /**
     * Billing state is static and reached through INSTANCE; handler stays null until initialize
     * gets store 1 or 2.
     */
    private static BillingHandler handler;
    private Map<String, Product2> productCache = new HashMap<>();
    private static PurchaseListener purchaseListener;
    private static ConsumeListener consumeListener;
    public static final BillingManager INSTANCE = new BillingManager();
    private static DetailsListener detailsListener;

    private final class PendingRequest {
        Collection<Product2> skus;
        DetailsListener listener;

        public PendingRequest(Collection<Product2> skus, DetailsListener listener) {
            this.skus = skus;
            this.listener = listener;
        }
    }
    /**
     * Detail queries waiting for the one in progress; onDetailsReceived runs one per response,
     * first in, first out.
     */
    private Queue<PendingRequest> pendingRequests = new ArrayDeque<>();

    private BillingManager() {
    }

    private static boolean ready;

    /**
     * Use this to initialize the given in-app billing handler.
     * This should only be called once per application life,
     * and must complete before polling in-app billing data with {@link #purchase purchase()},
     * and {@link #consumePurchase consumePurchase()}
     */

    public final void initialize(final int store, final Context context) {
        // initialize only once
        if (handler != null) {
            return;
        }
        // Store 0 or any unlisted value leaves handler null, so initialize may be called again
        // later. Only onSetupFinished with code 0 makes ready true.
        switch (store) {
            case 0:
                // no store: billing stays unavailable
                ready = false;

                break;
            case 1:
                handler = new AmazonPurchaseListener();
                break;
            case 2:
                InAppBillingHandler.setDebugLogging(DEBUG);
                handler = new InAppBillingHandler();
                break;

        }
        if (handler != null) {
            // This object receives the handler's results as its BillingListener.
            handler.initialize(context, null, this);
        }
    }


    /**
     * @return true if the billing service is initialized and ready.
     */

    public static boolean isReady() {
        return ready;
    }

    private static void log(String TAG, String message) {
        if (DEBUG) {
            Log.d(TAG, message);
        }
    }

    public static void dispose() {
        if (handler != null) {
            handler.dispose();
        }
        // Clearing the handler lets initialize build a new one; ready and any pending listeners
        // are left as they are.
        handler = null;
    }

    public static void purchase(final Activity context, Product2 ref, PurchaseListener listener) {
        // only accept purchases when not already getting one
        if (purchaseListener != null) {
            // A second purchase while one is pending gets busy (2) at once and never reaches the
            // handler; the slot is freed in onPurchaseFinished.
            listener.onPurchased(2);
        } else {
            purchaseListener = listener;
            handler.purchase(context, ref, null);
        }

    }

    /**
     * Gets Products details and delivers them through the given listener.
     *
     * @param skus list of String SKUs to get details on.
     * @param listener who gets notified on success or failure
     */
    public final synchronized void queryDetails(Collection<Product2> skus, DetailsListener listener) {
        // When billing is not ready the listener is never called.
        if (ready) {
            //only get details if there isn't already a request in progress
            if (detailsListener != null) {
                log(TAG, "Already getting billing details, respond busy");
                // Busy reply: code 2, with the requested products handed back rather than details.
                listener.onDetailsResult(2, skus);
            } else {
                ArrayList<Product2> skuDetails = new ArrayList<>();

                ArrayList<Product2> pendingSkus = new ArrayList<>(skus);

                // check if the requested products are already in cache
                for (Product2 sku : skus) {
                    // The cache is keyed by SKU string. A hit is removed from pendingSkus as the
                    // same instance that was copied into it.
                    if (productCache.containsKey(sku.getSku())) {
                        skuDetails.add(productCache.get(sku.getSku()));
                        pendingSkus.remove(sku);
                    }
                }
                // Return cached products and provide the rest to the billing service
                if (!skuDetails.isEmpty()) {
                    log(TAG, "Found objects in cache " + skuDetails.size() + "/" + skus.size());
                    // On a partial cache hit the listener is called twice: now with cached items,
                    // later with the rest. On a full hit it is called once, and no request is left
                    // in progress.
                    listener.onDetailsResult(0, skuDetails);
                }
                if (!pendingSkus.isEmpty()) {
                    // if we still have remaining items to lookup
                    log(TAG, "Requesting details from handler " + pendingSkus.size() + "/" + skus.size());
                    // Set only when the handler is asked, which marks a request as in progress.
                    detailsListener = listener;
                    handler.requestProductData(pendingSkus);
                }
            }
        }
    }

    /**
     * Queues a request for details from the current in app billing handler.
     * This request is not executed until the current one finishes. The three details methods share
     * one lock: queries come from worker threads while Amazon answers on the main thread, and a query
     * queued between onDetailsReceived's last look at the queue and its return would never run.
     *
     * @param skus list of String SKUs to get details on.
     * @param listener who gets notified on success or failure
     * @return true if the request was started or queued
     */
    public final synchronized boolean queueDetailsQuery(Collection<Product2> skus, DetailsListener listener) {
        boolean queued = false;
        if (ready) {
            // Running the query directly counts as queued, even if it answers only from cache.
            // When not ready, nothing runs and false is returned.
            if (detailsListener == null) {
                // no request in progress, run it right away
                queryDetails(skus, listener);
                queued = true;
            } else {
                log(TAG, "Adding product details call to queue");
                queued = pendingRequests.add(new PendingRequest(skus, listener));
            }
        }
        return queued;
    }


    public static void consumePurchase(ConsumeListener listener) {
        if (ready) {
            //only consume if there isn't already a request in progress
            if (consumeListener != null) {
                listener.onConsumed(false);
                //ignore multiple requests
            } else {
                consumeListener = listener;
                // Consuming goes through restorePurchases; the result arrives in
                // onConsumeFinished.
                handler.restorePurchases();
            }
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (ready) {
            handler.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static boolean isOwned(Product2 item)
            throws UnsupportedOperationException {
        // Returns false without asking the handler when billing is not ready.
        boolean supported = false;
        if (ready) {
            supported = handler.supportsPurchase(item);
        }
        return supported;
    }

    /**
     * Called when a purchase attempt finishes.
     *
     * @param responseCode indicates what happened in normal terms.
     * @param item the item that was potentially purchased
     */
    @Override
    public final void onPurchaseFinished(int responseCode, Product2 item) {
        if (purchaseListener != null) {
            purchaseListener.onPurchased(responseCode);
            purchaseListener = null;
        }
    }

    /**
     * This will be called when the request for additional product Sku data
     * is completed.
     * @param responseCode the result of the transaction
     * @param skuDetails the list of details
     */
    @Override
    public final synchronized void onDetailsReceived(int responseCode, Collection<Product2> skuDetails) {
        if (detailsListener != null) {
            detailsListener.onDetailsResult(responseCode, skuDetails);
            // Cleared before the queue is polled, so the next queryDetails does not see a request
            // in progress and answer busy.
            detailsListener = null;
            // if there's a query in the queue then run it.
            PendingRequest request = pendingRequests.poll();
            if (request != null) {
                log(TAG, "processing queue");
                queryDetails(request.skus, request.listener);
            }

        }
        log(TAG,"Got product details responseCode: " + responseCode);

        // The cache is filled after the queued query has started, so that query cannot hit this
        // response's products.
        if (responseCode == 0 && skuDetails != null) {
            for (Product2 details : skuDetails) {
                // cache the products for easy lookup
                productCache.put(details.getSku(), details);
            }
        }
    }

    /**
     * Called when the request started by {@link #consumePurchase} finishes.
     *
     * @param wasUnlocked the result handed to the consume listener
     */
    @Override
    public final void onConsumeFinished(int responseCode, boolean wasUnlocked) {
        if (consumeListener != null) {
            consumeListener.onConsumed(wasUnlocked);
            consumeListener = null;
        }
    }

    @Override
    public final void onSetupFinished(final int responseCode) {
        // Any nonzero code leaves billing unavailable. The code is also published in the init
        // event.
        ready = responseCode == 0;
        BillingManagerInitCompleteEvent e = new BillingManagerInitCompleteEvent();
        e.mResponscode = responseCode;
        EventBus.getDefault().post(e);
    }
}

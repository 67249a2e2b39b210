/*
 * Stand-in for the Amazon Appstore's side of In-App Purchasing (what PurchasingService reaches),
 * answering on the main thread as the store does for a user who has not paid: product data for
 * the store's products (StoreProducts) among the SKUs asked, every purchase failed (the user does
 * not pay), no receipts. Only a subclass whose pays() answers true (a test's, installed with
 * install()) sells: its purchases come back with a receipt, are listed in the purchase updates, and
 * take the app's fulfillment by receipt id.
 */
package com.alvavex.standin.billing;

import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppstoreStandIn {
    private static AppstoreStandIn installed = new AppstoreStandIn();

    /** The receipt ids whose fulfillment the app reported. */
    public final List<String> fulfilled = Collections.synchronizedList(new ArrayList<>());

    private final Map<String, JsonObject> products = StoreProducts.load();
    private final List<Receipt> receipts = new ArrayList<>();
    private final UserData user = new UserData("standin-user");
    private final Handler main = new Handler(Looper.getMainLooper());
    private PurchasingListener listener;
    private int requests;

    /** The store PurchasingService answers from. */
    public static AppstoreStandIn installed() {
        return installed;
    }

    /** Puts another store in place (a test's); PurchasingService answers from it from now on. */
    public static void install(AppstoreStandIn store) {
        installed = store;
    }

    /** Whether the user pays for the product: this user does not. */
    protected boolean pays(String sku) {
        return false;
    }

    public void register(PurchasingListener listener) {
        this.listener = listener;
    }

    public RequestId getProductData(Set<String> skus) {
        Map<String, Product> found = new HashMap<>();
        for (String sku : skus) {
            JsonObject product = products.get(sku);
            if (product != null) {
                found.put(sku, new Product(type(product), StoreProducts.price(product)));
            }
        }
        main.post(() -> listener.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, found)));
        return nextRequest();
    }

    public synchronized RequestId purchase(String sku) {
        RequestId id = nextRequest();
        JsonObject product = products.get(sku);
        PurchaseResponse.RequestStatus status;
        Receipt receipt = null;
        if (product == null) {
            status = PurchaseResponse.RequestStatus.INVALID_SKU;
        } else if (type(product) != ProductType.CONSUMABLE && receiptFor(sku) != null) {
            status = PurchaseResponse.RequestStatus.ALREADY_PURCHASED;
        } else if (pays(sku)) {
            receipt = new Receipt("standin-receipt-" + id, sku, type(product), new Date(), null);
            receipts.add(receipt);
            status = PurchaseResponse.RequestStatus.SUCCESSFUL;
        } else {
            status = PurchaseResponse.RequestStatus.FAILED;
        }
        PurchaseResponse response = new PurchaseResponse(id, user, status, receipt);
        main.post(() -> listener.onPurchaseResponse(response));
        return id;
    }

    /** All of the user's receipts on one page, whether reset or not. */
    public synchronized RequestId getPurchaseUpdates(boolean reset) {
        PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(user, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
                new ArrayList<>(receipts), false);
        main.post(() -> listener.onPurchaseUpdatesResponse(response));
        return nextRequest();
    }

    /** Records a fulfillment the app reports for one of the user's receipts; other ids are ignored. */
    public synchronized void notifyFulfillment(String receiptId, FulfillmentResult result) {
        for (Receipt receipt : receipts) {
            if (receipt.getReceiptId().equals(receiptId) && result == FulfillmentResult.FULFILLED) {
                fulfilled.add(receiptId);
            }
        }
    }

    private Receipt receiptFor(String sku) {
        for (Receipt receipt : receipts) {
            if (receipt.getSku().equals(sku)) {
                return receipt;
            }
        }
        return null;
    }

    private static ProductType type(JsonObject product) {
        return product.get("type").getAsString().equals("subs") ? ProductType.SUBSCRIPTION : ProductType.ENTITLED;
    }

    private synchronized RequestId nextRequest() {
        return new RequestId("standin-request-" + ++requests);
    }
}

/*
 * Stand-in for Google Play's in-app billing service (the binder behind the intent
 * com.android.vending.billing.InAppBillingService.BIND) and its purchase screen, answering as Play
 * does for a user who has not paid: billing v3 with subscriptions is supported, the details of the
 * store's products (StoreProducts) come back for the SKUs asked, every purchase screen ends
 * cancelled by the user, and the user owns nothing. Only a subclass whose pays() answers true (a
 * test's) sells: its purchases come back signed and are listed as owned from then on.
 */
package com.alvavex.standin.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.google.gson.JsonObject;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayBillingStandIn extends IInAppBillingService.Stub {
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int DEVELOPER_ERROR = 5;
    private static final int ITEM_ALREADY_OWNED = 7;

    private final Context context;
    private final Map<String, JsonObject> products = StoreProducts.load();
    /** The purchases made, by item type: each its SKU, purchase data (JSON) and signature. */
    private final Map<String, List<String[]>> owned = new HashMap<>();
    private KeyPair key;

    public PlayBillingStandIn(Context context) {
        this.context = context;
    }

    /** Whether the user pays for the item: this user does not. */
    protected boolean pays(String sku, String type) {
        return false;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (apiVersion < 3 || skus == null) {
            return answer(DEVELOPER_ERROR);
        }
        // Only the store's products of the type asked; unknown SKUs are left out.
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skus) {
            JsonObject product = products.get(sku);
            if (product != null && product.get("type").getAsString().equals(type)) {
                JsonObject json = new JsonObject();
                json.addProperty("productId", sku);
                json.addProperty("type", type);
                json.addProperty("price", StoreProducts.price(product));
                json.addProperty("price_amount_micros", product.get("price_micros").getAsLong());
                json.addProperty("price_currency_code", product.get("currency").getAsString());
                json.addProperty("title", product.get("title").getAsString());
                json.addProperty("description", product.get("title").getAsString());
                details.add(json.toString());
            }
        }
        Bundle answer = answer(OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        JsonObject product = products.get(sku);
        if (product == null || !product.get("type").getAsString().equals(type)) {
            return answer(ITEM_UNAVAILABLE);
        }
        if (ownedSkus(type).contains(sku)) {
            return answer(ITEM_ALREADY_OWNED);
        }
        // The purchase screen shows the outcome the store decided here.
        Intent screen = new Intent(context, PurchaseScreen.class);
        if (pays(sku, type)) {
            JsonObject purchase = new JsonObject();
            purchase.addProperty("orderId", "GPA.standin-" + (ownedSkus("inapp").size() + ownedSkus("subs").size() + 1));
            purchase.addProperty("packageName", packageName);
            purchase.addProperty("productId", sku);
            purchase.addProperty("purchaseTime", System.currentTimeMillis());
            purchase.addProperty("purchaseState", 0);
            purchase.addProperty("developerPayload", developerPayload == null ? "" : developerPayload);
            purchase.addProperty("purchaseToken", packageName + "." + sku + "." + purchase.get("purchaseTime"));
            String[] signed = {sku, purchase.toString(), sign(purchase.toString())};
            owned.computeIfAbsent(type, t -> new ArrayList<>()).add(signed);
            screen.putExtra(PurchaseScreen.RESULT_CODE, Activity.RESULT_OK)
                    .putExtra("RESPONSE_CODE", OK)
                    .putExtra("INAPP_PURCHASE_DATA", signed[1])
                    .putExtra("INAPP_DATA_SIGNATURE", signed[2]);
        } else {
            screen.putExtra(PurchaseScreen.RESULT_CODE, Activity.RESULT_CANCELED).putExtra("RESPONSE_CODE", USER_CANCELED);
        }
        Bundle answer = answer(OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = ownedSkus(type);
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] purchase : owned.getOrDefault(type, new ArrayList<>())) {
            data.add(purchase[1]);
            signatures.add(purchase[2]);
        }
        // All of them on one page: no continuation token.
        Bundle answer = answer(OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    private ArrayList<String> ownedSkus(String type) {
        ArrayList<String> skus = new ArrayList<>();
        for (String[] purchase : owned.getOrDefault(type, new ArrayList<>())) {
            skus.add(purchase[0]);
        }
        return skus;
    }

    /** Signs the purchase data with the store's own key (SHA1withRSA, Base64), made on first use. */
    private String sign(String data) {
        try {
            if (key == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                key = generator.generateKeyPair();
            }
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(key.getPrivate());
            signature.update(data.getBytes());
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Bundle answer(int responseCode) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", responseCode);
        return answer;
    }

    /** Play's purchase screen: it returns the outcome its intent carries to the activity that started it. */
    public static class PurchaseScreen extends Activity {
        static final String RESULT_CODE = "standin.RESULT_CODE";

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Intent result = new Intent().putExtras(getIntent());
            result.removeExtra(RESULT_CODE);
            setResult(getIntent().getIntExtra(RESULT_CODE, RESULT_CANCELED), result);
            finish();
        }
    }
}

package com.alvavex.svenbenny.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Google Play purchase as the purchase screen returns it: its JSON purchase data and signature.
 */
public class Purchase {
    /** The item type, "inapp" or "subs"; null when not known. */
    public final String type;
    public final String sku;

    /**
     * @throws JSONException when the purchase data is not JSON or names no product
     */
    public Purchase(String purchaseData, String itemType, String signature) throws JSONException {
        JSONObject json = new JSONObject(purchaseData);
        this.type = itemType;
        this.sku = json.getString("productId");
    }
}

package com.alvavex.svenbenny.billing.core;

import android.text.TextUtils;

/**
 * This is the class used for Product data and Ids
 */
public class Product2 {
    /**
     * Parses the type string and converts it to an int for easy comparison.
     *
     * @param typeStr the type as a string
     * @return -1 the type unknown, the other two are defined and the order defined here
     */
    public static int parseType(final String typeStr) {
        // Null or empty gives -1, as does any unrecognised string. Matching ignores case, so
        // "INAPP" gives 0.
        if (TextUtils.isEmpty(typeStr)) {
            return -1;
        } else if (typeStr.equalsIgnoreCase("inapp")) {
            return 0;
        } else if (typeStr.equalsIgnoreCase("subs")) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * No equals or hashCode is defined, so collections compare instances by identity.
     */
    public String sku;
    public String price;
    public String title;
    public String description;
    public int type;

    /**
     * No SKU and unknown type -1. No constructor sets title or description, so they start null.
     */
    public Product2() {
        this.sku = null;
        this.price = null;
        this.type = -1;
    }

    public Product2(String sku) {
        this.sku = sku;
        this.price = null;
        // assume inapp
        this.type = 0;
    }

    public Product2(String sku, int type) {
        this.sku = sku;
        this.price = null;
        this.type = type;
    }

    public Product2(String sku, int type, String price) {
        this.sku = sku;
        this.price = price;
        this.type = type;
    }


    public final String getSku() {
        return sku;
    }

    public final String getPrice() {
        return price;
    }

    public final String getTitle() {
        return title;
    }

    public final String getDescription() {
        return description;
    }

    public final int getType() {
        return type;
    }

    @Override
    public String toString() {
        return Product2.class.getSimpleName() + ": sku: "  + sku
                + " price: "  + price
                + " type: " + type;
    }
}

/* Stand-in for Amazon In-App Purchasing 2.0's Product (the store's side: com.alvavex.standin.billing.AppstoreStandIn). */
package com.amazon.device.iap.model;

public final class Product {
    private final ProductType productType;
    private final String price;

    public Product(ProductType productType, String price) {
        this.productType = productType;
        this.price = price;
    }

    public ProductType getProductType() {
        return productType;
    }

    public String getPrice() {
        return price;
    }
}

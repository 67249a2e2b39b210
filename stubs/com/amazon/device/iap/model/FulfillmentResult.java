/* Stand-in for Amazon In-App Purchasing 2.0's FulfillmentResult (the store's side: com.alvavex.standin.billing.AppstoreStandIn). */
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED
}

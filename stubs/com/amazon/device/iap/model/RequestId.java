/* Stand-in for Amazon In-App Purchasing 2.0's RequestId (the store's side: com.alvavex.standin.billing.AppstoreStandIn). */
package com.amazon.device.iap.model;

public final class RequestId {
    private final String id;

    public RequestId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}

/* Stand-in for Amazon In-App Purchasing 2.0's PurchaseResponse (the store's side: com.alvavex.standin.billing.AppstoreStandIn). */
package com.amazon.device.iap.model;

public final class PurchaseResponse {
    public enum RequestStatus {
        SUCCESSFUL,
        FAILED,
        INVALID_SKU,
        ALREADY_PURCHASED
    }

    private final RequestId requestId;
    private final UserData userData;
    private final RequestStatus requestStatus;
    private final Receipt receipt;

    public PurchaseResponse(RequestId requestId, UserData userData, RequestStatus requestStatus, Receipt receipt) {
        this.requestId = requestId;
        this.userData = userData;
        this.requestStatus = requestStatus;
        this.receipt = receipt;
    }

    public RequestId getRequestId() {
        return requestId;
    }

    public UserData getUserData() {
        return userData;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    /** null unless the purchase succeeded */
    public Receipt getReceipt() {
        return receipt;
    }
}

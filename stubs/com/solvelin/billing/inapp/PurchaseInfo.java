package com.solvelin.billing.inapp;

/**
 * Part of the in-app billing stand-in (see BillingHelper): one purchase of a SKU.
 */
public class PurchaseInfo {
    private final String sku;
    private final String orderId;
    private final String developerPayload;
    private final String purchaseToken;

    PurchaseInfo(String sku, String orderId, String developerPayload, String purchaseToken) {
        this.sku = sku;
        this.orderId = orderId;
        this.developerPayload = developerPayload;
        this.purchaseToken = purchaseToken;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}

package com.solvelin.billing.inapp;

/**
 * Part of the in-app billing stand-in (see BillingHelper): hears the owned purchases.
 */
public interface PurchaseListener {
    void onInventoryQueried(BillingResult result, Inventory inventory);
}

package com.solvelin.billing.inapp;

/**
 * Part of the in-app billing stand-in (see BillingHelper): hears the end of a purchase flow.
 */
public interface PurchaseCompletionListener {
    void onPurchaseFinished(BillingResult result, PurchaseInfo info);
}

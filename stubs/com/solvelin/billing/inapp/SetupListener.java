package com.solvelin.billing.inapp;

/**
 * Part of the in-app billing stand-in (see BillingHelper): hears the end of setup.
 */
public interface SetupListener {
    void onSetupFinished(BillingResult result);
}

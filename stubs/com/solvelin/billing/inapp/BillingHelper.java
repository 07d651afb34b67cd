package com.solvelin.billing.inapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the app's in-app billing helper (the store's billing service cannot be had; not the
 * real library). It answers unpaid: no SKU is owned and every purchase flow fails. Only a test's own
 * call to {@link #setPaid(String)} makes a SKU owned and its purchase succeed.
 */
public class BillingHelper {
    private static final Set<String> paidSkus = new HashSet<String>();

    private final Context context;
    private boolean debugLogging;
    private boolean setupDone;

    public BillingHelper(Context context, String publicKey) {
        this.context = context;
    }

    /** For tests only: the user has paid for this SKU from now on. */
    public static synchronized void setPaid(String sku) {
        paidSkus.add(sku);
    }

    /** For tests only: back to unpaid. */
    public static synchronized void reset() {
        paidSkus.clear();
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    public void startSetup(SetupListener listener) {
        setupDone = true;
        log("setup for " + context.getPackageName());
        listener.onSetupFinished(new BillingResult(true, "Setup successful."));
    }

    public void queryInventory(PurchaseListener listener) {
        if (!setupDone) {
            listener.onInventoryQueried(new BillingResult(false, "Billing is not set up."), null);
            return;
        }
        Inventory inventory = new Inventory();
        synchronized (BillingHelper.class) {
            for (String sku : paidSkus) {
                inventory.purchases.put(sku, new PurchaseInfo(sku, "order." + sku, "", "token." + sku));
            }
        }
        listener.onInventoryQueried(new BillingResult(true, "Inventory refreshed."), inventory);
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            PurchaseCompletionListener listener, String payload) {
        boolean paid;
        synchronized (BillingHelper.class) {
            paid = paidSkus.contains(sku);
        }
        log("purchase flow " + sku + " (request " + requestCode + ") paid: " + paid);
        if (!setupDone || !paid) {
            listener.onPurchaseFinished(new BillingResult(false, "Purchase was not paid."), null);
            return;
        }
        listener.onPurchaseFinished(new BillingResult(true, "Success"),
                new PurchaseInfo(sku, "order." + sku, payload, "token." + sku));
    }

    /** No purchase screen is started, so no activity result belongs to billing. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose(boolean purchased) {
        log("disposed, purchased: " + purchased);
        setupDone = false;
    }

    private void log(String message) {
        if (debugLogging) {
            Log.d("BillingHelper", message);
        }
    }
}

/*
 * Handles the inventory query result. It sets the activity's adShown flag to whether the inventory
 * holds a purchase for the app's pro SKU, then updates ad visibility. A found purchase is stored
 * as pending. It is sent through sendPurchaseData when the send_purchase_data preference is false
 * or unset, and checked through checkPurchase when it is true.
 */
package com.solvelin.wpcasa;

import android.preference.PreferenceManager;

import com.solvelin.billing.inapp.BillingResult;
import com.solvelin.billing.inapp.Inventory;
import com.solvelin.billing.inapp.PurchaseInfo;
import com.solvelin.billing.inapp.PurchaseListener;

class PurchaseQueryListener implements PurchaseListener {
    final WpcasaActivity activity;

    PurchaseQueryListener(WpcasaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onInventoryQueried(BillingResult result, Inventory inventory) {

        // Have we been disposed of in the meantime? If so, quit.
        activity.adShown = false;
        if (activity.billingHelper != null) {

            // Is it a failure?
            if (result.isFailure()) {
                // On failure, ads are updated with adShown left false and no purchase is touched.
                activity.updateAdVisibility(activity.adShown);
                return;
            }

            String sku = activity.app.proSku;

            PurchaseInfo applicablePurchase = inventory.getPurchase(sku);
            activity.adShown = applicablePurchase != null;
            activity.updateAdVisibility(activity.adShown);

            if (applicablePurchase != null) {
                activity.pendingPurchase = applicablePurchase;
                if (!PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getBoolean("send_purchase_data", false)) {
                    activity.sendPurchaseData(applicablePurchase);
                } else {
                    activity.checkPurchase(applicablePurchase);
                }
            }
        }
    }
}

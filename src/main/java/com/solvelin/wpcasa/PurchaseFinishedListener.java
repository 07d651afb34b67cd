/*
 * Handles the end of a purchase flow. It clears the activity's adShown flag and sets it true only
 * when the bought item matches the app's pro SKU, shows a success or failure toast, and updates ad
 * visibility with that flag. Any returned purchase is stored as pending and passed to
 * sendPurchaseData unless the send_purchase_data preference is true.
 */
package com.solvelin.wpcasa;

import android.preference.PreferenceManager;

import com.solvelin.billing.inapp.BillingResult;
import com.solvelin.billing.inapp.PurchaseCompletionListener;
import com.solvelin.billing.inapp.PurchaseInfo;

class PurchaseFinishedListener implements PurchaseCompletionListener {

    final WpcasaActivity activity;

    PurchaseFinishedListener(WpcasaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPurchaseFinished(BillingResult result, PurchaseInfo info) {

        // if we were disposed of in the meantime, quit.
        activity.adShown = false;
        if (activity.billingHelper != null) {
            // On failure, ads are updated with adShown still false, and no toast is shown.
            if (result.isFailure()) {
                activity.updateAdVisibility(activity.adShown);
                return;
            }

            if (info != null) {
                if (info.getSku().equals(activity.app.proSku)) {
                    activity.adShown = true;
                }
            }

            if (activity.adShown) {
                activity.showToast(activity.getResources().getString(R.string.toast_purchase_succeed));
            } else {
                activity.showToast(activity.getResources().getString(R.string.toast_purchase_failed));
            }
            activity.updateAdVisibility(activity.adShown);

            if (info != null) {
                activity.pendingPurchase = info;
                if (!PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getBoolean("send_purchase_data", false)) {
                    activity.sendPurchaseData(info);
                }
            }
        }
    }
}

/*
 * Billing setup callback. On failure it marks the activity not purchased and calls
 * updateAdVisibility(false). On success, if billingHelper still exists, it sets purchased and
 * starts an inventory query whose result goes to the activity's purchaseListener.
 */
package com.solvelin.wpcasa;

import com.solvelin.billing.inapp.BillingResult;
import com.solvelin.billing.inapp.SetupListener;

class SetupFinishedListener implements SetupListener {
    final WpcasaActivity activity;

    SetupFinishedListener(WpcasaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSetupFinished(BillingResult result) {
        if (!result.isSuccess()) {
            activity.purchased = false;
            activity.updateAdVisibility(false);
            return;
        } else {
            if (activity.billingHelper != null) {
                activity.purchased = true;
                activity.billingHelper.queryInventory(activity.purchaseListener);
            }
        }
    }
}

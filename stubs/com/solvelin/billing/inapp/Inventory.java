package com.solvelin.billing.inapp;

import java.util.HashMap;
import java.util.Map;

/**
 * Part of the in-app billing stand-in (see BillingHelper): the purchases the user owns, by SKU.
 */
public class Inventory {
    final Map<String, PurchaseInfo> purchases = new HashMap<String, PurchaseInfo>();

    public PurchaseInfo getPurchase(String sku) {
        return purchases.get(sku);
    }
}

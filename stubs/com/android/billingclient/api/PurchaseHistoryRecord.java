/*
 * Stand-in for a Play Billing purchase history entry (see BillingClient).
 */
package com.android.billingclient.api;

public class PurchaseHistoryRecord {
    private final Purchase purchase;

    PurchaseHistoryRecord(Purchase purchase) {
        this.purchase = purchase;
    }
}

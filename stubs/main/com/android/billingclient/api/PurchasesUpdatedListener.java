/*
 * Stand-in for com.android.billingclient.api.PurchasesUpdatedListener of the Google Play Billing Library 2.x (not
 * served by any registry): the result of a purchase flow.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}

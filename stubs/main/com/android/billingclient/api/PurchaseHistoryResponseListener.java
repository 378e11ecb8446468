/*
 * Stand-in for com.android.billingclient.api.PurchaseHistoryResponseListener of the Google Play Billing Library 2.x (not
 * served by any registry): the answer of queryPurchaseHistoryAsync.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList);
}

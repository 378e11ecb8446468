/*
 * Stand-in for com.android.billingclient.api.AcknowledgePurchaseResponseListener of the Google Play Billing Library 2.x (not
 * served by any registry): the answer of acknowledgePurchase.
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}

/*
 * Stand-in for com.android.billingclient.api.ConsumeResponseListener of the Google Play Billing Library 2.x (not
 * served by any registry): the answer of a consume request.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}

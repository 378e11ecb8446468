/*
 * Stand-in for com.android.billingclient.api.BillingClientStateListener of the Google Play Billing Library 2.x (not
 * served by any registry): the connection state of the BillingClient.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}

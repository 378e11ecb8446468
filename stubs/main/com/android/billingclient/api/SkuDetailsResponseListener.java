/*
 * Stand-in for com.android.billingclient.api.SkuDetailsResponseListener of the Google Play Billing Library 2.x (not
 * served by any registry): the answer of querySkuDetailsAsync.
 */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}

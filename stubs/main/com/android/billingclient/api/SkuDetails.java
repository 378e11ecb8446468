/*
 * Stand-in for com.android.billingclient.api.SkuDetails of the Google Play Billing Library 2.x
 * (not served by any registry): a product offered by the store, as its JSON (productId, type,
 * price, ...). The store-less client offers only the products of its product list.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String originalJson;
    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this.originalJson = jsonSkuDetails;
        this.json = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getType() {
        return json.optString("type");
    }

    /**
     * The formatted price with its currency, e.g. "$0.99".
     */
    public String getPrice() {
        return json.optString("price");
    }

    public String getOriginalJson() {
        return originalJson;
    }
}

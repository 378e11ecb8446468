/*
 * Stand-in for the Google Play Billing Library 2.x client implementation (not served by any
 * registry). It reaches no store: the connection always succeeds, the store holds no purchases,
 * and a launched purchase ends as not bought. The products the store lists (what a developer sets
 * up in the Play Console) are read from the properties file named by the system property
 * PRODUCTS_PROPERTY, one line <sku>=<formatted price>; without it nothing is listed. Answers go to
 * the listeners on the main thread, as the library does. Nothing here can mark anything as bought.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

class BillingClientImpl extends BillingClient {
    /** System property holding the path of the product list (see above). */
    static final String PRODUCTS_PROPERTY = "vlogit.billing.products";
    private static final int DISCONNECTED = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;
    private static final int CLOSED = 3;

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile int state = DISCONNECTED;

    BillingClientImpl(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected.");
    }

    @Override
    public boolean isReady() {
        return state == CONNECTED;
    }

    @Override
    public void startConnection(final BillingClientStateListener listener) {
        if (state == CONNECTED) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
                }
            });
            return;
        }
        state = CONNECTING;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (state != CONNECTING) {
                    return;
                }
                state = CONNECTED;
                listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            }
        });
    }

    @Override
    public void endConnection() {
        state = CLOSED;
    }

    /**
     * The store holds no purchase for this app, so a connected client answers OK with an empty list.
     */
    @Override
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!isReady()) {
            return new Purchase.PurchasesResult(disconnected(), null);
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), new ArrayList<Purchase>());
    }

    /**
     * The details of the requested products the store lists; products it does not list are left
     * out, as the store does.
     */
    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        BillingResult answer = isReady() ? result(BillingResponseCode.OK, "") : disconnected();
        final List<SkuDetails> details = new ArrayList<>();
        if (isReady() && params.getSkusList() != null) {
            try {
                Properties products = readProducts();
                for (String sku : params.getSkusList()) {
                    String price = products.getProperty(sku);
                    if (price != null) {
                        JSONObject json = new JSONObject();
                        json.put("productId", sku);
                        json.put("type", params.getSkuType());
                        json.put("price", price.trim());
                        details.add(new SkuDetails(json.toString()));
                    }
                }
            } catch (IOException | JSONException e) {
                details.clear();
                answer = result(BillingResponseCode.ERROR, String.valueOf(e));
            }
        }
        final BillingResult response = answer;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(response, details);
            }
        });
    }

    private static Properties readProducts() throws IOException {
        Properties products = new Properties();
        String path = System.getProperty(PRODUCTS_PROPERTY);
        if (path != null && !path.isEmpty()) {
            try (InputStream in = new FileInputStream(path)) {
                products.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        }
        return products;
    }

    /**
     * No store takes the payment: the flow ends at once with ITEM_UNAVAILABLE, which is returned
     * and also delivered to the PurchasesUpdatedListener with an empty purchase list.
     */
    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final BillingResult answer = isReady()
                ? result(BillingResponseCode.ITEM_UNAVAILABLE, "The item is not available for purchase.")
                : disconnected();
        if (purchasesUpdatedListener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    purchasesUpdatedListener.onPurchasesUpdated(answer, new ArrayList<Purchase>());
                }
            });
        }
        return answer;
    }

    /**
     * The store holds no purchase, so the token names nothing owned.
     */
    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        final BillingResult answer = isReady()
                ? result(BillingResponseCode.ITEM_NOT_OWNED, "No purchase has token " + params.getPurchaseToken())
                : disconnected();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(answer);
            }
        });
    }

    /**
     * The account has bought nothing, so the history is empty.
     */
    @Override
    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener listener) {
        final BillingResult answer = isReady() ? result(BillingResponseCode.OK, "") : disconnected();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseHistoryResponse(answer, new ArrayList<PurchaseHistoryRecord>());
            }
        });
    }
}

package app.billing;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.cydalin.common.log.LogManager;
import com.cydalin.vlogit.WSApplication;
import com.cydalin.vlogit.util.CollectionUtils;
import com.cydalin.vlogit.util.PreferenceStore;
import com.cydalin.vlogit.util.TimeFormatter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 封装了一些与Google Billing Library的交互 ， 期间进行相关问题的处理,
 * 实现了BillingClient 的某些接口，并且使用 PurchaseListener
 * 去回调 UI 需要的接口。
 */

public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "a";

    /**
     * store info of in-app purchase
     */
    public static final String KEY_HISTORY_RECORDS = "in_app_history_records";

    /**
     * 对BillingClient的持有, 这个是主要的辅助类, 通过它进行初始化以及与 Billing Library的交互
     */
    private BillingClient billingClient;

    /**
     * 标识当前的连接状态
     */
    private volatile boolean connected = false;

    /**
     * 标识当前是否正在连接
     */
    private volatile boolean connecting;

    /**
     * 是一个回调函数,
     * 用来返回 Billing Library交互过程中，关于商品购买的一些信息,回调后给上层UI界面显示
     */
    private List<PurchaseListener> purchaseListeners;

    private void connectBillingClient() {
        if (billingClient == null) {
            LogManager.debug(TAG, "Please call init(); first!");
            return;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // the billing client is ready
                if (billingResult.getResponseCode() == 0) {
                    // Only a zero value from getResponseCode() marks the client connected. The saved purchase
                    // history is then refreshed from the service.
                    LogManager.debug(TAG, "Billing service connected.");
                    connected = true;
                    queryHistoryRecords();
                } else {
                    // A failed setup is only logged. connected stays false and no retry is
                    // scheduled here; the next isReady() call starts a new attempt.
                    LogManager.debug(TAG, "Billing service connecte faile code=" + billingResult.getResponseCode());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Clearing both flags makes isReady() report false until a new setup succeeds. The
                // reconnect starts at once, with no delay or retry limit.
                connecting = false;
                connected = false;
                LogManager.debug(TAG, "Billing service disconnected.");
                retryConnect();
            }
        });
    }

    /**
     * The client is built from the application context, so the singleton holds no Activity. This
     * object receives every purchase update.
     */
    private BillingManager() {
        BillingClient.Builder builder = BillingClient.newBuilder(WSApplication.getAppContext());
        builder.enablePendingPurchases();
        builder.setListener(this);
        billingClient = builder.build();
    }

    /**
     * 若 计费管理器尚未初始化，请使用此参数进行初始化。
     *
     * @param context The context
     */
    public void initialize(Context context) {
        // The client made in the constructor is reused, so the context passed here is used only
        // when no client exists. Each call still starts a new connection attempt.
        if (billingClient == null) {
            BillingClient.Builder builder = BillingClient.newBuilder(context);
            builder.enablePendingPurchases();
            builder.setListener(this);
            billingClient = builder.build();
        }
        connectBillingClient();
    }

    /**
     * 异步查询(Asynchronously)您的应用商品的详细信息.
     * SkuDetailsResponseListener 中回调
     *
     * @param skuList  商品id列表
     * @param listener 查询完成后的结果回调
     */
    public void querySkuDetails(List<String> skuList, final SkuDetailsResponseListener listener) {
        // The product type is fixed to in-app items. There is no readiness check, so the client
        // must already exist.
        final SkuDetailsParams.Builder paramsBuilder = SkuDetailsParams.newBuilder();
        paramsBuilder.setSkusList(skuList).setType("inapp");
        billingClient.querySkuDetailsAsync(paramsBuilder.build(), listener);
    }

    /**
     * 通过Application Context 把内购商品的查询/购买结果回调给上层UI 故采用了PurchaseListener
     * 接口去封装回调的接口方法
     *
     * @param listener The listener
     */
    public void addPurchaseListener(PurchaseListener listener) {
        // The list is created lazily. It is copied on write, so a listener may remove itself from
        // inside one of its callbacks (ClipResourceManager does in onPurchaseFlowFinished).
        if (purchaseListeners == null) {
            purchaseListeners = new CopyOnWriteArrayList<>();
        }
        purchaseListeners.add(listener);
    }

    /**
     * @param listener The listener
     */
    public void removeListener(PurchaseListener listener) {
        if (purchaseListeners == null) {
            return;
        }
        purchaseListeners.remove(listener);
    }

    /**
     * @param flowParams The sku details to purchase
     * @param activity   The activity
     */
    public BillingResult launchBillingFlow2(SkuDetails flowParams, Activity activity) {
        // isReady() starts a reconnect when it returns false, so a caller that gets null here can
        // try again once the connection completes.
        if (!isReady()) {
            LogManager.debug(TAG, "launchBillingFlow() error . Please call init(); first!");
            return null;
        }
        if (flowParams == null || activity == null) {
            LogManager.debug(TAG, "launchBillingFlow() error . params can not be null!");
            return null;
        }

        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
        builder.setSkuDetails(flowParams);
        BillingFlowParams params = builder.build();
        return billingClient.launchBillingFlow(activity, params);
    }

    /**
     * 当用户确认购买了价格之后，回调
     * Implement this method to get notifications for purchases updates.
     * Both purchases initiated by your app and the ones initiated by Google Play
     * are reported here.
     *
     * @param billingResult response code
     * @param purchases     The purchases
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Exactly one of the succeeded, cancelled or error callbacks fires, chosen by the value of
        // getResponseCode(). onPurchaseFlowFinished always follows it for every listener.
        LogManager.debug(TAG, "onPurchasesUpdated" + " billingResult=" + billingResult.getResponseCode()
                + "  List<Purchase>=" + purchases);
        if (billingResult.getResponseCode() == 0) {
            if (!CollectionUtils.isEmpty(purchaseListeners)) {
                for (PurchaseListener purchaseListener : purchaseListeners) {
                    purchaseListener.onPurchasesSucceeded(purchases);
                }
            }
        } else if (billingResult.getResponseCode() == 1) {
            if (!CollectionUtils.isEmpty(purchaseListeners)) {
                for (PurchaseListener purchaseListener : purchaseListeners) {
                    purchaseListener.onPurchaseCancelled();
                }
            }
        } else {
            // Handle any other error codes.
            if (!CollectionUtils.isEmpty(purchaseListeners)) {
                for (PurchaseListener purchaseListener : purchaseListeners) {
                    // Codes not listed in getErrorMessage reach listeners with an empty message.
                    purchaseListener.onPurchaseError(billingResult.getResponseCode(), getErrorMessage(billingResult.getResponseCode()));
                }
            }
        }
        if (!CollectionUtils.isEmpty(purchaseListeners)) {
            for (PurchaseListener purchaseListener : purchaseListeners) {
                purchaseListener.onPurchaseFlowFinished();
            }
        }
    }

    /**
     * Maps a code to a fixed key. Any code not in the table, including 0, yields an empty string.
     * Code 1 never arrives here from onPurchasesUpdated, which routes it to onPurchaseCancelled.
     */
    private String getErrorMessage(int code) {
        String error = "";
        switch (code) {
            case 1:
                error = "payment_cancel";
                break;
            case 2:
                error = "service_unavailable";
                break;
            case 3:
                error = "billing_unavailable";
                break;
            case 4:
                error = "item_unavailable";
                break;
            case 5:
                error = "developer_error";
                break;
            case 6:
                error = "error";
                break;
            case 7:
                error = "item_already_owned";
                break;
            case 8:
                error = "item_not_owned";
                break;
            case -2:
                error = "feature_not_supported";
                break;
            case -1:
                error = "service_disconnected";
                break;
            case -3:
                error = "service_timeout";
                break;
            default:
                error = "";
                break;
        }
        return error;
    }

    /**
     * 通知后台服务确认购买
     */
    public void acknowledgePurchase2(Purchase purchase, AcknowledgePurchaseResponseListener listener) {
        // When the client is not ready, or the purchase fails the check below, nothing is sent and
        // the listener is never called.
        if (!isReady()) {
            return;
        }

        // If item is purchased and not acknowledged...
        if (purchase.getPurchaseState() == 1 && !purchase.isAcknowledged()) {
            AcknowledgePurchaseParams.Builder params1 = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken());
            AcknowledgePurchaseParams params = params1.build();
            billingClient.acknowledgePurchase(params, listener);
        }
    }

    /**
     * 查询指定skuType 的购买信息
     *
     * @param skuType sku type 商品类型
     * @return not null if succeeded
     */
    public List<Purchase> getPurchases(String skuType) {
        // Before a client exists, this starts initialization and returns null rather than waiting.
        if (billingClient == null) {
            LogManager.debug(TAG, "acknowledgePurchase(); error . Please call init(); first!");
            initialize(WSApplication.getAppContext());
            return null;
        }
        Purchase.PurchasesResult result = billingClient.queryPurchases(skuType);
        // The result is null for a missing client, a failed query or no purchases. Otherwise it is
        // a non-empty list, never an empty one.
        if (result.getResponseCode() == 0) {
            // load success
            List<Purchase> list = result.getPurchasesList();
            if (CollectionUtils.isEmpty(list)) {
                return null;
            }
            return list;
        }

        return null;
    }

    /**
     * 异步查询指定skuType的购买记录
     *
     * @param skuType  商品类型
     * @param callback The onPurchaseRecordResult callback
     */
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener callback) {
        // billingClient is used without a null check.
        billingClient.queryPurchaseHistoryAsync(skuType, callback);
    }


    /**
     * 保存内购历史的纪录
     *
     * @param list History records
     */
    private void saveHistoryRecords(List<PurchaseHistoryRecord> list) {
        // An empty or null list leaves the previously saved records untouched, so the stored
        // history is never cleared through this path.
        if (CollectionUtils.isEmpty(list)) {
            return;
        }

        String json = new Gson().toJson(list);
        PreferenceStore.setString(KEY_HISTORY_RECORDS, json);
    }

    /**
     * 查找保存的内购历史纪录
     *
     * @return The history records
     */
    public List<PurchaseHistoryRecord> getHistoryRecords() {
        // Returns a new empty list when nothing is stored or the stored JSON yields no records. It
        // never returns null.
        List<PurchaseHistoryRecord> list = new ArrayList<>();

        String json = PreferenceStore.getString(KEY_HISTORY_RECORDS, "");
        if (!TextUtils.isEmpty(json)) {
            Type type = new TypeToken<List<PurchaseHistoryRecord>>() {
            }.getType();
            List<PurchaseHistoryRecord> records = new Gson().fromJson(json, type);
            if (!CollectionUtils.isEmpty(records)) {
                return records;
            }
        }

        return list;
    }

    /**
     * 查询购买的记录并保存
     */
    private void queryHistoryRecords() {
        queryPurchaseHistoryAsync("inapp", new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> historyRecords) {
                // A failed or empty response keeps whatever was saved earlier.
                if (billingResult.getResponseCode() != 0 || CollectionUtils.isEmpty(historyRecords)) {
                    return;
                }
                for (PurchaseHistoryRecord historyRecord : historyRecords) {
                    LogManager.debug(TAG, "historyRecord: "
                            + " sku=" + historyRecord.getSku()
                            + "  time=" + TimeFormatter.formatDateTime(historyRecord.getPurchaseTime()));
                }
                saveHistoryRecords(historyRecords);
            }
        });

    }

    /**
     * Indicates whether the billing manager is ready.
     */
    public boolean isReady() {
        // This check has a side effect. When the client is not ready, it starts a new
        // initialization and connection attempt and still returns false, so callers must check
        // again later.
        if (billingClient == null || !connected) {
            initialize(WSApplication.getAppContext());
            return false;
        }

        return true;
    }

    /**
     * Re-connect to Play Billing service.
     */
    private void retryConnect() {
        // Called from the disconnect callback. The existing client is reused when there is one.
        if (billingClient == null) {
            initialize(WSApplication.getAppContext());
        } else {
            connectBillingClient();
        }
    }

    /**
     * The holder defers construction to the first getInstance() call. JVM class initialization
     * builds the instance exactly once.
     */
    private static class SingletonHolder {
        private final static BillingManager instance = new BillingManager();
    }

    public static BillingManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * 购买商品时 回调给上层UI 的接口
     * (包括 购买成功的回调 以及 商品各种情况的回调)
     */
    public interface PurchaseListener {
        /**
         * 在购买成功时回调
         *
         * @param purchases List of purchases
         */
        void onPurchasesSucceeded(List<Purchase> purchases);

        /**
         * 用户取消购买时 回调
         */
        void onPurchaseCancelled();

        /**
         * 在其他购买状态的回调
         *
         * @param errorCode the error code
         * @param message   the message
         */
        void onPurchaseError(int errorCode, String message);

        /**
         * 每次购买流回调后执行的回调
         */
        void onPurchaseFlowFinished();
    }

}

package app.billing;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {

    private final List<String> calls = new ArrayList<>();
    private final BillingManager.PurchaseListener listener = new BillingManager.PurchaseListener() {
        @Override
        public void onPurchasesSucceeded(List<Purchase> purchases) {
            calls.add("succeeded " + purchases.get(0).getSku());
        }

        @Override
        public void onPurchaseCancelled() {
            calls.add("cancelled");
        }

        @Override
        public void onPurchaseError(int errorCode, String message) {
            calls.add("error " + errorCode + " " + message);
        }

        @Override
        public void onPurchaseFlowFinished() {
            calls.add("finished");
        }
    };

    @Before
    public void setUp() {
        BillingManager.getInstance().initialize(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();
        BillingManager.getInstance().addPurchaseListener(listener);
    }

    @After
    public void tearDown() {
        BillingManager.getInstance().removeListener(listener);
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    @Test
    public void resultCodesReachTheMatchingCallbackThenFlowFinished() throws Exception {
        BillingManager manager = BillingManager.getInstance();
        // A paid purchase can only come from the store; it is made here in the test.
        Purchase paid = new Purchase("{\"productId\":\"sticker_pack\",\"purchaseState\":0}", "sig");

        manager.onPurchasesUpdated(result(0), Collections.singletonList(paid));
        manager.onPurchasesUpdated(result(1), null);
        manager.onPurchasesUpdated(result(7), null);
        manager.onPurchasesUpdated(result(42), null);

        assertEquals(Arrays.asList("succeeded sticker_pack", "finished", "cancelled", "finished",
                "error 7 item_already_owned", "finished", "error 42 ", "finished"), calls);
    }

    @Test
    public void storeLessClientOwnsNothingAndAPurchaseEndsNotBought() throws Exception {
        BillingManager manager = BillingManager.getInstance();
        assertTrue(manager.isReady());
        assertNull(manager.getPurchases("inapp"));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BillingResult launched = manager.launchBillingFlow2(
                new SkuDetails("{\"productId\":\"sticker_pack\",\"type\":\"inapp\"}"), activity);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(4, launched.getResponseCode());
        assertEquals(Arrays.asList("error 4 item_unavailable", "finished"), calls);
        assertNull(manager.getPurchases("inapp"));
    }
}

/*
 * Robolectric tests that send the install-referrer broadcast to the running app and check the hits
 * its tracker records. A referrer that carries campaign parameters must give exactly one
 * screenview hit with those campaign fields. An empty referrer must give none.
 */
package com.cydalin.vlogit.service;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.cydalin.vlogit.WSApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GoogleTrackerReceiverTest {

    /**
     * The cast assumes the test application is the app's WSApplication. Idling the main looper
     * runs the queued broadcast delivery before the caller reads the tracker; without it the hit
     * list could still be empty.
     */
    private static WSApplication sendReferrer(String referrer) {
        WSApplication app = (WSApplication) RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
        intent.putExtra("referrer", referrer);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return app;
    }

    @Test
    public void installReferrerSendsCampaignHit() {
        WSApplication app = sendReferrer("utm_source=newsletter&utm_medium=email&utm_campaign=spring");

        List<Map<String, String>> hits = app.getTracker().getSentHits();
        assertEquals(1, hits.size());
        Map<String, String> hit = hits.get(0);
        assertEquals("screenview", hit.get("&t"));
        // In analytics hit keys, &cs, &cm and &cn are campaign source, medium and name, matched
        // here against utm_source, utm_medium and utm_campaign.
        assertEquals("newsletter", hit.get("&cs"));
        assertEquals("email", hit.get("&cm"));
        assertEquals("spring", hit.get("&cn"));
        // The broadcast is handed on to the analytics library's own receiver.
        assertEquals("utm_source=newsletter&utm_medium=email&utm_campaign=spring",
                app.getSharedPreferences("gaInstallData", Context.MODE_PRIVATE).getString("referrer", null));
    }

    @Test
    public void emptyReferrerSendsNothing() {
        WSApplication app = sendReferrer("");

        assertTrue(app.getTracker().getSentHits().isEmpty());
    }
}

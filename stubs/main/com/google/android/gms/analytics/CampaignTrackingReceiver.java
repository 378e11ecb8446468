/*
 * Stand-in for com.google.android.gms.analytics.CampaignTrackingReceiver of Google Analytics for
 * Android (play-services-analytics-impl, not served by any registry): it keeps the referrer of an
 * INSTALL_REFERRER broadcast in the shared preferences "gaInstallData" under "referrer". Other
 * broadcasts are ignored.
 */
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !"com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) {
            return;
        }
        String referrer = intent.getStringExtra("referrer");
        if (referrer == null || referrer.isEmpty()) {
            return;
        }
        context.getSharedPreferences("gaInstallData", Context.MODE_PRIVATE)
                .edit()
                .putString("referrer", referrer)
                .apply();
    }
}

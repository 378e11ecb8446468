/*
 * Passes every broadcast on to the analytics CampaignTrackingReceiver, then handles the Play Store
 * install-referrer broadcast itself. It sends one screen-view hit through the application's
 * tracker, with campaign parameters parsed from a Play Store details URL that has the raw referrer
 * appended.
 */
package com.cydalin.vlogit.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.cydalin.vlogit.WSApplication;

public class GoogleTrackerReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        new CampaignTrackingReceiver().onReceive(context, intent);
        if("com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) {
            String referrer = intent.getStringExtra("referrer");
            // A missing or empty referrer extra sends no hit; the forwarding above has already run
            // either way.
            if(referrer != null && !"".equals(referrer)) {
                WSApplication.getInstance();
                Tracker tracker = WSApplication.getInstance().getTracker();
                HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
                // For example, referrer "utm_source=x" gives
                // "...details?id=com.cydalin.vlogit&referrer=utm_source=x".
                builder.setCampaignParamsFromUrl("https://play.google.com/store/apps/details?id=com.cydalin.vlogit&referrer=" + referrer);
                tracker.send(builder.build());
            }
        }

    }
}

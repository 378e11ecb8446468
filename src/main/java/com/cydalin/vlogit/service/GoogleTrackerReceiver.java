package com.cydalin.vlogit.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.f_2;
import com.google.android.gms.analytics.g;
import com.google.android.gms.analytics.j;
import com.cydalin.vlogit.WSApplication;

/**
 * Receives install-referrer broadcasts and reports the referrer as a store page address.
 */
public class GoogleTrackerReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context paramContext, Intent paramIntent) {
        // The broadcast is passed on before the action check, so every action reaches it, not only
        // the install referrer.
        new com.google.android.gms.analytics.a_2().onReceive(paramContext, paramIntent);
        if("com.android.vending.INSTALL_REFERRER".equals(paramIntent.getAction())) {
            String bundle = paramIntent.getStringExtra("referrer");
            // A missing or empty referrer is not reported.
            if(bundle != null && !"".equals(bundle)) {
                WSApplication.getInstance();
                j tracker = WSApplication.getAnalytics().getTracker();
                f_2 builder = new g();
                // For example, referrer "utm_source=x" gives
                // "...details?id=com.cydalin.vlogit&referrer=utm_source=x".
                builder.a("https://play.google.com/store/apps/details?id=com.cydalin.vlogit&referrer=" + bundle);
                tracker.a(((g) builder).a());
            }
        }

    }
}

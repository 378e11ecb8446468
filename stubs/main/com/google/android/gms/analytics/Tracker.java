/*
 * Stand-in for com.google.android.gms.analytics.Tracker of Google Analytics for Android
 * (play-services-analytics-impl, not served by any registry). No analytics server is reached: each
 * hit it is sent is kept in memory, with the tracking id of its configuration (ga_trackingId) as
 * "&tid" when one is set, and with the values set on the tracker (setScreenName: "&cd") for those
 * it does not set itself, and getSentHits() lists them in order.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final Map<String, String> config;
    private final List<Map<String, String>> sentHits = new ArrayList<>();
    private final Map<String, String> values = new HashMap<>();

    Tracker(Map<String, String> config) {
        this.config = config;
    }

    /**
     * The screen name ("&cd") of the hits sent after this call; null clears it.
     */
    public void setScreenName(String screenName) {
        synchronized (values) {
            if (screenName != null) {
                values.put("&cd", screenName);
            } else {
                values.remove("&cd");
            }
        }
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit;
        synchronized (values) {
            hit = new HashMap<>(values);
        }
        hit.putAll(params);
        String trackingId = config.get("ga_trackingId");
        if (trackingId != null && !hit.containsKey("&tid")) {
            hit.put("&tid", trackingId);
        }
        synchronized (sentHits) {
            sentHits.add(hit);
        }
    }

    /**
     * The hits sent so far, oldest first.
     */
    public List<Map<String, String>> getSentHits() {
        synchronized (sentHits) {
            return new ArrayList<>(sentHits);
        }
    }
}

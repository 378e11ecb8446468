/*
 * Stand-in for com.google.android.gms.analytics.HitBuilders of Google Analytics for Android
 * (play-services-analytics-impl, not served by any registry): builders of hit parameter maps in
 * the Measurement Protocol's names ("&t" hit type, "&cn" campaign name, "&cs" source, ...).
 */
package com.google.android.gms.analytics;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class HitBuilder<T extends HitBuilder> {
        private final Map<String, String> params = new HashMap<>();

        protected HitBuilder() {
        }

        @SuppressWarnings("unchecked")
        protected final T set(String paramName, String paramValue) {
            if (paramValue != null) {
                params.put(paramName, paramValue);
            }
            return (T) this;
        }

        /**
         * Takes the campaign of a URL from its utm_* query parameters (utm_campaign, utm_source,
         * utm_medium, utm_term, utm_content, utm_id) and gclid/dclid. A "referrer" parameter, as in a
         * store link, is read as a query of its own.
         */
        @SuppressWarnings("unchecked")
        public T setCampaignParamsFromUrl(String utmParams) {
            Map<String, String> query = new HashMap<>();
            Uri uri = Uri.parse(utmParams);
            String raw = uri.getEncodedQuery() != null ? uri.getEncodedQuery() : utmParams;
            parseQuery(raw, query);
            String referrer = query.get("referrer");
            if (referrer != null) {
                parseQuery(referrer, query);
            }
            set("&cn", query.get("utm_campaign"));
            set("&cs", query.get("utm_source"));
            set("&cm", query.get("utm_medium"));
            set("&ck", query.get("utm_term"));
            set("&cc", query.get("utm_content"));
            set("&ci", query.get("utm_id"));
            set("&gclid", query.get("gclid"));
            set("&dclid", query.get("dclid"));
            return (T) this;
        }

        private static void parseQuery(String query, Map<String, String> out) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq <= 0) {
                    continue;
                }
                out.put(Uri.decode(pair.substring(0, eq)), Uri.decode(pair.substring(eq + 1)));
            }
        }

        public Map<String, String> build() {
            return new HashMap<>(params);
        }
    }

    /**
     * A screen view hit ("&t" = "screenview").
     */
    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            set("&t", "screenview");
        }
    }
}

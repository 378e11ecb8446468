/*
 * Wraps the Flurry SDK in static calls for starting and ending a session and logging events. Every
 * path catches and prints exceptions, so analytics errors never propagate to callers.
 */
package com.cydalin.vlogit.analytics;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public final class FlurryAnalytics {

    /**
     * Configures the agent with the builder before calling onStartSession, so the settings are in
     * place when the session starts.
     */
    public static void startSession(Context context) {
        try {
            FlurryAgent.setReportLocation(false);
            new FlurryAgent.Builder()
                    .withLogEnabled(true)
                    .withCaptureUncaughtExceptions(true)
                    .withContinueSessionMillis(10)
                    .withLogLevel(1)
                    .build(context, "YOUR_FLURRY_API_KEY");
            FlurryAgent.onStartSession(context);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    public static void endSession(Context context) {
        try {
            FlurryAgent.onEndSession(context);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A null map sends the bare event, and a non-null map sends the event with parameters.
     */
    private static void sendEvent(String eventId, Map<String, String> params) {
        try {
            if (params == null) {
                FlurryAgent.logEvent(eventId);
            } else {
                FlurryAgent.logEvent(eventId, params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void logEvent(String eventId) {
        sendEvent(eventId, (Map<String, String>) null);
    }

    /**
     * The value is stored under the event id itself. For example, logEvent("Import-Pic", "3")
     * sends {"Import-Pic": "3"}, and a null value sends the event with no parameters.
     */
    public static void logEvent(String eventId, String value) {
        try {
            Map<String, String> params = null;
            if (value != null) {
                params = new HashMap<>();
                params.put(eventId, value);
            }
            sendEvent(eventId, params);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}

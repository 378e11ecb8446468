/*
 * Stand-in for telemetry.ResultCodes, the entry point of SparrowTracker's native telemetry SDK (not
 * served by any registry). No telemetry server is reached: setup() takes the SDK's data directory,
 * startSession() and sendEvent() append one JSON line each to the file "events" in it, and
 * waitForFlush() waits until earlier writes have finished.
 */
package telemetry;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class ResultCodes {
    public static final int SUCCESS = 0;
    public static final int ERROR_BAD_DATA_DIR = 1;
    public static final int ERROR_NOT_SET_UP = 2;
    public static final int ERROR_IO = 3;

    private static final Object lock = new Object();
    private static File eventsFile;
    private static String appName;

    /**
     * The data directory must exist and be writable.
     */
    public static int setup(String dataDir, String name) {
        File dir = new File(dataDir);
        if (!dir.isDirectory() || !dir.canWrite()) {
            return ERROR_BAD_DATA_DIR;
        }
        synchronized (lock) {
            eventsFile = new File(dir, "events");
            appName = name;
        }
        return SUCCESS;
    }

    public static int startSession(String appKey, long appId, String appVersion, int timeZoneOffsetMs,
                                   int networkType, String language, String os, String osCodename,
                                   int abiBits, String locale, long updateTime, String channel,
                                   String userId) {
        try {
            JSONObject session = new JSONObject();
            session.put("type", "session");
            session.put("app", appName);
            session.put("appKey", appKey);
            session.put("appId", appId);
            session.put("appVersion", appVersion);
            session.put("tzOffsetMs", timeZoneOffsetMs);
            session.put("network", networkType);
            session.put("language", language);
            session.put("os", os);
            session.put("osCodename", osCodename);
            session.put("abiBits", abiBits);
            session.put("locale", locale);
            session.put("updateTime", updateTime);
            session.put("channel", channel);
            session.put("userId", userId);
            session.put("time", System.currentTimeMillis());
            return append(session);
        } catch (JSONException e) {
            return ERROR_IO;
        }
    }

    public static int sendEvent(String category, String action, String label, long value) {
        try {
            JSONObject event = new JSONObject();
            event.put("type", "event");
            event.put("category", category);
            event.put("action", action);
            event.put("label", label);
            event.put("value", value);
            event.put("time", System.currentTimeMillis());
            return append(event);
        } catch (JSONException e) {
            return ERROR_IO;
        }
    }

    /**
     * Writes are done before their call returns, so there is never a backlog: this only waits for a
     * write under way on another thread, and timeoutMs is not needed.
     */
    public static int waitForFlush(int timeoutMs) {
        synchronized (lock) {
            return eventsFile == null ? ERROR_NOT_SET_UP : SUCCESS;
        }
    }

    private static int append(JSONObject record) {
        synchronized (lock) {
            if (eventsFile == null) {
                return ERROR_NOT_SET_UP;
            }
            try (OutputStream out = new FileOutputStream(eventsFile, true)) {
                out.write((record.toString() + "\n").getBytes(StandardCharsets.UTF_8));
                return SUCCESS;
            } catch (IOException e) {
                return ERROR_IO;
            }
        }
    }
}

/*
 * Sends telemetry through ResultCodes on one background HandlerThread, created when first needed.
 * init prepares a cache directory, retries library setup and starts a session. sendEvent and
 * trackEvent queue events on the handler, and stop queues a flush and then tears the thread down.
 * The static thread and handler are shared state, read and replaced under the class lock.
 */
package com.cydalin.vlogit.analytics.sparrow;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import telemetry.ResultCodes;

import com.cydalin.common.log.LogManager;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.util.AppUtils;
import com.cydalin.vlogit.util.DeviceUtils;
import com.cydalin.vlogit.util.NetworkUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class SparrowTracker {
    public static final String TAG = SparrowTracker.class.getSimpleName();

    /**
     * thread and handler are created together and cleared together, always while holding the
     * SparrowTracker class lock.
     */
    private static HandlerThread thread;
    private static Handler handler;

    /**
     * Building the thread lazily means any call made after stop has cleared the fields starts a
     * fresh thread.
     */
    private static synchronized void ensureStarted() {
        if (thread == null) {
            thread = new HandlerThread("Sparrow Track");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
    }

    /**
     * The shutdown runs on the handler thread, so events posted before it are processed first. The
     * fields are cleared under the class lock so the next ensureStarted builds a new thread.
     */
    public static synchronized void stop() {
        ensureStarted();
        handler.post(new Runnable() {
            @Override
            public void run() {
                ResultCodes.waitForFlush(3000);
                synchronized (SparrowTracker.class) {
                    if (null != thread) {
                        thread.quitSafely();
                    }
                    thread = null;
                    handler = null;
                }
            }
        });
    }

    /**
     * Runs setup on the calling thread, not on the handler, and returns whether the library
     * accepted the data directory.
     */
    public static boolean init(Application application) {
        ensureStarted();
        String data_api_path;
        File externalCachePath = application.getExternalCacheDir();
        // Falls back to the internal cache directory when external storage is unavailable.
        if (null == externalCachePath) {
            data_api_path = application.getCacheDir().getPath() + "/data_api";
        } else {
            data_api_path = externalCachePath.getPath() + "/data_api";
        }

        File data_api_path_file = new File(data_api_path);
        // Creates the directory when it is missing. If the path exists as a plain file, mkdirs
        // fails and init returns false.
        if ((!data_api_path_file.exists() || !data_api_path_file.isDirectory()) && !data_api_path_file.mkdirs()) {
            LogManager.error("Vlogit", "Create sparrow data dir failed!");
            return false;
        }

        Locale locale = Locale.getDefault();
        // 格式：[language[-script][-region] 语言-文字-国家/地区
        String language = locale.toLanguageTag().toLowerCase();
        long updateTime = 0;
        PackageInfo packageInfo = AppUtils.getAppPackageInfo();
        if (null != packageInfo) {
            updateTime = packageInfo.lastUpdateTime;
        }
        int result;
        int tryCount = 0;
        boolean init = false;
        // Makes at most three setup attempts and stops at the first SUCCESS.
        do {
            result = ResultCodes.setup(data_api_path, application.getString(R.string.app_name));
            if (result == ResultCodes.SUCCESS) {
                init = true;
            }
            tryCount++;
        } while (!init && tryCount < 3);

        // The session starts only after setup succeeds. The same lowercased language tag is passed
        // in two argument positions.
        if (init) {
            ResultCodes.startSession("YOUR_SPARROW_APP_KEY", 3725L, "2.0.2.1",
                    TimeZone.getDefault().getRawOffset(),
                    NetworkUtils.getNetworkType(), language, "Android", Build.VERSION.CODENAME,
                    DeviceUtils.isArm64() ? 64 : 32, language, updateTime, "", "");
        }
        LogManager.debug(TAG, "initSparrow: " + Boolean.toString(init));
        return init;
    }

    private static String toJson(Map<String, String> map) {
        JSONObject jsonObject = new JSONObject(map);
        return jsonObject.toString();
    }

    /**
     * A null or empty key leaves the map empty, so the label is "{}". Otherwise trackEvent("a",
     * "b", "k", "v") sends the label {"k":"v"}.
     */
    public static void trackEvent(String category, String action, String key, String value) {
        Map<String, String> map = new HashMap<>();
        if (!TextUtils.isEmpty(key)) {
            map.put(key, value);
        }
        sendEvent(category, action, toJson(map));
    }

    /**
     * Holding the class lock while ensureStarted runs keeps handler non-null for the post. Events
     * are sent asynchronously in the order they are posted.
     */
    public static synchronized void sendEvent(final String category, final String action, final String label) {
        ensureStarted();
        handler.post(new Runnable() {
            @Override
            public void run() {
                LogManager.debug(TAG,
                        "category:" + category + "  action:" + action + "  label:" + label);
                ResultCodes.sendEvent(category, action, label, 0L);
            }
        });
    }

}

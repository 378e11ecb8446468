/*
 * Builds a single process-wide OkHttpClient in init, with fixed timeouts and two interceptors.
 * getClient returns that client and returns null until init has run.
 */
package app.network;

import android.app.Application;
import android.content.Context;

import com.cydalin.common.app.AppVersionUtils;

import okhttp3.OkHttpClient;

import java.util.concurrent.TimeUnit;

public class HttpClientHolder {
    private static OkHttpClient okHttpClient;
    private static Context appContext;

    public static void init(Application realApp) {
        HttpClientHolder.appContext = realApp;
        int versionCode = AppVersionUtils.getVersionCode(appContext, appContext.getPackageName());

        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        builder.connectTimeout(15000L, TimeUnit.MILLISECONDS);
        builder.readTimeout(10000L, TimeUnit.MILLISECONDS);
        builder.writeTimeout(10000L, TimeUnit.MILLISECONDS);

        // Interceptors run in the order they are added, so the logger sees the URL after the os
        // and version parameters are appended.
        builder.addInterceptor(new CommonParamsInterceptor(versionCode));
        builder.addInterceptor(new LoggingInterceptor());

        okHttpClient = builder.build();
    }

    public static OkHttpClient getClient() {
        return HttpClientHolder.okHttpClient;
    }
}

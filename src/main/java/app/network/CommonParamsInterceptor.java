package app.network;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

/**
 * {@code CommonParamsInterceptor} based on OkHttp, and extends
 * the url with common params such as os and app version.
 */
public class CommonParamsInterceptor implements Interceptor {
    private final int versionCode;

    public CommonParamsInterceptor(int versionCode) {
        this.versionCode = versionCode;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // The new URL goes into a fresh request builder, so the incoming request is left
        // unchanged.
        HttpUrl.Builder urlBuilder = request.url().newBuilder();
        urlBuilder.addQueryParameter("os", "2");
        // Every request carries the same os value and the version code fixed at construction.
        urlBuilder.addQueryParameter("version", String.valueOf(versionCode));
        HttpUrl url = urlBuilder.build();
        Request.Builder builder = request.newBuilder();
        builder.url(url);
        return chain.proceed(builder.build());
    }
}

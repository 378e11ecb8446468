/*
 * Logs each request's URL before it is sent. After the call returns, it logs the response code,
 * the final request URL and the elapsed milliseconds, then passes the response on unchanged.
 */
package app.network;

import com.cydalin.common.log.LogManager;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

public class LoggingInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        long t1 = System.currentTimeMillis();
        LogManager.debug("Vlogit", String.format("Sending request: %s", request.url()));

        Response response = chain.proceed(request);

        long t2 = System.currentTimeMillis();
        // response.request() is the final request, so the logged URL reflects any redirects that
        // were followed.
        LogManager.debug("Vlogit", String.format("Received response[%s]: %s, spent: %s", response.code(),
                response.request().url(), t2 - t1));
        return response;
    }
}

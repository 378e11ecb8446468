package app.network;

import okhttp3.HttpUrl;

import java.util.Arrays;

/**
 * The {@code UrlBuilder} aims to convert api request line to url.
 * The {@code params} should match:
 * there will be a new kv pair when new two items are extended
 */
public class UrlBuilder {

    public static HttpUrl buildUrl(String baseUrl, String... params) {
        baseUrl = ServerOverride.apply(baseUrl);
        // Null params skip the even-count check.
        if (params == null) {
            return HttpUrl.get(baseUrl);
        }
        // Params alternate name and value. ("page","2") forms one pair, while ("page","2","size")
        // throws.
        if (params.length % 2 != 0) {
            throw new IllegalArgumentException("Not matching query string: " + Arrays.toString(params));
        }
        HttpUrl.Builder builder = HttpUrl.get(baseUrl).newBuilder();
        for (int i = 0; i < params.length; i += 2) {
            builder.addQueryParameter(params[i], params[i + 1]);
        }
        return builder.build();
    }
}

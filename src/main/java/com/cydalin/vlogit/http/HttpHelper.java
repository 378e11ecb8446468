package com.cydalin.vlogit.http;

import android.net.Uri;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET requests of the older screens (music, sound effects, templates, app version,
 * update check) and parsing of the login redirect URL.
 */
public class HttpHelper {

    private static final int CONNECT_TIMEOUT = 15000;

    private static final int READ_TIMEOUT = 15000;

    public HttpHelper() {
    }

    private static String buildUrl(String baseUrl, String query) {
        baseUrl = app.network.ServerOverride.apply(baseUrl);
        if (query == null || query.isEmpty()) {
            return baseUrl;
        }
        return baseUrl + (baseUrl.contains("?") ? "&" : "?") + query;
    }

    /**
     * Opens a GET connection to baseUrl with the query string appended (none when the query is
     * null or empty). Returns null when the connection cannot be opened; the caller disconnects.
     */
    public HttpURLConnection connect(String baseUrl, String query) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(buildUrl(baseUrl, query)).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setDoInput(true);
            conn.connect();
            return conn;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * GETs baseUrl with the query string and returns the UTF-8 body. Any failure, or an answer
     * other than 200, gives "".
     */
    public String get(String baseUrl, String query) {
        HttpURLConnection conn = connect(baseUrl, query);
        if (conn == null) {
            return "";
        }
        InputStream in = null;
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            conn.disconnect();
        }
    }

    /**
     * Collects the parameters of a URL's query and of its fragment (where OAuth redirects put
     * their tokens), decoded, into a Bundle of Strings. A name in both keeps the fragment's value.
     */
    public Bundle parseUrl(String url) {
        Bundle bundle = new Bundle();
        Uri uri = Uri.parse(url);
        putParams(bundle, uri.getEncodedQuery());
        putParams(bundle, uri.getEncodedFragment());
        return bundle;
    }

    private static void putParams(Bundle bundle, String params) {
        if (params == null || params.isEmpty()) {
            return;
        }
        for (String pair : params.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            if (eq < 0) {
                bundle.putString(Uri.decode(pair), "");
            } else {
                bundle.putString(Uri.decode(pair.substring(0, eq)), Uri.decode(pair.substring(eq + 1)));
            }
        }
    }
}

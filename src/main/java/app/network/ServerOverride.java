package app.network;

/**
 * The one setting that points every server the app calls (resource store, templates, music,
 * sound effects, stickers, version and update checks, GIF search) at another host: when the Java
 * system property {@code vlogit.server} holds a base such as {@code http://127.0.0.1:8080}, the
 * scheme and host of each server URL are replaced by it and the path and query are kept. When the
 * property is unset the URLs stay as written.
 */
public class ServerOverride {

    public static final String PROPERTY = "vlogit.server";

    public static String apply(String url) {
        String server = System.getProperty(PROPERTY);
        if (server == null || server.isEmpty() || url == null) {
            return url;
        }
        int hostStart = url.indexOf("://");
        if (hostStart < 0) {
            return url;
        }
        int pathStart = hostStart + 3;
        while (pathStart < url.length() && "/?#".indexOf(url.charAt(pathStart)) < 0) {
            pathStart++;
        }
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return server + url.substring(pathStart);
    }
}

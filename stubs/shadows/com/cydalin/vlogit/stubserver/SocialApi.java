/*
 * Stand-in for the social album services the app reads (the Facebook Graph API and its login
 * dialog, the Instagram API and its login, the Picasa web album feeds), as far as
 * com.cydalin.vlogit.http.FacebookSource, GoogleSource and ShareManager call them. Part of the
 * test-side StubServer: every answer is computed from the folder social/<platform>/ of the
 * server's folder.
 *
 *   social/<facebook|instagram|google>/
 *       account.properties    the signed-in account: name, token (the access token the login
 *                             hands out and the API asks for; default derived from the platform
 *                             and name), expires_in (seconds, default 5184000). Without it the
 *                             platform has no account.
 *       profile.png|jpg|...   the account's picture
 *       <album>/              (facebook, google) an album: its photos and videos; X.png beside a
 *                             video X.mp4 is the video's picture
 *       *                     (instagram) the recent photos and videos
 *
 * Google tokens come from the device's AccountManager, so any non-empty token is taken for them.
 */
package com.cydalin.vlogit.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Answers the Facebook, Instagram and Picasa endpoints straight from the folder: the login
 * redirects at once without any dialog, and each list comes back whole in one answer with no
 * paging, unlike the real services, which page long lists.
 */
class SocialApi {
    private static final String FACEBOOK = "facebook";
    private static final String INSTAGRAM = "instagram";
    private static final String GOOGLE = "google";
    private static final String PROFILE = "profile";

    private final StubServer server;
    private final File root;

    SocialApi(StubServer server, File root) {
        this.server = server;
        this.root = root;
    }

    /**
     * Answers the request when it is one of the social endpoints; false leaves it to the caller.
     */
    boolean handle(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        String method = exchange.getRequestMethod();
        if (path.startsWith("/files/")) {
            return false;
        }
        if ("POST".equals(method)) {
            if (path.endsWith("/videos")) {
                uploadVideo(exchange);
                return true;
            }
            return false;
        }
        if (!"GET".equals(method)) {
            return false;
        }
        String trimmed = path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path;
        if (trimmed.equals("/dialog/oauth")) {
            authorize(exchange, FACEBOOK, query);
        } else if (trimmed.equals("/oauth/authorize")) {
            authorize(exchange, INSTAGRAM, query);
        } else if (trimmed.equals("/me")) {
            if (checkToken(exchange, FACEBOOK, query)) {
                facebookProfile(exchange);
            }
        } else if (trimmed.equals("/me/albums")) {
            if (checkToken(exchange, FACEBOOK, query)) {
                facebookAlbums(exchange);
            }
        } else if (trimmed.matches("/[^/]+/photos")) {
            if (checkToken(exchange, FACEBOOK, query)) {
                facebookPhotos(exchange, trimmed.substring(1, trimmed.length() - "/photos".length()));
            }
        } else if (trimmed.equals("/v1/users/self")) {
            if (checkToken(exchange, INSTAGRAM, query)) {
                instagramProfile(exchange);
            }
        } else if (trimmed.equals("/v1/users/self/media/recent")) {
            if (checkToken(exchange, INSTAGRAM, query)) {
                instagramMedia(exchange);
            }
        } else if (trimmed.startsWith("/data/feed/api/user/default/albumid/")) {
            if (checkToken(exchange, GOOGLE, query)) {
                // Picasa feeds gave Atom XML unless alt=json was asked for; here the alt parameter
                // is ignored and the answer is always JSON.
                googleAlbum(exchange, trimmed.substring("/data/feed/api/user/default/albumid/".length()));
            }
        } else if (trimmed.startsWith("/data/feed/api/user/")) {
            if (checkToken(exchange, GOOGLE, query)) {
                googleAlbums(exchange, trimmed.substring("/data/feed/api/user/".length()));
            }
        } else {
            return false;
        }
        return true;
    }

    // ------------------------------------------------------------------------------------------
    // Accounts and login

    private File platformDir(String platform) {
        return new File(new File(root, "social"), platform);
    }

    /**
     * The account of the platform, or null when the folder has none.
     */
    private Properties account(String platform) throws IOException {
        File file = new File(platformDir(platform), "account.properties");
        return file.isFile() ? StubServer.readProperties(file) : null;
    }

    private static String name(Properties account) {
        return account.getProperty("name", "user");
    }

    private static String userId(Properties account) {
        return StubServer.md5(name(account).getBytes(StandardCharsets.UTF_8)).substring(0, 12);
    }

    private static String token(String platform, Properties account) {
        String token = account.getProperty("token");
        if (token != null && !token.isEmpty()) {
            return token;
        }
        return StubServer.md5((platform + ":" + name(account)).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The login: sends the browser back to redirect_uri with the account's token in the fragment,
     * as the implicit OAuth flow does, or with an error when the platform has no account.
     */
    private void authorize(HttpExchange exchange, String platform, Map<String, String> query) throws IOException {
        String redirect = query.get("redirect_uri");
        if (redirect == null || redirect.isEmpty()) {
            StubServer.send(exchange, 400, "text/plain", "redirect_uri missing".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Properties account = account(platform);
        String location;
        if (account == null) {
            location = redirect + "#error=access_denied&error_reason=user_denied";
        } else {
            // Only access_token and expires_in go into the fragment: a state parameter of the
            // request is not sent back, though the OAuth implicit flow returns it unchanged, and
            // client_id and scope are not checked.
            location = redirect + "#access_token=" + encode(token(platform, account))
                    + "&expires_in=" + StubServer.parseInt(account.getProperty("expires_in"), 5184000);
        }
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
    }

    /**
     * Whether the request carries the platform account's token; answers the error itself when
     * not.
     */
    private boolean checkToken(HttpExchange exchange, String platform, Map<String, String> query)
            throws IOException {
        Properties account = account(platform);
        String given = query.get("access_token");
        boolean valid = account != null && given != null && !given.isEmpty()
                && (GOOGLE.equals(platform) || given.equals(token(platform, account)));
        if (valid) {
            return true;
        }
        // The same Facebook-shaped error with status 401 is sent for all three platforms, whereas
        // Instagram's API reports errors in a meta object with an error_type and error_message.
        JsonObject error = new JsonObject();
        error.addProperty("message", "Invalid OAuth access token");
        error.addProperty("code", 190);
        JsonObject answer = new JsonObject();
        answer.add("error", error);
        StubServer.send(exchange, 401, "application/json; charset=utf-8",
                answer.toString().getBytes(StandardCharsets.UTF_8));
        return false;
    }

    private String profilePicture(String platform) {
        return server.pictureUrl(platformDir(platform), PROFILE, "social/" + platform + "/");
    }

    // ------------------------------------------------------------------------------------------
    // Facebook

    private void facebookProfile(HttpExchange exchange) throws IOException {
        Properties account = account(FACEBOOK);
        JsonObject answer = new JsonObject();
        answer.addProperty("id", userId(account));
        answer.addProperty("name", name(account));
        // The picture is always included whatever the fields parameter names; the Graph API gives
        // only id and name unless more fields are asked for.
        answer.add("picture", pictureData(profilePicture(FACEBOOK)));
        server.sendJson(exchange, answer);
    }

    private static JsonObject pictureData(String url) {
        JsonObject data = new JsonObject();
        data.addProperty("url", url);
        JsonObject picture = new JsonObject();
        picture.add("data", data);
        return picture;
    }

    private void facebookAlbums(HttpExchange exchange) throws IOException {
        // Every album folder goes into one answer with no paging object; a limit or after
        // parameter has no effect, unlike the Graph API, which pages with cursors.
        JsonArray data = new JsonArray();
        for (File album : StubServer.sorted(platformDir(FACEBOOK).listFiles(File::isDirectory))) {
            JsonObject item = new JsonObject();
            item.addProperty("id", album.getName());
            item.addProperty("name", album.getName());
            item.add("picture", pictureData(cover(FACEBOOK, album.getName())));
            data.add(item);
        }
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        server.sendJson(exchange, answer);
    }

    private void facebookPhotos(HttpExchange exchange, String albumId) throws IOException {
        if (!isAlbum(FACEBOOK, albumId)) {
            StubServer.notFound(exchange);
            return;
        }
        String folder = "social/" + FACEBOOK + "/" + albumId;
        JsonArray data = new JsonArray();
        for (StubServer.Item item : server.items(folder)) {
            if (StubServer.hasExtension(item.fileName, StubServer.VIDEO_EXTENSIONS)) {
                continue;
            }
            String url = server.fileUrl(folder + "/" + item.fileName);
            JsonObject photo = new JsonObject();
            photo.addProperty("id", albumId + "_" + item.position);
            photo.addProperty("source", url);
            photo.addProperty("picture", url);
            data.add(photo);
        }
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        server.sendJson(exchange, answer);
    }

    /**
     * A video upload (multipart form with the access_token field and the file as "source"):
     * accepted when the form carries the Facebook account's token; the answer is the id of the
     * video, the MD5 of what was sent.
     */
    private void uploadVideo(HttpExchange exchange) throws IOException {
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        Properties account = account(FACEBOOK);
        // The form is not parsed: the field names and the token only have to occur somewhere in
        // the body, and a token in the query string is not looked at, though the Graph API also
        // accepts it there.
        String form = new String(body, StandardCharsets.ISO_8859_1);
        if (account == null || !form.contains("name=\"access_token\"")
                || !form.contains(token(FACEBOOK, account)) || !form.contains("name=\"source\"")) {
            StubServer.send(exchange, 400, "application/json; charset=utf-8",
                    "{\"error\":{\"message\":\"Invalid upload\",\"code\":100}}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("id", StubServer.md5(body));
        server.sendJson(exchange, answer);
    }

    // ------------------------------------------------------------------------------------------
    // Instagram

    private void instagramProfile(HttpExchange exchange) throws IOException {
        Properties account = account(INSTAGRAM);
        JsonObject user = new JsonObject();
        user.addProperty("id", userId(account));
        user.addProperty("username", name(account));
        user.addProperty("profile_picture", profilePicture(INSTAGRAM));
        // Instagram's API puts a meta object with the code beside data; this answer has data only.
        JsonObject answer = new JsonObject();
        answer.add("data", user);
        server.sendJson(exchange, answer);
    }

    private void instagramMedia(HttpExchange exchange) throws IOException {
        String folder = "social/" + INSTAGRAM;
        JsonArray data = new JsonArray();
        // The count and max_id parameters are ignored and no pagination object is given, so every
        // file comes back at once, unlike Instagram's recent-media endpoint.
        for (StubServer.Item item : server.items(folder)) {
            if (item.fileName.equals("account.properties") || item.base.equals(PROFILE)) {
                continue;
            }
            String url = server.fileUrl(folder + "/" + item.fileName);
            boolean video = StubServer.hasExtension(item.fileName, StubServer.VIDEO_EXTENSIONS);
            String picture = server.pictureUrl(platformDir(INSTAGRAM), item.base, folder + "/");
            JsonObject entry = new JsonObject();
            entry.addProperty("id", String.valueOf(item.position));
            entry.addProperty("type", video ? "video" : "image");
            entry.add("images", resolution(picture.isEmpty() ? url : picture));
            if (video) {
                entry.add("videos", resolution(url));
            }
            data.add(entry);
        }
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        server.sendJson(exchange, answer);
    }

    private static JsonObject resolution(String url) {
        JsonObject standard = new JsonObject();
        standard.addProperty("url", url);
        JsonObject resolution = new JsonObject();
        resolution.add("standard_resolution", standard);
        return resolution;
    }

    // ------------------------------------------------------------------------------------------
    // Google web albums

    private void googleAlbums(HttpExchange exchange, String user) throws IOException {
        Properties account = account(GOOGLE);
        if (!"default".equals(user) && !name(account).equals(user)) {
            StubServer.notFound(exchange);
            return;
        }
        JsonArray entries = new JsonArray();
        for (File album : StubServer.sorted(platformDir(GOOGLE).listFiles(File::isDirectory))) {
            JsonObject entry = new JsonObject();
            entry.add("title", text(album.getName()));
            entry.add("gphoto$id", text(album.getName()));
            entry.add("media$group", thumbnail(cover(GOOGLE, album.getName())));
            entries.add(entry);
        }
        JsonObject feed = new JsonObject();
        feed.add("gphoto$thumbnail", text(profilePicture(GOOGLE)));
        feed.add("entry", entries);
        JsonObject answer = new JsonObject();
        answer.add("feed", feed);
        server.sendJson(exchange, answer);
    }

    private void googleAlbum(HttpExchange exchange, String albumId) throws IOException {
        if (!isAlbum(GOOGLE, albumId)) {
            StubServer.notFound(exchange);
            return;
        }
        String folder = "social/" + GOOGLE + "/" + albumId;
        JsonArray entries = new JsonArray();
        for (StubServer.Item item : server.items(folder)) {
            String url = server.fileUrl(folder + "/" + item.fileName);
            String picture = server.pictureUrl(new File(root, folder), item.base, folder + "/");
            JsonObject content = new JsonObject();
            content.addProperty("src", url);
            content.addProperty("type", StubServer.contentType(item.fileName));
            JsonObject entry = new JsonObject();
            entry.add("title", text(item.fileName));
            entry.add("content", content);
            entry.add("media$group", thumbnail(picture.isEmpty() ? url : picture));
            entries.add(entry);
        }
        JsonObject feed = new JsonObject();
        feed.add("entry", entries);
        JsonObject answer = new JsonObject();
        answer.add("feed", feed);
        server.sendJson(exchange, answer);
    }

    private static JsonObject text(String value) {
        JsonObject text = new JsonObject();
        text.addProperty("$t", value);
        return text;
    }

    private static JsonObject thumbnail(String url) {
        JsonObject thumbnail = new JsonObject();
        thumbnail.addProperty("url", url);
        JsonArray thumbnails = new JsonArray();
        thumbnails.add(thumbnail);
        JsonObject group = new JsonObject();
        group.add("media$thumbnail", thumbnails);
        return group;
    }

    // ------------------------------------------------------------------------------------------
    // Albums

    private boolean isAlbum(String platform, String albumId) {
        return !albumId.isEmpty() && !albumId.startsWith(".") && !albumId.contains("/") && !albumId.contains("\\")
                && new File(platformDir(platform), albumId).isDirectory();
    }

    /**
     * The album's first picture (a video's picture counts), or "" for an album without one.
     */
    private String cover(String platform, String album) throws IOException {
        String folder = "social/" + platform + "/" + album;
        List<StubServer.Item> items = server.items(folder);
        for (StubServer.Item item : items) {
            String picture = server.pictureUrl(new File(root, folder), item.base, folder + "/");
            if (!picture.isEmpty()) {
                return picture;
            }
        }
        return "";
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}

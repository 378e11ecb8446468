/*
 * Stand-in for the app's servers (the resource store api.example, templates.example,
 * service.example, media-service.example, stickers.example, update.example, download.example and
 * Giphy's api.giphy.com), which cannot be reached from here. A test-side helper: a small HTTP
 * server on 127.0.0.1 that answers every endpoint the app calls from a folder of files it is
 * given. Each answer is computed from the folder at the time of the request (file names, MD5 of
 * the files, versions from the small properties files in it); nothing is canned. The app is
 * pointed at it with the system property app.network.ServerOverride.PROPERTY ("vlogit.server")
 * set to getBaseUrl().
 *
 * Folder layout (every part optional):
 *
 *   versions.properties             list versions, keyed by folder: mall/featured, mall/style,
 *                                   mall/sticker, mall/filter, templates/opener,
 *                                   templates/countdown, stickers. A list without a key gets the
 *                                   sum of its items' versions.
 *   mall/<type>/<id>/               one store resource; type is style, sticker or filter (a
 *                                   resource in another type folder is offered only in the
 *                                   featured list, under that type)
 *       info.properties             name (default the id), state (free|pay|login or 0|1|2,
 *                                   default free), sku (the Play item id), version (default 1),
 *                                   description, detail, featured (an order number: the resource
 *                                   is in the featured list when it is set)
 *       pack.zip or pack/           the pack (zip with its config.json); a pack/ folder is served
 *                                   zipped as pack.zip
 *       cover.png|jpg|jpeg|webp     the cover picture
 *       previews/*                  the preview pictures or videos, by file name; the title is the
 *                                   file name without extension
 *   templates/opener/, templates/countdown/, music/, sound/, stickers/, gifs/
 *                                   one item per file (a sub folder X/ is an item X.zip, zipped on
 *                                   request); X.png|jpg|jpeg|webp beside item X.* is its picture
 *                                   (for gifs: the still image) and X.properties its details:
 *                                   name (default X), singer, version (default 1), id (default
 *                                   the position from 1), tags (words the GIF search also matches)
 *   app/<file>                      the app package offered by the update check
 *   app/app.properties              version_code, version_name, url_market,
 *                                   change_log.<country code>=<text>
 *   social/<facebook|instagram|google>/
 *                                   the social albums, see SocialApi
 *
 * Endpoints:
 *   /public/index.php?_url=/vlogit/vlogitVersion            store list versions
 *   /public/index.php?_url=/vlogit/vlogitList&type=<t>      featured | style | sticker | filter
 *   /public/index.php?_url=/vlogit/vlogitResource&type=&id= resource detail
 *   /public/index.php?_url=/vlogit/openerQuery | countdownQuery | stickerQuery
 *   /public/index.php?_url=/vlogit/musicQuery&audio=0|1     music | sound effects
 *   /public/index.php?_url=/vlogit/currentVersion           download category versions
 *   .../vlogit_update.xml                                   the app's current version
 *   /v1/stickers/trending | search?q=&limit=&offset=        GIF search (also /v1/gifs/...)
 *   /files/<path in the folder>                             file downloads (HTTP Range served)
 *   the Facebook, Instagram and Picasa endpoints listed in SocialApi
 */
package com.cydalin.vlogit.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Serves every host from one local server, so the paths of all the services share one namespace
 * and the Host header of a request is never read.
 */
public class StubServer {

    private static final String[] PICTURE_EXTENSIONS = {"png", "jpg", "jpeg", "webp"};
    static final String[] VIDEO_EXTENSIONS = {"mp4", "webm", "3gp", "mov", "mkv"};
    private static final String[] MALL_TYPES = {"style", "sticker", "filter"};
    /**
     * Time stamp of the entries of the packs zipped on request, so the same folder always gives
     * the same bytes (and MD5).
     */
    private static final long ZIP_ENTRY_TIME = 946684800000L;

    private final File root;
    private final Gson gson = new Gson();
    private final SocialApi social;
    private HttpServer server;
    private ExecutorService executor;

    /**
     * @param root the folder the answers are computed from (see the layout above)
     */
    public StubServer(File root) {
        this.root = root;
        this.social = new SocialApi(this, root);
    }

    /**
     * Starts listening on 127.0.0.1.
     *
     * @param port the port, or 0 for a free one
     * @return the port listened on
     */
    public synchronized int start(int port) throws IOException {
        if (server != null) {
            return getPort();
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stub-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    dispatch(exchange);
                } catch (Exception e) {
                    send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        return getPort();
    }

    /**
     * Stops listening; later requests fail to connect.
     */
    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    public synchronized int getPort() {
        return server == null ? -1 : server.getAddress().getPort();
    }

    /**
     * The value for the app's "vlogit.server" property, e.g. http://127.0.0.1:40123
     */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /**
     * The URL the server gives for a file of its folder, e.g. fileUrl("mall/sticker/7/pack.zip").
     */
    public String fileUrl(String relativePath) {
        StringBuilder url = new StringBuilder(getBaseUrl()).append("/files");
        for (String segment : relativePath.split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            try {
                url.append('/').append(URLEncoder.encode(segment, "UTF-8").replace("+", "%20"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return url.toString();
    }

    // ------------------------------------------------------------------------------------------
    // Dispatch

    private void dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        if (social.handle(exchange, path, query)) {
            return;
        }
        if (!"GET".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Allow", "GET");
            exchange.sendResponseHeaders(405, -1);
            return;
        }
        if (path.startsWith("/files/")) {
            serveFile(exchange, path.substring("/files/".length()));
        } else if (path.endsWith("/index.php")) {
            JsonElement answer = answerQuery(query);
            if (answer == null) {
                notFound(exchange);
            } else {
                sendJson(exchange, answer);
            }
        } else if (path.endsWith("/vlogit_update.xml")) {
            send(exchange, 200, "text/xml; charset=utf-8", updateXml().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/v1/stickers/") || path.startsWith("/v1/gifs/")) {
            String kind = path.substring(path.lastIndexOf('/') + 1);
            if (!"trending".equals(kind) && !"search".equals(kind)) {
                notFound(exchange);
                return;
            }
            // No api_key is needed and api_key, rating and lang are ignored, whereas Giphy refuses
            // requests without a valid api_key.
            sendJson(exchange, gifSearch("search".equals(kind) ? query.get("q") : null,
                    parseInt(query.get("offset"), 0), parseInt(query.get("limit"), 25)));
        } else {
            notFound(exchange);
        }
    }

    private JsonElement answerQuery(Map<String, String> query) throws IOException {
        String url = query.get("_url");
        if (url == null) {
            return null;
        }
        switch (url) {
            case "/vlogit/vlogitVersion":
                return mallVersions();
            case "/vlogit/vlogitList": {
                String type = query.get("type");
                if ("featured".equals(type)) {
                    return featuredList();
                }
                return isMallType(type) ? resourceList(type) : null;
            }
            case "/vlogit/vlogitResource": {
                String type = query.get("type");
                String id = query.get("id");
                if (!isMallType(type) || id == null || id.isEmpty() || id.contains("/") || id.contains("\\")
                        || id.startsWith(".")) {
                    return null;
                }
                File dir = new File(new File(mallDir(), type), id);
                return dir.isDirectory() ? resourceDetail(type, dir) : null;
            }
            case "/vlogit/openerQuery":
                return itemList("openerList", "templates/opener", true, false);
            case "/vlogit/countdownQuery":
                return itemList("countdownList", "templates/countdown", true, false);
            case "/vlogit/stickerQuery":
                return itemList("stickerList", "stickers", true, true);
            case "/vlogit/musicQuery":
                return "1".equals(query.get("audio")) ? soundList() : musicList();
            case "/vlogit/currentVersion":
                return categoryVersions();
            default:
                return null;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Resource store

    private File mallDir() {
        return new File(root, "mall");
    }

    private static boolean isMallType(String type) {
        return type != null && Arrays.asList(MALL_TYPES).contains(type);
    }

    private List<File> resourceDirs(String type) {
        return sorted(new File(mallDir(), type).listFiles(File::isDirectory));
    }

    private JsonObject mallVersions() throws IOException {
        Properties versions = readProperties(new File(root, "versions.properties"));
        JsonArray list = new JsonArray();
        int featuredSum = 0;
        for (String type : MALL_TYPES) {
            int sum = 0;
            for (File dir : resourceDirs(type)) {
                Properties info = readProperties(new File(dir, "info.properties"));
                int version = parseInt(info.getProperty("version"), 1);
                sum += version;
                if (info.getProperty("featured") != null) {
                    featuredSum += version;
                }
            }
            list.add(version(type, parseInt(versions.getProperty("mall/" + type), sum)));
        }
        list.add(version("featured", parseInt(versions.getProperty("mall/featured"), featuredSum)));
        JsonObject answer = new JsonObject();
        answer.add("allResourceVersions", list);
        return answer;
    }

    private static JsonObject version(String name, int version) {
        JsonObject item = new JsonObject();
        item.addProperty("name", name);
        item.addProperty("version", version);
        return item;
    }

    private JsonObject resourceList(String type) throws IOException {
        JsonArray list = new JsonArray();
        for (File dir : resourceDirs(type)) {
            list.add(resourceInfo(type, dir));
        }
        JsonObject answer = new JsonObject();
        answer.add("list", list);
        return answer;
    }

    private JsonObject featuredList() throws IOException {
        final Map<File, Integer> order = new HashMap<>();
        final Map<File, String> types = new HashMap<>();
        List<File> featured = new ArrayList<>();
        List<String> featuredTypes = new ArrayList<>(Arrays.asList(MALL_TYPES));
        for (File typeDir : sorted(mallDir().listFiles(File::isDirectory))) {
            if (!isMallType(typeDir.getName())) {
                featuredTypes.add(typeDir.getName());
            }
        }
        for (String type : featuredTypes) {
            for (File dir : resourceDirs(type)) {
                String value = readProperties(new File(dir, "info.properties")).getProperty("featured");
                if (value != null) {
                    order.put(dir, parseInt(value, Integer.MAX_VALUE));
                    types.put(dir, type);
                    featured.add(dir);
                }
            }
        }
        // Stable: resources of the same order keep the type and id order.
        Collections.sort(featured, Comparator.comparingInt(order::get));
        JsonArray list = new JsonArray();
        for (File dir : featured) {
            JsonObject item = new JsonObject();
            item.addProperty("type", types.get(dir));
            item.add("relate", resourceInfo(types.get(dir), dir));
            list.add(item);
        }
        JsonObject answer = new JsonObject();
        answer.add("list", list);
        return answer;
    }

    /**
     * The fields of a list entry (ResourceInfo).
     */
    private JsonObject resourceInfo(String type, File dir) throws IOException {
        Properties info = readProperties(new File(dir, "info.properties"));
        String id = dir.getName();
        String packPath = "mall/" + type + "/" + id + "/pack.zip";
        byte[] pack = content(packPath);

        JsonObject item = new JsonObject();
        item.addProperty("id", id);
        item.addProperty("name", info.getProperty("name", id));
        item.addProperty("picture", pictureUrl(dir, "cover", "mall/" + type + "/" + id + "/"));
        item.addProperty("download_url", fileUrl(packPath));
        item.addProperty("MD5", pack == null ? "" : md5(pack));
        item.addProperty("update_version", parseInt(info.getProperty("version"), 1));
        item.addProperty("item_id", info.getProperty("sku", ""));
        item.addProperty("state", permission(info.getProperty("state")));
        return item;
    }

    private JsonObject resourceDetail(String type, File dir) throws IOException {
        Properties info = readProperties(new File(dir, "info.properties"));
        JsonObject detail = resourceInfo(type, dir);
        detail.remove("id");
        detail.addProperty("descript", info.getProperty("description", ""));
        detail.addProperty("detail_descript", info.getProperty("detail", ""));
        JsonArray previews = new JsonArray();
        String previewPath = "mall/" + type + "/" + dir.getName() + "/previews/";
        for (File file : sorted(new File(dir, "previews").listFiles(File::isFile))) {
            if (file.getName().startsWith(".")) {
                continue;
            }
            JsonObject preview = new JsonObject();
            preview.addProperty("title", baseName(file.getName()));
            preview.addProperty("detail_url", fileUrl(previewPath + file.getName()));
            preview.addProperty("detail_type", hasExtension(file.getName(), VIDEO_EXTENSIONS) ? 1 : 0);
            previews.add(preview);
        }
        detail.add("list", previews);
        return detail;
    }

    /**
     * The permission code of a state: 0 free, 1 pay, 2 login; a number is taken as it is.
     */
    private static int permission(String state) {
        if (state == null) {
            return 0;
        }
        switch (state.trim().toLowerCase(Locale.ROOT)) {
            case "free":
                return 0;
            case "pay":
            case "paid":
                return 1;
            case "login":
                return 2;
            default:
                return parseInt(state, 0);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Templates, music, sound effects, stickers, GIFs

    /**
     * One item of a media folder: its served file (a sub folder X is served as X.zip) and details.
     */
    static class Item {
        final String base;
        final String fileName;
        final Properties info;
        final int position;

        Item(String base, String fileName, Properties info, int position) {
            this.base = base;
            this.fileName = fileName;
            this.info = info;
            this.position = position;
        }

        String name() {
            return info.getProperty("name", base);
        }

        int version() {
            return parseInt(info.getProperty("version"), 1);
        }
    }

    List<Item> items(String folder) throws IOException {
        File dir = new File(root, folder);
        List<Item> items = new ArrayList<>();
        for (File file : sorted(dir.listFiles())) {
            String name = file.getName();
            if (name.startsWith(".")) {
                continue;
            }
            String fileName;
            if (file.isDirectory()) {
                fileName = name + ".zip";
                if (new File(dir, fileName).isFile()) {
                    continue;
                }
            } else if (hasExtension(name, PICTURE_EXTENSIONS) && hasItemBesides(dir, baseName(name), name)
                    || hasExtension(name, "properties")) {
                continue;
            } else {
                fileName = name;
            }
            String base = baseName(fileName);
            items.add(new Item(base, fileName, readProperties(new File(dir, base + ".properties")),
                    items.size() + 1));
        }
        return items;
    }

    /**
     * Whether a file other than the picture itself and the details has this base name, making
     * the picture that item's picture rather than an item.
     */
    private static boolean hasItemBesides(File dir, String base, String picture) {
        File[] files = dir.listFiles();
        if (files == null) {
            return false;
        }
        for (File file : files) {
            String name = file.getName();
            if (name.equals(picture) || hasExtension(name, "properties")) {
                continue;
            }
            if (file.isDirectory() ? name.equals(base) : baseName(name).equals(base)
                    && !hasExtension(name, PICTURE_EXTENSIONS)) {
                return true;
            }
        }
        return false;
    }

    private JsonObject itemList(String key, String folder, boolean withVersion, boolean withId)
            throws IOException {
        JsonArray list = new JsonArray();
        for (Item item : items(folder)) {
            String path = folder + "/" + item.fileName;
            byte[] data = content(path);
            JsonObject entry = new JsonObject();
            if (withId) {
                entry.addProperty("id", parseInt(item.info.getProperty("id"), item.position));
            }
            entry.addProperty("name", item.name());
            entry.addProperty("picture", pictureUrl(new File(root, folder), item.base, folder + "/"));
            entry.addProperty("download_url", fileUrl(path));
            entry.addProperty("MD5", data == null ? "" : md5(data));
            if (withVersion) {
                entry.addProperty("update_version", item.version());
            }
            list.add(entry);
        }
        JsonObject answer = new JsonObject();
        answer.add(key, list);
        return answer;
    }

    private JsonObject musicList() throws IOException {
        JsonArray list = new JsonArray();
        for (Item item : items("music")) {
            JsonObject entry = new JsonObject();
            entry.addProperty("name", item.name());
            entry.addProperty("singer", item.info.getProperty("singer", ""));
            entry.addProperty("picture", pictureUrl(new File(root, "music"), item.base, "music/"));
            entry.addProperty("download_url", fileUrl("music/" + item.fileName));
            list.add(entry);
        }
        JsonObject answer = new JsonObject();
        answer.add("musicList", list);
        return answer;
    }

    private JsonObject soundList() throws IOException {
        JsonArray list = new JsonArray();
        for (Item item : items("sound")) {
            JsonObject entry = new JsonObject();
            entry.addProperty("name", item.name());
            entry.addProperty("download_url", fileUrl("sound/" + item.fileName));
            list.add(entry);
        }
        JsonObject answer = new JsonObject();
        answer.add("musicList", list);
        return answer;
    }

    /**
     * Versions of the download categories the app caches (opener, countdown, sticker).
     */
    private JsonArray categoryVersions() throws IOException {
        Properties versions = readProperties(new File(root, "versions.properties"));
        String[][] categories = {{"opener", "templates/opener"}, {"countdown", "templates/countdown"},
                {"sticker", "stickers"}};
        JsonArray answer = new JsonArray();
        for (int i = 0; i < categories.length; i++) {
            int sum = 0;
            for (Item item : items(categories[i][1])) {
                sum += item.version();
            }
            JsonObject entry = new JsonObject();
            entry.addProperty("id", i + 1);
            entry.addProperty("name", categories[i][0]);
            entry.addProperty("version", parseInt(versions.getProperty(categories[i][1]), sum));
            answer.add(entry);
        }
        return answer;
    }

    /**
     * The GIFs of the gifs folder, all (trending) or those whose name, file name or tags contain
     * the keyword, from offset, at most limit of them.
     */
    private JsonObject gifSearch(String keyword, int offset, int limit) throws IOException {
        List<Item> matches = new ArrayList<>();
        String needle = keyword == null ? null : keyword.trim().toLowerCase(Locale.ROOT);
        for (Item item : items("gifs")) {
            String words = (item.name() + " " + item.base + " " + item.info.getProperty("tags", ""))
                    .toLowerCase(Locale.ROOT);
            // A plain substring test on name, base name and tags, in folder order, not Giphy's
            // ranked search.
            if (needle == null || words.contains(needle)) {
                matches.add(item);
            }
        }
        offset = Math.max(0, offset);
        int end = Math.min(matches.size(), offset + Math.max(0, limit));
        JsonArray data = new JsonArray();
        for (int i = offset; i < end; i++) {
            Item item = matches.get(i);
            String url = fileUrl("gifs/" + item.fileName);
            String still = pictureUrl(new File(root, "gifs"), item.base, "gifs/");
            JsonObject original = new JsonObject();
            original.addProperty("url", url);
            JsonObject stillImage = new JsonObject();
            stillImage.addProperty("url", still.isEmpty() ? url : still);
            JsonObject images = new JsonObject();
            images.add("original", original);
            images.add("fixed_width_still", stillImage);
            JsonObject entry = new JsonObject();
            // The id is the file's base name and the slug the item's name, and images holds only
            // original and fixed_width_still without sizes, while Giphy gives its own ids and many
            // renditions with width and height.
            entry.addProperty("id", item.base);
            entry.addProperty("slug", item.name());
            entry.add("images", images);
            data.add(entry);
        }
        JsonObject pagination = new JsonObject();
        pagination.addProperty("total_count", matches.size());
        pagination.addProperty("count", data.size());
        pagination.addProperty("offset", offset);
        JsonObject meta = new JsonObject();
        meta.addProperty("status", 200);
        meta.addProperty("msg", "OK");
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        answer.add("pagination", pagination);
        answer.add("meta", meta);
        return answer;
    }

    // ------------------------------------------------------------------------------------------
    // App update

    private String updateXml() throws IOException {
        File dir = new File(root, "app");
        Properties info = readProperties(new File(dir, "app.properties"));
        String direct = "";
        for (File file : sorted(dir.listFiles(File::isFile))) {
            String name = file.getName();
            if (!name.startsWith(".") && !hasExtension(name, "properties")) {
                direct = fileUrl("app/" + name);
                break;
            }
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update>\n");
        xml.append("  <version version_code=\"").append(parseInt(info.getProperty("version_code"), 0))
                .append("\" version_name=\"").append(escape(info.getProperty("version_name", "")))
                .append("\" url_market=\"").append(escape(info.getProperty("url_market", "")))
                .append("\" url_direct=\"").append(escape(direct)).append("\"/>\n");
        List<String> keys = new ArrayList<>(info.stringPropertyNames());
        Collections.sort(keys);
        for (String key : keys) {
            if (key.startsWith("change_log.")) {
                xml.append("  <change_log country_code=\"")
                        .append(escape(key.substring("change_log.".length()).toLowerCase(Locale.ROOT)))
                        .append("\"><![CDATA[").append(info.getProperty(key).replace("]]>", "]]]]><![CDATA[>"))
                        .append("]]></change_log>\n");
            }
        }
        return xml.append("</update>\n").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ------------------------------------------------------------------------------------------
    // Files

    /**
     * The file of the folder at this path (which may not exist), or null when the path leads
     * outside the folder.
     */
    private File resolve(String relativePath) throws IOException {
        File file = new File(root, relativePath);
        String rootPath = root.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(rootPath)) {
            return null;
        }
        return file;
    }

    /**
     * The bytes served for a path of the folder, or null when it has none. A path X.zip without
     * that file but with a folder X gives the folder zipped.
     */
    private byte[] content(String relativePath) throws IOException {
        File file = resolve(relativePath);
        if (file == null) {
            return null;
        }
        if (file.isFile()) {
            return Files.readAllBytes(file.toPath());
        }
        if (relativePath.endsWith(".zip")) {
            File dir = new File(file.getParentFile(), baseName(file.getName()));
            if (dir.isDirectory()) {
                return zip(dir);
            }
        }
        return null;
    }

    private static byte[] zip(File dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(bytes);
        addToZip(out, dir, "");
        out.close();
        return bytes.toByteArray();
    }

    private static void addToZip(ZipOutputStream out, File dir, String prefix) throws IOException {
        for (File file : sorted(dir.listFiles())) {
            String name = prefix + file.getName();
            if (file.isDirectory()) {
                ZipEntry entry = new ZipEntry(name + "/");
                entry.setTime(ZIP_ENTRY_TIME);
                out.putNextEntry(entry);
                out.closeEntry();
                addToZip(out, file, name + "/");
            } else {
                ZipEntry entry = new ZipEntry(name);
                entry.setTime(ZIP_ENTRY_TIME);
                out.putNextEntry(entry);
                out.write(Files.readAllBytes(file.toPath()));
                out.closeEntry();
            }
        }
    }

    private void serveFile(HttpExchange exchange, String relativePath) throws IOException {
        byte[] data = content(relativePath);
        if (data == null) {
            notFound(exchange);
            return;
        }
        String type = contentType(relativePath);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] bounds = range.substring("bytes=".length()).split("-", -1);
            long start = bounds[0].isEmpty() ? -1 : parseLong(bounds[0]);
            long end = bounds.length > 1 && !bounds[1].isEmpty() ? parseLong(bounds[1]) : data.length - 1;
            if (start < 0 && end >= 0) {
                // "bytes=-N": the last N bytes
                start = Math.max(0, data.length - end);
                end = data.length - 1;
            }
            end = Math.min(end, data.length - 1);
            if (start < 0 || start >= data.length || end < start) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
            send(exchange, 206, type, Arrays.copyOfRange(data, (int) start, (int) end + 1));
            return;
        }
        send(exchange, 200, type, data);
    }

    static String contentType(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (extension) {
            case "zip":
                return "application/zip";
            case "png":
                return "image/png";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "webp":
                return "image/webp";
            case "gif":
                return "image/gif";
            case "mp4":
                return "video/mp4";
            case "webm":
                return "video/webm";
            case "3gp":
                return "video/3gpp";
            case "mov":
                return "video/quicktime";
            case "mkv":
                return "video/x-matroska";
            case "mp3":
                return "audio/mpeg";
            case "json":
                return "application/json";
            case "apk":
                return "application/vnd.android.package-archive";
            default:
                return "application/octet-stream";
        }
    }

    String pictureUrl(File dir, String base, String pathPrefix) {
        for (String extension : PICTURE_EXTENSIONS) {
            if (new File(dir, base + "." + extension).isFile()) {
                return fileUrl(pathPrefix + base + "." + extension);
            }
        }
        return "";
    }

    // ------------------------------------------------------------------------------------------
    // Helpers

    void sendJson(HttpExchange exchange, JsonElement answer) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    static void notFound(HttpExchange exchange) throws IOException {
        send(exchange, 404, "text/plain", ("Not found: " + exchange.getRequestURI())
                .getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (!query.containsKey(name)) {
                query.put(name, value);
            }
        }
        return query;
    }

    static Properties readProperties(File file) throws IOException {
        Properties properties = new Properties();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file);
                 Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                properties.load(reader);
            }
        }
        return properties;
    }

    /**
     * Files by name, numbers by value (so 2 comes before 10); an empty list for a missing folder.
     */
    static List<File> sorted(File[] files) {
        List<File> list = files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
        Collections.sort(list, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                String x = a.getName();
                String y = b.getName();
                if (x.matches("\\d{1,18}") && y.matches("\\d{1,18}")) {
                    return Long.compare(Long.parseLong(x), Long.parseLong(y));
                }
                return x.compareTo(y);
            }
        });
        return list;
    }

    private static String baseName(String name) {
        int dot = name.lastIndexOf('.');
        return dot <= 0 ? name : name.substring(0, dot);
    }

    static boolean hasExtension(String name, String... extensions) {
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return false;
        }
        String extension = name.substring(dot + 1).toLowerCase(Locale.ROOT);
        for (String candidate : extensions) {
            if (candidate.equals(extension)) {
                return true;
            }
        }
        return false;
    }

    static int parseInt(String value, int fallback) {
        if (value == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static long parseLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

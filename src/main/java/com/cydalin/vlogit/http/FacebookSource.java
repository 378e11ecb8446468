package com.cydalin.vlogit.http;

import android.content.Context;
import android.net.Uri;

import com.cydalin.vlogit.data.MediaClip;
import com.cydalin.vlogit.service.ProgressListener;
import com.cydalin.vlogit.util.PreferenceStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.network.ServerOverride;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Facebook Graph requests made with the token that the web login stored (pref "facebookToken"):
 * the user's profile, albums and album photos, and the video upload of the share screen.
 */
public class FacebookSource {
    private static final String GRAPH_URL = "https://graph.facebook.example";
    private static final String VIDEO_URL = "https://graph-video.facebook.example/me/videos";

    private Context context;
    private volatile Call call;

    public FacebookSource(Context context) {
        this.context = context;
    }

    /**
     * GETs a Graph edge and returns its "data" array, or null when the request or its answer
     * fails.
     */
    private JSONArray getData(String path, String fields) {
        String response = new HttpHelper().get(GRAPH_URL + path, "fields=" + fields + "&access_token="
                + Uri.encode(PreferenceStore.getString("facebookToken", "")));
        try {
            return new JSONObject(response).getJSONArray("data");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the name and picture of the user the token belongs to into the prefs "facebookName" and
     * "facebookProfilePicture". Returns false when the profile cannot be read.
     */
    boolean fetchProfile(String token) {
        String response = new HttpHelper().get(GRAPH_URL + "/me", "fields=name,picture&access_token="
                + Uri.encode(token));
        try {
            JSONObject user = new JSONObject(response);
            JSONObject picture = user.optJSONObject("picture");
            PreferenceStore.setString("facebookName", user.getString("name"));
            PreferenceStore.setString("facebookProfilePicture",
                    picture != null ? picture.getJSONObject("data").optString("url") : "");
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The user's albums as group items (source type 4, no path): the name, the cover picture as
     * media path and the album id as thumbnail path. Null when the list cannot be read.
     */
    List<MediaClip> fetchAlbums() {
        JSONArray data = getData("/me/albums", "id,name,picture");
        if (data == null) {
            return null;
        }
        List<MediaClip> albums = new ArrayList<>();
        try {
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);
                JSONObject picture = item.optJSONObject("picture");
                MediaClip album = new MediaClip();
                album.setSourceType(4);
                album.setSourceName(item.getString("name"));
                album.setThumbnailPath(item.getString("id"));
                album.setMediaPath(picture != null ? picture.getJSONObject("data").optString("url") : null);
                albums.add(album);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return albums;
    }

    /**
     * The photos of an album: each path is the full-size picture to download, the media path its
     * small picture. Null when the list cannot be read.
     */
    List<MediaClip> fetchAlbumPhotos(String albumId) {
        JSONArray data = getData("/" + albumId + "/photos", "source,picture");
        if (data == null) {
            return null;
        }
        List<MediaClip> photos = new ArrayList<>();
        try {
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);
                photos.add(ShareManager.newRemoteMedia(item.getString("source"), item.optString("picture"), false));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return photos;
    }

    /**
     * Posts the video at path to url (the user's videos when url is empty). The listener hears
     * onStart(total bytes) first, then onProgress(bytes sent so far) while sending, and at the end
     * onSuccess() when the upload was accepted or onFailure() when it failed or was cancelled.
     */
    public void uploadVideo(String url, String path, final ProgressListener listener) {
        final File file = new File(path);
        RequestBody fileBody = new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.parse("video/mp4");
            }

            @Override
            public long contentLength() {
                return file.length();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                Source source = Okio.source(file);
                try {
                    long sent = 0;
                    long count;
                    while ((count = source.read(sink.buffer(), 8192)) != -1) {
                        sink.flush();
                        sent += count;
                        listener.onProgress(sent);
                    }
                } finally {
                    source.close();
                }
            }
        };
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("access_token", PreferenceStore.getString("facebookToken", ""))
                .addFormDataPart("source", file.getName(), fileBody)
                .build();
        Request request = new Request.Builder()
                .url(ServerOverride.apply(url == null || url.isEmpty() ? VIDEO_URL : url))
                .post(body)
                .build();

        listener.onStart(file.length());
        boolean uploaded = false;
        try {
            call = new OkHttpClient().newCall(request);
            Response response = call.execute();
            uploaded = response.isSuccessful();
            response.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (uploaded) {
            listener.onSuccess();
        } else {
            listener.onFailure();
        }
    }

    public void cancelPendingRequests() {
        Call pending = call;
        if (pending != null) {
            pending.cancel();
        }
    }
}

package com.cydalin.vlogit.http;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.webkit.CookieManager;

import com.cydalin.vlogit.R;
import com.cydalin.vlogit.data.MediaClip;
import com.cydalin.vlogit.util.AppUtils;
import com.cydalin.vlogit.util.PreferenceStore;
import com.cydalin.vlogit.util.StorageUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.network.ServerOverride;

/**
 * Share and account helper for one platform at a time: 1945 Facebook, 1946 Instagram, 1947 Google,
 * 1948 Twitter. Facebook and Instagram sign in through WebLoginActivity: it opens
 * getAuthorizeUrl, and the parameters of the redirect to getRedirectUri go to handleResult, which
 * keeps the account in the prefs "<platform>Token", "<platform>TokenExpires" (ms),
 * "<platform>Name" and "<platform>ProfilePicture".
 */
public class ShareManager {
    public static final int FACEBOOK = 1945;
    public static final int INSTAGRAM = 1946;
    public static final int GOOGLE = 1947;
    public static final int TWITTER = 1948;

    private static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
    private static final String INSTAGRAM_CLIENT_ID = "YOUR_INSTAGRAM_CLIENT_ID";
    private static final String FACEBOOK_AUTHORIZE_URL = "https://www.facebook.example/dialog/oauth";
    private static final String INSTAGRAM_AUTHORIZE_URL = "https://api.instagram.example/oauth/authorize/";
    private static final String INSTAGRAM_API_URL = "https://api.instagram.example/v1";
    private static final String REDIRECT_URI = "https://vlogit.example/login_success";

    private Context context;
    private int shareType = FACEBOOK;

    public ShareManager(Context context) {
        this.context = context;
    }

    public void selectPlatform(int shareType) {
        this.shareType = shareType;
    }

    public int getShareType() {
        return shareType;
    }

    private String getPlatformName() {
        switch (shareType) {
            case INSTAGRAM:
                return "instagram";
            case GOOGLE:
                return "google";
            case TWITTER:
                return "twitter";
            default:
                return "facebook";
        }
    }

    private String getAppPackage() {
        switch (shareType) {
            case INSTAGRAM:
                return "com.instagram.android";
            case GOOGLE:
                return "com.google.android.apps.photos";
            case TWITTER:
                return "com.twitter.android";
            default:
                return "com.facebook.katana";
        }
    }

    public boolean isAppInstalled() {
        return AppUtils.isPackageInstalled(context, getAppPackage());
    }

    /**
     * Hands the file to the platform's own app.
     */
    public void share(String path) {
        AppUtils.shareFile(context, getAppPackage(), path, StorageUtils.isImageFile(path) ? "image/*" : "video/*");
    }

    /**
     * Offers the file to any app that takes the type.
     */
    public void shareFile(Activity activity, String path, String mimeType) {
        File file = new File(path);
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(activity, "com.cydalin.vlogit.fileprovider", file) : Uri.fromFile(file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.more)));
    }

    public String getAuthorizeUrl() {
        if (shareType == INSTAGRAM) {
            return ServerOverride.apply(INSTAGRAM_AUTHORIZE_URL) + "?client_id=" + INSTAGRAM_CLIENT_ID
                    + "&redirect_uri=" + Uri.encode(REDIRECT_URI) + "&response_type=token&scope=basic";
        }
        return ServerOverride.apply(FACEBOOK_AUTHORIZE_URL) + "?client_id=" + FACEBOOK_APP_ID
                + "&redirect_uri=" + Uri.encode(REDIRECT_URI) + "&response_type=token&scope=user_photos,publish_video";
    }

    public String getRedirectUri() {
        return REDIRECT_URI;
    }

    /**
     * Takes the parameters of the login redirect ("access_token", "expires_in" in seconds), keeps
     * the token and its expiry, and reads the account's name and picture. Returns false when the
     * redirect carries no token or the account cannot be read. Runs off the main thread.
     */
    public boolean handleResult(Bundle bundle) {
        String token = bundle.getString("access_token");
        if (token == null || token.isEmpty()) {
            return false;
        }
        String platform = getPlatformName();
        PreferenceStore.setString(platform + "Token", token);
        PreferenceStore.setLong(platform + "TokenExpires",
                System.currentTimeMillis() + Long.parseLong(bundle.getString("expires_in", "0")) * 1000L);
        if (shareType == INSTAGRAM) {
            return fetchInstagramProfile(token);
        }
        return new FacebookSource(context).fetchProfile(token);
    }

    /**
     * The Facebook albums of the signed-in account; null when they cannot be read.
     */
    public List<MediaClip> fetchSourceMedia() {
        return new FacebookSource(context).fetchAlbums();
    }

    /**
     * The photos of an album from fetchSourceMedia; null when they cannot be read.
     */
    public List<MediaClip> fetchSourceMediaFor(MediaClip album) {
        return new FacebookSource(context).fetchAlbumPhotos(album.getThumbnailPath());
    }

    private boolean fetchInstagramProfile(String token) {
        String response = new HttpHelper().get(INSTAGRAM_API_URL + "/users/self/", "access_token=" + Uri.encode(token));
        try {
            JSONObject user = new JSONObject(response).getJSONObject("data");
            PreferenceStore.setString("instagramName", user.getString("username"));
            PreferenceStore.setString("instagramProfilePicture", user.optString("profile_picture"));
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The recent photos and videos of the signed-in Instagram account; null when they cannot be
     * read.
     */
    public List<MediaClip> fetchInstagramMedia() {
        String response = new HttpHelper().get(INSTAGRAM_API_URL + "/users/self/media/recent/",
                "access_token=" + Uri.encode(PreferenceStore.getString("instagramToken", "")));
        List<MediaClip> media = new ArrayList<>();
        try {
            JSONArray data = new JSONObject(response).getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);
                String picture = item.getJSONObject("images").getJSONObject("standard_resolution").getString("url");
                boolean video = "video".equals(item.optString("type"));
                String url = video ? item.getJSONObject("videos").getJSONObject("standard_resolution").getString("url")
                        : picture;
                media.add(newRemoteMedia(url, picture, video));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return media;
    }

    /**
     * Forgets the account of the selected platform, including the web login's session cookies.
     */
    public void logout() {
        String platform = getPlatformName();
        PreferenceStore.setString(platform + "Token", "");
        PreferenceStore.setLong(platform + "TokenExpires", 0);
        PreferenceStore.setString(platform + "Name", "");
        PreferenceStore.setString(platform + "ProfilePicture", "");
        CookieManager.getInstance().removeAllCookies(null);
    }

    public void release() {
        context = null;
    }

    /**
     * A remote item of a social album: its path is the URL to download, the media path the picture
     * shown until then.
     */
    static MediaClip newRemoteMedia(String url, String picture, boolean video) {
        MediaClip clip = new MediaClip();
        clip.setPath(url);
        clip.setMediaPath(picture);
        clip.setSourceType(video ? 0 : 1);
        return clip;
    }
}

package com.cydalin.vlogit.http;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.cydalin.vlogit.data.MediaClip;
import com.cydalin.vlogit.util.PreferenceStore;
import com.cydalin.vlogit.view.dialog.AccountDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Google web albums of a Google account on the device. The account is picked from the
 * AccountManager (pref "googleUserName" is its name, "googleName" the name shown), and the token
 * for the albums comes from the AccountManager too.
 */
public class GoogleSource {
    private static final String ACCOUNT_TYPE = "com.google";
    private static final String SCOPE = "oauth2:https://picasaweb.google.com/data/";
    private static final String FEED_URL = "https://picasaweb.google.example/data/feed/api/user/";

    private Activity activity;
    private String authToken;

    public GoogleSource(Activity activity) {
        this.activity = activity;
    }

    /**
     * Lists the device's Google accounts to choose from; the chosen one is kept and the callback
     * told. Without any account the system screen for adding one opens instead.
     */
    public void pickAccount(Activity activity, final AccountPickerCallback callback) {
        Account[] accounts = AccountManager.get(activity).getAccountsByType(ACCOUNT_TYPE);
        if (accounts.length == 0) {
            Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
            intent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[]{ACCOUNT_TYPE});
            activity.startActivity(intent);
            return;
        }
        List<String> names = new ArrayList<>();
        for (Account account : accounts) {
            names.add(account.name);
        }
        final AccountDialog dialog = new AccountDialog(activity);
        dialog.setSelectListener(new AccountDialog.AccountSelectListener() {
            @Override
            public void onAccountSelected(String account) {
                dialog.dismiss();
                PreferenceStore.setString("googleUserName", account);
                PreferenceStore.setString("googleName", account);
                callback.onAccountPicked();
            }
        });
        dialog.showAccounts(names);
        dialog.show();
    }

    /**
     * Gets a token for the chosen account, dropping the one this source used before. Blocks, so
     * it runs off the main thread. Returns false when no token can be had.
     */
    public boolean refreshAuthToken() {
        AccountManager manager = AccountManager.get(activity);
        if (authToken != null) {
            manager.invalidateAuthToken(ACCOUNT_TYPE, authToken);
        }
        try {
            authToken = manager.blockingGetAuthToken(
                    new Account(PreferenceStore.getString("googleUserName", ""), ACCOUNT_TYPE), SCOPE, true);
        } catch (Exception e) {
            e.printStackTrace();
            authToken = null;
        }
        return authToken != null;
    }

    /**
     * GETs a feed and returns it, or null when the request or its answer fails.
     */
    private JSONObject getFeed(String url) {
        String response = new HttpHelper().get(url, "alt=json&access_token=" + Uri.encode(authToken));
        try {
            return new JSONObject(response).getJSONObject("feed");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String text(JSONObject object, String name) {
        JSONObject value = object.optJSONObject(name);
        return value != null ? value.optString("$t") : "";
    }

    private static String thumbnail(JSONObject entry) {
        JSONObject group = entry.optJSONObject("media$group");
        JSONArray thumbnails = group != null ? group.optJSONArray("media$thumbnail") : null;
        return thumbnails != null && thumbnails.length() > 0 ? thumbnails.optJSONObject(0).optString("url") : null;
    }

    /**
     * The user's albums as group items (source type 4, no path): title, cover and the album id as
     * thumbnail path. The feed's picture of the user becomes "googleProfilePicture". Null when the
     * list cannot be read.
     */
    public List<MediaClip> fetchAlbums(String user) {
        JSONObject feed = getFeed(FEED_URL + Uri.encode(user));
        if (feed == null) {
            return null;
        }
        PreferenceStore.setString("googleProfilePicture", text(feed, "gphoto$thumbnail"));
        List<MediaClip> albums = new ArrayList<>();
        JSONArray entries = feed.optJSONArray("entry");
        for (int i = 0; entries != null && i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            MediaClip album = new MediaClip();
            album.setSourceType(4);
            album.setSourceName(text(entry, "title"));
            album.setThumbnailPath(text(entry, "gphoto$id"));
            album.setMediaPath(thumbnail(entry));
            albums.add(album);
        }
        return albums;
    }

    /**
     * The photos and videos of an album: the content's src is downloaded, its type tells a video
     * from a photo. Null when the list cannot be read.
     */
    public List<MediaClip> fetchAlbumPhotos(String albumId) {
        JSONObject feed = getFeed(FEED_URL + "default/albumid/" + Uri.encode(albumId));
        if (feed == null) {
            return null;
        }
        List<MediaClip> media = new ArrayList<>();
        JSONArray entries = feed.optJSONArray("entry");
        for (int i = 0; entries != null && i < entries.length(); i++) {
            JSONObject content = entries.optJSONObject(i).optJSONObject("content");
            if (content != null) {
                String url = content.optString("src");
                String picture = thumbnail(entries.optJSONObject(i));
                media.add(ShareManager.newRemoteMedia(url, picture != null ? picture : url,
                        content.optString("type").startsWith("video/")));
            }
        }
        return media;
    }

    public interface AccountPickerCallback {
        void onAccountPicked();
    }
}

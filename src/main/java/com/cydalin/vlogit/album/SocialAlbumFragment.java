/*
 * Lists the media of three linked accounts, chosen by sourceIndex 0, 1 and 2, in a four-column
 * grid, and lets the user log in, log out, open albums and download remote items. startLoading
 * leads to loadData, which at level 0 calls selectSource to fetch or reuse the account's cached
 * list, and at level 1 calls loadSourceItems to fill the clicked album. Both leave their result in
 * items, and handleMessage hands items to the adapter on EVENT_FETCH_COMPLETE. Position 0 of a
 * list is handled as a control cell: login or logout in an account list, and a return to the
 * account list inside an album. Clicking a remote item starts a download, and its progress
 * messages update that cell.
 */
package com.cydalin.vlogit.album;

import android.content.Intent;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;

import com.cydalin.vlogit.R;
import com.cydalin.vlogit.activity.AlbumActivity;
import com.cydalin.vlogit.activity.WebLoginActivity;
import com.cydalin.vlogit.adapter.AlbumMediaAdapter;
import com.cydalin.vlogit.data.BaseClip;
import com.cydalin.vlogit.data.MediaClip;
import com.cydalin.vlogit.http.GoogleSource;
import com.cydalin.vlogit.http.ShareManager;
import com.cydalin.vlogit.media.MediaUtils;
import com.cydalin.vlogit.ui.GridSpacingDecoration;
import com.cydalin.vlogit.util.DeviceUtils;
import com.cydalin.vlogit.util.NetworkUtils;
import com.cydalin.vlogit.util.PreferenceStore;
import com.cydalin.vlogit.util.StorageUtils;
import com.cydalin.vlogit.view.FloatingToast;
import com.cydalin.vlogit.view.dialog.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that lists the media of the facebook, google and instagram accounts.
 */
public class SocialAlbumFragment extends DownloadFragment implements GoogleSource.AccountPickerCallback {
    private AlbumMediaAdapter adapter;
    private ShareManager accountManager;
    private GridLayoutManager gridLayoutManager;
    private GoogleSource loginHelper;
    /**
     * items is the list on screen. It is the same object as one of the three per-source lists or
     * as the clicked album's children, so inserts made through it change those caches too.
     */
    private List<MediaClip> items, facebookItems, googleItems, instagramItems;
    /**
     * Set on every click; loadSourceItems reads it to know which album to fill.
     */
    private MediaClip selectedItem;
    private AlbumActivity activity;
    private boolean itemClicking = false;
    /**
     * The values 0, 1 and 2 map to the names in getSourceName, and those names also choose the
     * cache folder for downloads.
     */
    private int sourceIndex = 0;
    // The level shown: 0 the account's list, 1 an album. Not the page type that getIndex gives.
    private int level = 0;
    private boolean loading = false;
    private String loginLabel;

    private String getSourceName() {
        // Any index other than 0 or 1 yields "instagram".
        return sourceIndex == 0 ? "facebook" : (sourceIndex == 1 ? "google" : "instagram");
    }

    private boolean loadSourceItems() {
        // Album children are cached on the album clip, so reopening an album skips the fetch.
        List<MediaClip> selectedItems = selectedItem.getChildren();
        if (selectedItems == null || selectedItems.size() == 0) {
            // Only sources 0 and 1 fetch here. For source 2, null children leave selectedItems
            // null and the method returns false.
            if (sourceIndex == 0) {
                accountManager.selectPlatform(ShareManager.FACEBOOK);
                selectedItems = accountManager.fetchSourceMediaFor(selectedItem);
            } else if (sourceIndex == 1) {
                selectedItems = loginHelper.fetchAlbumPhotos(selectedItem.getThumbnailPath());
            }
            if (selectedItems != null) {
                // A cell with an empty path and source type 4 is put first. In an album,
                // onItemClick treats position 0 as the way back to the account list, and
                // onItemLongClick skips it.
                MediaClip dummyItem = new MediaClip();
                dummyItem.setPath("");
                dummyItem.setSourceType(4);
                selectedItems.add(0, dummyItem);
            }
        } else {
            // An empty path at index 0 marks the back cell as already added, so reopening a cached
            // album adds no second one.
            if (!"".equals(selectedItems.get(0).getPath())) {
                MediaClip dummyItem = new MediaClip();
                dummyItem.setPath("");
                dummyItem.setSourceType(4);
                selectedItems.add(0, dummyItem);
            }
        }
        if (selectedItems != null) {
            String mediaPath = null;
            for (MediaClip item : selectedItems) {
                try {
                    // Each remote path is mapped to its download cache file. When that file
                    // exists, the clip is switched to it and given an import range: the media
                    // duration times 1000 for source type 0, and the photo_duration preference
                    // otherwise. Exceptions are caught per item, so the rest are still mapped.
                    String saveName = StorageUtils.getFileExtension(item.getPath());
                    mediaPath = StorageUtils.buildWebFilePath(getSourceName(), item.getPath(), saveName);
                    if (new File(mediaPath).exists()) {
                        item.setPath(mediaPath);
                        item.setImportRange(0, item.getSourceType() == 0 ? MediaUtils.getDuration(mediaPath) * 1000L
                                : PreferenceStore.getInt("photo_duration", 5000000));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            items = selectedItems;
            // Stores the list, back cell included, as the album's children for the next open.
            selectedItem.setChildren(items);
            return true;
        }
        return false;
    }

    @Override
    protected void setupViews() {
        facebookItems = new ArrayList<MediaClip>();
        googleItems = new ArrayList<MediaClip>();
        instagramItems = new ArrayList<MediaClip>();
        // The host must be an AlbumActivity, or this cast throws ClassCastException.
        activity = (AlbumActivity) getActivity();
        gridLayoutManager = new GridLayoutManager(getApplicationContext(), 4);
        recyclerView.addItemDecoration(new GridSpacingDecoration(4,
                DeviceUtils.dpToPx(getApplicationContext(), 2), true));
        recyclerView.setLayoutManager(gridLayoutManager);
        // The adapter starts on the empty facebook list; handleMessage swaps in items once they
        // are loaded.
        adapter = new AlbumMediaAdapter(this, facebookItems);
        recyclerView.setAdapter(adapter);
        if (hasBottomPadding) {
            recyclerView.setPadding(0, 0, 0, DeviceUtils.dpToPx(getApplicationContext(), 110));
        } else {
            recyclerView.setPadding(0, 0, 0, DeviceUtils.dpToPx(getApplicationContext(), 60));
        }
        adapter.setListener(this);
        setLoading(true);
        accountManager = new ShareManager(activity);
        loginHelper = new GoogleSource(activity);
        loginLabel = getResources().getString(R.string.setting_login_name);
        // Highlights the activity tab that matches the starting source.
        activity.setTabSelected(sourceIndex);
    }

    @Override
    protected boolean loadData() {
        // level 0 loads the account's top-level list, level 1 the album picked in onItemClick;
        // loading stays true until message 256 or 257 is handled.
        loading = true;
        switch (level) {
        case 0:
            return selectSource(-1);

        case 1:
            return loadSourceItems();
        }
        // Any other level reports failure.
        return false;
    }

    @Override
    public void reload() {
        switch (sourceIndex) {
        case 0:
            items = facebookItems;
            break;

        case 1:
            items = googleItems;
            break;

        case 2:
            items = instagramItems;
            break;
        }
        level = 0;
        // When handler is null, only the fields change.
        if (handler != null) {
            handler.sendEmptyMessage(EVENT_FETCH_COMPLETE);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
        case EVENT_FETCH_COMPLETE:
            setLoading(false);
            adapter.setItems(items);
            loading = false;
            break;

        case EVENT_FETCH_FAILED:
            setLoading(false);
            loading = false;
            // A failed album load sets level back to 0.
            if (level != 1) {
                break;
            }
            level = 0;
            break;
        // 258 only shows the loading view; selectSource posts it before a network fetch.
        case 258:
            setLoading(true);
            break;
        case 259:
            // arg1 is read as the item position and arg2 as the progress. The bounds check skips
            // messages for a position the current list no longer has.
            if (items.size() > msg.arg1) {
                // At 100 or more, the item's path is switched to the downloaded file if that file
                // exists. At -1 a network error toast is shown, and any other value only redraws
                // the cell.
                if (msg.arg2 >= 100) {
                    BaseClip item = items.get(msg.arg1);
                    String mediaPath = null;
                    try {
                        String saveName = StorageUtils.getFileExtension(item.getPath());
                        mediaPath = StorageUtils.buildWebFilePath(getSourceName(), item.getPath(), saveName);
                        if (new File(mediaPath).exists()) {
                            item.setPath(mediaPath);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (msg.arg2 == -1) {
                    // download failed
                    if (!activity.isFinishing()) {
                        FloatingToast.makeTextFromResource(activity, R.string.common_net_error,
                                2000).show();
                    }
                }
                adapter.notifyItemChanged(msg.arg1);
            }
            break;
        default:
            break;
        }
        // Cleared on every message. This is the only reset after onItemClick returns early for a
        // position-0 item without a source name.
        itemClicking = false;
        return true;
    }

    public int getSourceIndex() {
        return sourceIndex;
    }

    public boolean isLoading() {
        // True from the start of loadData until a complete or failed message is handled.
        return loading;
    }

    @Override
    protected void onDestroyViewLazy() {
        if (adapter != null) {
            adapter.clear();
            adapter = null;
        }
        accountManager = null;
        activity = null;
        items = null;
        gridLayoutManager = null;
        // clearItems also empties and detaches album children before each list is dropped.
        if (facebookItems != null) {
            clearItems(facebookItems);
        }
        if (googleItems != null) {
            clearItems(googleItems);
        }
        if (instagramItems != null) {
            clearItems(instagramItems);
        }
        facebookItems = null;
        googleItems = null;
        instagramItems = null;
        super.onDestroyViewLazy();
    }

    @Override
    public void onItemClick(View view, int position) {
        if (itemClicking) {
            return;
        }
        itemClicking = true;
        selectedItem = items.get(position);
        // Position 0 is the control cell: at level 0 the account entry built by bindSourceItems,
        // at level 1 the back cell from loadSourceItems.
        if (position == 0) {
            if (level == 0) {
                if (selectedItem == null || selectedItem.getSourceName() == null) {
                    return;
                }
                // The login label is set as the source name only on the login entry of an empty
                // list. A logged-in entry carries the user name and leads to the logout dialog
                // instead.
                if (selectedItem.getSourceName().equals(getResources().getString(R.string.setting_login_name))) {
                    String caption = items.get(0).getCaption();
                    if (caption.equals("facebook")) {
                        startWebLogin(activity, ShareManager.FACEBOOK);
                    } else if (caption.equals("instagram")) {
                        startWebLogin(activity, ShareManager.INSTAGRAM);
                    } else if (caption.equals("google")) {
                        loginHelper.pickAccount(activity, this);
                    }
                } else {
                    confirmLogout(selectedItem);
                }
            } else {
                reload();
            }
        } else {
            String path = selectedItem.getPath();
            // A nonzero rotation or a null path opens the item as an album: level 1 makes loadData
            // call loadSourceItems.
            if (selectedItem.getRotation() != 0 || path == null) {
                setLoading(true);
                level = 1;
                startLoading();
            } else if (path.startsWith("http")) {
                // A remote item is selected at once when its cache file exists. Otherwise a
                // download starts, unless one for the same URL is already registered, and progress
                // 0 is sent so the cell shows it.
                String savePath = null;
                try {
                    String saveName = StorageUtils.getFileExtension(path);
                    savePath = StorageUtils.buildWebFilePath(getSourceName(), path, saveName);
                    if (new File(savePath).exists()) {
                        selectedItem.setPath(savePath);
                        if (listener != null) {
                            listener.onItemSelected(selectedItem);
                        }
                    } else if (downloadThreads.size() == 0 || downloadThreads.get(path) == null) {
                        if (NetworkUtils.isNetworkAvailable(activity)) {
                            DownloadThread downloadThread = new DownloadThread(view, position, selectedItem, savePath);
                            downloadThread.start();
                            synchronized (lock) {
                                // The thread is registered under lock, keyed by the remote URL,
                                // after it has been started.
                                downloadThreads.put(path, downloadThread);
                            }
                            sendProgress(view, position, 0);
                        } else if (activity != null && !activity.isFinishing()) {
                            FloatingToast.makeTextFromResource(activity, R.string.common_net_error,
                                    2000).show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (listener != null) {
                    listener.onItemSelected(selectedItem);
                }
            }
        }
        itemClicking = false;
    }

    private void bindSourceItems(List<MediaClip> sourceItems, String caption, String sourceName, String picturePath) {
        String mediaPath;
        // Maps cached downloads the same way as loadSourceItems, but uses caption as the folder
        // name.
        if (sourceItems != null && sourceItems.size() != 0) {
            for (MediaClip item : sourceItems) {
                try {
                    String saveName = StorageUtils.getFileExtension(item.getPath());
                    mediaPath = StorageUtils.buildWebFilePath(caption, item.getPath(), saveName);
                    if (mediaPath != null && new File(mediaPath).exists()) {
                        item.setPath(mediaPath);
                        item.setImportRange(0, item.getSourceType() == 0 ? MediaUtils
                                .getDuration(mediaPath) * 1000L : PreferenceStore.getInt("photo_duration",
                                5000000));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // An account entry is inserted only while the first clip has an empty caption. The
            // entry's own caption is the platform name, so rebinding the same list adds no second
            // entry.
            if ("".equals(sourceItems.get(0).getCaption())) {
                MediaClip loginItem = new MediaClip();
                loginItem.setCaption(caption);
                loginItem.setSourceName(sourceName);
                loginItem.setSourceType(4);
                // The profile picture path becomes the entry's media path, and the user name its
                // source name.
                loginItem.setMediaPath(picturePath);
                sourceItems.add(0, loginItem);
            }
        } else {
            // With no media, a new list holding only a login entry is built. It is assigned only
            // to items, so the per-source field stays empty and the next selectSource tries the
            // fetch again.
            sourceItems = new ArrayList<MediaClip>();
            MediaClip loginItem = new MediaClip();
            loginItem.setCaption(caption);
            loginItem.setSourceType(4);
            loginItem.setSourceName(loginLabel);
            sourceItems.add(loginItem);
        }
        items = sourceItems;
    }

    public boolean selectSource(int position) {
        String userName;
        long tokenExpires;
        // Choosing the source already shown returns at once without rebinding. -1 never matches,
        // since sourceIndex is only set from other values, so loadData always rebinds.
        if (position == sourceIndex) {
            return true;
        }
        if (position != -1) {
            // The index is stored before the switch, so an out-of-range position stays in
            // sourceIndex after the exception below.
            sourceIndex = position;
        }

        switch (sourceIndex) {
        case 0:
            // A fetch happens only when the cache is empty, a name is stored and the stored expiry
            // is later than System.currentTimeMillis().
            if (facebookItems == null || facebookItems.size() == 0) {
                accountManager.selectPlatform(ShareManager.FACEBOOK);
                userName = PreferenceStore.getString("facebookName", "");
                tokenExpires = PreferenceStore.getLong("facebookTokenExpires", 0);
                if (!"".equals(userName) && tokenExpires > System.currentTimeMillis() && accountManager != null) {
                    synchronized (this) {
                        if (handler != null) {
                            // Posts 258 first so that the loading view shows during the fetch.
                            handler.sendEmptyMessage(258);
                        }
                    }
                    facebookItems = accountManager.fetchSourceMedia();
                }
            }
            bindSourceItems(facebookItems, "facebook", PreferenceStore.getString("facebookName", ""),
                    PreferenceStore.getString("facebookProfilePicture", ""));
            break;

        case 1:
            if (googleItems == null || googleItems.size() == 0) {
                userName = PreferenceStore.getString("googleUserName", "");
                if (!"".equals(userName)) {
                    synchronized (this) {
                        if (handler != null) {
                            handler.sendEmptyMessage(258);
                        }
                    }
                    // The album list is fetched only after refreshAuthToken succeeds. An empty
                    // result clears the stored user name, so later calls skip the fetch and show
                    // the login entry.
                    if (loginHelper.refreshAuthToken()) {
                        googleItems = loginHelper.fetchAlbums(userName);
                    }
                    if (googleItems == null || googleItems.size() == 0) {
                        PreferenceStore.setString("googleUserName", "");
                    }
                }
            }
            bindSourceItems(googleItems, "google", PreferenceStore.getString("googleName", ""),
                    PreferenceStore.getString("googleProfilePicture", ""));
            break;

        case 2:
            if (instagramItems == null || instagramItems.size() == 0) {
                // The instagram cache is replaced by an empty list before any fetch. It stays
                // empty when accountManager is null or the login has expired.
                instagramItems = new ArrayList<MediaClip>();
                if (accountManager != null) {
                    accountManager.selectPlatform(ShareManager.INSTAGRAM);
                    userName = PreferenceStore.getString("instagramName", "");
                    tokenExpires = PreferenceStore.getLong("instagramTokenExpires", 0);
                    if (!"".equals(userName) && tokenExpires > System.currentTimeMillis()) {
                        synchronized (this) {
                            if (handler != null) {
                                handler.sendEmptyMessage(258);
                            }
                        }
                        instagramItems = accountManager.fetchInstagramMedia();
                    }
                }
            }
            bindSourceItems(instagramItems, "instagram", PreferenceStore.getString("instagramName", ""),
                    PreferenceStore.getString("instagramProfilePicture", ""));
            break;

        default:
            throw new java.lang.RuntimeException("position is illegal");
        }
        // Returns true whenever it does not throw, so level-0 loads never report failure through
        // loadData.
        return true;
    }

    /**
     * Like selectSource but run through startLoading and loadData at level 0; -1 keeps the current
     * source.
     */
    public void reloadSource(int position) {
        if (position != -1) {
            sourceIndex = position;
        }
        level = 0;
        startLoading();
    }

    private void clearItems(List<MediaClip> list) {
        // Empties and detaches each clip's album children before clearing the list itself.
        for (MediaClip item : list) {
            if (item.getChildren() != null) {
                item.getChildren().clear();
                item.setChildren(null);
            }
        }
        list.clear();
    }

    private void confirmLogout(final MediaClip clip) {
        final AlertDialog dialog = new AlertDialog(getActivity());
        dialog.setMessageRes(R.string.setting_is_logout);
        dialog.setListener(new AlertDialog.AlertListener() {
            @Override
            public void onChoice(int which) {
                // Choice 1 logs out; any other choice only closes the dialog.
                if (which == 1) {
                    dialog.dismiss();
                    if (clip != null) {
                        // logout
                        ShareManager shareManager = new ShareManager(getApplicationContext());
                        // The facebook branch and the fallback instagram branch call logout on
                        // ShareManager, while google only drops its list and stored user name.
                        // Clearing the stored name makes selectSource skip the fetch, so the
                        // rebuilt list holds only the login entry.
                        if (clip.getCaption().equals("facebook")) {
                            shareManager.selectPlatform(ShareManager.FACEBOOK);
                            shareManager.logout();
                            if (facebookItems != null) {
                                facebookItems.clear();
                            }
                            PreferenceStore.setString("facebookName", "");
                        } else if (clip.getCaption().equals("google")) {
                            if (googleItems != null) {
                                googleItems.clear();
                            }
                            PreferenceStore.setString("googleUserName", "");
                        } else {
                            shareManager.selectPlatform(ShareManager.INSTAGRAM);
                            shareManager.logout();
                            if (instagramItems != null) {
                                instagramItems.clear();
                            }
                            PreferenceStore.setString("instagramName", "");
                        }
                        // Rebuilds the current source, which is the one the clicked entry came
                        // from.
                        reloadSource(-1);
                    }
                } else {
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    private void startWebLogin(AlbumActivity albumActivity, int platform) {
        if (NetworkUtils.isNetworkAvailable(albumActivity)) {
            Intent intent = new Intent(albumActivity, WebLoginActivity.class);
            intent.putExtra("shareId", platform);
            // The login result goes to the activity's onActivityResult, not to this fragment.
            albumActivity.startActivityForResult(intent, 201);
        } else {
            FloatingToast.makeTextFromResource(albumActivity, R.string.common_net_error,
                    2000).show();
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {
        MediaClip clip = items.get(position);
        // Source type 4 marks the login, account and back cells, which have nothing to preview.
        if (clip.getSourceType() == 4) {
            return;
        }
        if (position > 0 && listener != null) {
            // Only local files are previewed; remote items that are not yet downloaded are
            // ignored.
            if (clip.getPath() != null && !clip.getPath().startsWith("http")) {
                listener.onItemPreview(items.get(position));
            }
        }

    }

    @Override
    public void onAccountPicked() {
        // Called once an account is picked through pickAccount; rebuilds the current source's
        // list.
        reloadSource(-1);
    }
}

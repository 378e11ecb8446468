/*
 * Shows a four-column grid of title templates for one of three tabs (opener, countdown or other)
 * and lets the user pick, preview or download them. loadData fills and caches one list per tab:
 * local MP4 templates from resource directories, plus, for opener and countdown, entries taken
 * from a database cache or from a JSON list fetched over HTTP. displayItems points at the current
 * tab's list and is handed to the adapter when the fetch completes. Clicking a remote entry either
 * reuses a file already on disk or starts a DownloadThread, and messages with what 259 mark the
 * clip finished once their progress reaches 100.
 */
package com.cydalin.vlogit.album;

import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;

import com.cydalin.vlogit.R;
import com.cydalin.vlogit.activity.AlbumActivity;
import com.cydalin.vlogit.adapter.AlbumMediaAdapter;
import com.cydalin.vlogit.data.MediaClip;
import com.cydalin.vlogit.database.DatabaseManager;
import com.cydalin.vlogit.http.HttpHelper;
import com.cydalin.vlogit.media.MediaUtils;
import com.cydalin.vlogit.ui.GridSpacingDecoration;
import com.cydalin.vlogit.util.DeviceUtils;
import com.cydalin.vlogit.util.NetworkUtils;
import com.cydalin.vlogit.util.StorageUtils;
import com.cydalin.vlogit.view.FloatingToast;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment listing opener, countdown and other title templates.
 */
public class TemplateFragment extends DownloadFragment {

    // 0 for Opener, 1 for Countdown, 2 for other.
    private int tabType = 0;
    private AlbumMediaAdapter adapter;

    private List<MediaClip> openerItems;
    private List<MediaClip> countdownItems;
    private List<MediaClip> otherItems;
    private List<MediaClip> displayItems;

    private AlbumActivity albumActivity;
    /**
     * Every template list request goes to this URL, with the route and query passed in the param
     * string.
     */
    private String serverUrl = "https://templates.example/public/index.php";
    /**
     * Holds clips whose download was started here; a clip is removed once its progress message
     * reaches 100, which keeps a finished download from updating an item of another tab's list.
     */
    private final List<MediaClip> downloadingClips = new ArrayList<>();

    public TemplateFragment() {
        // Do nothing
    }

    private void startDownload(View itemView, int position, MediaClip clip, String downloadUrl,
                               String cachePath) {
        // A download starts at most once per URL: a second click while a thread is registered for
        // that URL does nothing.
        if (downloadThreads.size() == 0 || downloadThreads.get(downloadUrl) == null) {
            if (albumActivity != null && NetworkUtils.isNetworkAvailable(albumActivity)) {
                // The thread starts before it is recorded in downloadThreads; only the
                // registration is synchronized, on the lock the threads also use.
                DownloadThread thread = new DownloadThread(itemView, position, clip, cachePath);
                thread.start();
                downloadingClips.add(clip);
                synchronized (lock) {
                    downloadThreads.put(downloadUrl, thread);
                }
                // Reports 0 progress right away, so the item shows a download before the thread
                // reports anything.
                sendProgress(itemView, position, 0);
            } else {
                // The error toast lasts 2000 ms and is skipped once the activity is finishing or
                // has been released in onDestroy.
                if (albumActivity != null && !albumActivity.isFinishing()) {
                    FloatingToast.makeTextFromResource(albumActivity, R.string.common_net_error,
                            2000).show();
                }
            }
        }
    }

    /**
     * Lists the MP4 files in the tab's resource directory and turns each into a local clip; tab 1
     * reads countdown, 2 reads other, and 0 or any other value reads opener.
     */
    private List<MediaClip> loadLocalTemplates(int tabType) {
        List<MediaClip> clips = new ArrayList<>();
        String resourceDir;
        switch (tabType) {
            case 1:
                resourceDir = StorageUtils.getNamedDirectory("Resource", "titleCountdown");
                break;

            case 2:
                resourceDir = StorageUtils.getNamedDirectory("Resource", "titleOther");
                break;

            case 0:
            default:
                resourceDir = StorageUtils.getNamedDirectory("Resource", "titleOpener");
                break;
        }

        final String MP4_FILE = ".mp4";
        String[] templateFiles = new File(resourceDir).list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(MP4_FILE);
            }
        });

        // File.list returns null when the directory is missing or unreadable, which yields an
        // empty list.
        if (templateFiles != null) {
            for (int i = 0; i < templateFiles.length; ++i) {
                // File names are appended directly, so the directory path must already end in a
                // separator.
                String mediaPath = resourceDir + templateFiles[i];
                // For "intro.mp4" the base name is "intro"; opener templates then use "intro.xml"
                // as waveform and "introTitle.png" as media path, and the other tabs use
                // "intro.png".
                String baseName = templateFiles[i].substring(0, templateFiles[i].lastIndexOf("."));
                MediaClip clip = new MediaClip();
                clip.setSourceType(0);

                if (tabType == 0) {
                    clip.setWaveformPath(resourceDir + baseName + ".xml");
                    clip.setMediaPath(resourceDir + baseName + "Title.png");
                } else {
                    clip.setMediaPath(resourceDir + baseName + ".png");
                }
                clip.setSourceName(baseName);
                clip.setPath(mediaPath);
                // The end of the import range is the duration from MediaUtils times 1000, computed
                // as a long.
                clip.setImportRange(0, MediaUtils.getDuration(mediaPath) * 1000L);
                clips.add(clip);
            }
        }

        return clips;
    }

    /**
     * A type of -1 keeps the current tab but still reloads it.
     */
    public void setTabType(int type) {
        if (type != -1) {
            tabType = type;
        }
        startLoading();
    }

    @Override
    protected void setupViews() {
        // The adapter starts on this empty list; handleMessage swaps in the loaded tab list on
        // EVENT_FETCH_COMPLETE.
        displayItems = new ArrayList<>();
        albumActivity = (AlbumActivity) getActivity();

        GridLayoutManager gridLayoutManager = new GridLayoutManager(
                getApplicationContext(), 4);
        recyclerView.addItemDecoration(new GridSpacingDecoration(4, DeviceUtils.dpToPx(
                getApplicationContext(), 2), true));
        recyclerView.setLayoutManager(gridLayoutManager);
        adapter = new AlbumMediaAdapter(this, displayItems);
        recyclerView.setAdapter(adapter);
        // Bottom padding is 110 dp when hasBottomPadding is set, otherwise 60 dp.
        if (hasBottomPadding) {
            recyclerView.setPadding(0, 0, 0, DeviceUtils.dpToPx(getApplicationContext(), 110));
        } else {
            recyclerView.setPadding(0, 0, 0, DeviceUtils.dpToPx(getApplicationContext(), 60));
        }
        adapter.setListener(this);
    }

    @Override
    protected boolean loadData() {
        // Message 258 turns the loading state on in handleMessage; the handler is read under the
        // fragment's lock and skipped when null.
        synchronized (this) {
            if (handler != null) {
                handler.sendEmptyMessage(258);
            }
        }

        // Each tab's list is built once and reused until it is empty; a tabType other than 0, 1 or
        // 2 throws.
        switch (tabType) {
            case 0:
                if (openerItems == null || openerItems.size() == 0) {
                    openerItems = new ArrayList<>();
                    openerItems.addAll(loadLocalTemplates(0));
                    List<MediaClip> clips = new ArrayList<>();
                    // When the stored version is current, the opener list comes from the database
                    // cache instead of the network.
                    if (DatabaseManager.getInstance().isVersionLatest("opener")) {
                        clips = DatabaseManager.getInstance().queryDownloads("opener");
                    } else {
                        // Request for opener.
                        HttpHelper httpHelper = new HttpHelper();
                        String param = "_url=/vlogit/openerQuery&type=2&version=1";
                        String response = httpHelper.get(serverUrl, param);

                        try {
                            JSONObject retObj = new JSONObject(response);
                            // Each openerList entry must carry name, MD5, download_url, picture
                            // and update_version; a missing key throws and ends the parse.
                            JSONArray openers = retObj.getJSONArray("openerList");
                            for (int i = 0; i < openers.length(); i++) {
                                JSONObject item = openers.getJSONObject(i);
                                MediaClip clip = new MediaClip();
                                clip.setSourceType(0);
                                clip.setSourceName(item.getString("name"));
                                clip.setMd5(item.getString("MD5"));
                                clip.setDownloadUrl(item.getString("download_url"));
                                clip.setMediaPath(item.getString("picture"));
                                clip.setVersion(item.getInt("update_version"));
                                clip.setDownloadType("opener");
                                clips.add(clip);
                            }

                            // Cache the downloaded list.
                            DatabaseManager.getInstance().saveDownloads(clips, "opener");
                            // Reached only when the whole list parsed; on a parse failure, clips
                            // parsed before it stay in clips for this load but are neither saved
                            // nor marked current.
                            DatabaseManager.getInstance().resetVersionUpdate("opener");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    for (MediaClip item : clips) {
                        // Every remote clip starts with its download URL as path, which
                        // onItemClick and onItemLongClick treat as not yet on disk.
                        item.setPath(item.getDownloadUrl());
                        // As the comment in onItemClick notes, visible serves as the update flag;
                        // only clips without a pending update are pointed at files already on
                        // disk.
                        if (!item.isVisible()) {
                            String validPath = StorageUtils.getNamedDirectory("Web", "opener")
                                    + item.getFileName();
                            String mp4Path = validPath + ".mp4";
                            String xmlPath = validPath + ".xml";

                            // Both the MP4 and its XML waveform must exist under the opener web
                            // directory, named by the clip's file name; otherwise the clip keeps
                            // its URL.
                            if (new File(mp4Path).exists() && new File(xmlPath).exists()) {
                                item.setPath(mp4Path);
                                item.setImportRange(0, MediaUtils.getDuration(mp4Path) * 1000L);
                                item.setWaveformPath(xmlPath);
                            }
                        }
                    }

                    // Local templates come first in the list, then the remote ones.
                    openerItems.addAll(clips);
                }
                displayItems = openerItems;
                break;

            case 1:
                // Unlike the opener branch, one try covers the whole countdown build, so any
                // failure leaves countdownItems holding only the local templates added before it.
                try {
                    if (countdownItems == null || countdownItems.size() == 0) {
                        countdownItems = new ArrayList<>();
                        countdownItems.addAll(loadLocalTemplates(1));

                        List<MediaClip> clips = new ArrayList<>();
                        if (DatabaseManager.getInstance().isVersionLatest("countdown")) {
                            clips = DatabaseManager.getInstance().queryDownloads("countdown");
                        } else {
                            // Request for Countdown.
                            HttpHelper httpHelper = new HttpHelper();
                            String param = "_url=/vlogit/countdownQuery&type=2&version=1";
                            String response = httpHelper.get(serverUrl, param);
                            JSONObject retObj = new JSONObject(response);
                            JSONArray countdown = retObj.getJSONArray("countdownList");
                            for (int i = 0; i < countdown.length(); i++) {
                                JSONObject item = countdown.getJSONObject(i);
                                MediaClip clip = new MediaClip();
                                clip.setSourceType(0);
                                clip.setSourceName(item.getString("name"));
                                clip.setMd5(item.getString("MD5"));
                                clip.setDownloadUrl(item.getString("download_url"));
                                clip.setMediaPath(item.getString("picture"));
                                clip.setVersion(item.getInt("update_version"));
                                clip.setDownloadType("countdown");
                                clips.add(clip);
                            }

                            // Cache the downloaded list.
                            DatabaseManager.getInstance().saveDownloads(clips, "countdown");
                            DatabaseManager.getInstance().resetVersionUpdate("countdown");
                        }

                        for (MediaClip item : clips) {
                            item.setPath(item.getDownloadUrl());
                            if (!item.isVisible()) {
                                // Built the same way onItemClick builds the cache path for the
                                // countdown tab, so a file downloaded there is found here.
                                String mp4Path = StorageUtils.buildWebFilePath("countdown", item.getPath(),
                                        StorageUtils.getFileExtension(item.getPath()));
                                if (new File(mp4Path).exists()) {
                                    item.setPath(mp4Path);
                                    item.setImportRange(0, MediaUtils.getDuration(mp4Path) * 1000L);
                                }
                            }
                        }

                        countdownItems.addAll(clips);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                displayItems = countdownItems;
                break;

            case 2:
                // The other tab has only local templates.
                if (otherItems == null || otherItems.size() == 0) {
                    otherItems = new ArrayList<>();
                    otherItems.addAll(loadLocalTemplates(2));
                }
                displayItems = otherItems;
                break;

            default:
                throw new RuntimeException("position is illegal");
        }
        // Returns true in every case that gets here, including after a caught network or parse
        // failure.
        return true;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // In the 259 case, msg.arg1 is read as an item position and msg.arg2 as download progress.
        switch (msg.what) {
            case 258:
                setLoading(true);
                break;

            case EVENT_FETCH_COMPLETE:
                setLoading(false);
                adapter.setItems(displayItems);
                break;

            case EVENT_FETCH_FAILED:
                setLoading(false);
                break;

            case 259:
                // Progress of 100 or more counts as finished.
                if (msg.arg2 >= 100) {
                    int size = displayItems.size();
                    // displayItems may have been replaced by another tab's list since the download
                    // started, so the item there must be one whose download was started.
                    if (size > msg.arg1 && downloadingClips.remove(displayItems.get(msg.arg1))) {
                        // Clearing visible clears the clip's update flag, and the database record
                        // is reset to match.
                        displayItems.get(msg.arg1).setVisible(false);
                        DatabaseManager.getInstance().resetDownloadUpdate(displayItems.get(msg.arg1));
                    }
                }

                // The adapter is notified for every progress message so the item redraws, as long
                // as the position is still within its items.
                int itemCount = adapter.getItemCount();
                if (itemCount > msg.arg1) {
                    adapter.notifyItemChanged(msg.arg1);
                }
                break;

            default:
                break;
        }
        return true;
    }

    @Override
    public void onItemClick(View view, int position) {
        // A path starting with "http" means the clip is not on disk yet; any other path is
        // selected as it is.
        MediaClip clip = displayItems.get(position);
        String downloadUrl = clip.getPath();
        if (downloadUrl.startsWith("http")) {
            try {
                String cachePath = StorageUtils.buildWebFilePath(getTabName(), downloadUrl,
                        StorageUtils.getFileExtension(downloadUrl));
                // For a .zip cache path, the usable files are an MP4 and an XML under the opener
                // web directory, named by the clip's file name, so those are checked instead of
                // the archive.
                if (cachePath.endsWith(".zip")) {
                    String validPath = StorageUtils.getNamedDirectory("Web", "opener") + clip.getFileName();
                    String mp4Path = validPath + ".mp4";
                    String xmlPath = validPath + ".xml";

                    // The update flag (visible) forces a fresh download even when both files exist.
                    if (new File(mp4Path).exists() && new File(xmlPath).exists() && !clip.isVisible()) {
                        clip.setPath(mp4Path);
                        clip.setWaveformPath(xmlPath);
                        if (listener != null) {
                            listener.onItemSelected(clip);
                        }
                    } else {
                        startDownload(view, position, clip, downloadUrl, cachePath);
                    }
                } else if (new File(cachePath).exists()) {
                    clip.setPath(cachePath);
                    if (listener != null) {
                        listener.onItemSelected(clip);
                    }
                } else {
                    startDownload(view, position, clip, downloadUrl, cachePath);
                }
            } catch (Exception e) {
                // Failures while building the path or starting the download are only printed, and
                // nothing is selected.
                e.printStackTrace();
            }
        } else {
            if (listener != null) {
                listener.onItemSelected(displayItems.get(position));
            }
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {
        // Previews are offered only for clips with a local path.
        if (!displayItems.get(position).getPath().startsWith("http")) {
            if (listener != null) {
                listener.onItemPreview(displayItems.get(position));
            }
        }
    }

    public String getTabName() {
        // Any tab type other than 0 or 1 maps to "other"; onItemClick passes this name to
        // buildWebFilePath.
        return (tabType == 0 ? "opener" : (tabType == 1 ? "countdown" : "other"));
    }

    public int getTabType() {
        return tabType;
    }

    @Override
    public void onDestroy() {
        // With the activity released, startDownload skips both the network check and the toast;
        // the emptied tab lists make any later loadData rebuild them.
        albumActivity = null;
        if (openerItems != null) {
            openerItems.clear();
        }
        if (countdownItems != null) {
            countdownItems.clear();
        }
        if (otherItems != null) {
            otherItems.clear();
        }
        super.onDestroy();
    }

    @Override
    public void reload() {
    }

}

/*
 * Builds a music list from local .mp3 files and an online query, and downloads online tracks when
 * they are tapped. loadData first adds every clip in the resource music folder and the playable
 * ones in the web music folder, then appends a placeholder row and sends EVENT_FETCH_COMPLETE. It
 * then queries the server and posts the missing online tracks to the UI thread. Online rows keep
 * their download URL as their path until the file exists, at which point onItemClick or message
 * 259 swaps in the local path. Only rows with a non-http path can be confirmed through onUseClick.
 */
package com.cydalin.vlogit.album;

import android.os.Message;
import android.view.View;

import com.cydalin.vlogit.R;
import com.cydalin.vlogit.adapter.MusicListAdapter;
import com.cydalin.vlogit.analytics.FlurryAnalytics;
import com.cydalin.vlogit.data.AudioClip;
import com.cydalin.vlogit.http.HttpHelper;
import com.cydalin.vlogit.media.MediaUtils;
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

public class MusicListFragment2 extends MusicListFragment3 implements MusicListAdapter.MusicActionListener {
    private String baseUrl = "https://service.example/public/index.php";
    /**
     * Placeholder row added after the local clips. It is removed either by the posted runnable
     * once the JSON parses, or by the EVENT_FETCH_FAILED message.
     */
    private AudioClip loadingItem;

    /**
     * Adds local clips straight into musicList, but adds online clips only through a handler post.
     * It returns false for an empty response or a parse failure.
     */
    @Override
    protected boolean loadData() {
        try {
            // Every .mp3 in this folder is listed without a duration check, unlike the web folder
            // below.
            String musicDir = StorageUtils.getSubDirectory("Resource").append("music").toString();
            File file = new File(musicDir);
            String[] songs = file.list(new FilenameFilter() {
                @Override
                public boolean accept(File file, String s) {
                    return s.endsWith(".mp3");
                }
            });
            // File.list gives null when the directory is missing or cannot be read, so that folder
            // adds nothing.
            if (songs != null) {
                for (int i = 0; i < songs.length; ++i) {
                    String path = musicDir + File.separator + songs[i];
                    AudioClip clip = new AudioClip(path);
                    musicList.add(clip);
                }
            }
            musicDir = StorageUtils.getNamedDirectory("Web", "music");
            file = new File(musicDir);
            songs = file.list(new FilenameFilter() {
                @Override
                public boolean accept(File file, String s) {
                    return s.endsWith(".mp3");
                }
            });
            if (songs != null) {
                for (int i = 0; i < songs.length; ++i) {
                    String path = musicDir + File.separator + songs[i];
                    // A web file whose reported duration is zero or less is deleted from disk and
                    // left out of the list.
                    if (MediaUtils.getDuration(path) > 0) {
                        AudioClip clip = new AudioClip(path);
                        musicList.add(clip);
                    } else {
                        (new File(path)).delete();
                    }
                }
            }
            // placeholder row shown while the online list is loading
            loadingItem = new AudioClip();
            loadingItem.setChannelCount(3);
            musicList.add(loadingItem);
            // The message goes out before the blocking request, so the handler sees the local
            // clips and the placeholder while the online list is still pending.
            if (null != handler) {
                handler.sendEmptyMessage(EVENT_FETCH_COMPLETE);
            }
            HttpHelper httpHelper = new HttpHelper();
            final String result = httpHelper.get(baseUrl, "_url=/vlogit/musicQuery&type=2&version=1&audio=0");
            // An empty response returns false before any JSON work, and the placeholder stays in
            // the list.
            if ("".equals(result)) {
                return false;
            }
            try {
                JSONObject jsonObject = new JSONObject(result);
                JSONArray array = jsonObject.getJSONArray("musicList");
                final List<AudioClip> onlineClips = new ArrayList<>();
                for (int i = 0; i < array.length(); ++i) {
                    JSONObject obj = array.getJSONObject(i);
                    String title = obj.getString("name");
                    String artist = obj.getString("singer");
                    String iconUrl = obj.getString("picture");
                    String downloadUrl = obj.getString("download_url");
                    // The local name is the part after the last slash, so a URL ending in
                    // /song.mp3 maps to buildWebPath("music", "song.mp3"). With no slash,
                    // lastIndexOf gives -1 and the whole URL is used.
                    String dstPath = StorageUtils.buildWebPath("music", downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1));
                    if (!new File(dstPath).exists()) {
                        // local file is removed or not downloaded yet
                        AudioClip clip = new AudioClip(downloadUrl, artist, title, iconUrl, 0L);
                        onlineClips.add(clip);
                    }
                }
                // The online rows are added and the placeholder removed only if the whole array
                // parses, and on the UI thread, where the adapter reads the list.
                synchronized (this) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                musicList.addAll(onlineClips);
                                musicList.remove(loadingItem);
                            }
                        });
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returns true even when the outer catch above caught an exception.
        return true;
    }

    /**
     * Every message, handled here or not, is also passed to the superclass handler.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case EVENT_FETCH_FAILED:
                // Drops the placeholder, refreshes the whole adapter and shows a 2000 ms network
                // error toast.
                musicList.remove(loadingItem);
                adapter.notifyDataSetChanged();
                FloatingToast.makeTextFromResource(getActivity(), R.string.common_net_error, 2000).show();
                break;
            case 259: {
                // arg1 is the list position. Once arg2 reaches 100, the clip is repointed to its
                // local file if that file exists, and only that row is refreshed.
                if (msg.arg2 >= 100) {
                    AudioClip clip = musicList.get(msg.arg1);
                    try {
                        String dstPath = StorageUtils.buildWebPath("music", clip.getPath().substring(clip.getPath().lastIndexOf("/") + 1));
                        if ((new File(dstPath)).exists()) {
                            clip.setPath(dstPath);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    adapter.notifyItemChanged(msg.arg1);
                } else {
                    // Below 100, the row comes from the view in obj rather than arg1. It shows
                    // clip.getIndex() as progress, flagged true while the path still starts with
                    // http.
                    View holderView = (View) msg.obj;
                    if (null != holderView) {
                        MusicListAdapter.MusicHolder holder = (MusicListAdapter.MusicHolder) recyclerView.getChildViewHolder(holderView);
                        AudioClip clip = musicList.get(holder.getPosition());
                        holder.setDownloadProgress(clip.getPath().startsWith("http"), clip.getIndex());
                    }
                }
            }
            break;
        }
        return super.handleMessage(msg);
    }

    /**
     * Non-http rows go straight to the superclass. An http row whose file already exists is
     * repointed and then handled the same way. Otherwise a download starts, unless downloadThreads
     * already holds a thread for this URL.
     */
    @Override
    public void onItemClick(View itemView, int position) {
        AudioClip clip = musicList.get(position);
        String path = clip.getPath();
        if (path.startsWith("http")) {
            try {
                String dstPath = StorageUtils.buildWebPath("music", path.substring(path.lastIndexOf("/") + 1));
                File file = new File(dstPath);
                if (file.exists()) {
                    clip.setPath(dstPath);
                    super.onItemClick(itemView, position);
                } else if (downloadThreads.size() == 0 || null == downloadThreads.get(path)) {
                    if (NetworkUtils.isNetworkAvailable(getActivity())) {
                        // Threads are keyed by the remote URL, so tapping the same row again while
                        // its download runs does not start a second one.
                        DownloadFragment.DownloadThread thread = new DownloadFragment.DownloadThread(itemView, position, clip, dstPath);
                        thread.start();
                        synchronized (lock) {
                            downloadThreads.put(path, thread);
                        }
                        // itemView may be null. When it is present, the row shows 0 progress right
                        // away, before the thread reports anything.
                        if (itemView != null) {
                            MusicListAdapter.MusicHolder holder = (MusicListAdapter.MusicHolder) recyclerView.getChildViewHolder(itemView);
                            holder.setDownloadProgress(true, 0);
                        }
                    } else {
                        // The toast is skipped once the fragment is detached or its activity is
                        // finishing.
                        if (null != getActivity() && !getActivity().isFinishing()) {
                            FloatingToast.makeTextFromResource(getActivity(), R.string.common_net_error, 2000).show();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            super.onItemClick(itemView, position);
        }
    }

    @Override
    public void onUseClick(View itemView, int position) {
        AudioClip clip = musicList.get(position);
        String path = clip.getPath();
        // Rows still holding an http path are ignored, so only downloaded or local tracks log the
        // event and confirm the selection.
        if (!path.startsWith("http")) {
            FlurryAnalytics.logEvent("Audio-Type", "music");
            confirmSelection();
        }
    }
}

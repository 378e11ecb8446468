/*
 * Lists sound effects from three sources: mp3 files in the resource sound folder, mp3 files
 * already downloaded to the web sound folder, and remote entries from a JSON query over HTTP. The
 * local files are posted to the list before the network call, and a trailing loading entry stands
 * for the remote part until the response is parsed. A remote entry keeps its download URL as its
 * path. Clicking it runs a DownloadThread, and handleMessage switches the path to the local file
 * once the download message reports 100 or more. Only entries with a local path can be confirmed
 * for use.
 */
package com.cydalin.vlogit.album;

import android.os.Message;
import android.view.View;

import com.cydalin.vlogit.R;
import com.cydalin.vlogit.adapter.MusicListAdapter.MusicActionListener;
import com.cydalin.vlogit.adapter.MusicListAdapter.MusicHolder;
import com.cydalin.vlogit.analytics.FlurryAnalytics;
import com.cydalin.vlogit.data.AudioClip;
import com.cydalin.vlogit.http.HttpHelper;
import com.cydalin.vlogit.media.MediaUtils;
import com.cydalin.vlogit.util.NetworkUtils;
import com.cydalin.vlogit.util.StorageUtils;
import com.cydalin.vlogit.view.FloatingToast;

import java.io.File;
import java.io.FilenameFilter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SoundEffectFragment extends MusicListFragment3 implements MusicActionListener {
    /**
     * The loading entry is appended after the local files. It is removed once the remote list
     * parses or a fetch-failed message arrives.
     */
    private AudioClip mLoadingItem;
    private String mServerUrl = "https://media-service.example/public/index.php";

    @Override
    protected boolean loadData () {

        try {
            // Every .mp3 in this folder is listed, with an empty cover and artist.
            StringBuilder builder = StorageUtils.getSubDirectory("Resource");
            builder.append("sound");
            final String baseDir = builder.toString();

            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.endsWith(".mp3");
                }
            };
            File folder = new File(baseDir);
            String[] list = folder.list(filter);

            if (list != null) {
                for (int i = 0; i < list.length; i++) {
                    String path = baseDir + File.separator + list[i];
                    AudioClip clip = new AudioClip(path);
                    clip.setCoverPath("");
                    clip.setArtistName("");
                    musicList.add(clip);
                }
            }

            // Each downloaded file is checked with MediaUtils.getDuration; a file without a
            // positive duration is deleted from disk instead of listed.
            String webAudioDir = StorageUtils.getNamedDirectory("Web", "sound");
            folder = new File(webAudioDir);
            list = folder.list(filter);

            if (null != list) {
                for (int i = 0; i < list.length; i++) {
                    String path = webAudioDir + File.separator + list[i];
                    long durationMs = MediaUtils.getDuration(path);
                    if (durationMs > 0) {
                        AudioClip clip = new AudioClip(path);
                        clip.setCoverPath("");
                        clip.setArtistName("");
                        musicList.add(clip);
                    } else {
                        new File(path).delete();
                    }
                }
            }

            // The fetch-complete message lets the local entries and the loading entry show while
            // the network request below blocks this call.
            mLoadingItem = new AudioClip();
            mLoadingItem.setChannelCount(3);
            musicList.add(mLoadingItem);
            if (handler != null) {
                handler.sendEmptyMessage(EVENT_FETCH_COMPLETE);
            }

            HttpHelper httpHelper = new HttpHelper();
            String params = "_url=/vlogit/musicQuery&type=2&version=1&audio=1";
            String response = httpHelper.get(mServerUrl, params);

            // An empty response returns false, and the loading entry stays in the list.
            if ("".equals(response)) {
                return false;
            }

            try {
                JSONObject root = new JSONObject(response);
                JSONArray array = root.getJSONArray("musicList");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    String name = object.getString("name");
                    String downloadUrl = object.getString("download_url");
                    // The local name is the text after the URL's last slash, so a URL ending in
                    // /boom.mp3 maps to buildWebPath("sound", "boom.mp3"). If that file exists,
                    // the folder scan above already listed it, so it is not added twice. Any other
                    // entry is listed with its URL as path and a duration of 0.
                    String path = StorageUtils.buildWebPath("sound",
                    downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1));
                    File file = new File(path);
                    if (!file.exists()) {
                        AudioClip clip = new AudioClip(downloadUrl, "", name, "", 0L);
                        musicList.add(clip);
                    }
                }
                // Reached only if the whole array parsed. Any exception keeps the placeholder, and
                // the method returns false.
                musicList.remove(mLoadingItem);
            } catch (JSONException e1) {
                e1.printStackTrace();
                return false;
            } catch (Exception e2) {
                e2.printStackTrace();
                return false;
            }
        } catch (Exception e3) {
            e3.printStackTrace();
        }

        return true;
    }

    @Override
    public void onItemClick(View view, int position) {
        AudioClip clip = musicList.get(position);
        String url = clip.getPath();

        String path;
        // A remote entry plays only once its file is on disk, and the local path replaces the URL
        // before playback.
        if (url.startsWith("http")) {
            try {
                String fileName = url.substring(url.lastIndexOf("/") + 1);
                path = StorageUtils.buildWebPath("sound", fileName);
                File file = new File(path);
                if (file.exists()) {
                    clip.setPath(path);
                    super.onItemClick(view, position);
                } else if ((downloadThreads.size() == 0) || downloadThreads.get(url) == null) {
                    if (NetworkUtils.isNetworkAvailable(getActivity())) {
                        DownloadThread thread = new DownloadThread(view, position, clip, path);
                        thread.start();
                        synchronized (lock) {
                            downloadThreads.put(url, thread);
                        }
                        if (view != null) {
                            MusicHolder holder =
                                    (MusicHolder) recyclerView.getChildViewHolder(view);
                            // Shows the row's progress at 0 at once, before any progress message
                            // arrives.
                            holder.setDownloadProgress(true, 0);
                        }
                    } else {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            FloatingToast.makeTextFromResource(getActivity(),
                            R.string.common_net_error, 2000).show();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            super.onItemClick(view, position);
        }
    }

    /**
     * Long clicks are ignored for sound effects.
     */
    @Override
    public void onItemLongClick(View view, int position) {

    }

    @Override
    public void onUseClick(View view, int position) {
        String url = musicList.get(position).getPath();
        // An entry whose path still starts with http has not been downloaded, so Use does nothing
        // for it.
        if (!url.startsWith("http")) {
            FlurryAnalytics.logEvent("Audio-Type", "effect");
            confirmSelection();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        AudioClip clip;
        switch (msg.what) {
            case 259:
                // For message 259, arg1 is the list index. When arg2 is 100 or more, the entry's
                // path is switched to the downloaded file if that file exists, and its row is
                // redrawn.
                if (msg.arg2 >= 100) {
                    clip = musicList.get(msg.arg1);
                    String path_web;
                    try {
                        String path = clip.getPath();
                        path_web = StorageUtils.
                                buildWebPath("sound", path.substring(path.lastIndexOf("/") + 1));
                        File file = new File(path_web);
                        if (file.exists()) {
                            clip.setPath(path_web);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    adapter.notifyItemChanged(msg.arg1);
                } else {
                    // Otherwise msg.obj is the row view. The holder's bound position is used
                    // instead of arg1, and the row shows progress while the path still starts with
                    // http, with getIndex as the value.
                    View view = (View) msg.obj;
                    if (view != null) {
                        MusicHolder holder =
                                (MusicHolder) recyclerView.getChildViewHolder(view);
                        int position = holder.getBoundPosition();
                        clip = musicList.get(position);
                        holder.setDownloadProgress(clip.getPath().startsWith("http"), clip.getIndex());
                    }
                }
                break;
            // A failed fetch drops the loading entry, refreshes the list and shows the network
            // error toast.
            case EVENT_FETCH_FAILED:
                musicList.remove(mLoadingItem);
                adapter.notifyDataSetChanged();
                FloatingToast.makeTextFromResource(getActivity(),
                        R.string.common_net_error, 2000).show();
                break;
            default:
                break;
        }
        // Every message, handled here or not, is also passed to the base class.
        return super.handleMessage(msg);
    }
}

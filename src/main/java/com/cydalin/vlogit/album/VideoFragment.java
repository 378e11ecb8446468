/*
 * Shows videos in a four-column grid, filled either from outside through setVideos or by loadData.
 * loadData reads all device videos from MediaStore, newest first, unless the static currentFolder
 * names an existing folder, in which case it takes that album's clips from MediaLoader. Both
 * writers lock on videos, and once setVideos has set loaded, loadData stops adding, so a list
 * supplied from outside is not mixed with scanned clips. Clicks select a clip and long clicks
 * preview it.
 */
package com.cydalin.vlogit.album;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;

import com.cydalin.vlogit.R;
import com.cydalin.vlogit.activity.AlbumActivity;
import com.cydalin.vlogit.adapter.AlbumMediaAdapter;
import com.cydalin.vlogit.data.ClipGroup;
import com.cydalin.vlogit.data.MediaClip;
import com.cydalin.vlogit.ui.GridSpacingDecoration;
import com.cydalin.vlogit.util.DeviceUtils;
import com.cydalin.vlogit.util.FormatUtils;
import com.cydalin.vlogit.util.MediaLoader;
import com.cydalin.vlogit.util.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoFragment extends BaseLazyListFragment {
    /**
     * Shared by all instances; null, or a path that no longer exists, falls back to scanning every
     * video.
     */
    public static String currentFolder;

    private AlbumMediaAdapter adapter;
    private final List<MediaClip> videos = new ArrayList<>();
    /**
     * Set only by setVideos and never cleared here; volatile so the unlocked check near the end of
     * loadData sees it.
     */
    private volatile boolean loaded = false;

    /**
     * Replaces the whole list under the lock, and a null argument leaves it empty. The adapter,
     * null before setupViews and after onDestroyViewLazy, is notified outside the lock.
     */
    public void setVideos(List<MediaClip> items) {
        synchronized (videos) {
            loaded = true;

            videos.clear();
            if (items != null) {
                videos.addAll(items);
            }
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {
        if (listener != null) {
            listener.onItemPreview(videos.get(position));
        }
    }

    @Override
    protected void setupViews() {
        GridLayoutManager gridLayoutManager = new GridLayoutManager(
                getApplicationContext(), 4);
        recyclerView.addItemDecoration(new GridSpacingDecoration(4, DeviceUtils.dpToPx(
                getApplicationContext(), 2), true));
        recyclerView.setLayoutManager(gridLayoutManager);
        adapter = new AlbumMediaAdapter(this, videos);
        recyclerView.setAdapter(adapter);
        adapter.setListener(this);
    }

    @Override
    protected boolean loadData() {
        Context context = getApplicationContext();
        if (currentFolder == null || !new File(currentFolder).exists()) {
            ContentResolver contentResolver = context.getContentResolver();
            Cursor cursor = null;
            try {
                // Reads only DATA, DATE_TAKEN and DURATION, limits rows to the video MIME types
                // from StorageUtils, and sorts by DATE_TAKEN descending so the newest come first.
                cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        new String[]{
                                MediaStore.Video.Media.DATA,
                                MediaStore.Video.Media.DATE_TAKEN,
                                MediaStore.Video.Media.DURATION
                        },
                        StorageUtils.buildEqualsOrClause("mime_type",
                                StorageUtils.videoMimeTypes), null,
                        MediaStore.Video.Media.DATE_TAKEN + " desc");
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                        // Files inside the app's own directory are left out.
                        if (path.contains(StorageUtils.getAppDirectory())) {
                            continue;
                        }
                        File file = new File(path);
                        long duration = FormatUtils.secondsToMillis(cursor.getLong(
                                cursor.getColumnIndex(MediaStore.Video.Media.DURATION)));
                        long dateTaken = cursor.getLong(
                                cursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN));
                        // Entries with zero duration, or whose file is gone, are skipped.
                        if (duration == 0 || !file.exists()) {
                            continue;
                        }

                        MediaClip clip = new MediaClip();
                        clip.setImportRange(0, duration);
                        clip.onTimeChanged(dateTaken);
                        clip.setPath(path);
                        clip.setSourceType(0);
                        synchronized (videos) {
                            if (!loaded) {
                                videos.add(clip);
                                continue;
                            }
                        }
                        // The list was set from outside meanwhile; stop scanning.
                        break;
                    }
                    // False only when nothing was found and no list was set from outside; a null
                    // or empty cursor and a caught exception also end in false below.
                    if (!loaded && videos.size() <= 0) {
                        return false;
                    }
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) cursor.close();
            }
        } else {
            // Adds the matching group's clips unless a list was already set, and returns true on a
            // match either way; no match returns false.
            List<ClipGroup> groups = MediaLoader.loadAlbums(context, true);
            for (ClipGroup group : groups) {
                if (currentFolder.equals(group.key)) {
                    synchronized (videos) {
                        if (!loaded) {
                            videos.addAll(group.clips);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The progress view is hidden for every message.
        progressView.setVisibility(View.GONE);
        switch (msg.what) {
            case EVENT_FETCH_COMPLETE:
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                break;

            case EVENT_FETCH_FAILED:
                emptyLayout.setVisibility(View.VISIBLE);
                messageText.setText(R.string.album_video_data_fail);
                // Tapping the empty icon asks the AlbumActivity to reload its albums.
                emptyIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentActivity activity = getActivity();
                        if (activity instanceof AlbumActivity) {
                            ((AlbumActivity) activity).reloadAlbums(true);
                        }
                    }
                });
                break;

            default:
                break;
        }
        return true;
    }

    @Override
    public void onItemClick(View view, int position) {
        if (listener != null) {
            listener.onItemSelected(videos.get(position));
        }
    }

    @Override
    public void onDestroyViewLazy() {
        if (recyclerView != null) {
            // The layout manager and adapter are detached from the RecyclerView before the adapter
            // is cleared; nulling adapter makes later setVideos calls skip the notify.
            recyclerView.setLayoutManager(null);
            recyclerView.setAdapter(null);
        }

        if (adapter != null) {
            adapter.clear();
            adapter = null;
        }

        super.onDestroyViewLazy();
    }
}

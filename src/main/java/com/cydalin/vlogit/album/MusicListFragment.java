/*
 * Lists music for the user to pick. The list comes from the app database when the database has
 * entries; otherwise it is built from the device's MediaStore audio and saved. In both cases an
 * extra AudioClip with channel count 1 goes at index 0, and tapping an entry whose path is empty
 * opens MusicScanActivity. addMusicPaths merges new paths in after index 0, skipping any already
 * listed, and saves the list when it added something.
 */
package com.cydalin.vlogit.album;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;

import com.cydalin.vlogit.activity.MusicScanActivity;
import com.cydalin.vlogit.analytics.FlurryAnalytics;
import com.cydalin.vlogit.data.AudioClip;
import com.cydalin.vlogit.database.DatabaseManager;
import com.cydalin.vlogit.util.StorageUtils;

import java.util.ArrayList;
import java.util.List;

public class MusicListFragment extends MusicListFragment3 {

    @Override
    protected void setupViews() {
        super.setupViews();
    }

    @Override
    protected boolean loadData() {
        // Database entries come first; the MediaStore scan runs only when the database returned
        // nothing.
        List<AudioClip> dbClips = DatabaseManager.getInstance().queryMusics();
        musicList.addAll(dbClips);

        if (musicList.size() == 0) {
            Context context = getApplicationContext();
            final ContentResolver resolver = context.getContentResolver();
            final String[] projection = {
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.DISPLAY_NAME,
                    MediaStore.Audio.Media.ALBUM_ID,
                    MediaStore.Audio.Media.DURATION
            };

            // Only rows flagged as music are read, with the newest additions first.
            final String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";

            final String sortOrder = MediaStore.Audio.Media.DATE_ADDED + " desc";

            Cursor cursor = null;
            try {
                cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        selection,
                        null, sortOrder);

                // A null or empty cursor falls through to return false, and no leading entry is
                // added.
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {

                        AudioClip music;
                        String data = cursor.getString(
                                cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                        if (data == null) {
                            // skip entries without a file path.
                            continue;
                        }


                        // Tracks whose path contains the app's own directory are left out of the
                        // list.
                        if (!data.contains(StorageUtils.getAppDirectory())) {

                            String artist = cursor.getString(cursor.getColumnIndex(MediaStore
                                    .Audio.Media.ARTIST));
                            String title = cursor.getString(cursor.getColumnIndex(MediaStore
                                    .Audio.Media.TITLE));
                            long duration = cursor.getLong(cursor.getColumnIndex(MediaStore
                                    .Audio.Media.DURATION));

                            // look up the album cover art
                            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media
                                    .ALBUM_ID));
                            String cover = null;
                            final String[] columns = { MediaStore.Audio.Albums._ID, MediaStore
                                    .Audio.Albums.ALBUM_ART };
                            // One extra query per track fetches its album art path. The cover
                            // stays null when the query returns null or finds no album row, and
                            // this cursor is closed right after the read.
                            Cursor c = resolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                                    columns,
                                    MediaStore.Audio.Albums._ID + "=?",
                                    new String[] { String.valueOf(id) }, null);

                            if (c != null) {
                                if (c.moveToFirst()) {
                                    cover = c.getString(c.getColumnIndex(MediaStore.Audio.Albums
                                            .ALBUM_ART));
                                }
                                c.close();
                            }
                            music = new AudioClip(data, artist, title, cover, duration);

                            String message = new StringBuilder("add music path=")
                                    .append(data)
                                    .append(", artist=")
                                    .append(artist)
                                    .append(", durationMs=")
                                    .append(duration)
                                    .toString();

                            musicList.add(music);
                        }
                    }

                    // The leading entry is added even when every row was filtered out, and the
                    // list saved here includes it.
                    AudioClip music = new AudioClip();
                    music.setChannelCount(1);
                    musicList.add(0, music);

                    DatabaseManager.getInstance().saveMusics(musicList);
                    return true;
                }
            } finally {
                // The finally block closes the main cursor on every path, including the return
                // inside the try and any exception.
                if (cursor != null) {
                    cursor.close();
                }
            }
            return false;
        }

        // A list loaded from the database gets its leading entry here and is not saved again.
        AudioClip music = new AudioClip();
        music.setChannelCount(1);
        musicList.add(0, music);

        return true;
    }

    @Override
    public void onItemClick(View view, int position) {
        String path = musicList.get(position).getPath();
        // An empty path opens the scan activity. Because the activity itself starts it for a
        // result, the result goes to the activity's onActivityResult and not to this fragment.
        if ("".equals(path)) {
            Intent intent = new Intent(getActivity(), MusicScanActivity.class);
            getActivity().startActivityForResult(intent, 768);
        } else {
            super.onItemClick(view, position);
        }
    }

    @Override
    public void onUseClick(View view, int position) {
        FlurryAnalytics.logEvent("Audio-Type", "music");
        confirmSelection();
    }

    /**
     * Adds each path not already in musicList. Paths are compared only with the existing list, so
     * a new path given twice is added twice. For example, [leading, A] with paths [A, B] becomes
     * [leading, B, A].
     */
    public void addMusicPaths(List<String> paths) {
        if (musicList != null) {
            List<AudioClip> music = new ArrayList<>();

            for (int j = 0; j < paths.size(); j++) {
                boolean notListed = true;
                for (int i = 0; i < musicList.size(); i++) {
                    if (paths.get(j).equals(musicList.get(i).getPath())) {
                        notListed = false;
                        break;
                    }
                }
                if (notListed) {
                    // A path that the AudioClip constructor rejects with a RuntimeException is
                    // skipped, and the remaining paths still load.
                    try {
                        AudioClip item = new AudioClip(paths.get(j));
                        music.add(item);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Inserting at index 1 keeps the entry at index 0 first. The database is written only
            // when something was added, but the adapter is always refreshed.
            musicList.addAll(1, music);
            if (music.size() > 0) {
                DatabaseManager.getInstance().saveMusics(musicList);
            }
            adapter.notifyDataSetChanged();
        }
    }
}

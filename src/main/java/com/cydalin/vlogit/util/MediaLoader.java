/*
 * Queries the MediaStore for videos or images and groups the rows into ClipGroup albums keyed by
 * bucket id, each holding one MediaClip per file with an import range from 0 to its duration in
 * microseconds. loadAlbums builds its selection with buildEqualsOrClause from the MIME lists in
 * StorageUtils, skips files under the app's own directory, and moves the first album found under
 * the public Movies or Pictures folder to the front. loadAlbumsWithAll calls loadAlbums and
 * prepends one more group holding every clip from all albums.
 */
package com.cydalin.vlogit.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import com.cydalin.vlogit.R;
import com.cydalin.vlogit.data.ClipGroup;
import com.cydalin.vlogit.data.MediaClip;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class MediaLoader {
    /**
     * Joins values as col='a' OR col='b' and so on; a null column, null array or empty array gives
     * "1=1", which matches every row.
     */
    private static String buildEqualsOrClause(String columnName, String[] values) {
        if (columnName != null && values != null) {
            StringBuilder clause = new StringBuilder();
            boolean first = true;

            for (String value : values) {
                if (!first) {
                    clause.append(" OR ");
                }

                clause.append(columnName).append('=').append('\'').append(value).append('\'');
                first = false;
            }

            if (clause.length() > 0) {
                return clause.toString();
            }
        }

        return "1=1";
    }

    public static ArrayList<ClipGroup> loadAlbumsWithAll(Context context, boolean loadVideoOrImage) {
        ArrayList<ClipGroup> albums = loadAlbums(context, loadVideoOrImage);
        String allTitle = context.getString(loadVideoOrImage ? R.string.all_videos : R.string.all_images);
        long maxDate = 0L;
        String coverPath = null;
        int clipCount = 0;

        // The combined group's cover is the cover of the album whose cover file was modified most
        // recently; with no albums, or none with a time above 0, coverPath stays null.
        for (ClipGroup album : albums) {
            File dir = new File(album.coverPath);
            // lastModified is 0 for a missing file, so such a cover never wins.
            long lastDate = dir.lastModified();
            if (lastDate > maxDate) {
                coverPath = album.coverPath;
                maxDate = lastDate;
            }
            clipCount += album.clips.size();
        }

        ClipGroup allGroup = new ClipGroup(coverPath, allTitle, null);
        // Reserving the total clip count up front keeps the addAll loop from growing the list
        // repeatedly.
        allGroup.clips.ensureCapacity(clipCount);

        for (ClipGroup album : albums) {
            // The same MediaClip objects end up in both this group and their own album.
            allGroup.clips.addAll(album.clips);
        }

        // Index 0 is the combined group, so the loadAlbums order shifts down by one.
        albums.add(0, allGroup);
        return albums;
    }

    public static ArrayList<ClipGroup> loadAlbums(Context context, boolean loadVideoOrImage) {
        ContentResolver contentResolver = context.getContentResolver();
        String[] videoProjection = new String[]{"_data", "bucket_id", "bucket_display_name", "datetaken", "duration"};
        String[] imageProjection = new String[]{"_data", "bucket_id", "bucket_display_name", "datetaken"};
        String[] videoMimes = StorageUtils.videoMimeTypes;
        String[] imageMimes = StorageUtils.imageMimeTypes;

        Cursor cursor;
        if (loadVideoOrImage) {
            // Rows arrive newest first by datetaken, so clips in each album, and albums by first
            // appearance, follow that order.
            cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoProjection, buildEqualsOrClause("mime_type", videoMimes), null, "datetaken desc");
        } else {
            cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageProjection, buildEqualsOrClause("mime_type", imageMimes), null, "datetaken desc");
        }

        ArrayList<ClipGroup> albums = new ArrayList<>();
        // A null cursor gives an empty list.
        if (cursor == null) {
            return albums;
        } else {
            int pathIdx = cursor.getColumnIndex("_data");
            int bucketIdIdx = cursor.getColumnIndex("bucket_id");
            int bucketNameIdx = cursor.getColumnIndex("bucket_display_name");
            // This is -1 for image queries, whose projection has no duration column; it is read
            // only in the video branch.
            int durationIdx = cursor.getColumnIndex("duration");
            // getAppDirectory also creates the Vlogit folder if it is missing.
            String appDir = StorageUtils.getAppDirectory().toString();
            HashMap<String, ClipGroup> dirs = new HashMap<>();

            while (cursor.moveToNext()) {
                // durations are kept in microseconds
                long duration = 0L;
                String path = cursor.getString(pathIdx);
                // Rows with no path, or inside the app's own folder, are skipped.
                if (path != null && !path.startsWith(appDir)) {
                    if (loadVideoOrImage) {
                        duration = cursor.getLong(durationIdx);
                        if (duration <= 0L) {
                            String message = "invalid duration. path=" + path + ", duration=" + duration;
                            continue;
                        }

                        // MediaStore stores milliseconds; multiplying by 1000 gives microseconds,
                        // e.g. 2500 ms becomes 2,500,000.
                        duration *= 1000L;
                    } else {
                        // Images take the stored photo_duration, defaulting to 5,000,000 µs (5 s);
                        // the default is also used while PreferenceStore has no instance.
                        duration = PreferenceStore.getInt("photo_duration", 5000000);
                    }

                    String bucketId = cursor.getString(bucketIdIdx);
                    String bucketTitle = cursor.getString(bucketNameIdx);
                    ClipGroup album;
                    // The first file seen in a bucket becomes that album's cover, which is its
                    // newest file under the sort order, and the album's second argument is that
                    // file's parent directory.
                    if (!dirs.containsKey(bucketId)) {
                        String parentDir = (new File(path)).getParent();
                        album = new ClipGroup(path, parentDir, null);
                        dirs.put(bucketId, album);
                        albums.add(album);
                    } else {
                        album = dirs.get(bucketId);
                    }

                    MediaClip clip = new MediaClip();
                    clip.setPath(path);
                    // Source type 1 marks images and 0 marks videos.
                    if (!loadVideoOrImage) {
                        clip.setSourceType(1);
                    } else {
                        clip.setSourceType(0);
                    }

                    long startTime = 0L;
                    long endTime = duration;
                    // The import range covers the whole clip, from 0 to the duration in
                    // microseconds.
                    clip.setImportRange(startTime, endTime);
                    album.clips.add(clip);
                }
            }

            String publicDir = Environment.getExternalStoragePublicDirectory(loadVideoOrImage ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES).getPath();
            int index = 0;
            int size = albums.size();

            // Finds the first album whose cover lies under the public Movies or Pictures
            // directory; if none does, index stays 0 and the order is unchanged.
            for (int i = 0; i < size; ++i) {
                ClipGroup group = albums.get(i);
                if (group.coverPath.startsWith(publicDir)) {
                    index = i;
                    break;
                }
            }

            if (index != 0) {
                // Swapping means the former first album takes the found album's old slot.
                Collections.swap(albums, 0, index);
            }

            cursor.close();
            return albums;
        }
    }
}

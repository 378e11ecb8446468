/*
 * Unpacks bundled asset folders to app storage and turns a shared image or video into the editor's
 * single starting clip. importIntent first restarts the asset copy when the caption folder looks
 * empty. It then resolves the intent's URI, or its EXTRA_STREAM, either to a file path handled by
 * importFile or to a content query handled by importUri. Both import paths build one MediaClip
 * whose import range starts at 0, replace the application's data list with it, and return false
 * when no positive duration results. copyThread is the one piece of shared state; copyResources
 * and awaitCopy each wait at most 100 ms on it.
 */
package com.cydalin.vlogit.editor;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.MediaColumns;
import android.provider.MediaStore.Video;
import android.util.Log;

import com.cydalin.vlogit.GlideApp;
import com.cydalin.vlogit.WSApplication;
import com.cydalin.vlogit.data.MediaClip;
import com.cydalin.vlogit.media.MediaUtils;
import com.cydalin.vlogit.util.DeviceUtils;
import com.cydalin.vlogit.util.FileUtils;
import com.cydalin.vlogit.util.PreferenceStore;
import com.cydalin.vlogit.util.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class MediaImporter {

    public static final String TAG = "m";

    /**
     * Most recently started asset-copy thread; awaitCopy sets it to null, but only after a join
     * that is not interrupted.
     */
    private Thread copyThread = null;

    /**
     * Copies each entry of one asset folder that is missing on disk, and leaves existing files
     * untouched. The target path is built by plain concatenation, so targetDir must already end
     * with a separator.
     */
    private static void copyAssetDir(AssetManager assets, String targetDir, String assetDir) throws IOException {
        String[] assetNames = assets.list(assetDir);
        for (int i = 0; i < assetNames.length; i++) {
            File targetFile = new File(targetDir + assetNames[i]);
            if (!targetFile.exists()) {
                InputStream assetStream = assets.open(assetDir + File.separator + assetNames[i]);
                // Set only after the output stream has been written and closed, so that any
                // exception deletes the partial file in the outer finally block.
                boolean copied = false;
                try {
                    FileOutputStream targetStream = new FileOutputStream(targetFile);
                    try {
                        byte[] buffer = new byte[32768];
                        for (int length = assetStream.read(buffer); length != -1; length = assetStream
                                .read(buffer))
                            targetStream.write(buffer, 0, length);
                        targetStream.flush();
                    } finally {
                        targetStream.close();
                    }
                    copied = true;
                } finally {
                    if (!copied) {
                        targetFile.delete();
                    }
                    assetStream.close();
                }
            }
        }
    }

    public void copyResources(final Context context) {
        // Waits at most 100 ms for an earlier copy, then starts a new thread whether or not the
        // earlier one has finished.
        if (copyThread != null) {
            try {
                copyThread.join(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        copyThread = new Thread(new Runnable() {

            public void run() {
                try {
                    int lastVersion = PreferenceStore.getInt("last_version", 0);
                    int versionCode = DeviceUtils.getVersionCode(context.getApplicationContext());
                    File file = new File(StorageUtils.getSubDirectory("Resource").toString());
                    String[] outerNameArray = {"music", "filter", "sticker", "fonts", "other", "caption", "titleCountdown", "titleOpener", "titleOther", "sound"};
                    // A changed version code deletes the whole Resource tree so that every folder
                    // is copied again. An IOException skips the version save below, so the next
                    // run deletes and copies again.
                    if (lastVersion != versionCode) {
                        FileUtils.deleteRecursively(file);
                    }
                    AssetManager assets = context.getAssets();
                    // Copies the ten named asset folders, each into its own named directory under
                    // Resource.
                    for (String outerName : outerNameArray) {
                        String target = StorageUtils.getNamedDirectory("Resource", outerName);
                        copyAssetDir(assets, target, outerName);
                    }
                    PreferenceStore.setInt("last_version", versionCode);
                    // Clears Glide's disk cache so that cached images built from the replaced
                    // resource files are not reused.
                    GlideApp.get(context.getApplicationContext()).clearDiskCache();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        });
        copyThread.start();
    }

    public boolean importIntent(Activity activity, Uri uri, String type, Bundle bundle) {
        String deckPath = StorageUtils.getNamedDirectory("Resource", "caption");
        File deckFile = new File(deckPath);
        // list() returns null when the folder is missing; fewer than two entries also counts as
        // unpacked resources being absent. The copy then runs in the background, and the import
        // below does not wait for it.
        String[] fileNames = deckFile.list();
        if (fileNames == null || fileNames.length < 2) {
            copyResources(activity);
        }
        // A null or non-image MIME type is treated as video.
        boolean isImageType = type != null && type.startsWith("image/");
        // The bundle is consulted only when no URI was passed in; an explicit URI always goes
        // straight to importUri.
        if (uri == null && bundle != null) {
            if (bundle.containsKey(Intent.EXTRA_STREAM)) {
                Uri stream = (Uri) bundle.getParcelable(Intent.EXTRA_STREAM);

                if (stream != null && stream.getScheme() != null) {
                    if (stream.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
                        // For the app's own provider, the path is mapped back onto external
                        // storage. For example, path /external_storage_root/DCIM/a.mp4 becomes
                        // /DCIM/a.mp4, prefixed by the external storage directory.
                        if (stream.getAuthority().equals("com.cydalin.vlogit.fileprovider")) {
                            return importFile(activity, isImageType,
                                    Environment.getExternalStorageDirectory()
                                            + stream.getPath().replace(File.separator + "external_storage_root", ""));
                        } else {
                            // Other content providers fall through to the cursor query in
                            // importUri.
                            uri = stream;
                        }
                    } else if (stream.getScheme().equals(ContentResolver.SCHEME_FILE)) {
                        try {
                            URI fileUri = new URI(stream.toString());
                            File file = new File(fileUri);
                            String path = file.toString();
                            return importFile(activity, isImageType, path);
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        } catch (Throwable t) {
                            // logged, the import is reported as failed
                            Log.e(TAG, "import failed", t);
                        }
                        // A file URI that cannot be converted to a File is reported as a failed
                        // import.
                        return false;
                    }
                }
            }
        }

        // Any other scheme leaves uri null here, which makes importUri return false.
        return importUri(activity, uri, isImageType);

    }

    /**
     * Builds the clip from the file itself, using its last-modified time as the clip time.
     */
    private boolean importFile(Activity activity, boolean isImage, String path) {
        MediaClip mediaItem;
        File file = new File(path);
        long duration = 0;
        mediaItem = new MediaClip();
        mediaItem.setPath(file.getAbsolutePath());
        mediaItem.onTimeChanged(file.lastModified());
        long sourceDuration = 0;
        if (isImage) {
            mediaItem.setSourceType(1);
            duration = PreferenceStore.getInt("photo_duration", 5000000);
        } else {
            mediaItem.setSourceType(0);
            // The duration comes back in milliseconds and is scaled by 1000 into the clip's units,
            // so 12000 ms becomes 12000000. An unreadable file gives 0, and the import fails.
            long durationMs = MediaUtils.getDuration(file.getAbsolutePath());
            sourceDuration = durationMs * 1000L;
            duration = sourceDuration;
        }
        boolean success;

        if (duration > 0) {
            mediaItem.setImportRange(0, duration);
            final WSApplication application = (WSApplication)
                    activity.getApplication();
            List<MediaClip> mediaClips = new ArrayList<>();
            mediaClips.add(mediaItem);
            // Replaces the application's clip list with this one clip.
            application.setDataList(mediaClips);
            success = true;
        } else {
            success = false;
        }
        return success;
    }

    /**
     * Reads only the first row of the query. It needs both the DATA and DATE_TAKEN columns;
     * without them the duration stays 0 and the method returns false.
     */
    private boolean importUri(Activity activity, Uri uri, boolean isImage) {
        Cursor cursor = null;
        if (uri != null) {
            cursor = activity.getContentResolver().query(uri, null, null,
                    null, null);
        }
        MediaClip mediaItem;
        boolean success = false;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                mediaItem = new MediaClip();
                long duration = 0;
                if (isImage) {
                    int columnDataIndex = cursor.getColumnIndex(MediaColumns.DATA);
                    int columnTakenIndex = cursor.getColumnIndex(Images.Media.DATE_TAKEN);
                    if (columnDataIndex >= 0 && columnTakenIndex >= 0) {
                        String path = cursor.getString(columnDataIndex);
                        long dateTaken = cursor.getLong(columnTakenIndex);
                        mediaItem.setPath(path);
                        mediaItem.onTimeChanged(dateTaken);
                        mediaItem.setSourceType(1);
                        duration = PreferenceStore.getInt("photo_duration", 5000000);

                    }
                } else {
                    int columnDataIndex = cursor.getColumnIndex(MediaColumns.DATA);
                    int columnTakenIndex = cursor.getColumnIndex(Video.Media.DATE_TAKEN);
                    if (columnDataIndex >= 0 && columnTakenIndex >= 0) {
                        String path = cursor.getString(columnDataIndex);
                        long dateTaken = cursor.getLong(columnTakenIndex);
                        int columnDuration = cursor.getColumnIndex(Video.Media.DURATION);
                        mediaItem.setPath(path);
                        mediaItem.onTimeChanged(dateTaken);
                        mediaItem.setSourceType(0);
                        // The duration measured from the file wins. The gallery's DURATION column
                        // is only compared with it, and a mismatch is logged, not used.
                        long durationMs = MediaUtils.getDuration(path);
                        if (columnDuration >= 0) {
                            long galleryDuration = cursor.getLong(columnDuration);
                            if (galleryDuration != durationMs) {
                                Log.e(TAG, "need to refresh Gallery database");
                            } else {
                                durationMs = galleryDuration;
                            }
                        }
                        duration = durationMs * 1000L;
                    }
                }
                if (duration > 0) {
                    mediaItem.setImportRange(0, duration);
                    final WSApplication application = (WSApplication)
                            activity.getApplication();
                    List<MediaClip> mediaClips = new ArrayList<>();
                    mediaClips.add(mediaItem);
                    application.setDataList(mediaClips);
                    success = true;
                }
            }
            // A cursor is closed only when the query returned one; a null URI never opens a
            // cursor.
            cursor.close();
        }
        return success;
    }

    /**
     * Waits briefly for the copy task if the task has been started.
     */
    public void awaitCopy() {
        if (copyThread != null) {
            try {
                copyThread.join(100);
                // Cleared only after the join returns without interruption, so a later
                // copyResources does not wait on a thread that may already be done.
                copyThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

}

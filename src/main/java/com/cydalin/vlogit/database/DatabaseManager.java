/*
 * Keeps the app's SQLite records of projects, picked music, downloadable resources and version
 * flags, all reached through one shared instance. Every method that opens the database takes the
 * lock monitor, opens a writable database from the helper, does its reads or writes and closes the
 * database again before returning, so no connection stays open between calls. Multi-row writes
 * each run in one transaction. refreshProjects rebuilds the project rows from folders on disk. In
 * the download and version tables, the save methods raise an update flag when a newer version
 * arrives, and the reset methods clear it.
 */
package com.cydalin.vlogit.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cydalin.vlogit.WSApplication;
import com.cydalin.vlogit.data.AudioClip;
import com.cydalin.vlogit.data.CountedItem;
import com.cydalin.vlogit.data.MediaClip;
import com.cydalin.vlogit.nle.NLEProject;
import com.cydalin.vlogit.util.FileUtils;
import com.cydalin.vlogit.util.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class DatabaseManager {


    /**
     * Helper and the last opened database are static. The helper is built together with the first
     * instance in getInstance and cleared by release.
     */
    private static VloggerOpenHelper helper;
    private static SQLiteDatabase database;

    /**
     * Used only as a monitor: each method that opens the database synchronizes on it, so one
     * open-work-close cycle finishes before another begins.
     */
    private AtomicInteger lock = new AtomicInteger();

    private static DatabaseManager instance;


    /**
     * Creates the instance and the helper on the first call, and again after release has set
     * instance to null. The class-level synchronization stops two first callers from building two
     * helpers.
     */
    public synchronized static DatabaseManager getInstance() {
        if (null == instance) {
            instance = new DatabaseManager();
            helper = new VloggerOpenHelper(WSApplication.getAppContext());
        }
        return instance;
    }

    /**
     * Stores the handle in the static field so closeDatabase can close it. A method that opens and
     * then closes leaves the field null again.
     */
    private synchronized SQLiteDatabase openDatabase() {
        database = helper.getWritableDatabase();
        return database;
    }

    /**
     * A null project yields an empty ContentValues. The cover path is written to the thumbnail
     * column.
     */
    private ContentValues toContentValues(NLEProject project) {
        ContentValues values = new ContentValues();
        if (null != project) {
            values.put("path", project.getPath());
            values.put("title", project.getTitle());
            values.put("lastModifyTime", project.getTime());
            values.put("clipCount", project.getClipCount());
            values.put("duration", project.getDuration());
            values.put("xmlPath", project.getXmlPath());
            values.put("thumbnail", project.getCoverPath());
            values.put("exportTime", project.getExportTime());
        }
        return values;
    }

    /**
     * Nulling the field after closing makes a repeated call do nothing, as when release runs after
     * a data method has already closed the database.
     */
    private synchronized void closeDatabase() {
        if (null != database) {
            database.close();
            database = null;
        }
    }

    /**
     * Rebuilds projectTable from the Project directory. The table is emptied, and each
     * subdirectory whose project XML file still exists is inserted again. Every other entry in the
     * directory is deleted from disk. If the directory cannot be listed, the table is left as it
     * was.
     */
    public void refreshProjects() {
        synchronized (lock) {
            File[] files = new File(StorageUtils.getSubDirectory("Project").toString()).listFiles();
            if (null != files) {
                SQLiteDatabase database = openDatabase();
                if (null != database) {
                    database.beginTransaction();
                    // All rows go first, so a project whose folder vanished loses its row. The
                    // inserts below restore the rest within the same transaction.
                    database.delete(VloggerOpenHelper.TABLE_NAME_PROJECT, null, null);
                    for (int i = 0; i < files.length; i++) {
                        File file = files[i];
                        if (file.isDirectory()) {
                            // The value -1 marks duration and clip count as unknown when no info
                            // file is found or its name does not split into exactly two parts.
                            int clipCount = -1;
                            long duration = -1;
                            File[] subFiles = file.listFiles();
                            if (null != subFiles) {
                                for (int j = 0; j < subFiles.length; j++) {
                                    String subFileName = subFiles[j].getAbsolutePath();
                                    // The info file's name carries the data. For
                                    // ".../12000-3.OtherInfo", the text between the last slash and
                                    // the suffix is "12000-3", giving duration 12000 and clipCount
                                    // 3. Because of the break, only the first matching file is
                                    // read.
                                    if (subFileName.contains(".OtherInfo")) {
                                        String infoName = subFileName
                                                .substring(subFileName.lastIndexOf("/") + 1,
                                                        subFileName.lastIndexOf(".OtherInfo"));
                                        String[] parts = infoName.split("-");
                                        if (parts != null && parts.length == 2) {
                                            duration = Long.parseLong(parts[0]);
                                            clipCount = Integer.parseInt(parts[1]);
                                        }
                                        break;
                                    }
                                }
                            }
                            NLEProject project = new NLEProject();
                            project.setPath(file.getAbsolutePath());
                            // Whether the file named by getXmlPath exists, once the path is set,
                            // decides whether the folder is kept as a project or removed.
                            File xmlFile = new File(project.getXmlPath());
                            if (xmlFile.exists()) {
                                project.setDuration(duration);
                                project.setClipCount(clipCount);
                                project.setTitle(file.getName());
                                // The modify time and the export time both start as the XML file's
                                // last-modified time.
                                project.setTime(xmlFile.lastModified());
                                project.setExportTime(xmlFile.lastModified());
                                database.insert(VloggerOpenHelper.TABLE_NAME_PROJECT, null,
                                        toContentValues(project));
                            }
                            else {
                                // A folder without its XML file is deleted with all its contents
                                // and gets no row.
                                FileUtils.deleteRecursively(file);
                            }
                        }
                        else {
                            // Plain files lying directly in the Project directory are deleted too.
                            FileUtils.deleteRecursively(file);
                        }
                    }
                    // Marking success before endTransaction commits the delete and every insert
                    // together.
                    database.setTransactionSuccessful();
                    database.endTransaction();
                }
                closeDatabase();
            }
        }
    }

    /**
     * Rewrites every column of the row whose path equals the project's path. Returns true only if
     * at least one row changed, so false means no row has that path.
     */
    public boolean updateProject(NLEProject project) {
        synchronized (lock) {
            SQLiteDatabase database = openDatabase();
            boolean result = false;
            if (null != database) {
                ContentValues values = toContentValues(project);
                result = 0 < database.update(VloggerOpenHelper.TABLE_NAME_PROJECT, values,
                        "path = ? ", new String[] {
                                project.getPath()
                        });
            }
            closeDatabase();
            return result;
        }
    }

    /**
     * Returns projects newest first by lastModifyTime. Rows whose folder no longer exists are
     * skipped but left in the table. Size is measured from disk for each returned project on every
     * call.
     */
    public List<NLEProject> queryProjects() {
        synchronized (lock) {
            List<NLEProject> projects = new ArrayList<NLEProject>();
            SQLiteDatabase database = openDatabase();
            if (null != database) {
                Cursor cursor = database.query(VloggerOpenHelper.TABLE_NAME_PROJECT, new String[] {
                        " * "
                }, null, null, null, null, "lastModifyTime" + " DESC ");
                // An empty result skips the loop and returns an empty list.
                if (null != cursor && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        String path = cursor.getString(cursor.getColumnIndex("path"));
                        if (new File(path).exists()) {
                            NLEProject project = new NLEProject();
                            project.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                            project.setPath(path);
                            project.setDuration(cursor.getLong(cursor.getColumnIndex("duration")));
                            project.setTime(cursor.getLong(cursor
                                    .getColumnIndex("lastModifyTime")));
                            project.setExportTime(cursor
                                    .getLong(cursor.getColumnIndex("exportTime")));
                            project.setClipCount(cursor.getInt(cursor.getColumnIndex("clipCount")));
                            project.setSize(FileUtils.getFileSize(path));
                            projects.add(project);
                        }
                    }
                }
                if (null != cursor) {
                    cursor.close();
                }
            }
            closeDatabase();
            return projects;
        }
    }

    /**
     * Removes only the row whose path matches; files on disk are not touched. Returns true if a
     * row was removed.
     */
    public boolean deleteProject(String projectPath) {
        synchronized (lock) {
            SQLiteDatabase database = openDatabase();
            boolean result = false;
            if (null != database) {
                result = 0 < database.delete(VloggerOpenHelper.TABLE_NAME_PROJECT, "path = ? ",
                        new String[] {
                                projectPath
                        });
            }
            closeDatabase();
            return result;
        }
    }

    /**
     * Lists saved music whose file still exists as a regular file, deleting rows for missing files
     * or directories as it goes. Tracks whose path lies in the app directory are skipped but kept
     * in the table.
     */
    public List<AudioClip> queryMusics() {

        List<AudioClip> musicClips = new ArrayList<AudioClip>();
        synchronized (lock) {
            SQLiteDatabase database = openDatabase();
            if (null != database) {
                Cursor cursor = database.rawQuery("select * from musicTable", null);
                if (null != cursor) {
                    // getCount keeps an empty cursor out of the loop. With rows, moveToNext
                    // advances each pass and the else branch ends the loop after the last row.
                    while (cursor.getCount() > 0) {
                        if (cursor.moveToNext()) {
                            String path = cursor.getString(cursor.getColumnIndex("musicPath"));
                            String artist = cursor.getString(cursor.getColumnIndex("artist"));
                            String title = cursor.getString(cursor.getColumnIndex("title"));
                            String cover = cursor
                                    .getString(cursor.getColumnIndex("coverPath"));
                            long duration = cursor.getLong(cursor.getColumnIndex("duration"));
                            // The check uses contains, so any path that includes the app directory
                            // string is skipped.
                            if (path.contains(StorageUtils.getAppDirectory())) {
                                continue;
                            }
                            File file = new File(path);
                            if (!file.exists() || file.isDirectory()) {
                                // The stale row is deleted during the scan, so later calls no
                                // longer check it.
                                database.delete("musicTable", "musicPath=?", new String[] {
                                        path
                                });
                                continue;
                            }
                            AudioClip musicClip = new AudioClip(path, artist, title,
                                    cover, duration);
                            musicClips.add(musicClip);
                        }
                        else {
                            break;
                        }
                    }
                    cursor.close();
                }
                if (null != cursor) {
                    cursor.close();
                }
            }
            closeDatabase();
        }

        return musicClips;
    }

    /**
     * Replaces every row of musicTable inside one transaction. The list's entry at 0 is the
     * picker's placeholder row (MusicListFragment puts it there), so saving starts at 1.
     */
    public void saveMusics(List<AudioClip> musics) {
        synchronized (lock) {
            SQLiteDatabase database = openDatabase();
            if (null != database) {
                database.beginTransaction();
                // Deleting first makes the table a copy of the list, so a list of size 0 or 1
                // leaves the table empty.
                database.delete("musicTable", null, null);
                for (int i = 1; i < musics.size(); i++) {
                    AudioClip music = musics.get(i);
                    ContentValues values = new ContentValues();
                    values.put("musicPath", music.getMusicPath());
                    values.put("artist", music.getArtistName());
                    values.put("title", music.getTrackTitle());
                    values.put("coverPath", music.getCoverPath());
                    values.put("duration", music.getDuration());
                    database.insert("musicTable", null, values);
                }

                database.setTransactionSuccessful();
                database.endTransaction();

            }
            closeDatabase();
        }
    }

    /**
     * Merges version names and counts into versionTable. A new name is inserted with its update
     * flag set. For a known name, the stored code is replaced and the flag is raised only when the
     * incoming count is higher. With stored code 3, count 5 sets the flag and stores 5, while
     * count 2 stores 2 and leaves the flag as it was. A null or empty list does nothing and never
     * opens the database.
     */
    public void updateVersions(List<CountedItem> versions) {
        if (null != versions && versions.size() > 0) {
            synchronized (lock) {
                SQLiteDatabase database = openDatabase();
                if (null != database) {
                    database.beginTransaction();
                    for (int i = 0; i < versions.size(); i++) {
                        CountedItem version = versions.get(i);
                        Cursor cursor = database.query(VloggerOpenHelper.TABLE_NAME_VERSION,
                                new String[] {
                                        " * "
                                }, "versionName = ?", new String[] {
                                    version.getName()
                                }, null, null, null);

                        ContentValues values = new ContentValues();
                        if (null != cursor && cursor.getCount() > 0) {
                            // Only the first row for a name is compared, though the update below
                            // changes every row with that name.
                            cursor.moveToFirst();
                            if (version.getCount() > cursor.getInt(cursor
                                    .getColumnIndex(VloggerOpenHelper.VERSION_CODE))) {
                                values.put(VloggerOpenHelper.VERSION_UPDATE, 1);
                            }
                            values.put(VloggerOpenHelper.VERSION_CODE, version.getCount());
                            database.update(VloggerOpenHelper.TABLE_NAME_VERSION, values,
                                    "versionName = ?", new String[] {
                                        version.getName()
                                    });
                        }
                        else {
                            values.put("versionName", version.getName());
                            values.put(VloggerOpenHelper.VERSION_CODE, version.getCount());
                            values.put(VloggerOpenHelper.VERSION_UPDATE, 1);
                            database.insert(VloggerOpenHelper.TABLE_NAME_VERSION, null, values);
                        }
                        if (null != cursor) {
                            cursor.close();
                        }
                    }

                    database.setTransactionSuccessful();
                    database.endTransaction();
                }
                closeDatabase();
            }
        }
    }

    /**
     * Reads every download row of one type. The picture column becomes the media path, and visible
     * is true only when the row's update flag is 1.
     */
    public List<MediaClip> queryDownloads(String downloadType) {
        List<MediaClip> clips = new ArrayList<MediaClip>();
        synchronized (lock) {
            SQLiteDatabase database = openDatabase();
            if (null != database) {
                Cursor cursor = database.query(VloggerOpenHelper.TABLE_NAME_DOWNLOAD, new String[] {
                        " * "
                }, "downloadType = ?", new String[] {
                        downloadType
                }, null, null, null);
                if (null != cursor) {
                    while (cursor.getCount() > 0) {
                        if (cursor.moveToNext()) {
                            MediaClip clip = new MediaClip();
                            clip.setSourceName(cursor.getString(cursor.getColumnIndex("name")));
                            clip.setMediaPath(cursor.getString(cursor.getColumnIndex("picture")));
                            clip.setDownloadUrl(cursor.getString(cursor
                                    .getColumnIndex("downloadUrl")));
                            clip.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
                            clip.setVisible(1 == cursor.getInt(cursor
                                    .getColumnIndex(VloggerOpenHelper.DOWNLOAD_UPDATE)));
                            clip.setMd5(cursor.getString(cursor.getColumnIndex("md5")));
                            clip.setDownloadType(downloadType);
                            clips.add(clip);
                        }
                        else {
                            break;
                        }
                    }
                    cursor.close();
                }
                if (null != cursor) {
                    cursor.close();
                }
            }
            closeDatabase();
        }
        return clips;
    }

    /**
     * True only when a row for the name exists and its update flag is 0. An unknown name counts as
     * not latest.
     */
    public boolean isVersionLatest(String versionName) {
        synchronized (lock) {
            SQLiteDatabase database = openDatabase();
            boolean latest = false;
            if (null != database) {
                Cursor cursor = database.query(VloggerOpenHelper.TABLE_NAME_VERSION, new String[] {
                        " * "
                }, "versionName = ?", new String[] {
                    versionName
                }, null, null, null);
                if (null != cursor && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    if (0 == cursor.getInt(cursor.getColumnIndex(VloggerOpenHelper.VERSION_UPDATE))) {
                        latest = true;
                    }
                }

                if (null != cursor) {
                    cursor.close();
                }
            }
            closeDatabase();
            return latest;
        }
    }

    /**
     * Clears the update flag for the name. After that, isVersionLatest returns true for it until
     * updateVersions sees a higher count.
     */
    public void resetVersionUpdate(String versionName) {
        synchronized (lock) {
            SQLiteDatabase database = openDatabase();
            if (null != database) {
                ContentValues values = new ContentValues();
                values.put(VloggerOpenHelper.VERSION_UPDATE, 0);
                database.update(VloggerOpenHelper.TABLE_NAME_VERSION, values,
                        "versionName = ?", new String[] {
                            versionName
                        });
            }
            closeDatabase();
        }
    }

    /**
     * Merges clips of one type into downloadTable, keyed by type plus name. It sets each clip's
     * visible flag from the result, so the passed list is changed in place. A null or empty list
     * does nothing.
     */
    public void saveDownloads(List<MediaClip> clips, String downloadType) {
        if (null != clips && clips.size() > 0) {
            synchronized (lock) {
                SQLiteDatabase database = openDatabase();
                if (null != database) {
                    database.beginTransaction();
                    for (int i = 0; i < clips.size(); i++) {
                        Cursor cursor = null;
                        MediaClip clip = clips.get(i);
                        // These fields are written on both paths. The update flag is added only
                        // where the branch below decides it.
                        ContentValues values = new ContentValues();
                        values.put("name", clip.getSourceName());
                        values.put("downloadType", downloadType);
                        values.put("picture", clip.getMediaPath());
                        values.put("downloadUrl", clip.getDownloadUrl());
                        values.put("version", clip.getVersion());
                        values.put("md5", clip.getMd5());

                        cursor = database.query(VloggerOpenHelper.TABLE_NAME_DOWNLOAD, new String[] {
                                " * "
                        }, "downloadType = ? and name = ? ", new String[] {
                                downloadType,
                                clip.getSourceName()
                        }, null, null, null);
                        if (null != cursor && cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            // A higher incoming version raises the flag: with stored version 2,
                            // clip version 3 sets downloadUpdate to 1. Otherwise the flag column
                            // is absent from values, so the update keeps the stored flag and
                            // visible mirrors it. Version is still overwritten with the clip's
                            // value.
                            if (clip.getVersion() > cursor.getInt(cursor
                                    .getColumnIndex("version"))) {
                                values.put(VloggerOpenHelper.DOWNLOAD_UPDATE, 1);
                                clip.setVisible(true);
                            }
                            else {
                                clip.setVisible(1 == cursor.getInt(cursor
                                        .getColumnIndex(VloggerOpenHelper.DOWNLOAD_UPDATE)));
                            }
                            database.update(VloggerOpenHelper.TABLE_NAME_DOWNLOAD, values,
                                    "downloadType = ? and name = ? ", new String[] {
                                            downloadType,
                                            clip.getSourceName()
                                    });
                        }
                        else {
                            // A clip seen for the first time starts with no pending update and is
                            // hidden.
                            values.put(VloggerOpenHelper.DOWNLOAD_UPDATE, 0);
                            clip.setVisible(false);
                            database.insert(VloggerOpenHelper.TABLE_NAME_DOWNLOAD, null, values);
                        }
                        if (null != cursor) {
                            cursor.close();
                        }

                    }
                    database.setTransactionSuccessful();
                    database.endTransaction();
                }
                closeDatabase();
            }
        }
    }

    /**
     * Clears the flag on the row matching the clip's name and type. queryDownloads then reports
     * the clip as not visible, and saveDownloads keeps the flag cleared until a higher version
     * arrives.
     */
    public void resetDownloadUpdate(MediaClip clip) {
        synchronized (lock) {
            SQLiteDatabase database = openDatabase();
            if (null != database) {
                ContentValues values = new ContentValues();
                values.put(VloggerOpenHelper.DOWNLOAD_UPDATE, 0);
                database.update(VloggerOpenHelper.TABLE_NAME_DOWNLOAD, values,
                        "name = ? and downloadType = ? ",
                        new String[] {
                                clip.getSourceName(),
                                clip.getDownloadType()
                        });
            }
            closeDatabase();
        }
    }

    /**
     * Adds a row without looking for one with the same path. The schema has no unique constraint
     * on path, so two calls give two rows.
     */
    public void insertProject(NLEProject project) {
        synchronized (lock) {
            SQLiteDatabase database = openDatabase();
            if (null != database) {
                ContentValues values = toContentValues(project);
                database.insert(VloggerOpenHelper.TABLE_NAME_PROJECT, null, values);
            }
            closeDatabase();
        }
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private DatabaseManager() {
        //Empty
    }

    /**
     * Closes the database, drops the helper and clears the instance, so the next getInstance
     * builds both anew.
     */
    public void release() {
        closeDatabase();
        if (null != helper) {
            helper.shutdown();
            helper = null;
        }
        instance = null;
    }

}

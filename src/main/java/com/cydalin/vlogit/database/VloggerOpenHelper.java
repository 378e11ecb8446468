/*
 * Defines the SQLite file and the schema of the four tables DatabaseManager uses, and supplies
 * table and column names as constants. SQLiteOpenHelper calls onCreate on a fresh file and
 * onUpgrade when the stored version is below VERSION. The upgrade drops all four tables and
 * recreates them, so every saved project, music, download and version row is lost on each version
 * increase.
 */
package com.cydalin.vlogit.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class VloggerOpenHelper extends SQLiteOpenHelper {
    /**
     * Raising this number triggers onUpgrade on existing installs, which wipes all rows.
     */
    public static final int VERSION = 4;
    public static final String DATABASE_NAME = "vlogger.db";
    public static final String TABLE_NAME_VERSION = "versionTable";
    /**
     * This and DOWNLOAD_UPDATE name flag columns that default to 0. DatabaseManager sets them to 1
     * when a higher version arrives.
     */
    public static final String VERSION_UPDATE = "versionUpdate";
    public static final String DOWNLOAD_UPDATE = "downloadUpdate";
    public static final String TABLE_NAME_DOWNLOAD = "downloadTable";
    public static final String TABLE_NAME_PROJECT = "projectTable";
    public static final String VERSION_CODE = "versionCode";

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Apart from _id, no column has a unique constraint. Keeping path, name or versionName
        // unique rests on how DatabaseManager writes rows.
        db.execSQL("CREATE TABLE IF NOT EXISTS projectTable(_id INTEGER PRIMARY KEY autoincrement , path varchar(500) NOT NULL, title varchar(200), xmlPath varchar(500), duration INTEGER, clipCount INTEGER, lastModifyTime INTEGER, exportTime INTEGER, thumbnail varchar(200))");
        db.execSQL("CREATE TABLE IF NOT EXISTS musicTable(_id INTEGER PRIMARY KEY autoincrement, musicPath varchar(1024) NOT NULL, title varchar(1024), artist varchar(1024), duration INTEGER, coverPath varchar(1024));");
        db.execSQL("CREATE TABLE IF NOT EXISTS downloadTable(_id INTEGER PRIMARY KEY autoincrement, name varchar(1024) NOT NULL, downloadType varchar(1024), picture varchar(1024), downloadUrl varchar(1024), version INTEGER, downloadUpdate INTEGER DEFAULT '0' , md5 varchar(1024));");
        db.execSQL("CREATE TABLE IF NOT EXISTS versionTable(_id INTEGER PRIMARY KEY autoincrement, versionName varchar(1024) NOT NULL, versionUpdate INTEGER DEFAULT '0' , versionCode INTEGER);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        upgradeTables(db, oldVersion, newVersion);
    }

    public void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion) {

        // The old and new version numbers are ignored: every upgrade drops all tables, whatever
        // they hold.
        dropTable(db, TABLE_NAME_PROJECT);
        dropTable(db, TABLE_NAME_MUSIC);
        dropTable(db, TABLE_NAME_DOWNLOAD);
        dropTable(db, TABLE_NAME_VERSION);
        // These statements repeat onCreate's, so a schema change has to be made in both places.
        db.execSQL("CREATE TABLE IF NOT EXISTS projectTable(_id INTEGER PRIMARY KEY autoincrement , path varchar(500) NOT NULL, title varchar(200), xmlPath varchar(500), duration INTEGER, clipCount INTEGER, lastModifyTime INTEGER, exportTime INTEGER, thumbnail varchar(200))");
        db.execSQL("CREATE TABLE IF NOT EXISTS musicTable(_id INTEGER PRIMARY KEY autoincrement, musicPath varchar(1024) NOT NULL, title varchar(1024), artist varchar(1024), duration INTEGER, coverPath varchar(1024));");
        db.execSQL("CREATE TABLE IF NOT EXISTS downloadTable(_id INTEGER PRIMARY KEY autoincrement, name varchar(1024) NOT NULL, downloadType varchar(1024), picture varchar(1024), downloadUrl varchar(1024), version INTEGER, downloadUpdate INTEGER DEFAULT '0' , md5 varchar(1024));");
        db.execSQL("CREATE TABLE IF NOT EXISTS versionTable(_id INTEGER PRIMARY KEY autoincrement, versionName varchar(1024) NOT NULL, versionUpdate INTEGER DEFAULT '0' , versionCode INTEGER);");
    }

    /**
     * Any SQL error is swallowed and reported only as false, a result upgradeTables does not read.
     */
    private boolean dropTable(SQLiteDatabase db, String tableName) {
        try {
            String sql = "DROP TABLE IF EXISTS " + tableName;
            db.execSQL(sql);
            return true;
        }
        catch (Exception e) {
            return false;
        }

    }

    public VloggerOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    public void shutdown(){
    }
    /**
     * Kept private; DatabaseManager names musicTable with a string literal.
     */
    private static final String TABLE_NAME_MUSIC = "musicTable";

}

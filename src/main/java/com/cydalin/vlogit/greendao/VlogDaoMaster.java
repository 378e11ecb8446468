/*
 * Wires a greenDAO schema at version 3. The constructor registers the four DAO classes so their
 * configs appear in daoConfigMap, and each new session clones those configs. createAllTables
 * creates the four tables, and the nested OpenHelper calls it with ifNotExists false when the
 * database file is new.
 */
package com.cydalin.vlogit.greendao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

public class VlogDaoMaster extends AbstractDaoMaster {

    public static void createAllTables(Database db, boolean ifNotExists) {
        ClipResourceColumnDao.createTable(db, ifNotExists);
        DownloadRequestColumnDao.createTable(db, ifNotExists);
        FileBlockRequestColumnDao.createTable(db, ifNotExists);
        ClipReverseMappingDao.createTable(db, ifNotExists);
    }

    public VlogDaoMaster(Database db) {
        // Schema version 3, the same number OpenHelper passes to DatabaseOpenHelper.
        super(db, 3);
        registerDaoClass(ClipResourceColumnDao.class);
        registerDaoClass(DownloadRequestColumnDao.class);
        registerDaoClass(FileBlockRequestColumnDao.class);
        registerDaoClass(ClipReverseMappingDao.class);
    }

    @Override
    public VlogDaoSession newSession() {
        return new VlogDaoSession(this.db, IdentityScopeType.Session, this.daoConfigMap);
    }

    @Override
    public VlogDaoSession newSession(IdentityScopeType type) {
        return new VlogDaoSession(this.db, type, this.daoConfigMap);
    }

    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory cursorFactory) {
            super(context, name, cursorFactory, 3);
        }

        @Override // DatabaseOpenHelper
        public void onCreate(Database db) {
            VlogDaoMaster.createAllTables(db, false);
        }
    }

    /**
     * Adds nothing to OpenHelper except being a concrete class that can be instantiated.
     */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory cursorFactory) {
            super(context, name, cursorFactory);
        }
    }
}

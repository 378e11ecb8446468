package com.cydalin.vlogit.greendao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import f.a.a.j.d_2;

/**
 * The four DAO classes registered below are the same four whose tables createAllTables creates.
 */
public class VlogDaoMaster extends f.a.a.b_2 {

    /**
     * Creates the four DAO tables in a fixed order and passes ifNotExists through unchanged to
     * each one.
     */
    public static void createAllTables(f.a.a.i.a_2 db, boolean ifNotExists) {
        ClipResourceColumnDao.createTable(db, ifNotExists);
        DownloadRequestColumnDao.createTable(db, ifNotExists);
        FileBlockRequestColumnDao.createTable(db, ifNotExists);
        ClipReverseMappingDao.createTable(db, ifNotExists);
    }

    public VlogDaoMaster(f.a.a.i.a_2 db) {
        // OpenHelper passes the same 3, so change both together.
        super(db, 3);
        a(ClipResourceColumnDao.class);
        a(DownloadRequestColumnDao.class);
        a(FileBlockRequestColumnDao.class);
        a(ClipReverseMappingDao.class);
    }

    @Override
    public VlogDaoSession a() {
        return new VlogDaoSession(this.a, d_2.Session, this.b);
    }

    public static abstract class OpenHelper extends f.a.a.i.b_2 {
        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory cursorFactory) {
            super(context, name, cursorFactory, 3);
        }

        @Override // f.a.a.i.b_2
        public void a(f.a.a.i.a_2 db) {
            VlogDaoMaster.createAllTables(db, false);
        }
    }

    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory cursorFactory) {
            super(context, name, cursorFactory);
        }
    }
}

/*
 * Maps DownloadRequest entities to the DOWNLOAD_REQUEST_COLUMN table for greenDAO. The key is a
 * caller-supplied text ID rather than a generated row id. The Properties ordinals match the
 * createTable column order, the cursor offsets, and the bind positions, which are one higher.
 * String columns may be NULL, while the int and long columns are NOT NULL and are always bound and
 * read directly.
 */
package com.cydalin.vlogit.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.cydalin.business.download.db.DownloadRequest;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "DOWNLOAD_REQUEST_COLUMN".
*/
public class DownloadRequestColumnDao extends AbstractDao<DownloadRequest, String> {

    public static final String TABLENAME = "DOWNLOAD_REQUEST_COLUMN";

    /**
     * Properties of entity DownloadRequest and their column names.
     */
    public static class Properties {
        /**
         * ID is a TEXT primary key, so its value comes from the entity and is never generated by
         * SQLite.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
        public final static Property Sources = new Property(1, String.class, "sources", false, "SOURCES");
        public final static Property DownloadPath = new Property(2, String.class, "downloadPath", false, "DOWNLOAD_PATH");
        public final static Property DownloadFileName = new Property(3, String.class, "downloadFileName", false, "DOWNLOAD_FILE_NAME");
        public final static Property Priority = new Property(4, int.class, "priority", false, "PRIORITY");
        public final static Property MaxRetryTimes = new Property(5, int.class, "maxRetryTimes", false, "MAX_RETRY_TIMES");
        public final static Property TmpFile = new Property(6, String.class, "tmpFile", false, "TMP_FILE");
        public final static Property BlockSize = new Property(7, long.class, "blockSize", false, "BLOCK_SIZE");
        public final static Property TotalLength = new Property(8, long.class, "totalLength", false, "TOTAL_LENGTH");
    }


    public DownloadRequestColumnDao(DaoConfig config, VlogDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Every primitive field maps to a NOT NULL INTEGER column, and the string fields other
        // than ID are nullable TEXT.
        db.execSQL("CREATE TABLE " + constraint + "\"DOWNLOAD_REQUEST_COLUMN\" (" +
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"SOURCES\" TEXT," + // 1: sources
                "\"DOWNLOAD_PATH\" TEXT," + // 2: downloadPath
                "\"DOWNLOAD_FILE_NAME\" TEXT," + // 3: downloadFileName
                "\"PRIORITY\" INTEGER NOT NULL ," + // 4: priority
                "\"MAX_RETRY_TIMES\" INTEGER NOT NULL ," + // 5: maxRetryTimes
                "\"TMP_FILE\" TEXT," + // 6: tmpFile
                "\"BLOCK_SIZE\" INTEGER NOT NULL ," + // 7: blockSize
                "\"TOTAL_LENGTH\" INTEGER NOT NULL );"); // 8: totalLength
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DOWNLOAD_REQUEST_COLUMN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DownloadRequest entity) {
        // Clearing first makes skipped null strings bind as NULL instead of keeping the previous
        // entity's values.
        stmt.clearBindings();
 
        // The entity must carry an id before insert. Leaving it unbound stores NULL, which the NOT
        // NULL primary key rejects.
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
 
        String sources = entity.getSources();
        if (sources != null) {
            stmt.bindString(2, sources);
        }
 
        String downloadPath = entity.getDownloadPath();
        if (downloadPath != null) {
            stmt.bindString(3, downloadPath);
        }
 
        String downloadFileName = entity.getDownloadFileName();
        if (downloadFileName != null) {
            stmt.bindString(4, downloadFileName);
        }
        // Primitive fields are bound without null checks, at ordinal + 1. For example, priority
        // has ordinal 4 and binds at position 5.
        stmt.bindLong(5, entity.getPriority());
        stmt.bindLong(6, entity.getMaxRetryTimes());
 
        String tmpFile = entity.getTmpFile();
        if (tmpFile != null) {
            stmt.bindString(7, tmpFile);
        }
        stmt.bindLong(8, entity.getBlockSize());
        stmt.bindLong(9, entity.getTotalLength());
    }

    /**
     * Must stay identical to the DatabaseStatement overload, position for position.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, DownloadRequest entity) {
        stmt.clearBindings();
 
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
 
        String sources = entity.getSources();
        if (sources != null) {
            stmt.bindString(2, sources);
        }
 
        String downloadPath = entity.getDownloadPath();
        if (downloadPath != null) {
            stmt.bindString(3, downloadPath);
        }
 
        String downloadFileName = entity.getDownloadFileName();
        if (downloadFileName != null) {
            stmt.bindString(4, downloadFileName);
        }
        stmt.bindLong(5, entity.getPriority());
        stmt.bindLong(6, entity.getMaxRetryTimes());
 
        String tmpFile = entity.getTmpFile();
        if (tmpFile != null) {
            stmt.bindString(7, tmpFile);
        }
        stmt.bindLong(8, entity.getBlockSize());
        stmt.bindLong(9, entity.getTotalLength());
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is the text ID column at the entity's starting offset.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    @Override
    public DownloadRequest readEntity(Cursor cursor, int offset) {
        // The NOT NULL primitive columns are read directly, and only the TEXT columns are guarded
        // with isNull.
        DownloadRequest entity = new DownloadRequest(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // sources
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // downloadPath
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // downloadFileName
            cursor.getInt(offset + 4), // priority
            cursor.getInt(offset + 5), // maxRetryTimes
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // tmpFile
            cursor.getLong(offset + 7), // blockSize
            cursor.getLong(offset + 8) // totalLength
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, DownloadRequest entity, int offset) {
        // Overwrites every field of the given entity, using the same offsets as the constructor
        // overload.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setSources(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDownloadPath(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDownloadFileName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setPriority(cursor.getInt(offset + 4));
        entity.setMaxRetryTimes(cursor.getInt(offset + 5));
        entity.setTmpFile(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setBlockSize(cursor.getLong(offset + 7));
        entity.setTotalLength(cursor.getLong(offset + 8));
     }
    
    /**
     * The SQLite rowId is ignored, because the key is the entity's own text id and stays unchanged
     * by the insert.
     */
    @Override
    protected final String updateKeyAfterInsert(DownloadRequest entity, long rowId) {
        return entity.getId();
    }
    
    @Override
    public String getKey(DownloadRequest entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * Reports true whenever the entity already holds an id, which must be set before insert for
     * this table.
     */
    @Override
    public boolean hasKey(DownloadRequest entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    

}

/*
 * Maps FileBlockRequest entities to the FILE_BLOCK_REQUEST_COLUMN table for greenDAO, keyed by a
 * caller-supplied text BLOCK_ID. The Properties ordinals fix the column order that createTable,
 * the bind positions (ordinal + 1) and the cursor offsets all share. Only BLOCK_ID and SOURCES are
 * TEXT, and every other column is a NOT NULL INTEGER that is always bound and read directly.
 */
package com.cydalin.vlogit.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.cydalin.business.download.db.FileBlockRequest;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "FILE_BLOCK_REQUEST_COLUMN".
 */
public class FileBlockRequestColumnDao extends AbstractDao<FileBlockRequest, String> {

    public static final String TABLENAME = "FILE_BLOCK_REQUEST_COLUMN";

    /**
     * Properties of entity FileBlockRequest and their column names.
     */
    public static class Properties {
        /**
         * BLOCK_ID is the TEXT primary key, so each row's key comes from the entity and not from
         * SQLite.
         */
        public final static Property BlockId = new Property(0, String.class, "blockId", true, "BLOCK_ID");
        public final static Property RawReqId = new Property(1, long.class, "rawReqId", false, "RAW_REQ_ID");
        public final static Property Sources = new Property(2, String.class, "sources", false, "SOURCES");
        public final static Property BlockIndex = new Property(3, int.class, "blockIndex", false, "BLOCK_INDEX");
        public final static Property Start = new Property(4, long.class, "start", false, "START");
        public final static Property End = new Property(5, long.class, "end", false, "END");
        public final static Property DownloadedBytes = new Property(6, long.class, "downloadedBytes", false, "DOWNLOADED_BYTES");
        public final static Property UpdatedTime = new Property(7, long.class, "updatedTime", false, "UPDATED_TIME");
    }


    public FileBlockRequestColumnDao(DaoConfig config, VlogDaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // "START" and "END" are quoted like every other identifier here, so the SQL keyword END is
        // accepted as a column name.
        db.execSQL("CREATE TABLE " + constraint + "\"FILE_BLOCK_REQUEST_COLUMN\" (" +
                "\"BLOCK_ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: blockId
                "\"RAW_REQ_ID\" INTEGER NOT NULL ," + // 1: rawReqId
                "\"SOURCES\" TEXT," + // 2: sources
                "\"BLOCK_INDEX\" INTEGER NOT NULL ," + // 3: blockIndex
                "\"START\" INTEGER NOT NULL ," + // 4: start
                "\"END\" INTEGER NOT NULL ," + // 5: end
                "\"DOWNLOADED_BYTES\" INTEGER NOT NULL ," + // 6: downloadedBytes
                "\"UPDATED_TIME\" INTEGER NOT NULL );"); // 7: updatedTime
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"FILE_BLOCK_REQUEST_COLUMN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, FileBlockRequest entity) {
        // Clearing first lets skipped null strings go in as NULL rather than reusing earlier
        // bindings.
        stmt.clearBindings();

        // A null blockId leaves the key unbound, and the NOT NULL primary key then rejects the
        // insert.
        String blockId = entity.getBlockId();
        if (blockId != null) {
            stmt.bindString(1, blockId);
        }
        // The long and int fields are always bound, at ordinal + 1. For example, start has ordinal
        // 4 and binds at position 5.
        stmt.bindLong(2, entity.getRawReqId());

        String sources = entity.getSources();
        if (sources != null) {
            stmt.bindString(3, sources);
        }
        stmt.bindLong(4, entity.getBlockIndex());
        stmt.bindLong(5, entity.getStart());
        stmt.bindLong(6, entity.getEnd());
        stmt.bindLong(7, entity.getDownloadedBytes());
        stmt.bindLong(8, entity.getUpdatedTime());
    }

    /**
     * Must bind exactly the same positions as the DatabaseStatement overload.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, FileBlockRequest entity) {
        stmt.clearBindings();

        String blockId = entity.getBlockId();
        if (blockId != null) {
            stmt.bindString(1, blockId);
        }
        stmt.bindLong(2, entity.getRawReqId());

        String sources = entity.getSources();
        if (sources != null) {
            stmt.bindString(3, sources);
        }
        stmt.bindLong(4, entity.getBlockIndex());
        stmt.bindLong(5, entity.getStart());
        stmt.bindLong(6, entity.getEnd());
        stmt.bindLong(7, entity.getDownloadedBytes());
        stmt.bindLong(8, entity.getUpdatedTime());
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is the text BLOCK_ID at the entity's starting offset.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public FileBlockRequest readEntity(Cursor cursor, int offset) {
        // Only blockId and sources can be NULL, so only those two columns are checked with isNull.
        FileBlockRequest entity = new FileBlockRequest(
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // blockId
                cursor.getLong(offset + 1), // rawReqId
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // sources
                cursor.getInt(offset + 3), // blockIndex
                cursor.getLong(offset + 4), // start
                cursor.getLong(offset + 5), // end
                cursor.getLong(offset + 6), // downloadedBytes
                cursor.getLong(offset + 7) // updatedTime
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, FileBlockRequest entity, int offset) {
        // Refills an existing entity in place, using the same offsets as the constructing
        // overload.
        entity.setBlockId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setRawReqId(cursor.getLong(offset + 1));
        entity.setSources(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setBlockIndex(cursor.getInt(offset + 3));
        entity.setStart(cursor.getLong(offset + 4));
        entity.setEnd(cursor.getLong(offset + 5));
        entity.setDownloadedBytes(cursor.getLong(offset + 6));
        entity.setUpdatedTime(cursor.getLong(offset + 7));
    }

    /**
     * Returns the entity's own blockId and ignores rowId, since the key is not the SQLite row id.
     */
    @Override
    protected final String updateKeyAfterInsert(FileBlockRequest entity, long rowId) {
        return entity.getBlockId();
    }

    @Override
    public String getKey(FileBlockRequest entity) {
        if (entity != null) {
            return entity.getBlockId();
        } else {
            return null;
        }
    }

    /**
     * The key counts as present only when blockId is non-null.
     */
    @Override
    public boolean hasKey(FileBlockRequest entity) {
        return entity.getBlockId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}

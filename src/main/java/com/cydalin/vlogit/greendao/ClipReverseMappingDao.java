/*
 * Maps ReverseMapping entities to the CLIP_REVERSE_MAPPING table for greenDAO. The Properties
 * ordinals, the column order in createTable, the statement bind positions (ordinal + 1) and the
 * cursor offsets (offset + ordinal) all follow one order. Any column change must update every one
 * of them together. The key is the autoincrement "_id" column, which is copied back into the
 * entity after an insert.
 */
package com.cydalin.vlogit.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.cydalin.business.reverse.mapping.ReverseMapping;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "CLIP_REVERSE_MAPPING".
*/
public class ClipReverseMappingDao extends AbstractDao<ReverseMapping, Long> {

    public static final String TABLENAME = "CLIP_REVERSE_MAPPING";

    /**
     * Properties of entity ReverseMapping and their column names.
     */
    public static class Properties {
        /**
         * The ordinal 0 column is named "_id", while the entity field is "id".
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ProjectPath = new Property(1, String.class, "projectPath", false, "PROJECT_PATH");
        public final static Property OriginalPath = new Property(2, String.class, "originalPath", false, "ORIGINAL_PATH");
        public final static Property ReversePath = new Property(3, String.class, "reversePath", false, "REVERSE_PATH");
    }


    public ClipReverseMappingDao(DaoConfig config, VlogDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, the statement becomes "CREATE TABLE IF NOT EXISTS ...", so
        // repeated calls leave an existing table alone.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"CLIP_REVERSE_MAPPING\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"PROJECT_PATH\" TEXT," + // 1: projectPath
                "\"ORIGINAL_PATH\" TEXT," + // 2: originalPath
                "\"REVERSE_PATH\" TEXT);"); // 3: reversePath
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CLIP_REVERSE_MAPPING\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ReverseMapping entity) {
        // Statements are reused, and null fields are skipped rather than bound. Clearing first
        // stops the previous entity's values from carrying over, so skipped columns go in as NULL.
        stmt.clearBindings();
 
        // A null id leaves position 1 as NULL, so SQLite assigns a new row id to the INTEGER
        // PRIMARY KEY column.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String projectPath = entity.getProjectPath();
        if (projectPath != null) {
            stmt.bindString(2, projectPath);
        }
 
        String originalPath = entity.getOriginalPath();
        if (originalPath != null) {
            stmt.bindString(3, originalPath);
        }
 
        String reversePath = entity.getReversePath();
        if (reversePath != null) {
            stmt.bindString(4, reversePath);
        }
    }

    /**
     * Mirrors the DatabaseStatement overload for the platform SQLiteStatement. Both overloads must
     * bind the same positions.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, ReverseMapping entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String projectPath = entity.getProjectPath();
        if (projectPath != null) {
            stmt.bindString(2, projectPath);
        }
 
        String originalPath = entity.getOriginalPath();
        if (originalPath != null) {
            stmt.bindString(3, originalPath);
        }
 
        String reversePath = entity.getReversePath();
        if (reversePath != null) {
            stmt.bindString(4, reversePath);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the row, so the key is read at offset +
        // 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public ReverseMapping readEntity(Cursor cursor, int offset) {
        // Every column here is nullable, so each one is checked with isNull before it is read.
        ReverseMapping entity = new ReverseMapping(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // projectPath
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // originalPath
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // reversePath
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, ReverseMapping entity, int offset) {
        // Refills an existing entity in place, using the same offsets as the constructing
        // overload.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setProjectPath(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setOriginalPath(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setReversePath(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
     }
    
    /**
     * Because "_id" is an INTEGER PRIMARY KEY, the SQLite row id returned by the insert is the key
     * itself.
     */
    @Override
    protected final Long updateKeyAfterInsert(ReverseMapping entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(ReverseMapping entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * Reports true only once an id has been assigned, for example after updateKeyAfterInsert.
     */
    @Override
    public boolean hasKey(ReverseMapping entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    

}

/*
 * Maps ClipResourceEntity objects to rows of CLIP_RESOURCE_COLUMN for the greenDAO base class,
 * which calls these hooks. createTable and dropTable shape the table. bindValues writes the 21
 * fields into a prepared insert or update statement, and readKey and both readEntity methods turn
 * a cursor row back into an id or an entity. For each field three positions must agree: the
 * Property ordinal, the bind index, which is the ordinal plus one, and the cursor column, which is
 * offset plus the ordinal. The key is the entity's own String id, so inserts never take it from
 * the SQLite row id.
 */
package com.cydalin.vlogit.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import app.clip.ClipResourceEntity;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "CLIP_RESOURCE_COLUMN".
*/
public class ClipResourceColumnDao extends AbstractDao<ClipResourceEntity, String> {

    /**
     * Keyed by the entity's String id (ClipResource.uniqueKey), not by the SQLite rowid.
     */
    public static final String TABLENAME = "CLIP_RESOURCE_COLUMN";

    /**
     * Properties of entity ClipResourceEntity and their column names.
     */
    public static class Properties {
        /**
         * Ordinals follow the ClipResourceEntity constructor and must match the createTable column
         * order and the readEntity offsets. Order is the sortOrder column.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
        /**
         * Every String property maps to a nullable TEXT column; bindValues leaves a null one
         * unbound, and the readers turn SQL NULL back into null.
         */
        public final static Property Key = new Property(1, String.class, "key", false, "KEY");
        /**
         * Every int property maps to an INTEGER NOT NULL column, is always bound, and is read with
         * getInt without a null check.
         */
        public final static Property Type = new Property(2, int.class, "type", false, "TYPE");
        public final static Property LocalPath = new Property(3, String.class, "localPath", false, "LOCAL_PATH");
        public final static Property ThumbnailUrl = new Property(4, String.class, "thumbnailUrl", false, "THUMBNAIL_URL");
        public final static Property Md5 = new Property(5, String.class, "md5", false, "MD5");
        public final static Property Url = new Property(6, String.class, "url", false, "URL");
        public final static Property Width = new Property(7, int.class, "width", false, "WIDTH");
        public final static Property Duration = new Property(8, int.class, "duration", false, "DURATION");
        public final static Property Size = new Property(9, int.class, "size", false, "SIZE");
        public final static Property Tag = new Property(10, String.class, "tag", false, "TAG");
        public final static Property Title = new Property(11, String.class, "title", false, "TITLE");
        public final static Property Cover = new Property(12, String.class, "cover", false, "COVER");
        public final static Property Category = new Property(13, int.class, "category", false, "CATEGORY");
        public final static Property Description = new Property(14, String.class, "description", false, "DESCRIPTION");
        public final static Property PreviewJson = new Property(15, String.class, "previewJson", false, "PREVIEW_JSON");
        public final static Property ProfileJson = new Property(16, String.class, "profileJson", false, "PROFILE_JSON");
        /**
         * Named Order here but bound and read as sortOrder at ordinal 17, so the SQL column is
         * SORT_ORDER.
         */
        public final static Property Order = new Property(17, int.class, "sortOrder", false, "SORT_ORDER");
        public final static Property Label = new Property(18, String.class, "label", false, "LABEL");
        public final static Property Status = new Property(19, int.class, "status", false, "STATUS");
        /**
         * Version has the last ordinal, 20, which gives the 21 bind slots and the offset + 20
         * read.
         */
        public final static Property Version = new Property(20, int.class, "version", false, "VERSION");
    }


    /**
     * The config carries the table name, columns and statements that the base class uses together
     * with the hooks below.
     */
    public ClipResourceColumnDao(DaoConfig config, VlogDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists set, the statement does nothing on a database that already has the
        // table.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order here must follow the Property ordinals, because readEntity reads by
        // position and not by name.
        db.execSQL("CREATE TABLE " + constraint + "\"CLIP_RESOURCE_COLUMN\" (" +
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"KEY\" TEXT," + // 1: key
                "\"TYPE\" INTEGER NOT NULL ," + // 2: type
                "\"LOCAL_PATH\" TEXT," + // 3: localPath
                "\"THUMBNAIL_URL\" TEXT," + // 4: thumbnailUrl
                "\"MD5\" TEXT," + // 5: md5
                "\"URL\" TEXT," + // 6: url
                "\"WIDTH\" INTEGER NOT NULL ," + // 7: width
                "\"DURATION\" INTEGER NOT NULL ," + // 8: duration
                "\"SIZE\" INTEGER NOT NULL ," + // 9: size
                "\"TAG\" TEXT," + // 10: tag
                "\"TITLE\" TEXT," + // 11: title
                "\"COVER\" TEXT," + // 12: cover
                "\"CATEGORY\" INTEGER NOT NULL ," + // 13: category
                "\"DESCRIPTION\" TEXT," + // 14: description
                "\"PREVIEW_JSON\" TEXT," + // 15: previewJson
                "\"PROFILE_JSON\" TEXT," + // 16: profileJson
                "\"SORT_ORDER\" INTEGER NOT NULL ," + // 17: sortOrder
                "\"LABEL\" TEXT," + // 18: label
                "\"STATUS\" INTEGER NOT NULL ," + // 19: status
                "\"VERSION\" INTEGER NOT NULL );"); // 20: version
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Without ifExists, dropping a table that is not there makes execSQL fail.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CLIP_RESOURCE_COLUMN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ClipResourceEntity entity) {
        // Clears earlier bindings so that every null field skipped below reads as SQL NULL, not as
        // a value left over from the last use of the reused statement.
        stmt.clearBindings();
 
        // Each nullable String is read into a local once and bound only when present.
        String id = entity.getId();
        if (id != null) {
            // The bind index is the ordinal plus one because SQLite parameters count from 1, so
            // the id, ordinal 0, goes to slot 1.
            stmt.bindString(1, id);
        }
 
        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(2, key);
        }
        // Primitive ints need no null check; type, ordinal 2, goes to slot 3.
        stmt.bindLong(3, entity.getType());
 
        String localPath = entity.getLocalPath();
        if (localPath != null) {
            stmt.bindString(4, localPath);
        }
 
        String thumbnailUrl = entity.getThumbnailUrl();
        if (thumbnailUrl != null) {
            stmt.bindString(5, thumbnailUrl);
        }
 
        String md5 = entity.getMd5();
        if (md5 != null) {
            stmt.bindString(6, md5);
        }
 
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(7, url);
        }
        // width, duration and size, ordinals 7 to 9, go to slots 8 to 10.
        stmt.bindLong(8, entity.getWidth());
        stmt.bindLong(9, entity.getDuration());
        stmt.bindLong(10, entity.getSize());
 
        String tag = entity.getTag();
        if (tag != null) {
            stmt.bindString(11, tag);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(12, title);
        }
 
        String cover = entity.getCover();
        if (cover != null) {
            stmt.bindString(13, cover);
        }
        stmt.bindLong(14, entity.getCategory());
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(15, description);
        }
 
        String previewJson = entity.getPreviewJson();
        if (previewJson != null) {
            stmt.bindString(16, previewJson);
        }
 
        String profileJson = entity.getProfileJson();
        if (profileJson != null) {
            stmt.bindString(17, profileJson);
        }
        // sortOrder, the Order property at ordinal 17, binds at slot 18.
        stmt.bindLong(18, entity.getSortOrder());
 
        String label = entity.getLabel();
        if (label != null) {
            stmt.bindString(19, label);
        }
        stmt.bindLong(20, entity.getStatus());
        // Version fills the last slot, 21, so the statement must have 21 parameters.
        stmt.bindLong(21, entity.getVersion());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, ClipResourceEntity entity) {
        // Same binding as the DatabaseStatement overload above, for a plain SQLiteStatement; a
        // change to one must be made in the other too.
        stmt.clearBindings();
 
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
 
        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(2, key);
        }
        stmt.bindLong(3, entity.getType());
 
        String localPath = entity.getLocalPath();
        if (localPath != null) {
            stmt.bindString(4, localPath);
        }
 
        String thumbnailUrl = entity.getThumbnailUrl();
        if (thumbnailUrl != null) {
            stmt.bindString(5, thumbnailUrl);
        }
 
        String md5 = entity.getMd5();
        if (md5 != null) {
            stmt.bindString(6, md5);
        }
 
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(7, url);
        }
        stmt.bindLong(8, entity.getWidth());
        stmt.bindLong(9, entity.getDuration());
        stmt.bindLong(10, entity.getSize());
 
        String tag = entity.getTag();
        if (tag != null) {
            stmt.bindString(11, tag);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(12, title);
        }
 
        String cover = entity.getCover();
        if (cover != null) {
            stmt.bindString(13, cover);
        }
        stmt.bindLong(14, entity.getCategory());
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(15, description);
        }
 
        String previewJson = entity.getPreviewJson();
        if (previewJson != null) {
            stmt.bindString(16, previewJson);
        }
 
        String profileJson = entity.getProfileJson();
        if (profileJson != null) {
            stmt.bindString(17, profileJson);
        }
        stmt.bindLong(18, entity.getSortOrder());
 
        String label = entity.getLabel();
        if (label != null) {
            stmt.bindString(19, label);
        }
        stmt.bindLong(20, entity.getStatus());
        stmt.bindLong(21, entity.getVersion());
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The id is the first of the entity's columns, so it sits at offset itself; a NULL id
        // gives null.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    @Override
    public ClipResourceEntity readEntity(Cursor cursor, int offset) {
        // Arguments follow the constructor's order, which is the ordinal order. offset shifts
        // every read, so with offset 5 the id comes from column 5 and version from column 25.
        ClipResourceEntity entity = new ClipResourceEntity(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // key
            cursor.getInt(offset + 2), // type
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // localPath
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // thumbnailUrl
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // md5
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // url
            cursor.getInt(offset + 7), // width
            cursor.getInt(offset + 8), // duration
            cursor.getInt(offset + 9), // size
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // tag
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // title
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // cover
            cursor.getInt(offset + 13), // category
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // description
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // previewJson
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // profileJson
            cursor.getInt(offset + 17), // sortOrder
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // label
            cursor.getInt(offset + 19), // status
            cursor.getInt(offset + 20) // version
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, ClipResourceEntity entity, int offset) {
        // Refills an existing entity through its setters instead of building a new one; each
        // offset matches the constructor call above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setKey(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        // Integer columns are read directly; their NOT NULL constraint keeps them from being NULL
        // in rows this table holds.
        entity.setType(cursor.getInt(offset + 2));
        entity.setLocalPath(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setThumbnailUrl(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setMd5(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setUrl(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setWidth(cursor.getInt(offset + 7));
        entity.setDuration(cursor.getInt(offset + 8));
        entity.setSize(cursor.getInt(offset + 9));
        entity.setTag(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setTitle(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setCover(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setCategory(cursor.getInt(offset + 13));
        entity.setDescription(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setPreviewJson(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setProfileJson(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setSortOrder(cursor.getInt(offset + 17));
        entity.setLabel(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setStatus(cursor.getInt(offset + 19));
        // version, the last column, is at offset + 20, so a row read from offset k spans columns k
        // to k + 20.
        entity.setVersion(cursor.getInt(offset + 20));
     }
    
    @Override
    protected final String updateKeyAfterInsert(ClipResourceEntity entity, long rowId) {
        // The row id that SQLite assigns is ignored, since the key is the String id the entity
        // already carries before the insert.
        return entity.getId();
    }
    
    @Override
    public String getKey(ClipResourceEntity entity) {
        // A null entity gives null; any other gives the same id used as the primary key.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(ClipResourceEntity entity) {
        // An entity with no id has no key yet; because the ID column is NOT NULL, such an entity
        // cannot be stored.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // True fits the setter-based readEntity overload, which can refresh an entity already in
        // memory.
        return true;
    }
    
}

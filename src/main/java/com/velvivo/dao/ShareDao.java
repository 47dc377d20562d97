/*
 * Maps Share objects to the SQLite table SHARE with greenDAO's AbstractDao. Nine columns keep one
 * order everywhere: the Properties ordinal, the position in createTable, the bind index minus one
 * and the cursor offset all agree. bindValues writes an entity into a reused statement, and the
 * readEntity pair builds or refills a Share from a cursor row. After an insert,
 * updateKeyAfterInsert stores the new row id in the entity.
 */
package com.velvivo.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table SHARE.
*/
public class ShareDao extends AbstractDao<Share, Long> {

    public static final String TABLENAME = "SHARE";

    /**
     * Properties of entity Share.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property RelationId = new Property(1, Long.class, "relationId", false, "RELATION_ID");
        public final static Property Type = new Property(2, Integer.class, "type", false, "TYPE");
        public final static Property Url = new Property(3, String.class, "url", false, "URL");
        public final static Property Title = new Property(4, String.class, "title", false, "TITLE");
        public final static Property Author = new Property(5, String.class, "author", false, "AUTHOR");
        public final static Property BriefContent = new Property(6, String.class, "briefContent", false, "BRIEF_CONTENT");
        public final static Property CoverImage = new Property(7, String.class, "coverImage", false, "COVER_IMAGE");
        /**
         * The column CRAETE_TIME follows the field name craeteTime, and queries must use this
         * spelling. Since createTable may run with IF NOT EXISTS, renaming it would not change
         * tables that already exist.
         */
        public final static Property CraeteTime = new Property(8, java.util.Date.class, "craeteTime", false, "CRAETE_TIME");
    };

    public ShareDao(DaoConfig config) {
        super(config);
    }
    
    public ShareDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // Called with ifNotExists true, this tolerates an existing table; with false, SQLite
        // raises an error if SHARE is already there.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'SHARE' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'RELATION_ID' INTEGER," + // 1: relationId
                "'TYPE' INTEGER," + // 2: type
                "'URL' TEXT," + // 3: url
                "'TITLE' TEXT," + // 4: title
                "'AUTHOR' TEXT," + // 5: author
                "'BRIEF_CONTENT' TEXT," + // 6: briefContent
                "'COVER_IMAGE' TEXT," + // 7: coverImage
                "'CRAETE_TIME' INTEGER);"); // 8: craeteTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Removes every stored share; with ifExists false, a missing table is an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'SHARE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Share entity) {
        // Clears the bindings left from the previous entity, so fields skipped below for being
        // null end up NULL in the row.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // Binding nothing for a null id lets SQLite pick the row id, since _id is INTEGER PRIMARY
        // KEY.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long relationId = entity.getRelationId();
        if (relationId != null) {
            stmt.bindLong(2, relationId);
        }
 
        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(3, type);
        }
 
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(4, url);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(5, title);
        }
 
        String author = entity.getAuthor();
        if (author != null) {
            stmt.bindString(6, author);
        }
 
        String briefContent = entity.getBriefContent();
        if (briefContent != null) {
            stmt.bindString(7, briefContent);
        }
 
        String coverImage = entity.getCoverImage();
        if (coverImage != null) {
            stmt.bindString(8, coverImage);
        }
 
        java.util.Date craeteTime = entity.getCraeteTime();
        if (craeteTime != null) {
            // craeteTime goes in as epoch milliseconds: getTime() 60000 binds 60000, and
            // readEntity turns it back with new Date(60000).
            stmt.bindLong(9, craeteTime.getTime());
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column at the entity's start offset, returning null when it is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Share readEntity(Cursor cursor, int offset) {
        // The arguments follow the Share constructor's parameter order, so an offset out of place
        // among the String columns compiles but mixes up text fields.
        Share entity = new Share( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // relationId
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // type
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // url
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // title
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // author
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // briefContent
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // coverImage
            cursor.isNull(offset + 8) ? null : new java.util.Date(cursor.getLong(offset + 8)) // craeteTime
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Share entity, int offset) {
        // Overwrites all nine fields of the given entity, so a NULL column clears any value the
        // field held before.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setRelationId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setType(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setUrl(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setTitle(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setAuthor(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setBriefContent(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setCoverImage(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setCraeteTime(cursor.isNull(offset + 8) ? null : new java.util.Date(cursor.getLong(offset + 8)));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Share entity, long rowId) {
        // Writes the row id back so the same object can later be updated or deleted by its key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Share entity) {
        // A null entity and an unsaved entity both yield a null key.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true permits updates of existing SHARE rows through this DAO.
        return true;
    }

}

/*
 * Maps IndexShare objects to the INDEX_SHARE SQLite table for greenDAO's AbstractDao. Unlike
 * FOCUS_MESSAGE and GROUPS, the key column _id comes seventh, so every key access uses position 6:
 * Properties.Id has ordinal 6, readKey reads offset+6, and bindValues binds parameter 7. Text
 * fields pass through unchanged, craeteTime is stored as milliseconds, and null fields stay SQL
 * NULL. After an insert, updateKeyAfterInsert copies SQLite's row id into id.
 */
package com.velvivo.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table INDEX_SHARE.
*/
public class IndexShareDao extends AbstractDao<IndexShare, Long> {

    /**
     * createTable and dropTable quote this name literally, so all three have to change together.
     */
    public static final String TABLENAME = "INDEX_SHARE";

    /**
     * Properties of entity IndexShare.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Url = new Property(0, String.class, "url", false, "URL");
        public final static Property Title = new Property(1, String.class, "title", false, "TITLE");
        public final static Property Author = new Property(2, String.class, "author", false, "AUTHOR");
        public final static Property BriefContent = new Property(3, String.class, "briefContent", false, "BRIEF_CONTENT");
        public final static Property CoverImage = new Property(4, String.class, "coverImage", false, "COVER_IMAGE");
        public final static Property CraeteTime = new Property(5, java.util.Date.class, "craeteTime", false, "CRAETE_TIME");
        /**
         * Ordinal 6 with the primary-key flag set. Moving this property means moving the _id
         * column in createTable and the offsets in readKey, bindValues and both readEntity methods
         * together.
         */
        public final static Property Id = new Property(6, Long.class, "id", true, "_id");
        public final static Property IndexId = new Property(7, Long.class, "indexId", false, "INDEX_ID");
    };

    public IndexShareDao(DaoConfig config) {
        super(config);
    }
    
    public IndexShareDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is declared in the middle of the table, but INTEGER PRIMARY KEY still makes it the
        // rowid alias wherever it appears.
        db.execSQL("CREATE TABLE " + constraint + "'INDEX_SHARE' (" + //
                "'URL' TEXT," + // 0: url
                "'TITLE' TEXT," + // 1: title
                "'AUTHOR' TEXT," + // 2: author
                "'BRIEF_CONTENT' TEXT," + // 3: briefContent
                "'COVER_IMAGE' TEXT," + // 4: coverImage
                "'CRAETE_TIME' INTEGER," + // 5: craeteTime
                "'_id' INTEGER PRIMARY KEY," + // 6: id
                "'INDEX_ID' INTEGER);"); // 7: indexId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Without IF EXISTS, dropping an absent table makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'INDEX_SHARE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, IndexShare entity) {
        // The statement is reused between entities, so leftover bindings must be cleared;
        // otherwise a null title would be saved as the previous share's title.
        stmt.clearBindings();
 
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(1, url);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(2, title);
        }
 
        String author = entity.getAuthor();
        if (author != null) {
            stmt.bindString(3, author);
        }
 
        String briefContent = entity.getBriefContent();
        if (briefContent != null) {
            stmt.bindString(4, briefContent);
        }
 
        String coverImage = entity.getCoverImage();
        if (coverImage != null) {
            stmt.bindString(5, coverImage);
        }
 
        java.util.Date craeteTime = entity.getCraeteTime();
        if (craeteTime != null) {
            // Stores epoch milliseconds; a Date one second after the epoch is stored as 1000.
            stmt.bindLong(6, craeteTime.getTime());
        }
 
        Long id = entity.getId();
        // Parameter 7, not 1, because _id is the seventh column; leaving it unbound lets SQLite
        // choose the row id.
        if (id != null) {
            stmt.bindLong(7, id);
        }
 
        Long indexId = entity.getIndexId();
        if (indexId != null) {
            stmt.bindLong(8, indexId);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads position 6, where _id sits; reading offset+0 here would return the url text
        // instead of the key.
        return cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6);
    }    

    /** @inheritdoc */
    @Override
    public IndexShare readEntity(Cursor cursor, int offset) {
        // Values go to the constructor in column order, with id taken from position 6. NULL
        // columns become null fields, and craeteTime is rebuilt from its stored milliseconds.
        IndexShare entity = new IndexShare( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // url
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // title
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // author
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // briefContent
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // coverImage
            cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)), // craeteTime
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // id
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7) // indexId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, IndexShare entity, int offset) {
        // Refreshes an existing object with the same position-to-field mapping as the
        // constructor-based readEntity, so the two must change together.
        entity.setUrl(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setTitle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setAuthor(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setBriefContent(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCoverImage(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setCraeteTime(cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)));
        entity.setId(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setIndexId(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(IndexShare entity, long rowId) {
        // Writes the new row id into the object; because _id aliases the rowid, getId() and the
        // table then agree.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(IndexShare entity) {
        // Returns null for a null entity instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // true lets AbstractDao write into existing IndexShare objects, as the three-argument
        // readEntity and updateKeyAfterInsert do.
        return true;
    }

}

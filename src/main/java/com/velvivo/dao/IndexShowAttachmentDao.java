/*
 * Maps IndexShowAttachment objects to rows of the INDEX_SHOW_ATTACHMENT SQLite table and back, for
 * greenDAO's AbstractDao. The Properties ordinals, the column order in createTable, the bind
 * indexes in bindValues and the cursor offsets in both readEntity methods all follow one shared
 * column order. A column that is added or moved must therefore change in all four places together.
 * Entities read or inserted through this DAO receive the session passed in at construction, which
 * lets their own delete, update and refresh calls work. The attachment list of an IndexShow is
 * loaded through one lazily built query that filters on INDEX_ID.
 */
package com.velvivo.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

/** 
 * DAO for table INDEX_SHOW_ATTACHMENT.
*/
public class IndexShowAttachmentDao extends AbstractDao<IndexShowAttachment, Long> {

    public static final String TABLENAME = "INDEX_SHOW_ATTACHMENT";

    /**
     * Properties of entity IndexShowAttachment.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 with the primary-key flag set marks _id as the key that readKey and getKey
         * return.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property IsPic = new Property(1, Boolean.class, "isPic", false, "IS_PIC");
        public final static Property Url = new Property(2, String.class, "url", false, "URL");
        public final static Property PreviewUrl = new Property(3, String.class, "previewUrl", false, "PREVIEW_URL");
        public final static Property ThumbnailUrl = new Property(4, String.class, "thumbnailUrl", false, "THUMBNAIL_URL");
        public final static Property MemberOf = new Property(5, String.class, "memberOf", false, "MEMBER_OF");
        /**
         * INDEX_ID holds the value that the to-many query for an IndexShow matches against.
         */
        public final static Property IndexId = new Property(6, Long.class, "indexId", false, "INDEX_ID");
    };

    /**
     * Kept only so attachEntity can pass it to each entity. It stays null after the one-argument
     * constructor, so entities stay detached and their delete, update and refresh throw
     * DaoException.
     */
    private DaoSession daoSession;

    /**
     * Built once on first use and then shared; each call takes a per-thread copy before binding
     * its parameter.
     */
    private Query<IndexShowAttachment> indexShow_IndexShowAttachmentListQuery;

    public IndexShowAttachmentDao(DaoConfig config) {
        super(config);
    }
    
    public IndexShowAttachmentDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // No column has NOT NULL, so every field can be stored as NULL, which matches the null
        // checks in bindValues and readEntity. _id INTEGER PRIMARY KEY makes the key the SQLite
        // rowid, so an insert with a null id gets a fresh one.
        db.execSQL("CREATE TABLE " + constraint + "'INDEX_SHOW_ATTACHMENT' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'IS_PIC' INTEGER," + // 1: isPic
                "'URL' TEXT," + // 2: url
                "'PREVIEW_URL' TEXT," + // 3: previewUrl
                "'THUMBNAIL_URL' TEXT," + // 4: thumbnailUrl
                "'MEMBER_OF' TEXT," + // 5: memberOf
                "'INDEX_ID' INTEGER);"); // 6: indexId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'INDEX_SHOW_ATTACHMENT'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, IndexShowAttachment entity) {
        // The statement is reused across entities and SQLite keeps earlier bindings. Without
        // clearing, a null field would keep the previous entity's value instead of becoming NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Bind indexes start at 1, one above the property ordinal: id (ordinal 0) goes to 1
            // and url (ordinal 2) to 3. Skipping a null id lets the INTEGER PRIMARY KEY column
            // take a new rowid on insert.
            stmt.bindLong(1, id);
        }
 
        Boolean isPic = entity.getIsPic();
        if (isPic != null) {
            // The Boolean is stored as INTEGER 1 or 0, while null stays unbound and becomes NULL,
            // so the column has three states.
            stmt.bindLong(2, isPic ? 1l: 0l);
        }
 
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(3, url);
        }
 
        String previewUrl = entity.getPreviewUrl();
        if (previewUrl != null) {
            stmt.bindString(4, previewUrl);
        }
 
        String thumbnailUrl = entity.getThumbnailUrl();
        if (thumbnailUrl != null) {
            stmt.bindString(5, thumbnailUrl);
        }
 
        String memberOf = entity.getMemberOf();
        if (memberOf != null) {
            stmt.bindString(6, memberOf);
        }
 
        Long indexId = entity.getIndexId();
        if (indexId != null) {
            stmt.bindLong(7, indexId);
        }
    }

    @Override
    protected void attachEntity(IndexShowAttachment entity) {
        super.attachEntity(entity);
        // Passes this DAO's session to the entity so its own delete, update and refresh can reach
        // its DAO; after the one-argument constructor the session passed is null.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this table's columns start within the cursor row, and the key is the
        // first of them.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public IndexShowAttachment readEntity(Cursor cursor, int offset) {
        IndexShowAttachment entity = new IndexShowAttachment( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getShort(offset + 1) != 0, // isPic
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // url
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // previewUrl
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // thumbnailUrl
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // memberOf
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6) // indexId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, IndexShowAttachment entity, int offset) {
        // Overwrites every field of an existing object in place, including id, with the same
        // offsets as the constructor form above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setIsPic(cursor.isNull(offset + 1) ? null : cursor.getShort(offset + 1) != 0);
        entity.setUrl(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPreviewUrl(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setThumbnailUrl(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setMemberOf(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setIndexId(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(IndexShowAttachment entity, long rowId) {
        // Because _id is the rowid, the row id returned by the insert is the key. Writing it back
        // gives an entity inserted with a null id its assigned value.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(IndexShowAttachment entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true is what lets update() and refresh() run on these entities.
        return true;
    }
    
    /** Internal query to resolve the "indexShowAttachmentList" to-many relationship of IndexShow. */
    public List<IndexShowAttachment> _queryIndexShow_IndexShowAttachmentList(Long indexId) {
        // Locks only the lazy build, so concurrent first calls create a single query; the
        // per-thread copy and its execution run outside the lock.
        synchronized (this) {
            if (indexShow_IndexShowAttachmentListQuery == null) {
                QueryBuilder<IndexShowAttachment> queryBuilder = queryBuilder();
                // The null only reserves parameter 0, which is filled for each call below.
                queryBuilder.where(Properties.IndexId.eq(null));
                indexShow_IndexShowAttachmentListQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own copy, so setting the parameter does not
        // change a value another thread is using.
        Query<IndexShowAttachment> query = indexShow_IndexShowAttachmentListQuery.forCurrentThread();
        // A null indexId binds SQL NULL, and because INDEX_ID = NULL is never true in SQL, the
        // list comes back empty.
        query.setParameter(0, indexId);
        // Returns all matching rows; no ordering is set, so rows come in whatever order SQLite
        // returns them.
        return query.list();
    }

}

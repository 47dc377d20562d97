/*
 * Maps ShowAttachment objects to the SQLite table SHOW_ATTACHMENT through greenDAO's AbstractDao,
 * and also serves the lookup of all attachments with a given showId. When created with a
 * DaoSession, the DAO keeps the session and hands it in attachEntity to each entity the base class
 * attaches. That hand-off is what lets ShowAttachment.delete, update and refresh reach this DAO.
 * _queryBabyshow_ShowAttachmentList builds its query once under a lock, then runs a per-thread
 * copy with the showId bound.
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
 * DAO for table SHOW_ATTACHMENT.
*/
public class ShowAttachmentDao extends AbstractDao<ShowAttachment, Long> {

    public static final String TABLENAME = "SHOW_ATTACHMENT";

    /**
     * Properties of entity ShowAttachment.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property IsPic = new Property(1, Boolean.class, "isPic", false, "IS_PIC");
        public final static Property Url = new Property(2, String.class, "url", false, "URL");
        public final static Property PreviewUrl = new Property(3, String.class, "previewUrl", false, "PREVIEW_URL");
        public final static Property ThumbnailUrl = new Property(4, String.class, "thumbnailUrl", false, "THUMBNAIL_URL");
        public final static Property MemberOf = new Property(5, String.class, "memberOf", false, "MEMBER_OF");
        public final static Property ShowId = new Property(6, Long.class, "showId", false, "SHOW_ID");
    };

    /**
     * Set only by the two-argument constructor. After the one-argument constructor it stays null,
     * so attached entities get no DAO, and their delete, update and refresh throw DaoException.
     */
    private DaoSession daoSession;

    /**
     * Built lazily by _queryBabyshow_ShowAttachmentList and shared by all threads; parameters are
     * set only on per-thread copies.
     */
    private Query<ShowAttachment> babyshow_ShowAttachmentListQuery;

    public ShowAttachmentDao(DaoConfig config) {
        super(config);
    }
    
    public ShowAttachmentDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // IS_PIC is an INTEGER column because SQLite has no boolean type; bindValues stores 1 or 0
        // in it.
        db.execSQL("CREATE TABLE " + constraint + "'SHOW_ATTACHMENT' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'IS_PIC' INTEGER," + // 1: isPic
                "'URL' TEXT," + // 2: url
                "'PREVIEW_URL' TEXT," + // 3: previewUrl
                "'THUMBNAIL_URL' TEXT," + // 4: thumbnailUrl
                "'MEMBER_OF' TEXT," + // 5: memberOf
                "'SHOW_ID' INTEGER);"); // 6: showId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'SHOW_ATTACHMENT'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ShowAttachment entity) {
        // Resets all slots to NULL first, because null fields below are skipped and would
        // otherwise keep the last entity's values.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Boolean isPic = entity.getIsPic();
        if (isPic != null) {
            // true binds 1 and false binds 0, while a null isPic leaves the slot NULL, giving
            // three possible stored states.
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
 
        Long showId = entity.getShowId();
        if (showId != null) {
            // This is the value _queryBabyshow_ShowAttachmentList filters on. A row with NULL
            // SHOW_ID never matches, because an SQL comparison with NULL is never true.
            stmt.bindLong(7, showId);
        }
    }

    @Override
    protected void attachEntity(ShowAttachment entity) {
        // The base registration runs first, and then the session is handed to the entity so that
        // its own delete, update and refresh work.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ShowAttachment readEntity(Cursor cursor, int offset) {
        // isPic is read with getShort and compared with 0, so any non-zero stored value, such as
        // 2, comes back as true, and only 0 comes back as false.
        ShowAttachment entity = new ShowAttachment( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getShort(offset + 1) != 0, // isPic
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // url
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // previewUrl
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // thumbnailUrl
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // memberOf
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6) // showId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ShowAttachment entity, int offset) {
        // Refills every field of an existing entity without touching its session or DAO reference.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setIsPic(cursor.isNull(offset + 1) ? null : cursor.getShort(offset + 1) != 0);
        entity.setUrl(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPreviewUrl(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setThumbnailUrl(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setMemberOf(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setShowId(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ShowAttachment entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ShowAttachment entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
    /** Internal query to resolve the "showAttachmentList" to-many relationship of Babyshow. */
    public List<ShowAttachment> _queryBabyshow_ShowAttachmentList(Long showId) {
        // The lock ensures only one thread builds and stores the shared query; two unsynchronized
        // callers could each build one.
        synchronized (this) {
            if (babyshow_ShowAttachmentListQuery == null) {
                QueryBuilder<ShowAttachment> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter 0; the real showId is filled in on each call by
                // setParameter below.
                queryBuilder.where(Properties.ShowId.eq(null));
                babyshow_ShowAttachmentListQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns a copy owned by this thread, so setting parameter 0 here cannot
        // race with another thread running the same query.
        Query<ShowAttachment> query = babyshow_ShowAttachmentListQuery.forCurrentThread();
        query.setParameter(0, showId);
        // Loads every matching attachment; an unmatched or null showId gives an empty list.
        return query.list();
    }

}

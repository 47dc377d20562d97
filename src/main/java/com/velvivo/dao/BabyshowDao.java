/*
 * Maps Babyshow objects to rows of the BABYSHOW SQLite table through greenDAO's AbstractDao, keyed
 * by the Long in the _id column. Properties gives each field its column ordinal. createTable,
 * bindValues and both readEntity methods must keep that same order of 18 columns: ordinal n is
 * bind index n+1 and cursor position offset+n. On insert the base class calls bindValues, then
 * updateKeyAfterInsert copies the SQLite row id back into the entity. On load it calls readKey and
 * readEntity, and attachEntity hands the stored DaoSession to each entity. Null fields are written
 * and read back as SQL NULL.
 */
package com.velvivo.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table BABYSHOW.
*/
public class BabyshowDao extends AbstractDao<Babyshow, Long> {

    /**
     * Shared with the quoted table name in the CREATE and DROP statements below, so renaming one
     * without the others breaks the mapping.
     */
    public static final String TABLENAME = "BABYSHOW";

    /**
     * Properties of entity Babyshow.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 and the only primary-key property; its column is named _id, and every ordinal
         * in this class must equal that column's position in createTable.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Title = new Property(1, String.class, "title", false, "TITLE");
        public final static Property Content = new Property(2, String.class, "content", false, "CONTENT");
        public final static Property PostUsername = new Property(3, String.class, "postUsername", false, "POST_USERNAME");
        public final static Property PostUsericon = new Property(4, String.class, "postUsericon", false, "POST_USERICON");
        /**
         * The Date goes into an INTEGER column as milliseconds since the epoch, as bindValues and
         * readEntity show.
         */
        public final static Property PostTime = new Property(5, java.util.Date.class, "postTime", false, "POST_TIME");
        public final static Property PostUserid = new Property(6, Integer.class, "postUserid", false, "POST_USERID");
        public final static Property GroupName = new Property(7, String.class, "groupName", false, "GROUP_NAME");
        public final static Property GroupIds = new Property(8, String.class, "groupIds", false, "GROUP_IDS");
        public final static Property Status = new Property(9, Integer.class, "status", false, "STATUS");
        public final static Property LikeCount = new Property(10, Integer.class, "likeCount", false, "LIKE_COUNT");
        public final static Property ReplyCount = new Property(11, Integer.class, "replyCount", false, "REPLY_COUNT");
        public final static Property ShowCount = new Property(12, Integer.class, "showCount", false, "SHOW_COUNT");
        public final static Property IsMainBabyshow = new Property(13, Integer.class, "isMainBabyshow", false, "IS_MAIN_BABYSHOW");
        /**
         * Stored as a plain INTEGER with no foreign-key constraint, so the table itself does not
         * check that it names an existing row.
         */
        public final static Property MainBabyshowId = new Property(14, Long.class, "mainBabyshowId", false, "MAIN_BABYSHOW_ID");
        public final static Property MemberOf = new Property(15, String.class, "memberOf", false, "MEMBER_OF");
        public final static Property Type = new Property(16, Integer.class, "type", false, "TYPE");
        public final static Property SameFlag = new Property(17, Long.class, "sameFlag", false, "SAME_FLAG");
    };

    /**
     * Set only by the two-argument constructor; after the one-argument constructor it stays null,
     * and attachEntity then passes null to every entity.
     */
    private DaoSession daoSession;

    /**
     * Leaves daoSession null.
     */
    public BabyshowDao(DaoConfig config) {
        super(config);
    }
    
    public BabyshowDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS, so running it on a
        // database that already has the table does nothing instead of throwing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is INTEGER PRIMARY KEY, so SQLite treats it as the row id: inserting a row whose id
        // is NULL makes SQLite pick the next free id.
        db.execSQL("CREATE TABLE " + constraint + "'BABYSHOW' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'TITLE' TEXT," + // 1: title
                "'CONTENT' TEXT," + // 2: content
                "'POST_USERNAME' TEXT," + // 3: postUsername
                "'POST_USERICON' TEXT," + // 4: postUsericon
                "'POST_TIME' INTEGER," + // 5: postTime
                "'POST_USERID' INTEGER," + // 6: postUserid
                "'GROUP_NAME' TEXT," + // 7: groupName
                "'GROUP_IDS' TEXT," + // 8: groupIds
                "'STATUS' INTEGER," + // 9: status
                "'LIKE_COUNT' INTEGER," + // 10: likeCount
                "'REPLY_COUNT' INTEGER," + // 11: replyCount
                "'SHOW_COUNT' INTEGER," + // 12: showCount
                "'IS_MAIN_BABYSHOW' INTEGER," + // 13: isMainBabyshow
                "'MAIN_BABYSHOW_ID' INTEGER," + // 14: mainBabyshowId
                "'MEMBER_OF' TEXT," + // 15: memberOf
                "'TYPE' INTEGER," + // 16: type
                "'SAME_FLAG' INTEGER);"); // 17: sameFlag
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Without ifExists, dropping a table that does not exist makes execSQL throw an
        // SQLException.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'BABYSHOW'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Babyshow entity) {
        // The base class reuses its prepared statements, and bound values stay until cleared;
        // without this a null field would keep the previous entity's value instead of going in as
        // NULL.
        stmt.clearBindings();
 
        // A null id leaves parameter 1 NULL, so SQLite assigns the key on insert, for example row
        // id 42, which updateKeyAfterInsert then copies back.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(2, title);
        }
 
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(3, content);
        }
 
        String postUsername = entity.getPostUsername();
        if (postUsername != null) {
            stmt.bindString(4, postUsername);
        }
 
        String postUsericon = entity.getPostUsericon();
        if (postUsericon != null) {
            stmt.bindString(5, postUsericon);
        }
 
        // Example: a Date whose getTime() is 1500 is bound as the long 1500 in parameter 6.
        java.util.Date postTime = entity.getPostTime();
        if (postTime != null) {
            stmt.bindLong(6, postTime.getTime());
        }
 
        // Integer values widen to long for bindLong; readEntity reads them back with getInt.
        Integer postUserid = entity.getPostUserid();
        if (postUserid != null) {
            stmt.bindLong(7, postUserid);
        }
 
        String groupName = entity.getGroupName();
        if (groupName != null) {
            stmt.bindString(8, groupName);
        }
 
        String groupIds = entity.getGroupIds();
        if (groupIds != null) {
            stmt.bindString(9, groupIds);
        }
 
        Integer status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(10, status);
        }
 
        Integer likeCount = entity.getLikeCount();
        if (likeCount != null) {
            stmt.bindLong(11, likeCount);
        }
 
        Integer replyCount = entity.getReplyCount();
        if (replyCount != null) {
            stmt.bindLong(12, replyCount);
        }
 
        Integer showCount = entity.getShowCount();
        if (showCount != null) {
            stmt.bindLong(13, showCount);
        }
 
        Integer isMainBabyshow = entity.getIsMainBabyshow();
        if (isMainBabyshow != null) {
            stmt.bindLong(14, isMainBabyshow);
        }
 
        Long mainBabyshowId = entity.getMainBabyshowId();
        if (mainBabyshowId != null) {
            stmt.bindLong(15, mainBabyshowId);
        }
 
        String memberOf = entity.getMemberOf();
        if (memberOf != null) {
            stmt.bindString(16, memberOf);
        }
 
        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(17, type);
        }
 
        // Parameter 18 is the last one; each bind index is the property ordinal plus one.
        Long sameFlag = entity.getSameFlag();
        if (sameFlag != null) {
            stmt.bindLong(18, sameFlag);
        }
    }

    /**
     * Runs the base attach step first, then gives the entity the session stored by the
     * two-argument constructor.
     */
    @Override
    protected void attachEntity(Babyshow entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the key from column offset+0, so the same code works when the entity's columns
        // follow other columns in a joined row; with offset 5 the key comes from cursor column 5.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Babyshow readEntity(Cursor cursor, int offset) {
        // Builds a new entity with arguments in column order. Each column is checked with isNull
        // first because getLong or getInt on a NULL column would not give null.
        Babyshow entity = new Babyshow( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // title
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // content
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // postUsername
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // postUsericon
            cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)), // postTime
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // postUserid
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // groupName
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // groupIds
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // status
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // likeCount
            cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11), // replyCount
            cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12), // showCount
            cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13), // isMainBabyshow
            cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14), // mainBabyshowId
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // memberOf
            cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16), // type
            cursor.isNull(offset + 17) ? null : cursor.getLong(offset + 17) // sameFlag
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Babyshow entity, int offset) {
        // Fills an existing instance in place with the same column-to-field mapping as the
        // constructor form; a NULL column sets its field to null, overwriting any earlier value.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTitle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setContent(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPostUsername(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setPostUsericon(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        // A NULL column gives null; otherwise the stored milliseconds become a new Date.
        entity.setPostTime(cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)));
        entity.setPostUserid(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setGroupName(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setGroupIds(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setStatus(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setLikeCount(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        entity.setReplyCount(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
        entity.setShowCount(cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12));
        entity.setIsMainBabyshow(cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13));
        entity.setMainBabyshowId(cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14));
        entity.setMemberOf(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setType(cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16));
        entity.setSameFlag(cursor.isNull(offset + 17) ? null : cursor.getLong(offset + 17));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Babyshow entity, long rowId) {
        // Because _id is the row id alias, rowId is the new key itself; storing it lets later
        // updates and deletes find the row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Babyshow entity) {
        // A null entity gives a null key, and so does an entity that has not been inserted and has
        // no id set.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Declares the entity mutable, so the base class may refresh a known instance through the
        // in-place readEntity instead of building a new one.
        return true;
    }

}

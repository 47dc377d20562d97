/*
 * Maps FocusMessage objects to rows of the FOCUS_MESSAGE SQLite table for greenDAO's AbstractDao,
 * which runs inserts, queries and updates and calls back into the methods here. Each column has a
 * fixed position: Properties ordinal n is cursor offset+n when reading and statement parameter n+1
 * when binding, and createTable declares the columns in that same order. bindValues turns null
 * fields into unbound parameters (SQL NULL), booleans into 1 or 0 and dates into milliseconds, and
 * the two readEntity methods reverse those conversions. The _id column is the key: a null id lets
 * SQLite pick the row id on insert, and updateKeyAfterInsert copies it back onto the object.
 */
package com.velvivo.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table FOCUS_MESSAGE.
*/
public class FocusMessageDao extends AbstractDao<FocusMessage, Long> {

    /**
     * createTable and dropTable spell this name out literally, so a rename has to touch all three
     * places.
     */
    public static final String TABLENAME = "FOCUS_MESSAGE";

    /**
     * Properties of entity FocusMessage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The arguments are ordinal, Java type, field name, primary-key flag and column name. The
         * ordinal must equal the column's position in createTable, because reads go by cursor
         * position, not by name.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ReplyId = new Property(1, Long.class, "replyId", false, "REPLY_ID");
        /**
         * The Java type is Boolean while the column is INTEGER; the stored values are the 1 and 0
         * that bindValues writes.
         */
        public final static Property IsLike = new Property(2, Boolean.class, "isLike", false, "IS_LIKE");
        public final static Property RelationId = new Property(3, Long.class, "relationId", false, "RELATION_ID");
        public final static Property Type = new Property(4, Integer.class, "type", false, "TYPE");
        public final static Property Content = new Property(5, String.class, "content", false, "CONTENT");
        public final static Property ReplyUserid = new Property(6, Integer.class, "replyUserid", false, "REPLY_USERID");
        public final static Property ReplyUsername = new Property(7, String.class, "replyUsername", false, "REPLY_USERNAME");
        public final static Property ReplyUserIcon = new Property(8, String.class, "replyUserIcon", false, "REPLY_USER_ICON");
        /**
         * Stored as INTEGER milliseconds, so ordering or range conditions on this property follow
         * time order.
         */
        public final static Property ReplyTime = new Property(9, java.util.Date.class, "replyTime", false, "REPLY_TIME");
        public final static Property AtUserid = new Property(10, Integer.class, "atUserid", false, "AT_USERID");
        public final static Property AtUsername = new Property(11, String.class, "atUsername", false, "AT_USERNAME");
        public final static Property PostUserid = new Property(12, Integer.class, "postUserid", false, "POST_USERID");
        public final static Property PostUsername = new Property(13, String.class, "postUsername", false, "POST_USERNAME");
        public final static Property Brief = new Property(14, String.class, "brief", false, "BRIEF");
        public final static Property BriefImage = new Property(15, String.class, "briefImage", false, "BRIEF_IMAGE");
        public final static Property Status = new Property(16, Integer.class, "status", false, "STATUS");
        public final static Property MemberOf = new Property(17, String.class, "memberOf", false, "MEMBER_OF");
    };

    public FocusMessageDao(DaoConfig config) {
        super(config);
    }
    
    public FocusMessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement does nothing when the table already exists. With
        // false, SQLite rejects the statement and execSQL throws.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id INTEGER PRIMARY KEY makes the id an alias of SQLite's rowid. An insert with no id
        // bound therefore gets a fresh row id, usually one more than the largest in use, for
        // example 8 when the highest is 7.
        db.execSQL("CREATE TABLE " + constraint + "'FOCUS_MESSAGE' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'REPLY_ID' INTEGER," + // 1: replyId
                "'IS_LIKE' INTEGER," + // 2: isLike
                "'RELATION_ID' INTEGER," + // 3: relationId
                "'TYPE' INTEGER," + // 4: type
                "'CONTENT' TEXT," + // 5: content
                "'REPLY_USERID' INTEGER," + // 6: replyUserid
                "'REPLY_USERNAME' TEXT," + // 7: replyUsername
                "'REPLY_USER_ICON' TEXT," + // 8: replyUserIcon
                "'REPLY_TIME' INTEGER," + // 9: replyTime
                "'AT_USERID' INTEGER," + // 10: atUserid
                "'AT_USERNAME' TEXT," + // 11: atUsername
                "'POST_USERID' INTEGER," + // 12: postUserid
                "'POST_USERNAME' TEXT," + // 13: postUsername
                "'BRIEF' TEXT," + // 14: brief
                "'BRIEF_IMAGE' TEXT," + // 15: briefImage
                "'STATUS' INTEGER," + // 16: status
                "'MEMBER_OF' TEXT);"); // 17: memberOf
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Without IF EXISTS, dropping a table that is not there makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'FOCUS_MESSAGE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, FocusMessage entity) {
        // AbstractDao reuses the statement for entity after entity, and a parameter keeps its old
        // value until it is cleared. Without this call, a null replyId would be written as the
        // previous entity's replyId instead of NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 as NULL, so SQLite assigns the row id. A set id targets
        // that exact row.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long replyId = entity.getReplyId();
        if (replyId != null) {
            stmt.bindLong(2, replyId);
        }
 
        Boolean isLike = entity.getIsLike();
        if (isLike != null) {
            // true binds 1 and false binds 0; readEntity reads any non-zero value back as true.
            stmt.bindLong(3, isLike ? 1l: 0l);
        }
 
        Long relationId = entity.getRelationId();
        if (relationId != null) {
            stmt.bindLong(4, relationId);
        }
 
        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(5, type);
        }
 
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(6, content);
        }
 
        Integer replyUserid = entity.getReplyUserid();
        if (replyUserid != null) {
            // Integer ids widen to long for bindLong without change.
            stmt.bindLong(7, replyUserid);
        }
 
        String replyUsername = entity.getReplyUsername();
        if (replyUsername != null) {
            stmt.bindString(8, replyUsername);
        }
 
        String replyUserIcon = entity.getReplyUserIcon();
        if (replyUserIcon != null) {
            stmt.bindString(9, replyUserIcon);
        }
 
        java.util.Date replyTime = entity.getReplyTime();
        if (replyTime != null) {
            // Stores epoch milliseconds; for example, a Date one second after the epoch is stored
            // as 1000.
            stmt.bindLong(10, replyTime.getTime());
        }
 
        Integer atUserid = entity.getAtUserid();
        if (atUserid != null) {
            stmt.bindLong(11, atUserid);
        }
 
        String atUsername = entity.getAtUsername();
        if (atUsername != null) {
            stmt.bindString(12, atUsername);
        }
 
        Integer postUserid = entity.getPostUserid();
        if (postUserid != null) {
            stmt.bindLong(13, postUserid);
        }
 
        String postUsername = entity.getPostUsername();
        if (postUsername != null) {
            stmt.bindString(14, postUsername);
        }
 
        String brief = entity.getBrief();
        if (brief != null) {
            stmt.bindString(15, brief);
        }
 
        String briefImage = entity.getBriefImage();
        if (briefImage != null) {
            stmt.bindString(16, briefImage);
        }
 
        Integer status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(17, status);
        }
 
        String memberOf = entity.getMemberOf();
        if (memberOf != null) {
            stmt.bindString(18, memberOf);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key sits at position 0 in this table, so the id is the cursor value at offset
        // itself. offset is non-zero when this table's columns start later in the cursor row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public FocusMessage readEntity(Cursor cursor, int offset) {
        // Each argument checks isNull first so that a NULL column becomes a null field rather than
        // the 0 a numeric Cursor getter would return. isLike is read as a short and compared with
        // zero, and replyTime is rebuilt from its stored milliseconds.
        FocusMessage entity = new FocusMessage( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // replyId
            cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0, // isLike
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // relationId
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // type
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // content
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // replyUserid
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // replyUsername
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // replyUserIcon
            cursor.isNull(offset + 9) ? null : new java.util.Date(cursor.getLong(offset + 9)), // replyTime
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // atUserid
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // atUsername
            cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12), // postUserid
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // postUsername
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // brief
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // briefImage
            cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16), // status
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17) // memberOf
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, FocusMessage entity, int offset) {
        // Refreshes an existing object in place with the same position-to-field mapping as the
        // constructor-based readEntity above, so the two methods must change together.
        // postUserInfo is not in the table and keeps whatever it held.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setReplyId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        // A stored 2, say, is also read as true, since only 0 maps to false.
        entity.setIsLike(cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0);
        entity.setRelationId(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setType(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setContent(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setReplyUserid(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setReplyUsername(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setReplyUserIcon(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        // Rebuilds the Date from the stored milliseconds, for example 1000 gives one second after
        // the epoch.
        entity.setReplyTime(cursor.isNull(offset + 9) ? null : new java.util.Date(cursor.getLong(offset + 9)));
        entity.setAtUserid(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        entity.setAtUsername(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setPostUserid(cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12));
        entity.setPostUsername(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setBrief(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setBriefImage(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setStatus(cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16));
        entity.setMemberOf(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(FocusMessage entity, long rowId) {
        // AbstractDao calls this after an insert with SQLite's row id, which equals _id because
        // _id is a rowid alias. For example, an object inserted with a null id and given row 42
        // leaves with getId() equal to 42.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(FocusMessage entity) {
        // A null entity yields a null key rather than throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // true reports that FocusMessage objects can be changed after creation, which the
        // three-argument readEntity and updateKeyAfterInsert rely on when they write into an
        // existing object.
        return true;
    }

}

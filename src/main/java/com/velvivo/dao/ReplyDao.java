/*
 * Maps Reply objects to the SQLite table REPLY through greenDAO's AbstractDao. The Properties
 * ordinals, the column list in createTable, the bind indexes in bindValues and the cursor offsets
 * in both readEntity methods all describe the same eleven columns in one order. The bind index is
 * ordinal + 1, and the cursor position is offset + ordinal. Writes go from the entity through
 * bindValues into a statement, and reads go from a cursor through readEntity. After an insert,
 * updateKeyAfterInsert copies the row id back into the entity, so changing a column means editing
 * all five places together.
 */
package com.velvivo.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table REPLY.
*/
public class ReplyDao extends AbstractDao<Reply, Long> {

    public static final String TABLENAME = "REPLY";

    /**
     * Properties of entity Reply.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Only this property is flagged as primary key (fourth argument true). Its column is _id,
         * while every other column uses the upper-case, underscore form of its field name.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Content = new Property(1, String.class, "content", false, "CONTENT");
        public final static Property RelationId = new Property(2, Long.class, "relationId", false, "RELATION_ID");
        public final static Property Type = new Property(3, Integer.class, "type", false, "TYPE");
        public final static Property ReplyUsername = new Property(4, String.class, "replyUsername", false, "REPLY_USERNAME");
        public final static Property ReplyUserid = new Property(5, Integer.class, "replyUserid", false, "REPLY_USERID");
        public final static Property ReplyTime = new Property(6, java.util.Date.class, "replyTime", false, "REPLY_TIME");
        public final static Property AtUsername = new Property(7, String.class, "atUsername", false, "AT_USERNAME");
        public final static Property AtUserid = new Property(8, Integer.class, "atUserid", false, "AT_USERID");
        public final static Property MemberOf = new Property(9, String.class, "memberOf", false, "MEMBER_OF");
        public final static Property Status = new Property(10, Integer.class, "status", false, "STATUS");
    };

    public ReplyDao(DaoConfig config) {
        super(config);
    }
    
    public ReplyDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS 'REPLY' (...), so
        // running it against an existing table does nothing instead of raising an SQLite error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'REPLY' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'CONTENT' TEXT," + // 1: content
                "'RELATION_ID' INTEGER," + // 2: relationId
                "'TYPE' INTEGER," + // 3: type
                "'REPLY_USERNAME' TEXT," + // 4: replyUsername
                "'REPLY_USERID' INTEGER," + // 5: replyUserid
                "'REPLY_TIME' INTEGER," + // 6: replyTime
                "'AT_USERNAME' TEXT," + // 7: atUsername
                "'AT_USERID' INTEGER," + // 8: atUserid
                "'MEMBER_OF' TEXT," + // 9: memberOf
                "'STATUS' INTEGER);"); // 10: status
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false this yields DROP TABLE 'REPLY', which fails when the table is
        // absent. Either way, every stored reply is lost.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'REPLY'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Reply entity) {
        // The statement is reused across entities, and SQLite keeps bindings after a reset.
        // Clearing first sets every slot to NULL, so a null field below, which is simply not
        // bound, is written as NULL rather than as the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves slot 1 NULL, and because _id is INTEGER PRIMARY KEY, SQLite then
            // assigns a fresh row id on insert.
            stmt.bindLong(1, id);
        }
 
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(2, content);
        }
 
        Long relationId = entity.getRelationId();
        if (relationId != null) {
            stmt.bindLong(3, relationId);
        }
 
        Integer type = entity.getType();
        if (type != null) {
            // Integer fields are widened to long for binding and read back with getInt, so values
            // within the int range round-trip unchanged.
            stmt.bindLong(4, type);
        }
 
        String replyUsername = entity.getReplyUsername();
        if (replyUsername != null) {
            stmt.bindString(5, replyUsername);
        }
 
        Integer replyUserid = entity.getReplyUserid();
        if (replyUserid != null) {
            stmt.bindLong(6, replyUserid);
        }
 
        java.util.Date replyTime = entity.getReplyTime();
        if (replyTime != null) {
            // Stored as milliseconds since the epoch: a Date whose getTime() is 1500 binds 1500,
            // and readEntity rebuilds it with new Date(1500).
            stmt.bindLong(7, replyTime.getTime());
        }
 
        String atUsername = entity.getAtUsername();
        if (atUsername != null) {
            stmt.bindString(8, atUsername);
        }
 
        Integer atUserid = entity.getAtUserid();
        if (atUserid != null) {
            stmt.bindLong(9, atUserid);
        }
 
        String memberOf = entity.getMemberOf();
        if (memberOf != null) {
            stmt.bindString(10, memberOf);
        }
 
        Integer status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(11, status);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor position of this entity's first column; every read adds the
        // property ordinal to it, and the key sits at ordinal 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Reply readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull first because getLong, getInt and similar getters
        // return primitives that cannot be null. Without the check, a NULL column would not come
        // back as null.
        Reply entity = new Reply( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // content
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // relationId
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // type
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // replyUsername
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // replyUserid
            cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)), // replyTime
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // atUsername
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // atUserid
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // memberOf
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10) // status
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Reply entity, int offset) {
        // Refills an existing Reply in place from the same offsets, overwriting all eleven fields
        // and setting a field to null wherever its column is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setContent(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setRelationId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setType(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setReplyUsername(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setReplyUserid(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setReplyTime(cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)));
        entity.setAtUsername(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setAtUserid(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setMemberOf(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setStatus(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Reply entity, long rowId) {
        // rowId is SQLite's row id, which equals _id for an INTEGER PRIMARY KEY table, so after
        // this the entity carries its stored key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Reply entity) {
        // A null entity yields null instead of an exception, and an entity not yet inserted also
        // yields null through its null id.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets the base class write changes of existing entities back to their
        // rows.
        return true;
    }

}

/*
 * Maps Message objects to the MESSAGE SQLite table through greenDAO's AbstractDao, one column per
 * stored field in a fixed order. That order is shared by Properties, the CREATE TABLE statement,
 * bindValues (1-based) and both readEntity methods (0-based from offset), so all of them must
 * change together. Message.receiver has no column, so it is lost on a round trip through the
 * database. The row key lives in MSGID rather than "_id", and after an insert it is written back
 * into the object's msgid.
 */
package com.velvivo.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table MESSAGE.
*/
public class MessageDao extends AbstractDao<Message, Long> {

    /**
     * Must match the name used in createTable and dropTable.
     */
    public static final String TABLENAME = "MESSAGE";

    /**
     * Properties of entity Message.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Msgid is the only primary key. Its column is named MSGID, and as an INTEGER PRIMARY KEY
         * it is SQLite's rowid.
         */
        public final static Property Msgid = new Property(0, Long.class, "msgid", true, "MSGID");
        /**
         * No uniqueness is enforced on OBJECT_ID, so the same message can be stored twice.
         */
        public final static Property ObjectId = new Property(1, String.class, "objectId", false, "OBJECT_ID");
        public final static Property ChatId = new Property(2, String.class, "chatId", false, "CHAT_ID");
        /**
         * ChatType, Type and Status are Integers in INTEGER columns; a null value is stored as
         * NULL.
         */
        public final static Property ChatType = new Property(3, Integer.class, "chatType", false, "CHAT_TYPE");
        public final static Property Sender = new Property(4, String.class, "sender", false, "SENDER");
        public final static Property Content = new Property(5, String.class, "content", false, "CONTENT");
        public final static Property Type = new Property(6, Integer.class, "type", false, "TYPE");
        public final static Property Status = new Property(7, Integer.class, "status", false, "STATUS");
        /**
         * The two times are Longs in INTEGER columns, so SQL comparisons and ordering on them are
         * numeric.
         */
        public final static Property ChatTime = new Property(8, Long.class, "chatTime", false, "CHAT_TIME");
        public final static Property RecordTime = new Property(9, Long.class, "recordTime", false, "RECORD_TIME");
        public final static Property Owner = new Property(10, String.class, "owner", false, "OWNER");
        public final static Property GroupId = new Property(11, String.class, "groupId", false, "GROUP_ID");
        /**
         * Ext is the last column, at position 12, which bindValues binds at index 13.
         */
        public final static Property Ext = new Property(12, String.class, "ext", false, "EXT");
    };

    public MessageDao(DaoConfig config) {
        super(config);
    }
    
    public MessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists set, an existing table does not cause an error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Inserting with a null MSGID lets SQLite assign the next rowid.
        db.execSQL("CREATE TABLE " + constraint + "'MESSAGE' (" + //
                "'MSGID' INTEGER PRIMARY KEY," + // 0: msgid
                "'OBJECT_ID' TEXT," + // 1: objectId
                "'CHAT_ID' TEXT," + // 2: chatId
                "'CHAT_TYPE' INTEGER," + // 3: chatType
                "'SENDER' TEXT," + // 4: sender
                "'CONTENT' TEXT," + // 5: content
                "'TYPE' INTEGER," + // 6: type
                "'STATUS' INTEGER," + // 7: status
                "'CHAT_TIME' INTEGER," + // 8: chatTime
                "'RECORD_TIME' INTEGER," + // 9: recordTime
                "'OWNER' TEXT," + // 10: owner
                "'GROUP_ID' TEXT," + // 11: groupId
                "'EXT' TEXT);"); // 12: ext
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists set, a missing table does not cause an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'MESSAGE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Message entity) {
        // Resets every parameter to NULL, so a skipped null field does not keep the value bound
        // for the previous message.
        stmt.clearBindings();
 
        Long msgid = entity.getMsgid();
        if (msgid != null) {
            // The bind index is the Property position plus one; for example, chatId at position 2
            // binds at index 3.
            stmt.bindLong(1, msgid);
        }
 
        String objectId = entity.getObjectId();
        if (objectId != null) {
            stmt.bindString(2, objectId);
        }
 
        String chatId = entity.getChatId();
        if (chatId != null) {
            stmt.bindString(3, chatId);
        }
 
        Integer chatType = entity.getChatType();
        if (chatType != null) {
            // Integer fields are unboxed and widened to long, because SQLiteStatement binds
            // integers only as long.
            stmt.bindLong(4, chatType);
        }
 
        String sender = entity.getSender();
        if (sender != null) {
            stmt.bindString(5, sender);
        }
 
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(6, content);
        }
 
        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(7, type);
        }
 
        Integer status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(8, status);
        }
 
        Long chatTime = entity.getChatTime();
        if (chatTime != null) {
            // chatTime and recordTime are bound as raw millisecond values.
            stmt.bindLong(9, chatTime);
        }
 
        Long recordTime = entity.getRecordTime();
        if (recordTime != null) {
            stmt.bindLong(10, recordTime);
        }
 
        String owner = entity.getOwner();
        if (owner != null) {
            stmt.bindString(11, owner);
        }
 
        String groupId = entity.getGroupId();
        if (groupId != null) {
            stmt.bindString(12, groupId);
        }
 
        String ext = entity.getExt();
        if (ext != null) {
            // ext is the last parameter. A statement built for 13 columns leaves no index past
            // this one.
            stmt.bindString(13, ext);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of this entity, found at offset + 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Message readEntity(Cursor cursor, int offset) {
        // The arguments follow the order of Message's 13-argument constructor. Each isNull check
        // turns a NULL column into a null field instead of 0.
        Message entity = new Message( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // msgid
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // objectId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // chatId
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // chatType
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // sender
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // content
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // type
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // status
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8), // chatTime
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9), // recordTime
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // owner
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // groupId
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12) // ext
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Message entity, int offset) {
        // Overwrites every stored field of an existing instance; receiver is left as it was, since
        // it has no column.
        entity.setMsgid(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setObjectId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setChatId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setChatType(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setSender(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setContent(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setType(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setStatus(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setChatTime(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
        entity.setRecordTime(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
        entity.setOwner(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setGroupId(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setExt(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Message entity, long rowId) {
        // The returned rowid is the MSGID, because MSGID aliases the rowid.
        entity.setMsgid(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Message entity) {
        // A null message yields a null key.
        if(entity != null) {
            return entity.getMsgid();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true allows AbstractDao to update Message rows.
        return true;
    }

}

/*
 * Maps Conversation objects to the CONVERSATION table on top of greenDAO's AbstractDao.
 * createTable and dropTable manage the schema. bindValues copies an entity's fields into a
 * prepared statement, readEntity and readKey rebuild one from a cursor row, and
 * updateKeyAfterInsert writes the new row id back into the entity. The Property ordinals, the
 * column order in createTable, the bind indexes and the cursor offsets must all stay in step, or
 * values land in the wrong column. getRecentMessage adds a query for one chat, limited to the
 * signed-in user's rows.
 */
package com.velvivo.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.velvivo.VelvivoApp;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

/** 
 * DAO for table CONVERSATION.
*/
public class ConversationDao extends AbstractDao<Conversation, Long> {

    /**
     * Must match the table name used in createTable and dropTable.
     */
    public static final String TABLENAME = "CONVERSATION";

    /**
     * Properties of entity Conversation.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the column position and also the cursor offset used in readEntity.
         * true marks the primary key, which is stored in the _id column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ChatId = new Property(1, String.class, "chatId", false, "CHAT_ID");
        public final static Property ChatType = new Property(2, Integer.class, "chatType", false, "CHAT_TYPE");
        public final static Property Name = new Property(3, String.class, "name", false, "NAME");
        public final static Property Avatar = new Property(4, String.class, "avatar", false, "AVATAR");
        public final static Property Content = new Property(5, String.class, "content", false, "CONTENT");
        public final static Property Sender = new Property(6, String.class, "sender", false, "SENDER");
        public final static Property MessageType = new Property(7, Integer.class, "messageType", false, "MESSAGE_TYPE");
        public final static Property Status = new Property(8, Integer.class, "status", false, "STATUS");
        /**
         * getRecentMessage sorts on this column, newest first.
         */
        public final static Property Time = new Property(9, Long.class, "time", false, "TIME");
        public final static Property Unread = new Property(10, Integer.class, "unread", false, "UNREAD");
        /**
         * getRecentMessage filters on this column, using the current user's id as text.
         */
        public final static Property Owner = new Property(11, String.class, "owner", false, "OWNER");
    };

    public ConversationDao(DaoConfig config) {
        super(config);
    }
    
    public ConversationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, the statement does nothing when the table is already there, so it
        // can run on every open.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Declaring _id as INTEGER PRIMARY KEY makes it SQLite's rowid, so an insert with a NULL
        // id lets SQLite choose the key. No other column has a constraint, so any field may be
        // NULL.
        db.execSQL("CREATE TABLE " + constraint + "'CONVERSATION' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'CHAT_ID' TEXT," + // 1: chatId
                "'CHAT_TYPE' INTEGER," + // 2: chatType
                "'NAME' TEXT," + // 3: name
                "'AVATAR' TEXT," + // 4: avatar
                "'CONTENT' TEXT," + // 5: content
                "'SENDER' TEXT," + // 6: sender
                "'MESSAGE_TYPE' INTEGER," + // 7: messageType
                "'STATUS' INTEGER," + // 8: status
                "'TIME' INTEGER," + // 9: time
                "'UNREAD' INTEGER," + // 10: unread
                "'OWNER' TEXT);"); // 11: owner
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // IF EXISTS keeps the call from failing when the table is absent. Dropping removes every
        // stored conversation.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CONVERSATION'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Conversation entity) {
        // The statement is reused across entities, and a null field skips its bind. Without this
        // call, that slot would keep the previous entity's value instead of NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Bind indexes start at 1, one above the Property ordinal. A null id stays unbound and
            // is written as NULL, so SQLite assigns the key.
            stmt.bindLong(1, id);
        }
 
        String chatId = entity.getChatId();
        if (chatId != null) {
            stmt.bindString(2, chatId);
        }
 
        Integer chatType = entity.getChatType();
        if (chatType != null) {
            // Integer fields widen to long for bindLong and are read back with getInt.
            stmt.bindLong(3, chatType);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(4, name);
        }
 
        String avatar = entity.getAvatar();
        if (avatar != null) {
            stmt.bindString(5, avatar);
        }
 
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(6, content);
        }
 
        String sender = entity.getSender();
        if (sender != null) {
            stmt.bindString(7, sender);
        }
 
        Integer messageType = entity.getMessageType();
        if (messageType != null) {
            stmt.bindLong(8, messageType);
        }
 
        Integer status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(9, status);
        }
 
        Long time = entity.getTime();
        if (time != null) {
            stmt.bindLong(10, time);
        }
 
        Integer unread = entity.getUnread();
        if (unread != null) {
            stmt.bindLong(11, unread);
        }
 
        String owner = entity.getOwner();
        if (owner != null) {
            stmt.bindString(12, owner);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the row. The isNull check keeps a NULL
        // key as null instead of turning it into a number.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Conversation readEntity(Cursor cursor, int offset) {
        // Arguments go in column order to match the twelve-argument Conversation constructor.
        Conversation entity = new Conversation( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // chatId
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // chatType
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // name
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // avatar
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // content
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // sender
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // messageType
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // status
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9), // time
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // unread
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11) // owner
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Conversation entity, int offset) {
        // Overwrites every field of an existing object, setting null where the column is NULL, so
        // no earlier value survives.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setChatId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setChatType(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setAvatar(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setContent(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setSender(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setMessageType(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setStatus(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setTime(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
        entity.setUnread(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        entity.setOwner(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Conversation entity, long rowId) {
        // Because _id aliases rowid, the insert's row id is the key. It is stored on the entity
        // and returned to the base class.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Conversation entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets the base class run updates on stored rows.
        return true;
    }

    /**
     * The current user's conversation for this chat id, or null when there is none.
     */
    public Conversation getRecentMessage(String chatId) {
        QueryBuilder<Conversation> qb = queryBuilder();
        // The two conditions are ANDed: the chat id must match, and OWNER must equal the current
        // user id in text form.
        qb.where(Properties.ChatId.eq(chatId), Properties.Owner.eq(String.valueOf(VelvivoApp.getCurrentUserId())));
        // Newest TIME comes first. SQLite sorts NULL below every value, so rows without a time
        // come last and are picked only when no row has one.
        qb.orderDesc(Properties.Time);
        qb.limit(1);
        List<Conversation> cs = qb.list();
        // limit(1) caps the list at one row; an empty list means there is no conversation, so the
        // method returns null.
        return cs.size() > 0 ? cs.get(0) : null;
    }

}

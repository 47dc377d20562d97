/*
 * Maps Focus objects to and from the eight-column FOCUS SQLite table for greenDAO's AbstractDao.
 * On write, bindValues copies each non-null getter value into a prepared statement; on read,
 * readEntity rebuilds a Focus from cursor columns starting at a given offset. After an insert,
 * updateKeyAfterInsert copies the new row id onto the entity. Properties ordinals, createTable's
 * column order, bind indexes and cursor offsets are one shared order, and the timestamp travels as
 * epoch milliseconds.
 */
package com.velvivo.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table FOCUS.
*/
public class FocusDao extends AbstractDao<Focus, Long> {

    public static final String TABLENAME = "FOCUS";

    /**
     * Properties of entity Focus.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Primary key on '_id'; its ordinal 0 is the bind index 1 and the cursor column offset +
         * 0.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property UserId = new Property(1, Long.class, "userId", false, "USER_ID");
        public final static Property UserName = new Property(2, String.class, "userName", false, "USER_NAME");
        public final static Property FocusUserId = new Property(3, Long.class, "focusUserId", false, "FOCUS_USER_ID");
        public final static Property FocusUserName = new Property(4, String.class, "focusUserName", false, "FOCUS_USER_NAME");
        public final static Property Relation = new Property(5, String.class, "relation", false, "RELATION");
        public final static Property Type = new Property(6, Integer.class, "type", false, "TYPE");
        /**
         * Stored as a long millisecond count even though the entity field is a Date.
         */
        public final static Property Timestamp = new Property(7, java.util.Date.class, "timestamp", false, "TIMESTAMP");
    };

    public FocusDao(DaoConfig config) {
        super(config);
    }
    
    public FocusDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, the CREATE statement leaves an existing FOCUS table untouched
        // instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // '_id' INTEGER PRIMARY KEY aliases SQLite's rowid, so a row inserted with a NULL id
        // receives an automatically chosen key.
        db.execSQL("CREATE TABLE " + constraint + "'FOCUS' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'USER_ID' INTEGER," + // 1: userId
                "'USER_NAME' TEXT," + // 2: userName
                "'FOCUS_USER_ID' INTEGER," + // 3: focusUserId
                "'FOCUS_USER_NAME' TEXT," + // 4: focusUserName
                "'RELATION' TEXT," + // 5: relation
                "'TYPE' INTEGER," + // 6: type
                "'TIMESTAMP' INTEGER);"); // 7: timestamp
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // IF EXISTS is added only when ifExists is true; otherwise dropping a missing table raises
        // an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'FOCUS'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Focus entity) {
        // The statement is reused, and null fields below are skipped rather than bound. Clearing
        // first turns those fields into NULL instead of leftovers from the previous Focus.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long userId = entity.getUserId();
        if (userId != null) {
            stmt.bindLong(2, userId);
        }
 
        String userName = entity.getUserName();
        if (userName != null) {
            stmt.bindString(3, userName);
        }
 
        Long focusUserId = entity.getFocusUserId();
        if (focusUserId != null) {
            stmt.bindLong(4, focusUserId);
        }
 
        String focusUserName = entity.getFocusUserName();
        if (focusUserName != null) {
            stmt.bindString(5, focusUserName);
        }
 
        String relation = entity.getRelation();
        if (relation != null) {
            stmt.bindString(6, relation);
        }
 
        Integer type = entity.getType();
        if (type != null) {
            // The Integer type is widened to long for binding and read back with getInt.
            stmt.bindLong(7, type);
        }
 
        java.util.Date timestamp = entity.getTimestamp();
        if (timestamp != null) {
            // A timestamp of 5000 ms after the epoch is bound as 5000 and later rebuilt as new
            // Date(5000).
            stmt.bindLong(8, timestamp.getTime());
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads just the key column; the isNull guard keeps a NULL key as null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Focus readEntity(Cursor cursor, int offset) {
        // Every column is read at offset plus its ordinal. With offset 1, id is column 1 and
        // timestamp is column 8. A NULL column yields a null field.
        Focus entity = new Focus( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // userId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // userName
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // focusUserId
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // focusUserName
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // relation
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // type
            cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)) // timestamp
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Focus entity, int offset) {
        // Overwrites all eight fields of an existing Focus in place, using the same mapping as the
        // constructor-based read.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setUserName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setFocusUserId(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setFocusUserName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setRelation(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setType(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setTimestamp(cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Focus entity, long rowId) {
        // Takes the rowid SQLite produced for the insert and stores it, so a Focus inserted with a
        // null id now carries its key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Focus entity) {
        // Returns null for a null entity rather than throwing.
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

}

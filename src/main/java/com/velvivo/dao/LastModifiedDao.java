/*
 * Maps LastModified objects to the four-column LAST_MODIFIED table, with id as the rowid key and
 * the other three values stored as TEXT. As with the other DAOs, the Properties ordinals,
 * createTable's column order, the bind indexes (ordinal plus one) and the cursor offsets share one
 * order. No session is kept and attachEntity is not overridden here, so entities get no session
 * from this class.
 */
package com.velvivo.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table LAST_MODIFIED.
*/
public class LastModifiedDao extends AbstractDao<LastModified, Long> {

    public static final String TABLENAME = "LAST_MODIFIED";

    /**
     * Properties of entity LastModified.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Kept as TEXT, so sorting or comparing on this column works on strings, not on time
         * values.
         */
        public final static Property ModifiedTime = new Property(1, String.class, "modifiedTime", false, "MODIFIED_TIME");
        public final static Property ModifiedKey = new Property(2, String.class, "modifiedKey", false, "MODIFIED_KEY");
        public final static Property MemberOf = new Property(3, String.class, "memberOf", false, "MEMBER_OF");
    };

    public LastModifiedDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * The session goes only to the superclass; this class keeps no field for it.
     */
    public LastModifiedDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Four columns, all nullable; _id INTEGER PRIMARY KEY is the rowid.
        db.execSQL("CREATE TABLE " + constraint + "'LAST_MODIFIED' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'MODIFIED_TIME' TEXT," + // 1: modifiedTime
                "'MODIFIED_KEY' TEXT," + // 2: modifiedKey
                "'MEMBER_OF' TEXT);"); // 3: memberOf
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'LAST_MODIFIED'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, LastModified entity) {
        // Clears the previous entity's values so that null fields below become NULL instead of
        // keeping old values.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String modifiedTime = entity.getModifiedTime();
        if (modifiedTime != null) {
            stmt.bindString(2, modifiedTime);
        }
 
        String modifiedKey = entity.getModifiedKey();
        if (modifiedKey != null) {
            stmt.bindString(3, modifiedKey);
        }
 
        String memberOf = entity.getMemberOf();
        if (memberOf != null) {
            stmt.bindString(4, memberOf);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of this table's block, at offset.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public LastModified readEntity(Cursor cursor, int offset) {
        // Reads by position: offsets 0 to 3 match the ordinals and the constructor's parameter
        // order.
        LastModified entity = new LastModified( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // modifiedTime
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // modifiedKey
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // memberOf
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, LastModified entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setModifiedTime(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setModifiedKey(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMemberOf(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(LastModified entity, long rowId) {
        // The rowid from the insert becomes the entity's id, which fills in the id of an entity
        // inserted with a null one.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(LastModified entity) {
        // A null entity gives a null key.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true allows update and refresh on LastModified rows.
        return true;
    }

}

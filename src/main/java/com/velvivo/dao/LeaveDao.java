/*
 * Maps Leave objects to rows of the SQLite table LEAVE through greenDAO's AbstractDao. createTable
 * and dropTable manage the schema. bindValues writes an entity's nine fields into a prepared
 * statement, and the two readEntity methods read them back from a cursor. Column positions 0 to 8
 * must agree across Properties, the CREATE TABLE text, bindValues (at position plus one) and
 * readEntity, so a new column must be added in all four places. After an insert,
 * updateKeyAfterInsert puts the row id into the entity so that later updates and deletes can find
 * the row.
 */
package com.velvivo.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table LEAVE.
*/
public class LeaveDao extends AbstractDao<Leave, Long> {

    public static final String TABLENAME = "LEAVE";

    /**
     * Properties of entity Leave.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the column position. The true flag marks this property as the key,
         * which maps to the "_id" column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property AbsentType = new Property(1, Integer.class, "absentType", false, "ABSENT_TYPE");
        public final static Property Remark = new Property(2, String.class, "remark", false, "REMARK");
        public final static Property StartTime = new Property(3, java.util.Date.class, "startTime", false, "START_TIME");
        public final static Property EndTime = new Property(4, java.util.Date.class, "endTime", false, "END_TIME");
        public final static Property CreateTime = new Property(5, java.util.Date.class, "createTime", false, "CREATE_TIME");
        public final static Property UpdateTime = new Property(6, java.util.Date.class, "updateTime", false, "UPDATE_TIME");
        public final static Property Status = new Property(7, Integer.class, "status", false, "STATUS");
        public final static Property Owner = new Property(8, String.class, "owner", false, "OWNER");
    };

    public LeaveDao(DaoConfig config) {
        super(config);
    }
    
    public LeaveDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // When ifNotExists is true, the statement begins "CREATE TABLE IF NOT EXISTS 'LEAVE'" and
        // does nothing if the table already exists. When it is false, a second call fails because
        // the table is already there.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // "_id" is an INTEGER PRIMARY KEY, which SQLite treats as the row id. Inserting NULL into
        // it makes SQLite choose the next id.
        db.execSQL("CREATE TABLE " + constraint + "'LEAVE' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'ABSENT_TYPE' INTEGER," + // 1: absentType
                "'REMARK' TEXT," + // 2: remark
                "'START_TIME' INTEGER," + // 3: startTime
                "'END_TIME' INTEGER," + // 4: endTime
                "'CREATE_TIME' INTEGER," + // 5: createTime
                "'UPDATE_TIME' INTEGER," + // 6: updateTime
                "'STATUS' INTEGER," + // 7: status
                "'OWNER' TEXT);"); // 8: owner
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // When ifExists is false, dropping a table that does not exist throws. When it is true,
        // the call does nothing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'LEAVE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Leave entity) {
        // Null fields below are skipped rather than bound, so this clearing step is what leaves
        // them NULL. Without it, a reused statement would keep the previous entity's values in
        // those slots.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id stays unbound and so NULL, which lets SQLite assign the key. For example, the
        // first insert into an empty table gets id 1, and updateKeyAfterInsert copies that 1 into
        // the entity.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Integer absentType = entity.getAbsentType();
        if (absentType != null) {
            // Statement parameters are 1-based, so column position 1 binds at index 2. The Integer
            // is widened to a long.
            stmt.bindLong(2, absentType);
        }
 
        String remark = entity.getRemark();
        if (remark != null) {
            stmt.bindString(3, remark);
        }
 
        java.util.Date startTime = entity.getStartTime();
        if (startTime != null) {
            stmt.bindLong(4, startTime.getTime());
        }
 
        java.util.Date endTime = entity.getEndTime();
        if (endTime != null) {
            stmt.bindLong(5, endTime.getTime());
        }
 
        java.util.Date createTime = entity.getCreateTime();
        if (createTime != null) {
            stmt.bindLong(6, createTime.getTime());
        }
 
        java.util.Date updateTime = entity.getUpdateTime();
        if (updateTime != null) {
            stmt.bindLong(7, updateTime.getTime());
        }
 
        Integer status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(8, status);
        }
 
        String owner = entity.getOwner();
        if (owner != null) {
            stmt.bindString(9, owner);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor column where this entity's columns begin. If the Leave columns
        // start at column 3, the key is read from column 3 and owner from column 11.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Leave readEntity(Cursor cursor, int offset) {
        // Builds a new entity by passing the columns in the constructor's parameter order. Any
        // NULL column becomes a null field.
        Leave entity = new Leave( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // absentType
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // remark
            cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)), // startTime
            cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)), // endTime
            cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)), // createTime
            cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)), // updateTime
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // status
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8) // owner
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Leave entity, int offset) {
        // Fills an existing instance instead of creating one. Every persisted field is set, so a
        // NULL column overwrites the old value with null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setAbsentType(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setRemark(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setStartTime(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
        entity.setEndTime(cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)));
        entity.setCreateTime(cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)));
        entity.setUpdateTime(cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)));
        entity.setStatus(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setOwner(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Leave entity, long rowId) {
        // rowId is the value SQLite assigned, and it equals _id because _id is the row id alias.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Leave entity) {
        // A null entity returns null instead of throwing.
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

/*
 * Maps RemindSubjectRel objects to the four-column REMIND_SUBJECT_REL table for greenDAO's
 * AbstractDao, which calls these overrides on insert, load, refresh and update. The key is the _id
 * row-id column. REMIND_ID, REMIND_AUTH_ID and STATUS are plain INTEGER columns. The column order
 * in createTable, Properties, bindValues and both readEntity methods must stay in step.
 */
package com.velvivo.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table REMIND_SUBJECT_REL.
*/
public class RemindSubjectRelDao extends AbstractDao<RemindSubjectRel, Long> {

    /**
     * Must stay equal to the quoted table name used in createTable and dropTable.
     */
    public static final String TABLENAME = "REMIND_SUBJECT_REL";

    /**
     * Properties of entity RemindSubjectRel.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Only Id is flagged as the primary key. Many rows may share one RemindId, one per
         * receiver.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property RemindId = new Property(1, Long.class, "remindId", false, "REMIND_ID");
        public final static Property RemindAuthId = new Property(2, Integer.class, "remindAuthId", false, "REMIND_AUTH_ID");
        public final static Property Status = new Property(3, Integer.class, "status", false, "STATUS");
    };

    public RemindSubjectRelDao(DaoConfig config) {
        super(config);
    }
    
    public RemindSubjectRelDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, an existing table is left as is; with false, execSQL throws.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id INTEGER PRIMARY KEY is SQLite's row id, so an insert with it NULL gets a new number.
        db.execSQL("CREATE TABLE " + constraint + "'REMIND_SUBJECT_REL' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'REMIND_ID' INTEGER," + // 1: remindId
                "'REMIND_AUTH_ID' INTEGER," + // 2: remindAuthId
                "'STATUS' INTEGER);"); // 3: status
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, a missing table makes execSQL throw; either way, all receiver rows
        // are lost.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'REMIND_SUBJECT_REL'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, RemindSubjectRel entity) {
        // The statement is reused, so bindings are cleared first, and each null field is then
        // written as NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Leaving slot 1 unbound when id is null lets SQLite assign the key.
            stmt.bindLong(1, id);
        }
 
        Long remindId = entity.getRemindId();
        if (remindId != null) {
            stmt.bindLong(2, remindId);
        }
 
        Integer remindAuthId = entity.getRemindAuthId();
        if (remindAuthId != null) {
            stmt.bindLong(3, remindAuthId);
        }
 
        Integer status = entity.getStatus();
        if (status != null) {
            // status widens from Integer to long; -1 is stored as -1.
            stmt.bindLong(4, status);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor row; a NULL _id gives null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public RemindSubjectRel readEntity(Cursor cursor, int offset) {
        // Creates a new object from columns 0 to 3, turning each NULL into null.
        RemindSubjectRel entity = new RemindSubjectRel( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // remindId
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // remindAuthId
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3) // status
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, RemindSubjectRel entity, int offset) {
        // Refreshes an existing object by overwriting all four fields.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setRemindId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setRemindAuthId(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setStatus(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(RemindSubjectRel entity, long rowId) {
        // Copies the SQLite row id into the entity so later updates find the row; the first insert
        // into an empty table gets 1.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(RemindSubjectRel entity) {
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
        // Returning true lets AbstractDao update rows, for example after a status change.
        return true;
    }

}

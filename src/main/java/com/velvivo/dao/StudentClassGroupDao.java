/*
 * Maps StudentClassGroup to the STUDENT_CLASS_GROUP table via greenDAO's AbstractDao, keyed by id
 * in the _id column. Writes go through bindValues, and reads go through readKey and the two
 * readEntity methods. After an insert, updateKeyAfterInsert copies the SQLite row id back. Both
 * columns hold Long values.
 */
package com.velvivo.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table STUDENT_CLASS_GROUP.
*/
public class StudentClassGroupDao extends AbstractDao<StudentClassGroup, Long> {

    public static final String TABLENAME = "STUDENT_CLASS_GROUP";

    /**
     * Properties of entity StudentClassGroup.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 is _id and 1 is RECORD_ID. These must match the createTable column order, the
         * bind positions one higher, and the readEntity offsets.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property RecordId = new Property(1, Long.class, "recordId", false, "RECORD_ID");
    };

    public StudentClassGroupDao(DaoConfig config) {
        super(config);
    }
    
    public StudentClassGroupDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // RECORD_ID is a plain INTEGER with no index or foreign key, so lookups by recordId scan
        // the table and may return no rows or several.
        db.execSQL("CREATE TABLE " + constraint + "'STUDENT_CLASS_GROUP' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'RECORD_ID' INTEGER);"); // 1: recordId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'STUDENT_CLASS_GROUP'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, StudentClassGroup entity) {
        // Clearing first matters because the statement is reused: a null id or recordId is skipped
        // below and must go in as NULL, not as the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long recordId = entity.getRecordId();
        if (recordId != null) {
            stmt.bindLong(2, recordId);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public StudentClassGroup readEntity(Cursor cursor, int offset) {
        // Reads two columns from offset; with offset 2, id is column 2 and recordId column 3.
        StudentClassGroup entity = new StudentClassGroup( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1) // recordId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, StudentClassGroup entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setRecordId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(StudentClassGroup entity, long rowId) {
        // _id is INTEGER PRIMARY KEY and so the row id itself; rowId is therefore the stored key
        // and is written back into id.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(StudentClassGroup entity) {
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

/*
 * Maps StudentClass to the STUDENT_CLASS table on top of greenDAO's AbstractDao, with classId as
 * the Long key. When writing, the library calls bindValues to fill a prepared statement. readKey
 * or readEntity turn a cursor row back into an object, and updateKeyAfterInsert runs once SQLite
 * has assigned the row id. Only the three scalar columns travel through it.
 */
package com.velvivo.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table STUDENT_CLASS.
*/
public class StudentClassDao extends AbstractDao<StudentClass, Long> {

    public static final String TABLENAME = "STUDENT_CLASS";

    /**
     * Properties of entity StudentClass.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals 0 to 2 must stay in step with the column order in createTable, the bind
         * positions in bindValues (ordinal plus one) and the cursor offsets in readEntity.
         */
        public final static Property ClassId = new Property(0, Long.class, "classId", true, "CLASS_ID");
        public final static Property ClassName = new Property(1, String.class, "className", false, "CLASS_NAME");
        public final static Property SchoolId = new Property(2, Long.class, "schoolId", false, "SCHOOL_ID");
    };

    public StudentClassDao(DaoConfig config) {
        super(config);
    }
    
    public StudentClassDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // CLASS_ID is INTEGER PRIMARY KEY, so it doubles as the SQLite row id. SCHOOL_ID has no
        // REFERENCES clause, so it is not checked against any school row.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'STUDENT_CLASS' (" + //
                "'CLASS_ID' INTEGER PRIMARY KEY," + // 0: classId
                "'CLASS_NAME' TEXT," + // 1: className
                "'SCHOOL_ID' INTEGER);"); // 2: schoolId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'STUDENT_CLASS'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, StudentClass entity) {
        // Resets every parameter to NULL, so a field skipped below for being null does not keep a
        // value bound for an earlier entity on a reused statement.
        stmt.clearBindings();
 
        Long classId = entity.getClassId();
        if (classId != null) {
            stmt.bindLong(1, classId);
        }
 
        String className = entity.getClassName();
        if (className != null) {
            stmt.bindString(2, className);
        }
 
        Long schoolId = entity.getSchoolId();
        if (schoolId != null) {
            stmt.bindLong(3, schoolId);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public StudentClass readEntity(Cursor cursor, int offset) {
        // Reads three consecutive columns starting at offset; with offset 3, classId comes from
        // column 3, className from 4 and schoolId from 5.
        StudentClass entity = new StudentClass( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // classId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // className
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2) // schoolId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, StudentClass entity, int offset) {
        // Overwrites an existing instance in place with the same column layout, leaving school and
        // students as they were.
        entity.setClassId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setClassName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setSchoolId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(StudentClass entity, long rowId) {
        // Inserting with classId null lets SQLite choose a row id, say 7, which becomes classId;
        // an explicit classId of 42 comes back unchanged.
        entity.setClassId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(StudentClass entity) {
        // A null entity yields a null key instead of a NullPointerException.
        if(entity != null) {
            return entity.getClassId();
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

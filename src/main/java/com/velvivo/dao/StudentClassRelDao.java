/*
 * Maps StudentClassRel to the STUDENT_CLASS_REL table through greenDAO's AbstractDao, keyed by id
 * in _id. On write, bindValues fills statement parameters 1 to 3. readKey and readEntity rebuild
 * rows from a cursor at a given offset, and after an insert updateKeyAfterInsert stores the SQLite
 * row id into id.
 */
package com.velvivo.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table STUDENT_CLASS_REL.
*/
public class StudentClassRelDao extends AbstractDao<StudentClassRel, Long> {

    public static final String TABLENAME = "STUDENT_CLASS_REL";

    /**
     * Properties of entity StudentClassRel.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals 0 to 2 mirror the createTable columns, the bindValues positions minus one and
         * the readEntity offsets; change them together.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property StudentId = new Property(1, Long.class, "studentId", false, "STUDENT_ID");
        public final static Property ClassId = new Property(2, Long.class, "classId", false, "CLASS_ID");
    };

    public StudentClassRelDao(DaoConfig config) {
        super(config);
    }
    
    public StudentClassRelDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Neither STUDENT_ID nor CLASS_ID is unique or constrained, so the same student and class
        // pair can be stored twice, each with its own _id.
        db.execSQL("CREATE TABLE " + constraint + "'STUDENT_CLASS_REL' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'STUDENT_ID' INTEGER," + // 1: studentId
                "'CLASS_ID' INTEGER);"); // 2: classId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'STUDENT_CLASS_REL'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, StudentClassRel entity) {
        // Parameters left unbound after clearing are NULL. This keeps a null studentId or classId
        // from inheriting a value from an earlier bind on the same statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long studentId = entity.getStudentId();
        if (studentId != null) {
            stmt.bindLong(2, studentId);
        }
 
        Long classId = entity.getClassId();
        if (classId != null) {
            stmt.bindLong(3, classId);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Gives a null key for a NULL _id instead of a number.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public StudentClassRel readEntity(Cursor cursor, int offset) {
        // Reads three columns from offset onward: offset 0 gives id, studentId and classId from
        // columns 0, 1 and 2.
        StudentClassRel entity = new StudentClassRel( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // studentId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2) // classId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, StudentClassRel entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setStudentId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setClassId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(StudentClassRel entity, long rowId) {
        // A null id leaves _id unbound, so SQLite assigns a row id, e.g. 12, which becomes id
        // here; a bound id of 5 returns 5.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(StudentClassRel entity) {
        // Null entity gives a null key.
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

/*
 * Maps StudentSchool to the STUDENT_SCHOOL table through greenDAO's AbstractDao, keyed by id in
 * the _id column. bindValues writes id and simpleName into a prepared statement, and readKey and
 * readEntity read them back from a cursor at a given offset. updateKeyAfterInsert copies the row
 * id SQLite assigned into id.
 */
package com.velvivo.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table STUDENT_SCHOOL.
*/
public class StudentSchoolDao extends AbstractDao<StudentSchool, Long> {

    public static final String TABLENAME = "STUDENT_SCHOOL";

    /**
     * Properties of entity StudentSchool.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 is the key and 1 the name. createTable, bindValues at positions 1 and 2, and
         * readEntity at offset and offset plus 1 all use the same order.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property SimpleName = new Property(1, String.class, "simpleName", false, "SIMPLE_NAME");
    };

    public StudentSchoolDao(DaoConfig config) {
        super(config);
    }
    
    public StudentSchoolDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Nothing links this table to STUDENT_CLASS in SQL. STUDENT_CLASS.SCHOOL_ID is a plain
        // integer, so a school row can be dropped while classes still hold its id.
        db.execSQL("CREATE TABLE " + constraint + "'STUDENT_SCHOOL' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'SIMPLE_NAME' TEXT);"); // 1: simpleName
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'STUDENT_SCHOOL'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, StudentSchool entity) {
        // Needed because a null simpleName is skipped below and must reach the statement as NULL,
        // not as the last name bound to it.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String simpleName = entity.getSimpleName();
        if (simpleName != null) {
            stmt.bindString(2, simpleName);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public StudentSchool readEntity(Cursor cursor, int offset) {
        // With offset 4, id is read from column 4 and simpleName from column 5.
        StudentSchool entity = new StudentSchool( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // simpleName
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, StudentSchool entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSimpleName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(StudentSchool entity, long rowId) {
        // _id aliases the row id, so after inserting with a null id, the id SQLite chose, for
        // example 3, is written back here.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(StudentSchool entity) {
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

/*
 * Maps TeacherClassRel to the TEACHER_CLASS_REL table through greenDAO's AbstractDao, keyed by id
 * in _id. bindValues fills parameters 1 to 3, and readKey and the two readEntity methods rebuild
 * objects from a cursor at an offset. After an insert, updateKeyAfterInsert writes the SQLite row
 * id into id.
 */
package com.velvivo.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table TEACHER_CLASS_REL.
*/
public class TeacherClassRelDao extends AbstractDao<TeacherClassRel, Long> {

    public static final String TABLENAME = "TEACHER_CLASS_REL";

    /**
     * Properties of entity TeacherClassRel.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Column names keep the field spelling, so the class link is CLAZZ_ID here. Ordinals 0 to
         * 2 must match createTable, the bindValues positions minus one and the readEntity offsets.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property AccountId = new Property(1, Long.class, "accountId", false, "ACCOUNT_ID");
        public final static Property ClazzId = new Property(2, Long.class, "clazzId", false, "CLAZZ_ID");
    };

    public TeacherClassRelDao(DaoConfig config) {
        super(config);
    }
    
    public TeacherClassRelDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // ACCOUNT_ID and CLAZZ_ID carry no unique or foreign key constraint, so the same account
        // and class pair may be inserted more than once.
        db.execSQL("CREATE TABLE " + constraint + "'TEACHER_CLASS_REL' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'ACCOUNT_ID' INTEGER," + // 1: accountId
                "'CLAZZ_ID' INTEGER);"); // 2: clazzId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'TEACHER_CLASS_REL'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, TeacherClassRel entity) {
        // Without this, an entity built with the two-argument constructor, whose id is null, could
        // reuse the id bound for the previous insert instead of getting a fresh row id.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long accountId = entity.getAccountId();
        if (accountId != null) {
            stmt.bindLong(2, accountId);
        }
 
        Long clazzId = entity.getClazzId();
        if (clazzId != null) {
            stmt.bindLong(3, clazzId);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public TeacherClassRel readEntity(Cursor cursor, int offset) {
        // Uses the three-argument constructor; with offset 0, id, accountId and clazzId come from
        // columns 0, 1 and 2.
        TeacherClassRel entity = new TeacherClassRel( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // accountId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2) // clazzId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, TeacherClassRel entity, int offset) {
        // Overwrites all three fields of an existing instance, including setting id to null if _id
        // is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setAccountId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setClazzId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(TeacherClassRel entity, long rowId) {
        // Completes the two-argument constructor path: id was null, SQLite picked a row id such as
        // 8, and id now becomes 8.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(TeacherClassRel entity) {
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

/*
 * Maps CsRel objects to the CS_REL table through greenDAO's AbstractDao. Each row pairs a contacts
 * id with a student id, plus a relation text and an update flag. bindValues, readEntity and
 * readKey move the five columns by position between entity, statement and cursor.
 * updateKeyAfterInsert stores SQLite's row id as the key.
 */
package com.velvivo.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table CS_REL.
*/
public class CsRelDao extends AbstractDao<CsRel, Long> {

    public static final String TABLENAME = "CS_REL";

    /**
     * Properties of entity CsRel.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * CONTACTS_ID and STUDENT_ID are plain INTEGER columns with no foreign key or uniqueness
         * constraint, so the same pair can be stored twice.
         */
        public final static Property ContactsId = new Property(1, Long.class, "contactsId", false, "CONTACTS_ID");
        public final static Property StudentId = new Property(2, Long.class, "studentId", false, "STUDENT_ID");
        public final static Property Relation = new Property(3, String.class, "relation", false, "RELATION");
        /**
         * Stored and loaded as a plain long; this class gives it no further meaning.
         */
        public final static Property UpdateFlag = new Property(4, Long.class, "updateFlag", false, "UPDATE_FLAG");
    };

    public CsRelDao(DaoConfig config) {
        super(config);
    }
    
    public CsRelDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Only _id is constrained. As INTEGER PRIMARY KEY it aliases rowid, so inserting a NULL id
        // lets SQLite choose one.
        db.execSQL("CREATE TABLE " + constraint + "'CS_REL' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'CONTACTS_ID' INTEGER," + // 1: contactsId
                "'STUDENT_ID' INTEGER," + // 2: studentId
                "'RELATION' TEXT," + // 3: relation
                "'UPDATE_FLAG' INTEGER);"); // 4: updateFlag
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // IF EXISTS avoids an error when the table is absent. Dropping loses every relation row.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CS_REL'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, CsRel entity) {
        // The reused statement must be cleared because null fields are skipped. Skipped slots then
        // bind as NULL instead of keeping the previous row's values.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Indexes run from 1 to 5, each the Property ordinal plus one.
            stmt.bindLong(1, id);
        }
 
        Long contactsId = entity.getContactsId();
        if (contactsId != null) {
            stmt.bindLong(2, contactsId);
        }
 
        Long studentId = entity.getStudentId();
        if (studentId != null) {
            stmt.bindLong(3, studentId);
        }
 
        String relation = entity.getRelation();
        if (relation != null) {
            stmt.bindString(4, relation);
        }
 
        Long updateFlag = entity.getUpdateFlag();
        if (updateFlag != null) {
            stmt.bindLong(5, updateFlag);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL key column gives null rather than a number.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public CsRel readEntity(Cursor cursor, int offset) {
        // Arguments follow column order 0 to 4 from the given offset.
        CsRel entity = new CsRel( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // contactsId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // studentId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // relation
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4) // updateFlag
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, CsRel entity, int offset) {
        // Refills all five fields of an existing object, including nulls.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setContactsId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setStudentId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setRelation(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setUpdateFlag(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(CsRel entity, long rowId) {
        // Because _id aliases rowid, the row id is the key. It is written into the entity and
        // returned.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(CsRel entity) {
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
        // true lets the base class update stored rows.
        return true;
    }

}

/*
 * Maps TeacherLessonRel to the five-column TEACHER_LESSON_REL table through greenDAO's
 * AbstractDao, keyed by id in _id. On write, the library uses bindValues to fill statement
 * parameters 1 to 5. readKey and the two readEntity methods rebuild objects from a cursor starting
 * at an offset, and updateKeyAfterInsert copies the SQLite row id into id. Long and String columns
 * alternate, so each position pairs with getLong or getString.
 */
package com.velvivo.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table TEACHER_LESSON_REL.
*/
public class TeacherLessonRelDao extends AbstractDao<TeacherLessonRel, Long> {

    public static final String TABLENAME = "TEACHER_LESSON_REL";

    /**
     * Properties of entity TeacherLessonRel.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals 0 to 4 set the column positions shared by createTable, bindValues (ordinal plus
         * one) and readEntity. A new property has to take the next ordinal and matching positions
         * in all three.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property AccountId = new Property(1, Long.class, "accountId", false, "ACCOUNT_ID");
        public final static Property UserName = new Property(2, String.class, "userName", false, "USER_NAME");
        public final static Property LessonId = new Property(3, Long.class, "lessonId", false, "LESSON_ID");
        public final static Property LessonName = new Property(4, String.class, "lessonName", false, "LESSON_NAME");
    };

    public TeacherLessonRelDao(DaoConfig config) {
        super(config);
    }
    
    public TeacherLessonRelDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // USER_NAME and LESSON_NAME are TEXT copies next to their ACCOUNT_ID and LESSON_ID; no
        // constraint ties any of these columns to other tables.
        db.execSQL("CREATE TABLE " + constraint + "'TEACHER_LESSON_REL' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'ACCOUNT_ID' INTEGER," + // 1: accountId
                "'USER_NAME' TEXT," + // 2: userName
                "'LESSON_ID' INTEGER," + // 3: lessonId
                "'LESSON_NAME' TEXT);"); // 4: lessonName
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'TEACHER_LESSON_REL'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, TeacherLessonRel entity) {
        // Resets all five parameters to NULL, so a null userName or lessonName skipped below is
        // stored as NULL rather than the text bound for the entity before.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long accountId = entity.getAccountId();
        if (accountId != null) {
            stmt.bindLong(2, accountId);
        }
 
        // String columns bind with bindString and Long columns with bindLong; the type here must
        // match the getString or getLong call for that column in readEntity.
        String userName = entity.getUserName();
        if (userName != null) {
            stmt.bindString(3, userName);
        }
 
        Long lessonId = entity.getLessonId();
        if (lessonId != null) {
            stmt.bindLong(4, lessonId);
        }
 
        String lessonName = entity.getLessonName();
        if (lessonName != null) {
            stmt.bindString(5, lessonName);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public TeacherLessonRel readEntity(Cursor cursor, int offset) {
        // Position matters: with offset 5, id is column 5, userName column 7 and lessonName column
        // 9.
        TeacherLessonRel entity = new TeacherLessonRel( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // accountId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // userName
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // lessonId
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4) // lessonName
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, TeacherLessonRel entity, int offset) {
        // Sets all five fields from the row, turning any NULL column into a null field.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setAccountId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setUserName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setLessonId(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setLessonName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(TeacherLessonRel entity, long rowId) {
        // _id aliases the row id, so an insert with id null that gets row id 20 leaves id at 20.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(TeacherLessonRel entity) {
        // Null entity gives null key.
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

/*
 * Maps Lesson objects to rows of the SQLite table LESSON through greenDAO's AbstractDao.
 * createTable and dropTable manage the schema. bindValues writes the eight fields into a prepared
 * statement, and the readEntity overloads rebuild them from a cursor at a given offset. Column
 * positions 0 to 7 must agree across Properties, the CREATE TABLE text, bindValues (index is
 * position plus one) and readEntity. Inserting with a null id lets SQLite choose the key, which
 * updateKeyAfterInsert then copies back.
 */
package com.velvivo.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table LESSON.
*/
public class LessonDao extends AbstractDao<Lesson, Long> {

    public static final String TABLENAME = "LESSON";

    /**
     * Properties of entity Lesson.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The true flag marks the key, stored in the "_id" column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property LessonId = new Property(1, Long.class, "lessonId", false, "LESSON_ID");
        public final static Property LessonName = new Property(2, String.class, "lessonName", false, "LESSON_NAME");
        public final static Property LessonIntro = new Property(3, String.class, "lessonIntro", false, "LESSON_INTRO");
        /**
         * Declared as Long, not Date, so queries on LESSON_DATE compare raw numbers exactly as
         * stored.
         */
        public final static Property LessonDate = new Property(4, Long.class, "lessonDate", false, "LESSON_DATE");
        public final static Property BeginTime = new Property(5, String.class, "beginTime", false, "BEGIN_TIME");
        public final static Property EndTime = new Property(6, String.class, "endTime", false, "END_TIME");
        public final static Property Address = new Property(7, String.class, "address", false, "ADDRESS");
    };

    public LessonDao(DaoConfig config) {
        super(config);
    }
    
    public LessonDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // When ifNotExists is true, the statement reads "CREATE TABLE IF NOT EXISTS 'LESSON'" and
        // leaves an existing table alone. When it is false, an existing table makes the call
        // throw.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // "_id" INTEGER PRIMARY KEY is SQLite's row id alias, so a NULL there receives the next
        // id. BEGIN_TIME and END_TIME are TEXT columns, so ordering on them compares strings.
        db.execSQL("CREATE TABLE " + constraint + "'LESSON' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'LESSON_ID' INTEGER," + // 1: lessonId
                "'LESSON_NAME' TEXT," + // 2: lessonName
                "'LESSON_INTRO' TEXT," + // 3: lessonIntro
                "'LESSON_DATE' INTEGER," + // 4: lessonDate
                "'BEGIN_TIME' TEXT," + // 5: beginTime
                "'END_TIME' TEXT," + // 6: endTime
                "'ADDRESS' TEXT);"); // 7: address
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // When ifExists is false, a missing table makes this throw. When it is true, the call does
        // nothing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'LESSON'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Lesson entity) {
        // Null fields below are left unbound, so clearing first is what stores them as NULL.
        // Otherwise a reused statement would carry over the previous lesson's values.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves the key NULL, and SQLite picks one. In an empty table the first lesson
        // gets id 1, which updateKeyAfterInsert writes into the entity.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long lessonId = entity.getLessonId();
        if (lessonId != null) {
            stmt.bindLong(2, lessonId);
        }
 
        String lessonName = entity.getLessonName();
        if (lessonName != null) {
            stmt.bindString(3, lessonName);
        }
 
        String lessonIntro = entity.getLessonIntro();
        if (lessonIntro != null) {
            stmt.bindString(4, lessonIntro);
        }
 
        Long lessonDate = entity.getLessonDate();
        if (lessonDate != null) {
            // Bound as the stored number itself, with no Date conversion as the Date columns in
            // other tables have.
            stmt.bindLong(5, lessonDate);
        }
 
        String beginTime = entity.getBeginTime();
        if (beginTime != null) {
            // Bound as text exactly as set.
            stmt.bindString(6, beginTime);
        }
 
        String endTime = entity.getEndTime();
        if (endTime != null) {
            stmt.bindString(7, endTime);
        }
 
        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(8, address);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset marks the first Lesson column in the cursor. With offset 4, the key comes from
        // column 4 and address from column 11.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Lesson readEntity(Cursor cursor, int offset) {
        // Builds a new Lesson from the eight columns in constructor order, mapping each NULL
        // column to null.
        Lesson entity = new Lesson( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // lessonId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // lessonName
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // lessonIntro
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // lessonDate
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // beginTime
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // endTime
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7) // address
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Lesson entity, int offset) {
        // Fills an existing Lesson, overwriting every persisted field, including id, so a NULL
        // column clears the old value.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setLessonId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setLessonName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setLessonIntro(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setLessonDate(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setBeginTime(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setEndTime(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setAddress(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Lesson entity, long rowId) {
        // rowId is the SQLite row id, which is the same value as _id.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Lesson entity) {
        // A null entity returns null.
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

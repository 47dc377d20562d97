/*
 * Maps Course objects to the COURSE table through greenDAO's AbstractDao. bindValues writes the
 * fields by position, readEntity and readKey read them back from a cursor offset, and
 * updateKeyAfterInsert stores SQLite's row id as the key. Seven columns are mapped. A Course's
 * extras list is not one of them, so its lessons are neither written nor read here.
 */
package com.velvivo.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table COURSE.
*/
public class CourseDao extends AbstractDao<Course, Long> {

    /**
     * Must match the table name in createTable and dropTable.
     */
    public static final String TABLENAME = "COURSE";

    /**
     * Properties of entity Course.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals 0 to 6 are the cursor offsets; the bind index for each is its ordinal plus one.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Intro = new Property(2, String.class, "intro", false, "INTRO");
        /**
         * CLAZZ_ID is an ordinary INTEGER column with no foreign key, so nothing checks that the
         * class id exists.
         */
        public final static Property ClazzId = new Property(3, Long.class, "clazzId", false, "CLAZZ_ID");
        public final static Property ClazzName = new Property(4, String.class, "clazzName", false, "CLAZZ_NAME");
        public final static Property StartDate = new Property(5, Long.class, "startDate", false, "START_DATE");
        public final static Property FinishDate = new Property(6, Long.class, "finishDate", false, "FINISH_DATE");
    };

    public CourseDao(DaoConfig config) {
        super(config);
    }
    
    public CourseDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, creation does nothing when the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id as INTEGER PRIMARY KEY aliases SQLite's rowid, so a NULL id on insert gets a new
        // key. The two dates are stored as INTEGER longs.
        db.execSQL("CREATE TABLE " + constraint + "'COURSE' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'NAME' TEXT," + // 1: name
                "'INTRO' TEXT," + // 2: intro
                "'CLAZZ_ID' INTEGER," + // 3: clazzId
                "'CLAZZ_NAME' TEXT," + // 4: clazzName
                "'START_DATE' INTEGER," + // 5: startDate
                "'FINISH_DATE' INTEGER);"); // 6: finishDate
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Removes the table and all its courses; IF EXISTS avoids an error when the table is
        // absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'COURSE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Course entity) {
        // The statement is reused and null fields are skipped below. Clearing makes those slots
        // NULL rather than the last course's values.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // The index is the Property ordinal plus one. A null id is left unbound, so SQLite
            // picks the key.
            stmt.bindLong(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String intro = entity.getIntro();
        if (intro != null) {
            stmt.bindString(3, intro);
        }
 
        Long clazzId = entity.getClazzId();
        if (clazzId != null) {
            stmt.bindLong(4, clazzId);
        }
 
        String clazzName = entity.getClazzName();
        if (clazzName != null) {
            stmt.bindString(5, clazzName);
        }
 
        Long startDate = entity.getStartDate();
        if (startDate != null) {
            stmt.bindLong(6, startDate);
        }
 
        Long finishDate = entity.getFinishDate();
        if (finishDate != null) {
            stmt.bindLong(7, finishDate);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is column 0 at the given offset; a NULL key gives null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Course readEntity(Cursor cursor, int offset) {
        // Arguments follow the seven-argument Course constructor. extras is not read, so it stays
        // null.
        Course entity = new Course( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // intro
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // clazzId
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // clazzName
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // startDate
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6) // finishDate
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Course entity, int offset) {
        // Overwrites all seven column fields on an existing object; extras is left as it was.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setIntro(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setClazzId(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setClazzName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setStartDate(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setFinishDate(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Course entity, long rowId) {
        // rowId equals the _id value because _id aliases rowid. It is set on the course and
        // returned as the key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Course entity) {
        // A null course gives a null key.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // true lets the base class update stored courses.
        return true;
    }

}

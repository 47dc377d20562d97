/*
 * Maps Student to the nine-column STUDENT table through greenDAO's AbstractDao, keyed by uniqueId.
 * On insert or update, the library calls bindValues to fill statement parameters 1 to 9. readKey
 * and the two readEntity methods rebuild rows from a cursor starting at an offset, and
 * updateKeyAfterInsert copies the SQLite row id into uniqueId. The Integer fields sex, age and
 * type travel as SQLite integers and come back through getInt.
 */
package com.velvivo.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table STUDENT.
*/
public class StudentDao extends AbstractDao<Student, Long> {

    public static final String TABLENAME = "STUDENT";

    /**
     * Properties of entity Student.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals 0 to 8 fix each field's column position. createTable, bindValues (ordinal plus
         * one) and both readEntity methods all assume this order, so a new field must be appended
         * or every index shifted together.
         */
        public final static Property UniqueId = new Property(0, Long.class, "uniqueId", true, "UNIQUE_ID");
        public final static Property UserName = new Property(1, String.class, "userName", false, "USER_NAME");
        public final static Property Picture = new Property(2, String.class, "picture", false, "PICTURE");
        public final static Property Sex = new Property(3, Integer.class, "sex", false, "SEX");
        public final static Property Birthday = new Property(4, String.class, "birthday", false, "BIRTHDAY");
        public final static Property Age = new Property(5, Integer.class, "age", false, "AGE");
        public final static Property Appellation = new Property(6, String.class, "appellation", false, "APPELLATION");
        public final static Property Type = new Property(7, Integer.class, "type", false, "TYPE");
        public final static Property MemberOf = new Property(8, String.class, "memberOf", false, "MEMBER_OF");
    };

    public StudentDao(DaoConfig config) {
        super(config);
    }
    
    public StudentDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // UNIQUE_ID is INTEGER PRIMARY KEY and so aliases the row id. BIRTHDAY is TEXT and AGE a
        // separate INTEGER, so the two are stored independently and nothing here keeps them
        // consistent.
        db.execSQL("CREATE TABLE " + constraint + "'STUDENT' (" + //
                "'UNIQUE_ID' INTEGER PRIMARY KEY," + // 0: uniqueId
                "'USER_NAME' TEXT," + // 1: userName
                "'PICTURE' TEXT," + // 2: picture
                "'SEX' INTEGER," + // 3: sex
                "'BIRTHDAY' TEXT," + // 4: birthday
                "'AGE' INTEGER," + // 5: age
                "'APPELLATION' TEXT," + // 6: appellation
                "'TYPE' INTEGER," + // 7: type
                "'MEMBER_OF' TEXT);"); // 8: memberOf
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'STUDENT'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Student entity) {
        // Clears all nine parameters to NULL first. Each null field below is then skipped and
        // stored as NULL, rather than keeping a value from the previous entity bound to this
        // reused statement.
        stmt.clearBindings();
 
        Long uniqueId = entity.getUniqueId();
        if (uniqueId != null) {
            stmt.bindLong(1, uniqueId);
        }
 
        String userName = entity.getUserName();
        if (userName != null) {
            stmt.bindString(2, userName);
        }
 
        String picture = entity.getPicture();
        if (picture != null) {
            stmt.bindString(3, picture);
        }
 
        // bindLong widens the Integer; sex 1 is stored as the integer 1 and read back through
        // getInt in readEntity.
        Integer sex = entity.getSex();
        if (sex != null) {
            stmt.bindLong(4, sex);
        }
 
        String birthday = entity.getBirthday();
        if (birthday != null) {
            stmt.bindString(5, birthday);
        }
 
        Integer age = entity.getAge();
        if (age != null) {
            stmt.bindLong(6, age);
        }
 
        String appellation = entity.getAppellation();
        if (appellation != null) {
            stmt.bindString(7, appellation);
        }
 
        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(8, type);
        }
 
        String memberOf = entity.getMemberOf();
        if (memberOf != null) {
            stmt.bindString(9, memberOf);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Only the key column is read, at offset itself; a NULL UNIQUE_ID gives null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Student readEntity(Cursor cursor, int offset) {
        // The argument order of the Student constructor must match these nine columns; with offset
        // 9, uniqueId is read from column 9 and memberOf from column 17.
        Student entity = new Student( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // uniqueId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // userName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // picture
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // sex
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // birthday
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // age
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // appellation
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // type
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8) // memberOf
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Student entity, int offset) {
        // Refreshes an existing instance field by field from the same nine-column layout, setting
        // a field to null where its column is NULL.
        entity.setUniqueId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPicture(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setSex(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setBirthday(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setAge(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setAppellation(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setType(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setMemberOf(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Student entity, long rowId) {
        // Since UNIQUE_ID is the row id, an insert with uniqueId null receives the row id SQLite
        // picks, say 31, and an explicit uniqueId of 1001 comes back as 1001.
        entity.setUniqueId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Student entity) {
        // A null entity yields a null key.
        if(entity != null) {
            return entity.getUniqueId();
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

/*
 * Maps LeaveRels objects to rows of the SQLite table LEAVE_RELS through greenDAO's AbstractDao.
 * createTable and dropTable manage the schema. bindValues writes the ten fields into a prepared
 * statement, and the readEntity overloads read them back from a cursor at a given offset. Column
 * positions 0 to 9 must match across Properties, the CREATE TABLE text, bindValues (index is
 * position plus one) and readEntity. After an insert, updateKeyAfterInsert stores the generated
 * row id in relId.
 */
package com.velvivo.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table LEAVE_RELS.
*/
public class LeaveRelsDao extends AbstractDao<LeaveRels, Long> {

    public static final String TABLENAME = "LEAVE_RELS";

    /**
     * Properties of entity LeaveRels.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The key column is named REL_ID, not _id, so queries and joins on this table must use
         * that name.
         */
        public final static Property RelId = new Property(0, Long.class, "relId", true, "REL_ID");
        public final static Property LeaveId = new Property(1, Long.class, "leaveId", false, "LEAVE_ID");
        public final static Property StudentId = new Property(2, Integer.class, "studentId", false, "STUDENT_ID");
        public final static Property StudentName = new Property(3, String.class, "studentName", false, "STUDENT_NAME");
        public final static Property StudentIcon = new Property(4, String.class, "studentIcon", false, "STUDENT_ICON");
        public final static Property TeacherId = new Property(5, Integer.class, "teacherId", false, "TEACHER_ID");
        public final static Property ClassId = new Property(6, Integer.class, "classId", false, "CLASS_ID");
        public final static Property SchoolId = new Property(7, Integer.class, "schoolId", false, "SCHOOL_ID");
        public final static Property Status = new Property(8, Integer.class, "status", false, "STATUS");
        public final static Property OperateAuthId = new Property(9, Integer.class, "operateAuthId", false, "OPERATE_AUTH_ID");
    };

    public LeaveRelsDao(DaoConfig config) {
        super(config);
    }
    
    public LeaveRelsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // When ifNotExists is true, the statement becomes "CREATE TABLE IF NOT EXISTS
        // 'LEAVE_RELS'" and is skipped if the table exists. When it is false, creating an existing
        // table throws.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // REL_ID is an INTEGER PRIMARY KEY, so SQLite uses it as the row id and fills it in when
        // NULL is inserted. LEAVE_ID has no foreign key constraint.
        db.execSQL("CREATE TABLE " + constraint + "'LEAVE_RELS' (" + //
                "'REL_ID' INTEGER PRIMARY KEY," + // 0: relId
                "'LEAVE_ID' INTEGER," + // 1: leaveId
                "'STUDENT_ID' INTEGER," + // 2: studentId
                "'STUDENT_NAME' TEXT," + // 3: studentName
                "'STUDENT_ICON' TEXT," + // 4: studentIcon
                "'TEACHER_ID' INTEGER," + // 5: teacherId
                "'CLASS_ID' INTEGER," + // 6: classId
                "'SCHOOL_ID' INTEGER," + // 7: schoolId
                "'STATUS' INTEGER," + // 8: status
                "'OPERATE_AUTH_ID' INTEGER);"); // 9: operateAuthId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // When ifExists is true, dropping a missing table does nothing. When it is false, it
        // throws.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'LEAVE_RELS'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, LeaveRels entity) {
        // Fields left null below are not bound at all, so this clearing step is what makes them
        // NULL. Without it, a statement used again would keep values from the previous entity.
        stmt.clearBindings();
 
        Long relId = entity.getRelId();
        // A null relId stays NULL, so SQLite assigns the key. If the largest existing REL_ID is 7,
        // the new row normally gets 8, and updateKeyAfterInsert copies that value into the entity.
        if (relId != null) {
            stmt.bindLong(1, relId);
        }
 
        Long leaveId = entity.getLeaveId();
        if (leaveId != null) {
            stmt.bindLong(2, leaveId);
        }
 
        Integer studentId = entity.getStudentId();
        if (studentId != null) {
            // Parameter indexes are 1-based: studentId is column position 2 and binds at index 3.
            // The Integer is widened to a long.
            stmt.bindLong(3, studentId);
        }
 
        String studentName = entity.getStudentName();
        if (studentName != null) {
            stmt.bindString(4, studentName);
        }
 
        String studentIcon = entity.getStudentIcon();
        if (studentIcon != null) {
            stmt.bindString(5, studentIcon);
        }
 
        Integer teacherId = entity.getTeacherId();
        if (teacherId != null) {
            stmt.bindLong(6, teacherId);
        }
 
        Integer classId = entity.getClassId();
        if (classId != null) {
            stmt.bindLong(7, classId);
        }
 
        Integer schoolId = entity.getSchoolId();
        if (schoolId != null) {
            stmt.bindLong(8, schoolId);
        }
 
        Integer status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(9, status);
        }
 
        Integer operateAuthId = entity.getOperateAuthId();
        if (operateAuthId != null) {
            stmt.bindLong(10, operateAuthId);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where the LeaveRels columns start in the cursor. With offset 2, relId is read
        // from column 2 and operateAuthId from column 11.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public LeaveRels readEntity(Cursor cursor, int offset) {
        // Creates a new entity from the ten columns in constructor order. NULL columns become null
        // fields. Integer fields are read with getInt, which fits the values bindValues wrote from
        // Integers.
        LeaveRels entity = new LeaveRels( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // relId
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // leaveId
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // studentId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // studentName
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // studentIcon
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // teacherId
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // classId
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // schoolId
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // status
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9) // operateAuthId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, LeaveRels entity, int offset) {
        // Overwrites every field of an existing instance, including relId, so a NULL column
        // replaces any earlier value with null.
        entity.setRelId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setLeaveId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setStudentId(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setStudentName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setStudentIcon(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setTeacherId(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setClassId(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setSchoolId(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setStatus(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setOperateAuthId(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(LeaveRels entity, long rowId) {
        // rowId equals REL_ID because REL_ID is the row id alias.
        entity.setRelId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(LeaveRels entity) {
        // Returns null for a null entity rather than throwing.
        if(entity != null) {
            return entity.getRelId();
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

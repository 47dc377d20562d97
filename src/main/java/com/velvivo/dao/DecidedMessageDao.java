/*
 * Maps DecidedMessage objects to and from rows of the DECIDED_MESSAGE SQLite table, through hooks
 * that greenDAO's AbstractDao calls. bindValues fills a prepared statement, readKey and the two
 * readEntity methods turn a cursor row back into a key or an object, and updateKeyAfterInsert
 * writes the new row id back. Column position is the contract shared by all of them: Properties
 * ordinals, the createTable column list, the bind indexes (ordinal plus one) and cursor offsets
 * must stay in one order. Booleans are stored as 1 or 0, dates as epoch milliseconds, and null
 * fields as SQL NULL.
 */
package com.velvivo.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table DECIDED_MESSAGE.
*/
public class DecidedMessageDao extends AbstractDao<DecidedMessage, Long> {

    public static final String TABLENAME = "DECIDED_MESSAGE";

    /**
     * Properties of entity DecidedMessage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The only property flagged as primary key, on the '_id' column. Each ordinal is that
         * column's position: bindValues binds it at ordinal + 1 and readEntity reads it at offset
         * + ordinal.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Status = new Property(1, Integer.class, "status", false, "STATUS");
        public final static Property Read = new Property(2, Boolean.class, "read", false, "READ");
        public final static Property SchoolName = new Property(3, String.class, "schoolName", false, "SCHOOL_NAME");
        public final static Property ClassName = new Property(4, String.class, "className", false, "CLASS_NAME");
        public final static Property UndecidedStudentId = new Property(5, Long.class, "undecidedStudentId", false, "UNDECIDED_STUDENT_ID");
        public final static Property SameNameStudentIds = new Property(6, String.class, "sameNameStudentIds", false, "SAME_NAME_STUDENT_IDS");
        public final static Property CreateDate = new Property(7, java.util.Date.class, "createDate", false, "CREATE_DATE");
        public final static Property Owner = new Property(8, String.class, "owner", false, "OWNER");
    };

    public DecidedMessageDao(DaoConfig config) {
        super(config);
    }
    
    public DecidedMessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // When ifNotExists is true, the statement becomes CREATE TABLE IF NOT EXISTS, so running
        // it against a database that already has the table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // '_id' INTEGER PRIMARY KEY makes the id an alias of SQLite's rowid, so a row inserted
        // with id left NULL gets a new id from SQLite.
        db.execSQL("CREATE TABLE " + constraint + "'DECIDED_MESSAGE' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'STATUS' INTEGER," + // 1: status
                "'READ' INTEGER," + // 2: read
                "'SCHOOL_NAME' TEXT," + // 3: schoolName
                "'CLASS_NAME' TEXT," + // 4: className
                "'UNDECIDED_STUDENT_ID' INTEGER," + // 5: undecidedStudentId
                "'SAME_NAME_STUDENT_IDS' TEXT," + // 6: sameNameStudentIds
                "'CREATE_DATE' INTEGER," + // 7: createDate
                "'OWNER' TEXT);"); // 8: owner
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // When ifExists is true, IF EXISTS is added, so dropping a table that is not there is not
        // an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'DECIDED_MESSAGE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, DecidedMessage entity) {
        // The statement is reused, and a null field is simply not bound. Clearing first makes such
        // a field NULL; without it, the field would keep the value bound for the previous entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Integer status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(2, status);
        }
 
        Boolean read = entity.getRead();
        if (read != null) {
            // Written as an integer: true binds 1 and false binds 0. readEntity reverses this with
            // getShort(...) != 0, so any non-zero stored value reads as true.
            stmt.bindLong(3, read ? 1l: 0l);
        }
 
        String schoolName = entity.getSchoolName();
        if (schoolName != null) {
            stmt.bindString(4, schoolName);
        }
 
        String className = entity.getClassName();
        if (className != null) {
            stmt.bindString(5, className);
        }
 
        Long undecidedStudentId = entity.getUndecidedStudentId();
        if (undecidedStudentId != null) {
            stmt.bindLong(6, undecidedStudentId);
        }
 
        String sameNameStudentIds = entity.getSameNameStudentIds();
        if (sameNameStudentIds != null) {
            stmt.bindString(7, sameNameStudentIds);
        }
 
        java.util.Date createDate = entity.getCreateDate();
        if (createDate != null) {
            // Only the millisecond count is kept. For example, a Date 1000 ms after the epoch
            // binds 1000 and reads back as new Date(1000).
            stmt.bindLong(8, createDate.getTime());
        }
 
        String owner = entity.getOwner();
        if (owner != null) {
            stmt.bindString(9, owner);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column at the given offset. The isNull check turns a NULL key into
        // null rather than a number.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DecidedMessage readEntity(Cursor cursor, int offset) {
        // Each column is read at offset plus its ordinal. With offset 3, id comes from cursor
        // column 3 and owner from column 11. Every NULL column becomes a null field, and the two
        // Student fields are never filled here.
        DecidedMessage entity = new DecidedMessage( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // status
            cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0, // read
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // schoolName
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // className
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // undecidedStudentId
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // sameNameStudentIds
            cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)), // createDate
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8) // owner
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DecidedMessage entity, int offset) {
        // Same column mapping as the method above, but it overwrites the column fields of an
        // existing object in place. undecidedStudent and sameNameStudents keep whatever they held
        // before.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setStatus(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setRead(cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0);
        entity.setSchoolName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setClassName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setUndecidedStudentId(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setSameNameStudentIds(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setCreateDate(cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)));
        entity.setOwner(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(DecidedMessage entity, long rowId) {
        // Called with the row id SQLite returned for an insert, so an entity inserted with a null
        // id ends up carrying its real key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DecidedMessage entity) {
        // A null entity gives a null key rather than a NullPointerException.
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

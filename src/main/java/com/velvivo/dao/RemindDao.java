/*
 * Maps Remind objects to the REMIND table for greenDAO's AbstractDao, which calls these overrides
 * on insert, load, refresh and update. The key is the _id row-id column. createTime and remindTime
 * are stored as millisecond INTEGERs, converted with getTime() and new Date(long). Only the nine
 * columns are handled: the Remind fields subject and rels have no column, so a freshly loaded
 * Remind has them null, and a refresh leaves them as they were. Column order must stay the same
 * across createTable, Properties, bindValues and both readEntity methods.
 */
package com.velvivo.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table REMIND.
*/
public class RemindDao extends AbstractDao<Remind, Long> {

    /**
     * Must stay equal to the quoted table name used in createTable and dropTable.
     */
    public static final String TABLENAME = "REMIND";

    /**
     * Properties of entity Remind.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The id field maps to the _id column and is the only property flagged as the primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property SubjectId = new Property(1, Long.class, "subjectId", false, "SUBJECT_ID");
        public final static Property Type = new Property(2, Integer.class, "type", false, "TYPE");
        /**
         * CreateAuthId is an Integer stored through bindLong and read back with getInt.
         */
        public final static Property CreateAuthId = new Property(3, Integer.class, "createAuthId", false, "CREATE_AUTH_ID");
        /**
         * Both Date properties sit on INTEGER columns holding milliseconds, not text dates.
         */
        public final static Property CreateTime = new Property(4, java.util.Date.class, "createTime", false, "CREATE_TIME");
        public final static Property RemindTime = new Property(5, java.util.Date.class, "remindTime", false, "REMIND_TIME");
        public final static Property Note = new Property(6, String.class, "note", false, "NOTE");
        public final static Property Owner = new Property(7, String.class, "owner", false, "OWNER");
        /**
         * SubjectString is the only subject data kept in this table; the Subject object field has
         * no property.
         */
        public final static Property SubjectString = new Property(8, String.class, "subjectString", false, "SUBJECT_STRING");
    };

    public RemindDao(DaoConfig config) {
        super(config);
    }
    
    public RemindDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, the CREATE does nothing on an existing table; with false, execSQL
        // throws when the table is already there.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id INTEGER PRIMARY KEY is SQLite's row id, so inserting with it NULL gets a fresh
        // number that updateKeyAfterInsert copies back.
        db.execSQL("CREATE TABLE " + constraint + "'REMIND' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'SUBJECT_ID' INTEGER," + // 1: subjectId
                "'TYPE' INTEGER," + // 2: type
                "'CREATE_AUTH_ID' INTEGER," + // 3: createAuthId
                "'CREATE_TIME' INTEGER," + // 4: createTime
                "'REMIND_TIME' INTEGER," + // 5: remindTime
                "'NOTE' TEXT," + // 6: note
                "'OWNER' TEXT," + // 7: owner
                "'SUBJECT_STRING' TEXT);"); // 8: subjectString
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, a missing table makes execSQL throw; either way, every stored
        // reminder is lost.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'REMIND'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Remind entity) {
        // The statement is reused, so previous bindings are cleared; each null field is then
        // skipped and written as NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Unbound when id is null, which lets SQLite pick the row id on insert.
            stmt.bindLong(1, id);
        }
 
        Long subjectId = entity.getSubjectId();
        if (subjectId != null) {
            stmt.bindLong(2, subjectId);
        }
 
        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(3, type);
        }
 
        Integer createAuthId = entity.getCreateAuthId();
        if (createAuthId != null) {
            stmt.bindLong(4, createAuthId);
        }
 
        java.util.Date createTime = entity.getCreateTime();
        if (createTime != null) {
            // Dates become their millisecond value; a createTime whose getTime() is 2000 is stored
            // as 2000.
            stmt.bindLong(5, createTime.getTime());
        }
 
        java.util.Date remindTime = entity.getRemindTime();
        if (remindTime != null) {
            // remindTime is converted the same way, and a null remindTime leaves REMIND_TIME as
            // NULL.
            stmt.bindLong(6, remindTime.getTime());
        }
 
        String note = entity.getNote();
        if (note != null) {
            stmt.bindString(7, note);
        }
 
        String owner = entity.getOwner();
        if (owner != null) {
            stmt.bindString(8, owner);
        }
 
        String subjectString = entity.getSubjectString();
        if (subjectString != null) {
            stmt.bindString(9, subjectString);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row. A NULL _id gives null
        // rather than a number.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Remind readEntity(Cursor cursor, int offset) {
        // Builds a new Remind from columns 0 to 8 in constructor order, turning NULLs into null
        // and millisecond columns into new Date objects; subject and rels stay null.
        Remind entity = new Remind( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // subjectId
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // type
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // createAuthId
            cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)), // createTime
            cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)), // remindTime
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // note
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // owner
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8) // subjectString
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Remind entity, int offset) {
        // Refreshes an existing Remind by overwriting its nine stored fields. subject and rels are
        // not touched, so they keep whatever the caller set.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSubjectId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setType(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setCreateAuthId(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setCreateTime(cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)));
        entity.setRemindTime(cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)));
        entity.setNote(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setOwner(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setSubjectString(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Remind entity, long rowId) {
        // Writes the new row id into the entity; for example, the first insert into an empty table
        // sets id 1.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Remind entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets AbstractDao update stored reminders.
        return true;
    }

}

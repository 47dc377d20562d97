/*
 * Maps FamilyMemberRecord objects to and from the eleven-column FAMILY_MEMBER_RECORD SQLite table
 * for greenDAO's AbstractDao. Writing goes entity getter, then bindValues at index ordinal + 1;
 * reading goes cursor column offset + ordinal, then the eleven-argument FamilyMemberRecord
 * constructor or the matching setters. After an insert, updateKeyAfterInsert stores the new row id
 * on the entity. Properties, createTable, bindValues and both readEntity methods share one column
 * order, so adding or moving a column means changing all of them together.
 */
package com.velvivo.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table FAMILY_MEMBER_RECORD.
*/
public class FamilyMemberRecordDao extends AbstractDao<FamilyMemberRecord, Long> {

    public static final String TABLENAME = "FAMILY_MEMBER_RECORD";

    /**
     * Properties of entity FamilyMemberRecord.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Primary key on '_id', at ordinal 0. Every ordinal in this list is also the column's
         * position in createTable and its cursor offset in readEntity.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property InitiatorAuthId = new Property(1, Long.class, "initiatorAuthId", false, "INITIATOR_AUTH_ID");
        public final static Property InitiatorUsername = new Property(2, String.class, "initiatorUsername", false, "INITIATOR_USERNAME");
        public final static Property InitiatorPhoneNumber = new Property(3, String.class, "initiatorPhoneNumber", false, "INITIATOR_PHONE_NUMBER");
        public final static Property InitiatorIcon = new Property(4, String.class, "initiatorIcon", false, "INITIATOR_ICON");
        public final static Property ReceiverPhoneNumber = new Property(5, String.class, "receiverPhoneNumber", false, "RECEIVER_PHONE_NUMBER");
        /**
         * Declared as a Date but stored in an INTEGER column as epoch milliseconds.
         */
        public final static Property CreateTime = new Property(6, java.util.Date.class, "createTime", false, "CREATE_TIME");
        /**
         * status and type are Integer fields in INTEGER columns: bindLong widens them to long on
         * write, and getInt narrows them back on read.
         */
        public final static Property Status = new Property(7, Integer.class, "status", false, "STATUS");
        public final static Property Note = new Property(8, String.class, "note", false, "NOTE");
        public final static Property Type = new Property(9, Integer.class, "type", false, "TYPE");
        public final static Property MemberOf = new Property(10, String.class, "memberOf", false, "MEMBER_OF");
    };

    public FamilyMemberRecordDao(DaoConfig config) {
        super(config);
    }
    
    public FamilyMemberRecordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, creating the table on a database that already has it is a no-op
        // instead of an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // '_id' INTEGER PRIMARY KEY is SQLite's rowid alias, so inserting with a null id lets
        // SQLite pick the key. The column order below must match the Properties ordinals.
        db.execSQL("CREATE TABLE " + constraint + "'FAMILY_MEMBER_RECORD' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'INITIATOR_AUTH_ID' INTEGER," + // 1: initiatorAuthId
                "'INITIATOR_USERNAME' TEXT," + // 2: initiatorUsername
                "'INITIATOR_PHONE_NUMBER' TEXT," + // 3: initiatorPhoneNumber
                "'INITIATOR_ICON' TEXT," + // 4: initiatorIcon
                "'RECEIVER_PHONE_NUMBER' TEXT," + // 5: receiverPhoneNumber
                "'CREATE_TIME' INTEGER," + // 6: createTime
                "'STATUS' INTEGER," + // 7: status
                "'NOTE' TEXT," + // 8: note
                "'TYPE' INTEGER," + // 9: type
                "'MEMBER_OF' TEXT);"); // 10: memberOf
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // ifExists adds IF EXISTS, so the drop does not fail when the table is absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'FAMILY_MEMBER_RECORD'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, FamilyMemberRecord entity) {
        // Needed because the statement is reused between entities. Null fields are skipped below,
        // and without this clear they would keep the previous entity's bound value instead of
        // being NULL.
        stmt.clearBindings();
 
        // Bound only when set; a null id stays NULL so SQLite assigns the rowid on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long initiatorAuthId = entity.getInitiatorAuthId();
        if (initiatorAuthId != null) {
            stmt.bindLong(2, initiatorAuthId);
        }
 
        String initiatorUsername = entity.getInitiatorUsername();
        if (initiatorUsername != null) {
            stmt.bindString(3, initiatorUsername);
        }
 
        String initiatorPhoneNumber = entity.getInitiatorPhoneNumber();
        if (initiatorPhoneNumber != null) {
            stmt.bindString(4, initiatorPhoneNumber);
        }
 
        String initiatorIcon = entity.getInitiatorIcon();
        if (initiatorIcon != null) {
            stmt.bindString(5, initiatorIcon);
        }
 
        String receiverPhoneNumber = entity.getReceiverPhoneNumber();
        if (receiverPhoneNumber != null) {
            stmt.bindString(6, receiverPhoneNumber);
        }
 
        java.util.Date createTime = entity.getCreateTime();
        if (createTime != null) {
            // Stored as milliseconds since the epoch; createTime at 2000 ms binds 2000 and
            // readEntity rebuilds new Date(2000).
            stmt.bindLong(7, createTime.getTime());
        }
 
        Integer status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(8, status);
        }
 
        String note = entity.getNote();
        if (note != null) {
            stmt.bindString(9, note);
        }
 
        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(10, type);
        }
 
        String memberOf = entity.getMemberOf();
        if (memberOf != null) {
            // Bind index 11 pairs with cursor offset + 10; bind indexes are one-based, cursor
            // columns zero-based.
            stmt.bindString(11, memberOf);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Only the key column is read. A NULL there yields null, not a number.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public FamilyMemberRecord readEntity(Cursor cursor, int offset) {
        // Columns are read relative to offset, so the same code works when this table's columns
        // start partway into a wider cursor row. For example, with offset 2, initiatorAuthId is
        // column 3 and memberOf is column 12. Each NULL column becomes a null field.
        FamilyMemberRecord entity = new FamilyMemberRecord( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // initiatorAuthId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // initiatorUsername
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // initiatorPhoneNumber
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // initiatorIcon
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // receiverPhoneNumber
            cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)), // createTime
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // status
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // note
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // type
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10) // memberOf
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, FamilyMemberRecord entity, int offset) {
        // Refreshes an existing object in place with the same column-to-field mapping as the
        // constructor form above; every setter runs, so NULL columns overwrite fields with null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setInitiatorAuthId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setInitiatorUsername(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setInitiatorPhoneNumber(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setInitiatorIcon(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setReceiverPhoneNumber(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setCreateTime(cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)));
        entity.setStatus(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setNote(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setType(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setMemberOf(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(FamilyMemberRecord entity, long rowId) {
        // Receives the rowid from the insert and stores it, so an entity inserted without an id
        // now holds its key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(FamilyMemberRecord entity) {
        // Null in, null out, instead of dereferencing a missing entity.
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

/*
 * Maps PublicAccountMessage objects to the PUBLIC_ACCOUNT_MESSAGE table for greenDAO's
 * AbstractDao, which calls these overrides on insert, load, refresh and update. The key is the _id
 * row-id column. createDate crosses the boundary as a millisecond INTEGER, converted with
 * getTime() when binding and with new Date(long) when reading. The same column order ties
 * createTable, Properties, bindValues and both readEntity methods together, so a change to one
 * needs the same change in the others. WMP_NUMBER is an ordinary column, so grouping messages by
 * account is done through queries on Properties.WmpNumber.
 */
package com.velvivo.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table PUBLIC_ACCOUNT_MESSAGE.
*/
public class PublicAccountMessageDao extends AbstractDao<PublicAccountMessage, Long> {

    /**
     * Must stay equal to the quoted table name used in createTable and dropTable.
     */
    public static final String TABLENAME = "PUBLIC_ACCOUNT_MESSAGE";

    /**
     * Properties of entity PublicAccountMessage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The Java field id maps to the column named _id. It is the only property flagged as the
         * primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Title = new Property(1, String.class, "title", false, "TITLE");
        public final static Property Summary = new Property(2, String.class, "summary", false, "SUMMARY");
        public final static Property CoverPicture = new Property(3, String.class, "coverPicture", false, "COVER_PICTURE");
        public final static Property ContentUrl = new Property(4, String.class, "contentUrl", false, "CONTENT_URL");
        /**
         * CreateDate's Java type is Date while its column is INTEGER holding milliseconds.
         */
        public final static Property CreateDate = new Property(5, java.util.Date.class, "createDate", false, "CREATE_DATE");
        public final static Property Status = new Property(6, Integer.class, "status", false, "STATUS");
        /**
         * WmpNumber here is not a key, so many messages can share one wmpNumber. The table
         * declares no constraint tying it to a PUBLIC_ACCOUNT row.
         */
        public final static Property WmpNumber = new Property(7, Long.class, "wmpNumber", false, "WMP_NUMBER");
        public final static Property MemberOf = new Property(8, String.class, "memberOf", false, "MEMBER_OF");
    };

    public PublicAccountMessageDao(DaoConfig config) {
        super(config);
    }
    
    public PublicAccountMessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, the CREATE does nothing when the table already exists; with
        // false, execSQL throws in that case.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id INTEGER PRIMARY KEY is SQLite's row id, so an insert that leaves it NULL gets a new
        // number. CREATE_DATE and STATUS are INTEGER, so Date and Integer values are stored as
        // numbers.
        db.execSQL("CREATE TABLE " + constraint + "'PUBLIC_ACCOUNT_MESSAGE' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'TITLE' TEXT," + // 1: title
                "'SUMMARY' TEXT," + // 2: summary
                "'COVER_PICTURE' TEXT," + // 3: coverPicture
                "'CONTENT_URL' TEXT," + // 4: contentUrl
                "'CREATE_DATE' INTEGER," + // 5: createDate
                "'STATUS' INTEGER," + // 6: status
                "'WMP_NUMBER' INTEGER," + // 7: wmpNumber
                "'MEMBER_OF' TEXT);"); // 8: memberOf
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, a missing table makes execSQL throw; either way, all stored
        // messages are lost.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PUBLIC_ACCOUNT_MESSAGE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, PublicAccountMessage entity) {
        // The statement is reused, so bindings from the previous entity are cleared; a null field
        // then stays unbound and is written as NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Leaving slot 1 unbound when id is null lets SQLite assign the row id on insert.
            stmt.bindLong(1, id);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(2, title);
        }
 
        String summary = entity.getSummary();
        if (summary != null) {
            stmt.bindString(3, summary);
        }
 
        String coverPicture = entity.getCoverPicture();
        if (coverPicture != null) {
            stmt.bindString(4, coverPicture);
        }
 
        String contentUrl = entity.getContentUrl();
        if (contentUrl != null) {
            stmt.bindString(5, contentUrl);
        }
 
        java.util.Date createDate = entity.getCreateDate();
        if (createDate != null) {
            // A Date whose getTime() is 1500 is stored as 1500 and read back as new Date(1500).
            stmt.bindLong(6, createDate.getTime());
        }
 
        Integer status = entity.getStatus();
        if (status != null) {
            // The Integer widens to long, so a status of -1 is stored as -1.
            stmt.bindLong(7, status);
        }
 
        Long wmpNumber = entity.getWmpNumber();
        if (wmpNumber != null) {
            stmt.bindLong(8, wmpNumber);
        }
 
        String memberOf = entity.getMemberOf();
        if (memberOf != null) {
            stmt.bindString(9, memberOf);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor row. A NULL _id is returned as
        // null rather than a number.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public PublicAccountMessage readEntity(Cursor cursor, int offset) {
        // Creates a new object through the nine-argument constructor in column order 0 to 8,
        // turning each SQL NULL into Java null and CREATE_DATE milliseconds into a new Date.
        PublicAccountMessage entity = new PublicAccountMessage( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // title
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // summary
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // coverPicture
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // contentUrl
            cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)), // createDate
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // status
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7), // wmpNumber
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8) // memberOf
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, PublicAccountMessage entity, int offset) {
        // Refreshes an object greenDAO already holds by overwriting all nine fields, including
        // setting null for NULL columns.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTitle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setSummary(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCoverPicture(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setContentUrl(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setCreateDate(cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)));
        entity.setStatus(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setWmpNumber(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
        entity.setMemberOf(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(PublicAccountMessage entity, long rowId) {
        // Copies the SQLite row id into the entity so that later updates and deletes through
        // getKey find the row. For example, a message inserted with id null into an empty table
        // becomes id 1.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(PublicAccountMessage entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets AbstractDao issue UPDATE statements for messages.
        return true;
    }

}

/*
 * Maps PublicAccount objects to rows of the PUBLIC_ACCOUNT SQLite table for greenDAO's
 * AbstractDao, which calls these overrides when it inserts, loads, refreshes and updates entities.
 * Column order is the shared contract here. createTable declares the columns and Properties gives
 * their 0-based ordinals. bindValues fills 1-based statement slots in that same order, and both
 * readEntity methods read cursor columns offset+0 to offset+8. Adding, removing or reordering a
 * column means editing all four together, or values land in the wrong fields. The key is
 * wmpNumber, which the table stores as an INTEGER PRIMARY KEY.
 */
package com.velvivo.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table PUBLIC_ACCOUNT.
*/
public class PublicAccountDao extends AbstractDao<PublicAccount, Long> {

    /**
     * Must stay equal to the quoted table name used in createTable and dropTable.
     */
    public static final String TABLENAME = "PUBLIC_ACCOUNT";

    /**
     * Properties of entity PublicAccount.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * WmpNumber is the only property whose primary-key flag is true, matching WMP_NUMBER
         * INTEGER PRIMARY KEY in createTable, so it is the Long key that
         * AbstractDao<PublicAccount, Long> works with.
         */
        public final static Property WmpNumber = new Property(0, Long.class, "wmpNumber", true, "WMP_NUMBER");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Icon = new Property(2, String.class, "icon", false, "ICON");
        public final static Property Description = new Property(3, String.class, "description", false, "DESCRIPTION");
        public final static Property Address = new Property(4, String.class, "address", false, "ADDRESS");
        public final static Property Telephone = new Property(5, String.class, "telephone", false, "TELEPHONE");
        /**
         * HasFollowed is an Integer, not a Boolean. It is written with bindLong and read back with
         * getInt, so any int value round-trips, not only 0 and 1.
         */
        public final static Property HasFollowed = new Property(6, Integer.class, "hasFollowed", false, "HAS_FOLLOWED");
        public final static Property ClassMateInfo = new Property(7, String.class, "classMateInfo", false, "CLASS_MATE_INFO");
        public final static Property MemberOf = new Property(8, String.class, "memberOf", false, "MEMBER_OF");
    };

    public PublicAccountDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * The session form gives greenDAO the DaoSession this DAO belongs to; the single-argument form
     * passes only the config.
     */
    public PublicAccountDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, which does
        // nothing when the table already exists; with false, execSQL throws if it is already
        // there.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Because WMP_NUMBER is declared INTEGER PRIMARY KEY, SQLite makes it the row id:
        // inserting a row with that slot left NULL gets a new number assigned, which
        // updateKeyAfterInsert then copies into the entity.
        db.execSQL("CREATE TABLE " + constraint + "'PUBLIC_ACCOUNT' (" + //
                "'WMP_NUMBER' INTEGER PRIMARY KEY," + // 0: wmpNumber
                "'NAME' TEXT," + // 1: name
                "'ICON' TEXT," + // 2: icon
                "'DESCRIPTION' TEXT," + // 3: description
                "'ADDRESS' TEXT," + // 4: address
                "'TELEPHONE' TEXT," + // 5: telephone
                "'HAS_FOLLOWED' INTEGER," + // 6: hasFollowed
                "'CLASS_MATE_INFO' TEXT," + // 7: classMateInfo
                "'MEMBER_OF' TEXT);"); // 8: memberOf
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a missing table makes execSQL throw; with true, it is
        // skipped. Either way, every stored account row is gone.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PUBLIC_ACCOUNT'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, PublicAccount entity) {
        // The statement is reused across entities, so old bindings are cleared first. A null field
        // is then simply not bound and goes in as NULL instead of keeping the previous entity's
        // value.
        stmt.clearBindings();
 
        Long wmpNumber = entity.getWmpNumber();
        if (wmpNumber != null) {
            // Slot 1 is WMP_NUMBER; leaving it unbound when wmpNumber is null lets SQLite choose
            // the key on insert.
            stmt.bindLong(1, wmpNumber);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String icon = entity.getIcon();
        if (icon != null) {
            stmt.bindString(3, icon);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(4, description);
        }
 
        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(5, address);
        }
 
        String telephone = entity.getTelephone();
        if (telephone != null) {
            stmt.bindString(6, telephone);
        }
 
        Integer hasFollowed = entity.getHasFollowed();
        if (hasFollowed != null) {
            // The Integer unboxes and widens to long; for example, hasFollowed 1 is stored as
            // INTEGER 1.
            stmt.bindLong(7, hasFollowed);
        }
 
        String classMateInfo = entity.getClassMateInfo();
        if (classMateInfo != null) {
            stmt.bindString(8, classMateInfo);
        }
 
        String memberOf = entity.getMemberOf();
        if (memberOf != null) {
            stmt.bindString(9, memberOf);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the index of this entity's first column in the cursor, so the same code reads
        // a plain query (offset 0) or a row where these columns start later. isNull is checked
        // first so a NULL key yields null rather than a number.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public PublicAccount readEntity(Cursor cursor, int offset) {
        // Builds a fresh object through the nine-argument constructor, whose parameter order must
        // match columns 0 to 8. Each column is checked with isNull, so SQL NULL becomes Java null.
        PublicAccount entity = new PublicAccount( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // wmpNumber
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // icon
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // description
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // address
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // telephone
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // hasFollowed
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // classMateInfo
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8) // memberOf
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, PublicAccount entity, int offset) {
        // Overwrites every field of an existing object in place, as used when greenDAO refreshes
        // an entity it already holds; fields whose column is NULL are set to null, not left alone.
        entity.setWmpNumber(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setIcon(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDescription(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setAddress(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setTelephone(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setHasFollowed(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setClassMateInfo(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setMemberOf(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(PublicAccount entity, long rowId) {
        // rowId is the id SQLite reports for the new row, which for this table is WMP_NUMBER. For
        // example, inserting with wmpNumber null into an empty table gives 1, and the entity then
        // reports 1.
        entity.setWmpNumber(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(PublicAccount entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getWmpNumber();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets AbstractDao run UPDATE statements for this entity.
        return true;
    }

}

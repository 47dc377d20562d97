/*
 * Maps Contacts objects to the sixteen-column CONTACTS table through greenDAO's AbstractDao, keyed
 * by the Long UNIQUE_ID column. Properties, createTable, bindValues and both readEntity methods
 * must keep one column order, where ordinal n is bind index n+1 and cursor position offset+n.
 * Insert goes through bindValues and then updateKeyAfterInsert, which writes the SQLite row id
 * back as uniqueId; loading goes through readKey and readEntity. The two sort fields of Contacts
 * have no column here, and null fields map to SQL NULL in both directions.
 */
package com.velvivo.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table CONTACTS.
*/
public class ContactsDao extends AbstractDao<Contacts, Long> {

    /**
     * Must match the quoted table name in createTable and dropTable.
     */
    public static final String TABLENAME = "CONTACTS";

    /**
     * Properties of entity Contacts.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Primary key at ordinal 0; unlike the other two tables, its column is UNIQUE_ID rather
         * than _id.
         */
        public final static Property UniqueId = new Property(0, Long.class, "uniqueId", true, "UNIQUE_ID");
        public final static Property UserName = new Property(1, String.class, "userName", false, "USER_NAME");
        public final static Property NickName = new Property(2, String.class, "nickName", false, "NICK_NAME");
        public final static Property Picture = new Property(3, String.class, "picture", false, "PICTURE");
        public final static Property PhoneNumber = new Property(4, String.class, "phoneNumber", false, "PHONE_NUMBER");
        public final static Property Sex = new Property(5, Integer.class, "sex", false, "SEX");
        public final static Property Age = new Property(6, Integer.class, "age", false, "AGE");
        public final static Property Birthday = new Property(7, String.class, "birthday", false, "BIRTHDAY");
        public final static Property Signature = new Property(8, String.class, "signature", false, "SIGNATURE");
        public final static Property Email = new Property(9, String.class, "email", false, "EMAIL");
        public final static Property Address = new Property(10, String.class, "address", false, "ADDRESS");
        public final static Property Status = new Property(11, Integer.class, "status", false, "STATUS");
        public final static Property TypeInGroup = new Property(12, String.class, "typeInGroup", false, "TYPE_IN_GROUP");
        public final static Property RelationShow = new Property(13, String.class, "relationShow", false, "RELATION_SHOW");
        public final static Property MemberOf = new Property(14, String.class, "memberOf", false, "MEMBER_OF");
        /**
         * Last ordinal, 15: the table has 16 columns, and bind indices run from 1 to 16.
         */
        public final static Property LastModifyTime = new Property(15, Long.class, "lastModifyTime", false, "LAST_MODIFY_TIME");
    };

    public ContactsDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * The session goes to the base class only; no field keeps it.
     */
    public ContactsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // IF NOT EXISTS is added only on request, so a plain create on an existing table throws.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // UNIQUE_ID INTEGER PRIMARY KEY is SQLite's row id alias. A NULL key on insert gets the
        // next free id, and a plain insert with a key that already exists fails.
        db.execSQL("CREATE TABLE " + constraint + "'CONTACTS' (" + //
                "'UNIQUE_ID' INTEGER PRIMARY KEY," + // 0: uniqueId
                "'USER_NAME' TEXT," + // 1: userName
                "'NICK_NAME' TEXT," + // 2: nickName
                "'PICTURE' TEXT," + // 3: picture
                "'PHONE_NUMBER' TEXT," + // 4: phoneNumber
                "'SEX' INTEGER," + // 5: sex
                "'AGE' INTEGER," + // 6: age
                "'BIRTHDAY' TEXT," + // 7: birthday
                "'SIGNATURE' TEXT," + // 8: signature
                "'EMAIL' TEXT," + // 9: email
                "'ADDRESS' TEXT," + // 10: address
                "'STATUS' INTEGER," + // 11: status
                "'TYPE_IN_GROUP' TEXT," + // 12: typeInGroup
                "'RELATION_SHOW' TEXT," + // 13: relationShow
                "'MEMBER_OF' TEXT," + // 14: memberOf
                "'LAST_MODIFY_TIME' INTEGER);"); // 15: lastModifyTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Without IF EXISTS, a missing table makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CONTACTS'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Contacts entity) {
        // The base class keeps and reuses prepared statements; clearing first stops the previous
        // entity's values from leaking into columns whose field is null here.
        stmt.clearBindings();
 
        // A null uniqueId leaves parameter 1 NULL, so SQLite chooses the key, for example 7, which
        // updateKeyAfterInsert then stores.
        Long uniqueId = entity.getUniqueId();
        if (uniqueId != null) {
            stmt.bindLong(1, uniqueId);
        }
 
        String userName = entity.getUserName();
        if (userName != null) {
            stmt.bindString(2, userName);
        }
 
        String nickName = entity.getNickName();
        if (nickName != null) {
            stmt.bindString(3, nickName);
        }
 
        String picture = entity.getPicture();
        if (picture != null) {
            stmt.bindString(4, picture);
        }
 
        String phoneNumber = entity.getPhoneNumber();
        if (phoneNumber != null) {
            stmt.bindString(5, phoneNumber);
        }
 
        // sex, age and status widen from Integer to long here and come back through getInt.
        Integer sex = entity.getSex();
        if (sex != null) {
            stmt.bindLong(6, sex);
        }
 
        Integer age = entity.getAge();
        if (age != null) {
            stmt.bindLong(7, age);
        }
 
        String birthday = entity.getBirthday();
        if (birthday != null) {
            stmt.bindString(8, birthday);
        }
 
        String signature = entity.getSignature();
        if (signature != null) {
            stmt.bindString(9, signature);
        }
 
        String email = entity.getEmail();
        if (email != null) {
            stmt.bindString(10, email);
        }
 
        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(11, address);
        }
 
        Integer status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(12, status);
        }
 
        // Only null is turned into NULL; an empty string is bound as text like any other value.
        String typeInGroup = entity.getTypeInGroup();
        if (typeInGroup != null) {
            stmt.bindString(13, typeInGroup);
        }
 
        String relationShow = entity.getRelationShow();
        if (relationShow != null) {
            stmt.bindString(14, relationShow);
        }
 
        String memberOf = entity.getMemberOf();
        if (memberOf != null) {
            stmt.bindString(15, memberOf);
        }
 
        // lastModifyTime is a raw Long, bound as it is at the last index, 16.
        Long lastModifyTime = entity.getLastModifyTime();
        if (lastModifyTime != null) {
            stmt.bindLong(16, lastModifyTime);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Returns null when the key column at offset is NULL, not 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Contacts readEntity(Cursor cursor, int offset) {
        // Calls the 16-argument constructor positionally, so argument order must equal column
        // order. Each isNull check keeps a NULL column as null instead of the number getInt or
        // getLong would give. The sort fields stay unset.
        Contacts entity = new Contacts( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // uniqueId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // userName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // nickName
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // picture
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // phoneNumber
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // sex
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // age
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // birthday
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // signature
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // email
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // address
            cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11), // status
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // typeInGroup
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // relationShow
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // memberOf
            cursor.isNull(offset + 15) ? null : cursor.getLong(offset + 15) // lastModifyTime
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Contacts entity, int offset) {
        // Overwrites every persisted field of the given instance, with null where the column is
        // NULL, but leaves its two sort fields untouched.
        entity.setUniqueId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setNickName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPicture(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setPhoneNumber(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setSex(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setAge(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setBirthday(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setSignature(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setEmail(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setAddress(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setStatus(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
        entity.setTypeInGroup(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setRelationShow(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setMemberOf(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setLastModifyTime(cursor.isNull(offset + 15) ? null : cursor.getLong(offset + 15));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Contacts entity, long rowId) {
        // The row id equals UNIQUE_ID, so it is written back as the key; an insert with a null key
        // that gets row id 7 leaves uniqueId at 7.
        entity.setUniqueId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Contacts entity) {
        // A null entity gives null, and so does an entity whose key was never set.
        if(entity != null) {
            return entity.getUniqueId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // True declares Contacts mutable, so the base class may refresh an existing instance
        // through the in-place readEntity.
        return true;
    }

}

/*
 * Maps CgRel objects to the five-column CG_REL table through greenDAO's AbstractDao, keyed by the
 * Long _id column. Properties, createTable, bindValues and both readEntity methods must agree on
 * one column order: ordinal n is bind index n+1 and cursor position offset+n. Insert binds the
 * values and then takes the SQLite row id as the key, and loading goes through readKey and
 * readEntity. Unlike BabyshowDao it keeps no DaoSession of its own.
 */
package com.velvivo.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table CG_REL.
*/
public class CgRelDao extends AbstractDao<CgRel, Long> {

    public static final String TABLENAME = "CG_REL";

    /**
     * Properties of entity CgRel.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Primary key at ordinal 0; its column _id is INTEGER PRIMARY KEY, so SQLite assigns it
         * when it is bound as NULL.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * CONTACTS_ID and GROUPS_ID are plain INTEGER columns with no foreign-key or uniqueness
         * constraint, so the table itself accepts repeated pairs or ids with no matching row.
         */
        public final static Property ContactsId = new Property(1, Long.class, "contactsId", false, "CONTACTS_ID");
        public final static Property GroupsId = new Property(2, Long.class, "groupsId", false, "GROUPS_ID");
        public final static Property TypeInGroup = new Property(3, String.class, "typeInGroup", false, "TYPE_IN_GROUP");
        public final static Property UpdateFlag = new Property(4, Long.class, "updateFlag", false, "UPDATE_FLAG");
    };

    public CgRelDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * The session is passed only to the base class; this DAO stores no copy.
     */
    public CgRelDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'CG_REL' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'CONTACTS_ID' INTEGER," + // 1: contactsId
                "'GROUPS_ID' INTEGER," + // 2: groupsId
                "'TYPE_IN_GROUP' TEXT," + // 3: typeInGroup
                "'UPDATE_FLAG' INTEGER);"); // 4: updateFlag
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CG_REL'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, CgRel entity) {
        // Clears values left from the last use of the reused statement, so null fields really go
        // in as NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long contactsId = entity.getContactsId();
        if (contactsId != null) {
            stmt.bindLong(2, contactsId);
        }
 
        Long groupsId = entity.getGroupsId();
        if (groupsId != null) {
            stmt.bindLong(3, groupsId);
        }
 
        String typeInGroup = entity.getTypeInGroup();
        if (typeInGroup != null) {
            stmt.bindString(4, typeInGroup);
        }
 
        // Last parameter: index 5, which is ordinal 4 plus one.
        Long updateFlag = entity.getUpdateFlag();
        if (updateFlag != null) {
            stmt.bindLong(5, updateFlag);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Returns null when column offset+0 is NULL, not 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public CgRel readEntity(Cursor cursor, int offset) {
        // Argument order must follow column order; with offset 0, for example, cursor column 3
        // becomes typeInGroup.
        CgRel entity = new CgRel( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // contactsId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // groupsId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // typeInGroup
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4) // updateFlag
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, CgRel entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setContactsId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setGroupsId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setTypeInGroup(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setUpdateFlag(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(CgRel entity, long rowId) {
        // The row id is the _id value itself, so it becomes the entity's key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(CgRel entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // True marks the entity as mutable for the base class's in-place readEntity.
        return true;
    }

}

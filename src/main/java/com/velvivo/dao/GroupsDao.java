/*
 * Maps Groups objects to the nine-column GROUPS SQLite table for greenDAO's AbstractDao, which
 * calls back into these methods for its reads and writes. Columns sit at fixed positions: ordinal
 * n in Properties is cursor offset+n on read and parameter n+1 on bind, matching the column order
 * of createTable. Apart from id and updateFlag, every field is stored as TEXT and passed through
 * unchanged, and null fields become SQL NULL. _id doubles as SQLite's rowid, so
 * updateKeyAfterInsert can put the assigned key back on the object after an insert.
 */
package com.velvivo.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table GROUPS.
*/
public class GroupsDao extends AbstractDao<Groups, Long> {

    /**
     * createTable and dropTable quote this name literally, so all three have to change together.
     */
    public static final String TABLENAME = "GROUPS";

    /**
     * Properties of entity Groups.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 with the primary-key flag set; readKey and bindValues both assume the key
         * comes first.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Description = new Property(2, String.class, "description", false, "DESCRIPTION");
        public final static Property MemberOf = new Property(3, String.class, "memberOf", false, "MEMBER_OF");
        /**
         * The only numeric field besides the key; it is bound with bindLong and read with getLong.
         */
        public final static Property UpdateFlag = new Property(4, Long.class, "updateFlag", false, "UPDATE_FLAG");
        /**
         * A String here, unlike the Long RELATION_ID of FOCUS_MESSAGE, so query conditions on this
         * property take text values.
         */
        public final static Property RelationId = new Property(5, String.class, "relationId", false, "RELATION_ID");
        public final static Property GroupType = new Property(6, String.class, "groupType", false, "GROUP_TYPE");
        /**
         * Stored as text, not as a 1 or 0 integer; readEntity returns exactly the string that was
         * written.
         */
        public final static Property IsUserdefined = new Property(7, String.class, "isUserdefined", false, "IS_USERDEFINED");
        public final static Property MemberIds = new Property(8, String.class, "memberIds", false, "MEMBER_IDS");
    };

    public GroupsDao(DaoConfig config) {
        super(config);
    }
    
    public GroupsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists false, creating a table that already exists makes execSQL throw.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'GROUPS' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'NAME' TEXT," + // 1: name
                "'DESCRIPTION' TEXT," + // 2: description
                "'MEMBER_OF' TEXT," + // 3: memberOf
                "'UPDATE_FLAG' INTEGER," + // 4: updateFlag
                "'RELATION_ID' TEXT," + // 5: relationId
                "'GROUP_TYPE' TEXT," + // 6: groupType
                "'IS_USERDEFINED' TEXT," + // 7: isUserdefined
                "'MEMBER_IDS' TEXT);"); // 8: memberIds
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Without IF EXISTS, dropping an absent table makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'GROUPS'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Groups entity) {
        // The statement is reused across entities, so old bindings must go; otherwise a null name
        // would be saved as the previous group's name.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 unbound, and SQLite then assigns a fresh row id for the
        // rowid-alias key.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(3, description);
        }
 
        String memberOf = entity.getMemberOf();
        if (memberOf != null) {
            stmt.bindString(4, memberOf);
        }
 
        Long updateFlag = entity.getUpdateFlag();
        if (updateFlag != null) {
            // updateFlag is bound with bindLong at position 5, one past its ordinal of 4.
            stmt.bindLong(5, updateFlag);
        }
 
        String relationId = entity.getRelationId();
        if (relationId != null) {
            stmt.bindString(6, relationId);
        }
 
        String groupType = entity.getGroupType();
        if (groupType != null) {
            stmt.bindString(7, groupType);
        }
 
        String isUserdefined = entity.getIsUserdefined();
        if (isUserdefined != null) {
            stmt.bindString(8, isUserdefined);
        }
 
        String memberIds = entity.getMemberIds();
        if (memberIds != null) {
            stmt.bindString(9, memberIds);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the key at position 0, relative to where this table's columns start in the cursor
        // row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Groups readEntity(Cursor cursor, int offset) {
        // Values go to the Groups constructor in column order, id through memberIds, and NULL
        // columns become null fields instead of 0 or empty defaults.
        Groups entity = new Groups( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // description
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // memberOf
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // updateFlag
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // relationId
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // groupType
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // isUserdefined
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8) // memberIds
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Groups entity, int offset) {
        // Refreshes an existing object with the same position-to-field mapping as the
        // constructor-based readEntity, so the two must change together.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDescription(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMemberOf(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setUpdateFlag(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setRelationId(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setGroupType(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setIsUserdefined(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setMemberIds(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Groups entity, long rowId) {
        // Copies the row id SQLite gave the new row into the object; because _id aliases the
        // rowid, both hold the same number.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Groups entity) {
        // Returns null for a null entity instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // true lets AbstractDao write into existing Groups objects, as the three-argument
        // readEntity and updateKeyAfterInsert do.
        return true;
    }

}

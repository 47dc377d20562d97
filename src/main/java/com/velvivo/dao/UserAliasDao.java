/*
 * Maps UserAlias objects to rows of the SQLite table USER_ALIAS for the greenDAO framework. The
 * static createTable and dropTable build or remove the table. The AbstractDao base class calls
 * bindValues to write an entity into a prepared statement, and readEntity and readKey to turn
 * cursor rows back into entities. It also calls updateKeyAfterInsert and getKey to manage the Long
 * primary key. Column order is shared by Properties, createTable, bindValues (1-based) and
 * readEntity (0-based from offset), so a column change must be made in all four.
 */
package com.velvivo.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table USER_ALIAS.
*/
public class UserAliasDao extends AbstractDao<UserAlias, Long> {

    public static final String TABLENAME = "USER_ALIAS";

    /**
     * Properties of entity UserAlias.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The true flag marks the primary key, mapped to SQLite's conventional _id column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property TargetAuthId = new Property(1, Long.class, "targetAuthId", false, "TARGET_AUTH_ID");
        public final static Property AuthId = new Property(2, Long.class, "authId", false, "AUTH_ID");
        public final static Property Alias = new Property(3, String.class, "alias", false, "ALIAS");
        public final static Property RelationShow = new Property(4, String.class, "relationShow", false, "RELATION_SHOW");
        /**
         * Declared as Date but stored as a Long of epoch milliseconds; see bindValues and
         * readEntity.
         */
        public final static Property CreateTime = new Property(5, java.util.Date.class, "createTime", false, "CREATE_TIME");
    };

    public UserAliasDao(DaoConfig config) {
        super(config);
    }
    
    public UserAliasDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS 'USER_ALIAS' (...),
        // so calling it when the table already exists does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id declared INTEGER PRIMARY KEY aliases SQLite's rowid, so an insert with no id bound
        // gets a new id assigned.
        db.execSQL("CREATE TABLE " + constraint + "'USER_ALIAS' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'TARGET_AUTH_ID' INTEGER," + // 1: targetAuthId
                "'AUTH_ID' INTEGER," + // 2: authId
                "'ALIAS' TEXT," + // 3: alias
                "'RELATION_SHOW' TEXT," + // 4: relationShow
                "'CREATE_TIME' INTEGER);"); // 5: createTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'USER_ALIAS'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, UserAlias entity) {
        // The statement is reused across entities; clearing first makes every parameter left
        // unbound below NULL, not a value left from the previous entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Bind indexes are 1-based, one above the Property ordinal. A null id stays unbound,
            // so SQLite assigns the rowid.
            stmt.bindLong(1, id);
        }
 
        Long targetAuthId = entity.getTargetAuthId();
        if (targetAuthId != null) {
            stmt.bindLong(2, targetAuthId);
        }
 
        Long authId = entity.getAuthId();
        if (authId != null) {
            stmt.bindLong(3, authId);
        }
 
        String alias = entity.getAlias();
        if (alias != null) {
            stmt.bindString(4, alias);
        }
 
        String relationShow = entity.getRelationShow();
        if (relationShow != null) {
            stmt.bindString(5, relationShow);
        }
 
        java.util.Date createTime = entity.getCreateTime();
        if (createTime != null) {
            // Written as getTime(), milliseconds since the epoch; readEntity rebuilds it with new
            // Date(long).
            stmt.bindLong(6, createTime.getTime());
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor row; the key is the first of
        // them.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public UserAlias readEntity(Cursor cursor, int offset) {
        // Each column is tested with isNull first, so an empty column becomes null rather than a
        // primitive default such as 0.
        UserAlias entity = new UserAlias( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // targetAuthId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // authId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // alias
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // relationShow
            cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)) // createTime
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, UserAlias entity, int offset) {
        // Same mapping as the constructing form, but overwrites the fields of an existing entity
        // in place.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTargetAuthId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setAuthId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setAlias(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setRelationShow(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setCreateTime(cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(UserAlias entity, long rowId) {
        // Copies the row id SQLite assigned back into the entity, so a later update or delete of
        // the same object finds its row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(UserAlias entity) {
        // A null entity yields a null key instead of a NullPointerException.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // true allows the framework to issue UPDATE statements for this entity type.
        return true;
    }

}

/*
 * Maps Likes objects to rows of the SQLite table LIKES through greenDAO's AbstractDao. createTable
 * and dropTable manage the schema. bindValues writes eight fields into a prepared statement, and
 * the readEntity overloads rebuild them from a cursor at a given offset. Column positions 0 to 7
 * must agree across Properties, the CREATE TABLE text, bindValues (index is position plus one) and
 * readEntity. likeTime is the only Date column: it is saved as milliseconds and read back as a new
 * Date. After an insert, updateKeyAfterInsert stores the row id in the entity.
 */
package com.velvivo.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table LIKES.
*/
public class LikesDao extends AbstractDao<Likes, Long> {

    public static final String TABLENAME = "LIKES";

    /**
     * Properties of entity Likes.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The true flag marks the key, stored in "_id".
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property RelationId = new Property(1, Long.class, "relationId", false, "RELATION_ID");
        public final static Property Type = new Property(2, Integer.class, "type", false, "TYPE");
        public final static Property LikeUsername = new Property(3, String.class, "likeUsername", false, "LIKE_USERNAME");
        public final static Property LikeUserid = new Property(4, Integer.class, "likeUserid", false, "LIKE_USERID");
        /**
         * Maps to an INTEGER column that holds the Date's millisecond count.
         */
        public final static Property LikeTime = new Property(5, java.util.Date.class, "likeTime", false, "LIKE_TIME");
        public final static Property MemberOf = new Property(6, String.class, "memberOf", false, "MEMBER_OF");
        public final static Property Status = new Property(7, Integer.class, "status", false, "STATUS");
    };

    public LikesDao(DaoConfig config) {
        super(config);
    }
    
    public LikesDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // When ifNotExists is true, the statement reads "CREATE TABLE IF NOT EXISTS 'LIKES'" and
        // is skipped for an existing table. When it is false, the call fails if the table exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // "_id" INTEGER PRIMARY KEY aliases SQLite's row id, so inserting NULL there gets a
        // generated id.
        db.execSQL("CREATE TABLE " + constraint + "'LIKES' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'RELATION_ID' INTEGER," + // 1: relationId
                "'TYPE' INTEGER," + // 2: type
                "'LIKE_USERNAME' TEXT," + // 3: likeUsername
                "'LIKE_USERID' INTEGER," + // 4: likeUserid
                "'LIKE_TIME' INTEGER," + // 5: likeTime
                "'MEMBER_OF' TEXT," + // 6: memberOf
                "'STATUS' INTEGER);"); // 7: status
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // When ifExists is false, dropping a missing table throws. When it is true, the call does
        // nothing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'LIKES'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Likes entity) {
        // Null fields below are not bound, so this clearing step is what leaves them NULL. A
        // reused statement would otherwise keep the previous like's values.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id stays NULL, so SQLite chooses the key. For example, in an empty table the
        // first row gets id 1, which updateKeyAfterInsert copies into the entity.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long relationId = entity.getRelationId();
        if (relationId != null) {
            stmt.bindLong(2, relationId);
        }
 
        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(3, type);
        }
 
        String likeUsername = entity.getLikeUsername();
        if (likeUsername != null) {
            stmt.bindString(4, likeUsername);
        }
 
        Integer likeUserid = entity.getLikeUserid();
        if (likeUserid != null) {
            stmt.bindLong(5, likeUserid);
        }
 
        java.util.Date likeTime = entity.getLikeTime();
        if (likeTime != null) {
            // Stored as getTime(), the millisecond count, and restored with new Date(long), so the
            // value round-trips exactly to the millisecond.
            stmt.bindLong(6, likeTime.getTime());
        }
 
        String memberOf = entity.getMemberOf();
        if (memberOf != null) {
            stmt.bindString(7, memberOf);
        }
 
        Integer status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(8, status);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor column where the Likes columns begin. With offset 3, id is read
        // from column 3 and status from column 10.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Likes readEntity(Cursor cursor, int offset) {
        // Creates a new Likes from the eight columns in constructor order. NULL columns become
        // null, and likeTime is rebuilt as a new Date.
        Likes entity = new Likes( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // relationId
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // type
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // likeUsername
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // likeUserid
            cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)), // likeTime
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // memberOf
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7) // status
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Likes entity, int offset) {
        // Overwrites every persisted field of an existing instance, including id, so NULL columns
        // clear earlier values.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setRelationId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setType(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setLikeUsername(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setLikeUserid(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setLikeTime(cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)));
        entity.setMemberOf(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setStatus(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Likes entity, long rowId) {
        // rowId equals _id because _id is the row id alias.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Likes entity) {
        // A null entity returns null instead of throwing.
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

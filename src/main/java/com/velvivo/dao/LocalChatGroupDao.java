/*
 * Maps LocalChatGroup objects to the LOCAL_CHAT_GROUP SQLite table through greenDAO's AbstractDao.
 * Column positions are shared by Properties, the CREATE TABLE statement, bindValues (1-based) and
 * readEntity (0-based from offset), so all four must change together. The lookup helpers build
 * greenDAO queries, and getLocalChatGroup scopes its query to the current user id from VelvivoApp.
 * insertOrUpdateChatGroup relies on that lookup to choose between update and insert.
 */
package com.velvivo.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.velvivo.VelvivoApp;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

/** 
 * DAO for table LOCAL_CHAT_GROUP.
*/
public class LocalChatGroupDao extends AbstractDao<LocalChatGroup, Long> {

    /**
     * Must match the table name written in createTable and dropTable.
     */
    public static final String TABLENAME = "LOCAL_CHAT_GROUP";

    /**
     * Properties of entity LocalChatGroup.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first Property argument is the column position. Only Id is flagged as the primary
         * key, and it maps to "_id".
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property GroupId = new Property(1, String.class, "groupId", false, "GROUP_ID");
        public final static Property GroupName = new Property(2, String.class, "groupName", false, "GROUP_NAME");
        public final static Property Members = new Property(3, String.class, "members", false, "MEMBERS");
        public final static Property GroupOwner = new Property(4, String.class, "groupOwner", false, "GROUP_OWNER");
        public final static Property Owner = new Property(5, String.class, "owner", false, "OWNER");
        public final static Property Avatar = new Property(6, String.class, "avatar", false, "AVATAR");
        public final static Property CreateTime = new Property(7, String.class, "createTime", false, "CREATE_TIME");
        public final static Property LocalGroupId = new Property(8, String.class, "localGroupId", false, "LOCAL_GROUP_ID");
        /**
         * Status is the last column, at position 9, which bindValues binds at index 10.
         */
        public final static Property Status = new Property(9, Integer.class, "status", false, "STATUS");
    };

    public LocalChatGroupDao(DaoConfig config) {
        super(config);
    }
    
    public LocalChatGroupDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists set, calling this on a database that already has the table does not
        // fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // '_id' INTEGER PRIMARY KEY makes the column SQLite's rowid, so inserting a null id
        // assigns a new one. No unique constraint exists on GROUP_ID and OWNER; only
        // insertOrUpdateChatGroup keeps those pairs from repeating.
        db.execSQL("CREATE TABLE " + constraint + "'LOCAL_CHAT_GROUP' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'GROUP_ID' TEXT," + // 1: groupId
                "'GROUP_NAME' TEXT," + // 2: groupName
                "'MEMBERS' TEXT," + // 3: members
                "'GROUP_OWNER' TEXT," + // 4: groupOwner
                "'OWNER' TEXT," + // 5: owner
                "'AVATAR' TEXT," + // 6: avatar
                "'CREATE_TIME' TEXT," + // 7: createTime
                "'LOCAL_GROUP_ID' TEXT," + // 8: localGroupId
                "'STATUS' INTEGER);"); // 9: status
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists set, dropping a table that is not there does not fail.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'LOCAL_CHAT_GROUP'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, LocalChatGroup entity) {
        // The statement can be reused between entities. Clearing first means a null field, which
        // is skipped below, is stored as NULL instead of keeping the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Bind indexes are 1-based, one more than the Property position; for example, groupId
            // at position 1 binds at index 2.
            stmt.bindLong(1, id);
        }
 
        String groupId = entity.getGroupId();
        if (groupId != null) {
            stmt.bindString(2, groupId);
        }
 
        String groupName = entity.getGroupName();
        if (groupName != null) {
            stmt.bindString(3, groupName);
        }
 
        String members = entity.getMembers();
        if (members != null) {
            stmt.bindString(4, members);
        }
 
        String groupOwner = entity.getGroupOwner();
        if (groupOwner != null) {
            stmt.bindString(5, groupOwner);
        }
 
        String owner = entity.getOwner();
        if (owner != null) {
            stmt.bindString(6, owner);
        }
 
        String avatar = entity.getAvatar();
        if (avatar != null) {
            stmt.bindString(7, avatar);
        }
 
        String createTime = entity.getCreateTime();
        if (createTime != null) {
            stmt.bindString(8, createTime);
        }
 
        String localGroupId = entity.getLocalGroupId();
        if (localGroupId != null) {
            stmt.bindString(9, localGroupId);
        }
 
        Integer status = entity.getStatus();
        if (status != null) {
            // The Integer is unboxed and widened to long, which is how SQLite stores INTEGER
            // values.
            stmt.bindLong(10, status);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key sits at offset + 0; the offset lets this entity's columns start later in a
        // cursor that holds other columns first.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public LocalChatGroup readEntity(Cursor cursor, int offset) {
        // Each column is tested with isNull first, so a NULL column becomes a null field instead
        // of a primitive default such as 0.
        LocalChatGroup entity = new LocalChatGroup( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // groupId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // groupName
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // members
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // groupOwner
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // owner
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // avatar
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // createTime
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // localGroupId
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9) // status
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, LocalChatGroup entity, int offset) {
        // Refills an existing instance in place, in the same column order as the constructor-based
        // readEntity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setGroupId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setGroupName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMembers(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setGroupOwner(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setOwner(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setAvatar(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setCreateTime(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setLocalGroupId(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setStatus(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(LocalChatGroup entity, long rowId) {
        // Because _id is the rowid, the id that insert returns is the new _id. Setting it here
        // lets later update or delete calls on the same object find the row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(LocalChatGroup entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true permits AbstractDao's update operations on this entity.
        return true;
    }

    /**
     * The current user's copy of the group, whatever its status, or null.
     */
    public LocalChatGroup getLocalChatGroup(String groupId) {
        // Both conditions must hold. The owner is compared to
        // String.valueOf(VelvivoApp.getCurrentUserId()), so another user's copy of the same group
        // is not returned.
        QueryBuilder<LocalChatGroup> qb = queryBuilder();
        qb.where(Properties.GroupId.eq(groupId), Properties.Owner.eq(String.valueOf(VelvivoApp.getCurrentUserId())));
        // No ordering is set, so if duplicate rows exist, whichever one SQLite returns first is
        // used.
        qb.limit(1);
        List<LocalChatGroup> gs = qb.list();
        return gs.size() > 0 ? gs.get(0) : null;
    }

    /**
     * Any stored copy of the group with this group id, or null.
     */
    public LocalChatGroup getLocalChatGroupById(String groupId) {
        // With no owner filter, this may return a copy that belongs to a different user.
        QueryBuilder<LocalChatGroup> qb = queryBuilder();
        qb.where(Properties.GroupId.eq(groupId));
        qb.limit(1);
        List<LocalChatGroup> gs = qb.list();
        return gs.size() > 0 ? gs.get(0) : null;
    }

    /**
     * Overwrites the current user's stored copy of the group, keeping its row id, or inserts the
     * group when there is none.
     */
    public void insertOrUpdateChatGroup(LocalChatGroup group) {
        // The lookup uses the current user id, not group.getOwner().
        LocalChatGroup existing = getLocalChatGroup(group.getGroupId());
        if (existing != null) {
            // Copying the stored row id makes update target that row. Every column is overwritten,
            // so any field left null in group becomes NULL.
            group.setId(existing.getId());
            update(group);
        } else {
            // If group's id is null, SQLite assigns a new one, and updateKeyAfterInsert writes it
            // back into group.
            insert(group);
        }
    }

}

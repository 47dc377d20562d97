/*
 * Maps IndexShow objects to the 23-column INDEX_SHOW SQLite table and back, with greenDAO's
 * AbstractDao calling bindValues on writes and readEntity, readKey and getKey on reads and
 * lookups. The Properties ordinals, the column order in createTable, the bind indexes (ordinal
 * plus one) and the cursor offsets must all agree, since every read and write works by position.
 * Dates are stored as INTEGER milliseconds and rebuilt as java.util.Date. Integer fields are
 * widened to long on write and read back with getInt. The session passed at construction is handed
 * to each attached entity.
 */
package com.velvivo.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table INDEX_SHOW.
*/
public class IndexShowDao extends AbstractDao<IndexShow, Long> {

    /**
     * Must match the table name written out in createTable and dropTable.
     */
    public static final String TABLENAME = "INDEX_SHOW";

    /**
     * Properties of entity IndexShow.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 with the key flag set; _id is the INTEGER PRIMARY KEY column and so is the
         * SQLite rowid.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property MainBabyshowId = new Property(1, Long.class, "mainBabyshowId", false, "MAIN_BABYSHOW_ID");
        public final static Property Title = new Property(2, String.class, "title", false, "TITLE");
        public final static Property Content = new Property(3, String.class, "content", false, "CONTENT");
        public final static Property PostUsername = new Property(4, String.class, "postUsername", false, "POST_USERNAME");
        public final static Property PostUsericon = new Property(5, String.class, "postUsericon", false, "POST_USERICON");
        /**
         * The entity holds a Date, but the column holds INTEGER milliseconds since the epoch; see
         * bindValues and readEntity for the conversion.
         */
        public final static Property PostTime = new Property(6, java.util.Date.class, "postTime", false, "POST_TIME");
        /**
         * Integer properties sit in INTEGER columns, bound with bindLong and read back with
         * getInt.
         */
        public final static Property PostUserid = new Property(7, Integer.class, "postUserid", false, "POST_USERID");
        public final static Property ReplyCount = new Property(8, Integer.class, "replyCount", false, "REPLY_COUNT");
        public final static Property LikeCount = new Property(9, Integer.class, "likeCount", false, "LIKE_COUNT");
        public final static Property ShowCount = new Property(10, Integer.class, "showCount", false, "SHOW_COUNT");
        public final static Property Status = new Property(11, Integer.class, "status", false, "STATUS");
        public final static Property SameFlag = new Property(12, String.class, "sameFlag", false, "SAME_FLAG");
        public final static Property MemberOf = new Property(13, String.class, "memberOf", false, "MEMBER_OF");
        public final static Property Type = new Property(14, Integer.class, "type", false, "TYPE");
        public final static Property InitiatorAuthId = new Property(15, Integer.class, "initiatorAuthId", false, "INITIATOR_AUTH_ID");
        public final static Property InitiatorName = new Property(16, String.class, "initiatorName", false, "INITIATOR_NAME");
        /**
         * Stored as milliseconds, the same way as PostTime.
         */
        public final static Property InitiateTime = new Property(17, java.util.Date.class, "initiateTime", false, "INITIATE_TIME");
        public final static Property InitiateGroupIds = new Property(18, String.class, "initiateGroupIds", false, "INITIATE_GROUP_IDS");
        public final static Property ParticipantGroupIds = new Property(19, String.class, "participantGroupIds", false, "PARTICIPANT_GROUP_IDS");
        public final static Property ParticipantGroupNames = new Property(20, String.class, "participantGroupNames", false, "PARTICIPANT_GROUP_NAMES");
        public final static Property InitiateGroupNames = new Property(21, String.class, "initiateGroupNames", false, "INITIATE_GROUP_NAMES");
        /**
         * Last ordinal, 22. A new property would take ordinal 23, the next column in createTable,
         * bind index 24 and cursor offset offset + 23.
         */
        public final static Property Participants = new Property(22, String.class, "participants", false, "PARTICIPANTS");
    };

    /**
     * Handed to each entity in attachEntity; it is null when the one-argument constructor was
     * used.
     */
    private DaoSession daoSession;

    public IndexShowDao(DaoConfig config) {
        super(config);
    }
    
    public IndexShowDao(DaoConfig config, DaoSession daoSession) {
        // Only this constructor stores the session that attachEntity passes on.
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Columns are listed in Properties ordinal order, which readEntity relies on because it
        // reads by position, not by name. No column has NOT NULL, so each field can round-trip as
        // null.
        db.execSQL("CREATE TABLE " + constraint + "'INDEX_SHOW' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'MAIN_BABYSHOW_ID' INTEGER," + // 1: mainBabyshowId
                "'TITLE' TEXT," + // 2: title
                "'CONTENT' TEXT," + // 3: content
                "'POST_USERNAME' TEXT," + // 4: postUsername
                "'POST_USERICON' TEXT," + // 5: postUsericon
                "'POST_TIME' INTEGER," + // 6: postTime
                "'POST_USERID' INTEGER," + // 7: postUserid
                "'REPLY_COUNT' INTEGER," + // 8: replyCount
                "'LIKE_COUNT' INTEGER," + // 9: likeCount
                "'SHOW_COUNT' INTEGER," + // 10: showCount
                "'STATUS' INTEGER," + // 11: status
                "'SAME_FLAG' TEXT," + // 12: sameFlag
                "'MEMBER_OF' TEXT," + // 13: memberOf
                "'TYPE' INTEGER," + // 14: type
                "'INITIATOR_AUTH_ID' INTEGER," + // 15: initiatorAuthId
                "'INITIATOR_NAME' TEXT," + // 16: initiatorName
                "'INITIATE_TIME' INTEGER," + // 17: initiateTime
                "'INITIATE_GROUP_IDS' TEXT," + // 18: initiateGroupIds
                "'PARTICIPANT_GROUP_IDS' TEXT," + // 19: participantGroupIds
                "'PARTICIPANT_GROUP_NAMES' TEXT," + // 20: participantGroupNames
                "'INITIATE_GROUP_NAMES' TEXT," + // 21: initiateGroupNames
                "'PARTICIPANTS' TEXT);"); // 22: participants
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // When ifExists is false and the table is absent, execSQL throws an SQLException.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'INDEX_SHOW'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, IndexShow entity) {
        // Clears the previous entity's bindings on this reused statement, so a null field left
        // unbound below is stored as NULL rather than as an earlier value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id is skipped so that an insert lets SQLite pick the rowid.
            stmt.bindLong(1, id);
        }
 
        Long mainBabyshowId = entity.getMainBabyshowId();
        if (mainBabyshowId != null) {
            stmt.bindLong(2, mainBabyshowId);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(3, title);
        }
 
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(4, content);
        }
 
        String postUsername = entity.getPostUsername();
        if (postUsername != null) {
            stmt.bindString(5, postUsername);
        }
 
        String postUsericon = entity.getPostUsericon();
        if (postUsericon != null) {
            stmt.bindString(6, postUsericon);
        }
 
        java.util.Date postTime = entity.getPostTime();
        if (postTime != null) {
            // Stored as getTime(), milliseconds since the epoch; for example, a Date one second
            // after the epoch binds 1000.
            stmt.bindLong(7, postTime.getTime());
        }
 
        Integer postUserid = entity.getPostUserid();
        if (postUserid != null) {
            // The Integer is widened to long for bindLong, and readEntity narrows it back with
            // getInt.
            stmt.bindLong(8, postUserid);
        }
 
        Integer replyCount = entity.getReplyCount();
        if (replyCount != null) {
            stmt.bindLong(9, replyCount);
        }
 
        Integer likeCount = entity.getLikeCount();
        if (likeCount != null) {
            stmt.bindLong(10, likeCount);
        }
 
        Integer showCount = entity.getShowCount();
        if (showCount != null) {
            stmt.bindLong(11, showCount);
        }
 
        Integer status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(12, status);
        }
 
        String sameFlag = entity.getSameFlag();
        if (sameFlag != null) {
            // Bind index 13 for ordinal 12; each binding keeps this one-above-ordinal step.
            stmt.bindString(13, sameFlag);
        }
 
        String memberOf = entity.getMemberOf();
        if (memberOf != null) {
            stmt.bindString(14, memberOf);
        }
 
        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(15, type);
        }
 
        Integer initiatorAuthId = entity.getInitiatorAuthId();
        if (initiatorAuthId != null) {
            stmt.bindLong(16, initiatorAuthId);
        }
 
        String initiatorName = entity.getInitiatorName();
        if (initiatorName != null) {
            stmt.bindString(17, initiatorName);
        }
 
        java.util.Date initiateTime = entity.getInitiateTime();
        if (initiateTime != null) {
            // Uses the same millisecond encoding as postTime.
            stmt.bindLong(18, initiateTime.getTime());
        }
 
        String initiateGroupIds = entity.getInitiateGroupIds();
        if (initiateGroupIds != null) {
            stmt.bindString(19, initiateGroupIds);
        }
 
        String participantGroupIds = entity.getParticipantGroupIds();
        if (participantGroupIds != null) {
            stmt.bindString(20, participantGroupIds);
        }
 
        String participantGroupNames = entity.getParticipantGroupNames();
        if (participantGroupNames != null) {
            stmt.bindString(21, participantGroupNames);
        }
 
        String initiateGroupNames = entity.getInitiateGroupNames();
        if (initiateGroupNames != null) {
            stmt.bindString(22, initiateGroupNames);
        }
 
        String participants = entity.getParticipants();
        if (participants != null) {
            // Index 23 is the highest placeholder, for ordinal 22, the last of the 23 columns.
            stmt.bindString(23, participants);
        }
    }

    @Override
    protected void attachEntity(IndexShow entity) {
        super.attachEntity(entity);
        // Passes this DAO's session to the entity through __setDaoSession; after the one-argument
        // constructor the session passed is null.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of this table's block in the cursor, starting at offset.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public IndexShow readEntity(Cursor cursor, int offset) {
        // Arguments must follow the constructor's parameter order, which here matches ordinals 0
        // to 22.
        IndexShow entity = new IndexShow( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // mainBabyshowId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // title
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // content
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // postUsername
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // postUsericon
            cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)), // postTime
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // postUserid
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // replyCount
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // likeCount
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // showCount
            cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11), // status
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // sameFlag
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // memberOf
            cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14), // type
            cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15), // initiatorAuthId
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // initiatorName
            cursor.isNull(offset + 17) ? null : new java.util.Date(cursor.getLong(offset + 17)), // initiateTime
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // initiateGroupIds
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // participantGroupIds
            cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20), // participantGroupNames
            cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21), // initiateGroupNames
            cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22) // participants
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, IndexShow entity, int offset) {
        // Refills an existing object in place, every field including id, with the same offsets and
        // conversions as the constructor form.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMainBabyshowId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setTitle(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setContent(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setPostUsername(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setPostUsericon(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        // Uses the same milliseconds-to-Date conversion as the constructor form.
        entity.setPostTime(cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)));
        entity.setPostUserid(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setReplyCount(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setLikeCount(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setShowCount(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        entity.setStatus(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
        entity.setSameFlag(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setMemberOf(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setType(cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14));
        entity.setInitiatorAuthId(cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15));
        entity.setInitiatorName(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setInitiateTime(cursor.isNull(offset + 17) ? null : new java.util.Date(cursor.getLong(offset + 17)));
        entity.setInitiateGroupIds(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setParticipantGroupIds(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setParticipantGroupNames(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setInitiateGroupNames(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
        entity.setParticipants(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(IndexShow entity, long rowId) {
        // Since _id is the rowid, the id returned by the insert is written back into the entity
        // and returned as its key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(IndexShow entity) {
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
        // Returning true permits update and refresh on IndexShow rows.
        return true;
    }

}

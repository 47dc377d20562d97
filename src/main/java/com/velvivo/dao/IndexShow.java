package com.velvivo.dao;

import com.velvivo.VelvivoApp;
import com.velvivo.util.PreferencesUtil;

import de.greenrobot.dao.DaoException;

import java.util.Arrays;
import java.util.List;

/**
 * Feed entry backed by a DAO session. Attachments load lazily through the session. Unread time
 * lives in preferences rather than in the entity.
 */
public class IndexShow {

	/**
	 * Prefix for the preference key. It is followed by the entry id, so id 42 gives
	 * "show_unread_time_42".
	 */
	static final String UNREAD_COUNT = "show_unread_time_";
	static final String UNREAD_COUNT_NAME = "show_unread_time_name_";

	public static final int TYPE_SHOW = 0;
	public static final int TYPE_WORK = 1;
	public static final int TYPE_NOTICE = 2;
	public static final int TYPE_COOKBOOK = 3;
	public static final int TYPE_LEAVE = 4;

	/**
	 * Status value -1. status is a boxed Integer, so an unset status is null, not this value.
	 */
	public static final int DELETE_STATUS = -1;

	private Long id;
	private Long mainBabyshowId;
	private String title;
	private String content;
	private String postUsername;
	private String postUsericon;
	private java.util.Date postTime;
	private Integer postUserid;
	private Integer replyCount;
	private Integer likeCount;
	private Integer showCount;
	private Integer status;
	private String sameFlag;
	private String memberOf;
	private Integer type;
	private Integer initiatorAuthId;
	private String initiatorName;
	private java.util.Date initiateTime;
	private String initiateGroupIds;
	private String participantGroupIds;
	private String participantGroupNames;
	private String initiateGroupNames;
	private String participants;
	private List<IndexShowAttachment> indexShowAttachmentList;
    /** Used for active entity operations. */
    private transient IndexShowDao myDao;

	private List<Groups> groups;

    public IndexShow() {
    }

    public IndexShow(Long id) {
        this.id = id;
    }

    public IndexShow(Long id, Long mainBabyshowId, String title, String content, String postUsername, String postUsericon, java.util.Date postTime, Integer postUserid, Integer replyCount, Integer likeCount, Integer showCount, Integer status, String sameFlag, String memberOf, Integer type, Integer initiatorAuthId, String initiatorName, java.util.Date initiateTime, String initiateGroupIds, String participantGroupIds, String participantGroupNames, String initiateGroupNames, String participants) {
        this.id = id;
        this.mainBabyshowId = mainBabyshowId;
        this.title = title;
        this.content = content;
        this.postUsername = postUsername;
        this.postUsericon = postUsericon;
        this.postTime = postTime;
        this.postUserid = postUserid;
        this.replyCount = replyCount;
        this.likeCount = likeCount;
        this.showCount = showCount;
        this.status = status;
        this.sameFlag = sameFlag;
        this.memberOf = memberOf;
        this.type = type;
        this.initiatorAuthId = initiatorAuthId;
        this.initiatorName = initiatorName;
        this.initiateTime = initiateTime;
        this.initiateGroupIds = initiateGroupIds;
        this.participantGroupIds = participantGroupIds;
        this.participantGroupNames = participantGroupNames;
        this.initiateGroupNames = initiateGroupNames;
        this.participants = participants;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        // With a null session myDao is also null, so delete, update and refresh then throw.
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getIndexShowDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getMainBabyshowId() {
        return mainBabyshowId;
    }

    public void setMainBabyshowId(Long mainBabyshowId) {
        this.mainBabyshowId = mainBabyshowId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPostUsername() {
        return postUsername;
    }

    public void setPostUsername(String postUsername) {
        this.postUsername = postUsername;
    }

    public String getPostUsericon() {
        return postUsericon;
    }

    public void setPostUsericon(String postUsericon) {
        this.postUsericon = postUsericon;
    }

    public java.util.Date getPostTime() {
        return postTime;
    }

    public void setPostTime(java.util.Date postTime) {
        this.postTime = postTime;
    }

    public Integer getPostUserid() {
        return postUserid;
    }

    public void setPostUserid(Integer postUserid) {
        this.postUserid = postUserid;
    }

    public Integer getReplyCount() {
        return replyCount;
    }

    public void setReplyCount(Integer replyCount) {
        this.replyCount = replyCount;
    }

    public Integer getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(Integer likeCount) {
        this.likeCount = likeCount;
    }

    public Integer getShowCount() {
        return showCount;
    }

    public void setShowCount(Integer showCount) {
        this.showCount = showCount;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getSameFlag() {
        return sameFlag;
    }

    public void setSameFlag(String sameFlag) {
        this.sameFlag = sameFlag;
    }

    public String getMemberOf() {
        return memberOf;
    }

    public void setMemberOf(String memberOf) {
        this.memberOf = memberOf;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getInitiatorAuthId() {
        return initiatorAuthId;
    }

    public void setInitiatorAuthId(Integer initiatorAuthId) {
        this.initiatorAuthId = initiatorAuthId;
    }

    public String getInitiatorName() {
        return initiatorName;
    }

    public void setInitiatorName(String initiatorName) {
        this.initiatorName = initiatorName;
    }

    public java.util.Date getInitiateTime() {
        return initiateTime;
    }

    public void setInitiateTime(java.util.Date initiateTime) {
        this.initiateTime = initiateTime;
    }

    public String getInitiateGroupIds() {
        return initiateGroupIds;
    }

    public void setInitiateGroupIds(String initiateGroupIds) {
        this.initiateGroupIds = initiateGroupIds;
    }

    public String getParticipantGroupIds() {
        return participantGroupIds;
    }

    public void setParticipantGroupIds(String participantGroupIds) {
        this.participantGroupIds = participantGroupIds;
    }

    public String getParticipantGroupNames() {
        return participantGroupNames;
    }

    public void setParticipantGroupNames(String participantGroupNames) {
        this.participantGroupNames = participantGroupNames;
    }

    public String getInitiateGroupNames() {
        return initiateGroupNames;
    }

    public void setInitiateGroupNames(String initiateGroupNames) {
        this.initiateGroupNames = initiateGroupNames;
    }

    public String getParticipants() {
        return participants;
    }

    public void setParticipants(String participants) {
        this.participants = participants;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<IndexShowAttachment> getIndexShowAttachmentList() {
        // The query runs outside the lock. Two threads may both query, but only the first result
        // is stored and both then return that one list.
        if (indexShowAttachmentList == null) {
            // A detached entity with no cached list throws instead of returning null.
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            IndexShowAttachmentDao targetDao = daoSession.getIndexShowAttachmentDao();
            // Rows are matched by this entry's id, so an unsaved entry with a null id is passed
            // through as null.
            List<IndexShowAttachment> indexShowAttachmentListNew = targetDao._queryIndexShow_IndexShowAttachmentList(id);
            synchronized (this) {
                if(indexShowAttachmentList == null) {
                    indexShowAttachmentList = indexShowAttachmentListNew;
                }
            }
        }
        return indexShowAttachmentList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetIndexShowAttachmentList() {
        // Only clears the cache. The next getIndexShowAttachmentList call queries again, and needs
        // a session to do so.
        indexShowAttachmentList = null;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.refresh(this);
    }

	public void setIndexShowAttachmentList(List<IndexShowAttachment> indexShowAttachmentList) {
        this.indexShowAttachmentList = indexShowAttachmentList;
    }

	@Override
	public boolean equals(Object obj) {
		// Two entries match when poster, sameFlag and type agree, or when mainBabyshowId and type
		// agree. Any other pair falls back to object identity. All compared fields are unboxed, so
		// they must be set on both sides.
		if (obj instanceof IndexShow) {
			IndexShow n = (IndexShow) obj;
			if ((n.getPostUserid().longValue() == this.getPostUserid().longValue() && n.getSameFlag().equals(this.getSameFlag()) && n
					.getType().intValue() == this.getType().intValue()) || (n.getMainBabyshowId().longValue() == this.getMainBabyshowId().longValue() && n.getType().intValue() == this.getType().intValue()))
				return true;
		}
		return super.equals(obj);
	}

	private IndexShare indexShare;
	private transient DaoSession daoSession;
    private Long indexShare__resolvedKey;

    /**
     * Returns only what was set. Nothing here resolves it through the session.
     */
    public IndexShare getIndexShare() {
        return indexShare;
    }

    public void setIndexShare(IndexShare indexShare) {
        this.indexShare=indexShare;
    }

    /**
     * Reads from preferences, not from the entity. The key is the prefix plus this id, and the
     * second argument is the name prefix plus the current user's id. A null id yields the key
     * "show_unread_time_null".
     */
    public Long getUnreadTime() {
		Long uc = PreferencesUtil.getLong(VelvivoApp.getInstance(), UNREAD_COUNT + this.getId(),
				UNREAD_COUNT_NAME + VelvivoApp.getCurrentUserId());
		return uc;
	}

	/**
	 * Writes straight to preferences under the same key pair that getUnreadTime reads.
	 */
	public void setUnreadTime(Long unreadTime) {
		PreferencesUtil.putLong(VelvivoApp.getInstance(), UNREAD_COUNT + this.getId(), unreadTime,
				UNREAD_COUNT_NAME + VelvivoApp.getCurrentUserId());
	}

	public List<Groups> getGroups() {
		return groups;
	}

	public void setGroups(List<Groups> groups) {
		this.groups = groups;
	}

	private List<Groups> initiateGroups;
	private List<Groups> participantGroups;

	public List<Groups> getInitiateGroups() {
		return initiateGroups;
	}

	/**
	 * Splits the comma-separated ids, so "3,7,9" gives ["3","7","9"]. The list is fixed-size, so
	 * add or remove throws UnsupportedOperationException. Trailing empty pieces are dropped, and
	 * an empty string gives [""].
	 */
	public List<String> getInitiateGroupsIds() {

		return Arrays.asList(initiateGroupIds.split(","));
	}

	public void setInitiateGroups(List<Groups> initiateGroups) {
		this.initiateGroups = initiateGroups;
	}

	public List<Groups> getParticipantGroups() {
		return participantGroups;
	}

	public void setParticipantGroups(List<Groups> participantGroups) {
		this.participantGroups = participantGroups;
	}

	/**
	 * Returns the cached field without loading, so it is null until the list is set or fetched
	 * through getIndexShowAttachmentList.
	 */
	public List<IndexShowAttachment> getIndexShowAttachments() {
		return indexShowAttachmentList;
	}

}

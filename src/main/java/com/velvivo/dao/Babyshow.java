package com.velvivo.dao;

import de.greenrobot.dao.DaoException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * An activity (type 0) or homework (type 1) post. The lead post of a thread has isMainBabyshow 0 and
 * mainBabyshowId equal to its own id; a participant post has isMainBabyshow 1. Local posts not yet
 * uploaded have a negative id and status 1 (uploading) or 2 (failed). Attachments load lazily through
 * the session; groups, likes, replys and share are not stored here.
 */
public class Babyshow {

    private Long id;
    private String title;
    private String content;
    private String postUsername;
    private String postUsericon;
    private java.util.Date postTime;
    private Integer postUserid;
    private String groupName;
    private String groupIds;
    private Integer status;
    private Integer likeCount;
    private Integer replyCount;
    private Integer showCount;
    private Integer isMainBabyshow;
    private Long mainBabyshowId;
    private String memberOf;
    private Integer type;
    private Long sameFlag;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient BabyshowDao myDao;

    private List<ShowAttachment> showAttachmentList;

    private List<Groups> groups;
    private List<Likes> likes;
    private List<Reply> replys;
    private Share share;

    public Babyshow() {
    }

    public Babyshow(Long id) {
        this.id = id;
    }

    public Babyshow(Long id, String title, String content, String postUsername, String postUsericon, java.util.Date postTime, Integer postUserid, String groupName, String groupIds, Integer status, Integer likeCount, Integer replyCount, Integer showCount, Integer isMainBabyshow, Long mainBabyshowId, String memberOf, Integer type, Long sameFlag) {
        this.id = id;
        this.title = title;
        this.content = content;
        this.postUsername = postUsername;
        this.postUsericon = postUsericon;
        this.postTime = postTime;
        this.postUserid = postUserid;
        this.groupName = groupName;
        this.groupIds = groupIds;
        this.status = status;
        this.likeCount = likeCount;
        this.replyCount = replyCount;
        this.showCount = showCount;
        this.isMainBabyshow = isMainBabyshow;
        this.mainBabyshowId = mainBabyshowId;
        this.memberOf = memberOf;
        this.type = type;
        this.sameFlag = sameFlag;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getBabyshowDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupIds() {
        return groupIds;
    }

    public void setGroupIds(String groupIds) {
        this.groupIds = groupIds;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(Integer likeCount) {
        this.likeCount = likeCount;
    }

    public Integer getReplyCount() {
        return replyCount;
    }

    public void setReplyCount(Integer replyCount) {
        this.replyCount = replyCount;
    }

    public Integer getShowCount() {
        return showCount;
    }

    public void setShowCount(Integer showCount) {
        this.showCount = showCount;
    }

    public Integer getIsMainBabyshow() {
        return isMainBabyshow;
    }

    public void setIsMainBabyshow(Integer isMainBabyshow) {
        this.isMainBabyshow = isMainBabyshow;
    }

    public Long getMainBabyshowId() {
        return mainBabyshowId;
    }

    public void setMainBabyshowId(Long mainBabyshowId) {
        this.mainBabyshowId = mainBabyshowId;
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

    public Long getSameFlag() {
        return sameFlag;
    }

    public void setSameFlag(Long sameFlag) {
        this.sameFlag = sameFlag;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<ShowAttachment> getShowAttachmentList() {
        if (showAttachmentList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ShowAttachmentDao targetDao = daoSession.getShowAttachmentDao();
            List<ShowAttachment> showAttachmentListNew = targetDao._queryBabyshow_ShowAttachmentList(id);
            synchronized (this) {
                if(showAttachmentList == null) {
                    showAttachmentList = showAttachmentListNew;
                }
            }
        }
        return showAttachmentList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetShowAttachmentList() {
        showAttachmentList = null;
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

    public List<Groups> getGroups() {
        return groups;
    }

    public void setGroups(List<Groups> groups) {
        this.groups = groups;
    }

    public List<Likes> getLikes() {
        return likes;
    }

    public void setLikes(List<Likes> likes) {
        this.likes = likes;
    }

    /** Creates the list on first use. */
    public void addLike(Likes like) {
        if (this.likes == null) {
            this.likes = new ArrayList<Likes>();
        }
        this.likes.add(like);
    }

    public List<Reply> getReplys() {
        return replys;
    }

    public void setReplys(List<Reply> replys) {
        this.replys = replys;
    }

    /** Creates the list on first use. */
    public void addReply(Reply reply) {
        if (this.replys == null) {
            this.replys = new ArrayList<Reply>();
        }
        this.replys.add(reply);
    }

    public Share getShare() {
        return share;
    }

    public void setShare(Share share) {
        this.share = share;
    }

    /**
     * The lists merge fetched pages into loaded ones with removeAll, so two copies of one post are
     * equal: same poster, sameFlag and type (a post saved here before its upload and the server's
     * copy), or same id and type.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Babyshow) {
            Babyshow n = (Babyshow) obj;
            if (Objects.equals(type, n.type) && (Objects.equals(id, n.id)
                    || sameFlag != null && Objects.equals(postUserid, n.postUserid) && Objects.equals(sameFlag, n.sameFlag))) {
                return true;
            }
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return type == null ? 0 : type;
    }

}

package com.velvivo.dao;

import de.greenrobot.dao.DaoException;

/**
 * A file of a notice. The list shows previewUrl and the full-screen viewer thumbnailUrl.
 */
public class NoticeAttachment {

    private Long id;
    private Boolean isPic;
    private String url;
    private String previewUrl;
    private String thumbnailUrl;
    private String memberOf;
    private Long noticeId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient NoticeAttachmentDao myDao;

    public NoticeAttachment() {
    }

    public NoticeAttachment(Long id) {
        this.id = id;
    }

    public NoticeAttachment(Long id, Boolean isPic, String url, String previewUrl, String thumbnailUrl, String memberOf, Long noticeId) {
        this.id = id;
        this.isPic = isPic;
        this.url = url;
        this.previewUrl = previewUrl;
        this.thumbnailUrl = thumbnailUrl;
        this.memberOf = memberOf;
        this.noticeId = noticeId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getNoticeAttachmentDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Boolean getIsPic() {
        return isPic;
    }

    public void setIsPic(Boolean isPic) {
        this.isPic = isPic;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getMemberOf() {
        return memberOf;
    }

    public void setMemberOf(String memberOf) {
        this.memberOf = memberOf;
    }

    public Long getNoticeId() {
        return noticeId;
    }

    public void setNoticeId(Long noticeId) {
        this.noticeId = noticeId;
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

}

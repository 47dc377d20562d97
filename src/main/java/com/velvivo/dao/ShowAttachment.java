package com.velvivo.dao;

import de.greenrobot.dao.DaoException;

/**
 * A picture of a Babyshow post.
 */
public class ShowAttachment {

    private Long id;
    private Boolean isPic;
    private String url;
    private String previewUrl;
    private String thumbnailUrl;
    private String memberOf;
    private Long showId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient ShowAttachmentDao myDao;

    public ShowAttachment() {
    }

    public ShowAttachment(Long id) {
        this.id = id;
    }

    public ShowAttachment(Long id, Boolean isPic, String url, String previewUrl, String thumbnailUrl, String memberOf, Long showId) {
        this.id = id;
        this.isPic = isPic;
        this.url = url;
        this.previewUrl = previewUrl;
        this.thumbnailUrl = thumbnailUrl;
        this.memberOf = memberOf;
        this.showId = showId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getShowAttachmentDao() : null;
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

    public Long getShowId() {
        return showId;
    }

    public void setShowId(Long showId) {
        this.showId = showId;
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

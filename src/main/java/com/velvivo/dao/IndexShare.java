/*
 * Holds one shared link as plain fields that IndexShareDao copies to and from the INDEX_SHARE
 * table. The field order here, with id in seventh place, is the column order the DAO reads and
 * binds by.
 */
package com.velvivo.dao;

/**
 * A shared link of an IndexShow feed entry, found by indexId.
 */
public class IndexShare {

    private String url;
    private String title;
    private String author;
    private String briefContent;
    private String coverImage;
    /**
     * Persisted as its getTime() milliseconds in an INTEGER column.
     */
    private java.util.Date craeteTime;
    /**
     * Primary key even though it is not first; IndexShareDao reads it at position 6 and binds it
     * as parameter 7.
     */
    private Long id;
    /**
     * Stored as a plain INTEGER column with no constraint, and queried through
     * IndexShareDao.Properties.IndexId.
     */
    private Long indexId;

    public IndexShare() {
    }

    public IndexShare(Long id) {
        this.id = id;
    }

    /**
     * Argument order must match the cursor positions IndexShareDao.readEntity passes in, url at 0
     * through indexId at 7.
     */
    public IndexShare(String url, String title, String author, String briefContent, String coverImage, java.util.Date craeteTime, Long id, Long indexId) {
        this.url = url;
        this.title = title;
        this.author = author;
        this.briefContent = briefContent;
        this.coverImage = coverImage;
        this.craeteTime = craeteTime;
        this.id = id;
        this.indexId = indexId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getBriefContent() {
        return briefContent;
    }

    public void setBriefContent(String briefContent) {
        this.briefContent = briefContent;
    }

    public String getCoverImage() {
        return coverImage;
    }

    public void setCoverImage(String coverImage) {
        this.coverImage = coverImage;
    }

    public java.util.Date getCraeteTime() {
        return craeteTime;
    }

    public void setCraeteTime(java.util.Date craeteTime) {
        this.craeteTime = craeteTime;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getIndexId() {
        return indexId;
    }

    public void setIndexId(Long indexId) {
        this.indexId = indexId;
    }

}

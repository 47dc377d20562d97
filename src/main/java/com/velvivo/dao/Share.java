/*
 * Plain data holder for one shared link, whose getters and setters ShareDao reads and writes
 * column by column. Nothing is validated, so any field may be null.
 */
package com.velvivo.dao;

/**
 * A shared link of a post or notice, found by relationId and subject type.
 */
public class Share {

    /**
     * Stays null until ShareDao inserts the row and writes the assigned row id back.
     */
    private Long id;
    private Long relationId;
    private Integer type;
    private String url;
    private String title;
    private String author;
    private String briefContent;
    private String coverImage;
    /**
     * The name craeteTime is used as it stands by the getter, setter, constructor and the
     * CRAETE_TIME column, so renaming it touches all of them. The Date is kept by reference.
     */
    private java.util.Date craeteTime;

    public Share() {
    }

    public Share(Long id) {
        this.id = id;
    }

    /**
     * Argument order must match ShareDao.readEntity's positional call. url through coverImage are
     * five consecutive Strings, so swapping any of them compiles silently.
     */
    public Share(Long id, Long relationId, Integer type, String url, String title, String author, String briefContent, String coverImage, java.util.Date craeteTime) {
        this.id = id;
        this.relationId = relationId;
        this.type = type;
        this.url = url;
        this.title = title;
        this.author = author;
        this.briefContent = briefContent;
        this.coverImage = coverImage;
        this.craeteTime = craeteTime;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getRelationId() {
        return relationId;
    }

    public void setRelationId(Long relationId) {
        this.relationId = relationId;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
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

}

/*
 * Holds one article row as a plain bean that PublicAccountMessageDao fills and reads field by
 * field. It implements Serializable, and every field is a Long, String, Date or Integer, so an
 * instance can be serialized whole. Equality and hashing use id alone, so sets and maps treat two
 * objects with the same id as one item, whatever their other fields hold.
 */
package com.velvivo.dao;

import java.io.Serializable;

/**
 * An article of a public account (wmpNumber). status -1 is deleted.
 */
public class PublicAccountMessage implements Serializable {

    /**
     * id is null until the row is inserted, when PublicAccountMessageDao copies the SQLite row id
     * in through setId.
     */
    private Long id;
    private String title;
    private String summary;
    private String coverPicture;
    private String contentUrl;
    /**
     * PublicAccountMessageDao stores createDate as its getTime() millisecond value and builds a
     * new Date from that number on every load.
     */
    private java.util.Date createDate;
    private Integer status;
    /**
     * wmpNumber is a plain Long here, with no object reference to the account it names.
     */
    private Long wmpNumber;
    private String memberOf;

    public PublicAccountMessage() {
    }

    public PublicAccountMessage(Long id) {
        this.id = id;
    }

    public PublicAccountMessage(Long id, String title, String summary, String coverPicture, String contentUrl, java.util.Date createDate, Integer status, Long wmpNumber, String memberOf) {
        this.id = id;
        this.title = title;
        this.summary = summary;
        this.coverPicture = coverPicture;
        this.contentUrl = contentUrl;
        this.createDate = createDate;
        this.status = status;
        this.wmpNumber = wmpNumber;
        this.memberOf = memberOf;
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

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getCoverPicture() {
        return coverPicture;
    }

    public void setCoverPicture(String coverPicture) {
        this.coverPicture = coverPicture;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public java.util.Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(java.util.Date createDate) {
        this.createDate = createDate;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Long getWmpNumber() {
        return wmpNumber;
    }

    public void setWmpNumber(Long wmpNumber) {
        this.wmpNumber = wmpNumber;
    }

    public String getMemberOf() {
        return memberOf;
    }

    public void setMemberOf(String memberOf) {
        this.memberOf = memberOf;
    }

    /**
     * Identity is the id alone, so an article parsed again from the server equals the one already
     * shown.
     */
    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false, and subclass instances pass
        // the check too. Two messages that both have a null id compare equal.
        if (o instanceof PublicAccountMessage) {
            Long otherId = ((PublicAccountMessage) o).getId();
            return id == null ? otherId == null : id.equals(otherId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Agrees with equals: equal ids give equal hashes, and a null id hashes to 0. For example,
        // id 42 gives Long.hashCode 42.
        return id == null ? 0 : id.hashCode();
    }

}

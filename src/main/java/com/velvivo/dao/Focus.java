/*
 * Carries one FOCUS row: userId and userName point at focusUserId and focusUserName, along with
 * relation, type and timestamp. FocusDao reads and writes all eight fields, and the eight-argument
 * constructor's parameter order matches the column order it reads.
 */
package com.velvivo.dao;

/**
 * A user (userId) following someone (focusUserId). Type 0 is a followed student, relation the
 * user's relation to the child.
 */
public class Focus {

    /**
     * Null until inserted; FocusDao.updateKeyAfterInsert then fills in the SQLite row id.
     */
    private Long id;
    private Long userId;
    private String userName;
    private Long focusUserId;
    private String focusUserName;
    private String relation;
    private Integer type;
    /**
     * Persisted in an INTEGER column as its getTime() millisecond value.
     */
    private java.util.Date timestamp;

    public Focus() {
    }

    public Focus(Long id) {
        this.id = id;
    }

    /**
     * Parameter order equals FOCUS columns 0 to 7. userName, focusUserName and relation are all
     * Strings, so swapping two of them in a call would compile and silently mis-assign them.
     */
    public Focus(Long id, Long userId, String userName, Long focusUserId, String focusUserName, String relation, Integer type, java.util.Date timestamp) {
        this.id = id;
        this.userId = userId;
        this.userName = userName;
        this.focusUserId = focusUserId;
        this.focusUserName = focusUserName;
        this.relation = relation;
        this.type = type;
        this.timestamp = timestamp;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Long getFocusUserId() {
        return focusUserId;
    }

    public void setFocusUserId(Long focusUserId) {
        this.focusUserId = focusUserId;
    }

    public String getFocusUserName() {
        return focusUserName;
    }

    public void setFocusUserName(String focusUserName) {
        this.focusUserName = focusUserName;
    }

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public java.util.Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(java.util.Date timestamp) {
        this.timestamp = timestamp;
    }

}

/*
 * Plain holder for one row of the USER_ALIAS table: the alias one account gave another, a relation
 * display string and a creation time. UserAliasDao fills it through the six-argument constructor
 * when reading and reads it back through the getters when writing. Every field is a reference
 * type, so null can stand for an empty column.
 */
package com.velvivo.dao;

/**
 * The name a user (authId) gave another account (targetAuthId).
 */
public class UserAlias {

    /**
     * Primary key, stored in column _id; null until an insert, after which
     * UserAliasDao.updateKeyAfterInsert writes the new row id here.
     */
    private Long id;
    private Long targetAuthId;
    private Long authId;
    private String alias;
    private String relationShow;
    /**
     * Stored as epoch milliseconds in an INTEGER column, so only millisecond precision survives a
     * round trip.
     */
    private java.util.Date createTime;

    public UserAlias() {
    }

    public UserAlias(Long id) {
        this.id = id;
    }

    /**
     * Argument order matches the column order UserAliasDao.readEntity reads, offsets 0 to 5.
     */
    public UserAlias(Long id, Long targetAuthId, Long authId, String alias, String relationShow, java.util.Date createTime) {
        this.id = id;
        this.targetAuthId = targetAuthId;
        this.authId = authId;
        this.alias = alias;
        this.relationShow = relationShow;
        this.createTime = createTime;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTargetAuthId() {
        return targetAuthId;
    }

    public void setTargetAuthId(Long targetAuthId) {
        this.targetAuthId = targetAuthId;
    }

    public Long getAuthId() {
        return authId;
    }

    public void setAuthId(Long authId) {
        this.authId = authId;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getRelationShow() {
        return relationShow;
    }

    public void setRelationShow(String relationShow) {
        this.relationShow = relationShow;
    }

    public java.util.Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(java.util.Date createTime) {
        this.createTime = createTime;
    }

}

/*
 * Plain data holder for one reply row. A no-argument, a key-only and an all-fields constructor
 * feed the getters and setters, and ReplyDao maps each field to a REPLY column in the order the
 * fields are declared here. No field is validated, so any of them may be null, and nothing here
 * keeps relationId and type consistent with each other.
 */
package com.velvivo.dao;

/**
 * A comment on a post, notice or leave (relationId, with the subject type in type). atUserid 0 means
 * the reply mentions nobody.
 */
public class Reply {

    /**
     * Stays null until the row is inserted; ReplyDao.updateKeyAfterInsert then writes the assigned
     * row id back here.
     */
    private Long id;
    private String content;
    private Long relationId;
    private Integer type;
    private String replyUsername;
    private Integer replyUserid;
    /**
     * Held by reference: getReplyTime returns this same Date object, so mutating it changes the
     * entity without any setter call. ReplyDao stores it as epoch milliseconds.
     */
    private java.util.Date replyTime;
    private String atUsername;
    private Integer atUserid;
    private String memberOf;
    private Integer status;

    public Reply() {
    }

    public Reply(Long id) {
        this.id = id;
    }

    /**
     * Parameter order is the column order that ReplyDao.readEntity passes positionally.
     * Neighbouring parameters share types (replyUsername and atUsername, replyUserid and
     * atUserid), so a swap still compiles but fills the wrong fields.
     */
    public Reply(Long id, String content, Long relationId, Integer type, String replyUsername, Integer replyUserid, java.util.Date replyTime, String atUsername, Integer atUserid, String memberOf, Integer status) {
        this.id = id;
        this.content = content;
        this.relationId = relationId;
        this.type = type;
        this.replyUsername = replyUsername;
        this.replyUserid = replyUserid;
        this.replyTime = replyTime;
        this.atUsername = atUsername;
        this.atUserid = atUserid;
        this.memberOf = memberOf;
        this.status = status;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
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

    public String getReplyUsername() {
        return replyUsername;
    }

    public void setReplyUsername(String replyUsername) {
        this.replyUsername = replyUsername;
    }

    public Integer getReplyUserid() {
        return replyUserid;
    }

    public void setReplyUserid(Integer replyUserid) {
        this.replyUserid = replyUserid;
    }

    public java.util.Date getReplyTime() {
        return replyTime;
    }

    public void setReplyTime(java.util.Date replyTime) {
        this.replyTime = replyTime;
    }

    public String getAtUsername() {
        return atUsername;
    }

    public void setAtUsername(String atUsername) {
        this.atUsername = atUsername;
    }

    public Integer getAtUserid() {
        return atUserid;
    }

    public void setAtUserid(Integer atUserid) {
        this.atUserid = atUserid;
    }

    public String getMemberOf() {
        return memberOf;
    }

    public void setMemberOf(String memberOf) {
        this.memberOf = memberOf;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

}

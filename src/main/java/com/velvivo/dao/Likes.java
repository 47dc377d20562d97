/*
 * Records one like as a mutable, serializable bean: the item liked (relationId and type), who
 * liked it, when, and a status. Equality is by id, after a check for the same reference.
 */
package com.velvivo.dao;

import java.io.Serializable;

public class Likes implements Serializable {

    /**
     * A status value of -1; because status is an Integer, a null status is distinct from it.
     */
    public static final int DELETE_STATUS = -1;

    private Long id;
    private Long relationId;
    private Integer type;
    private String likeUsername;
    private Integer likeUserid;
    private java.util.Date likeTime;
    private String memberOf;
    private Integer status;

    public Likes() {
    }

    public Likes(Long id) {
        this.id = id;
    }

    public Likes(Long id, Long relationId, Integer type, String likeUsername, Integer likeUserid, java.util.Date likeTime, String memberOf, Integer status) {
        this.id = id;
        this.relationId = relationId;
        this.type = type;
        this.likeUsername = likeUsername;
        this.likeUserid = likeUserid;
        this.likeTime = likeTime;
        this.memberOf = memberOf;
        this.status = status;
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

    public String getLikeUsername() {
        return likeUsername;
    }

    public void setLikeUsername(String likeUsername) {
        this.likeUsername = likeUsername;
    }

    public Integer getLikeUserid() {
        return likeUserid;
    }

    public void setLikeUserid(Integer likeUserid) {
        this.likeUserid = likeUserid;
    }

    public java.util.Date getLikeTime() {
        return likeTime;
    }

    public void setLikeTime(java.util.Date likeTime) {
        this.likeTime = likeTime;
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

    /**
     * An object equals itself; otherwise the other must be a Likes with the same non-null id. Two
     * distinct Likes with null ids are not equal, unlike Groups, and null or any other type yields
     * false.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Likes) {
            Likes l = (Likes) o;
            if (l == this || (l.getId() != null && l.getId().equals(this.getId())))
                return true;
        }
        return false;
    }

    /**
     * Equal Likes share an id or are the same object, so hashing the id keeps the equals contract;
     * null ids all hash to 0 without making those Likes equal.
     */
    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

}

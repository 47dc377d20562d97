/*
 * Holds an id, a modification time and key, and a memberOf value in a mutable bean with plain
 * accessors; unlike the other beans here it does not implement Serializable.
 */
package com.velvivo.dao;

public class LastModified {

    private Long id;
    /**
     * Kept as a String rather than a Date, so any parsing or ordering of times is left to callers.
     */
    private String modifiedTime;
    private String modifiedKey;
    private String memberOf;

    public LastModified() {
    }

    public LastModified(Long id) {
        this.id = id;
    }

    public LastModified(Long id, String modifiedTime, String modifiedKey, String memberOf) {
        this.id = id;
        this.modifiedTime = modifiedTime;
        this.modifiedKey = modifiedKey;
        this.memberOf = memberOf;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(String modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public String getModifiedKey() {
        return modifiedKey;
    }

    public void setModifiedKey(String modifiedKey) {
        this.modifiedKey = modifiedKey;
    }

    public String getMemberOf() {
        return memberOf;
    }

    public void setMemberOf(String memberOf) {
        this.memberOf = memberOf;
    }

}

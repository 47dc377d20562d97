/*
 * Plain data holder for one row of the LOCAL_CHAT_GROUP table, with one field per column and no
 * logic of its own. LocalChatGroupDao builds instances through the full constructor when reading
 * rows and reads them back through the getters when binding values for insert and update. Every
 * field is a boxed type, so any of them can be null, and a null field is stored as SQL NULL.
 */
package com.velvivo.dao;

/**
 * The local copy of a group chat of one owner (the current user's id). groupId is the realtime group
 * id, members the member ids joined by commas, createTime the server's update time in milliseconds,
 * localGroupId the id of the related Groups row (the push channel). status 1 means dissolved or left.
 */
public class LocalChatGroup {

    /**
     * Primary key, stored in the "_id" column. It is null until the row is inserted, after which
     * the DAO writes the new row id back here. insertOrUpdateChatGroup copies an existing row's id
     * into this field so that update, not insert, is used.
     */
    private Long id;
    private String groupId;
    private String groupName;
    private String members;
    private String groupOwner;
    /**
     * Together with groupId, this selects the current user's copy. The lookup compares it to
     * String.valueOf of the current user id, so it must be stored in that same decimal text form
     * or the row is never found.
     */
    private String owner;
    private String avatar;
    /**
     * Kept as a String, so it is stored in a TEXT column, and SQL comparisons on it are textual
     * rather than numeric.
     */
    private String createTime;
    private String localGroupId;
    /**
     * Boxed so that it can be absent. A null value is written as SQL NULL and read back as null,
     * not as 0.
     */
    private Integer status;

    public LocalChatGroup() {
    }

    /**
     * Key-only constructor; every other field stays null.
     */
    public LocalChatGroup(Long id) {
        this.id = id;
    }

    /**
     * The argument order follows the column order that LocalChatGroupDao.readEntity passes in. A
     * new field has to be added here and there at the same position.
     */
    public LocalChatGroup(Long id, String groupId, String groupName, String members, String groupOwner, String owner, String avatar, String createTime, String localGroupId, Integer status) {
        this.id = id;
        this.groupId = groupId;
        this.groupName = groupName;
        this.members = members;
        this.groupOwner = groupOwner;
        this.owner = owner;
        this.avatar = avatar;
        this.createTime = createTime;
        this.localGroupId = localGroupId;
        this.status = status;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getMembers() {
        return members;
    }

    public void setMembers(String members) {
        this.members = members;
    }

    public String getGroupOwner() {
        return groupOwner;
    }

    public void setGroupOwner(String groupOwner) {
        this.groupOwner = groupOwner;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getLocalGroupId() {
        return localGroupId;
    }

    public void setLocalGroupId(String localGroupId) {
        this.localGroupId = localGroupId;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

}

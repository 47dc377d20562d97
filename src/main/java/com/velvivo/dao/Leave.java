/*
 * Plain mutable record of one LEAVE row, which LeaveDao copies field by field to and from the
 * table's nine columns. The rels and replys lists are not columns, so LeaveDao never reads or
 * writes them, and they stay null after a load until other code sets them.
 */
package com.velvivo.dao;

import java.util.List;

/**
 * A leave request. absentType 1 is personal, 0 sick. The per-student and per-teacher rows (rels) and
 * the replies are stored in their own tables.
 */
public class Leave {

    /**
     * Primary key, stored in the _id column. It is null until the row is inserted, when LeaveDao
     * writes the SQLite row id back here.
     */
    private Long id;
    private Integer absentType;
    private String remark;
    /**
     * The four Date fields are saved as millisecond counts and rebuilt as new Date objects on
     * read, so a loaded value is equal to the saved one but is a different object.
     */
    private java.util.Date startTime;
    private java.util.Date endTime;
    private java.util.Date createTime;
    private java.util.Date updateTime;
    private Integer status;
    private String owner;

    /**
     * Not a column of LEAVE, so it is filled only by code outside LeaveDao.
     */
    private List<LeaveRels> rels;
    private List<Reply> replys;

    public Leave() {
    }

    public Leave(Long id) {
        this.id = id;
    }

    /**
     * The argument order matches columns 0 to 8, and LeaveDao.readEntity depends on that order
     * when it builds an entity from a cursor.
     */
    public Leave(Long id, Integer absentType, String remark, java.util.Date startTime, java.util.Date endTime, java.util.Date createTime, java.util.Date updateTime, Integer status, String owner) {
        this.id = id;
        this.absentType = absentType;
        this.remark = remark;
        this.startTime = startTime;
        this.endTime = endTime;
        this.createTime = createTime;
        this.updateTime = updateTime;
        this.status = status;
        this.owner = owner;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getAbsentType() {
        return absentType;
    }

    public void setAbsentType(Integer absentType) {
        this.absentType = absentType;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public java.util.Date getStartTime() {
        return startTime;
    }

    public void setStartTime(java.util.Date startTime) {
        this.startTime = startTime;
    }

    public java.util.Date getEndTime() {
        return endTime;
    }

    public void setEndTime(java.util.Date endTime) {
        this.endTime = endTime;
    }

    public java.util.Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(java.util.Date createTime) {
        this.createTime = createTime;
    }

    public java.util.Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(java.util.Date updateTime) {
        this.updateTime = updateTime;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public List<LeaveRels> getRels() {
        return rels;
    }

    public void setRels(List<LeaveRels> rels) {
        this.rels = rels;
    }

    public List<Reply> getReplys() {
        return replys;
    }

    public void setReplys(List<Reply> replys) {
        this.replys = replys;
    }

}

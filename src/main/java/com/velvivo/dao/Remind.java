/*
 * Holds one reminder as a bean. Its nine persisted fields match the REMIND columns that RemindDao
 * reads and writes, and RemindDao fills them in constructor order. subject and rels are only set
 * and read through their accessors. Remind does not implement Serializable and does not override
 * equals, so two instances compare by reference.
 */
package com.velvivo.dao;

import com.velvivo.bean.Subject;

import java.util.List;

/**
 * A reminder on a subject (subjectId, subject type in type). subjectString keeps the server's
 * subject JSON; subject and rels are not stored in this table.
 */
public class Remind {

    /**
     * id stays null until insert, when RemindDao writes the SQLite row id back through setId.
     */
    private Long id;
    private Long subjectId;
    private Integer type;
    private Integer createAuthId;
    /**
     * RemindDao stores createTime and remindTime as getTime() milliseconds and builds new Date
     * objects from them on each load.
     */
    private java.util.Date createTime;
    private java.util.Date remindTime;
    private String note;
    private String owner;
    private String subjectString;

    /**
     * Filled only by setSubject. RemindDao neither binds nor reads it, so a Remind built by a load
     * has it null.
     */
    private Subject subject;
    /**
     * Null after a load, like subject. setRels keeps the caller's list by reference, so later
     * changes to that list show here.
     */
    private List<RemindSubjectRel> rels;

    public Remind() {
    }

    public Remind(Long id) {
        this.id = id;
    }

    public Remind(Long id, Long subjectId, Integer type, Integer createAuthId, java.util.Date createTime, java.util.Date remindTime, String note, String owner, String subjectString) {
        this.id = id;
        this.subjectId = subjectId;
        this.type = type;
        this.createAuthId = createAuthId;
        this.createTime = createTime;
        this.remindTime = remindTime;
        this.note = note;
        this.owner = owner;
        this.subjectString = subjectString;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(Long subjectId) {
        this.subjectId = subjectId;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getCreateAuthId() {
        return createAuthId;
    }

    public void setCreateAuthId(Integer createAuthId) {
        this.createAuthId = createAuthId;
    }

    public java.util.Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(java.util.Date createTime) {
        this.createTime = createTime;
    }

    public java.util.Date getRemindTime() {
        return remindTime;
    }

    public void setRemindTime(java.util.Date remindTime) {
        this.remindTime = remindTime;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getSubjectString() {
        return subjectString;
    }

    public void setSubjectString(String subjectString) {
        this.subjectString = subjectString;
    }

    public Subject getSubject() {
        return subject;
    }

    public void setSubject(Subject subject) {
        this.subject = subject;
    }

    public List<RemindSubjectRel> getRels() {
        return rels;
    }

    public void setRels(List<RemindSubjectRel> rels) {
        this.rels = rels;
    }

}

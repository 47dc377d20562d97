/*
 * Holds one DECIDED_MESSAGE row as nine column fields, plus two object fields, undecidedStudent
 * and sameNameStudents, that DecidedMessageDao neither writes nor reads. Column values travel
 * through the getters, setters and the nine-argument constructor. The constructor's parameter
 * order matches the column order the DAO reads from a cursor.
 */
package com.velvivo.dao;

import java.io.Serializable;
import java.util.List;

/**
 * A message about a student who may be the same child as others of the same name. The students are
 * stored as Student rows; their ids are kept in undecidedStudentId and sameNameStudentIds
 * (comma-separated).
 */
public class DecidedMessage implements Serializable {

    /**
     * Primary key. It is null before the first insert, after which
     * DecidedMessageDao.updateKeyAfterInsert copies the SQLite row id into it.
     */
    private Long id;
    private Integer status;
    /**
     * Boxed so that null can mean unset. The DAO stores true as 1 and false as 0, and leaves the
     * column NULL when this is null.
     */
    private Boolean read;
    private String schoolName;
    private String className;
    private Long undecidedStudentId;
    /**
     * Kept as one raw string; nothing in this class or its DAO splits it into ids.
     */
    private String sameNameStudentIds;
    /**
     * Persisted as its getTime() millisecond value, so it reads back as an equal Date.
     */
    private java.util.Date createDate;
    private String owner;

    /**
     * Not mapped to any column: bindValues and readEntity skip this field and sameNameStudents, so
     * both are null on every entity the DAO builds from a row.
     */
    private Student undecidedStudent;
    private List<Student> sameNameStudents;

    public DecidedMessage() {
    }

    public DecidedMessage(Long id) {
        this.id = id;
    }

    /**
     * Argument order matches columns 0 to 8 as read by DecidedMessageDao.readEntity. schoolName,
     * className, sameNameStudentIds and owner are all Strings, so a reordering on one side only
     * would still compile and put values into the wrong fields.
     */
    public DecidedMessage(Long id, Integer status, Boolean read, String schoolName, String className, Long undecidedStudentId, String sameNameStudentIds, java.util.Date createDate, String owner) {
        this.id = id;
        this.status = status;
        this.read = read;
        this.schoolName = schoolName;
        this.className = className;
        this.undecidedStudentId = undecidedStudentId;
        this.sameNameStudentIds = sameNameStudentIds;
        this.createDate = createDate;
        this.owner = owner;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Boolean getRead() {
        return read;
    }

    public void setRead(Boolean read) {
        this.read = read;
    }

    public String getSchoolName() {
        return schoolName;
    }

    public void setSchoolName(String schoolName) {
        this.schoolName = schoolName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public Long getUndecidedStudentId() {
        return undecidedStudentId;
    }

    public void setUndecidedStudentId(Long undecidedStudentId) {
        this.undecidedStudentId = undecidedStudentId;
    }

    public String getSameNameStudentIds() {
        return sameNameStudentIds;
    }

    public void setSameNameStudentIds(String sameNameStudentIds) {
        this.sameNameStudentIds = sameNameStudentIds;
    }

    public java.util.Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(java.util.Date createDate) {
        this.createDate = createDate;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public Student getUndecidedStudent() {
        return undecidedStudent;
    }

    public void setUndecidedStudent(Student undecidedStudent) {
        this.undecidedStudent = undecidedStudent;
    }

    public List<Student> getSameNameStudents() {
        return sameNameStudents;
    }

    public void setSameNameStudents(List<Student> sameNameStudents) {
        this.sameNameStudents = sameNameStudents;
    }

}

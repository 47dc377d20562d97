/*
 * Plain holder for one STUDENT_CLASS_GROUP row: an id key and a recordId, both nullable Longs that
 * StudentClassGroupDao writes and reads in that order.
 */
package com.velvivo.dao;

import java.io.Serializable;

/**
 * A class group entry of a FamilyMemberRecord, found by recordId.
 */
public class StudentClassGroup implements Serializable {

    private Long id;
    private Long recordId;

    public StudentClassGroup() {
    }

    public StudentClassGroup(Long id) {
        this.id = id;
    }

    /**
     * Order matches the columns StudentClassGroupDao.readEntity passes in.
     */
    public StudentClassGroup(Long id, Long recordId) {
        this.id = id;
        this.recordId = recordId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getRecordId() {
        return recordId;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

}

/*
 * Holds one teacher-to-class link: an id key, the accountId and the clazzId, all nullable Longs
 * persisted by TeacherClassRelDao in that order.
 */
package com.velvivo.dao;

/**
 * A teacher (accountId) of a class.
 */
public class TeacherClassRel {

    private Long id;
    private Long accountId;
    private Long clazzId;

    public TeacherClassRel() {
    }

    public TeacherClassRel(Long id) {
        this.id = id;
    }

    public TeacherClassRel(Long id, Long accountId, Long clazzId) {
        this.id = id;
        this.accountId = accountId;
        this.clazzId = clazzId;
    }

    /**
     * Leaves id null, so inserting this instance lets SQLite assign the key, which
     * TeacherClassRelDao.updateKeyAfterInsert then stores into id.
     */
    public TeacherClassRel(Long accountId, Long clazzId) {
        this.accountId = accountId;
        this.clazzId = clazzId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public Long getClazzId() {
        return clazzId;
    }

    public void setClazzId(Long clazzId) {
        this.clazzId = clazzId;
    }

}

/*
 * Holds one receiver row of a reminder as a bean that RemindSubjectRelDao fills and reads in
 * constructor order.
 */
package com.velvivo.dao;

/**
 * One receiver of a reminder. status: 0 unanswered, 1 accepted, -1 rejected, 2 fired.
 */
public class RemindSubjectRel {

    private Long id;
    /**
     * remindId is a bare Long. The REMIND_SUBJECT_REL table declares no foreign key, so nothing
     * checks that the matching Remind row exists.
     */
    private Long remindId;
    private Integer remindAuthId;
    private Integer status;

    public RemindSubjectRel() {
    }

    public RemindSubjectRel(Long id) {
        this.id = id;
    }

    public RemindSubjectRel(Long id, Long remindId, Integer remindAuthId, Integer status) {
        this.id = id;
        this.remindId = remindId;
        this.remindAuthId = remindAuthId;
        this.status = status;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getRemindId() {
        return remindId;
    }

    public void setRemindId(Long remindId) {
        this.remindId = remindId;
    }

    public Integer getRemindAuthId() {
        return remindAuthId;
    }

    public void setRemindAuthId(Integer remindAuthId) {
        this.remindAuthId = remindAuthId;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

}

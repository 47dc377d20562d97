/*
 * Holds one row of the ATTENDANCE table; AttendanceDao builds it with the six-argument constructor
 * when reading rows and reads its getters when binding inserts and updates. Every field is boxed,
 * so null stands for a column left unset.
 */
package com.velvivo.dao;

/**
 * An absence record of a student in a lesson (lessonExtraId). type 0 absent, 1 sick leave,
 * 2 personal leave; status 0 recorded, 1 cleared.
 */
public class Attendance {

    /**
     * Null until the row is inserted, when AttendanceDao.updateKeyAfterInsert sets it to the row
     * id SQLite assigned.
     */
    private Long id;
    private Long studentId;
    private Long lessonExtraId;
    private Integer type;
    private Integer status;
    private String note;

    public Attendance() {
    }

    public Attendance(Long id) {
        this.id = id;
    }

    /**
     * Argument order follows column order 0 to 5, the order AttendanceDao.readEntity passes values
     * in.
     */
    public Attendance(Long id, Long studentId, Long lessonExtraId, Integer type, Integer status, String note) {
        this.id = id;
        this.studentId = studentId;
        this.lessonExtraId = lessonExtraId;
        this.type = type;
        this.status = status;
        this.note = note;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getStudentId() {
        return studentId;
    }

    public void setStudentId(Long studentId) {
        this.studentId = studentId;
    }

    public Long getLessonExtraId() {
        return lessonExtraId;
    }

    public void setLessonExtraId(Long lessonExtraId) {
        this.lessonExtraId = lessonExtraId;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

}

/*
 * Plain mutable record of one LEAVE_RELS row. LeaveRelsDao copies each of its ten fields to and
 * from the column at the same position. Its key is relId, stored in a REL_ID column rather than
 * _id.
 */
package com.velvivo.dao;

/**
 * One student and approving teacher of a leave. status: 0 pending, 1 approved, 2 rejected,
 * -1 cancelled.
 */
public class LeaveRels {

    /**
     * Primary key, stored in REL_ID. It is null until the row is inserted, when LeaveRelsDao sets
     * it to the SQLite row id.
     */
    private Long relId;
    /**
     * Holds a Leave id as a plain value. The table declares no foreign key, so the database does
     * not check that such a leave exists.
     */
    private Long leaveId;
    private Integer studentId;
    private String studentName;
    private String studentIcon;
    private Integer teacherId;
    private Integer classId;
    private Integer schoolId;
    /**
     * Nullable: a row with no stored status reads back as null, not 0.
     */
    private Integer status;
    private Integer operateAuthId;

    public LeaveRels() {
    }

    public LeaveRels(Long relId) {
        this.relId = relId;
    }

    /**
     * The argument order matches columns 0 to 9, and LeaveRelsDao.readEntity builds entities in
     * that order.
     */
    public LeaveRels(Long relId, Long leaveId, Integer studentId, String studentName, String studentIcon, Integer teacherId, Integer classId, Integer schoolId, Integer status, Integer operateAuthId) {
        this.relId = relId;
        this.leaveId = leaveId;
        this.studentId = studentId;
        this.studentName = studentName;
        this.studentIcon = studentIcon;
        this.teacherId = teacherId;
        this.classId = classId;
        this.schoolId = schoolId;
        this.status = status;
        this.operateAuthId = operateAuthId;
    }

    public Long getRelId() {
        return relId;
    }

    public void setRelId(Long relId) {
        this.relId = relId;
    }

    public Long getLeaveId() {
        return leaveId;
    }

    public void setLeaveId(Long leaveId) {
        this.leaveId = leaveId;
    }

    public Integer getStudentId() {
        return studentId;
    }

    public void setStudentId(Integer studentId) {
        this.studentId = studentId;
    }

    public String getStudentName() {
        return studentName;
    }

    public void setStudentName(String studentName) {
        this.studentName = studentName;
    }

    public String getStudentIcon() {
        return studentIcon;
    }

    public void setStudentIcon(String studentIcon) {
        this.studentIcon = studentIcon;
    }

    public Integer getTeacherId() {
        return teacherId;
    }

    public void setTeacherId(Integer teacherId) {
        this.teacherId = teacherId;
    }

    public Integer getClassId() {
        return classId;
    }

    public void setClassId(Integer classId) {
        this.classId = classId;
    }

    public Integer getSchoolId() {
        return schoolId;
    }

    public void setSchoolId(Integer schoolId) {
        this.schoolId = schoolId;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getOperateAuthId() {
        return operateAuthId;
    }

    public void setOperateAuthId(Integer operateAuthId) {
        this.operateAuthId = operateAuthId;
    }

}

/*
 * Holds one student-to-class link row: an id key plus studentId and classId, each a nullable Long
 * that StudentClassRelDao persists in this order. The link is only these two numbers, with no
 * object references.
 */
package com.velvivo.dao;

/**
 * Links a student to a class.
 */
public class StudentClassRel {

    private Long id;
    private Long studentId;
    private Long classId;

    public StudentClassRel() {
    }

    public StudentClassRel(Long id) {
        this.id = id;
    }

    public StudentClassRel(Long id, Long studentId, Long classId) {
        this.id = id;
        this.studentId = studentId;
        this.classId = classId;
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

    public Long getClassId() {
        return classId;
    }

    public void setClassId(Long classId) {
        this.classId = classId;
    }

}

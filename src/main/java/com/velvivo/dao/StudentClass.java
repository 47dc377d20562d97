/*
 * Carries one class record between the database and the app. classId, className and schoolId are
 * the persisted columns. school and students are object links that StudentClassDao neither binds
 * nor reads, so a loaded instance has them null until a caller sets them.
 */
package com.velvivo.dao;

import java.io.Serializable;
import java.util.List;

/**
 * A class, keyed by classId. school and students come from the server and are not stored here.
 */
public class StudentClass implements Serializable {

    private Long classId;
    private String className;
    private Long schoolId;

    private StudentSchool school;
    private List<Student> students;

    public StudentClass() {
    }

    /**
     * Sets only the key; every other field stays null.
     */
    public StudentClass(Long classId) {
        this.classId = classId;
    }

    /**
     * Argument order matches the column order StudentClassDao.readEntity passes in.
     */
    public StudentClass(Long classId, String className, Long schoolId) {
        this.classId = classId;
        this.className = className;
        this.schoolId = schoolId;
    }

    public Long getClassId() {
        return classId;
    }

    public void setClassId(Long classId) {
        this.classId = classId;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public Long getSchoolId() {
        return schoolId;
    }

    public void setSchoolId(Long schoolId) {
        this.schoolId = schoolId;
    }

    public StudentSchool getSchool() {
        return school;
    }

    public void setSchool(StudentSchool school) {
        this.school = school;
    }

    public List<Student> getStudents() {
        return students;
    }

    public void setStudents(List<Student> students) {
        this.students = students;
    }

}

/*
 * Holds one child's profile. The all-fields constructor and the setters fill the nine persisted
 * fields, while setStudentClass attaches a class list separately, so a freshly constructed Student
 * has a null list until that call.
 */
package com.velvivo.dao;

import java.io.Serializable;
import java.util.List;

/**
 * A child, keyed by uniqueId. appellation is the viewing user's relation to the child. The class
 * list is not stored in this table; StudentClassRel links the two.
 */
public class Student implements Serializable {

    private Long uniqueId;
    private String userName;
    private String picture;
    private Integer sex;
    /**
     * birthday is free text and age is a separate number; nothing here derives one from the other,
     * so they can disagree.
     */
    private String birthday;
    private Integer age;
    private String appellation;
    private Integer type;
    private String memberOf;

    /** Not stored. Filled from the server's "studentClass" array or from StudentClassRel rows. */
    private List<StudentClass> studentClass;

    public Student() {
    }

    public Student(Long uniqueId) {
        this.uniqueId = uniqueId;
    }

    /**
     * Leaves studentClass null, so code reading getStudentClass after this constructor must handle
     * null.
     */
    public Student(Long uniqueId, String userName, String picture, Integer sex, String birthday, Integer age, String appellation, Integer type, String memberOf) {
        this.uniqueId = uniqueId;
        this.userName = userName;
        this.picture = picture;
        this.sex = sex;
        this.birthday = birthday;
        this.age = age;
        this.appellation = appellation;
        this.type = type;
        this.memberOf = memberOf;
    }

    public Long getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(Long uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public Integer getSex() {
        return sex;
    }

    public void setSex(Integer sex) {
        this.sex = sex;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public Integer getAge() {
        return age;
    }

    public void setAge(Integer age) {
        this.age = age;
    }

    public String getAppellation() {
        return appellation;
    }

    public void setAppellation(String appellation) {
        this.appellation = appellation;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getMemberOf() {
        return memberOf;
    }

    public void setMemberOf(String memberOf) {
        this.memberOf = memberOf;
    }

    public List<StudentClass> getStudentClass() {
        return studentClass;
    }

    /**
     * Stores the caller's list itself rather than a copy, so later changes to that list show
     * through getStudentClass. The field is not transient, so serializing a Student also writes
     * this list, and a non-serializable list or element makes serialization fail with
     * NotSerializableException.
     */
    public void setStudentClass(List<StudentClass> studentClass) {
        this.studentClass = studentClass;
    }

}

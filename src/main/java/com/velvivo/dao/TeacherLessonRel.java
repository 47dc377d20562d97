/*
 * Holds one teacher-to-lesson link row: an id key, accountId and lessonId links, and userName and
 * lessonName text kept in the same row. TeacherLessonRelDao persists all five fields in this
 * declaration order. The names are stored values, not looked up from the account or lesson.
 */
package com.velvivo.dao;

import java.io.Serializable;

/**
 * A teacher (accountId) of a lesson.
 */
public class TeacherLessonRel implements Serializable {

    private Long id;
    private Long accountId;
    private String userName;
    private Long lessonId;
    private String lessonName;

    public TeacherLessonRel() {
    }

    public TeacherLessonRel(Long id) {
        this.id = id;
    }

    /**
     * Argument order matches the five columns TeacherLessonRelDao.readEntity reads.
     */
    public TeacherLessonRel(Long id, Long accountId, String userName, Long lessonId, String lessonName) {
        this.id = id;
        this.accountId = accountId;
        this.userName = userName;
        this.lessonId = lessonId;
        this.lessonName = lessonName;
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

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Long getLessonId() {
        return lessonId;
    }

    public void setLessonId(Long lessonId) {
        this.lessonId = lessonId;
    }

    public String getLessonName() {
        return lessonName;
    }

    public void setLessonName(String lessonName) {
        this.lessonName = lessonName;
    }

}

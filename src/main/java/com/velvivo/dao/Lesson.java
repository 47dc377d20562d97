/*
 * Plain mutable record of one LESSON row, which LessonDao copies to and from columns 0 to 7. The
 * teachers list is not a column, so it is never saved with the row and stays null after a load.
 * Unlike Leave, this class is Serializable.
 */
package com.velvivo.dao;

import java.io.Serializable;
import java.util.List;

/**
 * One lesson of a course (lessonId is the course id). lessonDate is local midnight of its day in
 * milliseconds; beginTime and endTime are "HH:mm". The teachers are stored as TeacherLessonRel rows.
 */
public class Lesson implements Serializable {

    /**
     * Primary key, stored in _id. LessonDao sets it to the SQLite row id after an insert.
     */
    private Long id;
    private Long lessonId;
    private String lessonName;
    private String lessonIntro;
    /**
     * Kept as a raw Long rather than a Date, so LessonDao stores and returns the number unchanged,
     * with no conversion.
     */
    private Long lessonDate;
    /**
     * Stored as TEXT exactly as given. Neither this class nor LessonDao parses it or checks its
     * format.
     */
    private String beginTime;
    private String endTime;
    private String address;

    /**
     * Not a LESSON column, so it is set only by code outside LessonDao.
     */
    private List<TeacherLessonRel> teachers;

    public Lesson() {
    }

    public Lesson(Long id) {
        this.id = id;
    }

    /**
     * The argument order matches columns 0 to 7, and LessonDao.readEntity depends on that order.
     */
    public Lesson(Long id, Long lessonId, String lessonName, String lessonIntro, Long lessonDate, String beginTime, String endTime, String address) {
        this.id = id;
        this.lessonId = lessonId;
        this.lessonName = lessonName;
        this.lessonIntro = lessonIntro;
        this.lessonDate = lessonDate;
        this.beginTime = beginTime;
        this.endTime = endTime;
        this.address = address;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public String getLessonIntro() {
        return lessonIntro;
    }

    public void setLessonIntro(String lessonIntro) {
        this.lessonIntro = lessonIntro;
    }

    public Long getLessonDate() {
        return lessonDate;
    }

    public void setLessonDate(Long lessonDate) {
        this.lessonDate = lessonDate;
    }

    public String getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(String beginTime) {
        this.beginTime = beginTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public List<TeacherLessonRel> getTeachers() {
        return teachers;
    }

    public void setTeachers(List<TeacherLessonRel> teachers) {
        this.teachers = teachers;
    }

}

/*
 * Holds one COURSE row as a mutable bean whose boxed fields let NULL columns read back as null;
 * CourseDao fills it and reads it. The extras list is not a column, so CourseDao never stores or
 * loads it.
 */
package com.velvivo.dao;

import java.util.List;

/**
 * A course of a class. Its lessons (extras) are stored as Lesson rows whose lessonId is this id.
 */
public class Course {

    private Long id;
    private String name;
    private String intro;
    /**
     * A plain class id value; nothing in the table checks that it refers to an existing row.
     */
    private Long clazzId;
    private String clazzName;
    private Long startDate;
    private Long finishDate;

    /**
     * Stays null after CourseDao loads a course, until setExtras is called.
     */
    private List<Lesson> extras;

    public Course() {
    }

    public Course(Long id) {
        this.id = id;
    }

    /**
     * Parameters follow CourseDao's column order, which readEntity passes in sequence.
     */
    public Course(Long id, String name, String intro, Long clazzId, String clazzName, Long startDate, Long finishDate) {
        this.id = id;
        this.name = name;
        this.intro = intro;
        this.clazzId = clazzId;
        this.clazzName = clazzName;
        this.startDate = startDate;
        this.finishDate = finishDate;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIntro() {
        return intro;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public Long getClazzId() {
        return clazzId;
    }

    public void setClazzId(Long clazzId) {
        this.clazzId = clazzId;
    }

    public String getClazzName() {
        return clazzName;
    }

    public void setClazzName(String clazzName) {
        this.clazzName = clazzName;
    }

    public Long getStartDate() {
        return startDate;
    }

    public void setStartDate(Long startDate) {
        this.startDate = startDate;
    }

    public Long getFinishDate() {
        return finishDate;
    }

    public void setFinishDate(Long finishDate) {
        this.finishDate = finishDate;
    }

    public List<Lesson> getExtras() {
        return extras;
    }

    public void setExtras(List<Lesson> extras) {
        this.extras = extras;
    }

}

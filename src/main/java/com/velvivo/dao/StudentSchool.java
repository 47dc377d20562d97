/*
 * Holds one school row, an id key and a simpleName. StudentSchoolDao stores them in that column
 * order, and StudentClass can point to this type through its school field.
 */
package com.velvivo.dao;

import java.io.Serializable;

/**
 * A school of a student's class.
 */
public class StudentSchool implements Serializable {

    private Long id;
    private String simpleName;

    public StudentSchool() {
    }

    public StudentSchool(Long id) {
        this.id = id;
    }

    public StudentSchool(Long id, String simpleName) {
        this.id = id;
        this.simpleName = simpleName;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSimpleName() {
        return simpleName;
    }

    public void setSimpleName(String simpleName) {
        this.simpleName = simpleName;
    }

}

/*
 * Carries one link between a contacts id and a student id, with a relation string and an update
 * flag; one constructor stamps the flag with the current time, while the others leave it to the
 * caller.
 */
package com.velvivo.dao;

public class CsRel {

    private Long id;
    private Long contactsId;
    private Long studentId;
    private String relation;
    private Long updateFlag;

    public CsRel() {
    }

    public CsRel(Long id) {
        this.id = id;
    }

    /**
     * Stamps updateFlag with System.currentTimeMillis(), so an object built when the clock reads
     * 1000 ms gets updateFlag 1000 and one built later gets a larger value.
     */
    public CsRel(Long id, Long contactsId, Long studentId, String relation) {
        this.id = id;
        this.contactsId = contactsId;
        this.studentId = studentId;
        this.relation = relation;
        this.updateFlag = System.currentTimeMillis();
    }

    /**
     * Takes the flag as given, which keeps an already known value instead of restamping it; a null
     * flag stays null.
     */
    public CsRel(Long id, Long contactsId, Long studentId, String relation, Long updateFlag) {
        this.id = id;
        this.contactsId = contactsId;
        this.studentId = studentId;
        this.relation = relation;
        this.updateFlag = updateFlag;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getContactsId() {
        return contactsId;
    }

    public void setContactsId(Long contactsId) {
        this.contactsId = contactsId;
    }

    public Long getStudentId() {
        return studentId;
    }

    public void setStudentId(Long studentId) {
        this.studentId = studentId;
    }

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public Long getUpdateFlag() {
        return updateFlag;
    }

    public void setUpdateFlag(Long updateFlag) {
        this.updateFlag = updateFlag;
    }

}

/*
 * Holds one record linking an initiator (id, username, phone number and icon) to a receiver phone
 * number, as a mutable, serializable bean with plain getters and setters. The full constructor
 * fills every field except studentClassGroup and tempStatus, which only their setters change. The
 * nested ActionType and ActionStatus interfaces hold int constants of the same kind as the Integer
 * type and status fields.
 */
package com.velvivo.dao;

import java.io.Serializable;
import java.util.List;

public class FamilyMemberRecord implements Serializable {

    private Long id;
    private Long initiatorAuthId;
    private String initiatorUsername;
    private String initiatorPhoneNumber;
    private String initiatorIcon;
    private String receiverPhoneNumber;
    private java.util.Date createTime;
    /**
     * Boxed, so it may be null; comparing it with an ActionStatus int constant unboxes it and
     * throws NullPointerException when it is null.
     */
    private Integer status;
    private String note;
    /**
     * Also boxed, so the same null unboxing rule applies when it is checked against ActionType
     * constants.
     */
    private Integer type;
    private String memberOf;
    /**
     * No constructor sets this, so it stays null until setStudentClassGroup is called; callers
     * must check for null before iterating.
     */
    private List<StudentClassGroup> studentClassGroup;
    /**
     * Primitive, so it defaults to 0 rather than null.
     */
    private int tempStatus;

    public FamilyMemberRecord() {
    }

    public FamilyMemberRecord(Long id) {
        this.id = id;
    }

    /**
     * Takes neither studentClassGroup nor tempStatus, so they keep their defaults of null and 0.
     */
    public FamilyMemberRecord(Long id, Long initiatorAuthId, String initiatorUsername, String initiatorPhoneNumber, String initiatorIcon, String receiverPhoneNumber, java.util.Date createTime, Integer status, String note, Integer type, String memberOf) {
        this.id = id;
        this.initiatorAuthId = initiatorAuthId;
        this.initiatorUsername = initiatorUsername;
        this.initiatorPhoneNumber = initiatorPhoneNumber;
        this.initiatorIcon = initiatorIcon;
        this.receiverPhoneNumber = receiverPhoneNumber;
        this.createTime = createTime;
        this.status = status;
        this.note = note;
        this.type = type;
        this.memberOf = memberOf;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getInitiatorAuthId() {
        return initiatorAuthId;
    }

    public void setInitiatorAuthId(Long initiatorAuthId) {
        this.initiatorAuthId = initiatorAuthId;
    }

    public String getInitiatorUsername() {
        return initiatorUsername;
    }

    public void setInitiatorUsername(String initiatorUsername) {
        this.initiatorUsername = initiatorUsername;
    }

    public String getInitiatorPhoneNumber() {
        return initiatorPhoneNumber;
    }

    public void setInitiatorPhoneNumber(String initiatorPhoneNumber) {
        this.initiatorPhoneNumber = initiatorPhoneNumber;
    }

    public String getInitiatorIcon() {
        return initiatorIcon;
    }

    public void setInitiatorIcon(String initiatorIcon) {
        this.initiatorIcon = initiatorIcon;
    }

    public String getReceiverPhoneNumber() {
        return receiverPhoneNumber;
    }

    public void setReceiverPhoneNumber(String receiverPhoneNumber) {
        this.receiverPhoneNumber = receiverPhoneNumber;
    }

    public java.util.Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(java.util.Date createTime) {
        this.createTime = createTime;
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

    public List<StudentClassGroup> getStudentClassGroup() {
        return studentClassGroup;
    }

    /**
     * Stores the caller's list reference itself, so later changes to that list show through
     * getStudentClassGroup.
     */
    public void setStudentClassGroup(List<StudentClassGroup> studentClassGroup) {
        this.studentClassGroup = studentClassGroup;
    }

    public int getTempStatus() {
        return tempStatus;
    }

    public void setTempStatus(int tempStatus) {
        this.tempStatus = tempStatus;
    }

    /**
     * Codes for the type field; 0 and 1 are the only values declared here.
     */
    public interface ActionType {
        int TYPE_INVITE = 0;
        int TYPE_RECOMMENT = 1;
    }

    /**
     * Codes for the status field, declared as 0 to 3.
     */
    public interface ActionStatus {
        int STATUS_UNTREATED = 0;
        int STATUS_AGREE_WITHOUT_CLASS = 1;
        int STATUS_IGNORE = 2;
        int STATUS_DONE = 3;

    }

}

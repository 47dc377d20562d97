/*
 * Carries one link between a contacts id and a groups id, with a type-in-group string and an
 * update flag, filled either through the setters or the full constructor; there is no logic or
 * validation.
 */
package com.velvivo.dao;

public class CgRel {

    private Long id;
    private Long contactsId;
    private Long groupsId;
    private String typeInGroup;
    private Long updateFlag;

    public CgRel() {
    }

    /**
     * Sets only the id, so every other field stays null until a setter runs.
     */
    public CgRel(Long id) {
        this.id = id;
    }

    /**
     * Stores each argument as given, nulls included; unlike CsRel, no update flag is generated
     * here.
     */
    public CgRel(Long id, Long contactsId, Long groupsId, String typeInGroup, Long updateFlag) {
        this.id = id;
        this.contactsId = contactsId;
        this.groupsId = groupsId;
        this.typeInGroup = typeInGroup;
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

    public Long getGroupsId() {
        return groupsId;
    }

    public void setGroupsId(Long groupsId) {
        this.groupsId = groupsId;
    }

    public String getTypeInGroup() {
        return typeInGroup;
    }

    public void setTypeInGroup(String typeInGroup) {
        this.typeInGroup = typeInGroup;
    }

    public Long getUpdateFlag() {
        return updateFlag;
    }

    public void setUpdateFlag(Long updateFlag) {
        this.updateFlag = updateFlag;
    }

}

/*
 * Holds one public account's profile, its follow state and a reference to its latest message, with
 * no database session or query logic of its own. Every value comes in through the full constructor
 * or a setter and is returned as set; nothing is checked or derived, so hasFollowed can be null as
 * well as 0 or 1.
 */
package com.velvivo.dao;

import java.io.Serializable;

/**
 * A public account, keyed by its number. hasFollowed is 1 when the user follows it. The last message
 * is kept in PublicAccountMessage.
 */
public class PublicAccount implements Serializable {

    /**
     * The number that identifies the account; the one-argument constructor sets only this and
     * leaves every other field null.
     */
    private Long wmpNumber;
    private String name;
    private String icon;
    private String description;
    private String address;
    private String telephone;
    /**
     * An Integer, not a boolean: 1 means followed, and both shorter constructors leave it null, so
     * unboxing it directly would throw NullPointerException.
     */
    private Integer hasFollowed;
    private String classMateInfo;
    private String memberOf;

    /**
     * Serializing an account also serializes this object, so when it is non-null
     * PublicAccountMessage must itself be Serializable or the write fails with
     * NotSerializableException.
     */
    private PublicAccountMessage lastMessage;

    public PublicAccount() {
    }

    public PublicAccount(Long wmpNumber) {
        this.wmpNumber = wmpNumber;
    }

    public PublicAccount(Long wmpNumber, String name, String icon, String description, String address, String telephone, Integer hasFollowed, String classMateInfo, String memberOf) {
        this.wmpNumber = wmpNumber;
        this.name = name;
        this.icon = icon;
        this.description = description;
        this.address = address;
        this.telephone = telephone;
        this.hasFollowed = hasFollowed;
        this.classMateInfo = classMateInfo;
        this.memberOf = memberOf;
    }

    public Long getWmpNumber() {
        return wmpNumber;
    }

    public void setWmpNumber(Long wmpNumber) {
        this.wmpNumber = wmpNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public Integer getHasFollowed() {
        return hasFollowed;
    }

    public void setHasFollowed(Integer hasFollowed) {
        this.hasFollowed = hasFollowed;
    }

    public String getClassMateInfo() {
        return classMateInfo;
    }

    public void setClassMateInfo(String classMateInfo) {
        this.classMateInfo = classMateInfo;
    }

    public String getMemberOf() {
        return memberOf;
    }

    public void setMemberOf(String memberOf) {
        this.memberOf = memberOf;
    }

    public PublicAccountMessage getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(PublicAccountMessage lastMessage) {
        this.lastMessage = lastMessage;
    }

}

/*
 * Holds one CONTACTS row as a Serializable bean. It has sixteen persisted fields, whose order in
 * the full constructor matches the column order ContactsDao reads, plus two sort fields that never
 * reach the database. Instances are built empty, with only the key, or with all persisted fields,
 * and clone yields an independent copy.
 */
package com.velvivo.dao;

import java.io.Serializable;

/**
 * A user account as the contact lists show it, keyed by uniqueId (the account id). relationShow
 * is the name displayed for the contact (alias, else user name), and lastModifyTime is the stamp of
 * the last group sync that wrote the row.
 */
public class Contacts implements Serializable {

    /**
     * Primary key: ContactsDao binds it as parameter 1 and sets it from the SQLite row id after an
     * insert, so a null here lets SQLite pick the id.
     */
    private Long uniqueId;
    private String userName;
    private String nickName;
    private String picture;
    private String phoneNumber;
    /**
     * sex, age and status are nullable Integers; null is stored as SQL NULL, not as 0.
     */
    private Integer sex;
    private Integer age;
    private String birthday;
    private String signature;
    private String email;
    private String address;
    private Integer status;
    private String typeInGroup;
    private String relationShow;
    private String memberOf;
    /**
     * Kept as a plain Long in an INTEGER column, not as a Date.
     */
    private Long lastModifyTime;

    /** Not stored. First pinyin letter used by the sorted lists, also reused for a class name. */
    private String sortLetters;
    /** Not stored. Full pinyin of the display name. */
    private String sortLetterCompletely;

    public Contacts() {
    }

    /**
     * Leaves every field except the key null.
     */
    public Contacts(Long uniqueId) {
        this.uniqueId = uniqueId;
    }

    /**
     * Parameter order equals column order 0 to 15, and ContactsDao.readEntity calls this
     * positionally, so reordering parameters would silently swap fields. The sort fields stay
     * null.
     */
    public Contacts(Long uniqueId, String userName, String nickName, String picture, String phoneNumber, Integer sex, Integer age, String birthday, String signature, String email, String address, Integer status, String typeInGroup, String relationShow, String memberOf, Long lastModifyTime) {
        this.uniqueId = uniqueId;
        this.userName = userName;
        this.nickName = nickName;
        this.picture = picture;
        this.phoneNumber = phoneNumber;
        this.sex = sex;
        this.age = age;
        this.birthday = birthday;
        this.signature = signature;
        this.email = email;
        this.address = address;
        this.status = status;
        this.typeInGroup = typeInGroup;
        this.relationShow = relationShow;
        this.memberOf = memberOf;
        this.lastModifyTime = lastModifyTime;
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

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public Integer getSex() {
        return sex;
    }

    public void setSex(Integer sex) {
        this.sex = sex;
    }

    public Integer getAge() {
        return age;
    }

    public void setAge(Integer age) {
        this.age = age;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getTypeInGroup() {
        return typeInGroup;
    }

    public void setTypeInGroup(String typeInGroup) {
        this.typeInGroup = typeInGroup;
    }

    public String getRelationShow() {
        return relationShow;
    }

    public void setRelationShow(String relationShow) {
        this.relationShow = relationShow;
    }

    public String getMemberOf() {
        return memberOf;
    }

    public void setMemberOf(String memberOf) {
        this.memberOf = memberOf;
    }

    public Long getLastModifyTime() {
        return lastModifyTime;
    }

    public void setLastModifyTime(Long lastModifyTime) {
        this.lastModifyTime = lastModifyTime;
    }

    /**
     * The sort fields have no column, so a Contacts read back from the database has them null
     * until they are set again. They are not transient, so Java serialization does carry them.
     */
    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }

    public String getSortLetterCompletely() {
        return sortLetterCompletely;
    }

    public void setSortLetterCompletely(String sortLetterCompletely) {
        this.sortLetterCompletely = sortLetterCompletely;
    }

    /**
     * Field-by-field copy, sort letters included, so a group-specific typeInGroup can be set on the
     * copy while the cached contact stays unchanged.
     */
    @Override
    public Contacts clone() {
        // Builds through the full constructor rather than super.clone, so no
        // CloneNotSupportedException can arise. Every field is a String, Integer or Long, all
        // immutable, so sharing the references still leaves the copy independent of the original.
        Contacts c = new Contacts(uniqueId, userName, nickName, picture, phoneNumber, sex, age, birthday, signature,
                email, address, status, typeInGroup, relationShow, memberOf, lastModifyTime);
        // The constructor does not take the two sort fields, so they are copied here; without
        // these calls the copy would have them null.
        c.setSortLetters(sortLetters);
        c.setSortLetterCompletely(sortLetterCompletely);
        return c;
    }

}

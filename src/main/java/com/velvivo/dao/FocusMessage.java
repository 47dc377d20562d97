/*
 * Holds one like or reply notification as plain fields that FocusMessageDao copies to and from the
 * FOCUS_MESSAGE table, plus a nested author object filled from the push payload. The DAO reads the
 * getters when binding values for a write, builds loaded rows through the eighteen-argument
 * constructor, and refreshes existing objects through the setters. postUserInfo is outside that
 * mapping, so an object read from the table has it null until setPostUserInfo is called, and
 * saving never writes it.
 */
package com.velvivo.dao;

/**
 * A like (isLike true) or reply on the user's own content. replyId is the like or reply id,
 * relationId and type the subject. status 0 is unread.
 */
public class FocusMessage {

    /**
     * Primary key, mapped to the _id column; null before the first insert, after which the DAO
     * writes back the row id SQLite assigned.
     */
    private Long id;
    private Long replyId;
    /**
     * Boxed so that three states survive a round trip: stored as 1 or 0, read back as true for any
     * non-zero value, and null kept as SQL NULL.
     */
    private Boolean isLike;
    private Long relationId;
    private Integer type;
    private String content;
    /**
     * User ids are Integer here, bound with bindLong and read back with getInt by the DAO.
     */
    private Integer replyUserid;
    private String replyUsername;
    private String replyUserIcon;
    /**
     * Persisted as its getTime() milliseconds, so the Date read back is equal to the one written.
     */
    private java.util.Date replyTime;
    private Integer atUserid;
    private String atUsername;
    private Integer postUserid;
    private String postUsername;
    private String brief;
    private String briefImage;
    private Integer status;
    private String memberOf;

    /** Not stored. The post's author as the push sends it ("postUserInfo": {"id": ...}). */
    private PostUserInfo postUserInfo;

    public FocusMessage() {
    }

    /**
     * Sets only the key and leaves every other field null, which the DAO binds as SQL NULL.
     */
    public FocusMessage(Long id) {
        this.id = id;
    }

    /**
     * Argument order must match the column positions FocusMessageDao.readEntity passes in, id at 0
     * through memberOf at 17, because that call is positional. Swapping two arguments of the same
     * type, such as brief and briefImage, would still compile and silently mix the fields up.
     * postUserInfo has no argument here.
     */
    public FocusMessage(Long id, Long replyId, Boolean isLike, Long relationId, Integer type, String content, Integer replyUserid, String replyUsername, String replyUserIcon, java.util.Date replyTime, Integer atUserid, String atUsername, Integer postUserid, String postUsername, String brief, String briefImage, Integer status, String memberOf) {
        this.id = id;
        this.replyId = replyId;
        this.isLike = isLike;
        this.relationId = relationId;
        this.type = type;
        this.content = content;
        this.replyUserid = replyUserid;
        this.replyUsername = replyUsername;
        this.replyUserIcon = replyUserIcon;
        this.replyTime = replyTime;
        this.atUserid = atUserid;
        this.atUsername = atUsername;
        this.postUserid = postUserid;
        this.postUsername = postUsername;
        this.brief = brief;
        this.briefImage = briefImage;
        this.status = status;
        this.memberOf = memberOf;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getReplyId() {
        return replyId;
    }

    public void setReplyId(Long replyId) {
        this.replyId = replyId;
    }

    public Boolean getIsLike() {
        return isLike;
    }

    public void setIsLike(Boolean isLike) {
        this.isLike = isLike;
    }

    public Long getRelationId() {
        return relationId;
    }

    public void setRelationId(Long relationId) {
        this.relationId = relationId;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Integer getReplyUserid() {
        return replyUserid;
    }

    public void setReplyUserid(Integer replyUserid) {
        this.replyUserid = replyUserid;
    }

    public String getReplyUsername() {
        return replyUsername;
    }

    public void setReplyUsername(String replyUsername) {
        this.replyUsername = replyUsername;
    }

    public String getReplyUserIcon() {
        return replyUserIcon;
    }

    public void setReplyUserIcon(String replyUserIcon) {
        this.replyUserIcon = replyUserIcon;
    }

    public java.util.Date getReplyTime() {
        return replyTime;
    }

    public void setReplyTime(java.util.Date replyTime) {
        this.replyTime = replyTime;
    }

    public Integer getAtUserid() {
        return atUserid;
    }

    public void setAtUserid(Integer atUserid) {
        this.atUserid = atUserid;
    }

    public String getAtUsername() {
        return atUsername;
    }

    public void setAtUsername(String atUsername) {
        this.atUsername = atUsername;
    }

    public Integer getPostUserid() {
        return postUserid;
    }

    public void setPostUserid(Integer postUserid) {
        this.postUserid = postUserid;
    }

    public String getPostUsername() {
        return postUsername;
    }

    public void setPostUsername(String postUsername) {
        this.postUsername = postUsername;
    }

    public String getBrief() {
        return brief;
    }

    public void setBrief(String brief) {
        this.brief = brief;
    }

    public String getBriefImage() {
        return briefImage;
    }

    public void setBriefImage(String briefImage) {
        this.briefImage = briefImage;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getMemberOf() {
        return memberOf;
    }

    public void setMemberOf(String memberOf) {
        this.memberOf = memberOf;
    }

    public PostUserInfo getPostUserInfo() {
        return postUserInfo;
    }

    /**
     * The only way to fill this field, since neither the full constructor nor the DAO sets it.
     */
    public void setPostUserInfo(PostUserInfo postUserInfo) {
        this.postUserInfo = postUserInfo;
    }

    /** The author object nested in a focus message. */
    public static class PostUserInfo {
        /**
         * Integer, the same type as postUserid, so the two can be compared without conversion.
         */
        private Integer id;

        public Integer getId() {
            return id;
        }

        public void setId(Integer id) {
            this.id = id;
        }
    }

}

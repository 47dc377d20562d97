/*
 * Holds one CONVERSATION row as a mutable bean of boxed fields, so a NULL column reads back as
 * null rather than zero. ConversationDao fills it through the twelve-argument constructor or the
 * setters, and reads the getters back when binding a statement. fromMessage overwrites the
 * message-derived fields from a Message. hasUnreadMessage turns the unread count into a flag.
 */
package com.velvivo.dao;

/**
 * A row of the recent conversations list: the last message of one chat of one owner, with the
 * chat's display name and avatar when known.
 */
public class Conversation {

    /**
     * Row key. It stays null on a new object until ConversationDao.updateKeyAfterInsert copies in
     * the row id of the insert.
     */
    private Long id;
    private String chatId;
    private Integer chatType;
    private String name;
    private String avatar;
    private String content;
    private String sender;
    private Integer messageType;
    private Integer status;
    /**
     * ConversationDao.getRecentMessage sorts on this value, newest first, to pick one row for a
     * chat.
     */
    private Long time;
    /**
     * Count of unread messages; hasUnreadMessage treats null like zero.
     */
    private Integer unread;
    /**
     * ConversationDao.getRecentMessage matches this against String.valueOf of the current user id,
     * so user id 42 must be stored as the text "42".
     */
    private String owner;

    public Conversation() {
    }

    public Conversation(Long id) {
        this.id = id;
    }

    /**
     * Parameters follow the table's column order, which ConversationDao.readEntity relies on when
     * it passes cursor columns 0 to 11 in sequence.
     */
    public Conversation(Long id, String chatId, Integer chatType, String name, String avatar, String content, String sender, Integer messageType, Integer status, Long time, Integer unread, String owner) {
        this.id = id;
        this.chatId = chatId;
        this.chatType = chatType;
        this.name = name;
        this.avatar = avatar;
        this.content = content;
        this.sender = sender;
        this.messageType = messageType;
        this.status = status;
        this.time = time;
        this.unread = unread;
        this.owner = owner;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public Integer getChatType() {
        return chatType;
    }

    public void setChatType(Integer chatType) {
        this.chatType = chatType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public Integer getMessageType() {
        return messageType;
    }

    public void setMessageType(Integer messageType) {
        this.messageType = messageType;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public Integer getUnread() {
        return unread;
    }

    public void setUnread(Integer unread) {
        this.unread = unread;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    /**
     * Copies the message's chat, sender, content, type, status, time and owner. A new message
     * (status 1) counts as one unread message, any other status as none.
     */
    public void fromMessage(Message message) {
        // Id, name and avatar are left alone. Calling this on a loaded row keeps its key and
        // display data while the message fields are replaced.
        this.chatId = message.getChatId();
        this.chatType = message.getChatType();
        this.sender = message.getSender();
        this.content = message.getContent();
        this.messageType = message.getType();
        this.status = message.getStatus();
        this.time = message.getChatTime();
        this.owner = message.getOwner();
        // The count is set, not added to. A row holding 3 that receives a status-1 message ends at
        // 1, and a null status gives 0.
        this.unread = (message.getStatus() != null && message.getStatus().intValue() == 1) ? 1 : 0;
    }

    public boolean hasUnreadMessage() {
        // Null, zero or a negative count all give false.
        return unread != null && unread.intValue() > 0;
    }

}

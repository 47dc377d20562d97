package com.velvivo.dao;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.avos.avoscloud.AVMessage;
import com.velvivo.VelvivoApp;
import com.velvivo.util.StringUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One chat line. chatType 1 is a single chat, whose chatId is the other user's id; chatType 2 is
 * a group chat, whose chatId is the realtime group id. type 1 is text and 2 a picture (content then
 * holds the file name). sender "-1" marks a tip line. status: 1 new, 0 read or sent, -1 sending,
 * -2 failed, -3 picture uploading. objectId is the client-made id that travels with the message.
 */
public class Message {

    private Long msgid;
    private String objectId;
    private String chatId;
    private Integer chatType;
    private String sender;
    private String content;
    private Integer type;
    private Integer status;
    private Long chatTime;
    private Long recordTime;
    private String owner;
    private String groupId;
    private String ext;

    /** Not stored. The addressee of a single-chat message, read by fromAVMessage. */
    private String receiver;

    public Message() {
    }

    public Message(Long msgid) {
        this.msgid = msgid;
    }

    public Message(Long msgid, String objectId, String chatId, Integer chatType, String sender, String content, Integer type, Integer status, Long chatTime, Long recordTime, String owner, String groupId, String ext) {
        this.msgid = msgid;
        this.objectId = objectId;
        this.chatId = chatId;
        this.chatType = chatType;
        this.sender = sender;
        this.content = content;
        this.type = type;
        this.status = status;
        this.chatTime = chatTime;
        this.recordTime = recordTime;
        this.owner = owner;
        this.groupId = groupId;
        this.ext = ext;
    }

    public Long getMsgid() {
        return msgid;
    }

    public void setMsgid(Long msgid) {
        this.msgid = msgid;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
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

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Long getChatTime() {
        return chatTime;
    }

    public void setChatTime(Long chatTime) {
        this.chatTime = chatTime;
    }

    public Long getRecordTime() {
        return recordTime;
    }

    public void setRecordTime(Long recordTime) {
        this.recordTime = recordTime;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public String getReceiver() {
        return receiver;
    }

    /**
     * Fills this message from a realtime message made by makeAVMessage on the sending device. The
     * body carries objectId, type, content, from, to and chatTime; the peer fields and timestamp of
     * the realtime message take precedence where they are set. For a group message chatId is the
     * group id; otherwise it is the other party of the chat. recordTime is the local receipt time.
     * owner, status and chatType are left to the caller.
     */
    public void fromAVMessage(AVMessage avMessage) {
        String body = avMessage.getMessage();
        if (!StringUtil.isEmptyOrCharNull(body)) {
            JSONObject json = JSON.parseObject(body);
            this.objectId = json.getString("objectId");
            this.type = json.getInteger("type");
            this.content = json.getString("content");
            this.sender = json.getString("from");
            this.receiver = json.getString("to");
            this.chatTime = json.getLong("chatTime");
        }
        if (!StringUtil.isEmptyOrCharNull(avMessage.getFromPeerId())) {
            this.sender = avMessage.getFromPeerId();
        }
        List<String> to = avMessage.getToPeerIds();
        if (to != null && to.size() > 0) {
            this.receiver = to.get(0);
        }
        if (avMessage.getTimestamp() > 0) {
            this.chatTime = avMessage.getTimestamp();
        }
        this.recordTime = System.currentTimeMillis();
        this.groupId = avMessage.getGroupId();
        if (!StringUtil.isEmptyOrCharNull(this.groupId)) {
            this.chatId = this.groupId;
        } else if (String.valueOf(VelvivoApp.getCurrentUserId()).equals(this.sender)) {
            this.chatId = this.receiver;
        } else {
            this.chatId = this.sender;
        }
    }

    /**
     * Builds the realtime message for sending. A single chat (chatType 1) is addressed to chatId as
     * the peer; any other chat type is sent to the group chatId. The body is the JSON that
     * fromAVMessage reads back.
     */
    public AVMessage makeAVMessage() {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("objectId", objectId);
        body.put("type", type);
        body.put("content", content);
        body.put("from", sender);
        body.put("chatTime", chatTime);
        AVMessage avMessage = new AVMessage();
        avMessage.setFromPeerId(sender);
        if (chatType != null && chatType.intValue() == 1) {
            body.put("to", chatId);
            avMessage.setToPeerIds(Arrays.asList(chatId));
        } else {
            avMessage.setGroupId(chatId);
        }
        if (chatTime != null) {
            avMessage.setTimestamp(chatTime);
        }
        avMessage.setMessage(JSON.toJSONString(body));
        return avMessage;
    }

    /**
     * Turns this message into a tip line of the given chat: sender "-1", text type, already read,
     * owned by the current user, with a new objectId and the current time.
     */
    public void makeTipsMessage(String content, String chatId, int chatType) {
        long now = System.currentTimeMillis();
        this.content = content;
        this.chatId = chatId;
        this.chatType = chatType;
        this.sender = "-1";
        this.type = 1;
        this.status = 0;
        this.owner = String.valueOf(VelvivoApp.getCurrentUserId());
        this.objectId = StringUtil.createRandomString(16);
        this.chatTime = now;
        this.recordTime = now;
    }

}

/*
 * Extends the stored message type with an originality flag and a source string, and can be filled
 * from an existing message.
 */
package com.velvivo.bean;

import com.velvivo.dao.Message;

public class MediaMessage extends Message {

	private boolean isOriginal;
	private String src;

	public boolean isOriginal() {
		return isOriginal;
	}

	public void setOriginal(boolean isOriginal) {
		this.isOriginal = isOriginal;
	}

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	/**
	 * Copies thirteen base fields one setter at a time and leaves the originality flag and source
	 * unchanged. A field added to the base type is not copied until it is added here.
	 */
	public void fromMessage(Message message) {
		this.setChatId(message.getChatId());
		this.setChatTime(message.getChatTime());
		this.setChatType(message.getChatType());
		this.setContent(message.getContent());
		this.setExt(message.getExt());
		this.setGroupId(message.getGroupId());
		this.setMsgid(message.getMsgid());
		this.setObjectId(message.getObjectId());
		this.setOwner(message.getOwner());
		this.setRecordTime(message.getRecordTime());
		this.setSender(message.getSender());
		this.setStatus(message.getStatus());
		this.setType(message.getType());
	}

}

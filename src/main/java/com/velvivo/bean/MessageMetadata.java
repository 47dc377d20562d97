/*
 * Wraps an instant-messaging message together with its text, type, sender and receiver, and
 * converts them to and from a JSON body. makeMessage writes the type, content, to and from keys
 * into the message text, and fromAVMessage reads the same keys back, so the two must keep matching
 * key names. The data map mirrors content and is updated by the constructor, setContent and
 * fromAVMessage.
 */
package com.velvivo.bean;

import com.alibaba.fastjson.JSON;
import com.avos.avoscloud.AVMessage;
import com.avos.avoscloud.AVUtils;

import java.util.HashMap;
import java.util.Map;

public class MessageMetadata {

	private String content;

	private MessageType messageType;

	private String to;

	private String from;

	private Map<String, Object> data = new HashMap<String, Object>();
	
	private AVMessage message;
	
	public MessageMetadata() {
		super();
	}

	/**
	 * Picks the enum constant whose number equals type, and leaves the message type null if none
	 * matches. The group, user id and sender name arguments are not stored.
	 */
	public MessageMetadata(String message,String group, int type, String userid, String senderName) {
		content = message;
		for (MessageType t : MessageType.values()) {
			if (t.getType() == type) {
				messageType = t;
			}
		}
		data.put("content", content);
		data.put("messageType", messageType);
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
		this.data.put("content", content);
	}

	public Map<String, Object> getData() {
		return data;
	}

	public void setData(Map<String, Object> data) {
		this.data = data;
	}

	public AVMessage getMessage() {
		return message;
	}

	public void setMessage(AVMessage message) {
		this.message = message;
	}
	public void setMessageType(MessageType messageType) {
		this.messageType = messageType;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public MessageType getMessageType() {
		return messageType;
	}

	/**
	 * Writes the JSON body into the held message, so setMessage or fromAVMessage must have run
	 * first.
	 */
	public AVMessage makeMessage() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("type", messageType);
		map.put("content", content);
		map.put("to", to);
		map.put("from", from);
		message.setMessage(JSON.toJSONString(map));
		return message;
	}
	
	public void fromAVMessage(AVMessage msg) {
		this.message = msg;
		// A blank body only replaces the held message and leaves content, type, to and from as
		// they were.
		if (!AVUtils.isBlankString(message.getMessage())) {
			HashMap<String, Object> map = JSON.parseObject(msg.getMessage(), HashMap.class);
			this.content = (String) map.get("content");
			this.data.put("content", this.content);
			this.from = (String) map.get("from");
			// The type is read back by enum name, so a missing or unknown name makes valueOf
			// throw.
			this.messageType = MessageType.valueOf((String) map.get("type"));
			this.to = (String) map.get("to");
		}
	}

	// 消息的类型
	public enum MessageType {
		/**
		 * These numbers are what the five-argument constructor matches its type argument against.
		 */
		Text(0), Image(1), Audio(2), Location(3), Voice(4);
		private final int type;

		private MessageType(int type) {
			this.type = type;
		}

		public int getType() {
			return this.type;
		}
	}
}

package com.velvivo.bean;

import java.util.List;
import java.util.Map;

/**
 * A "my baby" system message kept as JSON in the app_values preferences: the server record id,
 * its status and type (2 joined a class group, 3 student merge result), the message text and,
 * for type 2, the groups as raw maps.
 */
public class MergenceMessage {

	private long recordId;
	private int status;
	private int type;
	private String messageContent;
	private List<Map<String, Object>> groupMaps;

	public long getRecordId() {
		return recordId;
	}

	public void setRecordId(long recordId) {
		this.recordId = recordId;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getMessageContent() {
		return messageContent;
	}

	public void setMessageContent(String messageContent) {
		this.messageContent = messageContent;
	}

	public List<Map<String, Object>> getGroupMaps() {
		return groupMaps;
	}

	public void setGroupMaps(List<Map<String, Object>> groupMaps) {
		this.groupMaps = groupMaps;
	}
}

/*
 * Pairs a message text with a list of string-keyed maps of group data. Both fields are
 * package-visible and start null.
 */
package com.velvivo.bean;

import java.util.List;
import java.util.Map;

public class JoinClazzGroupMessage {

	String messageContent;
	List<Map<String,Object>> groupMaps;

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

package com.velvivo.bean;

import com.velvivo.dao.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * The loaded page of a conversation's messages, oldest first. Starts empty, never null.
 */
public class Messages {

	private List<Message> messages = new ArrayList<Message>();

	public List<Message> getMessages() {
		return messages;
	}

	public void setMessages(List<Message> messages) {
		this.messages = messages;
	}
}

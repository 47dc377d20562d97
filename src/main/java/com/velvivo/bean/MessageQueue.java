/*
 * Keeps messages in a map keyed by object id, ordered by the id's string order, so first and last
 * mean the lowest and highest key. Putting a message whose id is already present replaces the old
 * one, and the poll methods remove the entry they return.
 */
package com.velvivo.bean;

import com.velvivo.dao.Message;

import java.util.TreeMap;

public class MessageQueue {

	private TreeMap<String, Message> queue = new TreeMap<String, Message>();

	public Message pollFirst() {
		return queue.pollFirstEntry().getValue();
	}

	public Message pollLast() {
		return queue.pollLastEntry().getValue();
	}

	public void put(Message msg) {
		queue.put(msg.getObjectId(), msg);
	}

	public Message firt() {
		return queue.firstEntry().getValue();
	}

	public Message last() {
		return queue.lastEntry().getValue();
	}

	public boolean isEmpty() {
		return queue.isEmpty();
	}

	public Message get(String key) {
		return queue.get(key);
	}

	public Message remove(String key) {
		return queue.remove(key);
	}
}

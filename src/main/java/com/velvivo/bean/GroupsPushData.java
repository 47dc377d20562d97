package com.velvivo.bean;

import com.velvivo.dao.Contacts;

import java.util.List;

/**
 * Content of a group chat push: the realtime group id and name, the operation ("Add",
 * "AddUnique" or "Remove") and the contacts it applies to. No contacts means a rename.
 */
public class GroupsPushData {

	private String groupId;
	private String groupName;
	private String operation;
	private List<Contacts> contacts;

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public List<Contacts> getContacts() {
		return contacts;
	}

	public void setContacts(List<Contacts> contacts) {
		this.contacts = contacts;
	}
}

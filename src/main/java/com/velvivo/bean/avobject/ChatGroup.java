package com.velvivo.bean.avobject;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;

import java.util.List;

/**
 * The cloud record of a group chat. Its objectId is the realtime group id. Fields: "name",
 * "owner" (the creator's user id), "members" (user ids as decimal strings), "m" (user id to
 * display name, read through AVChatGroup) and "localGroupId" (the id of the app's Groups row, as
 * a string, or the group's own id for a group started from the chat tab; it is also the group's
 * push channel).
 */
@AVClassName("ChatGroup")
public class ChatGroup extends AVObject {

	private static final String NAME = "name";
	private static final String OWNER = "owner";
	private static final String MEMBERS = "members";
	private static final String LOCAL_GROUP_ID = "localGroupId";

	/**
	 * Finds the group whose objectId is groupId, in the background. The callback gets at most one
	 * group, or null and the error.
	 */
	public void queryGroup(String groupId, FindCallback<ChatGroup> callback) {
		AVQuery<ChatGroup> query = AVQuery.getQuery(ChatGroup.class);
		query.whereEqualTo("objectId", groupId);
		query.setLimit(1);
		query.findInBackground(callback);
	}

	public String getName() {
		return getString(NAME);
	}

	public String getOwner() {
		return getString(OWNER);
	}

	public List<String> getMembers() {
		return getList(MEMBERS);
	}

	public String getLocalGroupId() {
		return getString(LOCAL_GROUP_ID);
	}
}

package com.velvivo.bean.avobject;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;

import java.util.Map;

/**
 * The same cloud group record as ChatGroup (objectId = realtime group id), read for its member
 * names: "m" maps each member's user id to the name shown in tips, "owner" is the creator's user
 * id.
 */
@AVClassName("ChatGroup")
public class AVChatGroup extends AVObject {

	private static final String OWNER = "owner";
	private static final String MEMBER_NAMES = "m";

	/**
	 * Finds the group whose objectId is groupId, in the background. The callback gets at most one
	 * group, or null and the error.
	 */
	public void queryGroup(String groupId, FindCallback<AVChatGroup> callback) {
		AVQuery<AVChatGroup> query = AVQuery.getQuery(AVChatGroup.class);
		query.whereEqualTo("objectId", groupId);
		query.setLimit(1);
		query.findInBackground(callback);
	}

	/**
	 * Member user id to display name.
	 */
	public Map<String, String> getMembers() {
		return getMap(MEMBER_NAMES);
	}

	public String getOwner() {
		return getString(OWNER);
	}

	/**
	 * The realtime group id, which is this record's objectId.
	 */
	public String getGroupId() {
		return getObjectId();
	}
}

/*
 * Applies group push broadcasts for a logged-in user to the local group table, message store and
 * open screens. It handles three actions: membership changes or renames, group dissolution, and
 * member activation. Each payload is the "content" field of the "com.avos.avoscloud.Data" extra,
 * parsed into GroupsPushData. Members are kept in LocalChatGroup as one comma-separated id string,
 * and the push channel subscription follows whether the current user belongs. A group that is
 * missing locally, or a member missing from it, is refetched from the server through
 * ChatGroup.queryGroup and written in its callback.
 */
package com.velvivo.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.PushService;
import com.velvivo.VelvivoApp;
import com.velvivo.activity.ChattingActivity;
import com.velvivo.activity.MainActivity;
import com.velvivo.bean.GroupsPushData;
import com.velvivo.bean.avobject.ChatGroup;
import com.velvivo.dao.Contacts;
import com.velvivo.dao.Conversation;
import com.velvivo.dao.LocalChatGroup;
import com.velvivo.dao.Message;
import com.velvivo.dao.MessageDao;
import com.velvivo.fragment.ConversationFragment;
import com.velvivo.task.DeleteMessageTask;
import com.velvivo.task.InitUserInfo;
import com.velvivo.util.StringUtil;
import com.velvivo.util.db.ConversationDBHelper;
import com.velvivo.util.db.MessageDBHelper;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class AVGroupPushReceiver extends BroadcastReceiver{
  
	/**
	 * The three actions are matched against the intent action; any other action does nothing.
	 */
	public static final String ACTION = "com.velvivo.avos.GROUPS";
	private static final String DELETE_GROUP_ACTION = "com.velvivo.avos.DELETEGROUPS";
	private static final String MEMBER_AVTIVITE="com.velvivo.avos.MEMBER_AVTIVITE";

  @Override
  public void onReceive(Context context, final Intent intent) {    
	  try {
		  // Every branch compares ids with the current user's, so pushes are dropped until someone
		  // is logged in.
		  if(!VelvivoApp.getInstance().isLogin()){
			  return;
		  }
			String action = intent.getAction();		
			if (ACTION.equals(action)) {
				JSONObject json = new JSONObject(intent.getExtras()
						.getString( "com.avos.avoscloud.Data"));
				GroupsPushData d = JSON.parseObject(
								json.getString("content"),
								GroupsPushData.class);
				LocalChatGroup lcg;
				// A non-empty contact list means a membership operation applied to each contact in
				// turn; an empty or absent list is handled as a rename.
				if (d.getContacts() != null && d.getContacts().size() != 0) {
					for (int i = 0; i < d.getContacts().size(); i++) {
						processOperation(d.getContacts().get(i),
								d.getOperation(), d.getGroupId());
					}
					
				}else {
					// A rename only applies to a group already stored locally; unknown groups are
					// ignored.
					lcg= queryLocalChatGrop(d.getGroupId());
					if (lcg !=null) {
						String content="群聊已更名为："+d.getGroupName();
						makeTipsMessage(null,
								d.getGroupId(),
								null, content);
						lcg.setGroupName(d.getGroupName());
						VelvivoApp.getInstance().getDaoSession().getLocalChatGroupDao().update(lcg);
						// This Conversation is not saved; it only carries the id, new name and
						// chat type 2 to the visible conversation list.
						Conversation r = new Conversation();
						r.setChatId(d.getGroupId());
						r.setName(d.getGroupName());
						r.setChatType(2);
						if (ConversationFragment.getInstance()!=null) {
							ConversationFragment.getInstance().updateNameAndAvatar(r);
						}
					}
				}
			}else if (DELETE_GROUP_ACTION.equals(action)) {
				JSONObject json = new JSONObject(intent.getExtras()
						.getString( "com.avos.avoscloud.Data"));
				GroupsPushData d = JSON.parseObject(
								json.getString("content"),
								GroupsPushData.class);
				String groupId= d.getGroupId();
				LocalChatGroup lcg = queryLocalChatGrop(d.getGroupId());
			
				if (lcg != null) {
					// Status 1 marks the group inactive; processAddOperation sets it back to 0 if
					// the user is added again.
					lcg.setStatus(1);
					VelvivoApp.getInstance()
							.getDaoSession()
							.getLocalChatGroupDao()
							.update(lcg);			
					makeAddTipsMessage(lcg.getGroupId(), "群组已被解散，无法收发消息",
							lcg.getGroupName());					
					if (ChattingActivity.getInstance() != null
							&& ChattingActivity.getInstance().getFriendId()
									.equals(lcg.getGroupId())) {
						ChattingActivity.setCanSendMessage(false);
					}
					// Local messages are removed only when none of them has a real sender, as
					// checked in deleteGroup.
					deleteGroup(lcg.getGroupId());
				}
			}else if(MEMBER_AVTIVITE.equals(action)){
				InitUserInfo init= new InitUserInfo();
				init.initGroupContacts();
				JSONObject json = new JSONObject(intent.getExtras()
						.getString("com.avos.avoscloud.Data"));
				GroupsPushData d = JSON.parseObject(
								json.getString("content"),
								GroupsPushData.class);
				final LocalChatGroup localGroup=VelvivoApp.getInstance().getDaoSession().getLocalChatGroupDao().getLocalChatGroupById(d.getGroupId());
				if(localGroup!=null){
					for(final Contacts t:d.getContacts()){
						// Membership is tested on the split local string, e.g. "5,9," gives [5,9],
						// so contact 9 matches and gets an "Add" tip.
						if(getMembers(localGroup.getMembers()).contains(String.valueOf(t.getUniqueId()))){
							// The current user is skipped and gets no tips message.
							if(t.getUniqueId()==VelvivoApp.getCurrentUserId()){
								continue;
							}else{
								makeTipsMessage(t,localGroup.getGroupId(),"Add",null);
							}
						}else{
							// 本地群成员中没有该联系人，从服务器更新群信息
							ChatGroup cg=new ChatGroup();
							// The member is unknown locally, so the group is refetched and the tip
							// is only made if the server's member list contains the contact.
							cg.queryGroup(d.getGroupId(), new FindCallback<ChatGroup>() {
								public void done(List<ChatGroup> list, AVException arg1) {
									if(list!=null&&list.size()>0){
										for(ChatGroup c:list){
											if(c.getMembers().contains(String.valueOf(t.getUniqueId()))){
												LocalChatGroup lcg=new LocalChatGroup();
												lcg.setGroupId(c.getObjectId());
												lcg.setGroupName(c.getName());
												lcg.setMembers(getMembers(c.getMembers()));
												lcg.setOwner(String.valueOf(VelvivoApp.getCurrentUserId()));
												lcg.setCreateTime(String.valueOf(c.getUpdatedAt().getTime()));
												lcg.setLocalGroupId(c.getLocalGroupId());
												lcg.setStatus(0);
												// Reusing the local row's key makes update overwrite
												// the existing row instead of adding another.
												lcg.setId(localGroup.getId());
												VelvivoApp.getInstance().getDaoSession().getLocalChatGroupDao().update(lcg);
												makeTipsMessage(t,localGroup.getGroupId(),"Add",null);
											}
										}
									}
								}
							});
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure in the synchronous handling is reported to analytics and swallowed, so
			// the receiver never throws.
			AVAnalytics.onError(context,e.getMessage());
		}
  }
  
  private void processOperation(final Contacts contact, String operation, String groupId) {
	  // Only "Add", "AddUnique" and "Remove" change anything; other operations are ignored, and a
	  // null operation throws into onReceive's catch.
	  contact.setMemberOf(VelvivoApp.getCurrentUser());
	  if (operation.equals("Add")|| operation.equals("AddUnique")) {
		  processAddOperation(contact, operation, groupId);
	  } else if (operation.equals("Remove")) {
		  processRemoveOperation(contact, operation, groupId);
	  }
  }
  
  /**
   * add operation
   * @param contact 联系人
   * @param operation 操作类型
   * @param groupId 群id
   */
  private void processAddOperation(final Contacts contact, final String operation, final String groupId) {
		LocalChatGroup g = queryLocalChatGrop(groupId);
		if (g != null) {
			List<String> s = Arrays.asList(g.getMembers().split(","));
			// 联系人是我自己
			if (contact.getUniqueId() == VelvivoApp.getCurrentUserId()) {
				// When the current user is added, sending is re-enabled in an open chat for this
				// group and the device subscribes to the group's push channel.
				if (ChattingActivity.getInstance() != null
						&& ChattingActivity.getInstance().getFriendId()
								.equals(groupId)) {
					ChattingActivity.setCanSendMessage(true);
				}		
				PushService.subscribe(VelvivoApp.getInstance(), g.getLocalGroupId(), MainActivity.class);
			}
			// The id is appended only if absent, keeping one separator: "5,9," plus 12 gives
			// "5,9,12", and "5,9" plus 12 gives the same.
			if (!s.contains(String.valueOf(contact
					.getUniqueId()))) {
				if (g.getMembers().endsWith(",")) {
					g.setMembers(g.getMembers().concat(
							contact.getUniqueId()
									.toString()));
				}else {
					g.setMembers(g.getMembers()
							.concat(",")
							.concat(contact.getUniqueId()
									.toString()));
				}
			}					
			// Status is reset to 0 on every add, which reactivates a group that had been marked
			// inactive.
			g.setStatus(0);
			VelvivoApp.getInstance().getDaoSession().getLocalChatGroupDao()
					.update(g);
			makeTipsMessage(contact, g.getGroupId(), operation, null);
		} else {
			// An add for a group not stored locally matters only when the current user is the one
			// added; other contacts are ignored.
			if (contact.getUniqueId() == VelvivoApp.getCurrentUserId()) {								
				ChatGroup group = new ChatGroup();
				group.queryGroup(groupId, new FindCallback<ChatGroup>() {
					
					public void done(List<ChatGroup> groups, AVException arg1) {
						if(groups ==null||groups.size()==0){
							return;
						}
						for (ChatGroup c : groups) {
							//先判断本地是否有信息，如果有，并且创建时间相同，则不进行处理
							LocalChatGroup _lcg=VelvivoApp.getInstance().getDaoSession().getLocalChatGroupDao().getLocalChatGroup(c.getObjectId());
							// createTime holds the server's updatedAt in milliseconds, so an
							// unchanged server row is skipped.
							if(_lcg!=null&&_lcg.getCreateTime().equals(String.valueOf(c.getUpdatedAt().getTime()))){								
								continue;
							}
							LocalChatGroup lcg = new LocalChatGroup();
							lcg.setGroupId(c.getObjectId());// 添加群聊id
							lcg.setGroupName(c.getName());// 设置群名称
							lcg.setMembers(getMembers(c.getMembers()));// 获取群组成员的id
							lcg.setOwner(String.valueOf(VelvivoApp
									.getCurrentUserId()));
							lcg.setCreateTime(String.valueOf(c
									.getUpdatedAt().getTime()));
							lcg.setLocalGroupId(c.getLocalGroupId());
							lcg.setStatus(0);
							VelvivoApp
									.getInstance()
									.getDaoSession()
									.getLocalChatGroupDao()
									.insertOrUpdateChatGroup(lcg);			
							// Subscription and the welcome tip happen only for a group seen for
							// the first time; a changed existing row is refreshed silently.
							if (_lcg==null) {
								PushService.subscribe(VelvivoApp.getInstance(), c.getLocalGroupId(), MainActivity.class);
								makeAddTipsMessage(c.getObjectId(),
										"欢迎加入"+ c.getName()
												+ "讨论组",c.getName());
							}
						}
					}
				});
			}
		}	
  }
  /**
   * remove operation
   * @param contact 联系人
   * @param operation 操作类型
   * @param groupId 群id
   */
  private void processRemoveOperation(final Contacts contact, String operation, String groupId) {
	  LocalChatGroup g=queryLocalChatGrop(groupId);
	  if(g!=null){
		  // When the current user is removed, the group is marked inactive and unsubscribed but
		  // its member string is kept; for anyone else only their id is dropped.
		  if(contact.getUniqueId()== VelvivoApp.getCurrentUserId()){
			  g.setStatus(1);
			  PushService.unsubscribe(VelvivoApp.getInstance(), g.getLocalGroupId());
		  }else{
			  List<String> ms=Arrays.asList(g.getMembers().split(","));
			  // The rebuilt string ends in a comma, e.g. [5,9,12] without "9" gives "5,12,".
			  g.setMembers(stupid(ms, contact.getUniqueId().toString()));
		  }
		  VelvivoApp.getInstance().getDaoSession().getLocalChatGroupDao()
				.update(g);
		  makeTipsMessage(contact, g.getGroupId(), operation, null);
	  }
  }
  
  /**
   * Returns null when no local row has this group id; every caller checks for that.
   */
  private LocalChatGroup queryLocalChatGrop(String groupId){
	  return VelvivoApp.getInstance().getDaoSession().getLocalChatGroupDao().getLocalChatGroup(groupId);
  }
  
  /**
   * Joins ids with a trailing comma: [5,9] gives "5,9,", and an empty list gives "".
   */
  private String getMembers(List<String> members) {
		StringBuffer sb = new StringBuffer();
		for (String s : members) {
			sb.append(s).append(",");
		}
		return sb.toString();
	}
	private List<String> getMembers(String s) {
		// split drops trailing empty strings, so "5,9," yields [5,9]; the returned list is
		// fixed-size.
		String[] ss = s.split(",");
		return Arrays.asList(ss);
	}
	/**
	 * 删除对应id
	 * @param strs
	 * @param remove
	 * @return
	 */
	private String stupid(List<String> strs, String remove) {
		StringBuffer sb = new StringBuffer();
		for (String s : strs) {
			if (s.equals(remove)) {
				continue;
			}
			sb.append(s).append(",");
		}
		return sb.toString();
	}
  
  /**
   * Unlike makeTipsMessage, this also saves a Conversation named after the group and adds it to
   * the visible list.
   */
  private Message makeAddTipsMessage(String groupId, String content,
			String groupName) {
		Message m = new Message();
		m.makeTipsMessage(content.toString(), groupId, 2);
		MessageDBHelper.saveOrUpdateMessage(m);
		Conversation rm = new Conversation();
		rm.fromMessage(m);
		rm.setName(groupName);
		ConversationDBHelper.saveConversation(rm);
		
		if (ConversationFragment.getInstance() != null) {
			ConversationFragment.getInstance().addItem(rm);
		}
		return m;
	}
  
  private Message makeTipsMessage(Contacts c, String chatId,String operation, String content) {
		// Contacts with status 1 get no tip and null is returned; a null contact is only passed
		// together with ready-made content.
		if (c != null && c.getStatus() == 1) {
			return null;
		}
		// Without given content the text is built from the operation; an unrecognised operation
		// leaves it empty, but the message is still saved.
		if (StringUtil.isEmpty(content)) {
			StringBuffer sb = new StringBuffer();
			if (operation.equals("Add")
					|| operation.equals("AddUnique")) {
				sb.append(c.getUserName()).append("加入了群聊");
			} else if (operation.equals("Remove")) {
				// Removal of the current user also blocks sending in an open chat for this group.
				if(c.getUniqueId() == VelvivoApp.getCurrentUserId()){
					sb.append("你被移出了群聊");
					if (ChattingActivity.getInstance() != null
							&& ChattingActivity.getInstance().getFriendId()
									.equals(chatId)) {
						ChattingActivity.setCanSendMessage(false);
					}
				}else {
					sb.append(c.getUserName()).append("退出了群聊");
				}
				
			}
			content = sb.toString();

			// Only the chat id and group type are set, so the visible list can refresh that row's
			// name and avatar.
			Conversation r = new Conversation();
			r.setChatId(chatId);
			r.setChatType(2);
			if (ConversationFragment.getInstance() != null) {
				ConversationFragment.getInstance().updateNameAndAvatar(r);
			}
		}

		Message m = new Message();		
		m.makeTipsMessage(content, chatId, 1);

		MessageDBHelper.saveOrUpdateMessage(m);

		// The tip is shown live only when the open chat is this group; otherwise it appears from
		// storage later.
		if (ChattingActivity.getInstance() != null
				&& ChattingActivity.getInstance().getFriendId()
						.equals(chatId)) {
			ChattingActivity.notifyMessageListAdd(m);
		}
		return m;
	}
  
  private void deleteGroup(String groupId) {
		QueryBuilder<Message> mqb = VelvivoApp.getInstance().getDaoSession()
				.getMessageDao().queryBuilder();
		// Only messages whose sender is not "-1" count; when none exist, DeleteMessageTask is run
		// for the group with true.
		mqb.where(MessageDao.Properties.ChatId.eq(groupId),
				MessageDao.Properties.Sender.notEq("-1"));
		List<Message> ms = mqb.list();
		// 如果群聊里没有发送者不为-1的消息，就直接删除
		if (ms == null || ms.size() == 0) {
			new DeleteMessageTask(groupId, true).execute();
		}
	}

}

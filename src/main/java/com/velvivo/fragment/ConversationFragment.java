package com.velvivo.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.velvivo.R;
import com.velvivo.VelvivoApp;
import com.velvivo.activity.ChattingActivity;
import com.velvivo.activity.GroupChattingInviteActivity;
import com.velvivo.adapter.ConversationViewAdapter;
import com.velvivo.cache.MessageCountCache;
import com.velvivo.dao.Conversation;
import com.velvivo.dao.ConversationDao;
import com.velvivo.util.StringUtil;
import com.velvivo.util.db.ConversationDBHelper;
import com.velvivo.view.ActionBarView;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 会话列表：每个单聊或群聊一行，最新的在上。收到、发送、删除消息及群组变化时由其他类通过 getInstance 更新。
 */
public class ConversationFragment extends Fragment {

	private static ConversationFragment instance;

	private View baseView;
	private ActionBarView titleBar;
	private ListView conversationList;
	private ConversationViewAdapter adapter;
	private List<Conversation> conversations = new ArrayList<Conversation>();
	private Context context;

	/**
	 * Set in onCreateView and cleared in onDestroy.
	 */
	public static ConversationFragment getInstance() {
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		context = getActivity();
		baseView = inflater.inflate(R.layout.fragment_conversation, null);
		titleBar = (ActionBarView) baseView.findViewById(R.id.title_bar);
		titleBar.setTitleText(R.string.conversation);
		titleBar.setRight(R.drawable.group_chat, R.string.create_group_chat);
		titleBar.setRightOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, GroupChattingInviteActivity.class));
				((Activity) context).overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
			}
		});
		initList();
		instance = this;
		return baseView;
	}

	@Override
	public void onDestroy() {
		instance = null;
		super.onDestroy();
	}

	private void initList() {
		conversationList = (ListView) baseView.findViewById(R.id.conversation_list);
		loadLocalData();
		adapter = new ConversationViewAdapter(context, conversations);
		conversationList.setAdapter(adapter);
		conversationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Conversation c = (Conversation) adapter.getItem(position);
				// 进入会话即已读
				if (c.hasUnreadMessage()) {
					c.setUnread(0);
					ConversationDBHelper.saveConversation(c);
					adapter.notifyDataSetChanged();
				}
				int chatType = c.getChatType();
				Intent i = new Intent(context, ChattingActivity.class);
				i.putExtra("chatId", c.getChatId());
				i.putExtra("chatType", chatType);
				i.putExtra("chatTitle", c.getName());
				i.putExtra("is_from_recently", true);
				startActivity(i);
				((Activity) context).overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
			}
		});
	}

	/**
	 * 当前用户的全部会话，按时间倒序
	 */
	private void loadLocalData() {
		QueryBuilder<Conversation> qb = VelvivoApp.getInstance().getDaoSession().getConversationDao().queryBuilder();
		qb.where(ConversationDao.Properties.Owner.eq(String.valueOf(VelvivoApp.getCurrentUserId())));
		conversations.clear();
		conversations.addAll(qb.list());
		sort();
	}

	private void sort() {
		Collections.sort(conversations, new Comparator<Conversation>() {
			@Override
			public int compare(Conversation lhs, Conversation rhs) {
				long l = lhs.getTime();
				long r = rhs.getTime();
				return l > r ? -1 : (l == r ? 0 : 1);
			}
		});
	}

	private Conversation find(String chatId) {
		for (Conversation c : conversations) {
			if (c.getChatId() != null && c.getChatId().equals(chatId)) {
				return c;
			}
		}
		return null;
	}

	/**
	 * Unread messages of one chat as the unread cache counts them.
	 */
	private int cachedUnread(String chatId) {
		return MessageCountCache.getAllUnreadCount() - MessageCountCache.getOtherUnreadCount(chatId);
	}

	/**
	 * 名称、头像为空时沿用列表中已有的
	 */
	private void keepNameAndAvatar(Conversation c, Conversation old) {
		if (old == null) {
			return;
		}
		if (StringUtil.isEmptyOrCharNull(c.getName())) {
			c.setName(old.getName());
		}
		if (StringUtil.isEmptyOrCharNull(c.getAvatar())) {
			c.setAvatar(old.getAvatar());
		}
	}

	/**
	 * 新消息：该会话移到最上面并保存。新的未读加在原有未读上，未读缓存记得更多时以缓存为准。
	 */
	public void addItem(Conversation c) {
		Conversation old = find(c.getChatId());
		int unread = c.hasUnreadMessage() ? c.getUnread() : 0;
		if (unread > 0 && old != null && old.hasUnreadMessage()) {
			unread += old.getUnread();
		}
		int cached = cachedUnread(c.getChatId());
		if (cached > unread) {
			unread = cached;
		}
		c.setUnread(unread);
		keepNameAndAvatar(c, old);
		if (old != null) {
			conversations.remove(old);
		}
		conversations.add(0, c);
		ConversationDBHelper.saveConversation(c);
		adapter.notifyDataSetChanged();
	}

	/**
	 * 会话最后一条消息有变化（发送状态、返回会话列表时的最新消息）
	 */
	public void updateItem(Conversation c) {
		Conversation old = find(c.getChatId());
		c.setUnread(cachedUnread(c.getChatId()));
		keepNameAndAvatar(c, old);
		if (old != null) {
			conversations.set(conversations.indexOf(old), c);
		} else {
			conversations.add(c);
		}
		sort();
		ConversationDBHelper.saveConversation(c);
		adapter.notifyDataSetChanged();
	}

	/**
	 * 会话名称或头像改变（联系人改名换头像、群改名、群成员变化）
	 */
	public void updateNameAndAvatar(Conversation c) {
		Conversation old = find(c.getChatId());
		if (old == null) {
			return;
		}
		if (!StringUtil.isEmptyOrCharNull(c.getName())) {
			old.setName(c.getName());
		}
		if (!StringUtil.isEmptyOrCharNull(c.getAvatar())) {
			old.setAvatar(c.getAvatar());
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * 聊天中删除消息后，会话显示删除后的最后一条
	 */
	public void updateOnMessageDelete(Conversation c) {
		Conversation old = find(c.getChatId());
		if (old == null) {
			return;
		}
		c.setUnread(0);
		keepNameAndAvatar(c, old);
		conversations.set(conversations.indexOf(old), c);
		sort();
		ConversationDBHelper.saveConversation(c);
		adapter.notifyDataSetChanged();
	}

	/**
	 * 会话已删除（退出或解散的群）
	 */
	public void removeItem(String chatId) {
		Conversation old = find(chatId);
		if (old != null) {
			conversations.remove(old);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 免打扰设置改变；标记由适配器按设置显示
	 */
	public void updateNoDisturbMark(String groupId) {
		if (find(groupId) != null) {
			adapter.notifyDataSetChanged();
		}
	}
}

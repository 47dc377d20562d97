/*
 * Contacts tab: shows a "new family" entry with an unread badge, a search row and an expandable
 * list of contacts in groups. onCreateView inflates the layout and wires the three parts. It then
 * publishes the fragment through the static instance, so other code can call notifyDataChange or
 * setNewFamilyUnreadCount; onDestroy clears it. Tapping a contact opens UserInfoActivity with the
 * contact's id under the "userid" extra. Every navigation here uses the same zoom-in and fade-out
 * transition.
 */
package com.velvivo.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.velvivo.R;
import com.velvivo.activity.MainActivity;
import com.velvivo.activity.NewFamilyActivity;
import com.velvivo.activity.SearchLocalContactsActivity;
import com.velvivo.activity.UserInfoActivity;
import com.velvivo.adapter.GroupContactsViewAdapter;
import com.velvivo.cache.MessageCountCache;
import com.velvivo.dao.Contacts;
import com.velvivo.push.AVOSPushReceiver;
import com.velvivo.util.SystemMessageCountUtil;
import com.velvivo.view.ActionBarView;
import com.velvivo.view.GroupContactsView;

/**
 * 通讯录：按圈子分组的联系人，顶部是"新的亲友"入口及其未读数。
 */
public class GroupContactsFragment extends Fragment {

	/**
	 * Static handle to the live fragment; null before the first onCreateView and after onDestroy,
	 * so callers of getInstance must check for null.
	 */
	private static GroupContactsFragment instance;

	private View baseView;
	private ActionBarView titleBar;
	private GroupContactsView groupContactsView;
	private GroupContactsViewAdapter adapter;
	private TextView newFamilyUnreadCount;
	private Context context;

	/**
	 * Set in onCreateView and cleared in onDestroy.
	 */
	public static GroupContactsFragment getInstance() {
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		context = getActivity();
		// Inflated with a null parent, so layout params on the root element of
		// fragment_group_contacts are not applied.
		baseView = inflater.inflate(R.layout.fragment_group_contacts, null);
		titleBar = (ActionBarView) baseView.findViewById(R.id.title_bar);
		titleBar.setTitleText(R.string.contacts_main_frame_text);
		initNewFamily();
		initSearch();
		initContacts();
		// Set only after all views and the adapter are wired, so getInstance never returns a
		// fragment whose badge or adapter is still null.
		instance = this;
		return baseView;
	}

	@Override
	public void onDestroy() {
		// Drops the static reference, so the destroyed fragment and its views are no longer
		// reachable through getInstance.
		instance = null;
		super.onDestroy();
	}

	private void initNewFamily() {
		newFamilyUnreadCount = (TextView) baseView.findViewById(R.id.new_family_unread_count);
		setNewFamilyUnreadCount();
		baseView.findViewById(R.id.new_family_rl).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 查看后邀请未读清零
				SystemMessageCountUtil.clear();
				// Re-reads the count just cleared, so the badge updates before the new screen
				// opens.
				setNewFamilyUnreadCount();
				AVOSPushReceiver.cancelApplyInviteNotification();
				// MainActivity may not exist yet. When it does, its overall unread count is
				// recomputed from MessageCountCache after the clear above.
				if (MainActivity.getInstance() != null) {
					MainActivity.getInstance().setUnreadMessageCount(MessageCountCache.getAllUnreadCount());
				}
				Intent i = new Intent(context, NewFamilyActivity.class);
				// context is the hosting activity from getActivity(), which is why the next line
				// can cast it to Activity for the transition.
				startActivity(i);
				((Activity) context).overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
			}
		});
	}

	private void initSearch() {
		baseView.findViewById(R.id.search_contacts_rl).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, SearchLocalContactsActivity.class));
				((Activity) context).overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
			}
		});
	}

	private void initContacts() {
		groupContactsView = (GroupContactsView) baseView.findViewById(R.id.group_contacts_view);
		// 吸顶的组头
		groupContactsView.setHeaderView(LayoutInflater.from(context).inflate(
				R.layout.contacts_group_list_view, groupContactsView, false));
		// Passing null removes the default expand/collapse arrow drawn beside each group.
		groupContactsView.setGroupIndicator(null);
		adapter = new GroupContactsViewAdapter(context, groupContactsView);
		groupContactsView.setAdapter(adapter);
		groupContactsView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
					int childPosition, long id) {
				// getChild returns Object; the cast requires every child the adapter holds to be a
				// Contacts.
				Contacts contact = (Contacts) adapter.getChild(groupPosition, childPosition);
				Intent i = new Intent(context, UserInfoActivity.class);
				// The contact must have a non-null unique id, since longValue() unboxes it.
				i.putExtra("userid", contact.getUniqueId().longValue());
				startActivity(i);
				((Activity) context).overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
				// Returning true marks the click as handled.
				return true;
			}
		});
	}

	/**
	 * 重新读取本地的圈子和联系人
	 */
	public void notifyDataChange() {
		// Order matters: the adapter reloads its data before the list is told to redraw from it.
		adapter.updateData();
		adapter.notifyDataSetChanged();
	}

	/**
	 * "新的亲友"未读数：0 或以下隐藏，超过 99 显示 "..."
	 */
	public void setNewFamilyUnreadCount() {
		// Callable only after onCreateView, since newFamilyUnreadCount is null until initNewFamily
		// looks it up.
		int count = SystemMessageCountUtil.getSystemMessageCount();
		// Examples: 0 or a negative count hides the badge, 42 shows "42", 150 shows "...".
		if (count <= 0) {
			newFamilyUnreadCount.setVisibility(View.GONE);
		} else if (count <= 99) {
			newFamilyUnreadCount.setText(String.valueOf(count));
			newFamilyUnreadCount.setVisibility(View.VISIBLE);
		} else {
			newFamilyUnreadCount.setText("...");
			newFamilyUnreadCount.setVisibility(View.VISIBLE);
		}
	}
}

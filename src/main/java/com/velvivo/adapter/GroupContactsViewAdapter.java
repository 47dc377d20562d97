/*
 * Builds the two-level contacts list: each group the current user belongs to is a parent row, and
 * its contacts are the child rows. getLocalData runs from the constructor and from updateData. It
 * queries the groups, fills each one from its relation rows and the contact cache, and sorts the
 * members through sortUsername and filledData. The list view then reads that prepared state
 * through the BaseExpandableListAdapter callbacks. The header callbacks let GroupContactsView draw
 * a pinned group header and remember a click status for each position; updateData itself makes no
 * notify call.
 */
package com.velvivo.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvivo.R;
import com.velvivo.VelvivoApp;
import com.velvivo.bean.GroupComparator;
import com.velvivo.cache.ContactsCache;
import com.velvivo.cache.UserAliasCache;
import com.velvivo.dao.CgRel;
import com.velvivo.dao.CgRelDao;
import com.velvivo.dao.Contacts;
import com.velvivo.dao.DaoSession;
import com.velvivo.dao.Groups;
import com.velvivo.dao.GroupsDao;
import com.velvivo.dao.UserAlias;
import com.velvivo.util.CharacterParser;
import com.velvivo.util.ContactsPinyinComparator;
import com.velvivo.util.ContactsTypeComparator;
import com.velvivo.util.StringUtil;
import com.velvivo.view.GroupContactsView;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@SuppressLint("DefaultLocale")
public class GroupContactsViewAdapter extends BaseExpandableListAdapter implements
                GroupContactsView.GroupContactsHeaderAdapter {

        /**
         * The session and DAOs are fetched again on every getLocalData call instead of being held
         * from construction.
         */
        private DaoSession daoSession;
	private GroupsDao groupsDao;
	private CgRelDao cgRelDao;

	/**
	 * One entry per group of the current user, in GroupComparator order; child positions index
	 * into each group's member list, so both are rebuilt together.
	 */
	private List<Groups> groups = new ArrayList<Groups>();
	private LayoutInflater mInflater;

	private CharacterParser characterParser;

	/**
	 * Header click status keyed by group position, filled by setHeaderViewClickStatus.
	 */
	private HashMap<Integer, Integer> groupStatusMap;

	private GroupContactsView groupContactsView;

	@SuppressLint("UseSparseArrays")
	public GroupContactsViewAdapter(Context context,
			GroupContactsView groupContactsView) {
		// 实例化汉字转拼音类
		characterParser = CharacterParser.getInstance();
		groupStatusMap = new HashMap<Integer, Integer>();
		this.groupContactsView = groupContactsView;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Runs last because it needs the fields above, so the adapter holds data as soon as it is
		// constructed.
		getLocalData();
	}

	/**
	 * 更新数据
	 */
	public void updateData() {
		getLocalData();
	}

	/**
	 * 获取本地的数据
	 */
	private void getLocalData() {
		groups.clear();
		daoSession = VelvivoApp.getInstance().getDaoSession();
		groupsDao = daoSession.getGroupsDao();
		cgRelDao = daoSession.getCgRelDao();

		QueryBuilder<Groups> qb = groupsDao.queryBuilder();
		// Only groups whose MemberOf equals the current user are loaded.
		qb.where(GroupsDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser()));
		groups = qb.list();

		// 组排序
		Collections.sort(groups, new GroupComparator());

		for (Groups g : groups) {

			// 排除老数据，防止重复
			if (g.getContactMembers() != null) {
				g.getContactMembers().clear();
			}

			QueryBuilder<CgRel> qbCgRel = cgRelDao.queryBuilder();
			qbCgRel.where(CgRelDao.Properties.GroupsId.eq(g.getId()));
			List<CgRel> cgRels = qbCgRel.list();
			for (CgRel cg : cgRels) {
				// 跳过没有组内类型或类型为"H"的关系
				if (!StringUtil.isEmptyOrCharNull(cg.getTypeInGroup())
						&& !cg.getTypeInGroup().equals("H")) {
					// Members come from ContactsCache, not the DAO; a contact missing from the
					// cache or with status 1 is left out of the group.
					Contacts c = ContactsCache.get(cg.getContactsId());
					if (c != null && c.getStatus() != 1) {
						// The in-group type is set on the clone rather than on the cached contact,
						// so the cached object does not take on this group's type.
						Contacts temp = c.clone();
						temp.setTypeInGroup(cg.getTypeInGroup());
						g.addContactMember(temp);
					}
				}
			}
			// 给联系人排序
			sortUsername(g);

		}
	}

	/**
	 * Expects valid positions; an out-of-range index throws from List.get.
	 */
	public Object getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).getContactMembers()
				.get(childPosition);
	}

	/**
	 * Child ids are just positions and hasStableIds returns false, so ids carry no identity across
	 * reloads.
	 */
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public int getChildrenCount(int groupPosition) {

		if (groups == null || groups.size() == 0) {
			return 0;
		}

		// A group with a null member list counts as empty instead of failing.
		if (groups.get(groupPosition).getContactMembers() == null) {
			return 0;
		}

		return groups.get(groupPosition).getContactMembers().size();
	}

	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	public int getGroupCount() {
		return groups.size();
	}

	public long getGroupId(int groupPosition) {
		return groups.get(groupPosition).getId();
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public boolean hasStableIds() {
		return false;
	}

	/**
	 * 获取子view 显示为列表样式
	 */
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		// 复用的视图是最后一项的布局时重新加载普通布局
		if (convertView == null && !isLastChild) {
			convertView = mInflater.inflate(
					R.layout.contacts_group_list_item_view, null);
		} else if (convertView != null && !isLastChild
				&& ((RelativeLayout) convertView).getChildCount() == 1) {
			// A recycled view whose root RelativeLayout has exactly one child is treated as the
			// last-row layout and is replaced, so a non-last row never reuses it.
			convertView = mInflater.inflate(
					R.layout.contacts_group_list_item_view, null);
		}

		// 最后一项使用单独的布局
		if (isLastChild) {
			// The last child always gets a freshly inflated separate layout, whatever convertView
			// holds; both layouts must contain the ids looked up below.
			convertView = mInflater.inflate(
					R.layout.contacts_group_list_item_view_1, null);
		}

		TextView tv = (TextView) convertView
				.findViewById(R.id.contact_list_item_name);

		Contacts contact = (Contacts) getChild(groupPosition, childPosition);

		// A non-empty alias from UserAliasCache, keyed by the contact's unique id, wins over the
		// relation name; otherwise getRelationShow is shown with an empty default.
		UserAlias alias = UserAliasCache.get(contact.getUniqueId());
		if (alias != null && !StringUtil.isEmptyOrCharNull(alias.getAlias())) {
			tv.setText(alias.getAlias());
		} else {
			CharSequence text = StringUtil.getTextWithDefaultValue(
					contact.getRelationShow(), "");
			tv.setText(text);
		}

		TextView contactContent = (TextView) convertView
				.findViewById(R.id.contact_list_item_content);
		contactContent.setText(contact.getSignature());

		TextView iconShowRelatives = (TextView) convertView
				.findViewById(R.id.icon_show_relatives);

		// The role badge depends on the group type and on the last character of the contact's
		// in-group type. In a "C" group, T, M and H each get a label; in "F" only M does; in "S" M
		// and H do. Every other case hides the badge with INVISIBLE, keeping its space. For
		// example, type "xM" in an "S" group shows the M label.
		if (groups.get(groupPosition).getGroupType().equals("C")) {
			if (contact.getTypeInGroup() != null
					&& contact.getTypeInGroup().endsWith("T")) {
				iconShowRelatives.setText("老师");
				iconShowRelatives.setVisibility(View.VISIBLE);
			} else if (contact.getTypeInGroup() != null
					&& contact.getTypeInGroup().endsWith("M")) {
				iconShowRelatives.setText("管理员");
				iconShowRelatives.setVisibility(View.VISIBLE);
			} else if (contact.getTypeInGroup() != null
					&& contact.getTypeInGroup().endsWith("H")) {
				iconShowRelatives.setText("园长");
				iconShowRelatives.setVisibility(View.VISIBLE);
			} else {
				iconShowRelatives.setVisibility(View.INVISIBLE);
			}
		} else if (groups.get(groupPosition).getGroupType().equals("F")) {
			if (contact.getTypeInGroup() != null
					&& contact.getTypeInGroup().endsWith("M")) {
				iconShowRelatives.setText("管理员");
				iconShowRelatives.setVisibility(View.VISIBLE);
			} else {
				iconShowRelatives.setVisibility(View.INVISIBLE);
			}
		} else if (groups.get(groupPosition).getGroupType().equals("S")) {
			if (contact.getTypeInGroup() != null
					&& contact.getTypeInGroup().endsWith("M")) {
				iconShowRelatives.setText("管理员");
				iconShowRelatives.setVisibility(View.VISIBLE);
			} else if (contact.getTypeInGroup() != null
					&& contact.getTypeInGroup().endsWith("H")) {
				iconShowRelatives.setText("园长");
				iconShowRelatives.setVisibility(View.VISIBLE);
			} else {
				iconShowRelatives.setVisibility(View.INVISIBLE);
			}
		} else {
			iconShowRelatives.setVisibility(View.INVISIBLE);
		}

		ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
		// A contact with a non-empty picture name has the image loaded asynchronously through
		// ImageLoader from the fixed image host; others show the default avatar.
		if (!StringUtil.isEmptyOrCharNull(contact.getPicture())) {
			String imageUrl = "http://img.example/" + contact.getPicture();
			ImageLoader.getInstance().displayImage(imageUrl, icon);
		} else {
			icon.setImageResource(R.drawable.avatar_default);
		}

		return convertView;

	}

	/**
	 * 群组Item
	 */
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// Group rows have a single layout, so any given convertView is reused as is.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.contacts_group_list_view,
					null);
		}

		// 设置组名称
		TextView groupName = (TextView) convertView
				.findViewById(R.id.group_name);
		groupName.setText(groups.get(groupPosition).getName());

		ImageView indicator = (ImageView) convertView
				.findViewById(R.id.group_indicator);

		TextView simpleNameTv = (TextView) convertView
				.findViewById(R.id.organization_simpleName);
		String simpleName = groups.get(groupPosition).getDescription();
		if (StringUtil.isEmptyOrCharNull(simpleName)) {
			// An empty description hides the subtitle with GONE, collapsing its space.
			simpleNameTv.setVisibility(View.GONE);
		} else {
			simpleNameTv.setVisibility(View.VISIBLE);
			simpleNameTv.setText(simpleName);
		}

		// 显示组内联系人个数
		TextView onlineNum = (TextView) convertView
				.findViewById(R.id.online_count);
		// The number shown is the count of loaded members from getChildrenCount.
		onlineNum.setText(String.valueOf(getChildrenCount(groupPosition)));

		// 更新指示器
		if (isExpanded) {
			indicator.setImageResource(R.drawable.indicator_expanded_green);
		} else {
			indicator.setImageResource(R.drawable.indicator_unexpanded_green);
		}

		return convertView;
	}

	@Override
	public int getGroupHeaderState(int groupPosition, int childPosition) {
		// 根据展开关闭状态加载不同的header View

		// 判断Item是否为最后
		int childCount = getChildrenCount(groupPosition);
		// State 2 marks the last child of a group, 0 a group row whose group is collapsed, and 1
		// everything else. With 3 children, childPosition 2 gives 2. For an empty group,
		// childCount - 1 is -1, so a group row (-1) yields 2 before the collapse check.
		if (childPosition == childCount - 1) {
			return 2;
		} else if (childPosition == -1
				&& !groupContactsView.isGroupExpanded(groupPosition)) {
			return 0;
		} else {
			return 1;
		}
	}

	/**
	 * Writes the group name and member count into the pinned header; childPosition and alpha are
	 * not used.
	 */
	@Override
	public void configureGroupHeader(View header, int groupPosition,
			int childPosition, int alpha) {
		((TextView) header.findViewById(R.id.group_name))
				.setText(groups.get(groupPosition).getName());
		((TextView) header.findViewById(R.id.online_count)).setText(String
				.valueOf(getChildrenCount(groupPosition)));
	}

	@Override
	public void setHeaderViewClickStatus(int groupPosition, int status) {
		groupStatusMap.put(groupPosition, status);
	}

	@Override
	public int getHeaderViewClickStatus(int groupPosition) {
		// Positions without a stored status read as 0.
		return groupStatusMap.containsKey(groupPosition) ? groupStatusMap
				.get(groupPosition) : 0;
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		// A null observer is ignored instead of being passed to the base class.
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}

	/**
	 * 给群组内的联系人根据拼音首字母进行排序
	 */
	private Groups sortUsername(Groups group) {
		// Any exception while sorting is printed and swallowed, leaving the members in whatever
		// order they had reached; the group is returned either way.
		try {
			List<Contacts> members = group.getContactMembers();
			if (members != null) {

				// 根据a-z进行排序源数据
				members = filledData(members);
				// filledData returns the same list it was given, so both sorts reorder the list
				// from getContactMembers. Collections.sort is stable, so the type sort keeps the
				// pinyin order among contacts of equal type.
				Collections.sort(members, new ContactsPinyinComparator());

				// 按类型再次排序
				Collections.sort(members, new ContactsTypeComparator());

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return group;
	}

	/**
	 * 为联系人填充排序字母
	 */
	private List<Contacts> filledData(List<Contacts> members) {
		// Each contact's sort letter is the uppercased first pinyin character when it is A–Z,
		// otherwise "#". For example, "wang" gives "W" and "3abc" gives "#"; the full pinyin is
		// stored in every case.
		for (int i = 0; i < members.size(); i++) {
			Contacts contact = members.get(i);

			// 汉字转换成拼音
			String pinyin = characterParser.getSelling(contact.getRelationShow());
			// An empty pinyin string gets the sort letter "#".
			String sortString = pinyin.length() > 0 ? pinyin.substring(0, 1).toUpperCase() : "";

			// 正则表达式，判断首字母是否是英文字母
			if (sortString.matches("[A-Z]")) {
				contact.setSortLetters(sortString);
				contact.setSortLetterCompletely(pinyin);
			} else {
				contact.setSortLetters("#");
				contact.setSortLetterCompletely(pinyin);
			}
		}
		return members;
	}

}

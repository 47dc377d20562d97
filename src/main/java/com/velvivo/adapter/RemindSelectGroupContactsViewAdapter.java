/*
 * Backs an expandable list where each group row is one of the current user's groups and each child
 * row is a contact in it, with checkboxes to pick whole groups or single contacts. getLocalData
 * builds the groups from those of type "F" plus ids stored in preferences, fills each with copies
 * of contacts from ContactsCache and sorts them; updateData repeats the load. Selection lives in
 * two maps that the row listeners share: selectedGroups holds the picked contacts per group, and
 * selectedContacts holds them all by uniqueId. Each checkbox change updates both maps and calls
 * notifyDataSetChanged, so the group and pinned-header checkboxes are recomputed from them.
 */
package com.velvivo.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import com.velvivo.util.PreferencesUtil;
import com.velvivo.util.StringUtil;
import com.velvivo.view.GroupContactsView;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@SuppressLint("DefaultLocale")
public class RemindSelectGroupContactsViewAdapter extends BaseExpandableListAdapter implements
        GroupContactsView.GroupContactsHeaderAdapter {
    private Context context;
    private LayoutInflater mInflater;
    /**
     * Groups in display order; getLocalData replaces this reference with the query result, so
     * callers should not hold on to it.
     */
    private List<Groups> groups = new ArrayList<Groups>();
    /**
     * Status per group position, not per group id, so entries are not remapped when a reload
     * reorders the groups.
     */
    private HashMap<Integer, Integer> groupStatusMap;
    private GroupContactsView groupContactsView;
    private int meId;

    DaoSession daoSession;
    GroupsDao groupsDao;
    CgRelDao cgRelDao;

    /**
     * Keyed by group id as a string; each value holds only the selected members of that group, not
     * its full member list.
     */
    private HashMap<String, Groups> selectedGroups = new HashMap<String, Groups>();
    /**
     * Keyed by contact uniqueId as a string, so a contact selected in two groups has one entry;
     * row checkboxes read their state from this map.
     */
    private HashMap<String, Contacts> selectedContacts = new HashMap<String, Contacts>();
    private CharacterParser characterParser;

    /**
     * The context must be assigned before getLocalData runs, because getGroups reads preferences
     * through it.
     */
    @SuppressLint( { "UseSparseArrays" })
    public RemindSelectGroupContactsViewAdapter(Context context, GroupContactsView groupContactsView) {
        characterParser = CharacterParser.getInstance();
        this.context = context;
        this.groupStatusMap = new HashMap<Integer, Integer>();
        this.groupContactsView = groupContactsView;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.meId = (int) VelvivoApp.getCurrentUserId();
        getLocalData();
    }

    /**
     * 更新班级
     */
    public void updateData() {
        getLocalData();
    }

    /**
     * If no group ids are found, this returns with an empty list, so getGroupCount gives 0.
     */
    private void getLocalData() {
        this.groups.clear();
        daoSession = VelvivoApp.getInstance().getDaoSession();
        groupsDao = daoSession.getGroupsDao();
        cgRelDao = daoSession.getCgRelDao();
        QueryBuilder<Groups> qb = groupsDao.queryBuilder();
        List<String> groupIds = getGroups();
        if (groupIds == null || groupIds.size() == 0) {
            return;
        }
        // Both conditions must hold: a preference id for a group whose MemberOf is not the current
        // user is dropped here.
        qb.where(GroupsDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser()),
                GroupsDao.Properties.Id.in(groupIds)
        );
        this.groups = qb.list();
        // Group order is fixed once per load; positions used by the views and by groupStatusMap
        // refer to this sorted order.
        Collections.sort(this.groups, new GroupComparator());
        for (Groups g : groups) {
            // Members are cleared first so a reload does not append duplicates to a group object
            // that already holds them.
            if (g.getContactMembers() != null)
                g.getContactMembers().clear();
            QueryBuilder<CgRel> qbCgRel = cgRelDao.queryBuilder();
            qbCgRel.where(CgRelDao.Properties.GroupsId.eq(g.getId()));
            List<CgRel> cgRels = qbCgRel.list();
            for (CgRel cg : cgRels) {
                // Relations whose type is "H" are left out of the child rows.
                if (cg.getTypeInGroup().equals("H")) {
                    continue;
                }
                Contacts c = ContactsCache.get(cg.getContactsId().longValue());
                // Contacts missing from the cache or whose status equals 1 are skipped.
                if (c == null || c.getStatus().intValue() == 1) {
                    continue;
                }
                // The per-group type is set on the object returned by clone() rather than on the
                // cached contact, because one contact can have a different type in each group.
                Contacts temp = c.clone();
                temp.setTypeInGroup(cg.getTypeInGroup());
                g.addContactMember(temp);
            }
            sortUsername(g);
        }
    }


    /**
     * Collects group ids as strings: every "F" group of the current user, then the comma-separated
     * ids from preferences, e.g. "12,34" adds "12" and "34". An id present in both lists is
     * harmless, since the IN query returns each group once.
     */
    private List<String> getGroups() {
        List<String> groups = new ArrayList<String>();
        QueryBuilder<Groups> gqb = VelvivoApp.getInstance().getDaoSession().getGroupsDao().queryBuilder();
        gqb.where(GroupsDao.Properties.GroupType.eq("F"),
                GroupsDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser()));
        List<Groups> familyGroups = gqb.list();
        if (familyGroups != null && familyGroups.size() > 0) {
            for (Groups g : familyGroups) {
                groups.add(String.valueOf(g.getId()));
            }
        }
        String managerGroupIds = PreferencesUtil.getString(context, PreferencesUtil.getKey("managerGroupIds"), "manager_group_info");
        if (!StringUtil.isEmptyOrCharNull(managerGroupIds)) {
            List<String> clazzes = Arrays.asList(managerGroupIds.split(","));
            groups.addAll(clazzes);
        }
        return groups;
    }


    public HashMap<String, Groups> getSelectedGroups() {
        return selectedGroups;
    }

    /**
     * Takes the caller's map itself, so later checkbox changes are visible to the caller through
     * it. Each member of each group is also added to selectedContacts so its row shows as checked.
     */
    public void setSelectedGroups(HashMap<String, Groups> selectedGroups) {
        this.selectedGroups = selectedGroups;
        if (selectedGroups != null) {
            for (String s : selectedGroups.keySet()) {
                Groups g = selectedGroups.get(s);
                if (g.getContactMembers() != null && g.getContactMembers().size() > 0) {
                    for (Contacts c : g.getContactMembers()) {
                        selectedContacts.put(String.valueOf(c.getUniqueId()), c);
                    }
                }
            }
        }
    }

    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).getContactMembers().get(childPosition);
    }

    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * A null member list counts as zero children.
     */
    public int getChildrenCount(int groupPosition) {
        if (groups == null || groups.size() == 0)
            return 0;
        return groups.get(groupPosition).getContactMembers() == null ? 0 : groups.get(groupPosition).getContactMembers().size();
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

    /**
     * False here because child ids are plain positions, which change when members are reloaded or
     * re-sorted.
     */
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Non-last rows reuse convertView, except a recycled root RelativeLayout with exactly one
     * child, which is inflated afresh. The last child always gets a new inflation of the alternate
     * layout, so its convertView is never reused.
     */
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        if (convertView == null && !isLastChild) {
            convertView = mInflater.
                    inflate(R.layout.remind_select_contacts_group_list_item_view, null);
        } else if (convertView != null && !isLastChild) {
            if ((((RelativeLayout) convertView).getChildCount()) == 1) {
                convertView = mInflater.
                        inflate(R.layout.remind_select_contacts_group_list_item_view, null);
            }
        }
        if (isLastChild) {
            convertView = mInflater.inflate(R.layout.remind_select_contacts_group_list_item_view_1, null);
        }

        TextView tv = (TextView) convertView.findViewById(R.id.contact_list_item_name);
        final Contacts contact = (Contacts) getChild(groupPosition, childPosition);
        // A non-empty alias for the contact's uniqueId takes precedence over relationShow, which
        // falls back to "".
        UserAlias alias = UserAliasCache.get(contact.getUniqueId().longValue());
        if (alias != null && !StringUtil.isEmptyOrCharNull(alias.getAlias())) {
            tv.setText(alias.getAlias());
        } else {
            tv.setText(StringUtil.getTextWithDefaultValue(contact.getRelationShow(), ""));
        }
        TextView contactContent = (TextView) convertView.findViewById(R.id.contact_list_item_content);
        contactContent.setText(contact.getSignature());
        TextView iconShowRelatives = (TextView) convertView.findViewById(R.id.icon_show_relatives);
        // The badge depends on both the group type and the suffix of the contact's type in that
        // group: a type ending in "M" shows it in "C", "F" and "S" groups, while one ending in "T"
        // shows it only in "C" groups. INVISIBLE keeps the row's layout width stable.
        if (groups.get(groupPosition).getGroupType().equals("C")) {
            if (contact.getTypeInGroup() != null && contact.getTypeInGroup().endsWith("T")) {
                iconShowRelatives.setText("老师");
                iconShowRelatives.setVisibility(View.VISIBLE);
            } else if (contact.getTypeInGroup() != null && contact.getTypeInGroup().endsWith("M")) {
                iconShowRelatives.setText("管理员");
                iconShowRelatives.setVisibility(View.VISIBLE);
            } else if (contact.getTypeInGroup() != null && contact.getTypeInGroup().endsWith("H")) {
                iconShowRelatives.setText("园长");
                iconShowRelatives.setVisibility(View.VISIBLE);
            } else {
                iconShowRelatives.setVisibility(View.INVISIBLE);
            }
        } else if (groups.get(groupPosition).getGroupType().equals("F")) {
            if (contact.getTypeInGroup() != null && contact.getTypeInGroup().endsWith("M")) {
                iconShowRelatives.setText("管理员");
                iconShowRelatives.setVisibility(View.VISIBLE);
            } else {
                iconShowRelatives.setVisibility(View.INVISIBLE);
            }
        } else if (groups.get(groupPosition).getGroupType().equals("S")) {
            if (contact.getTypeInGroup() != null && contact.getTypeInGroup().endsWith("M")) {
                iconShowRelatives.setText("管理员");
                iconShowRelatives.setVisibility(View.VISIBLE);
            } else if (contact.getTypeInGroup() != null && contact.getTypeInGroup().endsWith("H")) {
                iconShowRelatives.setText("园长");
                iconShowRelatives.setVisibility(View.VISIBLE);
            } else {
                iconShowRelatives.setVisibility(View.INVISIBLE);
            }
        } else {
            iconShowRelatives.setVisibility(View.INVISIBLE);
        }
        final ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
        // Without a picture the default avatar is set, which also replaces an image left over from
        // a recycled row.
        if (!StringUtil.isEmptyOrCharNull(contact.getPicture())) {
            String imageUrl = "http://images.photohost.example/" + contact.getPicture();
            ImageLoader.getInstance().displayImage(imageUrl, icon);
        } else {
            icon.setImageResource(R.drawable.avatar_default);
        }

        CheckBox select = (CheckBox) convertView.findViewById(R.id.select);
        // The old listener is detached before setChecked, otherwise setting the state of a
        // recycled row would fire the listener of the contact that row last showed and change its
        // selection.
        select.setOnCheckedChangeListener(null);
        if (selectedContacts.get(String.valueOf(contact.getUniqueId())) != null) {
            select.setChecked(true);
        } else {
            select.setChecked(false);
        }
        select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking adds the contact to this group's selected entry, creating an entry that
                // carries only the group id and a new list if none exists. Unchecking removes the
                // contact from every selected group, not only this one.
                if (isChecked) {
                    if (selectedGroups.get(String.valueOf(groups.get(groupPosition).getId())) != null) {
                        selectedGroups.get(String.valueOf(groups.get(groupPosition).getId())).getContactMembers().add(contact);
                    } else {
                        Groups g = new Groups();
                        g.setId(groups.get(groupPosition).getId());
                        g.setContactMembers(new ArrayList<Contacts>());
                        g.getContactMembers().add(contact);
                        selectedGroups.put(String.valueOf(g.getId()), g);
                    }
                    selectedContacts.put(String.valueOf(contact.getUniqueId()), contact);
                } else {
                    removeFromGroup(contact);
                    selectedContacts.remove(String.valueOf(contact.getUniqueId()));
                }
                // The refresh lets the group checkbox re-evaluate whether all of its members are
                // now selected.
                notifyDataSetChanged();
            }
        });
        return convertView;
    }

    /**
     * The index steps back after a removal so the element shifted into slot i is checked too: with
     * [A, B] both matching, A is removed at 0, i goes to -1 then back to 0, and B is examined.
     */
    private void removeFromGroup(Contacts contact) {
        for (String s : selectedGroups.keySet()) {
            Groups g = selectedGroups.get(s);
            if (g.getContactMembers() != null && g.getContactMembers().size() > 0) {
                for (int i = 0; i < g.getContactMembers().size(); i++) {
                    if (g.getContactMembers().get(i).getUniqueId().longValue() == contact.getUniqueId().longValue()) {
                        g.getContactMembers().remove(i);
                        i--;
                    }
                }
            }
        }
    }

    /**
     * Linear scan over every selected group; used when a group is deselected so that contacts
     * still picked through another group stay in selectedContacts.
     */
    private boolean isInSelectedGroups(Contacts contact) {
        for (Groups g : selectedGroups.values()) {
            if (g.getContactMembers() == null) {
                continue;
            }
            for (Contacts c : g.getContactMembers()) {
                if (c.getUniqueId().longValue() == contact.getUniqueId().longValue()) {
                    return true;
                }
            }
        }
        return false;
    }

    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.remind_contacts_group_list_view, null);
        }
        TextView groupName = (TextView) convertView.findViewById(R.id.group_name);
        groupName.setText(groups.get(groupPosition).getName());
        ImageView indicator = (ImageView) convertView.findViewById(R.id.group_indicator);
        TextView simpleNameTv = (TextView) convertView.findViewById(R.id.organization_simpleName);
        String simpleName = groups.get(groupPosition).getDescription();
        if (StringUtil.isEmptyOrCharNull(simpleName)) {
            ((TextView) convertView.findViewById(R.id.organization_simpleName)).setVisibility(View.GONE);
        } else {
            ((TextView) convertView.findViewById(R.id.organization_simpleName)).setVisibility(View.VISIBLE);
            simpleNameTv.setText(simpleName);
        }
        if (isExpanded) {
            indicator.setImageResource(R.drawable.indicator_expanded_green);
        } else {
            indicator.setImageResource(R.drawable.indicator_unexpanded_green);
        }

        final CheckBox selectAll = (CheckBox) convertView.findViewById(R.id.select_all_collapse);
        // The group counts as fully selected when its selected entry has as many members as the
        // group, e.g. 5 of 5 shows checked and 4 of 5 does not.
        if (selectedGroups.get(String.valueOf(groups.get(groupPosition).getId())) != null
                && selectedGroups.get(String.valueOf(groups.get(groupPosition).getId())).getContactMembers().size()
                == groups.get(groupPosition).getContactMembers().size()) {
            selectAll.setChecked(true);
        } else {
            selectAll.setChecked(false);
        }
        // A click listener is used rather than a checked-change listener, so the setChecked calls
        // above do not trigger selection changes. By the time onClick runs, the click has already
        // toggled the box, so isChecked gives the new state.
        selectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Groups o = groups.get(groupPosition);
                if (selectAll.isChecked()) {
                    // The selected entry is a new Groups with a new member list, so later
                    // single-contact changes do not alter the loaded group's members.
                    Groups g = new Groups(o.getId(), o.getName(), o.getDescription(), o.getMemberOf(), o.getGroupType(), o.getUpdateFlag());
                    g.setContactMembers(new ArrayList<Contacts>());
                    for (Contacts c : o.getContactMembers()) {
                        g.getContactMembers().add(c);
                        selectedContacts.put(String.valueOf(c.getUniqueId()), c);
                    }
                    selectedGroups.put(
                            String.valueOf(g.getId()), g);
                } else {
                    // The whole entry is dropped, but a contact is removed from selectedContacts
                    // only if no other selected group still holds it.
                    selectedGroups.remove(String.valueOf(groups.get(groupPosition).getId()));
                    for (Contacts c : o.getContactMembers()) {
                        if (!isInSelectedGroups(c)) {
                            selectedContacts.remove(String.valueOf(c.getUniqueId()));
                        }
                    }
                }

                notifyDataSetChanged();
            }
        });


        return convertView;
    }

    /**
     * Returns 2 for the last child, 0 for the group row itself (childPosition -1) when the group
     * is collapsed, and 1 otherwise. The last-child test comes first, so for an empty group, where
     * childCount is 0, childPosition -1 gives 2.
     */
    public int getGroupHeaderState(int groupPosition, int childPosition) {
        final int childCount = getChildrenCount(groupPosition);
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
     * Uses the same full-selection rule as getGroupView, so the pinned header's checkbox matches
     * the group row.
     */
    public void configureGroupHeader(View header, int groupPosition, int childPosition, int alpha) {
        ((TextView) header.findViewById(R.id.group_name_expand)).setText(
                groups.get(groupPosition).getName());
        System.out.println(groups.get(groupPosition).getName());
        final CheckBox selectAll = (CheckBox) header.findViewById(R.id.select_all_expand);
        if (selectedGroups.get(String.valueOf(groups.get(groupPosition).getId())) != null
                && selectedGroups.get(String.valueOf(groups.get(groupPosition).getId())).getContactMembers().size()
                == groups.get(groupPosition).getContactMembers().size()) {
            selectAll.setChecked(true);
        } else {
            selectAll.setChecked(false);
        }
    }

    public void setHeaderViewClickStatus(int groupPosition, int status) {
        groupStatusMap.put(groupPosition, status);
    }

    /**
     * Returns 0 for a position that has never been set.
     */
    public int getHeaderViewClickStatus(int groupPosition) {
        return groupStatusMap.containsKey(groupPosition) ?
                groupStatusMap.get(groupPosition) : 0;
    }

    /**
     * A null observer is ignored, because the base implementation throws on null.
     */
    public void unregisterDataSetObserver(DataSetObserver observer) {
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }

    /**
     * Sorts the member list in place; the return value is not used by the caller. Collections.sort
     * is stable, so sorting by type after pinyin keeps pinyin order among members of equal type.
     * Any exception is printed and swallowed, and the members are left in whatever order they
     * reached.
     */
    private Groups sortUsername(Groups group) {
        try {
            List<Contacts> members = group.getContactMembers();
            if (members != null) {
                members = filledData(members);
                Collections.sort(members, new ContactsPinyinComparator());
                Collections.sort(members, new ContactsTypeComparator());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return group;
    }

    /**
     * 为成员填充排序字母
     */
    private List<Contacts> filledData(List<Contacts> members) {
        for (int i = 0; i < members.size(); i++) {
            Contacts contact = members.get(i);

            //汉字转换成拼音
            String pinyin = characterParser.getSelling(contact.getRelationShow());
            // The first pinyin letter is uppercased, e.g. "zhang" gives "Z"; empty pinyin gives
            // "", which fails the [A-Z] check below.
            String sortString = pinyin.length() > 0 ? pinyin.substring(0, 1).toUpperCase() : "";

            // 正则表达式，判断首字母是否是英文字母
            if (sortString.matches("[A-Z]")) {
                contact.setSortLetters(sortString);
                contact.setSortLetterCompletely(pinyin);
            } else {
                // Non-letter starts, such as a digit or empty pinyin, are grouped under "#", while
                // the full pinyin is still stored for ordering.
                contact.setSortLetters("#");
                contact.setSortLetterCompletely(pinyin);
            }
        }
        return members;

    }
}

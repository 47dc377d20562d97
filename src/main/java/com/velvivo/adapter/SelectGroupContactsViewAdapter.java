/*
 * Builds an expandable list of the current user's groups, each group's rows being the contacts
 * linked to it, with a per-row invite button or status tip. getLocalData loads groups through the
 * DAO session, drops type "F" groups, fills a clone of each with cloned cached contacts and sorts
 * them. updateData reruns that load without calling notifyDataSetChanged. getChildView reads the
 * phone-number map from setContactsCache to choose between the tip and an invite button whose taps
 * go to ItemClick. The pinned-header methods serve GroupContactsView, which supplies the expansion
 * state.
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
import java.util.Map;

@SuppressLint("DefaultLocale")
public class SelectGroupContactsViewAdapter extends BaseExpandableListAdapter implements GroupContactsView.GroupContactsHeaderAdapter{

    /**
     * Receives invite taps; it may stay null, and then taps do nothing.
     */
    private ItemClick clickListener;
    private LayoutInflater mInflater;
    private List<Groups> groups = new ArrayList<Groups>();
    private DaoSession daoSession;
    private GroupsDao groupsDao;
    private CgRelDao cgRelDao;
    /**
     * Current user's id narrowed to int; members with this contact id are left out of every group.
     */
    private int meId;
    /**
     * Replaced wholesale by setContactsCache; if it is set to null, every row shows the invite
     * button.
     */
    private Map<String, Integer> contactsCache = new HashMap<String, Integer>();
    private CharacterParser characterParser = CharacterParser.getInstance();
    private GroupContactsView groupContactsView;


    @SuppressLint("UseSparseArrays")
    public SelectGroupContactsViewAdapter(Context context, GroupContactsView groupContactsView) {
        this.groupContactsView =  groupContactsView;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        meId = (int)VelvivoApp.getCurrentUserId();
        // The load runs synchronously, so the database is queried on the thread that builds the
        // adapter.
        getLocalData();
    }

    public void setClickListener(ItemClick clickListener) {
        this.clickListener = clickListener;
    }

    public void setContactsCache(Map<String, Integer> contactsCache) {
        this.contactsCache = contactsCache;
    }

    /**
     * groupStatusMap is not touched here, so header statuses stay tied to positions across
     * reloads.
     */
    public void updateData(){
        getLocalData();
    }

    private void getLocalData() {
        // Cleared first so that repeated loads don't append the same groups twice.
        groups.clear();
        daoSession = VelvivoApp.getInstance().getDaoSession();
        groupsDao = daoSession.getGroupsDao();
        cgRelDao = daoSession.getCgRelDao();

        QueryBuilder<Groups> qb = groupsDao.queryBuilder();
        qb.where(GroupsDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser()));
        List<Groups> _groups = qb.list();
        // Sorting happens before filtering, so list positions follow GroupComparator order.
        Collections.sort(_groups, new GroupComparator());
        for (Groups g : _groups) {
            if(!g.getGroupType().equals("F")){
                // Members are attached to a clone rather than to the queried entity.
                Groups group = g.clone();
                group.setContactMembers(new ArrayList<Contacts>());

                QueryBuilder<CgRel> qbCgRel = cgRelDao.queryBuilder();
                qbCgRel.where(CgRelDao.Properties.GroupsId.eq(group.getId()));
                List<CgRel> cgRels = qbCgRel.list();
                for (CgRel cg : cgRels) {
                    // A relation is skipped when it points at the current user or its typeInGroup
                    // is exactly "H"; contacts missing from ContactsCache or with status 1 are
                    // skipped as well.
                    if (cg.getContactsId().longValue() != meId&&!cg.getTypeInGroup().equals("H")){
                        Contacts c = ContactsCache.get(cg.getContactsId().longValue());
                        if (c != null && c.getStatus()!=1) {
                            // The contact is cloned before typeInGroup is set because that value
                            // comes from this relation, and the same contact can appear in other
                            // groups with another type.
                            Contacts temp = c.clone();
                            temp.setTypeInGroup(cg.getTypeInGroup());
                            group.addContactMember(temp);
                        }
                    }
                }
                //对组成员进行排序
                sortUsername(group);
                this.groups.add(group);
            }
        }

    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).getContactMembers().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are plain positions and hasStableIds is false, so ids carry no identity across
        // reloads.
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // With no groups any position reports zero children; otherwise an out-of-range position
        // throws from List.get.
        if (groups == null || groups.size() == 0) {
            return 0;
        }
        return (groups.get(groupPosition).getContactMembers() == null) ? 0 : groups.get(groupPosition).getContactMembers().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groups.get(groupPosition).getId();
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, View convertView, final ViewGroup parent) {
        // Non-last rows use the regular layout; a recycled view whose root RelativeLayout has
        // exactly one child is not reused, and a fresh regular row is inflated instead.
        if (convertView == null && !isLastChild) {
            convertView = mInflater.inflate(R.layout.select_contacts_group_list_item_view, null);
        }else if(convertView != null && !isLastChild){
            if(((RelativeLayout) convertView).getChildCount() == 1){
                convertView = mInflater.inflate(R.layout.select_contacts_group_list_item_view, null);
            }
        }
        // The last row of a group always gets a fresh inflate of the alternate layout, and any
        // recycled view is discarded.
        if (isLastChild){
            convertView = mInflater.inflate(R.layout.select_contacts_group_list_item_view_1,null);
        }
        Contacts contact = (Contacts) getChild(groupPosition, childPosition);
        TextView tv = (TextView) convertView.findViewById(R.id.contact_list_item_name);
        final TextView tips = (TextView) convertView.findViewById(R.id.tips);
        final TextView invite = (TextView) convertView.findViewById(R.id.accept);
        // The layout's own tip text is saved in the tag on first use, so that case 3 can restore
        // it after case 0 has overwritten the text in a recycled row.
        if (tips.getTag() == null) {
            tips.setTag(tips.getText());
        }
        // Clears any listener left by a recycled row, so rows with a status don't fire the
        // previous row's click.
        invite.setOnClickListener(null);
        // The map is keyed by phone number. Value 0 shows the waiting text, and 3 shows tips with
        // the text from the layout. Any other value hides both views.
        if(contactsCache != null && contactsCache.get(contact.getPhoneNumber()) != null){
            switch (contactsCache.get(contact.getPhoneNumber())) {
                case 0:
                    invite.setVisibility(View.GONE);
                    tips.setVisibility(View.VISIBLE);
                    tips.setText("等待对方验证");
                    break;
                case 3:
                    invite.setVisibility(View.GONE);
                    tips.setVisibility(View.VISIBLE);
                    tips.setText((CharSequence) tips.getTag());
                    break;
                default:
                    invite.setVisibility(View.GONE);
                    tips.setVisibility(View.GONE);
                    break;
            }
        }else{
            invite.setVisibility(View.VISIBLE);
            tips.setVisibility(View.GONE);
            final View finalConvertView = convertView;
            // The tap passes this row's positions, its view and the parent to ItemClick.
            invite.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onClick(groupPosition, childPosition, isLastChild, finalConvertView, parent);
                    }
                }
            });
        }
        // A non-empty alias from UserAliasCache, keyed by the contact's unique id, takes
        // precedence; otherwise relationShow is shown with "" as the default.
        UserAlias alias = UserAliasCache.get(contact.getUniqueId().longValue());
        if(alias != null && !StringUtil.isEmptyOrCharNull(alias.getAlias())){
            tv.setText(alias.getAlias());
        }else{
            tv.setText(StringUtil.getTextWithDefaultValue(contact.getRelationShow(),""));
        }
        TextView contactContent = (TextView) convertView
                .findViewById(R.id.contact_list_item_content);
        contactContent.setText(contact.getSignature());
        TextView iconShowRelatives = (TextView) convertView.findViewById(R.id.icon_show_relatives);
        // The badge depends on the group type and the last letter of typeInGroup. In "C" groups T,
        // M and H give the teacher, administrator and principal labels, checked in that order. "F"
        // groups show M only, "S" groups show M and H, and other types hide the badge. INVISIBLE
        // keeps the badge's space in the row.
        if(groups.get(groupPosition).getGroupType().equals("C")){
            if(contact.getTypeInGroup()!=null&&contact.getTypeInGroup().endsWith("T")){
                iconShowRelatives.setText("老师");
                iconShowRelatives.setVisibility(View.VISIBLE);
            }else if(contact.getTypeInGroup()!=null&&contact.getTypeInGroup().endsWith("M")){
                iconShowRelatives.setText("管理员");
                iconShowRelatives.setVisibility(View.VISIBLE);
            }else if (contact.getTypeInGroup()!=null&&contact.getTypeInGroup().endsWith("H")) {
                iconShowRelatives.setText("园长");
                iconShowRelatives.setVisibility(View.VISIBLE);
            }
            else {
                iconShowRelatives.setVisibility(View.INVISIBLE);
            }
        }else if(groups.get(groupPosition).getGroupType().equals("F")){
            if(contact.getTypeInGroup()!=null&&contact.getTypeInGroup().endsWith("M")){
                iconShowRelatives.setText("管理员");
                iconShowRelatives.setVisibility(View.VISIBLE);
            }else{
                iconShowRelatives.setVisibility(View.INVISIBLE);
            }

        }else if(groups.get(groupPosition).getGroupType().equals("S")){
            if (contact.getTypeInGroup()!=null&&contact.getTypeInGroup().endsWith("M")){
                iconShowRelatives.setText("管理员");
                iconShowRelatives.setVisibility(View.VISIBLE);
            }else if(contact.getTypeInGroup()!=null&&contact.getTypeInGroup().endsWith("H")){
                iconShowRelatives.setText("园长");
                iconShowRelatives.setVisibility(View.VISIBLE);
            }else{
                iconShowRelatives.setVisibility(View.INVISIBLE);
            }
        }
        else{
            iconShowRelatives.setVisibility(View.INVISIBLE);
        }

        ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
        // A non-empty picture name is loaded through ImageLoader. Otherwise the default avatar is
        // set, which also replaces any image left in a recycled row.
        if (!StringUtil.isEmptyOrCharNull(contact.getPicture())) {
            String imageUrl = "http://images.example/" + contact.getPicture();
            ImageLoader.getInstance().displayImage(imageUrl, icon);
        } else {
            icon.setImageResource(R.drawable.avatar_default);
        }
        return convertView;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Group rows all share one layout, so any recycled view is reused as is.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.select_contacts_group_list_view, null);
        }
        TextView groupName = (TextView) convertView.findViewById(R.id.group_name);
        groupName.setText(groups.get(groupPosition).getName());
        ImageView indicator = (ImageView) convertView.findViewById(R.id.group_indicator);
        TextView simpleNameTv =(TextView)convertView.findViewById(R.id.organization_simpleName);
        String simpleName = groups.get(groupPosition).getDescription();
        // The description fills the organization_simpleName view and is hidden when empty.
        if (StringUtil.isEmptyOrCharNull(simpleName)) {
            simpleNameTv.setVisibility(View.GONE);
        }else {
            simpleNameTv.setVisibility(View.VISIBLE);
            simpleNameTv.setText(simpleName);
        }
        TextView onlineNum = (TextView) convertView.findViewById(R.id.online_count);
        // Shows the filtered member count from getChildrenCount.
        onlineNum.setText(String.valueOf(getChildrenCount(groupPosition)));
        if (isExpanded) {
            indicator.setImageResource(R.drawable.indicator_expanded_green);
        } else {
            indicator.setImageResource(R.drawable.indicator_unexpanded_green);
        }
        return convertView;
    }

    @Override
    public int getGroupHeaderState(int groupPosition, int childPosition) {
        // Example: with 3 children, childPosition 2 gives 2 and childPosition -1 on a collapsed
        // group gives 0. With 0 children, childPosition -1 equals childCount - 1 and gives 2
        // before the expansion check is reached.
        final int childCount = getChildrenCount(groupPosition);

        // 2: header pushed up, 0: header gone, 1: header visible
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
     * Refreshes the pinned header with the group's name and member count.
     */
    @Override
    public void configureGroupHeader(View header, int groupPosition,
                                     int childPosition, int alpha) {
        ((TextView)header.findViewById(R.id.group_name))
                .setText(groups.get(groupPosition).getName());
        ((TextView) header.findViewById(R.id.online_count)).setText(String.valueOf(getChildrenCount(groupPosition)));
    }

    /**
     * Header click status per group position, written and read by GroupContactsView through the
     * two methods below.
     */
    private HashMap<Integer, Integer> groupStatusMap = new HashMap<Integer, Integer>();
    @Override
    public void setHeaderViewClickStatus(int groupPosition, int status) {
        groupStatusMap.put(groupPosition, status);
    }

    @Override
    public int getHeaderViewClickStatus(int groupPosition) {
        // Positions never set report status 0.
        return groupStatusMap.containsKey(groupPosition)?groupStatusMap.get(groupPosition):0;
    }

    /**
     * Invite-button callback; it receives the same arguments getChildView was called with, and the
     * row's view in place of convertView.
     */
    public interface ItemClick {
        public void onClick(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // Null observers are skipped rather than passed to the base class, which rejects null.
        if (observer != null)
            super.unregisterDataSetObserver(observer);
    }


    /**
     * 给组成员进行基于首字母的排序
     */
    private Groups sortUsername(Groups group) {
        // Any exception is printed, and the group is still returned and added, possibly unsorted.
        try {
            List<Contacts> members = group.getContactMembers();
            if (members != null) {
                members = filledData(members);
                Collections.sort(members, new ContactsPinyinComparator());
                // Collections.sort is stable, so after this second pass members of equal type keep
                // their pinyin order.
                Collections.sort(members,new ContactsTypeComparator());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return group;
    }

    /**
     * 为组成员填充排序用的拼音首字母
     */
    private List<Contacts> filledData(List<Contacts> members) {
        // Mutates each contact in place and returns the same list.
        for (int i = 0; i < members.size(); i++) {
            Contacts contact = members.get(i);
            //汉字转换成拼音
            String pinyin = null;
            pinyin = characterParser.getSelling(contact.getRelationShow());

            // Only the first character decides the section letter: "zhang" gives "Z", and a first
            // character outside A-Z gives "#". An empty pinyin also gives "#".
            String sortString = pinyin.length() == 0 ? "#" : pinyin.substring(0, 1).toUpperCase();

            // 正则表达式, 判断首字母是否是英文字母
            if (sortString.matches("[A-Z]")) {
                // The full pinyin is stored as sortLetterCompletely in both branches; only the
                // section letter differs.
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

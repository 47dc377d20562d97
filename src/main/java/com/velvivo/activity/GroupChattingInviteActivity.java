/*
 * Lets the user pick contacts from a pinyin-sorted, searchable list and start a group chat with
 * them. Taps on the list or on the avatar grid add or remove entries in userSelected, which both
 * adapters and the confirm button's label read. Confirm registers joinListener, asks the session
 * manager to create a group, and records the chosen ids and names. When the group-joined callback
 * arrives, onJoined invites those ids, saves a cloud group record and a local group row, posts a
 * tip message as a new conversation, and opens the chat screen. onDestroy unregisters the
 * listener.
 */
package com.velvivo.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.Group;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvivo.BaseActivity;
import com.velvivo.R;
import com.velvivo.VelvivoApp;
import com.velvivo.adapter.GroupChatInviteListviewSortAdapter;
import com.velvivo.bean.SortModel;
import com.velvivo.bean.avobject.AVChatGroup;
import com.velvivo.cache.ContactsCache;
import com.velvivo.dao.Contacts;
import com.velvivo.dao.ContactsDao;
import com.velvivo.dao.Conversation;
import com.velvivo.dao.LocalChatGroup;
import com.velvivo.dao.Message;
import com.velvivo.fragment.ConversationFragment;
import com.velvivo.message.AVOSGroupChatMessageReceiver;
import com.velvivo.message.AVOSSessionManager;
import com.velvivo.message.AbstractGroupEventListener;
import com.velvivo.util.CharacterParser;
import com.velvivo.util.PinyinComparator;
import com.velvivo.util.ProgressDialogUtil;
import com.velvivo.util.StringUtil;
import com.velvivo.util.SystemMethod;
import com.velvivo.util.db.ConversationDBHelper;
import com.velvivo.util.db.MessageDBHelper;
import com.velvivo.view.SideBar;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GroupChattingInviteActivity extends BaseActivity {
    private Button btnLeft, btnRight;
    /**
     * 顶部标题
     */
    private TextView titleText;
    /**
     * 顶部控件
     */
    private View searchInputLL;
    private EditText searchInput;
    private View userAvatarDisplay;
    private GridView avatarGridView;
    /**
     * 展示控件
     */
    private ListView sortListView;
    private SideBar sideBar;
    private TextView dialog;
    /**
     * 数据源
     */
    private GroupChatInviteListviewSortAdapter adapter;
    private UserAvatarAdapter avatarAdapter;

    /**
     * Contacts the user has ticked, in tap order. The same list object is passed to avatarAdapter,
     * so any add or remove here shows in the avatar grid after refreshAvatarViewPager calls
     * notifyDataSetChanged.
     */
    private List<SortModel> userSelected = new ArrayList<SortModel>();

    private ProgressDialogUtil dialogUtil;
    private CharacterParser characterParser;
    private PinyinComparator pinyinComparator;

    /**
     * Account id to display name for everyone in the group. The confirm handler fills it, onJoined
     * adds the current user, and the map is then stored under key "m" in the cloud record.
     */
    private Map<String, String> members = new HashMap<String, String>();
    /**
     * Account ids to pass to group.invite; the current user is not in this list.
     */
    private List<String> inviteMembers = new ArrayList<String>();
    /**
     * Both strings are comma-joined and end with a trailing comma: picking ids 7 and 9 gives
     * localMembers "7,9,", and the names are joined the same way.
     */
    private String groupName, localMembers;

    /**
     * Every local contact, sorted by pinyin. filterData hands this same list to the adapter when
     * the query is empty.
     */
    private List<SortModel> sourcedataList = new ArrayList<SortModel>();

    /** One listener per screen, so a second tap on confirm does not add another. */
    private JoinListener joinListener = new JoinListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_group_invite);
        searchInput = (EditText) findViewById(R.id.search_input_tv);
        userAvatarDisplay = (View) findViewById(R.id.user_display);
        searchInputLL = (View) findViewById(R.id.search_input_ll);
        dialogUtil = new ProgressDialogUtil(this);
        initTitleView();
        initView();
    }

    /**
     * 初始化标题
     *
     */
    private void initTitleView() {
        btnLeft = (Button) findViewById(R.id.title_btn_left);
        btnRight = (Button) findViewById(R.id.title_btn_right);
        titleText = (TextView) findViewById(R.id.title_txt);
        // Scales the back icon to 20 dp high and keeps its aspect ratio: an intrinsic size of
        // 30x60 with 20 dp = 40 px gives width 30*40/60 = 20.
        Drawable img = getApplicationContext().getResources().getDrawable(R.drawable.back);
        int height = SystemMethod.dip2px(getApplicationContext(), 20);
        int width = img.getIntrinsicWidth() * height / img.getIntrinsicHeight();
        img.setBounds(0, 0, width, height);
        btnLeft.setText(R.string.back);
        btnLeft.setCompoundDrawables(img, null, null, null);
        titleText.setText(R.string.create_group_chat);

        btnLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                GroupChattingInviteActivity.this.finish();
                GroupChattingInviteActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
        // Confirm stays disabled until at least one contact is picked; both selection handlers
        // turn it back on or off from userSelected.size().
        btnRight.setEnabled(false);
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is registered before createGroup so that a joined event reaches it.
                // onJoined reads inviteMembers, members and groupName, and these are filled in the
                // loop below, after createGroup returns.
                dialogUtil.startProgressDialog("正在发起群聊");
                AVOSGroupChatMessageReceiver.registerGroupEventListener(joinListener);
                AVOSSessionManager.createGroup();
                StringBuffer sb = new StringBuffer();
                StringBuffer name = new StringBuffer();
                for (SortModel s : userSelected) {
                    sb.append(s.getAccountId()).append(",");
                    name.append(s.getName()).append(",");
                    members.put(String.valueOf(s.getAccountId()), s.getName());
                    inviteMembers.add(String.valueOf(s.getAccountId()));
                }
                groupName = name.toString();
                localMembers = sb.toString();
            }
        });

    }

    @Override
    protected void onDestroy() {
        AVOSGroupChatMessageReceiver.unregisterGroupEventListener(joinListener);
        super.onDestroy();
    }

    private void initView() {
        avatarAdapter = new UserAvatarAdapter(userSelected, getApplicationContext());
        avatarGridView = (GridView) findViewById(R.id.user_avatar_view_pager);
        avatarGridView.setAdapter(avatarAdapter);
        avatarGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping an avatar deselects that contact. It clears the flag, tells the sort
                // adapter which item changed, and removes the contact by grid position, which
                // matches the index in userSelected because the grid is backed by that list.
                SortModel s = userSelected.get(position);
                s.setSelected(false);
                adapter.someItemChange(s);
                userSelected.remove(position);
                refreshAvatarViewPager();
                // With nothing selected, confirm shows its plain label. Otherwise the label ends
                // with the count in parentheses, for example 2 after two picks.
                if (userSelected.size() == 0) {
                    btnRight.setEnabled(false);
                    btnRight.setText("确定");
                } else {
                    btnRight.setEnabled(true);
                    btnRight.setText("确定(" + userSelected.size() + ")");
                }
            }

        });
        // A transparent selector hides the grid's press highlight.
        avatarGridView.setSelector(new ColorDrawable(getResources().getColor(R.color.transparent)));

        characterParser = CharacterParser.getInstance();
        pinyinComparator = new PinyinComparator();
        sideBar = (SideBar) findViewById(R.id.sidrbar);
        dialog = (TextView) findViewById(R.id.dialog);
        sideBar.setTextView(dialog);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // Jumps the list to the first contact under the touched letter. A result of -1
                // means no contact has that letter, and the list stays where it is.
                int position = adapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    sortListView.setSelection(position);
                }
            }
        });

        sortListView = (ListView) findViewById(R.id.country_lvcountry);
        sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggles the tapped row. The row's selected flag and its membership in
                // userSelected are changed together, so the list checkmarks and the avatar grid
                // agree.
                if (((SortModel) adapter.getItem(position)).isSelected()) {
                    ((SortModel) adapter.getItem(position)).setSelected(false);
                    userSelected.remove(adapter.getItem(position));
                } else {
                    ((SortModel) adapter.getItem(position)).setSelected(true);
                    userSelected.add(((SortModel) adapter.getItem(position)));
                }
                adapter.notifyDataSetChanged();
                refreshAvatarViewPager();
                if (userSelected.size() == 0) {
                    btnRight.setEnabled(false);
                    btnRight.setText("确定");
                } else {
                    btnRight.setEnabled(true);
                    btnRight.setText("确定(" + userSelected.size() + ")");
                }
            }
        });
        // filledData fills sourcedataList, and the list is sorted before the adapter is built so
        // the sidebar sections line up from the start.
        filledData();
        Collections.sort(sourcedataList, pinyinComparator);
        adapter = new GroupChatInviteListviewSortAdapter(getApplicationContext(), sourcedataList);
        sortListView.setAdapter(adapter);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-filters on every edit, including deletions down to an empty query, which
                // restores the full list.
                filterData(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    searchInputLL.setBackgroundResource(R.drawable.input_bar_bg_active);
                } else {
                    searchInputLL.setBackgroundResource(R.drawable.input_bar_bg_inactive);
                }
            }
        });
    }

    private void refreshAvatarViewPager() {
        // The avatar strip is visible only while something is selected. Visibility changes only
        // when the count crosses between 0 and 1 or more; otherwise only the grid contents are
        // refreshed.
        if (userAvatarDisplay.getVisibility() == View.VISIBLE && userSelected.size() == 0) {
            userAvatarDisplay.setVisibility(View.GONE);
        } else if (userAvatarDisplay.getVisibility() == View.GONE && userSelected.size() > 0) {
            userAvatarDisplay.setVisibility(View.VISIBLE);
        }
        avatarAdapter.notifyDataSetChanged();
    }

    @SuppressLint("DefaultLocale")
    private List<SortModel> filledData() {
        sourcedataList.clear();
        List<SortModel> mSortList = new ArrayList<SortModel>();
        QueryBuilder<Contacts> qb = VelvivoApp.getInstance().getDaoSession().getContactsDao().queryBuilder();
        qb.where(ContactsDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser()));
        //本地联系人
        List<Contacts> datas = qb.list();
        for (int i = 0; i < datas.size(); i++) {
            SortModel sortModel = new SortModel();
            sortModel.setName(datas.get(i).getUserName());
            String pinyin = characterParser.getSelling(datas.get(i).getUserName());
            String sortString = pinyin.length() > 0 ? pinyin.substring(0, 1).toUpperCase() : "";
            if (sortString.matches("[A-Z]")) {
                sortModel.setSortLetters(sortString.toUpperCase());
            } else {
                sortModel.setSortLetters("#");
            }
            sortModel.setContent(datas.get(i).getSignature());
            sortModel.setImage(datas.get(i).getPicture());
            sortModel.setAccountId(datas.get(i).getUniqueId() == null ? 0l : datas.get(i).getUniqueId());
            sortModel.setServerId(datas.get(i).getUniqueId());
            sortModel.setSelected(false);
            sourcedataList.add(sortModel);
        }
        return sourcedataList;
    }

    /**
     * An empty query shows everything. Otherwise a contact is kept when its name contains the
     * query or its pinyin starts with it, so "zh" matches a name whose pinyin begins "zhang". The
     * result is re-sorted so the sidebar sections still work.
     */
    private void filterData(String filterStr) {
        List<SortModel> filterdataList = new ArrayList<SortModel>();
        if (TextUtils.isEmpty(filterStr)) {
            filterdataList = sourcedataList;
        } else {
            filterdataList.clear();
            for (SortModel sortModel : sourcedataList) {
                String name = sortModel.getName();
                if (name.indexOf(filterStr.toString()) != -1 || characterParser.getSelling(name).startsWith(filterStr.toString())) {
                    filterdataList.add(sortModel);
                }
            }
        }
        Collections.sort(filterdataList, pinyinComparator);
        adapter.updateListView(filterdataList);
    }

    /**
     * Draws one avatar per selected contact. It reads the shared userSelected list live, so the
     * count and positions always follow that list.
     */
    class UserAvatarAdapter extends BaseAdapter {
        private List<SortModel> selected;
        private Context context;

        public UserAvatarAdapter(List<SortModel> selected, Context context) {
            this.selected = selected;
            this.context = context;
        }

        @Override
        public int getCount() {
            return selected.size();
        }

        @Override
        public Object getItem(int position) {
            return selected.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SortModel item = selected.get(position);
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.group_invite_user_avatar_item, null);
                holder.avatar = (ImageView) convertView.findViewById(R.id.avatar_item_imageview);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // A non-empty image key is appended to a fixed base address and loaded asynchronously
            // by ImageLoader; an empty key shows the default avatar.
            if (!StringUtil.isEmptyOrCharNull(item.getImage())) {
                String imageUrl = "http://image.example/" + item.getImage();
                ImageLoader.getInstance().displayImage(imageUrl, holder.avatar);
            } else {
                holder.avatar.setImageResource(R.drawable.avatar_default);
            }

            return convertView;
        }

        class ViewHolder {
            ImageView avatar;
        }
    }

    /**
     * Receives the group-joined event for the group that confirm asked to create, and turns it
     * into stored records and an open chat.
     */
    public class JoinListener extends AbstractGroupEventListener {

        /**
         * The listener stays registered until this screen is destroyed, so later joins reach it
         * too: only the first, the group this screen created, is its own.
         */
        private boolean joined;

        @Override
        public void onJoined(Context context, Group group) {
            // The first join is handled; each later event returns here without effect.
            if (joined) {
                return;
            }
            joined = true;
            String me = String.valueOf(VelvivoApp.getCurrentUserId());
            group.invite(inviteMembers);
            members.put(me, ContactsCache.getSelf().getUserName());
            // Member id list with the current user first, then the invitees in tap order: user 5
            // inviting 7 and 9 gives [5, 7, 9].
            List<String> ids = new ArrayList<String>(inviteMembers);
            ids.add(0, me);
            // the cloud record the invited members' devices look the group up by
            AVChatGroup chatGroup = new AVChatGroup();
            chatGroup.setObjectId(group.getGroupId());
            chatGroup.put("name", groupName);
            chatGroup.put("owner", me);
            chatGroup.put("members", ids);
            chatGroup.put("m", members);
            // no class group: its own id, which matches no Groups row
            chatGroup.put("localGroupId", group.getGroupId());
            chatGroup.saveInBackground();
            LocalChatGroup local = new LocalChatGroup();
            local.setGroupId(group.getGroupId());
            local.setGroupName(groupName);
            // Local members string with the current user in front of localMembers, for example
            // "5,7,9,".
            local.setMembers(me + "," + localMembers);
            local.setGroupOwner(me);
            local.setOwner(me);
            local.setCreateTime(String.valueOf(System.currentTimeMillis()));
            // The new row gets status 0, and its creation time is stored as epoch milliseconds in
            // a string.
            local.setStatus(0);
            local.setLocalGroupId(group.getGroupId());
            VelvivoApp.getInstance().getDaoSession().getLocalChatGroupDao().insertOrUpdateChatGroup(local);
            Conversation c = new Conversation();
            c.fromMessage(makeTipsMessage(chatGroup));
            c.setChatType(2);
            c.setName(groupName);
            // If the conversation list is live, the conversation is added there; otherwise it is
            // only saved to the database.
            if (ConversationFragment.getInstance() != null) {
                ConversationFragment.getInstance().addItem(c);
            } else {
                ConversationDBHelper.saveConversation(c);
            }
            // Closes the progress dialog, opens the chat as type 2 with the new group id, and
            // finishes this screen so back does not return to the picker.
            dialogUtil.stopProgressDialog();
            Intent i = new Intent(GroupChattingInviteActivity.this, ChattingActivity.class);
            i.putExtra("chatId", group.getGroupId());
            i.putExtra("chatType", 2);
            startActivity(i);
            finish();
        }

        /**
         * Builds the tip text, saves the message, and returns it so the conversation can be built
         * from it. If the record's owner is the current user, the text names the group. Otherwise
         * it names the owner's relation label and then every display name in the member map, with
         * a separator only after entries that are neither the current user nor the owner and are
         * not last.
         */
        private Message makeTipsMessage(AVChatGroup group) {

            StringBuffer content = new StringBuffer();
            if(group.getOwner().equals(String.valueOf(VelvivoApp.getCurrentUserId()))){
                content.append ("你邀请").append (groupName).append ("加入了群聊");
            }else{
                Map<String, String> members = group.getMembers();
                Contacts owner = ContactsCache.get(group.getOwner());
                content.append (owner.getRelationShow ()).append ("邀请你加入群聊,参与群聊的人还有：");
                Iterator<String> it = members.keySet().iterator();
                while(it.hasNext()){
                    String uid = it.next();
                    content.append(members.get(uid));
                    if(!uid.equals(VelvivoApp.getCurrentUserId()) && !uid.equals(group.getOwner())){
                        if(it.hasNext()){
                            content.append("、");
                        }
                    }
                }
            }
            Message m = new Message();
            m.makeTipsMessage(content.toString(), group.getGroupId(), 1);
            MessageDBHelper.saveOrUpdateMessage(m);
            return m;
        }

    }


}

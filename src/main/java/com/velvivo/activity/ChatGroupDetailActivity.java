/*
 * Shows a chat group's detail screen. init loads the locally stored group, filters its members
 * through the contacts cache and the group relation table, and fills the member grid and group
 * name. initView then wires the clear-history, no-disturb, member-tap and quit actions. The
 * no-disturb toggle only edits the shared Settings object in memory; finishActivity commits it and
 * refreshes the conversation list's marker. Quitting sends a REST delete, then leaves the
 * messaging group, reloads group contacts, deletes local messages and marks the local group record
 * with status 1.
 */
package com.velvivo.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.FindCallback;
import com.loopj.android.http.highversion.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvivo.BaseActivity;
import com.velvivo.R;
import com.velvivo.VelvivoApp;
import com.velvivo.bean.Settings;
import com.velvivo.bean.avobject.AVChatGroup;
import com.velvivo.bean.avobject.ChatGroup;
import com.velvivo.cache.ContactsCache;
import com.velvivo.dao.CgRel;
import com.velvivo.dao.CgRelDao;
import com.velvivo.dao.Contacts;
import com.velvivo.dao.Groups;
import com.velvivo.dao.GroupsDao;
import com.velvivo.dao.LocalChatGroup;
import com.velvivo.fragment.ConversationFragment;
import com.velvivo.message.AVOSSessionManager;
import com.velvivo.net.RestClient;
import com.velvivo.task.DeleteMessageTask;
import com.velvivo.task.InitUserInfo;
import com.velvivo.util.Collections;
import com.velvivo.util.ProgressDialogUtil;
import com.velvivo.util.SettingsUtil;
import com.velvivo.util.StringUtil;
import com.velvivo.view.ActionBarView;
import com.velvivo.view.CustomToast;
import com.velvivo.view.NoScrollGridView;
import com.velvivo.view.RoundImageView;
import com.velvivo.view.dialog.NotitleConfimDialog;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class ChatGroupDetailActivity extends BaseActivity {

	private ActionBarView titleBar;
	/**
	 * Members shown in the grid. The adapter holds this same list, so a grid position indexes it
	 * directly in the item click handler.
	 */
	List<Contacts> contacts = new ArrayList<Contacts>();
	private NoScrollGridView userList;
	private TextView chatGroupName;
	private Button quit;
	private View chatPictureHistory;
	private View clearChatHistory;
	private View groupName;
	private ToggleButton nodisturbButton;
	private ImageView nodisturbImage;
	private View clearChathistory;
	private String groupId;
	private LocalChatGroup localChatGroup;
	/**
	 * Groups row matched by the local group id in init. It is null when no local chat group exists
	 * or no row matches, and then quit only leaves the messaging group.
	 */
	private Groups group;
	private Context context;
	/**
	 * Application-wide settings object. No-disturb edits change it in place and are saved only
	 * when finishActivity commits it.
	 */
	Settings setting = VelvivoApp.getSettins();
	private ProgressDialogUtil progressDialogUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_group_detail);
		context = this;
		// Group id from the launching intent. It keys the local lookup, the no-disturb list,
		// message deletion and the messaging session group.
		groupId = getIntent().getStringExtra("groupId");
		progressDialogUtil = new ProgressDialogUtil(this);
		// Started before init. init stops it once a local group has been loaded, and the catch
		// below stops it if init throws.
		progressDialogUtil.startProgressDialog("正在获取群组信息");
		// These views are found before init runs because init sets the grid adapter, the group
		// name and the quit button's visibility.
		userList = (NoScrollGridView) findViewById(R.id.chat_group_member_list);
		chatGroupName = (TextView) findViewById(R.id.chat_group_name);
		quit = (Button) findViewById(R.id.quit);
		// Any exception during setup is reported to analytics and swallowed. A failure in init
		// still lets the title bar and listeners be set up.
		try{
		init();
		}catch(Exception e){
			AVAnalytics.onError(context, e.getMessage());
			progressDialogUtil.stopProgressDialog();
		}
		try{
		initTitleView();
		initView();
		}catch(Exception e){
			AVAnalytics.onError(context, e.getMessage());
		}
	} 
	
	@Override
	protected void onResume() {
		super.onResume();
		AVAnalytics.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AVAnalytics.onPause(this);
	}

	private void initTitleView() {
		titleBar = (ActionBarView) findViewById(R.id.title_bar);
		titleBar.setLeft(R.drawable.back, R.string.back);
		titleBar.setTitleText("聊天信息");
		titleBar.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishActivity();
			}
		});
	}

	private void initView() {
		nodisturbButton =(ToggleButton) findViewById(R.id.no_disturb_button);
		nodisturbImage = (ImageView) findViewById(R.id.no_disturb_image);
		clearChathistory = findViewById(R.id.clear_chat_history);
		clearChathistory.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NotitleConfimDialog dialog = new NotitleConfimDialog(ChatGroupDetailActivity.this,R.style.listview_AlertDialog_style, new NotitleConfimDialog.ConfirmListener() {
					
					@Override
					public void onConfirm(Object param) {
						progressDialogUtil.startProgressDialog("正在删除..");
						// Passes false and the progress helper, while the quit path passes true
						// and no helper.
						new DeleteMessageTask(groupId,false,progressDialogUtil).execute();
					}
					
					@Override
					public void onCancle() {
					}
				});
				dialog.setContent("确定清空群的聊天记录吗？");
				dialog.show();
			}
		});
		// The starting toggle state comes from whether the saved no-disturb list already holds
		// this group id.
		if(setting.getNodisturb().contains(groupId)){
			nodisturbButton.setChecked(true);
			nodisturbImage.setImageResource(R.drawable.switch_on);
		}else{
			nodisturbButton.setChecked(false);
			nodisturbImage.setImageResource(R.drawable.switch_off);
		}
		nodisturbButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				// The separate switch image is swapped on every change so that it tracks the
				// checked state.
				nodisturbImage.setImageResource(isChecked?R.drawable.switch_on:R.drawable.switch_off);
				if(isChecked){
					// A fresh copy is edited and set back instead of the returned list. The
					// contains check keeps the id to one entry, so switching on twice still leaves
					// a single occurrence.
					List<String> ns = setting.getNodisturb();
					List<String> nns = new ArrayList<String>();
					Collections.copyList(nns, ns);
					if(!nns.contains(groupId)){
						nns.add(groupId);
					}
					setting.setNodisturb(nns);
					
				}else{
					List<String> ns = setting.getNodisturb();
					List<String> nns = new ArrayList<String>();
					Collections.copyList(nns, ns);
					if(nns.contains(groupId)){
						// remove(Object) drops the first matching id. Because adding avoids
						// duplicates, that clears the group from the list.
						nns.remove(groupId);
					}
					setting.setNodisturb(nns);
				}
			}
		});
		userList.setSelector(R.drawable.gridview_item_selector_transparent);
		userList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@SuppressLint("ResourceAsColor")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Grid positions match indexes in contacts because the adapter was built on this
				// list.
				Contacts c = contacts.get(position);
				Intent i = new Intent(context,UserInfoActivity.class);
				i.putExtra("userid", c.getUniqueId());
				startActivity(i);        
				overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
			}
		});
		quit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NotitleConfimDialog dialog = new NotitleConfimDialog(context,R.style.listview_AlertDialog_style, new NotitleConfimDialog.ConfirmListener() {
					@Override
					public void onConfirm(Object param) {
						progressDialogUtil.startProgressDialog("正在退出");
							AVChatGroup g = new AVChatGroup();
							g.setObjectId(groupId);
							// Without a Groups row the REST call and all local cleanup are
							// skipped, and the messaging group is simply left.
							if(group != null){
								// Groups of type F or S, in any letter case, cannot be quit. init
								// also hides the quit button for them, so this check repeats that
								// rule.
								if(group.getGroupType().toUpperCase().equals("F")||group.getGroupType().toUpperCase().equals("S")){
									CustomToast.showToast(getApplicationContext(), "无法退出该组");
								}else{
								// The exit request path ends with the group row's relation id, not
								// the chat group id.
								RestClient.delete("baby/exit/clazz/"+group.getRelationId(), new JsonHttpResponseHandler(){
									@Override
									public void onSuccess(int statusCode,Header[] headers, JSONObject response){
										// Success order: leave the messaging group, reload group
										// contacts, delete messages with the true flag, then set
										// status 1 on the local record and persist it.
										AVOSSessionManager.getGroup(groupId).quit();
										new InitUserInfo().initGroupContacts();
										new DeleteMessageTask(groupId,true).execute();
										localChatGroup.setStatus(1);
										VelvivoApp.getInstance().getDaoSession().getLocalChatGroupDao().update(localChatGroup);
										progressDialogUtil.stopProgressDialog();
									}
									public void onFailure(int statusCode,Header[] headers,String responseString,Throwable throwable){
										// A failure callback carrying status 200 is handled like
										// success. It also closes the open chat screen and this
										// screen when that chat belongs to this group. Any other
										// status shows a network toast.
										if(statusCode == 200){
											AVOSSessionManager.getGroup(groupId).quit();
											new InitUserInfo().initGroupContacts();
											new DeleteMessageTask(groupId,true).execute();
											localChatGroup.setStatus(1);
											VelvivoApp.getInstance().getDaoSession().getLocalChatGroupDao().update(localChatGroup);
											if(ChattingActivity.getInstance()!=null&&ChattingActivity.getInstance().getFriendId().equals(localChatGroup.getGroupId())){
												ChattingActivity.getInstance().finish();
												ChatGroupDetailActivity.this.finish();
											}
										}else{
											CustomToast.showToast(getApplicationContext(), "无法连接网络");
										}
										progressDialogUtil.stopProgressDialog();
									}
								});
								}
							}else{
								AVOSSessionManager.getGroup(groupId).quit();
								progressDialogUtil.stopProgressDialog();
							}
						}
					@Override
					public void onCancle() {
					}
				});
				dialog.setContent("删除并退出后，将退出班级并不再接收此群聊消息");
				dialog.show();
			}
		});
	}

	private void finishActivity() {
		// Settings are committed here, so no-disturb changes are saved only when the screen closes
		// through the back arrow or the back key.
		SettingsUtil.commitSettings(context, setting);
		if(ConversationFragment.getInstance()!=null){
			// Lets the conversation list redraw this group's no-disturb marker after a possible
			// change.
			ConversationFragment.getInstance().updateNoDisturbMark(groupId);
		}
		finish();
		overridePendingTransition(R.anim.fade_in, R.anim.zoomout);
	}

	private void init() {
		// A local record drives the whole screen. When it is absent, only a remote group query is
		// started.
		LocalChatGroup c = VelvivoApp.getInstance().getDaoSession().getLocalChatGroupDao().getLocalChatGroup(groupId);
		CgRelDao cgRelDao = VelvivoApp.getInstance().getDaoSession().getCgRelDao();
		QueryBuilder<CgRel> qbCgRel = cgRelDao.queryBuilder();
		if(c != null){
			this.localChatGroup = c;
			// Members are stored as one comma-separated id string. For example "a,b,c" yields
			// three ids, each looked up in the contacts cache.
			List<String> ms = Arrays.asList(c.getMembers().split(","));
			for(String s : ms){
				Contacts contact = ContactsCache.get(s);
				// Only contacts present in the cache with status 0 are considered.
				if(contact!=null&&contact.getStatus().intValue() == 0){
					// fresh builder per member so conditions don't accumulate
					qbCgRel = cgRelDao.queryBuilder();
					qbCgRel.where(CgRelDao.Properties.ContactsId.eq(contact.getUniqueId()),CgRelDao.Properties.GroupsId.eq(c.getLocalGroupId()));
					CgRel cg = qbCgRel.unique();
					// A member whose relation row in this group has type H is left out. A member
					// with no relation row is kept.
					if(cg!=null&&"H".equals(cg.getTypeInGroup())){
						continue;
					}else{
						contacts.add(contact);
					}
				}
			}
			// The adapter shares the contacts list instead of copying it.
			UserAdapter u = new UserAdapter(contacts,this);
			userList.setAdapter(u);
			chatGroupName.setText(localChatGroup.getGroupName());
			
			QueryBuilder<Groups> gqb = VelvivoApp.getInstance().getDaoSession().getGroupsDao().queryBuilder();
			gqb.where(GroupsDao.Properties.Id.eq(c.getLocalGroupId()));
			group = gqb.unique();
			// Hides quit for F and S groups. A null group or any other type leaves the button
			// visible.
			if(group!=null&&(group.getGroupType().toUpperCase().equals("F")||group.getGroupType().toUpperCase().equals("S"))){
				quit.setVisibility(View.GONE);
			}
			progressDialogUtil.stopProgressDialog();
		}else{
			ChatGroup group = new ChatGroup();
			group.queryGroup(groupId, new FindCallback<ChatGroup>() {
				public void done(List<ChatGroup> groups, AVException e) {
				}
			});
		}
	}

	private String getMembers(List<String> members) {
		StringBuffer sb = new StringBuffer();
		for(String s : members){
			sb.append(s).append(",");
		}
		return sb.toString();
	}

	@Override
	public void onBackPressed() {
		finishActivity();
	}

	/**
	 * Feeds the member grid: each cell shows a contact's relation label and avatar.
	 */
	class UserAdapter extends BaseAdapter {

		private List<Contacts> contacts;
		private LayoutInflater inflater;

		public UserAdapter(List<Contacts> contacts, Context context) {
			this.contacts = contacts;
			this.inflater = LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			return contacts.size();
		}
		@Override
		public Object getItem(int position) {
			return contacts.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Contacts c = contacts.get(position);
			ViewHolder holder = null;
			// Recycled cells reuse the ViewHolder stored in the tag, so child views are looked up
			// only when a cell is first inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.group_detail_user_list_item, null);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.avatar = (RoundImageView) convertView.findViewById(R.id.avatar);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.name.setText(c.getRelationShow());
			// An empty or null-like picture value shows the default avatar. Otherwise ImageLoader
			// fetches the picture path appended to the fixed image host.
			if(StringUtil.isEmptyOrCharNull(c.getPicture())){
				holder.avatar.setImageResource(R.drawable.avatar_default);
			}else{
				ImageLoader.getInstance().displayImage("http://image.host.example/"+c.getPicture(), holder.avatar);
			}
			return convertView;
		}
	}

	/**
	 * Caches a grid cell's avatar and name views between getView calls.
	 */
	class ViewHolder {
		public RoundImageView avatar;
		public TextView name;
	}
}

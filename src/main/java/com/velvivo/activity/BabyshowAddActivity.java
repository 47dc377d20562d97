/*
 * Lets the user compose and publish a post, either a new top-level item or a reply into an
 * existing one identified by mainBabyshowId, with text, up to six photos, an optional web link and
 * target groups. onCreate reads the intent extras and, for replies, resolves the initiating groups
 * from the local greenDAO database. initView wires the photo grid, the group picker, the title and
 * content fields and link detection. saveForServer validates the input, then httpRequestAsyncTask
 * runs on a worker thread, writes the local rows and starts NoticeAndShowAsyncTask. mHandler then
 * updates the list fragments and closes the screen.
 */
package com.velvivo.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.avos.avoscloud.AVAnalytics;
import com.velvivo.BaseActivity;
import com.velvivo.R;
import com.velvivo.VelvivoApp;
import com.velvivo.adapter.show.SelectPictureGridAdapter;
import com.velvivo.bean.BabyshowSubject;
import com.velvivo.bean.IndexUserInfo;
import com.velvivo.cache.ContactsCache;
import com.velvivo.dao.Babyshow;
import com.velvivo.dao.BabyshowDao;
import com.velvivo.dao.Contacts;
import com.velvivo.dao.Groups;
import com.velvivo.dao.GroupsDao;
import com.velvivo.dao.IndexShare;
import com.velvivo.dao.IndexShareDao;
import com.velvivo.dao.IndexShow;
import com.velvivo.dao.IndexShowAttachment;
import com.velvivo.dao.IndexShowAttachmentDao;
import com.velvivo.dao.IndexShowDao;
import com.velvivo.dao.Share;
import com.velvivo.dao.ShowAttachment;
import com.velvivo.dao.ShowAttachmentDao;
import com.velvivo.fragment.ShowTopFragment;
import com.velvivo.fragment.show.ShowListFragment;
import com.velvivo.fragment.show.WorkListFragment;
import com.velvivo.task.NoticeAndShowAsyncTask;
import com.velvivo.util.DateUtils;
import com.velvivo.util.GroupQueryUtil;
import com.velvivo.util.PreferencesUtil;
import com.velvivo.util.ProgressDialogUtil;
import com.velvivo.util.StringUtil;
import com.velvivo.view.ActionBarView;
import com.velvivo.view.CustomToast;
import com.velvivo.view.NoScrollGridView;
import com.velvivo.view.ParseEditText;
import com.velvivo.view.dialog.ChoiceGroupsDialog;
import com.velvivo.view.dialog.ConfirmDialog;

import de.greenrobot.dao.query.QueryBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * 发布照片
 *
 */
@SuppressLint("HandlerLeak")
public class BabyshowAddActivity extends BaseActivity implements View.OnClickListener{
	
	/**
	 * Set in onCreate and cleared in finish, so getInstance returns null once the screen has
	 * closed; it also serves as the Context for toasts, dialogs and intents.
	 */
	private static BabyshowAddActivity instance;
	private ActionBarView actionBarView;//标题栏
	private NoScrollGridView noScrollGridView;
	private SelectPictureGridAdapter adapter;
	private ParseEditText babyshowContent;
//	查询分配的是id
	private long mainBabyshowId;
	/**
	 * Title of the parent item when replying; saveForServer and httpRequestAsyncTask use it as the
	 * post title in place of the title field.
	 */
	private String mainBabyshowTitle;
	private EditText babyshowTitle;
	
	private TextView selectCountTv;
	private ImageView selectGroupIcon;
	private TextView selectGroupTip,selectedGroupName;
	private RelativeLayout rlSelectGroup;
	private View linkView;
	private TextView linkTitleTv;
	
	/**
	 * Request code for ShowImageActivity; onActivityResult also handles IMAGE_CAPTURE, whose
	 * result carries one path under "path".
	 */
	final int SELECT_PHOTO_REQUEST = 0;
	final int IMAGE_CAPTURE = 1;
//	总共展示6张图片，从0开始
	private int maxAttachmentCount = 6;
	/**
	 * Raised by handleSelectPhoto and lowered by deletePhoto; maxAttachmentCount minus this value
	 * is the remaining quota sent to the picker as canSelectCount, e.g. 6 - 2 = 4.
	 */
	private int selectAttachmentCount = 0;
	
	private ProgressDialogUtil progressDialogUtil;
	
	/**
	 * Target groups. For replies onCreate fills them, initView fills them when only one group is
	 * available, and DialogDone replaces them; saveForServer will not publish while the list is
	 * empty.
	 */
	private List<Groups> selectedGroups = new ArrayList<>();
	private List<String> selectedPhotos = new ArrayList<>();
	/**
	 * 0 gives the share title in initTitleView, and any other value gives the coursework title;
	 * type also picks where candidate groups come from and which list fragments are refreshed
	 * after saving.
	 */
	private int type = 0;
	/**
	 * Set by link detection and by ParseHtmlListener.done, and cleared by the long-press removal;
	 * a non-null value adds Share and IndexShare rows and lets a post without text or photos pass
	 * validation.
	 */
	private String linkUrl;
	private String linkTitle;
	private boolean needOriginal = false;
	/**
	 * Set when saveForServer had to open the group picker, so that DialogDone resumes the save
	 * once groups are chosen.
	 */
	private boolean isCanSave = false;
	/**
	 * Makes only the first URL typed start a ParseTask; only the long-press removal resets it, so
	 * a later URL can be parsed again.
	 */
	private boolean isParse = false;
	@Override
	protected void onResume() {
		super.onResume();
		// Analytics session tracking, paired with the call in onPause.
		AVAnalytics.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		AVAnalytics.onPause(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before the reply branch below, which passes instance to its toasts.
		BabyshowAddActivity.instance = this;
		setContentView(R.layout.activity_babyshow_add);
		Bundle extras = getIntent().getExtras();
		if(extras!=null){
			this.mainBabyshowTitle = extras.getString("mainBabyshowTitle");
			this.mainBabyshowId = extras.getLong("mainBabyshowId");
			this.type = extras.getInt("type");
		}else{
			this.mainBabyshowTitle = "活动";
			this.mainBabyshowId = 0;
		}
		// A positive id means a reply into an existing item; the item's index row must still exist
		// locally.
		if(this.mainBabyshowId>0){
			// 标题存在，即回复
			QueryBuilder<IndexShow> qbIndexShow = VelvivoApp.getInstance().getDaoSession().getIndexShowDao().queryBuilder();
			// greenDAO unique() returns null when no row matches, which here means the item was
			// deleted.
			IndexShow indexShow = qbIndexShow.where(IndexShowDao.Properties.MainBabyshowId.eq(mainBabyshowId)).unique();
			if(indexShow==null){
				CustomToast.showToast(instance, "活动已被删除，无法发布内容");
				this.finish();
				return;
			}
			// The initiating group ids are stored comma-separated, e.g. "3,7" becomes ["3","7"]
			// for the IN query.
			List<String> groupids = Arrays.asList(indexShow.getInitiateGroupIds().split(","));
			GroupsDao groupsDao = VelvivoApp.getInstance().getDaoSession().getGroupsDao();
			List<Groups> groups = groupsDao.queryBuilder().where(GroupsDao.Properties.Id.in(groupids)).list();
			// num counts the groups added so far, so the separator goes before every name except
			// the first, e.g. groups A and B give "A  ,  B".
			int num = 0;
			StringBuilder postGroupName = new StringBuilder();
			List<Groups> initGroups = new ArrayList<Groups>();
			for (Groups g:groups) {
				if(g!=null){
					if(num>0){
						postGroupName.append("  ,  ");
					}
					initGroups.add(g);
					postGroupName.append(g.getName());
					num++;
				}
			}
			// None of the initiating groups is known locally any more, so the list for the current
			// type is refreshed and the screen closes without publishing.
			if(initGroups==null||initGroups.size()==0){
				CustomToast.showToast(instance, "你已被移出此组，无法发布内容");
				if(this.type==0&&ShowListFragment.getInstance()!=null){
					ShowListFragment.getInstance().onRefresh();
				}
				if(this.type==1&&WorkListFragment.getInstance()!=null){
					WorkListFragment.getInstance().onRefresh();
				}
				if(this.type==1&&WorkActivity.getInstance()!=null){
					WorkActivity.getInstance().onRefresh();
				}
				this.finish();
				return;
			}
			// Replies always go to the initiating groups, so these groups are preselected and the
			// picker row is hidden.
			this.selectedGroups.addAll(initGroups);
			((TextView)this.findViewById(R.id.babyshow_title_hint)).setText(mainBabyshowTitle);
			((TextView)this.findViewById(R.id.select_group_tv)).setText("发布至《 "+postGroupName.toString()+" 》");
			this.findViewById(R.id.babyshow_title_hint).setVisibility(View.VISIBLE);
			this.findViewById(R.id.rl_select_group).setVisibility(View.GONE);
		}else{
			this.findViewById(R.id.rl_select_group).setVisibility(View.VISIBLE);
			this.findViewById(R.id.babyshow_title).setVisibility(View.VISIBLE);
		}
		initView();
		progressDialogUtil = new ProgressDialogUtil(instance);
	}

	private void initView() {
		noScrollGridView = (NoScrollGridView) this.findViewById(R.id.select_picture_gridview);
		adapter = new SelectPictureGridAdapter(this);
		noScrollGridView.setAdapter(adapter);
		noScrollGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow( BabyshowAddActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				// A tap on the cell just after the last photo (position equal to the photo count,
				// e.g. 2 with two photos) opens the picker; a tap on any earlier cell opens the
				// browser at that photo.
				if(position==selectedPhotos.size()){
					Intent intent = new Intent(instance,ShowImageActivity.class);
					intent.putExtra("canSelectCount",maxAttachmentCount-selectAttachmentCount);
					intent.putExtra("needOriginal",needOriginal);
					startActivityForResult(intent,SELECT_PHOTO_REQUEST);
					overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
				}else{
                    Intent intent = new Intent(instance,BrowsePhotoActivity.class);
                    Bundle bundle = new Bundle();
                    // The cast holds because selectedPhotos is created as an ArrayList and is only
                    // changed in place afterwards.
                    bundle.putStringArrayList("paths",(ArrayList<String>) selectedPhotos);
                    bundle.putInt("position",position);
                    bundle.putInt("type",0);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
				}
			}
		});
		selectCountTv = (TextView) this.findViewById(R.id.select_count_tv);
		selectGroupIcon = (ImageView) this.findViewById(R.id.select_group_icon);
		initTitleView();
		selectGroupTip = (TextView) this.findViewById(R.id.select_group_tip);
		selectedGroupName = (TextView) this.findViewById(R.id.select_group_tv);
		rlSelectGroup = (RelativeLayout) this.findViewById(R.id.rl_select_group_item);
		
		
//		判断有多少个组，可以由登录状态中选择分组
		if(this.type==1&&this.mainBabyshowId==0){
			//工作的界面 且发新作业
			String managerGroupIds = PreferencesUtil.getString(this, PreferencesUtil.getKey("managerGroupIds"), "manager_group_info");
			// Posting a new homework item needs the managerGroupIds preference; if it is empty the
			// screen closes.
			if(StringUtil.isEmptyOrCharNull(managerGroupIds)){
				this.finish();
				return;
			}
			String[] str = managerGroupIds.split(",");
			// With exactly one id the group is fixed: it is loaded for the current user, the
			// picker is hidden, and the screen closes if the group is not stored locally.
			if(str.length==1){
				//只有一个组能发布作业
				long groupid = Long.valueOf(str[0]);
				this.rlSelectGroup.setVisibility(View.GONE);
				GroupsDao groupsDao = VelvivoApp.getInstance().getDaoSession().getGroupsDao();
				Groups g = groupsDao.queryBuilder().where(GroupsDao.Properties.Id.eq(groupid),GroupsDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser())).unique();
				if(g==null){
					finish();
					return;
				}
				selectedGroupName.setText("发布至《 "+g.getName()+" 》");
				this.selectedGroups.add(g);
			}else{
				//有多个组能发布作业
				rlSelectGroup.setOnClickListener(this);
			}
		}else{
			//发布分享
			List<Groups> gs = GroupQueryUtil.getMyGroups();
			// For shares, a single group from getMyGroups is preselected; with none or several,
			// the picker row becomes clickable instead.
			if(gs.size()==1){
				this.selectedGroupName.setText("发布至《 "+gs.get(0).getName()+" 》");
				this.selectedGroups.add(gs.get(0));
			}else{
				rlSelectGroup.setOnClickListener(this);
			}
		}
		babyshowTitle = (EditText) this.findViewById(R.id.babyshow_title);
		if(this.type==1&&this.mainBabyshowId==0){
			// New homework starts with today's date plus a suffix as its title, so back() always
			// asks for confirmation unless the user clears the field.
			babyshowTitle.setText(DateUtils.toToday(System.currentTimeMillis())+"作业");
		}
		babyshowContent = (ParseEditText) this.findViewById(R.id.babyshow_content);
		babyshowContent.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				// The whole text is scanned again on every change; the pattern matches an http or
				// https scheme, dot-separated host labels and an optional path.
				String editable = babyshowContent.getText().toString();
                String regex = "(http|https):\\/\\/[a-zA-Z0-9\\-_]+(\\.[a-zA-Z0-9\\-_]+)+([a-zA-Z0-9\\-\\.,@?^=%&amp;:/~\\+#-_]+[a-zA-Z0-9\\-\\@?^=%&amp;/~\\+#-_])?";
                Pattern p = Pattern.compile(regex);
                Matcher m = p.matcher(editable);
                if(m.find()&&!isParse){
                	// This must happen before setText below, because setText calls this listener
                	// again and the flag stops a second parse.
                	isParse = true;
                	linkUrl =  m.group(0);
                	CustomToast.showToast(VelvivoApp.getInstance(), "正在解析链接", CustomToast.SHOW_TIME);
                	// Every occurrence of the URL is removed from the text; the link is shown in
                	// the link row instead, and processing() shows the placeholder there.
                	babyshowContent.setText(editable.replace(linkUrl, ""));
                	babyshowContent.getListener().processing(linkUrl);
                	new ParseTask().execute();
                }
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		linkView = this.findViewById(R.id.rl_link);
		linkTitleTv = (TextView) this.findViewById(R.id.link_title);
		// processing() shows the placeholder while ParseTask runs, and done() fills in the fetched
		// title and records the URL and title used when saving.
		babyshowContent.setListener(new ParseEditText.ParseHtmlListener(){
			@Override
			public void done(String title,String url) {
				linkView.setVisibility(View.VISIBLE);
				linkTitleTv.setText(title);
				linkUrl = url;
				linkTitle = title;
			}
			@Override
			public void processing(String url) {
				babyshowContent.setHint("分享了一个链接");
				linkView.setVisibility(View.VISIBLE);
				linkTitleTv.setText("链接解析中,长按可删除");
			}
		});
		linkView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Opens the link, passing the row's current label as the page title.
				Intent intent = new Intent(BabyshowAddActivity.this,WebViewActivity.class);
				intent.putExtra("title", linkTitleTv.getText());
				intent.putExtra("url", linkUrl);
				startActivity(intent);
				overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
			}
		});
		linkView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				// On confirmation the link row is hidden and the link state is cleared, so the
				// post is saved without a Share row.
				ConfirmDialog dialog = new ConfirmDialog(instance, R.style.listview_AlertDialog_style, new ChoiceGroupsDialog.DialogDoneListener(){
					@Override
					public void onCancle() {	}

					@Override
					public void onDone(Object param) {
						linkView.setVisibility(View.GONE);
						linkUrl = null;
						linkTitle = null;
						isParse = false;
					}
				}, "确定","取消");
				dialog.setTitle("删除分享");
				dialog.setContent("确定删除您分享的链接");
				dialog.show();
				// Returning true consumes the long press, so the click listener does not also open
				// the page.
				return true;
			}
		});
	}
	/**
	 * Removes the first entry equal to path and updates the counter, e.g. three photos become
	 * "已选2张，还剩4张".
	 */
	public void deletePhoto(String path){
		selectAttachmentCount--;
		selectCountTv.setText("上传图片，已选"+selectAttachmentCount+"张，还剩"+(maxAttachmentCount-selectAttachmentCount)+"张可选");
		selectedPhotos.remove(path);
		adapter.setPaths(selectedPhotos);
		adapter.notifyDataSetChanged();
	}
	public static BabyshowAddActivity getInstance(){
		return instance;
	}
	@Override
	public void finish() {
		// Cleared before finishing so getInstance stops returning a closing screen.
		instance = null;
		System.gc();
		super.finish();
	}
	private void initTitleView() {
		actionBarView = (ActionBarView) this.findViewById(R.id.action_bar);
		if(this.type==0){
			actionBarView.setTitleText("发布分享");
		}else{
			actionBarView.setTitleText("发布课业");
		}
		// The left button goes through back() for confirmation, and the right button starts
		// saveForServer.
		actionBarView.setLeft(R.drawable.back, R.string.cancel);
		actionBarView.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
		
		actionBarView.setRight(R.drawable.edit_save, "");
		actionBarView.setRightOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				saveForServer();
			}
		});
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode==SELECT_PHOTO_REQUEST){
			if(resultCode==RESULT_OK){
				Bundle bundle = data.getExtras();
				// The picker returns the chosen paths and the original-size flag, which is sent
				// back on the next picker launch.
				List<String> paths = bundle.getStringArrayList("selectPhotoPaths");
				needOriginal = bundle.getBoolean("needOriginal");
				handleSelectPhoto(paths);
			}
		}else if(requestCode==IMAGE_CAPTURE){
			if(resultCode==RESULT_OK){
				List<String> paths = new ArrayList<String>();
				paths.add(data.getExtras().getString("path"));
				handleSelectPhoto(paths);
			}
		}
	}
	//处理选择的图片
	private void handleSelectPhoto(List<String> paths) {
		// Appends to the current selection, e.g. two photos plus three returned gives five,
		// leaving one.
		selectedPhotos.addAll(paths);
		adapter.setPaths(selectedPhotos);
		adapter.notifyDataSetChanged();
		selectAttachmentCount += paths.size();
		selectCountTv.setText("上传图片，已选"+selectAttachmentCount+"张，还剩"+(maxAttachmentCount-selectAttachmentCount)+"张可选");
	}

	//选择组
	@Override
	public void onClick(View v) {
		// Builds the candidate list before checking the view id. For type 0 it holds every group
		// the current user belongs to; otherwise each stored manager id is looked up on its own,
		// and ids not stored locally are skipped.
		GroupsDao groupsDao = VelvivoApp.getInstance().getDaoSession().getGroupsDao();
		QueryBuilder<Groups> qb = null;
		Groups g;
		List<Groups> groups = new ArrayList<Groups>();
		if(this.type==0){
			//开通的权限
			groups = groupsDao.queryBuilder().where(GroupsDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser())).list();
		}else{
			String managerGroupIds = PreferencesUtil.getString(this, PreferencesUtil.getKey("managerGroupIds"), "manager_group_info");
			if(StringUtil.isEmptyOrCharNull(managerGroupIds)){
				this.finish();
				return;
			}
			String[] str = managerGroupIds.split(",");
			//如果有多个管理组，需要选择
			for(int i=0;i<str.length;i++){
				qb = groupsDao.queryBuilder();
				g = qb.where(GroupsDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser()),GroupsDao.Properties.Id.eq(Long.parseLong(str[i]))).unique();
				if(g!=null){
					groups.add(g);
				}
			}
		}
		
		switch (v.getId()) {
		case R.id.rl_select_group_item:
			// The dialog receives the current selection and the candidates, and it reports the new
			// selection to DialogDone.
			ChoiceGroupsDialog dialog = new ChoiceGroupsDialog(instance, R.style.listview_AlertDialog_style, new DialogDone(),selectedGroups,groups);
			dialog.setTitle("选择组");
			dialog.show();
			break;

		default:
			break;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back is routed through back() so unsaved input needs confirmation; returning true stops
		// the default close.
		case KeyEvent.KEYCODE_BACK:
			back();
			return true;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Receives the picker's result list and makes it the new selectedGroups. A non-empty list
	 * shows the names joined by "、", e.g. "已选择A、B", and resumes a pending save; an empty list
	 * restores the prompt.
	 */
	class DialogDone implements ChoiceGroupsDialog.DialogDoneListener{
		@Override
		public void onDone(Object param) {
			selectedGroups.clear();
			selectedGroups = (List<Groups>) param;
			StringBuilder sb = new StringBuilder();
			if(selectedGroups.size()>0){
				for(int i=0;i<selectedGroups.size();i++){
					sb.append(selectedGroups.get(i).getName());
					if(i+1<selectedGroups.size()){
						sb.append("、");
					}
				}
				selectGroupTip.setTextColor(getResources().getColor(R.color.green_text));
				selectGroupIcon.setImageDrawable(getResources().getDrawable(R.drawable.selected_group_icon));
				selectGroupTip.setText("已选择"+sb.toString());
				if(isCanSave){
					saveForServer();
				}
			}else{
				selectGroupTip.setText("谁可以看(请选择发布的组)");
				selectGroupTip.setTextColor(getResources().getColor(R.color.gray_font));
				selectGroupIcon.setImageDrawable(getResources().getDrawable(R.drawable.select_group_icon));
			}
		}
		@Override
		public void onCancle() {}
	}

	private void terminal(){
		hideSoftInput();
		// A reply returns to the parent item's subject list before this screen closes.
		if(mainBabyshowId>0){
			Intent intent = new Intent(instance, ShowSubjectListActivity.class);
			intent.putExtra("mainBabyshowTitle", mainBabyshowTitle);
			intent.putExtra("mainBabyshowId", mainBabyshowId);
			intent.putExtra("type", type);
			startActivity(intent);
		}
		finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
	private void hideSoftInput() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(babyshowTitle.getWindowToken(),0);
        imm.hideSoftInputFromWindow(babyshowContent.getWindowToken(),0);
	}
	private void back(){
		String title = babyshowTitle.getText().toString();
		String content = babyshowContent.getText().toString();
		// Closes at once only when title, content and photos are all empty; otherwise it asks
		// first.
		if(StringUtil.isEmptyOrCharNull(title)&&StringUtil.isEmptyOrCharNull(content)&&selectedPhotos.size()==0){
			terminal();
		}else{
			ConfirmDialog dialog = new ConfirmDialog(instance, R.style.listview_AlertDialog_style, new ChoiceGroupsDialog.DialogDoneListener(){
				@Override
				public void onCancle() {	}

				@Override
				public void onDone(Object param) {
					terminal();
				}
			}, "退出","取消");
			if(this.type==0){
				dialog.setTitle("活动");
			}else{
				dialog.setTitle("课业");
			}
			dialog.setContent("退出此次编辑？");
			dialog.show();
		}
	}
	
	/**
	 * Written by httpRequestAsyncTask on the worker thread; mHandler later reads indexShow to
	 * update the list fragments.
	 */
	private Babyshow babyshow;
	private IndexShow indexShow;
	private final int SCAN_OK = 1;
	/**
	 * Checks run in this order: title (new posts only), emoji in content, emoji in title, content
	 * or photo or link, then groups; the first failure shows a toast and stops the save.
	 */
	private void saveForServer(){
		String title;
		if(mainBabyshowId==0){
			title = babyshowTitle.getText().toString();
			if(title.trim().length()==0){
				CustomToast.showToast(instance, "请填写标题", CustomToast.SHOW_TIME);
				return;
			}
		}else{
			//这里的title修改为活动的标题
			title = mainBabyshowTitle;
		}
		String content = babyshowContent.getText().toString();
		
		int l = content.length();
		content = StringUtil.filterEmoji(content);
		// Filtering that empties a non-empty string means it held only emoji, e.g. content made of
		// one emoji becomes "" and is rejected and cleared.
		if(TextUtils.isEmpty(content)&&l>0){
			CustomToast.showToast(instance, "暂不支持表情", CustomToast.SHOW_TIME);
			babyshowContent.setText("");
			return;
		}
		int l2 = title.length();
		if(TextUtils.isEmpty(StringUtil.filterEmoji(title))&&l2>0){
			CustomToast.showToast(instance, "暂不支持表情", CustomToast.SHOW_TIME);
			babyshowTitle.setText("");
			return;
		}
		// Passes if any one of non-blank text, a photo or a link is present.
		if(StringUtil.isEmptyOrCharNull(content.trim())&&selectedPhotos.size()==0&&StringUtil.isEmptyOrCharNull(linkUrl)){
			CustomToast.showToast(instance, "请填写内容或者选择图片附件", CustomToast.SHOW_TIME);
			return;
		}
		if(selectedGroups.size()==0){
			// Opens the group picker through the row's click listener; isCanSave makes DialogDone
			// call this method again after a choice.
			rlSelectGroup.performClick();
			isCanSave = true;
			return;
		}
		
		progressDialogUtil.startProgressDialog("正在录入，请稍等...");
		
		// The database writes run off the main thread; the empty message brings control back to
		// mHandler, which was created on the main thread when the activity was constructed.
		new Thread(new Runnable(){
			public void run() {
				//耗时操作
				httpRequestAsyncTask();
				mHandler.sendEmptyMessage(SCAN_OK);
			}
		}).start();
	
	}
	
	/**
	 * After the writes, a reply reopens its parent's subject list. Type 0 updates ShowListFragment
	 * and turns ShowTopFragment to page 3; new type 1 items update WorkListFragment and turn to
	 * page 1. Finally the screen closes and the progress dialog stops.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case SCAN_OK:
					
					if(mainBabyshowId>0){
						Intent intent = new Intent(instance, ShowSubjectListActivity.class);
						intent.putExtra("mainBabyshowTitle", mainBabyshowTitle);
						intent.putExtra("mainBabyshowId", mainBabyshowId);
						intent.putExtra("type", type);
						startActivity(intent);
					}
                    if(type==0){
                        if(null!=ShowListFragment.getInstance()){
                            ShowListFragment.getInstance().updatePage(indexShow);
                        }
                        if(null!=ShowTopFragment.getInstance()){
                            ShowTopFragment.getInstance().setCurrentItem(3);
                        }
                    }
                    if(type==1){
                        if(null!= WorkListFragment.getInstance() && mainBabyshowId==0){
                            WorkListFragment.getInstance().updateWhenNewWorkAdd(indexShow);
                        }
                        if(null!=ShowTopFragment.getInstance()){
                            ShowTopFragment.getInstance().setCurrentItem(1);
                        }
                    }
					finish();
					overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
					progressDialogUtil.stopProgressDialog();
					break;
			}
		}
	};
	
	/**
	 * Writes the post to the local database, builds the BabyshowSubject sent by
	 * NoticeAndShowAsyncTask, and sets the babyshow and indexShow fields that mHandler reads.
	 */
	private void httpRequestAsyncTask() {
		String sdCardPrefix = "file://";
		String title;
		if(mainBabyshowId==0){
			title = babyshowTitle.getText().toString().trim();
        }else{
			title = mainBabyshowTitle;
        }
		String content = StringUtil.filterEmoji(babyshowContent.getText().toString().trim());
		//生成http post数据
		//本地话数据库默认id是递增存在的，这里模拟生成一个长时间作为id，用于存储不同的活动和服务端同步
		// 在图片保存时图片需要 sdCardPrefix + path 拼接
		StringBuilder sb = new StringBuilder();
		// Group ids for the request, each followed by a comma, e.g. "3,7,"; sbGroupIds below holds
		// the same ids without the trailing comma.
		for(int i=0;i<selectedGroups.size();i++){
			Groups g = selectedGroups.get(i);
			sb.append(g.getId()).append(",");
		}
		// The current time in milliseconds is the sync flag, and its negation is the local id,
		// e.g. "1000" gives -1000; attachment rows take id + i, i.e. -1000, -999 and so on.
		String sameFlag = String.valueOf(new Date().getTime());
		long id = 0-Long.parseLong(sameFlag);
		// The parent id is narrowed to int and widened again; zero marks a new post, which then
		// points at its own negative id.
		long intMainBabyshowId = Long.valueOf(mainBabyshowId).intValue();
		if(intMainBabyshowId==0){
			intMainBabyshowId = id;
		}
		BabyshowSubject bs = new BabyshowSubject("v2/show",title, content, selectedPhotos,sb.toString(),sameFlag,intMainBabyshowId,false,type);
		bs.setId(id);
		// 本地化数据
		String postUsericon =PreferencesUtil.getString(this, "usericon", "share_current_login_user_info");
		// The current user's contact entry provides the display name here and the participant info
		// added to IndexShow below.
		int postUserid = (int) VelvivoApp.getCurrentUserId();
		Contacts c  = ContactsCache.get(postUserid);
		String postUsername = c.getRelationShow();
		Date postTime = new Date();
        int isMainBabyshow;
		String memberOf = VelvivoApp.getCurrentUser();
		
		StringBuilder sbGroupIds = new StringBuilder();
		List<Integer> groupses = new ArrayList<Integer>();
		for(int i=0;i<selectedGroups.size();i++){
			sbGroupIds.append(selectedGroups.get(i).getId());
			groupses.add(selectedGroups.get(i).getId().intValue());
			if(i<selectedGroups.size()-1)
				sbGroupIds.append(",");
		}
		
        StringBuilder groupNames = new StringBuilder();
		// Replies set isMainBabyshow to 1 and re-read group names from the database for the
		// current user, skipping groups not found; new posts take the names straight from
		// selectedGroups.
		if(intMainBabyshowId>0){
			isMainBabyshow = 1;
			int i=0;
			while(i<selectedGroups.size()){
				GroupsDao groupsDao = VelvivoApp.getInstance().getDaoSession().getGroupsDao();
				Groups g = groupsDao.queryBuilder().where(GroupsDao.Properties.Id.eq(selectedGroups.get(i).getId()),GroupsDao.Properties.MemberOf.eq(memberOf)).unique();
                if(g!=null){
                    groupNames.append( g.getName());
                    if(i<selectedGroups.size()-1){
                        groupNames.append(",");
                    }
                }
                i++;
            }
		}else{
			isMainBabyshow = 0;
            int i=0;
            while(i<selectedGroups.size()){
                groupNames.append(selectedGroups.get(i).getName());
                if(i<selectedGroups.size()-1){
                    groupNames.append(",");
                }
                i++;
			}
			
		}
		// The Babyshow row takes the same id, the group names and a JSON array of group ids, e.g.
		// "[3,7]".
		babyshow = new Babyshow(id, title, content, postUsername, postUsericon, postTime, postUserid, groupNames.toString(),JSON.toJSONString(groupses), 1, 0, 0, 0, isMainBabyshow, intMainBabyshowId,memberOf,type,Long.parseLong(sameFlag));
		BabyshowDao showDao = VelvivoApp.getInstance().getDaoSession().getBabyshowDao();
		showDao.insertOrReplace(babyshow);
		if(linkUrl!=null){
			//save share in share table
			Share share = new Share(null,babyshow.getId(),babyshow.getType(),linkUrl,linkTitle,null,null,null,new Date());
			VelvivoApp.getInstance().getDaoSession().getShareDao().insert(share);
			bs.setShare(share);
		}
		ShowAttachmentDao saDao = VelvivoApp.getInstance().getDaoSession().getShowAttachmentDao();
		for(int i=0;i<selectedPhotos.size();i++){
			String path = sdCardPrefix+selectedPhotos.get(i);
			ShowAttachment sa = new ShowAttachment(id, true,path ,path ,path ,memberOf, id);
            sa.setId(id+i);
			saDao.insert(sa);
		}
		IndexShowDao isDao = VelvivoApp.getInstance().getDaoSession().getIndexShowDao();
		IndexShowAttachmentDao isaDao = VelvivoApp.getInstance().getDaoSession().getIndexShowAttachmentDao();
		// A new post gets its own IndexShow with the same id, where the poster is the only
		// participant and the initiating and participant groups are the same.
		if(intMainBabyshowId<=0){
			//新活动
			IndexUserInfo info = new IndexUserInfo(c.getUniqueId().intValue(),c.getPicture(),c.getRelationShow());
			List<IndexUserInfo> infos = new ArrayList<IndexUserInfo>();
			infos.add(info);
			indexShow = new IndexShow(id, intMainBabyshowId, title, content, postUsername, postUsericon, postTime, postUserid, 0, 0, 0, 1, sameFlag,memberOf,type,postUserid,postUsername, postTime, sbGroupIds.toString(), sbGroupIds.toString(), groupNames.toString(), groupNames.toString(), JSON.toJSONString(infos));
			isDao.insert(indexShow);
			for(int i=0;i<selectedPhotos.size();i++){
				String path = sdCardPrefix+selectedPhotos.get(i);
				IndexShowAttachment isa = new IndexShowAttachment(id, true, path, path, path, memberOf, id);
                isa.setId(id + i);
				isaDao.insert(isa);
			}
			// Reloads the attachment list from the database so the in-memory IndexShow matches the
			// rows just inserted.
			indexShow.setIndexShowAttachmentList(isaDao.queryBuilder().where(IndexShowAttachmentDao.Properties.IndexId.eq(indexShow.getId())).list());
			QueryBuilder<IndexShare> isqb = VelvivoApp.getInstance().getDaoSession().getIndexShareDao().queryBuilder();
			// Old share rows for this index id are deleted first, so at most the one inserted
			// below remains.
			isqb.where(IndexShareDao.Properties.IndexId.eq(indexShow.getId())).buildDelete().executeDeleteWithoutDetachingEntities();
			if(linkUrl!=null){
				//save share in share table
				IndexShare indexShare = new IndexShare(linkUrl, linkTitle, null, null, null, new Date(), null, indexShow.getId());
				indexShow.setIndexShare(indexShare);
				VelvivoApp.getInstance().getDaoSession().getIndexShareDao().insertOrReplace(indexShare);
			}else{
				indexShow.setIndexShare(null);
			}
		}else{
			// For a type 0 reply, the parent's IndexShow is updated to show the latest reply and
			// poster; type 1 replies leave it unchanged.
			if(this.type==0){
				QueryBuilder<IndexShow> qbIndexShow = isDao.queryBuilder();
				indexShow = qbIndexShow.where(IndexShowDao.Properties.MainBabyshowId.eq(mainBabyshowId)).unique();
				indexShow.setContent(content);
				indexShow.setPostUsername(postUsername);
				indexShow.setPostUsericon(postUsericon);
				indexShow.setPostUserid(postUserid);
				indexShow.setPostTime(postTime);
				indexShow.setStatus(1);
				indexShow.setSameFlag(sameFlag);
				indexShow.setParticipantGroupNames(groupNames.toString());
				indexShow.setParticipantGroupIds(sbGroupIds.toString());
				//修改参与者数据
				IndexUserInfo info = new IndexUserInfo(c.getUniqueId().intValue(),c.getPicture(),c.getRelationShow());
				String participants = indexShow.getParticipants();
				List<IndexUserInfo> participantsInfo = JSON.parseArray(participants,IndexUserInfo.class);
				// The poster is added only if the parsed list does not already contain an equal
				// IndexUserInfo.
				if(!participantsInfo.contains(info)){
					participantsInfo.add(info);
					indexShow.setParticipants(JSON.toJSONString(participantsInfo));
				}
				indexShow.update();
				List<IndexShowAttachment> atts = new ArrayList<>();
                QueryBuilder<IndexShowAttachment> qb = isaDao.queryBuilder();
                // The parent's attachments are replaced by this reply's photos, which reuse the id
                // + i numbering.
                qb.where(IndexShowAttachmentDao.Properties.IndexId.eq(indexShow.getId())).buildDelete().executeDeleteWithoutDetachingEntities();
				for(int i=0;i<selectedPhotos.size();i++){
					String path = sdCardPrefix+selectedPhotos.get(i);
					IndexShowAttachment isa = new IndexShowAttachment(null, true, path, path, path, memberOf,indexShow.getId());
                    isa.setId(id + i);
                    atts.add(isa);
					isaDao.insert(isa);
                }
				indexShow.setIndexShowAttachmentList(atts);
			}
		}
		// Starts only after every local write, so the subject already carries any Share set above.
		new NoticeAndShowAsyncTask().execute(bs);
	}
	
	/**
	 * Fetches the linked page with Jsoup on a worker thread and takes its title; on IOException
	 * the title stays null, and done() is still called on the main thread with that null title.
	 */
	class ParseTask extends AsyncTask<Void ,Void ,Void>{
		String title;
		@Override
		protected Void doInBackground(Void... params) {
			try {
				Document doc = Jsoup.connect(linkUrl).get();
				title = doc.title();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			CustomToast.showToast(VelvivoApp.getInstance(), "链接已解析", CustomToast.SHOW_TIME);
			babyshowContent.getListener().done(title, linkUrl);
		}
	}
    
}

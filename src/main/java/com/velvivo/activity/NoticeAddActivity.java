/*
 * Lets a user who manages groups compose a notice or a cookbook post with text, up to six photos
 * and one shared web link, choose the groups it goes to, then store it locally and pass it to a
 * background upload task. onCreate picks the mode from the intent, and initView wires the photo
 * grid, the group picker, link detection and the link preview. The save button runs saveForServer,
 * which may first open the group dialog and then resume from DialogDone through isCanSave. The
 * real save runs on a worker thread in httpAsyncTaskRequest, which fills the shared notice field.
 * mHandler then refreshes the list fragments on the main thread and closes the screen.
 */
package com.velvivo.activity;

import android.annotation.SuppressLint;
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvivo.BaseActivity;
import com.velvivo.R;
import com.velvivo.VelvivoApp;
import com.velvivo.adapter.show.SelectPictureGridAdapter;
import com.velvivo.bean.BabyshowSubject;
import com.velvivo.cache.ContactsCache;
import com.velvivo.dao.Contacts;
import com.velvivo.dao.Groups;
import com.velvivo.dao.GroupsDao;
import com.velvivo.dao.Notice;
import com.velvivo.dao.NoticeAttachment;
import com.velvivo.dao.NoticeAttachmentDao;
import com.velvivo.dao.NoticeDao;
import com.velvivo.dao.Share;
import com.velvivo.fragment.ShowTopFragment;
import com.velvivo.fragment.show.CookbookListFragment;
import com.velvivo.fragment.show.NoticeListFragment;
import com.velvivo.task.NoticeAndShowAsyncTask;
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
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

@SuppressLint("HandlerLeak")
public class NoticeAddActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Static handle to the open editor, set in onCreate and cleared in finish, so getInstance
	 * returns null once the screen has closed.
	 */
	private static NoticeAddActivity instance;
	/**
	 * Request codes that onActivityResult compares against to tell a gallery pick from a camera
	 * capture.
	 */
	static int SELECT_PHOTO_REQUEST = 0;
	static int IMAGE_CAPTURE = 1;

	/**
	 * The picker is told how many more it may return: maxAttachmentCount - selectAttachmentCount,
	 * e.g. 6 - 2 = 4.
	 */
	private int maxAttachmentCount = 6;	//最多可以选择的附件
	private int selectAttachmentCount = 0;	//已经选择的附件

	/**
	 * 2 means notice; the cookbook mode copies its value from the "type" extra, and mHandler
	 * treats 3 as cookbook.
	 */
	private int type = 2;	//发布的类型   通知或者食谱，默认为通知
	private ActionBarView actionBarView;
	private ParseEditText noticeContent;

	private RelativeLayout rlSelectGroup; // 选择组布局
	private TextView selectGroupTip; // 选择组提示
	private TextView selectedGroupName;

	private NoScrollGridView noScrollGridView; // 显示图片缩略图
	private SelectPictureGridAdapter adapter; // 选择图片缩略图适配器
	private TextView selectCountTv;	//提示 已选择0张可选/剩余可选

	private List<Groups> selectedGroups = new ArrayList<Groups>();
	private List<String> selectedPhotos = new ArrayList<String>();

	private String title;
	private ImageView selectGroupIcon;

	/**
	 * Sent to the picker and read back from its result, so the user's original-size choice carries
	 * over to the next pick.
	 */
	private boolean needOriginal = false;

	/**
	 * Set when a save was stopped only because no group was chosen; DialogDone checks it and
	 * re-runs saveForServer once groups are picked.
	 */
	private boolean isCanSave = false; // 是否可以保存

	private View linkView;
	private TextView linkTitleTv;
	/**
	 * Keeps a second link parse from starting while one link is held; it is reset only when the
	 * user deletes the link by long press.
	 */
	private boolean isParse = false;
	private String linkUrl;
	private String linkTitle;

	private ProgressDialogUtil progressDialogUtil;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.activity_notice_add);

		// Any extras at all switch to cookbook mode; Bundle.getInt yields 0 if the "type" key is
		// absent.
		Bundle extras = getIntent().getExtras();
		noticeContent=(ParseEditText) findViewById(R.id.notice_content);
		if (extras != null) {
			title="发布食谱";
			type = extras.getInt("type");
			noticeContent.setHint("请输入食谱内容(不超过1000字)");
		} else {
			title = "发布通知";
		}
		initView();
		// Runs even when initView has already called finish, so the dialog helper still exists.
		progressDialogUtil=new ProgressDialogUtil(instance);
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


	private void initView() {
		selectCountTv = (TextView)findViewById(R.id.select_count_tv);
		noScrollGridView=(NoScrollGridView)findViewById(R.id.select_picture_gridview);
		adapter=new SelectPictureGridAdapter(this);
		noScrollGridView.setAdapter(adapter);
		noScrollGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The grid shows one extra cell after the photos; a position equal to the photo
				// count is that add cell, e.g. with 2 photos positions 0 and 1 open the browser
				// and 2 opens the picker.
				if(position == selectedPhotos.size()){
					InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					Intent intent = new Intent(instance,ShowImageActivity.class);
					intent.putExtra("canSelectCount", maxAttachmentCount - selectAttachmentCount);
					intent.putExtra("needOriginal", needOriginal);
					startActivityForResult(intent, SELECT_PHOTO_REQUEST);
					overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
				}else{
					Intent intent = new Intent(instance, BrowsePhotoActivity.class);
					Bundle bundle = new Bundle();
					bundle.putStringArrayList("paths", (ArrayList<String>) selectedPhotos);
					bundle.putInt("position", position);
					bundle.putInt("type", type);
					intent.putExtras(bundle);
					startActivity(intent);
					overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
				}
			}
		});
		initTitleView();
		//是否设置了管理的班级，没有则关闭页面        有一个管理的班级则说明只是班里的一个管理，则不需选组
		selectGroupIcon  = (ImageView) findViewById(R.id.select_group_icon);
		// Comma-separated ids of the groups the user manages; an empty value means nothing can be
		// posted, so the screen closes.
		String managerGroupIds = PreferencesUtil.getString(this, PreferencesUtil.getKey("managerGroupIds"), "manager_group_info");
		//判断 有没有管理的组
		if(StringUtil.isEmptyOrCharNull(managerGroupIds)){
			finish();
			return;
		}
		String []groupIds=managerGroupIds.split(",");
		RelativeLayout rlSelectGroupLayout = (RelativeLayout) findViewById(R.id.rl_select_group);
		selectGroupTip=(TextView)findViewById(R.id.select_group_tip);
		rlSelectGroup=(RelativeLayout)findViewById(R.id.rl_select_group_item);
		selectedGroupName=(TextView)findViewById(R.id.select_group_tv);
		// With exactly one managed group the selector is hidden and that group is preselected, so
		// saveForServer never needs the dialog; rlSelectGroup gets no click listener here.
		if(groupIds.length==1){
			long groupid=Long.valueOf(groupIds[0]);
			rlSelectGroupLayout.setVisibility(View.GONE);
			GroupsDao groupsDao=VelvivoApp.getInstance().getDaoSession().getGroupsDao();
			// Looks only among groups stored for the current user; unique returns null when the id
			// has no such row, and the screen closes.
			Groups g=groupsDao.queryBuilder().where(GroupsDao.Properties.Id.eq(groupid),GroupsDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser())).unique();
			if(g==null){
				finish();
				return;
			}
			selectedGroupName.setText("发布至《 "+g.getName()+" 》");
			selectedGroups.add(g);
		}else{
			rlSelectGroup.setOnClickListener(this);
		}

		noticeContent.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Scans the whole text on each change; the first http or https URL found is cut
				// out of the text, a placeholder is shown, and ParseTask fetches the page title.
				String content=noticeContent.getText().toString();
				String regex="(http|https):\\/\\/[a-zA-Z0-9\\-_]+(\\.[a-zA-Z0-9\\-_]+)+([a-zA-Z0-9\\-\\.,@?^=%&amp;:/~\\+#-_]+[a-zA-Z0-9\\-\\@?^=%&amp;/~\\+#-_])?";
				Pattern p=Pattern.compile(regex);
				Matcher m= p.matcher(content);
				if (m.find()&&!isParse) {
					// isParse is set before setText because setText fires this watcher again, and
					// the flag stops the second pass from re-entering.
					isParse=true;
					linkUrl=m.group(0);
					CustomToast.showToast(VelvivoApp.getInstance(), "正在解析链接", CustomToast.SHOW_TIME);
					noticeContent.setText(content.replace(linkUrl, ""));
					noticeContent.getListener().processing(linkUrl);
					new ParseTask().execute();
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		linkView=findViewById(R.id.rl_link);
		linkTitleTv=(TextView)findViewById(R.id.link_title);
		// processing shows the placeholder card; done shows the fetched title and stores linkUrl
		// and linkTitle, which saveForServer and httpAsyncTaskRequest read later.
		noticeContent.setListener(new ParseEditText.ParseHtmlListener(){

			@Override
			public void done(String title,String url) {
				linkView.setVisibility(View.VISIBLE);
				linkTitleTv.setText(title);
				linkUrl=url;
				linkTitle=title;
			}

			@Override
			public void processing(String url) {
				noticeContent.setHint("分享了一个链接");
				linkView.setVisibility(View.VISIBLE);
				linkTitleTv.setText("链接解析中,长按可删除");
			}
		});

		linkView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent=new Intent(NoticeAddActivity.this,WebViewActivity.class);
				intent.putExtra("title", linkTitleTv.getText());
				intent.putExtra("url", linkUrl);
				startActivity(intent);
				overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
			}
		});

		linkView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Confirming hides the card and clears the link and isParse, so the next URL typed
				// is parsed again.
				ConfirmDialog dialog=new ConfirmDialog(instance, R.style.listview_AlertDialog_style, new ChoiceGroupsDialog.DialogDoneListener() {

					@Override
					public void onDone(Object param) {
						linkView.setVisibility(View.GONE);
						linkUrl=null;
						linkTitle=null;
						isParse=false;
					}

					@Override
					public void onCancle() {
					}
				});
				dialog.setTitle("删除分享");
				dialog.setContent("确定删除您分享的链接");
				dialog.show();
				return true;
			}
		});
	}
	/**
	 * The left button and the hardware back key both go through back(); the right button starts
	 * saving.
	 */
	private void initTitleView() {
		actionBarView = (ActionBarView) findViewById(R.id.action_bar);
		actionBarView.setTitleText(title);
		actionBarView.setLeft(R.drawable.back,R.string.cancel);
		actionBarView.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}

		});
		actionBarView.setRightIcon(R.drawable.edit_save);
		actionBarView.setRightOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveForServer();
			}
		});

	}
	/**
	 * 选择图片后返回的处理
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The gallery returns a list of paths plus the needOriginal choice; the camera returns one
		// path, which is wrapped in a list so both share handleSelectPhoto.
		if (requestCode == SELECT_PHOTO_REQUEST) { // 选择图片返回
			if(resultCode == RESULT_OK){
				Bundle bundle = data.getExtras();
				List<String> paths = bundle.getStringArrayList("selectPhotoPaths");
				needOriginal = bundle.getBoolean("needOriginal");
				handleSelectPhoto(paths);
			}
		}else if(requestCode == IMAGE_CAPTURE){
			if(resultCode == RESULT_OK){
				List<String> paths = new ArrayList<String>();
				paths.add(data.getExtras().getString("path"));
				handleSelectPhoto(paths);
			}
		}
	}
	
	/**
	 * Appends to the current selection rather than replacing it, and updates the counter label,
	 * e.g. 2 held and 3 returned gives "5 chosen, 1 left".
	 */
	private void handleSelectPhoto(List<String> paths){
		this.selectedPhotos.addAll(paths);
		adapter.setPaths(this.selectedPhotos);
		adapter.notifyDataSetChanged();
		selectAttachmentCount += paths.size();
		selectCountTv.setText("上传图片，已选"+selectAttachmentCount+"张，还剩"+(maxAttachmentCount-selectAttachmentCount)+"张可选");
	}
	
	/**
	 * Public so photos can be removed by path; the counter drops by one and List.remove drops the
	 * first equal path.
	 */
	public void deletePhoto(String path){
		selectAttachmentCount --;
		selectCountTv.setText("上传图片，已选"+selectAttachmentCount+"张，还剩"+(maxAttachmentCount-selectAttachmentCount)+"张可选");
		selectedPhotos.remove(path);
		adapter.setPaths(selectedPhotos);
		adapter.notifyDataSetChanged();
	}

	public static NoticeAddActivity getInstance(){
		return instance;
	}

	@Override
	public void finish() {
		// Cleared before the superclass call so getInstance stops returning this screen; the image
		// loader's memory cache is emptied as well.
		instance=null;
		ImageLoader.getInstance().clearMemoryCache();
		System.gc();
		super.finish();
	}

	@Override
	public void onClick(View v) {
		// Rebuilds the list of managed groups for the current user on each click, skipping ids
		// with no stored row, and hands it to the dialog with the current selection.
		List<Groups> datas = new ArrayList<Groups>();
		GroupsDao groupsDao=VelvivoApp.getInstance().getDaoSession().getGroupsDao();
		String []groupIds=PreferencesUtil.getString(this, PreferencesUtil.getKey("managerGroupIds"), "manager_group_info").split(",");
		for(int i=0;i<groupIds.length;i++){
			QueryBuilder<Groups> qb=groupsDao.queryBuilder();
			Groups g=qb.where(GroupsDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser()),GroupsDao.Properties.Id.eq(Long.parseLong(groupIds[i]))).unique();
			if(g!=null){
				datas.add(g);
			}
		}
		switch (v.getId()) {
			case R.id.rl_select_group_item://选择组点击事件
				ChoiceGroupsDialog dialog = new ChoiceGroupsDialog(instance, R.style.listview_AlertDialog_style, new DialogDone(), selectedGroups,
						datas);
				dialog.setTitle("选择组");
				dialog.show();
				break;
			default:
				break;
		}
	}
	
	//屏幕处手机自带  menu back 按钮的事件处理
		@Override  
		public boolean onKeyDown(int keyCode, KeyEvent event) { 
			// Back is routed to back() and consumed by returning true; menu and other keys fall
			// through to the default handling.
			switch (keyCode) {  
	        case KeyEvent.KEYCODE_MENU:  
	            break;    
	        case KeyEvent.KEYCODE_BACK:
	            back();
	            return true;
			}
			return super.onKeyDown(keyCode, event);  
	 }
	
	//隐藏键盘并关闭页面
	private void terminal() {
		hideSoftInput();
		finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
	private void hideSoftInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(noticeContent.getWindowToken(), 0);
	}
	private void back() {
		String content = noticeContent.getText().toString().trim() ;
		// Confirmation is asked only when there is text or a photo; a link alone still exits at
		// once.
		if (StringUtil.isEmptyOrCharNull(content) && selectedPhotos.size() == 0) {
			terminal();
		} else {
			ConfirmDialog dialog = new ConfirmDialog(instance, R.style.listview_AlertDialog_style, new ChoiceGroupsDialog.DialogDoneListener() {
				
				@Override
				public void onDone(Object param) {
					terminal();
				}
				
				@Override
				public void onCancle() {
					
				}
			}, "退出", "取消");
			if(type==2){
				dialog.setTitle("通知");
			}else{
				dialog.setTitle("食谱");
			}
			dialog.setContent("退出此次编辑？");
			dialog.show();
		}
	}
	
	private void saveForServer(){
		String content=noticeContent.getText().toString().trim();
		// Length is taken before the emoji filter, so text that was non-empty but left empty by
		// filterEmoji is reported as unsupported emoji and cleared.
		int l=content.length();
		content=StringUtil.filterEmoji(content);
		if(TextUtils.isEmpty(content)&&l>0){
			CustomToast.showToast(instance, "暂不支持表情", CustomToast.SHOW_TIME);
			noticeContent.setText("");
		}else if (StringUtil.isEmptyOrCharNull(content.trim())&&selectedPhotos.size()==0&&StringUtil.isEmptyOrCharNull(linkUrl)) {
			CustomToast.showToast(getApplication(),"请填写内容或者选择图片附件！", CustomToast.SHOW_TIME);
			return;
		} else if (selectedGroups.size() == 0) {
			// Opens the group dialog through the selector's click handler and sets isCanSave so
			// picking groups continues the save.
			rlSelectGroup.performClick();
			isCanSave = true;
		}else{
			progressDialogUtil.startProgressDialog("正在录入，请稍等...");
			// Database writes run off the main thread; SCAN_OK is sent only after
			// httpAsyncTaskRequest returns, so the handler sees a filled notice.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					httpAsyncTaskRequest();
					mHandler.sendEmptyMessage(SCAN_OK);
				}
			}).start();
		}
		
	}
	private final int SCAN_OK=1;
	private Notice notice;
	/**
	 * Built on the main thread with the activity, so handleMessage runs there: type 3 refreshes
	 * the cookbook list and selects tab 2, type 2 refreshes the notice list and selects tab 0,
	 * then the screen closes.
	 */
	private Handler mHandler =new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SCAN_OK:
				if(notice.getType()==3){
					if(CookbookListFragment.getInstance()!=null){
						CookbookListFragment.getInstance().updatePage(notice);
					}
				}else if(notice.getType()==2){
					if(NoticeListFragment.getInstance()!=null){
						NoticeListFragment.getInstance().updatePage(notice);
					}
				}
				if(ShowTopFragment.getInstance()!=null){
					if(notice.getType()==3){
						ShowTopFragment.getInstance().setCurrentItem(2);
					}else if(notice.getType()==2){
						ShowTopFragment.getInstance().setCurrentItem(0);
					}
				}
				NoticeAddActivity.this.finish();
				NoticeAddActivity.this.overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
				progressDialogUtil.stopProgressDialog();
				break;
			}
		}
	};
	private void httpAsyncTaskRequest() {
		final String sdCardPrefix = "file://";
		String content=noticeContent.getText().toString().trim();
		content=StringUtil.filterEmoji(content);
		//组id
		StringBuilder sb = new StringBuilder();
		for(Groups g : selectedGroups){
			sb.append(g.getId()).append(",");
		}
		// The current time in milliseconds doubles as sameFlag, and its negation becomes the local
		// id of the subject, the notice and the attachment base, e.g. 1000 gives id -1000.
		String sameFlag = String.valueOf(new Date().getTime());
		long id=0-Long.parseLong(sameFlag);
		// The subject gets the group ids with a trailing comma; the notice below gets ids with the
		// last comma cut off, while groupNames keeps its trailing comma.
		BabyshowSubject bs = new BabyshowSubject("notice", "", content, selectedPhotos, sb.toString(), sameFlag, 0L, true,type);
		bs.setId(id);
		int postUserid = (int) VelvivoApp.getCurrentUserId();
		String postUsericon = PreferencesUtil.getString(this, "usericon", "share_current_login_user_info");
		Contacts c = ContactsCache.get(postUserid);
		String postUsername = c.getRelationShow();
		Date postTime = new Date();
		String memberOf = VelvivoApp.getCurrentUser();
		StringBuilder sbGroupIds = new StringBuilder();
		StringBuilder groupNames = new StringBuilder();
		for(int i=0; i<selectedGroups.size(); i++){
			sbGroupIds.append(selectedGroups.get(i).getId()).append(",");
			groupNames.append(selectedGroups.get(i).getName()).append(",");
		}
		// Relies on at least one selected group, which saveForServer ensures before this runs.
		sbGroupIds.setLength(sbGroupIds.length() -1);
		notice = new Notice(id, content, postUsername, postUsericon, postTime, postUserid, groupNames.toString(), sbGroupIds.toString(),1, 0, 0, memberOf, Long.parseLong(sameFlag),type);
		NoticeDao noticeDao = VelvivoApp.getInstance().getDaoSession().getNoticeDao();
		noticeDao.insert(notice);
		if(linkUrl!=null){
			// The share row is tied to the notice by its id and type, and is attached to both the
			// notice and the upload subject.
			Share share=new Share(null, notice.getId(), notice.getType(), linkUrl, linkTitle, null, null, null, new Date());
			VelvivoApp.getInstance().getDaoSession().getShareDao().insert(share);
			notice.setShare(share);
			bs.setShare(share);
		}
		NoticeAttachmentDao naDao = VelvivoApp.getInstance().getDaoSession().getNoticeAttachmentDao();
		for(int i=0;i<selectedPhotos.size();i++){
			String path=sdCardPrefix + selectedPhotos.get(i);
			NoticeAttachment na=new NoticeAttachment(id, true, path, path, path, memberOf, id);
			// Attachment i gets id + i, e.g. base -1000 gives -1000, -999, -998, and each also
			// stores the notice id.
			na.setId(id+i);
			naDao.insert(na);
		}
		// The upload itself is handed to NoticeAndShowAsyncTask with the subject built above.
		new NoticeAndShowAsyncTask().execute(bs);
	}
	
	/**
	 * Fetches linkUrl with Jsoup off the main thread and keeps the page title; on IOException
	 * title stays null and done is still called with it.
	 */
	class ParseTask extends AsyncTask<Void, Void, Void>{
		String title;
		@Override
		protected Void doInBackground(Void... params) {
			try {
				Document doc=Jsoup.connect(linkUrl).get();
				title=doc.title();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			CustomToast.showToast(VelvivoApp.getInstance(), "链接已解析", CustomToast.SHOW_TIME);
			noticeContent.getListener().done(title,linkUrl);
		}
	}
	/**
	 * Replaces the selection with the groups returned by the dialog and joins their names with "、"
	 * for the tip. A non-empty pick turns the tip green and resumes a pending save; an empty pick
	 * restores the grey prompt.
	 */
	class DialogDone implements ChoiceGroupsDialog.DialogDoneListener{
		@Override
		public void onDone(Object param) {
			selectedGroups.clear();
			//选择组后的回调
			selectedGroups = (List<Groups>) param;
			StringBuilder sb = new StringBuilder();
			if(selectedGroups.size() > 0){
				for(int i=0; i<selectedGroups.size(); i++){
					sb.append(selectedGroups.get(i).getName());
					if((i+1) < selectedGroups.size()){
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
		public void onCancle() {
			
		}
	}
}

/*
 * Binds a list of Notice records into ListView rows. Each row shows the poster, the groups it came
 * from, text folded at 200 characters, an image grid and a shared link; types 2 and 3 also get a
 * reminder icon, a like/reply toolbar, inline like and reply lists, and delete and repost actions.
 * getView inflates or reuses a row through a ViewHolder and hands it to displayView, which rebinds
 * the row from the notice. Likes, replies and reply deletion change the in-memory Notice and the
 * row first, then call the server through RestClient; success persists to the local DAOs and
 * failure rolls the change back. Reply input goes through the reply bar owned by MainActivity.
 */
package com.velvivo.adapter.show;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.avos.avoscloud.AVAnalytics;
import com.loopj.android.http.highversion.RequestParams;
import com.loopj.android.http.highversion.TextHttpResponseHandler;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.velvivo.R;
import com.velvivo.VelvivoApp;
import com.velvivo.activity.MainActivity;
import com.velvivo.activity.RemindCreateActivity;
import com.velvivo.activity.UserInfoActivity;
import com.velvivo.activity.WebViewActivity;
import com.velvivo.adapter.photoview.ImageDetailBean;
import com.velvivo.adapter.photoview.ImageGridAdapter;
import com.velvivo.adapter.photoview.ImagePagerActivity;
import com.velvivo.adapter.reply.LikeTextView;
import com.velvivo.adapter.reply.ReplyTextView;
import com.velvivo.cache.ContactsCache;
import com.velvivo.dao.Contacts;
import com.velvivo.dao.ContactsDao;
import com.velvivo.dao.DaoSession;
import com.velvivo.dao.Groups;
import com.velvivo.dao.Likes;
import com.velvivo.dao.LikesDao;
import com.velvivo.dao.Notice;
import com.velvivo.dao.NoticeAttachment;
import com.velvivo.dao.NoticeDao;
import com.velvivo.dao.Remind;
import com.velvivo.dao.Reply;
import com.velvivo.dao.ReplyDao;
import com.velvivo.net.RestClient;
import com.velvivo.util.DateUtils;
import com.velvivo.util.DensityUtil;
import com.velvivo.util.GroupQueryUtil;
import com.velvivo.util.ShowAndNoticeHandler;
import com.velvivo.util.StringUtil;
import com.velvivo.view.CustomToast;
import com.velvivo.view.ReplyFaceRelativeLayout.SendListener;
import com.velvivo.view.dialog.ChoiceGroupsDialog.DialogDoneListener;
import com.velvivo.view.dialog.ConfirmDialog;
import com.velvivo.view.dialog.NoTitleDialog;
import com.velvivo.view.dialog.NoTitleDialog.DeleteListener;

import de.greenrobot.dao.query.QueryBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * Several methods cast mContext to Activity, so the adapter only works when built with an Activity
 * context.
 */
public class NoticeListTopAdapter extends BaseAdapter {
	
	/**
	 * getItemViewType returns only 0 or 1, which keeps it below this count as BaseAdapter
	 * requires.
	 */
	private  final static int ITEM_LAYOUT_TYPE_COUNT = 2;
	private	 static final int TYPE_LAYOUT_NOTICE = 0;
	private	 static final int TYPE_LAYOUT_WORK = 1;
	private View baseView;
	/**
	 * Backing list for getCount, getItem and getItemId; setData replaces the reference as given,
	 * without copying.
	 */
	private List<Notice> data = new ArrayList<Notice>();
	private Context mContext;
	/**
	 * Loaded once in the constructor and used to turn a notice's group ids into group names;
	 * groups added later are not seen until a new adapter is built.
	 */
	private List<Groups> myGroups;
	
	private ListView noticeListView;
	/**
	 * Optional; called only when the content text of a type 1 notice is clicked, and skipped while
	 * null.
	 */
	private ShowListTopAdapter.ItemClick listener;
	/**
	 * Reminder count per subject id. displayView only checks whether a key exists, to choose the
	 * active alarm icon.
	 */
	private Map<Long, Integer> reminds = new HashMap<Long, Integer>();
	private DaoSession daoSession;
	private ReplyDao replyDao ;
	private LikesDao likesDao;
	private NoticeDao noticeDao;
	/**
	 * The current user id narrowed to int, compared with poster, liker and replier ids to decide
	 * ownership and highlighting.
	 */
	private int userId;
	
	/**
	 * Set by the long-press delete handler just before deleteReply reads it.
	 */
	private Long deleteReplyId;
	
	/**
	 * Focusable popup built in initReplyBar; in this class only its cancel button has a listener,
	 * which dismisses it.
	 */
	private PopupWindow mPopupWindow;
	private View mPopView;
	private TextView tvDeleteReply,cancel ;
	
	@SuppressLint("UseSparseArrays")
	public NoticeListTopAdapter(Context context, ListView noticeListView,View baseView){
		this.baseView = baseView;
		mContext = context;
		this.noticeListView = noticeListView;
		myGroups = GroupQueryUtil.getMyGroups();
		daoSession = VelvivoApp.getInstance().getDaoSession();
		noticeDao = daoSession.getNoticeDao();
		likesDao = daoSession.getLikesDao();
		replyDao = daoSession.getReplyDao();
		userId = (int)VelvivoApp.getCurrentUserId();
		initReplyBar();
		initRemindCount();
	}
	
	public void setItemClickListener(ShowListTopAdapter.ItemClick listener){
		this.listener = listener;
	}
	
    private void initReplyBar(){  
    	((Activity)mContext).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);//防止键盘顶住底部布局
    	// Any touch on the list hides the soft keyboard. Returning false leaves the event
    	// unconsumed, so scrolling and item clicks still work.
    	noticeListView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				MainActivity.getInstance().hideInput();
				return false;
			}
		});
    	
		mPopView = LayoutInflater.from(mContext).inflate(R.layout.delete_reply_pop, null);
		// The last argument makes the popup focusable, so it receives key events and touches while
		// it is shown.
		mPopupWindow = new PopupWindow(mPopView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		cancel = (TextView) mPopView.findViewById(R.id.cancel);
		tvDeleteReply = (TextView) mPopView.findViewById(R.id.tv_delete_reply);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
			}
		});
   }
    
	/**
	 * Starts a subject at 1 and adds 1 on each further call; two calls for subject 7 leave 2. Rows
	 * are not redrawn here, so the alarm icon changes on the next bind.
	 */
	public void addRemind(long subjectId){
		if(reminds.get(subjectId) == null){
			reminds.put(subjectId, 1);
		}else{
			reminds.put(subjectId, reminds.get(subjectId) + 1);
		}
	}
	
	/**
	 * Counts every stored Remind by subject id with the same rule as addRemind; an empty table
	 * leaves the map empty.
	 */
	private void initRemindCount(){
		List<Remind> rs = VelvivoApp.getInstance().getDaoSession().getRemindDao().loadAll();
		if(rs != null && rs.size()>0){
			for(Remind r:rs){
				if(reminds.get(r.getSubjectId()) == null){
					reminds.put(r.getSubjectId(), 1);
				}else{
					reminds.put(r.getSubjectId(), reminds.get(r.getSubjectId()) + 1);
				}
			}
		}
	}
	
	@Override
	public int getViewTypeCount() {
		return ITEM_LAYOUT_TYPE_COUNT;
	}
	
	@Override
	public int getItemViewType(int position) {
		 int itemViewType = -1;
		 Notice item = data.get(position);
		 if (item.getType() == 2 ||item.getType() == 3) {
			 itemViewType = TYPE_LAYOUT_NOTICE;
		 }else{
			 itemViewType = TYPE_LAYOUT_WORK;
		 }
		return itemViewType;
	}
	
	@Override
	public int getCount() {
		return data.size();
	}
	 
	@Override
	public Object getItem(int position) {
		return data.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return data.get(position).getId();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final Notice hh = data.get(position);
		ViewHolder h;
		// First use of a row: inflate it and cache every child view in a ViewHolder stored as the
		// tag, so recycled rows skip the findViewById calls.
		if (convertView == null) {
			h = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.notice_top_list_item ,parent, false);
			h.likeCount = (TextView) convertView.findViewById(R.id.like_count);
			h.replyCount = (TextView) convertView.findViewById(R.id.reply_count);
			h.toolbarLike = (RelativeLayout)convertView.findViewById(R.id.toolbar_like);
			h.toolbarReply = (RelativeLayout)convertView.findViewById(R.id.toolbar_comment);
			h.toolbarLikeIcon = (ImageView) convertView.findViewById(R.id.toolbar_icon_like);
			h.toolbarReplyIcon = (ImageView) convertView.findViewById(R.id.toolbar_icon_reply);
			h.toolbarLikeReply = (LinearLayout) convertView.findViewById(R.id.like_reply_ll);
			
			h.deleteTv = (TextView) convertView.findViewById(R.id.delete_tv);
			h.alarmRl = (RelativeLayout) convertView.findViewById(R.id.alarm_rl);
			h.remind = (ImageView) convertView.findViewById(R.id.remind_create);
			
			
			h.userIcon = (ImageView)convertView.findViewById(R.id.post_usericon);
			h.content = (TextView) convertView.findViewById(R.id.notice_content_text);
			h.postUsername = (TextView)convertView.findViewById(R.id.post_username);
			h.postTime = (TextView) convertView.findViewById(R.id.post_time);
			h.imageGridView = (GridView) convertView.findViewById(R.id.notice_content_image);
			h.rlRepost = (RelativeLayout) convertView.findViewById(R.id.repost_rl);
			
			h.hideContent = (TextView) convertView.findViewById(R.id.hide_content);
			h.hideContentRl = (View) convertView.findViewById(R.id.rl_hide_content);
			h.linkTitleTv = (TextView) convertView.findViewById(R.id.link_title);
			h.rlLink = (View) convertView.findViewById(R.id.rl_link);
			h.initiateGroupName = (TextView) convertView.findViewById(R.id.initiate_group_name);
			
			
			h.likeDetail = (RelativeLayout) convertView.findViewById(R.id.like_detail_rl);
			h.likeText = (LikeTextView) convertView.findViewById(R.id.like_fl);
			h.line = (View) convertView.findViewById(R.id.line);
			h.replyDetail = (RelativeLayout) convertView.findViewById(R.id.reply_detail_rl);
			h.replyLL = (LinearLayout) convertView.findViewById(R.id.reply_ll);
			h.line2 = (View) convertView.findViewById(R.id.line2);
			convertView.setTag(h);
		} else {
			h = (ViewHolder) convertView.getTag();
		}
		
		// Any exception during binding is reported to two analytics services and swallowed, so one
		// bad notice leaves its row partly bound instead of crashing the list.
		try {
			displayView(h, hh, convertView);
		} catch (Exception e) {
			MobclickAgent.reportError(mContext, e);
			AVAnalytics.onError(mContext, e.getMessage());
		}
		
		return convertView;
	}
	
	/**
	 * Runs on every bind of a recycled row, so most views get their visibility and listeners set
	 * in both branches to clear state left by the previous notice.
	 */
	private void displayView(final ViewHolder h, final Notice hh, View convertView) {
		// The first avatar choice comes from the notice itself. The code after the contact lookup
		// sets the avatar again and decides what is finally shown.
		if(!StringUtil.isEmptyOrCharNull(hh.getPostUsericon())){
			String imageUrl = "http://image.app.example/"+hh.getPostUsericon();
			ImageLoader.getInstance().displayImage(imageUrl, h.userIcon);
		}else{
			h.userIcon.setImageResource(R.drawable.avatar_default);
		}
		// A cached contact takes precedence: its relation display name and picture replace the
		// name and icon stored on the notice. Without one, the notice's own fields are used.
		Contacts c = ContactsCache.get(hh.getPostUserid().intValue());
		String postUsername,imageUrl;
		if(c!= null){
			postUsername = c.getRelationShow();
			imageUrl = c.getPicture();
		}else{
			postUsername = hh.getPostUsername();
			imageUrl = hh.getPostUsericon();
		}
		if(!StringUtil.isEmptyOrCharNull(imageUrl)){
			ImageLoader.getInstance().displayImage("http://image.app.example/"+imageUrl, h.userIcon);
		}else{
			h.userIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.avatar_default));
		}
		h.postUsername.setText(postUsername);
		String showGroup = "";
		List<String> groupids;
		// Group ids come either as a JSON array string or as a comma-separated string. Each id
		// that matches one of myGroups adds its name and a full-width comma. For example "[3,5]",
		// with only group 5 known, gives 来自 plus name5. When nothing matches, the notice's stored
		// group names follow 来自. A non-numeric id makes parseInt throw, and getView catches it.
		if(!StringUtil.isEmptyOrCharNull(hh.getGroupIds())){
			if(hh.getGroupIds().startsWith("[")){
				groupids = JSON.parseArray(hh.getGroupIds(), String.class);
			}else{
				groupids = Arrays.asList(hh.getGroupIds().split(","));
			}
			
			StringBuilder sb = new StringBuilder();
			for(String groupid:groupids){
				for(Groups g :myGroups){
					if(g.getId()==Integer.parseInt(groupid)){
						sb.append(g.getName()).append("，");
					}
				}
			}
			
			if(sb.toString().length()>0){
				sb.insert(0, "来自");
			}else{
				sb.append("来自").append(hh.getGroupNames());
			}
			
			showGroup = sb.toString();
			// Drops the separator left after the last matched group name.
			if(showGroup.endsWith("，")){
				showGroup = showGroup.substring(0, showGroup.length()-1);
			}
		}
		h.postTime.setText(DateUtils.toDisplayTime24(hh.getPostTime().getTime()));
		h.initiateGroupName.setText(showGroup);
		// Only types 2 and 3 get reminder handling. The icon is active when reminds has any entry
		// for this notice id.
		if(hh.getType() == 2||hh.getType() == 3){
			if(reminds.get(hh.getId()) != null){
				h.remind.setImageResource(R.drawable.alarm_icon_active);
			}else{
				h.remind.setImageResource(R.drawable.alarm_icon);
			}
			h.alarmRl.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A reminder can only be created for status 0. Any other status shows a toast
					// instead of opening the create screen, which receives the notice id and type
					// as extras.
					if(hh.getStatus() == 0){
						Intent i = new Intent(mContext, RemindCreateActivity.class);
						i.putExtra("subjectId", hh.getId());
						i.putExtra("type", hh.getType());
						mContext.startActivity(i);
						((Activity)mContext).overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
					}else{
						CustomToast.showToast(mContext, "通知未发送成功或已被删除，无法创建提醒");
					}
				}
			});
		}
		
		if(hh.getNoticeAttachmentList() != null && hh.getNoticeAttachmentList().size()>0){
			//动态设置图片显示数量
			int size = hh.getNoticeAttachmentList().size();
			// 1 to 3 images use that many columns, exactly 4 use 2 columns at two thirds of the
			// screen width, and 5 or more use 3. With 4 images on a 1080-pixel screen, width =
			// 1080/3*2 = 720; with 7 images there are 3 columns at wrap width.
			int index = size;
			if(size<4){
				index = size;
			}else if(size ==4){
				index = 2;
			}else{
				index = 3;
			}
			h.imageGridView.setNumColumns(index);
			if(index==2){
				int width=DensityUtil.getWidthPixels(mContext)/3*2;
				h.imageGridView.setLayoutParams(new LinearLayout.LayoutParams(width,LinearLayout.LayoutParams.WRAP_CONTENT));
			}else{
				h.imageGridView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
			}
			List<NoticeAttachment> attachments = hh.getNoticeAttachmentList();
			final String[] previewUrls = new String[attachments.size()];
			final String[] thumbnailUrls = new String[attachments.size()];
			// Status 0 attachments have their paths prefixed with the image host. For any other
			// status the stored URLs are used unchanged.
			if(hh.getStatus() ==0){
				for (int i = 0; i < attachments.size(); i++) {
					previewUrls[i] = "http://image.app.example/" + attachments.get(i).getPreviewUrl();
					thumbnailUrls[i] = "http://image.app.example/" + attachments.get(i).getThumbnailUrl();
				}
			}else{
				for (int i = 0; i < attachments.size(); i++) {
					previewUrls[i] = attachments.get(i).getPreviewUrl();
					thumbnailUrls[i] = attachments.get(i).getThumbnailUrl();
				}
			}
			h.imageGridView.setVisibility(View.VISIBLE);
			// The grid shows the preview URLs. A tap opens the pager on the thumbnail URLs at the
			// same index, along with the notice text.
			h.imageGridView.setAdapter(new ImageGridAdapter(previewUrls,mContext));
			h.imageGridView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, final View view,final int position, long id) {
					MainActivity.getInstance().hideInput();
					imageBrower(position, thumbnailUrls,hh.getContent());
				}
			});
		}else{
			h.imageGridView.setVisibility(View.GONE);
		}
		
		// Text longer than 200 characters shows its first 200 plus "..." and reveals the 全文
		// toggle; a 250-character text shows 200 characters and the ellipsis. Empty content hides
		// both the text and the toggle.
		if(StringUtil.isEmptyOrCharNull(hh.getContent())){
			h.content.setVisibility(View.GONE);
			h.hideContentRl.setVisibility(View.GONE);
		}else{
			h.content.setVisibility(View.VISIBLE);
			String content = hh.getContent();
			if(content.length()>200){
				content = content.substring(0,200)+"...";
				h.hideContent.setText("全文");
				h.hideContentRl.setVisibility(View.VISIBLE);
			}else{
				h.hideContentRl.setVisibility(View.GONE);
			}
			h.content.setText(content);
		}
		
		// A long press opens a copy dialog whose label depends on whether the notice is type 1.
		// Returning true stops a click from also firing.
		h.content.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				final Notice notice = hh;
				final NoTitleDialog dialog = new NoTitleDialog(mContext, R.style.listview_AlertDialog_style);
				if(notice.getType()==1){
					dialog.setDialogCopyStr("复制作业内容");
				}else{
					dialog.setDialogCopyStr("复制通知内容");
				}
				dialog.setContent(notice.getContent());
				dialog.show();
				return true;
			}
		});
		
		h.content.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(hh.getType() ==1 && listener != null){
					listener.onItemClick(hh.getId());
				}
			}
		});
		
		// The toggle's own label holds the state. While it reads 全文, a tap shows the full text and
		// switches to 收起; otherwise it restores the 200-character cut and switches back to 全文.
		h.hideContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(h.hideContent.getText().toString().equals("全文")){
					h.hideContent.setText("收起");
					h.content.setText(hh.getContent());
				}else{
					h.hideContent.setText("全文");
					String content = hh.getContent();
					if(content.length()>200){
						content = content.substring(0,200)+"...";
						h.hideContent.setVisibility(View.VISIBLE);
						h.content.setText(content);
					}
				}
			}
		});
		
		// The avatar and the name both open the poster's profile.
		h.userIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startUserInfoActivity(hh.getPostUserid().intValue());
			}
		});
		h.postUsername.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startUserInfoActivity(hh.getPostUserid().intValue());
			}
		});
		
		// The link block is shown only when the notice has a share. A tap opens the WebView screen
		// with the share's title and url as extras.
		if(hh.getShare()!= null){
			h.rlLink.setVisibility(View.VISIBLE);
			h.linkTitleTv.setText(hh.getShare().getTitle());
			h.rlLink.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					//Open the link in a WebView
					Intent intent = new Intent(mContext, WebViewActivity.class);
					intent.putExtra("title", hh.getShare().getTitle());
					intent.putExtra("url", hh.getShare().getUrl());
					mContext.startActivity(intent);
					((Activity)mContext).overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
				}
			});
		}else{
			h.rlLink.setVisibility(View.GONE);
		}
		
		// Only types 2 and 3 get the toolbar, like and reply lists, and the delete and repost
		// controls.
		if(hh.getType() == 2||hh.getType() == 3){
			handleNoticeView(hh, h, convertView);
		}
	}
	
	private void handleNoticeView(final Notice hh, final ViewHolder h,View convertView){
		// Delete is offered only on the current user's own notices.
		if(hh.getPostUserid().intValue() == userId){
			h.deleteTv.setVisibility(View.VISIBLE);
		}else{
			h.deleteTv.setVisibility(View.GONE);
		}
		// Repost is visible only for status 2. Its listener is attached on every bind but can only
		// be reached while the view is visible.
		if(hh.getStatus() !=2){
			h.rlRepost.setVisibility(View.GONE);
		}else{
			h.rlRepost.setVisibility(View.VISIBLE);
		}
		h.rlRepost.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowAndNoticeHandler.saveNoticeAgain(hh);
			}
		});
		h.deleteTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deletion runs only after the confirm dialog is accepted. ShowAndNoticeHandler
				// also receives this adapter, and cancelling does nothing.
				final ConfirmDialog dialog = new ConfirmDialog(mContext,R.style.listview_AlertDialog_style, new DialogDoneListener() {
					@Override
					public void onDone(Object param) {
						ShowAndNoticeHandler.deleteNotice(hh, NoticeListTopAdapter.this);
					}
					@Override
					public void onCancle() {
					}
				});
				dialog.setTitle("提示");
				dialog.setContent("确定删除该通知？");
				dialog.show();
			}
		});
		
		
		
		h.likeCount.setText(String.valueOf(hh.getLikeCount()));
		h.replyCount.setText(String.valueOf(hh.getReplyCount()));
		// Highlighting depends on whether the current user appears among the loaded likes or
		// replies, not on the counts.
		if(isLiked(hh)){
			h.likeCount.setTextColor(mContext.getResources().getColor(R.color.green_text));
			h.toolbarLikeIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.liked));
		}
		else{
			h.likeCount.setTextColor(mContext.getResources().getColor(R.color.title_text));
			h.toolbarLikeIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.like_top));
		}
		if(isReplyd(hh)){
			h.replyCount.setTextColor(mContext.getResources().getColor(R.color.green_text));
			h.toolbarReplyIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.replyed));
		}else{
			h.replyCount.setTextColor(mContext.getResources().getColor(R.color.title_text));
			h.toolbarReplyIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.reply_top));
		}
		h.toolbarLike.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The new count is read from the displayed text, not from the notice: "4" becomes
				// 5. A second like only shows a toast. On a first like, the icon, colour and count
				// change before the request is sent.
				int oldCount = Integer.parseInt(h.likeCount.getText().toString());
				boolean isA = true;
				if(isLiked(hh)){
					CustomToast.showToastInCenter(mContext,"已赞过此内容",100);
				}else{
					addAnimation(h.toolbarLikeIcon);
					h.likeCount.setTextColor(mContext.getResources().getColor(R.color.green_text));
					h.toolbarLikeIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.liked));
					
					isA = true;
					oldCount =oldCount +1;
					// Clamps the displayed count so it never goes below zero.
					oldCount = oldCount < 0 ? 0:oldCount;
					h.likeCount.setText(String.valueOf(oldCount));
					handlerLikeClick(hh,isA,oldCount,h);
				}
			}
		});
		h.toolbarReply.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The toolbar reply targets the notice itself; atUserid 0 and an empty name mean
				// no @ mention.
				handlerReplyClick(hh,0,"",h);
			}
		});
		
		showLikes(hh, h);
		showReplys(hh, h);
		
	}
	
	/**
	 * True if any loaded like belongs to userId; with no likes loaded the result is false.
	 */
	private boolean isLiked(Notice n)
    {
        boolean isLike = false;
        if (n.getLikes() != null && n.getLikes().size() > 0)
        {
            for (Likes l : n.getLikes())
            {
                if (l.getLikeUserid().intValue() == userId) isLike = true;
            }
        }
        return isLike;
    }
	/**
	 * Same scan as isLiked, over the loaded replies.
	 */
	private boolean isReplyd(Notice n)
    {   
        boolean isReply = false;
        if (n.getReplys() != null && n.getReplys().size() > 0)
        {
            for (Reply reply : n.getReplys())
            {
                if (reply.getReplyUserid().intValue() == userId)
                    isReply = true;
            }
        }
        return isReply;
    }
	
	
	/**
	 * Records a like in memory, sends it, and on the response persists it or rolls it back.
	 */
	private void handlerLikeClick(final Notice notice,final boolean isAdd,int likeCount,final ViewHolder h){
		ContactsDao contactsDao = VelvivoApp.getInstance().getDaoSession().getContactsDao();
		// Takes the current user's display name from the contacts table, falling back to the user
		// name when the relation name is empty.
		Contacts c = contactsDao.queryBuilder().where(ContactsDao.Properties.UniqueId.eq(userId)).unique();
		String postUsername ;
		if(StringUtil.isEmptyOrCharNull(c.getRelationShow())){
			postUsername = c.getUserName();
		}else{
			postUsername = c.getRelationShow();
		}
		// The id is null until the server returns one in the success body.
		final Likes like = new Likes(null, notice.getId(), 2, postUsername, userId, new Date(), VelvivoApp.getCurrentUser(), 0);
		//check if already liked
        QueryBuilder<Likes> likesQb = likesDao.queryBuilder();
        // Checks for an existing local like by this user on this notice, before the notice is
        // changed, so the success path does not insert a second row.
        likesQb.where(LikesDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser()),LikesDao.Properties.Type.eq(2),LikesDao.Properties.RelationId.eq(notice.getId()),LikesDao.Properties.LikeUserid.eq(userId));
		final Likes temp = likesQb.unique();
		// Optimistic update: the notice already carries the new count and like while the request
		// is in flight.
		notice.setLikeCount(likeCount);
		notice.addLike(like);
		RequestParams params = new RequestParams();
		params.put("relationId", String.valueOf(notice.getId()));
		params.put("likeUserid", String.valueOf(userId));
		params.put("likeUsername",postUsername);
		params.put("type", String.valueOf(2));
		RestClient.post("v2/like", params, new TextHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,String responseString) {
				// Only a like with no earlier local row is stored. The response body is parsed as
				// the new id, and Long.parseLong throws on a non-numeric body. The notice row is
				// updated in every success case.
				if(temp == null){
					if(responseString != null && !responseString.equals("")){
						like.setId(Long.parseLong(responseString));
						likesDao.insertOrReplace(like);
					}
				}
				noticeDao.update(notice);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,String responseString, Throwable throwable) {
				System.out.println(statusCode);
				// Rollback removes the optimistic like, lowers the count by one and redraws the
				// whole list.
				if(notice.getLikes() != null){
					notice.getLikes().remove(like);
				}
				notice.setLikeCount(notice.getLikeCount() - 1);
				notifyDataSetChanged();
				CustomToast.showToast(mContext, "点赞失败");
			}
		});
		// Runs right after the request is queued, so the like list already shows the optimistic
		// like.
		showLikes(notice,h);
	}
	
	/**
	 * Sets up MainActivity's shared reply bar: a 200-character limit, an @ hint when a target is
	 * given, and the keyboard. It then replaces the send listener, so the next send goes to this
	 * notice and target; the last tap wins.
	 */
	private void handlerReplyClick(final Notice notice,final int atUserid,final String atUsername,final ViewHolder holder){
		MainActivity.getInstance().setMaxReplyTextLength(200);
		if(atUserid>0){
			MainActivity.getInstance().setReplyBarHint("回复"+atUsername+"：");
		}else{
			MainActivity.getInstance().setReplyBarHint("");
		}
		
		MainActivity.getInstance().showInput();
       
		MainActivity.getInstance().setSendListener(new SendListener() {
			@Override
			public void onSend(String text) {
				// Emoji are filtered out first. If nothing is left after filtering, the bar is
				// cleared with a toast and nothing is sent; for example, a message of only emoji
				// sends nothing. Otherwise the bar is cleared, the keyboard hidden, and the reply
				// sent.
				if(!StringUtil.isEmptyOrCharNull(text)){
					int l = text.length();
					text = StringUtil.filterEmoji(text);
					if(TextUtils.isEmpty(text)){
						//不支持输入表情
						if(l>0){
							CustomToast.showToastIntop(mContext, "暂不支持输入法表情", CustomToast.SHOW_TIME);
							MainActivity.getInstance().setReplyBarText("");
						}
					}else{
						//send reply 
						MainActivity.getInstance().setReplyBarText("");
						MainActivity.getInstance().hideInput();
						handlerSendReply(text,atUserid,atUsername,notice,holder);
					}
				}
			}
		});
	}
	
	/**
	 * send the reply and show on listview
	 * @param message
	 * @param atUserid
	 * @param atUsername
	 * @param notice
	 * @param h
	 */
	private void handlerSendReply(final String message,final int atUserid,final String atUsername,final Notice notice,final ViewHolder h){
		// The reply name comes from the contacts cache entry for the current user.
		final Contacts c = ContactsCache.get(userId);
		final String postUsername = c.getRelationShow();
		
		final Reply r = new Reply(null, message,notice.getId(), 2, 
				postUsername, userId, new Date(),
				atUsername, atUserid, VelvivoApp.getCurrentUser(),0);
		//update count
		int replyCount = notice.getReplyCount();
		// Optimistic update: the count goes up and the reply is appended and drawn before the
		// request. The count text itself changes only on success.
		notice.setReplyCount(replyCount+1);
		notice.addReply(r); //add to listview data
		
		showReplys(notice, h);
		h.replyCount.setTextColor(mContext.getResources().getColor(R.color.green_text));
		h.toolbarReplyIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.replyed));
		//notify up
		RequestParams params = new RequestParams();
		params.add("relationId", String.valueOf(notice.getId()));
		params.add("content", message);
		params.add("replyUserid", String.valueOf(userId));
		params.add("replyUsername", postUsername);
		params.put("type", String.valueOf(2));
		// The @ fields are sent only for a positive target id.
		if(atUserid > 0){
			params.add("atUserid", String.valueOf(atUserid));
			params.add("atUsername", atUsername);
		}
		RestClient.post("v2/reply", params, new TextHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,String responseString) {
				// Persists only on status 200 with a non-empty body, which is parsed as the new
				// reply id. Then the count text is refreshed and the notice and reply rows are
				// written.
				if(statusCode == 200){
					if(responseString != null && !responseString.equals("")){
						r.setId(Long.parseLong(responseString));
						h.replyCount.setText(String.valueOf(notice.getReplyCount()));
						noticeDao.update(notice);
						replyDao.insertOrReplace(r);
					}
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,String responseString, Throwable throwable) {
				System.out.println(statusCode);
				// Rollback removes the reply, lowers the count by one and redraws the whole list.
				if(notice.getReplys() != null){
					notice.getReplys().remove(r);
				}
				notice.setReplyCount(notice.getReplyCount() - 1);
				notifyDataSetChanged();
				CustomToast.showToast(mContext, "评论发送失败");
			}
		});
	}
	
	// Start image brower
	private void imageBrower(int position, String[] urls, String content) {
		// Wraps each URL in a bean and passes the list, start index, the "notice" type tag and the
		// text to the pager. The cast is valid because ArrayList is Serializable.
		List<ImageDetailBean> beans = new ArrayList<ImageDetailBean>();
		for (int i = 0; i < urls.length; i++) {
			beans.add(new ImageDetailBean(urls[i]));
		}
		Intent intent = new Intent(mContext, ImagePagerActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("image_beans", (Serializable) beans);
		bundle.putInt("image_index", position);
		bundle.putString("type","notice");
		bundle.putString("content", content);
		intent.putExtras(bundle);
		mContext.startActivity(intent);
		((Activity) mContext).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
	
	private void showLikes(Notice notice,ViewHolder h)
    {
        RelativeLayout rlLikes = (RelativeLayout) h.likeDetail;
        LikeTextView likeFlow = (LikeTextView)h.likeText;
        // The divider and the like block are shown only when there is at least one like.
        if (notice.getLikes() != null && notice.getLikes().size() > 0)
        {
        	h.line.setVisibility(View.VISIBLE);
        	rlLikes.setVisibility(View.VISIBLE);
            likeFlow.setHtmlText(notice.getLikes());
        } 
        else
        {
            h.line.findViewById(R.id.line).setVisibility(View.GONE);
            rlLikes.setVisibility(View.GONE);
        }
    }
	
	private void showReplys(Notice notice,ViewHolder h)
    {
        RelativeLayout rlReplys = h.replyDetail;
        LinearLayout replyLayout = h.replyLL;
        // Old children are cleared on every call, so repeated binds and refreshes don't stack
        // duplicate reply rows.
        replyLayout.removeAllViews();
        // A count above zero and a non-null list are both needed to show the block; every reply in
        // the list is then drawn.
        if (notice.getReplyCount() > 0 && notice.getReplys() != null)
        {
        	List<Reply> replys = notice.getReplys();
        	h.line2.setVisibility(View.VISIBLE);
        	replyLayout.setVisibility(View.VISIBLE);
        	rlReplys.setVisibility(View.VISIBLE);
            for (Reply r : replys)
            {
                LinearLayout tv = addReplyShowTextView(notice,r,h); 
                replyLayout.addView(tv);
            }
        }
        else
        {
        	h.line2.setVisibility(View.GONE);
        	replyLayout.setVisibility(View.GONE);
            rlReplys.setVisibility(View.GONE);
        }
    }

	/**
	 * Builds one reply row. A tap replies to the reply's author, or, on the user's own reply, to
	 * its @ target or to the notice itself. A long press offers copy, and delete only on the
	 * user's own replies.
	 */
	private LinearLayout addReplyShowTextView(final Notice notice,final Reply r,final ViewHolder h)
    {
        LinearLayout replySimple = (LinearLayout)LayoutInflater.from(mContext).inflate(R.layout.reply_simple, null);
        ReplyTextView replyContent = (ReplyTextView) replySimple.findViewById(R.id.reply_content);
        replyContent.setHtmlText(r);

        replySimple.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(r.getReplyUserid() != userId){
                	//可以评论和回复不是本人的评论
                	handlerReplyClick(notice, r.getReplyUserid(), r.getReplyUsername(), h);
                }else{
                	//如果是本人的评论，点击自己的评论后，显示回复为空，若是点击自己的回复，则显示回复多少
                	if(r.getAtUserid() > 0)
                		handlerReplyClick(notice, r.getAtUserid(), r.getAtUsername(), h);
                	else
                		handlerReplyClick(notice, 0, "", h);
                }
            }
        });
        replySimple.setOnLongClickListener(new OnLongClickListener()
        {
        	@Override
        	public boolean onLongClick(View v)
	       	{
	       		final NoTitleDialog dialog = new NoTitleDialog(mContext, R.style.listview_AlertDialog_style);
	       		dialog.setDialogCopyStr("复制评论");
	       		if(userId==r.getReplyUserid()){
	       			dialog.setDialogDeleteStr("删除评论");
	       			dialog.displayDelete();
	       			dialog.setDeleteListener(new DeleteListener() {
						@Override
						public void onDelete() {
							// The id goes through a field, because deleteReply reads deleteReplyId
							// and not a parameter.
							deleteReplyId = r.getId();
							deleteReply(h);
						}
					});
	       		}
	       		dialog.setContent(r.getContent());
	       		dialog.show();
			   	return true;
		    }
		});
        return replySimple;
    }
 
	//Delete one reply
	private void deleteReply(final ViewHolder h){
		// Only replies already stored locally can be deleted; an unknown id returns without any
		// change.
		final Reply reply = replyDao.load(deleteReplyId);
		if(reply == null){
			return;
		}
		// The notice is reloaded from the DAO, not taken from the bound row, and the new count is
		// the displayed number minus one: "3" becomes 2.
		Notice notice = noticeDao.load(reply.getRelationId());
		int replyCount = Integer.parseInt(h.replyCount.getText().toString());
		notice.setReplyCount(replyCount-1);
		h.replyCount.setText(String.valueOf(notice.getReplyCount()));
		// removedAt keeps the index the reply was removed from, so a failed request can put it
		// back in the same place.
		int removedAt = -1;
		for(int i=0;i<notice.getReplys().size();i++){
			Reply r = notice.getReplys().get(i);
			if(deleteReplyId.equals(r.getId())){
				notice.getReplys().remove(i);
				removedAt = i;
			}
		}
		showReplys(notice,h);
		final Notice finalNotice = notice;
		final int restoreAt = removedAt;
		RestClient.delete("reply/" + reply.getId(), new TextHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,String responseString) {
				// On success the local reply row is deleted and the reduced notice count is saved.
				replyDao.delete(reply);
				noticeDao.update(finalNotice);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,String responseString, Throwable throwable) {
				// Reinserts only while the saved index is still a valid insert position (0 to
				// size), then restores the count and redraws the list.
				if(restoreAt >= 0 && restoreAt <= finalNotice.getReplys().size()){
					finalNotice.getReplys().add(restoreAt, reply);
				}
				finalNotice.setReplyCount(finalNotice.getReplyCount() + 1);
				h.replyCount.setText(String.valueOf(finalNotice.getReplyCount()));
				showReplys(finalNotice,h);
				CustomToast.showToast(mContext, "删除评论失败");
			}
		});
	}
	
	/**
	 * One per inflated row, stored as the row's tag; refreshOneItem finds rows through that tag.
	 */
	public class ViewHolder {
		public TextView likeCount,replyCount;
		public ImageView toolbarLikeIcon,toolbarReplyIcon;
		public RelativeLayout toolbarLike,toolbarReply,alarmRl,rlRepost;
		public LinearLayout toolbarLikeReply;
		public TextView deleteTv;
		public ImageView userIcon,remind;
		//for Notice
		public TextView content,hideContent,postUsername,postTime,linkTitleTv,initiateGroupName;
		public GridView imageGridView;
		public View rlLink,hideContentRl;
		
		// like & reply
		public RelativeLayout likeDetail,replyDetail;
		public LikeTextView likeText;
		public View line,line2;
		public LinearLayout replyLL;
	}

	public List<Notice> getData() {
		return data;
	}

	/**
	 * Stores the caller's list without notifying the view; display changes come from the caller's
	 * own notify calls.
	 */
	public void setData(List<Notice> data) {
		this.data = data;
	}
	
	private void addAnimation(View view){
		// Both axes scale together from 0.5 up to 1.3 and settle at 1 over 150 ms, a short pop on
		// the like icon.
		float [] vaules = new float[]{0.5f,0.6f,0.7f,0.8f,0.9f,1f,1.1f,1.2f,1.3f,1.25f,1.2f,1.15f,1.1f,1f};
		AnimatorSet set = new AnimatorSet();
		set.playTogether(ObjectAnimator.ofFloat(view,"scaleX",vaules),ObjectAnimator.ofFloat(view,"scaleY",vaules));
		set.setDuration(150);
		set.start();
	}
	
	private void startUserInfoActivity(long authId) {
		Intent i = new Intent(mContext,UserInfoActivity.class);
		// The id is put as a long extra under "userid"; int callers are widened.
		i.putExtra("userid", authId);
		((Activity)mContext).startActivity(i);
		((Activity)mContext).overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
	}
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if(observer != null)
			super.unregisterDataSetObserver(observer);
	}
	
	/**
	 * Rebinds a single row only while it is on screen, without notifyDataSetChanged. The child
	 * index is position minus the first visible position: position 12 with the first visible at 10
	 * gives child 2. Unlike getView, this call does not catch exceptions from displayView.
	 */
	public void refreshOneItem(int position,Notice n){
    	int firstVisiblePosition = noticeListView.getFirstVisiblePosition();
        int lastVisiblePosition = noticeListView.getLastVisiblePosition();
        if(position >= firstVisiblePosition &&  position <= lastVisiblePosition){
        	View view = noticeListView.getChildAt(position - firstVisiblePosition);
        	if(view.getTag() instanceof ViewHolder){
        		ViewHolder vh =(ViewHolder) view.getTag();
        		displayView(vh, n, view);
        	}
        }
    }
	
}

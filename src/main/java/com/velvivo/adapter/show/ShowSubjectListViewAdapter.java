/*
 * Adapts a list of Babyshow posts, the items shown under the main post identified by
 * mainBabyshowId, into list rows, and handles the likes, replies, reply deletion, reminders,
 * deletion and image browsing started from those rows. getView binds each row and records its
 * convertView, parent and ViewHolder in the views map under the post id. showLikes, showReplys,
 * handlerSendReply and deleteReply later use that map to update one row in place without a full
 * rebind, so a post must have been bound before they can touch it. Likes, replies and reply
 * deletions are applied to the in-memory post and the ShowListFragment counters before the request
 * is sent. Each failure callback reverts the change and calls notifyDataSetChanged, and each
 * success callback persists the result through the greenDAO DAOs. The reply bar and popup are
 * looked up in the hosting Activity, so the context must be an Activity that contains those view
 * ids.
 */
package com.velvivo.adapter.show;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.loopj.android.http.highversion.JsonHttpResponseHandler;
import com.loopj.android.http.highversion.RequestParams;
import com.loopj.android.http.highversion.TextHttpResponseHandler;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvivo.R;
import com.velvivo.VelvivoApp;
import com.velvivo.activity.RemindCreateActivity;
import com.velvivo.activity.ShowSubjectListActivity;
import com.velvivo.activity.UserInfoActivity;
import com.velvivo.activity.WebViewActivity;
import com.velvivo.adapter.photoview.ImageDetailBean;
import com.velvivo.adapter.photoview.ImageGridAdapter;
import com.velvivo.adapter.photoview.ImagePagerActivity;
import com.velvivo.adapter.reply.LikeTextView;
import com.velvivo.adapter.reply.ReplyTextView;
import com.velvivo.cache.ContactsCache;
import com.velvivo.dao.Babyshow;
import com.velvivo.dao.BabyshowDao;
import com.velvivo.dao.Contacts;
import com.velvivo.dao.DaoSession;
import com.velvivo.dao.Groups;
import com.velvivo.dao.Likes;
import com.velvivo.dao.LikesDao;
import com.velvivo.dao.Remind;
import com.velvivo.dao.Reply;
import com.velvivo.dao.ReplyDao;
import com.velvivo.dao.ShowAttachment;
import com.velvivo.fragment.show.ShowListFragment;
import com.velvivo.net.RestClient;
import com.velvivo.util.DateUtils;
import com.velvivo.util.DensityUtil;
import com.velvivo.util.GroupQueryUtil;
import com.velvivo.util.ShowAndNoticeHandler;
import com.velvivo.util.StringUtil;
import com.velvivo.view.CustomToast;
import com.velvivo.view.NoScrollGridView;
import com.velvivo.view.ReplyFaceRelativeLayout;
import com.velvivo.view.dialog.ChoiceGroupsDialog;
import com.velvivo.view.dialog.ConfirmDialog;
import com.velvivo.view.dialog.NoTitleDialog;

import de.greenrobot.dao.query.QueryBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;

/**
 * Keeps one shared reply bar and keyboard for all rows, and retargets the bar on each reply click.
 */
public class ShowSubjectListViewAdapter extends BaseAdapter {
    /**
     * Cast to Activity for findViewById, startActivity and transitions, so it must be an Activity.
     */
    private Context mContext;
    /**
     * Backing list for getCount, getItem and getView, and the first place findShow looks for a
     * post.
     */
    private List<Babyshow> data = new ArrayList<Babyshow>();
    @SuppressLint("UseSparseArrays")
	private Map<Long, Map<String, Object>> views = new HashMap<Long, Map<String, Object>>();
    /**
     * Number of stored Remind rows per subject id. Only whether a key is present is read when
     * choosing the alarm icon.
     */
    private Map<Long, Integer> reminds = new HashMap<Long, Integer>();
    private List<Groups> myGroups;
    private EditText etReply;
    private Button replySend;
    private TextView cancel, tvDeleteReply;
    private ReplyFaceRelativeLayout replyBar;
    /**
     * Set by the delete listener of a reply's long-click dialog just before deleteReply reads it.
     */
    private Long deleteReplyId;
    private View mPopView;
    private PopupWindow mPopupWindow;
    private InputMethodManager imm;
    private DaoSession daoSession;
    private BabyshowDao babyshowDao;
    private LikesDao likesDao;
    private ReplyDao replyDao;
    /**
     * The current user's id narrowed to int. It is compared with poster, like and reply user ids
     * to decide ownership and liked or replied state.
     */
    private int userId;
    private ListView babyshowListView;
    /**
     * Passed to ShowListFragment.refreshOneItem and deleteBabyshow so the outer list's counters
     * for the main post follow changes made here.
     */
    private long mainBabyshowId;
	/**
	 * Filled with the poster's display name and the 24-hour post time for type-0 item headers.
	 */
	private static final String WORK_INVITIATE_FORMAT = "发起人:%s   发起时间:%s";
	/**
	 * Sent as the "type" request parameter on like and reply posts, independent of each post's own
	 * getType().
	 */
	private int type;
    /**
     * The fields must be assigned before initReplyBar runs, because it uses mContext and
     * babyshowListView.
     */
    public ShowSubjectListViewAdapter(Context context, ListView listview, long mainBabyshowId,int type) {
        this.mContext = context;
        this.babyshowListView = listview;
        this.mainBabyshowId = mainBabyshowId;
        myGroups = GroupQueryUtil.getMyGroups();
        imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        daoSession = VelvivoApp.getInstance().getDaoSession();
        babyshowDao = daoSession.getBabyshowDao();
        likesDao = daoSession.getLikesDao();
        replyDao = daoSession.getReplyDao();
        userId = (int) VelvivoApp.getCurrentUserId();
        this.type = type;
        // Uses babyshowListView and mContext, which are assigned above.
        initReplyBar();
        initRemindCount();
    }
    
    /**
     * Bumps the reminder count for a subject: an absent id becomes 1, and a second call makes it
     * 2. The alarm icon only changes when the row is next bound.
     */
    public void addRemind(long subjectId){
        if(reminds.get(subjectId)==null){
            reminds.put(subjectId, 1);
        }else{
            reminds.put(subjectId, reminds.get(subjectId)+1);
        }
    }
    
    /**
     * Counts every stored Remind by subject id. For example, three reminders for subject 7 leave 7
     * mapped to 3. Only presence matters for the icon.
     */
    private void initRemindCount(){
        List<Remind> rs = VelvivoApp.getInstance().getDaoSession().getRemindDao().loadAll();
        if(rs!=null && rs.size()>0){
            for(Remind r:rs){
                if(reminds.get(r.getSubjectId())==null){
                    reminds.put(r.getSubjectId(), 1);
                }else{
                    reminds.put(r.getSubjectId(), reminds.get(r.getSubjectId())+1);
                }
            }
        }
    }

    /**
     * Binds the shared reply bar views from the hosting Activity and builds the delete popup once
     * per adapter.
     */
    private void initReplyBar() {
        replyBar = (ReplyFaceRelativeLayout) ((Activity) mContext).findViewById(R.id.bottom_toolbar);
        etReply = (EditText) ((Activity) mContext).findViewById(R.id.reply_edit);
        replySend = (Button) ((Activity) mContext).findViewById(R.id.btn_send_message);

        // Any touch on the list closes the reply input. Returning false leaves the event to the
        // list, so scrolling and item clicks still work.
        babyshowListView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                replyBar.hideReplyInput();
                return false;
            }
        });

        mPopView = LayoutInflater.from(mContext).inflate(R.layout.delete_reply_pop, null);
        // The popup is created focusable, so it takes touches and key events while shown. Its
        // cancel label only dismisses it.
        mPopupWindow = new PopupWindow(mPopView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
        cancel = (TextView) mPopView.findViewById(R.id.cancel);
        tvDeleteReply = (TextView) mPopView.findViewById(R.id.tv_delete_reply);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
            }
        });
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    /**
     * Uses the post's database id, which is also the key in views and reminds.
     */
    @Override
    public long getItemId(int position) {
        return data.get(position).getId();
    }

    public List<Babyshow> getData() {
        return data;
    }

    /**
     * Replaces the list reference without notifying observers, so the caller must call
     * notifyDataSetChanged afterwards. Entries in views for old posts stay until their rows are
     * recycled.
     */
    public void setData(List<Babyshow> data) {
        this.data = data;
    }

    /**
     * Uses the ViewHolder pattern: views are looked up only when a row is first inflated, then
     * reused through the tag. Every field is set again on each bind, because recycled rows keep
     * the previous post's state. Any exception is reported to AVAnalytics and the partly bound row
     * is still returned.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Babyshow hh = data.get(position);
        final ViewHolder h;
        if (convertView == null) {
            h = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.show_subject_list_item, parent, false);
            h.userIcon = (ImageView) convertView.findViewById(R.id.post_usericon);
            h.username = (TextView) convertView.findViewById(R.id.post_username);
            h.content = (TextView) convertView.findViewById(R.id.post_content);
            h.postTime = (TextView) convertView.findViewById(R.id.post_time);
            h.likeCount = (TextView) convertView.findViewById(R.id.tv_like_count);
            h.replyCount = (TextView) convertView.findViewById(R.id.tv_comment_count);
            h.imageGridView = (NoScrollGridView) convertView.findViewById(R.id.image_grid_view);
            h.toolbarLike = (RelativeLayout) convertView.findViewById(R.id.toolbar_like);
            h.toolbarReply = (RelativeLayout) convertView.findViewById(R.id.toolbar_comment);
            h.rlRepost = (RelativeLayout)convertView.findViewById(R.id.repost_rl);
            h.hideContent = (TextView)convertView.findViewById(R.id.hide_content);
            h.rlHideContent = (RelativeLayout) convertView.findViewById(R.id.rl_hide_content);
            h.rlLink = (View)convertView.findViewById(R.id.rl_link);
            h.linkTitleTv = (TextView)convertView.findViewById(R.id.link_title);
            h.postGroups = (TextView)convertView.findViewById(R.id.post_groups);
            h.toolbarLikeIcon = (ImageView) convertView.findViewById(R.id.toolbar_icon_like);
            h.toolbarReplyIcon = (ImageView) convertView.findViewById(R.id.toolbar_icon_reply);
            h.showHeaderRl = (RelativeLayout)convertView.findViewById(R.id.show_header_rl);
            h.showContentLl = (LinearLayout)convertView.findViewById(R.id.show_content);
            h.titleTv = (TextView)convertView.findViewById(R.id.post_title);
            h.invitiateGroupNames = (TextView)convertView.findViewById(R.id.initiate_group_name);
            h.invitiateName = (TextView)convertView.findViewById(R.id.initiate_username);
            h.subjectContentLl = (LinearLayout)convertView.findViewById(R.id.subject_content_ll);
            h.workHeaderLl = (LinearLayout)convertView.findViewById(R.id.work_header_ll);
            h.workTitle = (TextView)convertView.findViewById(R.id.work_title_text);
            h.workInvitiateGroups = (TextView)convertView.findViewById(R.id.work_initiate_groups);
            h.workHeaderTopBg = (ImageView)convertView.findViewById(R.id.work_header_top_bg);
            h.workTape = (ImageView)convertView.findViewById(R.id.work_tape_bg);
            h.deleteTv = (TextView)convertView.findViewById(R.id.delete_tv);
            h.remind = (ImageView)convertView.findViewById(R.id.remind_create);
            h.remindRl= (RelativeLayout)convertView.findViewById(R.id.alram_rl);
            convertView.setTag(h);
        } else {
            h = (ViewHolder) convertView.getTag();
        }

        try {
            // Stays empty when the post has no group name. It is reused below for both header
            // layouts.
            String groupNames = "";
            if(!(StringUtil.isEmptyOrCharNull(hh.getGroupName()))){
            	groupNames = "来自"+hh.getGroupName();
            	h.postGroups.setText("来自"+hh.getGroupName());
            }else{
            	h.postGroups.setText("");
            }
           
            // The cached contact's relationship name and picture win over the name and icon stored
            // on the post. The stored values are the fallback.
            final Contacts c = ContactsCache.get(hh.getPostUserid().intValue());
            final String postUsername;
            String imageUrl;
            if(c!=null){
            	postUsername = c.getRelationShow();
            	imageUrl = c.getPicture();
            }else{
            	postUsername = hh.getPostUsername();
            	imageUrl = hh.getPostUsericon();
            }
            
            if (!StringUtil.isEmptyOrCharNull(imageUrl)) {
                // The stored icon is a relative path and is prefixed with the image host.
                ImageLoader.getInstance().displayImage("http://images.photos.example/" + imageUrl, h.userIcon);
            } else {
                h.userIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.avatar_default));
            }
            h.username.setText(postUsername);
            
            // All header parts start hidden because a recycled row may carry another layout. The
            // branches below turn on only what they need.
            h.showHeaderRl.setVisibility(View.GONE);
            h.workHeaderLl.setVisibility(View.GONE);
            h.workHeaderTopBg.setVisibility(View.GONE);
            // Four layouts come from two flags. isMainBabyshow 0 hides the group label and shows a
            // header (type 0 gets the title-and-initiator header, other types get the work
            // header). Other values show the group label with a background chosen by type.
            if(hh.getIsMainBabyshow()==0){
            	h.postGroups.setVisibility(View.GONE);
            	if(hh.getType() == 0){
            		h.showHeaderRl.setVisibility(View.VISIBLE);
            		h.subjectContentLl.setBackgroundColor(mContext.getResources().getColor(R.color.content_bg));
            		h.showContentLl.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.white_radiu_rectangle_bg));
            		h.titleTv.setText("主题:"+hh.getTitle());
            		h.invitiateGroupNames.setText(groupNames);
            		// The header line shows the poster's name and the formatted post time.
            		String text = String.format(WORK_INVITIATE_FORMAT, postUsername,DateUtils.toDisplayTime24(hh.getPostTime().getTime()));
            		h.invitiateName.setText(text);
            	}else{
            		h.workHeaderLl.setVisibility(View.VISIBLE);
            		h.workHeaderTopBg.setVisibility(View.VISIBLE);
            		h.subjectContentLl.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.work_content_bg));
            		h.workInvitiateGroups.setText(groupNames);
            		h.workTitle.setText(hh.getTitle());
            		h.workTape.setVisibility(View.GONE);
            	}
            }else{
            	h.postGroups.setVisibility(View.VISIBLE);
                if(hh.getType() == 0){
                	h.showHeaderRl.setVisibility(View.GONE);
                	h.subjectContentLl.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.show_white_radiu_bg));
                	h.showContentLl.setBackgroundColor(mContext.getResources().getColor(R.color.show_content_bg));
            	}else{
            		h.workHeaderLl.setVisibility(View.GONE);
            		h.workHeaderTopBg.setVisibility(View.GONE);
            		h.subjectContentLl.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.work_subject_bg));
            		h.workTape.setVisibility(View.VISIBLE);
            	}
            }
            
            if (StringUtil.isEmptyOrCharNull(hh.getContent())) {
                h.content.setVisibility(View.GONE);
                h.rlHideContent.setVisibility(View.GONE);
            } else {
                h.content.setVisibility(View.VISIBLE);
                String content = hh.getContent();
                // Longer content is cut to 200 characters plus "..." and the expand toggle is
                // shown. For example, 250 characters show the first 200, and the full text is
                // restored by the toggle.
                if (content.length() > 200) {
                    content = content.substring(0, 200) + "...";
                    h.hideContent.setText("全文");
                    h.rlHideContent.setVisibility(View.VISIBLE);
                } else {
                    h.rlHideContent.setVisibility(View.GONE);
                }
                h.content.setText(content);
            }
            h.postTime.setText(DateUtils.toDisplayTime24(hh.getPostTime().getTime()));
            h.likeCount.setText(String.valueOf(hh.getLikeCount()));
            h.replyCount.setText(String.valueOf(hh.getReplyCount()));

            if (hh.getShowAttachmentList() != null && hh.getShowAttachmentList().size() > 0) {
                int size = hh.getShowAttachmentList().size();
                int colNumber = 3;
                // Column count by number of images: 1→1, 2→2, 3→3, exactly 4→2 (a 2×2 grid), 5 or
                // more→3.
                if (size < 4) {
                    colNumber = size;
                } else if (size == 4) {
                    colNumber = 2;
                }
                h.imageGridView.setNumColumns(colNumber);
                if(colNumber == 2){
                	// Dividing before multiplying gives two thirds of the screen width, e.g.
                	// 1080/3*2 = 720 pixels, so two columns of four images stay narrower than the
                	// screen.
                	int itemWidth = DensityUtil.getWidthPixels(mContext)/3*2;
                	h.imageGridView.setLayoutParams(new LinearLayout.LayoutParams(itemWidth, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
                }else{
                	h.imageGridView.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
                }
               
                List<ShowAttachment> attachments = hh.getShowAttachmentList();
                final String[] previewUrls = new String[attachments.size()];
                final String[] thumbnailUrls = new String[attachments.size()];
                // For status 0 the attachment URLs are relative and get the image host prefix. For
                // any other status they are used exactly as stored.
                if(hh.getStatus().intValue() == 0){
                	for (int i = 0; i < attachments.size(); i++) {
                        previewUrls[i] = "http://images.photos.example/" + attachments.get(i).getPreviewUrl();
                        thumbnailUrls[i] = "http://images.photos.example/" + attachments.get(i).getThumbnailUrl();
                    }
                }else{
                	for (int i = 0; i < attachments.size(); i++) {
                        previewUrls[i] = attachments.get(i).getPreviewUrl();
                        thumbnailUrls[i] = attachments.get(i).getThumbnailUrl();
                    }
                }
                h.imageGridView.setVisibility(View.VISIBLE);
                // The grid displays the preview URLs, while a tap opens the viewer with the
                // thumbnail array at the tapped index.
                h.imageGridView.setAdapter(new ImageGridAdapter(previewUrls, mContext));
                h.imageGridView.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        imageBrower(position, thumbnailUrls, hh.getContent());
                    }
                });
            } else {
                h.imageGridView.setVisibility(View.GONE);
            }
            
            // A long press opens a copy dialog for the full content. Its label depends on whether
            // the post type is 1.
            h.content.setOnLongClickListener(new OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					final Babyshow  show = hh;
					NoTitleDialog dialog = new NoTitleDialog(mContext, R.style.listview_AlertDialog_style);
					if(show.getType().intValue()== 1){
						dialog.setDialogCopyStr("复制作业内容");
					}else{
						dialog.setDialogCopyStr("复制活动内容");
					}
					
			    	dialog.setContent(show.getContent());
			    	dialog.show();
					return true;
				}
			});
            
            // Registers this row for the post so later in-place updates can find its views.
            Map<String, Object> viewInfo = new HashMap<String, Object>();
            viewInfo.put("convertView", convertView);
            viewInfo.put("parent", parent);
            viewInfo.put("viewHolder", h);
            // Removes any entry for another post that still points at this recycled view.
            // Iterator.remove is used because removing through the map during iteration would
            // throw ConcurrentModificationException.
            for (Iterator<Map<String, Object>> it = views.values().iterator(); it.hasNext();) {
                if (it.next().get("convertView") == convertView) {
                    it.remove();
                }
            }
            views.put(hh.getId(), viewInfo);

            // Both helpers look the row up in views, so they must run after the put above.
            showLikes(hh);
            showReplys(hh);
            final View view = convertView;
            final ViewGroup root = parent;
            final ViewHolder holder = h;
            // The toggle's own text holds the expanded state. Expanding shows the full content,
            // and collapsing re-truncates to 200 characters.
            h.hideContent.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(holder.hideContent.getText().toString().equals("全文")){
						holder.hideContent.setText("收起");
						holder.content.setText(hh.getContent());
					}else{
						holder.hideContent.setText("全文");
						String content = hh.getContent();
	                    if (content.length() > 200) {
	                        content = content.substring(0, 200) + "...";
	                        holder.hideContent.setVisibility(View.VISIBLE);
	                        holder.content.setText(content);
	                    } 
					}
				}
			});
            // Green count and filled icon when the current user appears among the post's likes.
            if(isLiked(hh)){
            	h.likeCount.setTextColor(mContext.getResources().getColor(R.color.green_text));
            	h.toolbarLikeIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.liked));
            }else{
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
            // Already liked: only a toast appears. Otherwise the shown count goes up by one, the
            // icon animates and handlerLikeClick records the like. For example, a shown "4"
            // becomes "5" and 5 is passed on.
            h.toolbarLike.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isAdd = true;
                    // The displayed text was set from getLikeCount at bind time, so it always
                    // parses as an integer.
                    int oldCount = Integer.parseInt(holder.likeCount.getText().toString());
                    if(isLiked(hh)){
                    	CustomToast.showToastInCenter(mContext, "已赞过此内容", 100);
                    }else{
                    	oldCount++;
                        isAdd = true;
                        holder.likeCount.setTextColor(mContext.getResources().getColor(R.color.green_text));
                        holder.toolbarLikeIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.liked));
                        addAnimation(holder.toolbarLikeIcon);
                        holder.likeCount.setText(String.valueOf(oldCount >= 0 ? oldCount : 0));
                        handlerLikeClick(holder, hh, isAdd, oldCount, view, root);
                    }
                }
            });
            h.toolbarReply.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    handlerReplyClick(hh, 0, "");
                }
            });
            h.userIcon.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                    startUserInfoActivity(hh.getPostUserid().intValue());
                }
            });
            h.username.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                    startUserInfoActivity(hh.getPostUserid().intValue());
                }
            });
            
            // Only the poster sees the delete label. INVISIBLE keeps its space, so the layout does
            // not shift between rows.
            if(hh.getPostUserid() == userId){
            	h.deleteTv.setVisibility(View.VISIBLE);
            }else{
            	h.deleteTv.setVisibility(View.INVISIBLE);
            }
            // The repost control appears only for status 2. Its click hands the post to
            // ShowAndNoticeHandler.saveBabyshowAgain.
            if(hh.getStatus() != 2){
            	h.rlRepost.setVisibility(View.GONE);
            }else{
            	h.rlRepost.setVisibility(View.VISIBLE);
            }
            h.rlRepost.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					ShowAndNoticeHandler.saveBabyshowAgain(hh);
				}
            });
            // After confirmation, ShowAndNoticeHandler.deleteBabyshow receives this adapter and
            // mainBabyshowId so it can update both lists.
            h.deleteTv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ConfirmDialog dialog  = new ConfirmDialog(mContext, R.style.listview_AlertDialog_style, 
				    		new ChoiceGroupsDialog.DialogDoneListener() {

				                @Override
				                public void onCancle() {
				                }

				                @Override
				                public void onDone(Object param) {
				                	ShowAndNoticeHandler.deleteBabyshow(hh, ShowSubjectListViewAdapter.this, mainBabyshowId);
				                }
				            });
					dialog.setTitle("提示");
					dialog.setContent("确定删除该活动？");
					dialog.show();
				}
			});
            // A shared link shows its title and opens WebViewActivity with that title and URL.
            if(hh.getShare() != null){
            	h.rlLink.setVisibility(View.VISIBLE);
            	h.linkTitleTv.setText(hh.getShare().getTitle());
            	h.rlLink.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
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
            // The alarm icon is active when at least one reminder has been counted for this post
            // id.
            if(reminds.get(hh.getId())!=null){
                h.remind.setImageResource(R.drawable.alarm_icon_active);
            }else{
                h.remind.setImageResource(R.drawable.alarm_icon);
            }
            h.remindRl.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                	// Reminders can only be created for status 0. Other statuses show a toast
                	// instead of opening RemindCreateActivity.
                	if(hh.getStatus().intValue()==0){
                		Intent i = new Intent(mContext, RemindCreateActivity.class);
    	                i.putExtra("subjectId", hh.getId());
    	                i.putExtra("type", hh.getType());
    	                mContext.startActivity(i);
    	                ((Activity)mContext).overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
                	}else{
                		CustomToast.showToast(mContext, "活动未发送成功或已被删除,无法创建提醒");
                	}
                }
            });
            
        } catch (Exception e) {
            // Reports only the exception message, so a bind failure leaves the row as far as it
            // got.
            AVAnalytics.onError(mContext, e.getMessage());
        }
        return convertView;
    }
    
    /**
     * Scans every like for the current user's id. Null or empty likes mean not liked.
     */
    private boolean isLiked(Babyshow n){
    	boolean isLike = false;
    	if (n.getLikes() != null && n.getLikes().size()>0) {

            for (Likes l : n.getLikes()) {
                if (l.getLikeUserid() == userId) {
                	isLike = true;
                }
            }
        }
    	return isLike;
    	
    }
    
    /**
     * Same scan as isLiked, over the replies' author ids.
     */
    private boolean isReplyd(Babyshow n){
    	boolean isReply=false;
        if (n.getReplys() != null && n.getReplys().size()>0) {
            for (Reply reply : n.getReplys()) {
                if (reply.getReplyUserid() == userId) {
                    isReply =true;
                }
            }
        }
        return isReply;
    }

    /**
     * Records the current user's like on a post. A new Likes is built with a null id, which the
     * server response fills in. temp is any like already stored locally for this member, post,
     * type and user.
     */
    private void handlerLikeClick(final ViewHolder h, final Babyshow babyshow, final boolean isAdd, 
            final int likeCount, final View convertView, final ViewGroup parent) {
    	Contacts c = ContactsCache.get(userId);
    	String postUsername = c.getRelationShow();
        final Likes like = new Likes(null, babyshow.getId(), babyshow.getType(), postUsername,
                userId, new Date(), VelvivoApp.getCurrentUser(), 0);

        QueryBuilder<Likes> likesQb = likesDao.queryBuilder();
        likesQb.where(LikesDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser()),
                LikesDao.Properties.RelationId.eq(babyshow.getId()), 
                LikesDao.Properties.Type.eq(babyshow.getType()), 
                LikesDao.Properties.LikeUserid.eq(userId));

        final Likes temp = likesQb.unique();
        // Takes the count the caller already put on screen, e.g. 5 after 4 was incremented, so the
        // model matches the display.
        babyshow.setLikeCount(Integer.parseInt(h.likeCount.getText().toString()));
        if (isAdd) {
            babyshow.addLike(like);
            RequestParams params = new RequestParams();
            params.put("relationId", String.valueOf(babyshow.getId()));
            params.put("likeUsername", postUsername);
            params.put("likeUserid", String.valueOf(userId));
            params.put("type", String.valueOf(type));
            // Runs before the request is sent; onFailure reverts it.
            if(ShowListFragment.getInstance()!=null){
            	ShowListFragment.getInstance().refreshOneItem(mainBabyshowId, 0, 1);
            }
            // Posts to v2/like. The response body is expected to be the new like's id.
            RestClient.post("v2/like", params, new TextHttpResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers, final String responseString, Throwable throwable) {
                    if (babyshow.getLikes() != null) {
                        babyshow.getLikes().remove(like);
                    }
                    babyshow.setLikeCount(babyshow.getLikeCount() - 1);
                    if(ShowListFragment.getInstance()!=null){
                    	ShowListFragment.getInstance().refreshOneItem(mainBabyshowId, 0, -1);
                    }
                    notifyDataSetChanged();
                    CustomToast.showToast(mContext, "点赞失败");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, final String responseString) {
                    if (temp == null) {
                        if (responseString != null && !"".equals(responseString)) {
                            like.setId(Long.parseLong(responseString));
                            likesDao.insertOrReplace(like);
                            babyshowDao.update(babyshow);
                        }
                    }
                }

            });
            // Refreshes the like names at once, before the server answers.
            showLikes(babyshow);
        } else {
            // Removes the current user's likes locally and asks the server to delete the stored
            // like by its id. Without a stored like, only the local change happens.
            for (Likes l : babyshow.getLikes()) {
                if (l.getLikeUserid() == userId) {
                    babyshow.getLikes().remove(l);
                }
            }
            showLikes(babyshow);
            if (temp != null) {
                RestClient.delete("like/" + temp.getId(), new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                        likesDao.delete(temp);
                        babyshowDao.update(babyshow);
                    }

                });

            }

        }

    }

    /**
     * Prefills an @-reply hint when atUserid is positive, focuses the field and opens the
     * keyboard. It then replaces the bar's send listener, so the next send goes to the post and
     * user from the latest click.
     */
    private void handlerReplyClick(final Babyshow babyshow, final int atUserid, final String atUsername) {
        if (atUserid > 0) {
            etReply.setHint("回复" + atUsername + "：");
        } else {
            etReply.setHint("");
        }
        etReply.requestFocus();
        imm.showSoftInput(etReply, 0);
        replyBar.setSendListener(new ReplyFaceRelativeLayout.SendListener() {
            @Override
            public void onSend(String s) {
                // Emoji are stripped before sending. If nothing remains, a toast says emoji are
                // unsupported, the field is cleared and nothing is sent.
                if(!StringUtil.isEmptyOrCharNull(s)){
               	int l = s.length();
               	s = StringUtil.filterEmoji(s);
               	if(TextUtils.isEmpty(s))
               	{
               		if(l>0)
                   		CustomToast.showToastIntop(mContext, "暂不支持表情", CustomToast.SHOW_TIME);
               		etReply.setText("");
               		return;
               	}
               	// Clears and hides the bar before the request, so a double tap cannot resend the
               	// same text.
               	etReply.setText("");
                replyBar.hideReplyInput();
                replyBar.setVisibility(View.GONE);
                handlerSendReply(s, atUserid, atUsername, babyshow);
               }
            }
        });
    }

    /**
     * Does nothing unless the post's row is registered in views and the current user's contact is
     * cached.
     */
    private void handlerSendReply(final String message, final int atUserid, final String atUsername, final Babyshow babyshow) {
        Map<String, Object> viewInfo = views.get(babyshow.getId());
        if (viewInfo != null) {
            final ViewHolder viewHolder = (ViewHolder) viewInfo.get("viewHolder");
            final Contacts c = ContactsCache.get(userId);
        	if(c != null){
            	String postUsername = c.getRelationShow();
            	final Reply r = new Reply(null, message, babyshow.getId(), 
                        babyshow.getType(), postUsername, userId, new Date(), atUsername, atUserid,
                        VelvivoApp.getCurrentUser(), 0);
                // Starts from the displayed count, e.g. "3" becomes 4. The reply is added and the
                // rows are redrawn before the server answers.
                int replyCount = Integer.parseInt(viewHolder.replyCount.getText().toString());
                babyshow.setReplyCount(replyCount + 1);
                babyshow.addReply(r);
                showReplys(babyshow);

                viewHolder.replyCount.setTextColor(mContext.getResources().getColor(R.color.green_text));
                viewHolder.toolbarReplyIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.replyed));
                RequestParams params = new RequestParams();
                params.add("relationId", String.valueOf(babyshow.getId()));
                params.add("content", message);
                params.add("replyUserid", String.valueOf(userId));
                params.add("replyUsername", postUsername);
                // The @ target is sent only for a positive atUserid, so replies to the post itself
                // omit both fields.
                if (atUserid > 0) {
                    params.add("atUserid", String.valueOf(atUserid));
                    params.add("atUsername", atUsername);
                }
                params.put("type", String.valueOf(type));
                // Adds one reply to the outer list's counter for the main post before the request.
                if(ShowListFragment.getInstance()!=null){
                	ShowListFragment.getInstance().refreshOneItem(mainBabyshowId, 1, 0);
                }
                RestClient.post("v2/reply", params, new TextHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        babyshow.getReplys().remove(r);
                        babyshow.setReplyCount(babyshow.getReplyCount() - 1);
                        if(ShowListFragment.getInstance()!=null){
                        	ShowListFragment.getInstance().refreshOneItem(mainBabyshowId, -1, 0);
                        }
                        notifyDataSetChanged();
                        CustomToast.showToast(mContext, "评论发送失败");

                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        if (statusCode == 200) {
                            if (responseString != null && !responseString.equals("")) {
                                r.setId(Long.parseLong(responseString));
                                viewHolder.replyCount.setText(String.valueOf(babyshow.getReplyCount()));
                                babyshowDao.update(babyshow);
                                replyDao.insertOrReplace(r);
                            }
                        }
                    }

                });
        	}
        }

    }

    /**
     * 进入图片查看器
     * 
     * @param position 点击的索引
     * @param urls 全部图片url
     */
    private void imageBrower(int position, String[] urls, String content) {
    	// Wraps each URL in an ImageDetailBean for the pager.
    	List<ImageDetailBean> beans = new ArrayList<ImageDetailBean>();
    	for(int i=0;i<urls.length;i++){
    		beans.add(new ImageDetailBean(urls[i]));
    	}
        Intent intent = new Intent(mContext, ImagePagerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("image_beans", (Serializable) beans);
        bundle.putInt("image_index", position);
        bundle.putString("type", "show");
        // The title comes from ShowSubjectListActivity.getInstance(), which must be non-null when
        // an image is tapped.
        bundle.putString("title",ShowSubjectListActivity.getInstance().getMainBabyshowTitle());
        bundle.putString("content", content);
        intent.putExtras(bundle);
        mContext.startActivity(intent);
        ((Activity) mContext).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Updates the like names of a post's row in place. It does nothing when the post has no
     * registered row. The divider and like area show only when there is at least one like.
     */
    private void showLikes(Babyshow show) {
        Map<String, Object> viewInfo = views.get(show.getId());
        if (viewInfo != null) {
            View convertView = (View) viewInfo.get("convertView");
            final RelativeLayout rlLikes = (RelativeLayout) convertView.findViewById(R.id.like_detail_rl);
            final LikeTextView likeFlow = (LikeTextView) convertView.findViewById(R.id.like_fl);
            if (show.getLikes() != null && show.getLikes().size() > 0) {
            	 convertView.findViewById(R.id.line).setVisibility(View.VISIBLE);
                 rlLikes.setVisibility(View.VISIBLE);
                 likeFlow.setHtmlText(show.getLikes());
            } else {
            	convertView.findViewById(R.id.line).setVisibility(View.GONE);
                rlLikes.setVisibility(View.GONE);
            }
            
        }
    }

    /**
     * Rebuilds the reply rows from scratch on every call, so repeated calls never duplicate them.
     * Replies show only when the count is above zero and the list is non-null, so a count of 0
     * hides even a non-empty list.
     */
    private void showReplys(Babyshow show) {
        Map<String, Object> viewInfo = views.get(show.getId());
        if (viewInfo != null) {
            View convertView = (View) viewInfo.get("convertView");
            ViewGroup parent = (ViewGroup) viewInfo.get("parent");

            final RelativeLayout rlReplys = (RelativeLayout) convertView.findViewById(R.id.reply_detail_rl);
            final LinearLayout replyLayout = (LinearLayout) convertView.findViewById(R.id.reply_ll);
            replyLayout.removeAllViews();
            if (show.getReplyCount() > 0 && show.getReplys() != null) {
                List<Reply> replys = show.getReplys();
                convertView.findViewById(R.id.line2).setVisibility(View.VISIBLE);
                replyLayout.setVisibility(View.VISIBLE);
                rlReplys.setVisibility(View.VISIBLE);
                for (Reply r : replys) {
                    LinearLayout tv = addReplyShowTextView(show, r, parent);
                    replyLayout.addView(tv);
                }
            } else {
            	convertView.findViewById(R.id.line2).setVisibility(View.GONE);
                replyLayout.setVisibility(View.GONE);
                rlReplys.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Inflates one reply row with no parent and binds its text. Clicks and long presses are wired
     * to this reply and post.
     */
    private LinearLayout addReplyShowTextView(final Babyshow babyshow, final Reply r, ViewGroup parent) {
    	LinearLayout replySimple = (LinearLayout) LayoutInflater.from(mContext).inflate(
                R.layout.reply_simple, null);
    	ReplyTextView replyContent = (ReplyTextView)replySimple.findViewById(R.id.reply_content);
    	replyContent.setHtmlText(r);
    	replySimple.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping someone else's reply answers its author. Tapping your own reply answers
                // the user it was @-addressed to, or the post when there was none.
                if (r.getReplyUserid() != userId) {
                    handlerReplyClick(babyshow, r.getReplyUserid(), r.getReplyUsername());
                } else {
                    if (r.getAtUserid() > 0) {
                        handlerReplyClick(babyshow, r.getAtUserid(), r.getAtUsername());
                    } else {
                        handlerReplyClick(babyshow, 0, "");
                    }
                }
            }
        });
    	// The copy option is always offered. The delete option appears only for the current user's
    	// own replies and routes through deleteReplyId.
    	replySimple.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
            	NoTitleDialog dialog = new NoTitleDialog(mContext, R.style.listview_AlertDialog_style);
            	dialog.setDialogCopyStr("复制评论");
            	if(userId == r.getReplyUserid()){
            		dialog.setDialogDeleteStr("删除评论");
                	dialog.displayDelete();
                	dialog.setDeleteListener(new NoTitleDialog.DeleteListener() {
    					@Override
    					public void onDelete() {
    						deleteReplyId = r.getId(); 
    	                    deleteReply();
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

    /**
     * Prefers the instance held in data, so changes show in the list. It loads from the database
     * only when the post is not listed, and returns whatever that load returns.
     */
    private Babyshow findShow(Long id) {
        for (Babyshow b : data) {
            if (id.equals(b.getId())) {
                return b;
            }
        }
        return babyshowDao.load(id);
    }

    /**
     * A reply missing from the local store is ignored. Otherwise the outer counter, the displayed
     * count and the reply list are changed before the server answers.
     */
    private void deleteReply() {
        final Reply reply = replyDao.load(deleteReplyId);
        if (reply == null) {
            return;
        }
    	if(ShowListFragment.getInstance()!=null){
    		ShowListFragment.getInstance().refreshOneItem(mainBabyshowId, -1, 0);
    	}
        Log.v("删除评论Id", String.valueOf(deleteReplyId));
        // The post is the instance held in data when present, otherwise a fresh load.
        final Babyshow babyshow = findShow(reply.getRelationId());
        // Needs the post's row to be registered in views.
        final ViewHolder viewHolder = (ViewHolder) (views.get(babyshow.getId()).get("viewHolder"));
        // Decrements from the displayed count, e.g. "3" gives 2.
        int replyCount = Integer.parseInt(viewHolder.replyCount.getText().toString());
        babyshow.setReplyCount(replyCount - 1);
        viewHolder.replyCount.setText(String.valueOf(babyshow.getReplyCount()));
        // Keeps the removed index for restoring on failure, and stays -1 when no reply matched.
        int removedAt = -1;
        for (int i = 0; i < babyshow.getReplys().size(); i++) {
            Reply r = babyshow.getReplys().get(i);
            if (r.getId().longValue() == deleteReplyId.longValue()) {
                babyshow.getReplys().remove(i);
                removedAt = i;
            }
        }
        final int restoreAt = removedAt;
        showReplys(babyshow);
        RestClient.delete("reply/" + reply.getId(), new TextHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Re-inserts at the old index only while it is still a valid position. For
                // example, index 2 taken from five replies goes back at 2 of the remaining four.
                if (restoreAt >= 0 && restoreAt <= babyshow.getReplys().size()) {
                    babyshow.getReplys().add(restoreAt, reply);
                }
                babyshow.setReplyCount(babyshow.getReplyCount() + 1);
                if(ShowListFragment.getInstance()!=null){
                	ShowListFragment.getInstance().refreshOneItem(mainBabyshowId, 1, 0);
                }
                notifyDataSetChanged();
                CustomToast.showToast(mContext, "删除评论失败");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // On status 200 the reply is deleted locally and the post's new count is stored.
                if (statusCode == 200) {
                    replyDao.delete(reply);
                    babyshowDao.update(babyshow);
                }
            }

        });

    }

    /**
     * Scales the view on both axes through 14 keyframes, from 0.5 up to 1.3 and settling at 1.0,
     * in 150 ms using the nineoldandroids animators.
     */
    private void addAnimation(View view) {
        float[] vaules = new float[] { 0.5f, 0.6f, 0.7f, 0.8f, 0.9f, 1.0f, 1.1f, 1.2f, 1.3f, 1.25f,
                1.2f, 1.15f, 1.1f, 1.0f };
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(view, "scaleX", vaules),
                ObjectAnimator.ofFloat(view, "scaleY", vaules));
        set.setDuration(150);
        set.start();

    }
    
    /**
     * Opens the profile screen with the user id as a long "userid" extra.
     */
    private void startUserInfoActivity(long authId){
        Intent i = new Intent(mContext, UserInfoActivity.class);
        i.putExtra("userid", authId);
        ((Activity) mContext).startActivity(i);
        ((Activity) mContext).overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
    }

    /**
     * Ignores null observers rather than forwarding them, since the base observable rejects null
     * with an exception.
     */
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }
    
    /**
     * Holds the views of one inflated row, stored as its tag and also in views for in-place
     * updates.
     */
    public class ViewHolder {
        public ImageView userIcon;
        public TextView username;
        public TextView postTime;
        public TextView content;
        public TextView likeCount;
        public TextView replyCount;
        public RelativeLayout toolbarLike;
        public RelativeLayout toolbarReply;
        public NoScrollGridView imageGridView;
        public RelativeLayout rlRepost;
        public TextView hideContent;
        public RelativeLayout rlHideContent;
        public TextView linkTitleTv;
        public View rlLink;
        public TextView postGroups;
        public ImageView toolbarLikeIcon;
        public ImageView toolbarReplyIcon;
        public RelativeLayout showHeaderRl;
        public TextView titleTv;
        public TextView invitiateGroupNames;
        public TextView invitiateName;
        public LinearLayout showContentLl;
        public LinearLayout subjectContentLl;
        public LinearLayout workHeaderLl;
        public TextView workTitle;
        public TextView workInvitiateGroups;
        public ImageView workHeaderTopBg;
        public ImageView workTape;
        public TextView deleteTv;
        public ImageView remind;
        public RelativeLayout remindRl;
    }
  
}

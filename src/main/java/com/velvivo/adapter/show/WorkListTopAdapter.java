/*
 * Feeds a ListView with work posts (IndexShow records), one inflated row per post, reusing rows
 * through a ViewHolder stored as the row's tag. getView only inflates or reuses a row and hands it
 * to displayView, which fills in the author, text, images, shared link and resend marker, then
 * calls handleWorkView for the title, counters, unread badge and participant avatars. Clicks on
 * avatars, names, images and the link start other activities through mContext, which is cast to
 * Activity, so the adapter must be built with an Activity context. setData replaces the backing
 * list, and refreshOneItem redraws one on-screen row through the ListView given to the
 * constructor.
 */
package com.velvivo.adapter.show;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.avos.avoscloud.AVAnalytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvivo.R;
import com.velvivo.VelvivoApp;
import com.velvivo.activity.UserInfoActivity;
import com.velvivo.activity.WebViewActivity;
import com.velvivo.adapter.photoview.ImageDetailBean;
import com.velvivo.adapter.photoview.ImageGridAdapter;
import com.velvivo.adapter.photoview.ImagePagerActivity;
import com.velvivo.bean.IndexUserInfo;
import com.velvivo.cache.ContactsCache;
import com.velvivo.dao.Contacts;
import com.velvivo.dao.Groups;
import com.velvivo.dao.IndexShow;
import com.velvivo.dao.IndexShowAttachment;
import com.velvivo.util.DateUtils;
import com.velvivo.util.DensityUtil;
import com.velvivo.util.GroupQueryUtil;
import com.velvivo.util.StringUtil;
import com.velvivo.util.db.IndexShowDBHelper;
import com.velvivo.view.NoScrollGridView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WorkListTopAdapter extends BaseAdapter{
	
	/**
	 * Backing list read by getCount, getItem, getItemId and getView; setData stores the caller's
	 * list itself rather than a copy.
	 */
	private List<IndexShow> data=new ArrayList<IndexShow>();
	private Context mContext;
	private ListView noticeListView;
	private List<Groups> myGroups;
	/**
	 * Current user's id, narrowed to int in the constructor; handleWorkView compares it with the
	 * poster id to hide the unread badge on the user's own posts.
	 */
	private int userid;
	/**
	 * The %s receives the number of parsed participants.
	 */
	private static final String WORK_PARTICIPANTS_FORMAT="共有%s个人在作业中更新了内容";
	/**
	 * The groups and the current user id are read once here, so later changes are not seen by this
	 * adapter; listView is kept for refreshOneItem.
	 */
	public WorkListTopAdapter(Context context,ListView listView,View baseView)
	{
		mContext=context;
		this.noticeListView=listView;
		myGroups=GroupQueryUtil.getMyGroups();
		userid=(int)VelvivoApp.getCurrentUserId();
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
		ViewHolder h;
		final IndexShow hh=data.get(position);
		// On a row's first use, all child views are looked up once and cached in a ViewHolder tag,
		// so later reuses skip findViewById.
		if (convertView == null) {
			h=new ViewHolder();
			convertView=LayoutInflater.from(mContext).inflate(R.layout.work_top_list_item, parent,false);
			h.likeCountTv=(TextView)convertView.findViewById(R.id.tv_like_count);
			h.replyCountTv=(TextView)convertView.findViewById(R.id.tv_reply_count);
			h.titleText=(TextView)convertView.findViewById(R.id.title_text);
			h.participantsCount=(TextView)convertView.findViewById(R.id.participants_tv);
			h.participantsGridView=(NoScrollGridView)convertView.findViewById(R.id.participants_gv);
			h.userIcon=(ImageView) convertView.findViewById(R.id.post_usericon);
			h.content=(TextView) convertView.findViewById(R.id.notice_content_text);
			h.postUsername=(TextView) convertView.findViewById(R.id.post_username);
			h.postTime=(TextView) convertView.findViewById(R.id.post_time);
			h.imageGridView=(GridView) convertView.findViewById(R.id.notice_content_image);
			h.deleteTv =(TextView) convertView.findViewById(R.id.delete_tv);
			h.hideContent = (TextView)convertView.findViewById(R.id.hide_content);
			h.linkTitleTv = (TextView)convertView.findViewById(R.id.link_title);
			h.initiateGroupName=(TextView)convertView.findViewById(R.id.initiate_group_name);
			h.rlLink= (View)convertView.findViewById(R.id.rl_link);
			h.news=(TextView)convertView.findViewById(R.id.news);
			h.repost=convertView.findViewById(R.id.repost_rl);
			convertView.setTag(h);
		}else{
			h=(ViewHolder)convertView.getTag();
		}
		
		// Binding errors are reported to analytics and swallowed, so a bad record leaves the row
		// partly filled instead of crashing the list.
		try {
			displayView(h, hh, convertView);
		} catch (Exception e) {
			AVAnalytics.onError(mContext, e.getMessage());
		}
		return convertView;
	}
	
	private void displayView(final ViewHolder h,final IndexShow hh,View convertView){
		// The relative icon path is joined to the image host prefix; an empty value falls back to
		// the default avatar, which also resets a recycled row.
		if (!StringUtil.isEmptyOrCharNull(hh.getPostUsericon())) {
			String imageUrl = "http://image.example/" +hh.getPostUsericon();
			ImageLoader.getInstance().displayImage(imageUrl, h.userIcon);
		} else {
			h.userIcon.setImageResource(R.drawable.avatar_default);
		}
		// The resend marker appears when the post has status 2 or when the local database holds
		// failed sends under its main id.
		if(hh.getStatus()==2 || IndexShowDBHelper.getSendFailedShow(hh.getMainBabyshowId()).size()>0){
			h.repost.setVisibility(View.VISIBLE);
		}else{
			h.repost.setVisibility(View.GONE);
		}
		if(!StringUtil.isEmptyOrCharNull(hh.getInitiateGroupNames())){
			StringBuilder sb=new StringBuilder();
			sb.append("来自").append(hh.getInitiateGroupNames());
			h.initiateGroupName.setText(sb.toString());
		}else{
			h.initiateGroupName.setText("");
		}
		
		// A cached contact's relationship label takes priority over the name stored with the post.
		Contacts c=ContactsCache.get(hh.getPostUserid().intValue());
		if (c!=null){
			h.postUsername.setText(c.getRelationShow());
		} else {
			h.postUsername.setText(hh.getPostUsername());
		}

		if (StringUtil.isEmptyOrCharNull(hh.getContent())) {
			h.content.setVisibility(View.GONE);
			h.hideContent.setVisibility(View.GONE);
		} else {
			h.content.setVisibility(View.VISIBLE);
			String content = hh.getContent();
			// Long text is cut to 200 characters plus an ellipsis and the expand label is shown;
			// for example, a 250-character text shows only its first 200.
			if (content.length() > 200) {
				content = content.substring(0, 200) + "...";
				h.hideContent.setText("全文");
				h.hideContent.setVisibility(View.VISIBLE);
			} else {
				h.hideContent.setVisibility(View.GONE);
			}
			h.content.setText(content);
		}
		
		h.postTime.setText(DateUtils.toDisplayTime24(hh.getPostTime().getTime()));
		
		if (hh.getIndexShowAttachmentList() == null
				|| hh.getIndexShowAttachmentList().size() <= 0) {
			h.imageGridView.setVisibility(View.GONE);
		} else {
			int size = hh.getIndexShowAttachmentList().size();
			// four images are shown as a 2x2 grid, more than four in three columns
			int tempSize = size < 4 ? size : (size == 4 ? 2 : 3);
			// With fewer than four images there is one column per image, so 3 images give 3
			// columns.
			h.imageGridView.setNumColumns(tempSize);

			if (tempSize == 2) {
				// Two columns are limited to two thirds of the screen width; for example, 1080 px
				// gives 1080/3*2 = 720 px, keeping the 2x2 block narrower than the row.
				int width = DensityUtil.getWidthPixels(mContext) / 3 * 2;
				h.imageGridView.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
			} else {
				h.imageGridView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT));
			}

			List<IndexShowAttachment> attachments = hh.getIndexShowAttachmentList();
			final String[] previewUrls = new String[attachments.size()];
			final String[] thumbnailUrls=new String[attachments.size()];
			// Status 0 attachments hold paths relative to the image host and get the prefix; for
			// other statuses the stored values are used as they are.
			if(hh.getStatus()==0){
				for (int i = 0; i < attachments.size(); i++) {
					previewUrls[i] = "http://image.example/" +attachments.get(i).getPreviewUrl();
					thumbnailUrls[i]="http://image.example/" + attachments.get(i).getThumbnailUrl();
				}
			}else{
				for (int i = 0; i < attachments.size(); i++) {
					previewUrls[i] =attachments.get(i).getPreviewUrl();
					thumbnailUrls[i]=attachments.get(i).getThumbnailUrl();
				}
			}
			h.imageGridView.setVisibility(View.VISIBLE);
			// The grid shows the preview URLs, while a tap opens the pager on the thumbnail array
			// at the tapped index.
			h.imageGridView.setAdapter(new ImageGridAdapter(previewUrls, mContext));
			h.imageGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick( AdapterView<?> parent, View view,  int position, long id) {
					imageBrower(position, thumbnailUrls, hh.getContent());
				}
			});
		}
		
		// While the label reads "全文", a tap shows the whole text and switches the label to "收起";
		// otherwise the tap restores the 200-character cut. The listener is set on every bind so
		// it closes over the current post, not the one from the row's earlier use.
		h.hideContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (h.hideContent.getText().toString().equals("全文")) {
					h.hideContent.setText("收起");
					h.content.setText(hh.getContent());
				} else {
					h.hideContent.setText("全文");
					String content = hh.getContent();
					if (content.length() > 200) {
						content = content.substring(0, 200) + "...";
						h.hideContent.setVisibility(View.VISIBLE);
						h.content.setText(content);
					}
				}
			}
		});
		
		h.userIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startUserInfoActivity(hh.getPostUserid().intValue());
			}
		});
		
		h.postUsername.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startUserInfoActivity(hh.getPostUserid().intValue());
			}
		});
		
		// The link box is shown only when the post carries a share; tapping it opens the web view
		// with the share's title and url.
		if (hh.getIndexShare() != null) {
			h.rlLink.setVisibility(View.VISIBLE);
			h.linkTitleTv.setText(hh.getIndexShare().getTitle());
			h.rlLink.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(mContext,WebViewActivity.class);
					intent.putExtra("title", hh.getIndexShare().getTitle());
					intent.putExtra("url", hh.getIndexShare().getUrl());
					mContext.startActivity(intent);
					((Activity) mContext).overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
				}
			});
		} else {
			h.rlLink.setVisibility(View.GONE);
		}
		try {
			handleWorkView(hh,h);
		} catch (Exception e) {
			// A failure in the work section clears the participant count and grid, so a recycled
			// row shows nothing stale there.
			h.participantsCount.setText("");
			h.participantsGridView.setAdapter(null);
			AVAnalytics.onError(mContext, e.getMessage());
		}
	}
	
	private void handleWorkView(final IndexShow hh,ViewHolder h){
		h.likeCountTv.setText(String.valueOf(hh.getLikeCount()));
		h.replyCountTv.setText(String.valueOf(hh.getReplyCount()));
		h.titleText.setText("作业:"+hh.getTitle());
		// The unread badge is hidden for the user's own posts and when the stored unread time is
		// at or after the post time in milliseconds; for example, unread 1000 against post 900
		// hides it, while unread 800 shows it.
		if(hh.getPostUserid().intValue()==userid){
			h.news.setVisibility(View.GONE);
		}else if(hh.getUnreadTime()!=null && hh.getUnreadTime()>=hh.getPostTime().getTime()){
			h.news.setVisibility(View.GONE);
		}else{
			h.news.setVisibility(View.VISIBLE);
		}
		String participantsJson=hh.getParticipants();
		// Participants arrive as a JSON array string, and the length of the parsed list gives the
		// count; for example, three entries give 3.
		final List<IndexUserInfo> participantsInfo=JSON.parseArray(participantsJson,IndexUserInfo.class);
		String participantsCount=String.format(WORK_PARTICIPANTS_FORMAT, participantsInfo.size());
		h.participantsCount.setText(participantsCount);
		List<String> participantsIcons=new ArrayList<String>();
		Contacts c;
		// Each avatar comes from the contact cache when the contact is known, else from the icon
		// in the JSON, in list order, so a grid position matches the same index in
		// participantsInfo for clicks.
		for(IndexUserInfo indexUserInfo:participantsInfo){
			c=ContactsCache.get(indexUserInfo.getId());
			if (c!=null){
				participantsIcons.add(c.getPicture());
			} else {
				participantsIcons.add(indexUserInfo.getIcon());
			}
		}
		h.participantsGridView.setAdapter(new ParticipantsGridAdapter(participantsIcons.toArray(new String[participantsIcons.size()]), mContext));
		h.participantsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				startUserInfoActivity(participantsInfo.get(position).getId());
			}
		});
		h.participantsGridView.setOnTouchInvalidPositionListener(new NoScrollGridView.OnTouchInvalidPositionListener() {
			
			@Override
			public boolean onTouchInvalidPosition(int motionEvent) {
				return false;
			}
		});
	}
	
	/**
	 * Each URL is wrapped in an ImageDetailBean, and the list, start index, the "notice" type and
	 * the post text go to ImagePagerActivity in one Bundle; the ArrayList is cast to Serializable
	 * for putSerializable.
	 */
	private void imageBrower(int position, String[] thumbnailUrls, String content) {
		List<ImageDetailBean> beans = new ArrayList<ImageDetailBean>();
		for (int i = 0; i < thumbnailUrls.length; i++) {
			beans.add(new ImageDetailBean(thumbnailUrls[i]));
		}
		Intent intent = new Intent(mContext, ImagePagerActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("image_beans", (Serializable) beans);
		bundle.putInt("image_index", position);
		bundle.putString("type", "notice");
		bundle.putString("content", content);
		intent.putExtras(bundle);
		mContext.startActivity(intent);
		((Activity) mContext).overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
	}
	
	
	public List<IndexShow> getData() {
		return data;
	}

	public void setData(List<IndexShow> data) {
		this.data = data;
	}

	/**
	 * authId is a long, so the "userid" extra is stored as a long; callers pass int ids that
	 * widen.
	 */
	private void startUserInfoActivity(long authId) {
		Intent i = new Intent(mContext,UserInfoActivity.class);
		i.putExtra("userid", authId);
		((Activity) mContext).startActivity(i);
		((Activity) mContext).overridePendingTransition(R.anim.zoomin,R.anim.fade_out);
	}
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// A null observer is ignored, so it never reaches BaseAdapter's unregister call.
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}
	
	public void refreshOneItem(int position, IndexShow n) {
		// Only rows currently on screen are redrawn, and the child index is offset by the first
		// visible position; for example, position 7 with first visible 5 uses child 2. This method
		// does not change the item list.
		int firstVisiblePosition = noticeListView.getFirstVisiblePosition();
        int lastVisiblePosition = noticeListView.getLastVisiblePosition();
        if ((position >= firstVisiblePosition) && (position <= lastVisiblePosition)) {
            View view = noticeListView.getChildAt(position - firstVisiblePosition);
            if (view.getTag() instanceof ViewHolder) {
            	ViewHolder vh = ((ViewHolder)view.getTag());
            	displayView(vh, n, view);
            }
        }
	}
	
	/**
	 * Holds one row's child views and is stored as the row tag; refreshOneItem checks the tag type
	 * before reusing it.
	 */
	public class ViewHolder{
		public TextView likeCountTv;
		public TextView replyCountTv;
		public TextView titleText;
		public TextView participantsCount;
		public NoScrollGridView participantsGridView;
		public ImageView userIcon;
		public TextView content;
		public TextView postUsername;
		public TextView postTime;
		public GridView imageGridView;
		public TextView deleteTv;
		public TextView hideContent;
		public TextView linkTitleTv;
		public TextView initiateGroupName;
		public View rlLink;
		public TextView news;
		public View repost;
	}
}

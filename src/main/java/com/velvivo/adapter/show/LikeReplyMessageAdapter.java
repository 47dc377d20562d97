/*
 * Shows a list of like and reply notifications, each row pairing who reacted and when with a short
 * preview of the post they reacted to. Rows take display names and avatars from ContactsCache and
 * fall back to the names stored on each FocusMessage. A row's reply button points the activity's
 * shared reply bar at that row's message. The bar's send callback filters the text and passes it
 * to handlerSendReply, which posts it and saves the new Reply locally once the server returns its
 * id. Tapping the avatar or name opens the replier's profile, and tapping the post preview opens
 * the post detail.
 */
package com.velvivo.adapter.show;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.highversion.RequestParams;
import com.loopj.android.http.highversion.TextHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvivo.R;
import com.velvivo.VelvivoApp;
import com.velvivo.activity.ShowDetailActivity;
import com.velvivo.activity.UserInfoActivity;
import com.velvivo.adapter.reply.SimpleReplyTextView;
import com.velvivo.cache.ContactsCache;
import com.velvivo.dao.Contacts;
import com.velvivo.dao.FocusMessage;
import com.velvivo.dao.FocusMessageDao;
import com.velvivo.dao.Reply;
import com.velvivo.dao.ReplyDao;
import com.velvivo.net.RestClient;
import com.velvivo.util.DateUtils;
import com.velvivo.util.StringUtil;
import com.velvivo.view.CustomToast;
import com.velvivo.view.ReplyFaceRelativeLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;

public class LikeReplyMessageAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Starts empty, so getCount returns 0 until setData supplies the messages.
	 */
	private List<FocusMessage> data = new ArrayList<FocusMessage>();
	private FocusMessageDao fmDao = VelvivoApp.getInstance().getDaoSession().getFocusMessageDao();
	/**
	 * The reply widgets belong to the host activity's layout, not to a row, so every row shares
	 * one bar and one input field.
	 */
	private ReplyFaceRelativeLayout replyBar;
	private EditText etReply;
	private Button replySend;
	private InputMethodManager imm;

	private int type = 0;

	/**
	 * The context must be an Activity, because initReply and the click handlers cast it. The reply
	 * views are looked up here, so the activity's content view has to be set before this adapter
	 * is created.
	 */
	public LikeReplyMessageAdapter(Context context, int type) {
		this.context = context;
		this.type = type;
		initReply();
	}

	private void initReply() {
		imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		replyBar = (ReplyFaceRelativeLayout) ((Activity) context)
				.findViewById(R.id.bottom_toolbar);
		etReply = (EditText) ((Activity) context).findViewById(R.id.reply_edit);
		replySend = (Button) ((Activity) context)
				.findViewById(R.id.btn_send_message);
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
		// Uses the message's database id, so an item's id follows its message rather than its
		// position.
		return data.get(position).getId();
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Final so the click listeners below capture this position's message.
		final FocusMessage fm = data.get(position);
		ViewHolder h;
		// A new row is inflated only when no recycled view is offered; the holder keeps its child
		// views so findViewById runs once per row.
		if (convertView == null) {
			h = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.activity_like_reply_message_item, parent,
					false);
			h.userIcon = (ImageView) convertView
					.findViewById(R.id.reply_usericon);
			h.username = (TextView) convertView
					.findViewById(R.id.reply_username);
			h.content = (SimpleReplyTextView) convertView
					.findViewById(R.id.reply_content);
			h.replyTime = (TextView) convertView.findViewById(R.id.reply_time);
			h.postContent = (TextView) convertView
					.findViewById(R.id.post_content);
			h.postImage = (ImageView) convertView
					.findViewById(R.id.post_image);
			h.replyBtn = (Button) convertView.findViewById(R.id.reply_btn);
			h.postUserName = (TextView) convertView
					.findViewById(R.id.post_username);
			h.postContentRl = (RelativeLayout) convertView.findViewById(R.id.post_content_rl);
			convertView.setTag(h);
		} else {
			h = (ViewHolder) convertView.getTag();
		}

		// A cached contact's relation name and picture take precedence. Otherwise the username
		// saved on the message is shown with the default avatar.
		Contacts cuser = ContactsCache.get(fm.getReplyUserid().intValue());
		// Cancels any avatar load still pending for a recycled row before resetting to the default
		// picture, so a late download for an earlier position cannot overwrite this row's avatar.
		ImageLoader.getInstance().cancelDisplayTask(h.userIcon);
		h.userIcon.setImageResource(R.drawable.avatar_default);
		if (cuser != null) {
			h.username.setText(cuser.getRelationShow());
			if (!StringUtil.isEmptyOrCharNull(cuser.getPicture())) {
				ImageLoader.getInstance().displayImage(
						"http://image.picserver.example/" + cuser.getPicture(), h.userIcon);
			}
		} else {
			h.username.setText(fm.getReplyUsername());
		}
		// getReplyTime must not be null, because its epoch milliseconds are formatted directly.
		h.replyTime.setText(DateUtils.toDisplayTime24(fm.getReplyTime()
				.getTime()));
		// A like has no text of its own, so a fixed line is shown. A reply is rebuilt as a Reply
		// from the message's fields so SimpleReplyTextView can render it as HTML text.
		if(fm.getIsLike()){
			h.content.setText("赞了这条内容");
		}else{
			Reply reply = new Reply(fm.getReplyId(), fm.getContent(),
					fm.getRelationId(), fm.getType(), fm.getReplyUsername(),
					fm.getReplyUserid(), fm.getReplyTime(), fm.getAtUsername(),
					fm.getAtUserid(), VelvivoApp.getCurrentUser(), fm.getStatus());
			h.content.setHtmlText(reply);
		}
		// Both preview parts are hidden when empty, so a recycled row never keeps the previous
		// message's image or brief.
		if (!StringUtil.isEmptyOrCharNull(fm.getBriefImage())) {
			h.postImage.setVisibility(View.VISIBLE);
			String imageUrl = "http://image.picserver.example/"
					+ fm.getBriefImage();
			ImageLoader.getInstance().displayImage(imageUrl, h.postImage);
		} else {
			h.postImage.setVisibility(View.GONE);
		}
		if (!StringUtil.isEmptyOrCharNull(fm.getBrief())) {
			h.postContent.setVisibility(View.VISIBLE);
			h.postContent.setText(fm.getBrief());
		} else {
			h.postContent.setVisibility(View.GONE);
		}

		Contacts user = ContactsCache.get(fm.getPostUserid().intValue());
		if (user != null) {
			h.postUserName.setText(user.getRelationShow());
		} else {
			h.postUserName.setText(fm.getPostUsername());
		}
		// Listeners are set again on every bind so they act on this position's message, not on the
		// one a recycled view first showed.
		h.replyBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The reply is addressed to the person who wrote this notification.
				handlerReplyClick(fm, fm.getReplyUserid(), fm.getReplyUsername());
			}
		});
		
		h.userIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startUserInfoActivity(fm.getReplyUserid().intValue());
				
			}
		});
		h.username.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startUserInfoActivity(fm.getReplyUserid().intValue());
			}
		});
		h.postContentRl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ShowDetailActivity.class);
				// The relationId and type together identify the post the detail screen loads.
				intent.putExtra("relationId", fm.getRelationId());
				intent.putExtra("type", fm.getType());
				context.startActivity(intent);
				((Activity) context).overridePendingTransition(R.anim.zoomin,R.anim.fade_out);
			}
		});
		return convertView;
	}
	
	/**
	 * The int user id from the callers widens to a long extra under "userid", so the receiving
	 * screen has to read it as a long.
	 */
	private void startUserInfoActivity(long authId) {
		Intent i = new Intent(context, UserInfoActivity.class);
		i.putExtra("userid", authId);
		((Activity) context).startActivity(i);
		((Activity) context).overridePendingTransition(R.anim.zoomin,
				R.anim.fade_out);
	}

	/**
	 * Builds the Reply first with a null id and status 0, posts the same fields, and stores the
	 * Reply only after the server answers. The current user's contact must be in ContactsCache,
	 * because its relation name becomes the sender name.
	 */
	private void handlerSendReply(final String message, final int atUserid,
			final String atUsername, final long relationId, final int type) {
		final ReplyDao replyDao = VelvivoApp.getInstance().getDaoSession().getReplyDao();
		final int userId = (int) VelvivoApp.getCurrentUserId();
		Contacts c = ContactsCache.get(userId);
		final String postUsername = c.getRelationShow();
		final Reply r = new Reply(null, message, Long.valueOf(relationId),
				Integer.valueOf(type), postUsername, Integer.valueOf(userId),
				new Date(), atUsername, Integer.valueOf(atUserid),
				VelvivoApp.getCurrentUser(), Integer.valueOf(0));
		RequestParams params = new RequestParams();
		params.add("relationId", String.valueOf(relationId));
		params.add("content", message);
		params.add("replyUserid", String.valueOf(userId));
		params.add("replyUsername", postUsername);
		params.put("type", type);
		// A positive atUserid marks a reply to someone. Zero or less sends a plain comment without
		// the at fields.
		if (atUserid > 0) {
			params.add("atUserid", String.valueOf(atUserid));
			params.add("atUsername", atUsername);
		}
		RestClient.post("v2/reply", params, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int code, Header[] headers,
					String responseString) {
				// A 200 with an empty body shows nothing and stores nothing. A non-empty body is
				// parsed as the new reply's id, which becomes the key for insertOrReplace.
				if (code == 200) {
					if (responseString != null && !responseString.equals("")) {
						CustomToast.showToast(context, "评论成功");
						r.setId(Long.parseLong(responseString));
						replyDao.insertOrReplace(r);
					}
				} else {
					CustomToast.showToast(context, "评论失败，请重试！");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				CustomToast.showToast(context, "评论失败，请重试！");
			}
		});
	}

	/**
	 * Returns the live list, so changes made by the caller show up after notifyDataSetChanged.
	 */
	public List<FocusMessage> getData() {
		return data;
	}

	/**
	 * Only replaces the list reference; the caller must call notifyDataSetChanged for the list to
	 * redraw.
	 */
	public void setData(List<FocusMessage> data) {
		this.data = data;
	}

	/**
	 * Each call replaces the reply bar's send listener, so the row clicked last decides where the
	 * next sent text goes. With atUserid 0 or less the hint is cleared instead of naming the
	 * person.
	 */
	private void handlerReplyClick(final FocusMessage fm, final int atUserid,
			final String atUsername) {
		if (atUserid > 0) {
			etReply.setHint("回复" + atUsername + "：");
		} else {
			etReply.setHint("");
		}
		// The field takes focus before the keyboard is requested, so the keyboard attaches to this
		// field.
		etReply.requestFocus();
		imm.showSoftInput(etReply, 0);
		replyBar.setSendListener(new ReplyFaceRelativeLayout.SendListener() {

			@Override
			public void onSend(String s) {
				// Empty or null text is ignored. Emoji are stripped first; if nothing is left, as
				// with a message made only of emoji, a toast says emoji are unsupported and the
				// field is cleared without sending.
				if (!StringUtil.isEmptyOrCharNull(s)) {
					int l = s.length();
					s = StringUtil.filterEmoji(s);
					if (TextUtils.isEmpty(s)) {
						if (l > 0) {
							CustomToast.showToastIntop(context, "暂不支持表情",
									CustomToast.SHOW_TIME);
						}
						etReply.setText("");
					} else {
						// Otherwise the field is cleared and the keyboard and bar are hidden
						// before the filtered text is sent against this message's post.
						etReply.setText("");
						imm.hideSoftInputFromWindow(
								etReply.getWindowToken(), 0);
						replyBar.setVisibility(View.GONE);
						handlerSendReply(s, atUserid, atUsername,
								fm.getRelationId(), fm.getType());
					}
				}
			}
		});
	}

	class ViewHolder {
		ImageView userIcon;
		TextView username;
		SimpleReplyTextView content;
		TextView replyTime;
		TextView postContent;
		ImageView postImage;
		RelativeLayout postContentRl;
		Button replyBtn;
		TextView postUserName;
	}

}

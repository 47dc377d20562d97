/*
 * Shows one reminder loaded from the local database by the "remindId" intent extra: the sender,
 * the reminder time, the note, the subject it points to, the people reminded, and controls to
 * accept or reject it. onCreate loads the Remind into a field that every later method reads.
 * initView fills the header and then calls displaySubject, processRemindPeople and
 * processOperation in that order. The subject comes from the stored JSON string when present, or
 * else is rebuilt from local Babyshow or Notice rows chosen by the reminder type. Accept sends a
 * PUT and reject sends a DELETE; on success the current user's relation status is written to the
 * database and to the in-memory relation, and RemindMessageActivity is notified.
 */
package com.velvivo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.avos.avoscloud.AVAnalytics;
import com.loopj.android.http.highversion.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvivo.BaseActivity;
import com.velvivo.R;
import com.velvivo.VelvivoApp;
import com.velvivo.adapter.photoview.RemindDetailImageGridAdapter;
import com.velvivo.bean.Attachment;
import com.velvivo.bean.Subject;
import com.velvivo.cache.ContactsCache;
import com.velvivo.dao.Babyshow;
import com.velvivo.dao.BabyshowDao;
import com.velvivo.dao.Contacts;
import com.velvivo.dao.DaoSession;
import com.velvivo.dao.Notice;
import com.velvivo.dao.Remind;
import com.velvivo.dao.RemindSubjectRel;
import com.velvivo.dao.Share;
import com.velvivo.dao.ShareDao;
import com.velvivo.net.RestClient;
import com.velvivo.util.DateUtils;
import com.velvivo.util.DensityUtil;
import com.velvivo.util.ProgressDialogUtil;
import com.velvivo.util.StringUtil;
import com.velvivo.util.db.RemindDBHelper;
import com.velvivo.view.ActionBarView;
import com.velvivo.view.CustomToast;
import com.velvivo.view.NoScrollGridView;
import com.velvivo.view.RoundImageView;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;

public class RemindDetailActivity extends BaseActivity {

	private static final String format = "yyyy年MM月dd日 HH:mm";
	ActionBarView titleBar;

	TextView time;
	NoScrollGridView peopleGridView;
	private PeopleAdapter adapter;
	/**
	 * Filled once by processRemindPeople and read directly by PeopleAdapter, so the grid shows
	 * exactly this list's contents.
	 */
	List<Contacts> contacts = new ArrayList<Contacts>();
	private Remind remind;
	private ProgressDialogUtil dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remind_detail);
		dialog = new ProgressDialogUtil(this);
		initTitle();
		// A missing extra gives id 0. When no reminder is found, only a toast is shown and the
		// views keep their layout defaults.
		long id = getIntent().getLongExtra("remindId", 0);
		remind = RemindDBHelper.getRemind(id);
		if (remind == null) {
			CustomToast.showToast(getApplicationContext(), "读取信息失败！，请稍后再试");
		} else {
			initView();
		}
	}

	private void initTitle() {
		titleBar = (ActionBarView) findViewById(R.id.title_bar);
		titleBar.setTitleText(R.string.remind_detail);
		titleBar.setLeft(R.drawable.back, R.string.back);
		titleBar.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				// Runs after finish() so this exit uses the fade and zoom-out animations instead
				// of the default transition.
				overridePendingTransition(R.anim.fade_in, R.anim.zoomout);
			}
		});
	}

	private void initView() {
		RoundImageView remindSenderAvatar = (RoundImageView) findViewById(R.id.remind_sender_avatar);
		TextView remindTimeDay = (TextView) findViewById(R.id.remind_time_dd);
		TextView remindTimeHour = (TextView) findViewById(R.id.remind_time_hh);
		TextView remindTimeMonth = (TextView) findViewById(R.id.remind_time_mm);
		TextView sender = (TextView) findViewById(R.id.sender);
		TextView sendTime = (TextView) findViewById(R.id.send_time);
		TextView remindContent = (TextView) findViewById(R.id.remind_content);
		Contacts contacts2 = ContactsCache.get(remind.getCreateAuthId()
				.intValue());
		// When the sender is not in ContactsCache, the avatar and sender name keep their layout
		// defaults.
		if (contacts2 != null) {
			ImageLoader.getInstance().displayImage(
					"http://image.example/" + contacts2.getPicture(),
					remindSenderAvatar);
			sender.setText(contacts2.getRelationShow());
		}
		sendTime.setText(DateUtils.toSimpleDisplayTime(remind.getCreateTime()
				.getTime()));
		// The remind time is split across three views: "HH:mm" for the clock, "M月" for a month
		// without a leading zero, and "dd" for a zero-padded day.
		remindTimeHour
				.setText(DateUtils.format("HH:mm", remind.getRemindTime()));
		remindTimeMonth.setText(DateUtils.format("M月", remind.getRemindTime()));
		remindTimeDay.setText(DateUtils.format("dd", remind.getRemindTime()));
		remindContent.setText(remind.getNote());
		// displaySubject runs first because it sets the Remind's subject before anything reads it.
		displaySubject();
		processRemindPeople();
		processOperation();
		final ScrollView s = (ScrollView) findViewById(R.id.scroll);
		// Posting defers the scroll until after layout, so content added by the grids above cannot
		// leave the view scrolled down; fullScroll(FOCUS_UP) then jumps to the top.
		s.post(new Runnable() {
			@Override
			public void run() {
				s.fullScroll(ScrollView.FOCUS_UP);
			}
		});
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

	/**
	 * Adds one cached contact per relation. Relations whose auth id is not in ContactsCache are
	 * skipped, so the grid can show fewer people than there are relations.
	 */
	private void processRemindPeople() {
		if (remind.getRels() != null && remind.getRels().size() > 0) {
			for (RemindSubjectRel r : remind.getRels()) {
				Contacts c = ContactsCache.get(r.getRemindAuthId().intValue());
				if (c != null) {
					contacts.add(c);
				}
			}
		}
		// The grid and adapter are only created when at least one contact was found; otherwise
		// peopleGridView stays null and the grid is never bound.
		if (contacts.size() > 0) {
			peopleGridView = (NoScrollGridView) findViewById(R.id.peoples);
			adapter = new PeopleAdapter(getApplicationContext());
			peopleGridView.setAdapter(adapter);
		}

	}

	/**
	 * Has no list of its own and reads the activity's contacts list, so any change to that list
	 * must be followed by notifyDataSetChanged.
	 */
	class PeopleAdapter extends BaseAdapter {

		private Context context;

		PeopleAdapter(Context context) {
			this.context = context;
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
			// The position is used as the id because contacts carry no stable id here.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder h;
			// A new row is inflated only when there is no row to recycle. Its views are cached in
			// a ViewHolder tag so later binds skip findViewById.
			if (convertView == null) {
				h = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.remind_people_detail_list_item, null);
				h.avatar = (RoundImageView) convertView
						.findViewById(R.id.avatar);
				h.delete = (ImageView) convertView.findViewById(R.id.delete);
				h.name = (TextView) convertView.findViewById(R.id.name);
				convertView.setTag(h);
			} else {
				h = (ViewHolder) convertView.getTag();
			}
			// The avatar and name are set on every bind, because a recycled row may still show an
			// earlier contact.
			ImageLoader.getInstance().displayImage(
					"http://image.example/" + contacts.get(position).getPicture(),
					h.avatar);
			h.name.setText(contacts.get(position).getRelationShow());

			return convertView;
		}

		class ViewHolder {
			RoundImageView avatar;
			ImageView delete;
			TextView name;
			View add;
		}

	}

	/**
	 * True only when the remind time is strictly before the current time; a reminder due at this
	 * exact millisecond still counts as not expired.
	 */
	private boolean isExpire(Remind remind) {
		return remind.getRemindTime().getTime() < new Date().getTime() ? true
				: false;
	}

	/**
	 * Wires the accept and reject buttons first, then sets the initial visibility of the buttons
	 * and the status label from the current user's status and from expiry.
	 */
	private void processOperation() {
		final View operationRl = findViewById(R.id.operation_rl);
		final TextView statusTv = (TextView) findViewById(R.id.status);
		final Button reject = (Button) findViewById(R.id.reject);
		final Button accept = (Button) findViewById(R.id.accept);
		// Read once for the initial layout; the click handlers decide from expiry alone and update
		// the views themselves.
		int status = getMyStatus(remind);

		accept.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.startProgressDialog("正在请求，请稍后...");
				// Expiry is checked again at click time because the page can stay open past the
				// remind time. In that case no request is sent and the expired label replaces the
				// buttons.
				if (isExpire(remind)) {
					operationRl.setVisibility(View.GONE);
					statusTv.setVisibility(View.VISIBLE);
					statusTv.setText("已过期");
					dialog.stopProgressDialog();
				} else {
					// Accepting is a PUT on the reminder's path. On success the status becomes 1,
					// accept is hidden and reject is shown so the user can undo.
					RestClient.put("/remind/" + remind.getId(),
							new JsonHttpResponseHandler() {
								@Override
								public void onSuccess(int statusCode,
										Header[] headers, String responseString) {
									super.onSuccess(statusCode, headers,
											responseString);
									dialog.stopProgressDialog();
									CustomToast.showToast(
											getApplicationContext(), "你已接受提醒");
									statusTv.setVisibility(View.GONE);
									operationRl.setVisibility(View.VISIBLE);
									accept.setVisibility(View.GONE);
									reject.setVisibility(View.VISIBLE);
									// The database row is changed before the in-memory relation.
									// changeStatus also notifies the message screen, so both
									// copies agree before it is refreshed.
									RemindDBHelper.changeMyStatus(remind, 1);
									changeStatus(remind, 1);
								}

								@Override
								public void onFailure(int statusCode,
										Header[] headers, String responseString,
										Throwable throwable) {
									// A 200 status that reaches onFailure is handled the same as
									// success, so a successful request is still applied when the
									// handler routes it here.
									if (statusCode == 200) {
										super.onSuccess(statusCode, headers,
												responseString);
										dialog.stopProgressDialog();
										CustomToast.showToast(
												getApplicationContext(),
												"你已接受提醒");
										statusTv.setVisibility(View.GONE);
										operationRl.setVisibility(View.VISIBLE);
										accept.setVisibility(View.GONE);
										reject.setVisibility(View.VISIBLE);
										RemindDBHelper.changeMyStatus(remind, 1);
										changeStatus(remind, 1);
									} else {
										CustomToast.showToast(
												getApplicationContext(), "请求失败，请稍后重试");
										dialog.stopProgressDialog();
									}

								}
							});
				}

			}
		});
		reject.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.startProgressDialog("正在请求，请稍后...");
				if (isExpire(remind)) {
					operationRl.setVisibility(View.GONE);
					statusTv.setVisibility(View.VISIBLE);
					statusTv.setText("已过期");
					dialog.stopProgressDialog();
				} else {
					// Rejecting is a DELETE on the same path. It sets status -1 and swaps the
					// buttons back, so accept is offered again.
					RestClient.delete("/remind/" + remind.getId(),
							new JsonHttpResponseHandler() {
								@Override
								public void onSuccess(int statusCode,
										Header[] headers, String responseString) {
									CustomToast.showToast(
											getApplicationContext(), "你已取消提醒");
									statusTv.setVisibility(View.GONE);
									operationRl.setVisibility(View.VISIBLE);
									accept.setVisibility(View.VISIBLE);
									reject.setVisibility(View.GONE);
									RemindDBHelper.changeMyStatus(remind, -1);
									changeStatus(remind, -1);
									dialog.stopProgressDialog();
								}

								@Override
								public void onFailure(int statusCode,
										Header[] headers, String responseString,
										Throwable throwable) {
									if (statusCode == 200) {
										CustomToast.showToast(
												getApplicationContext(),
												"你已取消提醒");
										statusTv.setVisibility(View.GONE);
										operationRl.setVisibility(View.VISIBLE);
										accept.setVisibility(View.VISIBLE);
										reject.setVisibility(View.GONE);
										RemindDBHelper
												.changeMyStatus(remind, -1);
										changeStatus(remind, -1);
										dialog.stopProgressDialog();
									} else {
										CustomToast.showToast(
												getApplicationContext(), "请求失败，请稍后重试");
										dialog.stopProgressDialog();
									}
								}
							});
				}

			}
		});
		// Branches in order. Status 2 shows the done label whatever the expiry. Otherwise, an
		// expired reminder shows the expired label. An unexpired reminder shows accept for status
		// 0 or -1 and reject for status 1. For example, status 1 on an expired reminder reaches
		// the third branch. Any other unexpired status changes nothing.
		if (status == 2) {
			operationRl.setVisibility(View.GONE);
			statusTv.setVisibility(View.VISIBLE);
			statusTv.setText("已提醒");
		} else if (!isExpire(remind) && status == 0) {
			statusTv.setVisibility(View.GONE);
			operationRl.setVisibility(View.VISIBLE);
			accept.setVisibility(View.VISIBLE);
			reject.setVisibility(View.GONE);
		} else if (isExpire(remind)) {
			operationRl.setVisibility(View.GONE);
			statusTv.setVisibility(View.VISIBLE);
			statusTv.setText("已过期");
		} else if (!isExpire(remind) && status == 1) {
			statusTv.setVisibility(View.GONE);
			operationRl.setVisibility(View.VISIBLE);
			accept.setVisibility(View.GONE);
			reject.setVisibility(View.VISIBLE);
		} else if (!isExpire(remind) && status == -1) {
			statusTv.setVisibility(View.GONE);
			operationRl.setVisibility(View.VISIBLE);
			accept.setVisibility(View.VISIBLE);
			reject.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns the status of the first relation whose remindAuthId equals the current user id. It
	 * returns 0 when there are no relations, when the list is empty, or when the current user is
	 * not among them.
	 */
	private int getMyStatus(Remind remind) {
		if (remind.getRels() != null && remind.getRels().size() > 0) {
			for (RemindSubjectRel rel : remind.getRels()) {
				if (rel.getRemindAuthId().longValue() == VelvivoApp
						.getCurrentUserId()) {
					return rel.getStatus();
				}
			}
		} else {
			return 0;
		}
		return 0;
	}

	/**
	 * Updates only the first relation matching the current user. The message screen is notified
	 * only when its static instance exists, so an unopened screen is simply skipped.
	 */
	private void changeStatus(Remind remind, int status) {
		for (RemindSubjectRel rel : remind.getRels()) {
			if (rel.getRemindAuthId().longValue() == VelvivoApp.getCurrentUserId()) {
				rel.setStatus(status);
				if (RemindMessageActivity.getInstance() != null) {
					RemindMessageActivity.getInstance().notifyRemindChange(
							remind);
				}
				break;
			}
		}
	}

	private void displaySubject() {
		TextView subjectContent = (TextView) findViewById(R.id.subject_content);
		TextView subjectSender = (TextView) findViewById(R.id.subject_sender);
		View link = findViewById(R.id.rl_link);
		TextView linkTitle = (TextView) findViewById(R.id.link_title);
		DaoSession session = VelvivoApp.getInstance().getDaoSession();
		// A stored subject JSON string takes priority, and the local database is not queried at
		// all in that case.
		if (!StringUtil.isEmptyOrCharNull(remind.getSubjectString())) {
			Subject sub = JSON.parseObject(remind.getSubjectString(),
					Subject.class);
			remind.setSubject(sub);
		} else {
			// 获取内容
			switch (remind.getType()) {
			case 0:
				QueryBuilder<Babyshow> bqb = session.getBabyshowDao()
						.queryBuilder();
				bqb.where(BabyshowDao.Properties.Id.eq(remind.getSubjectId()));

				Babyshow b = session.getBabyshowDao().load(
						remind.getSubjectId());
				if (b != null) {
					Share bs = (Share) session
							.getShareDao()
							.queryBuilder()
							.where(ShareDao.Properties.RelationId.eq(b.getId()),
									ShareDao.Properties.Type.eq(remind.getType()))
							.unique();
					b.setShare(bs);
					Subject bsubject = new Subject();
					bsubject.setStatus(b.getStatus());
					bsubject.setContent(b.getContent());
					bsubject.setPostTime(b.getPostTime());
					bsubject.setPostUserid(b.getPostUserid());
					bsubject.setPostUsername(b.getPostUsername());
					bsubject.setTitle(b.getTitle());
					bsubject.setShare(bs);
					// Babyshow subjects take show attachments while Notice subjects take notice
					// attachments.
					bsubject.setShowAttachments(b.getShowAttachmentList());
					remind.setSubject(bsubject);
				}
				break;
			case 1:
				QueryBuilder<Babyshow> wbqb = session.getBabyshowDao()
						.queryBuilder();
				wbqb.where(BabyshowDao.Properties.Id.eq(remind.getSubjectId()));

				Babyshow wb = session.getBabyshowDao().load(
						remind.getSubjectId());
				if (wb != null) {
					Share wbs = (Share) session
							.getShareDao()
							.queryBuilder()
							.where(ShareDao.Properties.RelationId.eq(wb.getId()),
									ShareDao.Properties.Type.eq(remind.getType()))
							.unique();
					wb.setShare(wbs);
					Subject wbubject = new Subject();
					wbubject.setStatus(wb.getStatus());
					wbubject.setContent(wb.getContent());
					wbubject.setPostTime(wb.getPostTime());
					wbubject.setPostUserid(wb.getPostUserid());
					wbubject.setPostUsername(wb.getPostUsername());
					wbubject.setTitle(wb.getTitle());
					wbubject.setShare(wbs);
					wbubject.setShowAttachments(wb.getShowAttachmentList());
					remind.setSubject(wbubject);
				}
				break;
			case 2:
				Notice n = session.getNoticeDao().load(remind.getSubjectId());
				if (n != null) {
					Share s = (Share) session
							.getShareDao()
							.queryBuilder()
							.where(ShareDao.Properties.RelationId.eq(n.getId()),
									ShareDao.Properties.Type.eq(remind.getType()))
							.unique();
					Subject subject = new Subject();
					subject.setStatus(n.getStatus());
					subject.setContent(n.getContent());
					subject.setPostTime(n.getPostTime());
					subject.setPostUserid(n.getPostUserid());
					subject.setPostUsername(n.getPostUsername());
					subject.setTitle(n.getTitle());
					subject.setShare(s);
					subject.setNoticeAttachments(n.getNoticeAttachmentList());
					remind.setSubject(subject);
				}
				break;
			case 3:
				Notice cn = session.getNoticeDao().load(remind.getSubjectId());
				if (cn != null) {
					Share cs = (Share) session
							.getShareDao()
							.queryBuilder()
							.where(ShareDao.Properties.RelationId.eq(cn.getId()),
									ShareDao.Properties.Type.eq(remind.getType()))
							.unique();
					cn.setShare(cs);
					Subject cubject = new Subject();
					cubject.setStatus(cn.getStatus());
					cubject.setContent(cn.getContent());
					cubject.setPostTime(cn.getPostTime());
					cubject.setPostUserid(cn.getPostUserid());
					cubject.setPostUsername(cn.getPostUsername());
					cubject.setTitle(cn.getTitle());
					cubject.setShare(cs);
					cubject.setNoticeAttachments(cn.getNoticeAttachmentList());
					remind.setSubject(cubject);
				}
				break;
			default:
				break;
			}
		}
		// With no subject resolved, the subject views stay at their layout defaults and no click
		// handler is attached.
		if (remind.getSubject() == null) {
			return;
		}
		subjectSender.setText(remind.getSubject().getPostUsername());
		subjectContent.setText(remind.getSubject().getContent());
		displayImage();
		Share share = remind.getSubject().getShare();
		// The link row is shown only when a Share was found; its title comes from that Share.
		if (share != null) {
			link.setVisibility(View.VISIBLE);
			linkTitle.setText(share.getTitle());
		} else {
			link.setVisibility(View.GONE);
		}
		// Copied into final locals so the click handler can pass them to ShowDetailActivity as
		// "relationId" and "type".
		final int type = remind.getType();
		final long subjectId = remind.getSubjectId();
		findViewById(R.id.subject_content_ll).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getApplicationContext(),
								ShowDetailActivity.class);
						intent.putExtra("relationId", subjectId);
						intent.putExtra("type", type);
						startActivity(intent);
						overridePendingTransition(R.anim.zoomin,
								R.anim.fade_out);
					}
				});

	}

	private void displayImage() {
		NoScrollGridView images = (NoScrollGridView) findViewById(R.id.content_image);
		if (remind.getSubject().getAttachments() != null
				&& remind.getSubject().getAttachments().size() > 0) {
			int size = remind.getSubject().getAttachments().size();
			// One to three images get that many columns. Exactly four get 2 columns, giving a 2×2
			// square. Five or more get 3 columns; for example, 7 images give 3 columns over 3
			// rows.
			int index = size < 4 ? size : size == 4 ? 2 : 3;
			images.setNumColumns(index);
			if (index == 2) {
				int width = DensityUtil.getWidthPixels(this);
				// A two-column grid is narrowed to two thirds of the screen. Integer division runs
				// first: 1080 px gives 1080/3 = 360, times 2 = 720.
				width = (width / 3 * 2);
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
						width, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
				images.setLayoutParams(param);
			} else {
				// Every other column count wraps its content, which also undoes a narrowed width.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
						android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
				images.setLayoutParams(lp);
			}
			List<Attachment> attachments = remind.getSubject().getAttachments();
			// Each preview URL is the image host prefix followed by the attachment's preview path,
			// in attachment order, for the grid adapter.
			String[] previewUrls = new String[attachments.size()];
			for (int i = 0; i < attachments.size(); i++) {
				previewUrls[i] = "http://image.example/"
						+ attachments.get(i).getPreviewUrl();
			}
			images.setVisibility(View.VISIBLE);
			images.setAdapter(new RemindDetailImageGridAdapter(previewUrls,
					this));
		} else {
			images.setVisibility(View.GONE);
		}
	}
}

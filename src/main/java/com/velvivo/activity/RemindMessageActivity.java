/*
 * Shows the current user's reminders in a pull-to-refresh list, loaded from the local greenDAO
 * database ten at a time. loadLocalData queries one page, newest first. To each reminder it
 * attaches its recipient relations and a Subject, either parsed from stored JSON or built from a
 * Babyshow or Notice row plus its Share. It then posts the page to handler, which appends it to
 * RemindAdapter and ends the refresh. Each row's look and its accept/reject buttons depend on
 * whether the reminder time has passed and on the current user's relation status. Button clicks
 * call the REST API, then update the database and the in-memory relation. A static instance
 * exposes the open screen, for example so notifyRemindChange can swap an updated reminder into the
 * visible rows.
 */
package com.velvivo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.avos.avoscloud.AVAnalytics;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.highversion.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvivo.BaseActivity;
import com.velvivo.R;
import com.velvivo.VelvivoApp;
import com.velvivo.bean.Subject;
import com.velvivo.cache.ContactsCache;
import com.velvivo.dao.Babyshow;
import com.velvivo.dao.BabyshowDao;
import com.velvivo.dao.Contacts;
import com.velvivo.dao.Notice;
import com.velvivo.dao.Remind;
import com.velvivo.dao.RemindDao;
import com.velvivo.dao.RemindSubjectRel;
import com.velvivo.dao.RemindSubjectRelDao;
import com.velvivo.dao.Share;
import com.velvivo.dao.ShareDao;
import com.velvivo.net.RestClient;
import com.velvivo.util.DateUtils;
import com.velvivo.util.ProgressDialogUtil;
import com.velvivo.util.StringUtil;
import com.velvivo.util.db.RemindDBHelper;
import com.velvivo.view.ActionBarView;
import com.velvivo.view.CustomToast;
import com.velvivo.view.RoundImageView;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;

public class RemindMessageActivity extends BaseActivity {
	/**
	 * Page size for loadLocalData; each pull-up loads at most this many rows, starting after the
	 * rows already shown.
	 */
	private static final int default_pagesize = 10;
	/**
	 * Set in onCreate and cleared in finish, so getInstance returns null before the screen is
	 * created and once it is finishing.
	 */
	private static RemindMessageActivity instance = null;
	public Context mContext;
	private PullToRefreshListView remindList;
	RemindAdapter adapter;
	private ActionBarView actionBarView;
	private ProgressDialogUtil dialog;
	/**
	 * Message codes for handler: load_data_done carries a non-empty page in obj, no_data means the
	 * first page was empty, and load_data_finish ends a refresh without adding rows.
	 */
	private final int load_data_done = 9117;
	private final int no_data = 9118;
	private final int load_data_finish = 9119;
	View nocontenttips;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_remind_message);
		dialog = new ProgressDialogUtil(RemindMessageActivity.this);
		RemindMessageActivity.instance = this;
		this.mContext = this;
		initTitle();
		initView();

	}

	public static RemindMessageActivity getInstance() {
		return instance;
	}

	@Override
	public void finish() {
		// Cleared before super.finish so callers of getInstance stop seeing a closing screen.
		instance = null;
		super.finish();
	}

	private void initTitle() {
		actionBarView = (ActionBarView) findViewById(R.id.action_bar);
		actionBarView.setTitleText(R.string.remind);
		actionBarView.setLeft(R.drawable.back, R.string.back);
		actionBarView.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RemindMessageActivity.this.finish();
				RemindMessageActivity.this.overridePendingTransition(
						R.anim.fade_in, R.anim.fade_out);
			}
		});
	}

	/**
	 * Pull-down is left empty, so only pull-up loads more rows; the first page is loaded last,
	 * after nocontenttips is found, because the no_data branch of handler uses it.
	 */
	private void initView() {
		remindList = (PullToRefreshListView) findViewById(R.id.message_list);
		adapter = new RemindAdapter(getApplicationContext());
		remindList.setAdapter(adapter);
		remindList
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// The offset is the number of rows already in the adapter, e.g. 10 rows
						// shown gives offset 10, so the query returns rows 11 to 20.
						loadLocalData(adapter.getCount());
					}
				});
		remindList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// List positions count the list's header views, so the header count is subtracted
				// to get the adapter index; with one header, position 1 is data index 0.
				Remind r = (Remind) adapter.getItem(position
						- remindList.getRefreshableView().getHeaderViewsCount());
				Intent i = new Intent(getApplicationContext(),
						RemindDetailActivity.class);
				i.putExtra("remindId", r.getId());
				startActivity(i);
				overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
			}
		});
		nocontenttips = findViewById(R.id.no_content_rl);
		loadLocalData(0);
	}

	/**
	 * The Runnable is run directly, so all queries execute on the calling thread before this
	 * method returns. The result reaches the screen through handler's message queue, and that
	 * message also stops the progress dialog started here.
	 */
	public void loadLocalData(final int offset) {
		dialog.startProgressDialog("正在加载...");
		new Runnable() {
			public void run() {
				try {
					QueryBuilder<Remind> rqb = VelvivoApp.getInstance()
							.getDaoSession().getRemindDao().queryBuilder();
					// Only reminders owned by the current user, newest creation time first; offset
					// and limit then cut one page out of that order.
					rqb.where(RemindDao.Properties.Owner
							.eq(VelvivoApp.getCurrentUser()));
					rqb.orderDesc(RemindDao.Properties.CreateTime);
					rqb.offset(offset);
					rqb.limit(default_pagesize);
					List<Remind> rl = rqb.list();
					if (rl != null && rl.size() > 0) {
						for (Remind r : rl) {
							QueryBuilder<RemindSubjectRel> rsqb = VelvivoApp
									.getInstance().getDaoSession()
									.getRemindSubjectRelDao().queryBuilder();
							rsqb.where(RemindSubjectRelDao.Properties.RemindId
									.eq(r.getId()));
							// These relations drive the recipient names, the current user's status
							// and the accept/reject state in RemindAdapter.
							r.setRels(rsqb.list());
							// A stored JSON subject takes precedence; only without one is the
							// subject rebuilt from the table chosen by the reminder type.
							if (!StringUtil.isEmptyOrCharNull(r
									.getSubjectString())) {
								Subject sub = JSON.parseObject(
										r.getSubjectString(), Subject.class);
								r.setSubject(sub);
							} else {
								// Types 0 and 1 load a Babyshow and types 2 and 3 load a Notice by
								// subject id. Each then looks up the Share whose RelationId is
								// that row's id and whose Type is 2. If the row is missing, the
								// subject stays null and the adapter shows the delete tips
								// instead. greenDAO's unique() returns null when no Share matches
								// and throws when more than one does; that exception is caught
								// below.
								switch (r.getType()) {
								case 0:
									QueryBuilder<Babyshow> bqb = VelvivoApp
											.getInstance()
											.getDaoSession()
											.getBabyshowDao()
											.queryBuilder();
									bqb.where(BabyshowDao.Properties.Id.eq(r
											.getSubjectId()));
									Babyshow b = VelvivoApp.getInstance()
											.getDaoSession().getBabyshowDao()
											.load(r.getSubjectId());
									if (b != null) {
										Share bs = VelvivoApp
												.getInstance()
												.getDaoSession()
												.getShareDao()
												.queryBuilder()
												.where(ShareDao.Properties.RelationId
														.eq(b.getId()),
														ShareDao.Properties.Type
																.eq(2))
												.unique();
										b.setShare(bs);
										Subject bsubject = new Subject();
										bsubject.setStatus(b.getStatus());
										bsubject.setContent(b.getContent());
										bsubject.setPostTime(b.getPostTime());
										bsubject.setPostUserid(b.getPostUserid());
										bsubject.setPostUsername(b
												.getPostUsername());
										bsubject.setTitle(b.getTitle());
										bsubject.setShare(bs);
										r.setSubject(bsubject);
									}
									break;
								case 1:
									QueryBuilder<Babyshow> wbqb = VelvivoApp
											.getInstance()
											.getDaoSession()
											.getBabyshowDao()
											.queryBuilder();
									wbqb.where(BabyshowDao.Properties.Id.eq(r
											.getSubjectId()));
									Babyshow wb = VelvivoApp.getInstance()
											.getDaoSession().getBabyshowDao()
											.load(r.getSubjectId());
									if (wb != null) {
										Share wbs = VelvivoApp
												.getInstance()
												.getDaoSession()
												.getShareDao()
												.queryBuilder()
												.where(ShareDao.Properties.RelationId
														.eq(wb.getId()),
														ShareDao.Properties.Type
																.eq(2))
												.unique();
										wb.setShare(wbs);
										Subject wbubject = new Subject();
										wbubject.setStatus(wb.getStatus());
										wbubject.setContent(wb.getContent());
										wbubject.setPostTime(wb.getPostTime());
										wbubject.setPostUserid(wb
												.getPostUserid());
										wbubject.setPostUsername(wb
												.getPostUsername());
										wbubject.setTitle(wb.getTitle());
										wbubject.setShare(wbs);
										r.setSubject(wbubject);
									}
									break;
								case 2:
									Notice n = VelvivoApp.getInstance()
											.getDaoSession().getNoticeDao()
											.load(r.getSubjectId());
									if (n != null) {
										Share s = VelvivoApp
												.getInstance()
												.getDaoSession()
												.getShareDao()
												.queryBuilder()
												.where(ShareDao.Properties.RelationId
														.eq(n.getId()),
														ShareDao.Properties.Type
																.eq(2))
												.unique();
										Subject subject = new Subject();
										subject.setStatus(n.getStatus());
										subject.setContent(n.getContent());
										subject.setPostTime(n.getPostTime());
										subject.setPostUserid(n.getPostUserid());
										subject.setPostUsername(n
												.getPostUsername());
										subject.setTitle(n.getTitle());
										subject.setShare(s);
										r.setSubject(subject);
									}
									break;
								case 3:
									Notice cn = VelvivoApp.getInstance()
											.getDaoSession().getNoticeDao()
											.load(r.getSubjectId());
									if (cn != null) {
										Share cs = VelvivoApp
												.getInstance()
												.getDaoSession()
												.getShareDao()
												.queryBuilder()
												.where(ShareDao.Properties.RelationId
														.eq(cn.getId()),
														ShareDao.Properties.Type
																.eq(2))
												.unique();
										cn.setShare(cs);
										Subject cubject = new Subject();
										cubject.setStatus(cn.getStatus());
										cubject.setContent(cn.getContent());
										cubject.setPostTime(cn.getPostTime());
										cubject.setPostUserid(cn.getPostUserid());
										cubject.setPostUsername(cn
												.getPostUsername());
										cubject.setTitle(cn.getTitle());
										cubject.setShare(cs);
										r.setSubject(cubject);
									}
									break;
								}
							}
						}
						Message m = new Message();
						m.what = load_data_done;
						m.obj = rl;
						handler.sendMessage(m);
					} else {
						// An empty first page switches to the empty-state view; an empty later
						// page only ends the pull-up refresh.
						if (offset == 0) {
							handler.sendEmptyMessage(no_data);
						} else {
							handler.sendEmptyMessage(load_data_finish);
						}
					}
				} catch (Exception e) {
					// Any exception here is reported to analytics, and the load of this page is
					// ended through handler.
					AVAnalytics.onError(mContext, e.getMessage());
					handler.sendEmptyMessage(load_data_finish);
				}
			}
		}.run();
	}

	/**
	 * Every message stops the progress dialog started by loadLocalData, whatever its code.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			dialog.stopProgressDialog();
			if (msg.what == load_data_done) {
				@SuppressWarnings("unchecked")
				List<Remind> reminds = (List<Remind>) msg.obj;
				if (reminds != null && reminds.size() > 0) {
					List<Remind> oldData = adapter.getData();
					// Rows are appended to the adapter's own list in place, so earlier pages stay
					// and the list grows by at most one page per load.
					oldData.addAll(reminds);
					adapter.notifyDataSetChanged();
				}
				remindList.onRefreshComplete();
			} else if (msg.what == no_data) {
				// The empty-state view replaces the list entirely; nothing here shows the list
				// again.
				nocontenttips.setVisibility(View.VISIBLE);
				remindList.setVisibility(View.GONE);
			}else if (msg.what == load_data_finish) {
				remindList.onRefreshComplete();
			}
		};
	};

	/**
	 * List adapter with two row layouts, one for reminders still ahead and one for reminders
	 * already past, chosen per row by getItemViewType.
	 */
	class RemindAdapter extends BaseAdapter {
		static final int Normal = 0;
		static final int Expire = 1;

		List<Remind> data = new ArrayList<Remind>();

		public void setData(List<Remind> data) {
			this.data = data;
		}

		public List<Remind> getData() {
			return data;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// A remind time later than now gives Normal; a time equal to or before now gives
			// Expire. Because the clock moves, a row can change type between calls.
			return data.get(position).getRemindTime().getTime() > new Date()
					.getTime() ? Normal : Expire;
		}

		private Context context;

		public RemindAdapter(Context context) {
			this.context = context;
		}

		public int getCount() {
			return data.size();
		}

		public Object getItem(int position) {
			return data.get(position);
		}

		/**
		 * Replaces the element at position in place, leaving the list size and the other rows'
		 * order unchanged.
		 */
		public void replaceItem(int position, Remind remind) {
			data.remove(position);
			data.add(position, remind);
		}

		public long getItemId(int position) {
			// The position doubles as the id, so ids are not stable when rows are replaced or
			// appended.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			final Remind r = data.get(position);
			ViewHolder h;
			// A new row is inflated with the layout for its view type; recycled views are only
			// handed back for the same type because getViewTypeCount reports two.
			if (convertView == null) {
				h = new ViewHolder();
				switch (getItemViewType(position)) {
				case Normal:
					convertView = LayoutInflater.from(context).inflate(
							R.layout.remind_message_list_item, null);
					break;
				case Expire:
					convertView = LayoutInflater.from(context).inflate(
							R.layout.remind_message_list_item_expire, null);
					break;
				default:
					break;
				}

				h.avatar = (RoundImageView) convertView
						.findViewById(R.id.avatar);
				h.accept = (Button) convertView.findViewById(R.id.accept);
				h.reject = (Button) convertView.findViewById(R.id.reject);
				h.remindPeople = (TextView) convertView
						.findViewById(R.id.remind_people);
				h.remindTimeDay = (TextView) convertView
						.findViewById(R.id.remind_time_dd);
				h.remindTimeHour = (TextView) convertView
						.findViewById(R.id.remind_time_hh);
				h.remindTimeMonth = (TextView) convertView
						.findViewById(R.id.remind_time_mm);
				h.sender = (TextView) convertView.findViewById(R.id.sender);
				h.sendTime = (TextView) convertView
						.findViewById(R.id.send_time);
				h.subjectContent = (TextView) convertView
						.findViewById(R.id.subject_content);
				h.subjectSender = (TextView) convertView
						.findViewById(R.id.subject_sender);
				h.link = convertView.findViewById(R.id.rl_link);
				h.linkTitle = (TextView) convertView
						.findViewById(R.id.link_title);
				h.operationRL = convertView.findViewById(R.id.operation_rl);
				h.status = (TextView) convertView.findViewById(R.id.status);
				h.remindContent = (TextView) convertView
						.findViewById(R.id.remind_content);
				h.deleteTips = (TextView) convertView.findViewById(R.id.delete_tips);
				h.subjectContentDisplay = convertView.findViewById(R.id.subject_content_display);
				convertView.setTag(h);
			} else {
				h = (ViewHolder) convertView.getTag();
			}

			// The avatar and sender are set when the creator is in ContactsCache and reset otherwise.
			Contacts remindSender = ContactsCache.get(r.getCreateAuthId()
					.intValue());
			if (remindSender != null) {
				ImageLoader.getInstance().displayImage(
						"http://image.example/"
								+ remindSender.getPicture(), h.avatar);
				h.sender.setText(remindSender.getRelationShow());
			} else {
				ImageLoader.getInstance().cancelDisplayTask(h.avatar);
				h.avatar.setImageResource(R.drawable.avatar_default);
				h.sender.setText("");
			}
			h.remindContent.setText(r.getNote());
			h.sendTime.setText(DateUtils.toSimpleDisplayTime(r.getCreateTime()
					.getTime()));
			h.remindTimeHour.setText(DateUtils.format("HH:mm",
					r.getRemindTime()));
			// The remind time is split across three views: hour and minute, the month with its
			// unit suffix, and the two-digit day.
			h.remindTimeMonth
					.setText(DateUtils.format("M月", r.getRemindTime()));
			h.remindTimeDay.setText(DateUtils.format("dd", r.getRemindTime()));
			// Records which reminder this recycled row currently shows; the async button callbacks
			// compare against it before touching the views.
			h.remind = r;
			displaySubject(r, h);
			processOperation(r, h);
			processRemindPeople(r,h);
			return convertView;
		}

		class ViewHolder {
			RoundImageView avatar;
			TextView sender;
			TextView sendTime;
			TextView remindContent;
			TextView status;
			TextView remindTimeHour;
			TextView remindTimeDay;
			TextView remindTimeMonth;
			TextView remindPeople;
			Button accept, reject;
			TextView subjectSender;
			TextView subjectContent;
			View link;
			TextView linkTitle;
			View operationRL;
			TextView deleteTips;
			View subjectContentDisplay;
			Remind remind;
		}
		
		private void processRemindPeople(Remind remind,ViewHolder h){
			// Cleared first because the holder may come from a recycled row that still shows
			// another reminder's names.
			h.remindPeople.setText("");
			if(remind.getRels()!=null &&remind.getRels().size()>0){
				StringBuilder sb=new StringBuilder();
				// Builds a comma-joined list of recipients found in ContactsCache, skipping
				// unknown ids. For example, two known recipients A and B give "A,B,", which is
				// trimmed to "A,B" below.
				for(RemindSubjectRel rel:remind.getRels()){
					Contacts c=ContactsCache.get(rel.getRemindAuthId().intValue());
					if(c!=null){
						sb.append(c.getRelationShow()).append(",");
					}
				}
				if(sb.length()>0){
					// Drops the trailing comma; if no recipient was known, the text stays empty.
					sb.setLength(sb.length()-1);
					h.remindPeople.setText(sb.toString());
				}
			}
		}

		private void processOperation(final Remind remind, final ViewHolder h) {
			// Accept sends PUT /remind/{id}. On success the current user's status becomes 1 and
			// the row shows only the reject button.
			h.accept.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.startProgressDialog("正在请求，请稍后...");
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
									// The row may have been recycled for another reminder while
									// the request ran, so the views change only if they still show
									// this one.
									if (h.remind == remind) {
										h.status.setVisibility(View.GONE);
										h.operationRL.setVisibility(View.VISIBLE);
										h.accept.setVisibility(View.GONE);
										h.reject.setVisibility(View.VISIBLE);
									}
									// The database row is updated first, then the in-memory
									// relation, so a later getView reads status 1 without
									// reloading.
									RemindDBHelper.changeMyStatus(remind, 1);
									changeStatus(remind, 1);
								}
								@Override
								public void onFailure(int statusCode,
										Header[] headers,
										String responseString,
										Throwable throwable) {
									// A failure callback that still reports status 200 is handled
									// exactly like success; any other status only shows the retry
									// toast.
									if (statusCode == 200) {
										super.onSuccess(statusCode, headers,
												responseString);
										dialog.stopProgressDialog();
										CustomToast.showToast(
												getApplicationContext(),
												"你已接受提醒");
										if (h.remind == remind) {
											h.status.setVisibility(View.GONE);
											h.operationRL
													.setVisibility(View.VISIBLE);
											h.accept.setVisibility(View.GONE);
											h.reject.setVisibility(View.VISIBLE);
										}
										RemindDBHelper.changeMyStatus(remind, 1);
										changeStatus(remind, 1);
									} else {
										CustomToast.showToast(getApplicationContext(), "请求失败，请稍后重试");
										dialog.stopProgressDialog();
									}
								}
							});
				}
			});
			h.reject.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.startProgressDialog("正在请求，请稍后...");
					// Reject sends DELETE /remind/{id}. On success the status becomes -1 and only
					// the accept button is shown, mirroring the accept handler.
					RestClient.delete("/remind/" + remind.getId(),
							new JsonHttpResponseHandler() {
								@Override
								public void onSuccess(int statusCode,
										Header[] headers, String responseString) {
									dialog.stopProgressDialog();
									CustomToast.showToast(
											getApplicationContext(), "你已取消提醒");
									if (h.remind == remind) {
										h.status.setVisibility(View.GONE);
										h.operationRL.setVisibility(View.VISIBLE);
										h.accept.setVisibility(View.VISIBLE);
										h.reject.setVisibility(View.GONE);
									}
									RemindDBHelper.changeMyStatus(remind, -1);
									changeStatus(remind, -1);
								}
								@Override
								public void onFailure(int statusCode,
										Header[] headers,
										String responseString,
										Throwable throwable) {
									if (statusCode == 200) {
										dialog.stopProgressDialog();
										CustomToast.showToast(
												getApplicationContext(),
												"你已取消提醒");
										if (h.remind == remind) {
											h.status.setVisibility(View.GONE);
											h.operationRL
													.setVisibility(View.VISIBLE);
											h.accept.setVisibility(View.VISIBLE);
											h.reject.setVisibility(View.GONE);
										}
										RemindDBHelper.changeMyStatus(remind, -1);
										changeStatus(remind, -1);
									} else {
										CustomToast.showToast(getApplicationContext(), "请求失败，请稍后重试");
										dialog.stopProgressDialog();
									}
								}
							});
				}
			});
			// Expired here means strictly before now, while getItemViewType treats a time exactly
			// equal to now as expired as well.
			boolean expire = remind.getRemindTime().getTime() < new Date()
					.getTime();
			// Checks run in order. Status 2 always shows the reminded label, even after expiry. An
			// unexpired status of 0 or -1 shows only accept. Any expired reminder that is not
			// status 2 shows the expired label. An unexpired status of 1 shows only reject.
			int status = getMyStatus(remind);
			if (status == 2) {
				h.operationRL.setVisibility(View.GONE);
				h.status.setVisibility(View.VISIBLE);
				h.status.setText("已提醒");
			} else if (!expire && status == 0) {
				h.status.setVisibility(View.GONE);
				h.operationRL.setVisibility(View.VISIBLE);
				h.accept.setVisibility(View.VISIBLE);
				h.reject.setVisibility(View.GONE);
			} else if (expire) {
				h.operationRL.setVisibility(View.GONE);
				h.status.setVisibility(View.VISIBLE);
				h.status.setText("已过期");
			} else if (!expire && status == 1) {
				h.status.setVisibility(View.GONE);
				h.operationRL.setVisibility(View.VISIBLE);
				h.accept.setVisibility(View.GONE);
				h.reject.setVisibility(View.VISIBLE);
			} else if (!expire && status == -1) {
				h.status.setVisibility(View.GONE);
				h.operationRL.setVisibility(View.VISIBLE);
				h.accept.setVisibility(View.VISIBLE);
				h.reject.setVisibility(View.GONE);
			}
		}

		/**
		 * Sets the status on the first relation whose recipient is the current user; if none
		 * matches, nothing changes.
		 */
		private void changeStatus(Remind remind, int status) {
			for (RemindSubjectRel r : remind.getRels()) {
				if (r.getRemindAuthId().longValue() == VelvivoApp.getCurrentUserId()) {
					r.setStatus(status);
					break;
				}
			}
			
		}

		/**
		 * Returns the first matching relation's status, or 0 when there are no relations or none
		 * belongs to the current user. For example, a user absent from the relations gets status 0
		 * and sees the accept button.
		 */
		private int getMyStatus(Remind remind) {
			if (remind.getRels() != null && remind.getRels().size() > 0) {
				for (RemindSubjectRel rel : remind.getRels()) {
					if (rel.getRemindAuthId().longValue() == VelvivoApp
							.getCurrentUserId()) {
						return rel.getStatus();
					}
				}
			}
			return 0;
		}
		
		/**
		 * A null subject means the source row was not found, so the delete tips replace the
		 * subject area. Otherwise empty content shows a placeholder only when there is no Share.
		 * With a Share, the link title stands in for the missing content.
		 */
		private void displaySubject(Remind remind,ViewHolder h){
			if(remind.getSubject() == null){
				h.deleteTips.setVisibility(View.VISIBLE);
				h.subjectContentDisplay.setVisibility(View.GONE);
			}else{
				h.deleteTips.setVisibility(View.GONE);
				h.subjectContentDisplay.setVisibility(View.VISIBLE);
				Share share = remind.getSubject().getShare();
				h.subjectSender.setText(remind.getSubject().getPostUsername());
				if(StringUtil.isEmptyOrCharNull(remind.getSubject().getContent())){
					if(share == null){
						h.subjectContent.setVisibility(View.VISIBLE);
						h.subjectContent.setText("点击查看详情");
					}else{
						h.subjectContent.setVisibility(View.GONE);
					}
				}else{
					h.subjectContent.setVisibility(View.VISIBLE);
					h.subjectContent.setText(remind.getSubject().getContent());
				}
				
				if(share !=null){
					h.link.setVisibility(View.VISIBLE);
					h.linkTitle.setText(share.getTitle());
				}else{
					h.link.setVisibility(View.GONE);
				}
			}
		}

	}
	
	/**
	 * Replaces a visible row whose id equals the given reminder's, then refreshes the list.
	 * Visible list positions are shifted by the header count to get adapter indices. For example,
	 * first visible 1, last visible 5, one header and no footer scan indices 0 to 4.
	 */
	public void notifyRemindChange(Remind remind){
		int begin=remindList.getRefreshableView().getFirstVisiblePosition();
		int end=remindList.getRefreshableView().getLastVisiblePosition();
		int headerCount=remindList.getRefreshableView().getHeaderViewsCount();
		int footCount=remindList.getRefreshableView().getFooterViewsCount();
		if(begin==-1||end==-1){
			for(int i=begin;i<=end;i++){
				Remind r=(Remind)adapter.getItem(i);
				// Ids are compared null-safely: two null ids count as a match, and a null and a
				// non-null id do not.
				if(r.getId()==null?remind.getId()==null:r.getId().equals(remind.getId())){
					adapter.getData().remove(i);
					adapter.getData().add(i, remind);
				}
				adapter.notifyDataSetChanged();
			}
		}else{
			if(begin>=0){
				for(int i=Math.max(begin-headerCount,0);i<=end-headerCount-footCount;i++){
					Remind r=(Remind)adapter.getItem(i);
					if(r.getId()==null?remind.getId()==null:r.getId().equals(remind.getId())){
						adapter.replaceItem(i, remind);
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}

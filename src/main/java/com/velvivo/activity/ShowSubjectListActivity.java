/*
 * Shows one share or coursework thread (a lead post plus its sub-posts) with pull-to-refresh
 * paging, in-place like and reply updates, and a reply bar that follows the soft keyboard.
 * onCreate reads the thread id, title and type from the intent extras, builds the action bar and
 * list, fills the adapter from the local greenDAO database, and then starts a GetDataTask that
 * fetches the thread from the server and merges it into the adapter's list. When the server gives
 * nothing, the task falls back to the same local query. A static instance lets other screens push
 * like, reply, remind and row changes into the live screen; finish and back clear it. The keyboard
 * layout listener and the reply bar listener share needHidden to decide when the bar is hidden.
 */
package com.velvivo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.highversion.RequestParams;
import com.loopj.android.http.highversion.SyncHttpClient;
import com.loopj.android.http.highversion.TextHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvivo.BaseActivity;
import com.velvivo.R;
import com.velvivo.VelvivoApp;
import com.velvivo.adapter.reply.LikeTextView;
import com.velvivo.adapter.show.ShowSubjectListViewAdapter;
import com.velvivo.cache.ContactsCache;
import com.velvivo.dao.Babyshow;
import com.velvivo.dao.BabyshowDao;
import com.velvivo.dao.Contacts;
import com.velvivo.dao.Likes;
import com.velvivo.dao.LikesDao;
import com.velvivo.dao.Remind;
import com.velvivo.dao.Reply;
import com.velvivo.dao.ReplyDao;
import com.velvivo.dao.Share;
import com.velvivo.dao.ShareDao;
import com.velvivo.fragment.show.ShowCompare;
import com.velvivo.fragment.show.ShowListFragment;
import com.velvivo.fragment.show.WorkListFragment;
import com.velvivo.net.AsyncHttpClientFactory;
import com.velvivo.util.ResponseJsonParseUtil;
import com.velvivo.view.ActionBarView;
import com.velvivo.view.CustomToast;
import com.velvivo.view.ReplyFaceRelativeLayout;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowSubjectListActivity extends BaseActivity {
	private PullToRefreshListView babyshowListView;
	private ShowSubjectListViewAdapter adapter;
	/**
	 * Id of the thread's lead post, used for every query and request here. A negative value blocks
	 * adding a post and skips the network fetch, and notifyDataChange can replace it with the
	 * lead's saved id.
	 */
	private long mainBabyshowId;
	private String mainBabyshowTitle;
	private BabyshowDao babyshowDao;
	private LikesDao likesDao;
	private ReplyDao replyDao;
	private ActionBarView actionBarView;
	private Context context;
	private int type = 0;// 0 ： 分享， 1 ：课业
	/**
	 * Gate for loading older pages. It is set false when a last-item request starts or a page
	 * comes back empty, and every onPostExecute sets it back to true.
	 */
	private boolean hasMoreData = true;
	private ReplyFaceRelativeLayout replyBar;
	private EditText replyEditText;
	/**
	 * Makes the first-show jump in initXListView happen only once.
	 */
	private boolean isLoad = true;
	/**
	 * Set in onCreate and cleared in finish and back, so callers of getInstance must check it for
	 * null.
	 */
	private static ShowSubjectListActivity instance ;
	public static ShowSubjectListActivity getInstance(){
		return instance;
	}
	@Override
	public void finish() {
		// Cleared before finishing so that other screens stop routing updates into a closing
		// activity.
		instance = null;
		ImageLoader.getInstance().clearMemoryCache();
		System.gc();
		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_babyshow_list);
		context = this;
		instance = this;
		Bundle bundle = getIntent().getExtras();
		if (null != bundle) {
			mainBabyshowTitle = bundle.getString("mainBabyshowTitle");
			// getLong gives 0 when the extra is missing, so the local and remote queries then look
			// up thread 0.
			mainBabyshowId = bundle.getLong("mainBabyshowId");
			type = bundle.getInt("type");
		}
		babyshowDao = VelvivoApp.getInstance().getDaoSession().getBabyshowDao();
		likesDao = VelvivoApp.getInstance().getDaoSession().getLikesDao();
		replyDao = VelvivoApp.getInstance().getDaoSession().getReplyDao();
		initTitleView();
		initXListView();
		// Asks the list screen that matches the type (0 for shares, 1 for coursework) to refresh
		// this thread's row, if that screen is alive.
		if(type == 0 && ShowListFragment.getInstance() != null){
			ShowListFragment.getInstance().refreshOneItem(mainBabyshowId, 0,0);
		}else if(type == 1 && WorkListFragment.getInstance() != null){
			WorkListFragment.getInstance().refreshOneItem(mainBabyshowId, 0,0);
		}
		// Runs after initXListView because the layout listener uses replyBar, which is assigned
		// there.
		checkKeyboardHeight(findViewById(R.id.activity_show));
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
		actionBarView = (ActionBarView) findViewById(R.id.action_bar);
		actionBarView.setLeft(R.drawable.back, "返回");
		if (type == 0) {
			actionBarView.setTitleText("分享详情");
		} else {
			actionBarView.setTitleText("课业详情");
		}
		actionBarView.setRightIcon(R.drawable.babyshow_add_btn);
		actionBarView.setRightOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// A negative id means the thread has not been saved yet, so posting into it is
				// refused with a toast.
				if(mainBabyshowId < 0){
					CustomToast.showToast(ShowSubjectListActivity.this, "当前活动创建尚未完成，请稍后...", CustomToast.SHOW_TIME);
					return ;
				}
				Intent intent = new Intent(context, BabyshowAddActivity.class);
				intent.putExtra("mainBabyshowTitle", mainBabyshowTitle);
				intent.putExtra("mainBabyshowId", mainBabyshowId);
				intent.putExtra("type", type);
				// This screen finishes after starting the add screen instead of staying underneath
				// it.
				startActivity(intent);
				((Activity) context).finish();
				((Activity) context).overridePendingTransition(R.anim.zoomin,
						R.anim.fade_out);
			}
		});
		actionBarView.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				back();
			}
		});
	}
	
	public long getMainBabyshowId() {
		return mainBabyshowId;
	}

	private void addLikeAndReplyCount() {
		int likeCount = 0;
		int replyCount = 0;
		for (Babyshow show : adapter.getData()) {
			likeCount += show.getLikeCount();
			replyCount += show.getReplyCount();
		}
		if (type == 0) {
			if (ShowListFragment.getInstance() != null) {
				ShowListFragment.getInstance().notifyLikeAndReplyAdd(
						mainBabyshowId, likeCount, replyCount);
			}
		} else {
			if (WorkListFragment.getInstance() != null) {
				WorkListFragment.getInstance().notifyLikeAndReplyAdd(
						mainBabyshowId, likeCount, replyCount);
			}
			if(WorkActivity.getInstance() != null){
				WorkActivity.getInstance().notifyLikeAndReplyAdd(mainBabyshowId, likeCount,
						replyCount);
			}
		}
	}

	/**
	 * Order matters here: the adapter is attached before local rows are set, the local page is
	 * shown before the network task starts, and replyBar is assigned before checkKeyboardHeight
	 * uses it.
	 */
	private void initXListView() {
		babyshowListView = (PullToRefreshListView) findViewById(R.id.babyshow_list);
		adapter = new ShowSubjectListViewAdapter(context,
				babyshowListView.getRefreshableView(), mainBabyshowId, type);
       	babyshowListView.setAdapter(adapter);
		initIndicator();

		babyshowListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-down sends inversion "0" with an empty cursor, so onPostExecute treats the
				// cursor as 0 and, on fallback, loads the newest local page with the lead post
				// first.
				new GetDataTask().execute("0", "", String.valueOf(mainBabyshowId));
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-up pages backwards with inversion "1", using the last row's post time as
				// the cursor; for example, a last row whose getPostTime().getTime() is 5000 sends
				// postTime "5000". Nothing is requested when the list is empty.
				List<Babyshow> oldData = adapter.getData();
				if(oldData.size() > 0){
					if (hasMoreData) {
						List<Babyshow> datas = adapter.getData();
						new GetDataTask().execute(
								"1",
								String.valueOf(datas.get(datas.size() - 1)
										.getPostTime().getTime()),
								String.valueOf(mainBabyshowId));
					}
				}
			}
		});
		
		// Reaching the last row also loads the next older page. hasMoreData is cleared right after
		// the task starts so that repeated callbacks while scrolling do not start duplicate
		// requests until onPostExecute sets it again.
		babyshowListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener(){
			@Override
			public void onLastItemVisible() {
				List<Babyshow> oldData = adapter.getData();
				if(oldData.size() > 0 && hasMoreData){
					if (hasMoreData) {
						List<Babyshow> datas = adapter.getData();
						new GetDataTask().execute(
								"1",
								String.valueOf(datas.get(datas.size() - 1)
										.getPostTime().getTime()),
										String.valueOf(mainBabyshowId));
						hasMoreData = false;
					}
				}
			}});
		
		replyBar = (ReplyFaceRelativeLayout) findViewById(R.id.bottom_toolbar);
		replyBar.setMaxLength(200);
		replyEditText = (EditText) findViewById(R.id.reply_edit);
		// The same reply field as replyEditText, held in a final local so the click listener below
		// can use it.
		final EditText etReply = (EditText) findViewById(R.id.reply_edit);
		final InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Tapping any row closes the keyboard and hides the reply bar.
		babyshowListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				imm.hideSoftInputFromWindow(etReply.getWindowToken(), 0); // 强制隐藏键盘
				// 将回复工具栏集体隐藏
				replyBar.setVisibility(View.GONE);
			}

		});

		// Inversion 0 with cursor 0 returns the newest ten local rows with the lead post moved to
		// the front.
		List<Babyshow> localBabyshows = initLocalData(0, 0);
		
		if (localBabyshows != null && localBabyshows.size() > 0) {
			adapter.setData(localBabyshows);
			adapter.notifyDataSetChanged();
			
			// 展示第一个发送失败的帖子
			int errorPosition = getSendFailedIndex(localBabyshows);
			if (errorPosition != -1) {
				babyshowListView.getRefreshableView().setSelection(errorPosition);
			} else {
				// 列表显示时移动到楼主帖子
				if (localBabyshows.size() > 1 && isLoad) {
					isLoad = false;
					babyshowListView.getRefreshableView().setSelection(2);
				} 
			}
		} 
		// The network fetch always runs, even after local rows are shown; onPostExecute merges its
		// rows into the adapter's list.
		new GetDataTask().execute("0", "", String.valueOf(mainBabyshowId));
		replyBar.setReplyFaceListener(new ReplyFaceRelativeLayout.ReplyFaceListener() {
			@Override
			public void setNeedHidden(boolean needHidden) {
				// Lets the reply bar decide whether the next closed-keyboard layout should hide
				// it; checkKeyboardHeight reads this flag.
				ShowSubjectListActivity.this.needHidden = needHidden;
			}

			@Override
			public void showSoftInput() {
				replyBar.setVisibility(View.VISIBLE);
				InputMethodManager m = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				 m.showSoftInput(replyEditText, 0);
				 replyBar.findViewById(R.id.reply_edit).requestFocus();
			}

			@Override
			public void hideSoftInputFromWindow() {
				replyBar.setVisibility(View.GONE);
				InputMethodManager m = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				m.hideSoftInputFromWindow(replyEditText.getWindowToken(), 0);
			}

		});
	}

	/**
	 * Returns the index of the first row whose status is 2, or -1 if there is none; for example,
	 * statuses [1, 2, 2] give 1.
	 */
	private int getSendFailedIndex(List<Babyshow> localBabyshows) {
		int result = -1;
		for (int i = 0; i < localBabyshows.size(); i++) {
			if (localBabyshows.get(i).getStatus() == 2) {
				result = i;
				break;
			}
		}
		return result;
	}

	/**
	 * 添加赞
	 * 
	 * @param b
	 * @param likes
	 */
	public void notifyLikeAdd(Babyshow b, Likes likes) {
		// Only adapter positions from the first visible up to, but not including, the last visible
		// are scanned, so a row can be updated directly without rebinding the whole list.
		int begin = babyshowListView.getRefreshableView().getFirstVisiblePosition();
		int end = babyshowListView.getRefreshableView().getLastVisiblePosition();
		boolean exist = false;
		for (int i = begin; i < end; i++) {
			Babyshow n = (Babyshow) adapter.getItem(i);
			// 修改Babyshow对象数据集合
			if (n.getId().longValue() == b.getId().longValue()) {
				// Converts the adapter index to a child index of the ListView; for example, begin
				// 3, one header and i 4 give child 2.
				View v = babyshowListView.getRefreshableView().getChildAt(
						i + babyshowListView.getRefreshableView().getHeaderViewsCount() - begin);
				if (v != null) {
					exist = true;
					if (n.getLikes() == null) {
						n.setLikes(new ArrayList<Likes>());
					}
					n.getLikes().add(likes);
					// The count is copied from the incoming post, not derived from the size of the
					// likes list.
					n.setLikeCount(b.getLikeCount());
					// 修改界面
					LikeTextView likeFlow = (LikeTextView) v
							.findViewById(R.id.like_fl);
					RelativeLayout rlLikes = (RelativeLayout) v
							.findViewById(R.id.like_detail_rl);
					TextView likeCount = (TextView) v
							.findViewById(R.id.tv_like_count);
					if (n.getLikes() != null && n.getLikes().size() > 0) {
						v.findViewById(R.id.line).setVisibility(View.VISIBLE);
						rlLikes.setVisibility(View.VISIBLE);
						likeFlow.setHtmlText(n.getLikes());
						likeCount.setText(String.valueOf(n.getLikeCount()));
					}
				}
				// The scan stops at the first id match, even when that row has no child view.
				break;
			}
		}
		// 如果界面没有可见
		if (!exist) {
			// Fallback when no visible row was updated: the like is added to the matching row in
			// the full data list and the adapter is told to rebind.
			for (Babyshow n : adapter.getData()) {
				if (n.getId().longValue() == b.getId().longValue()) {
					n.getLikes().add(likes);
					adapter.notifyDataSetChanged();
					break;
				}
			}
		}
	}

	/**
	 * 新增评论
	 * 
	 * @param b
	 * @param reply
	 */
	public void notifyReplyAdd(Babyshow b, Reply reply) {
		// Uses the same visible-range scan as notifyLikeAdd, but always rebinds through
		// notifyDataSetChanged instead of editing the row's views.
		int begin = babyshowListView.getRefreshableView().getFirstVisiblePosition();
		int end = babyshowListView.getRefreshableView().getLastVisiblePosition();
		boolean exist = false;
		for (int i = begin; i < end; i++) {
			Babyshow n = (Babyshow) adapter.getItem(i);
			if (n.getId().longValue() == b.getId().longValue()) {
				exist = true;
				if (n.getReplys() == null) {
					n.setReplys(new ArrayList<Reply>());
				}
				n.getReplys().add(reply);
				adapter.notifyDataSetChanged();
				break;
			}
		}

		if (!exist) {
			for (Babyshow n : adapter.getData()) {
				if (n.getId().longValue() == b.getId().longValue()) {
					n.getReplys().add(reply);
					adapter.notifyDataSetChanged();
					break;
				}
			}
		}
	}

	public void notifyWhenRemindCreate(final Remind remin) {
		if (babyshowListView != null && adapter != null) {
				// The remind's subject id is passed to the adapter only when the list already has
				// rows.
				if (adapter.getCount() != 0) {
					adapter.addRemind(remin.getSubjectId());
					adapter.notifyDataSetChanged();
				}
		}
	}

	private void initIndicator() {
		ILoadingLayout startLabels = babyshowListView.getLoadingLayoutProxy(
				true, false);
		startLabels.setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
		startLabels.setRefreshingLabel("正在刷新...");// 刷新时
		startLabels.setReleaseLabel("松开刷新...");// 下来达到一定距离时，显示的提示

		ILoadingLayout endLabels = babyshowListView.getLoadingLayoutProxy(false,
				true);
		endLabels.setPullLabel("加载更多...");// 刚上拉时，显示的提示
		endLabels.setRefreshingLabel("正在加载...");// 加载时
		endLabels.setReleaseLabel("松开加载更多...");// 上拉达到一定距离时，显示的提示
	}

	/**
	 * Builds one local page: rows for the current user and this thread whose status is not -1,
	 * newest first, at most 10. Inversion 1 adds "older than postTime" and drops the row whose
	 * IsMainBabyshow is 0. Inversion 0 loads that row separately and puts it first, so a page can
	 * hold 11 rows.
	 */
	private List<Babyshow> initLocalData(int inversion, long postTime) {
		List<Babyshow> localBabyshows = null;
		Babyshow leadBabyshow = null;
		// 从本地获取分享数据
		QueryBuilder<Babyshow> babyshowQb = babyshowDao.queryBuilder();
		babyshowQb.where(BabyshowDao.Properties.MemberOf.eq(VelvivoApp
				.getCurrentUser()), BabyshowDao.Properties.MainBabyshowId.eq(mainBabyshowId), BabyshowDao.Properties.Status.notEq(-1));
		babyshowQb.orderDesc(BabyshowDao.Properties.PostTime);
		// The page size of 10 matches the full-page check in onPostExecute.
		babyshowQb.limit(10);
		if (inversion == 1) {
			babyshowQb.where(
					BabyshowDao.Properties.PostTime.lt(postTime), BabyshowDao.Properties.IsMainBabyshow.notEq(0));
		}
		localBabyshows = babyshowQb.list();
		if(localBabyshows == null){
			localBabyshows = null;
		}else{
			ShareDao shareDao = VelvivoApp.getInstance().getDaoSession().getShareDao();
			if (inversion == 0) {
				QueryBuilder<Babyshow> showQb = babyshowDao.queryBuilder();
				leadBabyshow = showQb.where(BabyshowDao.Properties.MemberOf.eq(VelvivoApp
						.getCurrentUser()), BabyshowDao.Properties.MainBabyshowId.eq(mainBabyshowId),
						BabyshowDao.Properties.IsMainBabyshow.eq(0)).unique();
				if(leadBabyshow != null && leadBabyshow.getStatus() != -1){
					// Removing the lead row before inserting it at 0 keeps it from being listed
					// twice when it is already among the ten newest rows.
					localBabyshows.remove(leadBabyshow);
					localBabyshows.add(0, leadBabyshow);
				}
			}
			
			for(Babyshow b : localBabyshows){
				// Attaches the share record whose relation id and type match the post.
				Share s = shareDao.queryBuilder().where(ShareDao.Properties.RelationId.eq(b.getId()), ShareDao.Properties.Type.eq(b.getType())).unique();
				b.setShare(s);
				
				//获取头像和昵称
				Contacts c = ContactsCache.get(b.getPostUserid().intValue());
				if(c != null){
					b.setPostUsername(c.getRelationShow());
					b.setPostUsericon(c.getPicture());
				}
			}
			
			for(Babyshow b : localBabyshows){
				loadReplysAndLike(b);
			}
		}
		return localBabyshows;
	}
	
	/**
	 * Fills the post with up to 50 replies in reply-time order and all of its likes in like-time
	 * order, each filtered by the current user, the post type and the post id.
	 */
	private Babyshow loadReplysAndLike(Babyshow b){
		//赞
		QueryBuilder<Likes> likesQb = likesDao.queryBuilder();
		QueryBuilder<Reply> replyQb = replyDao.queryBuilder();

		replyQb.where(ReplyDao.Properties.MemberOf.eq(VelvivoApp
				.getCurrentUser()), ReplyDao.Properties.Type.eq(b.getType()), ReplyDao.Properties.RelationId.eq(b.getId()));
		replyQb.orderAsc(ReplyDao.Properties.ReplyTime);
		replyQb.limit(50);
		b.setReplys(replyQb.list());
		likesQb.where(LikesDao.Properties.MemberOf.eq(VelvivoApp
				.getCurrentUser()), LikesDao.Properties.Type.eq(b.getType()), LikesDao.Properties.RelationId.eq(b.getId()));
		likesQb.orderAsc(LikesDao.Properties.LikeTime);
		b.setLikes(likesQb.list());
		return b;
	}

	
	/**
	 * Reloads a saved post and swaps it into the list. The post is found by id first; if that
	 * fails, the row whose id equals minus its sameFlag is used instead. For example, a sameFlag
	 * of 7 matches the row with id -7. The loops do not break, so the last match wins.
	 */
	public void notifyDataChange(long id){
		BabyshowDao dao = VelvivoApp.getInstance().getDaoSession().getBabyshowDao();
		Babyshow b = dao.load(id);
		if(b != null){
			long oldId = 0 - b.getSameFlag();
			List<Babyshow> datas = adapter.getData();
			int location = -1;
			for(int i = 0; i < datas.size(); i++){
				Babyshow s = datas.get(i);
				if(b.getId().equals(s.getId())){
					location = i;
				}
			}
			if(location == -1){
				for(int i = 0; i < datas.size(); i++){
					Babyshow s = datas.get(i);
					if(s.getId() == oldId){
						location = i;
					}
				}
			}
			
			// The list scrolls to the replaced row so that it is shown.
			if(location  != -1){
				datas.set(location, b);
				adapter.setData(datas);
				adapter.notifyDataSetChanged();
				babyshowListView.getRefreshableView().setSelection(location);
			}

			// A positive id with no parent thread marks the lead post itself, so its id becomes
			// the thread id used by later requests.
			if(b.getId() > 0 && b.getMainBabyshowId() == 0){
				mainBabyshowId = b.getId();
			}
		
		}
	}
	
	/**
	 * Parses the "subShow" array, skips entries that parse to null, and sorts them with
	 * ShowCompare. For load type 0 it also puts the "landlord" post first. A JSONException returns
	 * whatever was collected before it; for example, a missing "landlord" leaves only the sorted
	 * sub-posts.
	 */
	private List<Babyshow> parseJson(JSONObject response, int loadType){
		List<Babyshow> result = new ArrayList<Babyshow>();
		try {
			JSONArray subShow = response.getJSONArray("subShow");
			for(int i = 0; i < subShow.length(); i++){
				JSONObject babyshowJSON = (JSONObject) subShow.getJSONObject(i);
				Babyshow s = ResponseJsonParseUtil.parseBabyshowObject(babyshowJSON);
				if(s != null){
					result.add(s);
				}
			}
			Collections.sort(result, new ShowCompare());
			if (loadType == 0) {
				JSONObject landlord = response.getJSONObject("landlord");
				Babyshow b = ResponseJsonParseUtil.parseBabyshowObject(landlord);
				if(b != null){
					result.add(0,b);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} 

		return result;
	}
	
	public ShowSubjectListViewAdapter getAdapter() {
		return adapter;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// The back key goes through back() so that the instance is cleared and the fade transition
		// is used.
		case KeyEvent.KEYCODE_BACK:
			back();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The fade animation is set right after finish so that it applies to this exit.
	 */
	private void back(){
		this.finish();
		instance = null;
		((Activity) context).overridePendingTransition(R.anim.fade_in,
				R.anim.fade_out);
	}
	
	/**
	 * Parameters are inversion ("0" newest, "1" older), the post-time cursor (empty for newest)
	 * and the thread id. Results feed the adapter merge in onPostExecute.
	 */
	class GetDataTask extends AsyncTask<String, Void, List<Babyshow>> {
		private int inversion;
		private String postTime;
		
		@Override
		protected List<Babyshow> doInBackground(final String... params) {
			final List<Babyshow> result = new ArrayList<Babyshow>();
			RequestParams rp = new RequestParams();
			// Stored in fields because onPostExecute needs the same inversion and cursor for the
			// merge and for the local fallback.
			inversion = Integer.parseInt(params[0]);
			postTime = params[1];
			// Returning null for an unsaved thread makes onPostExecute use local data only.
			if(mainBabyshowId < 0){
				return null;
			}
			
			rp.add("inversion", params[0]);
			rp.add("postTime", params[1]);
			rp.add("mainBabyshowId", params[2]);

			// The sync client runs the handler before get returns, so result is already filled
			// when doInBackground returns it.
			SyncHttpClient syncHttpClient = AsyncHttpClientFactory.createSyncHttpClient();
			syncHttpClient.get("http://m.app.example/support//v2/show", rp,
					new TextHttpResponseHandler() {

						@Override
						public void onFailure(int arg0, Header[] arg1,
								String arg2, Throwable arg3) {}

						@Override
						public void onSuccess(int code, Header[] arg1,
								String response) {
							// Only a 200 body is parsed; failures and other codes leave result
							// empty, which triggers the local fallback.
							if (code == 200) {
								JSONObject jsonObject;
								try {
									jsonObject = new JSONObject(response);
									result.addAll(parseJson(jsonObject,inversion));
								} catch (JSONException e) {
									e.printStackTrace();
								} 
							}
						}
						
						@Override
						public void onSuccess(int arg0, Header[] arg1,
								byte[] arg2) {
							super.onSuccess(arg0, arg1, arg2);
						}
						
						@Override
						public void onFailure(int arg0, Header[] arg1,
								byte[] arg2, Throwable arg3) {
							super.onFailure(arg0, arg1, arg2, arg3);
						}
						
					});
			return result;
		}

		@Override
		protected void onPostExecute(List<Babyshow> result) {
			// Re-enables paging after every response, including the one started by
			// onLastItemVisible.
			hasMoreData = true;
			long postTimeLong = 0;
			if(postTime.length() > 0){
				postTimeLong = Long.parseLong(postTime);
			}
			
			// An empty or null server result is replaced by the local page for the same inversion
			// and cursor.
			if(result == null || result.size() == 0){
				result = initLocalData(inversion, postTimeLong);
			}
			
			List<Babyshow> oldData = adapter.getData();
			if (result.size() > 0) {
				int beforeRemoveSize = oldData.size();
				// Rows already shown are removed first; this relies on Babyshow equality. For a
				// newest load, a full page of 10 that was entirely present replaces the list;
				// otherwise the new rows are put in front. For example, 15 old rows with 8 of 10
				// present leave 7, and adding the 10 gives 17. Older pages are appended.
				oldData.removeAll(result);
				int afterRemoveSize = oldData.size();
				if (inversion == 0) {
					if (result.size() == 10
							&& (beforeRemoveSize - afterRemoveSize) == result
									.size()) {
						oldData = result;
					} else {
						oldData.addAll(0, result);
					}
				} else {
					oldData.addAll(oldData.size(), result);
				}
				
				adapter.setData(oldData);
				adapter.notifyDataSetChanged();
			} else if(result.size() == 0){
				hasMoreData = false;
				// An empty page turns off pull-up and leaves only pull-down refresh.
				babyshowListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			}
			// Ends the refresh indicator whether or not rows arrived.
			babyshowListView.onRefreshComplete();
		}
	}

	@Override
	public void onBackPressed() {
		back();
	}

	public String getMainBabyshowTitle() {
		return mainBabyshowTitle;
	}
	
	int keyboardHeight = 0;
	/**
	 * Starts true so that the first closed-keyboard layout hides the reply bar. It is cleared
	 * after hiding and set again by the reply bar listener.
	 */
	private boolean needHidden = true;
	
	int marginBottom = 0;
	private int likeCount = 0;
	private int replyCOunt = 0;
	/**
	 * Estimates the keyboard height as the root view height minus the visible frame bottom, and
	 * counts more than 100 px as open. For example, 1920 and 1200 give 720, so the bar gets that
	 * height, is shown and is focused; 1920 and 1920 give 0, which is closed, and the bar is
	 * hidden only if needHidden is set.
	 */
	private void checkKeyboardHeight(final View parentLayout) {
		parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						Rect r = new Rect();
						parentLayout.getWindowVisibleDisplayFrame(r);

						int screenHeight = parentLayout.getRootView()
								.getHeight();
						keyboardHeight = screenHeight - (r.bottom);

						Log.d("Keyboard Size", "Size: " + keyboardHeight);

						boolean isOpen = keyboardHeight > 100;
						if (isOpen) {
							replyBar.setKeyboardHeight(keyboardHeight);
							replyBar.setVisibility(View.VISIBLE);
							replyBar.findViewById(R.id.reply_edit)
									.requestFocus();
						} else if (!isOpen) {
							marginBottom = 0;
							if (needHidden) {
								replyBar.setVisibility(View.GONE);
								needHidden = false;
							}
						}
					}
				});
	}
}

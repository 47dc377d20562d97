/*
 * Shows the current user's notices in a pull-to-refresh list. The list is filled first from the
 * local greenDAO database and then from a server endpoint that GetDataTask fetches. Pull-down and
 * refresh requests ask for the newest page with inversion "0". Pull-up and reaching the last row
 * ask for older items with inversion "1" and the post time of the last shown notice as the cursor.
 * When the server returns nothing, onPostExecute reads the local database for the same cursor,
 * merges the result, drops status -1 items and sorts the adapter's list with NoticeCompare. A
 * static instance lets other screens push likes, replies, reminders, edits and deletions straight
 * into that list.
 */
package com.velvivo.fragment.show;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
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
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.velvivo.R;
import com.velvivo.VelvivoApp;
import com.velvivo.activity.MainActivity;
import com.velvivo.activity.ShowSubjectListActivity;
import com.velvivo.adapter.reply.LikeTextView;
import com.velvivo.adapter.show.NoticeListTopAdapter;
import com.velvivo.cache.ContactsCache;
import com.velvivo.dao.Contacts;
import com.velvivo.dao.IndexShow;
import com.velvivo.dao.IndexShowDao;
import com.velvivo.dao.Likes;
import com.velvivo.dao.LikesDao;
import com.velvivo.dao.Notice;
import com.velvivo.dao.NoticeDao;
import com.velvivo.dao.Remind;
import com.velvivo.dao.Reply;
import com.velvivo.dao.ReplyDao;
import com.velvivo.dao.Share;
import com.velvivo.dao.ShareDao;
import com.velvivo.net.AsyncHttpClientFactory;
import com.velvivo.push.AVOSPushReceiver;
import com.velvivo.util.ResponseJsonParseUtil;
import com.velvivo.util.ShowNoticeConvert;
import com.velvivo.util.StringUtil;

import de.greenrobot.dao.query.QueryBuilder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeListFragment extends Fragment{

	/**
	 * Set in onCreateView and cleared in onDestroy, so getInstance returns null outside that span
	 * and callers must check for it.
	 */
	private static NoticeListFragment instance;

	private PullToRefreshListView listView;
	private NoticeListTopAdapter noticeTopListAdapter;

	private Context context;
	private View baseView;

	/**
	 * Gates loads of older pages. It is cleared when a last-row load starts, reset to true when
	 * any GetDataTask finishes, and set false again when that load finds no data at all.
	 */
	private boolean hasMoreData = true;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		context = getActivity();
		instance = this;
		// Inflated without a parent, and it must be assigned before initview, which looks up every
		// child view through it.
		baseView  = inflater.inflate(R.layout.fragment_notice_list, null);
		initview();

		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		return baseView;
	}

	private void initview(){

		listView = (PullToRefreshListView) baseView.findViewById(R.id.notice_list);
		// The adapter receives the inner ListView and the root view as well as the context, so it
		// can reach views beyond its own rows.
		noticeTopListAdapter = new NoticeListTopAdapter(context, listView.getRefreshableView(), baseView);
		listView.setAdapter(noticeTopListAdapter);

		initIndicator();

		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// The task arguments are inversion, the postTime cursor and an autoRefresh flag.
				// An empty cursor makes onPostExecute use the current time for the local fallback.
				new GetDataTask().execute("0", "", "false");
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

				List<Notice> data = noticeTopListAdapter.getData();
				// Needs at least one loaded notice, because the cursor is the post time of the
				// last item in the sorted list. For example, a last item posted at 1500000000000
				// ms sends "1" and "1500000000000".
				if (data.size() > 0 && hasMoreData){
					new GetDataTask().execute("1", String.valueOf(data.get(data.size() - 1).getPostTime().getTime()), "false");
				}

			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MainActivity.getInstance().hideInput();
				// The position is shifted down by one to skip the pull-to-refresh header row at
				// the top of the inner list.
				Notice notice = (Notice) noticeTopListAdapter.getItem(position-1);
				//作品详情
				if(notice.getType() == 1){
					// Only type 1 items open the subject list; clicks on other types only hide the
					// keyboard.
					Intent intent = new Intent(context, ShowSubjectListActivity.class);
					intent.putExtra("mainBabyshowTitle", notice.getTitle());
					intent.putExtra("mainBabyshowId", notice.getId());
					intent.putExtra("type", 1);
					startActivity(intent);
					((Activity)context).overridePendingTransition(R.anim.bottom_in, R.anim.zoom_out);
				}
			}
		});

		listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				List<Notice> data = noticeTopListAdapter.getData();
				if (data.size() > 0 && hasMoreData){
					new GetDataTask().execute("1", String.valueOf(data.get(data.size() - 1).getPostTime().getTime()), "true");
					// Cleared right after starting, so repeated last-item callbacks do not queue
					// duplicate requests until onPostExecute sets it back.
					hasMoreData = false;
				}
			}
		});

		// Pauses image loading while the list scrolls or flings.
		listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
		// Shows up to ten cached notices older than now straight away, before the network refresh
		// started below returns.
		List<Notice> localData = initLocalData(0, (new Date()).getTime());
		if (localData.size() > 0){
			noticeTopListAdapter.setData(localData);
			noticeTopListAdapter.notifyDataSetChanged();
		}

		listView.setRefreshing();
	}

	/**
	 * Scans only the rows on screen and turns list positions into adapter positions by subtracting
	 * the header views. For example, first visible 0, last visible 4 and one header scans adapter
	 * items 0 to 3. A match with a live child view is updated in place and its like row is redrawn
	 * without a full adapter refresh. Otherwise the like is appended to the matching item in the
	 * full list and the adapter is notified.
	 */
	public void notifyLikeAdd(Likes likes, Notice notice){
		int begin = listView.getRefreshableView().getFirstVisiblePosition();
		int end = listView.getRefreshableView().getLastVisiblePosition();
		boolean exist = false;
		int headers = listView.getRefreshableView().getHeaderViewsCount();
		for (int i = Math.max(begin, headers); i <= end && i - headers < noticeTopListAdapter.getCount(); i++){
			
			Notice n = (Notice) noticeTopListAdapter.getItem(i - headers);
			if (n.getId().longValue() == notice.getId().longValue()) {
				// The child view index is relative to the first visible position.
				View v = listView.getRefreshableView().getChildAt(i - begin);
				if (v != null) {
					exist = true;
					if(n.getLikes() == null){
						n.setLikes(new ArrayList<Likes>());
					}
					n.getLikes().add(likes);
					// The count is copied from the incoming notice, not recounted from the list.
					n.setLikeCount(notice.getLikeCount());
					LikeTextView likeFlow = (LikeTextView) v.findViewById(R.id.like_fl);
					RelativeLayout rlLikes = (RelativeLayout)v.findViewById(R.id.like_detail_rl);
					TextView likeCount = (TextView)v.findViewById(R.id.like_count);
					// Visibility and the rendered names come from the incoming notice's likes
					// list, not from n's.
					if(notice.getLikes() != null && notice.getLikes().size() > 0){
						v.findViewById(R.id.line).setVisibility(View.VISIBLE);
						rlLikes.setVisibility(View.VISIBLE);
						likeFlow.setHtmlText(notice.getLikes());
						likeCount.setText(String.valueOf(n.getLikeCount()));
					}
				}
				break;
			}
		}
		if (!exist){
			for (Notice n : noticeTopListAdapter.getData()){
				if (n.getId().longValue() == notice.getId().longValue()){
					n.getLikes().add(likes);
					noticeTopListAdapter.notifyDataSetChanged();
					return;
				}
			}
		}
	}

	/**
	 * Uses the same visible-row scan as notifyLikeAdd. An on-screen match gets the reply and a
	 * full adapter refresh. A match elsewhere in the list only has the reply appended, without
	 * notifying the adapter.
	 */
	public void notifyReplyAdd(Notice notice, Reply reply){
		int begin = listView.getRefreshableView().getFirstVisiblePosition();
		int end = listView.getRefreshableView().getLastVisiblePosition();
		boolean exist = false;
		int headers = listView.getRefreshableView().getHeaderViewsCount();
		for (int i = Math.max(begin, headers); i <= end && i - headers < noticeTopListAdapter.getCount(); i++){

			Notice n = (Notice) noticeTopListAdapter.getItem(i - headers);
			if (n.getId().longValue() == notice.getId().longValue()) {
				exist = true;
				if(n.getReplys() == null){
					n.setReplys(new ArrayList<Reply>());
				}
				n.getReplys().add(reply);
				noticeTopListAdapter.notifyDataSetChanged();
				break;
			}
		}
		if (!exist){
			for (Notice n : noticeTopListAdapter.getData()){
				if (n.getId().longValue() == notice.getId().longValue()){
					n.getReplys().add(reply);
					return;
				}
			}
		}
	}

	/**
	 * Inserts at the top without removing an existing copy or re-sorting.
	 */
	public void updatePage(Notice notice){
		if (notice != null) {
			noticeTopListAdapter.getData().add(0, notice);
			noticeTopListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Removes at most the first item with the same id and type, then puts the new version at index
	 * 0, so an edited item moves to the top.
	 */
	public void updateWorkPage(Notice notice){

		List<Notice> datas = this.noticeTopListAdapter.getData();
		for (int i = 0; i < datas.size(); i++) {
			Notice is = datas.get(i);
			if (is.getId().longValue() == notice.getId().longValue() && is.getType() == notice.getType()) {
				datas.remove(i);
				break;
			}
		}

		datas.add(0, notice);
		this.noticeTopListAdapter.setData(datas);
		this.noticeTopListAdapter.notifyDataSetChanged();
	}

	/**
	 * Matches on id only and keeps the last matching index. That row is reloaded from the current
	 * user's IndexShow table: if it is found, it is converted and replaced; if not, it is removed.
	 * A newest-page fetch starts whether or not anything matched.
	 */
	public void notifyWorkTopData(long workId){

		List<Notice> datas = this.noticeTopListAdapter.getData();
		int index = -1;
		for (int i = 0; i < datas.size(); i++) {
			if (datas.get(i).getId().longValue() == workId) {
				index = i;
			}
		}

		if (index >= 0) {

			IndexShow is = VelvivoApp.getInstance().getDaoSession().getIndexShowDao().queryBuilder().
					where(IndexShowDao.Properties.Id.eq(workId), IndexShowDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser())).unique();
			if (is != null) {
				datas.set(index, ShowNoticeConvert.showToNotice(is));
			} else {
				datas.remove(index);
			}
			this.noticeTopListAdapter.setData(datas);
		}
		this.noticeTopListAdapter.notifyDataSetChanged();

		new GetDataTask().execute("0", "", "true");
	}

	public void notifyDataChange(Notice notice){
		if(notice != null){
			List<Notice> datas = noticeTopListAdapter.getData();
			for(int i=0;i<datas.size();i++){
				Notice n = datas.get(i);

				// Poster ids are compared in a null-safe way, but getSameFlag must be non-null on
				// every list item.
				boolean samePoster = n.getPostUserid() == null
						? notice.getPostUserid() == null
						: n.getPostUserid().equals(notice.getPostUserid());
				if(samePoster && n.getSameFlag().equals(notice.getSameFlag())){
					// Every item with the same poster and flag is replaced, not only the first
					// one.
					datas.set(i, notice);
				}
			}
			noticeTopListAdapter.notifyDataSetChanged();
		}

	}

	public void notifyWhenRemindCreate(Remind remin){
		// Skipped until the view exists and the adapter holds at least one item.
		if (listView != null && noticeTopListAdapter != null && noticeTopListAdapter.getCount() != 0){
			noticeTopListAdapter.addRemind(remin.getSubjectId());
			noticeTopListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Removes only the first item whose id and type both match; with no match the list and view
	 * are left untouched.
	 */
	public void deleteNotice(long noticeId, int type) {
		List<Notice> datas = noticeTopListAdapter.getData();
		int index = -1;
		for (int i = 0; i < datas.size(); i++) {
			Notice n = datas.get(i);
			if (n.getId().longValue() == noticeId && type == n.getType()) {
				index = i;
				break;
			}
		}

		if (index >= 0) {
			datas.remove(index);
			noticeTopListAdapter.setData(datas);
			noticeTopListAdapter.notifyDataSetChanged();
		}
	}


	/**
	 * Local fallback that returns up to 10 type-2 notices of the current user, posted strictly
	 * before postTime and ordered newest first. The inversion argument is not used, so both
	 * directions read older items. Each notice gets its share record, the poster's name and icon
	 * from ContactsCache, up to 50 replies oldest first, and all of its likes. The list is empty
	 * when there is no current user.
	 */
	private List<Notice> initLocalData(int inversion, long postTime){
		List<Notice> localData = new ArrayList<Notice>();
		if (!StringUtil.isEmptyOrCharNull(VelvivoApp.getCurrentUser())){
			
			QueryBuilder<Notice> nqb = VelvivoApp.getInstance().getDaoSession().getNoticeDao().queryBuilder();
			nqb.where(NoticeDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser()), NoticeDao.Properties.PostTime.lt(postTime), NoticeDao.Properties.Type.eq(2));
			nqb.orderDesc(NoticeDao.Properties.PostTime);
			nqb.limit(10);
			List<Notice> result = nqb.list();

			ShareDao shareDao =VelvivoApp.getInstance().getDaoSession().getShareDao();
			LikesDao likesDao = VelvivoApp.getInstance().getDaoSession().getLikesDao();
			ReplyDao replyDao = VelvivoApp.getInstance().getDaoSession().getReplyDao();
			if (result != null && result.size() > 0){
				for (Notice n : result){

					Share s = shareDao.queryBuilder()
							.where(ShareDao.Properties.RelationId.eq(n.getId()), ShareDao.Properties.Type.eq(2)).unique();
					n.setShare(s);
					// The contacts cache is keyed by int, so the long poster id is narrowed here;
					// getPostUserid must not be null.
					Contacts c = ContactsCache.get(n.getPostUserid().intValue());
					if(c != null){
						n.setPostUsername(c.getRelationShow());
						n.setPostUsericon(c.getPicture());
					}

					QueryBuilder<Likes> likesQb = likesDao.queryBuilder();
					QueryBuilder<Reply> replyQb = replyDao.queryBuilder();
					replyQb.where(ReplyDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser()), ReplyDao.Properties.Type.eq(n.getType()), ReplyDao.Properties.RelationId.eq(n.getId()));
					replyQb.orderAsc(ReplyDao.Properties.ReplyTime);
					replyQb.limit(50);
					n.setReplys(replyQb.list());

					likesQb.where(LikesDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser()), LikesDao.Properties.Type.eq(n.getType()), LikesDao.Properties.RelationId.eq(n.getId()));
					likesQb.orderAsc(LikesDao.Properties.LikeTime);
					n.setLikes(likesQb.list());
					localData.add(n);
				}
			}

		}
		return localData;
	}

	public  NoticeListTopAdapter getNoticeTopListAdapter() {
		return noticeTopListAdapter;
	}

	public static NoticeListFragment getInstance(){
		return instance;
	}

	class NoticeShowInfo{
		long id;
		long postTime;
		int type;
	}

	/**
	 * doInBackground makes a blocking GET through SyncHttpClient on the worker thread, so the
	 * handler fills result before the method returns. onPostExecute then merges that result on the
	 * UI thread.
	 */
	class GetDataTask extends AsyncTask<String, Void, List<Notice>> {

		private String inversion;
		private String postTime;
		private String autoRefresh;

		@Override
		protected List<Notice> doInBackground(String... params) {
			final List<Notice> result = new ArrayList<Notice>();
			RequestParams rp = new RequestParams();
			inversion = params[0];
			postTime = params[1];
			autoRefresh = params[2];
			rp.add("inversion", params[0]);
			rp.add("postTime", params[1]);
			SyncHttpClient syncHttpClient =AsyncHttpClientFactory.createSyncHttpClient();

			// Sends "1" on the user's first login and "0" otherwise.
			syncHttpClient.addHeader("userGuide", (VelvivoApp.isFirstLogin()? "1" : "0"));
			syncHttpClient.get("http://m.notices.example/support//homepage/notices", rp,
					new TextHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
						                      String responseString) {
							// A non-200 status or an unparsable body leaves result empty, which
							// onPostExecute treats as no server data.
							if (statusCode == 200) {
								try {
									JSONArray jsonArray = new JSONArray(responseString);
									for (int i = 0; i < jsonArray.length(); i++) {
										// Each element is parsed in its own try block, so one bad
										// element is skipped without losing the rest; null parse
										// results are also dropped.
										try {
											JSONObject noticeJsonObject = jsonArray
													.getJSONObject(i);
											Notice temp = ResponseJsonParseUtil
													.parseNoticeObject(noticeJsonObject);
											if(temp != null){
												result.add(temp);
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}

								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
						                      byte[] responseBytes) {
							super.onSuccess(statusCode, headers, responseBytes);
						}



						@Override
						public void onFailure(int statusCode, Header[] headers,
						                      byte[] responseBytes, Throwable throwable) {
							super.onFailure(statusCode, headers, responseBytes,
									throwable);
						}

						// Failures add nothing, so the caller sees an empty list.
						@Override
						public void onFailure(int statusCode, Header[] headers,
						                      String responseString, Throwable throwable) {
						}
					});

			return result;
		}

		@Override
		protected void onPostExecute(List<Notice> notices) {
			hasMoreData = true;
			List<Notice> deletes = new ArrayList<>();
			int inversionInt = Integer.parseInt(inversion);
			long postTimeLong = new Date().getTime();
			// An empty cursor, as in newest-page requests, means the current time.
			if (postTime.length() > 0){
				postTimeLong = Long.parseLong(postTime);
			}
			// When the server returns nothing, the same cursor is read from the local database
			// instead.
			if (notices.size() == 0){
				notices = initLocalData(inversionInt, postTimeLong);
			}
			List<Notice> oldData = noticeTopListAdapter.getData();
			if (notices.size() > 0) {
				for (Notice notice : notices){
					// Status -1 marks a deleted notice. Such notices are removed from both the
					// incoming list and the shown list, and removeAll relies on Notice equality to
					// find them.
					if (notice.getStatus() == -1){
						deletes.add(notice);
					}
				}
				notices.removeAll(deletes);
				int beforeRemoveSize = oldData.size();
				oldData.removeAll(deletes);
				oldData.removeAll(notices);
				int afterRemoveSize = oldData.size();
				// If a newest-page fetch returns a full page of 10 and all of them replaced shown
				// items, the list becomes just that page. For example, 25 shown minus 10 matches
				// leaves 15, the difference of 10 equals the page size, so the 15 older items are
				// dropped. Otherwise new items go to the front or the end, and the sort below
				// fixes the order.
				if (inversionInt == 0 && notices.size() == 10 && beforeRemoveSize - afterRemoveSize == notices.size()){
					oldData = notices;
				} else if (inversionInt == 0) {
					oldData.addAll(0, notices);
				} else {
					oldData.addAll(oldData.size(), notices);
				}
				Collections.sort(oldData, new NoticeCompare());
				noticeTopListAdapter.setData(oldData);
				noticeTopListAdapter.notifyDataSetChanged();
			} else {
				// With nothing from either source, pull-up is switched off and only pull-down
				// stays enabled.
				hasMoreData = false;
				listView.onRefreshComplete();
				listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			}
			// Ends the refresh indicator in every case, including after the empty branch.
			listView.onRefreshComplete();
		}
	}

	/**
	 * Public entry that reloads the newest page.
	 */
	public void onRefresh() {
		new GetDataTask().execute("0", "", "true");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Reset the support library's private child fragment manager via reflection
		try {
			// Clears the support Fragment's private child fragment manager after detach, so a
			// later attach creates a new one. A missing field or refused access is rethrown as a
			// RuntimeException, because this depends on that field name in the support library.
			Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	private void initIndicator() {

		// Sets the header labels shown on pull-down; the end labels below belong to the pull-up
		// footer.
		ILoadingLayout startLabels = listView
				.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("下拉刷新...");
		startLabels.setRefreshingLabel("正在刷新...");
		startLabels.setReleaseLabel("松开刷新...");

		ILoadingLayout endLabels = listView.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("加载更多...");
		endLabels.setRefreshingLabel("正在加载...");
		endLabels.setReleaseLabel("松开加载更多...");
	}

	@Override
	public void onDestroy() {
		instance = null;
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clears pending notice notifications while this screen is shown. The analytics start here
		// is paired with the end call in onPause.
		AVOSPushReceiver.cancelNoticeNotification();
		AVAnalytics.onFragmentStart("NoticeFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		AVAnalytics.onFragmentEnd("NoticeFragment");
	}
}

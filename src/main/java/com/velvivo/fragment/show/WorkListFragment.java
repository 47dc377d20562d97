/*
 * Shows the current user's works (entries of type 1) in a pull-to-refresh list. The list is filled
 * first from the local database and then from a server endpoint. Pull-down asks with inversion "0"
 * and an empty time; pull-up and reaching the last row ask with "1" and the post time of the last
 * shown entry. GetDataTask fetches on a background thread and falls back to local rows when
 * nothing is parsed. It then drops entries with status -1, merges the rest into the adapter's list
 * and sorts it. Other code reaches the live fragment through the static instance to push inserts,
 * moves and count changes into that list.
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
import com.velvivo.activity.ShowSubjectListActivity;
import com.velvivo.adapter.show.WorkListTopAdapter;
import com.velvivo.cache.ContactsCache;
import com.velvivo.dao.Contacts;
import com.velvivo.dao.IndexShare;
import com.velvivo.dao.IndexShareDao;
import com.velvivo.dao.IndexShow;
import com.velvivo.dao.IndexShowDao;
import com.velvivo.net.AsyncHttpClientFactory;
import com.velvivo.push.AVOSPushReceiver;
import com.velvivo.util.ResponseJsonParseUtil;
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

public class WorkListFragment extends Fragment{
	private Context context;
	private View baseView;
	private PullToRefreshListView listView;
	private WorkListTopAdapter workTopListAdapter;
	/**
	 * Gates load-more requests; cleared when a last-item load starts or a fetch yields no rows,
	 * and set back to true at the start of every onPostExecute.
	 */
	private boolean hasMoreData = true;
	/**
	 * Set in onCreateView and cleared in onDestroy, so getInstance returns null before the view
	 * exists and after destruction; callers must check it.
	 */
	private static WorkListFragment instance;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		instance = this;
		baseView = inflater.inflate(R.layout.fragment_notice_list, null);
		initview();
		// Keeps the keyboard hidden at start and resizes the window when it opens.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		return baseView;
	}
	private void initview() {
		listView = (PullToRefreshListView) baseView.findViewById(R.id.notice_list);//显示列表的主体view
		workTopListAdapter = new WorkListTopAdapter(context, listView.getRefreshableView(), baseView);//列表的适配器
		listView.setAdapter(workTopListAdapter);
		initIndicator();
		
		/**
		 * 设置listview的监听器。监听器分上下拉
		 */
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				//刷新到最新的数据
				new GetDataTask().execute("0", "",  "false");
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {//这是加载更多的方法
				List<IndexShow> data = workTopListAdapter.getData();
				// The cursor is the last entry's post time, so the list must be non-empty; e.g. a
				// last entry posted at 1500000000000 ms sends postTime "1500000000000" with
				// inversion "1".
				if(data.size()>0 &&hasMoreData){
					new GetDataTask().execute("1", String.valueOf(data.get(data.size()-1).getPostTime().getTime()), "false");
				}
			}
		});
		
		//列表的点击事件,跳转到ShowSubjectListActivity页面
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Click positions count the ListView's header views, so they are subtracted; e.g.
				// position 3 with one header reads adapter item 2.
				IndexShow show = (IndexShow) workTopListAdapter.getItem(position-((ListView)listView.getRefreshableView()).getHeaderViewsCount());
				// Making the unread time equal to the post time before redrawing the row changes
				// how the adapter shows it.
				show.setUnreadTime(show.getPostTime().getTime());
				workTopListAdapter.refreshOneItem(position, show);
				Intent intent = new Intent(context,ShowSubjectListActivity.class);
				intent.putExtra("mainBabyshowTitle", show.getTitle());
				intent.putExtra("mainBabyshowId", show.getMainBabyshowId());
				intent.putExtra("type", 1);
				startActivity(intent);
				((Activity)context).overridePendingTransition(R.anim.bottom_in,R.anim.zoom_out);
			}
			
		});
		//最后一项可见时加载更多
		listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				List<IndexShow> data = workTopListAdapter.getData();
				if(data.size()>0 && hasMoreData){
					new GetDataTask().execute("1", String.valueOf(data.get(data.size()-1).getPostTime().getTime()), "true");
					// Cleared at once so repeated last-item callbacks before the result arrives
					// start no further tasks.
					hasMoreData = false;
				}
			}
		});
		
		/**
		 * 滚动时暂停图片加载
		 */
		listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
		
		/**
		 * 本地数据库数据显示
		 */
		List<IndexShow> localData = initLocalData(0, new Date().getTime());
		if(localData.size()>0){
			workTopListAdapter.setData(localData);
			workTopListAdapter.notifyDataSetChanged();
		}
		// Puts the list in its refreshing state so the server fetch follows the local rows.
		listView.setRefreshing();
		
	}
	
	/**
	 * Entries match on both id and type; a match moves the existing object to the top and keeps
	 * it, so fields of the passed show are not applied; otherwise the show is inserted at the top.
	 */
	public void updateWorkPage(IndexShow show){
		if(show!=null){
			//已存在则移到顶部，否则插入到顶部
			IndexShow old = null;
			List<IndexShow> datas = workTopListAdapter.getData();
			for(int i=0;i<datas.size();i++){
				IndexShow is = datas.get(i);
				if(is.getId().longValue()==show.getId().longValue()&&is.getType()==show.getType()){
					old = datas.remove(i);
					break;
				}
			}
			if(old!=null){
				// e.g. [A, B, C] with show matching C gives [C, A, B].
				datas.add(0,old);
			}else{
				datas.add(0,show);
			}
			workTopListAdapter.setData(datas);
			workTopListAdapter.notifyDataSetChanged();
			
		}
	}
	
	/**
	 * 当做出一份作品时会通过这个方法，将该作品插入到列表顶部
	 */
	public void updateWhenNewWorkAdd(IndexShow show){
		// No duplicate check: the show is inserted at the top even if an entry with its id is
		// already listed.
		List<IndexShow> datas = workTopListAdapter.getData();
		datas.add(0,show);
		workTopListAdapter.setData(datas);
		workTopListAdapter.notifyDataSetChanged();
	}
	
	public void notifyWorkTopData(long workId){
		List<IndexShow> datas = workTopListAdapter.getData();
		int index = -1;
		for(int i=0;i<datas.size();i++){
			// The loop does not stop at a match, so the last entry with that id is the one
			// replaced or removed.
			if(datas.get(i).getId()==workId){
				index = i;
			}
		}
		if(index>=0){
			// The row is re-read for the current user; if it no longer exists there, the entry is
			// dropped from the list.
			IndexShowDao indexShowDao = VelvivoApp.getInstance().getDaoSession().getIndexShowDao();
			IndexShow is = indexShowDao.queryBuilder()
					.where(IndexShowDao.Properties.Id.eq(workId),
							IndexShowDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser())).unique();
			if(is!=null){
				datas.set(index, is);
			}else{
				datas.remove(index);
			}
			workTopListAdapter.setData(datas);
		}
		workTopListAdapter.notifyDataSetChanged();
		// Every call, matched or not, ends with a server fetch of the newest entries.
		new GetDataTask().execute("0", "",  "true");
	}
	
	/**
	 * 当接收到刷新请求时，用点赞或者是回复的信息重新填充listview
	 */
	public void notifyDataChange(IndexShow indexShow){
		if(indexShow!=null){
			int index = -1;
			List<IndexShow> datas = workTopListAdapter.getData();
			for(int i=0;i<datas.size();i++){
				IndexShow is = datas.get(i);
				// A row matches when it has the same poster and sameFlag, or the same id; scanning
				// runs to the end, so the last match wins.
				if(is.getPostUserid().intValue()==indexShow.getPostUserid().intValue()&&indexShow.getSameFlag().equals(is.getSameFlag())){
					//说明是相同的作品分享
					index = i;
				}else if(is.getId().longValue()==indexShow.getId().longValue()){
					index = i;
				}
			}
			if(index>=0){
				//将该indexShow替换当前的位置
				datas.set(index, indexShow);
				workTopListAdapter.refreshOneItem(index+1, indexShow);
			}
		}
	}
	
	/**
	 * 当添加新进来的是相同的作品时，将该作品提升
	 * @param show
	 */
	public void notifyDataChangeWhenAdd(IndexShow show){
		List<IndexShow> datas = workTopListAdapter.getData();
		for(int i=0;i<datas.size();i++){
			IndexShow n = datas.get(i);
			// Only the first entry with the same poster and sameFlag is replaced by show and moved
			// to the top; the list from getData is changed in place and only notifyDataSetChanged
			// is called.
			if(n.getPostUserid().intValue()==show.getPostUserid().intValue()&&n.getSameFlag().equals(show.getSameFlag())){
				datas.set(i, show);
				datas.remove(i);
				datas.add(0,show);
				break;
			}
		}
		workTopListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 刷新列表中某一项的回复和点赞数量
	 */
	public void refreshOneItem(long mainBabyshowId, int replyNum, int likeNum){
		int index = -1;
		VelvivoApp app = VelvivoApp.getInstance();
		// Loaded by primary key; the deltas are added in memory, e.g. replyCount 4 with replyNum 1
		// becomes 5.
		IndexShow show = app.getDaoSession().getIndexShowDao().load(mainBabyshowId);
		if(show!=null){
			show.setReplyCount(show.getReplyCount()+replyNum);
			show.setLikeCount(show.getLikeCount()+likeNum);
			List<IndexShow> datas = workTopListAdapter.getData();
			for(int i=0;i<datas.size();i++){
				IndexShow is = datas.get(i);
				// Ids are compared by their int values.
				if(is.getId().intValue()==show.getId().intValue()){
					index = i;
				}
			}
			if(index>=0){
				workTopListAdapter.refreshOneItem(index+1, show);
			}
		}
	} 
	
	/**
	 * Sets absolute counts, not deltas. It first tries to patch the row's visible TextViews
	 * directly; if that row has no view on screen, a second pass updates the entry by id and
	 * redraws the whole list.
	 */
	public void notifyLikeAndReplyAdd(long showId, int like, int reply){
		List<IndexShow> indexShows = workTopListAdapter.getData();
		View v;
		IndexShow show;
		boolean exist = false;
		for (int i = 0; i < indexShows.size(); i++) {
			if (indexShows.get(i).getMainBabyshowId().longValue() == showId) {
				// Child views start at the first visible position and include headers; e.g. one
				// header, i = 5 and first visible 3 gives child 3, and getChildAt yields null when
				// the row is off screen.
				v = listView.getRefreshableView().getChildAt(
						listView.getRefreshableView().getHeaderViewsCount() + i
								- listView.getRefreshableView().getFirstVisiblePosition());
				show = (IndexShow) workTopListAdapter.getItem(i);
				show.setReplyCount(reply);
				show.setLikeCount(like);
				if (v != null) {
					exist = true;
					TextView likeCount = (TextView) v
							.findViewById(R.id.tv_like_count);
					TextView replyCount = (TextView) v
							.findViewById(R.id.tv_reply_count);
					likeCount.setText(String.valueOf(like));
					replyCount.setText(String.valueOf(reply));
				}
				break;
			}
		}

		// This pass matches on getId rather than getMainBabyshowId, and runs also when the first
		// loop found no entry at all.
		if (!exist) {
			for (IndexShow i : workTopListAdapter.getData()) {
				if (i.getId().longValue() == showId) {
					i.setReplyCount(reply);
					i.setLikeCount(like);
					workTopListAdapter.notifyDataSetChanged();
					break;
				}
			}
		}
	}
	
	/**
	 * 查询本地数据库中postTime之前的前10条作品来显示
	 */
	private List<IndexShow> initLocalData(int inversion,long postTime){
		// Empty when there is no current user; otherwise at most ten rows of type 1 for that user,
		// posted before postTime, newest first.
		List<IndexShow> localData = new ArrayList<>();
		if (!StringUtil.isEmptyOrCharNull(VelvivoApp
				.getCurrentUser())) {
			VelvivoApp app = VelvivoApp.getInstance();
			IndexShowDao indexShowDao = app.getDaoSession().getIndexShowDao();
			QueryBuilder<IndexShow> workQuery = indexShowDao.queryBuilder();
			workQuery.where(IndexShowDao.Properties.PostTime.lt(postTime),
					IndexShowDao.Properties.MemberOf
							.eq(VelvivoApp.getCurrentUser()),
							IndexShowDao.Properties.Type.eq(1));
			workQuery.orderDesc(IndexShowDao.Properties.PostTime);
			workQuery.limit(10);
			List<IndexShow> workList = workQuery.list();
			if (workList.size() > 0) {
				for (IndexShow show : workList) {
					IndexShare s = 
						VelvivoApp.getInstance().getDaoSession().getIndexShareDao().queryBuilder().where(IndexShareDao.Properties.IndexId.eq(show.getId())).unique();
					show.setIndexShare(s);
					Contacts c = ContactsCache.get(show.getPostUserid().intValue());
					if(c!=null){
						show.setPostUsername(c.getRelationShow());
						show.setPostUsericon(c.getPicture());
					} 
					localData.add(show);
				}
			}
		}
		return localData;
	}
 	
	public WorkListTopAdapter getWorkTopListAdapter() {
		return workTopListAdapter;
	}
	public static WorkListFragment getInstance(){
		return instance;
	}
	@Override
	public void onDestroy() {
		// Cleared before super.onDestroy so outside callers stop reaching a destroyed fragment.
		instance = null;
		super.onDestroy();
	}
	
	public void onRefresh(){
		// Same request as a pull-down but with autoRefresh "true".
		new GetDataTask().execute("0", "",  "true");
	}
	
	class NoticeShowInfo{
		long id;
		long postTime;
		int type;
	}
	
	/**
	 * Takes three string parameters in order: inversion ("0" newest, "1" older), postTime cursor
	 * in ms (empty for newest) and autoRefresh.
	 */
	class GetDataTask extends AsyncTask<String, Void, List<IndexShow>> {

		private String inversion;
		private String postTime;
		private String autoRefresh;

		@Override
		protected List<IndexShow> doInBackground(String... params) {
			// Final so the response handler can fill it; SyncHttpClient runs the handler on this
			// thread before get returns, so the list is complete when returned.
			final List<IndexShow> result = new ArrayList<IndexShow>();

			RequestParams rp = new RequestParams();
			inversion = params[0];
			postTime = params[1];
			autoRefresh = params[2];
			rp.add("inversion", params[0]);
			rp.add("postTime", params[1]);

			SyncHttpClient syncHttpClient = AsyncHttpClientFactory
					.createSyncHttpClient();
			syncHttpClient.get("http://m.host.example/support//homepage/works",
					rp, new TextHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								String responseString) {
							// Only status 200 is parsed. A malformed array leaves the result
							// empty, while one bad element is skipped and the rest are kept.
							if (statusCode == 200) {
								try {
									JSONArray jsonArray = new JSONArray(
											responseString);
									for (int i = 0; i < jsonArray.length(); i++) {
										try {
											IndexShow temp = ResponseJsonParseUtil.parseIndexShowObject(jsonArray.getJSONObject(i),
                                                    1);
											if (temp != null) {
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

						// A failed request leaves the result empty, which onPostExecute answers
						// with local rows.
						@Override
						public void onFailure(int statusCode, Header[] headers,
								String responseString, Throwable throwable) {

						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBytes, Throwable throwable) {
							super.onFailure(statusCode, headers, responseBytes,
									throwable);
						}
					});

			return result;
		}

		@Override
		protected void onPostExecute(List<IndexShow> indexShows) {
			// Reset first, so a successful fetch re-enables the last-item load that set it to
			// false.
			hasMoreData = true;
			List<IndexShow> deletes = new ArrayList<>();
			int inversionInt = Integer.parseInt(inversion);
			long postTimeLong = new Date().getTime();
			// An empty postTime, as sent by pull-down, becomes the current time.
			if (postTime.length() > 0) {
				postTimeLong = Long.parseLong(postTime);
			}
			//网络没有返回数据时，查询本地数据库返回数据
			if (indexShows.size() == 0) {
				//进行本地数据
				indexShows = initLocalData(inversionInt, postTimeLong);
			}
			
			List<IndexShow> oldData = workTopListAdapter.getData();
			if(indexShows.size()>0){
				for(IndexShow show:indexShows){
					// Status -1 marks an entry to drop from both the new rows and the rows already
					// shown.
					if(show.getStatus()==-1){
						deletes.add(show);
					}
				}
				//这部分首先去除外部数据，indexShows，中，已经确定删除的元素
				indexShows.removeAll(deletes);
				//这里需要相减之前的作品
				int beforeRemoveSize = oldData.size();
				//首先将oldData中已经删除的东西移除
				oldData.removeAll(deletes);
				//因为之前的会出现相同数据的重叠，所以只要将重叠的数据删除
				//之后，新添加进数组就不会出问题
				oldData.removeAll(indexShows);
				int afterRemoveSize = oldData.size();
				
				//如果是下拉刷新，返回满10条且全部与旧数据重叠，追加到末尾
				if(inversionInt==0&&indexShows.size()==10&&(beforeRemoveSize-afterRemoveSize==indexShows.size())){
					oldData.addAll(indexShows);
				}else if(inversionInt==0){
					//其他下拉情况，插入到头部
					oldData.addAll(0, indexShows);
				}else{//上拉情况
					oldData.addAll(oldData.size(), indexShows);
				}
				//在所有数据全部加载妥帖之后排序
				Collections.sort(oldData, new IndexShowCompare());
				workTopListAdapter.setData(oldData);
				workTopListAdapter.notifyDataSetChanged();
			}else{
				// No rows from server or database: load-more stops and the list is switched to
				// pull-from-start only, so pull-up stays disabled from then on in this code.
				hasMoreData = false;
				listView.onRefreshComplete();
				listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			}
			listView.onRefreshComplete();
		}
	}
	@Override
	public void onDetach() {
		super.onDetach();
		try {
			// Clears the support Fragment's private child fragment manager by reflection; if the
			// field is absent, the RuntimeException ends the detach with a crash.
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
		// The start proxy sets the header's pull-down labels and the end proxy the footer's
		// load-more labels.
		ILoadingLayout startLabels = listView.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
		startLabels.setRefreshingLabel("正在刷新...");// 刷新时
		startLabels.setReleaseLabel("松开刷新...");// 下来达到一定距离时，显示的提示

		ILoadingLayout endLabels = listView.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("加载更多...");// 刚上拉时，显示的提示
		endLabels.setRefreshingLabel("正在加载...");// 刷新时
		endLabels.setReleaseLabel("松开加载更多...");// 上拉达到一定距离时，显示的提示
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Clears pending notice notifications and starts the analytics page "WorkFragment", which
		// onPause ends.
		AVOSPushReceiver.cancelNoticeNotification();
		AVAnalytics.onFragmentStart("WorkFragment");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		AVAnalytics.onFragmentEnd("WorkFragment");
	}
}

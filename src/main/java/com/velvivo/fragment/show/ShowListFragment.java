/*
 * Shows a pull-to-refresh list of the current user's type-0 show entries: rows cached in the local
 * database appear first, then pages fetched from the server are merged in. Pulling down asks the
 * server for the newest entries (inversion "0"). Pulling up, or reaching the last item, asks for
 * entries older than the last shown post time (inversion "1"). GetDataTask fetches in the
 * background, falls back to local rows when the server yields nothing, drops status -1 entries,
 * then merges and sorts the adapter's list. Other screens reach the live fragment through the
 * static instance to patch, recount or remove single entries in that list.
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
import com.velvivo.adapter.show.ShowListTopAdapter;
import com.velvivo.cache.ContactsCache;
import com.velvivo.dao.Contacts;
import com.velvivo.dao.IndexShare;
import com.velvivo.dao.IndexShareDao;
import com.velvivo.dao.IndexShow;
import com.velvivo.dao.IndexShowDao;
import com.velvivo.net.AsyncHttpClientFactory;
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
import org.json.JSONObject;

public class ShowListFragment extends Fragment{
	
	private View baseView;
	private Context context;
	private PullToRefreshListView listView;
	/**
	 * Gates the last-item-visible loader so only one older-page request runs at a time: cleared
	 * when that request starts, set true again in onPostExecute, and set false there once a page
	 * comes back empty.
	 */
	private boolean hasMoreData=true;
	/**
	 * Set on each onCreateView and cleared in onDestroy, so getInstance returns null whenever no
	 * live fragment exists and callers must check for it.
	 */
	private static ShowListFragment instance;
	private ShowListTopAdapter showListTopAdapter;
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		context = getActivity();
		instance = this;
		baseView = inflater.inflate(R.layout.fragment_notice_list, null);
		initview();
		// Resize the window for the soft keyboard and keep the keyboard hidden when the screen
		// opens.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE|WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		return baseView;
	}
	
	/**
	 * Wires the list and its listeners, shows cached local rows at once, then starts the refresh
	 * so the pull-down listener loads the newest server page.
	 */
	private void initview(){
		listView = (PullToRefreshListView) baseView.findViewById(R.id.notice_list);
		showListTopAdapter = new ShowListTopAdapter(context, listView.getRefreshableView(), baseView);
		listView.setAdapter(showListTopAdapter);
		initIndicator();
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// An empty postTime is read as 0 in onPostExecute; with inversion "0" the cursor
				// does not limit the local fallback query.
				new GetDataTask().execute("0",""+"","false");
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// The oldest shown entry's post time is the paging cursor; with an empty list no
				// request is made.
				List<IndexShow> data = showListTopAdapter.getData();
				if (data.size()>0)
					new GetDataTask().execute("1",""+data.get(data.size()-1).getPostTime().getTime(),"false");
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// ListView positions count header views, so the header count is subtracted to get
				// the adapter index; with one header, tapping position 3 reads item 2.
				// refreshOneItem below gets the raw position, the same index+1 convention used
				// elsewhere.
				IndexShow show = (IndexShow) showListTopAdapter.getItem(position - ((ListView) listView.getRefreshableView()).getHeaderViewsCount());
				// Setting the unread time to the post time marks the entry as read.
				show.setUnreadTime(show.getPostTime().getTime());
				showListTopAdapter.refreshOneItem(position,show);
				Intent intent = new Intent(context, ShowSubjectListActivity.class);
				intent.putExtra("mainBabyshowTitle", show.getTitle());
				intent.putExtra("mainBabyshowId", show.getMainBabyshowId());
				intent.putExtra("type", 0);
				startActivity(intent);
				((Activity)context).overridePendingTransition(R.anim.bottom_in, R.anim.zoom_out);
			}
		});

		listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				List<IndexShow> data = showListTopAdapter.getData();
				// The flag is cleared right after starting the task, so repeated last-item
				// callbacks do nothing until onPostExecute runs.
				if (data.size()>0&& hasMoreData) {
					new GetDataTask().execute("1", "" + data.get(data.size() - 1).getPostTime().getTime(),"true");
					hasMoreData = false;
				}

			}
		});

		// The adapter's own click passes a database id; the row is reloaded for the current user
		// only, so an id that no longer matches opens nothing.
		showListTopAdapter.setItemClick(new ShowListTopAdapter.ItemClick() {
			@Override
			public void onItemClick(long id) {
				IndexShow show = VelvivoApp.getInstance().getDaoSession().getIndexShowDao().queryBuilder().where(
						IndexShowDao.Properties.Id.eq(id), IndexShowDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser())).unique();
				if (show!=null) {
					show.setUnreadTime(show.getPostTime().getTime());
					Intent intent = new Intent(context, ShowSubjectListActivity.class);
					intent.putExtra("mainBabyshowTitle", show.getTitle());
					intent.putExtra("mainBabyshowId", show.getMainBabyshowId());
					intent.putExtra("type", 0);
					startActivity(intent);
					((Activity)context).overridePendingTransition(R.anim.bottom_in, R.anim.zoom_out);
				}
			}
		});
		// Pauses image loading while the list scrolls or flings.
		listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
		// Inversion 0 ignores the post time, so this loads the newest 10 local rows.
		List<IndexShow> shows = initLocalData(0, 0);
		if (shows!=null&&shows.size()>0){
			showListTopAdapter.setData(shows);
			showListTopAdapter.notifyDataSetChanged();
		}
		listView.setRefreshing();
	}

	/**
	 * The start proxy sets the pull-down refresh texts and the end proxy sets the pull-up
	 * load-more texts.
	 */
	private void initIndicator(){
		ILoadingLayout startLabels = listView.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("下拉刷新...");
		startLabels.setRefreshingLabel("正在刷新...");
		startLabels.setReleaseLabel("松开刷新...");
		ILoadingLayout endLabels = listView.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("加载更多...");
		endLabels.setRefreshingLabel("正在加载...");
		endLabels.setReleaseLabel("松开加载更多...");
	}
	/**
	 * params[0] is the inversion ("0" newest, "1" older) and params[1] the cursor post time in
	 * milliseconds or empty; both are kept in fields so onPostExecute can use them.
	 */
	class GetDataTask extends AsyncTask<String, Void, List<IndexShow>> {
		private String inversion;
		private String postTime;

		@Override
		protected List<IndexShow> doInBackground(String... params) {

			final List<IndexShow> result = new ArrayList<IndexShow>();
			RequestParams rp = new RequestParams();
			inversion = params[0];
			postTime = params[1];
			rp.add("inversion",params[0]);
			rp.add("postTime",params[1]);

			SyncHttpClient syncHttpClient = AsyncHttpClientFactory.createSyncHttpClient();
			// A synchronous client runs the handler on this background thread, so result is filled
			// before the return below.
			syncHttpClient.get("https://m.showhub.example/support//homepage/show", rp, new TextHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, String responseString) {
					// A non-200 status or unparsable body leaves result empty, which onPostExecute
					// treats as a cue to use local data.
					if (statusCode == 200){
						try {
							JSONArray jsonArray = new JSONArray(responseString);
							for (int i = 0; i <jsonArray.length(); i++) {
								// Each item is parsed in its own try, so one bad object is skipped
								// and the rest are kept.
								try {
									JSONObject noticeJsonObject = jsonArray.getJSONObject(i);
									IndexShow temp = ResponseJsonParseUtil.parseIndexShowObject(noticeJsonObject,Integer.parseInt(inversion));
									if (temp != null) result.add(temp);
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
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
					super.onSuccess(statusCode, headers, responseBytes);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable throwable) {
					super.onFailure(statusCode, headers, responseBytes, throwable);
				}
			});
			return result;
		}

		@Override
		protected void onPostExecute(List<IndexShow> indexShows) {
			hasMoreData=true;
			List<IndexShow> deletes = new ArrayList<IndexShow>();
			int inversionInt = Integer.parseInt(inversion);
			long postTimeLong = 0;
			if (postTime.length()>0) postTimeLong = Long.parseLong(postTime);
			// Falls back to the local database with the same cursor, so offline paging still walks
			// older rows.
			if (indexShows==null||indexShows.size()==0){
				indexShows = initLocalData(inversionInt, postTimeLong);
			}
			List<IndexShow> oldData =showListTopAdapter. getData();
			if (indexShows.size()>0) {
				for (IndexShow indexShow : indexShows) {
					// Status -1 marks entries to remove: they are dropped from the new page and
					// from the shown list; removeAll relies on IndexShow equality.
					if (indexShow.getStatus()==-1) deletes.add(indexShow);
				}
				indexShows.removeAll(deletes);
				int beforeRemoveSize = oldData.size();
				oldData.removeAll(deletes);
				// Removing the new entries from the old list first prevents duplicates when they
				// are added back.
				oldData.removeAll(indexShows);
				int afterRemoveSize = oldData.size();
				// A full newest page of 10 whose entries all replaced shown ones is appended; e.g.
				// 25 shown, 10 matched, 25-15=10. Other newest pages go in front and older pages
				// at the end; the sort then sets the final order.
				if (inversionInt == 0&&indexShows.size()==10&&beforeRemoveSize-afterRemoveSize==indexShows.size()) {
					oldData.addAll(indexShows);
				} else if (inversionInt == 0) {
					oldData.addAll(0, indexShows);
				} else {
					oldData.addAll(oldData.size(), indexShows);
				}
				Collections.sort(oldData, new IndexShowCompare());
				showListTopAdapter.setData(oldData);
				showListTopAdapter.notifyDataSetChanged();
			}else {
				// An empty page ends paging: the last-item loader stays off and the mode allows
				// only pull-down.
				hasMoreData = false;
				listView.onRefreshComplete();
				listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			}
			listView.onRefreshComplete();
		}
	}




	/**
	 * Puts the given entry at the top, first removing any shown entry with the same id so it
	 * appears once.
	 */
	public void updatePage(IndexShow indexShow){
		if (indexShow!=null){
			List<IndexShow> datas = showListTopAdapter.getData();
			for (int i=0;i<datas.size();i++){
				IndexShow is = datas.get(i);
				if (is.getId().longValue()==indexShow.getId().longValue()){
					datas.remove(i);
					break;
				}
			}
			datas.add(0,indexShow);
			showListTopAdapter.setData(datas);
			showListTopAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * Matches by same poster and sameFlag, or else by id; the loop does not break, so the last
	 * match wins. The +1 follows the header-offset convention of the adapter's refreshOneItem.
	 */
	public void notifyDataChange(IndexShow indexShow){
		if (indexShow!=null){
			List<IndexShow> datas = showListTopAdapter.getData();
			int index = -1;
			for (int i=0;i<datas.size();i++){
				IndexShow is = datas.get(i);
				if (is.getPostUserid().intValue()==indexShow.getPostUserid().intValue()&&
						indexShow.getSameFlag().equals(is.getSameFlag())){
					index = i;
				}else if (is.getId().longValue()==indexShow.getId().longValue()){
					index = i;
				}
			}
			if (index>=0) {
				datas.set(index, indexShow);
				showListTopAdapter.refreshOneItem(index+1,indexShow);
			}
		}
	}

	/**
	 * Sets the counts as absolute values. The row view is found at header count + index - first
	 * visible position; getChildAt returns null for rows off screen, which leaves exist false.
	 */
	public void notifyLikeAndReplyAdd(long showId,int like,int reply){
		List<IndexShow> shows = showListTopAdapter.getData();
		boolean exist=false;
		for (int i=0;i<shows.size();i++){
			if (shows.get(i).getMainBabyshowId()==showId){
				View v = listView.getRefreshableView().getChildAt(listView.getRefreshableView().getHeaderViewsCount()+i-listView.getRefreshableView().getFirstVisiblePosition());
				IndexShow show = (IndexShow) showListTopAdapter.getItem(i);
				show.setReplyCount(reply);
				show.setLikeCount(like);
				if (v!=null){
					exist=true;
					TextView likeCount = (TextView) v.findViewById(R.id.tv_like_count);
					TextView replyCount = (TextView) v.findViewById(R.id.tv_reply_count);
					likeCount.setText(String.valueOf(like));
					replyCount.setText(String.valueOf(reply));
				}
				break;
			}
		}
		// The fallback matches by id rather than mainBabyshowId and redraws the whole list.
		if (!exist){
			//不存在则刷新
			for (IndexShow show:showListTopAdapter.getData()){
				if (show.getId().longValue()==showId){
					show.setReplyCount(reply);
					show.setLikeCount(like);
					showListTopAdapter.notifyDataSetChanged();
					break;
				}
			}
		}
	}

	/**
	 * Removes the entry with this mainBabyshowId and redraws, then fetches the newest server page
	 * to refill the list.
	 */
	public void notifyShowTopData(long mainBabyshowId) {
		List<IndexShow> datas = showListTopAdapter.getData();
		int index=-1;
		for (int i=0;i<datas.size();i++){
			if (datas.get(i).getMainBabyshowId().longValue()==mainBabyshowId){
				index = i;
				break;
			}
		}
		if (index>=0){
			datas.remove(index);
			showListTopAdapter.setData(datas);
		}
		showListTopAdapter.notifyDataSetChanged();
		new GetDataTask().execute(0+"",""+"");
	}

	/**
	 * Removes the first entry with this id; nothing is redrawn when no entry matches.
	 */
	public void deleteIndexShow(long id) {
		List<IndexShow> datas = showListTopAdapter.getData();
		int index = -1;
		for (int i=0;i<datas.size();i++) {
			IndexShow n = datas.get(i);
			if (n.getId().longValue()==id) {
				index = i;
				break;
			}
		}
		if (index>=0) {
			datas.remove(index);
			showListTopAdapter.setData(datas);
			showListTopAdapter.notifyDataSetChanged();
		}
	}


	/**
	 * Returns up to 10 type-0 shows of the current user, sent (status 0), still sending (status 1,
	 * replaced when its upload ends) or failed (status 2, so they can be reposted), newest first, or
	 * an empty list
	 * when no user is set. Poster name and icon come from ContactsCache, and each show gets its
	 * first IndexShare.
	 */
	private List<IndexShow> initLocalData(int inversion,long postTime){
		List<IndexShow> queried = new ArrayList<IndexShow>();
		if (StringUtil.isEmptyOrCharNull(VelvivoApp.getCurrentUser())) {
			return queried;
		} else {
			IndexShowDao indexShowDao = VelvivoApp.getInstance().getDaoSession().getIndexShowDao();
			QueryBuilder<IndexShow> indexshowQb = indexShowDao.queryBuilder();
			indexshowQb.where(IndexShowDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser()));
			indexshowQb.where(IndexShowDao.Properties.Type.eq(0));
			indexshowQb.where(IndexShowDao.Properties.Status.in(0, 1, 2));
			indexshowQb.orderDesc(IndexShowDao.Properties.PostTime);
			indexshowQb.limit(10);
			if (inversion==1){
				// only entries older than the given post time
				indexshowQb.where(IndexShowDao.Properties.PostTime.lt(new Date(postTime)));
			}
			queried = indexshowQb.list();
			if (queried!=null){
				IndexShareDao indexShareDao = VelvivoApp.getInstance().getDaoSession().getIndexShareDao();
				for (IndexShow is:queried) {
					Contacts c = ContactsCache.get(is.getPostUserid().intValue());
					if (c!=null) {
						is.setPostUsername(c.getRelationShow());
						is.setPostUsericon(c.getPicture());
					}
					List<IndexShare> shares = indexShareDao.queryBuilder().where(IndexShareDao.Properties.IndexId.eq(is.getId())).list();
					if (shares!=null&&shares.size()>0) is.setIndexShare(shares.get(0));
				}
			}
			return queried;
		}
	}




	/**
	 * Loads the entry by primary key and adds the deltas to its stored counts, e.g. 5 replies plus
	 * 1 gives 6. Ids are compared as ints and the last match wins; entries not on screen are left
	 * unchanged.
	 */
	public void refreshOneItem(long mainBabyshowId,int replyNum,int likeNum) {
		IndexShow show = VelvivoApp.getInstance().getDaoSession().getIndexShowDao().load(mainBabyshowId);
		if (show!=null) {
			show.setReplyCount(show.getReplyCount()+replyNum);
			show.setLikeCount(show.getLikeCount()+likeNum);
			List<IndexShow> datas = showListTopAdapter.getData();
			int index = -1;
			for (int i=0;i<datas.size();i++){
				IndexShow is = datas.get(i);
				if (is.getId().intValue()== show.getId().intValue()){
					index = i;
				}
			}
			if (index>=0){
				showListTopAdapter.refreshOneItem(index+1, show);
			}
		}
	}

	@Override
	public void onDestroy() {
		instance = null;
		super.onDestroy();
	}
	
	public static ShowListFragment getInstance() {
		return instance;
	}


	@Override
	public void onDetach() {
		super.onDetach();
		// clear the support library's child fragment manager so it is not reused after re-attach
		try {
			Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);

		} catch (NoSuchFieldException e) {
			// A missing or inaccessible field is rethrown unchecked, so detach fails loudly
			// instead of keeping a stale manager.
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with onFragmentStart in onResume so analytics times each visible span under the
		// same name.
		AVAnalytics.onFragmentEnd("ShowFragment");
	}

	@Override
	public void onResume() {
		super.onResume();
		AVAnalytics.onFragmentStart("ShowFragment");
	}

	public ShowListTopAdapter getShowListTopAdapter(){
		return showListTopAdapter;
	}

	/**
	 * Requests the newest server page without the pull-down animation; the result is merged as in
	 * a pull-down refresh.
	 */
	public void onRefresh(){
		new GetDataTask().execute("0","","true");
	}
	
}

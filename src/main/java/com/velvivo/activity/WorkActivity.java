/*
 * Shows a pull-to-refresh list of homework posts for one selected child or managed class group,
 * with a grid of avatars above it for switching the selection. The avatar list holds the user's
 * followed students, with each managed class group put in front as a type 2 entry; choosing one
 * swaps in locally stored posts for it. GetDataTask fetches posts from the server on a worker
 * thread, falls back to the local store when nothing comes back, and merges the result into the
 * adapter's list in post order. The static instance lets other screens push edits, deletions and
 * like or reply counts into the open list, and it is cleared when the activity finishes.
 */
package com.velvivo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.velvivo.R;
import com.velvivo.VelvivoApp;
import com.velvivo.adapter.show.WorkListTopAdapter;
import com.velvivo.dao.Groups;
import com.velvivo.dao.GroupsDao;
import com.velvivo.dao.IndexShow;
import com.velvivo.dao.Student;
import com.velvivo.fragment.show.IndexShowCompare;
import com.velvivo.net.AsyncHttpClientFactory;
import com.velvivo.util.ResponseJsonParseUtil;
import com.velvivo.util.StringUtil;
import com.velvivo.util.db.GroupDBHelper;
import com.velvivo.util.db.IndexShowDBHelper;
import com.velvivo.util.db.StudentDBHelper;
import com.velvivo.view.ActionBarView;
import com.velvivo.view.CustomToast;
import com.velvivo.view.NoScrollGridView;
import com.velvivo.view.RoundImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;

public class WorkActivity extends Activity {

	private Context context;
	
	private PullToRefreshListView listView;
	
	private WorkListTopAdapter workListTopAdapter;

	/**
	 * Set in onCreate and cleared in finish, so getInstance returns null once this screen has
	 * closed; other code uses it to reach the public notify and delete methods.
	 */
	private static WorkActivity instance;
	
	private TranslateAnimation downAnimation;
	private TranslateAnimation upAnimation;

	private int lastFirstVisibleItem = 0;
	private boolean isHeaderShow = true;

	private int headerHeight;
	private boolean isTeacher = false;
	private View header;
    NoScrollGridView avatarView;
    private TextView tips;
	private List<Student> students;
	List<Groups> manageGroups;
	/**
	 * The entry whose posts are shown. GetDataTask reads it both when the task is built and when
	 * it runs, and it stays null when there are no entries.
	 */
	private Student choiceStudent;
	/**
	 * Grid position of the highlighted avatar. It starts at 0 because getView colours position 0
	 * green, matching the first entry being chosen in initview.
	 */
	private int lastPosition=0;
	
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context=this;
		instance = this;
		setContentView(R.layout.activity_work_list);
		initview();
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with AVAnalytics.onPause below to record when this screen is in the foreground.
		AVAnalytics.onResume(this);
	}

	
	@Override
	protected void onPause() {
		super.onPause();
		AVAnalytics.onPause(this);
	}


	private void initview() {
		header = (View) findViewById(R.id.header);
		tips=(TextView)findViewById(R.id.tips);
		students = StudentDBHelper.getFcousStudents(VelvivoApp.getCurrentUserId());
		manageGroups=GroupDBHelper.getMyClassGroups();
		if(manageGroups!=null&&manageGroups.size()>0){
			for (Groups g : manageGroups) {
				Student student=new Student();
				student.setType(2);
				student.setUserName(g.getName());
				student.setUniqueId(g.getId());
				// Each group is inserted at index 0, so groups end up ahead of the students in
				// reverse of their query order; type 2 marks the entry as a class group whose
				// unique id is the group id.
				students.add(0,student);
			}
		}
		 if (students == null || students.size() == 0) {
				header.setVisibility(View.GONE);
		 } else {
			header.setVisibility(View.VISIBLE);
			avatarView = (NoScrollGridView) findViewById(R.id.baby_head_gv);
			final BaseAdapter adapter = new BabyAdapter();
			// Column count follows the number of entries up to four, e.g. 3 entries give 3 columns
			// and 7 entries give 4 columns over two rows.
			switch (adapter.getCount()) {
			case 0:
				findViewById(R.id.baby_list).setVisibility(View.GONE);
				break;
			case 1:
				avatarView.setNumColumns(1);
				break;
			case 2:
				avatarView.setNumColumns(2);
				break;
			case 3:
				avatarView.setNumColumns(3);
				break;
			default:
				avatarView.setNumColumns(4);
				break;

			}
			avatarView.setAdapter(adapter);
			avatarView.setOnItemClickListener(new AdapterView.OnItemClickListener() {


				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					// Clicking the already highlighted avatar does nothing. Otherwise the old name
					// turns gray, the new one green, and the list is reloaded from local data
					// only; no server fetch is started here.
					if(lastPosition!=position){
						View lastChild = avatarView.getChildAt(lastPosition);
						BabyAdapter.ViewHolder holder2 = (BabyAdapter.ViewHolder) lastChild.getTag();
						holder2.name.setTextColor(getResources().getColor(R.color.gray_font));
						
						View v = avatarView.getChildAt(position);
						BabyAdapter.ViewHolder holder = (BabyAdapter.ViewHolder) v.getTag();
						choiceStudent = (Student)adapter.getItem(position);
						switchWorkOfStudent(choiceStudent);
						holder.name.setTextColor(getResources().getColor(R.color.green_text));
						lastPosition=position;
					}

				}
			});
		}


		// 初始化作业列表
		listView = (PullToRefreshListView) findViewById(R.id.notice_list);
		View baseView = (View) findViewById(R.id.notice_base_view);
		// The list returned by the adapter's getData is what every method below reads and edits.
		workListTopAdapter = new WorkListTopAdapter(context, listView.getRefreshableView(), baseView);
		listView.setAdapter(workListTopAdapter);

		// 初始化下拉指示器
		initIndicator();

		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Pull-down asks for the newest posts: inversion 0 with an empty post time, which
				// onPostExecute turns into 0.
				new GetDataTask().execute(new String[] { "0", "" });
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				List<IndexShow> data=workListTopAdapter.getData();
				if(data.size()>0){
				// Pull-up asks for posts older than the last item by passing its post time in
				// milliseconds; with an empty list nothing is requested.
				new GetDataTask().execute(new String[] { "1",String.valueOf(data.get(data.size()-1).getPostTime().getTime()) });
				}
			}
		});
		listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				List<IndexShow> data=workListTopAdapter.getData();
				if(data.size()>0){
				// Reaching the last row pages in the same way as a pull-up, so both can start a
				// request for the same post time.
				new GetDataTask().execute(new String[] { "1",String.valueOf(data.get(data.size()-1).getPostTime().getTime()) });
				}
			}
		});
		// 设置点击事件
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position counts the list's header row, so one is subtracted to get the data
				// index.
				IndexShow show = (IndexShow) workListTopAdapter.getItem(position-1);
				Intent intent = new Intent(context, ShowSubjectListActivity.class);
				intent.putExtra("mainBabyshowTitle", show.getTitle());
				intent.putExtra("mainBabyshowId", show.getMainBabyshowId());
				intent.putExtra("type", 1);
				startActivity(intent);
				((Activity) context).overridePendingTransition(R.anim.bottom_in, R.anim.zoom_out);

			}
		});
		// With no entries the list is replaced by the tips text and no fetch is made; otherwise
		// the first entry (a group if any exist) is chosen, its cached posts are shown at once and
		// a newest-first fetch follows.
		if (students == null || students.size() <= 0) {
			listView.setVisibility(View.GONE);
			tips.setVisibility(View.VISIBLE);
		} else {
			choiceStudent=students.get(0);
			List<IndexShow> localData = initLocalDataWithStudent(0,new Date().getTime(),choiceStudent);
			if (localData.size() > 0) {
				workListTopAdapter.setData(localData);
				workListTopAdapter.notifyDataSetChanged();
			}
			onRefresh();
		}

		// 初始化ActionBar
		ActionBarView actionBarView = (ActionBarView) findViewById(R.id.action_bar);
		actionBarView.setLeft(R.drawable.back, R.string.back);
		actionBarView.setTitleText(R.string.schoolwork);
		actionBarView.setLineVisibility(View.INVISIBLE);

		// The add-homework button appears only for users who manage a class group; on click it
		// still checks that the user belongs to at least one group before opening the editor, and
		// otherwise shows a toast.
		if(manageGroups!=null&&manageGroups.size()>0){
			actionBarView.setRightIcon(R.drawable.work);
			actionBarView.setRightOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					GroupsDao groupsDao = VelvivoApp.getInstance().getDaoSession().getGroupsDao();
					List<Groups> groups = groupsDao.queryBuilder().where(GroupsDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser())).list();
					if (groups != null && groups.size() > 0) {
						Intent intent = new Intent(context, BabyshowAddActivity.class);
						intent.putExtra("type", 1);
						startActivity(intent);
						((Activity) context).overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
					} else {
						CustomToast.showToast(context, "您尚未加入任何圈子，请加入圈子后再试",
								CustomToast.SHOW_TIME);
					}

				}
			});
		}
		actionBarView.setLeftOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((Activity) context).finish();
				// The transition is applied after finish so the closing animation replaces the
				// default one.
				instance = null;
				((Activity) context).overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
			}
		});
	}
	/**
	 * 切换作业显示
	 */
	private void switchWorkOfStudent(Student student) {
			// Shows only locally stored posts for the entry, sorted with IndexShowCompare; the
			// adapter list is replaced rather than merged.
			List<IndexShow> shows=initLocalDataWithStudent(0,new Date().getTime(),student);
			Collections.sort(shows,new IndexShowCompare());
		workListTopAdapter.setData(shows);
		workListTopAdapter.notifyDataSetChanged();
	}
	/**
	 * 返回默认作业
	 *
	 */
	private void switchDefaulWork() {
		List<IndexShow> shows=IndexShowDBHelper.initLocalData(0,new Date().getTime(),null);
		Collections.sort(shows,new IndexShowCompare());
		workListTopAdapter.setData(shows);
		workListTopAdapter.notifyDataSetChanged();

	}

	public void notifyDataChange(IndexShow show) {
		List<IndexShow> datas=workListTopAdapter.getData();
		int index=-1;
		for(int i=0;i<datas.size();i++){
			IndexShow item=datas.get(i);
			// The match is on poster id plus sameFlag. The last match wins, and nothing is
			// redrawn if none matches.
			if(item.getPostUserid().intValue()==show.getPostUserid().intValue()&& item.getSameFlag().equals(show.getSameFlag())){
				datas.set(i,show);
				index=i;
			}
		}
		if(index>=0){
			// Adds one for the list's header row, matching the offset subtracted in the item click
			// handler.
			workListTopAdapter.refreshOneItem(index+1,show);
		}
	}
	public void deleteWork(long noticeId) {
		List<IndexShow> datas=workListTopAdapter.getData();
		int index=-1;
		for(int i=0;i<datas.size();i++){
			IndexShow item=datas.get(i);
			// Removes only the first post with this id and redraws; unlike notifyWorkTopData it
			// starts no fetch.
			if(item.getId().longValue()==noticeId){
				index=i;
				break;
			}
		}
		if(index>=0){
			datas.remove(index);
			workListTopAdapter.setData(datas);
			workListTopAdapter.notifyDataSetChanged();
		}
	}
	
	public void notifyLikeAndReplyAdd(long showId,int like,int reply){
		int begin=listView.getRefreshableView().getFirstVisiblePosition();
		int end=listView.getRefreshableView().getLastVisiblePosition();
		boolean exist=false;
		// Looks for the post among rows on screen first, converting each list position to a data
		// index by subtracting header views and to a child index by subtracting the first visible
		// position; e.g. with one header and first visible position 3, position 5 is data index 4
		// and child 2.
		for(int i=begin; i<end; i++){
			int dataIndex = i - listView.getRefreshableView().getHeaderViewsCount();
			if(dataIndex<0||dataIndex>=workListTopAdapter.getData().size()){
				continue;
			}
			IndexShow item = ((IndexShow)workListTopAdapter.getItem(dataIndex));
			if(item.getId().longValue()==showId){
				View v = listView.getRefreshableView().getChildAt(i-begin);
				IndexShow show = ((IndexShow)workListTopAdapter.getItem(dataIndex));
				show.setReplyCount(reply);
				show.setLikeCount(like);
				// The model is updated even when the row view is missing, but exist then stays
				// false, so the loop below sets the counts again and redraws the whole list.
				if (v != null){
					exist=true;
					TextView likeCount = (TextView) v.findViewById(R.id.tv_like_count);
					TextView replyCount = (TextView)v.findViewById(R.id.tv_reply_count);
					likeCount.setText(String.valueOf(like));
					replyCount.setText(String.valueOf(reply));
				}
				break;
			}
		}
		// The post is not on screen, so its counts are set in the data and the list is redrawn so
		// the row shows them when it scrolls in.
		if(!exist){
			for(IndexShow show:workListTopAdapter.getData()){
				if(show.getId().longValue()==showId) {
					show.setReplyCount(reply);
					show.setLikeCount(like);
					workListTopAdapter.notifyDataSetChanged();
					break;
				}
			}
		}
	}
	
	/**
	 * Arguments are inversion ("0" for newest, "1" for older pages) and a post time in
	 * milliseconds or an empty string; a new task is made for each request because an AsyncTask
	 * can execute only once.
	 */
	class GetDataTask extends AsyncTask<String, Void, List<IndexShow>> {
		private String inversion;
		private String postTime;
		/**
		 * Captured on the UI thread when the task is built, so onPostExecute can tell whether
		 * another avatar was picked while the request ran.
		 */
		private Student requestStudent = choiceStudent;

		@Override
		protected List<IndexShow> doInBackground(String... params) {
			List<IndexShow> result = new ArrayList<IndexShow>();
			RequestParams requestParams = new RequestParams();
			inversion = params[0];
			postTime = params[1];
			requestParams.add("inversion", params[0]);
			requestParams.add("postTime", params[1]);
			// Group entries are queried by clazzGroupId and student entries by studentId; with no
			// choice neither is sent.
			if(choiceStudent!=null) {
				if (choiceStudent.getType() == 2) {
					requestParams.add("clazzGroupId", choiceStudent.getUniqueId().toString());
				} else {
					requestParams.add("studentId", choiceStudent.getUniqueId().toString());
				}
			}
			// The sync client runs the handler on this worker thread before get returns, so result
			// is filled by the time it is returned.
			SyncHttpClient syncHttpClient = AsyncHttpClientFactory.createSyncHttpClient();
			syncHttpClient.get("http://m.app.example/support//homepage/works",
					requestParams, new TextHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers, String responseString) {
							if (statusCode == 200) {
								try {
									JSONArray jsonArray = new JSONArray(responseString);
									// Each element is parsed on its own, so one bad element is
									// skipped without losing the rest; a non-200 status, bad JSON
									// or a failure leaves result empty.
									for (int i = 0; i < jsonArray.length(); i++)
										try {
											IndexShow temp = ResponseJsonParseUtil.parseIndexShowObject(
													jsonArray.getJSONObject(i), 1);
											if (temp != null) {
												result.add(temp);
											}
										} catch (Exception e) {
											e.printStackTrace();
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
		protected void onPostExecute(List<IndexShow> notices) {
			// Results for an entry that is no longer selected are dropped, but the refresh
			// indicator is still stopped.
			if (requestStudent != choiceStudent) {
				listView.onRefreshComplete();
				return;
			}
			List<IndexShow> deletes = new ArrayList<IndexShow>();
			int inversionInt = Integer.parseInt(inversion);
			long postTimeLong = 0;
			if (postTime.length() > 0) {
				postTimeLong = Long.parseLong(postTime);
			}
			// An empty reply falls back to the local store for the entry's class groups, using the
			// same direction and post time.
			if (notices == null || notices.size() == 0) {
				List<String> studentGroups;
				if(choiceStudent.getType()==2){
					studentGroups=new ArrayList<>();
					studentGroups.add(choiceStudent.getUniqueId().toString());
				}else{
				   studentGroups= StudentDBHelper.getStudentClassGroupIds(choiceStudent.getUniqueId());
				}
				notices = IndexShowDBHelper.initLocalData(
						inversionInt, postTimeLong,studentGroups);
			}
			List<IndexShow> oldData = workListTopAdapter.getData();
			if (notices.size()>0) {
				for (IndexShow show : notices) {
					// Posts with status -1 are taken out of both the new batch and the current
					// list.
					if (show.getStatus().intValue() == -1) {
						deletes.add(show);
					}
				}
				notices.removeAll(deletes);
				int beforeRemoveSize = oldData.size();
				oldData.removeAll(deletes);
				oldData.removeAll(notices);
				int afterRemoveSize = oldData.size();
				// The size drop counts listed posts matching the batch or the deletes. A
				// newest-first fetch of exactly ten posts that were all already listed replaces
				// the whole list, e.g. 25 listed with all 10 present leaves 10. If only 7 were
				// present, the other 18 stay and the 10 go in front, giving 28 before sorting.
				if (inversionInt == 0 && notices.size() == 10 && beforeRemoveSize - afterRemoveSize == notices.size()) {
					oldData = notices;
				} else {
					// New posts go in front for a refresh and at the end for an older page; the
					// sort then sets the final order either way.
					if (inversionInt == 0) {
						oldData.addAll(0, notices);
					} else {
						oldData.addAll(oldData.size(), notices);
					}
				}
				Collections.sort(oldData, new IndexShowCompare());
				workListTopAdapter.setData(oldData);
				workListTopAdapter.notifyDataSetChanged();
			}
			listView.onRefreshComplete();

		}

	}


	/**
	 * 按学生所在班级圈子读取本地作业
	 */
	public List<IndexShow> initLocalDataWithStudent(int inversion,long postTime,Student student){
		 // A group entry queries its own id; a student entry queries the class groups it belongs
		 // to, and with none an empty list is returned without touching the post store.
		 List<String> studentGroups;
		if(student.getType()==2){
			studentGroups=new ArrayList<>();
			studentGroups.add(student.getUniqueId().toString());
		}else{
			studentGroups= StudentDBHelper.getStudentClassGroupIds(student.getUniqueId());
			if(studentGroups==null||studentGroups.size()==0){
				return   new ArrayList<>();
			}
		}
		return IndexShowDBHelper.initLocalData(inversion, postTime,studentGroups);
	}

	/**
	 * 删除作业改变状态，刷新数据
	 */
	public void notifyWorkTopData(long workId) {
		// The last post with this id is removed since the loop does not break; the list is redrawn
		// even when none matched, then a newest-first fetch picks up the change from the server.
		List<IndexShow> datas=workListTopAdapter.getData();
		int index=-1;
		for(int i=0;i<datas.size();i++){
			IndexShow item=datas.get(i);
			if(item.getId().longValue()==workId){
				index=i;
			}
		}
		if(index>=0){
			datas.remove(index);
			workListTopAdapter.setData(datas);
		}
		workListTopAdapter.notifyDataSetChanged();
		new GetDataTask().execute(new String[] { "0", "" });
	}
	
	
	class BabyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Reads the activity's students list, so the grid shows the groups and students built
			// in initview.
			return students.size();
		}

		@Override
		public Object getItem(int position) {
			return students.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getApplicationContext())
						.inflate(R.layout.leave_baby_list_item, null);
				holder = new ViewHolder();
				holder.avatar = (RoundImageView) convertView
						.findViewById(R.id.avatar);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Colour comes from the position alone, so position 0 is green whenever its view is
			// bound, matching the starting value of lastPosition.
			if(position==0) {
				holder.name.setTextColor(getResources().getColor(R.color.green_text));
			}else{
				holder.name.setTextColor(getResources().getColor(R.color.gray_font));
			}
			if (!StringUtil.isEmptyOrCharNull(students.get(position)
					.getPicture())) {
				ImageLoader.getInstance().displayImage(
						"http://image.app.example/"
								+ students.get(position).getPicture(),
						holder.avatar);
			} else {
				ImageLoader.getInstance().displayImage(
						"drawable://2130837528",
						holder.avatar);
			}
			holder.name.setText(students.get(position).getUserName());
			return convertView;
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			// Null observers are ignored instead of being passed on to BaseAdapter.
			if (observer != null) {
				super.unregisterDataSetObserver(observer);
			}
		}

		class ViewHolder {
			RoundImageView avatar;
			TextView name;
		}
	}

		@Override
		public void finish() {
			// Clearing the static field here covers every way the screen closes through finish.
			instance=null;
			super.finish();
		}

		public static WorkActivity getInstance() {
			return instance;
		}

		/**
		 * Public entry for a newest-first fetch; initview also calls it after showing cached
		 * posts.
		 */
		public void onRefresh() {
			new GetDataTask().execute(new String[]{"0", ""});
		}

		/**
		 * 初始化指示器
		 */
		private void initIndicator() {
			// The start proxy sets the pull-down refresh labels and the end proxy the pull-up
			// load-more labels.
			ILoadingLayout startLabels = listView.getLoadingLayoutProxy(true, false);
			startLabels.setPullLabel("下拉刷新...");
			startLabels.setRefreshingLabel("正在刷新...");
			startLabels.setReleaseLabel("松开刷新...");

			ILoadingLayout endLabels = listView.getLoadingLayoutProxy(false, true);
			endLabels.setPullLabel("加载更多...");
			endLabels.setRefreshingLabel("正在加载...");
			endLabels.setReleaseLabel("松开加载更多...");
		}
	}

/*
 * Shows the current user's like messages (type 0) or reply messages (any other type) from the
 * local greenDAO store as a paged list. onCreate reads the type, marks the matching stored
 * messages with status 1, and loads the newest ten through getlocalData. A pull-up runs
 * GetDataTask, which calls getlocalData again with the oldest shown reply time as a cursor and
 * appends the result. A global layout listener measures the soft keyboard height to show or hide
 * the reply bar. The reply bar's callback and that listener share the needHidden flag.
 */
package com.velvivo.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvivo.R;
import com.velvivo.VelvivoApp;
import com.velvivo.adapter.show.LikeReplyMessageAdapter;
import com.velvivo.dao.FocusMessage;
import com.velvivo.dao.FocusMessageDao;
import com.velvivo.view.ActionBarView;
import com.velvivo.view.ReplyFaceRelativeLayout;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LikeReplyMessageActivity extends Activity{

	private FocusMessageDao fmDao;
	private ReplyFaceRelativeLayout replyBar;
	private EditText replyEditText;
	private LikeReplyMessageAdapter adapter;
	private PullToRefreshListView listView;
	/**
	 * 0 selects likes (IsLike true) and every other value selects replies; it stays 0 when the
	 * intent has no extras.
	 */
	private int type=0;
	private ActionBarView actionBarView;
	 /**
	  * Set through the reply bar callback; when true, the layout listener hides the bar once the
	  * keyboard is gone and then clears it, so each request hides the bar once.
	  */
	 private boolean needHidden = true;
	 /**
	  * Root view height minus the visible frame bottom, recomputed on every layout pass.
	  */
	 int keyboardHeight=0;;//软键盘高度
	  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_like_reply_message);
		Bundle extras=getIntent().getExtras();
		if (extras!= null){
			// Bundle.getInt returns 0 when the key is absent, so a missing "type" also means
			// likes.
			type = extras.getInt("type");
		}
		
		fmDao = VelvivoApp.getInstance().getDaoSession().getFocusMessageDao();
		listView = (PullToRefreshListView) findViewById(R.id.message_list);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// The list is sorted newest first, so the last item has the oldest reply time;
				// direction "1" plus its epoch milliseconds asks getlocalData for the page
				// strictly older than it.
				List<FocusMessage> oldData=adapter.getData();
				new GetDataTask().execute(String.valueOf(1),String.valueOf(oldData.get(oldData.size() - 1).getReplyTime().getTime()));// 方向 //时间
			}
		});
		
		adapter = new LikeReplyMessageAdapter(this,type);
		listView.setAdapter(adapter);
		initActionBar();
		List<FocusMessage> fmList=new ArrayList<FocusMessage>();
		// Likes are marked only when their status is 0, while replies are marked whatever their
		// status.
		if(type==0){
			fmList =fmDao.queryBuilder().where(FocusMessageDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser()),
    			  FocusMessageDao.Properties.IsLike.eq(true),FocusMessageDao.Properties.Status.eq(0)).orderDesc(FocusMessageDao.Properties.ReplyTime).list();
		}else{
			fmList = fmDao.queryBuilder().where(FocusMessageDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser()),
		    			  FocusMessageDao.Properties.IsLike.eq(false)).orderDesc(FocusMessageDao.Properties.ReplyTime).list();
		}
		for(FocusMessage fm:fmList){
			fm.setStatus(1);
		}
		// Writes the changed status of all matched rows back in one transaction.
		fmDao.updateInTx(fmList);
		// Direction 0 skips the time filter, giving the ten newest messages.
		List<FocusMessage> data=getlocalData(0,0l);
		// With no rows the empty-state panel takes the list's place, with text chosen by type.
		if(data.size()==0){
			findViewById(R.id.no_content_rl).setVisibility(View.VISIBLE);
			TextView noContent=(TextView)findViewById(R.id.no_content);
			if(type==0){
				noContent.setText("暂无点赞");
			}else{
				noContent.setText("暂无评论");
			}
			
			listView.setVisibility(View.GONE);
		}else{
			adapter.setData(data);
		}

		replyBar=(ReplyFaceRelativeLayout)findViewById(R.id.bottom_toolbar);
		replyBar.setMaxLength(200);
		replyEditText = (EditText) findViewById(R.id.reply_edit);
		// Refers to the same view as replyEditText.
		final EditText text=(EditText)findViewById(R.id.reply_edit);
		final InputMethodManager systemService = (InputMethodManager) getApplicationContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				replyBar.hideReplyInput();
			}
		});
		listView.setOnTouchListener(new View.OnTouchListener() {
			
			// Returning false hides the reply input without consuming the touch, so the list still
			// scrolls and receives clicks.
			@Override
			public boolean onTouch(View v, MotionEvent event) {//点击外部隐藏软件盘
				replyBar.hideReplyInput();
				return false;
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				replyBar.hideReplyInput();
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		replyBar.setReplyFaceListener(new ReplyFaceRelativeLayout.ReplyFaceListener() {
			
			@Override
			public void setNeedHidden(boolean nh) {
				needHidden = nh;
			}
			
			@Override
			public void showSoftInput() {
				replyBar.setVisibility(View.VISIBLE);
				InputMethodManager imm=(InputMethodManager) getApplicationContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(replyEditText, 0);
				replyEditText.requestFocus();
				
			}
			
			@Override
			public void hideSoftInputFromWindow() {
				InputMethodManager imm=(InputMethodManager) getApplicationContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(replyEditText.getWindowToken(), 0);
				replyEditText.requestFocus();
				
			}
		});
		checkKeyboardHeight(findViewById(R.id.likes));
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
	 * Runs the page query off the UI thread; params[0] is the direction and params[1] the cursor
	 * time, both as strings.
	 */
	class GetDataTask extends AsyncTask<String, Void, List<FocusMessage>> {

		@Override
		protected List<FocusMessage> doInBackground(String... params) {
			int inversion = Integer.parseInt(params[0]);
			long postTime =Long.parseLong(params[1]);
			return getlocalData(inversion,postTime);
		}

		@Override
		protected void onPostExecute(List<FocusMessage> focusMessages) {
			// Appends to the adapter's own list in place, then notifies it so the new rows appear.
			List<FocusMessage> oldData=adapter.getData();
			if(focusMessages.size()>0){
				oldData.addAll(focusMessages);
				adapter.notifyDataSetChanged();
			}
			// Called even when no rows came back, so the pull-up indicator always stops.
			listView.onRefreshComplete();
		}

	}
	/**
	 * Builds one query whose where clauses combine with AND: current user, like or reply kind,
	 * and, when inversion is nonzero, ReplyTime earlier than postTime. Results are newest first
	 * and capped at ten, so with a cursor T the next page is the ten newest rows older than T.
	 */
	public List<FocusMessage> getlocalData(int inversion, final long postTime) {
		List<FocusMessage> fmList=new ArrayList<FocusMessage>();
		if(type==0){
			QueryBuilder<FocusMessage> fmqb = fmDao.queryBuilder();
			fmqb.where(FocusMessageDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser()));
			fmqb.where(FocusMessageDao.Properties.IsLike.eq(true));
			if (inversion != 0) {
				fmqb.where(FocusMessageDao.Properties.ReplyTime.lt(new Date(postTime)));
			}
			fmqb.orderDesc(FocusMessageDao.Properties.ReplyTime);
			fmqb.limit(10);
			fmList=fmqb.list();
		}else{
			QueryBuilder<FocusMessage> fmqb = fmDao.queryBuilder();
			fmqb.where(FocusMessageDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser()));
			fmqb.where(FocusMessageDao.Properties.IsLike.eq(false));
			if (inversion != 0) {
				fmqb.where(FocusMessageDao.Properties.ReplyTime.lt(new Date(postTime)));
			}
			fmqb.orderDesc(FocusMessageDao.Properties.ReplyTime);
			fmqb.limit(10);
			fmList=fmqb.list();
		}
		return fmList;
	}
	private void initActionBar() {
		actionBarView = (ActionBarView) findViewById(R.id.action_bar);
		actionBarView.setLeft(R.drawable.back, R.string.message);
		if(type==0){
			actionBarView.setTitleText(R.string.like);
		}else{
			actionBarView.setTitleText(R.string.reply);
		}
		actionBarView.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				// Replaces the default exit animation with a fade.
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
	}

	/**
	 * Listens to every layout pass of the given view and infers the keyboard state from how much
	 * of the screen the visible window frame leaves uncovered.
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
						// For example, a root height of 1920 with a visible bottom of 1200 gives
						// 720, which counts as shown; a bottom of 1920 gives 0, which counts as
						// hidden.
						keyboardHeight = screenHeight - (r.bottom);
						Log.d("Keyboard Size", "Size: " + keyboardHeight);

						// A gap of 100 pixels or less is not treated as a keyboard.
						boolean isKeyboardShown = keyboardHeight > 100;

						if (isKeyboardShown) {
							replyBar.setVisibility(View.VISIBLE);
							replyBar.findViewById(R.id.reply_edit)
									.requestFocus();
							// Passes the measured height on to the reply bar.
							replyBar.setKeyboardHeight(keyboardHeight);
						} else if (!isKeyboardShown && needHidden) {
							needHidden = false;
							replyBar.setVisibility(View.GONE);
						}
					}
				});
	}

}

/*
 * Lists the articles of one public account: cached messages from the local database are shown at
 * once, then GetDataTask fetches from the server. GetDataTask takes three strings, the inversion
 * flag, a post time in milliseconds and the wmp number, does a blocking GET on a background
 * thread, saves each parsed message and returns them. onPostExecute merges them into the adapter's
 * list. On the first load they replace the cached rows; later only unseen messages are added,
 * messages with status -1 are left out, and the list is sorted by createDate. Pull-down refetches,
 * and tapping a row opens its content in WebViewActivity.
 */
package com.velvivo.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.avos.avoscloud.AVAnalytics;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.highversion.RequestParams;
import com.loopj.android.http.highversion.SyncHttpClient;
import com.loopj.android.http.highversion.TextHttpResponseHandler;
import com.velvivo.BaseActivity;
import com.velvivo.R;
import com.velvivo.adapter.PublicAccountMessageAdapter;
import com.velvivo.dao.PublicAccount;
import com.velvivo.dao.PublicAccountMessage;
import com.velvivo.net.AsyncHttpClientFactory;
import com.velvivo.util.db.PublicAccountMessageDBHelper;
import com.velvivo.view.ActionBarView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublicAccountMessageListActivity extends BaseActivity  {
	
	private ActionBarView titleBarView;
	private PullToRefreshListView messageList;
	private PublicAccountMessageAdapter adapter;
	private PublicAccount account;
	/**
	 * True until the first fetch that returns at least one message; that result replaces the
	 * cached rows instead of merging with them.
	 */
	private boolean firstLoading = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_public_account_message_list);
		account = (PublicAccount) getIntent().getSerializableExtra("account");
		initTitleView();
		initView();
	}
	
	private void initTitleView() {
		titleBarView = (ActionBarView) findViewById(R.id.title_bar);
		titleBarView.setTitleText(account.getName());
		titleBarView.setLeftIcon(R.drawable.back);
		titleBarView.setLeftOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
			}
		});
		titleBarView.setRightIcon(R.drawable.man_icon);
		titleBarView.setRightOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), PublicAccountDetailActivity.class);
				i.putExtra("account",account);
				startActivity(i);
				overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
			}
		});
	}
	
	private void initView() {
		messageList = (PullToRefreshListView)findViewById(R.id.message_list);
		// Only pull-down is enabled, which is why onPullUpToRefresh is empty.
		messageList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		adapter = new PublicAccountMessageAdapter(this);
		messageList.setAdapter(adapter);
		messageList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// After a fetch has sorted the list oldest first, row 0 is the oldest loaded
				// message and its createDate in milliseconds becomes postTime; with no rows the
				// current time is sent.
				if (adapter.getData() != null && adapter.getData().size() > 0) {
					new GetDataTask().execute("1",String.valueOf(adapter.getData().get(0).getCreateDate().getTime()),String.valueOf(account.getWmpNumber()));
			    } else {
			    	new GetDataTask().execute("1",String.valueOf(new Date().getTime()),String.valueOf(account.getWmpNumber()));
			    }
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
			}
		});
		messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Positions from the inner ListView count header views; subtracting them gives the
				// adapter index, e.g. with one header, position 3 maps to row 2.
				int realPosition = position - ((ListView) messageList.getRefreshableView())
						.getHeaderViewsCount();
				Intent i = new Intent(getApplicationContext(), WebViewActivity.class);
				// The page URL is the message's content path appended to a fixed host prefix.
				i.putExtra("url","http://image.app.example/"+adapter.getData().get(realPosition).getContentUrl());
				i.putExtra("title", adapter.getData().get(realPosition).getTitle());
				startActivity(i);
				overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
			}
			
		});
		
		// Cached messages for this account are shown before the network responds.
		List<PublicAccountMessage> messages = PublicAccountMessageDBHelper.query(5, 0, account.getWmpNumber(), new Date());
		if (messages.size()>0) {
			adapter.setData(messages);
			adapter.notifyDataSetChanged();
			// Moves the selection to index messages.size() in the inner ListView, toward the end
			// of the cached rows.
			messageList.getRefreshableView().setSelection(messages.size());
		}
		// The fetch runs even when cached rows were shown, using the current time as postTime.
		new GetDataTask().execute("1",String.valueOf(new Date().getTime()),String.valueOf(account.getWmpNumber()));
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
	
	//拉取公众号消息
	class GetDataTask extends AsyncTask<String, Void, List<PublicAccountMessage>> {
		/**
		 * SyncHttpClient runs the handler on this worker thread before get returns, so messages is
		 * complete when it is returned.
		 */
		@Override
		protected List<PublicAccountMessage> doInBackground(String... params) {
			final List<PublicAccountMessage> messages = new ArrayList<PublicAccountMessage>();
			RequestParams p = new RequestParams();
			// The order of params must match the execute calls: inversion, postTime, then
			// wmpNumber.
			p.put("inversion", params[0]);
			p.put("postTime", params[1]);
			p.put("wmpNumber", params[2]);
			SyncHttpClient syncHttpClient = AsyncHttpClientFactory.createSyncHttpClient();
			syncHttpClient.get("http://m.app.example/support/wmp/articles", p, new TextHttpResponseHandler() {

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					// A failure only logs, so the task returns an empty list and onPostExecute
					// just ends the refresh.
					Log.d("Account MessageList", statusCode  + "   " + responseString +"   " + throwable.getCause());
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, String responseString) {
					// Each element is parsed with fastjson and stamped with this account's
					// wmpNumber, the key the cache query uses; a JSONException stops at the bad
					// element but keeps the messages already saved and added.
					if (statusCode == 200) {
						try {
							JSONArray array = new JSONArray(responseString);
							for (int i = 0; i < array.length(); i++) {
								JSONObject o = array.getJSONObject(i);
								PublicAccountMessage m = JSON.parseObject(o.toString(), PublicAccountMessage.class);
								m.setWmpNumber(account.getWmpNumber());
								// Every parsed message is saved here, including those with status
								// -1, before any filtering on the UI thread.
								PublicAccountMessageDBHelper.insertOrUpdate(m);
								messages.add(m);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});
			return messages;
		}

		@Override
		protected void onPostExecute(List<PublicAccountMessage> publicAccountMessages) {
			if (publicAccountMessages.size() > 0) {
				List<PublicAccountMessage> news = new ArrayList<PublicAccountMessage>();
				List<PublicAccountMessage> oldData = adapter.getData();
				List<PublicAccountMessage> deletes = new ArrayList<PublicAccountMessage>();
				for (PublicAccountMessage m : publicAccountMessages) {
					// Messages with status -1 are collected so they are removed from what gets
					// added below.
					if (m.getStatus().intValue() == -1) {
						deletes.add(m);
					}
				}
				// On the first load news is the fetched list itself and oldData is cleared, so the
				// cached rows are replaced.
				if (firstLoading) {
					news = publicAccountMessages;
					oldData.clear();
					firstLoading = false;
				} else {
					for(PublicAccountMessage m : publicAccountMessages) {
						// On later loads, contains relies on PublicAccountMessage.equals to skip
						// messages already shown.
						if (m.getStatus().intValue() != -1 && !oldData.contains(m)) {
							news.add(m);
						}
					}
				}
				news.removeAll(deletes);
				// New rows go in at the front, but the sort then reorders the whole list oldest
				// first, so the insert position does not decide the final order.
				oldData.addAll(0, news);
				Collections.sort(oldData, new MessageComparator());
				adapter.notifyDataSetChanged();
				messageList.onRefreshComplete();
				ListView refreshableView = messageList.getRefreshableView();
				int size = news.size();
				// Selects the header count plus the number of new rows, e.g. one header and 3 new
				// messages gives position 4.
				refreshableView.setSelection(((ListView) messageList.getRefreshableView()).getHeaderViewsCount()+size);
				
			} else {
				messageList.onRefreshComplete();
			}
			
		}
	}
	
	class MessageComparator implements Comparator<PublicAccountMessage> {

		@Override
		public int compare(PublicAccountMessage lhs, PublicAccountMessage rhs) {
			// Orders by createDate, oldest first. Equal dates compare as 0.
			return lhs.getCreateDate().compareTo(rhs.getCreateDate());
		}
		
	}
}

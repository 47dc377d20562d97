/*
 * Public-accounts tab. It first fills a list from the local database with the accounts whose
 * MemberOf equals the current user. It then requests "wmp" from the server and hands the parsed
 * accounts to the adapter. The static instance lets another screen call modifyFocusStatus to copy
 * a follow state into the matching row. Tapping a row passes the whole PublicAccount as the
 * "account" extra to PublicAccountMessageListActivity.
 */
package com.velvivo.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.loopj.android.http.highversion.JsonHttpResponseHandler;
import com.velvivo.R;
import com.velvivo.VelvivoApp;
import com.velvivo.activity.PublicAccountMessageListActivity;
import com.velvivo.adapter.show.PublicAccountAdapter;
import com.velvivo.dao.PublicAccount;
import com.velvivo.dao.PublicAccountDao;
import com.velvivo.net.RestClient;
import com.velvivo.util.ResponseJsonParseUtil;
import com.velvivo.view.ActionBarView;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;

/**
 * 公众号列表：先显示本地保存的，再从服务器刷新。点一行进入该公众号的文章列表。
 */
public class PublicAccountFragment extends Fragment {

	/**
	 * Static handle to the live fragment; null before the first onCreateView and after onDestroy,
	 * so callers must check for null.
	 */
	private static PublicAccountFragment instance;

	private View baseView;
	private ActionBarView titleBar;
	private ListView accountList;
	private PublicAccountAdapter adapter;
	private Context context;

	/**
	 * Set in onCreateView and cleared in onDestroy.
	 */
	public static PublicAccountFragment getInstance() {
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		context = getActivity();
		baseView = inflater.inflate(R.layout.fragment_public_account, null);
		titleBar = (ActionBarView) baseView.findViewById(R.id.title_bar);
		titleBar.setTitleText(R.string.public_account_main_frame_text);
		initList();
		instance = this;
		// Started after the adapter and instance exist, so the reply always has an adapter to
		// update.
		getPublicAccounts();
		return baseView;
	}

	@Override
	public void onDestroy() {
		instance = null;
		super.onDestroy();
	}

	private void initList() {
		accountList = (ListView) baseView.findViewById(R.id.public_account_list);
		QueryBuilder<PublicAccount> qb = VelvivoApp.getInstance().getDaoSession().getPublicAccountDao().queryBuilder();
		qb.where(PublicAccountDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser()));
		// qb.list() runs the query synchronously, so the local rows are shown before the network
		// request starts.
		adapter = new PublicAccountAdapter(qb.list(), context);
		accountList.setAdapter(adapter);
		accountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(context, PublicAccountMessageListActivity.class);
				// The cast picks the putExtra overload for the account object; the whole object
				// travels in the Intent.
				i.putExtra("account", (PublicAccount) adapter.getItem(position));
				startActivity(i);
				((Activity) context).overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
			}
		});
	}

	/**
	 * 服务器上的公众号（含是否已关注），解析时同时保存到本地
	 */
	private void getPublicAccounts() {
		RestClient.get("wmp", new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				// Only a successful JSON-array reply is handled; any other outcome leaves the
				// locally loaded list on screen.
				List<PublicAccount> accounts = ResponseJsonParseUtil.parsePublicAccount(response);
				adapter.setPublicAccounts(accounts);
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * 在详情页关注或取消关注后，更新列表中同一公众号的状态
	 */
	public void modifyFocusStatus(PublicAccount account) {
		// Matching is by wmpNumber, so a row matches even when it is a different object from
		// account.
		long wmpNumber = account.getWmpNumber();
		for (PublicAccount a : adapter.getData()) {
			long n = a.getWmpNumber();
			if (n == wmpNumber) {
				a.setHasFollowed(account.getHasFollowed());
				// Stops at the first match, so if several rows share a wmpNumber, only the first
				// is updated.
				break;
			}
		}
		// Redraws even when no row matched.
		adapter.notifyDataSetChanged();
	}
}

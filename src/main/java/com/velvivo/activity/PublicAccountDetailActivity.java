/*
 * Shows a public account passed in the intent extra "account" and lets the user follow or unfollow
 * it. onCreate reads the account, fills the title and detail views, and initButton wires the
 * button for the current follow state. A follow sends a POST and an unfollow a DELETE to "wmp/"
 * plus the wmp number through RestClient. When a request completes, the callback flips hasFollowed
 * and reruns initButton so the button text and action match the new state. It also tells
 * PublicAccountFragment's current instance, if one exists, through modifyFocusStatus, and onPause
 * writes the account to the local database.
 */
package com.velvivo.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.loopj.android.http.highversion.TextHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvivo.BaseActivity;
import com.velvivo.R;
import com.velvivo.dao.PublicAccount;
import com.velvivo.fragment.PublicAccountFragment;
import com.velvivo.net.RestClient;
import com.velvivo.util.ProgressDialogUtil;
import com.velvivo.util.db.PublicAccountDBHelper;
import com.velvivo.view.ActionBarView;
import com.velvivo.view.CustomToast;
import com.velvivo.view.RoundImageView;

import org.apache.http.Header;

public class PublicAccountDetailActivity extends BaseActivity  {
	
	private ActionBarView titleBarView;
	private RoundImageView avatar;
	private TextView name;
	private TextView description;
	private TextView address;
	private TextView phone;
	private Button focus;
	private PublicAccount account;
	private ProgressDialogUtil dialog;
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_public_account_detail);
		// initTitle and initView both read this object; only exceptions from initView are caught
		// below.
		account = (PublicAccount) getIntent().getSerializableExtra("account");
		dialog = new ProgressDialogUtil(this);
		this.mContext=this;
		initTitle();
		// Any exception while binding views is reported to AVAnalytics by its message and
		// swallowed, so the screen keeps whatever fields were set before the failure.
		try{
			initView();	
		}catch(Exception ex){
			AVAnalytics.onError(mContext, ex.getMessage());
		}
		
	}

	public void initTitle() {
		titleBarView = (ActionBarView) findViewById(R.id.title_bar);
		titleBarView.setTitleText(account.getName());
		titleBarView.setLeftIcon(R.drawable.back);
		titleBarView.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.fade_in, R.anim.zoomout);
			}
		});
	}
	@Override
	protected void onResume() {
		super.onResume();
		AVAnalytics.onResume(this);
	}
	
	private void initView() {
		avatar = (RoundImageView)findViewById(R.id.org_avatar);
		name = (TextView)findViewById(R.id.org_name);
		description = (TextView)findViewById(R.id.description);
		address = (TextView)findViewById(R.id.address);
		phone = (TextView)findViewById(R.id.phone);
		focus = (Button)findViewById(R.id.focus);
		// The avatar URL is the account's icon path appended to a fixed image host prefix.
		ImageLoader.getInstance().displayImage("http://image.app.example/"+account.getIcon(),avatar);
		name.setText(account.getName());
		description.setText(account.getDescription());
		address.setText(account.getAddress());
		phone.setText(account.getTelephone());
		initButton();
		
	}
	
	/**
	 * Called again from each request callback, which replaces the click listener along with the
	 * text, so one button toggles between the two actions.
	 */
	private void initButton(){
		// Only the value 1 counts as followed; for example 0 or 2 both show the follow action.
		if(account.getHasFollowed().intValue() ==1) {
			focus.setText("取消关注");
			focus.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.startProgressDialog("取消关注..");
					RestClient.delete("wmp/" + account.getWmpNumber(), new TextHttpResponseHandler() {
	
						@Override
						public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
							dialog.stopProgressDialog();
							// A failure callback that still carries status 200 is handled like
							// success; any other status shows a toast and leaves hasFollowed
							// unchanged.
							if(statusCode==200) {
								account.setHasFollowed(0);
								initButton();
								if (PublicAccountFragment.getInstance() != null) {
									PublicAccountFragment.getInstance().modifyFocusStatus(account);
								}
							} else CustomToast.showToast(getApplicationContext(), "出错了，请稍后再试");
							
						}
	
						@Override
						public void onSuccess(int statusCode, Header[] headers, String responseString) {
							// Clearing the flag before initButton makes the rebuilt button offer
							// follow; the fragment is updated so its list matches this screen.
							account.setHasFollowed(0);
							initButton();
							if (PublicAccountFragment.getInstance() != null) {
								PublicAccountFragment.getInstance().modifyFocusStatus(account);
							}
							dialog.stopProgressDialog();
						}
					});
					
				}
				
			});
		} else {
			focus.setText("关注");
			focus.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.startProgressDialog("关注中..");
					RestClient.post("wmp/" + account.getWmpNumber(), new TextHttpResponseHandler() {
	
						@Override
						public void onFailure(int statusCode, Header[] headers, String responseString,
								Throwable throwable) {
							dialog.stopProgressDialog();
							// Same rule as for unfollow: status 200 in the failure callback counts
							// as a completed follow.
							if(statusCode==200) {
								account.setHasFollowed(1);
								initButton();
								if (PublicAccountFragment.getInstance() != null) {
									PublicAccountFragment.getInstance().modifyFocusStatus(account);
								}
							} else CustomToast.showToast(getApplicationContext(), "出错了，请稍后再试");
							
						}
	
						@Override
						public void onSuccess(int statusCode, Header[] headers, String responseString) {
							// Setting the flag to 1 before initButton makes the rebuilt button
							// offer unfollow.
							account.setHasFollowed(1);
							initButton();
							if (PublicAccountFragment.getInstance() != null) {
								PublicAccountFragment.getInstance().modifyFocusStatus(account);
							}
							dialog.stopProgressDialog();
						}
	
					});
				}
				
			});
		}
	}
	
	@Override
	protected void onPause() {
		// Runs on every pause, whether or not the state changed, so the stored copy carries the
		// latest hasFollowed; it is saved before super.onPause.
		PublicAccountDBHelper.insertOrUpdateAccount(account);
		super.onPause();
		AVAnalytics.onPause(this);
	}
}

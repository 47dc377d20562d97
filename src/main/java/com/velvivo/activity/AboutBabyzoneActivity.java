/*
 * Shows the About screen: the installed version name, a new-version badge driven by VelvivoApp's
 * hasNewVersion flag, and entries that open the function-intro and terms pages in WebViewActivity
 * or start an update check. onCreate binds the views and then calls initEvent, which attaches the
 * click handlers and ends by calling initData to fill in the version. The running instance is
 * published in a static field that finish clears.
 */
package com.velvivo.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.velvivo.BaseActivity;
import com.velvivo.R;
import com.velvivo.VelvivoApp;
import com.velvivo.task.UpdateApkAsyncTask;
import com.velvivo.view.ActionBarView;

public class AboutBabyzoneActivity extends BaseActivity {
	/**
	 * Holds the live activity for getInstance; finish resets it to null, so callers must check for
	 * null.
	 */
	private static AboutBabyzoneActivity _this;
	private ActionBarView titleBar;
	private Context context;
	private View functions;
	private View versionCheck;
	private View policy;
	private TextView version;
	private View newMark;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_babyzone);
		_this = this;
		context = getApplicationContext();
		titleBar = (ActionBarView) findViewById(R.id.title_bar);
		titleBar.setLeft(R.drawable.back, R.string.back);
		titleBar.setTitleText(R.string.about_babyzone);
		functions = findViewById(R.id.functions);
		versionCheck = findViewById(R.id.version_check);
		policy = findViewById(R.id.policy);
		version = (TextView) findViewById(R.id.current_version);
		newMark = findViewById(R.id.app_new_mark);
		// initEvent also fills in the version text through initData, so every view must be bound
		// before this call.
		initEvent();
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
	
	public static AboutBabyzoneActivity getInstance(){
		return _this;
	}
	
	private void initEvent(){
		// The badge is only ever turned on here; otherwise it keeps the visibility set in the
		// layout.
		if(VelvivoApp.getInstance().isHasNewVersion()){
			newMark.setVisibility(View.VISIBLE);
		}
		titleBar.setLeftOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				_this.finish();
				overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
			}
			
		});
		functions.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(context,WebViewActivity.class);
				i.putExtra("url", "http://m.kidsapp.example/function-intro.html");
				i.putExtra("title", "功能介绍");
				startActivity(i);
				overridePendingTransition(R.anim.zoomin,R.anim.fade_out);
			}
		});
		
		versionCheck.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Starts a new update task, passing true, on every tap.
				new UpdateApkAsyncTask().execute(Boolean.valueOf(true));
			}
		});
		
		policy.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				Intent i = new Intent(context,WebViewActivity.class);
				i.putExtra("url", "http://m.kidsapp.example/license.html");
				i.putExtra("title", "使用条款和隐私政策");
				startActivity(i);
				overridePendingTransition(R.anim.zoomin,R.anim.fade_out);
			}
		});
		initData();
	}
	
	private void initData(){
		PackageInfo pkg;
		try {
			// Flags of 0 request only the basic package info, which already includes versionName.
			pkg = getPackageManager().getPackageInfo(   
					getApplication().getPackageName(), 0);
			String versionName = pkg.versionName; 
			version.setText("童学会   " + versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// If the package cannot be found, the version text keeps its layout default.
			e.printStackTrace();
		}
	}
	
	

	@Override
	public void finish() {
		// Cleared before super.finish, so getInstance stops returning this activity as soon as it
		// starts finishing.
		_this = null;
		super.finish();
	}
}

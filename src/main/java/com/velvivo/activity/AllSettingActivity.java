/*
 * Settings screen with entries for message-notification settings, an about page, a feedback dialog
 * and logout. Logout posts the device token to ua/logout without waiting for the reply, then tears
 * down the chat session, notifications and the message receiver. It also clears the login keys
 * from the shared preferences and the caches, and finishes MainActivity if one is registered.
 * Finally it opens LoginActivity. Feedback text is posted to /report together with the current
 * user id and a timestamp.
 */
package com.velvivo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;

import com.avos.avoscloud.AVAnalytics;
import com.loopj.android.http.highversion.JsonHttpResponseHandler;
import com.loopj.android.http.highversion.RequestParams;
import com.velvivo.BaseActivity;
import com.velvivo.R;
import com.velvivo.VelvivoApp;
import com.velvivo.cache.ContactsCache;
import com.velvivo.message.ChatMessageReceiver;
import com.velvivo.message.ChatMessageService;
import com.velvivo.net.RestClient;
import com.velvivo.notification.ChatMessageNotification;
import com.velvivo.push.AVOSPushReceiver;
import com.velvivo.service.LeaveCountService;
import com.velvivo.util.Installation;
import com.velvivo.util.PreferencesUtil;
import com.velvivo.util.StringUtil;
import com.velvivo.view.ActionBarView;
import com.velvivo.view.CustomToast;
import com.velvivo.view.dialog.TextInputDialog;

public class AllSettingActivity extends BaseActivity {

	private View newMessageSettings;
	private View aboutBabyzone;
	private View opinion;
	private ActionBarView titleBarView;
	private Context context;
	private View logout;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		setContentView(R.layout.all_settings);
		// Any exception from view setup is sent to analytics with its message instead of crashing,
		// and the screen may then be left without click listeners.
		try {
			initView();
			initEvent();
		}catch (Exception e){
			AVAnalytics.onError(context,e.getMessage());
		}
	}

	private void initView() {
		titleBarView = (ActionBarView) findViewById(R.id.title_bar);
		titleBarView.setTitleText(R.string.settings);
		titleBarView.setLeft(R.drawable.back, R.string.back);
		newMessageSettings = findViewById(R.id.new_message_settings);
		aboutBabyzone = findViewById(R.id.about_babyzone);
		logout = findViewById(R.id.logout);
		opinion=findViewById(R.id.opinion_babyzone);
	}

	private void initEvent() {
		titleBarView.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				// The transition is overridden after finish() so the exit uses the fade
				// animations.
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
		newMessageSettings.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, MessageNoticeSettingActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
			}
		});
		
		opinion.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final TextInputDialog d=new TextInputDialog(AllSettingActivity.this,R.style.listview_AlertDialog_style,"请在此填写您的意见或建议","",200,"");
				d.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				d.setOperationListener(new TextInputDialog.OperationListener() {
					@Override
					public void onConfirm(String text) {
						// Text that StringUtil treats as empty sends no report and shows no
						// thank-you toast; report checks again on its own.
						if (!StringUtil.isEmptyOrCharNull(text)){
							report(text);
							CustomToast.showToast(getApplication(), "感谢您的宝贵意见，我们会尽快改进！", CustomToast.SHOW_TIME);
						}
					}

					@Override
					public void onCancel() {

					}
				});
				d.show();
			}
		});
		
		aboutBabyzone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, AboutBabyzoneActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
			}
		});
		logout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				RequestParams params=new RequestParams();
				// The installation id is sent as deviceToken with the logout request.
				String deviceToken=Installation.createInstallationId(getApplicationContext());
				params.add("deviceToken",deviceToken);
				// The empty handler ignores the reply, so the local logout below runs whether or
				// not the server call succeeds.
				RestClient.post("ua/logout", params, new JsonHttpResponseHandler());

				ChatMessageService.closeSession();
				ChatMessageNotification.getInstance().cancleAllnotification();
				AVOSPushReceiver.cancleAllNotification();
				ChatMessageReceiver.getReceiver().distroy();
				// login_state is set to false rather than removed; the username, usericon and
				// userInfoJson keys written at activation are not removed here.
				PreferencesUtil.putBoolean(context, "login_state", false, "share_current_login_user_info");
				PreferencesUtil.remove(context, "password", "share_current_login_user_info");
				PreferencesUtil.remove(context, "userid", "share_current_login_user_info");
				PreferencesUtil.remove(context, "userAccount", "share_current_login_user_info");
				PreferencesUtil.remove(context, "babyzone_app_key", "share_current_login_user_info");
				ContactsCache.clearCache();
				LeaveCountService.clear();
				VelvivoApp.resetApp();
				// The running MainActivity is finished so the login screen does not open on top of
				// it.
				if (MainActivity.getInstance() != null)
					MainActivity.getInstance().finish();
				Intent intent = new Intent(context, LoginActivity.class);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
			}
		});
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

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Posts the feedback with the current user id as reporter and the creation time in
	 * milliseconds as a string; it returns early on blank content.
	 */
	private void report(String content){
		if (!StringUtil.isEmptyOrCharNull(content)){
			RequestParams params=new RequestParams();
			params.put("reporter", VelvivoApp.getCurrentUserId());
			params.put("content",content);
			params.put("createTime", String.valueOf(System.currentTimeMillis()));
			RestClient.post("/report", params, new JsonHttpResponseHandler());
		}
	}
}

/*
 * Reads app version data from the package manager and reports the device to the server, then uses
 * the reply to keep or end the login session. initDeviceInfo gathers screen size, build and
 * network details, the push installation id and a device id from Installation, and posts them to
 * /device through RestClient. A 406 reply means the account is in use elsewhere: the chat session
 * is closed, login_state is cleared, and a dialog that cannot be dismissed leads to credential
 * removal and the login screen. Success or any other failure status marks login_state true.
 */
package com.velvivo.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import com.avos.avoscloud.AVInstallation;
import com.loopj.android.http.highversion.RequestParams;
import com.loopj.android.http.highversion.TextHttpResponseHandler;
import com.velvivo.R;
import com.velvivo.VelvivoApp;
import com.velvivo.activity.LoginActivity;
import com.velvivo.activity.MainActivity;
import com.velvivo.message.ChatMessageReceiver;
import com.velvivo.message.ChatMessageService;
import com.velvivo.net.RestClient;
import com.velvivo.notification.ChatMessageNotification;
import com.velvivo.push.AVOSPushReceiver;
import com.velvivo.view.dialog.ChoiceGroupsDialog;
import com.velvivo.view.dialog.LoginStatusLostDialog;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceUtil {
	/**
	 * 得到App版本号
	 */
	public static int getAppVersion() {
		// Stays -1 if the package info for "com.velvivo" cannot be found.
		int version = -1;
		try {
			version = VelvivoApp
					.getInstance()
					.getPackageManager()
					.getPackageInfo("com.velvivo",
							0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}
	
	
	/**
	 * 得到App版本versionName
	 */
	public static String getVersionName() {
		// A lookup failure is silent here and leaves the empty string.
		String version = "";
		try {
			version = VelvivoApp
					.getInstance()
					.getPackageManager()
					.getPackageInfo("com.velvivo",
							0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return version;
	}
	
	/**
	 * mContext must be an Activity, because it is cast to read the display metrics; a plain
	 * application Context would throw ClassCastException.
	 */
	public static void initDeviceInfo(final Context mContext, int isLogin) {
		int version = -1;
		try {
			version = mContext.getPackageManager().getPackageInfo(
					"com.velvivo", 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		DisplayMetrics metric = new DisplayMetrics();
		((Activity) mContext).getWindowManager().getDefaultDisplay()
				.getMetrics(metric);
		int width = metric.widthPixels; // 屏幕宽度（像素）
		int height = metric.heightPixels; // 屏幕高度（像素）
		// Height comes first, giving for example 1920*1080 on a portrait screen.
		String resolution = height + "*" + width;

		RequestParams params = new RequestParams();
		
		
		
		params.put("deviceToken", AVInstallation.getCurrentInstallation()
				.getInstallationId());
		
		params.put("deviceType", "android");
		params.put("model", Build.MODEL);
		params.put("resolution", resolution);
		params.put("apiVersion", String.valueOf(Build.VERSION.SDK_INT));
		params.put("appVersion", String.valueOf(version));
		params.put("network",NetworkUtil.getConnectedType(mContext));
		params.put("isLogin", String.valueOf(isLogin));
		params.put("deviceId", Installation.createInstallationId(mContext));
		
		RestClient.post("/device", params, new TextHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				// A 406 body is JSON: deviceInfo holds the other device's model, and exitTime
				// holds a millisecond time sent as a string.
				if (statusCode == 406) {
					try {
						JSONObject content = new JSONObject(responseString);
						String modle = content.getString("deviceInfo");
						long time = Long.parseLong(content.getString("exitTime"));
						String tip_content = "您的账号已于"
								+ DateUtils.formatTimeMillis("yyyy-MM-dd HH:mm ", time)
								+ "在另一台设备" + modle + "登录,如果这不是你的操作,请尽快修改密码.请重新登录.";
	
						// The session is closed and login_state cleared right away, so the user is
						// logged out before the dialog button is pressed.
						ChatMessageService.closeSession();
						PreferencesUtil.putBoolean(mContext, "login_state",
								false, "share_current_login_user_info");
						
						// The dialog is attached to the MainActivity instance, not to mContext.
						LoginStatusLostDialog mLoginStatusLostDlg = new LoginStatusLostDialog(
								MainActivity.getInstance(),
								R.style.listview_AlertDialog_style,
								new ChoiceGroupsDialog.DialogDoneListener() {
	
									@Override
									public void onDone(Object choice) {
										// Clears both notification sources and the chat receiver,
										// then removes the password, user id and account from the
										// same preference file, resets app state and swaps
										// MainActivity for LoginActivity.
										ChatMessageNotification.getInstance()
												.cancleAllnotification();
										AVOSPushReceiver.cancleAllNotification();
										ChatMessageReceiver.getReceiver().distroy();
	
										// login status
										PreferencesUtil
												.putBoolean(
														VelvivoApp.getInstance(),
														"login_state",
														false,
														"share_current_login_user_info");
										PreferencesUtil.remove( VelvivoApp.getInstance(),
												"password",
												"share_current_login_user_info");
										PreferencesUtil.remove(VelvivoApp.getInstance(),
												"userid",
												"share_current_login_user_info");
										PreferencesUtil
												.remove(VelvivoApp.getInstance(),
														"userAccount",
														"share_current_login_user_info");
	
										VelvivoApp.resetApp();
	
										if (MainActivity.getInstance() != null) {
											MainActivity.getInstance().finish();
										}
	
										Intent intent = new Intent(
												VelvivoApp.getInstance(),
												LoginActivity.class);
										if (MainActivity.getInstance() != null) {
											MainActivity.getInstance().startActivity(
													intent);
											MainActivity.getInstance()
													.overridePendingTransition(
															R.anim.zoomin,
															R.anim.fade_out);
										} else {
											// Starting an activity from the application Context
											// needs FLAG_ACTIVITY_NEW_TASK; this path runs only
											// when no MainActivity instance exists.
											intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											VelvivoApp.getInstance().startActivity(intent);
										}
									}
	
									@Override
									public void onCancle() {

									}
								});
	
						mLoginStatusLostDlg.setContent(tip_content);
						// With both back-key and outside-touch cancelling turned off, the only way
						// out is the dialog's done action.
						mLoginStatusLostDlg.setCancelable(false);
						mLoginStatusLostDlg.setCanceledOnTouchOutside(false);
						mLoginStatusLostDlg.show();
	
					} catch (JSONException e) {
						// A malformed 406 body is only logged, which leaves login_state false with
						// no dialog shown.
						e.printStackTrace();
					}
				} else {
					// Any failure status other than 406 still marks the user as logged in, the
					// same as success.
					PreferencesUtil.putBoolean(mContext, "login_state",
							true, "share_current_login_user_info");
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
				PreferencesUtil.putBoolean(mContext, "login_state",
						true, "share_current_login_user_info");
			}
		});

	}
}

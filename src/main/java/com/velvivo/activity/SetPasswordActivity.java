/*
 * Lets a user set a new password once they have a validation code, then signs them in with the
 * server's reply. onCreate takes the account, validation code and user name from the launching
 * intent. The complete button checks both fields, hashes the password with MD5 and posts it with
 * the account, sending the code as a request header. The response callbacks run on the main thread
 * and report back through mHandler. On success mHandler stores the login state and opens the main
 * screen; on failure it only closes the progress dialog.
 */
package com.velvivo.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.avos.avoscloud.AVAnalytics;
import com.loopj.android.http.highversion.AsyncHttpClient;
import com.loopj.android.http.highversion.JsonHttpResponseHandler;
import com.loopj.android.http.highversion.RequestParams;
import com.velvivo.BaseActivity;
import com.velvivo.R;
import com.velvivo.VelvivoApp;
import com.velvivo.dao.Contacts;
import com.velvivo.net.RestClient;
import com.velvivo.util.EncryptUtils;
import com.velvivo.util.PreferencesUtil;
import com.velvivo.util.ProgressDialogUtil;
import com.velvivo.util.ResponseJsonParseUtil;
import com.velvivo.view.ActionBarView;
import com.velvivo.view.CustomToast;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak") public class SetPasswordActivity extends BaseActivity {

	private ActionBarView mTitleBarView;  
	private Button btn_complete;
	private EditText firstPwdEt;
	private EditText secondPwdEt;

	private String account;
	private String password;
	/**
	 * Stays empty when the intent carries no extras, so the validateCode header is then sent with
	 * an empty value.
	 */
	private String validateCode = "";
	private String userFullName;
	private String userIconPath;
	private long userIdString;
	private String key;

	private ProgressDialogUtil progressDialogUtil;

	/**
	 * Message codes sent to mHandler: SCAN_OK after the reply is parsed and stored, SCAN_FAIL
	 * after any failure, so the progress dialog is closed on both paths.
	 */
	private static final int SCAN_OK = 1;
	private static final int SCAN_FAIL = -1;

	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_password);
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			account  = bundle.getString("account");
			validateCode = bundle.getString("validateCode");
			userFullName = bundle.getString("userName");
		}
		progressDialogUtil = new ProgressDialogUtil(this);
		findView();
		initTitleView();
		init();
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
	
	private void findView(){
		mTitleBarView = (ActionBarView)findViewById(R.id.title_bar);
		btn_complete = (Button)findViewById(R.id.register_complete);
		firstPwdEt = (EditText)findViewById(R.id.password);
		secondPwdEt = (EditText)findViewById(R.id.password_again);
	}

	private void init(){
		btn_complete.setOnClickListener(completeOnClickListener);
	}

	private void initTitleView(){
		mTitleBarView.setTitleText("重新设置您的密码");
		mTitleBarView.setLeft(R.drawable.back, R.string.back);
		mTitleBarView.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Checks run in order and stop at the first failure. An empty first field fails first, then a
	 * length outside 6 to 16: five characters clears the field, while sixteen passes. After that
	 * come an empty second field and a mismatch between the two.
	 */
	private View.OnClickListener completeOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String firstPwd = firstPwdEt.getText().toString();
			String secondPwd = secondPwdEt.getText().toString();
			if(firstPwd == null || firstPwd.equals("")){
				firstPwdEt.requestFocus();
				CustomToast.showToast(getApplication(), "请输入您的密码！", CustomToast.SHOW_TIME);
			}else if(firstPwd.length() < 6 || firstPwd.length() > 16){
				firstPwdEt.setText("");
				firstPwdEt.requestFocus();
				CustomToast.showToast(getApplication(), "密码由6-16位数字,字母或符号组成！", CustomToast.SHOW_TIME);
			}else if(secondPwd == null || secondPwd.equals("")){
				secondPwdEt.requestFocus();
				CustomToast.showToast(getApplication(), "请再次输入您的密码！", CustomToast.SHOW_TIME);
			}else if(!secondPwd.equals(firstPwd)){
				CustomToast.showToast(getApplication(), "两次密码必须保持一致！", CustomToast.SHOW_TIME);
			}else{    
				try {
					// The MD5 digest, not the typed text, is both posted and later saved under the
					// password preference.
					password = EncryptUtils.md5Digest(secondPwd);
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				AsyncHttpClient client =  RestClient.getAsyncHttpClient();
				client.addHeader("validateCode", validateCode); 
				RequestParams params = new RequestParams();
				params.put("mobileNo",account);
				params.put("password",password);
				// Stays open until mHandler receives SCAN_OK or SCAN_FAIL.
				progressDialogUtil.startProgressDialog("处理中...");
				client.post("https://m.service.example/support/ua/resetpwd", params, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						// Only status 200 is acted on; any other status that reaches onSuccess
						// sends no message to mHandler.
						switch(statusCode){
						case 200:
							try {
								userIdString = response.getLong("accountId");
								userFullName = response.getString("userName");
								userIconPath = response.getString("picture");
								// Taken from the response headers rather than the JSON body.
								key = getAppkey(headers);
								// Every value goes to the same preferences file,
								// share_current_login_user_info, which the handler also writes
								// login_state and password into.
								PreferencesUtil.putString(SetPasswordActivity.this, "username", userFullName, "share_current_login_user_info");
								PreferencesUtil.putLong(SetPasswordActivity.this, "userid", userIdString, "share_current_login_user_info");
								PreferencesUtil.putString(SetPasswordActivity.this, "usericon", userIconPath, "share_current_login_user_info");
								PreferencesUtil.putString(SetPasswordActivity.this, "babyzone_app_key", key, "share_current_login_user_info");
								PreferencesUtil.putString(SetPasswordActivity.this, "userAccount", account, "share_current_login_user_info");
								// The app is reset before the user record is parsed into the
								// database session, so the new Contacts row is written after the
								// reset.
								VelvivoApp.resetApp();
								Contacts user = ResponseJsonParseUtil.parseUserInfo(response,VelvivoApp.getInstance().getDaoSession().getContactsDao());
								PreferencesUtil.putString(SetPasswordActivity.this, "userInfoJson", JSON.toJSONString(user), "share_current_login_user_info");
							} catch (JSONException e) {
								e.printStackTrace();
								// The break skips the SCAN_OK below, so a missing accountId,
								// userName or picture key counts as a failed sign-in even if
								// earlier values were already saved.
								mHandler.sendEmptyMessage(SCAN_FAIL);
								break;
							}  
							mHandler.sendEmptyMessage(SCAN_OK);
							break;
						}
					}
					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
						// A 400 or 503 gets its own toast from loginFailure; any other status only
						// closes the dialog.
						loginFailure(statusCode);
						mHandler.sendEmptyMessage(SCAN_FAIL);
					}
					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						loginFailure(statusCode);
						mHandler.sendEmptyMessage(SCAN_FAIL);
					}
					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						// Unlike the two overloads above, this one ignores the status code and
						// always shows the network message.
						Toast.makeText(getApplication(), "登录失败，请检查您的网络是否正常！", Toast.LENGTH_SHORT).show();
						mHandler.sendEmptyMessage(SCAN_FAIL);
					}
				});
			}
		}
	};
	
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SCAN_OK:         
				// Runs on the main thread after the reply is saved, so the password field set in
				// the click handler is already filled.
				VelvivoApp.getInstance().setCurrentUser(account);
				VelvivoApp.getInstance().setNeedUpdateUnread(true);
				PreferencesUtil.putBoolean(getApplicationContext(), "login_state", true, "share_current_login_user_info");
				PreferencesUtil.putString(SetPasswordActivity.this, "password", password, "share_current_login_user_info");
				Intent intent = new Intent(SetPasswordActivity.this, MainActivity.class);
				startActivity(intent);
				// The dialog is closed before this screen finishes. The login screen is also
				// closed through its static instance, if one exists, so back from the main screen
				// does not return to it.
				progressDialogUtil.stopProgressDialog();
				SetPasswordActivity.this.finish();
				 //关闭登录页面
		         if(FirstLoginActivity.getInstance() != null){
		        	 FirstLoginActivity.getInstance().finish();
		         }
				break; 
			case SCAN_FAIL:
				progressDialogUtil.stopProgressDialog();
				break;
			}
		}
	}; 
	
	/**
	 * Returns the value of the first header whose name is exactly app_key, with case counted, or
	 * null when no such header exists.
	 */
	private String getAppkey(Header[] headers){
		String app_key = null;
		for(Header h : headers){
			if(h.getName().equals("app_key")){
				app_key = h.getValue();
				break;
			}
		}
		return app_key;
	}
	 
	/**
	 * Shows a message only for 400 and 503; every other status is passed over without a toast.
	 */
	private void loginFailure(int statusCode){
		switch(statusCode){
		case 400: 
			Toast.makeText(getApplication(), "参数错误，请重新输入！", Toast.LENGTH_SHORT).show();
			break;
		case 503:
			Toast.makeText(getApplication(), "激活出错，请稍后重试！", Toast.LENGTH_SHORT).show();
			break;
		}
	}
	
}

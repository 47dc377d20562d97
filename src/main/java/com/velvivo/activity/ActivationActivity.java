/*
 * Lets a user finish activating an account: they enter a real name and a password twice, the input
 * is checked on the device, and an activation request is posted with the MD5 of the password. The
 * request also carries the mobile number and a validation code taken from the launching intent. On
 * a 200 reply the returned identity is written to the "share_current_login_user_info" preferences,
 * and then the contact groups are fetched. The outcome of that second request reaches mHandler as
 * SCAN_OK, which marks the user logged in and opens MainActivity, or as SCAN_FAIL, which only
 * dismisses the progress dialog.
 */
package com.velvivo.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

@SuppressLint("HandlerLeak")
public class ActivationActivity extends BaseActivity {

  private EditText usernameEt, firstPwdEt, secondPwdEt;
  private Button btn_complete;
  private ActionBarView mTitleBarView;
  /**
   * Mobile number from the intent extras; it is sent as mobileNo and later stored under
   * userAccount and set as the current user.
   */
  private String account;
  /**
   * Validation code from the intent extras; it is sent as a request header, not as a form
   * parameter.
   */
  private String validateCode="";
  private String userFullName="";
  private String key;
  private long userIdString;
  private String userIconPath;
  /**
   * Holds the MD5 digest of the typed password, never the plain text; this digest is what the
   * request sends and what SCAN_OK stores.
   */
  private String password;
  /**
   * Message codes for mHandler; network callbacks send them so the final steps run on the thread
   * that created the activity.
   */
  private static final int SCAN_OK = 1;
  private static final int SCAN_FAIL = -1;

  private ProgressDialogUtil progressDialogUtil;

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
   * Both branches dismiss the progress dialog. In SCAN_OK it is dismissed after finish(), which is
   * still fine because finish() only schedules the activity's destruction.
   */
  @SuppressLint("HandlerLeak")
  private Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      switch (msg.what) {
        case SCAN_OK:
          // These writes make the rest of the app treat the activated account as logged in before
          // MainActivity starts.
          VelvivoApp.getInstance().setCurrentUser(account);
          VelvivoApp.getInstance().setNeedUpdateUnread(true);
          PreferencesUtil.putBoolean(getApplicationContext(), "login_state", true, "share_current_login_user_info");
          PreferencesUtil.putString(ActivationActivity.this, "password", password, "share_current_login_user_info");
          Intent intent = new Intent(ActivationActivity.this, MainActivity.class);
          startActivity(intent);
          finish();
          progressDialogUtil.stopProgressDialog();
          break;
        case SCAN_FAIL:
          progressDialogUtil.stopProgressDialog();
          break;
      }
    }
  };
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_activation);
    // Extras are optional; without them account stays null and validateCode and userFullName keep
    // their empty defaults.
    Bundle b = getIntent().getExtras();
    if (b != null) {
      account = b.getString("account");
      validateCode=b.getString("validateCode");
      userFullName=b.getString("userName");
      // A specific placeholder name sent by the caller is turned into an empty string, so the name
      // field starts blank and the user must type a real name.
      userFullName=userFullName.equals("佚名")?"":userFullName;
    }
    // Created before the listeners are attached because mHandler and loginFailure both call it.
    progressDialogUtil=new ProgressDialogUtil(this);
    // Must run after the extras are read, since findView pre-fills the name field from
    // userFullName.
    findView();
    initTitleView();
    init();

  }

  private void findView() {
    mTitleBarView = (ActionBarView) findViewById(R.id.title_bar);
    btn_complete = (Button) findViewById(R.id.register_complete);
    firstPwdEt = (EditText) findViewById(R.id.password);
    secondPwdEt = (EditText) findViewById(R.id.password_again);
    usernameEt= (EditText) findViewById(R.id.username);
    usernameEt.setText(userFullName);
  }

  private void init() {
    btn_complete.setOnClickListener(completeOnClickListener);

  }

  private void initTitleView() {
    mTitleBarView.setTitleText(R.string.title_register_info);
    mTitleBarView.setLeft(R.drawable.back, R.string.back);
    mTitleBarView.setLeftOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        ActivationActivity.this.finish();
      }
    });
  }

  private View.OnClickListener completeOnClickListener = new View.OnClickListener() {
    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View v) {
      // The name is trimmed, so input made only of spaces counts as empty and is rejected.
      userFullName=usernameEt.getText().toString().trim();
      if(userFullName==null||userFullName.equals("")){
        usernameEt.requestFocus();
        CustomToast.showToast(getApplication(), "请输入您的真实姓名", CustomToast.SHOW_TIME);
        return;
      }
      String firstStr = firstPwdEt.getText().toString();
      String secondStr = secondPwdEt.getText().toString();
      // Checks run in this order: name, first password present, its length, second password
      // present, then both equal. For example "abc12" (5 characters) is rejected and the field is
      // cleared; 6 to 16 characters pass.
      if (firstStr == null || firstStr.equals("")) {
        firstPwdEt.requestFocus();
        CustomToast.showToast(getApplication(), "请输入您的密码", CustomToast.SHOW_TIME);
      } else if (firstStr.length() < 6 || firstStr.length() > 16) {
        firstPwdEt.setText("");
        firstPwdEt.requestFocus();
        CustomToast.showToast(getApplication(), "密码由6-16位数字,字母或符号组成", CustomToast.SHOW_TIME);
      } else {
        if (secondStr == null || secondStr.equals("")) {
          secondPwdEt.requestFocus();
          CustomToast.showToast(getApplication(), "请再次输入您的密码", CustomToast.SHOW_TIME);
        }
        else {
          // A mismatch only shows a toast; neither field is cleared.
          if (!secondStr.equals(firstStr)) {
            CustomToast.showToast(getApplication(), "两次密码必须保持一致", CustomToast.SHOW_TIME);
            return;
          }

          // secondStr equals firstStr at this point, so hashing either gives the same digest. On
          // either exception the stack trace is printed and the code goes on to the request.
          try {
            //md5加密
            password= EncryptUtils.md5Digest(secondStr);
          } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
          } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
          }

          AsyncHttpClient client = RestClient.getAsyncHttpClient();
          client.addHeader("validateCode", validateCode);
          RequestParams params = new RequestParams();
          params.put("mobileNo", account);
          params.put("password", password);
          params.put("username", userFullName);
          // The dialog opened here is closed by mHandler or loginFailure, depending on how the
          // requests end.
          progressDialogUtil.startProgressDialog("处理中...");
          // The activation endpoint is an absolute URL, while initContacts passes a relative path
          // to RestClient.get.
          client.post("http://m.app-service.example/support/ua/activation", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
              // Only a 200 status moves on to storing the identity and loading contacts.
              switch (statusCode) {
                case 200:
                  try {
                    // All three fields are read before any preference write, so a missing field
                    // throws, sends SCAN_FAIL and stores nothing.
                    userIdString = response.getLong("accountId");
                    userFullName = response.getString("userName");
                    userIconPath = response.getString("picture");
                    key = getAppkey(headers);
                    PreferencesUtil.putString(ActivationActivity.this, "username", userFullName, "share_current_login_user_info");
                    PreferencesUtil.putLong(ActivationActivity.this, "userid", userIdString, "share_current_login_user_info");
                    PreferencesUtil.putString(ActivationActivity.this, "usericon", userIconPath, "share_current_login_user_info");
                    PreferencesUtil.putString(ActivationActivity.this, "babyzone_app_key", key, "share_current_login_user_info");
                    PreferencesUtil.putString(ActivationActivity.this, "userAccount", account, "share_current_login_user_info");
                    // resetApp is called after the new identity is written and before the user
                    // info is parsed through the contacts DAO.
                    VelvivoApp.resetApp();
                    Contacts c = ResponseJsonParseUtil.parseUserInfo(response, VelvivoApp.getInstance().getDaoSession().getContactsDao());
                    // The parsed contact is serialised with fastjson and kept as a JSON string
                    // under userInfoJson.
                    PreferencesUtil.putString(ActivationActivity.this, "userInfoJson", JSON.toJSONString(c), "share_current_login_user_info");
                  } catch (JSONException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(SCAN_FAIL);
                    break;
                  }
                  // Contacts are requested only after the activation data is stored; SCAN_OK can
                  // come only from that request.
                  initContacts();
                  break;
              }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
              // Error bodies that are an array or plain text go to loginFailure. The object-body
              // overload below instead shows a network toast and sends SCAN_FAIL.
              loginFailure(statusCode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
              loginFailure(statusCode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
              Toast.makeText(getApplication(), "登录失败，请检查您的网络是否正常！", Toast.LENGTH_SHORT).show();
              mHandler.sendEmptyMessage(SCAN_FAIL);
            }
          });
        }
      }
    }
  };

  /**
   * Fetches the contact groups for the new account. A 404 counts as success with nothing to parse,
   * a 200 parses the groups, and any other status shows a toast and sends SCAN_FAIL.
   */
  private void initContacts(){

    RestClient.get("contacts/groups",new JsonHttpResponseHandler(){
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        switch (statusCode){
          case 200:
            // login_state is also set here, before the groups are parsed; SCAN_OK writes it again.
            PreferencesUtil.putBoolean(ActivationActivity.this, "login_state", true,"share_current_login_user_info");
            ResponseJsonParseUtil.parseGroupContacts(response);
            mHandler.sendEmptyMessage(SCAN_OK);
            break;
          case 404:
            mHandler.sendEmptyMessage(SCAN_OK);
            break;
          default:
            CustomToast.showToast(getApplication(), "登录失败，请坚持您的网络是否正常！", CustomToast.SHOW_TIME);
            mHandler.sendEmptyMessage(SCAN_FAIL);
            break;
        }
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
        switch (statusCode){
          // A 200 that reaches this failure callback is still treated as success, and its array
          // body is parsed like a normal reply.
          case 200:
            ResponseJsonParseUtil.parseGroupContacts(errorResponse);
            mHandler.sendEmptyMessage(SCAN_OK);
            break;
          case 404:
            mHandler.sendEmptyMessage(SCAN_OK);
            break;
          default:
            CustomToast.showToast(getApplication(), "登录失败，请坚持您的网络是否正常！", CustomToast.SHOW_TIME);
            mHandler.sendEmptyMessage(SCAN_FAIL);
            break;
        }
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        switch (statusCode){
          // For a text body with status 200 nothing is parsed, but the login still goes on through
          // SCAN_OK.
          case 200:
            mHandler.sendEmptyMessage(SCAN_OK);
            break;
          case 404:
            mHandler.sendEmptyMessage(SCAN_OK);
            break;
          default:
            Toast.makeText(getApplication(), "登录失败，请检查您的网络是否正常！", Toast.LENGTH_SHORT).show();
            mHandler.sendEmptyMessage(SCAN_FAIL);
            break;
        }
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        if (statusCode==404) {
          mHandler.sendEmptyMessage(SCAN_OK);
        }else {
          Toast.makeText(getApplication(), "登录失败，请检查您的网络是否正常！", Toast.LENGTH_SHORT).show();
          mHandler.sendEmptyMessage(SCAN_FAIL);
        }
      }
    });

  }

  /**
   * Returns the value of the first header named exactly "app_key" (case-sensitive), or null if
   * there is none; that null is then stored as babyzone_app_key.
   */
  private String getAppkey(Header[] headers){
    for (Header h :headers){
      if (h.getName().equals("app_key")){
        return h.getValue();
      }
    }
    return null;
  }

  /**
   * Dismisses the dialog for every status but shows a message only for 400 and 503; for example a
   * 500 or 0 just closes the dialog silently.
   */
  private void loginFailure(int statusCode) {
    progressDialogUtil.stopProgressDialog();
    switch (statusCode) {
      case 400:
        CustomToast.showToast(getApplication(), "参数错误，请重新输入！", CustomToast.SHOW_TIME);
        break;
      case 503:
        CustomToast.showToast(getApplication(), "激活出错，请稍后重试！", CustomToast.SHOW_TIME);
        break;
    }
  }
}

/*
 * Runs the sign-in screen: it prefills the last account and avatar from the shared preference
 * file, checks the typed account and password, hashes the password and posts both to the login
 * endpoint. A 200 response is saved field by field into preferences, and then the contact groups
 * are fetched. Only after that second request resolves does mHandler get a message, which either
 * opens MainActivity or just closes the progress dialog. Login errors go through loginFailure,
 * which maps 400, 404 and 423 to a toast or a register/activate prompt. The username and password
 * fields are shared by login(), the network callbacks and the handler, so login() must set them
 * before realLogin() runs.
 */
package com.velvivo.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.avos.avoscloud.AVAnalytics;
import com.loopj.android.http.highversion.JsonHttpResponseHandler;
import com.loopj.android.http.highversion.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvivo.BaseActivity;
import com.velvivo.R;
import com.velvivo.VelvivoApp;
import com.velvivo.dao.Contacts;
import com.velvivo.net.RestClient;
import com.velvivo.util.EncryptUtils;
import com.velvivo.util.NetworkUtil;
import com.velvivo.util.PreferencesUtil;
import com.velvivo.util.ProgressDialogUtil;
import com.velvivo.util.ResponseJsonParseUtil;
import com.velvivo.util.StringUtil;
import com.velvivo.view.CustomToast;
import com.velvivo.view.dialog.ChoiceGroupsDialog;
import com.velvivo.view.dialog.ConfirmDialog;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录界面
 */
@SuppressLint("HandlerLeak")
public class LoginActivity extends BaseActivity {
    /**
     * Message codes sent to mHandler: SCAN_OK completes a successful login, and SCAN_FAIL only
     * dismisses the progress dialog.
     */
    private static final int SCAN_OK = 1;
    private static final int SCAN_FAIL = -1;
    private LoginActivity loginActivity;

    /**
     * After login() runs, password holds the MD5 digest; that digest is what is posted and later
     * saved. key receives the app_key response header.
     */
    private String username, password, key;
    private String userIconPath;
    private long userIdString;
    private String userFullName;
    private ProgressDialogUtil progressDialogUtil;

    private String usericon;

    /**
     * Built with the no-argument constructor while the activity is created, so it handles messages
     * on the main thread; every path through the login flow ends by sending it SCAN_OK or
     * SCAN_FAIL.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SCAN_OK:
                    // username here is the account typed in login(), not the name returned by the
                    // server.
                    VelvivoApp.getInstance().setCurrentUser(username);
                    VelvivoApp.getInstance().setNeedUpdateUnread(true);
                    // 保存用户登录凭证
                    PreferencesUtil.putString(loginActivity, "password", password, "share_current_login_user_info");
                    // 登录页面启动主页面，并且设置登录标识
                    Intent intent = new Intent(loginActivity,MainActivity.class);
                    // The isLogin extra is set to 1 on this path only.
                    intent.putExtra("isLogin", 1);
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
        // Must be assigned before any listener, callback or handler message runs, because they all
        // use it as the Context.
        loginActivity = this;
        setContentView(R.layout.activity_login);

        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        findViewById(R.id.forget_pwd_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forgot-password reuses FirstLoginActivity and sets the isForgetPwd extra to tell
                // the two uses apart.
                Intent intent = new Intent(loginActivity, FirstLoginActivity.class);
                intent.putExtra("isForgetPwd", true);
                startActivity(intent);
            }
        });

        TextView register = (TextView) findViewById(R.id.register_btn);
        /**
         * 注册跳转按钮点击事件监听器，跳转到注册页面
         */
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(loginActivity, com.velvivo.activity.RegisterActivity.class);
                startActivity(intent);
            }
        });

        // Created before initUserInfo() and before any login attempt, so the handler and
        // realLogin() can always start and stop it.
        progressDialogUtil = new ProgressDialogUtil(loginActivity);
        initUserInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with AVAnalytics.onPause in onPause, so the analytics library sees each period the
        // screen is visible.
        AVAnalytics.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AVAnalytics.onPause(this);
    }


    private void initUserInfo() {
        // 初始化用户登录信息
        password = PreferencesUtil.getString(loginActivity,"password","share_current_login_user_info");
        usericon = PreferencesUtil.getString(loginActivity, "usericon", "share_current_login_user_info");
        username = PreferencesUtil.getString(loginActivity, "userAccount_history", "share_current_login_user_info");
        // With a remembered account, the account box is prefilled and focus moves to the password
        // box.
        if (!StringUtil.isEmpty(username)) {
            EditText userNameText = (EditText) findViewById(R.id.account);
            userNameText.setText(username);
            findViewById(R.id.password).requestFocus();
        }

        // The avatar loads only if the saved value passes StringUtil.isEmptyOrCharNull; that value
        // is appended to a fixed image host prefix.
        if (!StringUtil.isEmptyOrCharNull(usericon)) {
            ImageView loginAvatar = (ImageView) findViewById(R.id.login_picture);
            ImageLoader.getInstance().displayImage("http://image.photohost.example/"
                    + usericon, loginAvatar);
        }
    }

    protected void login() {
        EditText userNameText = (EditText) findViewById(R.id.account);
        EditText passwdText = (EditText) findViewById(R.id.password);
        username = userNameText.getText().toString();
        password = passwdText.getText().toString();

        // If hashing throws, the exception is dropped and password keeps the typed plain text.
        try {
            password = EncryptUtils.md5Digest(password);
        } catch (Exception e) {
        }

        // These checks run after hashing. An empty account stops here with a toast and focus on
        // the account box, before any network work.
        if (username == null || username.equals("")) {
            userNameText.requestFocus();
            CustomToast.showToast(getApplication(), "请输入您的用户名！", CustomToast.SHOW_TIME);
            return;
        }
        // 检查输入框原文，摘要后的值永远非空
        if (password == null || passwdText.getText().toString().equals("")) {
            passwdText.requestFocus();
            CustomToast.showToast(getApplication(), "请输入您的账户密码！", CustomToast.SHOW_TIME);
            return;
        }

        realLogin();

    }

    private void realLogin() {
        // When offline, a toast shows and no request is made; the progress dialog is never opened,
        // so no SCAN_FAIL is needed.
        if (!NetworkUtil.isNetworkAvailable(loginActivity)) {
            Toast.makeText(getApplication(), "当前网络不可用，请检查后重试！", Toast.LENGTH_SHORT).show();
            return;
        }
        progressDialogUtil.startProgressDialog("正在登录中...");

        RequestParams params = new RequestParams();
        params.add("username", username);
        params.add("password", password);
        // On success only status 200 is handled. The three failure overloads cover error bodies
        // that are an array, a string or an object.
        RestClient.post("ua/login", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                switch (statusCode) {
                    case 200:
                        JSONObject userjson = response;
                        try {
                            // picture is optional: a missing key is ignored, and userIconPath
                            // keeps whatever it held before, which is null on the first login.
                            try {
                                userIconPath = userjson.getString("picture");
                            } catch (Exception e) {
                            }
                            // accountId, userName and pictureWall are required. If any is missing,
                            // getLong or getString throws JSONException, the catch below reports
                            // failure, and initContacts() is never called.
                            userIdString = userjson.getLong("accountId");
                            userFullName = userjson.getString("userName");

                            // key is null when no header is named exactly app_key (the match is
                            // case-sensitive), and that null is then stored.
                            key = getAppkey(headers);
                            PreferencesUtil.putString(loginActivity, "userAccount_history", userFullName, "share_current_login_user_info");
                            PreferencesUtil.putString(loginActivity, "babyzone_app_key", key, "share_current_login_user_info");
                            PreferencesUtil.putString(loginActivity, "username", userFullName, "share_current_login_user_info");
                            PreferencesUtil.putLong(loginActivity, "userid", userIdString, "share_current_login_user_info");
                            PreferencesUtil.putString(loginActivity, "usericon", userIconPath, "share_current_login_user_info");
                            PreferencesUtil.putString(loginActivity, "userAccount", username, "share_current_login_user_info");
                            // This second write to userAccount_history replaces the userFullName
                            // written above, so the account prefilled next time is the typed login
                            // account.
                            PreferencesUtil.putString(loginActivity, "userAccount_history", username, "share_current_login_user_info");
                            PreferencesUtil.putLong(loginActivity, "user_server_id", userjson.getLong("accountId"), "share_current_login_user_info");
                            PreferencesUtil.putString(loginActivity, "userPictureWall", userjson.getString("pictureWall"), "share_current_login_user_info");

                            //将用户信息存储SharePreferences中
                            Contacts contact = ResponseJsonParseUtil.parseUserInfo(userjson, VelvivoApp.getInstance().getDaoSession().getContactsDao());
                            // The contact is parsed from the same JSON using the DAO from the
                            // app's DAO session, then serialised with fastjson into userInfoJson.
                            PreferencesUtil.putString(loginActivity, "userInfoJson", JSON.toJSONString(contact), "share_current_login_user_info");

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplication(), "登录失败，请检查您的网络是否正常！", Toast.LENGTH_SHORT).show();
                            mHandler.sendEmptyMessage(SCAN_FAIL);
                            return;
                        }
                        // Reached only when every read and write above succeeded. The login is not
                        // complete until the group request sends SCAN_OK.
                        initContacts();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                loginFailure(statusCode, username, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                loginFailure(statusCode, username, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                switch (statusCode) {
                    case 423:
                        // For 423 the error body is read as a Contacts object so its userName can
                        // be passed to the activation prompt; 400 and 404 pass null instead.
                        Contacts c423 = JSON.parseObject(errorResponse.toString(), Contacts.class);
                        loginFailure(statusCode, username, c423.getUserName());
                        break;
                    case 400:
                    case 404:
                        loginFailure(statusCode, username, null);
                        break;
                    // 500 only shows a network toast and closes the dialog; any other code in this
                    // overload takes no branch.
                    case 500:
                        Toast.makeText(getApplication(), "登录失败，请检查您的网络是否正常！", Toast.LENGTH_SHORT).show();
                        mHandler.sendEmptyMessage(SCAN_FAIL);
                        break;
                }
            }
        });
    }

    private void initContacts() {
        // Second step of login: fetches the contact groups. login_state is set to true only when
        // onSuccess receives a 200 array.
        RestClient.get("contacts/groups", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                switch (statusCode) {
                    case 200:
                        // 保存本地SharePrefernce，记录用户登录状态
                        PreferencesUtil.putBoolean(loginActivity, "login_state", true, "share_current_login_user_info");
                        ResponseJsonParseUtil.parseGroupContacts(response);
                        mHandler.sendEmptyMessage(SCAN_OK);
                        break;
                    default:
                        Toast.makeText(getApplication(), "登录失败，请检查您的网络是否正常！", Toast.LENGTH_SHORT).show();
                        mHandler.sendEmptyMessage(SCAN_FAIL);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                // Even through a failure callback, 200 parses the array and 404 is treated as a
                // user with no groups. Both still complete the login with SCAN_OK but, unlike
                // onSuccess, they do not set login_state.
                switch (statusCode) {
                    case 200:
                        ResponseJsonParseUtil.parseGroupContacts(errorResponse);
                        mHandler.sendEmptyMessage(SCAN_OK);
                        break;
                    case 404:
                        mHandler.sendEmptyMessage(SCAN_OK);
                        break;
                    default:
                        Toast.makeText(getApplication(), "登录失败，请检查您的网络是否正常！", Toast.LENGTH_SHORT).show();
                        mHandler.sendEmptyMessage(SCAN_FAIL);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                switch (statusCode) {
                    case 200:
                        mHandler.sendEmptyMessage(SCAN_OK);
                        break;
                    case 404:
                        mHandler.sendEmptyMessage(SCAN_OK);
                        break;
                    default:
                        Toast.makeText(getApplication(), "登录失败，请检查您的网络是否正常！", Toast.LENGTH_SHORT).show();
                        mHandler.sendEmptyMessage(SCAN_FAIL);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Object error bodies have no 200 branch; only 404 still completes the login.
                switch (statusCode) {
                    case 404:
                        mHandler.sendEmptyMessage(SCAN_OK);
                        break;
                    default:
                        Toast.makeText(getApplication(), "登录失败，请检查您的网络是否正常！", Toast.LENGTH_SHORT).show();
                        mHandler.sendEmptyMessage(SCAN_FAIL);
                }
            }
        });
    }

    /**
     * 从响应头中取得 app_key
     */
    private String getAppkey(Header[] headers) {
        // Returns the value of the first header whose name equals app_key. For example, headers
        // [Date, app_key=abc] give abc, and a response without that header gives null.
        for (Header h : headers) {
            if (h.getName().equals("app_key")) {
                return h.getValue();
            }
        }
        return null;
    }

    private void loginFailure(int statusCode, final String account, final String userName) {
        // SCAN_FAIL is sent first so the progress dialog closes whatever the code. Then 400 adds a
        // toast, 404 and 423 open a confirm dialog, and any other code shows nothing more.
        mHandler.sendEmptyMessage(SCAN_FAIL);
        switch (statusCode) {
            case 400:
                Toast.makeText(getApplication(), "账号或密码有误，请修改后重试！", Toast.LENGTH_SHORT).show();
                break;
            case 404:
                // Confirming opens RegisterActivity with the typed account and userName, which is
                // null for 404; cancelling does nothing.
                ConfirmDialog dialog404 = new ConfirmDialog(this, R.style.listview_AlertDialog_style, new ChoiceGroupsDialog.DialogDoneListener() {
                    @Override
                    public void onDone(Object param) {
                        Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                        intent.putExtra("account", account);
                        intent.putExtra("userName", userName);
                        startActivity(intent);
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    }

                    @Override
                    public void onCancle() {
                    }

                }, "确定", "取消");
                dialog404.setTitle("重要提醒");
                dialog404.setContent("该号码尚未注册，是否现在注册？");
                dialog404.show();
                break;
            case 423:
                // Same target and extras as the 404 dialog; only the message differs, offering
                // activation, and userName comes from the 423 body.
                ConfirmDialog dialog423 = new ConfirmDialog(this, R.style.listview_AlertDialog_style, new ChoiceGroupsDialog.DialogDoneListener() {
                    @Override
                    public void onDone(Object param) {
                        Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                        intent.putExtra("account", account);
                        intent.putExtra("userName", userName);
                        startActivity(intent);
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    }

                    @Override
                    public void onCancle() {
                    }

                }, "确定", "取消");
                dialog423.setTitle("重要提醒");
                dialog423.setContent("该号码尚未激活，是否现在激活账户？");
                dialog423.show();
                break;
        }
    }


    @Override
    public void onBackPressed() {
        // Back goes to the launcher home screen and then ends this app's process instead of
        // returning to an earlier screen.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        android.os.Process.killProcess(android.os.Process.myPid());
        super.onBackPressed();
    }
}

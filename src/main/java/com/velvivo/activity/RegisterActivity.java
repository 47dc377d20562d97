/*
 * Drives phone-number sign-up, or password reset when started with the isForgetPwd extra: the user
 * asks for an SMS code, then submits number, code, user name and password. The get-code click
 * validates the number, calls the "auchcode" endpoint, and starts a one-second Timer whose ticks
 * go through a main-thread Handler to count the button down from 60. Failed code requests install
 * a TextWatcher (processActivationAccount) that re-enables the button once a different valid
 * number is typed. The submit click posts to "ua/v2/activation" and, on 200, stores the session in
 * preferences and opens MainActivity.
 */
package com.velvivo.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.avos.avoscloud.AVAnalytics;
import com.loopj.android.http.highversion.AsyncHttpResponseHandler;
import com.loopj.android.http.highversion.JsonHttpResponseHandler;
import com.loopj.android.http.highversion.RequestParams;
import com.velvivo.BaseActivity;
import com.velvivo.R;
import com.velvivo.VelvivoApp;
import com.velvivo.dao.Contacts;
import com.velvivo.net.RestClient;
import com.velvivo.sms.SmsReceiver;
import com.velvivo.util.EncryptUtils;
import com.velvivo.util.PreferencesUtil;
import com.velvivo.util.ResponseJsonParseUtil;
import com.velvivo.util.StringUtil;
import com.velvivo.view.ActionBarView;
import com.velvivo.view.CustomProgressDialog;
import com.velvivo.view.CustomToast;
import com.velvivo.view.TextURLView;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class RegisterActivity extends BaseActivity {
    /**
     * Doubles as the countdown display; its enabled state is also read by the tick Handler to
     * decide whether a tick is still live.
     */
    private Button getSmsCode;
    private Button next;
    private ActionBarView mTitleBarView;
    private EditText smsCodeTv;
    private EditText inputAccount;
    private EditText userName, password;
    private Context mContext;
    private CheckBox ckAgreen;

    private String username;
    /**
     * Starts as the "account" extra and is overwritten with the requested number each time a code
     * is asked for.
     */
    private String extrasAccount = "";// Activity进来携带的账号

    /**
     * Prefills the user name field when non-empty.
     */
    private String default_username;// 默认的username

    /**
     * Seconds left on the resend countdown; reset to 60 whenever the button is re-enabled.
     */
    private int timeCount = 60;
    /**
     * Accepts exactly 11 digits: a 1, a second digit from 2 to 9, then eight more, e.g.
     * "13812345678" matches while "11012345678" and "1381234567" do not.
     */
    Pattern mobilePhonePattern = Pattern
            .compile("^((13[0-9])|(15[0-9])|(17[0-9])|(14[0-9])|(18[0-9])|(12[0-9])|(19[0-9]))\\d{8}$");

    /**
     * Used with matches(), so the whole password must be 6 to 16 characters from this set:
     * "abc123" passes, "abc12" fails for length.
     */
    Pattern passwordPatten = Pattern.compile("[A-Za-z0-9-_!@#]{6,16}");

    /**
     * Current listener installed by processActivationAccount; kept so it can be removed before a
     * new one is added or after a successful request.
     */
    private TextWatcher watcher;
    /**
     * Number that last got a 406 or 409 answer; the watcher ignores edits that restore exactly
     * this number.
     */
    private String oldAccount;
    /**
     * Latest countdown task; tick messages carrying any other task are dropped by the Handler.
     */
    TimerTask task;
    /**
     * One timer thread shared by all countdowns for this activity's lifetime and cancelled in
     * onDestroy.
     */
    final Timer timer = new Timer();

    private TextURLView mTextViewURL;
    private boolean isForgetPwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        mContext = this;
        // Extras are read before findView because it uses extrasAccount, isForgetPwd and
        // default_username to set the title, prefill fields and hide the license row.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            extrasAccount = extras.getString("account");
            isForgetPwd = extras.getBoolean("isForgetPwd");
            default_username = extras.getString("userName");
        }
        findView();
        initTitleView();
        initTvUrl();
        init();
    }

    private CustomProgressDialog progressDialog = null;

    /**
     * Creates the dialog lazily; since stopProgressDialog nulls the field, each start after a stop
     * builds a fresh dialog.
     */
    private void startProgressDialog() {
        if (progressDialog == null) {
            progressDialog = CustomProgressDialog.createDialog(this);
            progressDialog.setMessage("正在处理中...");
        }
        progressDialog.show();
    }

    /**
     * Can be called more than once per request (success paths and handlerVlidateFailure both call
     * it); the null check makes the repeat a no-op.
     */
    private void stopProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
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
    protected void onDestroy() {
        // Cancelling first stops further ticks, so no message reaches the Handler to update
        // buttons after the activity is gone.
        timer.cancel();
        super.onDestroy();
    }

    private void findView() {
        mTitleBarView = (ActionBarView) findViewById(R.id.title_bar);
        mTextViewURL = (TextURLView) findViewById(R.id.tv_url);
        next = (Button) findViewById(R.id.validate_sms_captcha);
        getSmsCode = (Button) findViewById(R.id.get_sms_code);
        ckAgreen = (CheckBox) findViewById(R.id.ck_agreen);
        inputAccount = (EditText) findViewById(R.id.et_phoneNumber);
        inputAccount.setText(extrasAccount);
        smsCodeTv = (EditText) findViewById(R.id.sms_code);

        // Password reset needs no terms acceptance, so the license row is hidden and the submit
        // check on the checkbox is skipped.
        if (isForgetPwd) {
            findViewById(R.id.license_ll).setVisibility(View.GONE);
        }
        userName = (EditText) findViewById(R.id.username);
        password = (EditText) findViewById(R.id.password);

        // A non-empty account extra means an existing number is being activated, which sets the
        // "activate" title instead of "register".
        if (!StringUtil.isEmptyOrCharNull(extrasAccount)) {
            inputAccount.setText(extrasAccount);
            mTitleBarView.setTitleText("激活");

        } else {
            mTitleBarView.setTitleText("注册");
        }
        if(!StringUtil.isEmptyOrCharNull(default_username)){
            userName.setText(default_username);
        }
    }

    private void init() {
        getSmsCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Stored in the field so the request callbacks can copy it into oldAccount later.
                username = inputAccount.getText().toString();
                if (username.equals("")) {
                    CustomToast.showToast(getApplication(), "请输入您的手机号码！",
                            CustomToast.SHOW_TIME);
                } else {
                    Matcher matcher = mobilePhonePattern.matcher(username);
                    if (!matcher.matches()) {
                        // An invalid number is cleared from the field rather than left for
                        // editing.
                        inputAccount.setText("");
                        CustomToast.showToast(getApplication(),
                                "手机号码格式错误，请重新输入！", CustomToast.SHOW_TIME);
                    } else {
                        SmsReceiver
                                .setSMSListeners(new SmsReceiver.SmsMessageListener() {

                                    @Override
                                    public void onReceive(String message) {
                                        // Autofill: every run of six digits in an incoming SMS is
                                        // written to the code field in turn, so the last one wins;
                                        // "code 123456 ref 987654" leaves 987654.
                                        Pattern p = Pattern
                                                .compile("([0-9]{6})");
                                        Matcher matcher = p.matcher(message);
                                        while (matcher.find()) {
                                            if (smsCodeTv != null) {
                                                smsCodeTv.setText(matcher
                                                        .group());
                                            }
                                        }
                                    }
                                });
                        extrasAccount = username;
                        RequestParams params = new RequestParams();
                        params.add("account", username);
                        // type tells the server which flow the code is for: 1 for password reset,
                        // 0 for registration.
                        if (isForgetPwd) {
                            params.add("type", "1");
                        } else {
                            params.add("type", "0");
                        }

                        RestClient.get("auchcode", params,
                                new AsyncHttpResponseHandler() {
                                    @Override
                                    public void onFailure(int statusCode,
                                        Header[] headers, byte[] responseBody,
                                        Throwable error) {
                                        // 400 clears the number and ends the countdown at once;
                                        // 406 and 409 keep the countdown running but remember the
                                        // rejected number; 503 only shows a message.
                                        switch (statusCode) {
                                            case 400 :
                                            inputAccount.setText("");
                                            resetGetSmaCode();
                                            Toast.makeText(
                                                getApplication(),
                                                "手机号码格式错误，请重新输入",
                                                Toast.LENGTH_SHORT).show();
                                            break;
                                            case 406 :
                                            Toast.makeText(getApplication(),
                                                "该账号已注册，请更换手机号码", 0)
                                                    .show();
                                            oldAccount = username;
                                            break;
                                            case 409 :
                                            Toast.makeText(getApplication(),
                                                "该号码未注册，请修改", 0).show();
                                            oldAccount = username;
                                            break;
                                            case 503 :
                                            Toast.makeText(getApplication(),
                                                "短信发送失败，请稍后重试！", 0)
                                                    .show();
                                            break;
                                            default :
                                            break;
                                        }
                                        // Runs for every failure status, so any later edit to a
                                        // different valid number re-enables the button.
                                        processActivationAccount();
                                    }

                                    @Override
                                    public void onSuccess(int statusCode,
                                        Header[] headers, byte[] responseBody) {
                                        // On success the number is accepted, so any earlier
                                        // watcher is dropped and edits no longer reset the
                                        // countdown.
                                        if (watcher != null) {
                                            inputAccount
                                                    .removeTextChangedListener(watcher);
                                        }
                                    }
                                });

                        // Timer ticks arrive on the timer thread; this Handler, built on the main
                        // thread, does the view updates there.
                        final Handler handler = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                // Drops ticks from an older task and ticks after resetGetSmaCode
                                // re-enabled the button. The first tick cannot beat the
                                // setEnabled(false) below, because this Handler only runs after
                                // onClick returns.
                                if (msg.obj != task || getSmsCode.isEnabled()) {
                                    return;
                                }
                                // Shows the value before decrementing: ticks show 60 down to 1,
                                // and the 61st tick, with msg.what 0, restores the button.
                                msg.what = timeCount;
                                timeCount--;
                                if (msg.what > 0) {
                                    getSmsCode.setText("重新获取(" + msg.what + ")");
                                } else {
                                    getSmsCode.setText("获取验证码");
                                    getSmsCode.setEnabled(true);
                                    getSmsCode.setTextColor(getResources()
                                            .getColor(R.color.whites));
                                    getSmsCode.setBackgroundDrawable(getResources()
                                        .getDrawable(
                                            R.drawable.orange_btn_bg));
                                    timeCount = 60;
                                    if (task != null) {
                                        task.cancel();
                                    }
                                }
                                super.handleMessage(msg);
                            }
                        };

                        task = new TimerTask() {
                            public void run() {
                                Message message = new Message();
                                // The task tags each message with itself so the Handler can
                                // compare it with the current task.
                                message.obj = this;
                                handler.sendMessage(message);
                            }
                        };
                        // Delay 0 gives the first tick immediately, then one per second until the
                        // task is cancelled.
                        timer.schedule(task, 0, 1000);

                        getSmsCode.setEnabled(false);
                        getSmsCode.setTextColor(getResources().getColor(
                            R.color.black_content_text));
                        getSmsCode.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.btn_gray_round_bg));
                    }
                }

            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String inputCode = smsCodeTv.getText().toString();
                final String number = inputAccount.getText().toString();
                final String name = userName.getText().toString();
                final String pwd = password.getText().toString();
                // Checks run in this order and stop at the first failure, each showing its own
                // message: number, SMS code, terms (registration only), user name, password
                // presence, password format.
                if (number.equals("")) {
                    inputAccount.requestFocus();
                    CustomToast.showToast(getApplication(), "请输入您的手机号码！",
                            CustomToast.SHOW_TIME);
                } else if (inputCode.equals("")) {
                    smsCodeTv.requestFocus();
                    CustomToast.showToast(getApplication(),
                            "请输入您的短信验证码！", CustomToast.SHOW_TIME);
                } else if (!ckAgreen.isChecked() && !isForgetPwd) {
                    CustomToast.showToast(getApplication(), "请同意使用条款和隐私政策！",
                            CustomToast.SHOW_TIME);
                } else if (StringUtil.isEmptyOrCharNull(name)) {
                    CustomToast.showToast(getApplication(),
                                "请输入用户名",
                                CustomToast.SHOW_TIME);
                } else if (StringUtil.isEmptyOrCharNull(pwd)) {
                    CustomToast.showToast(getApplication(),
                                "请设置密码",
                                CustomToast.SHOW_TIME);
                } else if (!passwordPatten.matcher(pwd).matches()) {
                    CustomToast.showToast(getApplication(),
                                "密码格式不对",
                                CustomToast.SHOW_TIME);
                } else {
                    String encryptPwd = "";
                    try {
                        // Only the MD5 digest of the password is sent and later stored; hashing
                        // exceptions are only printed.
                        encryptPwd = EncryptUtils.md5Digest(pwd);
                    } catch (NoSuchAlgorithmException e1) {
                        e1.printStackTrace();
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }
                    // Final copy so the success callback can save the same hash under "password".
                    final String savedPwd = encryptPwd;
                    startProgressDialog();
                    RequestParams params = new RequestParams();
                    params.put("mobileNo", number);
                    params.put("smsCode", inputCode);
                    params.put("username", name);
                    params.put("password", encryptPwd);

                    // All three onFailure overloads are overridden because the JSON handler picks
                    // one depending on whether the error body parses as an object, an array or
                    // neither; each ends in the same status handling.
                    RestClient.post("ua/v2/activation", params, new JsonHttpResponseHandler() {

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                            Throwable throwable, JSONObject errorResponse) {
                            handlerVlidateFailure(statusCode);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                            Throwable throwable, JSONArray errorResponse) {
                            handlerVlidateFailure(statusCode);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                            String responseString, Throwable throwable) {
                            handlerVlidateFailure(statusCode);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                              JSONObject response) {
                            // Only 200 counts as success; any other success code is handled like a
                            // failure, which closes the dialog and shows a message for 400 or 401.
                            switch (statusCode) {
                                case 200 :
                                    Intent intent;
                                    try {
                                        // getLong and getString throw JSONException when a key is
                                        // missing, which skips the rest of the block: nothing
                                        // after the failing read is stored and the user stays on
                                        // this screen.
                                        long userIdString = response.getLong("accountId");
                                        String userFullName = response.getString("userName");
                                        String userIconPath = response.getString("picture");

                                        // May be null when no app_key header came back; the null
                                        // is stored as is.
                                        String key = getAppkey(headers);
                                        // All session values go into the same
                                        // "share_current_login_user_info" preferences file, keyed
                                        // by name.
                                        PreferencesUtil.putString(RegisterActivity.this,
                                            "username", userFullName,
                                            "share_current_login_user_info");
                                        PreferencesUtil.putLong(RegisterActivity.this,
                                            "userid", userIdString,
                                            "share_current_login_user_info");
                                        PreferencesUtil.putString(RegisterActivity.this,
                                            "usericon", userIconPath,
                                            "share_current_login_user_info");
                                        PreferencesUtil.putString(RegisterActivity.this,
                                            "babyzone_app_key", key, "share_current_login_user_info");
                                        PreferencesUtil.putString(RegisterActivity.this,
                                            "userAccount", number,
                                            "share_current_login_user_info");
                                        PreferencesUtil.putString(RegisterActivity.this,
                                            "userAccount_history", number,
                                            "share_current_login_user_info");

                                        VelvivoApp.resetApp();

                                        // Parses the user record from the same response with the
                                        // app's Contacts DAO and stores it as JSON under
                                        // "userInfoJson".
                                        Contacts contact = ResponseJsonParseUtil
                                                .parseUserInfo(response,
                                                        VelvivoApp
                                                                .getInstance()
                                                                .getDaoSession()
                                                                .getContactsDao());
                                        PreferencesUtil.putString(RegisterActivity.this,
                                                "userInfoJson", JSON
                                                        .toJSONString(contact),
                                            "share_current_login_user_info");

                                        VelvivoApp.getInstance().setCurrentUser(number);
                                        VelvivoApp.getInstance().setNeedUpdateUnread(true);
                                        VelvivoApp.firstLogin();

                                        // Login state is only set after the profile and session
                                        // keys are written, followed by the password hash.
                                        PreferencesUtil.putBoolean(getApplicationContext(),
                                            "login_state", true,
                                            "share_current_login_user_info");

                                        PreferencesUtil.putString(RegisterActivity.this,
                                            "password", savedPwd,
                                            "share_current_login_user_info");

                                        intent = new Intent(RegisterActivity.this,
                                                MainActivity.class);
                                        // The dialog is stopped and this screen finished after
                                        // MainActivity is started, so Back from the main screen
                                        // does not return here.
                                        startActivity(intent);
                                        stopProgressDialog();
                                        finish();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        stopProgressDialog();
                                    }

                                    break;
                                default :
                                    stopProgressDialog();
                                    handlerVlidateFailure(statusCode);
                                    break;
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * 获取appkey
     */
    private String getAppkey(Header[] headers) {
        // Case-sensitive exact match on the header name; the first match wins and null means no
        // such header.
        for (Header h : headers) {
            if (h.getName().equals("app_key")) {
                return h.getValue();
            }
        }
        return null;
    }

    /**
     * 手机号改为其他有效号码时重置获取验证码按钮
     */
    private void processActivationAccount() {
        // Removing the old watcher first keeps only one listener on the field, however many
        // requests fail.
        if (watcher != null) {
            inputAccount.removeTextChangedListener(watcher);
        }
        watcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only a complete valid number triggers a reset, so partial typing leaves the
                // countdown running; for example, after a 406 on 13812345678, typing 13912345678
                // resets, while retyping 13812345678 does not.
                Matcher matcher = mobilePhonePattern.matcher(s
                        .toString());
                if(matcher.matches()){
                	if(!s.toString().equals(oldAccount)){
                		resetGetSmaCode();
                	}
                }
            }
        };
        inputAccount.addTextChangedListener(watcher);
    }

    /**
     * Stops the current countdown and restores the button's text, colour and background to the
     * enabled state.
     */
    private void resetGetSmaCode() {
        if (task != null) {
            task.cancel();
        }
        timeCount = 60;
        // Removes cancelled tasks from the timer queue so repeated resets don't pile up dead
        // entries.
        timer.purge();
        getSmsCode.setText("获取验证码");
        getSmsCode.setEnabled(true);
        getSmsCode.setTextColor(getResources()
                .getColor(R.color.whites));
        getSmsCode.setBackgroundDrawable(getResources()
                .getDrawable(
                        R.drawable.orange_btn_bg));

    }

    /**
     * 处理验证的返回码
     */
    private void handlerVlidateFailure(int statusCode) {
        // Always closes the progress dialog first, whatever the status.
        stopProgressDialog();
        // 400 means a bad number and 401 a wrong SMS code; other statuses close the dialog without
        // a message.
        switch (statusCode) {
            case 400 :
                CustomToast.showToast(getApplication(), "手机号码输入有误，请重新输入！",
                        CustomToast.SHOW_TIME);
                break;
            case 401 :
                CustomToast.showToast(getApplication(), "短信验证码错误，请重新输入！",
                        CustomToast.SHOW_TIME);
                break;
            default :
                break;
        }
    }

    private void initTitleView() {
        // The back arrow just finishes the activity, leaving any running countdown to be cancelled
        // in onDestroy.
        mTitleBarView.setLeft(R.drawable.back, R.string.back);
        mTitleBarView.setLeftOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    private void initTvUrl() {
        mTextViewURL.setText(R.string.tv_xieyi_url);
        mTextViewURL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the terms and privacy page in WebViewActivity, passing the address and
                // page title as the "url" and "title" extras.
                Intent i = new Intent(getApplicationContext(),
                        WebViewActivity.class);
                i.putExtra("url", "http://m.appsite.example/license.html");
                i.putExtra("title", "使用条款和隐私政策");
                startActivity(i);
                overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
            }
        });
    }
}

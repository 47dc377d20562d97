/*
 * Runs a phone-number verification screen that serves both new-account sign-up and password reset,
 * with the mode taken from the isForgetPwd extra. The get-code button checks the number, asks the
 * "auchcode" endpoint to send an SMS, listens for an incoming six-digit code, and disables itself
 * behind a one-second Timer countdown. The next button sends the number and code to
 * "auchcode/validate" and, on a 200 reply, opens SetPasswordActivity or ActivationActivity with
 * the returned validateCode and userName. The click handlers, the countdown Handler and a
 * TextWatcher all share task, timeCount, oldAccount and watcher. The watcher re-enables the button
 * once the number is changed to a different valid one.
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

import com.avos.avoscloud.AVAnalytics;
import com.loopj.android.http.highversion.AsyncHttpResponseHandler;
import com.loopj.android.http.highversion.JsonHttpResponseHandler;
import com.loopj.android.http.highversion.RequestParams;
import com.velvivo.BaseActivity;
import com.velvivo.R;
import com.velvivo.net.RestClient;
import com.velvivo.sms.SmsReceiver;
import com.velvivo.view.ActionBarView;
import com.velvivo.view.CustomProgressDialog;
import com.velvivo.view.CustomToast;
import com.velvivo.view.TextURLView;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册或修改密码,发送验证码
 */
public class FirstLoginActivity extends BaseActivity {
    private EditText inputAccount;
    private Button next,getSmsCode;
    private EditText smsCodeTv;
    private ActionBarView mTitleBarView;
    private TextURLView mTextViewURL;
    private CheckBox ckAgreen;
    /**
     * Starts as the "account" extra and is overwritten with the number each time a code is
     * requested. The next screen receives this value, not whatever is in the field at validation
     * time.
     */
    private String extrasAccount = "";
    private Context mContext;
    private String username;
    /**
     * Seconds left on the get-code countdown. It is reset to 60 whenever the countdown ends or
     * resetGetSmaCode runs, so each countdown starts full.
     */
    private int  timeCount=60;
    /**
     * Accepts exactly 11 digits: a 1, then a digit 2–9, then nine more digits. For example,
     * 13812345678 matches, but 1381234567 (10 digits) and 11812345678 do not.
     */
    Pattern mobilePhonePattern =Pattern
            .compile("^((13[0-9])|(15[0-9])|(17[0-9])|(14[0-9])|(18[0-9])|(12[0-9])|(19[0-9]))\\d{8}$");
    /**
     * One Timer serves the whole activity. Each request schedules a new task on it, and onDestroy
     * cancels it.
     */
    final Timer timer = new Timer();
    /**
     * The countdown task most recently scheduled. The Handler compares each tick's origin with
     * this field to drop ticks from older tasks.
     */
    TimerTask task;
    private  boolean isForgetPwd;
    /**
     * Set in onCreate and returned by getInstance, so it refers to the most recently created
     * instance.
     */
    private static FirstLoginActivity instance;
    private CustomProgressDialog progressDialog=null;
    /**
     * The number the server rejected with 406 or 409. The watcher does not re-enable the button
     * when the field is edited back to this value.
     */
    private String oldAccount;
    /**
     * The single TextWatcher attached by processActivationAccount. It is tracked here so it can be
     * removed before a new one is added or after a successful send.
     */
    private TextWatcher watcher;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_login);
        mContext=this;
        instance=this;
        // Extras are read before findView because findView fills the field from extrasAccount and
        // hides the license row based on isForgetPwd.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            extrasAccount = extras.getString("account");
            isForgetPwd= extras.getBoolean("isForgetPwd");
        }
        findView();
        initTitleView();
        initTvUrl();
        init();
    }

    /**
     *获取 FirstLoginActivity 本身的实例
     * @return First Login Activity 实例
     */
    public static FirstLoginActivity getInstance() {
        return instance;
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
        // Cancelling the timer stops countdown ticks from being posted after the activity is gone.
        timer.cancel();
        super.onDestroy();
    }
    private void startProgressDialog(){
        // The dialog is created lazily. stopProgressDialog sets it back to null, so each start
        // after a stop builds a fresh one.
        if (progressDialog == null){
            progressDialog = CustomProgressDialog.createDialog(this);
            progressDialog.setMessage("正在处理中...");
        }
        progressDialog.show();
    }
    private void stopProgressDialog(){
        if (progressDialog != null){
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
    private void findView(){
        mTitleBarView=(ActionBarView) findViewById(R.id.title_bar);
        mTextViewURL=(TextURLView)findViewById(R.id.tv_url);
        next = (Button) findViewById(R.id.validate_sms_captcha);
        getSmsCode = (Button) findViewById(R.id.get_sms_code);
        ckAgreen = (CheckBox) findViewById(R.id.ck_agreen);
        inputAccount = (EditText) findViewById(R.id.et_phoneNumber);
        inputAccount.setText(extrasAccount);
        smsCodeTv = (EditText) findViewById(R.id.sms_code);
        // Password reset has no agreement row; the next button also skips the checkbox check in
        // that mode.
        if (isForgetPwd) {
            findViewById(R.id.license_ll).setVisibility(View.GONE);
        }

    }
    private void init(){
            getSmsCode.setOnClickListener(new View.OnClickListener() {
                @Override
                @SuppressLint("HandlerLeak")
                public void onClick(View v) {
                    username = inputAccount.getText().toString();
                    // An empty field gets its own message before the format check, and a number
                    // that fails the format check is cleared.
                    if (username.equals("")) {
                        CustomToast.showToast(getApplication(), "请输入您的手机号码！", CustomToast.SHOW_TIME);
                    } else {
                        Matcher mPhone = mobilePhonePattern.matcher(username);
                        if (!mPhone.matches()) {
                            inputAccount.setText("");
                            CustomToast.showToast(getApplication(), "手机号码格式错误，请重新输入！", CustomToast.SHOW_TIME);
                        } else {
                            // Each request replaces the SMS listener. Every six-digit run in the
                            // message is written to the code field in turn, so the last match
                            // wins: "code 123456, ref 654321" leaves 654321.
                            SmsReceiver.setSMSListeners( new SmsReceiver.SmsMessageListener() {
                                @Override
                                public void onReceive(String msgText) {
                                    String regex = "([0-9]{6})";
                                    Pattern p = Pattern.compile(regex);
                                    Matcher m = p.matcher(msgText);
                                    while (m.find()) {
                                        if (smsCodeTv != null){
                                            smsCodeTv.setText(m.group());
                                        }
                                    }
                                }
                            });
                            // Remembered here so that validation later passes on the number the
                            // code was actually sent to.
                            extrasAccount = username;
                            RequestParams param = new RequestParams();
                            param.add("account", username);
                            // The request type is "1" for password reset and "0" for sign-up.
                            if (isForgetPwd) {
                                param.add("type", "1");
                            } else {
                                param.add("type", "0");
                            }
                            RestClient.get("auchcode", param, new AsyncHttpResponseHandler() {
                                @Override
                                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                                    // Once a code is sent successfully, the watcher is removed so
                                    // that editing the number no longer resets the running
                                    // countdown.
                                    if (watcher != null) {
                                        inputAccount.removeTextChangedListener(watcher);
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable e) {
                                    // On 400 the field is cleared and the countdown stopped. 406
                                    // (already registered) and 409 (not registered) record the
                                    // number in oldAccount. 503 and any other code leave the
                                    // countdown running.
                                    switch (statusCode) {
                                        case 503:
                                            Toast.makeText(getApplication(), "短信发送失败，请稍后重试！", Toast.LENGTH_SHORT).show();
                                            break;
                                        case 400:
                                            inputAccount.setText("");
                                            resetGetSmaCode();
                                            Toast.makeText(getApplication(), "手机号码格式错误，请重新输入", Toast.LENGTH_SHORT).show();
                                            break;
                                        case 406:
                                            Toast.makeText(getApplication(), "该账号已注册，请更换手机号码", Toast.LENGTH_SHORT).show();
                                            oldAccount = username;
                                            break;
                                        case 409:
                                            Toast.makeText(getApplication(), "该号码未注册，请修改", Toast.LENGTH_SHORT).show();
                                            oldAccount = username;
                                            break;
                                        default:
                                            break;
                                    }
                                    // The watcher is installed on every failure code. Changing the
                                    // field to a different valid number then lets the user request
                                    // again without waiting out the countdown.
                                    processActivationAccount();
                                }
                            });
                            // The Handler is built inside a click callback on the main thread, so
                            // handleMessage runs there. This lets the timer thread's ticks update
                            // the button safely.
                            final Handler handler = new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    // Ticks from a cancelled task, or after the button is enabled
                                    // again, are dropped.
                                    if (msg.obj != task || getSmsCode.isEnabled()) {
                                        return;
                                    }
                                    // The count is read before it is decremented, so the ticks
                                    // show 60, 59 … 1 and then 0. The button shows the countdown
                                    // for about 60 seconds, and the 0 tick restores it.
                                    msg.what = timeCount;
                                    timeCount--;
                                    if (msg.what > 0) {
                                        getSmsCode.setText("重新获取(" + msg.what + ")");
                                    } else {
                                        getSmsCode.setText("获取验证码");
                                        getSmsCode.setEnabled(true);
                                        getSmsCode.setTextColor(getResources().getColor(R.color.whites));
                                        getSmsCode.setBackgroundDrawable(getResources().getDrawable(R.drawable.orange_btn_bg));
                                        // After the 0 tick the count goes back to 60 and the task
                                        // cancels itself, so no further ticks arrive.
                                        timeCount = 60;
                                        if (task != null) {
                                            task.cancel();
                                        }
                                    }
                                    super.handleMessage(msg);
                                }
                            };
                            // Each tick carries its own task as msg.obj. When resetGetSmaCode
                            // cancels a task and a later request starts another, any ticks still
                            // queued from the old task fail the identity check in handleMessage.
                            task = new TimerTask() {
                                @Override
                                public void run() {
                                    Message message = new Message();
                                    message.obj = this;
                                    handler.sendMessage(message);
                                }
                            };
                            // A zero delay makes the first tick arrive right away, so the button
                            // shows 60 at once and then counts down each second.
                            timer.schedule(task, 0, 1000);
                            // The button is disabled before the first queued tick is handled,
                            // because that message is processed only after this click callback
                            // returns on the same thread. Otherwise the isEnabled check would drop
                            // it.
                            getSmsCode.setEnabled(false);
                            getSmsCode.setTextColor(getResources().getColor(R.color.black_content_text));
                            getSmsCode.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_gray_round_bg));
                        }
                    }
                }
            });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String inputCode =smsCodeTv.getText().toString();
                final String number = inputAccount.getText().toString();
                // Checks run in order: number present, code present, then agreement ticked unless
                // in password-reset mode.
                if (number.equals("")) {
                    inputAccount.requestFocus();
                    CustomToast.showToast(getApplication(), "请输入您的手机号码！", CustomToast.SHOW_TIME);
                } else if(inputCode.equals("")){
                    smsCodeTv.requestFocus();
                    CustomToast.showToast(getApplication(), "请输入您的短信验证码！", CustomToast.SHOW_TIME);
                }else if (ckAgreen.isChecked()||isForgetPwd){
                        startProgressDialog();
                        RequestParams params = new RequestParams();
                        params.put("account", number);
                        params.put("smsCode", inputCode);
                        RestClient.get("auchcode/validate", params, new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                stopProgressDialog();
                                // Only status 200 is acted on; any other success status just
                                // closes the dialog.
                                switch (statusCode) {
                                    case 200:
                                        try {
                                            // If either field is missing, getString throws. That
                                            // case goes through the 400 path, which shows the
                                            // wrong-code message.
                                            String validateCode = response.getString("validateCode");
                                            String userName = response.getString("userName");
                                            Intent intent;
                                            if (isForgetPwd) {
                                                intent = new Intent(mContext, SetPasswordActivity.class);
                                            } else {
                                                intent = new Intent(mContext, ActivationActivity.class);
                                            }
                                            // The account passed on is the number from the last
                                            // code request, which may differ from the field if it
                                            // was edited afterward.
                                            intent.putExtra("account", extrasAccount);
                                            intent.putExtra("validateCode", validateCode);
                                            intent.putExtra("userName", userName);
                                            startActivity(intent);
                                        } catch (JSONException e) {
                                            handlerVlidateFailure(400);
                                        }
                                        break;

                                }
                            }

                            // The three onFailure overloads cover error bodies that parse as a
                            // JSON object, a JSON array or neither, and all three share the same
                            // handling.
                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                handlerVlidateFailure(statusCode);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                                handlerVlidateFailure(statusCode);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                handlerVlidateFailure(statusCode);
                            }
                        });
                 } else {
                    CustomToast.showToast(getApplication(), "请同意使用条款和隐私政策！", CustomToast.SHOW_TIME);
                }
            }
        });
    }
    private void processActivationAccount(){
        // The previous watcher is removed first, so repeated failures never stack several
        // listeners on the field.
        if (watcher != null) {
            inputAccount.removeTextChangedListener(watcher);
        }

        watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                Matcher mPhone = mobilePhonePattern.matcher(s.toString());
                // A reset happens only for a complete valid number that differs from oldAccount.
                // When oldAccount is null (for example after a 503), any valid number triggers it.
                // After a 406 for A, typing B re-enables the button, but typing A again does not.
                if (mPhone.matches()&&!s.toString().equals(oldAccount)) {
                    resetGetSmaCode();
                }
            }
        };
        inputAccount.addTextChangedListener(watcher);
    }
    private void resetGetSmaCode(){
        // Cancelling the task means any of its ticks still queued are dropped by the Handler's
        // identity check. purge then removes cancelled tasks from the timer's queue.
        if (task != null) {
            task.cancel();
        }
        timeCount = 60;
        timer.purge();
        getSmsCode.setText("获取验证码");
        getSmsCode.setEnabled(true);
        getSmsCode.setTextColor(getResources().getColor(R.color.whites));
        getSmsCode.setBackgroundDrawable(getResources().getDrawable(R.drawable.orange_btn_bg));
    }
    private void handlerVlidateFailure(int statusCode){
        // The dialog is always dismissed, but only 400 produces a message, the wrong-code toast.
        // Other statuses fail without any message.
        stopProgressDialog();
        switch (statusCode) {
            case 400:
                CustomToast.showToast(getApplication(), "短信验证码错误，请重新输入！", CustomToast.SHOW_TIME);
                break;

        }
    }
    private void initTitleView() {
        mTitleBarView.setLeft(R.drawable.back, R.string.back);
        // The title follows the same mode flag that selects the request type and the next screen.
        if (isForgetPwd) {
            mTitleBarView.setTitleText(R.string.forget_pwd_link);
        } else {
            mTitleBarView.setTitleText(R.string.new_user);
        }
        mTitleBarView.setLeftOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
    }
    private void initTvUrl() {
        mTextViewURL.setText(R.string.tv_xieyi_url);
        // 为超链接文字设置点击事件
        mTextViewURL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Opens the terms and privacy page in WebViewActivity, passing the page address
                // and a title as extras, with a zoom-in transition.
                Intent i = new Intent(getApplicationContext(),WebViewActivity.class);
                i.putExtra("url","http://m.app.example/license.html");
                i.putExtra("title","使用条款和隐私政策");
                startActivity(i);
                overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
            }
        });
    }
}

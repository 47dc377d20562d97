/*
 * Lets the user invite someone by phone number to their family circle. The number comes from
 * typing, from autocomplete suggestions, or from one of two contact pickers. Each of these sets
 * the shared fields name, phone and type. The invite button validates that input, then commit
 * fills a FamilyMemberRecord, posts note, username and phone to "/invite", and acts on the status
 * code: 200 stores the record locally, 201 offers to send an SMS because the invitee is not
 * registered, and 304 reports that the person is already in the circle. reset clears the input
 * after an outcome that ends the invite.
 */
package com.velvivo.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.avos.avoscloud.AVAnalytics;
import com.loopj.android.http.highversion.RequestParams;
import com.loopj.android.http.highversion.TextHttpResponseHandler;
import com.velvivo.BaseActivity;
import com.velvivo.R;
import com.velvivo.VelvivoApp;
import com.velvivo.adapter.AutoCompleteTextAdapter;
import com.velvivo.bean.MiniContacts;
import com.velvivo.cache.ContactsCache;
import com.velvivo.dao.FamilyMemberRecord;
import com.velvivo.net.RestClient;
import com.velvivo.util.PreferencesUtil;
import com.velvivo.util.ProgressDialogUtil;
import com.velvivo.util.StringUtil;
import com.velvivo.util.db.FamilyRecordDBHelper;
import com.velvivo.view.ActionBarView;
import com.velvivo.view.CustomToast;
import com.velvivo.view.dialog.ChoiceGroupsDialog;
import com.velvivo.view.dialog.ConfirmDialog;
import com.velvivo.view.dialog.SelectContactDialog;

import java.util.Date;
import java.util.regex.Pattern;

import org.apache.http.Header;

public class InvitePeopleActivity extends BaseActivity {
    private EditText relation;
    private AutoCompleteTextView peopleMobile;
    private String phone;
    private String name;
    private Button invite;
    private ActionBarView titleBar;
    private ProgressDialogUtil dialog;
    private View selectContacts;
    /**
     * Starts at -1; the contact dialog sets 2 for local contacts or 1 for phone contacts, and an
     * autocomplete pick copies the item's type.
     */
    private int type = -1;
    private int statusBarHeight;
    /**
     * One record is reused for every invite; commit overwrites its fields each time and sets the
     * id only when the server returns a new one.
     */
    private FamilyMemberRecord record = new FamilyMemberRecord();

    /**
     * Accepts an optional "+86", "0…86" or "86" prefix, then "1", a second digit from
     * 2,3,4,5,7,8,9 and eight more digits; for example "8613812345678" matches, while "16…"
     * numbers and 10-digit numbers do not.
     */
    Pattern p = Pattern.compile("^((\\+86)|([0]+86)|(86))?((13[0-9])|(15[0-9])|(12[0-9])|(17[0-9])|(18[0-9])|(14[0-9])|(19[0-9]))\\d{8}$");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invite_people);
        dialog = new ProgressDialogUtil(this);
        initTitleBar();
        initView();
    }

    private void initTitleBar() {
        titleBar = (ActionBarView) findViewById(R.id.title_bar);
        titleBar.setLeft(R.drawable.back, R.string.back);
        
        titleBar.setTitleText("邀请亲友");

        titleBar.setLeftOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                terminal();
            }
        });
    }

    /**
     * Hides the keyboard before finishing so it does not stay on screen over the previous page.
     */
    private void terminal() {
        hideSoftInput();
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.zoomout);
    }
    
    /**
     * Hides the keyboard for both input fields because either one may hold focus.
     */
    private void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
        imm.hideSoftInputFromWindow(relation.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(peopleMobile.getWindowToken(), 0);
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

    private void initView() {

        relation = (EditText) findViewById(R.id.people_relation);
        invite = (Button) findViewById(R.id.invite);
        selectContacts = findViewById(R.id.selectContacts);
        selectContacts.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                SelectContactDialog dialog = new SelectContactDialog(InvitePeopleActivity.this, R.style.NobackgroundDialog);
                dialog.setListener(new SelectContactDialog.SelectListener() {

                    @Override
                    public void select(int index) {
                        // Index 1 opens local contacts, any other index opens phone contacts; both
                        // use request code 1234, handled in onActivityResult.
                        if (index == 1) {
                            Intent i = new Intent(getApplicationContext(), SelectLocalContactsActivity.class);
                            startActivityForResult(i, 1234);
                            type = 2;
                        } else {
                            Intent i = new Intent(getApplicationContext(), SelectPhoneContactsActivity.class);
                            startActivityForResult(i, 1234);
                            type = 1;
                        }

                    }
                });

                // Place the dialog relative to the select button, accounting for title bar and status bar
                Rect frame = new Rect();
                // frame.top of the visible display frame is used as the status bar height when
                // placing the dialog.
                getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
                statusBarHeight = frame.top;
                int[] xy = new int[2];
                selectContacts.getLocationInWindow(xy);
                int x = xy[0];
                int y = xy[1];
                Window win = dialog.getWindow();
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                params.x = x;
                // Example: title bar 48 px, button y 300, status bar 24 gives params.y = -372, the
                // dialog's offset from its default position.
                params.y = -(titleBar.getHeight() + y + statusBarHeight);
                win.setAttributes(params);
                dialog.show();

            }
        });
        peopleMobile = (AutoCompleteTextView) findViewById(R.id.people_mobile);
        peopleMobile.requestFocus();
        // The adapter is assigned before the item listener runs, because the listener reads the
        // picked MiniContacts from it.
        adapter = new AutoCompleteTextAdapter(getApplicationContext());
        peopleMobile.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                name = ((MiniContacts) adapter.getItem(position)).getName();
                phone = ((MiniContacts) adapter.getItem(position)).getPhone();
                type = ((MiniContacts) adapter.getItem(position)).getType();
            }
        });
        peopleMobile.setAdapter(adapter);

        invite.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String mobile = peopleMobile.getText().toString();
                // Input passes when the text is itself a valid number, or when a contact was
                // picked earlier (phone set) and the text still equals that contact's name;
                // editing the name afterward fails unless the text becomes a valid number. A typed
                // valid number replaces any picked phone.
                if ((phone != null || p.matcher(mobile).matches()) && (p.matcher(mobile).matches() || mobile.equals(name))) {
                    if (p.matcher(mobile).matches()) {
                        phone = mobile;
                    }
                    if (StringUtil.isEmpty(phone)) {
                        CustomToast.showToast(InvitePeopleActivity.this, "请填写手机号码");
                    } else if (phone.equals(PreferencesUtil.getString(getApplicationContext(), "userAccount", "share_current_login_user_info"))) {
                        CustomToast.showToast(InvitePeopleActivity.this, "无法邀请自己成为亲友");
                    } else if (!p.matcher(phone).matches()) {
                        CustomToast.showToast(InvitePeopleActivity.this, "手机号码填写错误，请修改");
                        peopleMobile.requestFocus();
                    } else {
                        // Emoji are detected by length: if filterEmoji shortens the note, the note
                        // held emoji and the field is cleared instead of sending.
                        int l = relation.getText().toString().length();
                        String note = relation.getText().toString();
                        int length = StringUtil.filterEmoji(note).length();
                        if (l != length) {
                            CustomToast.showToast(getApplicationContext(), "暂不支持表情", CustomToast.SHOW_TIME);
                            relation.setText("");
                        } else {
                            note = relation.getText().toString();
                            commit();
                        }

                    }
                } else {
                    CustomToast.showToast(InvitePeopleActivity.this, "请填写正确的手机号码");
                }

            }
        });

    }

    /**
     * Sets status 0, the creation time and the initiator's id, icon, phone and username from
     * VelvivoApp and ContactsCache; only note, initiatorUsername and receiverPhoneNumber are sent
     * to the server.
     */
    private void commit() {
        record.setStatus(0);
        record.setCreateTime(new Date());
        record.setInitiatorAuthId(VelvivoApp.getCurrentUserId());
        record.setInitiatorIcon(ContactsCache.getSelf().getPicture());
        record.setInitiatorPhoneNumber(VelvivoApp.getCurrentUser());
        record.setInitiatorUsername(ContactsCache.getSelf().getUserName());
        record.setReceiverPhoneNumber(phone);
        String note;
        // An empty relation field gets a default note made from the initiator's username.
        if (StringUtil.isEmptyOrCharNull(relation.getText().toString())) {
            note = record.getInitiatorUsername() + "将你添加为亲友";
        } else {
            note = relation.getText().toString();
        }
        record.setNote(note);

        dialog.startProgressDialog("正在邀请");
        RequestParams params = new RequestParams();
        params.put("note", record.getNote());
        params.put("initiatorUsername", record.getInitiatorUsername());
        params.put("receiverPhoneNumber", record.getReceiverPhoneNumber());
        RestClient.post("/invite", params, new TextHttpResponseHandler() {
            
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                dialog.stopProgressDialog();
                switch (statusCode) {
                case 200:
                    // For 200 the response body is parsed as the new record's id; the record is
                    // saved locally only if that id is not already in the DAO.
                    FamilyMemberRecord target = VelvivoApp.getInstance().getDaoSession().getFamilyMemberRecordDao().load(Long.parseLong(responseString));
                    
                    if (target == null) {
                        record.setId(Long.parseLong(responseString));
                        FamilyRecordDBHelper.insertOrReplace(record);
                    }
                    CustomToast.showToastIntop(getApplicationContext(), "邀请消息已发出，请等待对方同意", 1);
                    invite.setEnabled(false);
                    // reset clears the number, the stored phone and the relation, and turns the
                    // button back on.
                    reset();
                    break;
                case 201:
                    // The invited user is not registered yet; offer to send an SMS reminder
                    ConfirmDialog confirm = new ConfirmDialog(InvitePeopleActivity.this, R.style.listview_AlertDialog_style, new ChoiceGroupsDialog.DialogDoneListener() {

                        @Override
                        public void onDone(Object param) {
                            // Opens the SMS app addressed to the invitee's number, prefilled with
                            // getSmsContent.
                            Uri uri = Uri.parse("smsto:" + phone);
                            Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                            it.putExtra("sms_body", getSmsContent());
                            startActivity(it);

                        }

                        @Override
                        public void onCancle() {
                            CustomToast.showToastIntop(getApplicationContext(), "请等待对方注册", 1);
                        }
                    });
                    confirm.setTitle("您邀请的用户未在童学会注册，是否允许发送一条短信提醒他？");
                    confirm.setCanceledOnTouchOutside(false);
                    confirm.show();
                    break;
                case 304:
                    CustomToast.showToastIntop(getApplicationContext(), "该联系人已在您的亲友圈", 1);
                    invite.setEnabled(false);
                    reset();
                    break;
                default:
                    break;
                }
            }
            
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                dialog.stopProgressDialog();
                
                // A 304 can arrive through either callback, so it is handled the same way in both;
                // 500 shows a general error, and other codes are ignored.
                switch (statusCode) {
                case 304:
                    CustomToast.showToastIntop(getApplicationContext(), "该联系人已在您的亲友圈,不能重复邀请", 1);
                    invite.setEnabled(false);
                    reset();
                    break;
                case 500:
                    Toast.makeText(InvitePeopleActivity.this, "出错啦，请稍后再试", 1).show();
                    break;
                default:
                    break;
                }
            }
        });
        
    }

    /**
     * Builds the SMS text from the initiator's username and an invitation to download the app.
     */
    private String getSmsContent() {
        StringBuilder sb = new StringBuilder();
        sb.append(record.getInitiatorUsername()).append("邀请你加入童学会，请点击下载 http://m.kidsapp.example/");
        return sb.toString();
    }

    AutoCompleteTextAdapter adapter;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from either contact picker: whitespace is stripped from the number (for example
        // "138 1234 5678" becomes "13812345678"), and the field shows the name so the check in the
        // invite click accepts it.
        if (requestCode == 1234 && resultCode == RESULT_OK) {
            String p = data.getExtras().getString("phone");
            String _name = data.getExtras().getString("name");
            p = p.replaceAll("\\s*", "");
            phone = p;
            name = _name;
            peopleMobile.setText(name);
        }

    }

    private void reset() {
        peopleMobile.setText("");
        phone = null;
        relation.setText("");
        invite.setEnabled(true);
    }

    /**
     * Back behaves like the title bar's back button, hiding the keyboard first.
     */
    @Override
    public void onBackPressed() {
        terminal();
    }

}

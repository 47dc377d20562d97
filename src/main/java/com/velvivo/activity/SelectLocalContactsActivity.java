/*
 * Shows the current user's contacts, grouped, in an expandable list, and handles a tap on a
 * contact in one of two ways chosen by the boolean "needReturn" intent extra: return the contact's
 * phone number and display name to the caller, or post an invite for that number to the server.
 * Before the list is built, a phone-to-status map is filled from local family-group relations and
 * stored family-member records and handed to the adapter. When the local database holds no groups
 * for the current user, the grouped contacts are fetched from the server and parsed. Invite
 * replies are saved as local records and shown as row text, toasts or an SMS offer.
 */
package com.velvivo.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVAnalytics;
import com.loopj.android.http.highversion.JsonHttpResponseHandler;
import com.loopj.android.http.highversion.RequestParams;
import com.loopj.android.http.highversion.TextHttpResponseHandler;
import com.velvivo.BaseActivity;
import com.velvivo.R;
import com.velvivo.VelvivoApp;
import com.velvivo.adapter.SelectGroupContactsViewAdapter;
import com.velvivo.cache.ContactsCache;
import com.velvivo.dao.CgRel;
import com.velvivo.dao.CgRelDao;
import com.velvivo.dao.Contacts;
import com.velvivo.dao.DaoSession;
import com.velvivo.dao.FamilyMemberRecord;
import com.velvivo.dao.Groups;
import com.velvivo.dao.GroupsDao;
import com.velvivo.net.RestClient;
import com.velvivo.util.ProgressDialogUtil;
import com.velvivo.util.ResponseJsonParseUtil;
import com.velvivo.util.db.FamilyRecordDBHelper;
import com.velvivo.view.ActionBarView;
import com.velvivo.view.CustomToast;
import com.velvivo.view.GroupContactsView;
import com.velvivo.view.dialog.ChoiceGroupsDialog;
import com.velvivo.view.dialog.ConfirmDialog;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class SelectLocalContactsActivity extends BaseActivity {
    private GroupContactsView groupContactsView;
    private SelectGroupContactsViewAdapter adapter;
    private DaoSession daoSession;
    private ActionBarView titleBar;
    private GroupsDao groupsDao;
    /**
     * Defaults to false and is set from the intent only after initView has run; that is harmless
     * because only the click listener reads it, at tap time.
     */
    boolean needReturn = false;
    /**
     * Maps a phone number to a status value: 3 for contacts in the user's "F" groups, otherwise
     * the status of a stored family-member record; a later put for the same number replaces the
     * earlier one.
     */
    private Map<String, Integer> contactsCache = new HashMap<String, Integer>();
    private ProgressDialogUtil dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_contacts_group);
        dialog = new ProgressDialogUtil(this);
        // initView fills the status map and builds the adapter before checkLocalData may start a
        // network fetch, so the list exists whether or not local data is present.
        initView();
        initTitle();
        checkLocalData();
        needReturn = getIntent().getBooleanExtra("needReturn", false);
    }

    private void initTitle() {
        titleBar = (ActionBarView) findViewById(R.id.title_bar);
        titleBar.setLeft(R.drawable.back, R.string.invite_people);
        titleBar.setTitleText("选择联系人");
        titleBar.setLeftOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // overridePendingTransition right after finish sets the exit animation used for
                // this close.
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

    @Override
    protected void onPause() {
        super.onPause();
        AVAnalytics.onPause(this);

    }

    /**
     * Only the presence of group rows whose MemberOf is the current user is checked; one or more
     * rows means local data is used as is, and zero rows triggers the server fetch.
     */
    private void checkLocalData() {
        daoSession = VelvivoApp.getInstance().getDaoSession();
        groupsDao = daoSession.getGroupsDao();

        QueryBuilder<Groups> qb = groupsDao.queryBuilder();
        qb.where(GroupsDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser()));
        List<Groups> groups = qb.list();
        if (groups.size() == 0) {
            // 联系人表为空，在线获取
            initGroupContacts();
        }
    }


    /**
     * Collects statuses in two passes over the database: first every contact linked through CgRel
     * to the user's groups of type "F" gets 3, then each stored family-member record sets its
     * receiver's status. Example: a number found in an "F" group and also in a record with status
     * 1 ends as 1, because the record loop runs second.
     */
    private void initFamilyMember() {
        QueryBuilder<Groups> qb = VelvivoApp.getInstance().getDaoSession().getGroupsDao()
                .queryBuilder();
        qb.where(GroupsDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser()),
                GroupsDao.Properties.GroupType.eq("F"));
        List<Groups> _groups = qb.list();

        if (_groups != null && _groups.size() > 0) {
            for (Groups g : _groups) {
                QueryBuilder<CgRel> qbCgRel = VelvivoApp.getInstance()
                        .getDaoSession().getCgRelDao().queryBuilder();
                qbCgRel.where(CgRelDao.Properties.GroupsId.eq(g.getId()));

                List<CgRel> cgRels = qbCgRel.list();
                for (CgRel cg : cgRels) {
                    // Relations whose contact is not in ContactsCache are skipped and add no
                    // entry.
                    Contacts c = ContactsCache.get(cg.getContactsId());
                    if (c != null) {
                        contactsCache.put(c.getPhoneNumber(), 3);
                    }
                }
            }
        }

        // Loaded after the group pass so that record statuses take precedence over the fixed 3.
        List<FamilyMemberRecord> fs = FamilyRecordDBHelper.loadMyRecord();
        if (fs != null && fs.size() > 0) {
            for (FamilyMemberRecord f : fs) {
                contactsCache.put(f.getReceiverPhoneNumber(), f.getStatus());
            }
        }
    }

    /**
     * Only a 200 reply is parsed into the local tables; other success codes and every failure are
     * ignored, and nothing here refreshes the list, which notifyDataChange does.
     */
    private void initGroupContacts() {
        RestClient.get("contacts/groups", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONArray response) {
                switch (statusCode) {
                    case 200:
                        ResponseJsonParseUtil.parseGroupContacts(response);
                        break;
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
            }

        });
    }

    private void initView() {
        initFamilyMember();
        groupContactsView = (GroupContactsView) this
                .findViewById(R.id.select_group_contacts_view);
        // Inflating with the list as parent but attachToRoot false gives the header the parent's
        // layout params without adding it to the list directly.
        groupContactsView.setHeaderView(LayoutInflater
                .from(getApplicationContext()).inflate(
                        R.layout.contacts_group_list_head_view, groupContactsView,
                        false));
        // A null indicator removes the default expand/collapse arrow from group rows.
        groupContactsView.setGroupIndicator(null);
        adapter = new SelectGroupContactsViewAdapter(getApplicationContext(),
                groupContactsView);
        // Set after initFamilyMember has filled the map, since initView calls it first.
        adapter.setContactsCache(contactsCache);
        adapter.setClickListener(new SelectGroupContactsViewAdapter.ItemClick() {
            @Override
            public void onClick(int groupPosition, int childPosition,
                                boolean isLastChild, final View v, ViewGroup parent) {
                Contacts contact = (Contacts) adapter.getChild(groupPosition,
                        childPosition);
                // Without needReturn the tap ends the activity with RESULT_OK and the contact's
                // phone and relation name as extras; with it the activity stays open and sends an
                // invite.
                if (!needReturn) {
                    Intent i = new Intent();
                    i.putExtra("phone", contact.getPhoneNumber());
                    i.putExtra("name", contact.getRelationShow());
                    setResult(RESULT_OK, i);
                    finish();
                    overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
                } else {
                    // The tapped row view is passed on so a 200 reply can update that row's tips
                    // and accept views.
                    commit(contact.getPhoneNumber(), v);
                }
            }
        });
        groupContactsView.setAdapter(adapter);
    }

    /**
     * Builds a local record with status 0 and type 0 from the current user and the self entry in
     * ContactsCache, but posts only note, initiatorUsername and receiverPhoneNumber. The progress
     * dialog is stopped in both callbacks so it closes on any reply.
     */
    private void commit(final String phone, final View v) {
        final FamilyMemberRecord record = new FamilyMemberRecord();
        record.setStatus(0);
        record.setCreateTime(new Date());
        record.setInitiatorAuthId(VelvivoApp.getCurrentUserId());
        record.setInitiatorIcon(ContactsCache.getSelf().getPicture());
        record.setInitiatorPhoneNumber(VelvivoApp.getCurrentUser());
        record.setInitiatorUsername(ContactsCache.getSelf().getUserName());
        record.setReceiverPhoneNumber(phone);
        record.setType(0);
        record.setNote("将你添加为亲友");

        dialog.startProgressDialog("正在添加");
        RequestParams params = new RequestParams();
        params.put("note", record.getNote());
        params.put("initiatorUsername", record.getInitiatorUsername());
        params.put("receiverPhoneNumber", record.getReceiverPhoneNumber());
        RestClient.post("/invite", params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  String responseString) {
                dialog.stopProgressDialog();
                // The reply body is parsed as the new record's id, and the record is stored before
                // the status switch, so it is saved for 200, 201 and 304 alike.
                record.setId(Long.parseLong(responseString));
                FamilyRecordDBHelper
                        .insertOrReplace(record);
                switch (statusCode) {
                    // 200: the accept view in the tapped row is hidden and the tips text shown in
                    // its place, plus a toast.
                    case 200:
                        TextView tips = ((TextView) v.findViewById(R.id.tips));
                        ((TextView) v.findViewById(R.id.accept))
                                .setVisibility(View.GONE);
                        tips.setVisibility(View.VISIBLE);
                        tips.setText("等待对方验证");
                        CustomToast.showToastIntop(
                                getApplicationContext(),
                                "邀请消息已发出，请等待对方同意", 1);
                        break;
                    // 201: a confirm dialog asks whether to send an SMS; confirming opens the
                    // messaging app for the number with a prefilled body, cancelling only shows a
                    // toast.
                    case 201:
                        ConfirmDialog confirm = new ConfirmDialog(
                                SelectLocalContactsActivity.this,
                                R.style.listview_AlertDialog_style,
                                new ChoiceGroupsDialog.DialogDoneListener() {

                                    @Override
                                    public void onDone(Object param) {
                                        Uri uri = Uri.parse("smsto:" + phone);
                                        Intent it = new Intent(
                                                Intent.ACTION_SENDTO, uri);
                                        it.putExtra("sms_body",
                                                getSmsContent(record.getInitiatorUsername()));
                                        startActivity(it);
                                    }

                                    @Override
                                    public void onCancle() {
                                        CustomToast.showToastIntop(
                                                getApplicationContext(),
                                                "请等待对方注册",
                                                1);
                                    }
                                });
                        confirm.setTitle("您添加的用户未在童学会注册，是否允许发送一条短信提醒他？");
                        // Taps outside the dialog do not dismiss it, so the user must answer
                        // through its buttons.
                        confirm.setCanceledOnTouchOutside(false);
                        confirm.show();
                        break;
                    // 304 on the success path shows a toast saying the contact is already in the
                    // circle.
                    case 304:
                        CustomToast.showToastIntop(getApplicationContext(),
                                "该联系人已在您的亲友圈", 1);
                        break;
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                dialog.stopProgressDialog();
                // Only 304 and 500 get a message here; any other failure code just closes the
                // progress dialog.
                switch (statusCode) {
                    case 304:
                        CustomToast.showToastIntop(getApplicationContext(),
                                "该联系人已在您的亲友圈,不能重复邀请",
                                1);
                        break;
                    case 500:
                        Toast.makeText(SelectLocalContactsActivity.this,
                                "出错啦，请稍后再试", Toast.LENGTH_LONG).show();
                        break;
                }
            }
        });
    }

    /**
     * Body is the inviter's name followed by fixed invite text and a download address.
     */
    private String getSmsContent(String name) {
        StringBuilder sb = new StringBuilder();
        sb.append(name)
                .append("邀请你加入童学会，请点击下载 ")
                .append("http://m.download.example/");
        return sb.toString();
    }

    /**
     * updateData must run before notifyDataSetChanged so the redraw uses the reloaded data; public
     * so code outside this class can refresh the list, for example after the grouped contacts have
     * been fetched.
     */
    public void notifyDataChange() {
        adapter.updateData();
        adapter.notifyDataSetChanged();
    }
}

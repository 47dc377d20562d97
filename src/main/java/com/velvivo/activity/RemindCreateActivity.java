/*
 * Builds one reminder for a subject and posts it to the server, then closes the screen. onCreate
 * fills the Remind from intent extras and the current user, and initView sets up the time picker
 * and a default recipient list of just the user. The activity and its adapter share the contacts
 * list and the selectedGroups map. The contact picker returns a group map, which
 * processSelectedGroups flattens into contacts. commit checks the input, sends the recipients,
 * stores the reminder locally when the user is among them, and tells whichever list screen matches
 * the reminder type.
 */
package com.velvivo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVAnalytics;
import com.loopj.android.http.highversion.RequestParams;
import com.loopj.android.http.highversion.TextHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvivo.BaseActivity;
import com.velvivo.R;
import com.velvivo.VelvivoApp;
import com.velvivo.cache.ContactsCache;
import com.velvivo.dao.Contacts;
import com.velvivo.dao.Groups;
import com.velvivo.dao.Remind;
import com.velvivo.dao.RemindSubjectRel;
import com.velvivo.fragment.show.CookbookListFragment;
import com.velvivo.fragment.show.NoticeListFragment;
import com.velvivo.net.RestClient;
import com.velvivo.util.DateUtils;
import com.velvivo.util.ProgressDialogUtil;
import com.velvivo.util.StringUtil;
import com.velvivo.util.db.GroupDBHelper;
import com.velvivo.util.db.RemindDBHelper;
import com.velvivo.view.ActionBarView;
import com.velvivo.view.CustomToast;
import com.velvivo.view.NoScrollGridView;
import com.velvivo.view.RoundImageView;
import com.velvivo.view.dialog.WheelDatePickerDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;

/**
 * 创建一条提醒.
 */

public class RemindCreateActivity extends BaseActivity {

    /**
     * Request code used to start the contact picker; onActivityResult only reads the picker's
     * result when this code comes back.
     */
    private static final int request_code_select_contacts = 1122;
    /**
     * Index 0 always holds an empty Contacts that renders as the add cell, so the real recipients
     * start at index 1; commit and the adapter both rely on this offset.
     */
    List<Contacts> contacts = new ArrayList<>();
    /**
     * Selected groups keyed by group id as a string. The map goes to the picker and comes back
     * from it, and the delete button edits its member lists in place.
     */
    HashMap<String, Groups> selectedGroups = new HashMap<>();
    NoScrollGridView peopleGridView;
    ActionBarView titleBar;
    EditText remark;
    View timeView;
    TextView time;
    private PeopleAdapter adapter;
    private ProgressDialogUtil dialog;
    /**
     * Reminder being assembled. remindTime stays null until a time is confirmed in the picker, and
     * commit refuses to send while it is null.
     */
    Remind remind = new Remind();
    /**
     * Set by commit when the current user is one of the recipients; the success callback reads it
     * to decide whether to save the reminder locally.
     */
    boolean remindSelf = false;
    private static final String format = "yyyy年MM月dd日 HH:mm";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remind_create);
        // Both extras fall back to 0 when the caller did not supply them.
        remind.setSubjectId(getIntent().getLongExtra("subjectId", 0));
        remind.setType(getIntent().getIntExtra("type", 0));
        // The cast to int keeps only the low 32 bits of the long user id.
        remind.setCreateAuthId((int) VelvivoApp.getCurrentUserId());
        remind.setCreateTime(new Date());
        dialog = new ProgressDialogUtil(this);
        initTitle();
        initView();
    }

    private void initTitle() {
        titleBar = (ActionBarView) findViewById(R.id.title_bar);
        titleBar.setTitleText(R.string.remind_setting);
        titleBar.setLeft(R.drawable.back, R.string.back);
        titleBar.setRightText(R.string.post);
        titleBar.setRightOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commit();
            }
        });
        titleBar.setLeftOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                terminal();
            }
        });
    }

    private void initView() {
        remark = (EditText) findViewById(R.id.remark);
        timeView = findViewById(R.id.time_rl);
        time = (TextView) findViewById(R.id.time);
        timeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WheelDatePickerDialog datePicker = new WheelDatePickerDialog(RemindCreateActivity.this, R.style.listview_AlertDialog_style);
                datePicker.setWheelDoneListener(new WheelDatePickerDialog.OnWheelDone() {
                    @Override
                    public void onConfirm(String dateString) {
                        // The picker's string is parsed with the same pattern the label uses to
                        // format the time.
                        Date createTime = DateUtils.stringToDate(dateString,
                                format);
                        // A past time is rejected with a toast and leaves the earlier choice, if
                        // any, in remind unchanged.
                        if (createTime.getTime() < (new Date()).getTime()) {
                            CustomToast.showToast(getApplicationContext(),
                                    "提醒时间必须大于当前时间");
                            return;
                        }
                        time.setText("提醒时间:" + DateUtils.format(format, createTime));
                        remind.setRemindTime(createTime);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                // The tip about hours before 8 or after 22 is only shown to the user; nothing here
                // enforces it.
                datePicker.setTips("请注意:提醒时间早于8时，晚于22点需要被提醒人接受才生效");
                // The picker cannot start earlier than the moment it is opened; the minute limits
                // and step below are passed as given.
                datePicker.setMinDate((new Date()).getTime());
                datePicker.setMaxMins(11);
                datePicker.setMinMins(0);
                datePicker.setMinStep(5);
                datePicker.show();
            }
        });
        // The label starts at the current time, but remindTime is still null, so the user must
        // pick a time before posting.
        time.setText("提醒时间:"
                + DateUtils.format(format,
                new Date()));
        // Placeholder for the add cell, then the current user as the only initial recipient.
        contacts.add(new Contacts());
        contacts.add(ContactsCache.getSelf());
        // Falls back to class groups when the user has no family groups.
        List<Groups> groups = GroupDBHelper.getMyFamilyGroups();
        if (groups == null || groups.size() == 0) {
            groups = GroupDBHelper.getMyClassGroups();
        }
        if (groups != null && groups.size() > 0) {
            // The first group becomes the default selection, and its member list is replaced with
            // only the user, so the picker opens with just the user selected.
            Groups defaultGroup = groups.get(0);
            List<Contacts> members = new ArrayList<Contacts>();
            members.add(ContactsCache.getSelf());
            defaultGroup.setContactMembers(members);
            selectedGroups.put(String.valueOf(defaultGroup.getId()), defaultGroup);
            // The grid and adapter are only built when a group was found; otherwise the screen
            // finishes.
            peopleGridView = (NoScrollGridView) findViewById(R.id.peoples);
            adapter = new PeopleAdapter(getApplicationContext());
            peopleGridView.setAdapter(adapter);
        } else {
            CustomToast.showToast(getApplicationContext(), "获取群组失败，无法创建提醒");
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == request_code_select_contacts) {
                // The picker's map replaces the current selection wholesale rather than being
                // merged into it.
                selectedGroups = (HashMap<String, Groups>) data.getSerializableExtra("select_groups");
                processSelectedGroups(selectedGroups);
            }
        }
    }

    /**
     * Rebuilds contacts as the placeholder plus every member of every selected group, deduplicated
     * by uniqueId. Order follows HashMap iteration, not the order of selection. Example: groups
     * {1,2} and {2,3} give the placeholder plus 1, 2 and 3, each once.
     */
    private void processSelectedGroups(HashMap<String, Groups> selectedGroups) {
        contacts.clear();
        contacts.add(new Contacts());
        HashMap<String, Contacts> cMap = new HashMap<>();
        for (String key : selectedGroups.keySet()) {
            Groups g = selectedGroups.get(key);
            if (g.getContactMembers() != null && g.getContactMembers().size() > 0) {
                for (Contacts c : g.getContactMembers()) {
                    cMap.put(String.valueOf(c.getUniqueId()), c);
                }
            }
        }
        for (String key : cMap.keySet()) {
            contacts.add(cMap.get(key));
        }

        adapter.notifyDataSetChanged();
    }


    private void commit() {
        if (remind.getRemindTime() == null) {
            CustomToast.showToast(getApplicationContext(), "请选择提醒时间");
        } else {
            String note = remark.getText().toString();
            int length = note.length();
            // Emoji are detected by length change: "hi😀" has length 4, but only 2 after filtering,
            // so the note is refused.
            if (length != StringUtil.filterEmoji(note).length()) {
                CustomToast.showToast(getApplicationContext(), "暂不支持表情,请删除后再试", CustomToast.SHOW_TIME);
                return;
            }
            dialog.startProgressDialog("正在发送，请稍后...");
            remind.setNote(remark.getText().toString());
            List<RemindSubjectRel> rels = new ArrayList<>();
            long me = VelvivoApp.getCurrentUserId();
            remindSelf = false;
            StringBuilder sb = new StringBuilder();
            // Skips the placeholder at index 0. Each recipient adds "id," to the auth string, e.g.
            // ids 7 and 9 give "7,9," with the trailing comma kept. The current user's relation
            // gets status 1 and every other recipient gets 0.
            if (contacts.size() > 1) {
                for (int i = 1; i < contacts.size(); i++) {
                    sb.append(contacts.get(i).getUniqueId()).append(",");
                    RemindSubjectRel rel = new RemindSubjectRel();
                    rel.setRemindAuthId(contacts.get(i).getUniqueId().intValue());
                    // The Long id is unboxed and compared to me by value.
                    if (contacts.get(i).getUniqueId() == me) {
                        rel.setStatus(1);
                        remindSelf = true;
                    } else {
                        rel.setStatus(0);
                    }
                    rels.add(rel);
                }
                // With no recipients, rels is not set and auths is sent as an empty string.
                remind.setRels(rels);
            }
            RequestParams params = new RequestParams();
            params.put("note", remind.getNote());
            params.put("remindTimeLong", remind.getRemindTime().getTime());
            params.put("auths", sb.toString());
            params.put("subjectId", remind.getSubjectId());
            params.put("type", remind.getType());
            // The post is asynchronous; the progress dialog stays up until one of the callbacks
            // stops it.
            RestClient.post("/remind", params, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    dialog.stopProgressDialog();
                    Toast.makeText(getApplicationContext(), "发送失败，请稍后再试", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    dialog.stopProgressDialog();
                    Toast.makeText(getApplicationContext(), "发送成功", Toast.LENGTH_LONG).show();
                    // The response body is taken as the new reminder id; a non-numeric body throws
                    // NumberFormatException here.
                    long remindId = Long.parseLong(responseString);
                    remind.setId(remindId);
                    if (remindSelf) {
                        RemindDBHelper.save(remind);
                    }
                    // Routes by type: 2 goes to the notice list, 0 and 1 to the subject list, and
                    // 3 to the cookbook list, each only if that screen currently has an instance.
                    // Other types notify no screen.
                    if (remind.getType() == 2) {
                        if (NoticeListFragment.getInstance() != null) {
                            NoticeListFragment.getInstance().notifyWhenRemindCreate(remind);
                        }
                    } else if (remind.getType() == 1 || remind.getType() == 0) {
                        if (ShowSubjectListActivity.getInstance() != null) {
                            ShowSubjectListActivity.getInstance().notifyWhenRemindCreate(remind);
                        }
                    } else if (remind.getType() == 3) {
                        if (CookbookListFragment.getInstance() != null) {
                            CookbookListFragment.getInstance().notifyWhenRemindCreate(remind);
                        }
                    }
                    // The screen only closes on success; after a failure it stays open so the user
                    // can post again.
                    terminal();

                }

            });
        }
    }

    /**
     * Hides the keyboard before finishing, then replaces the default exit animation.
     */
    private void terminal() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(remark.getWindowToken(), 0);
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.zoomout);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes the activity; terminal is still called so the
        // keyboard is hidden and the custom transition is applied.
        super.onBackPressed();
        terminal();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics session tracking needs this paired with onPause.
        AVAnalytics.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AVAnalytics.onPause(this);
    }

    /**
     * Reads the activity's contacts and selectedGroups directly, so any change to them must be
     * followed by notifyDataSetChanged.
     */
    class PeopleAdapter extends BaseAdapter {

        private Context context;

        PeopleAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types keep a recycled add cell from being handed to a contact position,
            // since the holder fields that are filled depend on the type.
            return 2;
        }

        /**
         * The first cell is the "add" button, all others show a contact.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public int getCount() {
            return contacts.size();
        }

        @Override
        public Object getItem(int position) {
            return contacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they shift after a contact is deleted.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Only the holder fields for this view's type are set; the others stay null.
            if (convertView == null) {
                holder = new ViewHolder();
                if (getItemViewType(position) == 1) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.remind_people_list_item_for_add, null);
                    holder.add = convertView.findViewById(R.id.add);
                } else {
                    convertView = LayoutInflater.from(context).inflate(R.layout.remind_people_list_item, null);
                    holder.avatar = (RoundImageView) convertView.findViewById(R.id.avatar);
                    holder.delete = (ImageView) convertView.findViewById(R.id.delete);
                    holder.name = (TextView) convertView.findViewById(R.id.name);
                    holder.relation = (TextView) convertView.findViewById(R.id.relation);
                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (getItemViewType(position) == 1) {
                // Passes the current selection to the picker under "selected_groups"; the result
                // is read back under "select_groups".
                holder.add.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(context, RemindSelectLocalContactsActivity.class);
                        i.putExtra("selected_groups", selectedGroups);
                        startActivityForResult(i, request_code_select_contacts);
                    }
                });

            } else {

                // The contact is removed from each selected group's member list as well as from
                // contacts, so a later processSelectedGroups or picker launch does not bring it
                // back. i-- recheck the index that the removal has shifted into.
                holder.delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (selectedGroups.size() > 0) {
                            for (String key : selectedGroups.keySet()) {
                                Groups g = selectedGroups.get(key);
                                if (g.getContactMembers() != null && g.getContactMembers().size() > 0) {
                                    for (int i = 0; i < g.getContactMembers().size(); i++) {
                                        if (g.getContactMembers().get(i).getUniqueId().longValue() == contacts.get(position).getUniqueId()) {
                                            g.getContactMembers().remove(i);
                                            i--;
                                        }
                                    }
                                }
                            }
                        }
                        // Removes by the position captured when the view was bound.
                        contacts.remove(position);
                        notifyDataSetChanged();
                    }
                });
                // The picture path is appended to a fixed image base address.
                ImageLoader.getInstance().displayImage("http://image.app.example/" + contacts.get(position).getPicture(), holder.avatar);
                // The name field shows the contact's relation display string; the relation view is
                // not filled.
                holder.name.setText(contacts.get(position).getRelationShow());
            }
            return convertView;
        }

        class ViewHolder {
            RoundImageView avatar;
            TextView name;
            TextView relation;
            ImageView delete;
            View add;
        }

    }

}

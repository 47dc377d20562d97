/*
 * Shows pending family invitations and recommendations loaded from the local family-record table,
 * and lets the user accept an invitation. onCreate builds the title bar and two contact-picker
 * rows. It then loads the records and shows either the list or, when there are none, a tips view.
 * Tapping the add button on a pending invitation row calls commit. commit posts the acceptance to
 * the server, stores the returned user, students and focus links locally, marks the record
 * accepted, seeds a local chat message and conversation, and opens the inviter's profile.
 * addFamilyMemberRecord lets other code push new records into the live screen through the static
 * instance.
 */
package com.velvivo.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.avos.avoscloud.AVAnalytics;
import com.loopj.android.http.highversion.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvivo.BaseActivity;
import com.velvivo.R;
import com.velvivo.VelvivoApp;
import com.velvivo.bean.UserInfo;
import com.velvivo.dao.Conversation;
import com.velvivo.dao.FamilyMemberRecord;
import com.velvivo.dao.Focus;
import com.velvivo.dao.Message;
import com.velvivo.dao.Student;
import com.velvivo.fragment.ConversationFragment;
import com.velvivo.net.RestClient;
import com.velvivo.task.InitUserInfo;
import com.velvivo.util.DateUtils;
import com.velvivo.util.ProgressDialogUtil;
import com.velvivo.util.StringUtil;
import com.velvivo.util.db.FamilyRecordDBHelper;
import com.velvivo.util.db.FocusDBHelper;
import com.velvivo.util.db.MessageDBHelper;
import com.velvivo.util.db.StudentDBHelper;
import com.velvivo.view.ActionBarView;
import com.velvivo.view.RoundImageView;

import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class NewFamilyActivity extends BaseActivity {
    private ActionBarView titleBar;
    private ListView recommendFamilyList;

    private View velvivoContactsRl;
    private View localContactsRl;
    private ProgressDialogUtil dialog;
    /**
     * Static reference to the live screen, so that addFamilyMemberRecord can be reached from
     * outside the activity.
     */
    private static NewFamilyActivity instance;

    private TextView tips;
    /**
     * Shared with the adapter: RecommendFamilyAdapter keeps this same list reference, so records
     * prepended through addRecord also appear here.
     */
    private List<FamilyMemberRecord> records;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_family);
        dialog = new ProgressDialogUtil(this);
        // Holds the current screen. getInstance returns null before onCreate has run and after
        // onDestroy.
        instance = this;
        initTitleBar();
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Compared against this so that destroying an older screen after a newer one has started
        // does not clear the newer reference.
        if (instance == this) {
            instance = null;
        }
    }

    public static NewFamilyActivity getInstance() {
        return instance;
    }

    private void initTitleBar() {
        titleBar = (ActionBarView) findViewById(R.id.title_bar);
        titleBar.setLeft(R.drawable.back, R.string.back);
        titleBar.setTitleText("新的亲友");
        titleBar.setLeftOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NewFamilyActivity.this.finish();
            }
        });

        titleBar.setRightIcon(R.drawable.invite_people);
        titleBar.setRightOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), InvitePeopleActivity.class);
                startActivity(i);
                NewFamilyActivity.this.overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
            }
        });
    }

    private void initView() {
        velvivoContactsRl = findViewById(R.id.velvivo_contacts_rl);
        localContactsRl = findViewById(R.id.local_contacts_rl);

        // Both picker rows pass needReturn=true and share request code 1234, so a result arriving
        // for this screen carries the same code whichever picker produced it.
        velvivoContactsRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), SelectLocalContactsActivity.class);
                i.putExtra("needReturn", true);
                startActivityForResult(i, 1234);
            }
        });

        localContactsRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), SelectPhoneContactsActivity.class);
                i.putExtra("needReturn", true);
                startActivityForResult(i, 1234);
            }
        });
        // Loaded once per onCreate; later records arrive through addFamilyMemberRecord rather than
        // a reload.
        records = FamilyRecordDBHelper.loadAll();
        initList();

    }

    private void initList() {
        recommendFamilyList = (ListView) findViewById(R.id.recommend_family_list);
        tips = (TextView) findViewById(R.id.tips);
        // A null or empty list shows the tips view instead of the list. initList is also rerun
        // from addFamilyMemberRecord, so both visibilities are set on every call, not just one.
        if (records == null || records.size() == 0) {
            recommendFamilyList.setVisibility(View.GONE);
            tips.setVisibility(View.VISIBLE);
        } else {
            tips.setVisibility(View.GONE);
            recommendFamilyList.setVisibility(View.VISIBLE);
            // A new adapter is created on each call, wrapping the activity's records list directly
            // rather than a copy.
            recommendFamilyList.setAdapter(new RecommendFamilyAdapter(getApplicationContext(), records));
        }
    }

    /**
     * When nothing was shown yet, the incoming list becomes records and initList builds an adapter
     * around it. Otherwise the batch is prepended to the existing adapter list. The first path
     * keeps the caller's list itself, so later prepends modify that list too.
     */
    public void addFamilyMemberRecord(List<FamilyMemberRecord> record) {
        if (records == null || records.size() == 0) {
            records = record;
            initList();
        } else {
            ((RecommendFamilyAdapter) recommendFamilyList.getAdapter()).addRecord(record);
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

    /**
     * Adapter over the family records with two row layouts chosen by record type. Type 0 uses the
     * invite item layout and gets a working add button; type 1 uses the recommend item layout.
     */
    class RecommendFamilyAdapter extends BaseAdapter {
        private List<FamilyMemberRecord> recordList;
        private Context context;

        public RecommendFamilyAdapter(Context context, List<FamilyMemberRecord> recordList) {
            this.recordList = recordList;
            this.context = context;
        }

        /**
         * addAll(0, ...) inserts the new batch ahead of existing rows and keeps the batch's own
         * order; e.g. existing [A,B] plus [C,D] becomes [C,D,A,B].
         */
        public void addRecord(List<FamilyMemberRecord> record) {
            recordList.addAll(0, record);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return recordList.size();
        }

        @Override
        public Object getItem(int i) {
            return recordList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Position doubles as id, so ids shift when addRecord prepends.
            return i;
        }

        @Override
        public int getItemViewType(int position) {
            // ListView requires this to be within [0, getViewTypeCount()), so record types must be
            // 0 or 1. Separate types also ensure a recycled view always comes from the same
            // layout.
            return recordList.get(position).getType();
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final FamilyMemberRecord record = recordList.get(i);
            int type = getItemViewType(i);
            ViewHolder vh;
            // Only a fresh view is inflated and its holder filled; recycled views reuse the holder
            // stored in the tag.
            if (view == null) {
                vh = new ViewHolder();

                if (type == 0) {
                    view = LayoutInflater.from(context).inflate(R.layout.notification_message_list_invite_item, null);
                    vh.join = (TextView) view.findViewById(R.id.join);
                    vh.avatar = (RoundImageView) view.findViewById(R.id.avatar);
                    vh.name = (TextView) view.findViewById(R.id.name);
                    vh.content = (TextView) view.findViewById(R.id.content);
                    vh.line = view.findViewById(R.id.line);
                    vh.time = (TextView) view.findViewById(R.id.time);
                } else if (type == 1) {
                    view = LayoutInflater.from(context).inflate(R.layout.notification_message_list_recommend_item, null);
                    vh.join = (TextView) view.findViewById(R.id.join);
                    vh.avatar = (RoundImageView) view.findViewById(R.id.avatar);
                    vh.name = (TextView) view.findViewById(R.id.name);
                    vh.content = (TextView) view.findViewById(R.id.content);
                    vh.line = view.findViewById(R.id.line);
                    vh.time = (TextView) view.findViewById(R.id.time);
                }
                // The layout's original join colors, content colors and join background are
                // captured once. A recycled row that was restyled as added can then be restored to
                // the pending look when it is reused for a pending record.
                vh.joinColors = vh.join.getTextColors();
                vh.contentColors = vh.content.getTextColors();
                vh.joinBackground = vh.join.getBackground();
                view.setTag(vh);
            } else {
                vh = (ViewHolder) view.getTag();
            }


            // When StringUtil.isEmptyOrCharNull reports the icon as empty, a bundled drawable URI
            // is loaded instead of the remote image.
            if (!StringUtil.isEmptyOrCharNull(record.getInitiatorIcon())) {
                ImageLoader.getInstance().displayImage("http://image.photo-host.example/" + record.getInitiatorIcon(), vh.avatar);
            } else {
                ImageLoader.getInstance().displayImage("drawable://2130837528", vh.avatar);
            }


            vh.name.setText(record.getInitiatorUsername());
            if (type == 0) {
                // Status 0 shows the button with its captured default styling and accepts the
                // invitation via commit. Any other status, including the 3 that commit writes,
                // shows the added label on a transparent background.
                if (record.getStatus() == 0) {
                    vh.join.setVisibility(View.VISIBLE);
                    vh.join.setText("添加");
                    vh.join.setTextColor(vh.joinColors);
                    vh.join.setBackgroundDrawable(vh.joinBackground);
                    vh.content.setTextColor(vh.contentColors);
                    // Final copy of the holder for the listener. The listener is rebound on every
                    // getView, so a recycled row always commits the record it currently shows.
                    final ViewHolder holder = vh;
                    vh.join.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            commit(record, holder);
                        }
                    });
                } else {
                    // Clearing the listener keeps a recycled row from accepting a record it no
                    // longer displays.
                    vh.join.setOnClickListener(null);
                    vh.content.setTextColor(getResources().getColor(R.color.black_content_text));
                    vh.join.setText("已添加");
                    vh.join.setTextColor(getResources().getColor(R.color.gray_font));
                    vh.join.setBackgroundResource(R.color.transparent);
                }
            } else if (type == 1) {
                if (record.getStatus() == 0) {
                    vh.join.setVisibility(View.VISIBLE);
                    vh.join.setText("添加");
                    vh.join.setTextColor(vh.joinColors);
                    vh.join.setBackgroundDrawable(vh.joinBackground);
                    vh.content.setTextColor(vh.contentColors);
                    vh.join.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    });
                } else {
                    vh.content.setTextColor(getResources().getColor(R.color.black_content_text));
                    vh.join.setText("已添加");
                    vh.join.setTextColor(getResources().getColor(R.color.gray_font));
                    vh.join.setBackgroundResource(R.color.transparent);
                }
            }


            // A missing create time is displayed as the current time.
            vh.time.setText(DateUtils.toSimpleDisplayTime(record.getCreateTime() == null ? new Date().getTime() : record.getCreateTime().getTime()));
            // The divider is hidden on the last row only; with three records, row 2 hides it while
            // rows 0 and 1 show it.
            if (i == getCount() - 1) {
                vh.line.setVisibility(View.GONE);
            } else {
                vh.line.setVisibility(View.VISIBLE);
            }
            vh.content.setText(record.getNote());
            return view;
        }

        /**
         * Per-row view cache stored in the row's tag, together with the layout's default styling
         * captured at inflation.
         */
        class ViewHolder {
            RoundImageView avatar;
            TextView name;
            TextView content;
            TextView join;
            TextView time;
            View line;
            ColorStateList joinColors;
            ColorStateList contentColors;
            Drawable joinBackground;
        }
    }

    /**
     * Posts the acceptance for one record, and the progress dialog started here is stopped in both
     * callbacks. vh is passed in, but on success the row is refreshed by notifying the whole
     * adapter.
     */
    private void commit(final FamilyMemberRecord record, final RecommendFamilyAdapter.ViewHolder vh) {
        dialog.startProgressDialog("正在添加");
        RestClient.post("/invite/agree/" + record.getId(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                new InitUserInfo().initGroupContacts();

                // The response body is mapped to UserInfo. Its user goes into the contacts table,
                // replacing any existing entry with the same key.
                UserInfo info = JSON.parseObject(response.toString(), UserInfo.class);
                VelvivoApp.getInstance().getDaoSession().getContactsDao().insertOrReplace(info.getUser());
                // Each student of the accepted user gets a Focus row of type 0 linking that user
                // to the student, and the student itself is stored or updated.
                for (Student s : info.getStudents()) {
                    Focus f = new Focus();
                    f.setFocusUserId(s.getUniqueId());
                    f.setFocusUserName(s.getUserName());
                    f.setTimestamp(new Date());
                    f.setType(0);
                    f.setUserId(info.getUser().getUniqueId());
                    f.setUserName(info.getUser().getUserName());
                    FocusDBHelper.insertOrUpdateFocus(f);
                    StudentDBHelper.insertOrUpdateStudent(s);
                }
                // Status 3 is not 0, so the next getView draws this row as added.
                record.setStatus(3);
                FamilyRecordDBHelper.insertOrReplace(record);
                Toast.makeText(NewFamilyActivity.this, "您已接受邀请，稍后可以在通讯录查看", Toast.LENGTH_LONG).show();
                InitUserInfo init = new InitUserInfo();
                init.initGroupContacts();
                init.initPermission();
                ((BaseAdapter) recommendFamilyList.getAdapter()).notifyDataSetChanged();
                // onPostExecute runs on the main thread after the empty background step. The chat
                // message and conversation are therefore created only after the rest of this
                // callback, including starting the profile screen, has run.
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... voids) {
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        Message message = new Message();
                        // The message uses the inviter's auth id as chat id and is owned by the
                        // current user. It has sender -1, type 1 and chat type 1, and its object
                        // id is a random 16-character string.
                        message.setChatId(String.valueOf(record.getInitiatorAuthId()));
                        message.setChatTime(System.currentTimeMillis());
                        message.setChatType(1);
                        message.setContent("你已经添加了" + record.getInitiatorUsername() + "，现在可以开始聊天了");
                        message.setObjectId(StringUtil.createRandomString(16));
                        message.setOwner(String.valueOf(VelvivoApp.getCurrentUserId()));
                        message.setRecordTime(System.currentTimeMillis());
                        message.setSender(String.valueOf(-1));
                        message.setStatus(0);
                        message.setType(1);
                        MessageDBHelper.saveOrUpdateMessage(message);
                        Conversation rm = new Conversation();
                        rm.fromMessage(message);
                        rm.setAvatar(record.getInitiatorIcon());
                        rm.setName(record.getInitiatorUsername());
                        // The conversation list is updated only when its fragment exists; the
                        // message is already saved, so it is stored either way.
                        if (ConversationFragment.getInstance() != null) {
                            ConversationFragment.getInstance().addItem(rm);
                        }

                    }
                }.execute();
                dialog.stopProgressDialog();
                Intent i = new Intent(getApplicationContext(), UserInfoActivity.class);
                // Opens the inviter's profile using the same auth id that keys the chat message.
                i.putExtra("userid", record.getInitiatorAuthId());
                startActivity(i);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Any failure, whatever the status code, shows the same connection message.
                dialog.stopProgressDialog();
                Toast.makeText(NewFamilyActivity.this, "无法连接服务器，请检查您的网络稍后再试", Toast.LENGTH_LONG).show();
            }
        });

    }

}

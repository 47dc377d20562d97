/*
 * Shows a pending student record beside the students of the same name the user already follows,
 * lets the user tick which of them are the same child, and posts the merge to the server. onCreate
 * reads the DecidedMessage from the intent before initView, which fills the header and hands the
 * same-name list to BabyListAdapter. The adapter keeps the ticked students in a map keyed by
 * unique id. The confirm handler reads that map to build a comma-separated id list that ends with
 * the undecided student's id. On success the message status becomes 2 and is saved locally and
 * pushed to the notifications screen, and AboutMeFragment reloads its followed list.
 */
package com.velvivo.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.loopj.android.http.highversion.RequestParams;
import com.loopj.android.http.highversion.TextHttpResponseHandler;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvivo.BaseActivity;
import com.velvivo.R;
import com.velvivo.dao.DecidedMessage;
import com.velvivo.dao.Student;
import com.velvivo.dao.StudentClass;
import com.velvivo.fragment.AboutMeFragment;
import com.velvivo.net.RestClient;
import com.velvivo.util.ProgressDialogUtil;
import com.velvivo.util.db.DecidedMessageDBHelper;
import com.velvivo.util.db.StudentDBHelper;
import com.velvivo.view.ActionBarView;
import com.velvivo.view.CustomListView;
import com.velvivo.view.CustomToast;
import com.velvivo.view.RoundImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * 解决待定学生信息列表中所显示的同名学生
 */
public class MergeStudentActivity extends BaseActivity {
    /**
     * Takes two %s arguments, and initView fills both from the undecided student's name.
     */
    private static final String TIPS_FORMAT = "本次登记的学生为%s，系统检测到您已关注了名为%s的学生，请您确认是否为同一个学生，如果是请选择合并学生信息以免造成信息混淆";
    private ActionBarView title;
    private TextView tips, newName, confirm, ignore;
    private RoundImageView newAvatar;
    private CustomListView babyList;
    private BabyListAdapter adapter;
    /**
     * Set from the intent in onCreate before initView runs, and read by the header, the adapter
     * and the merge request.
     */
    private DecidedMessage message;
    private Context mContext;
    private ProgressDialogUtil dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merge_student);
        // Must come before initView, which dereferences message; if the extra is absent, initView
        // throws and its catch reports the error.
        message = (DecidedMessage) getIntent().getSerializableExtra("message");
        dialog = new ProgressDialogUtil(this);
        mContext = this;
        initTitle();
        initView();
    }

    private void initTitle() {
        title = (ActionBarView) findViewById(R.id.title_bar);
        title.setTitleText("合并");
        title.setLeftIcon(R.drawable.back);
        title.setLeftOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.fade_in, R.anim.zoomout);
            }
        });
    }

    private void initView() {
        // Any exception while binding, such as a null message or a missing view, lands in the
        // catch below, and the screen stays partly bound.
        try {
            tips = (TextView) findViewById(R.id.tips);
            newName = (TextView) findViewById(R.id.new_name);
            newAvatar = (RoundImageView) findViewById(R.id.new_avatar);
            babyList = (CustomListView) findViewById(R.id.baby_list);
            confirm = (TextView) findViewById(R.id.confirm);
            ignore = (TextView) findViewById(R.id.ignore);
            tips.setText(String.format(TIPS_FORMAT, message.getUndecidedStudent().getUserName(), message
                    .getUndecidedStudent().getUserName()));
            newName.setText(message.getUndecidedStudent().getUserName());
            // The avatar URL is a fixed image host prefix with the student's picture name
            // appended.
            ImageLoader.getInstance().displayImage(
                    "http://image.sample.example/" + message.getUndecidedStudent().getPicture(), newAvatar);

            // The application context is used only for inflating rows and building the adapter's
            // LayoutInflater.
            adapter = new BabyListAdapter(getApplicationContext(), message.getSameNameStudents());
            babyList.setAdapter(adapter);
            confirm.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // An empty selection map means there is nothing to merge, so a toast is shown
                    // and no request or progress dialog starts.
                    if (adapter.getSelectStudents().size() == 0) {
                        CustomToast.showToast(getApplicationContext(), "请先选定要合并的学生");
                    } else {
                        // The dialog started here is stopped in both the failure and success
                        // callbacks, so each path closes it.
                        dialog.startProgressDialog("请稍后..");
                        // send request to merge students
                        RequestParams rp = new RequestParams();
                        StringBuilder sb = new StringBuilder();
                        // HashMap key order is unspecified: selected ids 12 and 34 with undecided
                        // id 56 give "12,34,56" or "34,12,56". The undecided id always comes last,
                        // with no trailing comma.
                        for (long id : adapter.getSelectStudents().keySet()) {
                            sb.append(id).append(",");
                        }
                        sb.append(message.getUndecidedStudentId());
                        rp.put("studentIds", sb.toString());
                        // Sends the message id so the server can tie the merge to this pending
                        // message.
                        rp.put("messageId", String.valueOf(message.getId()));
                        RestClient.post("undecided/message/merge", rp, new TextHttpResponseHandler() {

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString,
                                    Throwable throwable) {
                                // The activity stays open and the message status is untouched, so
                                // the user can press confirm again.
                                dialog.stopProgressDialog();
                                CustomToast.showToast(getApplicationContext(), "请稍后再试");
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                                // The followed list is refreshed only when a fragment instance
                                // exists.
                                if (AboutMeFragment.getInstance() != null) {
                                    AboutMeFragment.getInstance().initFocusBaby();
                                }
                                dialog.stopProgressDialog();
                                // Status 2 is written, then saved with insertOrUpdate so the local
                                // table matches. The same object goes to the notifications screen
                                // if one is open.
                                message.setStatus(2);
                                DecidedMessageDBHelper.insertOrUpdate(message);
                                if (NotificationsActivity.getInstance() != null) {
                                    NotificationsActivity.getInstance().updateDecidedMessage(message);
                                }
                                finish();
                                overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
                            }
                        });

                    }
                }
            });

            // Ignore closes the screen without a request or any change to the message.
            ignore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                    overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
                }
            });
        } catch (Exception e) {
            // getMessage() can be null for some exceptions, and that value is passed as is.
            AVAnalytics.onError(mContext, e.getMessage());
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
     * Lists the same-name students, using the row position as item id. The selection map, not the
     * row views, is the record of what is ticked.
     */
    class BabyListAdapter extends BaseAdapter {
        private Context context;
        private List<Student> students;
        private LayoutInflater inflater;
        // key:student uniqueid, value: student
        private Map<Long, Student> selectStudents;

        public BabyListAdapter(Context context, List<Student> students) {
            this.context = context;
            this.students = students;
            this.inflater = LayoutInflater.from(context);
            this.selectStudents = new HashMap<Long, Student>();
        }

        @Override
        public int getCount() {
            return students.size();
        }

        @Override
        public Object getItem(int position) {
            return students.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Returns the live map, not a copy, and the confirm handler reads its size and keys
         * directly.
         */
        public Map<Long, Student> getSelectStudents() {
            return this.selectStudents;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Student s = students.get(position);
            // A new row is inflated on every call and convertView is not reused, so each row gets
            // a fresh CheckBox and listener.
            View view = inflater.inflate(R.layout.mergence_message_item, null);
            RoundImageView avatar = (RoundImageView) view.findViewById(R.id.avatar);
            TextView name = (TextView) view.findViewById(R.id.name);
            final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            ImageLoader.getInstance().displayImage(
                    "http://image.sample.example/" + s.getPicture(), avatar);
            StringBuilder nameText = new StringBuilder(s.getUserName());
            // 设置班级
            List<StudentClass> classes = StudentDBHelper.getStudentClass(s.getUniqueId());
            if (classes != null && classes.size() > 0) {
                nameText.append("(");
                for (StudentClass c : classes) {
                    nameText.append(c.getClassName()).append(",");
                }
                // Drops the trailing comma, so classes A and B give "Name(A,B)". With no classes
                // the name stays bare.
                nameText.setLength(nameText.length() - 1);
                nameText.append(")");
            }
            name.setText(nameText.toString());
            // The ticked state is restored from the map before the listener is attached, so this
            // setChecked does not fire it and cannot alter the selection.
            checkBox.setChecked(selectStudents.containsKey(s.getUniqueId()));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The pop animation plays on both ticking and unticking.
                    addAnimation(checkBox);
                    if (isChecked) {
                        selectStudents.put(s.getUniqueId(), s);
                    } else {
                        selectStudents.remove(s.getUniqueId());
                    }
                }
            });
            return view;
        }

        private void addAnimation(View view) {
            // Keyframes grow the box from half size up to 1.3 and settle at 1.0, on both axes
            // together over 150 ms.
            float[] vaules = new float[] { 0.5f, 0.6f, 0.7f, 0.8f, 0.9f, 1f, 1.1f, 1.2f, 1.3f, 1.25f, 1.2f, 1.15f,
                    1.1f, 1.0f };
            AnimatorSet set = new AnimatorSet();
            ObjectAnimator a1 = ObjectAnimator.ofFloat(view, "scaleX", vaules);
            ObjectAnimator a2 = ObjectAnimator.ofFloat(view, "scaleY", vaules);
            set.playTogether(a1, a2);
            set.setDuration(150);
            set.start();
        }
    }
}

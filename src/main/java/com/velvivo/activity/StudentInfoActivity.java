/*
 * Shows one student's profile, loaded from the local database by the id in the launching intent.
 * The viewer can edit the birthday, sex and their own relation to the student, join the student's
 * classes, replace the avatar, or stop following the student. onCreate loads the student, initView
 * fills the views and builds the class list, and initEvent wires the editing dialogs to views that
 * initView has already found. Each field edit updates the shared Student object, writes it to the
 * local database, notifies the about-me fragment and posts only the changed field to the server. A
 * static instance exposes the open screen to other code.
 */
package com.velvivo.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aliyun.mbaas.oss.model.OSSException;
import com.avos.avoscloud.AVAnalytics;
import com.loopj.android.http.highversion.JsonHttpResponseHandler;
import com.loopj.android.http.highversion.RequestParams;
import com.loopj.android.http.highversion.TextHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvivo.BaseActivity;
import com.velvivo.Constants;
import com.velvivo.R;
import com.velvivo.VelvivoApp;
import com.velvivo.cache.ContactsCache;
import com.velvivo.dao.Focus;
import com.velvivo.dao.Student;
import com.velvivo.dao.StudentClass;
import com.velvivo.fragment.AboutMeFragment;
import com.velvivo.net.AbstractDeleteListener;
import com.velvivo.net.AbstractUploadFileListener;
import com.velvivo.net.AliyunOssClientService;
import com.velvivo.net.RestClient;
import com.velvivo.net.UploadFileListener;
import com.velvivo.task.CreateAVDefaultChatGroupTask;
import com.velvivo.task.InitUserInfo;
import com.velvivo.util.BitMapUtil;
import com.velvivo.util.DateUtils;
import com.velvivo.util.ProgressDialogUtil;
import com.velvivo.util.StringUtil;
import com.velvivo.util.db.StudentDBHelper;
import com.velvivo.view.ActionBarView;
import com.velvivo.view.CustomToast;
import com.velvivo.view.RoundImageView;
import com.velvivo.view.dialog.ChoiceGroupsDialog.DialogDoneListener;
import com.velvivo.view.dialog.ConfirmDialog;
import com.velvivo.view.dialog.DatepickerDialog;
import com.velvivo.view.dialog.NotitleConfimDialog;
import com.velvivo.view.dialog.NotitleConfimDialog.ConfirmListener;
import com.velvivo.view.dialog.SexChoiceDialog;
import com.velvivo.view.dialog.SexChoiceDialog.OnchangeListener;
import com.velvivo.view.dialog.TextInputDialog;
import com.velvivo.view.dialog.TextInputDialog.OperationListener;

import java.io.FileNotFoundException;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 宝宝信息界面
 * 
 */
public class StudentInfoActivity extends BaseActivity {
    /**
     * Birthday preselected in the date picker, in yyyyMMdd form, when the student has none stored.
     */
    static final String default_date = "20100101";

    TextView age;
    TextView zodiac;
    RoundImageView avatar;
    TextView name;
    TextView birthday;
    TextView constellation;
    TextView sex;
    TextView relation;
    /**
     * Clickable rows wrapping each field; initEvent attaches the edit handlers to these rows
     * rather than to the text views inside them.
     */
    View relationRl;
    View nameRl;
    View birthdayRl;
    View sexRl;

    Context context;

    /**
     * Bitmap of the avatar uploaded during this visit. It is set only by the upload callback and
     * recycled in onDestroy.
     */
    private Bitmap avatarBitmap;

    /**
     * Student being shown, looked up in getStudent. When no local record matches it is null, the
     * views stay unfilled and no edit handlers are attached.
     */
    private Student student;

    private ActionBarView titleBar;

    /**
     * Set in onCreate and cleared in finish, so getInstance returns null before creation and once
     * this screen has finished.
     */
    private static StudentInfoActivity instance;

    /**
     * Progress dialog shared by the join-class and cancel-follow requests; each of their callback
     * paths stops it.
     */
    private ProgressDialogUtil dialog;

    private Button cancelFocus;

    /**
     * Relation typed in the relation dialog, held here until the confirm dialog's onDone passes it
     * to modifyRelation.
     */
    String newRelation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.student_info);
        context = this;
        instance = this;
        dialog = new ProgressDialogUtil(this);
        // Order matters: initView and initEvent both read student, and initEvent uses the row
        // views that initView looks up.
        getStudent();
        initView();
        initEvent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics session timing is paired: resume here, pause in onPause.
        AVAnalytics.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AVAnalytics.onPause(this);
    }

    public static StudentInfoActivity getInstance() {
        return instance;
    }

    /**
     * Clears the static instance before finishing.
     */
    @Override
    public void finish() {
        instance = null;
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The field is null when no avatar was uploaded during this visit, so there is nothing to
        // recycle in that case.
        if (avatarBitmap != null && !avatarBitmap.isRecycled()) {
            avatarBitmap.recycle();
            avatarBitmap = null;
        }
    }

    @SuppressLint("ResourceAsColor")
    private void initView() {
        // Any exception during setup is reported to analytics with its message, and the rest of
        // the setup is skipped.
        try {
            titleBar = (ActionBarView) findViewById(R.id.title_bar);
            titleBar.setLeft(R.drawable.back, R.string.baby_box);
            titleBar.setTitleText(R.string.baby_info_title);

            // Back closes the screen with a zoom-out transition, the reverse of the zoom-in used
            // when opening the image screen.
            titleBar.setLeftOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                    overridePendingTransition(R.anim.fade_in, R.anim.zoomout);
                }
            });
            // The title bar is set up before this check, so the user can still go back when the
            // student could not be loaded.
            if (student == null) {
                CustomToast.showToast(getApplicationContext(), "查询学生信息失败");
                return;
            }
            avatar = (RoundImageView) findViewById(R.id.studuent_avatar);

            // A stored picture is a relative object key appended to the image host; without one, a
            // bundled drawable resource is displayed.
            if (!StringUtil.isEmptyOrCharNull(student.getPicture())) {
                ImageLoader
                        .getInstance()
                        .displayImage("http://images.example/" + student.getPicture(), avatar);
            } else {
                ImageLoader.getInstance().displayImage("drawable://2130837528", avatar);
            }
            avatar.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Both branches open the image screen with cropping enabled and type "baby".
                    // They differ only in pName, which is "none" when there is no picture yet.
                    Intent i = new Intent(context, ImageActivity.class);
                    if (!StringUtil.isEmptyOrCharNull(student.getPicture())) {
                        String pName = student.getPicture();
                        i.putExtra("pName", pName);
                        i.putExtra("cropImage", true);
                        i.putExtra("type", "baby");
                    } else {
                        i.putExtra("pName", "none");
                        i.putExtra("cropImage", true);
                        i.putExtra("type", "baby");
                    }
                    startActivity(i);
                    overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
                }
            });

            nameRl = (View) findViewById(R.id.rl_student_name);
            birthdayRl = (View) findViewById(R.id.rl_student_birthday);
            sexRl = (View) findViewById(R.id.rl_student_sex);
            relationRl = (View) findViewById(R.id.rl_student_relation);

            name = (TextView) findViewById(R.id.student_name);
            birthday = (TextView) findViewById(R.id.student_birthday);
            age = (TextView) findViewById(R.id.student_age);
            constellation = (TextView) findViewById(R.id.student_constellation);
            zodiac = (TextView) findViewById(R.id.student_zodiac);
            sex = (TextView) findViewById(R.id.student_sex);
            relation = (TextView) findViewById(R.id.student_relation);
            // Sex codes: -1 means not filled in, 1 is shown as male, and any other value is shown
            // as female.
            if (student.getSex() == -1) {
                sex.setText("未填写");
            } else {
                sex.setText(student.getSex() == 1 ? "男" : "女");
            }
            name.setText(student.getUserName());

            // The relation comes from the local follow record linking the current user to this
            // student.
            String relationstr = StudentDBHelper.getFoucsStudentRelation(VelvivoApp.getCurrentUserId(),
                    student.getUniqueId());
            // The full sentence is built only when the student has an appellation and the stored
            // relation is not "unknown" in any letter case. For example, relation 叔叔 and name 小明
            // give 我是小明的叔叔.
            if (!StringUtil.isEmptyOrCharNull(student.getAppellation()) && !relationstr.toLowerCase().equals("unknown")) {
                relationstr = new StringBuffer().append("我是").append(student.getUserName()).append("的")
                        .append(relationstr).toString();
            } else {
                relationstr = "未填写关系";
            }
            relation.setText(relationstr);

            // Birthdays are stored as yyyyMMdd strings. Without one, each derived field prompts
            // the user to pick a birthday first.
            if (StringUtil.isEmptyOrCharNull(student.getBirthday())) {
                birthday.setText(StringUtil.getTextWithDefaultValue(student.getBirthday(), null));
                constellation.setText("请先选择生日");
                zodiac.setText("请先选择生日");
                age.setText(String.valueOf("请先选择生日"));
            } else {
                // The stored date is parsed again for each derived field. For example, 20100101 is
                // shown as 2010-01-01 and feeds the zodiac, constellation and age calculations.
                birthday.setText(DateUtils.format("yyyy-MM-dd", DateUtils.stringToDate(student.getBirthday(), "yyyyMMdd")));
                String _zodiac = DateUtils.date2Zodica(DateUtils.stringToDate(student.getBirthday(), "yyyyMMdd"));
                String _constellation = DateUtils.date2Constellation(DateUtils.stringToDate(student.getBirthday(),
                        "yyyyMMdd"));
                constellation.setText(_constellation);
                zodiac.setText(_zodiac);
                int _age = DateUtils.age(student.getBirthday(), "yyyyMMdd");
                age.setText(String.valueOf(_age));
            }
            cancelFocus = (Button) findViewById(R.id.cancel_focus);

            LinearLayout schoolList = (LinearLayout) findViewById(R.id.school_list);
            // Cleared first so that building the list again does not append duplicate rows.
            schoolList.removeAllViews();
            for (int i = 0; i < student.getStudentClass().size(); i++) {
                final StudentClass sc = (StudentClass) student.getStudentClass().get(i);
                LinearLayout item;
                // Rows alternate between two layouts by index: even indexes (0, 2, ...) use
                // school_list_item_1 and odd indexes use school_list_item.
                if (i % 2 == 0) {
                    item = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.school_list_item_1, null);
                } else {
                    item = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.school_list_item, null);
                }
                TextView s = (TextView) item.findViewById(R.id.school);
                final Button join = (Button) item.findViewById(R.id.join);
                String text;
                // Without a school, the row shows only the class name. Otherwise the school's
                // short name is prefixed directly, with no separator.
                if (sc.getSchool() == null) {
                    text = sc.getClassName();
                } else {
                    text = sc.getSchool().getSimpleName() + sc.getClassName();
                }
                s.setText(text);
                // The join button is hidden for classes the local database already marks as
                // joined. For other classes it posts this class id to the server.
                if (StudentDBHelper.isJoinClass(sc.getClassId())) {
                    join.setVisibility(View.GONE);
                } else {
                    join.setVisibility(View.VISIBLE);
                    join.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.startProgressDialog("正在加入");
                            RequestParams p = new RequestParams();
                            p.put("clazzIds", sc.getClassId());
                            RestClient.post("baby/enter/clazz", p, new JsonHttpResponseHandler() {

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                    // On success the button is hidden and group contacts are
                                    // reloaded, so the new class appears among the contacts.
                                    dialog.stopProgressDialog();
                                    CustomToast.showToast(context, "成功加入班级");
                                    join.setVisibility(View.GONE);
                                    new InitUserInfo().initGroupContacts();
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, String responseString,
                                        Throwable throwable) {
                                    dialog.stopProgressDialog();
                                    // A 200 status here means the server accepted the request but
                                    // the handler did not deliver a JSON object, so it is handled
                                    // as a successful join. This path also starts the default chat
                                    // group task.
                                    if (statusCode == 200) {
                                        join.setVisibility(View.GONE);
                                        new InitUserInfo().initGroupContacts();
                                        new CreateAVDefaultChatGroupTask().execute();

                                        CustomToast.showToast(context, "成功加入班级");
                                    } else {
                                        CustomToast.showToast(context, "出错了，请稍后再试");
                                    }
                                }
                            });
                        }
                    });
                }
                schoolList.addView(item);
            }
        } catch (Exception e) {
            AVAnalytics.onError(context, e.getMessage());
        }
    }

    private void getStudent() {
        // The student id comes from the "student" extra; a missing extra yields 0, which is passed
        // to the database lookup like any other id.
        long id = getIntent().getLongExtra("student", 0);
        student = StudentDBHelper.getStudent(id);
    }

    /**
     * Returns a new callback on each call. When an upload finishes, that callback updates this
     * screen's avatar and the student's stored picture.
     */
    public UploadFileListener getListener() {

        return new BabyAvatarSaveCallback();
    }

    /**
     * Handles a finished avatar upload: it loads the local copy, deletes the old remote objects,
     * shows the new image and records the new key locally and on the server.
     */
    private class BabyAvatarSaveCallback extends AbstractUploadFileListener {

        @Override
        public void onSuccess(String uploadedPath) {
            Toast.makeText(context, "上传头像成功", Toast.LENGTH_LONG).show();
            try {
                // The local file name is the part of the uploaded path after its last underscore,
                // read from the head image directory. For example, a path x_abc.jpg reads abc.jpg
                // from that directory.
                avatarBitmap = BitMapUtil.getBitmap(Constants.getHeadImageDir()
                        + uploadedPath.substring(uploadedPath.lastIndexOf("_") + 1));
                // 删除原头像
                if (!StringUtil.isEmptyOrCharNull(student.getPicture())) {
                    // The old picture is removed under two keys: its own key, and an H_-prefixed
                    // key under avatar/ built from its file name. For example, avatar/p1.jpg also
                    // deletes avatar/H_p1.jpg.
                    AliyunOssClientService.deleteObject(student.getPicture(), new AbstractDeleteListener() {
                    });
                    String name = student.getPicture().substring(student.getPicture().lastIndexOf("/") + 1);
                    final String hObjectKey = new StringBuffer().append("avatar/").append("H_").append(name)
                            .toString();
                    AliyunOssClientService.deleteObject(hObjectKey, new AbstractDeleteListener() {
                    });
                }
                String name = uploadedPath.substring(uploadedPath.lastIndexOf("_") + 1);

                // 设置头像
                avatar.setImageBitmap(avatarBitmap);
                // The new key places the same underscore-suffix name under avatar/. It is saved
                // locally and on the server without reloading contacts.
                student.setPicture("avatar/" + name);
                updateStudentInfo("picture", student.getPicture(), false);
            } catch (OSSException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    private void initEvent() {
        // initView returns before finding these rows when student is null, so no handlers may be
        // attached in that case.
        if (student == null) {
            return;
        }
        relationRl.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // An empty or "unknown" appellation prefills the dialog with an empty string
                // instead.
                String old = student.getAppellation();
                if (StringUtil.isEmptyOrCharNull(old) || old.toLowerCase().equals("unknown")) {
                    old = "";
                } else {
                    old = student.getAppellation();
                }
                final TextInputDialog d = new TextInputDialog(context, R.style.listview_AlertDialog_style, "修改关系",
                        "请填写关系，例如：叔叔", 10, old);
                d.setInputType(InputType.TYPE_CLASS_TEXT);
                d.setSingleLine(true);

                d.setOperationListener(new OperationListener() {

                    @Override
                    public void onConfirm(String text) {
                        // Empty input leaves the dialog open and changes nothing. Otherwise the
                        // preview text is shown at once, but the change is sent only after the
                        // confirm dialog.
                        if (!StringUtil.isEmptyOrCharNull(text)) {
                            String relationtext = "我是" + student.getUserName() + text;
                            relation.setText(relationtext);
                            newRelation = text;
                            d.dismiss();
                            confirmRelation("请确认是否修改和学生的关系");
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                d.show();
            }
        });
        nameRl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name row is read-only for this user and only shows a hint.
                CustomToast.showToast(StudentInfoActivity.this, "您无法修改学生姓名，请联系老师修改");
            }
        });
        birthdayRl.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                DatepickerDialog datePicker = new DatepickerDialog(context, R.style.SampleTheme_Light);
                // The picker starts at the stored birthday or at default_date, and the latest date
                // it allows is today, formatted as yyyyMMdd.
                datePicker.setDefaultDate(StringUtil
                        .isEmpty(student.getBirthday()) ? default_date : student.getBirthday());
                datePicker.setMaxDates(DateUtils.format("yyyyMMdd", new Date()));
                datePicker.setOnPickDoneListener(new DatepickerDialog.OnPickDoneListener() {

                    @Override
                    public void onPickDone(String date) {
                        // Birthday and age go to the server as two separate update requests, and
                        // each request first writes the whole student to the local database. The
                        // age is recomputed from the picked date rather than read from the old
                        // value.
                        student.setBirthday(date);
                        birthday.setText(DateUtils.format("yyyy-MM-dd", DateUtils.stringToDate(date, "yyyyMMdd")));
                        updateStudentInfo("birthday", student.getBirthday(), false);
                        int _age = DateUtils.age(date, "yyyyMMdd");
                        age.setText(String.valueOf(_age));
                        student.setAge(_age);
                        updateStudentInfo("age", String.valueOf(_age), false);
                        String _zodiac = DateUtils.date2Zodica(DateUtils.stringToDate(date, "yyyyMMdd"));
                        String _constellation = DateUtils.date2Constellation(DateUtils.stringToDate(date, "yyyyMMdd"));
                        zodiac.setText(_zodiac);
                        constellation.setText(_constellation);
                    }
                });
                datePicker.show();
            }
        });

        sexRl.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                SexChoiceDialog sexChoice = new SexChoiceDialog(context, R.style.listview_AlertDialog_style);
                // The dialog starts at the current sex code, which may be -1 when none has been
                // chosen.
                sexChoice.setDefaultSex(student.getSex());
                sexChoice.setListner(new SexChoiceOnchangeListener());
                sexChoice.show();
            }

        });
        cancelFocus.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Confirming sends a delete for this student's follow record. The local cleanup in
                // cancelFocus runs on success, or on a 200 status that came back without a JSON
                // object.
                NotitleConfimDialog d = new NotitleConfimDialog(StudentInfoActivity.this,
                        R.style.listview_AlertDialog_style, new ConfirmListener() {

                            // Removes the follow locally and refreshes the about-me student list
                            // if that fragment exists. It then reloads group contacts and closes
                            // this screen, and finish also clears the static instance.
                            void cancelFocus() {
                                StudentDBHelper.cancelFocusStudent(student.getUniqueId());
                                if (AboutMeFragment.getInstance() != null) {
                                    AboutMeFragment.getInstance().initBabyList();
                                }
                                dialog.stopProgressDialog();
                                CustomToast.showToast(StudentInfoActivity.this, "已取消关注");
                                new InitUserInfo().initGroupContacts();
                                finish();
                            }

                            @Override
                            public void onConfirm(Object param) {
                                dialog.startProgressDialog("正在取消关注，请稍候");
                                RestClient.delete("baby/focus/" + student.getUniqueId(),
                                        new JsonHttpResponseHandler() {

                                            @Override
                                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                                cancelFocus();
                                            }

                                            @Override
                                            public void onFailure(int statusCode, Header[] headers,
                                                    String responseString, Throwable throwable) {
                                                // A 200 status here is treated as a completed
                                                // delete, as in the join-class handler.
                                                if (statusCode == 200) {
                                                    cancelFocus();
                                                } else {
                                                    dialog.stopProgressDialog();
                                                    CustomToast.showToast(StudentInfoActivity.this, "无法连接到服务器");
                                                }
                                            }
                                        });
                            }

                            @Override
                            public void onCancle() {
                            }
                        });
                StringBuilder sb = new StringBuilder();
                // The warning names the student and states that stopping the follow also leaves
                // that student's classes.
                sb.append("取消关心将退出").append(student.getUserName()).append("所在的班级,不再接收班级所有信息!");
                d.setContent(sb.toString());
                d.show();
            }
        });
    }

    /**
     * Maps the chosen value: "0" sets female and "1" sets male. Any other number leaves sex
     * unchanged but still sends the current value, and a non-numeric value makes parseInt throw.
     */
    class SexChoiceOnchangeListener implements OnchangeListener {
        @Override
        public void onChange(String value) {
            switch (Integer.parseInt(value)) {
            case 0:
                student.setSex(0);
                sex.setText("女");
                break;
            case 1:
                student.setSex(1);
                sex.setText("男");
                break;
            }
            updateStudentInfo("sex", String.valueOf(student.getSex()), false);
        }
    }

    private void confirmName(final String tips) {
        ConfirmDialog confirmDialog = new ConfirmDialog(context, R.style.listview_AlertDialog_style,
                new DialogDoneListener() {

                    @Override
                    public void onDone(Object param) {
                        student.setUserName(name.getText().toString());
                        updateStudentInfo("name", student.getUserName(), true);
                    }

                    @Override
                    public void onCancle() {
                        name.setText(student.getUserName());
                    }
                });
        confirmDialog.setTitle("请确认");
        confirmDialog.setContent(tips);
        confirmDialog.show();
    }

    /**
     * Asks the user to confirm the typed relation. onDone sends newRelation to the server, and
     * onCancle resets the shown text to 我是 plus the student's name.
     */
    private void confirmRelation(final String tips) {
        ConfirmDialog confirmDialog = new ConfirmDialog(context, R.style.listview_AlertDialog_style,
                new DialogDoneListener() {

                    @Override
                    public void onDone(Object param) {
                        modifyRelation(newRelation, student.getUniqueId(), student.getUserName());
                    }

                    @Override
                    public void onCancle() {
                        String relationtext = "我是" + student.getUserName();
                        relation.setText(relationtext);
                    }
                });
        confirmDialog.setTitle("请确认");
        confirmDialog.setContent(tips);
        confirmDialog.show();
    }

    class ReadOnlyTips implements OnClickListener {

        @Override
        public void onClick(View v) {
            CustomToast.showToast(context, "您没有权限修改" + student.getUserName() + "的信息", CustomToast.SHOW_TIME);
        }

    }

    /**
     * Writes the whole student to the local database and notifies the about-me fragment
     * synchronously, then posts only the changed key along with the student id. When initContact
     * is true, a 200 response also rebuilds the relation line from the local follow record and
     * reloads group contacts.
     */
    private void updateStudentInfo(final String key, final String value, final boolean initContact) {
        // update local DB
        StudentDBHelper.updateStudent(student);
        AboutMeFragment.getInstance().babyInfoChange(student);

        // update server DB
        RequestParams param = new RequestParams();
        param.put("id", String.valueOf(student.getUniqueId()));
        param.put(key, value);
        RestClient.post("/baby/update/", param, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // Only status 200 triggers the follow-up work; other success codes do nothing
                // beyond this switch.
                switch (statusCode) {
                case 200:
                    Log.d("user", "update userinfo success");
                    if (initContact) {
                        String relationtext = "我是" + student.getUserName()
                                + StudentDBHelper.getFoucsStudentRelation(VelvivoApp.getCurrentUserId(),
                                        student.getUniqueId());
                        relation.setText(relationtext);
                        new InitUserInfo().initGroupContacts();
                    }
                    break;
                default:
                    break;
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Failures are only logged; the local database and the shown values keep the new
                // data.
                Log.d("babyinfo", "update babyinfo failed");
            }
        });

    }

    /**
     * Posts the new relation with the student id and name. The local follow record is written only
     * after a 200 response.
     */
    private void modifyRelation(final String newRelation, final long studentId, final String studentName) {
        // update server DB
        RequestParams param = new RequestParams();
        param.put("studentId", studentId);
        param.put("relation", newRelation);
        param.put("studentName", studentName);
        RestClient.post("user/relation", param, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                switch (statusCode) {
                case 200:
                    new InitUserInfo().initGroupContacts();
                    // Builds a follow record of type 0 from the cached current user to this
                    // student, with the new relation and the current time, and stores it through
                    // the database helper.
                    Focus f = new Focus();
                    f.setUserId(ContactsCache.getSelf().getUniqueId());
                    f.setUserName(ContactsCache.getSelf().getUserName());
                    f.setType(0);
                    f.setFocusUserId(studentId);
                    f.setFocusUserName(studentName);
                    f.setTimestamp(new Date());
                    f.setRelation(newRelation);
                    StudentDBHelper.updateFocus(f);
                    AboutMeFragment.getInstance().babyInfoChange(student);
                    break;
                default:
                    break;
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // On failure the local follow record is left as it was, and only a toast is shown.
                CustomToast.showToast(context, "修改关系失败，请稍后再试", Toast.LENGTH_LONG);
            }
        });
    }
}

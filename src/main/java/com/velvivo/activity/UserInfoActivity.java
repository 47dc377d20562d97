/*
 * Shows the profile of another user, whose id comes from the "userid" intent extra, first from
 * local caches and the greenDAO database and then refreshed from the server. onCreate runs
 * initData first, which fills the shared contacts field from ContactsCache and sets up the chat
 * and call buttons. initFocusStudent comes next because it reads that field, and getUserInfo comes
 * last because it only queues a network request. That request's success handler replaces contacts,
 * stores it and the user's students when the user counts as a friend, and repaints through
 * initUser and initFocusStudent. The alias row opens a dialog whose confirmation updates the local
 * alias table, both caches, the visible labels and the server.
 */
package com.velvivo.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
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
import com.velvivo.adapter.StudentAdapter;
import com.velvivo.bean.UserInfo;
import com.velvivo.cache.ContactsCache;
import com.velvivo.cache.UserAliasCache;
import com.velvivo.dao.CgRel;
import com.velvivo.dao.CgRelDao;
import com.velvivo.dao.Contacts;
import com.velvivo.dao.ContactsDao;
import com.velvivo.dao.Focus;
import com.velvivo.dao.Groups;
import com.velvivo.dao.Student;
import com.velvivo.dao.UserAlias;
import com.velvivo.dao.UserAliasDao;
import com.velvivo.fragment.GroupContactsFragment;
import com.velvivo.net.RestClient;
import com.velvivo.task.UpdateUserInfoTask;
import com.velvivo.util.CheckPermissionUtil;
import com.velvivo.util.PreferencesUtil;
import com.velvivo.util.StringUtil;
import com.velvivo.util.db.FocusDBHelper;
import com.velvivo.util.db.StudentDBHelper;
import com.velvivo.view.ActionBarView;
import com.velvivo.view.CustomListView;
import com.velvivo.view.dialog.UserAliasInputDialog;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class UserInfoActivity extends BaseActivity {

    private ActionBarView titleBar;

    private ImageView head;
    private TextView name, signature, email;
    private ImageView sex;
    private TextView startChat;
    private TextView makeCall;
    private TextView alias;
    /**
     * Profile being shown: null until initData finds it in ContactsCache or the server response
     * arrives. Every click handler reads it, and the head and alias handlers return early when it
     * is null.
     */
    private Contacts contacts;
    /**
     * Starts true and is cleared only when the user is missing from ContactsCache. It decides
     * whether server data is written to the local database.
     */
    boolean isMyfriend = true;
    private ContactsDao contactsDao;

    private Context context;
    private CustomListView listView;
    private View babyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_info);
        this.context = this.getApplicationContext();
        // 0 is the default when the extra is missing, and initData treats it as a failed lookup.
        userid = this.getIntent().getLongExtra("userid", 0l);
        // Viewing oneself opens the editable profile screen and closes this one.
        if (userid == VelvivoApp.getCurrentUserId()) {
            Intent intent = new Intent(this.context, PersonalInfoEditActivity.class);
            startActivity(intent);
            finish();
        }
        // Both DAOs are fetched before initData and the alias dialog handler use them.
        this.contactsDao = VelvivoApp.getInstance().getDaoSession().getContactsDao();
        this.aliasDao = VelvivoApp.getInstance().getDaoSession().getUserAliasDao();
        // initData must run before initFocusStudent, which reads contacts. getUserInfo goes last
        // because its callback repaints the same views later.
        this.initView();
        this.initData();
        this.initFocusStudent();
        this.initEvent();
        getUserInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with AVAnalytics.onPause below, so that the visible session of this screen is
        // recorded.
        AVAnalytics.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AVAnalytics.onPause(this);
    }

    private void initView() {
        this.titleBar = (ActionBarView) this.findViewById(R.id.title_bar);
        this.titleBar.setLeft(R.drawable.back, R.string.back);
        this.titleBar.setTitleText(R.string.user_info_detail);
        this.head = (ImageView) this.findViewById(R.id.head_picture);
        this.name = (TextView) this.findViewById(R.id.real_name);
        this.signature = (TextView) this.findViewById(R.id.signature);
        this.email = (TextView) this.findViewById(R.id.email);
        this.sex = (ImageView) this.findViewById(R.id.sex);
        this.startChat = (TextView) this.findViewById(R.id.start_chat);
        this.makeCall = (TextView) this.findViewById(R.id.make_call);
        this.alias = (TextView) this.findViewById(R.id.alias);
        this.listView = (CustomListView) this.findViewById(R.id.list);
        this.babyView = findViewById(R.id.mybaby_rl);
    }

    /**
     * Shows the children list only when contacts exists, CheckPermissionUtil accepts the user as a
     * friend, and StudentDBHelper returns at least one followed student for userid; every other
     * case hides the whole section. It runs once with cached data and again after the server
     * response, so the section can appear later.
     */
    private void initFocusStudent() {
        if (contacts == null || !CheckPermissionUtil.isMyFriend(contacts.getUniqueId())) {
            babyView.setVisibility(View.GONE);
            return;
        }
        List<Student> students = StudentDBHelper.getFcousStudents(userid);
        if (students == null || students.size() == 0) {
            babyView.setVisibility(View.GONE);
        } else {
            babyView.setVisibility(View.VISIBLE);
            listView.setAdapter(new StudentAdapter(this, students));
        }
    }

    private void getUserInfo() {
        // A failed request is ignored, which leaves the screen with whatever the caches supplied.
        RestClient.get("user/" + userid, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The JSON body is parsed into a UserInfo holding the user and a students list.
                UserInfo info = JSON.parseObject(response.toString(),
                        UserInfo.class);
                info.getUser().setUniqueId(info.getUser().getUniqueId());
                contacts = info.getUser();
                // When the server sends no relation label, the viewer's alias wins over the user
                // name. userAlias was set in initData, so it is null if the user was not cached.
                if (StringUtil.isEmptyOrCharNull(contacts.getRelationShow())) {

                    if (userAlias != null
                            && !StringUtil.isEmptyOrCharNull(userAlias.getAlias())) {
                        contacts.setRelationShow(userAlias.getAlias());
                    } else {
                        contacts.setRelationShow(contacts.getUserName());
                    }
                }
                // Only users already in the cache are written to the database, with memberOf set
                // to the current user.
                if (isMyfriend) {
                    info.getUser().setMemberOf(VelvivoApp.getCurrentUser());
                    VelvivoApp.getInstance().getDaoSession().getContactsDao().insertOrReplace(info.getUser());
                }
                initUser();
                // Each student becomes a Focus record of type 0 that links the student to the
                // viewed user with the current time. For non-friends the records are built but
                // nothing is stored.
                for (Student s : info.getStudents()) {
                    Focus f = new Focus();
                    f.setFocusUserId(s.getUniqueId());
                    f.setFocusUserName(s.getUserName());
                    f.setTimestamp(new Date());
                    f.setType(0);
                    f.setUserId(info.getUser().getUniqueId());
                    f.setUserName(info.getUser().getUserName());
                    if (isMyfriend) {
                        FocusDBHelper.insertOrUpdateFocus(f);
                        StudentDBHelper.insertOrUpdateStudent(s);
                    }
                }
                // Runs again after the database writes, so a newly stored friend's students show
                // up.
                initFocusStudent();
            }
        });
    }

    /**
     * userid comes from the intent. userAlias is the viewer's alias for that user, read in
     * initData and reused by the server callback.
     */
    private long userid;
    private UserAliasDao aliasDao;
    UserAlias userAlias;

    @SuppressLint("ResourceAsColor")
    private void initData() {
        if (this.userid == 0) {
            Toast.makeText(context, "读取用户信息失败", Toast.LENGTH_LONG).show();
        } else {
            // ContactsCache is keyed by the user id as a string. A miss hides chat and skips the
            // call checks, the avatar and the alias row.
            contacts = ContactsCache.get(String.valueOf(userid));
            if (contacts == null) {
                isMyfriend = false;
                startChat.setVisibility(View.GONE);
            } else {
                QueryBuilder<Contacts> sqb = contactsDao.queryBuilder();
                sqb.where(ContactsDao.Properties.UniqueId.eq(VelvivoApp.getCurrentUserId()), ContactsDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser()));
                if (!isMyfriend) {
                    startChat.setVisibility(View.GONE);
                } else {
                    startChat.setVisibility(View.VISIBLE);
                    startChat.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // 发起或者打开聊天窗口
                            Intent i = new Intent(context, ChattingActivity.class);
                            // The chat screen gets the user id as a string and chatType 1, and it
                            // replaces this screen.
                            i.putExtra("chatId", String.valueOf(userid));
                            i.putExtra("chatType", 1);
                            startActivity(i);
                            UserInfoActivity.this.finish();
                            UserInfoActivity.this.overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
                        }
                    });
                }
                // Must come after the cache lookup, because every branch of the call check reads
                // contacts.
                checkMakecallPermission();
                // The avatar loads only when a picture name exists; the name is appended to a
                // fixed image host path.
                if (!StringUtil.isEmptyOrCharNull(contacts.getPicture())) {
                    ImageLoader.getInstance().displayImage(
                            "http://images.example/" + contacts.getPicture(),
                            head);
                }
                // Fills the alias row from the stored alias; initUser below decides the name line.
                userAlias = UserAliasCache.get(userid);
                if (userAlias != null && !StringUtil.isEmptyOrCharNull(userAlias.getAlias())) {
                    alias.setText(userAlias.getAlias());
                }

                initUser();
            }

        }

    }

    /**
     * Decides whether the call button is shown by trying up to four rules in order. Rule one: the
     * user is a friend. Rule two: the user holds a non-"N" role in some group whose type is not
     * "F". Rule three: the user belongs to a group listed in the managerGroupIds preference. Rule
     * four: the current user holds a non-"N" role in a non-"F" group that also contains this user.
     * A matching rule still hides the button when the phone number is empty. The method expects
     * contacts to be non-null, as initData guarantees.
     */
    private void checkMakecallPermission() {
        if (contacts != null && CheckPermissionUtil.isMyFriend(contacts.getUniqueId())) {
            if (!StringUtil.isEmptyOrCharNull(contacts.getPhoneNumber())) {
                makeCall.setVisibility(View.VISIBLE);
                makeCall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ACTION_CALL dials at once instead of showing the dialer, and Android
                        // requires the CALL_PHONE permission for it. The number is read at click
                        // time, so later updates to contacts are used.
                        Intent i = new Intent("android.intent.action.CALL", Uri.parse("tel:" + contacts.getPhoneNumber()));
                        startActivity(i);
                    }
                });
            } else {
                makeCall.setVisibility(View.GONE);
            }
        } else {
            // Hidden first, so every path below ends hidden unless a rule turns the button on.
            makeCall.setVisibility(View.GONE);
            QueryBuilder<CgRel> qb = VelvivoApp.getInstance().getDaoSession()
                    .getCgRelDao().queryBuilder();
            // This is the second check. If any group other than type "F" holds this user with a
            // TypeInGroup other than "N", calling is offered at once when the user has a phone
            // number.
            qb.where(CgRelDao.Properties.ContactsId.eq(userid), CgRelDao.Properties.TypeInGroup.notEq("N"));
            List<CgRel> ls = qb.list();
            if (ls != null && ls.size() > 0) {
                for (CgRel c : ls) {
                    // Rows whose group is missing locally are skipped, and type "F" groups never
                    // grant calling. A non-"F" group without a phone number does not return, so
                    // the loop and later rules still run, though none can show the button.
                    Groups g = VelvivoApp.getInstance().getDaoSession().getGroupsDao().load(c.getGroupsId());
                    if (g == null) continue;
                    if (g.getGroupType().equals("F")) {
                        continue;
                    } else if (!StringUtil.isEmptyOrCharNull(contacts.getPhoneNumber())) {
                        makeCall.setVisibility(View.VISIBLE);
                        makeCall.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent("android.intent.action.CALL", Uri.parse("tel:" + contacts.getPhoneNumber()));
                                startActivity(i);
                            }
                        });
                        return;
                    }
                }
            }
            // Third rule. The preference holds the ids of groups the current user manages, and
            // each int from the parsed array is widened to long to match GroupsId.
            String managerGroupIds = PreferencesUtil.getString(context, PreferencesUtil.getKey("managerGroupIds"), "manager_group_info");
            List<Long> classGroupId = new ArrayList<Long>();
            if (!StringUtil.isEmptyOrCharNull(managerGroupIds)) {
                int[] managerGroupArrayIds = StringUtil.stringformatArray(managerGroupIds);
                for (int groupId : managerGroupArrayIds) {
                    classGroupId.add((long) groupId);
                }

            }
            QueryBuilder<CgRel> cgqb = VelvivoApp.getInstance().getDaoSession().getCgRelDao().queryBuilder();
            cgqb.where(CgRelDao.Properties.ContactsId.eq(userid), CgRelDao.Properties.GroupsId.in(classGroupId));
            List<CgRel> classGroupRels = cgqb.list();
            // Any membership in those groups settles the result here, so the fourth rule runs only
            // when there is none.
            if (classGroupRels != null && classGroupRels.size() > 0) {
                if (!StringUtil.isEmptyOrCharNull(contacts.getPhoneNumber())) {
                    makeCall.setVisibility(View.VISIBLE);
                    makeCall.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent("android.intent.action.CALL", Uri.parse("tel:" + contacts.getPhoneNumber()));
                            startActivity(i);
                        }
                    });
                } else {
                    makeCall.setVisibility(View.GONE);
                }
            } else {
                // Look for a non-"F" group of the current user that also contains this user
                QueryBuilder<CgRel> cqb = VelvivoApp.getInstance().getDaoSession()
                        .getCgRelDao().queryBuilder();
                // Fourth rule: starts from the current user's own non-"N" memberships.
                cqb.where(CgRelDao.Properties.ContactsId.eq(VelvivoApp.getCurrentUserId()),
                        CgRelDao.Properties.TypeInGroup.notEq("N"));
                List<CgRel> cl = cqb.list();
                if (cl != null && cl.size() > 0) {
                    for (CgRel c : cl) {
                        Groups g = VelvivoApp.getInstance().getDaoSession().getGroupsDao().load(c.getGroupsId());
                        if (g == null) continue;
                        if (g.getGroupType().equals("F")) {

                        } else {
                            QueryBuilder<CgRel> q = VelvivoApp.getInstance().getDaoSession()
                                    .getCgRelDao().queryBuilder();
                            q.where(CgRelDao.Properties.GroupsId.eq(c.getGroupsId()), CgRelDao.Properties.ContactsId.eq(userid));
                            // greenDAO's unique() returns null for no row and throws when more
                            // than one row matches, so each group and user pair is expected at
                            // most once.
                            CgRel rel = q.unique();
                            // The first shared non-"F" group settles the result; groups that do
                            // not contain this user are skipped.
                            if (rel != null) {
                                if (!StringUtil.isEmptyOrCharNull(contacts.getPhoneNumber())) {
                                    makeCall.setVisibility(View.VISIBLE);
                                    makeCall.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent i = new Intent("android.intent.action.CALL", Uri.parse("tel:" + contacts.getPhoneNumber()));
                                            startActivity(i);
                                        }
                                    });
                                } else {
                                    makeCall.setVisibility(View.GONE);
                                }
                                return;
                            } else {
                                continue;
                            }
                        }
                    }
                    // No shared group was found, so the button stays hidden.
                    return;
                }
            }
        }
    }

    /**
     * Fills the name, sex icon, signature and email from contacts. A null contacts, or any other
     * failure inside, is reported to AVAnalytics instead of crashing the screen.
     */
    private void initUser() {
        try {
            // The alias is looked up again by the contact's own id, so an alias saved from the
            // dialog is picked up on the next call.
            UserAlias alias = UserAliasCache.get(contacts.getUniqueId().longValue());
            if (alias != null && !StringUtil.isEmptyOrCharNull(alias.getAlias())) {
                this.name.setText(alias.getAlias());
            } else {
                this.name.setText(StringUtil.getTextWithDefaultValue(
                        contacts.getUserName(), ""));
            }

            // null and -1 both hide the icon. 1 shows the male icon, and any other value, for
            // example 0 or 2, shows the female one.
            if (contacts.getSex() != null && contacts.getSex() != -1) {
                sex.setVisibility(View.VISIBLE);
                sex.setImageResource(contacts.getSex() == 1 ? R.drawable.icon_sex_male
                        : R.drawable.icon_sex_female);
            } else {
                sex.setVisibility(View.GONE);
            }
            if (!StringUtil.isEmptyOrCharNull(contacts.getSignature())) {
                this.signature.setText(StringUtil.getTextWithDefaultValue(
                        contacts.getSignature(), null));
            } else {
                // Empty values hide their whole row rather than showing a blank line.
                this.findViewById(R.id.signature_rl).setVisibility(View.GONE);
            }

            if (!StringUtil.isEmptyOrCharNull(contacts.getEmail())) {
                this.email.setText(StringUtil.getTextWithDefaultValue(
                        contacts.getEmail(), null));
            } else {
                this.findViewById(R.id.email_rl).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            AVAnalytics.onError(context, e.getMessage());
        }
    }

    private void initEvent() {
        // Back hands the possibly edited contacts to the caller under "user" with RESULT_OK before
        // closing.
        this.titleBar.setLeftOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.putExtra("user", contacts);
                setResult(RESULT_OK, intent);
                finish();
                UserInfoActivity.this.overridePendingTransition(
                        R.anim.fade_in, R.anim.zoomout);
            }
        });

        this.head.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (contacts == null) return;
                Intent i = new Intent(getApplicationContext(),
                        ImageActivity.class);
                // ImageActivity always receives a pName, which is "none" when no picture is set.
                if (!StringUtil.isEmptyOrCharNull(contacts.getPicture())) {
                    i.putExtra("pName", contacts.getPicture());
                } else {
                    i.putExtra("pName", "none");
                }
                startActivity(i);
                UserInfoActivity.this.overridePendingTransition(R.anim.zoomin,
                        R.anim.fade_out);
            }

        });
        View aliasRl = findViewById(R.id.rl_user_alias);
        aliasRl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (contacts == null) return;
                // The dialog is prefilled with the current relation label, or with an empty string
                // when there is none, and it also receives the phone number.
                UserAliasInputDialog d = new UserAliasInputDialog(UserInfoActivity.this,
                        R.style.listview_AlertDialog_style, "备注信息", "", 20,
                        StringUtil.isEmptyOrCharNull(contacts.getRelationShow()) ? "" : contacts.getRelationShow(),contacts.getPhoneNumber());
                d.setInputType(InputType.TYPE_CLASS_TEXT);
                d.setOperationListener(new UserAliasInputDialog.OperationListener() {
                    @Override
                    public void onConfirm(String text) {
                        try {

                            // Nothing happens when the confirmed text equals the current label.
                            // Text that StringUtil.isEmptyOrCharNull accepts marks the alias for
                            // removal.
                            if (contacts != null && (contacts.getRelationShow() == null || !contacts.getRelationShow().equals(text))) {
                                boolean isDel = false;
                                if (StringUtil.isEmptyOrCharNull(text)) {
                                    isDel = true;
                                }
                                long authId = VelvivoApp.getCurrentUserId();
                                // The alias row is keyed by the viewer (authId) and the viewed
                                // user (targetAuthId).
                                UserAlias existingAlias = (UserAlias) aliasDao.queryBuilder()
                                        .where(UserAliasDao.Properties.AuthId.eq(authId), UserAliasDao.Properties.TargetAuthId
                                                .eq(userid)).unique();
                                if (existingAlias == null) {
                                    // Removing an alias that was never stored does nothing, so
                                    // contacts, caches and server stay untouched.
                                    if (isDel) {
                                        return;
                                    } else {
                                        existingAlias = new UserAlias(null, userid, authId, text, contacts.getNickName(), new Date());
                                        aliasDao.insert(existingAlias);
                                    }
                                } else {
                                    // On removal the alias falls back to the user name. Example:
                                    // with user name "u1" and empty text, text becomes "u1", which
                                    // is written as the alias, the relation label and both screen
                                    // labels, while the server receives a DELETE.
                                    existingAlias.setRelationShow(contacts.getUserName());
                                    if (isDel) {
                                        text = existingAlias.getRelationShow();
                                    }
                                    existingAlias.setAlias(text);
                                    aliasDao.update(existingAlias);
                                }
                                // The local database and both caches are updated before the UI, so
                                // other screens that read the caches see the new label.
                                contacts.setRelationShow(text);
                                contactsDao.update(contacts);
                                UserAliasCache.setCache(existingAlias);
                                ContactsCache.setCache(contacts);
                                name.setText(text);
                                alias.setText(text);
                                // The group contacts list is refreshed only if that fragment
                                // currently exists.
                                if (GroupContactsFragment.getInstance() != null) {
                                    GroupContactsFragment.getInstance().notifyDataChange();
                                }
                                if (isDel) {
                                    // The responses to these server calls are not examined.
                                    RestClient.delete("/contacts/alias/" + userid, new JsonHttpResponseHandler());
                                } else {
                                    RequestParams params = new RequestParams();
                                    params.put("targetAuthId", String.valueOf(userid));
                                    params.put("alias", text);
                                    RestClient.post("/contacts/alias", params, new JsonHttpResponseHandler());
                                }
                                // UpdateUserInfoTask receives the updated contacts as its single
                                // argument.
                                new UpdateUserInfoTask().execute(new Contacts[]{contacts});
                            }
                        } catch (Exception ex) {
                            // Any exception during the update is reported to AVAnalytics, and the
                            // dialog result is dropped.
                            AVAnalytics.onError(context, ex.getMessage());
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                d.show();
            }
        });


    }
}

/*
 * Loads the signed-in user's data from the server and writes it into the local DAO session and
 * preferences. The constructor starts each request in turn without waiting, and every request is
 * asynchronous, so the handlers may finish in any order. Profile, children, schools, classes and
 * focus rows go to the database, while points and manager group ids go to preferences. Unread
 * leave counts feed LeaveCountService and any live main screens. Contacts are reloaded at most
 * once per five-minute window, tracked by the app's last-load time.
 */
package com.velvivo.task;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.highversion.AsyncHttpClient;
import com.loopj.android.http.highversion.JsonHttpResponseHandler;
import com.velvivo.VelvivoApp;
import com.velvivo.activity.MainActivity;
import com.velvivo.bean.UserInfo;
import com.velvivo.dao.Contacts;
import com.velvivo.dao.Focus;
import com.velvivo.dao.Leave;
import com.velvivo.dao.LeaveDao;
import com.velvivo.dao.Student;
import com.velvivo.dao.StudentClass;
import com.velvivo.dao.StudentClassRel;
import com.velvivo.dao.StudentSchool;
import com.velvivo.fragment.AboutMeFragment;
import com.velvivo.fragment.ShowTopFragment;
import com.velvivo.net.AsyncHttpClientFactory;
import com.velvivo.net.RestClient;
import com.velvivo.service.LeaveCountService;
import com.velvivo.util.PreferencesUtil;
import com.velvivo.util.ResponseJsonParseUtil;
import com.velvivo.util.db.FocusDBHelper;
import com.velvivo.util.db.LeaveDBHelper;
import com.velvivo.util.db.StudentDBHelper;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.Date;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 初始化用户信息
 */
public class InitUserInfo {


    /**
     * Five minutes in milliseconds (1000 × 60 × 5 = 300000). The constructor skips the contacts
     * request when the last load is more recent than this.
     */
    private final long default_load_contacts_interval = 1000 * 60 * 5;

    /**
     * Loads nothing; callers then invoke the public init methods they need one by one.
     */
    public InitUserInfo() {
        //Nothing to do;
    }

    /**
     * Fires the requests one after another without waiting for replies, so no step here may rely
     * on an earlier reply having arrived.
     */
    public InitUserInfo(Context context) {


        //获取用户基本信息
        getUserinfo();

        //获取白名单权限
        initPermission();

        //获取班级老师更多权限
        initTeacherPermission();

        //获取通讯录
        if (System.currentTimeMillis() - VelvivoApp.getLastLoadContactsTime() > default_load_contacts_interval) {
            // Example: a last load 200000 ms ago is under 300000, so the request is skipped, while
            // one 400000 ms ago triggers it. Only initGroupContacts' handlers refresh that time.
            initGroupContacts();
        }
        //获取备注信息
        initUserAlias();

        //获取未读邀请数量
        initLeaveUnread();
    }


    /**
     * 获取用户个人信息
     */
    private void getUserinfo() {

        RestClient.get("user/" + VelvivoApp.getCurrentUserId(), new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                UserInfo userInfo = JSON.parseObject(response.toString(), UserInfo.class);
                try {
                    // Points are read from the raw JSON rather than the bean. A missing user or
                    // point field is only logged, and the rest of the save still runs.
                    int point = response.getJSONObject("user").getInt("point");
                    PreferencesUtil.putInt(VelvivoApp.getInstance(), VelvivoApp.getCurrentUser() + "_point", point);
                } catch (JSONException e) {
                    e.printStackTrace();
                }//总积分
                //保存本人
                Contacts myself = userInfo.getUser();
                if (myself != null) {
                    // Stamps the row with the current user before insertOrReplace overwrites any
                    // stored row with the same key.
                    myself.setMemberOf(VelvivoApp.getCurrentUser());
                    VelvivoApp.getInstance().getDaoSession().getContactsDao().insertOrReplace(myself);
                }
                //保存本人关注：只考虑本人，不考虑家人
                FocusDBHelper.deleteAllFocusInfoOfMine();
                //保存本人孩子
                for (Student student : userInfo.getStudents()) {
                    student.setMemberOf(VelvivoApp.getCurrentUser());
                    VelvivoApp.getInstance().getDaoSession().getStudentDao().insertOrReplace(student);

                    // The user's focus rows were cleared before this loop. When the user object is
                    // present, each child returned by the server then has exactly one type-0 focus
                    // row, stamped with the current time.
                    Focus focus = new Focus();
                    focus.setFocusUserId(student.getUniqueId());
                    focus.setFocusUserName(student.getUserName());
                    focus.setTimestamp(new Date());
                    focus.setType(0);
                    // Without the user object, the focus row is built but never stored.
                    if (myself != null) {
                        focus.setUserId(myself.getUniqueId());
                        focus.setUserName(myself.getUserName());
                        focus.setRelation(student.getAppellation());
                        FocusDBHelper.insertOrUpdateFocus(focus);
                    }
                    //保存孩子学校信息以及班级信息
                    for (StudentClass studentClass : student.getStudentClass()) {
                        StudentSchool school = (studentClass).getSchool();
                        VelvivoApp.getInstance().getDaoSession().getStudentSchoolDao().insertOrReplace(school);
                        // The school is saved first and its id is copied onto the class, so the
                        // class row refers to the school row just written.
                        studentClass.setSchoolId(school.getId());
                        VelvivoApp.getInstance().getDaoSession().getStudentClassDao().insertOrReplace(studentClass);

                        // Each child-class pair gets one relation row, linking the student's
                        // unique id to the class id.
                        StudentClassRel studentClassRel = new StudentClassRel();
                        studentClassRel.setClassId(studentClass.getClassId());
                        studentClassRel.setStudentId(student.getUniqueId());
                        //保存孩子与班级信息的关联关系
                        StudentDBHelper.createRelsStudentClass(studentClassRel);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

            }
        });
    }

    /**
     * 获取通讯录成员
     */
    public void initGroupContacts() {
        // Time of the last successful contacts download, sent to the server as the lastModified
        // header.
        final long lastModifyTime = PreferencesUtil.getLong(VelvivoApp.getInstance(), "contacts_last_modify_time", VelvivoApp.getCurrentUser());

        AsyncHttpClient media = AsyncHttpClientFactory.createClient();
        media.addHeader("lastModified", String.valueOf(lastModifyTime));
        media.get("https://m.app.example/support/contacts/groups", new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                switch (statusCode) {
                    case 200:
                        // Both the modify time and the last-load time are taken when the reply
                        // arrives. They are set before ParseContactsAsyncTask has finished saving
                        // the data.
                        PreferencesUtil.putLong(VelvivoApp.getInstance(), "contacts_last_modify_time", System.currentTimeMillis(), VelvivoApp.getCurrentUser());
                        new ParseContactsAsyncTask().execute(response);
                        VelvivoApp.getInstance().setLastLoadContactsTime(System.currentTimeMillis());
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                switch (statusCode) {
                    // A 404 also counts as a load, so the five-minute throttle still applies.
                    // Other failures leave the time unchanged, so the next constructor call asks
                    // again.
                    case 404:
                        VelvivoApp.getInstance().setLastLoadContactsTime(System.currentTimeMillis());
                }
            }
        });
    }


    /**
     * 初始化通讯录别人用户的备注
     */
    public void initUserAlias() {
        RestClient.get("contacts/alias", new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

                // Only a 200 reply is handed to the background parser; other success codes are
                // ignored.
                switch (statusCode) {
                    case 200:
                        new ParseUserAliasAsyncTask().execute(response);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                // A 200 array that reaches onFailure is parsed the same way as a success, so
                // aliases are saved in either case.
                switch (statusCode) {
                    case 200:
                        new ParseUserAliasAsyncTask().execute(errorResponse);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * 初始化未读请假消息
     */
    public void initLeaveUnread() {
        RestClient.get("leave", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                int unreadCount = 0;
                try {
                    // A leave already stored locally only has its update time reset to its create
                    // time. An unknown leave counts as unread only if it starts in the future.
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject obj = response.getJSONObject(i);
                        //update local leave
                        Leave leave = JSON.parseObject(obj.toString(), Leave.class);
                        QueryBuilder<Leave> leqveqb = VelvivoApp.getInstance().getDaoSession().getLeaveDao().queryBuilder();
                        leqveqb.where(LeaveDao.Properties.Id.eq(leave.getId()));
                        Leave localleave = leqveqb.unique();
                        if (localleave != null) {
                            localleave.setUpdateTime(localleave.getCreateTime());
                            LeaveDBHelper.update(localleave);
                        } else {
                            // Example: three leaves, one already stored and two new, one starting
                            // tomorrow and one yesterday, give unreadCount 1.
                            if (leave.getStartTime().getTime() > new Date().getTime()) {
                                unreadCount += 1;
                            }
                        }
                    }

                    // The screens show the service's running total, not just this batch. A
                    // JSONException partway through the array skips this step entirely.
                    if (unreadCount > 0) {
                        LeaveCountService.increase(unreadCount);
                        if (MainActivity.getInstance() != null) {
                            MainActivity.getInstance().setMybabyUnreadMessageCount(LeaveCountService.total());
                        }
                        if (AboutMeFragment.getInstance() != null) {
                            AboutMeFragment.getInstance().setLeaveUnreadCount(LeaveCountService.total());
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        });
    }

    public void initTeacherPermission() {
        RestClient.get("teacher/clazz/group", new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                super.onSuccess(statusCode, headers, responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                // The raw responseString is stored only when this callback sees status 200. It
                // writes the same managerGroupIds key as initPermission, so whichever reply lands
                // last wins.
                if (statusCode == 200) {
                    PreferencesUtil.putString(VelvivoApp.getInstance(), PreferencesUtil.getKey("managerGroupIds"), responseString, "manager_group_info");
                }
                // 显示添加按钮
                if (ShowTopFragment.getInstance() != null) {
                    // Any reply reaching this callback shows the add button.
                    ShowTopFragment.getInstance().displayAddBtn();
                }
            }
        });
    }


    /**
     * The constructor does not call this; parsing and saving the student-class list is left to
     * ResponseJsonParseUtil.
     */
    public void initTeacherClass() {
        RestClient.get("teacher/student", new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                ResponseJsonParseUtil.parseStudentClass(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.d("init teacher class", "init teacher class failed");
            }
        });
    }

    public void initPermission() {
        RestClient.get("init", new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                switch (statusCode) {
                    case 200:
                        // Each key has its own try, so a missing familyManagerGroupIds does not
                        // stop classManagerGroupIds from being saved.
                        try {
                            String familyManagerGroupIds = response.getString("familyManagerGroupIds");
                            PreferencesUtil.putString(VelvivoApp.getInstance(), PreferencesUtil.getKey("managerFamilyGroupIds"), familyManagerGroupIds, "manager_group_info");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            String classManagerGroupIds = response.getString("classManagerGroupIds");
                            PreferencesUtil.putString(VelvivoApp.getInstance(), PreferencesUtil.getKey("managerGroupIds"), classManagerGroupIds, "manager_group_info");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            // 显示添加按钮
                            if (ShowTopFragment.getInstance() != null) {
                                // The finally shows the add button even when the class key is
                                // missing; a success with a status other than 200 skips it.
                                ShowTopFragment.getInstance().displayAddBtn();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Failed requests also show the add button.
                if (ShowTopFragment.getInstance() != null) {
                    ShowTopFragment.getInstance().displayAddBtn();
                }
            }
        });
    }


}

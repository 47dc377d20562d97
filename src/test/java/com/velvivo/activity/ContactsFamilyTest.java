/*
 * Drives the contacts and family screens under Robolectric against an in-process BackendServer,
 * with account 1002 logged in before each test. Each test builds activities with Robolectric and
 * clicks their views. It then checks the views, the intents the activity started (read back
 * through shadowOf), or the rows the server keeps in its named tables: aliases, invites, groups
 * and members. Pushes go through PushService.sendPush to reach the app's receivers, and
 * TestUtil.waitFor polls for work the app finishes later. The private helpers at the end open a
 * profile, set an alias, look rows up in server tables and post an invitation as another account.
 */
package com.velvivo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.avos.avoscloud.PushService;
import com.velvivo.R;
import com.velvivo.TestUtil;
import com.velvivo.VelvivoApp;
import com.velvivo.dao.FamilyMemberRecord;
import com.velvivo.view.GroupContactsView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import server.BackendServer;

/** Jobs C2-C4 and C6-C8: a person's profile, calling, aliases, inviting relatives, accepting an invitation. */
@RunWith(RobolectricTestRunner.class)
public class ContactsFamilyTest {

    /**
     * Each setUp starts a new server for the current test, and tearDown stops it only after the
     * tasks already queued have run.
     */
    private BackendServer server;
    private Application app;

    /** 李妈妈 (1002) is logged in; 李爸爸 (1003) is in her family, 王老师 (1001) teaches her class. */
    @Before
    public void setUp() throws Exception {
        // TestUtil.freshStatics runs first, so the server start and login below begin from reset
        // statics and not from what the previous test left.
        TestUtil.freshStatics();
        // Port 0 lets the server pick a free port; server.url() then gives the address that
        // inviteAs posts to.
        server = BackendServer.start(0);
        app = RuntimeEnvironment.getApplication();
        // Per the seed described above, this phone number logs in account 1002.
        TestUtil.loginToMain("13800000002");
    }

    @After
    public void tearDown() throws Exception {
        TestUtil.stopAfterQueuedTasks(server);
    }

    @Test
    public void profileShowsThePersonAndTheirChildAndCallsThem() throws Exception {
        // Account 1003 is in the logged-in user's family, so the profile can list that person's
        // child.
        UserInfoActivity profile = profile(1003L);

        // The name is shown at once, but the child block only becomes visible after a later load,
        // so it is awaited.
        assertEquals("李爸爸", text(profile, R.id.real_name));
        assertTrue(TestUtil.waitFor(() -> profile.findViewById(R.id.mybaby_rl).getVisibility() == View.VISIBLE));
        assertNotNull(TestUtil.withText(profile.findViewById(R.id.list), "小明"));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.start_chat).getVisibility());

        // The call button starts ACTION_CALL with a tel: URI built from the profile's number;
        // shadowOf returns it as the next started intent.
        profile.findViewById(R.id.make_call).performClick();
        Intent call = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13800000003", call.getData().toString());

        // The logged-in user's own id (1002) does not show a profile: the activity starts
        // PersonalInfoEditActivity and finishes itself.
        UserInfoActivity own = profile(1002L);
        assertEquals(PersonalInfoEditActivity.class.getName(),
                shadowOf(own).getNextStartedActivity().getComponent().getClassName());
        assertTrue(own.isFinishing());
    }

    @Test
    public void aliasIsSavedAndClearedOnTheServer() throws Exception {
        UserInfoActivity profile = profile(1003L);

        // The alias helper enters the text in the dialog and confirms it; the request reaches the
        // server later, so aliasOnServer is polled.
        alias(profile, "孩子爸爸");
        assertTrue(TestUtil.waitFor(() -> "孩子爸爸".equals(aliasOnServer())));
        // Once set, the alias replaces the real name in the header and also fills the alias field.
        assertEquals("孩子爸爸", text(profile, R.id.real_name));
        assertEquals("孩子爸爸", text(profile, R.id.alias));

        // Confirming an empty alias removes the server row, so aliasOnServer returns null, and the
        // header goes back to the real name.
        alias(profile, "");
        assertTrue(TestUtil.waitFor(() -> aliasOnServer() == null));
        assertEquals("李爸爸", text(profile, R.id.real_name));
    }

    /** C2 then C5: a friend whose profile was shown is still found by the contact search. */
    @Test
    public void friendWhoseProfileWasShownIsStillFound() throws Exception {
        UserInfoActivity profile = profile(1003L);
        // Waiting for the child block makes sure the profile load is done before the search runs.
        assertTrue(TestUtil.waitFor(() -> profile.findViewById(R.id.mybaby_rl).getVisibility() == View.VISIBLE));

        SearchLocalContactsActivity search = Robolectric.buildActivity(SearchLocalContactsActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.filter_search_edit)).setText("李爸爸");
        // Idling the main looper lets the search field's listener run and refill the result list
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(TestUtil.withText(search.findViewById(R.id.search_result_list), "李爸爸"));
    }

    @Test
    public void relativeIsInvitedByNumberOrOfferedAnSmsWhenNotRegistered() throws Exception {
        NewFamilyActivity family = Robolectric.buildActivity(NewFamilyActivity.class).setup().get();
        // The right title button starts InvitePeopleActivity; that intent, taken from the shadow,
        // is used to build the invite screen.
        family.findViewById(R.id.right).performClick();
        InvitePeopleActivity invite = Robolectric.buildActivity(InvitePeopleActivity.class,
                shadowOf(family).getNextStartedActivity()).setup().get();

        // A number of only seven digits is refused with a toast.
        type(invite, R.id.people_mobile, "1380000");
        invite.findViewById(R.id.invite).performClick();
        assertEquals("请填写正确的手机号码", ShadowToast.getTextOfLatestToast());

        // A valid number of a registered account (1001) gives one invite row on the server with
        // the phone, the note and initiator 1002.
        type(invite, R.id.people_mobile, "13800000001");
        type(invite, R.id.people_relation, "我是小明的妈妈");
        invite.findViewById(R.id.invite).performClick();
        assertTrue(TestUtil.waitFor(() -> "邀请消息已发出，请等待对方同意".equals(ShadowToast.getTextOfLatestToast())));
        JSONObject sent = (JSONObject) server.table("invites").get(0);
        assertEquals("13800000001", sent.getString("receiverPhoneNumber"));
        assertEquals("我是小明的妈妈", sent.getString("note"));
        assertEquals(1002L, sent.getLongValue("initiatorAuthId"));
        // C7: the contacts list to pick from shows her waiting
        family.findViewById(R.id.velvivo_contacts_rl).performClick();
        View row = teacherRow(Robolectric.buildActivity(SelectLocalContactsActivity.class,
                shadowOf(family).getNextStartedActivity()).setup().get());
        assertEquals("等待对方验证", text(row, R.id.tips));
        assertEquals(View.GONE, row.findViewById(R.id.accept).getVisibility());
        // After a successful invite the phone field is cleared.
        assertEquals("", text(invite, R.id.people_mobile));

        // For this number the app shows a dialog instead; confirming it with rl_done starts
        // ACTION_SENDTO to that number with a body that begins with the inviter's name.
        type(invite, R.id.people_mobile, "13900000005");
        invite.findViewById(R.id.invite).performClick();
        assertTrue(TestUtil.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.rl_done) != null));
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_done).performClick();
        Intent sms = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:13900000005", sms.getData().toString());
        assertTrue(sms.getStringExtra("sms_body").startsWith("李妈妈邀请你加入"));
    }

    @Test
    public void relativeIsInvitedFromTheAppContactsList() throws Exception {
        NewFamilyActivity family = Robolectric.buildActivity(NewFamilyActivity.class).setup().get();
        // The app-contacts entry starts SelectLocalContactsActivity with needReturn set to true.
        family.findViewById(R.id.velvivo_contacts_rl).performClick();
        Intent pick = shadowOf(family).getNextStartedActivity();
        assertTrue(pick.getBooleanExtra("needReturn", false));
        SelectLocalContactsActivity contacts = Robolectric.buildActivity(SelectLocalContactsActivity.class, pick)
                .setup().get();
        View row = teacherRow(contacts);

        // Accept on the teacher's row sends the invite for that contact's number, 13800000001,
        // without typing it.
        row.findViewById(R.id.accept).performClick();

        View finalRow = row;
        assertTrue(TestUtil.waitFor(() -> ((TextView) finalRow.findViewById(R.id.tips)).getVisibility() == View.VISIBLE));
        assertEquals("等待对方验证", text(finalRow, R.id.tips));
        assertEquals(View.GONE, finalRow.findViewById(R.id.accept).getVisibility());
        assertEquals("13800000001", ((JSONObject) server.table("invites").get(0)).getString("receiverPhoneNumber"));
        // The picker does not finish after inviting; only the row's state changes.
        assertFalse(contacts.isFinishing());
    }

    @Test
    public void invitationFromItsNotificationIsAcceptedIntoTheFamily() throws Exception {
        // 王老师 invites 李妈妈 from her own device, and the cloud pushes the invitation to 李妈妈's
        JSONObject invitation = inviteAs(1001L, "13800000002", "我是小明的老师");
        // The payload matches what the cloud sends: action INVITE2, with the invite record as JSON
        // text in content.
        PushService.sendPush(app, null, new org.json.JSONObject().put("action", "com.velvivo.avos.INVITE2")
                .put("content", invitation.toJSONString()).toString());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The app posts a notification whose intent targets NewFamilyActivity; TestUtil.notified
        // returns that intent, which starts the screen the way a tap would.
        assertTrue(TestUtil.waitFor(() -> TestUtil.notified(manager, NewFamilyActivity.class) != null));
        NewFamilyActivity family = Robolectric.buildActivity(NewFamilyActivity.class,
                TestUtil.notified(manager, NewFamilyActivity.class)).setup().get();
        ListView records = (ListView) family.findViewById(R.id.recommend_family_list);
        // Exactly one record is listed, the pushed invite, found by its note.
        assertEquals(1, records.getAdapter().getCount());
        assertNotNull(TestUtil.withText(records, "我是小明的老师"));

        // Add accepts the invite: it opens the inviter's profile (userid 1001), relabels the row,
        // stores the local record with status 3 and makes the server add 1002 to a family group.
        TestUtil.withText(records, "添加").performClick();

        Intent profile = TestUtil.waitStarted(family);
        assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(1001L, profile.getLongExtra("userid", 0));
        assertNotNull(TestUtil.withText(records, "已添加"));
        FamilyMemberRecord stored = VelvivoApp.getInstance().getDaoSession().getFamilyMemberRecordDao()
                .load(invitation.getLong("id"));
        assertEquals(3, stored.getStatus().intValue());
        // Scans every member row; the flag becomes true if any row puts 1002 in a group of type F
        // that also has 1001 as a member.
        boolean inFamily = false;
        for (Object m : server.table("members")) {
            JSONObject member = (JSONObject) m;
            inFamily |= member.getLongValue("accountId") == 1002 && "F".equals(groupType(member.getLongValue("groupId")))
                    && isMember(member.getLongValue("groupId"), 1001);
        }
        assertTrue(inFamily);
    }

    @Test
    public void invitationPushedWhileNoTaskIsReportedIsCountedOnNewFamily() throws Exception {
        JSONObject invitation = inviteAs(1001L, "13800000002", "我是小明的老师");
        // MainActivity.getInstance returns the main screen opened in setUp; opening the contacts
        // tab brings up the view that shows the new-family count.
        MainActivity main = MainActivity.getInstance();
        main.findViewById(R.id.contacts_main_btn).performClick();

        PushService.sendPush(app, null, new org.json.JSONObject().put("action", "com.velvivo.avos.INVITE2")
                .put("content", invitation.toJSONString()).toString());

        TextView unread = (TextView) main.findViewById(R.id.new_family_unread_count);
        // The pushed invitation raises the new-family unread count on the main screen to 1.
        assertTrue(TestUtil.waitFor(() -> unread.getVisibility() == View.VISIBLE));
        assertEquals("1", unread.getText().toString());
    }

    /**
     * Starts UserInfoActivity through setup, with the id passed in the userid extra.
     */
    private UserInfoActivity profile(long userid) {
        return Robolectric.buildActivity(UserInfoActivity.class,
                new Intent(app, UserInfoActivity.class).putExtra("userid", userid)).setup().get();
    }

    private void alias(UserInfoActivity profile, String alias) {
        profile.findViewById(R.id.rl_user_alias).performClick();
        // The dialog opened by the click is the latest one shown, and its content field takes the
        // alias.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.content)).setText(alias);
        dialog.findViewById(R.id.dialog_confirm).performClick();
    }

    /**
     * Returns the alias 1002 set for 1003, or null if no such row exists.
     */
    private String aliasOnServer() {
        for (Object a : server.table("aliases")) {
            JSONObject row = (JSONObject) a;
            if (row.getLongValue("authId") == 1002 && row.getLongValue("targetAuthId") == 1003) {
                return row.getString("alias");
            }
        }
        return null;
    }

    /**
     * Finds a group's type by id; returns null if the id is not in the groups table.
     */
    private String groupType(long groupId) {
        for (Object g : server.table("groups")) {
            if (((JSONObject) g).getLongValue("id") == groupId) {
                return ((JSONObject) g).getString("groupType");
            }
        }
        return null;
    }

    private boolean isMember(long groupId, long accountId) {
        for (Object m : server.table("members")) {
            JSONObject member = (JSONObject) m;
            if (member.getLongValue("groupId") == groupId && member.getLongValue("accountId") == accountId) {
                return true;
            }
        }
        return false;
    }

    /** An invitation sent from another account's device: the backend's record of it. */
    private JSONObject inviteAs(long accountId, String phone, String note) throws Exception {
        // Posts the invite form as the given account: server.appKey gives that account's app_key
        // header, so the server takes the request as coming from accountId.
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/support/invite").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("app_key", server.appKey(accountId));
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            // The phone is sent as it is, while the name and note are URL-encoded as UTF-8 for the
            // form body.
            out.write(("receiverPhoneNumber=" + phone + "&initiatorUsername=" + URLEncoder.encode("王老师", "UTF-8")
                    + "&note=" + URLEncoder.encode(note, "UTF-8")).getBytes("UTF-8"));
        }
        // The \\A delimiter makes Scanner return the whole body as one token, the new invite's id.
        // It is matched against each row's id as a string, and null is returned if none matches.
        String id = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        JSONArray invites = server.table("invites");
        for (Object i : invites) {
            if (String.valueOf(((JSONObject) i).get("id")).equals(id)) {
                return (JSONObject) i;
            }
        }
        return null;
    }

    /** 王老师's row in the class group of a contacts list to pick from. */
    private static View teacherRow(SelectLocalContactsActivity contacts) {
        GroupContactsView groups = (GroupContactsView) contacts.findViewById(R.id.select_group_contacts_view);
        // Group 0 is expanded and the looper idled so its child rows exist before the name is
        // searched for.
        groups.expandGroup(0);
        shadowOf(Looper.getMainLooper()).idle();
        // The name's text view sits inside the row, so the loop climbs until it reaches the direct
        // child of the group view, which is the whole row holding tips and accept.
        View row = (View) TestUtil.withText(groups, "王老师").getParent();
        while (row.getParent() != groups) {
            row = (View) row.getParent();
        }
        return row;
    }

    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Overload that reads text inside a row view instead of an activity.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}

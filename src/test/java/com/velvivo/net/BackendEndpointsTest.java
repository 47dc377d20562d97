/*
 * Exercises the app's backend calls through the same clients the app uses, RestClient and
 * AsyncHttpClientFactory, against a BackendServer created for each test and stopped afterwards. A
 * test signs in as a seeded account by writing its key and ids into shared preferences and
 * resetting VelvivoApp. It then makes a call that changes server state and reads that state back
 * with the follow-up call, parsing answers with the app's own beans and parsers. The Json, Text
 * and Bytes handlers record which callback fired, with the status, body and headers, in an Answer
 * that the test awaits and checks.
 */
package com.velvivo.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.highversion.AsyncHttpClient;
import com.loopj.android.http.highversion.AsyncHttpResponseHandler;
import com.loopj.android.http.highversion.JsonHttpResponseHandler;
import com.loopj.android.http.highversion.RequestParams;
import com.loopj.android.http.highversion.TextHttpResponseHandler;
import com.velvivo.TestUtil;
import com.velvivo.VelvivoApp;
import com.velvivo.bean.UserInfo;
import com.velvivo.bean.Version;
import com.velvivo.dao.Attendance;
import com.velvivo.dao.Babyshow;
import com.velvivo.dao.Course;
import com.velvivo.dao.DecidedMessage;
import com.velvivo.dao.FocusMessage;
import com.velvivo.dao.Groups;
import com.velvivo.dao.IndexShow;
import com.velvivo.dao.Leave;
import com.velvivo.dao.Notice;
import com.velvivo.dao.PublicAccount;
import com.velvivo.dao.PublicAccountMessage;
import com.velvivo.dao.Remind;
import com.velvivo.dao.RemindSubjectRel;
import com.velvivo.dao.StudentClass;
import com.velvivo.dao.UserAlias;
import com.velvivo.util.DateUtils;
import com.velvivo.util.PreferencesUtil;
import com.velvivo.util.ResponseJsonParseUtil;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import server.BackendServer;

/**
 * The backend calls each job rests on, made as the app's callers make them (same paths, params and
 * handler kinds, through RestClient and AsyncHttpClientFactory), against the backend stand-in; each
 * test then reads back, with the call the app makes next, the state the first call changed.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendEndpointsTest {

    /**
     * Preferences file that use writes the key, user id and account into; the signed-in state only
     * reaches the client if the app reads its login state from this same file.
     */
    private static final String PREFS = "share_current_login_user_info";
    /**
     * Password digest sent for the seeded teacher login; the wrong-password case hashes a
     * different string at runtime instead.
     */
    private static final String MD5_123456 = "e10adc3949ba59abbe56e057f20f883e";
    /**
     * Seeded account ids; server.appKey turns each into its key, and use derives a phone-like
     * account string from the id.
     */
    private static final long TEACHER = 1001;
    private static final long MOTHER = 1002;
    private static final long FATHER = 1003;

    /**
     * Replaced before every test and stopped after it, so each test works against its own server
     * instance.
     */
    private BackendServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Started before the Robolectric application is fetched; nothing here depends on the
        // order, since preferences are only written later by use.
        server = BackendServer.start(0);
        // Robolectric's application object; it is the context PreferencesUtil writes into.
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // JUnit runs this after a failing test as well, so a failed test still stops its server.
        server.stop();
    }

    // ------------------------------------------------------------ A. account, session, misc

    @Test
    public void loginRefusesWrongPasswordAndIssuesTheKey() throws Exception {
        Json wrong = new Json();
        // Same seeded account, but the digest of the wrong password, so only the password differs
        // between the two calls.
        RestClient.post("ua/login", login("13800000001", md5("654321")), wrong);
        // LoginActivity toasts "wrong account or password" only from onFailure(String) with 400
        wrong.await().failure("text", 400);

        Json right = new Json();
        RestClient.post("ua/login", login("13800000001", MD5_123456), right);
        // object() passes only for status 200 delivered through the JSON-object callback.
        JSONObject user = right.await().object();
        assertEquals(TEACHER, user.getLong("accountId"));
        assertEquals("王老师", user.getString("userName"));
        // Only checks that the field is present: getString throws JSONException when the key is
        // missing.
        user.getString("pictureWall");
        // The key comes back as a response header, not in the body, and must match the server's
        // key for that account.
        String key = right.a.header("app_key");
        assertEquals(server.appKey(TEACHER), key);

        // Uses the key just returned rather than as(), so the groups call proves the issued header
        // key is accepted.
        use(key, TEACHER);
        Json groups = new Json();
        RestClient.get("contacts/groups", groups);
        List<Groups> mine = ResponseJsonParseUtil.parseGroups(groups.await().array());
        assertEquals(1, mine.size());
        assertEquals(Long.valueOf(10), mine.get(0).getId());
    }

    @Test
    public void callWithoutKeyIsRefused() throws Exception {
        // Empty key and id 0; because the id is not positive, use also stores an empty account.
        use("", 0);
        Json h = new Json();
        RestClient.get("init", h);
        // Any failure callback is accepted here; only the 401 status is pinned.
        assertTrue(h.await().how.startsWith("failure"));
        assertEquals(401, h.a.status);
    }

    @Test
    public void registrationChecksTheSmsCode() throws Exception {
        String phone = "13900000009";
        Bytes code = new Bytes();
        // Asks the server to send a code to this phone; the test then reads the issued code
        // straight from the server.
        RestClient.get("auchcode", params("account", phone, "type", "0"), code);
        code.await().success();
        String sms = server.lastSmsCode(phone);

        Json wrong = new Json();
        // Picks a code that cannot match the real one: "111111" if the issued code is "000000",
        // otherwise "000000".
        RestClient.post("ua/v2/activation", register(phone, sms.equals("000000") ? "111111" : "000000"), wrong);
        wrong.await().failure("text", 401);

        Json right = new Json();
        RestClient.post("ua/v2/activation", register(phone, sms), right);
        JSONObject user = right.await().object();
        long id = user.getLong("accountId");
        // Presence check only; the registration answer must carry this field or getString throws.
        user.getString("picture");
        // Switches to the account just created, using the id and key that the activation answer
        // returned.
        use(right.a.header("app_key"), id);
        Json info = new Json();
        RestClient.get("user/" + id, info);
        UserInfo u = JSON.parseObject(info.await().object().toString(), UserInfo.class);
        assertEquals("新家长", u.getUser().getUserName());
        assertEquals(phone, u.getUser().getPhoneNumber());

        // Logs in with the password digest that register() sent, proving registration stored it.
        Json again = new Json();
        RestClient.post("ua/login", login(phone, md5("abc123")), again);
        again.await().object();
    }

    @Test
    public void passwordResetNeedsTheValidatedSmsCode() throws Exception {
        String phone = "13800000003";
        Bytes code = new Bytes();
        RestClient.get("auchcode", params("account", phone, "type", "1"), code);
        code.await().success();
        String sms = server.lastSmsCode(phone);

        Json wrong = new Json();
        // Same code-swapping trick as registration, so the validation is sure to fail.
        RestClient.get("auchcode/validate", params("account", phone, "smsCode", sms.equals("000000") ? "111111" : "000000"), wrong);
        // Checks only the status and that some failure callback fired, not which one.
        assertEquals(400, wrong.await().status);
        assertTrue(wrong.a.how.startsWith("failure"));

        Json right = new Json();
        RestClient.get("auchcode/validate", params("account", phone, "smsCode", sms), right);
        JSONObject v = right.await().object();
        assertEquals("李爸爸", v.getString("userName"));

        // The reset call goes through RestClient's client with an added validateCode header taken
        // from the validation answer, posted to a full URL rather than a RestClient path.
        AsyncHttpClient client = RestClient.getAsyncHttpClient();
        client.addHeader("validateCode", v.getString("validateCode"));
        Json reset = new Json();
        client.post("https://m.service.example/support/ua/resetpwd",
                params("mobileNo", phone, "password", md5("newpass1")), reset);
        JSONObject user = reset.await().object();
        assertEquals(FATHER, user.getLong("accountId"));
        user.getString("picture");
        // A password reset also issues the account's key in the response header, as login does.
        assertEquals(server.appKey(FATHER), reset.a.header("app_key"));

        Json login = new Json();
        // The new password must now log in; the old one is not tried again.
        RestClient.post("ua/login", login(phone, md5("newpass1")), login);
        login.await().object();
    }

    @Test
    public void deviceVersionAndLogoutKeepTheKey() throws Exception {
        as(TEACHER);
        Text device = new Text();
        // Registers a device; the leading slash in the path is kept as the app sends it.
        RestClient.post("/device", params("deviceToken", "inst-1", "deviceType", "android", "model", "robo",
                "isLogin", "1", "deviceId", "inst-1"), device);
        device.await().text();
        // The server's device table must hold exactly this one row after the call.
        assertEquals(1, server.table("devices").size());

        Bytes version = new Bytes();
        // The version check goes through the synchronous client with a full URL; its body is
        // parsed as Version and must report code 0.
        AsyncHttpClientFactory.createSyncHttpClient().get("https://m.app.example/support/version", version);
        assertEquals(0, JSON.parseObject(version.await().success(), Version.class).getVersionCode());

        Json logout = new Json();
        // Logout sends the same device token, and the device row must be gone afterwards.
        RestClient.post("ua/logout", params("deviceToken", "inst-1"), logout);
        logout.await();
        assertEquals(0, server.table("devices").size());
        // auto-login reuses the stored key: logging out must not revoke it
        Json user = new Json();
        RestClient.get("user/" + TEACHER, user);
        user.await().object();
    }

    // ------------------------------------------------------------ B. user / permissions

    @Test
    public void profileEditIsReadBack() throws Exception {
        as(TEACHER);
        Text edit = new Text();
        RequestParams p = new RequestParams();
        p.put("accountId", TEACHER);
        p.put("nickName", "王王");
        // Edits the profile through a fresh client and full URL rather than RestClient; the answer
        // body must parse as a number.
        AsyncHttpClientFactory.createClient().post("http://m.service.example/support//user", p, edit);
        Long.parseLong(edit.await().text());

        Json user = new Json();
        RestClient.get("user/" + TEACHER, user);
        JSONObject o = user.await().object();
        // Presence and type check: getInt throws unless user.point is present and numeric.
        o.getJSONObject("user").getInt("point");
        assertEquals("王王", JSON.parseObject(o.toString(), UserInfo.class).getUser().getNickName());
    }

    @Test
    public void teacherRightsComeFromInitAndClassGroups() throws Exception {
        as(TEACHER);
        Json init = new Json();
        RestClient.get("init", init);
        JSONObject o = init.await().object();
        // Manager group ids come back as a string, "10" for the teacher's class group and empty
        // for family groups.
        assertEquals("10", o.getString("classManagerGroupIds"));
        assertEquals("", o.getString("familyManagerGroupIds"));

        // InitUserInfo stores the ids only from onFailure(200, text)
        Json groups = new Json();
        RestClient.get("teacher/clazz/group", groups);
        assertEquals("10", groups.await().failure("text", 200));

        Json classes = new Json();
        RestClient.get("teacher/student", classes);
        JSONArray a = classes.await().array();
        // Parses the first class with fastjson; it must be class 501 whose first student is 2001.
        StudentClass sc = JSON.parseObject(a.getJSONObject(0).toString(), StudentClass.class);
        assertEquals(Long.valueOf(501), sc.getClassId());
        assertEquals(Long.valueOf(2001), sc.getStudents().get(0).getUniqueId());
    }

    // ------------------------------------------------------------ C. contacts

    @Test
    public void contactsAndAliases() throws Exception {
        as(MOTHER);
        Json groups = new Json();
        RestClient.get("contacts/groups", groups);
        // The mother's contacts hold two groups, the first with two members.
        List<Groups> mine = ResponseJsonParseUtil.parseGroups(groups.await().array());
        assertEquals(2, mine.size());
        assertEquals(2, mine.get(0).getContactMembers().size());

        Json alias = new Json();
        // Sets an alias for the teacher, reads it back through the alias list, then deletes it by
        // target id and expects an empty list.
        RestClient.post("/contacts/alias", params("targetAuthId", String.valueOf(TEACHER), "alias", "班主任"), alias);
        alias.await();
        assertEquals("班主任", aliases().get(0).getAlias());

        Json del = new Json();
        RestClient.delete("/contacts/alias/" + TEACHER, del);
        del.await();
        assertEquals(0, aliases().size());
    }

    /**
     * Lists all aliases of the signed-in account and parses them with fastjson; every alias test
     * reads through here.
     */
    private List<UserAlias> aliases() throws Exception {
        Json h = new Json();
        RestClient.get("contacts/alias", h);
        return JSON.parseArray(h.await().array().toString(), UserAlias.class);
    }

    // ------------------------------------------------------------ D. family invitations

    @Test
    public void familyInvitationAcceptedOnlyOnce() throws Exception {
        as(MOTHER);
        Text invite = new Text();
        RestClient.post("/invite", params("note", "孩子的老师", "initiatorUsername", "李妈妈",
                "receiverPhoneNumber", "13800000001"), invite);
        // An invitation answers its new id as plain text.
        long id = Long.parseLong(invite.await().text());

        as(TEACHER);
        Json agree = new Json();
        RestClient.post("/invite/agree/" + id, agree);
        // Accepting answers the inviter's UserInfo, including her child 2001, and afterwards the
        // teacher sees two contact groups instead of one.
        UserInfo info = JSON.parseObject(agree.await().object().toString(), UserInfo.class);
        assertEquals(Long.valueOf(MOTHER), info.getUser().getUniqueId());
        assertEquals(Long.valueOf(2001), info.getStudents().get(0).getUniqueId());
        Json groups = new Json();
        RestClient.get("contacts/groups", groups);
        assertEquals(2, ResponseJsonParseUtil.parseGroups(groups.await().array()).size());

        as(MOTHER);
        Text again = new Text();
        RestClient.post("/invite", params("note", "", "initiatorUsername", "李妈妈",
                "receiverPhoneNumber", "13800000001"), again);
        // Inviting the same phone again after acceptance fails with 304 through the text failure
        // callback.
        again.await().failure("text", 304);
    }

    // ------------------------------------------------------------ E. babies / classes

    @Test
    public void followChildSetRelationUnfollow() throws Exception {
        as(TEACHER);
        Json follow = new Json();
        RestClient.post("/baby/focus/2001", follow);
        // Following a child answers a JSON array; the follower's appellation reads "unknown" until
        // a relation is set.
        follow.await().array();
        assertEquals("unknown", myInfo(TEACHER).getStudents().get(0).getAppellation());

        Text relation = new Text();
        RequestParams p = new RequestParams();
        p.put("studentId", 2001L);
        p.put("relation", "舅舅");
        p.put("studentName", "小明");
        // Sets the relation with a typed long id, then renames the child, and both changes must
        // show in the user info read next.
        RestClient.post("user/relation", p, relation);
        relation.await().text();
        Text update = new Text();
        RestClient.post("/baby/update/", params("id", "2001", "name", "小明明"), update);
        update.await().text();
        UserInfo info = myInfo(TEACHER);
        assertEquals("舅舅", info.getStudents().get(0).getAppellation());
        assertEquals("小明明", info.getStudents().get(0).getUserName());
        // The followed child keeps its class link, whose school id is 1.
        assertEquals(Long.valueOf(1), info.getStudents().get(0).getStudentClass().get(0).getSchool().getId());

        Json unfollow = new Json();
        RestClient.delete("baby/focus/2001", unfollow);
        // After unfollowing, the teacher's user info lists no children.
        unfollow.await().successOrText200();
        assertEquals(0, myInfo(TEACHER).getStudents().size());
    }

    @Test
    public void joinAndLeaveClassGroup() throws Exception {
        as(FATHER);
        Json join = new Json();
        RequestParams p = new RequestParams();
        // clazzIds is put as a long; joining class 501 must raise the father's group count to 2,
        // and leaving must bring it back to 1.
        p.put("clazzIds", 501L);
        RestClient.post("baby/enter/clazz", p, join);
        join.await().successOrText200();
        assertEquals(2, myGroups().size());

        Json leave = new Json();
        RestClient.delete("baby/exit/clazz/501", leave);
        leave.await().successOrText200();
        assertEquals(1, myGroups().size());
    }

    @Test
    public void sameNameChildMerged() throws Exception {
        as(MOTHER);
        Text messages = new Text();
        // Fetches undecided messages through the synchronous client; the first pairs new child
        // 2002 with same-name child 2001.
        AsyncHttpClientFactory.createSyncHttpClient().get("https://m.app.example/support/undecided/message", messages);
        List<DecidedMessage> list = JSON.parseArray(messages.await().text(), DecidedMessage.class);
        DecidedMessage m = list.get(0);
        assertEquals(Long.valueOf(2002), m.getUndecidedStudent().getUniqueId());
        assertEquals(Long.valueOf(2001), m.getSameNameStudents().get(0).getUniqueId());

        Text merge = new Text();
        // Merges 2001 and 2002 under message 1; afterwards the mother has only 2002, which keeps
        // her appellation and class 501.
        RestClient.post("undecided/message/merge", params("studentIds", "2001,2002", "messageId", "1"), merge);
        merge.await().text();
        UserInfo info = myInfo(MOTHER);
        assertEquals(1, info.getStudents().size());
        assertEquals(Long.valueOf(2002), info.getStudents().get(0).getUniqueId());
        assertEquals("妈妈", info.getStudents().get(0).getAppellation());
        assertEquals(Long.valueOf(501), info.getStudents().get(0).getStudentClass().get(0).getClassId());
    }

    // ------------------------------------------------------------ F. feeds, posts, likes, replies

    @Test
    public void threadStartedJoinedAndDeleted() throws Exception {
        as(TEACHER);
        // Posting with mainBabyshowId "-1" answers "postId,threadId"; for the first post of a
        // thread both numbers equal the thread id.
        String[] ids = post("v2/show", 0, "-1", "1434000000001").split(",");
        long thread = Long.parseLong(ids[0]);
        assertEquals(thread, Integer.parseInt(ids[1]));
        as(MOTHER);
        // Posting with the thread id joins that thread; the answer's second number must be the
        // same thread.
        String[] join = post("v2/show", 0, String.valueOf(thread), "1434000000002").split(",");
        long mine = Long.parseLong(join[0]);
        assertEquals(thread, Integer.parseInt(join[1]));

        // The feed entry keeps the teacher as initiator, shows the mother as last poster and
        // counts 2 posts.
        IndexShow item = feedItem(thread);
        assertEquals(Integer.valueOf((int) TEACHER), item.getInitiatorAuthId());
        assertEquals(Integer.valueOf((int) MOTHER), item.getPostUserid());
        assertEquals(Integer.valueOf(2), item.getShowCount());

        Text page = new Text();
        // Fetches the thread page, whose "landlord" object is the first post and whose "subShow"
        // array holds the replies, here the mother's post.
        AsyncHttpClientFactory.createSyncHttpClient().get("http://m.app.example/support//v2/show",
                params("inversion", "0", "postTime", "", "mainBabyshowId", String.valueOf(thread)), page);
        JSONObject o = new JSONObject(page.await().text());
        assertEquals(thread, (long) ResponseJsonParseUtil.parseBabyshowObject(o.getJSONObject("landlord")).getId());
        Babyshow sub = ResponseJsonParseUtil.parseBabyshowObject(o.getJSONArray("subShow").getJSONObject(0));
        assertEquals(mine, (long) sub.getId());

        Text delete = new Text();
        RestClient.delete("show/" + mine, delete);
        delete.await().text();
        // After the mother's post is deleted, the feed's last poster falls back to the teacher.
        assertEquals(Integer.valueOf((int) TEACHER), feedItem(thread).getPostUserid());
    }

    @Test
    public void likeAndReplyReachThePoster() throws Exception {
        as(MOTHER);
        // Keeps only the first number of the "postId,threadId" answer.
        long post = Long.parseLong(post("v2/show", 0, "-2", "1434000000003").split(",")[0]);

        as(TEACHER);
        Text like = new Text();
        RestClient.post("v2/like", params("relationId", String.valueOf(post), "likeUserid", "1001",
                "likeUsername", "王老师", "type", "0"), like);
        // A like answers its id as text; liking the same post again must answer the same id, so
        // the count below stays 1.
        long likeId = Long.parseLong(like.await().text());
        Text reply = new Text();
        RestClient.post("v2/reply", params("relationId", String.valueOf(post), "content", "真好",
                "replyUserid", "1001", "replyUsername", "王老师", "type", "0"), reply);
        long replyId = Long.parseLong(reply.await().text());
        Text likeAgain = new Text();
        RestClient.post("v2/like", params("relationId", String.valueOf(post), "likeUserid", "1001",
                "likeUsername", "王老师", "type", "0"), likeAgain);
        assertEquals(likeId, Long.parseLong(likeAgain.await().text()));

        Json detail = new Json();
        RestClient.get("/v2/show/" + post, detail);
        Babyshow b = ResponseJsonParseUtil.parseBabyshowObject(detail.await().object());
        assertEquals(Integer.valueOf(1), b.getLikeCount());
        assertEquals(Long.valueOf(replyId), b.getReplys().get(0).getId());

        as(MOTHER);
        Json focus = new Json();
        // postTime is passed as null, as the first page request does.
        RestClient.get("/focus/message", new RequestParams("postTime", null), focus);
        List<FocusMessage> news = JSON.parseArray(focus.await().array().toString(), FocusMessage.class);
        // The poster gets two news items, one for the like and one for the reply, and the first is
        // still unread (status 0).
        assertEquals(2, news.size());
        assertEquals("13800000002", news.get(0).getMemberOf());
        assertEquals(Integer.valueOf(0), news.get(0).getStatus());

        as(TEACHER);
        Json unreply = new Json();
        RestClient.delete("reply/" + replyId, unreply);
        // Deleting a reply answers a JSON array; the post detail then lists no replies.
        unreply.await().array();
        Json after = new Json();
        RestClient.get("/v2/show/" + post, after);
        assertEquals(0, after.await().object().getJSONArray("replys").length());
    }

    @Test
    public void noticePostedReadAndDeleted() throws Exception {
        as(TEACHER);
        // Type 2 makes post() send an empty title and the notice text; the answer is the notice id
        // alone.
        long id = Long.parseLong(post("notice", 2, "0", "1434000000004"));

        as(MOTHER);
        Notice n = notices().get(0);
        assertEquals(Long.valueOf(id), n.getId());
        assertEquals("明天带水彩笔", n.getContent());
        Json one = new Json();
        RestClient.get("/notice/" + id, one);
        assertNotNull(ResponseJsonParseUtil.parseNoticeObject(one.await().object()));

        as(TEACHER);
        Text delete = new Text();
        RestClient.delete("notice/" + id, delete);
        delete.await().text();
        as(MOTHER);
        // A deleted notice stays in the reader's list, marked with status -1.
        assertEquals(Integer.valueOf(-1), notices().get(0).getStatus());
    }

    private List<Notice> notices() throws Exception {
        com.loopj.android.http.highversion.SyncHttpClient client = AsyncHttpClientFactory.createSyncHttpClient();
        // The notice list request carries a userGuide header of "0"; each element is parsed with
        // the app's notice parser.
        client.addHeader("userGuide", "0");
        Text h = new Text();
        client.get("http://m.notices.example/support//homepage/notices", params("inversion", "0", "postTime", ""), h);
        JSONArray a = new JSONArray(h.await().text());
        List<Notice> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            out.add(ResponseJsonParseUtil.parseNoticeObject(a.getJSONObject(i)));
        }
        return out;
    }

    // ------------------------------------------------------------ G. reminds

    @Test
    public void remindAcceptedThenRejected() throws Exception {
        as(TEACHER);
        Text create = new Text();
        RequestParams p = new RequestParams();
        p.put("note", "记得带伞");
        // Remind time one day ahead: 86400000 ms is 24 hours; auths lists both accounts with a
        // trailing comma.
        p.put("remindTimeLong", System.currentTimeMillis() + 86400000L);
        p.put("auths", "1001,1002,");
        p.put("subjectId", 4001L);
        p.put("type", 2);
        RestClient.post("/remind", p, create);
        long id = Long.parseLong(create.await().text());

        as(MOTHER);
        Remind r = myRemind(id);
        // The invited mother starts at status 0 while the creating teacher is already 1.
        assertEquals(Integer.valueOf(0), myStatus(r, MOTHER));
        assertEquals(Integer.valueOf(1), myStatus(r, TEACHER));
        assertEquals("明天放假，请家长注意安排。", r.getSubject().getContent());

        // RemindDetailActivity takes both answers only from onFailure(200, text)
        Json accept = new Json();
        RestClient.put("/remind/" + id, accept);
        accept.await().failure("text", 200);
        // Accepting sets the mother's status to 1 and rejecting then sets it to -1, each read back
        // from the full remind list.
        assertEquals(Integer.valueOf(1), myStatus(myRemind(id), MOTHER));
        Json reject = new Json();
        RestClient.delete("/remind/" + id, reject);
        reject.await().failure("text", 200);
        assertEquals(Integer.valueOf(-1), myStatus(myRemind(id), MOTHER));
    }

    /**
     * Scans the whole remind list for the id and fails the test when it is absent.
     */
    private Remind myRemind(long id) throws Exception {
        Text h = new Text();
        AsyncHttpClientFactory.createSyncHttpClient().get("https://m.app.example/support//remind", h);
        for (Remind r : JSON.parseArray(h.await().text(), Remind.class)) {
            if (r.getId() == id) {
                return r;
            }
        }
        throw new AssertionError("remind " + id + " not listed");
    }

    /**
     * Returns null when the account has no rel on the remind, which makes a status assertion fail
     * on null.
     */
    private static Integer myStatus(Remind r, long me) {
        for (RemindSubjectRel rel : r.getRels()) {
            if (rel.getRemindAuthId() == me) {
                return rel.getStatus();
            }
        }
        return null;
    }

    // ------------------------------------------------------------ H. leaves

    @Test
    public void leaveAppliedApprovedAndAnswered() throws Exception {
        as(MOTHER);
        Json apply = new Json();
        RequestParams p = new RequestParams();
        p.put("absentType", 1);
        p.put("remark", "回老家");
        p.put("startTimeLong", System.currentTimeMillis() + 86400000L);
        p.put("endTimeLong", System.currentTimeMillis() + 2 * 86400000L);
        // Indexed names rels[0].x send one leave relation as a nested list entry.
        p.put("rels[0].studentId", 2001);
        p.put("rels[0].teacherId", 1001);
        p.put("rels[0].classId", 501);
        p.put("rels[0].schoolId", 1);
        RestClient.post("leave", p, apply);
        Leave sent = JSON.parseObject(apply.await().object().toString(), Leave.class);
        // A new leave's relation starts at status 0; the teacher's approval sets it to 1.
        assertEquals(Integer.valueOf(0), sent.getRels().get(0).getStatus());

        as(TEACHER);
        Leave seen = leave(sent.getId());
        assertEquals("小明", seen.getRels().get(0).getStudentName());
        Text approve = new Text();
        RestClient.put("leave/" + sent.getId(), params("status", "1"), approve);
        approve.await().text();
        Text reply = new Text();
        RequestParams r = new RequestParams();
        r.put("replyUserid", TEACHER);
        // atUserid 0 sends the reply without addressing a particular user.
        r.put("atUserid", 0);
        r.put("relationId", sent.getId());
        r.put("replyUsername", "王老师");
        r.put("content", "好的");
        RestClient.post("leave/reply", r, reply);
        Long.parseLong(reply.await().text());

        as(MOTHER);
        Leave back = leave(sent.getId());
        assertEquals(Integer.valueOf(1), back.getRels().get(0).getStatus());
        assertEquals("好的", back.getReplys().get(0).getContent());
        // A leave reply comes back with type 4.
        assertEquals(Integer.valueOf(4), back.getReplys().get(0).getType());
    }

    /**
     * Finds the leave by id in the signed-in user's list, failing when it is absent.
     */
    private Leave leave(long id) throws Exception {
        Json h = new Json();
        RestClient.get("leave", h);
        for (Leave l : JSON.parseArray(h.await().array().toString(), Leave.class)) {
            if (l.getId() == id) {
                return l;
            }
        }
        throw new AssertionError("leave " + id + " not listed");
    }

    // ------------------------------------------------------------ I. schedule / attendance

    @Test
    public void scheduleAndAttendance() throws Exception {
        as(TEACHER);
        // Monday to Sunday of this week, as ClassScheduleActivity asks for it
        Calendar c = Calendar.getInstance();
        // DAY_OF_WEEK runs Sunday=1 to Saturday=7, so (d+5)%7 is the number of days back to
        // Monday: Monday 2 gives 0, Sunday 1 gives 6, Saturday 7 gives 5. The time of day is kept.
        c.add(Calendar.DATE, -((c.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        Date[] week = {c.getTime(), null};
        // Six days after Monday is Sunday, the end of the range.
        c.add(Calendar.DATE, 6);
        week[1] = c.getTime();
        RequestParams range = params("beginDate", DateUtils.format("yyyy-MM-dd", week[0]),
                "endDate", DateUtils.format("yyyy-MM-dd", week[1]));
        Json mine = new Json();
        RestClient.get("lesson", range, mine);
        List<Course> courses = ResponseJsonParseUtil.parseCourse(mine.await().array(), week[0], week[1]);
        assertEquals(5, courses.get(0).getExtras().size());
        // The first lesson date is compared with the start of Monday's day, since week[0] still
        // carries the current time.
        assertEquals(Long.valueOf(DateUtils.getDayBeginTime(week[0])), courses.get(0).getExtras().get(0).getLessonDate());
        as(MOTHER);
        Json child = new Json();
        RestClient.get("lesson/2001", range, child);
        // The child's schedule for the same week holds one entry.
        assertEquals(1, child.await().array().length());

        as(TEACHER);
        // The lesson starts with no attendance records.
        assertEquals(0, attendance().size());
        Json absent = new Json();
        RestClient.post("attendance", params("studentId", "2001", "note", "发烧", "lessonExtraId", "6101"), absent);
        // AttendanceActivity takes the new id only from onFailure(200, text)
        long id = Long.parseLong(absent.await().failure("text", 200));
        Attendance a = attendance().get(0);
        assertEquals(Long.valueOf(id), a.getId());
        assertEquals(Integer.valueOf(0), a.getStatus());

        Json clear = new Json();
        RequestParams p = new RequestParams();
        // This same params object is reused by the post below, so that post sends the record's id,
        // an empty note and status 1.
        p.put("id", id);
        p.put("note", "");
        p.put("status", 1);
        RestClient.put("attendance", p, clear);
        clear.await().successOrText200();
        assertEquals(Integer.valueOf(1), attendance().get(0).getStatus());
        // marking the cleared child absent again sends the record's id with status 1; the screen then shows it absent
        Json again = new Json();
        RestClient.post("attendance", p, again);
        again.await().failure("text", 200);
        // After the second absence post, the record reads back with status 0 again.
        assertEquals(Integer.valueOf(0), attendance().get(0).getStatus());
    }

    /**
     * Reads attendance for lesson extra 6101, the one the absence was posted against.
     */
    private List<Attendance> attendance() throws Exception {
        Json h = new Json();
        RestClient.get("attendance/lesson/6101", h);
        return ResponseJsonParseUtil.parseAttendance(h.await().array());
    }

    // ------------------------------------------------------------ J. public accounts

    @Test
    public void publicAccountFollowedReadAndUnfollowed() throws Exception {
        as(MOTHER);
        // Follows account 1, checks hasFollowed flips from 0 to 1, then unfollows and expects 0
        // again.
        assertEquals(Integer.valueOf(0), publicAccount().getHasFollowed());
        Json follow = new Json();
        RestClient.post("wmp/1", follow);
        follow.await().successOrText200();
        PublicAccount account = publicAccount();
        assertEquals(Integer.valueOf(1), account.getHasFollowed());

        Text articles = new Text();
        AsyncHttpClientFactory.createSyncHttpClient().get("http://m.app.example/support/wmp/articles",
                params("inversion", "1", "postTime", String.valueOf(System.currentTimeMillis()), "wmpNumber", "1"), articles);
        List<PublicAccountMessage> list = JSON.parseArray(articles.await().text(), PublicAccountMessage.class);
        // The newest article (inversion 1, postTime now) must be the account's listed last
        // message.
        assertEquals(account.getLastMessage().getId(), list.get(0).getId());

        Text unfollow = new Text();
        RestClient.delete("wmp/1", unfollow);
        unfollow.await().text();
        assertEquals(Integer.valueOf(0), publicAccount().getHasFollowed());
    }

    private PublicAccount publicAccount() throws Exception {
        Json h = new Json();
        RestClient.get("wmp", h);
        return ResponseJsonParseUtil.parsePublicAccount(h.await().array()).get(0);
    }

    // ------------------------------------------------------------ shared steps

    /** Signed in as a seeded account: its key and ids in preferences, as login leaves them, read afresh. */
    private void as(long accountId) {
        // Looks up the seeded key for the id and hands both to use.
        use(server.appKey(accountId), accountId);
    }

    /**
     * Overwrites the key, the user id and the account in preferences, so the previous sign-in is
     * replaced rather than added to.
     */
    private void use(String key, long accountId) {
        PreferencesUtil.putString(app, "babyzone_app_key", key, PREFS);
        PreferencesUtil.putLong(app, "userid", accountId, PREFS);
        // The account string is "1380000000" plus id minus 1000; 1002 gives a trailing 2, and an
        // id of 0 or less gives an empty account.
        PreferencesUtil.putString(app, "userAccount", accountId > 0 ? "1380000000" + (accountId - 1000) : "", PREFS);
        // Clears the static key and resets the app so the next call takes its key from the
        // preferences just written.
        VelvivoApp.babyzone_app_key = null;
        VelvivoApp.resetApp();
    }

    /** The post NoticeAndShowAsyncTask sends (no images), answering its body. */
    private String post(String url, int type, String mainBabyshowId, String sameFlag) throws Exception {
        // Type 2 sends an empty title and the notice text; any other type sends a title and show
        // text. Posts always target group 10, with a trailing comma.
        RequestParams p = params("postUsername", "我", "title", type == 2 ? "" : "春天", "content",
                type == 2 ? "明天带水彩笔" : "看花", "groupids", "10,", "type", String.valueOf(type),
                "mainBabyshowId", mainBabyshowId, "sameFlag", sameFlag);
        Bytes h = new Bytes();
        AsyncHttpClientFactory.createSyncHttpClient().post("http://m.app.example/support/" + url, p, h);
        // success() requires status 200 through the bytes callback and returns the body decoded as
        // a string.
        return h.await().success();
    }

    /**
     * Walks the whole home feed and returns the entry whose main id is the thread, failing when it
     * is absent.
     */
    private IndexShow feedItem(long thread) throws Exception {
        Text h = new Text();
        AsyncHttpClientFactory.createSyncHttpClient().get("https://m.showhub.example/support//homepage/show",
                params("inversion", "0", "postTime", ""), h);
        JSONArray a = new JSONArray(h.await().text());
        for (int i = 0; i < a.length(); i++) {
            IndexShow s = ResponseJsonParseUtil.parseIndexShowObject(a.getJSONObject(i), 0);
            if (s.getMainBabyshowId() == thread) {
                return s;
            }
        }
        throw new AssertionError("thread " + thread + " not in the feed");
    }

    /**
     * Reads the user info for the given id; it is called with the signed-in account's own id.
     */
    private UserInfo myInfo(long me) throws Exception {
        Json h = new Json();
        RestClient.get("user/" + me, h);
        return JSON.parseObject(h.await().object().toString(), UserInfo.class);
    }

    private List<Groups> myGroups() throws Exception {
        Json h = new Json();
        RestClient.get("contacts/groups", h);
        return ResponseJsonParseUtil.parseGroups(h.await().array());
    }

    /**
     * Login sends the password already hashed; callers pass a digest, never the plain text.
     */
    private static RequestParams login(String user, String passwordMd5) {
        return params("username", user, "password", passwordMd5);
    }

    private static RequestParams register(String phone, String sms) throws Exception {
        // Every registration uses the same display name and the digest of the same password, which
        // the registration test logs in with afterwards.
        return params("mobileNo", phone, "smsCode", sms, "username", "新家长", "password", md5("abc123"));
    }

    /**
     * Takes alternating keys and values: params("a","1","b","2") puts a=1 and b=2. An odd count
     * throws ArrayIndexOutOfBoundsException on the missing value.
     */
    private static RequestParams params(String... kv) {
        RequestParams p = new RequestParams();
        for (int i = 0; i < kv.length; i += 2) {
            p.put(kv[i], kv[i + 1]);
        }
        return p;
    }

    private static String md5(String s) throws Exception {
        // Hashes with the app's own digest helper, so the digests match the ones the app sends.
        return com.velvivo.util.EncryptUtils.md5Digest(s);
    }

    /** What a handler was called with: which callback, the status, the body, the headers. */
    private static final class Answer {
        /**
         * done is written last in set, after the fields the checks read.
         */
        boolean done;
        String how;
        int status;
        Object body;
        Header[] headers;

        /**
         * how names the callback: "object", "array", "text", "bytes", or "failure " plus the kind.
         */
        void set(String how, int status, Header[] headers, Object body) {
            this.how = how;
            this.status = status;
            this.headers = headers;
            this.body = body;
            done = true;
        }

        Answer await() throws Exception {
            // Fails with "no answer" when TestUtil.waitFor returns false before any callback
            // fires.
            assertTrue("no answer", TestUtil.waitFor(() -> done));
            return this;
        }

        JSONObject object() {
            // Compares "status how" with "200 object" and appends the body on a mismatch, so a 401
            // text failure reports "401 failure text" followed by the server's message.
            assertEquals("200 object", status + " " + how + (how.equals("object") ? "" : " " + body));
            return (JSONObject) body;
        }

        JSONArray array() {
            assertEquals("200 array", status + " " + how + (how.equals("array") ? "" : " " + body));
            return (JSONArray) body;
        }

        String text() {
            assertEquals("200 text", status + " " + how + (how.equals("text") ? "" : " " + body));
            return (String) body;
        }

        String success() {
            // Unlike the other checks, it does not add the body to a mismatch message.
            assertEquals("200 bytes", status + " " + how);
            return (String) body;
        }

        /** A JSON handler's success or the 200 its callers take from onFailure(String). */
        void successOrText200() {
            // Accepts a 200 that arrives either as a JSON object or as text the JSON handler could
            // not parse.
            assertEquals(200, status);
            assertTrue(how, how.equals("object") || how.equals("failure text"));
        }

        String failure(String kind, int expected) {
            // The kind is matched against how: failure("text", 400) expects "400 failure text" and
            // returns that text.
            assertEquals(expected + " failure " + kind, status + " " + how);
            return (String) body;
        }

        String header(String name) {
            // Returns the first header with exactly this name and throws AssertionError when none
            // matches.
            for (Header h : headers) {
                if (h.getName().equals(name)) {
                    return h.getValue();
                }
            }
            throw new AssertionError(name + " header missing");
        }
    }

    /**
     * Records each of the five JSON callbacks under its own name, so a check can tell an object
     * success from a text failure.
     */
    private static class Json extends JsonHttpResponseHandler {
        final Answer a = new Answer();

        Answer await() throws Exception {
            return a.await();
        }

        @Override
        public void onSuccess(int s, Header[] h, JSONObject o) {
            a.set("object", s, h, o);
        }

        @Override
        public void onSuccess(int s, Header[] h, JSONArray o) {
            a.set("array", s, h, o);
        }

        @Override
        public void onFailure(int s, Header[] h, String text, Throwable e) {
            a.set("failure text", s, h, text);
        }

        @Override
        public void onFailure(int s, Header[] h, Throwable e, JSONObject o) {
            a.set("failure object", s, h, o);
        }

        @Override
        public void onFailure(int s, Header[] h, Throwable e, JSONArray o) {
            a.set("failure array", s, h, o);
        }
    }

    /**
     * Records text success or failure; a non-2xx answer arrives through onFailure with the body as
     * text.
     */
    private static class Text extends TextHttpResponseHandler {
        final Answer a = new Answer();

        Answer await() throws Exception {
            return a.await();
        }

        @Override
        public void onSuccess(int s, Header[] h, String text) {
            a.set("text", s, h, text);
        }

        @Override
        public void onFailure(int s, Header[] h, String text, Throwable e) {
            a.set("failure text", s, h, text);
        }
    }

    private static class Bytes extends AsyncHttpResponseHandler {
        final Answer a = new Answer();

        Answer await() throws Exception {
            return a.await();
        }

        @Override
        public void onSuccess(int s, Header[] h, byte[] body) {
            // Decodes the raw bytes with the platform default charset; a null body stays null.
            a.set("bytes", s, h, body == null ? null : new String(body));
        }

        @Override
        public void onFailure(int s, Header[] h, byte[] body, Throwable e) {
            a.set("failure bytes", s, h, body == null ? null : new String(body));
        }
    }
}

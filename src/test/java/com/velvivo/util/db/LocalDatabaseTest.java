/*
 * Tests run against the database the app opens under the name "babyzone-db" through VelvivoApp's
 * static DaoSession, and check the util/db helpers it backs: conversation and message storage, a
 * schema upgrade, unread counts, marking a chat read, and deleting and paging feed posts. setUp
 * clears the static session fields and the MessageCountCache owner, then writes the login
 * preferences, so the first db() call in each test returns a session on that test's own file for
 * user 1001. MessageDBHelper results are awaited with TestUtil.waitFor, and their status is read
 * with raw SQL rather than from entities the session may hold.
 */
package com.velvivo.util.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velvivo.TestUtil;
import com.velvivo.VelvivoApp;
import com.velvivo.bean.Settings;
import com.velvivo.cache.MessageCountCache;
import com.velvivo.dao.Contacts;
import com.velvivo.dao.Conversation;
import com.velvivo.dao.DaoMaster;
import com.velvivo.dao.DaoSession;
import com.velvivo.dao.IndexShow;
import com.velvivo.dao.IndexShowDao;
import com.velvivo.dao.Message;
import com.velvivo.dao.MessageDao;
import com.velvivo.util.PreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The local database "babyzone-db" as VelvivoApp opens it, and the rules of the util/db helpers
 * that chat and feed rest on. Teacher 1001 (login 13800000001) is the logged-in user.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalDatabaseTest {

    /**
     * The logged-in user's id as text, the form the OWNER and sender fields take.
     */
    private static final String ME = "1001";
    /**
     * Preference file that receives the userid, userAccount and login_state values in setUp.
     */
    private static final String PREFS = "share_current_login_user_info";

    /**
     * Robolectric's application for the current test, set again in each setUp.
     */
    private Context app;

    @Before
    public void setUp() throws Exception {
        // Each test has its own app and database file, but the app keeps its session in statics.
        set(VelvivoApp.class, "daoMaster", null);
        set(VelvivoApp.class, "daoSession", null);
        // The session fields are nulled before this, and the MessageCountCache owner is reset
        // after it; all are statics, so without this they would keep the previous test's session
        // and user.
        VelvivoApp.resetApp();
        set(MessageCountCache.class, "owner", 0L);
        app = RuntimeEnvironment.getApplication();
        // as a login leaves it
        PreferencesUtil.putLong(app, "userid", 1001L, PREFS);
        PreferencesUtil.putString(app, "userAccount", "13800000001", PREFS);
        // Id, account and login state together, as a completed login leaves them.
        PreferencesUtil.putBoolean(app, "login_state", true, PREFS);
    }

    @Test
    public void helperStoresAndReadsBackThroughTheAppsSession() {
        // A conversation saved by the helper must be read back by chat id, counted once by the
        // app's own DAO, and be stored in the "babyzone-db" file, so helper and app share one
        // session.
        ConversationDBHelper.saveConversation(conversation("1002", "1002", "你好", 100L, ME));

        assertEquals("你好", ConversationDBHelper.getConversation("1002").getContent());
        assertEquals(1, db().getConversationDao().count());
        assertTrue(db().getDatabase().getPath().endsWith("babyzone-db"));
    }

    @Test
    public void upgradeKeepsChatsAndRebuildsEveryOtherTable() {
        // a database of the previous schema, whose contacts table still had fewer columns
        SQLiteOpenHelper previous = new SQLiteOpenHelper(app, "babyzone-db", null, DaoMaster.SCHEMA_VERSION - 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Creates every current table, then replaces CONTACTS with a two-column table,
                // giving a file at the previous version with the old contacts layout.
                DaoMaster.createAllTables(db, false);
                db.execSQL("DROP TABLE CONTACTS");
                db.execSQL("CREATE TABLE CONTACTS (UNIQUE_ID INTEGER PRIMARY KEY, USER_NAME TEXT)");
            }

            // Left empty: this helper only creates the file at SCHEMA_VERSION - 1 and is never
            // asked to upgrade it.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // Opening creates the file at the old version; rows go in by column name through
        // ContentValues, so they do not depend on the current entity classes.
        SQLiteDatabase old = previous.getWritableDatabase();
        old.insert("MESSAGE", null, values("OBJECT_ID", "keptmessage00001", "CHAT_ID", "1002", "OWNER", ME));
        old.insert("CONVERSATION", null, values("CHAT_ID", "1002", "CONTENT", "留着", "OWNER", ME));
        old.insert("DECIDED_MESSAGE", null, values("SCHOOL_NAME", "阳光幼儿园", "OWNER", ME));
        old.insert("CONTACTS", null, values("UNIQUE_ID", "1002", "USER_NAME", "李妈妈"));
        old.insert("NOTICE", null, values("_id", "4001", "CONTENT", "旧通知"));
        old.insert("LOCAL_CHAT_GROUP", null, values("GROUP_ID", "g1", "OWNER", ME));
        // The file must be closed before the app's session opens and upgrades it.
        previous.close();

        // The first session of this test opens the same file, so the upgrade from SCHEMA_VERSION -
        // 1 runs here.
        DaoSession s = VelvivoApp.getInstance().getDaoSession();

        assertEquals(DaoMaster.SCHEMA_VERSION, s.getDatabase().getVersion());
        // MESSAGE, CONVERSATION and DECIDED_MESSAGE keep their rows and values across the upgrade.
        assertEquals("keptmessage00001", s.getMessageDao().loadAll().get(0).getObjectId());
        assertEquals("留着", s.getConversationDao().loadAll().get(0).getContent());
        assertEquals("阳光幼儿园", s.getDecidedMessageDao().loadAll().get(0).getSchoolName());
        // CONTACTS, NOTICE and LOCAL_CHAT_GROUP come back empty: rebuilt, not migrated.
        assertEquals(0, s.getContactsDao().count());
        assertEquals(0, s.getNoticeDao().count());
        assertEquals(0, s.getLocalChatGroupDao().count());
        // the rebuilt contacts table has the current columns
        Contacts c = new Contacts(1002L);
        c.setRelationShow("小明妈妈");
        // This insert sets RELATION_SHOW, a column the old two-column CONTACTS table lacked, so it
        // only succeeds on the rebuilt table.
        s.getContactsDao().insert(c);
        assertEquals("小明妈妈", read("SELECT RELATION_SHOW FROM CONTACTS WHERE UNIQUE_ID = ?", "1002"));
    }

    @Test
    public void conversationIsOnePerChatAndOwnerAndTipsDoNotReplaceIt() {
        // Same chat and owner twice: the later save replaces the earlier, leaving "晚上好".
        ConversationDBHelper.saveConversation(conversation("1002", "1002", "早上好", 100L, ME));
        ConversationDBHelper.saveConversation(conversation("1002", "1002", "晚上好", 200L, ME));
        // A tip with sender "-1", and below a save with null sender and empty content; neither may
        // replace the stored content even though both are newer.
        ConversationDBHelper.saveConversation(conversation("1002", "-1", "李妈妈加入了群聊", 300L, ME));
        ConversationDBHelper.saveConversation(conversation("1002", null, "", 400L, ME));
        // Same chat id under owner "1003" gets its own row, which is why the count is 2.
        ConversationDBHelper.saveConversation(conversation("1002", "1002", "别人的", 500L, "1003"));

        assertEquals(2, db().getConversationDao().count());
        // Looks up the logged-in owner's row, not 1003's.
        Conversation mine = ConversationDBHelper.getConversation("1002");
        assertEquals("晚上好", mine.getContent());
        assertEquals(ME, mine.getOwner());
    }

    @Test
    public void messagesAreKeptOnePerObjectId() throws Exception {
        MessageDBHelper.saveOrUpdateMessage(message("sameobjectid0001", "1002", "1002", 1, ME));
        // The first save creates the row with status 1.
        assertTrue(TestUtil.waitFor(() -> status("sameobjectid0001") == 1));

        // the same message again, now read, as a new object without the row id
        MessageDBHelper.saveOrUpdateMessage(message("sameobjectid0001", "1002", "1002", 0, ME));
        // A new object with the same object id and no row id updates the existing row instead of
        // adding a second.
        assertTrue(TestUtil.waitFor(() -> status("sameobjectid0001") == 0));

        // an update found by object id only, as a send acknowledgement does
        MessageDBHelper.updateMessage(message("sameobjectid0001", "1002", "1002", -2, ME));
        assertTrue(TestUtil.waitFor(() -> status("sameobjectid0001") == -2));
        // Three writes, one row.
        assertEquals(1, db().getMessageDao().count());
    }

    @Test
    public void unreadCountsComeFromStoredNewMessagesLeavingMutedChatsOut() {
        Settings settings = VelvivoApp.getSettins();
        // "mutedgroup" goes on the no-disturb list and is stored through setSettings, so the
        // counts below leave it out.
        settings.setNodisturb(new ArrayList<String>(Arrays.asList("mutedgroup")));
        VelvivoApp.setSettings(settings);
        MessageDao dao = db().getMessageDao();
        dao.insert(message("unread0000000001", "1002", "1002", 1, ME));
        dao.insert(message("unread0000000002", "1002", "1002", 1, ME));
        dao.insert(message("unread0000000003", "group1", "1002", 1, ME));
        dao.insert(message("unread0000000004", "mutedgroup", "1002", 1, ME));
        dao.insert(message("read000000000001", "1003", "1003", 0, ME));
        // A status-1 row owned by "1002": another account's message, not counted.
        dao.insert(message("others0000000001", "1001", "1001", 1, "1002"));

        // Unread is status 1 owned by ME outside muted chats: two in 1002 plus one in group1 gives
        // 3; outside chat 1002 only group1 remains, giving 1; chats with unread are 1002 and
        // group1, giving 2.
        assertEquals(3, MessageCountCache.getAllUnreadCount());
        assertEquals(1, MessageCountCache.getOtherUnreadCount("1002"));
        assertEquals(2, MessageCountCache.contactsCountOfUnread());
    }

    @Test
    public void openingAChatMarksOnlyItsOwnNewMessagesRead() throws Exception {
        MessageDao dao = db().getMessageDao();
        dao.insert(message("chat000000000001", "1002", "1002", 1, ME));
        // A message sent by ME with status -2, in the same chat.
        dao.insert(message("chat000000000002", "1002", ME, -2, ME));
        dao.insert(message("chat000000000003", "1003", "1003", 1, ME));
        // Same chat, but another owner.
        dao.insert(message("chat000000000004", "1002", "1002", 1, "1003"));

        // Only ME's status-1 rows in chat 1002 go to 0: row 1 changes, row 2 keeps -2, row 3
        // (other chat) and row 4 (other owner) keep 1.
        MessageDBHelper.changeFriendMessageStatus(0, "1002");

        assertTrue(TestUtil.waitFor(() -> status("chat000000000001") == 0));
        assertEquals(-2, status("chat000000000002"));
        assertEquals(1, status("chat000000000003"));
        assertEquals(1, status("chat000000000004"));
    }

    @Test
    public void deleteIndexshowRemovesThatPostOnly() {
        db().getIndexShowDao().insert(show(3001L, "10", 1000L));
        db().getIndexShowDao().insert(show(3002L, "10", 2000L));

        // Deletes by post id; post 3002 shares group "10" and must remain.
        IndexShowDBHelper.deleteIndexshow(3001L);

        assertEquals(0, db().getIndexShowDao().queryBuilder().where(IndexShowDao.Properties.Id.eq(3001L)).count());
        assertEquals(1, db().getIndexShowDao().queryBuilder().where(IndexShowDao.Properties.Id.eq(3002L)).count());
    }

    @Test
    public void storedHomeworkMatchesWholeGroupIdsNewestFirstPagedByTime() {
        IndexShowDao dao = db().getIndexShowDao();
        // Posts 1 to 4 contain "12" as a whole comma-separated id; 5 ("112") and 6 ("120") only
        // contain it as part of another id and must not match.
        dao.insert(show(1L, "3,12,7", 1000L));
        dao.insert(show(2L, "3,12", 2000L));
        dao.insert(show(3L, "12", 3000L));
        dao.insert(show(4L, "12,7", 4000L));
        dao.insert(show(5L, "112", 5000L));
        dao.insert(show(6L, "3,120", 6000L));
        IndexShow deleted = show(7L, "12", 7000L);
        deleted.setStatus(1);
        // Excluded for status 1, as is post 8 for type 0 and post 9 for another account's copy.
        dao.insert(deleted);
        IndexShow share = show(8L, "12", 8000L);
        share.setType(0);
        dao.insert(share);
        IndexShow othersCopy = show(9L, "12", 9000L);
        othersCopy.setMemberOf("13800000002");
        dao.insert(othersCopy);

        // Matches come newest post time first: 4000, 3000, 2000, 1000.
        assertEquals(Arrays.asList(4L, 3L, 2L, 1L), ids(IndexShowDBHelper.initLocalData(0, 0, Arrays.asList("12"))));
        // With first argument 1 and time 3000, only posts strictly older than 3000 come back, so
        // post 3 itself is left out.
        assertEquals(Arrays.asList(2L, 1L), ids(IndexShowDBHelper.initLocalData(1, 3000L, Arrays.asList("12"))));
        for (long id = 10; id < 22; id++) {
            // Twelve more posts, ids 10 to 21 at times 10010 to 10021, making 16 matches in all.
            dao.insert(show(id, "12", 10000L + id));
        }
        List<IndexShow> page = IndexShowDBHelper.initLocalData(0, 0, Arrays.asList("12"));
        // A page holds 10, starting from the newest, id 21.
        assertEquals(10, page.size());
        assertEquals(21L, (long) page.get(0).getId());
    }

    // ---- setup

    private static void set(Class<?> type, String name, Object value) throws Exception {
        // Writes a static field (null receiver), private ones included through setAccessible.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static DaoSession db() {
        // Asks VelvivoApp on every call, so it always returns the session the app currently holds.
        return VelvivoApp.getInstance().getDaoSession();
    }

    /** The stored status, read from the database rather than from the session's cached entities. */
    private static int status(String objectId) {
        String status = read("SELECT STATUS FROM MESSAGE WHERE OBJECT_ID = ?", objectId);
        // A missing row gives Integer.MIN_VALUE, so waitFor conditions testing 1, 0 or -2 stay
        // false until the row exists.
        return status == null ? Integer.MIN_VALUE : Integer.parseInt(status);
    }

    private static String read(String sql, String arg) {
        Cursor c = db().getDatabase().rawQuery(sql, new String[]{arg});
        try {
            // First column of the first row, or null when nothing matches; the cursor is closed
            // either way.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private static ContentValues values(String... pairs) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            // Arguments alternate column and value, all put as strings; an odd count fails with
            // ArrayIndexOutOfBoundsException on the last name.
            v.put(pairs[i], pairs[i + 1]);
        }
        return v;
    }

    private static Conversation conversation(String chatId, String sender, String content, long time, String owner) {
        // Chat type 1 and unread 0 are fixed; tests vary chat, sender, content, time and owner.
        Conversation c = new Conversation();
        c.setChatId(chatId);
        c.setChatType(1);
        c.setSender(sender);
        c.setContent(content);
        c.setTime(time);
        c.setOwner(owner);
        c.setUnread(0);
        return c;
    }

    private static Message message(String objectId, String chatId, String sender, int status, String owner) {
        // Type, content and both times are fixed, so status, chat, sender and owner are the only
        // differences between rows.
        Message m = new Message();
        m.setObjectId(objectId);
        m.setChatId(chatId);
        m.setChatType(1);
        m.setSender(sender);
        m.setType(1);
        m.setContent("内容");
        m.setStatus(status);
        m.setChatTime(1000L);
        m.setRecordTime(1000L);
        m.setOwner(owner);
        return m;
    }

    /** A homework post of the feed cache, as the feed stores it for the logged-in account. */
    private static IndexShow show(long id, String groupIds, long postTime) {
        // Type 1, status 0 and the logged-in account as memberOf are the values the paging query
        // keeps; the paging test changes one of them to exclude a post.
        IndexShow s = new IndexShow();
        s.setId(id);
        s.setMainBabyshowId(id);
        s.setType(1);
        s.setStatus(0);
        s.setMemberOf("13800000001");
        s.setPostUserid(1002);
        s.setPostTime(new Date(postTime));
        s.setInitiateGroupIds(groupIds);
        return s;
    }

    private static List<Long> ids(List<IndexShow> shows) {
        // Keeps list order, so the assertions check ordering as well as membership.
        List<Long> ids = new ArrayList<Long>();
        for (IndexShow s : shows) {
            ids.add(s.getId());
        }
        return ids;
    }
}

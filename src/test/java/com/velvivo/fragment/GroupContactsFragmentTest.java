package com.velvivo.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivo.R;
import com.velvivo.TestUtil;
import com.velvivo.VelvivoApp;
import com.velvivo.activity.MainActivity;
import com.velvivo.activity.SearchLocalContactsActivity;
import com.velvivo.activity.UserInfoActivity;
import com.velvivo.dao.Contacts;
import com.velvivo.dao.ContactsDao;
import com.velvivo.view.GroupContactsView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.BackendServer;

/**
 * C1: the contacts tab lists the account's groups from the backend with their members; a member
 * opens their profile. 李妈妈 (1002) is in class group 10 (大一班, teacher 王老师) and family group
 * 20 (小明的家, with 李爸爸).
 */
@RunWith(RobolectricTestRunner.class)
public class GroupContactsFragmentTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        TestUtil.freshStatics();
        server = BackendServer.start(0);
    }

    @After
    public void tearDown() throws Exception {
        TestUtil.stopAfterQueuedTasks(server);
    }

    @Test
    public void contactsTabListsGroupsAndMembersAndOpensAMember() throws Exception {
        MainActivity main = TestUtil.loginToMain("13800000002");
        main.findViewById(R.id.contacts_main_btn).performClick();
        GroupContactsView list = (GroupContactsView) GroupContactsFragment.getInstance().getView()
                .findViewById(R.id.group_contacts_view);
        assertTrue(TestUtil.waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 2));
        assertNotNull(TestUtil.withText(list, "大一班"));
        assertNotNull(TestUtil.withText(list, "小明的家"));

        list.expandGroup(0);
        list.expandGroup(1);
        // the class group is below the family on the screen: scrolled to, then back
        list.setSelectedGroup(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(TestUtil.withText(list, "王老师"));
        assertNotNull(TestUtil.withText(list, "老师"));

        list.setSelectedGroup(0);
        shadowOf(Looper.getMainLooper()).idle();
        TestUtil.tap(list, "李爸爸");
        UserInfoActivity profile = TestUtil.open(main, UserInfoActivity.class);
        assertEquals(1003L, profile.getIntent().getLongExtra("userid", 0));
        assertEquals("李爸爸", ((TextView) profile.findViewById(R.id.real_name)).getText().toString());
    }

    /** C5: the tab's search lists every stored contact, her own included, by name and pinyin. */
    @Test
    public void searchFromTheContactsTabFindsByNameAndPinyinAndOpensTheProfile() throws Exception {
        MainActivity first = TestUtil.loginToMain("13800000002");
        first.findViewById(R.id.contacts_main_btn).performClick();
        GroupContactsView list = (GroupContactsView) GroupContactsFragment.getInstance().getView()
                .findViewById(R.id.group_contacts_view);
        assertTrue(TestUtil.waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 2));
        // the main screen opened again within five minutes (from a notification, say) reloads the
        // user, not the contacts: her own row is left as GET user/{id} gives it, without relationShow
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        ContactsDao dao = VelvivoApp.getInstance().getDaoSession().getContactsDao();
        assertTrue(TestUtil.waitFor(() -> {
            Contacts self = dao.load(1002L);
            dao.refresh(self);
            return self.getRelationShow() == null;
        }));

        main.findViewById(R.id.contacts_main_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TestUtil.tap(GroupContactsFragment.getInstance().getView(), "搜索联系人");
        SearchLocalContactsActivity search = TestUtil.open(main, SearchLocalContactsActivity.class);
        EditText box = (EditText) search.findViewById(R.id.filter_search_edit);
        ListView results = (ListView) search.findViewById(R.id.search_result_list);
        box.setText("李妈妈");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(TestUtil.withText(results, "李妈妈"));
        box.setText("wang");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.getAdapter().getCount());
        TestUtil.tap(results, "王老师");
        UserInfoActivity profile = TestUtil.open(search, UserInfoActivity.class);
        assertEquals(1001L, profile.getIntent().getLongExtra("userid", 0));
    }
}

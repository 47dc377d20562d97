package com.velvivo.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.velvivo.R;
import com.velvivo.TestUtil;
import com.velvivo.activity.MainActivity;
import com.velvivo.activity.UserInfoActivity;
import com.velvivo.view.GroupContactsView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(TestUtil.withText(list, "王老师"));
        assertNotNull(TestUtil.withText(list, "老师"));

        TestUtil.tap(list, "李爸爸");
        UserInfoActivity profile = TestUtil.open(main, UserInfoActivity.class);
        assertEquals(1003L, profile.getIntent().getLongExtra("userid", 0));
        assertEquals("李爸爸", ((TextView) profile.findViewById(R.id.real_name)).getText().toString());
    }
}

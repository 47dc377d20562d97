package com.velvivo.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.velvivo.VelvivoApp;
import com.velvivo.adapter.GroupContactsViewAdapter;
import com.velvivo.cache.ContactsCache;
import com.velvivo.dao.Contacts;
import com.velvivo.dao.UserAlias;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The contacts tab lists each group's members in pinyin order of the names they are shown by, the
 * user's alias for them where one is stored (CharacterParser, ContactsPinyinComparator,
 * UserAliasCache): by initial A to Z, then by the whole spelling, names without a letter initial
 * last under "#".
 */
@RunWith(RobolectricTestRunner.class)
public class PinyinOrderTest {

    @Test
    public void groupMembersAreListedInPinyinOrderOfTheirShownNames() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferencesUtil.putLong(app, "userid", 1001, "share_current_login_user_info");
        PreferencesUtil.putString(app, "userAccount", "13800000001", "share_current_login_user_info");
        String[] names = {"张三", "123", "李四", "王老师", "Bob", "李妈妈", "阿姨"};
        StringBuilder members = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            members.append(i == 0 ? "" : ",").append("{\"uniqueId\":").append(2000 + i)
                    .append(",\"userName\":\"").append(names[i])
                    .append("\",\"sex\":0,\"age\":30,\"status\":0,\"typeInGroup\":\"N\"}");
        }
        // "王老师" has the alias "安老师", stored by an earlier alias sync
        VelvivoApp.getInstance().getDaoSession().getUserAliasDao()
                .insert(new UserAlias(null, 2003L, 1001L, "安老师", "安老师", new Date()));
        // the contact sync's reply (GET contacts/groups), stored as the sync stores it
        ResponseJsonParseUtil.parseGroupContacts(new JSONArray("[{\"id\":10,\"name\":\"大一班\",\"groupType\":\"C\","
                + "\"organizationSimpleName\":\"阳光\",\"members\":[" + members + "]}]"));

        ContactsCache.clearCache(); // as after a restart: the list reads the stored contacts
        GroupContactsViewAdapter adapter = new GroupContactsViewAdapter(app, null);
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < adapter.getChildrenCount(0); i++) {
            shown.add(((Contacts) adapter.getChild(0, i)).getRelationShow());
        }
        assertEquals(Arrays.asList("安老师", "阿姨", "Bob", "李妈妈", "李四", "张三", "123"), shown);
    }
}

/*
 * Answers two role checks from local data. isMyFriend uses greenDAO queries: a contact is a friend
 * when a contact-group link ties it to any group of type "F". isTeacher reports a teacher when the
 * stored manager group ids preference is not empty.
 */
package com.velvivo.util;

import com.velvivo.VelvivoApp;
import com.velvivo.dao.CgRel;
import com.velvivo.dao.CgRelDao;
import com.velvivo.dao.Groups;
import com.velvivo.dao.GroupsDao;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

public class CheckPermissionUtil {
    /**
     * 判断好友
     */
    public static boolean isMyFriend(long contactsId) {
        // Two queries are needed: first the ids of all "F" groups, then any link row joining this
        // contact to one of them.
        QueryBuilder<Groups> gqb = VelvivoApp.getInstance().getDaoSession().getGroupsDao().queryBuilder();
        gqb.where(GroupsDao.Properties.GroupType.eq("F"));
        List<Groups> groups = gqb.list();
        List<Long> fGroupIds = new ArrayList<Long>();
        for (Groups g : groups) {
            fGroupIds.add(g.getId());
        }
        QueryBuilder<CgRel> cgqb = VelvivoApp.getInstance().getDaoSession().getCgRelDao().queryBuilder();
        cgqb.where(CgRelDao.Properties.ContactsId.eq(contactsId), CgRelDao.Properties.GroupsId.in(fGroupIds));
        List<CgRel> cs = cgqb.list();
        if (cs != null && cs.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * 判断老师身份
     */
    public static boolean isTeacher() {
        String managerGroupIds = PreferencesUtil.getString(VelvivoApp.getInstance(), PreferencesUtil.getKey("managerGroupIds"), "manager_group_info");
        // The value is read from the "manager_group_info" store under the key derived from
        // "managerGroupIds".
        return !StringUtil.isEmptyOrCharNull(managerGroupIds);
    }
}

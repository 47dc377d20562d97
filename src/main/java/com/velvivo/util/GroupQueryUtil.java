/*
 * Queries the app's DAO session on every call, with no caching, for locally stored Groups rows
 * whose MemberOf equals VelvivoApp.getCurrentUser().
 */
package com.velvivo.util;

import com.velvivo.VelvivoApp;
import com.velvivo.dao.Groups;
import com.velvivo.dao.GroupsDao;

import java.util.List;

public class GroupQueryUtil {

	public static List<Groups> getMyGroups() {
		GroupsDao groupsDao = VelvivoApp.getInstance().getDaoSession().getGroupsDao();
		List<Groups> result = groupsDao.queryBuilder().where(GroupsDao.Properties.MemberOf.eq(VelvivoApp
				.getCurrentUser())).list();
		return result;
	}

}

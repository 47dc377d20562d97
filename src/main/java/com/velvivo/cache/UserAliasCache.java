package com.velvivo.cache;

import com.velvivo.VelvivoApp;
import com.velvivo.dao.UserAlias;
import com.velvivo.dao.UserAliasDao;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The current user's aliases for other users, by the aliased user's id (targetAuthId). Filled
 * from the alias sync (setCaches) and alias edits (setCache); until then the first lookup loads
 * the user's aliases from the local USER_ALIAS table.
 */
public class UserAliasCache {

	private static Map<Long, UserAlias> cache = new ConcurrentHashMap<Long, UserAlias>();

	private static volatile boolean loaded = false;

	public static UserAlias get(long targetAuthId) {
		if (!loaded) {
			load();
		}
		return cache.get(targetAuthId);
	}

	private static synchronized void load() {
		if (loaded || VelvivoApp.getInstance() == null) {
			return;
		}
		long authId = VelvivoApp.getCurrentUserId();
		if (authId == 0) {
			return;
		}
		List<UserAlias> aliases = VelvivoApp.getInstance().getDaoSession().getUserAliasDao()
				.queryBuilder().where(UserAliasDao.Properties.AuthId.eq(authId)).list();
		for (UserAlias alias : aliases) {
			if (!cache.containsKey(alias.getTargetAuthId())) {
				setCache(alias);
			}
		}
		loaded = true;
	}

	/**
	 * Puts the alias in, replacing the one for the same target user.
	 */
	public static void setCache(UserAlias alias) {
		if (alias != null && alias.getTargetAuthId() != null) {
			cache.put(alias.getTargetAuthId(), alias);
		}
	}

	/**
	 * Puts every alias of the list in; the cache then counts as loaded.
	 */
	public static void setCaches(List<UserAlias> aliases) {
		if (aliases != null) {
			for (UserAlias alias : aliases) {
				setCache(alias);
			}
		}
		loaded = true;
	}

	/**
	 * Empties the cache; the next lookup loads from the database again.
	 */
	public static void clearCache() {
		cache.clear();
		loaded = false;
	}
}

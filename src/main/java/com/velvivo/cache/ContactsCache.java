package com.velvivo.cache;

import com.velvivo.VelvivoApp;
import com.velvivo.dao.Contacts;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The current user's contacts in memory, by uniqueId (the account id). The contact sync puts
 * every group member here (ResponseJsonParseUtil.parseGroups); a contact not cached yet is loaded
 * from the local CONTACTS table, so contacts stored by an earlier run are found before the next
 * sync. Unknown ids give null.
 */
public class ContactsCache {

	private static Map<Long, Contacts> cache = new ConcurrentHashMap<Long, Contacts>();

	public static Contacts get(long uniqueId) {
		Contacts c = cache.get(uniqueId);
		if (c == null && VelvivoApp.getInstance() != null) {
			c = VelvivoApp.getInstance().getDaoSession().getContactsDao().load(uniqueId);
			if (c != null) {
				cache.put(uniqueId, c);
			}
		}
		return c;
	}

	/**
	 * By the id as a decimal string, e.g. a chat id or sender. Text that is no number gives null.
	 */
	public static Contacts get(String uniqueId) {
		if (uniqueId == null) {
			return null;
		}
		long id;
		try {
			id = Long.parseLong(uniqueId.trim());
		} catch (NumberFormatException e) {
			return null;
		}
		return get(id);
	}

	/**
	 * The logged-in user's own contact.
	 */
	public static Contacts getSelf() {
		return get(VelvivoApp.getCurrentUserId());
	}

	/**
	 * Puts the contact in, replacing the cached one with the same uniqueId.
	 */
	public static void setCache(Contacts contacts) {
		if (contacts != null && contacts.getUniqueId() != null) {
			cache.put(contacts.getUniqueId(), contacts);
		}
	}

	public static void clearCache() {
		cache.clear();
	}
}

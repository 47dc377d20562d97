package com.velvivo.cache;

import android.database.Cursor;

import com.velvivo.VelvivoApp;
import com.velvivo.dao.MessageDao;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Unread chat message counts by chat id (the other user's id, or the group id). Chats on the
 * no-disturb list are counted apart and left out of the totals shown in badges and
 * notifications. On first use for a user the counts are read from the stored unread messages
 * (status 1) of that user.
 */
public class MessageCountCache {

	private static Map<String, Integer> unreadCache = new ConcurrentHashMap<String, Integer>();

	private static Map<String, Integer> nodisturbUnreadCache = new ConcurrentHashMap<String, Integer>();

	/** The user the counts belong to; 0 before they are read. */
	private static long owner = 0;

	private static synchronized void ensureLoaded() {
		if (VelvivoApp.getInstance() == null) {
			return;
		}
		long userId = VelvivoApp.getCurrentUserId();
		if (userId == 0 || userId == owner) {
			return;
		}
		unreadCache.clear();
		nodisturbUnreadCache.clear();
		List<String> nodisturb = VelvivoApp.getSettins().getNodisturb();
		String sql = "SELECT " + MessageDao.Properties.ChatId.columnName + ", COUNT(*) FROM "
				+ MessageDao.TABLENAME + " WHERE " + MessageDao.Properties.Owner.columnName
				+ " = ? AND " + MessageDao.Properties.Status.columnName + " = 1 GROUP BY "
				+ MessageDao.Properties.ChatId.columnName;
		Cursor cursor = VelvivoApp.getInstance().getDaoSession().getDatabase()
				.rawQuery(sql, new String[] { String.valueOf(userId) });
		try {
			while (cursor.moveToNext()) {
				String chatId = cursor.getString(0);
				if (chatId == null) {
					continue;
				}
				if (nodisturb != null && nodisturb.contains(chatId)) {
					nodisturbUnreadCache.put(chatId, cursor.getInt(1));
				} else {
					unreadCache.put(chatId, cursor.getInt(1));
				}
			}
		} finally {
			cursor.close();
		}
		owner = userId;
	}

	private static void increase(Map<String, Integer> cache, String chatId) {
		Integer count = cache.get(chatId);
		cache.put(chatId, count == null ? 1 : count + 1);
	}

	/**
	 * One more unread message in the chat.
	 */
	public static synchronized void updateUnreadCache(String chatId) {
		ensureLoaded();
		increase(unreadCache, chatId);
	}

	/**
	 * One more unread message in a no-disturb chat; it is not in the totals.
	 */
	public static synchronized void updateUnreadCacheWhenNodistorb(String chatId) {
		ensureLoaded();
		increase(nodisturbUnreadCache, chatId);
	}

	/**
	 * The chat has been read.
	 */
	public static synchronized void removeFriendUnreadCache(String chatId) {
		ensureLoaded();
		if (chatId == null) {
			return;
		}
		unreadCache.remove(chatId);
		nodisturbUnreadCache.remove(chatId);
	}

	/**
	 * Unread messages of all chats but the no-disturb ones.
	 */
	public static synchronized int getAllUnreadCount() {
		ensureLoaded();
		int total = 0;
		for (Integer count : unreadCache.values()) {
			total += count;
		}
		return total;
	}

	/**
	 * Unread messages of all chats but this one (and the no-disturb ones).
	 */
	public static synchronized int getOtherUnreadCount(String chatId) {
		int total = getAllUnreadCount();
		Integer own = chatId == null ? null : unreadCache.get(chatId);
		return own == null ? total : total - own;
	}

	/**
	 * How many chats (no-disturb ones aside) have unread messages.
	 */
	public static synchronized int contactsCountOfUnread() {
		ensureLoaded();
		int chats = 0;
		for (Integer count : unreadCache.values()) {
			if (count > 0) {
				chats++;
			}
		}
		return chats;
	}
}

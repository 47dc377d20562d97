package com.velvivo.cache;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.velvivo.VelvivoApp;
import com.velvivo.dao.Contacts;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone's own address book, as Contacts with userName (the display name) and phoneNumber
 * (digits only, without a leading 86 country code), keyed by that number; the first entry of a
 * number wins. init() reads it in the background at start; a lookup before that finishes, or
 * after the read failed (e.g. without the READ_CONTACTS permission), reads it then.
 */
public class PhoneContactsCache {

	private static volatile Map<String, Contacts> userCache = new LinkedHashMap<String, Contacts>();

	private static volatile boolean loaded = false;

	public static void init() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				load();
			}
		}).start();
	}

	private static synchronized void load() {
		if (loaded || VelvivoApp.getInstance() == null) {
			return;
		}
		Map<String, Contacts> contacts = new LinkedHashMap<String, Contacts>();
		ContentResolver resolver = VelvivoApp.getInstance().getContentResolver();
		Cursor cursor = null;
		try {
			cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
							ContactsContract.CommonDataKinds.Phone.NUMBER },
					null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
			if (cursor == null) {
				return;
			}
			while (cursor.moveToNext()) {
				String number = normalize(cursor.getString(1));
				if (number.length() == 0 || contacts.containsKey(number)) {
					continue;
				}
				String name = cursor.getString(0);
				Contacts c = new Contacts();
				c.setUserName(name == null || name.trim().length() == 0 ? number : name.trim());
				c.setPhoneNumber(number);
				contacts.put(number, c);
			}
		} catch (SecurityException e) {
			e.printStackTrace();
			return;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		userCache = contacts;
		loaded = true;
	}

	/**
	 * Digits only; "+86 138-0000-0001" and "8613800000001" both give "13800000001".
	 */
	private static String normalize(String phone) {
		if (phone == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < phone.length(); i++) {
			char c = phone.charAt(i);
			if (c >= '0' && c <= '9') {
				sb.append(c);
			}
		}
		String number = sb.toString();
		if (number.startsWith("0086")) {
			number = number.substring(4);
		} else if (number.startsWith("86") && number.length() == 13) {
			number = number.substring(2);
		}
		return number;
	}

	/**
	 * All phone contacts, in the address book's name order.
	 */
	public static List<Contacts> getPhoneContacts() {
		if (!loaded) {
			load();
		}
		return new ArrayList<Contacts>(userCache.values());
	}

	/**
	 * Phone number to contact.
	 */
	public static Map<String, Contacts> getUserCache() {
		if (!loaded) {
			load();
		}
		return userCache;
	}

	/**
	 * The phone contact with this number, or null.
	 */
	public static Contacts get(String phoneNumber) {
		if (!loaded) {
			load();
		}
		return userCache.get(normalize(phoneNumber));
	}
}

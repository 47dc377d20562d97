package com.velvivo.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.velvivo.VelvivoApp;

/**
 * SharedPreferences access by file name, e.g. "share_current_login_user_info" for the login
 * data. The forms without a file name use the app's default preferences file. A missing string
 * reads as "", a missing number as 0 and a missing boolean as false unless a default is given.
 * Reading a key with another type than it was stored with throws ClassCastException (VelvivoApp
 * relies on that for "userid").
 */
public class PreferencesUtil {

	private static SharedPreferences getPreferences(Context context, String fileName) {
		return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
	}

	private static SharedPreferences getPreferences(Context context) {
		return getPreferences(context, context.getPackageName() + "_preferences");
	}

	/**
	 * A key kept apart per account: the current login name, "_" and the key, e.g.
	 * "13800000001_managerGroupIds".
	 */
	public static String getKey(String key) {
		return VelvivoApp.getCurrentUser() + "_" + key;
	}

	public static String getString(Context context, String key) {
		return getPreferences(context).getString(key, "");
	}

	public static String getString(Context context, String key, String fileName) {
		return getPreferences(context, fileName).getString(key, "");
	}

	public static void putString(Context context, String key, String value) {
		getPreferences(context).edit().putString(key, value).commit();
	}

	public static void putString(Context context, String key, String value, String fileName) {
		getPreferences(context, fileName).edit().putString(key, value).commit();
	}

	public static int getInt(Context context, String key) {
		return getPreferences(context).getInt(key, 0);
	}

	public static int getInt(Context context, String key, String fileName) {
		return getPreferences(context, fileName).getInt(key, 0);
	}

	public static void putInt(Context context, String key, int value) {
		getPreferences(context).edit().putInt(key, value).commit();
	}

	public static void putInt(Context context, String key, int value, String fileName) {
		getPreferences(context, fileName).edit().putInt(key, value).commit();
	}

	public static long getLong(Context context, String key) {
		return getPreferences(context).getLong(key, 0);
	}

	public static long getLong(Context context, String key, String fileName) {
		return getPreferences(context, fileName).getLong(key, 0);
	}

	public static void putLong(Context context, String key, long value, String fileName) {
		getPreferences(context, fileName).edit().putLong(key, value).commit();
	}

	public static boolean getBoolean(Context context, String key) {
		return getPreferences(context).getBoolean(key, false);
	}

	public static boolean getBoolean(Context context, String key, String fileName) {
		return getPreferences(context, fileName).getBoolean(key, false);
	}

	public static boolean getBoolean(Context context, String key, String fileName, boolean defaultValue) {
		return getPreferences(context, fileName).getBoolean(key, defaultValue);
	}

	public static void putBoolean(Context context, String key, boolean value) {
		getPreferences(context).edit().putBoolean(key, value).commit();
	}

	public static void putBoolean(Context context, String key, boolean value, String fileName) {
		getPreferences(context, fileName).edit().putBoolean(key, value).commit();
	}

	public static void remove(Context context, String key, String fileName) {
		getPreferences(context, fileName).edit().remove(key).commit();
	}
}

/*
 * Loads and saves the notification settings in the "settings" preference file, mapping each
 * Settings field to a key from Setting. The isChange flag records order: commitSettings sets it
 * and getSettings clears it. isSettingChanges therefore reports whether a commit has happened
 * since the last load.
 */
package com.velvivo.util;

import android.content.Context;

import com.velvivo.bean.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingsUtil {

	private final static String SETTING_PREFERENCE_NAME = "settings";

	/**
	 * Static, so it is shared by every caller in the process. It is reset only by getSettings.
	 */
	private static boolean isChange = false;

	/**
	 * Preference key names used by both getSettings and commitSettings. Renaming one changes where
	 * values are stored, and values saved under the old name would no longer be read.
	 */
	public static interface Setting {

		String SOUND = "sound";
		String RINGTONE_TITLE = "sound_source";
		String RINGTONE_URI = "ringtone_uri";
		String VIBRATE = "vibrate";
		String LIGHT = "light";
		String NOTIFICATION = "notification";//是否在通知栏显示
		String NOTIFICATION_DETAIL = "notification_detail";//提醒内容，通知栏显示后，是否显示详情

		String NODISTURB_LIST = "nodisturb_list";

		String FALSE = "0";
		String TRUE = "1";
	}

	public static boolean isSettingChanges() {
		return isChange;
	}

	public static Settings getSettings(Context context) {
		isChange = false;

		Settings setting = new Settings(context);
		// All boolean settings default to true when nothing is stored yet. The ringtone title and
		// URI are read with no default given here.
		setting.setNotifocation(PreferencesUtil.getBoolean(context,Setting.NOTIFICATION,SETTING_PREFERENCE_NAME,true));
		setting.setNotificationDetail(PreferencesUtil.getBoolean(context,Setting.NOTIFICATION_DETAIL,SETTING_PREFERENCE_NAME,true));
		setting.setPlaySound(PreferencesUtil.getBoolean(context,Setting.SOUND,SETTING_PREFERENCE_NAME,true));
		setting.setSoundSelectedTitle(PreferencesUtil.getString(context,Setting.RINGTONE_TITLE,SETTING_PREFERENCE_NAME));
		setting.setVibrate(PreferencesUtil.getBoolean(context,Setting.VIBRATE,SETTING_PREFERENCE_NAME,true));
		setting.setLight(PreferencesUtil.getBoolean(context,Setting.LIGHT,SETTING_PREFERENCE_NAME,true));
		setting.setRingtoneUri(PreferencesUtil.getString(context,Setting.RINGTONE_URI,SETTING_PREFERENCE_NAME));
		// The no-disturb list is kept as one comma-separated string, so "a,b" becomes [a, b]. An
		// empty value gives a new ArrayList. Otherwise Arrays.asList returns a fixed-size list
		// backed by the split array, so calling add or remove on it throws.
		String nos = PreferencesUtil.getString(context,Setting.NODISTURB_LIST,SETTING_PREFERENCE_NAME);
		List<String> nodisturbs ;
		if(StringUtil.isEmpty(nos)){
			nodisturbs = new ArrayList<String>();
		}else{
			nodisturbs = Arrays.asList(nos.split(","));
		}
		setting.setNodisturb(nodisturbs);
		
		return setting;
	}
	
	public static void commitSettings(Context context,Settings settings){
		isChange = true;
		PreferencesUtil.putBoolean(context,Setting.SOUND,settings.isPlaySound(),SETTING_PREFERENCE_NAME);
		PreferencesUtil.putString(context,Setting.RINGTONE_TITLE,settings.getSoundSelectedTitle(),SETTING_PREFERENCE_NAME);
		PreferencesUtil.putBoolean(context,Setting.VIBRATE,settings.isVibrate(),SETTING_PREFERENCE_NAME);
		PreferencesUtil.putBoolean(context,Setting.NOTIFICATION,settings.isNotifocation(),SETTING_PREFERENCE_NAME);
		PreferencesUtil.putBoolean(context,Setting.NOTIFICATION_DETAIL,settings.isNotificationDetail(),SETTING_PREFERENCE_NAME);
		PreferencesUtil.putBoolean(context,Setting.LIGHT,settings.isLight(),SETTING_PREFERENCE_NAME);
		PreferencesUtil.putString(context,Setting.RINGTONE_URI,settings.getRingtoneUri(),SETTING_PREFERENCE_NAME);
		// getSettings splits this stored value on commas. The string written here must use that
		// separator to read back as the same list.
		PreferencesUtil.putString(context,Setting.NODISTURB_LIST,settings.stupid(settings.getNodisturb()),SETTING_PREFERENCE_NAME);
	}

}

/*
 * Decides how the device signals a new message: a vibration, a one-shot ringtone, or a looping
 * alarm sound, each gated by the notification flags. tips throttles vibrate and ring through a
 * timestamp shared by all instances. alarm and playSound share one lazily created MediaPlayer and
 * do nothing while it is playing. commitNodisturb stores the no-disturb list as a comma-joined
 * string in the settings preferences.
 */
package com.velvivo.bean;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;

import com.velvivo.util.PreferencesUtil;
import com.velvivo.util.StringUtil;
import com.velvivo.util.TipHelper;

import java.io.IOException;
import java.util.List;

public class Settings {

	private static final String SETTING_PREFERENCE_NAME = "settings";
	// 播放声音
	private boolean isPlaySound = true;

	private String soundSelectedTitle;
	// 声音和震动通知的间隔时长
	private static final long default_interval = 3000;
	// 声音震动上次响应时间戳
	private static long lastNotifyTimestamp;
	// 震动
	private boolean isVibrate = true;
	// 全局消息推送
	private boolean isNotifocation = true;
	// 通知显示消息明细
	private boolean isNotificationDetail = true;

	private boolean isLight = true;

	private String ringtoneUri;

	private List<String> displayUserName;

	private List<String> nodisturb;

	private Context context;

	/**
	 * Created on first use and reset before each new data source, because a MediaPlayer must be
	 * idle before setDataSource is called.
	 */
	MediaPlayer player;

	public Settings(Context context) {
		this.context = context;
	}

	public void alarm() {

		try {

			if (isPlaySound && isNotifocation) {

				Uri defaultRingtone = RingtoneManager.getActualDefaultRingtoneUri(context,
						RingtoneManager.TYPE_RINGTONE);
				// Unlike vibrate, this ignores isVibrate and passes 0 rather than -1 as the last
				// argument; stopAlarm cancels it.
				TipHelper.Vibrate(context, new long[] { 0, 250, 200, 250 }, 0);
				if (player == null || !player.isPlaying()) {
					if (player == null) {
						player = new MediaPlayer();
					}
					if (player != null && !player.isPlaying()) {
						player.reset();
					}
					// With no default ringtone the method returns after the reset, so the
					// vibration still runs but no sound plays.
					if (defaultRingtone == null) {
						return;
					}

					player.setDataSource(context, defaultRingtone);

					AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

					// Plays only if the alarm stream is audible. It scales by the ring stream's volume
					// level, or uses full gain when the ring is muted, and loops until stopAlarm.
					if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {

						int volume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
						int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
						// Example: ring volume 3 of 7 gives a gain of about 0.43, and ring volume
						// 0 gives a gain of 1.0.
						float gain = (volume == 0 || maxVolume == 0) ? 1f : (float) volume / maxVolume;

						player.setAudioStreamType(AudioManager.STREAM_ALARM);

						player.setVolume(gain, gain);

						player.setLooping(true);
						// prepare must come after setDataSource and the stream type are set, and
						// before start. An IOException here is caught below and only logged.
						player.prepare();
						player.start();
					}
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public void stopAlarm() {
		TipHelper.StopVibrate(context);
		if (player != null && player.isPlaying() & player.isLooping()) {
			player.stop();
		}

	}

	public void tips() {

		// Example: a call 2000 ms after the last signal returns early because 2000 <= 3000, while
		// a call at 3500 ms goes ahead. The timestamp is static, so the throttle covers every
		// Settings instance.
		if (Math.abs(System.currentTimeMillis() - lastNotifyTimestamp) <= default_interval) {
			return;
		}

		vibrate();
		ring();
		// Recorded even when the flags kept vibrate and ring silent, so a muted call still starts
		// a new 3000 ms window.
		lastNotifyTimestamp = System.currentTimeMillis();
	}

	public void vibrate() {
		if (isVibrate && isNotifocation) {
			TipHelper.Vibrate(context, new long[] { 0, 250, 200, 250 }, -1);
		}
	}

	public void ring() {
		if (isPlaySound && isNotifocation) {
			if (!StringUtil.isEmptyOrCharNull(ringtoneUri)) {
				this.playSound(Uri.parse(ringtoneUri));
			} else {
				this.playSound(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
			}
		}
	}

	private void playSound(Uri uri) {
		if (player == null || !player.isPlaying()) {
			if (player == null) {
				player = new MediaPlayer();
			}
			if (player != null && !player.isPlaying()) {
				player.reset();
			}
			try {
				player.setDataSource(context, uri);
				AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				// Plays only when the ring stream volume is nonzero, and never loops, unlike
				// alarm. Any failure is caught and logged.
				if (audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
					player.setAudioStreamType(AudioManager.STREAM_RING);
					player.setLooping(false);
					player.prepare();
					player.start();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public boolean isPlaySound() {
		return isPlaySound;
	}

	public void setPlaySound(boolean isPlaySound) {
		this.isPlaySound = isPlaySound;
	}

	public String getSoundSelectedTitle() {
		return soundSelectedTitle;
	}

	public void setSoundSelectedTitle(String soundSelectedTitle) {
		this.soundSelectedTitle = soundSelectedTitle;
	}

	public boolean isVibrate() {
		return isVibrate;
	}

	public void setVibrate(boolean isVibrate) {
		this.isVibrate = isVibrate;
	}

	public boolean isNotifocation() {
		return isNotifocation;
	}

	public void setNotifocation(boolean isNotifocation) {
		this.isNotifocation = isNotifocation;
	}

	public boolean isNotificationDetail() {
		return isNotificationDetail;
	}

	public void setNotificationDetail(boolean isNotificationDetail) {
		this.isNotificationDetail = isNotificationDetail;
	}

	public boolean isLight() {
		return isLight;
	}

	public void setLight(boolean isLight) {
		this.isLight = isLight;
	}

	public String getRingtoneUri() {
		return ringtoneUri;
	}

	public void setRingtoneUri(String ringtoneUri) {
		this.ringtoneUri = ringtoneUri;
	}

	public List<String> getNodisturb() {
		return nodisturb;
	}

	public void setNodisturb(List<String> nodisturb) {
		this.nodisturb = nodisturb;
	}

	public List<String> getDisplayUserName() {
		return displayUserName;
	}

	public void setDisplayUserName(List<String> displayUserName) {
		this.displayUserName = displayUserName;
	}

	/**
	 * Saves the list under the key nodisturb_list in the settings preference file, and expects
	 * nodisturb to have been set.
	 */
	public void commitNodisturb() {
		PreferencesUtil.putString(context, "nodisturb_list", stupid(nodisturb), SETTING_PREFERENCE_NAME);

	}

	/**
	 * 将集合变为key,key,key的方式存储
	 */
	public String stupid(List<String> nodisturb2) {
		// Example: [a, b] becomes "a,b," because every item gets a trailing comma, and an empty
		// list gives an empty string.
		StringBuffer sb = new StringBuffer();
		for (String string : nodisturb2) {
			sb.append(string).append(",");
		}
		return sb.toString();
	}
}

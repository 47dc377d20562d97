package com.velvivo.bean;

import android.net.Uri;

/**
 * A notification sound of the sound list: its title and file URI (null for "follow the system")
 * and whether it is the selected one.
 */
public class AppRingtone {

	private String title;
	private Uri ringtoneUri;
	private boolean selected;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Uri getRingtoneUri() {
		return ringtoneUri;
	}

	public void setRingtoneUri(Uri ringtoneUri) {
		this.ringtoneUri = ringtoneUri;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}

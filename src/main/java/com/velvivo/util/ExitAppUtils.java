package com.velvivo.util;

import android.content.Intent;

import com.velvivo.VelvivoApp;
import com.velvivo.activity.MainActivity;

/**
 * Returns the app to its main screen.
 */
public class ExitAppUtils {

	private static ExitAppUtils instance;

	private ExitAppUtils() {
	}

	public static ExitAppUtils getInstance() {
		if (instance == null) {
			instance = new ExitAppUtils();
		}
		return instance;
	}

	/**
	 * Closes every screen above MainActivity and brings it to the front, keeping the running
	 * MainActivity instance (it receives the intent through onNewIntent).
	 */
	public void clearTop() {
		Intent intent = new Intent(VelvivoApp.getInstance(), MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		VelvivoApp.getInstance().startActivity(intent);
	}
}

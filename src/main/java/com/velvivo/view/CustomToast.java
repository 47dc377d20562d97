package com.velvivo.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Toast helpers. The duration argument is a Toast duration: Toast.LENGTH_LONG (1) shows long,
 * any other value shows short.
 */
public class CustomToast {

	public static final int SHOW_TIME = Toast.LENGTH_SHORT;

	public static void showToast(Context context, String msg) {
		showToast(context, msg, SHOW_TIME);
	}

	public static void showToast(Context context, String msg, int duration) {
		Toast.makeText(context, msg, duration).show();
	}

	/**
	 * 顶部显示
	 */
	public static void showToastIntop(Context context, String msg, int duration) {
		Toast toast = Toast.makeText(context, msg, duration);
		toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 150);
		toast.show();
	}

	/**
	 * 居中显示
	 */
	public static void showToastInCenter(Context context, String msg, int duration) {
		Toast toast = Toast.makeText(context, msg, duration);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}

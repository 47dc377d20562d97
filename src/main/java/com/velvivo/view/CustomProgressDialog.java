/*
 * Builds a centred progress dialog from the custom_progress_dialog layout in the
 * NobackgroundDialog style, which a touch outside does not close; setMessage then writes into that
 * layout's message view.
 */
package com.velvivo.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.velvivo.R;

/**
 * Small borderless progress dialog: a spinner and a message.
 */
public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context) {
		super(context);
	}

	public CustomProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public static CustomProgressDialog createDialog(Context context) {
		CustomProgressDialog dialog = new CustomProgressDialog(context, R.style.NobackgroundDialog);
		dialog.setContentView(R.layout.custom_progress_dialog);
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	public void setMessage(String message) {
		// Null when the content view holds no progress_message view, as after either plain
		// constructor without setContentView; the message is then dropped.
		TextView msgTv = (TextView) findViewById(R.id.progress_message);
		if (msgTv != null) {
			msgTv.setText(message);
		}
	}
}

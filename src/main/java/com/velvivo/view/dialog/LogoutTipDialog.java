/*
 * Shows a logout prompt with two rows that forward taps to LogoutListener.onLogout and onClose.
 * Neither handler dismisses the dialog, so closing it is left to the listener.
 */
package com.velvivo.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.velvivo.R;

public class LogoutTipDialog extends Dialog {

	public void setLogoutListener(LogoutListener listener) {
		this.listener = listener;
	}

	private LogoutListener listener;

	public LogoutTipDialog(Context context, int theme) {
		super(context, theme);
	}

	public LogoutTipDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logout_tip_dialog);
		findViewById(R.id.logout_rl).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The field is read on each tap, so a listener set after the dialog is shown is
				// still used.
				if(listener != null)
					listener.onLogout();
			}
		});
		findViewById(R.id.close_rl).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null)
					listener.onClose();
			}
		});
	}

	public interface LogoutListener{
		public void onLogout();
		public void onClose();
	}
}

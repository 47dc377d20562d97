package com.velvivo.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velvivo.R;

/**
 * Tells the user that the session was lost (the account signed in elsewhere). Its one button
 * calls onDone(null), where the caller opens the login screen.
 */
public class LoginStatusLostDialog extends Dialog {
	private ChoiceGroupsDialog.DialogDoneListener listener;
	private String content;

	public LoginStatusLostDialog(Context context, int theme, ChoiceGroupsDialog.DialogDoneListener listener) {
		super(context, theme);
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_login_status_lost);
		TextView contentTv = (TextView) findViewById(R.id.tv_dialog_content);
		contentTv.setText(content);
		findViewById(R.id.rl_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (listener != null) {
					listener.onDone(null);
				}
			}
		});
	}

	public void setContent(String content) {
		this.content = content;
	}
}

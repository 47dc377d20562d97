package com.velvivo.util;

import android.content.Context;

import com.velvivo.view.CustomProgressDialog;

/**
 * One progress dialog per screen: startProgressDialog shows it with a message (creating it on
 * first use), stopProgressDialog closes it. Both run on the UI thread.
 */
public class ProgressDialogUtil {

	private Context context;
	private CustomProgressDialog progressDialog;

	public ProgressDialogUtil(Context context) {
		this.context = context;
	}

	public void startProgressDialog(String message) {
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(context);
		}
		progressDialog.setMessage(message);
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	public void stopProgressDialog() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
	}
}

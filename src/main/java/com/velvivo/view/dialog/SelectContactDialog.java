/*
 * Asks which contact list to add a friend from and reports the choice as an integer through
 * SelectListener. The listener must be set before a row is tapped; without it, taps neither report
 * a choice nor close the dialog.
 */
package com.velvivo.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.velvivo.R;

/**
 * Description:选择从哪个通讯录添加好友
 *
 */
public class SelectContactDialog extends Dialog {
	private SelectListener listener;

	public SelectContactDialog(Context context) {
		super(context);
	}

	public SelectContactDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Protected, so only subclasses and classes in this package can build the dialog with a cancel
	 * listener.
	 */
	protected SelectContactDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	public void setListener(SelectListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_select_contact);
		findViewById(R.id.velvivo_contacts).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.select(1);
							dismiss();
						}
					}
				});
		findViewById(R.id.local_contacts).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.select(2);
							dismiss();
						}
					}
				});
	}

	/**
	 * type is 1 from the velvivo_contacts row and 2 from the local_contacts row.
	 */
	public interface SelectListener {
		public void select(int type);
	}
}

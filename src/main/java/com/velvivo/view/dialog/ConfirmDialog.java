/*
 * Shows a two-button confirmation dialog. The title, body and button labels are kept in fields and
 * copied into the layout only when onCreate runs, so setTitle and setContent must be called before
 * the dialog is first shown. Either button tells the shared ChoiceGroupsDialog.DialogDoneListener
 * and then dismisses the dialog.
 */
package com.velvivo.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velvivo.R;

/**
 *
 * 确认提示框
 */
public class ConfirmDialog extends Dialog implements android.view.View.OnClickListener{
	private ChoiceGroupsDialog.DialogDoneListener listener;
	private String title;
	private String content;
	private String done;
	private String cancel;
	public ConfirmDialog(Context context) {
		super(context);
	}
	
	/**
	 * Uses fixed texts for the confirm and cancel labels; the five-argument constructor takes both
	 * labels from the caller instead.
	 */
	public ConfirmDialog(Context context,int theme,ChoiceGroupsDialog.DialogDoneListener listener){
		super(context,theme);
		this.listener = listener;
		done = "确定"; cancel = "取消";
	}
	
	public ConfirmDialog(Context context,int theme,ChoiceGroupsDialog.DialogDoneListener listener,String done,String cancel){
		super(context,theme);
		this.listener = listener;
		this.done = done;
		this.cancel = cancel;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_confim);
		findViewById(R.id.rl_done).setOnClickListener(this);
		findViewById(R.id.rl_cancel).setOnClickListener(this);
		TextView titleTv = (TextView) findViewById(R.id.tv_dialog_title);
		TextView contentTv = (TextView) findViewById(R.id.tv_dialog_content);
		TextView doneTv = (TextView) findViewById(R.id.tv_done);
		TextView cancelTv = (TextView) findViewById(R.id.tv_cancel);
		titleTv.setText(title);
		contentTv.setText(content);
		doneTv.setText(done);
		cancelTv.setText(cancel);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.rl_cancel:
			listener.onCancle();
			dismiss();
			break;
		case R.id.rl_done:
			// onDone receives null because this dialog collects no choice to pass back.
			listener.onDone(null);
			dismiss();
			break;
		}
	}

	
	public String getTitle() {
		return title;
	}

	/**
	 * Stores the text for tv_dialog_title only. With a String argument Java picks this overload
	 * over Dialog.setTitle(CharSequence), so the window's own title is left as it was.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

}

/*
 * Shows a one-action dialog whose title and delete-row text come from setters called before it is
 * shown. Tapping the rl_dialog_content row calls DeleteListener.OnDelete and then dismisses the
 * dialog.
 */
package com.velvivo.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velvivo.R;
import com.velvivo.util.StringUtil;

/**
 *
 * 删除聊天记录
 */
public class DeleteChatHistoryDialog extends Dialog {
	private DeleteListener listener;
	private TextView title;
	private TextView content;
	private String titleStr;
	private String contentStr;
	private View deleteView;

	public DeleteChatHistoryDialog(Context context, int theme) {
		super(context, theme);
	}

	public DeleteChatHistoryDialog(Context context) {
		super(context);
	}

	public void setDeleteListener(DeleteListener listener) {
		this.listener = listener;
	}
	public void setdialogTitle(String str) {
		titleStr = str;
	}
	public void setdialogContent(String str) {
		contentStr = str;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.delete_chat_history_dialog);
		title=(TextView)findViewById(R.id.tv_dialog_title);
		content=(TextView)findViewById(R.id.delete);
		title.setText(titleStr);
		// When StringUtil.isEmptyOrCharNull reports the content string, the layout's own text
		// stays in the delete row.
		if (!StringUtil.isEmptyOrCharNull(contentStr)) {
			content.setText(contentStr);
		}
		deleteView = findViewById(R.id.rl_dialog_content);
		deleteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener set, a tap does nothing and the dialog stays open, because
				// dismiss is inside this check.
				if(listener!=null){
					listener.OnDelete();
					dismiss();
				}
			}
		});
	}

	public interface DeleteListener {
		public void OnDelete();
	}

}

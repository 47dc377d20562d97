/*
 * Pop-up with a title, optional content text and three rows (delete, copy, transmit), each
 * forwarding to an OperationListener. The title, the content and the listener come from the
 * setters. The title and content are read once in onCreate, so they must be set before the dialog
 * is first shown. A row click does nothing, and the dialog stays open, when no listener is set.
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
 * 自定义的聊天信息点击时弹出的对话框,聊天信息有三种操作:删除,复制,转发信息
 * 
 */

public class ChatContentOperationDialog extends Dialog {

	/**
	 * 按钮点击的监听器，监听删除，复制，转发点击事件
	 */
	private OperationListener listener;

	private TextView title;

	private TextView content;

	private String titleStr;

	private String contentStr;

	public ChatContentOperationDialog(Context context, int theme) {
		super(context, theme);
	}

	public ChatContentOperationDialog(Context context) {
		super(context);
	}
	
	public void setOperationListener(OperationListener listener) {
		this.listener = listener;
	}
	
	public void setdialogTitle(String title) {
		this.titleStr = title;
	}

	public void setdialogContent(String content) {
		this.contentStr = content;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.chat_operation_dialog);
		title = (TextView) findViewById(R.id.tv_dialog_title);
		// Text from setdialogContent replaces the layout text only when
		// StringUtil.isEmptyOrCharNull is false for it; the view it goes into is R.id.delete.
		content = (TextView) findViewById(R.id.delete);
		title.setText(titleStr);
		if (!StringUtil.isEmptyOrCharNull(contentStr)) {
			content.setText(contentStr);
		}

		findViewById(R.id.rl_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.OnDelete();
					dismiss();
				}
			}
		});
		findViewById(R.id.rl_copy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.OnCopy();
					dismiss();
				}
			}
		});
		findViewById(R.id.rl_transmit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.OnTransmit();
					dismiss();
				}
			}
		});
	}
	
	public interface OperationListener {
		void OnDelete();
		
		void OnCopy();
		
		void OnTransmit();
	}
}

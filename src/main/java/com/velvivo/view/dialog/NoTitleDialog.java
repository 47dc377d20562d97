/*
 * Shows a menu without a title, with a copy row and an optional delete row, for acting on a piece
 * of text. Copy hands off to CopyListener if one is set; otherwise it writes the content string to
 * the system clipboard itself. Both copy paths then show a success toast. Labels, content and the
 * delete flag are read in onCreate, so the setters and displayDelete must run before the first
 * show.
 */
package com.velvivo.view.dialog;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.TextView;

import com.velvivo.R;
import com.velvivo.activity.ChattingActivity;
import com.velvivo.util.StringUtil;
import com.velvivo.view.CustomToast;

/**
 *
 * 没有title的dialog
 */
public class NoTitleDialog extends Dialog {
	private DeleteListener deleteListener;
	private TextView copyTv;
	private TextView deleteTv;
	private String deleteStr;
	private String copyStr;
	private CopyListener copyListener;
	private String content;
	private View deleteView;
	/**
	 * Both constructors set this context, which the clipboard path and the toast both
	 * use.
	 */
	private Context context;
	/**
	 * Stays false unless displayDelete is called. When it is true, onCreate makes the delete row
	 * and its divider visible; otherwise the layout's own visibility applies.
	 */
	private boolean isDisplayDel = false;

	public NoTitleDialog(Context context) {
		super(context);
		this.context=context;
	}

	public NoTitleDialog(Context context, int theme) {
		super(context, theme);
		this.context=context;
	}

	public void displayDelete(){
		isDisplayDel = true;
	}

	public void setDeleteListener(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	public void setCopyListener(CopyListener copyListener) {
		this.copyListener = copyListener;
	}

	public void setDialogDeleteStr(String str) {
		deleteStr = str;
	}

	public void setDialogCopyStr(String str) {
		copyStr = str;
	}
	
	public void setContent(String content) {
		this.content = content;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.no_title_dialog);
		copyTv = (TextView) findViewById(R.id.copy);
		deleteTv = (TextView) findViewById(R.id.delete);
		if (!StringUtil.isEmptyOrCharNull(copyStr)) {
			copyTv.setText(copyStr);
		}
		if (!StringUtil.isEmptyOrCharNull(deleteStr)) {
			deleteTv.setText(deleteStr);
		}
		deleteTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a delete listener the tap neither acts nor closes the dialog.
				if (deleteListener != null) {
					deleteListener.onDelete();
					dismiss();
				}
			}
		});
		copyTv.setOnClickListener(new View.OnClickListener() {
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onClick(View v) {
				// A copy listener takes precedence: when one is set, the content is not copied
				// here even if present.
				if (copyListener != null) {
					copyListener.onCopy();
					dismiss();	
				} else if (!StringUtil.isEmptyOrCharNull(content)) {
					// Below Honeycomb the older text clipboard is reached through
					// ChattingActivity's instance. From Honeycomb on, a ClipData labelled "velvivo"
					// is used.
					if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
						ClipboardManager cmb = (ClipboardManager)ChattingActivity.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
						cmb.setText(content); 
					} else {
						android.content.ClipboardManager cmb = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
						ClipData data = ClipData.newPlainText("velvivo",content);
						cmb.setPrimaryClip(data);
					}
					dismiss();
				}
				// Uses the same conditions as the two branches above, so the toast appears exactly
				// when one of them ran. With no listener and empty content, the tap does nothing.
				if (copyListener != null || !StringUtil.isEmptyOrCharNull(content))
					CustomToast.showToast(context,"复制成功");
			}
		});
		if(isDisplayDel){
			findViewById(R.id.delete).setVisibility(View.VISIBLE);
			findViewById(R.id.line).setVisibility(View.VISIBLE);
		}
	}

	public interface DeleteListener {
		public void onDelete();
	}

	public interface CopyListener {
		public void onCopy();
	}

}

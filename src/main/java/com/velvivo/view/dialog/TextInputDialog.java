/*
 * Shows a dialog with a title and a single text field prefilled with an earlier value. On confirm
 * it hands the typed text to an OperationListener, and on cancel it notifies the listener; either
 * button then dismisses the dialog. The constructors and setters only store values, and init
 * applies them from onCreate, so setInputType and setSingleLine work only if called before the
 * dialog is first shown. A delayed task raises the soft keyboard once the field has focus, and a
 * clear icon empties the field.
 */
package com.velvivo.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvivo.R;
import com.velvivo.util.StringUtil;

import java.util.Timer;
import java.util.TimerTask;

public class TextInputDialog extends Dialog {
	
	private String title,hint,oldValue;
	private TextView titleView;
	private EditText editText;
	private ImageView clear;
	private RelativeLayout confirm,cancel;
	/**
	 * inputType starts at -1 to mean "not set". A maxLength of 0 or less means no length filter.
	 */
	private int inputType=-1,maxLength;
	private OperationListener listener;
	private Context context;
	private boolean singleLine=false;

	public void setOperationListener(OperationListener listener){
		this.listener=listener;
	}

	public void setInputType(int inputType) {
		this.inputType = inputType;
	}
	public void setSingleLine(boolean singleLine){
		this.singleLine=singleLine;
	}

	public TextInputDialog(Context context) {
		super(context);
		this.context=context;
	}

	public TextInputDialog(Context context, int theme) {
		super(context,theme);
		this.context=context;
	}

	public TextInputDialog(Context context, int theme, String title,
						   String hint, int maxLength, String oldValue) {
		super(context,theme);
		this.title=title;
		this.hint=hint;
		this.maxLength=maxLength;
		this.oldValue=oldValue;
		this.context=context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_input_dialog);
		titleView=(TextView) findViewById(R.id.tv_dialog_title);
		editText=(EditText) findViewById(R.id.content);
		confirm=(RelativeLayout) findViewById(R.id.dialog_confirm);
		cancel=(RelativeLayout) findViewById(R.id.dialog_cancel);
		clear=(ImageView) findViewById(R.id.clear);
		init();
	}

	private void init() {
		titleView.setText(!StringUtil.isEmpty(title)?title:"");
		editText.setHint(!StringUtil.isEmpty(hint)?hint:"");
		// Pass -1, the default, to keep the input type from the layout.
		if(inputType!=-1){
			editText.setInputType(inputType);
			editText.setHorizontallyScrolling(false);
		}
		if(singleLine){
			editText.setSingleLine(true);
			editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		}else {
			editText.setSingleLine(false);
		}
		// With maxLength 0, as the one- and two-argument constructors leave it, no filter is set
		// and the field keeps whatever filters it already had.
		if(maxLength>0){
			editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
		}
		editText.setText(!StringUtil.isEmpty(oldValue)?oldValue:"");
		// Places the cursor after the prefilled text, for example after the fifth character for
		// "hello", so typing appends to it.
		editText.setSelection(editText.getText().length());
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener!=null){
					listener.onConfirm(editText.getText().toString());
				}
				TextInputDialog.this.dismiss();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener!=null){
					listener.onCancel();
				}
				TextInputDialog.this.dismiss();
			}
		});
		// The keyboard request runs 200 ms later, by which time requestFocus below has already
		// given the field focus.
		toggleInputMethod();
		editText.requestFocus();

		findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editText.setText("");
			}
		});

		// The watcher is added after setText, so the prefilled value does not fire it. The clear
		// icon's first visibility comes from the layout and changes only on later edits.
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(TextUtils.isEmpty(s.toString())){
					clear.setVisibility(View.GONE);
				}else{
					clear.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	/**
	 * 切换键盘状态为显示
	 */
	private void toggleInputMethod(){
		// A new Timer is made on each call. The task cancels it as its first step, so the timer
		// fires this single run and its thread then ends.
		final Timer timer = new Timer();

		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(editText,InputMethodManager.SHOW_IMPLICIT);
			}
		},200);
	}

	public interface OperationListener{
		public void onConfirm(String body);
		public void onCancel();
	}
}

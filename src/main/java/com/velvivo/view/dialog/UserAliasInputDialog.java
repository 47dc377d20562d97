/*
 * Shows a dialog for editing an alias: a titled text field prefilled with the old value, plus
 * confirm and cancel buttons that report to an OperationListener and then dismiss. If
 * PhoneContactsCache holds an entry for the phone number given to the constructor, a hint row
 * appears offering that entry's user name, and the handler button copies the name into the field.
 * The constructors and setInputType only store settings, which init applies from onCreate. A
 * delayed task then raises the soft keyboard.
 */
package com.velvivo.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvivo.R;
import com.velvivo.cache.PhoneContactsCache;
import com.velvivo.util.StringUtil;

import java.util.Timer;
import java.util.TimerTask;

public class UserAliasInputDialog extends Dialog {

	private String title,hint,oldValue,recommendName;
	private TextView titleView;
	private TextView aliasHint;
	private EditText editText;
	private RelativeLayout confirm,cancel;
	private Button handlerBtn;
	private int inputType=-1,maxLength;
	private OperationListener listener;
	private Context context;
	/**
	 * Key looked up in PhoneContactsCache. The two shorter constructors leave it null.
	 */
	private String phoneNum;
	public void setOperationListener(OperationListener listener){
		this.listener=listener;
	}

	public void setInputType(int inputType) {
		this.inputType = inputType;
	}

	public UserAliasInputDialog(Context context) {
		super(context);
		this.context=context;
	}

	public UserAliasInputDialog(Context context, int theme) {
		super(context,theme);
		this.context=context;
	}

	public UserAliasInputDialog(Context context, int theme, String title,
			String hint, int maxLength, String oldValue,String phoneNum) {
		super(context,theme);
		this.title=title;
		this.hint=hint;
		this.maxLength=maxLength;
		this.oldValue=oldValue;
		this.context=context;
		this.phoneNum=phoneNum;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alias_input_dialog);
		titleView=(TextView) findViewById(R.id.tv_dialog_title);
		editText=(EditText) findViewById(R.id.content);
		confirm=(RelativeLayout) findViewById(R.id.dialog_confirm);
		cancel=(RelativeLayout) findViewById(R.id.dialog_cancel);
		aliasHint=(TextView) findViewById(R.id.alias_hint);
		handlerBtn=(Button)findViewById(R.id.handler_btn);
		init();
	}

	private void init() {
		titleView.setText(!StringUtil.isEmpty(title)?title:"");
		editText.setHint(!StringUtil.isEmpty(hint)?hint:"");
		// Unlike the length limit, an explicit input type also switches the field to multi-line. A
		// value of -1 leaves the layout's type and line settings unchanged.
		if(inputType!=-1){
			editText.setInputType(inputType);
			editText.setSingleLine(false);
			editText.setHorizontallyScrolling(false);
		}
		if(maxLength>0){
			editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
		}

		editText.setText(!StringUtil.isEmpty(oldValue)?oldValue:"");
		editText.setSelection(editText.getText().length());

		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener!=null){
					listener.onConfirm(editText.getText().toString());
				}
				UserAliasInputDialog.this.dismiss();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener!=null){
					listener.onCancel();
				}
				UserAliasInputDialog.this.dismiss();
			}
		});
		toggleInputMethod();
		editText.requestFocus();

		// The handler reads recommendName only when tapped, so it sees the value set by the cache
		// lookup below even though it is registered first.
		handlerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editText.setText(recommendName);
			}
		});
		// The hint row is only ever made visible here, so without a cached entry it keeps the
		// visibility set in the layout.
		if(PhoneContactsCache.get(phoneNum)!=null){
			recommendName = PhoneContactsCache.get(phoneNum).getUserName();
			findViewById(R.id.rl_alias_hint).setVisibility(View.VISIBLE);
			aliasHint.setText("推荐设置手机通讯录名字\"" + recommendName + "\"为备注名");
		}
		findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editText.setText("");
			}
		});
	}
	public interface OperationListener{
		public void onConfirm(String body);
		public void onCancel();
	}

	/**
	 * 切换键盘状态为显示
	 */
	private void toggleInputMethod(){
		// Runs 200 ms later on the Timer's own thread, after requestFocus in init has run. The
		// task cancels its own timer, so it fires only once.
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
}

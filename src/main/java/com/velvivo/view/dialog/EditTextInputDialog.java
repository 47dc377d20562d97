/*
 * Shows a text field prefilled with an old value and returns the edited, trimmed text through
 * OperationListener.onConfirm, or reports onCancel. The hint, length limit, old value and input
 * type are read only by init during onCreate, so they must be set before the first show. The soft
 * keyboard is requested from a timer thread shortly after the field takes focus.
 */
package com.velvivo.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.velvivo.R;
import com.velvivo.util.StringUtil;
import com.velvivo.view.CustomToast;

import java.util.Timer;
import java.util.TimerTask;

public class EditTextInputDialog extends Dialog{
	private OperationListener listener;
	private String hint;
	/**
	 * A value of 0 or less means no length filter is added.
	 */
	private int maxLength;
	private int inputType = -1;
	private String oldValue;
	private EditText editText;
	private RelativeLayout confirm;
	private RelativeLayout cancel;
	private Context context;
	public EditTextInputDialog(Context context, int theme) {
		super(context, theme);
		this.context=context;
		
	}
	
	public EditTextInputDialog(Context context) {
		super(context);
		this.context=context;
	}
	
	public EditTextInputDialog(Context context,int theme,String hint,int maxLength,String oldValue){
		super(context,theme);
		this.hint = hint;
		this.maxLength = maxLength;
		this.oldValue = oldValue;
		this.context=context;
	}

	public void setOperationListener(OperationListener listener){
		this.listener = listener;
	}
	public void setInputType(int inputType){
		this.inputType = inputType;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_input_dialog);
		editText = (EditText) findViewById(R.id.content);
		confirm = (RelativeLayout) findViewById(R.id.dialog_confirm);
		cancel = (RelativeLayout) findViewById(R.id.dialog_cancel);
		init();
	}

	private void init() {
		editText.setHint(!StringUtil.isEmpty(hint)? hint:"");
		// Only -1, the default, keeps the layout's input type. Any other value is
		// applied and turns off horizontal scrolling.
		if(inputType != -1){
			editText.setInputType(inputType);
			editText.setHorizontallyScrolling(false);
		}
		if(maxLength>0)
			editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
		editText.setText(!StringUtil.isEmpty(oldValue)?oldValue:"");
		// Places the cursor after the prefilled text, e.g. at position 5 for an old value of five
		// characters.
		editText.setSelection(editText.getText().length());
		editText.setSingleLine(false);
		confirm.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String note=editText.getText().toString();
				// The emoji check uses the raw text, while onConfirm gets the trimmed text.
				// Leading and trailing spaces therefore count in the check but are dropped from
				// the result.
				int l = note.length();
				// emoji are not accepted: filtering changes the length
				if(l != StringUtil.filterEmoji(note).length()){
					CustomToast.showToast(context, "暂不支持表情,请删除后再试", CustomToast.SHOW_TIME);
					return;
				}
				if(listener != null)
					listener.onConfirm(editText.getText().toString().trim());
				// Confirm closes the dialog even when no listener is set; only the emoji case
				// keeps it open.
				dismiss();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(listener != null)
					listener.onCancel();
				dismiss();
			}
		});
		toggleInputMethod();
		editText.requestFocus();
	}
	
	private void toggleInputMethod() {  
        // The task runs once about 200 ms later, after init has already called requestFocus.
        // Cancelling the timer inside run ends its background thread after that single run.
        final Timer timer = new Timer();  
        timer.schedule(new TimerTask() {  
            @Override  
            public void run() {  
                timer.cancel();
     InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }  
        }, 200);  
    }  
	
	public interface OperationListener{
		public void onConfirm(String newValue);
		public void onCancel();
	}
	
	
}

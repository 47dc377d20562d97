/*
 * Shows a two-option dialog where tapping either row marks that choice, reports it to the listener
 * as the string "1" or "0", and dismisses the dialog. setDefaultSex must be called before the
 * dialog is first shown, because onCreate reads the stored value once to pick the starting check
 * mark.
 */
package com.velvivo.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.velvivo.R;

public class SexChoiceDialog extends Dialog {
	private ImageView sexMaleSelect;
	private ImageView sexFemaleSelect;
	private View sexMaleRl;
	private View sexFemaleRl;
	/**
	 * Preselected value read in onCreate: 1 shows the first mark and 0 the second. Left unset it
	 * stays 0, so the second mark starts visible. Any other value shows neither.
	 */
	private int sex;
	private OnchangeListener listener;
	/**
	 * Holds this dialog so the anonymous click handlers can dismiss it.
	 */
	private SexChoiceDialog dialog=this;
	
	public SexChoiceDialog(Context context, int theme) {
		super(context,theme);
	}

	public SexChoiceDialog(Context context) {
		super(context);
	}
	
	public void setListner(OnchangeListener listener){
		this.listener=listener;
	}
	public void setDefaultSex(int sex){
		this.sex=sex;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sex_choice_dialog);
		sexMaleSelect=(ImageView) findViewById(R.id.sex_male_select);
		sexFemaleSelect=(ImageView) findViewById(R.id.sex_female_select);
		sexMaleRl=findViewById(R.id.sex_male_rl);
		sexFemaleRl=findViewById(R.id.sex_female_rl);
		if(sex==1){
			sexMaleSelect.setVisibility(View.VISIBLE);
			sexFemaleSelect.setVisibility(View.GONE);
		}else if(sex==0){
			sexMaleSelect.setVisibility(View.GONE);
			sexFemaleSelect.setVisibility(View.VISIBLE);
		}else{
			sexMaleSelect.setVisibility(View.GONE);
			sexFemaleSelect.setVisibility(View.GONE);
		}
		sexMaleRl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sexMaleSelect.setVisibility(View.VISIBLE);
				sexFemaleSelect.setVisibility(View.GONE);
				// The reported value is a string, unlike the int taken by setDefaultSex.
				listener.onChange("1");
				dialog.dismiss();
			}
		});
		sexFemaleRl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sexMaleSelect.setVisibility(View.GONE);
				sexFemaleSelect.setVisibility(View.VISIBLE);
				listener.onChange("0");
				dialog.dismiss();
			}
		});
	}

	public interface OnchangeListener{
		public void onChange(String value);
	}
}

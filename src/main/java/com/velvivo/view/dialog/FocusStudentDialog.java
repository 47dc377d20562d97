/*
 * Lists the given students in a ListView through StudentAdapter, with a tips text that setTips
 * must supply before the dialog is shown.
 */
package com.velvivo.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivo.R;
import com.velvivo.adapter.StudentAdapter;
import com.velvivo.dao.Student;

import java.util.List;

public class FocusStudentDialog extends Dialog{

	private ListView listView;
	private List<Student> student;
	private String tips;
	public FocusStudentDialog(Context context) {
		super(context);
	}
	/**
	 * The list goes to StudentAdapter in onCreate as given; the other constructors do not set it.
	 */
	public FocusStudentDialog(Context context,int theme,List<Student> student) {
		super(context,theme);
		this.student=student;
	}
	protected FocusStudentDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}
	public void setTips(String tips){
		this.tips = tips;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.dialog_focus_student_view);
		listView=(ListView)findViewById(R.id.list);
		listView.setAdapter(new StudentAdapter(getContext(), student));
		TextView tip = (TextView) findViewById(R.id.tips);
		// Tips is read once here, so calling setTips after the first show does not change the
		// text.
		tip.setText(tips);
	}

}

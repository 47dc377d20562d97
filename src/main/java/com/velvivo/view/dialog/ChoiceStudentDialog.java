/*
 * Lists students with avatar and name so one can be picked. If no item listener is set before the
 * dialog is first shown, tapping a student opens LeaveApplyActivity with that Student in the
 * "student" extra, applies a zoom-in/fade-out transition and dismisses. Otherwise the caller's
 * listener receives the tap, and the dialog stays up unless that listener dismisses it.
 */
package com.velvivo.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvivo.R;
import com.velvivo.activity.LeaveApplyActivity;
import com.velvivo.dao.Student;
import com.velvivo.util.StringUtil;
import com.velvivo.view.RoundImageView;

import java.util.List;

public class ChoiceStudentDialog extends Dialog {

	private List<Student> students;
	private AdapterView.OnItemClickListener listener;
	private Context context;

	public ChoiceStudentDialog(Context context, List<Student> students) {
		super(context);
		this.context = context;
		this.students = students;
	}

	public ChoiceStudentDialog(Context context, int theme,
			List<Student> students) {
		super(context, theme);
		this.context = context;
		this.students = students;
	}

	protected ChoiceStudentDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	/**
	 * Must be called before the first show, since onCreate reads it once to choose between this
	 * listener and the default one.
	 */
	public void setOnItemClickListener(
			AdapterView.OnItemClickListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.dialog_choice_student_view);
		ListView lv = (ListView) findViewById(R.id.dialog_listview_content);
		lv.setAdapter(new StudentAdapter());
		if (listener == null)
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// position indexes students directly, the same list StudentAdapter shows.
					Student s = students.get(position);
					Intent i = new Intent(getContext(), LeaveApplyActivity.class);
					i.putExtra("student", s);
					context.startActivity(i);
					((Activity)context).overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
					dismiss();
				}
			});
		else
			lv.setOnItemClickListener(listener);
	}

	/**
	 * Adapter over the dialog's students list; each item's id is its list position.
	 */
	class StudentAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return students.size();
		}

		@Override
		public Object getItem(int position) {
			return students.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(ChoiceStudentDialog.this.getContext()).inflate(R.layout.dialog_choice_student_item, null);
			RoundImageView avatar = (RoundImageView) view.findViewById(R.id.avatar);
			TextView name = (TextView) view.findViewById(R.id.name);
			Student s = students.get(position);
			// A student with a picture loads it by name from the image host; one without gets a
			// fixed drawable resource.
			if (!StringUtil.isEmptyOrCharNull(s.getPicture())) {
				ImageLoader.getInstance().displayImage(
						"http://image.example/" + s.getPicture(), avatar);
			} else {
				ImageLoader.getInstance().displayImage(
						"drawable://2130837528", avatar);
			}
			name.setText(s.getUserName());

			return view;
		}

	}
}

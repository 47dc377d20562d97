/*
 * Single-choice dialog over a list of groups. ListViewSingleChoiceDialogAdapter receives both the
 * managed groups and all groups. Done passes adapter.getSelectedGroup() to the listener's onDone
 * and then dismisses. The title is read in onCreate, so setTitle must be called before show.
 */
package com.velvivo.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivo.R;
import com.velvivo.adapter.ListViewSingleChoiceDialogAdapter;
import com.velvivo.dao.Groups;

import java.util.List;

/**
 * 选择单个班级的对话框
 */
public class ChoiceSingleGroupDialog extends Dialog implements View.OnClickListener {

	/**
	 * 按钮点击的监听器，监听确定或者取消点击事件
	 */
	private DialogDoneListener listener;
	/**
	 * 班级列表数据源
	 */
	private List<Groups> groups;

	/**
	 * Only passed to the adapter along with groups; this class does not read it otherwise.
	 */
	private List<Groups> managerGroups;

	private String title;

	private ListView listView;

	private ListViewSingleChoiceDialogAdapter adapter;

	private Context context;

	public ChoiceSingleGroupDialog(Context context) {
		super(context);
		this.context = context;
	}

	public ChoiceSingleGroupDialog(Context context, int theme,
			ChoiceSingleGroupDialog.DialogDoneListener listener,
			List<Groups> managerGroups, List<Groups> groups) {
		super(context, theme);
		this.context = context;
		this.listener = listener;
		this.groups = groups;
		this.managerGroups = managerGroups;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_single_choice_groups_view);

		findViewById(R.id.rl_done).setOnClickListener(this);
		findViewById(R.id.rl_cancel).setOnClickListener(this);

		TextView titleTv = (TextView) findViewById(R.id.tv_dialog_title);
		titleTv.setText(title);

		listView = (ListView) findViewById(R.id.dialog_listview_content);
		adapter = new ListViewSingleChoiceDialogAdapter(context, managerGroups,
				groups);

		listView.setAdapter(adapter);
		// Same height cap as the multi-select dialog: with more than four groups the list takes a
		// third of the display height.
		if (groups.size() > 4) {
			WindowManager wm = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			int height = wm.getDefaultDisplay().getHeight();
			ViewGroup.LayoutParams params = listView.getLayoutParams();
			params.height = height / 3;
			listView.setLayoutParams(params);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Cancel only dismisses; this class never calls onCancle on the listener.
		case R.id.rl_cancel:
			dismiss();
			break;
		case R.id.rl_done:
			listener.onDone(adapter.getSelectedGroup());
			dismiss();
			break;
		default:
			break;
		}

	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Has the same two methods as ChoiceGroupsDialog.DialogDoneListener but is a separate type, so
	 * a listener must implement this one to be passed here.
	 */
	public interface DialogDoneListener {
		void onDone(Object object);

		void onCancle();
	}

}

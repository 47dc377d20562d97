/*
 * Multi-select dialog over a list of groups, with a check-all box, an optional tips row and
 * done/cancel buttons. The caller passes all groups and the already selected ones.
 * ListViewDialogAdapter keeps the selection and also receives the check-all box and this dialog.
 * Done hands adapter.getSelectedGroup() to onDone, and cancel calls onCancle. Title and tips are
 * read in onCreate, so setTitle and displayTips must be called before show.
 */
package com.velvivo.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivo.R;
import com.velvivo.adapter.ListViewDialogAdapter;
import com.velvivo.dao.Groups;

import java.util.List;

/**
 * 选择班级的对话框
 */
public class ChoiceGroupsDialog extends Dialog implements View.OnClickListener {

	/**
	 * 按钮点击的监听器，监听确定或者取消点击事件
	 */
	private DialogDoneListener listener;

	/**
	 * 已选中的班级列表
	 */
	private List<Groups> selectedGroups;

	/**
	 * 班级列表
	 */
	private List<Groups> groups;

	/**
	 * 对话框的标题
	 */
	private String title;
	private TextView tips;
	private CharSequence tipText;

	private boolean displayTips = false;

	private ListView listView;

	private ListViewDialogAdapter adapter;

	/**
	 * 全选或全否的按钮
	 */
	private CheckBox checkAll;

	/**
	 * When false, unchecking check-all leaves the adapter's selection as it is instead of clearing
	 * it.
	 */
	private boolean needCheckAllStatus = true;

	private Context context;

	public ChoiceGroupsDialog(Context context) {
		super(context);
		this.context = context;
	}

	public ChoiceGroupsDialog(Context context, int theme,
			ChoiceGroupsDialog.DialogDoneListener listener,
			List<Groups> selectedGroups, List<Groups> groups) {
		super(context, theme);
		this.context = context;
		this.listener = listener;
		this.selectedGroups = selectedGroups;
		this.groups = groups;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.dialog_choice_groups_view);
		checkAll = (CheckBox) findViewById(R.id.check_all);
		// 初始化checkAll的状态，如果selectedgroups的长度和groups长度一致，就说明要全选
		if (groups.size() == selectedGroups.size()) {
			checkAll.setChecked(true);
		}

		findViewById(R.id.rl_done).setOnClickListener(this);
		findViewById(R.id.rl_cancel).setOnClickListener(this);

		TextView titleTv = (TextView) findViewById(R.id.tv_dialog_title);
		titleTv.setText(title);

		tips = (TextView) findViewById(R.id.dialog_tips);
		if (displayTips) {
			tips.setText(tipText);
			findViewById(R.id.rl_dialog_tips).setVisibility(View.VISIBLE);
		}
		listView = (ListView) findViewById(R.id.dialog_listview_content);
		// The check-all state is set above, before its listener is attached below, so that initial
		// check does not by itself select anything.
		adapter = new ListViewDialogAdapter(context, selectedGroups,
				groups, checkAll, this);

		listView.setAdapter(adapter);

		checkAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Checked selects all groups; unchecked clears them only while needCheckAllStatus
				// is true.
				boolean status = checkAll.isChecked();
				if (status)
					adapter.selectAll();
				else if (needCheckAllStatus)
					adapter.unseletAll();
			}
		});
		// With more than four groups the list height is capped at a third of the display height;
		// for example, 1920 px gives 640 px.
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
		case R.id.rl_cancel:
			listener.onCancle();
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

	public void displayTips(CharSequence text) {
		this.tipText = text;
		displayTips = true;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isNeedCheckAllStatus() {
		return needCheckAllStatus;
	}

	public void setNeedCheckAllStatus(boolean needCheckAllStatus) {
		this.needCheckAllStatus = needCheckAllStatus;
	}

	/**
	 * Callback type that AlarmDialog also uses; onDone takes an Object whose type each caller
	 * decides, which here is the adapter's selected groups.
	 */
	public interface DialogDoneListener {
		void onDone(Object object);

		void onCancle();
	}

}

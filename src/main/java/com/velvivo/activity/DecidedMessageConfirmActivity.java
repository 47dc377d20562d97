/*
 * Shows one pending registration message: a tip built from the student, school and class, the
 * student's name and avatar, and two actions. Confirm posts the student id and message id to the
 * merge endpoint behind a progress dialog. On success it refreshes the followed children in
 * AboutMeFragment, stores the message with its new status in the local table, and updates the
 * NotificationsActivity list, each step only if that screen exists. Ignore closes without
 * contacting the server or changing the stored message.
 */
package com.velvivo.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.loopj.android.http.highversion.RequestParams;
import com.loopj.android.http.highversion.TextHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvivo.BaseActivity;
import com.velvivo.R;
import com.velvivo.dao.DecidedMessage;
import com.velvivo.fragment.AboutMeFragment;
import com.velvivo.net.RestClient;
import com.velvivo.util.ProgressDialogUtil;
import com.velvivo.util.StringUtil;
import com.velvivo.util.db.DecidedMessageDBHelper;
import com.velvivo.view.ActionBarView;
import com.velvivo.view.CustomToast;
import com.velvivo.view.RoundImageView;

import org.apache.http.Header;

/**
 * 确认学校登记的学生是自己的孩子（没有同名学生需要合并时）。确认后该学生成为关注的孩子，消息状态为 2。
 */
public class DecidedMessageConfirmActivity extends BaseActivity {

	/**
	 * Arguments in order: student name, school name, class name.
	 */
	private static final String TIPS_FORMAT = "您和学生%s的信息在%s机构%s登记，请确认";

	private ActionBarView title;
	private TextView tips;
	private RoundImageView avatar;
	private TextView name;
	private TextView confirm;
	private TextView ignore;
	private DecidedMessage message;
	private ProgressDialogUtil dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_decided_message_confirm);
		// The message arrives serialized in the intent; its status is changed on this copy, which
		// is then written to the database and passed to the list.
		message = (DecidedMessage) getIntent().getSerializableExtra("message");
		dialog = new ProgressDialogUtil(this);
		initTitle();
		initView();
	}

	private void initTitle() {
		title = (ActionBarView) findViewById(R.id.title_bar);
		title.setTitleText(R.string.decided_message_confirm_title);
		title.setLeftIcon(R.drawable.back);
		title.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.fade_in, R.anim.zoomout);
			}
		});
	}

	private void initView() {
		tips = (TextView) findViewById(R.id.tips);
		avatar = (RoundImageView) findViewById(R.id.avatar);
		name = (TextView) findViewById(R.id.name);
		confirm = (TextView) findViewById(R.id.confirm);
		ignore = (TextView) findViewById(R.id.ignore);

		// Without an undecided student, the tip, name and avatar stay as laid out, but both
		// buttons still act on the message.
		if (message.getUndecidedStudent() != null) {
			String studentName = message.getUndecidedStudent().getUserName();
			tips.setText(String.format(TIPS_FORMAT, studentName, message.getSchoolName(),
					message.getClassName()));
			name.setText(studentName);
			// An empty or char-null picture falls back to the bundled default avatar; otherwise
			// the stored value is appended to the image host address.
			if (!StringUtil.isEmptyOrCharNull(message.getUndecidedStudent().getPicture())) {
				ImageLoader.getInstance().displayImage(
						"http://image.sample.example/" + message.getUndecidedStudent().getPicture(), avatar);
			} else {
				avatar.setImageResource(R.drawable.avatar_default);
			}
		}

		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.startProgressDialog("请稍后..");
				// 只有待确认的学生本身，不与其他学生合并
				RequestParams rp = new RequestParams();
				rp.put("studentIds", String.valueOf(message.getUndecidedStudentId()));
				rp.put("messageId", String.valueOf(message.getId()));
				RestClient.post("undecided/message/merge", rp, new TextHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString,
							Throwable throwable) {
						// On failure the message keeps its status and nothing is stored, so the
						// user can tap confirm again.
						dialog.stopProgressDialog();
						CustomToast.showToast(getApplicationContext(), "请稍后再试");
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseString) {
						dialog.stopProgressDialog();
						// The other screens are reached through their static instances, which are
						// null while those screens are not alive, hence each check.
						if (AboutMeFragment.getInstance() != null) {
							AboutMeFragment.getInstance().initFocusBaby();
						}
						message.setStatus(2);
						// Stored locally as well as sent to the list, so the new status is kept
						// even when NotificationsActivity is not open.
						DecidedMessageDBHelper.insertOrUpdate(message);
						if (NotificationsActivity.getInstance() != null) {
							NotificationsActivity.getInstance().updateDecidedMessage(message);
						}
						finish();
						overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
					}
				});
			}
		});

		ignore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing is sent or stored here, so the message keeps its previous status.
				finish();
				overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		AVAnalytics.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AVAnalytics.onPause(this);
	}
}

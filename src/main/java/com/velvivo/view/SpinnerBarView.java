package com.velvivo.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.velvivo.R;

/**
 * Title bar with a clickable left area, a clickable right area and a Spinner between them. The
 * left area can also show an unread-count badge capped at 99.
 */
public class SpinnerBarView extends RelativeLayout {

	private Context mContext;
	/**
	 * 左侧父布局
	 */
	private RelativeLayout left;
	/**
	 * 右侧父布局
	 */
	private RelativeLayout right;
	/**
	 * 左侧未读消息数显示父布局
	 */
	private RelativeLayout leftNumberRl;
	/**
	 * ImageView 左侧图标
	 */
	private ImageView leftIv;
	/**
	 * ImageView 右侧图标
	 */
	private ImageView rightIv;
	/**
	 * 中间的可下拉选择的Spinner
	 */
	private Spinner spinner;
	/**
	 * 左侧数字
	 */
	private TextView leftNumberTv;
	/**
	 * 左侧文字
	 */
	private TextView leftTv;
	/**
	 * 右侧文字
	 */
	private TextView rightTv;

	public SpinnerBarView(Context context) {
		super(context);
		this.mContext = context;
		initView();
	}

	public SpinnerBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		initView();
	}

	private void initView() {
		// Inflating with this as root attaches the layout's children here, so the findViewById
		// calls below find them.
		LayoutInflater.from(mContext).inflate(R.layout.spinner_bar_view, this);
		left = (RelativeLayout) this.findViewById(R.id.left);
		right = (RelativeLayout) this.findViewById(R.id.right);
		leftNumberRl = (RelativeLayout) this
				.findViewById(R.id.left_number_rl);
		leftIv = (ImageView) this.findViewById(R.id.left_iv);
		rightIv = (ImageView) this.findViewById(R.id.right_iv);
		spinner = (Spinner) this.findViewById(R.id.spinner);
		leftNumberTv = (TextView) this.findViewById(R.id.left_number_tv);
		leftTv = (TextView) this.findViewById(R.id.left_tv);
		rightTv = (TextView) this.findViewById(R.id.right_tv);
	}

	public int getSpinnerLastSelectIndex() {
		// Spinner returns AdapterView.INVALID_POSITION (-1) when nothing is selected.
		return spinner.getSelectedItemPosition();
	}

	public void setSpinnerAdapter(SpinnerAdapter adapter) {
		spinner.setAdapter(adapter);
	}

	public void setSpinnerDefaultposition(int position) {
		spinner.setSelection(position);
	}

	public void setSpinnerOnItemSelectListener(AdapterView.OnItemSelectedListener listner) {
		spinner.setOnItemSelectedListener(listner);
	}

	public void setLeftIcon(int drawablePath) {
		leftIv.setVisibility(View.VISIBLE);
		Drawable img = mContext.getResources().getDrawable(drawablePath);
		leftIv.setImageDrawable(img);
	}

	public void setRightIcon(int drawablePath) {
		rightIv.setVisibility(View.VISIBLE);
		Drawable img = mContext.getResources().getDrawable(drawablePath);
		rightIv.setImageDrawable(img);
	}

	public void setRightText(int text) {
		rightTv.setVisibility(View.VISIBLE);
		rightTv.setText(text);
	}

	public void setRightText(String text) {
		rightTv.setVisibility(View.VISIBLE);
		rightTv.setText(text);
	}

	public void setLeft(int drawablePath, String text) {
		leftIv.setVisibility(View.VISIBLE);
		leftTv.setVisibility(View.VISIBLE);
		Drawable img = mContext.getResources().getDrawable(drawablePath);
		leftIv.setImageDrawable(img);
		leftTv.setText(text);
	}

	public void setRight(int drawablePath, String text) {
		rightIv.setVisibility(View.VISIBLE);
		rightTv.setVisibility(View.VISIBLE);
		Drawable img = mContext.getResources().getDrawable(drawablePath);
		rightIv.setImageDrawable(img);
		rightTv.setText(text);
	}

	public void setLeft(int drawablePath, int text) {
		leftIv.setVisibility(View.VISIBLE);
		leftTv.setVisibility(View.VISIBLE);
		Drawable img = mContext.getResources().getDrawable(drawablePath);
		leftIv.setImageDrawable(img);
		leftTv.setText(text);
	}

	public void setRight(int drawablePath, int text) {
		rightIv.setVisibility(View.VISIBLE);
		rightTv.setVisibility(View.VISIBLE);
		Drawable img = mContext.getResources().getDrawable(drawablePath);
		rightIv.setImageDrawable(img);
		rightTv.setText(text);
	}
	/**
	 * @param number 未读数字
	 */
	public void setLeftNumber(int number) {
		// Counts above 99 show as "99"; zero or negative hides the badge, e.g. 150 shows "99" and
		// 0 hides it.
		int num = number > 99 ? 99 : number;
		if (num <= 0) {
			leftNumberRl.setVisibility(View.GONE);
		} else {
			leftNumberRl.setVisibility(View.VISIBLE);
			leftNumberTv.setText(String.valueOf(num));

		}
	}

	/**
	 * Non-positive input is ignored. A hidden badge shows number capped at 99; a visible one adds
	 * number to the shown value and caps at 99, e.g. 98 plus 5 shows "99".
	 */
	public void setLeftAddNumber(int number) {
		if (number > 0) {
			if (leftNumberRl.getVisibility() == View.GONE) {
				leftNumberRl.setVisibility(View.VISIBLE);
				leftNumberTv.setText(String.valueOf(number > 99 ? 99 : number));
			} else {
				int num = number
						+ Integer.valueOf(leftNumberTv.getText().toString());
				leftNumberTv.setText(String.valueOf(num > 99 ? 99 : num));
			}
		}
	}

	/**
	 * Works from the shown value only, so after a cap the lost part is not restored: "99" minus 60
	 * shows "39". A result of zero or below resets to "0" and hides the badge.
	 */
	public void setLeftSubtractNumber(int number) {
		if (number > 0) {
			if (leftNumberRl.getVisibility() == View.VISIBLE) {
				int num = Integer.valueOf(leftNumberTv.getText().toString())
						- number;
				if (num > 0)
					leftNumberTv.setText(String.valueOf(num));
				else {
					leftNumberTv.setText(String.valueOf(0));
					leftNumberRl.setVisibility(View.GONE);
				}
			}
		}
	}

	public void setLineVisibility(int visibility) {
		// The divider view is looked up on each call.
		findViewById(R.id.line).setVisibility(visibility);
	}

	public void setLeftOnClickListener(View.OnClickListener listener) {
		left.setOnClickListener(listener);
	}

	public void setRightOnClickListener(View.OnClickListener listener) {
		right.setOnClickListener(listener);
	}

}

/*
 * Builds a three-part title bar by inflating R.layout.class_schedule_bar_view into this
 * RelativeLayout, with setters for its left area, centre label, right area, a divider line and a
 * count badge on the left. initView runs from the attribute-set constructor used by XML inflation
 * and binds every child field. Each setter then writes straight to those bound views. Icon and
 * text setters make their targets VISIBLE before filling them, so hidden parts of the layout
 * appear on first use. The badge methods keep the count within 0 to 99 in leftNumberTv and hide
 * leftNumberRl when it drops to zero.
 */
package com.velvivo.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvivo.R;

public class ClassScheduleBarView extends RelativeLayout {

    private Context mContext;

    private RelativeLayout left;
    private RelativeLayout right;
    private RelativeLayout leftNumberRl;
    private ImageView leftIv;
    private ImageView rightIv;
    private View center;
    private TextView centerText;
    private TextView leftNumberTv;
    private TextView leftTv;
    private TextView rightTv;

    public ClassScheduleBarView(Context context) {
        super(context);
        mContext = context;
    }

    public ClassScheduleBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
    }

    private void initView() {
        // Inflating with this as the parent attaches the layout's children directly to this view,
        // which is why the findViewById calls below can find them.
        LayoutInflater.from(mContext).inflate(R.layout.class_schedule_bar_view, this);
        left = (RelativeLayout) findViewById(R.id.left);
        right = (RelativeLayout) findViewById(R.id.right);
        leftNumberRl = (RelativeLayout) findViewById(R.id.left_number_rl);
        leftIv = (ImageView) findViewById(R.id.left_iv);
        rightIv = (ImageView) findViewById(R.id.right_iv);
        center = findViewById(R.id.title_center);
        centerText = (TextView) findViewById(R.id.month_text);
        leftNumberTv = (TextView) findViewById(R.id.left_number_tv);
        leftTv = (TextView) findViewById(R.id.left_tv);
        rightTv = (TextView) findViewById(R.id.right_tv);
    }

    public void setTitleCenterOnclickListener(OnClickListener listener) {
        center.setOnClickListener(listener);
    }

    public void setCenterText(String text) {
        centerText.setText(text);
    }

    public void setLeftIcon(int drawablePath) {
        leftIv.setVisibility(VISIBLE);

        // drawablePath is passed to getDrawable as a drawable resource id, so it must name an
        // existing drawable resource.
        Drawable img = mContext.getResources().getDrawable(drawablePath);
        leftIv.setImageDrawable(img);
    }

    public void setRightIcon(int drawablePath) {
        rightIv.setVisibility(VISIBLE);
        Drawable img = mContext.getResources().getDrawable(drawablePath);
        rightIv.setImageDrawable(img);
    }

    /**
     * An int argument goes to TextView.setText(int), which loads the string resource with that id
     * rather than showing the number.
     */
    public void setRightText(int text) {
        rightTv.setVisibility(VISIBLE);
        rightTv.setText(text);
    }

    public void setRightText(String text) {
        rightTv.setVisibility(VISIBLE);
        rightTv.setText(text);
    }

    public void setLeft(int drawablePath, String text) {
        leftIv.setVisibility(VISIBLE);
        leftTv.setVisibility(VISIBLE);
        Drawable img = mContext.getResources().getDrawable(drawablePath);
        leftIv.setImageDrawable(img);
        leftTv.setText(text);
    }

	public void setRight(int drawablePath, String text) {
        rightIv.setVisibility(VISIBLE);
        rightTv.setVisibility(VISIBLE);
        Drawable img = mContext.getResources().getDrawable(drawablePath);
        rightIv.setImageDrawable(img);
        rightTv.setText(text);
	}
	
    public void setLeft(int drawablePath, int text) {
        leftIv.setVisibility(VISIBLE);
        leftTv.setVisibility(VISIBLE);
        Drawable img = mContext.getResources().getDrawable(drawablePath);
        leftIv.setImageDrawable(img);
        leftTv.setText(text);
    }

	public void setRight(int drawablePath, int text) {
        rightIv.setVisibility(VISIBLE);
        rightTv.setVisibility(VISIBLE);
        Drawable img = mContext.getResources().getDrawable(drawablePath);
        rightIv.setImageDrawable(img);
        rightTv.setText(text);
	}
	
	/**
	 * Caps the count at 99 before choosing visibility; for example 150 shows 99, while 0 or -3
	 * hides the badge and leaves its text unchanged.
	 */
	public void setLeftNumber(int number) {
		int n = number > 99? 99 : number;
        if (n <= 0) {
        	leftNumberRl.setVisibility(GONE);
        }
        else {
        	leftNumberRl.setVisibility(VISIBLE);
        	leftNumberTv.setText(String.valueOf(n));
        }
	}
	
	/**
	 * A hidden badge is shown with the capped amount, while a visible one adds the amount to its
	 * current number; e.g. 95 plus 10 gives 105, shown as 99. An amount of zero or less changes
	 * nothing.
	 */
	public void setLeftAddNumber(int number) {
		if (number > 0) {
			if(leftNumberRl.getVisibility() == View.GONE) {
				leftNumberRl.setVisibility(View.VISIBLE);
				leftNumberTv.setText(String.valueOf(number > 99? 99 : number));
			}
			else {
				// Parsing the displayed text requires the badge to hold a plain integer, which
				// every badge setter in this class writes.
				int t = Integer.valueOf(leftNumberTv.getText().toString()).intValue();
				int result = t + number;
				result = result > 99? 99 : result;
				leftNumberTv.setText(String.valueOf(result));
			}
		}
	}
	
	public void setLeftSubtractNumber(int number) {
		if (number > 0) {
			if(leftNumberRl.getVisibility() == View.VISIBLE) {
				// A hidden badge is left alone; on a visible one, a result of zero or less, such
				// as 5 minus 7, sets the text to 0 and hides the badge.
				int t = Integer.valueOf(leftNumberTv.getText().toString()).intValue();
				int result = t - number;
				if (result > 0) {
					leftNumberTv.setText(String.valueOf(result));
				}
				else {
					leftNumberTv.setText(String.valueOf(0));
					leftNumberRl.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * Looks up R.id.line on each call; visibility takes View.VISIBLE, INVISIBLE or GONE.
	 */
	public void setLineVisibility(int visibility) {
		findViewById(R.id.line).setVisibility(visibility);
	}
	
    public void setLeftOnClickListener(OnClickListener listener) {
        left.setOnClickListener(listener);
    }

    public void setRightOnClickListener(OnClickListener listener) {
        right.setOnClickListener(listener);
    }
}

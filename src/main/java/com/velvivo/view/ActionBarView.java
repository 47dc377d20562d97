/*
 * A custom title bar that inflates a fixed layout into itself and offers setters for a left area,
 * a right area, a centred title and a small number badge on the left. The icon, text and title
 * setters each make their target view visible before filling it. The badge is capped at 99 and
 * hidden at zero or below. Its add and subtract methods read the current number back from the
 * badge's text, so that text is the counter's only state. Click listeners go on the whole left and
 * right containers rather than on the icons.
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
import com.velvivo.util.StringUtil;

public class ActionBarView extends RelativeLayout{

	
	private Context mContext;
	
	private RelativeLayout left;
	
	private RelativeLayout right;
	
	private ImageView leftIv;
	
	private ImageView rightIv;
	
	private TextView titleTv;
	
	private TextView leftNumberTv;
	
	private TextView leftTv;
	
	private TextView rightTv;
	
	private RelativeLayout leftNumberRl;
	
	
	public ActionBarView(Context context) {
		super(context);
		this.mContext = context;
		initView();
	}
	
	public ActionBarView(Context context,AttributeSet attrs) {
		super(context,attrs);
		this.mContext = context;
		initView();
	}
	
	/**
	 * Runs from both constructors. It inflates with this view as the parent, so the layout's views
	 * become its children, and then caches them. Every setter uses these fields, so the layout
	 * must contain each id looked up here.
	 */
	private void initView(){
		LayoutInflater.from(mContext).inflate(R.layout.action_bar_view, this);
		left = (RelativeLayout)findViewById(R.id.left);
		right = (RelativeLayout)findViewById(R.id.right);
		leftNumberRl = (RelativeLayout)findViewById(R.id.left_number_rl);
		leftIv = (ImageView)findViewById(R.id.left_iv);
		rightIv = (ImageView)findViewById(R.id.right_iv);
		titleTv = (TextView)findViewById(R.id.title_txt);
		leftNumberTv = (TextView)findViewById(R.id.left_number_tv);
		leftTv = (TextView)findViewById(R.id.left_tv);
		rightTv = (TextView)findViewById(R.id.right_tv);
	}
	
	/**
	 * drawablePath is a drawable resource id, passed to Resources.getDrawable(int).
	 */
	public void setLeftIcon(int drawablePath){
		leftIv.setVisibility(View.VISIBLE);
		Drawable img = mContext.getResources().getDrawable(drawablePath);
		leftIv.setImageDrawable(img);
	}
	
	public void setRightIcon(int drawablePath){
		rightIv.setVisibility(View.VISIBLE);
		Drawable img = mContext.getResources().getDrawable(drawablePath);
		rightIv.setImageDrawable(img);
	}
	
	/**
	 * The int overload takes a string resource id, which TextView.setText(int) resolves; the
	 * String overload below sets literal text.
	 */
	public void setRightText(int text){
		rightTv.setVisibility(View.VISIBLE);
		rightTv.setText(text);
	}
	
	/**
	 * GONE rather than INVISIBLE, so the text also gives up its space.
	 */
	public void hideRightText(){
		rightTv.setVisibility(View.GONE);
	}
	
	public void setRightText(String text){
		rightTv.setVisibility(View.VISIBLE);
		rightTv.setText(text);
	}
	
	/**
	 * Shows both the icon and the label in one call; the int-text overload further down does the
	 * same with a string resource id.
	 */
	public void setLeft(int drawablePath,String text){
		leftIv.setVisibility(View.VISIBLE);
		leftTv.setVisibility(View.VISIBLE);
		Drawable img = mContext.getResources().getDrawable(drawablePath);
		leftIv.setImageDrawable(img);
		leftTv.setText(text);
	}
	
	public void setRight(int drawablePath,String text){
		rightIv.setVisibility(View.VISIBLE);
		rightTv.setVisibility(View.VISIBLE);
		Drawable img = mContext.getResources().getDrawable(drawablePath);
		rightIv.setImageDrawable(img);
		rightTv.setText(text);
	}
	
	public void setLeft(int drawablePath,int text){
		leftIv.setVisibility(View.VISIBLE);
		leftTv.setVisibility(View.VISIBLE);
		Drawable img = mContext.getResources().getDrawable(drawablePath);
		leftIv.setImageDrawable(img);
		leftTv.setText(text);
	}
	
	public void setRight(int drawablePath,int text){
		rightIv.setVisibility(View.VISIBLE);
		rightTv.setVisibility(View.VISIBLE);
		Drawable img = mContext.getResources().getDrawable(drawablePath);
		rightIv.setImageDrawable(img);
		rightTv.setText(text);
	}
	
	public void setTitleText(String title){
		titleTv.setVisibility(View.VISIBLE);
		titleTv.setText(title);
	}
	
	public void setTitleText(int title){
		titleTv.setVisibility(View.VISIBLE);
		titleTv.setText(title);
	}
	
	/**
	 * The value is clamped before the check, so 150 shows "99". Zero or a negative value hides the
	 * badge without clearing its text, so the old number stays in the TextView.
	 */
	public void setLeftNumber(int number){
		number = number>99?99:number;
		if(number<=0){
			leftNumberRl.setVisibility(View.GONE);
		}else{
			leftNumberRl.setVisibility(View.VISIBLE);
			leftNumberTv.setText(String.valueOf(number));
		}
	}
	
	
	/**
	 * Non-positive amounts are ignored. If the badge is hidden, any stale text is replaced by the
	 * amount: hidden with "5", adding 3 shows "3". If it is visible, the text is parsed and the
	 * amount added: "97" plus 5 gives 102, which is capped to "99". Integer.valueOf throws
	 * NumberFormatException on non-numeric text.
	 */
	public void setLeftAddNumber(int number){
		if(number>0){
			if(leftNumberRl.getVisibility()==View.GONE){
				leftNumberRl.setVisibility(View.VISIBLE);
				leftNumberTv.setText(String.valueOf(number>99?99:number));
			}else{
				int result = 0;
				// Text that StringUtil reports as empty counts as zero, so the amount becomes the
				// new value.
				if(StringUtil.isEmptyOrCharNull(leftNumberTv.getText().toString())){
					result = number;
				}else{
					result = Integer.valueOf(leftNumberTv.getText().toString())+number;
				}
				result = result>99?99:result;
				leftNumberTv.setText(String.valueOf(result));
			}
		}
	}
	
	/**
	 * Acts only while the badge is visible. A result at or below zero writes "0" and hides the
	 * badge: "4" minus 6 gives -2, so the text becomes "0" and the badge is hidden. Empty text is
	 * treated as a result of 0, which also hides it.
	 */
	public void setLeftSubtractNumber(int number){
		if(number>0&&leftNumberRl.getVisibility()==View.VISIBLE){
			int result = 0;
			if(StringUtil.isEmptyOrCharNull(leftNumberTv.getText().toString())){
				result = 0;
			}else{
				result = Integer.valueOf(leftNumberTv.getText().toString())-number;
			}
			if(result>0){
				leftNumberTv.setText(String.valueOf(result));
			}else{
				leftNumberTv.setText(String.valueOf(0));
				leftNumberRl.setVisibility(View.GONE);
			}
		}
	}
	
	
	/**
	 * Looks up the line view on every call. The argument is a View visibility constant (VISIBLE,
	 * INVISIBLE or GONE).
	 */
	public void setLineVisibility(int visibility){
		findViewById(R.id.line).setVisibility(visibility);
	}
	
	/**
	 * Set on the container, so a tap anywhere in the left area fires the listener, not just a tap
	 * on its icon or text.
	 */
	public void setLeftOnClickListener(View.OnClickListener listener){
		left.setOnClickListener(listener);
	}
	
	public void setRightOnClickListener(View.OnClickListener listener){
		right.setOnClickListener(listener);
	}
}

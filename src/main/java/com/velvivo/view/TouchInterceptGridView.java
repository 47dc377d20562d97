package com.velvivo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

/**
 * Full-height GridView of preview images inside a list row. It takes every touch away from its
 * items and does not consume it, so a tap on the images acts as a tap on the row.
 */
public class TouchInterceptGridView extends GridView {

	public TouchInterceptGridView(Context context) {
		super(context);
	}

	public TouchInterceptGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TouchInterceptGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return false;
	}
}

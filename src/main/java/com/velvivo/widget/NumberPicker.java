package com.velvivo.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The platform number picker, reporting scroll states to a listener typed with this class.
 * Scroll state 0 (OnScrollListener.SCROLL_STATE_IDLE) means the picker has come to rest.
 */
public class NumberPicker extends android.widget.NumberPicker {

	public NumberPicker(Context context) {
		super(context);
	}

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NumberPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnScrollListener(final OnScrollListener listener) {
		super.setOnScrollListener(new android.widget.NumberPicker.OnScrollListener() {
			@Override
			public void onScrollStateChange(android.widget.NumberPicker view, int scrollState) {
				listener.onScrollStateChange(NumberPicker.this, scrollState);
			}
		});
	}

	public interface OnScrollListener {
		void onScrollStateChange(NumberPicker view, int scrollState);
	}
}

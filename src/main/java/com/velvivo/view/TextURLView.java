/*
 * Underlines the text, turns on anti-aliasing and colours it with the app's blue, in all three
 * constructors.
 */
package com.velvivo.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.velvivo.R;

/**
 * Text shown as a link: underlined and clickable.
 */
public class TextURLView extends TextView {

	public TextURLView(Context context) {
		super(context);
		init();
	}

	public TextURLView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TextURLView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// The flags are added to the paint's existing flags, not used in place of them.
		getPaint().setFlags(getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		setTextColor(getResources().getColor(R.color.blue_font));
		setClickable(true);
	}
}

package com.velvivo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText that carries the listener told about a link pasted into it: processing while the
 * page title is fetched, done with the title and url.
 */
public class ParseEditText extends EditText {

	private ParseHtmlListener listener;

	public ParseEditText(Context context) {
		super(context);
	}

	public ParseEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ParseEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ParseHtmlListener getListener() {
		return listener;
	}

	public void setListener(ParseHtmlListener listener) {
		this.listener = listener;
	}

	public interface ParseHtmlListener {
		void done(String title, String url);

		void processing(String url);
	}
}

package com.velvivo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

/**
 * GridView measured at the full height of its items, for use inside scrolling parents. With an
 * OnTouchInvalidPositionListener set, a touch that hits no item is handed to the listener, whose
 * return value tells whether the grid consumes it (false lets the parent handle it).
 */
public class NoScrollGridView extends GridView {

	private OnTouchInvalidPositionListener onTouchInvalidPositionListener;

	public NoScrollGridView(Context context) {
		super(context);
	}

	public NoScrollGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NoScrollGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}

	public void setOnTouchInvalidPositionListener(OnTouchInvalidPositionListener listener) {
		this.onTouchInvalidPositionListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (onTouchInvalidPositionListener != null && isEnabled()) {
			int position = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (position == INVALID_POSITION) {
				return onTouchInvalidPositionListener.onTouchInvalidPosition(ev.getActionMasked());
			}
		}
		return super.onTouchEvent(ev);
	}

	public interface OnTouchInvalidPositionListener {
		/**
		 * @param motionEvent the action of the touch (MotionEvent.ACTION_*)
		 * @return true if the grid consumes the touch
		 */
		boolean onTouchInvalidPosition(int motionEvent);
	}
}

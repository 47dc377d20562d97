package com.velvivo.activity;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.velvivo.BaseActivity;

/**
 * Support FragmentActivity that goes back (onBackPressed) when the user swipes to the right
 * across the screen.
 */
public class SwipeBackFragmentActivity extends BaseActivity {

	/** shortest horizontal distance of a back swipe, in dp */
	private static final int SWIPE_MIN_DISTANCE = 100;

	private GestureDetector gestureDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final float minDistance = SWIPE_MIN_DISTANCE * getResources().getDisplayMetrics().density;
		gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (e1 == null || e2 == null) {
					return false;
				}
				float dx = e2.getX() - e1.getX();
				float dy = Math.abs(e2.getY() - e1.getY());
				// mostly horizontal, to the right
				if (dx > minDistance && dy < dx / 2) {
					onBackPressed();
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		gestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
}

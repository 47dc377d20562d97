/*
 * Extends ViewPager so that a long horizontal swipe beyond its first or last page asks an
 * OnScrollToNextWeek listener for the previous or next week. onTouchEvent records the down x on an
 * edge page and compares the travel at release against 200 pixels. On a match it passes the
 * caller-set weekStart or weekEnd and consumes the event. Otherwise ViewPager handles the event as
 * usual.
 */
package com.velvivo.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.Date;

public class OverScrollViewPager extends ViewPager {
	
	private OnScrollToNextWeek mListener;
	private float startX = 0;
	private Date weekStart;
	private Date weekEnd;

	public OverScrollViewPager(Context context) {
		super(context);
	}
	
	public OverScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setWeekStart(Date start) {
		weekStart = start;
	}
	
	public void setWeekEnd(Date end) {
		weekEnd = end;
	}
	
	public void setOnScrollToNextWeekListener(OnScrollToNextWeek l) {
		mListener = l;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The last-page test comes first, so with a single page only the next-week swipe is
		// detected.
		if (getCurrentItem() == getAdapter().getCount() - 1) {
			switch (ev.getAction()) {
			case (MotionEvent.ACTION_DOWN):
				startX = ev.getX();
		        break;
				
			case (MotionEvent.ACTION_UP):
				float x = ev.getX();
				// Needs leftward travel of more than 200 pixels; e.g. a down at 600 and a release
				// at 350 travel 250 and fire onScrollToNext.
				if (x < startX && (startX - x) > 200) {
					// 松手，判断是否已滑动足够远
					if(mListener != null) {
						mListener.onScrollToNext(weekEnd);
					}
					return true;
				}
				break;
			default: 
				
				break;
			}
		} else if (getCurrentItem() == 0) {
			switch (ev.getAction()) {
			case (MotionEvent.ACTION_DOWN):
				startX = ev.getX();
		        break;
			 
			case (MotionEvent.ACTION_UP):
				float x = ev.getX();
				if (x > startX && (x - startX) > 200) {
					if(mListener != null) {
						mListener.onScrollToPrev(weekStart);
					}
					return true;
				}
				break;
			}
		 }
		return super.onTouchEvent(ev);
	}
	
	public interface OnScrollToNextWeek {
		public void onScrollToNext(Date weekEnd);
		public void onScrollToPrev(Date weekStart);
	}
}

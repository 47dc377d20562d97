/*
 * Builds each tab as a vertical column of two texts, a small weekday name over the larger page
 * title. The tab strip supplies the text views that make them.
 */
package com.velvivo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.velvivo.R;

/**
 * Tabs of the week schedule: seven tabs, Monday first, each showing the weekday over the page
 * title (the day of the month).
 */
public class SchedulePagerSlidingTabStrip extends PagerSlidingTabStrip {

	public SchedulePagerSlidingTabStrip(Context context) {
		super(context);
	}

	public SchedulePagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SchedulePagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected View createTabTitle(int position, CharSequence title) {
		String[] weekDays = getResources().getStringArray(R.array.schedule_week_days);
		LinearLayout column = new LinearLayout(getContext());
		column.setOrientation(LinearLayout.VERTICAL);
		// The weekday is chosen by position modulo the array length. Example: with 7 names,
		// position 8 gives weekDays[1], so a position past the end does not overflow the array.
		column.addView(newTabText(position, weekDays[position % weekDays.length], 12));
		column.addView(newTabText(position, title, 16));
		// The padding puts the two texts close together, with more space above the first than
		// below the second.
		column.getChildAt(0).setPadding(0, dp(6), 0, 0);
		column.getChildAt(1).setPadding(0, dp(2), 0, dp(8));
		return column;
	}
}

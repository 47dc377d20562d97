/*
 * Dialog that shows one month as a grid of 42 days starting on a Monday, with arrows to step back
 * or forward one month. month holds 00:00 on the 1st of the month shown. Each arrow changes month,
 * and refreshView then rebuilds the dates and hands them to DayAdapter. DayAdapter colours today,
 * days of the shown month and spill-over days from the neighbouring months differently. A tap
 * sends the cell's Date and view to the listener from setCaldroidListener, if one is set.
 */
package com.velvivo.fragment.calendar;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvivo.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Month calendar in a dialog: six weeks from Monday, with buttons for the previous and next
 * month. Tapping a day reports it to the CalendardroidListener.
 */
public class CalendardroidFragment extends DialogFragment {

	/**
	 * May be null; checked on every tap, so it can be set any time before one.
	 */
	private CalendardroidListener caldroidListener;
	/** First day of the month shown. */
	private Calendar month;
	private TextView monthTitle;
	private DayAdapter dayAdapter;

	public void setCaldroidListener(CalendardroidListener caldroidListener) {
		this.caldroidListener = caldroidListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// STYLE_NO_TITLE removes the dialog's title bar.
		setStyle(STYLE_NO_TITLE, 0);
		month = Calendar.getInstance(Locale.CHINA);
		// Keeping month on the 1st makes add(MONTH, ±1) always land on another 1st; from the 31st
		// it would clamp, e.g. 31 March minus one month gives the end of February.
		month.set(Calendar.DAY_OF_MONTH, 1);
		clearTime(month);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.calendar_view, container, false);
		monthTitle = (TextView) view.findViewById(R.id.calendar_month_text);
		view.findViewById(R.id.calendar_left_arrow).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				month.add(Calendar.MONTH, -1);
				refreshView();
			}
		});
		view.findViewById(R.id.calendar_right_arrow).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				month.add(Calendar.MONTH, 1);
				refreshView();
			}
		});

		LinearLayout weekdays = (LinearLayout) view.findViewById(R.id.calendar_weekdays);
		// One header cell per string in calendar_week_days; refreshView starts each row on Monday,
		// so the array order must too.
		for (String day : getResources().getStringArray(R.array.calendar_week_days)) {
			TextView tv = new TextView(getActivity());
			tv.setText(day);
			tv.setGravity(Gravity.CENTER);
			tv.setTextColor(getResources().getColor(R.color.gray_font));
			// Width 0 with weight 1 gives every label an equal share of the row.
			weekdays.addView(tv, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		}

		GridView grid = (GridView) view.findViewById(R.id.calendar_grid);
		dayAdapter = new DayAdapter(getActivity());
		grid.setAdapter(dayAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (caldroidListener != null) {
					// The Date is 00:00 of the tapped day and may belong to the previous or next
					// month for grey cells.
					caldroidListener.onSelectDate(dayAdapter.getItem(position), v);
				}
			}
		});
		// Runs after monthTitle and dayAdapter are assigned, since refreshView writes to both.
		refreshView();
		return view;
	}

	private void refreshView() {
		monthTitle.setText(new SimpleDateFormat("yyyy年M月", Locale.CHINA).format(month.getTime()));
		List<Date> days = new ArrayList<Date>();
		// A clone, so stepping through the 42 days leaves month on the 1st.
		Calendar c = (Calendar) month.clone();
		// back to the Monday on or before the 1st
		int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
		// DAY_OF_WEEK runs Sunday=1 to Saturday=7 with Monday=2, so a 1st on a Wednesday (4) steps
		// back 2 days and a 1st on a Sunday steps back 6.
		int back = dayOfWeek == Calendar.SUNDAY ? 6 : dayOfWeek - Calendar.MONDAY;
		c.add(Calendar.DAY_OF_MONTH, -back);
		// 42 is six weeks; at most 6 leading days plus 31 days is 37, so every month fits.
		for (int i = 0; i < 42; i++) {
			days.add(c.getTime());
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
		// Passes the month index (0 to 11) so the adapter can grey out days outside it.
		dayAdapter.setDays(days, month.get(Calendar.MONTH));
	}

	/**
	 * Sets the time to 00:00:00.000, so month and today differ from the grid dates only in the
	 * date.
	 */
	private static void clearTime(Calendar c) {
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
	}

	private class DayAdapter extends BaseAdapter {
		private Context context;
		private List<Date> days = new ArrayList<Date>();
		private int shownMonth;
		private Calendar today;

		DayAdapter(Context context) {
			this.context = context;
			// Captured once when the adapter is built, so the highlight stays on that date even if
			// the dialog stays open past midnight.
			today = Calendar.getInstance(Locale.CHINA);
			clearTime(today);
		}

		void setDays(List<Date> days, int shownMonth) {
			this.days = days;
			this.shownMonth = shownMonth;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return days.size();
		}

		@Override
		public Date getItem(int position) {
			return days.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv;
			// Reuses a recycled cell when the grid offers one and inflates a new one only
			// otherwise.
			if (convertView == null) {
				tv = (TextView) LayoutInflater.from(context).inflate(R.layout.calendar_date_cell, parent, false);
			} else {
				tv = (TextView) convertView;
			}
			Calendar c = Calendar.getInstance(Locale.CHINA);
			c.setTime(days.get(position));
			tv.setText(String.valueOf(c.get(Calendar.DAY_OF_MONTH)));
			// Compared by year and day of year, so the time of day in either Calendar does not
			// matter.
			boolean isToday = c.get(Calendar.YEAR) == today.get(Calendar.YEAR)
					&& c.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
			int color;
			// Today wins over the month check, so it is green even in a spill-over row.
			if (isToday) {
				color = R.color.green_text;
			} else if (c.get(Calendar.MONTH) == shownMonth) {
				color = R.color.black_content_text;
			} else {
				color = R.color.light_gray;
			}
			tv.setTextColor(context.getResources().getColor(color));
			return tv;
		}
	}
}

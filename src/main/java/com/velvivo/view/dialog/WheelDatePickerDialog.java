/*
 * A dialog with day, hour and minute wheels lets the user pick a time from now onward and reports
 * it as one text string. The setters must run before the dialog is first shown, because onCreate
 * reads minDay, minHour, step, minMins, maxMins and tips once to build the wheels. Scroll
 * listeners on the day and hour wheels swap in new hour and minute adapters, so that only the
 * first day and first hour are limited to slots after the current time. Confirm joins the day,
 * hour and minute texts and passes them to OnWheelDone.onConfirm, and cancel calls onCancel; both
 * dismiss the dialog first.
 */
package com.velvivo.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvivo.R;
import com.velvivo.VelvivoApp;
import com.velvivo.util.StringUtil;
import com.velvivo.widget.wheel.OnWheelScrollListener;
import com.velvivo.widget.wheel.WheelView;
import com.velvivo.widget.wheel.adapters.AbstractWheelTextAdapter;
import com.velvivo.widget.wheel.adapters.NumericWheelAdapter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class WheelDatePickerDialog extends Dialog {

	/**
	 * Minute range used whenever a later hour or day is chosen; maxMins also caps the first free
	 * slot computed from the current minute.
	 */
	private int minMins = 0;

	private int maxMins = 59;

	/**
	 * Minutes per wheel slot, used as a divisor of the current minute and as a multiplier in
	 * CustomNumericWheelAdapter.getItemText.
	 */
	private int step = 1;

	private NumericWheelAdapter hourAdapter;

	private OnWheelDone listener;

	private CustomNumericWheelAdapter minAdapter;

	/**
	 * Set by setMinDate; minDay shifts the first day item and minHour is the lowest value on the
	 * hour wheel.
	 */
	private int minDay, minHour, minMin;

	private String tips;

	public WheelDatePickerDialog(Context context) {
		super(context);
	}

	public WheelDatePickerDialog(Context context, int theme) {
		super(context, theme);
	}

	public WheelDatePickerDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	public void setWheelDoneListener(OnWheelDone listener) {
		this.listener = listener;
	}

	/**
	 * The Long is unboxed, so null throws NullPointerException. For a date tomorrow at 10:20,
	 * minDay is 1, minHour 10 and minMin 20; for a date on the first day of next year, seen from
	 * the last day of this year, the day count works out to 1.
	 */
	public void setMinDate(Long date) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(date);
		Calendar today = Calendar.getInstance();
		// A day count relative to today; a day of the next year counts on past this year's end.
		minDay = c.get(Calendar.DAY_OF_YEAR) - today.get(Calendar.DAY_OF_YEAR);
		if (c.get(Calendar.YEAR) > today.get(Calendar.YEAR)) {
			minDay += today.getActualMaximum(Calendar.DAY_OF_YEAR);
		}
		minHour = c.get(Calendar.HOUR_OF_DAY);
		minMin = c.get(Calendar.MINUTE);
		// Just before midnight the earliest choice moves to the start of the next day
		if (minHour == 23 && minMin >= 55) {
			minDay++;
			minHour = 0;
			minMin = 0;
		}
	}

	public void setMaxMins(int maxMins) {
		this.maxMins = maxMins;
	}

	public void setMinMins(int minMins) {
		this.minMins = minMins;
	}

	public void setMinStep(int step) {
		this.step = step;
	}

	public void setTips(String tips) {
		this.tips = tips;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wheel_date_picker);

		Calendar calendar = Calendar.getInstance(Locale.CHINA);
		// Index of the first minute slot after now. With step 5 at minute 22 this is 22/5+1 = 5,
		// which getItemText shows as 25.
		int _minMius = calendar.get(Calendar.MINUTE) / step + 1;
		int offset = calendar.get(Calendar.MINUTE) / step + 1;
		// Selects the current hour on a wheel whose first item is minHour. With minHour 0 at hour
		// 14, the index is 14.
		int hourIndex = calendar.get(Calendar.HOUR_OF_DAY) - minHour;
		// The next slot falls into the next hour, so minutes restart at 0. hourIndex keeps
		// pointing at the following hour: with minHour raised from 0 to 1 at hour 14, the index 14
		// shows value 15.
		if (_minMius > maxMins) {
			minHour++;
			hourIndex = calendar.get(Calendar.HOUR_OF_DAY) + 1 - minHour;
			_minMius = 0;
			offset = 0;
			// At hour 23 there is no later hour on this day, so the hour wheel goes back to 0 and
			// item 8 is selected.
			if (calendar.get(Calendar.HOUR_OF_DAY) == 23) {
				minHour = 0;
				hourIndex = 8;
			}
		}
		final WheelView mins = (WheelView) findViewById(R.id.mins);
		// The offset makes item 0 display the first free slot rather than minute 0.
		minAdapter = new CustomNumericWheelAdapter(VelvivoApp.getInstance(),
				_minMius, maxMins, "%02d");
		minAdapter.setOffset(offset);
		minAdapter.setItemResource(R.layout.time_text_item);
		minAdapter.setItemTextResource(R.id.text);
		mins.setViewAdapter(minAdapter);
		mins.setCyclic(true);
		mins.setCurrentItem(0);

		final WheelView hours = (WheelView) findViewById(R.id.hour);
		hourAdapter = new NumericWheelAdapter(VelvivoApp.getInstance()
				.getApplicationContext(), minHour, 23);
		hourAdapter.setItemResource(R.layout.time_text_item);
		hourAdapter.setItemTextResource(R.id.text);
		hours.setViewAdapter(hourAdapter);
		hours.setCurrentItem(hourIndex);
		hours.setCyclic(true);

		final WheelView day = (WheelView) findViewById(R.id.day);
		if (minDay != 0) {
			// add moves on into the next year past the year's end.
			calendar.add(Calendar.DAY_OF_YEAR, minDay);
		}
		// The adapter keeps this same calendar object, already moved by minDay, as its day-0 base.
		DayArrayAdapter adapter = new DayArrayAdapter(VelvivoApp.getInstance()
				.getApplicationContext(), calendar);
		day.setViewAdapter(adapter);
		day.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				Calendar calendar = Calendar.getInstance(Locale.CHINA);
				// Only the first day limits hours and minutes to the time from now on. Other days
				// get hours 0 to 23 with 08 selected, and the minMins..maxMins range with no
				// offset.
				if (wheel.getCurrentItem() == 0) {
					int _minMius = calendar.get(Calendar.MINUTE) / step + 1;
					int offset = calendar.get(Calendar.MINUTE) / step + 1;
					int hourIndex = calendar.get(Calendar.HOUR_OF_DAY)
							- minHour;
					// This wraps to the next hour as in onCreate, but minHour stays unchanged
					// here, so the hour index is raised by one instead.
					if (_minMius > maxMins) {
						_minMius = 0;
						offset = 0;
						hourIndex = calendar.get(Calendar.HOUR_OF_DAY)
								- minHour + 1;
					}
					minAdapter = new CustomNumericWheelAdapter(
							VelvivoApp.getInstance(), _minMius, maxMins, "%02d");
					minAdapter.setOffset(offset);
					minAdapter.setItemResource(R.layout.time_text_item);
					minAdapter.setItemTextResource(R.id.text);
					mins.setViewAdapter(minAdapter);
					mins.setCyclic(true);
					mins.setCurrentItem(0);
					hourAdapter = new NumericWheelAdapter(VelvivoApp
							.getInstance().getApplicationContext(), minHour, 23);
					hourAdapter.setItemResource(R.layout.time_text_item);
					hourAdapter.setItemTextResource(R.id.text);
					hours.setViewAdapter(hourAdapter);
					hours.setCurrentItem(hourIndex);
				} else {
					hourAdapter = new NumericWheelAdapter(VelvivoApp
							.getInstance().getApplicationContext(), 0, 23);
					hourAdapter.setItemResource(R.layout.time_text_item);
					hourAdapter.setItemTextResource(R.id.text);
					hours.setViewAdapter(hourAdapter);
					hours.setCurrentItem(8);

					minAdapter = new CustomNumericWheelAdapter(
							VelvivoApp.getInstance(), minMins, maxMins, "%02d");
					minAdapter.setItemResource(R.layout.time_text_item);
					minAdapter.setItemTextResource(R.id.text);
					mins.setViewAdapter(minAdapter);
					mins.setCurrentItem(0);
				}

			}
		});
		hours.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {

			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				Calendar calendar = Calendar.getInstance(Locale.CHINA);
				// Only the first hour item of the first day limits the minutes to slots after now.
				// Other hours offer the full minMins..maxMins range.
				if (wheel.getCurrentItem() == 0 && day.getCurrentItem() == 0) {
					int _minMius = calendar.get(Calendar.MINUTE) / step + 1;
					int offset = calendar.get(Calendar.MINUTE) / step + 1;
					// The same wrap as on the day wheel: past maxMins, the minute list starts
					// again from 0.
					if (_minMius > maxMins) {
						_minMius = 0;
						offset = 0;
					}
					minAdapter = new CustomNumericWheelAdapter(
							VelvivoApp.getInstance(), _minMius, maxMins, "%02d");
					minAdapter.setOffset(offset);
					minAdapter.setItemResource(R.layout.time_text_item);
					minAdapter.setItemTextResource(R.id.text);
					mins.setViewAdapter(minAdapter);
					mins.setCyclic(true);
					mins.setCurrentItem(0);
				} else {
					minAdapter = new CustomNumericWheelAdapter(
							VelvivoApp.getInstance(), minMins, maxMins, "%02d");
					minAdapter.setItemResource(R.layout.time_text_item);
					minAdapter.setItemTextResource(R.id.text);
					mins.setViewAdapter(minAdapter);
					mins.setCurrentItem(0);
				}
			}
		});

		findViewById(R.id.dialog_cancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						WheelDatePickerDialog.this.dismiss();
						if (listener != null) {
							listener.onCancel();
						}
					}
				});
		findViewById(R.id.dialog_confirm).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The dialog is dismissed before the listener runs, so the listener sees
						// it already closed.
						WheelDatePickerDialog.this.dismiss();
						if (listener != null) {
							// This moves the shared calendar from onCreate, which already carries
							// the minDay shift, by the chosen day index. The calendar is changed
							// in place.
							calendar.add(Calendar.DAY_OF_YEAR, day.getCurrentItem());
							// The result has the form day text, one space, hour item text, a
							// colon, and minute item text, with the day formatted as year, month
							// and day.
							SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
									"yyyy年MM月dd日");
							String dayText = simpleDateFormat.format(calendar
									.getTime());
							String s = dayText
									+ " "
									+ hourAdapter.getItemText(hours
											.getCurrentItem())
									+ ":"
									+ minAdapter
											.getItemText(mins.getCurrentItem());
							listener.onConfirm(s);
						}
					}
				});

		// The tips row stays in its layout default unless a non-empty tip was set before creation.
		if (!StringUtil.isEmptyOrCharNull(tips)) {
			findViewById(R.id.tips).setVisibility(View.VISIBLE);
			TextView tip = (TextView) findViewById(R.id.tips_text);
			tip.setText(tips);
		}
	}

	/**
	 * Item count comes from the superclass bounds, but the text is (index + offset) * step and
	 * ignores minValue. With step 5 and offset 5, index 0 shows 25 and index 2 shows 35.
	 */
	private class CustomNumericWheelAdapter extends NumericWheelAdapter {

		public static final int DEFAULT_MAX_VALUE = 9;

		private static final int DEFAULT_MIN_VALUE = 0;

		private String format;

		private int minValue;

		private int maxValue;
		
		private int offset = 0;

		public CustomNumericWheelAdapter(Context context) {
			super(context);
		}

		public CustomNumericWheelAdapter(Context context, int minValue,
				int maxValue) {
			super(context, minValue, maxValue);
		}

		public CustomNumericWheelAdapter(Context context, int minValue,
				int maxValue, String format) {
			super(context, minValue, maxValue, format);
			this.minValue = minValue;
			this.maxValue = maxValue;
			this.format = format;
		}
		
		public void setOffset(int offset){
			this.offset = offset;
		}

		@Override
		public CharSequence getItemText(int index) {
			// An out-of-range index, or a step of 0, falls back to the superclass text.
			if (index >= 0 && index < getItemsCount()) {
				if (step != 0) {
					int value = index * step;
					if (offset != 0) {
						value = value + offset * step;
					}
					return format != null ? String.format(format, value)
							: Integer.toString(value);
				}
			}
			return super.getItemText(index);
		}
	}

	/**
	 * Shows day items starting from the calendar it was given; item n is that date plus n days.
	 */
	private class DayArrayAdapter extends AbstractWheelTextAdapter {

		private final int daysCount;
		Calendar calendar;
		private Calendar today;

		protected DayArrayAdapter(Context context, Calendar calendar) {
			super(context, R.layout.time_day, 0);
			daysCount = 60;
			this.calendar = calendar;
			today = Calendar.getInstance();
			today.setTime(new Date());
			setItemTextResource(R.id.time2_monthday);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			// The index is used directly as a day offset from the base calendar.
			int day = index;
			// The shared calendar is cloned so moving per item never changes it.
			Calendar newCalencar = (Calendar) calendar.clone();
			newCalencar.add(Calendar.DAY_OF_YEAR, day);

			View view = super.getItem(index, cachedView, parent);
			TextView weekday = (TextView) view
					.findViewById(R.id.time2_weekday);
			// The first item shows no weekday.
			if (day == 0) {
				weekday.setText("");
			} else {
				SimpleDateFormat sdf = new SimpleDateFormat("EEE");
				weekday.setText(sdf.format(newCalencar.getTime()));
			}

			TextView monthday = (TextView) view
					.findViewById(R.id.time2_monthday);
			// Only the day of year is compared. An item matching today's day number gets the fixed
			// today label, and other items get month and day.
			if (newCalencar.get(Calendar.DAY_OF_YEAR) == today
					.get(Calendar.DAY_OF_YEAR)) {

				monthday.setText("今天");
			} else {
				SimpleDateFormat sdf = new SimpleDateFormat("M月d日");
				monthday.setText(sdf.format(newCalencar.getTime()));
			}
			return view;
		}

		@Override
		public int getItemsCount() {
			// 61 items cover offsets 0 through 60 from the base day.
			return 60 + 1;
		}

		@Override
		protected CharSequence getItemText(int index) {
			// Empty, because getItem fills both labels itself.
			return "";
		}
	};

	/**
	 * The dialog's cancel button calls onCancel. The confirm button calls onConfirm with the
	 * joined day, hour and minute text.
	 */
	public interface OnWheelDone {
		public void onCancel();

		public void onConfirm(String time);
	}

}

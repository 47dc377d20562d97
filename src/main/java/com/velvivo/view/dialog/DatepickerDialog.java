/*
 * Lets the user pick a year, month and day on three NumberPickers and returns the choice as an
 * eight-digit yyyyMMdd string through OnPickDoneListener. The setters for default date, minimum
 * year and maximum year must run before the first show, because onCreate reads them once to set
 * the ranges and starting values. When a year or month picker stops scrolling, initMonthAndDay
 * recomputes the day range for that month. If the present year is selected, it also caps the month
 * and the day at today.
 */
package com.velvivo.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.velvivo.R;
import com.velvivo.util.DateUtils;
import com.velvivo.widget.NumberPicker;

import java.util.Calendar;
import java.util.Date;

/**
 *
 * 选择日期dialog
 */
public class DatepickerDialog extends Dialog
{
	
	/**
	 * Lower bound of the year picker when setMinYear was never called or was given 0.
	 */
	private static int DEFAULT_MINYEAR = 1990;
	public NumberPicker yearPicker;
	public NumberPicker monthPicker;
	public NumberPicker dayPicker;
	public RelativeLayout dialogCancle;
	public RelativeLayout dialogConfirm;
	public OnPickDoneListener listener;
	private DatepickerDialog dialog;
	private int currentYear;
	private int currentMonth;
	private int currentDay;
	/**
	 * A value of 0 means unset: onCreate then falls back to DEFAULT_MINYEAR for the minimum and to
	 * the present year for the maximum.
	 */
	private int minYear = 0;
	private int maxYear = 0;
	/**
	 * Holds {year, month 1-12, day} from setDefaultDate; null means the pickers keep their own
	 * starting values.
	 */
	private int[] dates;
	private int[] maxDates;
	public void setOnPickDoneListener(OnPickDoneListener listener){
		this.listener = listener;
	}
	
	public DatepickerDialog(Context context)
	{
		super(context);
	}
	public DatepickerDialog(Context context, int theme)
	{
		super(context, theme);
	}

	public void setDefaultDate(String date) {
		if(date != null){
			try {
				Calendar c = Calendar.getInstance();
				Date d = DateUtils.stringToDate(date, "yyyyMMdd");
				c.setTime(d);
				// Calendar.MONTH is 0 for January, so 1 is added to match the 1-12 range of the
				// month picker.
				dates = new int[]{c.get(Calendar.YEAR),c.get(Calendar.MONTH)+1,c.get(Calendar.DAY_OF_MONTH)};
			} catch (Exception e){
				e.printStackTrace();
				// A string that fails to parse clears any earlier default, so the pickers keep
				// their starting values.
				dates = null;
			}
		}
	}

	public void setMaxDates(String date) {
		if(date != null){
			try {
				Calendar c = Calendar.getInstance();
				Date d = DateUtils.stringToDate(date, "yyyyMMdd");
				c.setTime(d);
				maxDates = new int[]{c.get(Calendar.YEAR),c.get(Calendar.MONTH)+1,c.get(Calendar.DAY_OF_MONTH)};
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	}

	public void setMinYear(int minYear) {
		this.minYear = minYear;
	}

	public void setMaxYear(int maxYear) {
		this.maxYear = maxYear;
	}

	/**
	 * 初始化当前年月日
	 */
	private void setCurrentTime()
	{
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		currentYear = c.get(Calendar.YEAR);
		currentMonth = c.get(Calendar.MONTH)+1;
		currentDay = c.get(Calendar.DAY_OF_MONTH);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.date_picker);
		dialog = this;
		setCurrentTime();
		dialogConfirm = (RelativeLayout) findViewById(R.id.dialog_confirm);
		dialogCancle = (RelativeLayout) findViewById(R.id.dialog_cancel);
		yearPicker = (NumberPicker) findViewById(R.id.year_picker);
		yearPicker.setMinValue(minYear == 0?DEFAULT_MINYEAR:minYear);
		yearPicker.setMaxValue(maxYear == 0 ? Integer.parseInt(DateUtils.format("yyyy", new Date())):maxYear);
		monthPicker = (NumberPicker) findViewById(R.id.month_picker);
		monthPicker.setMinValue(1);
		monthPicker.setMaxValue(12);
		dayPicker = (NumberPicker) findViewById(R.id.day_picker);
		dayPicker.setMinValue(1);
		dayPicker.setMaxValue(31);
		dayPicker.getChildAt(0).setFocusable(false);
		if(dates != null){
			yearPicker.setValue(dates[0]);
			monthPicker.setValue(dates[1]);
			dayPicker.setValue(dates[2]);
			// Runs after the values are set so the limits match the default date. For example, a
			// February default in a non-leap year caps the days at 28.
			initMonthAndDay(yearPicker.getValue(), monthPicker.getValue());
		}
		
		yearPicker.getChildAt(0).setFocusable(false);
		yearPicker.setOnScrollListener(new OnScrollListener());
		monthPicker.setOnScrollListener(new OnScrollListener());
		monthPicker.getChildAt(0).setFocusable(false);
		dialogConfirm.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String year = formatNumber2String(yearPicker.getValue());
				String month = formatNumber2String(monthPicker.getValue());
				String day = formatNumber2String(dayPicker.getValue());
				String date = new StringBuffer().append(year).append(month).append(day).toString();
				listener.onPickDone(date);
				dialog.dismiss();
			}
		});
		dialogCancle.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
	}
	private void initMonthAndDay(int year,int month){
		if (month == 4 || month == 6 || month == 9 || month == 11) {
			dayPicker.setMaxValue(30);
		} else if (month == 2) {
			// Leap-year rule: 2000 is divisible by 400 and gets 29 days; 1900 is divisible by 100
			// but not by 400 and gets 28.
			if (((year % 4 == 0) && (year % 100 != 0)) || (year % 400 == 0)) {
				dayPicker.setMaxValue(29);
			} else {
				dayPicker.setMaxValue(28);
			}
		} else {
			dayPicker.setMaxValue(31);
		}
		// In the present year the month picker stops at the current month. When the selected month
		// is the current month or later, the day picker stops at today's day. Any other year
		// restores all 12 months.
		if (year == currentYear) { /** 判断是否超过当前日期 */
			// Reads the month picker's value rather than the month argument; the two are equal in
			// every shown call.
			if (monthPicker.getValue() >= currentMonth) {
				dayPicker.setMaxValue(currentDay);
			}
			monthPicker.setMaxValue(currentMonth);
		} else {
			monthPicker.setMaxValue(12);
		}
	}
	
	/**
	 * 格式话numberpicker 显示的数字
	 * @param number
	 * @return
	 */
	private String formatNumber2String(int number) {
		StringBuffer sb = new StringBuffer();
		// Pads 1 to 9 to two digits, so month 3 becomes "03". The joined result is then always the
		// year followed by two month digits and two day digits.
		if (number > 0 && number < 10) {
			sb.append("0").append(number);
		} else {
			sb.append(number);
		}
		return sb.toString();
	}
	
	public interface OnPickDoneListener{
		public void onPickDone(String dateStr);
	}
	
	
	public class OnScrollListener implements NumberPicker.OnScrollListener{

		@Override
		public void onScrollStateChange(NumberPicker view, int scrollState)
		{
			// 0 is taken as the idle state, so the ranges are recomputed once a scroll ends rather
			// than on every step.
			if(scrollState == 0){
				initMonthAndDay(yearPicker.getValue(), monthPicker.getValue());
			}
		}
		
	}
}

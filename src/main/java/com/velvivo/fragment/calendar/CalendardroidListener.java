package com.velvivo.fragment.calendar;

import android.view.View;

import java.util.Date;

/**
 * Told which day was tapped in a CalendardroidFragment.
 */
public interface CalendardroidListener {
	void onSelectDate(Date date, View view);
}

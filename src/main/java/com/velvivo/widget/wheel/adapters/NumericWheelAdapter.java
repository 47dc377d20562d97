/*
 * Turns a wheel index into the number minValue plus that index, written with the optional
 * String.format pattern or as a plain decimal. Index 0 is always minValue, and the item count
 * spans both ends of the range.
 */
package com.velvivo.widget.wheel.adapters;

import android.content.Context;

/**
 * Wheel items for the numbers minValue..maxValue, written with an optional String.format
 * pattern (e.g. "%02d").
 */
public class NumericWheelAdapter extends AbstractWheelTextAdapter {

	private static final int DEFAULT_MAX_VALUE = 9;
	private static final int DEFAULT_MIN_VALUE = 0;

	private int minValue;
	private int maxValue;
	private String format;

	public NumericWheelAdapter(Context context) {
		this(context, DEFAULT_MIN_VALUE, DEFAULT_MAX_VALUE);
	}

	public NumericWheelAdapter(Context context, int minValue, int maxValue) {
		this(context, minValue, maxValue, null);
	}

	public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
		super(context);
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	@Override
	public CharSequence getItemText(int index) {
		// Indexes outside 0..count-1 give null. If maxValue is below minValue the count is zero or
		// negative, so every index gives null.
		if (index >= 0 && index < getItemsCount()) {
			// Example: min 5, format "%02d", index 3 gives value 8 and the text "08"; with no
			// format it gives "8".
			int value = minValue + index;
			return format != null ? String.format(format, value) : Integer.toString(value);
		}
		return null;
	}

	@Override
	public int getItemsCount() {
		// Both ends are counted: the defaults 0 and 9 give 10 items.
		return maxValue - minValue + 1;
	}
}

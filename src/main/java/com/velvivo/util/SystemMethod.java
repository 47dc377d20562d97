/*
 * Converts dp to pixels by screen density, rounding: 3dp at density 1.5 gives 5.
 */
package com.velvivo.util;

import android.content.Context;

/**
 * Screen unit conversion.
 */
public class SystemMethod {

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
}

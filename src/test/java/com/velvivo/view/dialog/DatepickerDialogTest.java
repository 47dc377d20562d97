package com.velvivo.view.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.velvivo.R;
import com.velvivo.util.DateUtils;
import com.velvivo.widget.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;

/**
 * The birthday picker of the profile screens: the day wheel offers the days of the chosen month,
 * never a day after today, and confirming gives the date as yyyyMMdd.
 */
@RunWith(RobolectricTestRunner.class)
public class DatepickerDialogTest {

    private final String[] picked = new String[1];

    /** Turning January 31 to February of a leap year leaves the 29th, and that is the result. */
    @Test
    public void dayWheelFollowsTheChosenMonth() {
        DatepickerDialog d = open("20120131");
        turnUpOne(d.monthPicker);
        assertEquals(2, d.monthPicker.getValue());
        assertEquals(29, d.dayPicker.getMaxValue());
        assertEquals(29, d.dayPicker.getValue());

        d.findViewById(R.id.dialog_confirm).performClick();
        assertEquals("20120229", picked[0]);
    }

    @Test
    public void noDayAfterToday() {
        Calendar today = Calendar.getInstance();
        DatepickerDialog d = open(DateUtils.format("yyyyMMdd", today.getTime()));
        assertEquals(today.get(Calendar.MONTH) + 1, d.monthPicker.getMaxValue());
        assertEquals(today.get(Calendar.DAY_OF_MONTH), d.dayPicker.getMaxValue());
    }

    /** Opens the picker as the profile screens do. */
    private DatepickerDialog open(String birthday) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DatepickerDialog d = new DatepickerDialog(host, R.style.SampleTheme_Light);
        d.setDefaultDate(birthday);
        d.setMinYear(1900);
        d.setMaxDates(DateUtils.format("yyyyMMdd", new Date()));
        d.setOnPickDoneListener(date -> picked[0] = date);
        d.show();
        shadowOf(Looper.getMainLooper()).idle();
        return d;
    }

    /**
     * A slow drag upwards, to the next value, and the finger lifted: one and a half of the three
     * items shown, as the start of a drag only counts past the touch slop.
     */
    private static void turnUpOne(NumberPicker picker) {
        int x = picker.getWidth() / 2;
        int y = picker.getHeight() / 2;
        int distance = picker.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 400 * i, MotionEvent.ACTION_MOVE, x, y - distance * i / 10, 0));
        }
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 4400, MotionEvent.ACTION_UP, x, y - distance, 0));
    }
}

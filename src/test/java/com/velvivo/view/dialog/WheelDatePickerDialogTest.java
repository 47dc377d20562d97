package com.velvivo.view.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.velvivo.R;
import com.velvivo.activity.RemindCreateActivity;
import com.velvivo.util.DateUtils;
import com.velvivo.widget.wheel.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The time wheel of the remind and leave screens: its days run on from the earliest one, a later
 * day opens at 08:00, and confirming gives that day and time.
 */
@RunWith(RobolectricTestRunner.class)
public class WheelDatePickerDialogTest {

    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy年MM月dd日");
    private static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");

    /** The remind screen takes the day the user turned the wheel to, at the hour it then shows. */
    @Test
    public void remindTimeIsTheDayTurnedTo() {
        Activity create = Robolectric.buildActivity(RemindCreateActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RemindCreateActivity.class)
                        .putExtra("subjectId", 3002L).putExtra("type", 0)).setup().get();
        Calendar day = Calendar.getInstance();
        create.findViewById(R.id.time_rl).performClick();
        Dialog wheels = ShadowDialog.getLatestDialog();
        turn((WheelView) wheels.findViewById(R.id.day), 2);
        wheels.findViewById(R.id.dialog_confirm).performClick();

        // just before midnight the wheel starts on tomorrow
        day.add(Calendar.DAY_OF_YEAR, day.get(Calendar.HOUR_OF_DAY) == 23 && day.get(Calendar.MINUTE) >= 55 ? 3 : 2);
        assertEquals("提醒时间:" + DAY.format(day.getTime()) + " 08:00",
                ((TextView) create.findViewById(R.id.time)).getText().toString());
    }

    /** Days run on into the next year, also when the earliest day is in the next year. */
    @Test
    public void daysRunIntoTheNextYear() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Calendar newYear = Calendar.getInstance();
        newYear.set(newYear.get(Calendar.YEAR) + 1, Calendar.JANUARY, 1, 10, 0);
        String[] chosen = new String[1];
        WheelDatePickerDialog d = new WheelDatePickerDialog(host, R.style.listview_AlertDialog_style);
        d.setMinDate(newYear.getTimeInMillis());
        d.setMinStep(15);
        d.setMaxMins(3);
        d.setWheelDoneListener(new WheelDatePickerDialog.OnWheelDone() {
            @Override
            public void onConfirm(String time) {
                chosen[0] = time;
            }

            @Override
            public void onCancel() {
            }
        });
        d.show();
        turn((WheelView) d.findViewById(R.id.day), 1);
        d.findViewById(R.id.dialog_confirm).performClick();

        // read as the leave and remind screens read it
        newYear.add(Calendar.DAY_OF_YEAR, 1);
        newYear.set(Calendar.HOUR_OF_DAY, 8);
        assertEquals(TIME.format(newYear.getTime()), TIME.format(DateUtils.stringToDate(chosen[0], TIME.toPattern())));
    }

    /**
     * Drags the wheel up by this many whole items, slowly, as a finger does; the wheel stops on
     * the item at once.
     */
    private static void turn(WheelView wheel, int items) {
        shadowOf(Looper.getMainLooper()).idle();
        int distance = items * wheel.getHeight() / 5;
        int x = wheel.getWidth() / 2;
        int y = wheel.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 400 * i, MotionEvent.ACTION_MOVE, x,
                    y - distance * i / 10, 0));
        }
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 4400, MotionEvent.ACTION_UP, x, y - distance, 0));
    }
}

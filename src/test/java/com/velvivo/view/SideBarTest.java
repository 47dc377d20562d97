/*
 * Serves a fake address book from a ContentProvider registered under the contacts authority, opens
 * SelectPhoneContactsActivity, and checks the picker's order and stored numbers. It then touches
 * SideBar at the height of "W", expecting the letter popup and a jump to the first W contact, and
 * lifts the finger to hide the popup.
 */
package com.velvivo.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivo.R;
import com.velvivo.activity.SelectPhoneContactsActivity;
import com.velvivo.bean.SortModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The phone contacts picker lists the address book in pinyin order (PinyinComparator) and its
 * A–Z bar jumps to the letter under the finger.
 */
@RunWith(RobolectricTestRunner.class)
public class SideBarTest {

    /**
     * Listed first in the address book, in this order, ahead of the "Zoe" rows.
     */
    private static final String[] NAMES = {"张三", "110", "李四", "王老师", "李妈妈", "阿姨"};

    @Test
    public void touchingALetterJumpsToItsFirstContact() {
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        Activity picker = Robolectric.buildActivity(SelectPhoneContactsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SelectPhoneContactsActivity.class)
                        .putExtra("needReturn", true)).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.country_lvcountry);
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.add(((SortModel) list.getAdapter().getItem(i)).getName());
        }
        // Pinyin initials A, L, L, W; the two L names are ordered by their whole spelling.
        assertEquals(Arrays.asList("阿姨", "李妈妈", "李四", "王老师"), shown.subList(0, 4));
        assertEquals("张三", shown.get(shown.size() - 2));
        // "110" has no letter initial and comes last, after "张三".
        assertEquals("110", shown.get(shown.size() - 1));
        // the number as invitations send it: digits only, no country code
        assertEquals("13800001005", ((SortModel) list.getAdapter().getItem(0)).getContent());

        SideBar bar = (SideBar) picker.findViewById(R.id.sidrbar);
        TextView letter = (TextView) picker.findViewById(R.id.dialog);
        // "W" is the 23rd of the bar's 27 letters
        touch(bar, MotionEvent.ACTION_DOWN, bar.getHeight() * 22.5f / 27);
        // y = height × 22.5 / 27 is the middle of slot 22 (counting from 0) of 27 equal slots,
        // which holds "W"; the popup shows that letter.
        assertEquals("W", letter.getText().toString());
        assertEquals(View.VISIBLE, letter.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        // Position 3 is "王老师", the first W entry; idling above lets the scroll take effect.
        assertEquals(3, list.getFirstVisiblePosition());

        touch(bar, MotionEvent.ACTION_UP, bar.getHeight() * 22.5f / 27);
        // Lifting the finger hides the popup again.
        assertEquals(View.INVISIBLE, letter.getVisibility());
    }

    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // One event at the view's horizontal centre, with down and event time both now; it is
        // recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The phone's address book: the named people, then enough "Zoe" entries to fill the screen. */
    public static class AddressBook extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Columns follow the caller's projection, and each row gives the name, then the
            // number.
            MatrixCursor rows = new MatrixCursor(projection);
            for (int i = 0; i < NAMES.length; i++) {
                // Numbers like "+86 138-0000-1005" for 阿姨 (i = 5); the picker must store it as
                // "13800001005", without the country code, spaces or hyphens.
                rows.addRow(new Object[] {NAMES[i], "+86 138-0000-" + (1000 + i)});
            }
            for (int i = 10; i < 40; i++) {
                // Thirty more rows, "Zoe 10" to "Zoe 39", long enough for the list to scroll
                // position 3 to the top.
                rows.addRow(new Object[] {"Zoe " + i, "1390000" + (1000 + i)});
            }
            return rows;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}

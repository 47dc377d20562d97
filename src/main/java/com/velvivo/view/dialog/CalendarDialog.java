/*
 * Empty DialogFragment subclass with no members of its own.
 */
package com.velvivo.view.dialog;

import android.support.v4.app.DialogFragment;

public class CalendarDialog extends DialogFragment {
}

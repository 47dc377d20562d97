package com.velvivo;

import android.support.v4.app.FragmentActivity;

/**
 * Common base of the app's screens: a support FragmentActivity, so screens can host support
 * fragments.
 */
public class BaseActivity extends FragmentActivity {
}

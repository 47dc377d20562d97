/*
 * Opens LoginActivity, taps login with no user name entered, and expects the latest toast to ask
 * for one.
 */
package com.velvivo.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.velvivo.R;
import com.velvivo.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The screens' messages through CustomToast reach the user as toasts. */
@RunWith(RobolectricTestRunner.class)
public class CustomToastTest {

    @Test
    public void loginWithoutAccountTellsTheUser() {
        // setup() takes the activity through create, start and resume, so its views and listeners
        // exist.
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login).performClick();
        assertEquals("请输入您的用户名！", ShadowToast.getTextOfLatestToast());
    }
}

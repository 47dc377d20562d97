/*
 * Checks that the two drawable ids the app writes as literal numbers still point to the named
 * drawables in the built resources.
 */
package com.velvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /** The code shows two avatars by number ("drawable://2130837528", "drawable://2130837706"). */
    @Test
    public void avatarsShownByNumberResolve() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // The lookup by entry name pins each literal id to one drawable. getDrawable then shows
        // that the resource loads as well as resolves.
        assertEquals("avatar_default", res.getResourceEntryName(2130837528));
        assertEquals("avatar_system_message", res.getResourceEntryName(2130837706));
        assertNotNull(res.getDrawable(2130837528));
        assertNotNull(res.getDrawable(2130837706));
    }
}

package com.velvivo.util;

import static org.junit.Assert.assertEquals;

import android.text.SpannableString;
import android.text.style.ImageSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Chat messages, comments and the conversation list show each known emoji code as its picture;
 * an unknown code stays text.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceUtilTest {

    @Test
    public void knownCodesAreShownAsPictures() {
        String text = "[大笑]好的[微笑][没有]";
        SpannableString shown = FaceUtil.getInstance().getExpressionString(RuntimeEnvironment.getApplication(), text);
        ImageSpan[] pictures = shown.getSpans(0, shown.length(), ImageSpan.class);
        assertEquals(2, pictures.length);
        assertEquals("[大笑][微笑]", text.substring(shown.getSpanStart(pictures[0]), shown.getSpanEnd(pictures[0]))
                + text.substring(shown.getSpanStart(pictures[1]), shown.getSpanEnd(pictures[1])));
    }
}

/*
 * Draws spanned text that mixes characters and ImageSpan images, and shortens it with a trailing
 * "..." when the images and the text between them are wider than the view. onDraw measures the
 * content with measurceSpannableStringWidth. When that is too wide, it gets a cut index from
 * reMeasureSpannableStringWidth and replaces the text through FaceUtil before the normal draw.
 */
package com.velvivo.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.velvivo.util.FaceUtil;

public class CustomTextView extends TextView {
    
    /**
     * Width of "..." in the current paint; it is recomputed in each onDraw that sees spanned text
     * and, being static, is shared by all instances.
     */
    private static int DEFAULT_CHAR_WIDTH;

    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTextView(Context context) {
        super(context);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        if (getText() instanceof SpannedString) {
            DEFAULT_CHAR_WIDTH = (int) getPaint().measureText("...");
            SpannedString s = (SpannedString) getText();
            // The helpers cast subSequence results to SpannableString, so they need a
            // SpannableString copy to work on.
            SpannableString temp = new SpannableString(s);
            int width = getMeasuredWidth();
            float realWidth = measurceSpannableStringWidth(temp);
            if (realWidth > width) {
                int index = reMeasureSpannableStringWidth(temp, width);
                if (index != 0) {
                    // Joining the prefix with "..." produces a plain String, so the spans are lost
                    // here and FaceUtil.getExpressionString receives characters only.
                    setText(FaceUtil.getInstance().getExpressionString(getContext(), temp.subSequence(0, index) + "..."));
                }
            }
            // When the spare width is positive but narrower than the ellipsis, the maximum width
            // grows by one ellipsis width; e.g. width 300, content 290 and ellipsis 12 leave 10
            // spare and give a maximum of 312.
            if (width - realWidth > 0 && width - realWidth < DEFAULT_CHAR_WIDTH) {
                setMaxWidth(DEFAULT_CHAR_WIDTH + width);
            }
        }
        super.onDraw(canvas);
    }

    /**
     * Sums the widths of the image spans and of the text before each of them.
     */
    private float measurceSpannableStringWidth(SpannableString string) {
        float width = 0;
        ImageSpan[] spans = string.getSpans(0, string.length(), ImageSpan.class);

        int first = 0;
        for (ImageSpan span : spans) {
            int start = string.getSpanStart(span);
            int end = string.getSpanEnd(span);
            int imageWidth = span.getDrawable().getBounds().width();
            SpannableString t = (SpannableString) string.subSequence(first, start);
            float charWidth = getPaint().measureText(t, 0, t.length());
            width += (imageWidth + charWidth);
            first = end;
        }
        return width;
    }

    /**
     * Returns the index at which the text should be cut to fit into default_length, or 0 if no cut is needed.
     */
    private int reMeasureSpannableStringWidth(SpannableString string, int default_length) {
        ImageSpan[] spans = string.getSpans(0, string.length(), ImageSpan.class);
        float w = getPaint().measureText(string, 0, string.length());
        if (w <= default_length) {
            return 0;
        } else {
            float width = 0;
            int first = 0;
            for (ImageSpan span : spans) {
                int start = string.getSpanStart(span);
                int end = string.getSpanEnd(span);
                int imageWidth = span.getDrawable().getBounds().width();
                SpannableString t = (SpannableString) string.subSequence(first, start);
                float charWidth = getPaint().measureText(t, 0, t.length());
                // If the text before the first image already fills the limit, the cut falls just
                // before that image.
                if (width == 0 && charWidth >= default_length) {
                    return start;
                }
                width += imageWidth + charWidth;
                // Cuts after the image that reaches the limit or comes within one image width of
                // it; e.g. with limit 300, text 100 plus image 40, then text 120 plus image 40,
                // the total is 300 and the cut falls after the second image.
                if (width >= default_length || Math.abs(width - default_length) <= imageWidth) {
                    return end;
                }
                first = end;
            }
        }

        // No image reached the limit, so 0 comes back and onDraw leaves the text uncut.
        return 0;
    }

}

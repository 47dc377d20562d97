/*
 * Draws the image normally, then covers the top and bottom quarters with the 0xaa000000 paint and
 * draws one-pixel lines in R.color.whites at the edges of the uncovered middle half.
 */
package com.velvivo.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.velvivo.R;

public class FillScreenWidthClipImageView extends ImageView {
    
    public FillScreenWidthClipImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FillScreenWidthClipImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FillScreenWidthClipImageView(Context context) {
        super(context);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        /* 
         * 0 --  height / 4
         * height / 4 -- height * 3 / 4
         * height * 3 / 4  --  height
         */
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        Paint paint = new Paint();
        paint.setColor(0xaa000000);
        canvas.drawRect(0, 0, width, height / 4, paint);
        canvas.drawRect(0, height * 3 / 4, width, height, paint);
        paint.setColor(getResources().getColor(R.color.whites));
        // Each line lies on a boundary pixel row; e.g. height 400 shades rows 0 to 99 and 300 to
        // 399 and draws the lines on rows 99 and 300.
        canvas.drawRect(0, height / 4 - 1, width, height / 4, paint);
        canvas.drawRect(0, height * 3/ 4, width, height * 3 / 4 + 1, paint);
    }
}

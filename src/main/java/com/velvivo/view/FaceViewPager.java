/*
 * Lets this inner ViewPager keep horizontal swipes while it can still change page, and hands them
 * back to the outer pager from ShowTopFragment.getInstance().getPager() at its edges. On each down
 * it asks that outer pager not to intercept and sets abc back to 1. A move of more than 5 pixels
 * toward a page that does not exist (right on the first page, left on the last) clears abc and
 * lets the outer pager intercept again. Up and cancel also lift the block, and every event still
 * goes through ViewPager's normal dispatch.
 */
package com.velvivo.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.velvivo.fragment.ShowTopFragment;

public class FaceViewPager extends ViewPager {
    private float mLastMotionX;
    private int abc = 1;//控制标志位

    public FaceViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        final float x = ev.getX();
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (ShowTopFragment.getInstance() != null)
                ShowTopFragment.getInstance().getPager().requestDisallowInterceptTouchEvent(true);
            abc = 1;
            /*
             * Remember location of down touch. ACTION_DOWN always refers to pointer index 0.
             */
            mLastMotionX = x;
            break;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (ShowTopFragment.getInstance() != null)
                ShowTopFragment.getInstance().getPager().requestDisallowInterceptTouchEvent(false);
            break;

        case MotionEvent.ACTION_MOVE:
            // abc limits the edge release to once per gesture until the next ACTION_DOWN sets it
            // back to 1.
            if (abc == 1) {
                if ((x - mLastMotionX > 5) && (getCurrentItem() == 0)) {
                    abc = 0;
                    if (ShowTopFragment.getInstance() != null)
                        ShowTopFragment.getInstance().getPager().requestDisallowInterceptTouchEvent(false);
                }
                // getAdapter() is dereferenced here, so move events need an adapter to be set.
                if ((x - mLastMotionX < -5) && (getCurrentItem() == (getAdapter().getCount() - 1))) {
                    abc = 0;
                    if (ShowTopFragment.getInstance() != null)
                        ShowTopFragment.getInstance().getPager().requestDisallowInterceptTouchEvent(false);
                }
            }
            break;
        }
        return super.dispatchTouchEvent(ev);

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }
}

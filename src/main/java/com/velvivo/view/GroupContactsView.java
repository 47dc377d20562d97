/*
 * Shows an ExpandableListView with a pinned group header that stays at the top, is pushed up and
 * faded by the next group, and toggles its group when tapped. The adapter given to setAdapter must
 * also implement GroupContactsHeaderAdapter. That adapter reports each position's header state,
 * stores each group's open or closed status and fills in the header view. onMeasure sizes the
 * header, onLayout and onScroll call configureHeaderView to place it and set headerViewVisible,
 * and dispatchDraw paints it over the rows. Group clicks and header taps keep the adapter's status
 * and the headerStatus map in step.
 */
package com.velvivo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.HashMap;
import java.util.Map;

public class GroupContactsView extends ExpandableListView implements AbsListView.OnScrollListener,
        ExpandableListView.OnGroupClickListener {

    /**
     * Full opacity, passed to configureGroupHeader whenever the header is not being pushed out.
     */
    private static final int MAX_ALPHA = 255;

    private View headerView;
    private int headerViewHeight, headerViewWidth;
    private boolean headerViewVisible;
    private float downX, downY;

    private GroupContactsHeaderAdapter adapter;

    /**
     * Last header state seen in onLayout; starting at -1, which matches no PINNED_HEADER constant,
     * makes the first layout with an adapter place the header.
     */
    private int oldState = -1;

    public GroupContactsView(Context context) {
        super(context);
        registerListener();
    }

    public GroupContactsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        registerListener();
    }

    public GroupContactsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        registerListener();
    }

    // listeners
    private void registerListener() {
        // The view is its own scroll and group-click listener, so replacing either listener
        // elsewhere stops header tracking or group toggling.
        this.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
        this.setOnScrollListener(this);
        this.setOnGroupClickListener(this);
    }

    public void setHeaderView(View view) {
        headerView = view;
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(lp);
        if (headerView != null) {
            setFadingEdgeLength(0);
        }
        // requestLayout makes onMeasure and onLayout run again so the new header is measured and
        // placed.
        requestLayout();
    }
    
    /**
     * Keys are the groups expanded through onGroupClick or a header tap; only the key set is ever
     * read.
     */
    private Map<Integer, Boolean> headerStatus = new HashMap<Integer, Boolean>();

    public void collapseAllGroup() {
    	// Collapses and marks closed each tracked group, and clears the map only after the loop,
    	// since removing keys while iterating the key set would throw
    	// ConcurrentModificationException.
    	for (int i : headerStatus.keySet()) {
    		collapseGroup(i);
    		adapter.setHeaderViewClickStatus(i, GroupContactsHeaderAdapter.HEADER_CLOSE);
    	}
    	headerStatus.clear();
    }
    
    public boolean hasExpandGroup() {
    	return headerStatus.keySet().size() > 0;
    }

    private void headerViewClick() {
        // The tap applies to the group of the first visible row, the same row onScroll and
        // onLayout use to configure the header.
        long packedPosition = this.getExpandableListPosition(this.getFirstVisiblePosition());
        int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
        if (adapter.getHeaderViewClickStatus(groupPosition) == GroupContactsHeaderAdapter.HEADER_OPEN) {
            collapseGroup(groupPosition);
            adapter.setHeaderViewClickStatus(groupPosition, GroupContactsHeaderAdapter.HEADER_CLOSE);
            headerStatus.remove(groupPosition);
        } else {
            expandGroup(groupPosition);
            adapter.setHeaderViewClickStatus(groupPosition, GroupContactsHeaderAdapter.HEADER_OPEN);
            headerStatus.put(groupPosition, true);
        }
        setSelectedGroup(groupPosition);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (headerViewVisible) {
            switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                // A down inside the header's top-left rectangle is consumed, so the list starts no
                // press or scroll for it.
                if (downX <= headerViewWidth && downY <= headerViewHeight) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                float x = ev.getX();
                float y = ev.getY();
                float offsetX = Math.abs(x - downX);
                float offsetY = Math.abs(y - downY);
                // The release counts as a header tap only if it lands inside the header and has
                // moved no more than the header's width and height from the down point.
                if (x <= headerViewWidth && y <= headerViewHeight && offsetX <= headerViewWidth && offsetY <= headerViewHeight) {
                    if (headerView != null) {
                        headerViewClick();
                    }
                    return true;
                }
                break;
            }
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        // The cast requires the adapter to implement GroupContactsHeaderAdapter; any other adapter
        // throws ClassCastException.
        this.adapter = (GroupContactsHeaderAdapter) adapter;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        if (adapter.getHeaderViewClickStatus(groupPosition) == GroupContactsHeaderAdapter.HEADER_CLOSE) {
            adapter.setHeaderViewClickStatus(groupPosition, GroupContactsHeaderAdapter.HEADER_OPEN);
            parent.expandGroup(groupPosition);
            parent.setSelectedGroup(groupPosition);
            headerStatus.put(groupPosition, true);
        } else if (adapter.getHeaderViewClickStatus(groupPosition) == GroupContactsHeaderAdapter.HEADER_OPEN) {
            adapter.setHeaderViewClickStatus(groupPosition, GroupContactsHeaderAdapter.HEADER_CLOSE);
            parent.collapseGroup(groupPosition);
            headerStatus.remove(groupPosition);
        }
        // Returning true marks the click as handled, so ExpandableListView does not also toggle
        // the group.
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (headerView != null) {
            // The header is never added as a child here, so it is measured by hand to supply the
            // width and height used by touch handling and layout.
            measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
            headerViewWidth = headerView.getMeasuredWidth();
            headerViewHeight = headerView.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        long flatPostion = getExpandableListPosition(getFirstVisiblePosition());
        int groupPos = ExpandableListView.getPackedPositionGroup(flatPostion);
        int childPos = ExpandableListView.getPackedPositionChild(flatPostion);
        int state = adapter == null ? oldState : adapter.getGroupHeaderState(groupPos, childPos);
        // The header is placed at the top again only when the adapter's state for the first
        // visible row changes; configureHeaderView then adjusts it further.
        if (headerView != null && adapter != null && state != oldState) {
            oldState = state;
            headerView.layout(0, 0, headerViewWidth, headerViewHeight);
        }

        configureHeaderView(groupPos, childPos);
    }

    public void configureHeaderView(int groupPosition, int childPosition) {
        // Without a header, without an adapter or with no groups, nothing is configured and
        // headerViewVisible keeps its value.
        if (headerView == null || adapter == null || ((ExpandableListAdapter) adapter).getGroupCount() == 0) {
            return;
        }

        int state = adapter.getGroupHeaderState(groupPosition, childPosition);
        switch (state) {
        case GroupContactsHeaderAdapter.PINNED_HEADER_GONE: {
            headerViewVisible = false;
            break;
        }

        case GroupContactsHeaderAdapter.PINNED_HEADER_VISIBLE: {
            adapter.configureGroupHeader(headerView, groupPosition, childPosition, MAX_ALPHA);
            if (headerView.getTop() != 0) {
                headerView.layout(0, 0, headerViewWidth, headerViewHeight);
            }
            headerViewVisible = true;
            break;
        }

        case GroupContactsHeaderAdapter.PINNED_HEADER_PUSHED_UP: {
            View firstView = getChildAt(0);
            int bottom = firstView.getBottom();
            int headerHeight = headerView.getHeight();
            int y;
            int alpha;
            // While the first row's bottom is above the header's height, the header slides up by
            // the difference and fades in proportion; e.g. header 60 and bottom 30 give y -30 and
            // alpha 255*30/60 = 127.
            if (bottom < headerHeight) {
                y = (bottom - headerHeight);
                alpha = MAX_ALPHA * (headerHeight + y) / headerHeight;
            } else {
                y = 0;
                alpha = MAX_ALPHA;
            }
            adapter.configureGroupHeader(headerView, groupPosition, childPosition, alpha);
            if (headerView.getTop() != y) {
                headerView.layout(0, y, headerViewWidth, y + headerViewHeight);
            }
            headerViewVisible = true;
            break;
        }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        long flatPos = getExpandableListPosition(firstVisibleItem);
        int groupPosition = ExpandableListView.getPackedPositionGroup(flatPos);
        int childPosition = ExpandableListView.getPackedPositionChild(flatPos);
        configureHeaderView(groupPosition, childPosition);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerViewVisible) {
            // Drawing the header after super.dispatchDraw puts it over the list rows.
            drawChild(canvas, headerView, getDrawingTime());
        }
    }

    /**
     * Status values are HEADER_CLOSE and HEADER_OPEN; the header states are the three
     * PINNED_HEADER constants that configureHeaderView switches on.
     */
    public interface GroupContactsHeaderAdapter {
        static final int HEADER_CLOSE = 0;
        static final int HEADER_OPEN = 1;

        static final int PINNED_HEADER_GONE = 0;
        static final int PINNED_HEADER_VISIBLE = 1;
        static final int PINNED_HEADER_PUSHED_UP = 2;

        int getGroupHeaderState(int groupPosition, int childPosition);

        int getHeaderViewClickStatus(int groupPosition);

        void setHeaderViewClickStatus(int groupPosition, int status);

        void configureGroupHeader(View header, int groupPosition, int childPosition, int alpha);
    }

}

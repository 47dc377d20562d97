// Stand-in for the pull-to-refresh list library (com.handmark.pulltorefresh.library): a vertical
// layout around one scrolling view. Dragging down at its top (or up at its end) far enough and
// letting go starts a refresh; setRefreshing() starts one from code. Either calls the
// OnRefreshListener2, and onRefreshComplete() ends it.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean showHeader() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean showFooter() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnLastItemVisibleListener {
        void onLastItemVisible();
    }

    private static final int NONE = 0;
    private static final int START = 1;
    private static final int END = 2;

    protected final LoadingLayout headerLayout;
    protected final LoadingLayout footerLayout;
    private final T refreshableView;
    private final float pullDistance;
    /**
     * This stub starts in BOTH, while the library starts in PULL_FROM_START unless its layout
     * attributes set another mode.
     */
    private Mode mode = Mode.BOTH;
    private OnRefreshListener2<T> onRefreshListener;
    private boolean refreshing;
    private int pulling = NONE;
    private boolean readyAtStart;
    private boolean readyAtEnd;
    private float downY;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        pullDistance = 60 * context.getResources().getDisplayMetrics().density;
        headerLayout = new LoadingLayout(context);
        footerLayout = new LoadingLayout(context);
        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    /** Makes the inner view; headerLayout and footerLayout already exist when this runs. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    protected abstract boolean isReadyForPullStart();

    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final void setMode(Mode mode) {
        // Only stores the mode, which is read at the next touch, while the library's setMode also
        // adds or removes the loading indicators at once.
        this.mode = mode;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        onRefreshListener = listener;
    }

    public final ILoadingLayout getLoadingLayoutProxy(final boolean includeStart, final boolean includeEnd) {
        return new ILoadingLayout() {
            @Override
            public void setPullLabel(CharSequence pullLabel) {
                if (includeStart) {
                    headerLayout.setPullLabel(pullLabel);
                }
                if (includeEnd) {
                    footerLayout.setPullLabel(pullLabel);
                }
            }

            @Override
            public void setRefreshingLabel(CharSequence refreshingLabel) {
                if (includeStart) {
                    headerLayout.setRefreshingLabel(refreshingLabel);
                }
                if (includeEnd) {
                    footerLayout.setRefreshingLabel(refreshingLabel);
                }
            }

            @Override
            public void setReleaseLabel(CharSequence releaseLabel) {
                if (includeStart) {
                    headerLayout.setReleaseLabel(releaseLabel);
                }
                if (includeEnd) {
                    footerLayout.setReleaseLabel(releaseLabel);
                }
            }
        };
    }

    /** Shows the header as refreshing and calls onPullDownToRefresh, unless a refresh is running. */
    public final void setRefreshing() {
        if (!refreshing) {
            startRefresh(START);
        }
    }

    /** Ends the running refresh; does nothing when none is running. */
    public final void onRefreshComplete() {
        refreshing = false;
        headerLayout.reset();
        footerLayout.reset();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pulling = NONE;
                readyAtStart = !refreshing && mode.showHeader() && isReadyForPullStart();
                readyAtEnd = !refreshing && mode.showFooter() && isReadyForPullEnd();
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                if (readyAtStart && dy > 0) {
                    pulling = START;
                    headerLayout.pull(dy >= pullDistance);
                } else if (readyAtEnd && dy < 0) {
                    pulling = END;
                    footerLayout.pull(-dy >= pullDistance);
                } else if (pulling != NONE) {
                    pulling = NONE;
                    headerLayout.reset();
                    footerLayout.reset();
                }
                break;
            case MotionEvent.ACTION_UP:
                float distance = Math.abs(ev.getY() - downY);
                if (pulling != NONE && distance >= pullDistance) {
                    startRefresh(pulling);
                } else if (pulling != NONE) {
                    headerLayout.reset();
                    footerLayout.reset();
                }
                pulling = NONE;
                break;
            case MotionEvent.ACTION_CANCEL:
                if (pulling != NONE) {
                    headerLayout.reset();
                    footerLayout.reset();
                }
                pulling = NONE;
                break;
            default:
                break;
        }
        // Each event still reaches the inner view, so it keeps scrolling during a pull and the
        // indicator is only shown or hidden, while the library intercepts the drag and moves the
        // indicator into view with the finger.
        return super.dispatchTouchEvent(ev);
    }

    private void startRefresh(int end) {
        refreshing = true;
        if (end == START) {
            footerLayout.reset();
            headerLayout.refreshing();
            if (onRefreshListener != null) {
                onRefreshListener.onPullDownToRefresh(this);
            }
        } else {
            headerLayout.reset();
            footerLayout.refreshing();
            if (onRefreshListener != null) {
                onRefreshListener.onPullUpToRefresh(this);
            }
        }
    }
}

// Stand-in for the pull-to-refresh list library (com.handmark.pulltorefresh.library): the
// indicator shown at one end while pulling or refreshing. Folded away (no height) otherwise.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Only a spinner and one label appear here, while the library's indicator also has an arrow or
 * rotating image and a last-updated line, and is revealed by scrolling rather than by becoming
 * visible.
 */
class LoadingLayout extends FrameLayout implements ILoadingLayout {

    private final LinearLayout content;
    private final ProgressBar progress;
    private final TextView label;
    private CharSequence pullLabel = "";
    private CharSequence refreshingLabel = "";
    private CharSequence releaseLabel = "";

    LoadingLayout(Context context) {
        super(context);
        int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER);
        content.setPadding(pad, pad, pad, pad);
        progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        progress.setIndeterminate(true);
        label = new TextView(context);
        label.setPadding(pad, 0, 0, 0);
        content.addView(progress, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        content.addView(label, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(content, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        reset();
    }

    @Override
    public void setPullLabel(CharSequence pullLabel) {
        this.pullLabel = pullLabel;
    }

    @Override
    public void setRefreshingLabel(CharSequence refreshingLabel) {
        this.refreshingLabel = refreshingLabel;
    }

    @Override
    public void setReleaseLabel(CharSequence releaseLabel) {
        this.releaseLabel = releaseLabel;
    }

    void pull(boolean farEnough) {
        content.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
        label.setText(farEnough ? releaseLabel : pullLabel);
    }

    void refreshing() {
        content.setVisibility(View.VISIBLE);
        progress.setVisibility(View.VISIBLE);
        label.setText(refreshingLabel);
    }

    void reset() {
        content.setVisibility(View.GONE);
    }
}

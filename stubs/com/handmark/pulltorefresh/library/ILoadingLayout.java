// Stand-in for the pull-to-refresh list library (com.handmark.pulltorefresh.library): the labels
// shown by a loading indicator in each state.
package com.handmark.pulltorefresh.library;

public interface ILoadingLayout {

    void setPullLabel(CharSequence pullLabel);

    void setRefreshingLabel(CharSequence refreshingLabel);

    void setReleaseLabel(CharSequence releaseLabel);
}

// Replacement of ActionBar-PullToRefresh, which no registry here serves: the layout that takes
// the pull gesture, handed on to support-v4's SwipeRefreshLayout.
package uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

public class PullToRefreshLayout extends SwipeRefreshLayout {

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Takes no pull until ActionBarPullToRefresh sets it up with a listener.
        setEnabled(false);
    }

    public void setRefreshComplete() {
        setRefreshing(false);
    }
}

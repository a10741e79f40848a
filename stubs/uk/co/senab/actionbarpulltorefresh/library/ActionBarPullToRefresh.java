// Replacement of ActionBar-PullToRefresh: sets up a PullToRefreshLayout with its listener.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ActionBarPullToRefresh {

    /**
     * Ignores the activity, which the library uses for its action-bar header; SwipeRefreshLayout's
     * own spinner shows instead.
     */
    public static SetupWizard from(Activity activity) {
        return new SetupWizard();
    }

    public static class SetupWizard {
        private OnRefreshListener mListener;

        /** SwipeRefreshLayout's one child is always the pullable one. */
        public SetupWizard allChildrenArePullable() {
            return this;
        }

        public SetupWizard listener(OnRefreshListener listener) {
            mListener = listener;
            return this;
        }

        public void setup(final PullToRefreshLayout layout) {
            layout.setEnabled(true);
            layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    mListener.onRefreshStarted(layout);
                }
            });
        }
    }
}

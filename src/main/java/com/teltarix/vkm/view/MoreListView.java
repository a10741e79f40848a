/*
 * Asks for the next page of rows when scrolling reaches the end. The footer state acts as a guard:
 * the first onScroll that sees the last row switches it to Loading before calling onMore. No
 * further request is made until the caller sets it back to Idle, when more may come, or to TheEnd,
 * which stops requests for good.
 */
package com.teltarix.vkm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A ListView with a LoadingFooter that asks its MoreListener for more rows when the end of the
 * list comes into view while the footer is Idle.
 */
public class MoreListView extends ListView implements AbsListView.OnScrollListener {

    public interface MoreListener {
        void onMore();
    }

    private final LoadingFooter mLoadingFooter;
    private MoreListener mMoreListener;

    public MoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLoadingFooter = new LoadingFooter(context);
        // Added with no data and not selectable; it counts in totalItemCount, so the end is
        // reached only when the footer itself is in view.
        addFooterView(mLoadingFooter.getView(), null, false);
        setOnScrollListener(this);
    }

    public void setOnMoreListener(MoreListener listener) {
        mMoreListener = listener;
    }

    public void setFooterLoadingState(LoadingFooter.State state) {
        mLoadingFooter.setState(state);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mLoadingFooter.getState() == LoadingFooter.State.Idle && mMoreListener != null
                && firstVisibleItem + visibleItemCount >= totalItemCount) {
            mLoadingFooter.setState(LoadingFooter.State.Loading);
            mMoreListener.onMore();
        }
    }
}

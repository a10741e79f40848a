/*
 * Caches the child views of one list row by id, so binding a recycled row calls findViewById only
 * the first time each id is asked for; the setters fetch through that cache.
 */
package com.teltarix.vkm.adapter.base;

import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

/**
 * The views of one row, looked up once by id.
 */
public class AdapterViewHolder {

    private final View mConvertView;
    private final SparseArray<View> mViews = new SparseArray<View>();

    public AdapterViewHolder(View convertView) {
        mConvertView = convertView;
    }

    private View getView(int viewId) {
        View view = mViews.get(viewId);
        // A lookup that finds nothing stores null, which reads as a miss, so an id absent from the
        // row is searched again on every call.
        if (view == null) {
            view = mConvertView.findViewById(viewId);
            mViews.put(viewId, view);
        }
        return view;
    }

    public void setText(int viewId, CharSequence text) {
        ((TextView) getView(viewId)).setText(text);
    }

    public void setVisible(int viewId, boolean visible) {
        // INVISIBLE keeps the view's space in the row, so hiding it does not shift the other
        // views.
        getView(viewId).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setOnClickListener(int viewId, View.OnClickListener listener) {
        getView(viewId).setOnClickListener(listener);
    }
}

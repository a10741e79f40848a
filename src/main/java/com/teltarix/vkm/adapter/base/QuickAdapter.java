/*
 * Adapts a list to a ListView. getView inflates a row from the one layout only when no recycled
 * view is given and tags it with an AdapterViewHolder. On every call it then hands that holder,
 * the item and the position to the subclass's bindViews.
 */
package com.teltarix.vkm.adapter.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * A BaseAdapter over a list, each row inflated from one layout and filled by bindViews.
 */
public abstract class QuickAdapter<T> extends BaseAdapter {

    protected List<T> data;
    private final LayoutInflater mInflater;
    private final int mLayoutId;

    public QuickAdapter(Context context, List<T> data, int layoutId) {
        this.data = data;
        mInflater = LayoutInflater.from(context);
        mLayoutId = layoutId;
    }

    public abstract void bindViews(AdapterViewHolder viewHolder, T item, int position);

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as id, so ids move when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(mLayoutId, parent, false);
            // The holder is tagged only on new rows; recycled rows keep it, which the cast on the
            // next line relies on.
            convertView.setTag(new AdapterViewHolder(convertView));
        }
        bindViews((AdapterViewHolder) convertView.getTag(), getItem(position), position);
        return convertView;
    }
}

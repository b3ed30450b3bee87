/*
 * Base ListView adapter in which every row uses one layout. getView gets a ViewHolderList for that
 * layout and passes it, with the row's item, to the subclass's convert.
 */
package com.veldalin.uikit;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * ListView 通用适配器：每行都用 layoutId 布局，子类在 convert 里绑定数据。
 * The list is kept by reference, so callers change it and then call notifyDataSetChanged.
 */
public abstract class CommonAdapter<T> extends BaseAdapter {
    protected Context mContext;
    protected List<T> mDatas;
    private final int mLayoutId;

    public CommonAdapter(Context context, List<T> datas, @LayoutRes int layoutId) {
        mContext = context;
        mDatas = datas;
        mLayoutId = layoutId;
    }

    @Override
    public int getCount() {
        // A null list shows as empty, so getItem is never asked for a position while mDatas is
        // null.
        return mDatas == null ? 0 : mDatas.size();
    }

    @Override
    public T getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when items are inserted or removed before it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The recycled convertView and the parent are handed to ViewHolderList.get. convert then
        // runs for every row that is shown.
        ViewHolderList holder = ViewHolderList.get(mContext, convertView, parent, mLayoutId);
        convert(holder, getItem(position), position);
        return holder.getConvertView();
    }

    public abstract void convert(ViewHolderList holder, T item, int position);
}

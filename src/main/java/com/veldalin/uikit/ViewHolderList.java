/*
 * Holds one inflated list row and caches its child views. get either inflates a new row and stores
 * the holder as the view's tag, or takes the holder back from a recycled convertView. getView
 * looks each id up once, and the setters return this so they can be chained.
 */
package com.veldalin.uikit;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * ListView 通用 ViewHolder：保存在 convertView 的 tag 里，子 View 按 id 查找一次后缓存。
 */
public class ViewHolderList {
    private final SparseArray<View> mViews = new SparseArray<>();
    private final View mConvertView;

    private ViewHolderList(Context context, ViewGroup parent, int layoutId) {
        mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        // get depends on this tag, so a convertView passed to get must have been inflated by this
        // class.
        mConvertView.setTag(this);
    }

    /**
     * convertView 为空时新建，否则复用它的 holder
     */
    public static ViewHolderList get(Context context, View convertView, ViewGroup parent, int layoutId) {
        if (convertView == null) {
            return new ViewHolderList(context, parent, layoutId);
        }
        return (ViewHolderList) convertView.getTag();
    }

    public View getConvertView() {
        return mConvertView;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int viewId) {
        View view = mViews.get(viewId);
        if (view == null) {
            view = mConvertView.findViewById(viewId);
            // An id that is not found stores null, which get treats as absent, so the lookup
            // repeats on later calls.
            mViews.put(viewId, view);
        }
        return (T) view;
    }

    public ViewHolderList setText(int viewId, String text) {
        TextView view = getView(viewId);
        view.setText(text);
        return this;
    }

    public ViewHolderList setImage(int viewId, @DrawableRes int resId) {
        ImageView view = getView(viewId);
        view.setImageResource(resId);
        return this;
    }
}

package com.veldalin.base;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter over a list that may start null (then it counts 0 items). Subclasses
 * create and bind the holders.
 */
public abstract class BaseAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    protected Context mContext;
    private List<T> mData;
    private LayoutInflater mInflater;

    public BaseAdapter(Context context, List<T> data) {
        mContext = context;
        mData = data;
        mInflater = LayoutInflater.from(context);
    }

    public LayoutInflater getLayoutInflater() {
        return mInflater;
    }

    public T getItem(int position) {
        return mData.get(position);
    }

    @Override
    public int getItemCount() {
        return mData == null ? 0 : mData.size();
    }

    /**
     * Replaces the list (kept by reference) and redraws every row.
     */
    public void setData(List<T> data) {
        mData = data;
        notifyDataSetChanged();
    }

    public void addData(T item) {
        if (mData == null) {
            mData = new ArrayList<>();
        }
        mData.add(item);
        notifyItemInserted(mData.size() - 1);
    }

    /**
     * The rows after the removed one are rebound too, because holders keep the position they were
     * bound with.
     */
    public void removeItem(int position) {
        mData.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, mData.size() - position);
    }
}

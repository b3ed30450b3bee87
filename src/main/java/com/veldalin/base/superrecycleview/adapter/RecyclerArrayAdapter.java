package com.veldalin.base.superrecycleview.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * RecyclerView adapter over a list, with header views in front. Item positions (getItem, remove)
 * count data only; adapter positions are shifted by the number of headers, so with one header
 * item 0 sits at adapter position 1.
 */
public abstract class RecyclerArrayAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> {

    /**
     * A header: creates its view once per holder, then binds it.
     */
    public interface ItemView {
        View onCreateView(ViewGroup parent);

        void onBindView(View headerView);
    }

    /**
     * Header view types are this plus the header's index; items use view type 0.
     */
    private static final int TYPE_HEADER = 1000;
    private final List<T> mObjects = new ArrayList<>();
    private final List<ItemView> mHeaders = new ArrayList<>();

    /**
     * Creates the holder of an item row.
     */
    public abstract BaseViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType);

    public void addHeader(ItemView view) {
        mHeaders.add(view);
        notifyItemInserted(mHeaders.size() - 1);
    }

    public void add(T object) {
        mObjects.add(object);
        notifyItemInserted(mHeaders.size() + mObjects.size() - 1);
    }

    public void addAll(Collection<? extends T> collection) {
        if (collection != null && !collection.isEmpty()) {
            int start = mHeaders.size() + mObjects.size();
            mObjects.addAll(collection);
            notifyItemRangeInserted(start, collection.size());
        }
    }

    public void remove(int position) {
        mObjects.remove(position);
        notifyItemRemoved(mHeaders.size() + position);
    }

    public void clear() {
        mObjects.clear();
        notifyDataSetChanged();
    }

    public List<T> getAllData() {
        return mObjects;
    }

    public T getItem(int position) {
        return mObjects.get(position);
    }

    /**
     * Null when there is no data.
     */
    public T getLastItem() {
        return mObjects.isEmpty() ? null : mObjects.get(mObjects.size() - 1);
    }

    @Override
    public int getItemCount() {
        return mHeaders.size() + mObjects.size();
    }

    @Override
    public int getItemViewType(int position) {
        return position < mHeaders.size() ? TYPE_HEADER + position : 0;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType >= TYPE_HEADER) {
            View view = mHeaders.get(viewType - TYPE_HEADER).onCreateView(parent);
            // A header inflated without a parent has no layout params; it spans the list's width.
            if (view.getLayoutParams() == null) {
                view.setLayoutParams(new RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            return new BaseViewHolder(view) {
            };
        }
        return onCreateItemViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        if (position < mHeaders.size()) {
            mHeaders.get(position).onBindView(holder.itemView);
        } else {
            holder.setData(mObjects.get(position - mHeaders.size()));
        }
    }
}

package com.veldalin.base;

import android.os.Bundle;
import android.view.ViewGroup;

import com.veldalin.base.superrecycleview.adapter.BaseViewHolder;
import com.veldalin.base.superrecycleview.adapter.RecyclerArrayAdapter;
import com.veldalin.global.http.ServiceResponse;

import java.util.List;

/**
 * Presenter of a {@link BaseListFragment}. It owns the adapter (created in onCreate, before the
 * fragment's view) whose rows come from the fragment's getViewHolder. Subclasses load pages in
 * onRefresh and onLoadMore and hand the results to getRefreshSubscriber (replaces the data) or
 * getMoreSubscriber (appends; an empty page means there is no more).
 */
public abstract class BaseListFragmentPresenter<V extends BaseListFragment, M> extends BasePresenter<V> {
    private RecyclerArrayAdapter<M> mAdapter;
    private boolean mLoadingMore = false;
    private boolean mNoMore = false;

    @Override
    protected void onCreate(V view, Bundle savedState) {
        super.onCreate(view, savedState);
        mAdapter = new RecyclerArrayAdapter<M>() {
            @Override
            public BaseViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
                return getView().getViewHolder(parent, viewType);
            }
        };
    }

    public RecyclerArrayAdapter<M> getAdapter() {
        return mAdapter;
    }

    public void onRefresh() {
    }

    public void onLoadMore() {
    }

    /**
     * Asks for the next page unless one is loading or the last one came back empty.
     */
    void requestMore() {
        if (!mLoadingMore && !mNoMore) {
            mLoadingMore = true;
            onLoadMore();
        }
    }

    public ServiceResponse<List<M>> getRefreshSubscriber() {
        return new ServiceResponse<List<M>>() {
            @Override
            public void onNext(List<M> list) {
                getView().setRefreshing(false);
                mLoadingMore = false;
                mNoMore = false;
                mAdapter.clear();
                mAdapter.addAll(list);
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                getView().setRefreshing(false);
            }
        };
    }

    public ServiceResponse<List<M>> getMoreSubscriber() {
        return new ServiceResponse<List<M>>() {
            @Override
            public void onNext(List<M> list) {
                mLoadingMore = false;
                if (list == null || list.isEmpty()) {
                    mNoMore = true;
                } else {
                    mAdapter.addAll(list);
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                mLoadingMore = false;
            }
        };
    }
}

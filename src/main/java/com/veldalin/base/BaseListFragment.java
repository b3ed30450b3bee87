package com.veldalin.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.veldalin.base.superrecycleview.adapter.BaseViewHolder;
import com.veldalin.changeim.R;

/**
 * A fragment showing its presenter's adapter in a RecyclerView inside a SwipeRefreshLayout
 * (ids recyclerview and swiperefresh of getLayout()). Pull to refresh calls the presenter's
 * onRefresh and reaching the bottom its onLoadMore, each when getConfig() allows it.
 */
public abstract class BaseListFragment<P extends BaseListFragmentPresenter> extends BaseFragment<P> {
    private SwipeRefreshLayout mRefreshLayout;

    /**
     * Creates the holder of an item row of the presenter's adapter.
     */
    protected abstract BaseViewHolder getViewHolder(ViewGroup parent, int viewType);

    protected ListConfig getConfig() {
        return new ListConfig();
    }

    public int getLayout() {
        return R.layout.layout_include_recyclerview;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(getLayout(), container, false);
        ListConfig config = getConfig();
        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        mRefreshLayout.setEnabled(config.refreshAble);
        mRefreshLayout.setOnRefreshListener(() -> getPresenter().onRefresh());
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(getPresenter().getAdapter());
        if (config.loadmoreAble) {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                /**
                 * Also called with 0, 0 after a layout, so a list too short to scroll still loads
                 * more.
                 */
                @Override
                public void onScrolled(RecyclerView rv, int dx, int dy) {
                    if (!rv.canScrollVertically(1)) {
                        getPresenter().requestMore();
                    }
                }
            });
        }
        return view;
    }

    public void setRefreshing(boolean refreshing) {
        if (mRefreshLayout != null) {
            mRefreshLayout.setRefreshing(refreshing);
        }
    }
}

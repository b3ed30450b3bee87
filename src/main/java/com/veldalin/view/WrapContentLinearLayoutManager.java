/*
 * Lays children out as LinearLayoutManager does, but catches an IndexOutOfBoundsException thrown
 * during that pass.
 */
package com.veldalin.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * 数据与 Adapter 通知不同步时 RecyclerView 布局会抛 IndexOutOfBoundsException（"Inconsistency
 * detected"）；这里吞掉该异常，本次布局作废，下次通知后重新布局。
 */
public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    public WrapContentLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }
}

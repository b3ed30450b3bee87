package com.veldalin.mine.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.veldalin.changeim.R;

/**
 * Binds the refresh layout, chat list and error hint of SquareChatFragment, and clears them on
 * unbind.
 */
public class SquareChatFragment_ViewBinding<T extends SquareChatFragment> implements Unbinder {
    protected T target;

    @UiThread
    public SquareChatFragment_ViewBinding(T target, View source) {
        this.target = target;

        // Throws if the view is missing or of another type; the string names the field in that
        // message.
        target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.spl_refresh, "field 'refreshLayout'", SwipeRefreshLayout.class);
        target.mLvChat = Utils.findRequiredViewAsType(source, R.id.lv_chat, "field 'mLvChat'", RecyclerView.class);
        target.mErrorHint = Utils.findRequiredViewAsType(source, R.id.error_hint, "field 'mErrorHint'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        // A second unbind throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.refreshLayout = null;
        target.mLvChat = null;
        target.mErrorHint = null;

        // The target reference is dropped so the binding no longer holds the fragment.
        this.target = null;
    }
}

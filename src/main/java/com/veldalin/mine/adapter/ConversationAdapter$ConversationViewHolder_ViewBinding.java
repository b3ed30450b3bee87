package com.veldalin.mine.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.veldalin.changeim.R;
import com.veldalin.uikit.CircleImageView;

public class ConversationAdapter$ConversationViewHolder_ViewBinding<T extends ConversationAdapter.ConversationViewHolder>
        implements Unbinder {
    protected T target;

    @UiThread
    public ConversationAdapter$ConversationViewHolder_ViewBinding(T target, View source) {
        this.target = target;

        // Each lookup throws if the layout lacks the id or the view has another type, so the item
        // layout must provide all six views.
        target.mIcon = Utils.findRequiredViewAsType(source, R.id.iv_avatar, "field 'mIcon'", CircleImageView.class);
        target.mTitle = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'mTitle'", TextView.class);
        target.loacation = Utils.findRequiredViewAsType(source, R.id.tv_location, "field 'loacation'", TextView.class);
        target.mTime = Utils.findRequiredViewAsType(source, R.id.tv_time, "field 'mTime'", TextView.class);
        target.mBadge = Utils.findRequiredViewAsType(source, R.id.tv_badge, "field 'mBadge'", TextView.class);
        target.guanhao = Utils.findRequiredViewAsType(source, R.id.guanhao, "field 'guanhao'", TextView.class);
    }

    /**
     * Subclasses must call through. A second call throws because target is already null.
     */
    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.mIcon = null;
        target.mTitle = null;
        target.loacation = null;
        target.mTime = null;
        target.mBadge = null;
        target.guanhao = null;

        this.target = null;
    }
}

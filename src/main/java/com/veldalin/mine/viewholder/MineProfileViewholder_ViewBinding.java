package com.veldalin.mine.viewholder;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.veldalin.changeim.R;

/**
 * Fills the holder's view fields from its item layout and clears them again in unbind().
 */
public class MineProfileViewholder_ViewBinding<T extends MineProfileViewholder> implements Unbinder {
  protected T target;

  @UiThread
  public MineProfileViewholder_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing from the layout or the view has a different type.
    target.mTvDayTime = Utils.findRequiredViewAsType(source, R.id.tv_day_time, "field 'mTvDayTime'", TextView.class);
    target.mTvMonthTime = Utils.findRequiredViewAsType(source, R.id.tv_month_time, "field 'mTvMonthTime'", TextView.class);
    target.mRlTime = Utils.findRequiredViewAsType(source, R.id.rl_time, "field 'mRlTime'", RelativeLayout.class);
    target.mTvWeekTime = Utils.findRequiredViewAsType(source, R.id.tv_week_time, "field 'mTvWeekTime'", TextView.class);
    target.mTvNumber = Utils.findRequiredViewAsType(source, R.id.tv_number, "field 'mTvNumber'", TextView.class);
    target.mRecyclerviewItem = Utils.findRequiredViewAsType(source, R.id.recyclerview_item, "field 'mRecyclerviewItem'", RecyclerView.class);
  }

  /**
   * Overrides must call super. A second call throws because target is already null.
   */
  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mTvDayTime = null;
    target.mTvMonthTime = null;
    target.mRlTime = null;
    target.mTvWeekTime = null;
    target.mTvNumber = null;
    target.mRecyclerviewItem = null;

    this.target = null;
  }
}

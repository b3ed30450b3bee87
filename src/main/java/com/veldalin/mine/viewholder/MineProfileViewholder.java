/*
 * Binds one ImageData entry into a profile list row: a date header (day of month, month and
 * weekday parsed from pic_date), a picture count, and a nested four-column grid of the entry's
 * pictures. The constructor inflates item_mine_profile and binds views with ButterKnife, then
 * keeps the user id and fragment so that each setData call can hand them to a new
 * MineProfileItemAdapter.
 */
package com.veldalin.mine.viewholder;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.veldalin.base.superrecycleview.adapter.BaseViewHolder;
import com.veldalin.changeim.R;
import com.veldalin.mine.adapter.MineProfileItemAdapter;
import com.veldalin.mine.fragment.MineProfileFragment;
import com.veldalin.mine.model.ImageData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MineProfileViewholder extends BaseViewHolder<ImageData> {
    @BindView(R.id.tv_day_time)
    TextView mTvDayTime;
    @BindView(R.id.tv_month_time)
    TextView mTvMonthTime;
    @BindView(R.id.rl_time)
    RelativeLayout mRlTime;
    @BindView(R.id.tv_week_time)
    TextView mTvWeekTime;
    @BindView(R.id.tv_number)
    TextView mTvNumber;
    @BindView(R.id.recyclerview_item)
    RecyclerView mRecyclerviewItem;
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, because Calendar numbers Sunday 1 through
     * Saturday 7; a Wednesday gives 4, so index 3.
     */
    private String WEEK[] = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
    MineProfileItemAdapter mMineProfileItemAdapter;
    String userid;
    MineProfileFragment mMineProfileFragment;

    public MineProfileViewholder(ViewGroup parent, String userid, MineProfileFragment fragment) {
        super(parent, R.layout.item_mine_profile);
        ButterKnife.bind(this, itemView);
        this.userid = userid;
        mMineProfileFragment = fragment;
    }

    @Override
    public void setData(ImageData data) {
        // The index given to the item adapter is the adapter position minus one, clamped at 0.
        // Position 3 gives 2, and positions 0 and NO_POSITION (-1) both give 0.
        int position = getAdapterPosition() - 1;
        if (position < 0) position = 0;
        mMineProfileItemAdapter = new MineProfileItemAdapter(this.getContext(), data.getPic_list(), userid, mMineProfileFragment, position);
        mRecyclerviewItem.setLayoutManager(new GridLayoutManager(this.getContext(), 4));
        mRecyclerviewItem.setAdapter(mMineProfileItemAdapter);
        // pic_date must be in yyyy-MM-dd form. If parsing fails, the exception is only printed and
        // date stays null. The three date views then keep their previous text, while the count
        // below is still set.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        try {
            date = format.parse(data.getPic_date());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (date != null) {
            String showWeek = "";
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            int dayIndex = calendar.get(Calendar.DAY_OF_WEEK);
            if (dayIndex > 0 && dayIndex < 8) {
                showWeek = WEEK[dayIndex - 1];
            }
            if (showWeek != null) {
                mTvWeekTime.setText(showWeek);
            }
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            mTvDayTime.setText(day + "");
            mTvMonthTime.setText(month + "月");
        }
        mTvNumber.setText(data.getPic_count() + "张");
    }

}

/*
 * Renders Report entries into item_report rows, each showing a title and an icon for whether the
 * entry is checked.
 */
package com.veldalin.mine.adapter;

import android.content.Context;

import com.veldalin.changeim.R;
import com.veldalin.mine.model.Report;
import com.veldalin.uikit.CommonAdapter;
import com.veldalin.uikit.ViewHolderList;

import java.util.List;

public class ReportAdapter extends CommonAdapter<Report> {


    public ReportAdapter(Context context, List<Report> mData) {
        super(context, mData, R.layout.item_report);
    }

    @Override
    public void convert(ViewHolderList viewHolder, Report item, int position) {
        viewHolder.setText(R.id.tv_title, item.title);

        // Checked entries show ic_choose and unchecked ones ic_yes; both branches set the icon, so
        // a recycled row never keeps the old state.
        if (item.isCheck) {
            viewHolder.setImage(R.id.iv_check, R.drawable.ic_choose);
        } else {
            viewHolder.setImage(R.id.iv_check, R.drawable.ic_yes);
        }
    }
}

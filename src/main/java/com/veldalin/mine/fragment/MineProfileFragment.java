/*
 * Lists the user's picture groups in a refreshable list that can load more. Rows are bound by
 * MineProfileViewholder, which gets the user id from the arguments and this fragment. When a
 * viewer started with request code DELETEPICTURE returns OK, its result updates the affected row
 * and subtracts the deleted count from the presenter's running total.
 */
package com.veldalin.mine.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.veldalin.base.BaseListFragment;
import com.veldalin.base.ListConfig;
import com.veldalin.base.superrecycleview.adapter.BaseViewHolder;
import com.veldalin.changeim.R;
import com.veldalin.mine.model.Image;
import com.veldalin.mine.presenter.MineProfilePresenter;
import com.veldalin.mine.viewholder.MineProfileViewholder;
import com.veldalin.mvp.RequiresPresenter;

import java.util.List;

@RequiresPresenter(MineProfilePresenter.class)
public class MineProfileFragment extends BaseListFragment<MineProfilePresenter> {
    /**
     * Request code matched in onActivityResult to recognise the picture-delete result.
     */
    public int DELETEPICTURE = 1001;
    /**
     * Read from the "userid" argument in onCreateView. Until then getViewHolder passes null.
     */
    String userid;
    int deleteNumber = 0;
    boolean isDeleteAll = false;

    @Override
    protected BaseViewHolder getViewHolder(ViewGroup parent, int viewType) {
        return new MineProfileViewholder(parent, userid, this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        userid = getArguments().getString("userid");
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected ListConfig getConfig() {
        // Starts from the base list settings and turns on both pull-to-refresh and load-more.
        return super.getConfig().setLoadmoreAble(true).setRefreshAble(true);
    }

    @Override
    public int getLayout() {
        return R.layout.layout_include_recyclerview;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == DELETEPICTURE) {
            // Any result other than OK, such as a cancelled viewer, leaves the list and total
            // unchanged.
            if (getActivity().RESULT_OK == resultCode) {


                deleteNumber = data.getIntExtra("deleteNumber", 0);

                isDeleteAll = data.getBooleanExtra("isDeleteAll", false);

                // A missing position defaults to 0, so the first row would be the one changed.
                int positionItem = data.getIntExtra("positionItem", 0);


                List<Image> images = (List) data.getSerializableExtra("data");


                // If every picture in the group was deleted, the whole row is removed. Otherwise
                // its list and count are replaced by the remaining images; a null or empty list
                // leaves the row as it was.
                if (isDeleteAll) {
                    getPresenter().getAdapter().remove(positionItem);
                    getPresenter().getAdapter().notifyDataSetChanged();
                } else {
                    if (!(images == null || images.size() == 0)) {
                        getPresenter().getAdapter().getItem(positionItem).setPic_list(images);
                        getPresenter().getAdapter().getItem(positionItem).setPic_count(images.size());
                    }

                    getPresenter().getAdapter().notifyDataSetChanged();

                }


                // The total drops by the deleted count even when the row itself is left as it was.
                // For example, 20 pictures with 3 deleted shows "总共: 17张".
                getPresenter().allnumber = getPresenter().allnumber - deleteNumber;

                getPresenter().allNum.setText("总共: " + getPresenter().allnumber + "张");
            }
        }
    }

}

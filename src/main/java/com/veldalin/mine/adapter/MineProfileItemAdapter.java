package com.veldalin.mine.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.veldalin.changeim.R;
import com.veldalin.global.AppApplication;
import com.veldalin.mine.activity.ImageViewerActivity;
import com.veldalin.mine.fragment.MineProfileFragment;
import com.veldalin.mine.model.Image;
import com.veldalin.tool.DimenUtils;
import com.veldalin.tool.ImageLoadTool;

import java.io.Serializable;
import java.util.List;

public class MineProfileItemAdapter extends RecyclerView.Adapter<PicViewHolder> {
    List<Image> mImages;
    private int imageWidth;
    private LayoutInflater mInflater;
    Context mContext;
    String userid;
    MineProfileFragment mMineProfileFragment;
    int positionItem;

    public MineProfileItemAdapter(Context context, List<Image> pictures,
                                  String id, MineProfileFragment mineProfileFragment, int position) {
        mContext = context;
        mImages = pictures;

        mInflater = LayoutInflater.from(context);
        // 一行4列
        imageWidth = (AppApplication.sWidthPix - DimenUtils.dip2px(44.0F)) / 4;
        userid = id;
        mMineProfileFragment = mineProfileFragment;
        positionItem = position;
    }

    @Override
    public PicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so the root's XML layout params are not applied.
        return new PicViewHolder(mInflater.inflate(R.layout.item_picture, null));
    }

    @Override
    public void onBindViewHolder(final PicViewHolder holder, final int position) {
        final Image item = mImages.get(position);
        holder.mImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(mContext,
                        ImageViewerActivity.class);
                intent.putExtra("position", position);
                // The whole list is sent, so the List and each Image must be serializable.
                intent.putExtra("data", (Serializable) mImages);
                intent.putExtra("userid", userid);
                intent.putExtra("positionItem", positionItem);
                // Started from the fragment so the result returns to it under DELETEPICTURE;
                // position and positionItem tell it which picture and row were viewed.
                mMineProfileFragment.startActivityForResult(intent, mMineProfileFragment.DELETEPICTURE);
            }
        });
        // The cast requires the image's parent in item_picture to be a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.mImageView
                .getLayoutParams();
        params.width = imageWidth;
        params.height = imageWidth;
        holder.mImageView.setLayoutParams(params);
        ImageLoadTool.loadImage(holder.mImageView, item.getThumbnail_url(), ImageLoadTool.optionsImage);
    }

    @Override
    public int getItemCount() {
        return mImages.size();
    }

}

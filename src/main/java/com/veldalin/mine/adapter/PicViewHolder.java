package com.veldalin.mine.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.veldalin.gallery.R;
import com.veldalin.view.MinSizeImageView;

public class PicViewHolder extends RecyclerView.ViewHolder {
    MinSizeImageView mImageView;

    public PicViewHolder(View convertView) {
        super(convertView);
        // The id comes from the gallery module's R, and the view there must be a MinSizeImageView
        // or this cast fails.
        mImageView = (MinSizeImageView) convertView.findViewById(R.id.image);
    }
}

/*
 * Squares an ImageView after the normal measure pass.
 */
package com.veldalin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 正方形 ImageView：宽高都取测量结果中较小的一边，相册格子里的图片因此等宽等高。
 */
public class MinSizeImageView extends ImageView {

    public MinSizeImageView(Context context) {
        super(context);
    }

    public MinSizeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MinSizeImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Example: a measured size of 300 by 450 becomes 300 by 300; super.onMeasure must run
        // first so the measured sizes exist.
        int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(size, size);
    }
}

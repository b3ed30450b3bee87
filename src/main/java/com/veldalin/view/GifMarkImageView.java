/*
 * Draws a translucent rounded "GIF" badge over the image, in the bottom-right corner inside the
 * padding. showGifFlag decides from the URL whether the badge shows.
 */
package com.veldalin.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.veldalin.tool.ShareUtils;

/**
 * 图片是 GIF 时在右下角画一个 "GIF" 小标记。
 */
public class GifMarkImageView extends ImageView {
    private boolean mShowGif;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    public GifMarkImageView(Context context) {
        super(context);
    }

    public GifMarkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifMarkImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 按地址决定是否显示标记（与 ShareUtils.isGif 同一判断），每次绑定都要调用
     */
    public void showGifFlag(String url) {
        boolean show = ShareUtils.isGif(url);
        // Comparing first skips invalidate when a recycled view keeps the same state.
        if (show != mShowGif) {
            mShowGif = show;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mShowGif) {
            return;
        }
        // At density 2 the text is 20 px, and the margin and inner padding are 6 px each.
        float density = getResources().getDisplayMetrics().density;
        mPaint.setTextSize(10 * density);
        float padding = 3 * density;
        float textWidth = mPaint.measureText("GIF");
        float right = getWidth() - getPaddingRight() - padding;
        float bottom = getHeight() - getPaddingBottom() - padding;
        // The box is the text width plus 2 padding wide and the text size plus 2 padding tall,
        // with its right and bottom edges one padding inside the view's padding.
        mRect.set(right - textWidth - 2 * padding, bottom - mPaint.getTextSize() - 2 * padding, right, bottom);
        mPaint.setColor(0x99000000);
        canvas.drawRoundRect(mRect, padding, padding, mPaint);
        mPaint.setColor(Color.WHITE);
        // The baseline is raised by descent so the glyphs end one padding above the box's bottom
        // edge.
        canvas.drawText("GIF", mRect.left + padding, mRect.bottom - padding - mPaint.descent(), mPaint);
    }
}

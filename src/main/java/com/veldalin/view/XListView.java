/*
 * A 60 dp header row, added at construction with zero height, is resized by onTouchEvent. While
 * the list is at its top, moves change the header by a fraction of the finger's travel. Release
 * either starts a load or snaps the header back with resetHeaderHeight's animation. mRefreshing
 * blocks a second onRefresh, freezes the hint text and keeps the header open until stopRefresh.
 * Every event still goes to ListView, so normal scrolling works.
 */
package com.veldalin.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 下拉加载的 ListView：列表在顶部时下拉露出头部，拉过头部高度松手即开始加载（onRefresh），加载完调用
 * stopRefresh() 收起。The header is list row 0, so adapter item i is list position i + 1.
 * Touching the list also tells the DismissTextViewListener (e.g. to close the keyboard).
 */
public class XListView extends ListView {
    /**
     * Finger travel is divided by this, so a 90 px drag opens the header 50 px.
     */
    private static final float OFFSET_RADIO = 1.8f;

    private LinearLayout mHeaderView;
    private ProgressBar mProgressBar;
    private TextView mHintView;
    private int mHeaderHeight;
    /**
     * -1 means no gesture has started; a MOVE without a preceding DOWN starts measuring from
     * itself instead of jumping.
     */
    private float mLastY = -1;
    private boolean mRefreshing = false;
    private ValueAnimator mAnimator;
    private IXListViewListener mListViewListener;
    private DismissTextViewListener mDismissTextViewListener;

    public XListView(Context context) {
        super(context);
        initHeader(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHeader(context);
    }

    public XListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initHeader(context);
    }

    private void initHeader(Context context) {
        // At density 3 this is 180 px, and the hint's left padding below is 30 px.
        mHeaderHeight = (int) (60 * getResources().getDisplayMetrics().density);
        mHeaderView = new LinearLayout(context);
        mHeaderView.setGravity(Gravity.CENTER);
        // Zero height hides the header; its height is the only record of how far it is pulled.
        mHeaderView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mProgressBar.setVisibility(View.GONE);
        mHeaderView.addView(mProgressBar);
        mHintView = new TextView(context);
        mHintView.setPadding(mHeaderHeight / 6, 0, 0, 0);
        mHeaderView.addView(mHintView);
        // As the first header, the header is list position 0, which the getFirstVisiblePosition
        // checks rely on; it is not selectable.
        addHeaderView(mHeaderView, null, false);
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListViewListener = listener;
    }

    public void setDismissTextViewListener(DismissTextViewListener listener) {
        mDismissTextViewListener = listener;
    }

    /**
     * 加载结束，收起头部
     */
    public void stopRefresh() {
        if (mRefreshing) {
            mRefreshing = false;
            mProgressBar.setVisibility(View.GONE);
            resetHeaderHeight();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                if (mDismissTextViewListener != null) {
                    mDismissTextViewListener.dismissTextView();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mLastY == -1) {
                    mLastY = ev.getRawY();
                }
                float deltaY = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                // The pull is handled only while the header row is on screen; once the header is
                // open, upward moves shrink it instead of scrolling the list.
                if (getFirstVisiblePosition() == 0 && (getVisibleHeight() > 0 || deltaY > 0)) {
                    setVisibleHeight((int) (getVisibleHeight() + deltaY / OFFSET_RADIO));
                    // Keeps row 0 at the top so the list does not scroll while the header changes
                    // height.
                    setSelection(0);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mLastY = -1;
                if (getFirstVisiblePosition() == 0) {
                    // Example: with a 180 px header, releasing at 200 px starts a load and settles
                    // at 180 px, while releasing at 150 px collapses to 0.
                    if (!mRefreshing && getVisibleHeight() > mHeaderHeight) {
                        mRefreshing = true;
                        mProgressBar.setVisibility(View.VISIBLE);
                        mHintView.setText("正在加载...");
                        if (mListViewListener != null) {
                            mListViewListener.onRefresh();
                        }
                    }
                    resetHeaderHeight();
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private int getVisibleHeight() {
        return mHeaderView.getLayoutParams().height;
    }

    private void setVisibleHeight(int height) {
        if (height < 0) {
            height = 0;
        }
        mHeaderView.getLayoutParams().height = height;
        mHeaderView.requestLayout();
        if (!mRefreshing) {
            mHintView.setText(height > mHeaderHeight ? "松开加载更多" : "下拉加载更多");
        }
    }

    /**
     * 加载中停在头部高度，否则收起
     */
    private void resetHeaderHeight() {
        int height = getVisibleHeight();
        // While loading, a header pulled less than full height stays at that height instead of
        // growing.
        int target = mRefreshing ? Math.min(height, mHeaderHeight) : 0;
        if (mAnimator != null) {
            // Cancelling the running animation first keeps two animators from fighting over the
            // height.
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofInt(height, target).setDuration(200);
        mAnimator.addUpdateListener(animation -> setVisibleHeight((Integer) animation.getAnimatedValue()));
        mAnimator.start();
    }

    /**
     * 下拉加载
     */
    public interface IXListViewListener {
        void onRefresh();
    }

    /**
     * 触摸列表
     */
    public interface DismissTextViewListener {
        void dismissTextView();
    }
}

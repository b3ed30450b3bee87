/*
 * Keeps one page per registered activity in a static list and finds it by identity. onCreate adds
 * a page, onPostCreate wraps the activity's content when the page is enabled, and onDestroy drops
 * the page. Wrapping moves the decor's first child into a FrameLayout whose only child
 * ViewDragHelper drags to the right. On release the child settles at 0 or at the full width, and
 * reaching the full width finishes the activity with no exit animation.
 */
package com.veldalin.global.widget.swipeback;

import android.app.Activity;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Swipe-to-finish for activities: dragging the screen from its left edge past a third of its
 * width (or flinging it right) slides the activity out and finishes it. BaseActivity registers
 * every activity (onCreate, onPostCreate, onDestroy); getCurrentPage(activity) gives its page,
 * which is enabled until setSwipeBackEnable(false).
 */
public class SwipeBackHelper {
    /**
     * An entry lives from onCreate to onDestroy; lookups walk the list.
     */
    private static final List<SwipeBackPage> sPages = new ArrayList<>();

    public static void onCreate(Activity activity) {
        // A repeated onCreate for the same activity keeps the existing page, so its enable flag
        // survives.
        if (findPage(activity) == null) {
            sPages.add(new SwipeBackPage(activity));
        }
    }

    /**
     * The content view exists from here on, so an enabled page wraps it now.
     */
    public static void onPostCreate(Activity activity) {
        SwipeBackPage page = findPage(activity);
        if (page != null) {
            page.onPostCreate();
        }
    }

    public static void onDestroy(Activity activity) {
        SwipeBackPage page = findPage(activity);
        if (page != null) {
            sPages.remove(page);
        }
    }

    /**
     * Throws instead of returning null, so a call before onCreate or after onDestroy fails at
     * once.
     */
    public static SwipeBackPage getCurrentPage(Activity activity) {
        SwipeBackPage page = findPage(activity);
        if (page == null) {
            throw new IllegalStateException("SwipeBackHelper.onCreate was not called for " + activity);
        }
        return page;
    }

    private static SwipeBackPage findPage(Activity activity) {
        for (SwipeBackPage page : sPages) {
            // Compares by reference, not equals, so each activity instance has its own page.
            if (page.mActivity == activity) {
                return page;
            }
        }
        return null;
    }

    /**
     * Swipe-back state of one activity.
     */
    public static class SwipeBackPage {
        final Activity mActivity;
        private boolean mEnable = true;
        private SwipeBackLayout mLayout;

        SwipeBackPage(Activity activity) {
            mActivity = activity;
        }

        /**
         * Returns this for chaining. Once wrapped, the layout's flag changes too, so touch
         * handling stops or resumes at once. Before wrapping, only mEnable changes, and it decides
         * whether onPostCreate wraps at all.
         */
        public SwipeBackPage setSwipeBackEnable(boolean enable) {
            mEnable = enable;
            if (mLayout != null) {
                mLayout.mEnable = enable;
            }
            return this;
        }

        /**
         * Moves the decor view's content into a SwipeBackLayout.
         */
        void onPostCreate() {
            // The mLayout check keeps a second onPostCreate from wrapping the content twice.
            if (!mEnable || mLayout != null) {
                return;
            }
            ViewGroup decor = (ViewGroup) mActivity.getWindow().getDecorView();
            View content = decor.getChildAt(0);
            // The content is removed before being added to the layout, because a view can have
            // only one parent.
            decor.removeView(content);
            mLayout = new SwipeBackLayout(mActivity);
            mLayout.addView(content);
            decor.addView(mLayout);
        }
    }

    /**
     * Drags its only child from the left edge; the activity finishes once the child has slid out.
     */
    static class SwipeBackLayout extends FrameLayout {
        private final Activity mActivity;
        private final ViewDragHelper mDragHelper;
        boolean mEnable = true;

        SwipeBackLayout(Activity activity) {
            super(activity);
            mActivity = activity;
            mDragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
                @Override
                public boolean tryCaptureView(View child, int pointerId) {
                    // Plain touches never capture the child. Only onEdgeDragStarted does, so a
                    // drag must begin at the left edge.
                    return false;
                }

                @Override
                public void onEdgeDragStarted(int edgeFlags, int pointerId) {
                    mDragHelper.captureChildView(getChildAt(0), pointerId);
                }

                @Override
                public int getViewHorizontalDragRange(View child) {
                    // A non-zero range lets ViewDragHelper treat a horizontal move as a drag.
                    return getWidth();
                }

                @Override
                public int clampViewPositionHorizontal(View child, int left, int dx) {
                    // Keeps the child within 0 to the width: with a width of 1080, a left of -20
                    // becomes 0 and a left of 1200 becomes 1080.
                    return Math.max(0, Math.min(left, getWidth()));
                }

                @Override
                public void onViewReleased(View child, float xvel, float yvel) {
                    // A fling right (over 1000 px/s) closes too.
                    boolean close = xvel > 1000 || child.getLeft() > getWidth() / 3;
                    // With a width of 1080, a slow release at left 400 (over 360) settles at 1080,
                    // and one at 300 settles back at 0. computeScroll drives the settling.
                    mDragHelper.settleCapturedViewAt(close ? getWidth() : 0, 0);
                    invalidate();
                }

                @Override
                public void onViewPositionChanged(View child, int left, int top, int dx, int dy) {
                    // Settling frames keep arriving at the full width, so the isFinishing check
                    // makes finish run once. Passing 0, 0 drops the exit animation because the
                    // view has already slid out.
                    if (left >= getWidth() && !mActivity.isFinishing()) {
                        mActivity.finish();
                        mActivity.overridePendingTransition(0, 0);
                    }
                }
            });
            mDragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // A disabled layout never intercepts, so its children get every touch.
            return mEnable && mDragHelper.shouldInterceptTouchEvent(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (!mEnable) {
                return super.onTouchEvent(event);
            }
            mDragHelper.processTouchEvent(event);
            // Returning true keeps the later events of the gesture coming here.
            return true;
        }

        @Override
        public void computeScroll() {
            // Each call advances the settle by one frame and asks for another until it ends.
            if (mDragHelper.continueSettling(true)) {
                ViewCompat.postInvalidateOnAnimation(this);
            }
        }
    }
}

package com.veldalin.gallery.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that zooms with two fingers and double taps and pans when zoomed. The picture
 * first fits the view centred; the "outer matrix" is applied on top of that fit, so the identity
 * outer matrix means "fitted". A mask rect clips what is drawn. Both can be animated, which the
 * viewers use to grow a picture out of its thumbnail and shrink it back. A single tap is a click.
 */
public class PinchImageView extends ImageView {
    private static final float MAX_SCALE = 4f;
    private static final long DOUBLE_TAP_TIME = 200;

    private final Matrix mOuterMatrix = new Matrix();
    /**
     * Clip rect in view coordinates; null draws the whole view.
     */
    private RectF mMask;
    private ValueAnimator mMaskAnimator;
    private ValueAnimator mMatrixAnimator;
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleDetector;

    public PinchImageView(Context context) {
        this(context, null);
    }

    public PinchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                performClick();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Zoomed in goes back to fitted; fitted zooms in twice about the tap.
                Matrix target = new Matrix();
                if (getScale(mOuterMatrix) < 1.01f) {
                    target.postScale(2f, 2f, e.getX(), e.getY());
                    limit(target);
                }
                outerMatrixTo(target, DOUBLE_TAP_TIME);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!mScaleDetector.isInProgress()) {
                    mOuterMatrix.postTranslate(-distanceX, -distanceY);
                    limit(mOuterMatrix);
                    applyMatrix();
                }
                return true;
            }
        });
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Below fitted is allowed while pinching (down to half); it springs back on release.
                float scale = getScale(mOuterMatrix);
                float target = Math.max(0.5f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                mOuterMatrix.postScale(target / scale, target / scale, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        applyMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyMatrix();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mMask != null) {
            canvas.save();
            canvas.clipRect(mMask);
            super.onDraw(canvas);
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Gestures wait until a running animation is over.
        if (mMatrixAnimator != null && mMatrixAnimator.isRunning()) {
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN && getParent() != null) {
            // Two fingers belong to the zoom, not to a parent pager.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            Matrix target = new Matrix(mOuterMatrix);
            if (getScale(target) < 1f) {
                target.reset();
            }
            limit(target);
            if (!target.equals(mOuterMatrix)) {
                outerMatrixTo(target, DOUBLE_TAP_TIME);
            }
        }
        return true;
    }

    /**
     * A zoomed picture scrolls itself until its edge shows; only then may a pager take the drag.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        RectF bound = getImageBound(mOuterMatrix);
        if (bound == null) {
            return false;
        }
        return direction < 0 ? bound.left < -0.5f : bound.right > getWidth() + 0.5f;
    }

    /**
     * Moves the clip rect to mask, over duration ms (0 at once). Without a mask yet, the animation
     * starts from the whole view.
     */
    public void zoomMaskTo(RectF mask, long duration) {
        if (mask == null) {
            return;
        }
        if (mMaskAnimator != null) {
            mMaskAnimator.cancel();
        }
        final RectF from = mMask != null ? new RectF(mMask) : new RectF(0, 0, getWidth(), getHeight());
        final RectF to = new RectF(mask);
        if (duration <= 0) {
            mMask = to;
            invalidate();
            return;
        }
        mMask = new RectF(from);
        mMaskAnimator = ValueAnimator.ofFloat(0f, 1f).setDuration(duration);
        mMaskAnimator.addUpdateListener(animation -> {
            float t = animation.getAnimatedFraction();
            mMask.set(from.left + (to.left - from.left) * t, from.top + (to.top - from.top) * t,
                    from.right + (to.right - from.right) * t, from.bottom + (to.bottom - from.bottom) * t);
            invalidate();
        });
        mMaskAnimator.start();
    }

    /**
     * Moves the outer matrix to matrix, over duration ms (0 at once), value by value.
     */
    public void outerMatrixTo(Matrix matrix, long duration) {
        if (matrix == null) {
            return;
        }
        if (mMatrixAnimator != null) {
            mMatrixAnimator.cancel();
        }
        if (duration <= 0) {
            mOuterMatrix.set(matrix);
            applyMatrix();
            return;
        }
        final float[] from = new float[9];
        final float[] to = new float[9];
        final float[] now = new float[9];
        mOuterMatrix.getValues(from);
        matrix.getValues(to);
        mMatrixAnimator = ValueAnimator.ofFloat(0f, 1f).setDuration(duration);
        mMatrixAnimator.addUpdateListener(animation -> {
            float t = animation.getAnimatedFraction();
            for (int i = 0; i < 9; i++) {
                now[i] = from[i] + (to[i] - from[i]) * t;
            }
            mOuterMatrix.setValues(now);
            applyMatrix();
        });
        mMatrixAnimator.start();
    }

    private void applyMatrix() {
        // setImageDrawable runs inside ImageView's constructor, before the fields exist.
        if (mOuterMatrix != null) {
            setImageMatrix(getFullMatrix(mOuterMatrix));
        }
    }

    /**
     * The picture fitted centred in the view, then moved by outer.
     */
    private Matrix getFullMatrix(Matrix outer) {
        Matrix matrix = new Matrix();
        Drawable drawable = getDrawable();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && getWidth() > 0 && getHeight() > 0) {
            matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        matrix.postConcat(outer);
        return matrix;
    }

    /**
     * Where the picture lands on the view under outer, or null without a picture or size.
     */
    private RectF getImageBound(Matrix outer) {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
                || getWidth() <= 0 || getHeight() <= 0) {
            return null;
        }
        RectF bound = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        getFullMatrix(outer).mapRect(bound);
        return bound;
    }

    /**
     * Shifts outer so the picture leaves no gap at an edge it overhangs, and is centred along a
     * side where it is smaller than the view.
     */
    private void limit(Matrix outer) {
        RectF bound = getImageBound(outer);
        if (bound == null) {
            return;
        }
        outer.postTranslate(shift(bound.left, bound.right, getWidth()), shift(bound.top, bound.bottom, getHeight()));
    }

    private static float shift(float start, float end, float size) {
        if (end - start <= size) {
            return size / 2f - (start + end) / 2f;
        } else if (start > 0) {
            return -start;
        } else if (end < size) {
            return size - end;
        }
        return 0;
    }

    private static float getScale(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Geometry for placing a picture in a view.
     */
    public static class MathUtils {
        /**
         * Where a source of srcWidth x srcHeight is drawn inside container under scaleType, as
         * ImageView places it; written to result (empty for an empty source).
         */
        public static void calculateScaledRectInContainer(RectF container, float srcWidth, float srcHeight,
                                                          ScaleType scaleType, RectF result) {
            if (container == null || result == null) {
                return;
            }
            result.setEmpty();
            if (srcWidth <= 0 || srcHeight <= 0) {
                return;
            }
            if (scaleType == null) {
                scaleType = ScaleType.FIT_CENTER;
            }
            float fit = Math.min(container.width() / srcWidth, container.height() / srcHeight);
            float scale;
            switch (scaleType) {
                case FIT_XY:
                    result.set(container);
                    return;
                case MATRIX:
                    result.set(container.left, container.top, container.left + srcWidth, container.top + srcHeight);
                    return;
                case CENTER:
                    scale = 1f;
                    break;
                case CENTER_CROP:
                    scale = Math.max(container.width() / srcWidth, container.height() / srcHeight);
                    break;
                case CENTER_INSIDE:
                    scale = Math.min(1f, fit);
                    break;
                case FIT_START:
                    result.set(container.left, container.top, container.left + srcWidth * fit, container.top + srcHeight * fit);
                    return;
                case FIT_END:
                    result.set(container.right - srcWidth * fit, container.bottom - srcHeight * fit, container.right, container.bottom);
                    return;
                default:
                    scale = fit;
                    break;
            }
            float halfWidth = srcWidth * scale / 2f;
            float halfHeight = srcHeight * scale / 2f;
            result.set(container.centerX() - halfWidth, container.centerY() - halfHeight,
                    container.centerX() + halfWidth, container.centerY() + halfHeight);
        }

        /**
         * The matrix that maps rect from onto rect to (scale, then move), written to result.
         */
        public static void calculateRectTranslateMatrix(RectF from, RectF to, Matrix result) {
            if (from == null || to == null || result == null) {
                return;
            }
            result.setRectToRect(from, to, Matrix.ScaleToFit.FILL);
        }
    }
}

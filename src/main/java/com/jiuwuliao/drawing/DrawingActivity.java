/*
 * Shows a picture, or nothing, behind a drawing surface and, on done, renders the whole fl_canvas
 * view to a PNG in the cache directory. onCreate loads the optional background through ImageLoader
 * and wires the two buttons. save() draws the view tree onto a white bitmap, writes it and returns
 * its path. DrawingView keeps every stroke in one Path, which touch events extend and invalidate()
 * repaints.
 */
package com.jiuwuliao.drawing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.veldalin.changeim.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Drawing with a finger, on white or over the picture given in ARGUMENT_BACKGROUND_IMAGE (a URL,
 * a content:// or file:// uri, or a file path). "完成" saves picture and strokes as a PNG and
 * returns RESULT_OK with its path in ARGUMENT_DRAWING_DESTINATION; back leaves without a result.
 */
public class DrawingActivity extends Activity {
    public static final String ARGUMENT_BACKGROUND_IMAGE = "ARGUMENT_BACKGROUND_IMAGE";
    public static final String ARGUMENT_DRAWING_DESTINATION = "ARGUMENT_DRAWING_DESTINATION";

    private View mCanvas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawing);
        mCanvas = findViewById(R.id.fl_canvas);
        String background = getIntent().getStringExtra(ARGUMENT_BACKGROUND_IMAGE);
        if (!TextUtils.isEmpty(background)) {
            ImageLoader.getInstance().displayImage(background.startsWith("/") ? "file://" + background : background,
                    (ImageView) findViewById(R.id.iv_background));
        }
        findViewById(R.id.tv_cancel).setOnClickListener(v -> finish());
        findViewById(R.id.tv_done).setOnClickListener(v -> save());
    }

    private void save() {
        // Before the first layout the view is 0×0 and Bitmap.createBitmap throws for a zero size,
        // so done then does nothing.
        if (mCanvas.getWidth() <= 0 || mCanvas.getHeight() <= 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(mCanvas.getWidth(), mCanvas.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Transparent parts of the view come out white in the PNG instead of transparent.
        canvas.drawColor(Color.WHITE);
        mCanvas.draw(canvas);
        File file = new File(getCacheDir(), "drawing_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            Toast.makeText(this, "保存失败，请重试", Toast.LENGTH_SHORT).show();
            return;
        } finally {
            // Runs after success and failure alike; the pixels are not needed once compress has
            // returned.
            bitmap.recycle();
        }
        setResult(RESULT_OK, new Intent().putExtra(ARGUMENT_DRAWING_DESTINATION, file.getAbsolutePath()));
        finish();
    }

    /**
     * The strokes, drawn over whatever lies below the view.
     */
    public static class DrawingView extends View {
        /**
         * Holds every stroke since the view was created; nothing ever resets it.
         */
        private final Path mPath = new Path();
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public DrawingView(Context context, AttributeSet attrs) {
            super(context, attrs);
            mPaint.setColor(Color.RED);
            mPaint.setStyle(Paint.Style.STROKE);
            // 4 dp in pixels, for example 8 px at density 2.
            mPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPath(mPath, mPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mPath.moveTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Only the newest point of each move event is used and batched historical
                    // points are skipped, so fast strokes are joined by straight segments.
                    mPath.lineTo(event.getX(), event.getY());
                    break;
                // Up, cancel and other actions change nothing, so there is no redraw; true is
                // still returned, and returning true on down is what makes the following moves
                // reach this view.
                default:
                    return true;
            }
            invalidate();
            return true;
        }
    }
}

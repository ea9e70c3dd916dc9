/*
 * Shows one image fitted and centered in the view, with pinch zoom, drag and double-tap zoom
 * applied on top of that fit. The work is split across two matrices: baseMatrix holds the
 * aspect-preserving fit computed from the drawable and view size, and suppMatrix holds the user's
 * zoom and pan. drawMatrix is their product and is what the ImageView draws with. Every gesture
 * edits suppMatrix and then calls applyMatrix, which shifts the image back inside the view before
 * drawing. A new drawable or a new size rebuilds the fit and drops any zoom.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 看大图：图片适应屏幕居中，双指缩放（1～4 倍），放大后可拖动，双击在 1 倍和 2 倍之间切换。单击交给 OnClickListener。
 */
public class JZImageViewer extends ImageView {

    /**
     * Upper bound for the user zoom held in suppMatrix, where 1 means the fitted size, so the
     * image can grow to four times its fitted size.
     */
    private static final float MAX_SCALE = 4f;

    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final RectF rect = new RectF();
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public JZImageViewer(Context context) {
        this(context, null);
    }

    public JZImageViewer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public JZImageViewer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // MATRIX scale type makes setImageMatrix the only thing that places the drawable.
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float current = getScale();
                float factor = detector.getScaleFactor();
                // Clamps the product to 1..MAX_SCALE, then scales by target/current. For example,
                // at 3x a factor of 1.5 asks for 4.5, is clamped to 4, and applies 4/3 about the
                // fingers' focus point.
                float target = Math.max(1f, Math.min(MAX_SCALE, current * factor));
                suppMatrix.postScale(target / current, target / current, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Pans only while zoomed in. At fitted size the scroll is consumed but nothing
                // moves, and applyMatrix would re-center the image anyway.
                if (getScale() > 1f) {
                    suppMatrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // The 1.01 threshold tolerates float drift after pinching back down, so a nearly
                // fitted image counts as fitted and zooms to 2x about the tapped point.
                float target = getScale() > 1.01f ? 1f : 2f;
                float current = getScale();
                suppMatrix.postScale(target / current, target / current, e.getX(), e.getY());
                applyMatrix();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }
        });
    }

    /**
     * Reads the horizontal scale of suppMatrix alone, so the value is the zoom relative to the
     * fit, not the on-screen scale of the bitmap.
     */
    private float getScale() {
        float[] values = new float[9];
        suppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // 父类构造时也会调到这里，那时矩阵还没建好
        if (baseMatrix != null) {
            resetBaseMatrix();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetBaseMatrix();
    }

    private void resetBaseMatrix() {
        // Both matrices start from identity, so if the early return below is taken the image stays
        // unfitted until a later size change or drawable.
        suppMatrix.reset();
        baseMatrix.reset();
        Drawable d = getDrawable();
        int vw = getWidth() - getPaddingLeft() - getPaddingRight();
        int vh = getHeight() - getPaddingTop() - getPaddingBottom();
        if (d == null || vw <= 0 || vh <= 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        RectF dst = new RectF(0, 0, vw, vh);
        // CENTER keeps the aspect ratio and centers the result. For example, a 2000×1000 image in
        // a 1000×1000 area scales by 0.5 to 1000×500, with 250 px above and below.
        baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        applyMatrix();
    }

    private void applyMatrix() {
        Drawable d = getDrawable();
        if (d != null) {
            // 不让图片拖出边界：图比视图小则居中，否则边缘贴住视图
            drawMatrix.set(baseMatrix);
            drawMatrix.postConcat(suppMatrix);
            rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            drawMatrix.mapRect(rect);
            float dx = 0;
            float dy = 0;
            int vw = getWidth();
            int vh = getHeight();
            if (rect.width() <= vw) {
                // Example: in a 1080 px wide view, an image mapped to width 800 starting at x=100
                // gets dx = 140 - 100 = 40, which centers it. A wider image whose left edge sits
                // at 50 gets dx = -50, which pins that edge.
                dx = (vw - rect.width()) / 2f - rect.left;
            } else if (rect.left > 0) {
                dx = -rect.left;
            } else if (rect.right < vw) {
                dx = vw - rect.right;
            }
            if (rect.height() <= vh) {
                dy = (vh - rect.height()) / 2f - rect.top;
            } else if (rect.top > 0) {
                dy = -rect.top;
            } else if (rect.bottom < vh) {
                dy = vh - rect.bottom;
            }
            // The correction goes into suppMatrix itself so the next gesture starts from the
            // clamped position. drawMatrix is then rebuilt below because suppMatrix has changed.
            suppMatrix.postTranslate(dx, dy);
        }
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        setImageMatrix(drawMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Scroll and double-tap detection is skipped during a pinch, so two-finger movement does
        // not also pan.
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        if (getParent() != null) {
            // While zoomed, the parent is asked not to intercept, so drags pan the image. At
            // fitted size the parent can take over the drag.
            getParent().requestDisallowInterceptTouchEvent(getScale() > 1.01f);
        }
        // Always returns true so this view keeps receiving the rest of the gesture stream.
        return true;
    }
}

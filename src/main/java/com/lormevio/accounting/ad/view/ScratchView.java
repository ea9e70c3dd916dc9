/*
 * Draws an opaque gray mask bitmap with centered text over the content behind it, and erases the
 * mask along the finger's path. resetMask rebuilds the mask whenever the size or the text changes,
 * which also wipes out any scratching done so far. Touch handling draws the growing path into the
 * mask with a CLEAR paint. When the finger lifts, checkFinished samples the bitmap and marks the
 * view finished once half the samples are transparent. Scratching works only after
 * setCanScratch(true).
 */
package com.lormevio.accounting.ad.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * 刮刮卡的遮罩层：手指划过的地方被擦掉，擦掉一半以上时整层消失并回调 onScratchOk。
 */
public class ScratchView extends View {

    public interface ScratchListener {
        void onScratchOk();
    }

    /**
     * The share of sampled mask pixels that must be transparent before the card counts as
     * finished.
     */
    private static final float FINISH_PERCENT = 0.5f;

    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * One stroke per gesture. It grows with each move and is reset on each down.
     */
    private final Path path = new Path();
    private Bitmap maskBitmap;
    private Canvas maskCanvas;
    private String contentText;
    private boolean canScratch;
    private boolean finished;
    private float lastX, lastY;
    private ScratchListener listener;

    public ScratchView(Context context) {
        this(context, null);
    }

    public ScratchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScratchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        maskPaint.setColor(Color.parseColor("#FFCCCCCC"));
        // CLEAR writes transparent pixels, so strokes cut holes in the mask instead of painting on
        // it.
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        erasePaint.setStyle(Paint.Style.STROKE);
        erasePaint.setStrokeCap(Paint.Cap.ROUND);
        erasePaint.setStrokeJoin(Paint.Join.ROUND);
        // Strokes are 24 dp wide, with round caps and joins.
        erasePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
                getResources().getDisplayMetrics()));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                getResources().getDisplayMetrics()));
    }

    public void setContentText(String text) {
        this.contentText = text;
        // Setting the text repaints the mask, so earlier scratches are lost.
        resetMask();
        invalidate();
    }

    public void setCanScratch(boolean canScratch) {
        this.canScratch = canScratch;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * 已经刮开过：不再显示遮罩。
     */
    public void setHasFinishScratch(boolean finish) {
        // Finishing hides the view and blocks further scratching. Unfinishing shows the view again
        // and repaints a full mask.
        this.finished = finish;
        if (finish) {
            canScratch = false;
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
            resetMask();
        }
        invalidate();
    }

    public void setScratchOkListener(ScratchListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetMask();
    }

    private void resetMask() {
        int w = getWidth(), h = getHeight();
        // Before the first layout the size is zero and nothing is built. onSizeChanged calls this
        // again once the size is known.
        if (w <= 0 || h <= 0) {
            return;
        }
        // Reuses the bitmap unless the size has changed.
        if (maskBitmap == null || maskBitmap.getWidth() != w || maskBitmap.getHeight() != h) {
            maskBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            maskCanvas = new Canvas(maskBitmap);
        }
        // Clears a reused bitmap first, so old strokes vanish before the mask is painted again.
        maskBitmap.eraseColor(Color.TRANSPARENT);
        maskCanvas.drawRect(0, 0, w, h, maskPaint);
        if (contentText != null) {
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            // Centers the text vertically. With ascent -15 and descent 4, the baseline sits at h/2
            // + 5.5.
            maskCanvas.drawText(contentText, w / 2f, h / 2f - (fm.ascent + fm.descent) / 2f, textPaint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Once finished, nothing is drawn, even if the view is still visible.
        if (finished || maskBitmap == null) {
            return;
        }
        canvas.drawBitmap(maskBitmap, 0, 0, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the touch unused, so views below can handle it.
        if (finished || !canScratch || maskCanvas == null) {
            return false;
        }
        float x = event.getX(), y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking over the gesture mid-scratch. This is
                // released again on up or cancel.
                getParent().requestDisallowInterceptTouchEvent(true);
                path.reset();
                path.moveTo(x, y);
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // Curves to the midpoint between the last and the current point to smooth the
                // stroke. The whole path is redrawn on every move; clearing the same pixels twice
                // leaves them transparent.
                path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                maskCanvas.drawPath(path, erasePaint);
                lastX = x;
                lastY = y;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Draws the path one last time before checking how much has been cleared.
                maskCanvas.drawPath(path, erasePaint);
                getParent().requestDisallowInterceptTouchEvent(false);
                checkFinished();
                break;
        }
        return true;
    }

    private void checkFinished() {
        int w = maskBitmap.getWidth(), h = maskBitmap.getHeight();
        // Samples a grid instead of every pixel. A 400 x 200 mask gives step 5 and 80 x 40 = 3200
        // samples, so 1600 cleared samples finish it.
        int step = Math.max(1, Math.min(w, h) / 40);
        int total = 0, cleared = 0;
        for (int i = 0; i < w; i += step) {
            for (int j = 0; j < h; j += step) {
                total++;
                // A pixel counts as cleared only at alpha 0; the partly transparent antialiased
                // edges of strokes do not count.
                if (Color.alpha(maskBitmap.getPixel(i, j)) == 0) {
                    cleared++;
                }
            }
        }
        // The listener fires once, because finished then blocks any further touches.
        if (total > 0 && cleared >= total * FINISH_PERCENT) {
            finished = true;
            canScratch = false;
            invalidate();
            if (listener != null) {
                listener.onScratchOk();
            }
        }
    }
}

/*
 * Pattern-lock input on a 3×3 grid of dots, numbered 0 to 8 row by row. Touch events add each dot
 * the finger passes over to an ordered list, at most once each. onDraw strokes a line through
 * those dots plus a segment to the finger while it is pressed. On release the indices are joined
 * into a string and passed to the callback; a failed check turns the selection red, and a posted
 * runnable clears it after ERROR_DELAY ms. Dot positions and radius come from onSizeChanged, so
 * drawing and hit tests depend on a layout pass having run.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lormevio.accounting.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 手势密码：3×3 个点，手指连过的点按顺序组成密码（如 "01258"）。
 * 松手后交给 PwdCallback.verify 校验，失败时连线变红片刻再清掉。isShowPath 为 false 时不画连线。
 */
public class LockPwdView extends View {

    private static final int SIZE = 3;
    /**
     * Milliseconds the red error state stays visible before clearRunnable clears it.
     */
    private static final long ERROR_DELAY = 600;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * Indices of the dots in the order they were touched; addNode keeps the list free of
     * duplicates.
     */
    private final List<Integer> selected = new ArrayList<>();
    /**
     * Interleaved x,y centers: dot i sits at [2i] and [2i+1].
     */
    private final float[] centers = new float[SIZE * SIZE * 2];

    private boolean isShowPath = true;
    private boolean error;
    private float touchX;
    private float touchY;
    private float radius;
    private PwdCallback pwdCallback;

    private final int normalColor;
    private final int selectedColor;
    private final int errorColor = 0xFFF05A4A;

    private final Runnable clearRunnable = new Runnable() {
        @Override
        public void run() {
            clear();
        }
    };

    public LockPwdView(Context context) {
        this(context, null);
    }

    public LockPwdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LockPwdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        normalColor = ContextCompat.getColor(context, R.color.skin_color_text_third);
        selectedColor = ContextCompat.getColor(context, R.color.skin_color_text_blue);
    }

    public void setIsShowPath(boolean isShowPath) {
        this.isShowPath = isShowPath;
        invalidate();
    }

    public void setPwdCallback(PwdCallback callback) {
        this.pwdCallback = callback;
    }

    public void clear() {
        // Cancels any pending error clear, so an old runnable cannot wipe a new pattern started
        // within ERROR_DELAY.
        removeCallbacks(clearRunnable);
        selected.clear();
        error = false;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        // Height follows width unless the height is exactly specified, in which case it is the
        // smaller of the two. For example, 1080 wide with an exact 800 height measures 1080×800,
        // and the grid then uses an 800 square.
        int size = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY ? Math.min(width, height) : width;
        setMeasuredDimension(width, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The grid is the largest centered square. For example, 1080×800 gives a cell of 266.7 px,
        // a left offset of 140, a top offset of 0 and a dot radius of about 44.4 px.
        float side = Math.min(w, h);
        float cell = side / SIZE;
        float left = (w - side) / 2f;
        float top = (h - side) / 2f;
        radius = cell / 6f;
        for (int i = 0; i < SIZE * SIZE; i++) {
            // Column is i % 3 and row is i / 3, each placed at the middle of its cell.
            centers[i * 2] = left + cell * (i % SIZE + 0.5f);
            centers[i * 2 + 1] = top + cell * (i / SIZE + 0.5f);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        int activeColor = error ? errorColor : selectedColor;
        if (isShowPath && !selected.isEmpty()) {
            path.reset();
            for (int i = 0; i < selected.size(); i++) {
                int n = selected.get(i);
                if (i == 0) {
                    path.moveTo(centers[n * 2], centers[n * 2 + 1]);
                } else {
                    path.lineTo(centers[n * 2], centers[n * 2 + 1]);
                }
            }
            // The trailing segment to the finger is drawn only while pressed and not in error, so
            // a red pattern ends at its last dot.
            if (!error && isPressed()) {
                path.lineTo(touchX, touchY);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3 * density);
            paint.setColor(activeColor);
            canvas.drawPath(path, paint);
        }
        for (int i = 0; i < SIZE * SIZE; i++) {
            // With the path hidden, dots never show as selected, so the pattern is not visible on
            // screen.
            boolean on = isShowPath && selected.contains(i);
            paint.setColor(on ? activeColor : normalColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.5f * density);
            canvas.drawCircle(centers[i * 2], centers[i * 2 + 1], radius, paint);
            paint.setStyle(Paint.Style.FILL);
            // Selected dots get a larger center fill (radius / 2.5) than idle ones (radius / 4).
            canvas.drawCircle(centers[i * 2], centers[i * 2 + 1], on ? radius / 2.5f : radius / 4f, paint);
        }
    }

    private int hitNode(float x, float y) {
        for (int i = 0; i < SIZE * SIZE; i++) {
            float dx = x - centers[i * 2];
            float dy = y - centers[i * 2 + 1];
            // Compares squared distances; 2.25 is 1.5 squared, so a touch counts within 1.5 ×
            // radius of a center, e.g. 66.7 px for a 44.4 px radius. Dots are checked in index
            // order and the first hit wins.
            if (dx * dx + dy * dy <= radius * radius * 2.25f) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new press starts from an empty selection, which also cuts short any red error
                // display.
                clear();
                setPressed(true);
                if (getParent() != null) {
                    // Keeps scrolling parents from taking over the drag while a pattern is being
                    // drawn.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                addNode(hitNode(touchX, touchY));
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                addNode(hitNode(touchX, touchY));
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                setPressed(false);
                finishInput();
                return true;
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                // A cancelled gesture discards the pattern without calling the callback.
                clear();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void addNode(int node) {
        if (node >= 0 && !selected.contains(node)) {
            selected.add(node);
        }
    }

    private void finishInput() {
        // Releasing without touching any dot just redraws; the callback is not called.
        if (selected.isEmpty()) {
            invalidate();
            return;
        }
        StringBuilder pwd = new StringBuilder();
        for (int n : selected) {
            pwd.append(n);
        }
        // With no callback, every pattern counts as accepted. The second argument reports whether
        // the path was shown, as "1" or "0".
        boolean ok = pwdCallback == null || pwdCallback.verify(selected.size(), isShowPath ? "1" : "0", pwd.toString());
        if (ok) {
            clear();
        } else {
            error = true;
            invalidate();
            postDelayed(clearRunnable, ERROR_DELAY);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops the pending clear when the view leaves the window.
        removeCallbacks(clearRunnable);
    }

    public interface PwdCallback {
        /**
         * @param length 连过的点数
         * @param isShow 是否显示轨迹，"1" 或 "0"
         * @param pwd    点的序号串
         * @return 校验通过
         */
        boolean verify(int length, String isShow, String pwd);
    }
}

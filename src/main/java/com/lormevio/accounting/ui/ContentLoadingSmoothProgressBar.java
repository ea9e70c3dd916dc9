/*
 * Horizontal progress bar whose hide() keeps it on screen for at least MIN_SHOW_TIME ms after it
 * last became visible. setVisibility(VISIBLE) records startTime and cancels any pending hide.
 * hide() either hides at once or posts delayedHide for the remaining time, and postedHide stops a
 * second post.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * 网页加载进度条。hide 时若刚显示不久，会等到至少显示 MIN_SHOW_TIME 再隐藏，避免一闪而过。
 */
public class ContentLoadingSmoothProgressBar extends ProgressBar {

    private static final long MIN_SHOW_TIME = 500;

    /**
     * -1 means no visible period is being timed, so hide() acts at once.
     */
    private long startTime = -1;
    private boolean postedHide;

    private final Runnable delayedHide = new Runnable() {
        @Override
        public void run() {
            // Runs through the overridden setVisibility, which only does extra work for VISIBLE,
            // so GONE here just hides.
            postedHide = false;
            startTime = -1;
            setVisibility(GONE);
        }
    };

    public ContentLoadingSmoothProgressBar(Context context) {
        this(context, null);
    }

    public ContentLoadingSmoothProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    public ContentLoadingSmoothProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setVisibility(int v) {
        if (v == VISIBLE) {
            if (postedHide) {
                removeCallbacks(delayedHide);
                postedHide = false;
            }
            startTime = System.currentTimeMillis();
        }
        super.setVisibility(v);
    }

    public void hide() {
        // Example: shown at 1000 ms and hide() called at 1200 ms gives diff 200, so delayedHide is
        // posted for 300 ms; a hide() at 1600 ms hides at once.
        long diff = System.currentTimeMillis() - startTime;
        if (startTime == -1 || diff >= MIN_SHOW_TIME) {
            removeCallbacks(delayedHide);
            postedHide = false;
            setVisibility(GONE);
        } else if (!postedHide) {
            postDelayed(delayedHide, MIN_SHOW_TIME - diff);
            postedHide = true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops a pending hide so it does not run after the view leaves the window.
        removeCallbacks(delayedHide);
    }
}

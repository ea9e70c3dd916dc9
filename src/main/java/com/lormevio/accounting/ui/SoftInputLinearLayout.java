/*
 * Lays out its children while keeping only the bottom system-window inset, so the soft keyboard
 * area still reaches the layout but status-bar and side insets are dropped. Each constructor
 * registers a compat insets listener that rewrites incoming insets, fitSystemWindows does the same
 * trimming on API 19 and 20, and after inflation the layout posts AdjustResizeHelper.install for
 * its Activity.
 */
package com.lormevio.accounting.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.view.OnApplyWindowInsetsListener;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.WindowInsetsCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.lormevio.accounting.util.AdjustResizeHelper;

/**
 * 软键盘的监听处理
 */

public class SoftInputLinearLayout extends LinearLayout {

    public SoftInputLinearLayout(Context context) {
        super(context);
        setupInsetsListener();
    }

    public SoftInputLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setupInsetsListener();
    }

    public SoftInputLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupInsetsListener();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SoftInputLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupInsetsListener();
    }

    // 布局加载完成后再安装软键盘的调整处理
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Posting runs the install on a later pass of the UI message loop rather than during
        // inflation. The cast requires the view's context to be an Activity; any other context
        // throws ClassCastException when the runnable runs.
        post(new Runnable() {
            @Override
            public void run() {
                AdjustResizeHelper.install((Activity) getContext());
            }
        });
    }


    private void setupInsetsListener() {
        ViewCompat.setOnApplyWindowInsetsListener(this, new android.support.v4.view.OnApplyWindowInsetsListener() {

            // 键盘适配
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                // Left, top and right become 0 and only the bottom is kept, e.g. insets of (0, 63,
                // 0, 840) are passed on as (0, 0, 0, 840).
                return insets.replaceSystemWindowInsets(0, 0, 0, insets.getSystemWindowInsetBottom());
            }
        });
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Restricted to API 19 and 20, where the Rect's left, top and right are zeroed in place
        // before the default handling sees them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            insets.left = 0;
            insets.top = 0;
            insets.right = 0;
        }
        return super.fitSystemWindows(insets);
    }

}

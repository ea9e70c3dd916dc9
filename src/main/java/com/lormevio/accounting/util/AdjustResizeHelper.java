/*
 * Watches every global layout of the activity's root content view and resizes it to the visible
 * window height when the keyboard takes more than a quarter of the screen. install does nothing if
 * the content frame has no child.
 */
package com.lormevio.accounting.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * 沉浸式 (全屏或透明状态栏) 界面里 adjustResize 不起作用: 软键盘弹出时手动把内容区的高度
 * 缩到可见区域, 收起时还原。
 */
public class AdjustResizeHelper {

    private final View content;
    private final ViewGroup.LayoutParams params;
    private int lastVisibleHeight;

    private AdjustResizeHelper(Activity activity) {
        FrameLayout contentFrame = (FrameLayout) activity.findViewById(android.R.id.content);
        content = contentFrame.getChildAt(0);
        params = content == null ? null : content.getLayoutParams();
    }

    public static void install(Activity activity) {
        final AdjustResizeHelper helper = new AdjustResizeHelper(activity);
        if (helper.content == null) {
            return;
        }
        helper.content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                helper.resize();
            }
        });
    }

    private void resize() {
        Rect visible = new Rect();
        content.getWindowVisibleDisplayFrame(visible);
        int visibleHeight = visible.bottom;
        // requestLayout below triggers another global layout, and this check stops that pass from
        // resizing again and looping. lastVisibleHeight starts at 0, so the first call always
        // runs.
        if (visibleHeight == lastVisibleHeight) {
            return;
        }
        int fullHeight = content.getRootView().getHeight();
        int keyboardHeight = fullHeight - visibleHeight;
        // Example: with a root of 1920 and a visible bottom of 1100, the gap is 820, above 480, so
        // the height becomes 1100; a gap of 120 keeps MATCH_PARENT.
        if (keyboardHeight > fullHeight / 4) {
            params.height = visibleHeight;
        } else {
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        content.requestLayout();
        lastVisibleHeight = visibleHeight;
    }
}

/*
 * Base activity that watches global layout changes on a root view to detect the soft keyboard.
 * When the keyboard appears, it scrolls a ScrollView so a chosen bottom view ends up just above
 * the keyboard, and when the keyboard hides it scrolls back to the top. Subclasses call
 * watchKeyboard after their layout is set; only one listener is active at a time, each call
 * replaces the previous one, and onDestroy removes it.
 */
package com.lormevio.accounting.jz;

import android.graphics.Rect;
import android.support.annotation.IdRes;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

/**
 * 输入界面基类：软键盘弹出时滚动内容，让底部按钮露在键盘上面
 */
public class KeyboardScrollActivity extends BaseActivity {

    private View keyboardRoot;
    private ViewTreeObserver.OnGlobalLayoutListener keyboardListener;
    /**
     * The last keyboard state seen; only a change in it triggers scrolling, so repeated layouts
     * with the keyboard still open do nothing.
     */
    private boolean keyboardShown;

    /**
     * @param rootId     布局根视图的 id
     * @param scrollView 包住输入框的 ScrollView
     * @param bottomView 键盘弹出时要露出来的视图 (一般是“下一步”按钮)
     */
    protected void watchKeyboard(@IdRes int rootId, final ScrollView scrollView, final View bottomView) {
        final View root = findViewById(rootId);
        // If any of the three views is missing, nothing is watched and no error is raised.
        if (root == null || scrollView == null || bottomView == null) {
            return;
        }
        // Removes any earlier listener so repeated calls don't stack listeners on the view tree.
        stopWatchingKeyboard();
        keyboardRoot = root;
        keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                root.getWindowVisibleDisplayFrame(visible);
                int rootHeight = root.getRootView().getHeight();
                // 被遮住超过根视图高度四分之一时认为是键盘
                boolean shown = rootHeight - visible.bottom > rootHeight / 4;
                if (shown == keyboardShown) {
                    return;
                }
                keyboardShown = shown;
                if (shown) {
                    final int[] location = new int[2];
                    bottomView.getLocationInWindow(location);
                    // The distance the bottom view reaches below the visible area: a bottom edge
                    // at 1300 with a visible bottom of 1000 gives a 300-pixel scroll. The scroll
                    // is posted so it runs after the current layout pass.
                    final int overlap = location[1] + bottomView.getHeight() - visible.bottom;
                    if (overlap > 0) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.smoothScrollBy(0, overlap);
                            }
                        });
                    }
                } else {
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            // When the keyboard hides, the content always returns to the top,
                            // whatever position it had before.
                            scrollView.smoothScrollTo(0, 0);
                        }
                    });
                }
            }
        };
        root.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
    }

    private void stopWatchingKeyboard() {
        if (keyboardRoot != null && keyboardListener != null) {
            keyboardRoot.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
        }
        keyboardRoot = null;
        keyboardListener = null;
    }

    @Override
    protected void onDestroy() {
        // The listener is removed before the base teardown so it no longer fires on a destroyed
        // screen.
        stopWatchingKeyboard();
        super.onDestroy();
    }
}

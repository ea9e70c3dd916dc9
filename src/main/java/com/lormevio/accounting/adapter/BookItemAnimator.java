/*
 * Book list animator with short fade durations for adding, removing and moving books, and with
 * change animations switched off.
 */
package com.lormevio.accounting.adapter;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * 账本列表的动画：增删账本时淡入淡出，编辑状态切换（刷新某一项）时不闪烁
 */
public class BookItemAnimator extends DefaultItemAnimator {

    public BookItemAnimator() {
        // With change animations off, a notifyItemChanged rebinds the row in place instead of
        // cross-fading, so toggling edit state does not flicker.
        setSupportsChangeAnimations(false);
        setAddDuration(200);
        setRemoveDuration(200);
        setMoveDuration(250);
    }
}

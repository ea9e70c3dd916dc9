/*
 * Sets an activity window's soft-input mode; the two flags are combined with a bitwise OR because
 * they describe separate aspects of the mode.
 */
package com.lormevio.accounting.util;

import android.app.Activity;
import android.view.WindowManager;

/**
 * 输入界面的窗口设置: 软键盘弹出时缩小内容区, 进入界面时不自动弹出键盘。
 */
public class ActivityUtil {

    protected ActivityUtil() {
    }

    public static void setup(Activity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }
}

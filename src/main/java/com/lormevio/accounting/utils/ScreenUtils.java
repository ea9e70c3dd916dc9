/*
 * Status bar helpers for an Activity's window: the height comes from Utility2, and the two setters
 * change window flags.
 */
package com.lormevio.accounting.utils;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.lormevio.accounting.util.Utility2;

public class ScreenUtils {

    protected ScreenUtils() {
    }

    public static int getStatusBarHeight(Activity activity) {
        return Utility2.getStatusBarHeight(activity);
    }

    /** 内容延伸到状态栏下面, 状态栏透明。 */
    public static void setTranslucentStatusBar(Activity activity) {
        Window window = activity.getWindow();
        // From Lollipop the translucent flag is cleared and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is
        // set, which setStatusBarColor needs to take effect; the layout flags then let content lie
        // under the bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else {
            // Older versions use the translucent-status flag instead.
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /** 隐藏状态栏。 */
    public static void setFullScreen(Activity activity) {
        // The mask equals the flag, so only FLAG_FULLSCREEN is set and the other window flags stay
        // as they were.
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}

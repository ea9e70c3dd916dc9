/*
 * Makes toasts with the application context, so a toast doesn't hold the activity; the passed
 * context is used when there is no application context.
 */
package com.lormevio.accounting.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    protected ToastUtils() {
    }

    public static Toast makeText(Context context, String text, int duration) {
        return Toast.makeText(context.getApplicationContext() != null ? context.getApplicationContext() : context,
                text, duration);
    }
}

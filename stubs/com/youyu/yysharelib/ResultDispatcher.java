/*
 * Stand-in for the maker's share and sign-in library (com.youyu.yysharelib), which can't be had here.
 */
package com.youyu.yysharelib;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Hands a share or sign-in outcome back the way the platform apps do: as an activity result to
 * the screen that asked, on the main thread, where the screen passes it to the handle methods.
 */
final class ResultDispatcher {

    static final int REQUEST_CODE_SHARE = 0x5E01;
    static final int REQUEST_CODE_LOGIN = 0x5E02;

    static final String EXTRA_PLATFORM = "yyshare_platform";
    static final String EXTRA_RESULT = "yyshare_result";
    static final String EXTRA_MESSAGE = "yyshare_message";

    static final int RESULT_SUCCESS = 0;
    static final int RESULT_CANCEL = 1;
    static final int RESULT_ERROR = 2;


    private ResultDispatcher() {
    }

    static Intent shareResult(int platform, int result, String message) {
        return new Intent().putExtra(EXTRA_PLATFORM, platform).putExtra(EXTRA_RESULT, result)
                .putExtra(EXTRA_MESSAGE, message);
    }

    static Intent loginResult(String platform, int result, String message) {
        return new Intent().putExtra(EXTRA_PLATFORM, platform).putExtra(EXTRA_RESULT, result)
                .putExtra(EXTRA_MESSAGE, message);
    }

    static void deliver(final Activity activity, final int requestCode, final Intent data) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                try {
                    Method method = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    method.setAccessible(true);
                    method.invoke(activity, requestCode, Activity.RESULT_CANCELED, data);
                } catch (Exception e) {
                    Log.e("yysharelib", "can't deliver result to " + activity, e);
                }
            }
        });
    }

    static void deliver(final Fragment fragment, final int requestCode, final Intent data) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (fragment.isAdded()) {
                    fragment.onActivityResult(requestCode, Activity.RESULT_CANCELED, data);
                }
            }
        });
    }
}

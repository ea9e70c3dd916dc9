/*
 * Forwards to ViewFinder.findViewCached with the same arguments; it has no state and cannot be
 * instantiated.
 */
package com.lormevio.accounting.adapter;

import android.view.View;

/**
 * 列表行里的控件查找，结果缓存在行的 tag 里
 */
public final class ViewCache {

    private ViewCache() {
    }

    public static <T extends View> T findViewCached(View view, int id) {
        return ViewFinder.findViewCached(view, id);
    }
}

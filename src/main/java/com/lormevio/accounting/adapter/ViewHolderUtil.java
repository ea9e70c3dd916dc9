/*
 * Forwards to ViewFinder.findViewCached with the same arguments; it holds no state and its private
 * constructor prevents instances.
 */
package com.lormevio.accounting.adapter;

import android.view.View;

/**
 * ListView 行的 ViewHolder 写法：控件缓存在 convertView 的 tag 里
 */
public final class ViewHolderUtil {

    private ViewHolderUtil() {
    }

    public static <T extends View> T get(View view, int id) {
        return ViewFinder.findViewCached(view, id);
    }
}

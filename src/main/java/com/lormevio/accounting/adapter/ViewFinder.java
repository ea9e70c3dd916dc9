/*
 * Static helpers that find child views by id, either directly or through a per-view cache kept in
 * the view's tag.
 */
package com.lormevio.accounting.adapter;

import android.util.SparseArray;
import android.view.View;

/**
 * View 查找方法
 */
public final class ViewFinder {

    private ViewFinder() {
    }

    /**
     * 查找控件,自动缓存. 缓存保存在 View.setTag 设置的 SparseArray 中，没有时会新建一个
     *
     * @param view View
     * @param id   控件id
     * @param <T>  具体View类型
     * @return 缓存的view
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findViewCached(View view, int id) {
        // The view's tag must be unset or already this cache; any other tag object makes this cast
        // fail.
        SparseArray<View> viewSparseArray = (SparseArray<View>) view.getTag();
        if (viewSparseArray == null) {
            viewSparseArray = new SparseArray<>();
            view.setTag(viewSparseArray);
        }
        View targetView = viewSparseArray.get(id);
        // A null result is stored but reads back as null, so a missing id is searched again on
        // each call.
        if (targetView == null) {
            targetView = view.findViewById(id);
            viewSparseArray.put(id, targetView);
        }
        return (T) targetView;
    }

    /**
     * 查找控件（不缓存），按调用处的类型返回
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View view, int id) {
        // The cast is unchecked, so a wrong target type fails only where the caller assigns the
        // result.
        return (T) view.findViewById(id);
    }

    public static <T extends View> T findView(View view, int id) {
        return find(view, id);
    }

    public static <T extends View> T findViewById(View view, int id) {
        return find(view, id);
    }
}

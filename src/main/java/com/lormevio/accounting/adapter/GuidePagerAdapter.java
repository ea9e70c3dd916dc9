/*
 * Serves a ViewPager from a private list of ready-made page views, attaching each view to the
 * container when it is instantiated and removing it when destroyed. addPage inserts a page,
 * switches the mode, redraws and then calls the listener, so the listener runs after the new page
 * count is visible to the pager. onPageSelected fades in the selected page's direct children one
 * after another.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 新手引导页。开始只有一页（模式0）；加入后续引导页后进入多页模式（3），
 * 加入的是导入页时进入导入模式（2），并通知引导页已准备完毕
 */
public class GuidePagerAdapter extends PagerAdapter {

    public static final int MODE_SINGLE = 0;
    public static final int MODE_IMPORT = 2;
    public static final int MODE_PAGES = 3;

    public interface OnGuideFinishedListener {
        void onFinished();
    }

    private final Context context;
    private final List<View> pages;
    private int mode;
    private final OnGuideFinishedListener listener;

    public GuidePagerAdapter(Context context, List<View> pages, int mode, OnGuideFinishedListener listener) {
        this.context = context;
        // The list is copied, so later changes to the caller's list do not change the page count.
        this.pages = pages == null ? new ArrayList<View>() : new ArrayList<>(pages);
        this.mode = mode;
        this.listener = listener;
    }

    public int getMode() {
        return mode;
    }

    /**
     * @param index    插入的位置
     * @param isImport 插入的是否为导入数据页
     */
    public void addPage(View page, int index, boolean isImport) {
        // The index is clamped to 0..size: with 2 pages, index 10 appends at 2 and index -1
        // inserts at 0.
        index = Math.max(0, Math.min(index, pages.size()));
        pages.add(index, page);
        // Each add overwrites the mode, so the last page added decides it; the single-page mode is
        // never restored here.
        mode = isImport ? MODE_IMPORT : MODE_PAGES;
        notifyDataSetChanged();
        // Called after every add, not only the first.
        if (listener != null) {
            listener.onFinished();
        }
    }

    /**
     * 选中某页时，该页内容淡入
     */
    public void onPageSelected(int position) {
        if (position < 0 || position >= pages.size()) {
            return;
        }
        View page = pages.get(position);
        if (page instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) page;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                child.setAlpha(0f);
                // Child i starts after i × 120 ms and fades over 400 ms, so the third child starts
                // at 240 ms and is fully shown by 640 ms.
                child.animate().alpha(1f).setStartDelay(i * 120L).setDuration(400).start();
            }
        }
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = pages.get(position);
        // A view can have only one parent and addView throws if it already has one, so the page is
        // first detached from wherever it is.
        if (page.getParent() instanceof ViewGroup) {
            ((ViewGroup) page.getParent()).removeView(page);
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // Pages still in the list report their current index, so they shift after an insert;
        // removed views return POSITION_NONE so the pager drops them.
        int index = pages.indexOf(object);
        return index < 0 ? POSITION_NONE : index;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public Context getContext() {
        return context;
    }
}

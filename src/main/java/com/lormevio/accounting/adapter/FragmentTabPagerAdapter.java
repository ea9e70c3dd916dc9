/*
 * Pages for the home screen's bottom tabs. Each fragment is created from a class name and kept in
 * an array once the pager has it. notifySelected records the current tab and moves focus to it. A
 * page created later gets focus if it is the selected one. handleScroll gives early focus to a
 * page that is about to appear and has never had it.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.lormevio.accounting.jz.BaseStateFragment;

/**
 * 首页底部四个 tab 的页面，按类名创建 Fragment；选中的页获得焦点，其余失去焦点
 */
public class FragmentTabPagerAdapter extends FragmentPagerAdapter {

    private final Context context;
    private final String[] fragmentNames;
    private final Fragment[] fragments;
    /**
     * -1 until notifySelected is first called, so no page gets focus when it is instantiated.
     */
    private int selected = -1;

    public FragmentTabPagerAdapter(Context context, FragmentManager fm, String[] fragmentNames) {
        super(fm);
        this.context = context;
        this.fragmentNames = fragmentNames;
        this.fragments = new Fragment[fragmentNames.length];
    }

    @Override
    public Fragment getItem(int position) {
        // Creates a fresh instance from the class name each time it is called.
        return Fragment.instantiate(context, fragmentNames[position]);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // FragmentPagerAdapter reuses a fragment restored by the FragmentManager, so the one it
        // hands back is the one kept here.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments[position] = fragment;
        // A page created after notifySelected picks up focus here, since the loop in
        // notifySelected could not reach it.
        if (fragment instanceof BaseStateFragment && position == selected) {
            ((BaseStateFragment) fragment).setHasFocus(true);
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return fragmentNames.length;
    }

    public Fragment getFragment(int position) {
        // Null for an out-of-range index or a page the pager has not yet created.
        return position >= 0 && position < fragments.length ? fragments[position] : null;
    }

    /**
     * 通知页面选中：选中页获得焦点，其它页失去焦点
     */
    public void notifySelected(int position) {
        selected = position;
        for (int i = 0; i < fragments.length; i++) {
            if (fragments[i] instanceof BaseStateFragment) {
                BaseStateFragment f = (BaseStateFragment) fragments[i];
                if (i == position) {
                    f.setHasFocus(true);
                } else if (f.isHasFocus()) {
                    f.setHasFocus(false);
                }
            }
        }
    }

    /**
     * 滑动时，即将露出的页面若从未加载过，提前加载它的内容
     */
    public void handleScroll(int position, float positionOffset) {
        if (positionOffset <= 0f) {
            return;
        }
        // The page being revealed lies after a selected page, or is the page at position when the
        // drag comes from the other side. E.g. with tab 1 selected, position 1 at offset 0.3 gives
        // 2, and position 0 at offset 0.7 gives 0.
        int next = position == selected ? position + 1 : position;
        if (next < 0 || next >= fragments.length || next == selected) {
            return;
        }
        if (fragments[next] instanceof BaseStateFragment) {
            BaseStateFragment f = (BaseStateFragment) fragments[next];
            // Only pages that have never had focus are given it early; pages that have had it
            // before are left alone.
            if (!f.isHadFocused()) {
                f.setHasFocus(true);
            }
        }
    }
}

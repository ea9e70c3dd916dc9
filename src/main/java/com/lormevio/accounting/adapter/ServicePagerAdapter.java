/*
 * Pages fragments created by class name from types and titled from names. Each is cached per
 * position, so getFragment can hand one out before the ViewPager asks for it, and getItem reuses
 * the same cache. instantiateItem overwrites the slot with whatever FragmentManager returns, so
 * after a state restore the cache points to the restored fragment rather than a new one.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

/**
 * 发现页的各个分页，按类名创建 Fragment，标题为分页名称。
 * getFragment 在页面加入 ViewPager 之前也能拿到该页的 Fragment
 */
public class ServicePagerAdapter extends FragmentPagerAdapter {

    private final Context context;
    private final String[] types;
    private final String[] names;
    private final Fragment[] fragments;

    public ServicePagerAdapter(FragmentManager fm, Context context, String[] types, String[] names) {
        super(fm);
        this.context = context;
        this.types = types;
        this.names = names;
        // One slot per type. names may be null or shorter than types.
        this.fragments = new Fragment[types.length];
    }

    public Fragment getFragment(int position) {
        // An out-of-range position returns null instead of throwing.
        if (position < 0 || position >= fragments.length) {
            return null;
        }
        if (fragments[position] == null) {
            // Created lazily with no arguments and stored, so repeated calls return the same
            // instance.
            fragments[position] = Fragment.instantiate(context, types[position]);
        }
        return fragments[position];
    }

    @Override
    public Fragment getItem(int position) {
        return getFragment(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // 界面恢复时 FragmentManager 会交回已有的 Fragment，以它为准
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments[position] = fragment;
        return fragment;
    }

    @Override
    public int getCount() {
        return types.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A null or short names array gives an empty title for the missing positions.
        return names != null && position < names.length ? names[position] : "";
    }
}

/*
 * Pages the home tabs by class name. getItem builds a new fragment each time it is called, and
 * instantiateItem records the fragment actually attached at each position so getFragment can
 * return it. getFragment gives null for a page not yet instantiated. Titles are chosen by
 * comparing the page's class name.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.lormevio.accounting.jz.AccountFragment;
import com.lormevio.accounting.jz.FormsFragment;
import com.lormevio.accounting.jz.FormsFragment2;

/**
 * 首页"明细/报表"两个 tab 的页面
 */
public class TabPagerAdapter extends FragmentPagerAdapter {

    private final Context context;
    private final String[] pages;
    private final Fragment[] fragments;

    public TabPagerAdapter(FragmentManager fm, Context context, String[] pages) {
        super(fm);
        this.context = context;
        this.pages = pages;
        this.fragments = new Fragment[pages.length];
    }

    @Override
    public Fragment getItem(int position) {
        // Called through the superclass only when no fragment exists for the position; the array
        // is not filled here but in instantiateItem.
        return Fragment.instantiate(context, pages[position]);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass returns either a fragment FragmentManager already holds or one just made
        // by getItem; both are recorded.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments[position] = fragment;
        return fragment;
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    public Fragment getFragment(int position) {
        return position >= 0 && position < fragments.length ? fragments[position] : null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Example: AccountFragment's class name gives "明细", either forms fragment class gives
        // "报表", and any other name gives an empty title.
        String name = pages[position];
        if (AccountFragment.class.getName().equals(name)) {
            return "明细";
        } else if (FormsFragment2.class.getName().equals(name) || FormsFragment.class.getName().equals(name)) {
            return "报表";
        }
        return "";
    }
}

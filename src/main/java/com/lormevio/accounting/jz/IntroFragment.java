/*
 * Runs a first-launch guide screen. It stores a flag in preferences, fills a ViewPager through
 * GuidePagerAdapter with one page, and adds a second page after a delay posted on the host
 * StartActivity's handler. Page changes update a row of dot indicators, and on the last page the
 * dots are swapped for a start button that fades in after a delay. Skip and start clicks are
 * tracked with Analytics and reported to the listener as whether import was chosen. The host
 * activity must be a StartActivity, because its handler is reached through a cast.
 */
package com.lormevio.accounting.jz;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.GuidePagerAdapter;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.Utility2;

import java.util.ArrayList;
import java.util.List;

public class IntroFragment extends Fragment implements View.OnClickListener{

    private ViewPager pager;
    /**
     * Opaque ARGB colours indexed by page position. BackgroundTransformer reads them for the
     * current page and its neighbour.
     */
    private final int[] backgroundColors = new int[]{0xFFF98811,0xFFFEB724};
    private OnIntroActionListener listener;
    private GuidePagerAdapter adapter;

    public interface OnIntroActionListener {
        /**
         * true means the user picked the import action, and false means skip or plain start.
         */
        void onActionChosen(boolean inportCharge);
    }

    public void setListener(OnIntroActionListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_intro, container, false);

        // The flag is written each time the view is created, before any user action.
        Utility2.saveString(getContext(), "INTRO_VERSION_08", "1");

        pager = (ViewPager) rootView.findViewById(R.id.gallery);
        final LinearLayout dotContainer = (LinearLayout) rootView.findViewById(R.id.bottom_dot);
        final TextView intro_begin = (TextView) rootView.findViewById(R.id.intro_begin);
        rootView.findViewById(R.id.btn_next).setOnClickListener(this);
        intro_begin.setOnClickListener(this);

        List<View> pages = new ArrayList<>();
        pages.add(LayoutInflater.from(getContext()).inflate(R.layout.item_intro0, pager,false));
        // onFinished branches on the adapter's mode. Mode 2 shows the import button in place of
        // the dots. Mode 3 builds one 20dp dot per page, with the first dot selected.
        adapter = new GuidePagerAdapter(getContext(), pages, 0, new GuidePagerAdapter.OnGuideFinishedListener() {
            @Override
            public void onFinished() {
                if (adapter.getMode() == 2) {
                    intro_begin.setVisibility(View.VISIBLE);
                    intro_begin.setText("开始导入");
                    animateIn(intro_begin);
                    dotContainer.setVisibility(View.GONE);
                } else if (adapter.getMode() == 3) {
                    int size = Utility2.dpToPx(getActivity(),20);
                    for (int i = 0; i < adapter.getCount(); i++) {
                        ImageView item = new ImageView(getActivity());
                        item.setScaleType(ImageView.ScaleType.CENTER);
                        if (i == 0) {
                            item.setImageResource(R.drawable.ic_dian_sel);
                        } else {
                            item.setImageResource(R.drawable.ic_dian_nor);
                        }
                        dotContainer.addView(item, size, size);
                    }
                }
            }
        });
        pager.setAdapter(adapter);
        // ViewPager raises limits below 1 to its default of 1, so neighbouring pages are still
        // kept.
        pager.setOffscreenPageLimit(0);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                if(adapter.getMode() == 3){
                    // Reaching page 1 in mode 3 cancels any running fade and its pending start, so
                    // a half-faded button isn't left behind.
                    if (position == 1 && fadeAnimator != null) {
                        fadeAnimator.cancel();
                        if (fadeRunnable != null) {
                            ((StartActivity) getActivity()).getHandler().removeCallbacks(fadeRunnable);
                        }
                    }
                    adapter.onPageSelected(position);
                }
                // With no dots (mode 2, or before onFinished built them), count − 1 is −1 and
                // never matches, so the start button is hidden and the dot row is shown. With two
                // dots, position 1 counts as the last page.
                int count = dotContainer.getChildCount();
                if (count - 1 == position) {
                    intro_begin.setVisibility(View.VISIBLE);
                    intro_begin.setText("开始理家");
                    animateIn(intro_begin);
                    dotContainer.setVisibility(View.GONE);
                } else {
                    intro_begin.setVisibility(View.GONE);
                    dotContainer.setVisibility(View.VISIBLE);
                }
                for (int i = 0; i < count; i++) {
                    ImageView itemView = (ImageView) dotContainer.getChildAt(i);
                    if (i == position) {
                        itemView.setImageResource(R.drawable.ic_dian_sel);
                    } else {
                        itemView.setImageResource(R.drawable.ic_dian_nor);
                    }
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }
        });

        delayedPageRunnable = new Runnable() {
            @Override
            public void run() {
                // After 3500 ms the second layout is inserted at index 1. onDestroyView removes
                // this callback if the view goes away first.
                adapter.addPage(LayoutInflater.from(getContext()).inflate(R.layout.item_intro2, pager,false), 1, false);
            }
        };
        ((StartActivity) getActivity()).getHandler().postDelayed(delayedPageRunnable, 3500);

        return rootView;
    }

    private Runnable delayedPageRunnable;
    private Runnable fadeRunnable;
    private ViewPropertyAnimator fadeAnimator;
    private void animateIn(final View view) {
        final StartActivity activity = (StartActivity) getActivity();
        // Alpha is set to 0 at once, then after 1200 ms it animates to 1 over 1800 ms. The
        // runnable and animator are kept in fields so page selection can cancel them, and each
        // call replaces the previous ones.
        view.setAlpha(0);
        fadeRunnable = new Runnable() {
            @Override
            public void run() {
                fadeAnimator = view.animate().alpha(1).setDuration(1800);
                fadeAnimator.start();
            }
        };
        activity.getHandler().postDelayed(fadeRunnable, 1200);
    }

    // Blends the pager background between the colours of the current and the neighbouring page.
    @SuppressWarnings("deprecation")
    private class BackgroundTransformer implements ViewPager.PageTransformer {

        /**
         * Only the page whose view id equals the current index acts. The neighbour index is cur −
         * 1 for positive positions and cur + 1 for negative ones, clamped to the page range. E.g.
         * cur 0, position −0.5: neighbour 1, red 249 + (254 − 249) × 0.5 = 251.5, truncated to
         * 251.
         */
        @Override
        public void transformPage(View page, float position) {
            int cur = pager.getCurrentItem();
            if (page.getId() != cur) {
                return;
            }
            int currentColor = backgroundColors[cur];
            if (position == 0) {
                pager.setBackgroundColor(currentColor);
            } else {
                int offset = position > 0 ? 1 : -1;
                int left = Math.max(0, Math.min(cur - offset, adapter.getCount() - 1));
                int leftColor = backgroundColors[left];

                int blendRed = blendValues(Color.red(currentColor), Color.red(leftColor), position);
                int blendGreen = blendValues(Color.green(currentColor), Color.green(leftColor), position);
                int blendBlue = blendValues(Color.blue(currentColor), Color.blue(leftColor), position);
                pager.setBackgroundColor(Color.argb(0xFF, blendRed, blendGreen, blendBlue));
            }
        }

        private int blendValues(int from, int to, float ratio) {
            // The absolute ratio makes both swipe directions move toward the neighbour's colour,
            // and the int cast truncates the result.
            return (int) (from + (to - from) * Math.abs(ratio));
        }
    }

    @Override
    public void onDestroyView() {
        // Removes the pending page insertion so it can't run against a destroyed view.
        if (delayedPageRunnable != null) {
            ((StartActivity) getActivity()).getHandler().removeCallbacks(delayedPageRunnable);
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_next:
                Analytics.trackEvent(getContext(), "new_guide_skip","新手引导—跳过");
                if (listener != null) {
                    listener.onActionChosen(false);
                }
                break;
            case R.id.intro_begin:
                if(listener != null){
                    // Only mode 2 reports import (true). Every other mode reports a plain start,
                    // the same value as skip.
                    if (adapter.getMode() == 2) {
                        Analytics.trackEvent(getContext(), "new_guide_inport","新手引导—开始导入");
                        listener.onActionChosen(true);
                    }else{
                        Analytics.trackEvent(getContext(), "new_guide_account","新手引导—开始理家");
                        listener.onActionChosen(false);
                    }
                }
                break;
            default:
                break;
        }
    }
}

/*
 * Shows ad pages as a tab strip above a ViewPager, with one page for each AdPage whose show type
 * is 2. setAds filters the pages and builds a fresh adapter. It then builds custom tabs from the
 * titles and subtitles, sizes a sliding indicator to the screen width divided by the tab count,
 * and fills the current page. The nested adapter creates one LinearLayout per page up front and
 * fills it on demand in loadPage. loadPage turns AdItem2 entries into ad views through an Rx
 * chain, appends them with dividers and adds a "more" footer while a page still has hidden ads.
 * Each page change recolors the tabs, loads the new page once, logs an event and slides the
 * indicator. Each page layout resizes the whole view to the current page's height plus the tab
 * strip height.
 */
package com.lormevio.accounting.ad.adview;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.reactivex.Flowable;
import io.reactivex.FlowableSubscriber;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ad.AdType;
import com.lormevio.accounting.ad.model.AdItem2;
import com.lormevio.accounting.ad.model.AdPage;
import com.lormevio.accounting.ad.view.AdView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.jz.JZApp;

import java.util.ArrayList;
import java.util.List;

import org.reactivestreams.Subscription;

public class AdPagerView extends LinearLayout {
    private ViewPager pager;
    private AdPageAdapter pageAdapter;
    /**
     * After setAds this holds only the show-type-2 pages, so its indices match pager positions and
     * tab indices.
     */
    private List<AdPage> ads;
    /**
     * A disposed CompositeDisposable disposes anything added to it afterwards, so
     * onAttachedToWindow replaces it with a new one after a detach.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * "service" selects fixed theme colors in setupTabs, createTabView and updateTabColors, and
     * any other value selects skin colors. Set it before setAds, because the tabs are built there.
     */
    private String adPos;
    private TabLayout tabLayout;
    private View indicator;
    private Context context;
    /**
     * Screen width divided by tab count, which is also the distance the indicator moves per page.
     */
    private int indicatorWidth;

    public AdPagerView(Context context) {
        super(context);
        init(context);
    }

    public AdPagerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AdPagerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        setOrientation(VERTICAL);
        // The layout is attached to this view, so the findViewById lookups below find its children
        // directly.
        LayoutInflater.from(context).inflate(R.layout.ad_pager_view, this, true);
        tabLayout = findViewById(R.id.ad_page_title);
        pager = findViewById(R.id.ad_pager);
        indicator = findViewById(R.id.indicator_icon);
        // With the pager linked, setting an adapter makes TabLayout rebuild its tabs from that
        // adapter. This is why setAds builds the custom tabs only after setupAdapter.
        tabLayout.setupWithViewPager(pager);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTabColors();
                // Indexing ads by pager position works only because setupAdapter removes pages
                // that have no pager page.
                List<AdItem2> items = ads.get(position).getAdItems();
                // clear is false, so a page that already holds ad views keeps them when revisited
                // instead of being rebuilt.
                pageAdapter.loadPage(position, items, false);
                EventTracker.onEvent(AdPagerView.this.context, ads.get(position).getEventId(), null);
                // The indicator moves by whole tab widths. For example, with 4 tabs on a 1080 px
                // screen the width is 270, and selecting page 2 slides it to 540.
                indicator.animate().translationX(position * indicatorWidth).setDuration(200).start();
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        if (disposables.isDisposed()) {
            disposables = new CompositeDisposable();
        }
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (!disposables.isDisposed()) {
            disposables.dispose();
        }
        super.onDetachedFromWindow();
    }

    public void setAds(List<AdPage> ads) {
        // A null or empty list leaves the current pages, tabs and adapter unchanged.
        if (ads == null || ads.isEmpty()) {
            return;
        }
        this.ads = ads;
        setupAdapter();
        collectTitles();
        updateIndicator();
        // Filtering can leave no show-type-2 pages, and then no page is loaded.
        if (this.ads.isEmpty()) {
            return;
        }
        pageAdapter.clearPages();
        // Only the current page is filled now, with clear set to true. Other pages load when they
        // are first selected.
        int currentIndex = pager.getCurrentItem();
        List<AdItem2> items = this.ads.get(currentIndex).getAdItems();
        pageAdapter.loadPage(pager.getCurrentItem(), items, true);
    }

    public void setAdPos(String adPos) {
        this.adPos = adPos;
    }

    private void setupAdapter() {
        // Only pages with show type 2 become pager pages, and ads keeps just those pages so tab,
        // page and AdPage indices stay aligned.
        List<AdPage> pages = new ArrayList<>();
        for (AdPage data : ads) {
            if (data.getShowType() == 2) {
                pages.add(data);
            }
        }
        ads = pages;
        // The adapter creates every page layout in its constructor, so the page count is fixed
        // until the next setAds.
        pageAdapter = new AdPageAdapter(context, this, pages.size());
        pager.setAdapter(pageAdapter);
    }

    private void collectTitles() {
        List<String> mains = new ArrayList<>();
        List<String> subs = new ArrayList<>();

        for (AdPage data : ads) {
            mains.add(data.getTitle());
            // Empty subtitles are skipped, so subs can be shorter than mains, and its indices then
            // no longer match.
            if (!TextUtils.isEmpty(data.getSubTitle())) {
                subs.add(data.getSubTitle());
            }
        }
        setupTabs(mains, subs);
    }

    private void setupTabs(List<String> mains, List<String> subs) {
        // A single page needs no tab strip, so the strip is hidden.
        if (mains.size() <= 1) {
            tabLayout.setVisibility(GONE);
            return;
        }
        tabLayout.setVisibility(VISIBLE);
        // Subtitles appear only when every page has one. For example, 3 titles with 2 subtitles
        // gives showSub false, a 45 dp strip, and no subtitles at all.
        boolean showSub = mains.size() == subs.size();
        ViewGroup.LayoutParams params = tabLayout.getLayoutParams();
        params.height = AppUtils.dip2px(context, showSub ? 65 : 45);
        tabLayout.setLayoutParams(params);
        // When showSub is false, the second slot stays null and createTabView hides the subtitle
        // view.
        String[][] titles = new String[mains.size()][2];
        for (int i = 0; i < mains.size(); i++) {
            titles[i][0] = mains.get(i);
            if (showSub) {
                titles[i][1] = subs.get(i);
            }
        }
        // This clears the tabs that TabLayout generated from the adapter before the custom ones
        // are added.
        tabLayout.removeAllTabs();
        for (String[] title : titles) {
            View tabView = createTabView(title[0], title[1], showSub);
            TabLayout.Tab newTab = tabLayout.newTab().setCustomView(tabView);
            tabLayout.addTab(newTab);
        }
        // Up to 4 tabs share the width in fixed mode. With 5 or more, the strip scrolls.
        if (tabLayout.getTabCount() > 4) {
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        } else {
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
        }
        if (TextUtils.equals(adPos, "service")) {
            tabLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        } else {
            tabLayout.setBackgroundColor(AppUtils.getSkinColor(context, R.color.skin_color_bg_white));
        }
        updateTabColors();
    }

    private View createTabView(String main, String sub, boolean bold) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View tabView = inflater.inflate(R.layout.service_pager_title, this, false);
        // The tab count here is the number of tabs added so far. The quarter-screen width
        // therefore applies from the sixth tab on, and earlier tabs keep their layout width.
        if (tabLayout.getTabCount() > 4) {
            // Inflating with this LinearLayout as the root gives the tab view
            // LinearLayout.LayoutParams, which makes this cast valid.
            LayoutParams params = (LayoutParams) tabView.getLayoutParams();
            params.width = context.getResources().getDisplayMetrics().widthPixels / 4;
            tabView.setLayoutParams(params);
        }

        TextView tabMain = tabView.findViewById(R.id.tab_main);
        TextView tabSub = tabView.findViewById(R.id.tab_sub);
        tabMain.setText(main);
        tabSub.setText(sub);
        tabMain.setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL);
        tabSub.setVisibility(TextUtils.isEmpty(sub) ? GONE : VISIBLE);
        // The main text color set here is overwritten by updateTabColors once all tabs exist. Only
        // the subtitle keeps this color.
        if (TextUtils.equals(adPos, "service")) {
            int primary = ContextCompat.getColor(context, R.color.text_primary);
            int second = ContextCompat.getColor(context, R.color.text_second);
            tabMain.setTextColor(primary);
            tabSub.setTextColor(second);
        }
        return tabView;
    }

    /**
     * Colors each tab's main text by whether that tab is selected. It runs after the tabs are
     * built and again on every page change.
     */
    private void updateTabColors() {
        int normal;
        int checked;
        if (TextUtils.equals(adPos, "service")) {
            normal = ContextCompat.getColor(context, R.color.text_second);
            checked = ContextCompat.getColor(context, R.color.text_third);
        } else {
            normal = AppUtils.getSkinColor(context, R.color.skin_color_text_second);
            checked = AppUtils.getSkinColor(context, R.color.skin_color_text_third);
        }
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                View tabView = tab.getCustomView();
                if (tabView != null) {
                    TextView main = tabView.findViewById(R.id.tab_main);
                    main.setTextColor(tab.isSelected() ? checked : normal);
                }
            }
        }
    }

    private void updateIndicator() {
        // Nothing to size when no tabs were added.
        if (tabLayout.getTabCount() == 0) {
            return;
        }
        // Uses the screen width rather than this view's width. For example, 1080 px across 3 tabs
        // gives 360 px.
        indicatorWidth = AppUtils.getScreenWidth() / tabLayout.getTabCount();
        // The cast requires the indicator's parent in ad_pager_view to be a RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) indicator.getLayoutParams();
        params.width = indicatorWidth;
        indicator.setLayoutParams(params);
        // Moves the indicator back to the first tab's slot for the new tab set.
        indicator.animate().translationX(0).setDuration(200).start();
    }

    /**
     * Serves a fixed number of page layouts that are created once and reused. Per-page state lives
     * in hasMore, keyed by position.
     */
    private static class AdPageAdapter extends PagerAdapter {
        private int pageCount;
        /**
         * instantiateItem returns the same layout every time, and destroyItem only detaches it.
         * Loaded ad views therefore survive paging away.
         */
        private SparseArray<LinearLayout> pageViews = new SparseArray<>();
        /**
         * Starts true for each page. It turns false once an item on that page fits within its show
         * count, or when "more" is clicked.
         */
        private SparseBooleanArray hasMore = new SparseBooleanArray();
        private Context context;
        private AdPagerView pagerView;
        /**
         * Height in pixels used by adjustHeight when the page layout is not visible.
         */
        private int defaultHeight = 300;

        AdPageAdapter(Context context, AdPagerView view, int count) {
            this.context = context;
            this.pagerView = view;
            this.pageCount = count;
            fillPages();
        }

        private void fillPages() {
            for (int i = 0; i < pageCount; i++) {
                pageViews.put(i, createPageLayout(i));
                hasMore.put(i, true);
            }
        }


        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            // Each page object is its layout view itself.
            return view == o;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, final int position) {
            // Adding the reused layout again depends on destroyItem having removed it from the
            // container first.
            LinearLayout layout = pageViews.get(position);
            container.addView(layout);
            return layout;
        }

        private LinearLayout createPageLayout(final int position) {
            final LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(VERTICAL);
            layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            // Only the current page resizes the pager, so layout passes in off-screen pages do not
            // change its height.
            layout.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (pagerView.pager.getCurrentItem() == position) {
                        adjustHeight(layout);
                    }
                }
            });
            return layout;
        }

        /**
         * Empties every page but leaves hasMore unchanged.
         */
        void clearPages() {
            int size = pageViews.size();
            for (int i = 0; i < size; i++) {
                LinearLayout layout = pageViews.valueAt(i);
                layout.removeAllViews();
            }
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        public void loadPage(final int position, List<AdItem2> ads, boolean clear) {
            final LinearLayout layout = pageViews.get(position);
            // An empty item list leaves the page's existing contents in place.
            if (ads == null || ads.isEmpty()) {
                return;
            }
            // 如果 不需要清空，且已有广告，则不加载
            if (!clear && layout.getChildCount() > 0) {
                return;
            }
            layout.removeAllViews();
            layout.setVisibility(VISIBLE);
            // Drops items that have no type or no ads, builds one view per item, and adds the
            // views in order. JZApp.workerFThreadChange supplies the thread switching.
            Flowable.fromIterable(ads).filter(new Predicate<AdItem2>() {
                @Override
                public boolean test(AdItem2 adItem2) throws Exception {
                    return adItem2.getAdType() != null && adItem2.getAdList() != null && adItem2.getAdList().size() > 0;
                }
            }).map(new Function<AdItem2, AdView.AdViewItem>() {
                @Override
                public AdView.AdViewItem apply(AdItem2 ad) throws Exception {
                    AdView.AdViewItem item = AdView.createAdView(context, ad);
                    item.adType = ad.getAdType();
                    // extraCount carries the item's show count, and -1 means all of its ads are
                    // shown.
                    item.extraCount = ad.getShowCount();
                    if (ad.getAdType() == AdType.BANNER) {
                        item.setBannerShowType2(ad.getShowCount());
                    }
                    return item;
                }
            }).compose(JZApp.workerFThreadChange()).subscribe(new FlowableSubscriber<AdView.AdViewItem>() {
                @Override
                public void onSubscribe(Subscription s) {
                    // Requests everything at once, so every item is delivered without flow
                    // control.
                    s.request(Long.MAX_VALUE);
                }

                @Override
                public void onNext(AdView.AdViewItem item) {
                    int loadCount = item.extraCount;
                    // hasMore is per page, not per item. For example, with a show count of 3, an
                    // item with 5 ads keeps it true and shows 3. An item with 3 ads, or a show
                    // count of -1, sets it false, and every later item on that page then shows all
                    // its ads.
                    if (item.ads.size() <= loadCount || loadCount == -1) {
                        hasMore.put(position, false);
                    }
                    // only the first loadCount ads are shown until "more" is clicked
                    loadCount = hasMore.get(position) && loadCount < item.ads.size() ? loadCount : item.ads.size();
                    if (item.view instanceof AdBannerView) {
                        ((AdBannerView) item.view).setBannerShowType(item.bannerShowType);
                    }
                    // The ad views always receive "service" as their position, whatever adPos this
                    // pager has.
                    item.view.setData(item.ads.subList(0, loadCount), "service");
                    layout.addView((View) item.view);
                    // A divider follows each view, and onComplete removes the last one.
                    layout.addView(createDivider());
                }

                @Override
                public void onError(Throwable t) {
                    // On error the views already added stay, and onComplete does not run. The
                    // trailing divider then remains and no footer is added.
                    new Logger().d("updatePageData failed->", t);
                }

                @Override
                public void onComplete() {
                    // Drops the divider after the last view. If every item was filtered out there
                    // are no children to drop.
                    if (layout.getChildCount() > 0) {
                        layout.removeViewAt(layout.getChildCount() - 1);
                    }
                    if (hasMore.get(position)) {
                        // The footer is added after the last divider has been removed, so it sits
                        // directly under the last ad view.
                        View footMore = LayoutInflater.from(context).inflate(R.layout.list_foot_more, layout, false);
                        layout.addView(footMore);
                        footMore.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // hasMore is cleared before the reload, so each item shows all its
                                // ads and the footer is not added again. clear is true because the
                                // page already has children.
                                hasMore.put(position, false);
                                loadPage(position, ads, true);
                            }
                        });
                    }
                }
            });
        }

        private View createDivider() {
            View divider = new View(context);
            divider.setBackgroundColor(ContextCompat.getColor(context, R.color.color_def_bg));
            divider.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.dip2px(context, 8)));
            return divider;
        }

        /**
         * Runs after the current layout pass. Measuring with 0 as both specs means UNSPECIFIED,
         * which gives the content's natural height. The new height is the page height plus the tab
         * strip height.
         */
        private void adjustHeight(final ViewGroup layout) {
            layout.post(new Runnable() {
                @Override
                public void run() {
                    int pageHeight = defaultHeight;
                    if (layout.getVisibility() == VISIBLE) {
                        layout.measure(0, 0);
                        pageHeight = layout.getMeasuredHeight();
                    }
                    pagerView.tabLayout.measure(0, 0);
                    int realHeight = pageHeight + pagerView.tabLayout.getMeasuredHeight();
                    ViewGroup.LayoutParams params = pagerView.getLayoutParams();
                    // Setting the params triggers another layout and another layout-change
                    // callback. Checking for a change first stops this from repeating endlessly.
                    if (params.height != realHeight) {
                        params.height = realHeight;
                        pagerView.setLayoutParams(params);
                    }
                }
            });
        }
    }
}

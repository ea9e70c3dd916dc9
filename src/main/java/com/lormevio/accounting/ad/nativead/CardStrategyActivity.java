/*
 * Shows a tabbed screen of card ads: a row of tab TextViews in a horizontal scroll view drives a
 * ViewPager with one page per tab. Each page is a ListView of ad items fetched from the network
 * API in pages of 20. Per-tab state lives in CardPage objects held by the pager adapter, so each
 * tab's list adapter, loaded items, paging counters and scroll position survive when the pager
 * destroys and recreates its page views. Each list adapter requests its first page when created
 * and asks for further pages as the user scrolls near the end, and clicking an item hands its link
 * to AdClicker.
 */
package com.lormevio.accounting.ad.nativead;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ad.AdClicker;
import com.lormevio.accounting.adapter.BaseListAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ImageTransforms;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.net.NetResponse;
import com.skin.core.SkinManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class CardStrategyActivity extends BaseActivity {
    /**
     * Number of items requested per network page.
     */
    private static final int PAGE_SIZE = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_card_strategy);
        setSupportActionBar(findViewById(R.id.toolbar));

        final ViewPager pager = findViewById(R.id.ad_card_pager);
        final ViewGroup tabs = findViewById(R.id.ad_card_tabs);
        final HorizontalScrollView scrollView = findViewById(R.id.ad_scroll_view);
        // One pager page per child of the tab container, and every child is cast to TextView.
        pager.setAdapter(new CardPagerAdapter(this, tabs.getChildCount()));

        final View indicator = findViewById(R.id.ad_title_indicator);
        final int textThirdColor = SkinManager.getInstance().getSkinConfig().getColor("skin_color_text_third");
        final int textPrimaryColor = SkinManager.getInstance().getSkinConfig().getColor("skin_color_text_primary");
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Slides the indicator by whole indicator widths; with a width of 120 px, position
                // 2 moves it to 240 px.
                indicator.animate().translationX(indicator.getWidth() * position).start();
                for (int i = 0, count = tabs.getChildCount(); i < count; i++) {
                    TextView textView = (TextView) tabs.getChildAt(i);
                    textView.setTextColor(i == position ? textThirdColor : textPrimaryColor);
                    if (i == position) {
                        // keep the selected tab centered
                        int x = textView.getLeft() + textView.getWidth() / 2 - scrollView.getWidth() / 2;
                        scrollView.smoothScrollTo(x, 0);
                    }
                }
            }
        });

        for (int i = 0, count = tabs.getChildCount(); i < count; i++) {
            final int index = i;
            TextView textView = (TextView) tabs.getChildAt(i);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a tab only selects its page; the page change listener then updates
                    // the colours, the indicator and the scroll.
                    pager.setCurrentItem(index);
                }
            });
        }
    }

    /**
     * Paging and view state for one tab, kept for the pager adapter's lifetime so that it outlives
     * the ListView showing it.
     */
    private static class CardPage {
        int tabIndex;
        /**
         * Page number from the last successful response, 1 before any response; the next request
         * asks for this plus one.
         */
        int nextPage = 1;
        int scrollPosition = 0;
        boolean noMoreData = false;
        /**
         * True while a request is in flight, so getView does not start a second one.
         */
        boolean loading = false;
        BaseListAdapter<NativeAdList.NativeAdItem> adapter;

        CardPage(int index) {
            this.tabIndex = index;
        }
    }

    private static class CardListAdapter extends BaseListAdapter<NativeAdList.NativeAdItem> {
        private CardPage page;

        CardListAdapter(Context context, CardPage page) {
            super(context);
            this.page = page;
            // Creating the adapter immediately requests page 1, so each tab loads only once its
            // page is first instantiated.
            loadPage(1);
        }

        List<NativeAdList.NativeAdItem> getData() {
            return getItems();
        }

        void updateData(List<NativeAdList.NativeAdItem> items, boolean append) {
            setItems(items, append);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getInflater().inflate(R.layout.list_ad_card_strategy_item, parent, false);
            }

            TextView titleView = (TextView) ViewFinder.find(convertView, R.id.ad_title);
            TextView descView = (TextView) ViewFinder.find(convertView, R.id.ad_desc);
            ImageView imageView = (ImageView) ViewFinder.find(convertView, R.id.ad_image);

            final NativeAdList.NativeAdItem item = getData().get(position);
            titleView.setText(item.getTitle());
            descView.setText(item.getDescription());
            // Images are tagged with this adapter so destroyItem can cancel pending loads for the
            // page; corners are rounded by 5 dp.
            Picasso.with(getContext())
                    .load(AppUtils.formatImageUrl(item.getImage()))
                    .tag(this)
                    .transform(new ImageTransforms.RoundedCornerTransform(AppUtils.dp2px(getContext(), 5.0F)))
                    .into(imageView);
            // load the next page when the list nears its end
            if (position > getCount() - 4 && !page.noMoreData && !page.loading) {
                // With 20 items, positions 17, 18 and 19 exceed 16 and trigger the next request,
                // unless the last page was reached or a load is already running.
                loadPage(page.nextPage + 1);
            }
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AdClicker.openAd(getContext(), item.getTitle(), item.getLink(), null, null, null);
                }
            });

            return convertView;
        }

        @Nullable
        @Override
        public CharSequence[] getAutofillOptions() {
            return new CharSequence[0];
        }

        private void loadPage(final int pageNo) {
            // The context must be a BaseActivity, which keeps the subscription's disposable.
            BaseActivity activity = (BaseActivity) getContext();
            // Set before subscribing so that repeated getView calls during the request do not
            // issue duplicates.
            page.loading = true;
            activity.addDisposable(JZApp.getJzNetApi()
                    .getCardStrategy(page.tabIndex, PAGE_SIZE, pageNo)
                    .compose(JZApp.workerSIOThreadChange())
                    .subscribe(new Consumer() {
                        @Override
                        public void accept(Object o) throws Exception {
                            handleResponse((NetResponse) o);
                        }

                        public void handleResponse(NetResponse<NativeAdList> response) throws Exception {
                            if (response.isSuccess()) {
                                NativeAdList data = response.getResult();
                                // Page 1 replaces the list and any later page is appended; a
                                // response for page 3 appends and sets nextPage to 3, so the next
                                // request is for page 4.
                                page.nextPage = data.getPage();
                                page.noMoreData = data.isLastPage();
                                CardListAdapter.this.updateData(data.getItems(), data.getPage() != 1);
                            }
                            // Cleared even on an unsuccessful response, so a later scroll near the
                            // end asks for the same page again.
                            page.loading = false;
                        }
                    }, new Consumer() {
                        @Override
                        public void accept(Object o) throws Exception {
                            handleError((Throwable) o);
                        }

                        public void handleError(Throwable throwable) throws Exception {
                            // Paging state is left as it was, so after the toast the next scroll
                            // near the end retries the same page.
                            page.loading = false;
                            new Logger("CardStrategyActivity").d("load CardStrategy data failed!", throwable);
                            ((BaseActivity) getContext()).showToast("数据加载失败");
                        }
                    }));
        }
    }

    private static class CardPagerAdapter extends PagerAdapter {
        private Context context;
        private List<CardPage> pages;

        CardPagerAdapter(Context context, int count) {
            this.context = context;
            // Every tab's state is created up front, but its list adapter, and with it the first
            // request, only when its page is first instantiated.
            this.pages = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                pages.add(new CardPage(i));
            }
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A new ListView is built each time while the tab's adapter is reused, so items
            // already loaded are not requested again.
            ListView listView = new ListView(context);
            container.addView(listView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            CardPage page = pages.get(position);
            if (page.adapter == null) {
                page.adapter = new CardListAdapter(context, page);
            }
            listView.setAdapter(page.adapter);
            // Restores the first visible row saved by destroyItem.
            listView.setSelection(page.scrollPosition);
            listView.setVerticalScrollBarEnabled(false);
            return listView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ListView listView = (ListView) object;
            CardPage page = pages.get(position);
            // Saves the scroll position before the view is dropped, then cancels image loads
            // tagged with this page's adapter.
            page.scrollPosition = listView.getFirstVisiblePosition();
            Picasso.with(context).cancelTag(page.adapter);
            container.removeView(listView);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The ListView returned by instantiateItem serves as its own key object.
            return view == object;
        }

    }
}

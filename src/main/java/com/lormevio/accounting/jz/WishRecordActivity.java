/*
 * Shows the current user's wishes in a two-page pager (unfinished on page 0, finished on page 1),
 * or an empty screen with an add button when the user has none. Loading the finished and
 * unfinished counts drives bindWishCounts, which either sets up the pager, tabs and adapter or
 * shows the empty layout. Page changes, tab clicks and events from the app's settings event stream
 * reload counts or wish lists. loadWishData adds each wish's summed charges before handing the
 * list to the adapter. The field wish remembers the last selected wish, and its status picks the
 * page opened after a reload.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Flowable;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.adapter.WishPagerAdapter;
import com.lormevio.accounting.model.WishItem;
import com.lormevio.accounting.model.WishSelection;
import com.lormevio.accounting.data.WishData;
import com.lormevio.accounting.db.Wish;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.Utility2;
import com.skin.loader.SkinConfig;
import com.skin.loader.SkinManager;

import java.util.List;

public class WishRecordActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Page flags given to WishPagerAdapter; bindWishCounts picks one from the two counts.
     */
    public static final int PAGE_ACTIVE = 0;
    public static final int PAGE_FINISHED = 1;
    public static final int PAGE_ALL = 2;


    /**
     * Set only by WishSelection events. While it is null, bindWishCounts treats the state as
     * unfinished and opens page 0.
     */
    private Wish wish;

    private ViewPager wishPager;
    private View contentView;
    private WishPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wish_record);
        // The first count load asks for page 0.
        loadWishCount(true);
        // The subscription is registered through addDisposable, so it shares the activity's
        // disposable handling with the data loads.
        addDisposable(JZApp.getSettings().getEvents().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                if (o instanceof WishSelection) {
                    final WishSelection wishSelection = (WishSelection) o;
                    wish = wishSelection.wish;
                    // Position 2 maps to active false, so the pager opens on page 1. Any other
                    // position opens page 0.
                    loadWishCount(wishSelection.position != 2);
                } else if (o instanceof WishItem) {
                    // Counts reload for every WishItem. Only an item whose name equals this
                    // class's name also opens the detail screen, with the item's money as the
                    // charge.
                    loadWishCount(true);
                    final WishItem wishItem = (WishItem) o;
                    final String myName = WishRecordActivity.class.getName();
                    if (wishItem.name.equals(myName)) {
                        final Wish wish = wishItem.wish.getWish();
                        final boolean active = wishItem.flag;
                        final double charge = wishItem.wish.getMoney();
                        final Intent intent = WishDetailActivity.newIntent(asContext(),
                                wish, charge, false, active);
                        startActivity(intent);
                    }
                }
            }
        }));
    }

    /**
     * On failure the toast is shown and the activity finishes, unlike loadWishData, which only
     * shows a toast.
     */
    private void loadWishCount(final boolean active) {
        addDisposable(DaoManager2.getInstance().getWishDao()
                .countWishes(this, JZApp.loadCurrentUser())
                .compose(JZApp.<Pair<Integer, Integer>>getSingleTransformer())
                .subscribe(new Consumer<Pair<Integer, Integer>>() {
                    @Override
                    public void accept(Pair<Integer, Integer> wishCount) {
                        bindWishCounts(wishCount, active);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.d("getWishCount failed->" + throwable);
                        showToastDebounced("读取数据失败");
                        finish();
                    }
                }));
    }

    /**
     * Runs after every count load, so views are looked up again and a new adapter is built each
     * time. first is read as the unfinished count and second as the finished count: (3,0) gives
     * PAGE_ACTIVE, (0,2) gives PAGE_FINISHED, (3,2) gives PAGE_ALL.
     */
    private void bindWishCounts(Pair<Integer, Integer> wishCount, boolean active) {
        contentView = findViewById(R.id.container);
        final Toolbar toolbar = ViewFinder.findViewCached(contentView, R.id.toolbar);
        setSupportActionBar(toolbar);
        final boolean hasWish = wishCount.first > 0 || wishCount.second > 0;
        if (hasWish) {
            applyToolbarBackground(true);
            ViewFinder.findViewCached(contentView, R.id.wish_empty_container).setVisibility(View.GONE);
            ViewFinder.findViewCached(contentView, R.id.wish_list_container).setVisibility(View.VISIBLE);
            ViewFinder.findViewCached(contentView, R.id.iv_add_wish).setVisibility(View.VISIBLE);
            ViewFinder.findViewCached(contentView, R.id.wish_finish_no).setOnClickListener(this);
            ViewFinder.findViewCached(contentView, R.id.wish_finish_yes).setOnClickListener(this);
            ViewFinder.findViewCached(contentView, R.id.iv_add_wish).setOnClickListener(this);
            wishPager = ViewFinder.findViewCached(contentView, R.id.wish_list_pager);
            int pageFlag;
            if (wishCount.first > 0 && wishCount.second == 0) {
                //显示active
                pageFlag = PAGE_ACTIVE;
            } else if (wishCount.first == 0 && wishCount.second > 0) {
                //显示finished
                pageFlag = PAGE_FINISHED;
            } else if (wishCount.first > 0 && wishCount.second > 0) {
                //都展示
                pageFlag = PAGE_ALL;
            } else {
                //不显示
                pageFlag = PAGE_ACTIVE;
            }
            pagerAdapter = new WishPagerAdapter(this, pageFlag);
            wishPager.setAdapter(pagerAdapter);
            // Jumps without animation: active true selects item 0, false selects item 1.
            wishPager.setCurrentItem(active ? 0 : 1, false);
            wishPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Page 0 holds unfinished wishes, so position 0 loads with active true and
                    // position 1 with false.
                    loadWishData(position == 0);
                    updateTabIndicator(position == 0);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        } else {
            applyToolbarBackground(false);
            ViewFinder.findViewCached(contentView, R.id.wish_empty_container).setVisibility(View.VISIBLE);
            ViewFinder.findViewCached(contentView, R.id.wish_list_container).setVisibility(View.GONE);
            ViewFinder.findViewCached(contentView, R.id.iv_add_wish).setVisibility(View.GONE);
            ViewFinder.findViewCached(contentView, R.id.tv_add_wish).setOnClickListener(this);
        }
        // This runs after the page was set from active and can override it. For example, a
        // WishSelection at position 2 whose wish has status 0 first selects page 1, then reloads
        // page 0.
        if (hasWish) {
            updateTabIndicator(wish == null || wish.getStatus() == 0);
            loadWishData(wish == null || wish.getStatus() == 0);

        }
    }

    /**
     * With isColor true, the toolbar takes the skin's white color and the window uses
     * applyWindowBackground. With false and no skin enabled, the toolbar becomes transparent and
     * the window uses the skin config's "bg_open_wish_activity" drawable, falling back to
     * skin_bg_activity when that drawable is null.
     */
    private void applyToolbarBackground(boolean isColor) {
        if (!isColor) {
            if (!SkinManager.getInstance().isSkinEnabled()) {
                Toolbar toolbar = ViewFinder.findViewCached(contentView, R.id.toolbar);
                toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
                Drawable window_bg = SkinManager.getInstance().getConfig().getDrawable("bg_open_wish_activity");
                if (window_bg == null) {
                    window_bg = ContextCompat.getDrawable(this, R.drawable.skin_bg_activity);
                }
                getWindow().setBackgroundDrawable(window_bg);
            } else {
                applyWindowBackground();
            }
        } else {
            Toolbar toolbar = ViewFinder.findViewCached(contentView, R.id.toolbar);
            toolbar.setBackgroundColor(Utility2.getSkinColor(this, R.color.skin_color_bg_white));
            applyWindowBackground();
        }
    }

    private void loadWishData(final boolean active) {
        //把数据读取出来，然后显示
        final DaoManager2 daoManager2 = DaoManager2.getInstance();
        // The single list is flattened into one wish at a time, mapped to WishData and collected
        // back by toList. The order of wishes is kept because only one list is emitted.
        addDisposable(daoManager2.getWishDao().loadWishes(this, JZApp.loadCurrentUser(), active)
                .toFlowable()
                .flatMap(new Function<List<Wish>, Flowable<Wish>>() {
                    @Override
                    public Flowable<Wish> apply(List<Wish> wishes) throws Exception {
                        return Flowable.fromIterable(wishes);
                    }
                })
                .map(new Function<Wish, WishData>() {
                    @Override
                    public WishData apply(Wish wish) throws Exception {
                        // blockingGet waits for each charge sum inside the map step, so sums are
                        // computed one after another.
                        double money = daoManager2.getWishChargeDao()
                                .sumCharge(asContext(), wish.getWishId())
                                .blockingGet();
                        return new WishData(wish, money);
                    }
                })
                .toList()
                .compose(JZApp.<List<WishData>>getSingleIoTransformer())
                .subscribe(new Consumer<List<WishData>>() {
                    @Override
                    public void accept(List<WishData> wishDataList) {
                        showWishList(wishDataList, active);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // A failure only shows the toast; the screen stays open with its current
                        // pages.
                        logger.d("loadWishData failed->", throwable);
                        showToastDebounced("读取数据失败");
                    }
                }));
    }


    private void showWishList(List<WishData> wishDataList, final boolean active) {
        // The pager moves to the loaded page before its content is replaced.
        wishPager.setCurrentItem(active ? 0 : 1);
        pagerAdapter.updateWishes(wishDataList, active);

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both add buttons open AddWishActivity with null, meaning no existing wish.
            case R.id.iv_add_wish:
            case R.id.tv_add_wish:
                final Intent intent = AddWishActivity.newIntent(this, null);
                startActivity(intent);
                break;
            case R.id.wish_finish_no:
                // Changing the page fires onPageSelected, which reloads that page's data and
                // redraws the tabs. When the page is already shown, only this direct indicator
                // update takes effect.
                updateTabIndicator(true);
                wishPager.setCurrentItem(0);
                break;

            case R.id.wish_finish_yes:
                updateTabIndicator(false);
                wishPager.setCurrentItem(1);
                break;
        }
    }

    /**
     * noDone true gives the unfinished tab the skin_color_text_third color and the finished tab
     * skin_color_text_second; false swaps them.
     */
    private void updateTabIndicator(boolean noDone) {
        SkinConfig skinConfig = SkinManager.getInstance().getConfig();
        final int colorBlack = skinConfig.getColor("skin_color_text_third");
        final int colorGray = skinConfig.getColor("skin_color_text_second");

        final TextView tvNo = ViewFinder.findViewCached(contentView, R.id.wish_finish_no);
        final TextView tvYes = ViewFinder.findViewCached(contentView, R.id.wish_finish_yes);
        final View titleIndicator = ViewFinder.findViewCached(contentView, R.id.title_indicator);
        tvNo.setTextColor(noDone ? colorBlack : colorGray);
        tvYes.setTextColor(noDone ? colorGray : colorBlack);

        final int distance = tvNo.getWidth();
        // The indicator slides by the width of the unfinished tab: a width of 360 puts it at
        // translationX 360 for finished and 0 for unfinished. Before layout the width is 0, so the
        // indicator stays at 0.
        final int x = noDone ? 0 : distance;
        titleIndicator.animate().translationX(x).start();
    }

}

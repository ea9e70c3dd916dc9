/*
 * Builds one service page of ads from a JSON array of pages and shows it in an ad view, adding a
 * swipeable ad pager when needed. setData stores the array and an index, then runs loadAdData
 * unless a previous load succeeded. loadAdData reads that page's ad positions in an RxJava Single
 * routed through JZApp's workerSIOThreadChange transformer, sorts them by order, merges mode-1
 * items into one list for the ad view and keeps mode-2 positions for the pager. onCreateView
 * listens on the app event bus and adds the pager only when an AdEmptyEvent arrives while the
 * fragment is visible to the user. A failed load clears the loaded flag so the next setData
 * retries, and posts a ClearDataEvent.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ad.AdClicker;
import com.lormevio.accounting.ad.model.AdItem2;
import com.lormevio.accounting.ad.model.AdPage;
import com.lormevio.accounting.ad.adview.AdPagerView;
import com.lormevio.accounting.ad.view.AdView;
import com.lormevio.accounting.event.AdEmptyEvent;
import com.lormevio.accounting.event.ClearDataEvent;
import com.lormevio.accounting.util.Logger;
import com.jsoniter.any.Any;
import com.jsoniter.spi.TypeLiteral;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Description: 首页服务页面Fragment,存放一段广告
 */

public class ServicePagerFragment extends BaseFragment {

    /**
     * Index of this page's entry in pagerData; loadAdData reads it when the Single is subscribed.
     */
    private int position;

    /**
     * Mode-2 positions with at least one item, sorted by order; null until a load succeeds, then
     * passed to the pager on AdEmptyEvent.
     */
    private List<AdPage> adPositions;

    /**
     * Sorted items of every mode-1 position merged into one list, kept so onCreateView can show
     * them if the load finished before the view existed.
     */
    private List<AdItem2> viewAdItems;

    /**
     * True only after a successful load; the failure handler sets it back to false.
     */
    private boolean dataLoaded;

    private Any pagerData;

    private View rootView;

    /**
     * After a successful load, later calls only replace the stored data and index; the ads on
     * screen stay the ones from the earlier load.
     */
    public void setData(Any pagerData, int position) {
        this.pagerData = pagerData;
        this.position = position;
        if (!dataLoaded) {
            loadAdData();
        }
    }

    public Any getPagerData() {
        return pagerData;
    }

    public boolean isDataLoaded() {
        return dataLoaded;
    }

    public void setDataLoaded(boolean dataLoaded) {
        this.dataLoaded = dataLoaded;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_service_pager, container, false);
        final AdView adView = rootView.findViewById(R.id.ad_view);
        final AdPagerView adPagerView = new AdPagerView(getActivity());

        addDisposable(JZApp.getEBus().toObservable().subscribe(
                new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        // Events of any other type, and events arriving while the page is not
                        // visible to the user, are ignored.
                        if (o instanceof AdEmptyEvent && getUserVisibleHint()) {
                            adView.setVisibility(View.VISIBLE);
                            adPagerView.setVisibility(View.VISIBLE);
                            adView.addContentView(adPagerView);
                            adPagerView.setAds(adPositions);
                            adPagerView.setAdPos("service");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        log.d("updatePagerData failed->", e);
                    }
                }));
        // Shown after subscribing, so an AdEmptyEvent posted by showAds still adds the pager.
        if (viewAdItems != null) {
            adView.showAds(viewAdItems, "service");
        }
        return rootView;
    }

    /**
     * Parsing, sorting and show reporting run inside the Single; the two consumers below only
     * store results or reset state.
     */
    public void loadAdData() {
        addDisposable(
                Single.create(new SingleOnSubscribe<Pair<List<AdItem2>, List<AdPage>>>() {
                    @Override
                    public void subscribe(SingleEmitter<Pair<List<AdItem2>, List<AdPage>>> emitter) throws Exception {
                        Any data = getPagerData();
                        TypeLiteral<List<AdPage>> typeLiteral = new TypeLiteral<List<AdPage>>() {
                        };
                        // pagerData must already be set, so setData is the entry point; anything
                        // thrown while parsing reaches the error consumer.
                        List<AdPage> adPages = data.get(position).get("positions").as(typeLiteral);
                        // An empty or null list is treated as a failure, so the page retries on
                        // its next setData call.
                        if (adPages != null && !adPages.isEmpty()) {
                            // 页面从小到大排序
                            Collections.sort(adPages, new Comparator<AdPage>() {
                                @Override
                                public int compare(AdPage o1, AdPage o2) {
                                    // Ascending by order: positions with orders 3, 1, 2 are
                                    // processed as 1, 2, 3, which sets the order of the merged
                                    // list and of the pager pages.
                                    return o1.getOrder() - o2.getOrder();
                                }
                            });
                            List<AdItem2> viewAdItems = new ArrayList<>();
                            List<AdPage> pagerAdItems = new ArrayList<>();
                            for (AdPage ad : adPages) {
                                if (ad.getMode() == 1) {
                                    // 模式为1的广告位,其广告合并在一起
                                    List<AdItem2> tempItems = ad.getItems();
                                    if (tempItems != null) {
                                        // Items are sorted by AdItem2's own natural ordering
                                        // before being appended, so each position's block stays
                                        // together in position order.
                                        Collections.sort(tempItems);
                                        viewAdItems.addAll(tempItems);
                                    }
                                } else if (ad.getMode() == 2) {
                                    List<AdItem2> tempItems = ad.getItems();
                                    // Shows are reported for every mode-2 position before its
                                    // items are checked, including positions later left out
                                    // because they are empty. Positions of any mode other than 1
                                    // or 2 are dropped.
                                    AdClicker.reportShow(tempItems, "service");
                                    if (ad.getItems() != null && ad.getItems().size() > 0) {
                                        Collections.sort(ad.getItems());
                                        pagerAdItems.add(ad);
                                    }
                                }
                            }
                            // Mode-1 items are reported once as a single merged list after all
                            // positions are processed.
                            AdClicker.reportShow(viewAdItems, "service");
                            emitter.onSuccess(Pair.create(viewAdItems, pagerAdItems));
                        } else {
                            emitter.onError(new RuntimeException("no data!"));
                        }
                    }
                })
                        .compose(JZApp.workerSIOThreadChange())
                        .subscribe(new Consumer<Pair<List<AdItem2>, List<AdPage>>>() {

                            @Override
                            public void accept(Pair<List<AdItem2>, List<AdPage>> data) throws Exception {
                                // Both lists are stored before the view check so onCreateView can
                                // use them if it runs later.
                                setDataLoaded(true);
                                adPositions = data.second;
                                viewAdItems = data.first;
                                // The load can finish before onCreateView has inflated the layout;
                                // the items are then shown once the view is created.
                                if (rootView != null) {
                                    AdView adView = rootView.findViewById(R.id.ad_view);
                                    adView.showAds(data.first, "service");
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                setDataLoaded(false);// 加载失败,下次继续加载
                                // Other listeners on the bus are told the data could not be
                                // resolved.
                                JZApp.getEBus().post(new ClearDataEvent());
                                new Logger(getClass().getName()).d("resolve data failed->", throwable);
                            }
                        }));
    }
}

/*
 * Backs a three-page ViewPager for fixed-income products. Every page is a ListView bound to the
 * same FixedProductAdapter, so loadData's products appear in whichever list is on screen. loadData
 * works out each product's current amount through the DAO, hands products and amounts to the
 * shared adapter, marks the tab as loaded and rebinds that page if its view exists. bindPage
 * decides per page whether to show the list or an empty message. The decision combines tabType
 * with whether that page has received data.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.jz.FixedFINProductListActivity;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 固定收益理财列表的三页（未结算、已结算、全部），共用一个列表适配器；
 * loadData 填入当前页的产品
 */
public class FixedFinanceProductPagerAdapter extends PagerAdapter {

    private static final int PAGE_COUNT = 3;

    private final Context context;
    private final FixedProductAdapter adapter;
    /** FixedFINProductListActivity.TYPE_* / TAB_UNSETTLED：哪几页有产品 */
    private final int tabType;
    /**
     * Holds a page's view only while it is attached; destroyItem clears the slot, and bindPage
     * skips pages whose slot is null.
     */
    private final View[] pages = new View[PAGE_COUNT];
    /**
     * Until a page has been loaded, a zero adapter count does not count as empty, so the empty
     * message does not flash before data arrives.
     */
    private final boolean[] loaded = new boolean[PAGE_COUNT];

    public FixedFinanceProductPagerAdapter(Context context, FixedProductAdapter adapter, int tabType) {
        this.context = context;
        this.adapter = adapter;
        this.tabType = tabType;
    }

    public void loadData(List<FixedFinanceProduct> products, int tab) {
        Map<String, Double> amounts = new HashMap<>();
        if (products != null) {
            for (FixedFinanceProduct p : products) {
                // 当前余额/结算金额：本金加追加、赎回和已派利息
                double amount = p.getMoney();
                // blockingGet waits on the calling thread for the DAO result, once for each
                // product in the list.
                try {
                    amount = DaoManager2.getInstance().getFixedFinanceProductDao().getTotalMoney(context, p).blockingGet();
                } catch (RuntimeException e) {
                    new Logger().d("getTotalMoney failed->", e);
                }
                // Amounts are keyed by product id; if two products share an id, the later one
                // overwrites the earlier.
                amounts.put(p.getProductId(), amount);
            }
        }
        if (products == null || products.isEmpty()) {
            // A null list reaches the adapter as an empty list, never as null.
            adapter.setProducts(new java.util.ArrayList<FixedFinanceProduct>(0), amounts, false);
        } else {
            adapter.setProducts(products, amounts, false);
        }
        // A tab outside 0..2 still updates the shared adapter, but no page is marked loaded or
        // rebound.
        if (tab >= 0 && tab < PAGE_COUNT) {
            loaded[tab] = true;
            bindPage(tab);
        }
    }

    private boolean isPageEmpty(int page) {
        // TYPE_EMPTY makes every page empty. Otherwise only the page that matches tabType is
        // forced empty; any other page depends on its loaded data.
        if (tabType == FixedFINProductListActivity.TYPE_EMPTY) {
            return true;
        }
        if (page == FixedFINProductListActivity.TAB_UNSETTLED2) {
            return tabType == FixedFINProductListActivity.TYPE_END_ONLY;
        }
        if (page == FixedFINProductListActivity.TAB_SETTLED) {
            return tabType == FixedFINProductListActivity.TAB_UNSETTLED;
        }
        return false;
    }

    private void bindPage(int page) {
        View view = pages[page];
        if (view == null) {
            return;
        }
        ListView list = ViewFinder.findViewCached(view, R.id.page_list);
        TextView empty = ViewFinder.findViewCached(view, R.id.page_empty);
        // && binds tighter than ||. A page is empty if tabType forces it, or if it has been loaded
        // and the shared adapter has no rows. An unloaded page with 0 rows still shows its list.
        boolean noData = isPageEmpty(page) || loaded[page] && adapter.getCount() == 0;
        list.setVisibility(noData ? View.GONE : View.VISIBLE);
        empty.setVisibility(noData ? View.VISIBLE : View.GONE);
        empty.setText(page == FixedFINProductListActivity.TAB_UNSETTLED2 ? "暂无未结算的理财"
                : page == FixedFINProductListActivity.TAB_SETTLED ? "暂无已结算的理财" : "暂无理财记录");
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_list_page, container, false);
        ListView list = ViewFinder.findViewCached(view, R.id.page_list);
        // All three pages get the same adapter instance, so they always list the same products.
        list.setAdapter(adapter);
        pages[position] = view;
        bindPage(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        // The slot is cleared only if it still holds this view; if instantiateItem has already put
        // a new view there, that view stays.
        if (pages[position] == object) {
            pages[position] = null;
        }
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}

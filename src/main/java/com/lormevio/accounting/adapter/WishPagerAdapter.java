/*
 * Supplies a ViewPager with exactly two pages that are built once, in the constructor. Depending
 * on wishType, the pages are a wish list plus an empty-state page in either order, or two lists.
 * Each list page is a RecyclerView with a skinned divider and its own WishAdapter. updateWishes
 * pushes data into one of these adapters. instantiateItem and destroyItem only attach and detach
 * the prebuilt views, so page state survives paging.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.WishData;
import com.lormevio.accounting.jz.AddWishActivity;
import com.lormevio.accounting.ui.OrientationDividerDecoration;
import com.skin.manager.SkinManager;

import java.util.ArrayList;
import java.util.List;

public class WishPagerAdapter extends PagerAdapter {

    /**
     * Holds the two page views for the adapter's lifetime; the index matches the pager position.
     */
    private List<View> pages;
    private Context context;
    private int wishType;

    public WishPagerAdapter(Context ctx, int wishType) {
        context = ctx;
        this.wishType = wishType;
        if (pages == null) {
            pages = new ArrayList<>(2);
        }
        initPages();
    }

    /**
     * Clearing first makes the method safe to run on a list that already holds pages.
     */
    private void initPages() {
        if (pages.size() > 0) {
            pages.clear();
        }
        // type 0: list page first, type 1: empty page first, otherwise two list pages
        if (wishType == 0) {
            pages.add(createRecyclerView());
            pages.add(createEmptyView());
        } else if (wishType == 1) {
            pages.add(createEmptyView());
            pages.add(createRecyclerView());
        } else {
            pages.add(createRecyclerView());
            pages.add(createRecyclerView());

        }
    }

    private RecyclerView createRecyclerView() {
        RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setVerticalScrollBarEnabled(false);
        // The skin's divider is used when it provides one; otherwise the bundled drawable of the
        // same name is loaded.
        Drawable divider = SkinManager.getInstance().getConfig().getDrawable("skin_bg_item_divider");
        if (divider == null) {
            divider = ContextCompat.getDrawable(context, R.drawable.skin_bg_item_divider);
        }
        recyclerView.addItemDecoration(new OrientationDividerDecoration(divider));
        recyclerView.setAdapter(new WishAdapter(recyclerView));
        return recyclerView;
    }

    private View createEmptyView() {
        LinearLayout emptyView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.view_wish_empty, null);
        TextView wishStatus = (TextView) emptyView.findViewById(R.id.wish_status);
        // The status text depends on wishType; for other types the layout's own text is kept.
        if (wishType == 1) {
            wishStatus.setText("暂无心愿清单");
        } else if (wishType == 0) {
            wishStatus.setText("暂无历史心愿");
        }

        TextView addWish = (TextView) emptyView.findViewById(R.id.add_wish);
        addWish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null argument opens the add-wish screen with no existing wish.
                Intent intent = AddWishActivity.getStartIntent(context, null);
                context.startActivity(intent);
            }
        });
        return emptyView;
    }

    /**
     * Null or empty data is ignored, so the page keeps its previous list. isCurrent picks page 0,
     * and false picks page 1. The chosen page must be a list page, because it is cast to
     * RecyclerView.
     */
    public void updateWishes(List<WishData> datas, boolean isCurrent) {
        if (datas != null && datas.size() > 0) {
            RecyclerView recyclerView = (RecyclerView) pages.get(isCurrent ? 0 : 1);
            WishAdapter adapter = (WishAdapter) recyclerView.getAdapter();
            adapter.setWishes(datas, false);
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The page view itself serves as the key object, which isViewFromObject matches by
        // identity.
        container.addView(pages.get(position));
        return pages.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view is only detached from the container; it stays in pages and is re-added when the
        // page comes back.
        container.removeView(pages.get(position));
    }

    @Override
    public int getCount() {
        // Fixed at two to match the pages list built in initPages.
        return 2;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}

/*
 * Spaces grid items by the drawable's intrinsic width between columns and its intrinsic height
 * between rows. It then paints that drawable across the whole list beneath the items, so it shows
 * through the gaps.
 */
package com.lormevio.accounting.ui;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 网格间距：格子之间留出 drawable 的宽/高，并用 drawable 填充间隙。
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private final Drawable drawable;

    public GridSpacingDecoration(Drawable drawable) {
        this.drawable = drawable;
    }

    private int spanCount(RecyclerView parent) {
        RecyclerView.LayoutManager lm = parent.getLayoutManager();
        return lm instanceof GridLayoutManager ? ((GridLayoutManager) lm).getSpanCount() : 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Views without an adapter position, such as ones being removed, get no offsets.
        if (position < 0) {
            outRect.setEmpty();
            return;
        }
        int spanCount = spanCount(parent);
        // Column comes from position alone, which assumes each item spans one column; a non-grid
        // manager counts as one column.
        int column = position % spanCount;
        int h = Math.max(0, drawable.getIntrinsicWidth());
        int v = Math.max(0, drawable.getIntrinsicHeight());
        // 每列分到相同的总间距，列宽才一致
        outRect.left = column * h / spanCount;
        // The gap between neighbors is always h. Example: 3 columns and h 30 give left/right of
        // 0/20, 10/10 and 20/0.
        outRect.right = h - (column + 1) * h / spanCount;
        // Only rows after the first get top spacing.
        outRect.top = position >= spanCount ? v : 0;
        outRect.bottom = 0;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        drawable.setBounds(0, 0, parent.getWidth(), parent.getHeight());
        drawable.draw(c);
    }
}

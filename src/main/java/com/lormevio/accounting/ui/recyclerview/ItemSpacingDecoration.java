/*
 * Sets per-item offsets for a RecyclerView from margins that only take effect once apply copies
 * the pending values, so setOrientation and setMargins can be called in any order without changing
 * layout until then. The item at adapter position 0 skips the leading margin along the scroll
 * axis.
 */
package com.lormevio.accounting.ui.recyclerview;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 列表项外边距。setOrientation/setMargins 之后调用 apply 生效。
 * 竖向（1）时首项不加上边距，横向（0）时首项不加左边距，其余边距每项都加。
 */
public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private int orientation = VERTICAL;
    private int left;
    private int top;
    private int right;
    private int bottom;

    /**
     * Snapshot read by getItemOffsets; setMargins alone never changes it.
     */
    private final Rect applied = new Rect();
    private int appliedOrientation = VERTICAL;

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setMargins(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public void apply() {
        applied.set(left, top, right, bottom);
        appliedOrientation = orientation;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // A view whose adapter position is not 0, including one with no position yet, gets the
        // full leading margin.
        boolean first = position == 0;
        if (appliedOrientation == VERTICAL) {
            outRect.set(applied.left, first ? 0 : applied.top, applied.right, applied.bottom);
        } else {
            outRect.set(first ? 0 : applied.left, applied.top, applied.right, applied.bottom);
        }
    }
}

/*
 * Draws a divider after every RecyclerView child: below it in vertical lists, and to its right in
 * horizontal ones. getItemOffsets reserves a gap the size of the divider's intrinsic height or
 * width, and onDraw paints the divider into that same gap, so both must agree on orientation and
 * size. Both call isVertical on every pass, so a layout manager whose orientation changes is
 * followed. A null divider turns off both the gap and the drawing; setDivider only replaces the
 * field, which the next offset or draw call reads.
 */
package com.lormevio.accounting.ui;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 按列表方向画分隔线：竖向列表画在每项下方，横向列表画在每项右侧。
 */
public class OrientationDividerDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;

    public OrientationDividerDecoration(Drawable divider) {
        this.divider = divider;
    }

    public void setDivider(Drawable divider) {
        this.divider = divider;
    }

    private boolean isVertical(RecyclerView parent) {
        RecyclerView.LayoutManager lm = parent.getLayoutManager();
        // A null or non-linear layout manager counts as vertical. GridLayoutManager extends
        // LinearLayoutManager, so its orientation is used.
        return !(lm instanceof LinearLayoutManager) || ((LinearLayoutManager) lm).getOrientation() == LinearLayoutManager.VERTICAL;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            outRect.setEmpty();
            return;
        }
        if (isVertical(parent)) {
            // Intrinsic sizes are -1 for drawables with no natural size, so the clamp turns that
            // into no gap rather than a negative offset. Every item gets the gap, including the
            // last.
            outRect.set(0, 0, 0, Math.max(0, divider.getIntrinsicHeight()));
        } else {
            outRect.set(0, 0, Math.max(0, divider.getIntrinsicWidth()), 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            return;
        }
        boolean vertical = isVertical(parent);
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (vertical) {
                // Starts after the bottom margin so the line lands in the gap that getItemOffsets
                // added outside the child.
                int top = child.getBottom() + lp.bottomMargin;
                divider.setBounds(child.getLeft(), top, child.getRight(), top + Math.max(0, divider.getIntrinsicHeight()));
            } else {
                int left = child.getRight() + lp.rightMargin;
                divider.setBounds(left, child.getTop(), left + Math.max(0, divider.getIntrinsicWidth()), child.getBottom());
            }
            divider.draw(c);
        }
    }
}

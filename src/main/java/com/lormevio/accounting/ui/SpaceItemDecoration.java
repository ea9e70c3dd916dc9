/*
 * Draws horizontal divider lines between the rows of a vertical list, inset by space from the
 * parent's padded left and right edges. getItemOffsets and onDraw apply the same test: the adapter
 * position must lie in 0..itemCount-2. So a gap is reserved and filled under every item but the
 * last, and never under a view without an adapter position.
 */
package com.lormevio.accounting.ui;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 竖向列表的分隔线，左右各缩进 space。最后一项下面不画。
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;
    private final int space;

    public SpaceItemDecoration(Drawable divider, int space) {
        this.divider = divider;
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int count = state.getItemCount();
        // With 5 items, positions 0 to 3 get the gap and position 4 does not. An empty list or a
        // position of -1 gets none.
        outRect.set(0, 0, 0, position >= 0 && position < count - 1 ? dividerHeight() : 0);
    }

    private int dividerHeight() {
        // Never less than 1 px, so a divider with no intrinsic height still shows a hairline.
        return Math.max(1, divider.getIntrinsicHeight());
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft() + space;
        int right = parent.getWidth() - parent.getPaddingRight() - space;
        int count = state.getItemCount();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position < 0 || position >= count - 1) {
                continue;
            }
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Adding translationY keeps the line attached to its row while the row is animated.
            int top = child.getBottom() + lp.bottomMargin + Math.round(child.getTranslationY());
            divider.setBounds(left, top, right, top + dividerHeight());
            divider.draw(c);
        }
    }
}

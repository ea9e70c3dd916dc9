/*
 * Places children in rows. Each row takes the next visible children until the next one, margins
 * included, would go past the content width; the next row then starts below the tallest child of
 * the current row. onMeasure runs this greedy pass to find the widest row and the sum of the row
 * heights. onLayout repeats the same pass against the final width, then moves each row by hGravity
 * and each child within its row by vGravity. GONE children take no space.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

/**
 * 自动换行的布局：子 View 从左到右排，放不下就换行。
 * hGravity 决定每行的水平对齐，vGravity 决定行内子 View 的竖直对齐（0 顶部，1 居中，2 底部）。
 */
public class AutoLayoutView extends ViewGroup {

    private int hGravity = Gravity.LEFT;
    private int vGravity = 0;

    public AutoLayoutView(Context context) {
        super(context);
    }

    public AutoLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoLayoutView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setHGravity(int gravity) {
        this.hGravity = gravity;
        requestLayout();
    }

    public void setVGravity(int gravity) {
        this.vGravity = gravity;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // An UNSPECIFIED width gives an unlimited limit, so every child goes on a single row.
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : widthSize - getPaddingLeft() - getPaddingRight();
        int lineWidth = 0;
        int lineHeight = 0;
        int totalHeight = 0;
        int widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int cw = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int ch = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // The lineWidth > 0 check places a child wider than the limit alone on its own row
            // instead of leaving it out.
            if (lineWidth > 0 && lineWidth + cw > maxWidth) {
                widest = Math.max(widest, lineWidth);
                totalHeight += lineHeight;
                lineWidth = 0;
                lineHeight = 0;
            }
            lineWidth += cw;
            lineHeight = Math.max(lineHeight, ch);
        }
        widest = Math.max(widest, lineWidth);
        totalHeight += lineHeight;
        // EXACTLY uses the given size; AT_MOST uses the widest row plus padding, capped by the
        // size; UNSPECIFIED uses the widest row plus padding. For example, a widest row of 180,
        // padding of 10 on each side and AT_MOST 300 give 200.
        int width = widthMode == MeasureSpec.EXACTLY ? widthSize
                : Math.min(widest + getPaddingLeft() + getPaddingRight(), widthMode == MeasureSpec.AT_MOST ? widthSize : Integer.MAX_VALUE);
        int height = resolveSize(totalHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Rows are broken against the final width; when AT_MOST shrank the view to its widest row,
        // every measured row still fits, so the breaks match those from onMeasure.
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        int top = getPaddingTop();
        int start = 0;
        int count = getChildCount();
        while (start < count) {
            // 找出这一行的子 View
            int end = start;
            int lineWidth = 0;
            int lineHeight = 0;
            while (end < count) {
                View child = getChildAt(end);
                if (child.getVisibility() == GONE) {
                    end++;
                    continue;
                }
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                int cw = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
                // Without the lineWidth > 0 check, a child wider than maxWidth could never be
                // placed, end would stop advancing and the outer loop would never end.
                if (lineWidth > 0 && lineWidth + cw > maxWidth) {
                    break;
                }
                lineWidth += cw;
                lineHeight = Math.max(lineHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
                end++;
            }
            int left = getPaddingLeft();
            int horizontal = hGravity & Gravity.HORIZONTAL_GRAVITY_MASK;
            if (horizontal == Gravity.CENTER_HORIZONTAL) {
                // For example, a 300 content width and a 200 row shift the row right by 50; RIGHT
                // shifts it by 100. Any other horizontal gravity, including the default LEFT,
                // leaves it at the left padding.
                left += (maxWidth - lineWidth) / 2;
            } else if (horizontal == Gravity.RIGHT) {
                left += maxWidth - lineWidth;
            }
            for (int i = start; i < end; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) {
                    continue;
                }
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                int ch = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
                // For example, in a row 40 high, a child 20 high with margins gets an offset of 10
                // when centered, 20 at the bottom and 0 otherwise.
                int offset = vGravity == 1 ? (lineHeight - ch) / 2 : vGravity == 2 ? lineHeight - ch : 0;
                int cl = left + lp.leftMargin;
                int ct = top + offset + lp.topMargin;
                child.layout(cl, ct, cl + child.getMeasuredWidth(), ct + child.getMeasuredHeight());
                left += child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            }
            top += lineHeight;
            start = end;
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        // Rejecting other types makes the container convert them through generateLayoutParams, so
        // the MarginLayoutParams casts in measure and layout always succeed.
        return p instanceof MarginLayoutParams;
    }
}

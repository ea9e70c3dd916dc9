/*
 * Lays out and paints the spacing between budget rows in a RecyclerView. Any row that is an "all"
 * bill type, or that follows one, gets a wide band in the skin background color. Every other row
 * gets a thin inset divider in the skin divider color. getItemOffsets reserves the space above
 * each row, and onDraw paints into that same space, so both use one classification rule. That rule
 * reads the decoration's own items list, so setItems must mirror the adapter's data before layout.
 * Colors and sizes are read from the current skin only once, in the constructor.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lormevio.accounting.data.BudgetOutData;
import com.lormevio.accounting.util.Utility2;
import com.skin.manager.SkinConfig;
import com.skin.manager.SkinManager;

import java.util.ArrayList;
import java.util.List;

public class BudgetItemDecoration extends RecyclerView.ItemDecoration {


    /**
     * The decoration's own list of budgets, indexed by adapter or layout position. Its size must
     * cover every position the RecyclerView lays out, or items.get throws
     * IndexOutOfBoundsException.
     */
    private List<BudgetOutData> items;
    SkinConfig skinResources;
    private Context context;
    private Paint paint;
    private int groupGap;
    private int dividerInset;
    private int backgroundColor;
    private int dividerColor;
    private int dividerHeight;

    public BudgetItemDecoration(Context context) {
        items = new ArrayList<>();
        dividerHeight = 1;
        skinResources = SkinManager.getInstance().getSkinConfig();
        this.context = context;
        paint = new Paint();
        // Height of the wide band is 9dp; the thin divider is pulled in 14dp from each side.
        groupGap = Utility2.dpToPx(context, 9.0F);
        dividerInset = Utility2.dpToPx(context, 14.0F);
        backgroundColor = skinResources.getColor("skin_color_def_bg");
        dividerColor = skinResources.getColor("skin_color_divider");
    }

    /**
     * Same as setItems.
     */
    public void setBudgets(List<BudgetOutData> budgets) {
        setItems(budgets);
    }

    /**
     * Replaces the contents of the internal list with the caller's elements, so later edits to the
     * caller's list are not seen. A null argument throws on size(); an empty list just clears.
     */
    public void setItems(List<BudgetOutData> items) {
        this.items.clear();
        if (items.size() > 0) {
            this.items.addAll(items);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Adapter position is NO_POSITION (-1), for example for a view being removed, and such
        // views get no offset.
        int pos = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewAdapterPosition();
        if (pos > -1) {
            if (pos == 0) {
                outRect.set(0, 0, 0, 0);
            } else {
                // Example with types [food, all, food, food]: position 1 gets groupGap because it
                // is "all", position 2 gets groupGap because it follows "all", and position 3 gets
                // the 1px divider.
                String bType = items.get(pos).budget.getBillType();
                String preType = items.get(pos - 1).budget.getBillType();
                // A wide gap goes wherever either neighbour is an "all" item.
                if ((bType.equals("all") && !preType.equals("all")) ||
                        (preType.equals("all") && !bType.equals("all")) ||
                        (bType.equals("all") && preType.equals("all"))) {
                    outRect.set(0, groupGap, 0, 0);
                } else {
                    outRect.set(0, dividerHeight, 0, 0);
                }
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);

        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Uses the layout position, where getItemOffsets uses the adapter position; the two
            // can differ while adapter changes are still pending.
            int pos = params.getViewLayoutPosition();
            if (pos > -1) {
                if (pos == 0) {
                    // A background band is also painted above the first row, in the space above
                    // its top margin.
                    drawGroupHeader(c, left, right, child, params);
                } else {
                    String bType = items.get(pos).budget.getBillType();
                    String preType = items.get(pos - 1).budget.getBillType();
                    if ((bType.equals("all") && !preType.equals("all")) ||
                            (preType.equals("all") && !bType.equals("all")) ||
                            (bType.equals("all") && preType.equals("all"))) {
                        drawGroupHeader(c, left, right, child, params);
                    } else {
                        drawDivider(c, left, right, child, params);
                    }
                }
            }
        }
    }

    /**
     * Fills a groupGap-tall strip across the padded width, ending at the child's top minus its top
     * margin.
     */
    private void drawGroupHeader(Canvas c, int left, int right, View child, RecyclerView.LayoutParams params) {
        paint.setColor(backgroundColor);
        c.drawRect(left, child.getTop() - params.topMargin - groupGap, right, child.getTop() - params.topMargin, paint);
    }

    /**
     * Fills a dividerHeight-tall strip that ends at the same edge as the band, inset by
     * dividerInset on both sides.
     */
    private void drawDivider(Canvas c, int left, int right, View child, RecyclerView.LayoutParams params) {
        paint.setColor(dividerColor);
        c.drawRect(left + dividerInset, child.getTop() - params.topMargin - dividerHeight, right - dividerInset, child.getTop() -
                params.topMargin, paint);
    }


    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
    }

}

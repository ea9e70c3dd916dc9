/*
 * Lays out up to nine ImageViews in a grid of equal cells, starting at the view's top-left corner.
 * setImagesData picks the row and column counts from the number of images, replaces the children
 * with the given views, and then places them directly. Cell width comes from the screen width
 * taken at construction, and the view's height is set through its layout params.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lormevio.accounting.util.AppUtils;

import java.util.List;

public class NineGridlayout extends ViewGroup {

    private int gap = 16;
    private List<ImageView> imageViews;
    private int rows;
    private int columns;
    /**
     * Screen width in pixels minus 30 dp, computed once in either constructor; every cell width is
     * derived from it.
     */
    private int contentWidth;

    public NineGridlayout(Context context) {
        super(context);
        contentWidth = context.getResources().getDisplayMetrics().widthPixels - AppUtils.dpToPx(context, 30.0F);
    }

    public NineGridlayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        contentWidth = context.getResources().getDisplayMetrics().widthPixels - AppUtils.dpToPx(context, 30.0F);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    private void layoutImages() {
        int length = imageViews.size();
        // Three cells share the width left after two gaps. If contentWidth is 1000 px and the gap
        // converts to 48 px, each cell is (1000 - 96) / 3 = 301 px wide.
        int itemW = (contentWidth - AppUtils.dpToPx(getContext(), (float) gap) * 2) / 3;
        int itemH = itemW - AppUtils.dpToPx(getContext(), 10.0F);
        ViewGroup.LayoutParams params = getLayoutParams();
        // The height must cover all rows plus the gaps between them. getLayoutParams has to return
        // params by this point, so the view needs layout params before setImagesData is called.
        params.height = rows * itemH + gap * (rows - 1);
        setLayoutParams(params);
        for (int i = 0; i < length; i++) {
            // Child i matches list item i, because all old children were removed before the list
            // was added in order.
            ImageView imageView = (ImageView) getChildAt(i);
            int[] position = getCellPosition(i);
            int left = (itemW + gap) * position[1];
            int top = (itemH + gap) * position[0];
            int right = left + itemW;
            int bottom = top + itemH;

            imageView.layout(left, top, right, bottom);
        }
    }

    /**
     * Maps a child index to {row, column} in reading order; with three columns, index 4 gives row
     * 1, column 1.
     */
    private int[] getCellPosition(int i) {
        int[] position = new int[2];
        for (int j = 0; j < rows; j++) {
            for (int k = 0; k < columns; k++) {
                if (j * columns + k == i) {
                    position[0] = j;
                    position[1] = k;
                    break;
                }
            }
        }
        return position;
    }

    public int getGap() {
        return gap;
    }

    public void setGap(int gap) {
        this.gap = gap;
    }

    public void setImagesData(List<ImageView> lists) {
        // A null or empty list returns at once and leaves any images already shown in place.
        if (lists == null || lists.isEmpty()) {
            return;
        }
        int size = lists.size();
        computeGrid(size);
        removeAllViews();
        for (int i = 0; i < lists.size(); i++) {
            ImageView imageView = lists.get(i);
            addView(imageView);
        }
        imageViews = lists;
        layoutImages();
    }

    private void computeGrid(int size) {
        // One to three images sit in a single row, four make a 2 x 2 square, five or six fill two
        // rows of three, and seven or more use 3 x 3.
        if (size <= 3) {
            rows = 1;
            columns = size;
        } else if (size <= 6) {
            rows = 2;
            columns = 3;
            if (size == 4) {
                columns = 2;
            }
        } else {
            rows = 3;
            columns = 3;
        }
    }
}

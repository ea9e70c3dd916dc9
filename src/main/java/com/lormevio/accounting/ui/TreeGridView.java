/*
 * A GridView that, under a scrolling parent, takes the full height of all its rows instead of
 * scrolling itself.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 不滚动的 GridView：放在 ScrollView 里时把全部格子都量出来。
 */
public class TreeGridView extends GridView {

    public TreeGridView(Context context) {
        super(context);
    }

    public TreeGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TreeGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MeasureSpec keeps its mode in the top two bits, so the size is shifted right by two to
        // fit. AT_MOST with this huge limit lets GridView measure every row.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}

/*
 * Subclasses LinearLayoutManager and catches IndexOutOfBoundsException thrown during the parent's
 * child layout. The exception is logged instead of propagating.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.lormevio.accounting.util.Logger;

public class JZLinearLayoutManager extends LinearLayoutManager {
    public JZLinearLayoutManager(Context context) {
        super(context);
    }

    public JZLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public JZLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            // When the exception is caught, it is logged at debug level and the method returns
            // normally.
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Logger logger = new Logger("JZLinearLayoutManager");
            logger.d("onLayoutChildren ", e);
        }
    }
}

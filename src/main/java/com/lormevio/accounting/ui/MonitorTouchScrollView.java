/*
 * On each ACTION_DOWN that reaches onTouchEvent, collectViews flattens this view's tree and
 * isTouchInside tests the press against every collected view. The listener is called for each view
 * the press misses, and then normal scrolling proceeds.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class MonitorTouchScrollView extends ScrollView {

    /**
     * 点击子view外面的时候触发
     */
    public interface OnTouchOutsideListener {
        void onTouchOutside();
    }

    private OnTouchOutsideListener touchListener;

    /**
     * Uses raw screen coordinates with the edges included: a view at (100, 200) sized 50 by 40
     * contains x from 100 to 150 and y from 200 to 240.
     */
    private boolean isTouchInside(MotionEvent event, View view) {
        float x = event.getRawX();
        float y = event.getRawY();
        int[] p  = new int[2];
        view.getLocationOnScreen(p);
        int fromX = p[0];
        int fromY = p[1];
        int toX = p[0] + view.getWidth();
        int toY = p[1] + view.getHeight();
        if (x < fromX || x > toX || y < fromY || y > toY) {
            return false;
        }
        return true;
    }

    public MonitorTouchScrollView(Context context) {
        super(context);
    }

    public MonitorTouchScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTouchChildViewListener(OnTouchOutsideListener listener) {
        touchListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            List<View> views = collectViews(this);
            for (View view : views) {
                // Fires once per missed view, so one press can trigger several calls.
                if (!isTouchInside(ev, view) && touchListener != null) {
                    touchListener.onTouchOutside();
                }
            }
        }
        // Always defers to ScrollView, so the down event still starts scrolling.
        return super.onTouchEvent(ev);
    }

    /**
     * A group is listed again before each child's subtree: S holding L, which holds A and B,
     * yields [S, L, A, L, B]. A group with no children yields an empty list.
     */
    private List<View> collectViews(View view) {
        List<View> chain;

        if (!(view instanceof ViewGroup)) {
            chain = new ArrayList<View>();
            chain.add(view);
        } else {
            chain = new ArrayList<View>();
            ViewGroup group = (ViewGroup) view;

            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                List<View> subChildView = new ArrayList<View>();
                subChildView.add(view);
                subChildView.addAll(collectViews(child));

                chain.addAll(subChildView);
            }
        }

        return chain;
    }
}

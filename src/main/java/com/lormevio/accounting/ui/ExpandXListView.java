/*
 * Expandable list that can paint a copy of the first visible group's header over the top of the
 * list. It installs itself as its own scroll listener and forwards scroll events to any listener
 * set from outside. Each onScroll rebuilds and measures the pinned header through the adapter's
 * getGroupView. dispatchDraw paints it after the children, shifted up when the next group's header
 * reaches it. Changing the adapter or the enable flag drops the cached header view.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * 分组列表，可选把当前分组的标题钉在顶部（滚动时下一组标题把它顶上去）。
 */
public class ExpandXListView extends ExpandableListView implements AbsListView.OnScrollListener {

    private boolean pinnedGroupEnable = true;
    private View pinnedHeader;
    private int pinnedGroup = -1;
    private int pinnedOffset;
    private OnScrollListener outerScrollListener;

    public ExpandXListView(Context context) {
        this(context, null);
    }

    public ExpandXListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.expandableListViewStyle);
    }

    public ExpandXListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Calls super directly because this class's setOnScrollListener override only stores an
        // outer listener.
        super.setOnScrollListener(this);
    }

    public void setPinnedGroupEnable(boolean enable) {
        pinnedGroupEnable = enable;
        pinnedGroup = -1;
        pinnedHeader = null;
        invalidate();
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // The listener is stored, not installed, so the internal listener stays in place and both
        // callbacks forward to it.
        outerScrollListener = l;
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        // Clears the cached header so a view from the old adapter is not offered as convertView to
        // the new one.
        pinnedGroup = -1;
        pinnedHeader = null;
        super.setAdapter(adapter);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (outerScrollListener != null) {
            outerScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        updatePinnedHeader();
        if (outerScrollListener != null) {
            outerScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    private void updatePinnedHeader() {
        ExpandableListAdapter adapter = getExpandableListAdapter();
        if (!pinnedGroupEnable || adapter == null || getChildCount() == 0) {
            pinnedHeader = null;
            return;
        }
        long packed = getExpandableListPosition(getFirstVisiblePosition());
        int group = getPackedPositionGroup(packed);
        // No header is pinned for a collapsed group or a negative group result.
        if (group < 0 || !isGroupExpanded(group)) {
            pinnedHeader = null;
            return;
        }
        // The previous header view is passed back for reuse only when the group is unchanged.
        // Passing true for isExpanded draws it as an expanded header.
        pinnedHeader = adapter.getGroupView(group, true, group == pinnedGroup ? pinnedHeader : null, this);
        pinnedGroup = group;
        // Measured to the list's inner width with unbounded height, so the header takes its
        // natural height.
        int widthSpec = MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        pinnedHeader.measure(widthSpec, heightSpec);
        pinnedHeader.layout(0, 0, pinnedHeader.getMeasuredWidth(), pinnedHeader.getMeasuredHeight());
        // 下一组的标题顶上来时，钉住的标题跟着上移
        pinnedOffset = 0;
        int nextFlat = getFlatListPosition(getPackedPositionForGroup(group + 1));
        int nextIndex = nextFlat - getFirstVisiblePosition();
        if (group + 1 < adapter.getGroupCount() && nextIndex >= 0 && nextIndex < getChildCount()) {
            int top = getChildAt(nextIndex).getTop();
            if (top < pinnedHeader.getMeasuredHeight()) {
                // Example: a 48 px header with the next group's row top at 30 px gives offset -18,
                // pushing the pinned header 18 px up. At top 0 it is pushed fully out.
                pinnedOffset = top - pinnedHeader.getMeasuredHeight();
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (pinnedGroupEnable && pinnedHeader != null) {
            canvas.save();
            // Drawn over the children, shifted right by the left padding and up by pinnedOffset,
            // which is 0 or negative.
            canvas.translate(getPaddingLeft(), pinnedOffset);
            pinnedHeader.draw(canvas);
            canvas.restore();
        }
    }
}

/*
 * Frame layout that lets the user pull down past the top of its content. onInterceptTouchEvent
 * watches each gesture and claims it once the finger has moved down past the touch slop, more
 * vertically than sideways, with no descendant able to scroll up. onTouchEvent then reports a
 * damped pull distance to the listener and, on release, whether the pull passed the trigger
 * distance. The dragging flag links the two methods and is reset on every ACTION_DOWN.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 首页下拉记一笔：里面的列表已在顶部时，继续往下拉由这里接管，拉过阈值松手即触发。
 */
public class MainPullView extends FrameLayout {

    /**
     * The reported pull is half the finger travel.
     */
    private static final float DRAG_RATE = 0.5f;

    private final int touchSlop;
    private final float triggerDistance;
    private PullListener pullListener;

    private float downY;
    private float downX;
    private boolean dragging;

    public MainPullView(Context context) {
        this(context, null);
    }

    public MainPullView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MainPullView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 80 dp in pixels, e.g. 240 px at density 3. Because of DRAG_RATE, that needs 480 px of
        // finger travel after the drag starts.
        triggerDistance = 80 * context.getResources().getDisplayMetrics().density;
    }

    public void setPullListener(PullListener listener) {
        this.pullListener = listener;
    }

    private boolean canChildScrollUp() {
        return canScrollUp(this);
    }

    /**
     * Depth-first search that returns true if the view itself or any visible descendant can still
     * scroll toward the top. As a result, the pull starts only when everything is already at its
     * top.
     */
    private static boolean canScrollUp(View view) {
        if (view.canScrollVertically(-1)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child.getVisibility() == VISIBLE && child != view && canScrollUp(child)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                downX = ev.getX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                float dx = Math.abs(ev.getX() - downX);
                if (!dragging && dy > touchSlop && dy > dx && !canChildScrollUp()) {
                    dragging = true;
                    // Moves downY to the point where dragging began, so the reported pull starts
                    // at zero instead of jumping by the slop.
                    downY = ev.getY();
                    if (pullListener != null) {
                        pullListener.onDragStart();
                    }
                }
                break;
            default:
                break;
        }
        // Returning true takes the rest of the gesture away from the child, which receives a
        // cancel; later events arrive at onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!dragging) {
            return super.onTouchEvent(event);
        }
        // Negative pulls are clamped, so moving back above the start point reports 0.
        float pull = Math.max(0, (event.getY() - downY) * DRAG_RATE);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (pullListener != null) {
                    pullListener.onPull(pull);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (pullListener != null) {
                    // Only an ACTION_UP beyond triggerDistance triggers; a cancel always reports
                    // false.
                    pullListener.onRelease(event.getActionMasked() == MotionEvent.ACTION_UP && pull >= triggerDistance);
                }
                return true;
            default:
                return true;
        }
    }

    public interface PullListener {
        void onDragStart();

        void onPull(float dragY);

        void onRelease(boolean shouldTrigger);
    }
}

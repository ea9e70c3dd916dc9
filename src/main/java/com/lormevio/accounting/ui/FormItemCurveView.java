/*
 * Single-line chart built on CurveChartBase that plots each ChartEntry's value in one colour. It
 * reports through OnRangeChangedListener. setData clears the selection and reports the whole
 * range, and a tap reports the chosen point as index, start and end. cycle is only stored and
 * returned.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

/**
 * 单个类别的金额折线图。点按某一期时回调 (index, index, index)；设置数据后回调全部范围。
 */
public class FormItemCurveView extends CurveChartBase {

    private final List<ChartEntry> entries = new ArrayList<>();
    /**
     * Opaque default used until setData supplies a colour.
     */
    private int color = 0xFFF05A4A;
    private int cycle;
    private OnRangeChangedListener listener;

    public FormItemCurveView(Context context) {
        this(context, null);
    }

    public FormItemCurveView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FormItemCurveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setListener(OnRangeChangedListener listener) {
        this.listener = listener;
    }

    public void setData(List<ChartEntry> data, int color, int cycle) {
        this.color = color;
        this.cycle = cycle;
        entries.clear();
        if (data != null) {
            entries.addAll(data);
        }
        selectedIndex = -1;
        invalidate();
        if (listener != null) {
            // Empty data reports (-1, 0, -1), an end before the start, and 5 entries report (-1,
            // 0, 4). The listener must be set before setData to receive this call.
            listener.onRangeChanged(-1, 0, entries.size() - 1);
        }
    }

    public int getCycle() {
        return cycle;
    }

    @Override
    protected int getPointCount() {
        return entries.size();
    }

    @Override
    protected int getLineCount() {
        return 1;
    }

    @Override
    protected int getLineColor(int line) {
        return color;
    }

    @Override
    protected double getValue(int line, int index) {
        // The line argument is ignored because there is only one line.
        return entries.get(index).value;
    }

    @Override
    protected String getAxisLabel(int index) {
        return entries.get(index).label;
    }

    @Override
    protected void onPointSelected(int index) {
        if (listener != null) {
            // Called only when a touch moves the selection to a different point, so each change is
            // reported once.
            listener.onRangeChanged(index, index, index);
        }
    }

    public static class ChartEntry {
        public final String label;
        public final String subLabel;
        public final double value;

        public ChartEntry(String label, String subLabel, double value) {
            this.label = label;
            this.subLabel = subLabel;
            this.value = value;
        }
    }

    public interface OnRangeChangedListener {
        /**
         * @param index 选中的点，-1 为没有选中
         * @param start 范围起点（含）
         * @param end   范围终点（含）
         */
        void onRangeChanged(int index, int start, int end);
    }
}

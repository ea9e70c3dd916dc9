package com.lormevio.accounting.ui;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.lormevio.accounting.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 收支折线图：收入、支出两条线，点按某一期时回调该期数据。
 */
public class FormCurveView extends CurveChartBase {

    /**
     * Holds a copy of the caller's list, so later changes to that list do not reach the chart.
     */
    private final List<ChartEntry> entries = new ArrayList<>();
    private int cycleType;
    private int incomeColor;
    private int expenseColor;
    private OnItemSelectedListener listener;

    public FormCurveView(Context context) {
        this(context, null);
    }

    public FormCurveView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FormCurveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        incomeColor = ContextCompat.getColor(context, R.color.skin_color_form_curve_view_in_color);
        expenseColor = ContextCompat.getColor(context, R.color.skin_color_form_curve_view_out_color);
    }

    /**
     * @param cycleType 0 按天，1 按周，2 按月
     */
    public void setData(List<ChartEntry> data, int cycleType) {
        this.cycleType = cycleType;
        entries.clear();
        if (data != null) {
            entries.addAll(data);
        }
        // Selecting the last entry here does not call the listener, because onPointSelected is
        // only triggered from touch.
        selectedIndex = entries.isEmpty() ? -1 : entries.size() - 1;
        invalidate();
    }

    public int getCycleType() {
        return cycleType;
    }

    public void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    protected int getPointCount() {
        return entries.size();
    }

    @Override
    protected int getLineCount() {
        return 2;
    }

    @Override
    protected int getLineColor(int line) {
        return line == 0 ? incomeColor : expenseColor;
    }

    @Override
    protected double getValue(int line, int index) {
        ChartEntry e = entries.get(index);
        return line == 0 ? e.income : e.expense;
    }

    @Override
    protected String getAxisLabel(int index) {
        return entries.get(index).label;
    }

    @Override
    protected void onPointSelected(int index) {
        // The range check guards against an index that no longer matches the current entries.
        if (listener != null && index >= 0 && index < entries.size()) {
            listener.onItemSelected(entries.get(index));
        }
    }

    /**
     * 一期的收支：label 画在横轴上，subLabel 为完整的日期说明。
     */
    public static class ChartEntry {
        public final String label;
        public final String subLabel;
        public final double income;
        public final double expense;

        public ChartEntry(String label, String subLabel, double income, double expense) {
            this.label = label;
            this.subLabel = subLabel;
            this.income = income;
            this.expense = expense;
        }

        /**
         * Income minus expense. It is negative when expense is larger, e.g. 100 and 150 give -50.
         */
        public double getBalance() {
            return income - expense;
        }
    }

    public interface OnItemSelectedListener {
        void onItemSelected(ChartEntry entry);
    }
}

/*
 * Multi-line chart built on CurveChartBase. Lines are defined by LineType entries, and their
 * values are looked up by key in lineDatas. Line order, colour and visibility come from lineTypes,
 * and a line is drawn only if it is not hidden and has data under its key. The point count is the
 * larger of the axis label count and the longest value array, and missing values read as 0.
 * Replacing the data or the axis labels clears the selection.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 报表多折线图：每条线一个 LineType（key、名称、颜色、是否隐藏），每条线的数据为 LineData。
 */
public class FormCurveView2 extends CurveChartBase {

    private final List<LineType> lineTypes = new ArrayList<>();
    private final Map<String, LineData> lineDatas = new HashMap<>();
    private final List<String> xAxis = new ArrayList<>();
    private List<String> lineExtras;
    /**
     * Values <= 0 mean the scale is computed from the shown data by the base class.
     */
    private double maxValue = -1;

    public FormCurveView2(Context context) {
        this(context, null);
    }

    public FormCurveView2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FormCurveView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setLineTypes(List<LineType> types) {
        lineTypes.clear();
        if (types != null) {
            lineTypes.addAll(types);
        }
        invalidate();
    }

    /**
     * @param maxValue 纵轴最大值，&lt;= 0 时按数据计算
     */
    public void setLineDatas(List<LineData> datas, double maxValue) {
        this.maxValue = maxValue;
        // This overload clears the per-point extras, so getExtra then returns empty strings.
        this.lineExtras = null;
        putLineDatas(datas);
    }

    /**
     * @param extras 每个点的说明文字（与横轴同序），选中时可以取用
     */
    public void setLineDatas(List<LineData> datas, List<String> extras) {
        this.maxValue = -1;
        this.lineExtras = extras;
        putLineDatas(datas);
    }

    private void putLineDatas(List<LineData> datas) {
        lineDatas.clear();
        if (datas != null) {
            for (LineData data : datas) {
                // Keyed by LineData.key, so a later entry with the same key replaces an earlier
                // one. Data whose key matches no LineType is kept but never drawn.
                lineDatas.put(data.key, data);
            }
        }
        selectedIndex = -1;
        invalidate();
    }

    public void setXAxis(List<String> labels) {
        xAxis.clear();
        if (labels != null) {
            xAxis.addAll(labels);
        }
        selectedIndex = -1;
        invalidate();
    }

    public String getExtra(int index) {
        // Returns an empty string when no extras were given or the index is out of range.
        return labelAt(lineExtras, index);
    }

    /**
     * 某条线是否隐藏；没有这条线时返回 null。
     */
    public Boolean isLineHidden(String key) {
        // The first LineType with a matching key decides the result.
        for (LineType type : lineTypes) {
            if (type.key.equals(key)) {
                return type.hidden;
            }
        }
        return null;
    }

    /**
     * key → 是否显示。
     */
    public void setLineTypeVisible(Map<String, Boolean> visibility) {
        if (visibility == null) {
            return;
        }
        for (LineType type : lineTypes) {
            Boolean visible = visibility.get(type.key);
            if (visible != null) {
                // Changes the LineType objects held in lineTypes, which are the same instances the
                // caller passed to setLineTypes. Keys missing from the map keep their current
                // state.
                type.setHidden(!visible);
            }
        }
        invalidate();
    }

    @Override
    protected int getPointCount() {
        // Example: 12 axis labels and one value array of 14 give 14 points, and the extra two have
        // empty labels.
        int count = xAxis.size();
        for (LineData data : lineDatas.values()) {
            count = Math.max(count, data.values.length);
        }
        return count;
    }

    @Override
    protected int getLineCount() {
        return lineTypes.size();
    }

    @Override
    protected boolean isLineShown(int line) {
        LineType type = lineTypes.get(line);
        return !type.hidden && lineDatas.containsKey(type.key);
    }

    @Override
    protected int getLineColor(int line) {
        return lineTypes.get(line).color;
    }

    @Override
    protected double getValue(int line, int index) {
        LineData data = lineDatas.get(lineTypes.get(line).key);
        // Short arrays read as 0 beyond their end, so such a line drops to the baseline there.
        if (data == null || index >= data.values.length) {
            return 0;
        }
        return data.values[index];
    }

    @Override
    protected double getMaxValue() {
        // A positive fixed maximum takes priority, and values above it are drawn above the top of
        // the plot area.
        return maxValue > 0 ? maxValue : super.getMaxValue();
    }

    @Override
    protected String getAxisLabel(int index) {
        return labelAt(xAxis, index);
    }

    public static class LineType {
        public final String key;
        public final String name;
        public final int color;
        private boolean hidden;

        public LineType(String key, String name, int color) {
            this.key = key;
            this.name = name;
            // A colour with zero alpha is made opaque, e.g. 0x3366CC becomes 0xFF3366CC. A colour
            // with any alpha keeps it.
            this.color = color >>> 24 == 0 ? color | 0xFF000000 : color;
        }

        public boolean isHidden() {
            return hidden;
        }

        public void setHidden(boolean hidden) {
            this.hidden = hidden;
        }
    }

    /**
     * 一条线在各点上的值，与横轴同序。
     */
    public static class LineData {
        public final String key;
        public final double[] values;

        public LineData(String key, double[] values) {
            this.key = key;
            // Null values become an empty array, so length checks never need a null test.
            this.values = values == null ? new double[0] : values;
        }
    }
}

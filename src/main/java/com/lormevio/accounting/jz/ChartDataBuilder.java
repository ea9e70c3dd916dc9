package com.lormevio.accounting.jz;

import android.graphics.Color;

import com.lormevio.accounting.data.BillRecord;
import com.lormevio.accounting.data.FormMember;
import com.lormevio.accounting.data.FormRecord;
import com.lormevio.accounting.ui.FormCurveView2;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.utils.Result;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 把报表查询的分期收支（BillRecord：每期第一天和收支）整理成曲线图的数据：横轴按周期
 * （1 日、2 周、3 月、4 年）从开始日期排到结束日期，没有记录的期为 0。周从周一开始。
 */
public class ChartDataBuilder {

    public static final String KEY_EXPENSE = "expense";
    public static final String KEY_INCOME = "income";
    public static final String KEY_BALANCE = "balance";
    public static final String KEY_BILL = "bill";

    private static final int COLOR_EXPENSE = Color.parseColor("#FF6A6A");
    private static final int COLOR_INCOME = Color.parseColor("#2FBF85");
    private static final int COLOR_BALANCE = Color.parseColor("#4A90E2");

    private static final int CYCLE_DAY = 1;
    private static final int CYCLE_WEEK = 2;
    private static final int CYCLE_MONTH = 3;
    private static final int CYCLE_YEAR = 4;

    /**
     * 报表页（FormsFragment2）的曲线：支出、收入、结余三条线
     */
    public static class FormData {
        public List<FormCurveView2.LineType> lineTypes = new ArrayList<>();
        public List<FormCurveView2.LineData> lineDatas = new ArrayList<>();
        public List<String> xAxis = new ArrayList<>();
        /**
         * 纵轴最大值，&lt;= 0 时由曲线图自己计算
         */
        public double maxValue;
        /**
         * 列表的每一期（新的在前），date 为该期第一天 yyyy-MM-dd
         */
        public List<BillRecord> listItems = new ArrayList<>();
        /**
         * 整个区间的 支出、收入、结余
         */
        public double[] listTotals = new double[3];
    }

    /**
     * 一个大项（类别）在各期的金额曲线和明细
     */
    public static class ChartData {
        public List<FormCurveView2.LineType> lineTypes = new ArrayList<>();
        public List<FormCurveView2.LineData> lineDatas = new ArrayList<>();
        public List<String> xAxis = new ArrayList<>();
        /**
         * 每个横轴点的说明（与横轴同序）
         */
        public List<String> lineExtras = new ArrayList<>();
        /**
         * 有金额的各期（新的在前），percent 为该期占总额的比例，maxMoney 为单期最大金额
         */
        public List<com.lormevio.accounting.data.FormData.FormItem> items = new ArrayList<>();
        /**
         * items 各项对应的时间段文字
         */
        public List<String> itemExtras = new ArrayList<>();
    }

    /**
     * @param byType  true 按收支类型（三条线），false 按成员统计时仍给出三条线，
     *                type 指定的那条显示
     * @param type    0 支出，1 收入，2 结余
     */
    public static Result<FormData> build(FormRecord record, boolean byType, Date start, Date end, int cycleType,
                                         ArrayList<FormMember> members, int type) {
        if (record == null || start == null || end == null) {
            return Result.empty();
        }
        List<Date> periods = buildPeriods(start, end, cycleType);
        int size = periods.size();
        double[] expense = new double[size];
        double[] income = new double[size];
        boolean hasMoney = false;
        if (record.getRecords() != null) {
            for (BillRecord br : record.getRecords()) {
                int index = periodIndex(periods, parseDate(br.date), cycleType);
                if (index < 0) {
                    continue;
                }
                expense[index] += br.expense;
                income[index] += br.income;
                hasMoney |= br.expense != 0 || br.income != 0;
            }
        }
        if (!hasMoney) {
            return Result.empty();
        }
        FormData data = new FormData();
        double[] balance = new double[size];
        double max = 0;
        for (int i = 0; i < size; i++) {
            balance[i] = income[i] - expense[i];
            max = Math.max(max, Math.max(expense[i], Math.max(income[i], balance[i])));
        }
        data.lineTypes.add(new FormCurveView2.LineType(KEY_EXPENSE, "支出", COLOR_EXPENSE));
        data.lineTypes.add(new FormCurveView2.LineType(KEY_INCOME, "收入", COLOR_INCOME));
        data.lineTypes.add(new FormCurveView2.LineType(KEY_BALANCE, "结余", COLOR_BALANCE));
        if (!byType) {
            Map<String, Boolean> visibility = lineTypeVisibility(type);
            for (FormCurveView2.LineType lineType : data.lineTypes) {
                lineType.setHidden(!visibility.get(lineType.key));
            }
        }
        data.lineDatas.add(new FormCurveView2.LineData(KEY_EXPENSE, expense));
        data.lineDatas.add(new FormCurveView2.LineData(KEY_INCOME, income));
        data.lineDatas.add(new FormCurveView2.LineData(KEY_BALANCE, balance));
        data.maxValue = max > 0 ? max : -1;
        data.xAxis.addAll(buildLabels(periods, end, cycleType));

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        double totalExpense = 0;
        double totalIncome = 0;
        for (int i = size - 1; i >= 0; i--) {
            totalExpense += expense[i];
            totalIncome += income[i];
            if (expense[i] != 0 || income[i] != 0) {
                data.listItems.add(new BillRecord(income[i], expense[i], format.format(periods.get(i))));
            }
        }
        data.listTotals = new double[]{totalExpense, totalIncome, totalIncome - totalExpense};
        return Result.of(data);
    }

    /**
     * 一个大项的曲线（Form2CurveItemDetailActivity）：一条线，明细按期列出
     */
    public static Result<ChartData> build(com.lormevio.accounting.data.FormData formData, Date start, Date end,
                                          int cycleType, String billName, int billColor) {
        if (formData == null || start == null || end == null) {
            return Result.empty();
        }
        List<Date> periods = buildPeriods(start, end, cycleType);
        int size = periods.size();
        double[] values = new double[size];
        double total = 0;
        if (formData.getRecords() != null) {
            for (BillRecord br : formData.getRecords()) {
                int index = periodIndex(periods, parseDate(br.date), cycleType);
                if (index < 0) {
                    continue;
                }
                // A category is either income or expense, so one of the two is 0.
                double money = Math.max(br.income, br.expense);
                values[index] += money;
                total += money;
            }
        }
        if (total == 0) {
            return Result.empty();
        }
        double max = 0;
        for (double v : values) {
            max = Math.max(max, v);
        }
        ChartData data = new ChartData();
        String name = billName == null ? formData.getName() : billName;
        data.lineTypes.add(new FormCurveView2.LineType(KEY_BILL, name == null ? "" : name, billColor));
        data.lineDatas.add(new FormCurveView2.LineData(KEY_BILL, values));
        data.xAxis.addAll(buildLabels(periods, end, cycleType));
        List<String> ranges = buildRangeTexts(periods, start, end, cycleType);
        for (int i = 0; i < size; i++) {
            data.lineExtras.add(ranges.get(i) + " " + (name == null ? "" : name) + "：" + AppUtils.formatMoney(values[i]));
        }
        for (int i = size - 1; i >= 0; i--) {
            if (values[i] != 0) {
                data.items.add(new com.lormevio.accounting.data.FormData.FormItem(values[i], (float) (values[i] / total), max));
                data.itemExtras.add(ranges.get(i));
            }
        }
        return Result.of(data);
    }

    /**
     * 按所选类型（0 支出，1 收入，2 结余）只显示对应的线
     */
    public static Map<String, Boolean> lineTypeVisibility(int typeIndex) {
        Map<String, Boolean> map = new HashMap<>();
        map.put(KEY_EXPENSE, typeIndex == 0);
        map.put(KEY_INCOME, typeIndex == 1);
        map.put(KEY_BALANCE, typeIndex == 2);
        return map;
    }

    /**
     * 每期的第一天，第一期从 start 所在期开始（周以周一开始），到 end 所在期为止
     */
    static List<Date> buildPeriods(Date start, Date end, int cycleType) {
        List<Date> periods = new ArrayList<>();
        Calendar c = Calendar.getInstance();
        c.setTime(periodStart(start, cycleType));
        long endTime = end.getTime();
        // Guards against an inverted range: at least the first period is kept.
        do {
            periods.add(c.getTime());
            advance(c, cycleType);
        } while (c.getTimeInMillis() <= endTime && periods.size() < 5000);
        return periods;
    }

    private static Date periodStart(Date date, int cycleType) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        switch (cycleType) {
            case CYCLE_WEEK:
                // Monday 0 ... Sunday 6, as in FormsFragment2's cycle tabs.
                int dayOfWeek = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                c.add(Calendar.DAY_OF_MONTH, -dayOfWeek);
                break;
            case CYCLE_MONTH:
                c.set(Calendar.DAY_OF_MONTH, 1);
                break;
            case CYCLE_YEAR:
                c.set(Calendar.DAY_OF_YEAR, 1);
                break;
            default:
                break;
        }
        return c.getTime();
    }

    private static void advance(Calendar c, int cycleType) {
        switch (cycleType) {
            case CYCLE_WEEK:
                c.add(Calendar.DAY_OF_MONTH, 7);
                break;
            case CYCLE_MONTH:
                c.add(Calendar.MONTH, 1);
                break;
            case CYCLE_YEAR:
                c.add(Calendar.YEAR, 1);
                break;
            default:
                c.add(Calendar.DAY_OF_MONTH, 1);
                break;
        }
    }

    /**
     * 日期落在第几期；早于第一期、晚于最后一期或无法解析时为 -1
     */
    private static int periodIndex(List<Date> periods, Date date, int cycleType) {
        if (date == null || periods.isEmpty()) {
            return -1;
        }
        int index = Collections.binarySearch(periods, date);
        if (index >= 0) {
            return index;
        }
        // the last period starting before the date
        int candidate = -index - 2;
        if (candidate < 0) {
            return -1;
        }
        if (candidate == periods.size() - 1) {
            Calendar next = Calendar.getInstance();
            next.setTime(periods.get(candidate));
            advance(next, cycleType);
            if (!date.before(next.getTime())) {
                return -1;
            }
        }
        return candidate;
    }

    private static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        String[] patterns = {"yyyy-MM-dd", "yyyy-MM", "yyyy"};
        for (String pattern : patterns) {
            if (text.length() < pattern.length()) {
                continue;
            }
            try {
                return new SimpleDateFormat(pattern, Locale.CHINA).parse(text.substring(0, pattern.length()));
            } catch (ParseException ignored) {
            }
        }
        return null;
    }

    private static List<String> buildLabels(List<Date> periods, Date end, int cycleType) {
        List<String> labels = new ArrayList<>(periods.size());
        Calendar first = Calendar.getInstance();
        first.setTime(periods.get(0));
        Calendar last = Calendar.getInstance();
        last.setTime(end);
        boolean crossYear = first.get(Calendar.YEAR) != last.get(Calendar.YEAR);
        Calendar c = Calendar.getInstance();
        for (Date date : periods) {
            c.setTime(date);
            int month = c.get(Calendar.MONTH) + 1;
            int day = c.get(Calendar.DAY_OF_MONTH);
            switch (cycleType) {
                case CYCLE_YEAR:
                    labels.add(c.get(Calendar.YEAR) + "年");
                    break;
                case CYCLE_MONTH:
                    labels.add(crossYear ? String.format(Locale.getDefault(), "%02d年%d月", c.get(Calendar.YEAR) % 100, month)
                            : month + "月");
                    break;
                default:
                    labels.add(String.format(Locale.getDefault(), "%02d/%02d", month, day));
                    break;
            }
        }
        return labels;
    }

    /**
     * 每期的时间段文字，首尾两期按所选区间截取
     */
    private static List<String> buildRangeTexts(List<Date> periods, Date start, Date end, int cycleType) {
        List<String> texts = new ArrayList<>(periods.size());
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        Calendar c = Calendar.getInstance();
        for (Date date : periods) {
            c.setTime(date);
            switch (cycleType) {
                case CYCLE_YEAR:
                    texts.add(c.get(Calendar.YEAR) + "年");
                    break;
                case CYCLE_MONTH:
                    texts.add(c.get(Calendar.YEAR) + "年" + (c.get(Calendar.MONTH) + 1) + "月");
                    break;
                case CYCLE_WEEK: {
                    Date from = date.before(start) ? start : date;
                    c.add(Calendar.DAY_OF_MONTH, 6);
                    Date to = c.getTime().after(end) ? end : c.getTime();
                    texts.add(dayFormat.format(from) + "~" + dayFormat.format(to));
                    break;
                }
                default:
                    texts.add(dayFormat.format(date));
                    break;
            }
        }
        return texts;
    }
}

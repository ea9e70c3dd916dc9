/*
 * Turns report data made of per-period bill rows into line-chart data. Both build overloads first
 * lay out period start dates from start to end with buildPeriods. Each row is then placed into a
 * slot through parseDate and periodIndex, and amounts are summed, so periods without rows stay 0.
 * The per-type or per-member overload returns several lines plus list totals; the per-category
 * overload returns one line with per-period details. Both label the axis with buildLabels and
 * return Result.empty() when nothing non-zero falls inside the range.
 */
package com.lormevio.accounting.jz;

import android.graphics.Color;

import com.lormevio.accounting.data.BillRecord;
import com.lormevio.accounting.data.FormMember;
import com.lormevio.accounting.data.FormPieItem;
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

    /**
     * These keys link each LineType to its LineData and index the map from lineTypeVisibility.
     */
    public static final String KEY_EXPENSE = "expense";
    public static final String KEY_INCOME = "income";
    public static final String KEY_BALANCE = "balance";
    public static final String KEY_BILL = "bill";

    private static final int COLOR_EXPENSE = Color.parseColor("#FF6A6A");
    private static final int COLOR_INCOME = Color.parseColor("#2FBF85");
    private static final int COLOR_BALANCE = Color.parseColor("#4A90E2");

    /**
     * Fallback colours for member lines whose member has no colour among the list items, chosen by
     * the member's position modulo 8.
     */
    private static final int[] MEMBER_COLORS = {
            Color.parseColor("#FF6A6A"), Color.parseColor("#4A90E2"), Color.parseColor("#2FBF85"),
            Color.parseColor("#F5A623"), Color.parseColor("#9013FE"), Color.parseColor("#50E3C2"),
            Color.parseColor("#B8E986"), Color.parseColor("#D0021B")};

    /**
     * Any value other than 2, 3 or 4 is handled as daily in periodStart, advance and buildLabels.
     */
    private static final int CYCLE_DAY = 1;
    private static final int CYCLE_WEEK = 2;
    private static final int CYCLE_MONTH = 3;
    private static final int CYCLE_YEAR = 4;

    /**
     * 报表页（FormsFragment2）的曲线：按类型时为支出、收入、结余三条线，只显示所选类型；
     * 按成员时每个成员一条线，值为所选类型的金额
     */
    public static class FormData {
        /**
         * lineTypes and lineDatas are filled in the same order and matched by key.
         */
        public List<FormCurveView2.LineType> lineTypes = new ArrayList<>();
        public List<FormCurveView2.LineData> lineDatas = new ArrayList<>();
        public List<String> xAxis = new ArrayList<>();
        /**
         * 纵轴最大值，&lt;= 0 时由曲线图自己计算
         */
        public double maxValue;
        /**
         * 列表：区间内各类别（按成员时为各成员）的合计
         */
        public List<FormPieItem> listItems = new ArrayList<>();
        /**
         * 整个区间的 收入、支出、结余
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
     * @param byType  true 按收支类型，false 按成员
     * @param members 按成员时参与统计的成员（线的顺序和名称）
     * @param type    0 支出，1 收入，2 结余
     */
    public static Result<FormData> build(FormRecord record, boolean byType, Date start, Date end, int cycleType,
                                         ArrayList<FormMember> members, int type) {
        // A null record or a null bound returns empty before any work, as do the later cases where
        // no period holds money.
        if (record == null || start == null || end == null) {
            return Result.empty();
        }
        List<Date> periods = buildPeriods(start, end, cycleType);
        FormData data = new FormData();
        double max;
        if (byType) {
            // sumPeriods returns null when the rows are missing or all zero inside the range, so
            // an empty chart is never built.
            double[][] sums = sumPeriods(periods, record.getRecords(), cycleType);
            if (sums == null) {
                return Result.empty();
            }
            double[] expense = sums[0];
            double[] income = sums[1];
            double[] balance = sums[2];
            // All three keys are always in the map, so the unboxing in the loop always finds a
            // value. A type outside 0..2 hides all three lines.
            Map<String, Boolean> visibility = lineTypeVisibility(type);
            data.lineTypes.add(new FormCurveView2.LineType(KEY_EXPENSE, "支出", COLOR_EXPENSE));
            data.lineTypes.add(new FormCurveView2.LineType(KEY_INCOME, "收入", COLOR_INCOME));
            data.lineTypes.add(new FormCurveView2.LineType(KEY_BALANCE, "结余", COLOR_BALANCE));
            for (FormCurveView2.LineType lineType : data.lineTypes) {
                lineType.setHidden(!visibility.get(lineType.key));
            }
            data.lineDatas.add(new FormCurveView2.LineData(KEY_EXPENSE, expense));
            data.lineDatas.add(new FormCurveView2.LineData(KEY_INCOME, income));
            data.lineDatas.add(new FormCurveView2.LineData(KEY_BALANCE, balance));
            // maxOf starts from 0, so negative balances never raise the axis. If every value is
            // zero or negative, max stays 0.
            max = Math.max(maxOf(expense), Math.max(maxOf(income), maxOf(balance)));
        } else {
            Map<String, List<BillRecord>> memberRecords = record.getMemberRecords();
            if (memberRecords == null || memberRecords.isEmpty()) {
                return Result.empty();
            }
            max = 0;
            int index = 0;
            boolean hasMoney = false;
            // index counts every member in order, including skipped ones, so each member keeps its
            // palette position; the third member uses MEMBER_COLORS[2] even if the second had no
            // money.
            for (FormMember member : memberOrder(members, memberRecords)) {
                double[][] sums = sumPeriods(periods, memberRecords.get(member.memberId), cycleType);
                index++;
                if (sums == null) {
                    continue;
                }
                hasMoney = true;
                // type 1 picks income, 2 picks balance, and any other value picks expense.
                double[] values = sums[type == 1 ? 1 : type == 2 ? 2 : 0];
                data.lineTypes.add(new FormCurveView2.LineType(member.memberId, member.memberName,
                        memberColor(record.getItems(), member.memberId, index - 1)));
                data.lineDatas.add(new FormCurveView2.LineData(member.memberId, values));
                max = Math.max(max, maxOf(values));
            }
            if (!hasMoney) {
                return Result.empty();
            }
        }
        // Any non-positive maximum is normalised to -1 before it reaches the view.
        data.maxValue = max > 0 ? max : -1;
        data.xAxis.addAll(buildLabels(periods, end, cycleType));
        if (record.getItems() != null) {
            data.listItems.addAll(record.getItems());
        }
        // The order is income, expense, balance, unlike the expense, income, balance order of the
        // lines. These figures come from the record's own totals, not from the period sums.
        data.listTotals = new double[]{record.getIncome(), record.getExpense(), record.getIncome() - record.getExpense()};
        return Result.of(data);
    }

    /**
     * 各期的 支出、收入、结余；没有任何金额时为 null
     */
    private static double[][] sumPeriods(List<Date> periods, List<BillRecord> records, int cycleType) {
        // Rows outside the periods, or with an unparseable date, are skipped. hasMoney counts only
        // rows that landed in a period, so when every row falls outside the range the result is
        // null. Example: rows (expense 20, income 0) and (expense 5, income 50) in one period give
        // expense 25, income 50, balance 25.
        if (records == null) {
            return null;
        }
        int size = periods.size();
        double[] expense = new double[size];
        double[] income = new double[size];
        double[] balance = new double[size];
        boolean hasMoney = false;
        for (BillRecord br : records) {
            int index = periodIndex(periods, parseDate(br.date), cycleType);
            if (index < 0) {
                continue;
            }
            expense[index] += br.expense;
            income[index] += br.income;
            hasMoney |= br.expense != 0 || br.income != 0;
        }
        if (!hasMoney) {
            return null;
        }
        // Balance is derived per period, after all rows are summed.
        for (int i = 0; i < size; i++) {
            balance[i] = income[i] - expense[i];
        }
        return new double[][]{expense, income, balance};
    }

    /**
     * 按所选成员的顺序；成员列表里没有的成员排在后面
     */
    private static List<FormMember> memberOrder(List<FormMember> members, Map<String, List<BillRecord>> memberRecords) {
        // seen holds the ids already placed, so a member listed twice appears once, and selected
        // members without rows are dropped. Example: members [B, A] with rows for A, B and C give
        // B, A, then a member built from id C.
        List<FormMember> order = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        if (members != null) {
            for (FormMember member : members) {
                if (memberRecords.containsKey(member.memberId) && !seen.contains(member.memberId)) {
                    order.add(member);
                    seen.add(member.memberId);
                }
            }
        }
        for (String id : memberRecords.keySet()) {
            if (!seen.contains(id)) {
                order.add(new FormMember(id, true, id, "0"));
                seen.add(id);
            }
        }
        return order;
    }

    private static int memberColor(List<FormPieItem> items, String memberId, int index) {
        // A list item with the same id supplies the colour; otherwise the palette is used, so
        // index 9 gives MEMBER_COLORS[1].
        if (items != null) {
            for (FormPieItem item : items) {
                if (memberId.equals(item.getId())) {
                    return item.getColor();
                }
            }
        }
        return MEMBER_COLORS[index % MEMBER_COLORS.length];
    }

    private static double maxOf(double[] values) {
        // Starts at 0, so an array of only zeros or negatives returns 0.
        double max = 0;
        for (double v : values) {
            max = Math.max(max, v);
        }
        return max;
    }

    /**
     * 一个大项的曲线（Form2CurveItemDetailActivity）：一条线，明细按期列出
     */
    public static Result<ChartData> build(com.lormevio.accounting.data.FormData formData, Date start, Date end,
                                          int cycleType, String billName, int billColor) {
        // A null formData or a null bound returns empty. Each row adds the larger of its income
        // and expense to its period, and a zero total also returns empty.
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
        // billName takes priority over the name in formData; if both are null, the label is empty.
        String name = billName == null ? formData.getName() : billName;
        data.lineTypes.add(new FormCurveView2.LineType(KEY_BILL, name == null ? "" : name, billColor));
        data.lineDatas.add(new FormCurveView2.LineData(KEY_BILL, values));
        data.xAxis.addAll(buildLabels(periods, end, cycleType));
        // lineExtras gets one entry per period, zero periods included, in the form of range text,
        // name, then the formatted amount.
        List<String> ranges = buildRangeTexts(periods, start, end, cycleType);
        for (int i = 0; i < size; i++) {
            data.lineExtras.add(ranges.get(i) + " " + (name == null ? "" : name) + "：" + AppUtils.formatMoney(values[i]));
        }
        // Walking from the last period puts the newest first and skips zero periods. Example:
        // values [0, 30, 70] with total 100 give items (70, 0.7, max 70) then (30, 0.3, max 70),
        // with the range texts of periods 2 and 1.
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
        // Exactly one key is true for 0, 1 or 2; any other index gives all false.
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
        // Example, monthly: a start in the middle of a month and an end two months later give the
        // first day of each of the three months. The 5000 cap bounds the loop, so a daily range
        // longer than about 13.7 years is cut off at 5000 days.
        List<Date> periods = new ArrayList<>();
        Calendar c = Calendar.getInstance();
        // Starting from periodStart aligns the first slot to midnight at the start of its day,
        // week, month or year, and advance keeps later slots on the same boundary.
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
        // The time is zeroed so period starts are local midnights. This matches the midnight dates
        // parseDate produces and lets binarySearch find exact hits.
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
                // Year and month stay as given; only the day is reset.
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
                // Calendar arithmetic handles month lengths and leap years, so month and year
                // steps from a first day land on the next first day.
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
        // periods is ascending and Dates compare by time, so binary search applies; an exact hit
        // means the date is a period start.
        int index = Collections.binarySearch(periods, date);
        if (index >= 0) {
            return index;
        }
        // the last period starting before the date
        int candidate = -index - 2;
        // Example: for periods [P0, P1, P2] and a date between P1 and P2, binarySearch returns
        // -(2)-1 = -3, so candidate is 1. A date before P0 returns -1, so candidate is -1.
        if (candidate < 0) {
            return -1;
        }
        // Only the last period has no following start to bound it, so that start is computed; a
        // date on or after it lies beyond the range.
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
        // Patterns go longest first, and only a prefix of matching length is parsed. So text with
        // a time suffix is read by its first ten characters as a day, a seven-character value as a
        // month and a four-character value as a year, each at local midnight. A new formatter is
        // built for each attempt, so no instance is shared between threads.
        String[] patterns = {"yyyy-MM-dd", "yyyy-MM", "yyyy"};
        for (String pattern : patterns) {
            if (text.length() < pattern.length()) {
                continue;
            }
            try {
                // A ParseException moves on to the next, shorter pattern; null is returned if none
                // parses.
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
        // The year change is judged between the first period and end. It only affects monthly
        // labels, which then carry the year modulo 100 with zero padding, so a year ending in 05
        // labels its March as 05年3月.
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
                    // Days and weeks both show the period's first day as zero-padded month/day,
                    // such as 03/07.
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
        // One formatter serves every period in this call.
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        Calendar c = Calendar.getInstance();
        for (Date date : periods) {
            c.setTime(date);
            switch (cycleType) {
                case CYCLE_YEAR:
                    texts.add(c.get(Calendar.YEAR) + "年");
                    break;
                case CYCLE_MONTH:
                    // Calendar months are 0-based, hence the +1.
                    texts.add(c.get(Calendar.YEAR) + "年" + (c.get(Calendar.MONTH) + 1) + "月");
                    break;
                case CYCLE_WEEK: {
                    // A week is clipped to the selected range: from is the later of the period
                    // start and start, and to is the earlier of the sixth day after and end. start
                    // and end keep their time of day, but only the date is printed.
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

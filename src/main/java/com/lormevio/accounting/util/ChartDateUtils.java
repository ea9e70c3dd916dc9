/*
 * Turns dated income and expense records into chart data. It can insert zero records where dates
 * are missing, pick day, week or month granularity from a date span, and turn records into curve
 * entries or bar items that carry start and end dates. Record dates are yyyy-MM-dd strings, parsed
 * with a new formatter in each method. Label text comes from formatRangeLabels, which picks one of
 * three formatters by range type; the formatters share one static Calendar.
 */
package com.lormevio.accounting.util;

import com.lormevio.accounting.data.BillRecord;
import com.lormevio.accounting.data.ChartBarItem;
import com.lormevio.accounting.ui.FormCurveView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ChartDateUtils {

    /**
     * Shared by the three label formatters; each sets its time before reading fields, so no value
     * carries over from one call to the next.
     */
    private static Calendar calendar = Calendar.getInstance();

    /**
     * 周、月展示的时候，如果中间有些日期没有支出、收入，那么这些日期在界面上会缺少展示，所以我们补齐
     * 没有支出、收入的日期为0
     *
     * @param dateType   日期类型（0 按天，1 按周，其他按月）
     * @param dataRecord 收支记录数据
     */
    public static List<BillRecord> fillMissingDays(int dateType, List<BillRecord> dataRecord) {

        // An empty list comes back as the same instance, not a copy.
        if (dataRecord.size() == 0) {
            return dataRecord;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

        Date firstDate = null;
        try {
            // Only the first record is parsed; later records are matched by comparing their date
            // strings with the cursor's formatted date, so they must use the same yyyy-MM-dd text.
            firstDate = sdf.parse(dataRecord.get(0).date);
        } catch (ParseException e) {
            throw new RuntimeException("ParseException first date failed!");
        }

        // 只补到明天为止
        Calendar tempCal = Calendar.getInstance();
        // The limit is one day after the current moment, so the cursor can still produce
        // tomorrow's slot before it stops.
        tempCal.add(Calendar.DAY_OF_MONTH, 1);
        long timeLimit = tempCal.getTimeInMillis();
        // The cursor starts on the first record's date, so nothing is filled before the first
        // record.
        tempCal.setTime(firstDate);
        List<BillRecord> result = new ArrayList<>(dataRecord.size());
        int size = dataRecord.size();
        String tempDateStr = sdf.format(tempCal.getTime());
        for (int i = 0; i < size; i++) {
            BillRecord br = dataRecord.get(i);
            // Adds a record with both amounts 0 for each cursor step until the cursor's date
            // equals this record's; e.g. daily records on the 3rd and 6th yield the 3rd, zero
            // entries for the 4th and 5th, then the 6th.
            while (!br.date.equals(tempDateStr)) {
                result.add(new BillRecord(0, 0, tempDateStr));
                if (dateType == 0) {
                    tempCal.add(Calendar.DAY_OF_MONTH, 1);
                } else if (dateType == 1) {
                    tempCal.add(Calendar.DAY_OF_MONTH, 7);
                } else {
                    tempCal.add(Calendar.MONTH, 1);
                }
                // If stepping reaches the limit before a match, filling stops and the current
                // record is still appended below.
                if (tempCal.getTimeInMillis() >= timeLimit) {
                    break;
                }
                tempDateStr = sdf.format(tempCal.getTime());
            }
            result.add(br);
            if (dateType == 0) {
                tempCal.add(Calendar.DAY_OF_MONTH, 1);
            } else if (dateType == 1) {
                tempCal.add(Calendar.DAY_OF_MONTH, 7);
            } else {
                tempCal.add(Calendar.MONTH, 1);
            }
            // Once the cursor reaches the limit, the outer loop ends and the result holds what has
            // been added so far.
            if (tempCal.getTimeInMillis() >= timeLimit) {
                break;
            }
            tempDateStr = sdf.format(tempCal.getTime());
        }
        return result;
    }

    /**
     * Maps each record to a curve entry whose two labels come from formatRangeLabels over the span
     * the record covers; any parse failure is rethrown as an unchecked exception.
     */
    public static List<FormCurveView.ChartEntry> buildCurvePoints(int chartDateType, List<BillRecord> records, Date startDate, Date endDate) {
        List<FormCurveView.ChartEntry> curvePoints = new ArrayList<>(records.size());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        Date startTemp, endTemp;

        Calendar tempCal = Calendar.getInstance();
        try {
            int size = records.size();
            for (int i = 0; i < size; i++) {
                BillRecord record = records.get(i);
                tempCal.setTime(sdf.parse(record.date));
                if (chartDateType == 1) {
                    // A weekly record spans its date plus six days, with the start clamped up to
                    // startDate and the end clamped down to endDate.
                    startTemp = startDate.getTime() > tempCal.getTimeInMillis() ? startDate : tempCal.getTime();
                    tempCal.add(Calendar.DATE, 6);
                    endTemp = endDate.getTime() < tempCal.getTimeInMillis() ? endDate : tempCal.getTime();
                } else if (chartDateType == 2) {
                    startTemp = tempCal.getTime();
                    tempCal.roll(Calendar.DAY_OF_MONTH, 31);
                    endTemp = tempCal.getTime();
                } else if (chartDateType == 0) {
                    // Daily entries use the record date for both ends.
                    endTemp = startTemp = tempCal.getTime();
                } else {
                    // Any other type adds no entry for this record.
                    continue;
                }

                String[] dateStr = formatRangeLabels(chartDateType, startTemp, endTemp);
                FormCurveView.ChartEntry cp = new FormCurveView.ChartEntry(dateStr[0], dateStr[1], record.income, record.expense);
                curvePoints.add(cp);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return curvePoints;
    }

    /**
     * Builds one bar per record, sized by the larger of income and expense, and gives each bar a
     * percent equal to its share of the total; e.g. values 30 and 70 give 0.3 and 0.7.
     */
    public static List<ChartBarItem> buildBarItems(int chartDateType, List<BillRecord> dataRecord, Date startDate, Date endDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        Calendar c = Calendar.getInstance();
        List<ChartBarItem> bars = new ArrayList<>(dataRecord.size());
        double sum = 0;
        try {
            for (BillRecord br : dataRecord) {
                double temp = Math.max(br.income, br.expense);
                Date date = sdf.parse(br.date);
                ChartBarItem item = new ChartBarItem(chartDateType, temp, date);
                bars.add(item);
                sum += temp;
            }


            // This is a second pass because the percents need the total from the first pass.
            int size = dataRecord.size();
            for (int i = 0; i < size; i++) {
                ChartBarItem item = bars.get(i);
                item.setPercent((float) (item.getMoney() / sum));
                final Date itemDate = item.getStartDate();
                c.setTime(itemDate);
                if (chartDateType == 1) {
                    // Weekly bars are clamped to startDate and endDate the same way as weekly
                    // curve entries.
                    item.setStartDate(c.getTimeInMillis() < startDate.getTime() ? startDate : c.getTime());
                    c.add(Calendar.DATE, 6);
                    item.setEndDate(c.getTimeInMillis() > endDate.getTime() ? endDate : c.getTime());
                } else if (chartDateType == 2) {
                    // A monthly bar ends one day before the same day of the next month; from the
                    // 1st of a 30-day month that is the 30th.
                    c.add(Calendar.MONTH, 1);
                    c.add(Calendar.DAY_OF_MONTH, -1);
                    item.setEndDate(c.getTime());
                } else if (chartDateType == 0) {
                    // Daily bars end on their start date.
                    item.setEndDate(c.getTime());
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return bars;
    }

    /**
     * @return 0 按天（相差不超过13天），1 按周（同年同月），2 按月
     */
    public static int getRangeType(Date start, Date end) {
        // Spans of up to 13 days, with the two dates in either order, count as daily; e.g. dates
        // 10 days apart give 0.
        if (Math.abs(Utility2.daysBetweenDayStart(start, end)) <= 13) {
            return 0;
        } else {
            Calendar lastLaunchDateCal = Calendar.getInstance();
            lastLaunchDateCal.setTime(start);
            Calendar todayCal = Calendar.getInstance();
            todayCal.setTime(end);
            // Longer spans count as weekly only when both dates fall in the same month of the same
            // year, e.g. the 1st to the 28th; otherwise they count as monthly.
            if (lastLaunchDateCal.get(Calendar.YEAR) == todayCal.get(Calendar.YEAR)
                    && lastLaunchDateCal.get(Calendar.MONTH) == todayCal.get(Calendar.MONTH)) {
                return 1;
            } else {
                return 2;
            }
        }
    }

    /**
     * Returns two strings, a main label at index 0 and a secondary month or year label at index 1;
     * nextDate is used only for type 1, and an unknown type gives an array of two nulls.
     */
    public static String[] formatRangeLabels(int rangeType, Date date, Date nextDate) {
        String[] result;
        switch (rangeType) {
            case 0:
                result = formatDayLabels(date);
                break;
            case 1:
                result = formatSpanLabels(date, nextDate);
                break;
            case 2:
                result = formatMonthLabels(date);
                break;
            default:
                result = new String[2];
                break;
        }

        return result;
    }

    private static String[] formatDayLabels(Date date) {
        String[] data = new String[2];
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, hence the +1.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // The day is padded to two digits, e.g. 5 becomes "05".
        data[0] = String.format(Locale.getDefault(), "%02d", day);

        // Only January 1st puts the two-digit year before the month.
        if (day == 1 && month == 1) {
            data[1] = String.format(Locale.getDefault(), "%02d年%d月", year % 100, month);
        } else if (day == 1) {
            data[1] = String.format(Locale.getDefault(), "%d月", month);
        } else {
            data[1] = String.format(Locale.getDefault(), "%d月", month);
        }
        return data;
    }

    private static String[] formatSpanLabels(Date date1, Date date2) {
        String[] data = new String[2];
        calendar.setTime(date1);
        int year1 = calendar.get(Calendar.YEAR);
        int month1 = calendar.get(Calendar.MONTH) + 1;
        int day1 = calendar.get(Calendar.DAY_OF_MONTH);
        calendar.setTime(date2);
        int year2 = calendar.get(Calendar.YEAR);
        int month2 = calendar.get(Calendar.MONTH) + 1;
        int day2 = calendar.get(Calendar.DAY_OF_MONTH);
        // E.g. a span from month 12 day 29 to month 1 day 4 gives "12/29~01/04".
        data[0] = String.format(Locale.getDefault(), "%02d/%02d~%02d/%02d", month1, day1, month2, day2);

        // A span that crosses a year boundary shows both years; otherwise it shows one.
        if (year1 != year2) {
            data[1] = String.format(Locale.getDefault(), "%d年~%d年", year1, year2);
        } else {
            data[1] = year1 + "年";
        }
        return data;
    }

    private static String[] formatMonthLabels(Date date) {
        String[] data = new String[2];
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        data[0] = month + "月";
        data[1] = year + "年";
        return data;
    }
}

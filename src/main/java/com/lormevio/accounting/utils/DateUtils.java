/*
 * Formats and parses dates with fixed day, month and date-time patterns, and leaves time clearing
 * and formatting to Utility2. Several methods are plain synonyms of one another. Each call builds
 * its own SimpleDateFormat with Locale.CHINA, so no format instance is shared between callers or
 * threads.
 */
package com.lormevio.accounting.utils;

import android.text.TextUtils;

import com.lormevio.accounting.util.Utility2;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    public static final String PATTERN_DAY = "yyyy-MM-dd";
    public static final String PATTERN_MONTH = "yyyy-MM";
    public static final String PATTERN_DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    /**
     * The patterns are tried first to last. parseDate(String) picks among them by text length, and
     * their four lengths (19, 16, 10, 7) are all distinct.
     */
    private static final String[] PARSE_PATTERNS = {PATTERN_DATE_TIME, "yyyy-MM-dd HH:mm", PATTERN_DAY, PATTERN_MONTH};

    protected DateUtils() {
    }

    public static Calendar clearTime(Calendar calendar) {
        return Utility2.clearTime(calendar);
    }

    public static Calendar resetTime(Calendar calendar) {
        return Utility2.clearTime(calendar);
    }

    public static Calendar normalize(Calendar calendar) {
        return Utility2.clearTime(calendar);
    }

    /** 今天零点。 */
    public static Calendar getCalendar() {
        return Utility2.clearTime(Calendar.getInstance());
    }

    public static DateFormat getDateFormat() {
        return new SimpleDateFormat(PATTERN_DAY, Locale.CHINA);
    }

    public static DateFormat getDayFormat() {
        return new SimpleDateFormat(PATTERN_DAY, Locale.CHINA);
    }

    public static DateFormat getMonthFormat() {
        return new SimpleDateFormat(PATTERN_MONTH, Locale.CHINA);
    }

    public static DateFormat getDateTimeFormat() {
        return new SimpleDateFormat(PATTERN_DATE_TIME, Locale.CHINA);
    }

    public static String formatDate(Date date, String pattern) {
        return Utility2.formatDate(date, pattern);
    }

    public static String formatDate(Date date) {
        return Utility2.formatDate(date, PATTERN_DAY);
    }

    public static String formatDefault(Date date) {
        return Utility2.formatDate(date, PATTERN_DAY);
    }

    /** 按 pattern 解析, 解析不了时为 null。 */
    public static Date parseDate(String text, String pattern) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.CHINA);
        // Non-lenient parsing rejects out-of-range fields, such as day 30 of February, instead of
        // rolling them into the next month.
        format.setLenient(false);
        try {
            // parse reads from the start of the text and may leave trailing characters unread, so
            // a longer text can still yield a date here.
            return format.parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    public static Date parseDateWithPattern(String text, String pattern) {
        return parseDate(text, pattern);
    }

    /** 依次试 "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy-MM"。 */
    public static Date parseDate(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        for (String pattern : PARSE_PATTERNS) {
            // Only a pattern of the same length as the trimmed text is tried. A 16-character text
            // matches only yyyy-MM-dd HH:mm, and a day written without leading zeros matches no
            // pattern and yields null.
            if (text.trim().length() != pattern.length()) {
                continue;
            }
            Date date = parseDate(text, pattern);
            if (date != null) {
                return date;
            }
        }
        return null;
    }

    public static Date toDate(String text) {
        return parseDate(text);
    }
}

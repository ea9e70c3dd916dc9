/*
 * Unit checks for Utility2's money formatting and rounding, its day arithmetic and its jz jump
 * links. The default time zone is switched to Europe/Berlin before each test and put back
 * afterwards, so the day counts are checked across both daylight-saving changes. The jump link
 * tests build a link, parse it back to an Intent and check which links are refused.
 */
package com.lormevio.accounting.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.lormevio.accounting.AppTestBase;
import com.lormevio.accounting.jz.StartActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

public class Utility2Test extends AppTestBase {

    /**
     * Holds the JVM-wide default zone so restoreZone can put it back; other tests in the same JVM
     * would otherwise run in Berlin time.
     */
    private TimeZone savedZone;

    @Before
    public void useZoneWithDst() {
        savedZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
    }

    /**
     * clear() zeroes seconds and milliseconds so dates compare exactly; month is 1-based here and
     * converted to Calendar's 0-based value.
     */
    private static Date at(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, hour, minute, 0);
        return c.getTime();
    }

    @Test
    public void moneyIsFormattedAndRoundedHalfUpToCents() {
        assertEquals("12.50", Utility2.formatDecimal(12.5));
        // Half-up away from zero: 0.125 gives 0.13 and -0.125 gives -0.13, and 0.1 + 0.2
        // (0.30000000000000004) still prints 0.30; a null Double prints 0.00.
        assertEquals("0.13", Utility2.formatDecimal(0.125));
        assertEquals("-0.13", Utility2.formatDecimal(-0.125));
        assertEquals("0.30", Utility2.formatDecimal(0.1 + 0.2));
        assertEquals("0.00", Utility2.formatDecimal((Double) null));

        // The third argument adds thousands grouping and the second a sign; zero gets no sign even
        // when one is asked for.
        assertEquals("1,234,567.50", Utility2.formatMoney(1234567.5, false, true));
        assertEquals("1234567.50", Utility2.formatMoney(1234567.5, false, false));
        assertEquals("+12.00", Utility2.formatMoney(12, true, false));
        assertEquals("-3.40", Utility2.formatMoney(-3.4, true, false));
        assertEquals("0.00", Utility2.formatMoney(0, true, true));

        // 2.675 is stored as a double just below 2.675, yet the result is 2.68, and 2.5 with no
        // decimals gives 3.0 rather than an even-rounded 2.0.
        assertEquals(2.68, Utility2.roundDouble(2, 2.675), 0);
        assertEquals(-0.3, Utility2.roundDouble(1, -0.25), 0);
        assertEquals(3.0, Utility2.roundDouble(0, 2.5), 0);
        assertEquals(0.3, Utility2.roundDouble(2, 0.1 + 0.2), 0);
        assertTrue(Double.isNaN(Utility2.roundDouble(2, Double.NaN)));
    }

    @Test
    public void dayArithmeticCountsWholeDaysAndCalendarDays() {
        Calendar c = Calendar.getInstance();
        c.setTime(at(2026, 3, 29, 17, 45));
        c.set(Calendar.SECOND, 12);
        c.set(Calendar.MILLISECOND, 345);
        // clearTime changes the Calendar it is given and returns that same object, not a copy.
        assertTrue(c == Utility2.clearTime(c));
        assertEquals(at(2026, 3, 29, 0, 0), c.getTime());

        // calendar days between day starts, signed; spans the spring DST change (23-hour day)
        Date lateSat = at(2026, 3, 28, 23, 30);
        // Only 24h40m pass between these two instants, yet the count is 2 because day starts are
        // compared; swapping the arguments gives the negative count.
        Date earlyMon = at(2026, 3, 30, 0, 10);
        assertEquals(2, Utility2.daysBetweenDayStart(lateSat, earlyMon));
        assertEquals(-2, Utility2.daysBetweenDayStart(earlyMon, lateSat));
        // Two times on the same calendar day count as 0.
        assertEquals(0, Utility2.daysBetweenDayStart(at(2026, 5, 1, 0, 0), at(2026, 5, 1, 23, 59)));
        // FixedFinanceRepository: a product running Jan 1 .. Dec 31 has 365 days
        assertEquals(364, Utility2.daysBetweenDayStart(at(2026, 1, 1, 9, 0), at(2026, 12, 31, 8, 0)));
        // autumn DST change (25-hour day)
        assertEquals(1, Utility2.daysBetweenDayStart(at(2026, 10, 25, 0, 0), at(2026, 10, 26, 0, 0)));

        // whole elapsed days, either order (FundFragment, WheelDatePickerView)
        assertEquals(1, Utility2.daysBetween(at(2026, 3, 1, 10, 0), at(2026, 3, 3, 9, 0)));
        // Counts elapsed time, not day starts: 10:00 to 9:00 two days later is 47 hours, so 1, in
        // either order; exactly 48 hours gives 2.
        assertEquals(1, Utility2.daysBetween(at(2026, 3, 3, 9, 0), at(2026, 3, 1, 10, 0)));
        assertEquals(2, Utility2.daysBetween(at(2026, 3, 1, 10, 0), at(2026, 3, 3, 10, 0)));
    }

    @Test
    public void jumpUriRoundTripsToAnActivityIntent() {
        // Insertion order is kept, and the name holds a space, an ampersand and Chinese text, so
        // query encoding must round-trip.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("id", "42");
        params.put("name", "工资 卡&1");
        Uri uri = Utility2.buildJumpUri(StartActivity.class, params);
        assertEquals("jz", uri.getScheme());
        assertEquals("com.geren.jz", uri.getAuthority());
        assertEquals("/com.lormevio.accounting.jz.StartActivity", uri.getPath());
        assertEquals("工资 卡&1", uri.getQueryParameter("name"));
        // With null params the link has no query part at all.
        assertEquals("jz://com.geren.jz/com.lormevio.accounting.jz.StartActivity",
                Utility2.buildJumpUri(StartActivity.class, null).toString());

        // Parsing from the string form checks that the encoded link decodes back to the same
        // extras.
        Intent intent = Utility2.parseJumpIntent(app(), Uri.parse(uri.toString()));
        assertNotNull(intent);
        assertEquals(app().getPackageName(), intent.getComponent().getPackageName());
        assertEquals(StartActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("42", intent.getStringExtra("id"));
        assertEquals("工资 卡&1", intent.getStringExtra("name"));
        // FLAG_ACTIVITY_NEW_TASK is set, so the intent can be started from a non-activity context.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Null, a non-jz scheme, classes that are not activities, and a class that does not exist
        // all give null instead of an intent.
        assertNull(Utility2.parseJumpIntent(app(), null));
        assertNull(Utility2.parseJumpIntent(app(), Uri.parse("https://com.geren.jz/com.lormevio.accounting.jz.StartActivity")));
        assertNull(Utility2.parseJumpIntent(app(), Uri.parse("jz://com.geren.jz/java.lang.String")));
        assertNull(Utility2.parseJumpIntent(app(), Uri.parse("jz://com.geren.jz/com.lormevio.accounting.util.Utility2")));
        assertNull(Utility2.parseJumpIntent(app(), Uri.parse("jz://com.geren.jz/com.lormevio.accounting.jz.NoSuchActivity")));
    }
}

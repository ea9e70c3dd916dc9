/*
 * Supplies asset analysis with a user's earliest bill date and with a series of periods, each
 * holding assets and debt as they stood at the period's end. loadFundPeriods walks a Calendar from
 * the aligned start to endDate using alignToPeriodStart and nextPeriod. It runs SQL_BALANCES once
 * per period through loadAssetsDebt, so a long daily range issues many queries. Rows with
 * operatortype 2 are left out of both queries.
 */
package com.lormevio.accounting.manager;

import android.content.Context;

import com.lormevio.accounting.data.FundPeriod;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.utils.Result;
import com.j256.ormlite.dao.GenericRawResults;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import io.reactivex.Single;

/**
 * 资产分析用的数据：记账开始日期，以及按日/周/月/年各期期末的资产与负债。
 */
public class FundRepository {

    /**
     * Resolves each charge's bill type row. It tries the same bill id, books and user first, then
     * falls back to the same bill id in the same books or with no books. Within each subquery,
     * rows with operatortype 2 sort last because false orders before true.
     */
    private static final String BILL_TYPE_JOIN = " inner join bk_user_bill_type bt on bt.cid = coalesce("
            + "(select b.cid from bk_user_bill_type b where b.cbillid = uc.ibillid and b.cbooksid = uc.cbooksid and b.cuserid = uc.cuserid order by b.operatortype = 2 limit 1), "
            + "(select b.cid from bk_user_bill_type b where b.cbillid = uc.ibillid and (b.cbooksid = uc.cbooksid or b.cbooksid is null) order by b.operatortype = 2 limit 1))";

    private static final String SQL_START_DATE = "select min(uc.cbilldate) from bk_user_charge uc "
            + "where uc.cuserid = ? and uc.operatortype != 2";

    /** 截至某日各账户余额 (不含已删除的账户和流水)。 */
    private static final String SQL_BALANCES = "select uc.ifunsid, sum(case when bt.itype = 0 then uc.imoney else -uc.imoney end) "
            + "from bk_user_charge uc" + BILL_TYPE_JOIN
            + " inner join bk_fund_info fi on fi.cfundid = uc.ifunsid "
            + "where uc.cuserid = ? and uc.operatortype != 2 and fi.operatortype != 2 and uc.cbilldate <= ? "
            + "group by uc.ifunsid";

    public Single<Result<Date>> loadStartDate(Context context, final String userId) {
        final Context appContext = context.getApplicationContext();
        return Single.fromCallable(new Callable<Result<Date>>() {
            @Override
            public Result<Date> call() throws Exception {
                GenericRawResults<String[]> results = DBHelper.getInstance(appContext).getUserChargeDao()
                        .queryRaw(SQL_START_DATE, userId);
                String[] row = results.getFirstResult();
                results.close();
                // cbilldate is expected to start with yyyy-MM-dd. No bills (a null minimum), a
                // value shorter than 10 characters or a parse failure all give an empty Result.
                if (row == null || row[0] == null || row[0].length() < 10) {
                    return Result.empty();
                }
                try {
                    return Result.of(dayFormat().parse(row[0].substring(0, 10)));
                } catch (ParseException e) {
                    return Result.empty();
                }
            }
        });
    }

    /**
     * cycleType: 1 日，2 周 (周一至周日)，3 月，4 年。每期取期末 (当期取到今天) 的资产 (正余额之和) 和负债 (负余额之和)。
     */
    public Single<List<FundPeriod>> loadFundPeriods(Context context, final String userId, final Date startDate,
                                                    final Date endDate, final int cycleType) {
        final Context appContext = context.getApplicationContext();
        return Single.fromCallable(new Callable<List<FundPeriod>>() {
            @Override
            public List<FundPeriod> call() throws Exception {
                List<FundPeriod> periods = new ArrayList<>();
                Calendar cal = Calendar.getInstance();
                cal.setTime(startDate);
                normalize(cal);
                // Clearing the time first makes every period start at midnight.
                alignToPeriodStart(cal, cycleType);
                Date today = new Date();
                // A period is emitted whenever its start is not after endDate, so the last period
                // may end beyond endDate.
                while (!cal.getTime().after(endDate)) {
                    Date periodStart = cal.getTime();
                    nextPeriod(cal, cycleType);
                    Calendar endCal = (Calendar) cal.clone();
                    // A period ends on the day before the next one starts; for example, a monthly
                    // period starting March 1 ends March 31.
                    endCal.add(Calendar.DAY_OF_MONTH, -1);
                    Date periodEnd = endCal.getTime();
                    // The current, unfinished period is measured as of today instead of its future
                    // end.
                    Date statDate = periodEnd.after(today) ? today : periodEnd;
                    double[] assetsDebt = loadAssetsDebt(appContext, userId, statDate);
                    periods.add(new FundPeriod(periodStart, periodEnd, assetsDebt[0], assetsDebt[1]));
                }
                return periods;
            }
        });
    }

    private double[] loadAssetsDebt(Context context, String userId, Date date) throws Exception {
        GenericRawResults<String[]> results = DBHelper.getInstance(context).getUserChargeDao()
                .queryRaw(SQL_BALANCES, userId, dayFormat().format(date) + " 23:59:59");
        double assets = 0;
        double debt = 0;
        for (String[] row : results) {
            double money = row[1] == null ? 0 : Double.parseDouble(row[1]);
            // Example: balances of 500 and -200 give assets 500 and debt 200. A zero balance falls
            // into debt but adds nothing.
            if (money > 0) {
                assets += money;
            } else {
                debt -= money;
            }
        }
        results.close();
        return new double[]{assets, debt};
    }

    private static void normalize(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

    private static void alignToPeriodStart(Calendar cal, int cycleType) {
        if (cycleType == 2) {
            // Steps back to Monday. A Wednesday has DAY_OF_WEEK 4, and (4+5)%7 = 2 steps back two
            // days. A Sunday (1) gives 6 and steps back to the previous Monday.
            cal.add(Calendar.DAY_OF_MONTH, -((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        } else if (cycleType == 3) {
            cal.set(Calendar.DAY_OF_MONTH, 1);
        } else if (cycleType == 4) {
            cal.set(Calendar.DAY_OF_YEAR, 1);
        }
    }

    private static void nextPeriod(Calendar cal, int cycleType) {
        if (cycleType == 2) {
            cal.add(Calendar.DAY_OF_MONTH, 7);
        } else if (cycleType == 3) {
            cal.add(Calendar.MONTH, 1);
        } else if (cycleType == 4) {
            cal.add(Calendar.YEAR, 1);
        } else {
            // cycleType 1 and any unrecognised value step one day, and alignToPeriodStart leaves
            // such values unaligned.
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    private static SimpleDateFormat dayFormat() {
        // A new formatter is made on each call, because SimpleDateFormat is not thread-safe and so
        // is never shared.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    }
}

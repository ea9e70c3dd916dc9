/*
 * Reads a credit card's repayments for one bill month. The monthly instalment comes through the
 * injected dao. The one-off repayments, and the charge a repayment booked on the card, are queried
 * straight from DBHelper. Every method returns a deferred Single, so nothing reaches the database
 * until it is subscribed.
 */
package com.lormevio.accounting.service;

import android.content.Context;

import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.OptionalValue;
import com.lormevio.accounting.utils.Result;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import io.reactivex.Single;
import io.reactivex.functions.Function;

/**
 * 信用卡按账单月的还款：某月的分期 (分期期数 > 0) 和某月的各笔一次性还款，以及一笔还款记在信用卡上的流水。
 */
public class RepaymentManager {

    /**
     * Used only by getMonthRepayment; the other two queries go through DBHelper instead.
     */
    private final CreditRepaymentDao repaymentDao;

    public RepaymentManager(CreditRepaymentDao repaymentDao) {
        this.repaymentDao = repaymentDao;
    }

    /** 该账单月的分期，没有时为空。 */
    public Single<Result<CreditRepayment>> getMonthRepayment(Context context, String userId, String fundId, Date month) {
        // The dao takes a User, so only the id is wrapped here, and the OptionalValue it emits is
        // converted by Result.from.
        return repaymentDao.getMonthCreditRepayment(context, new User(userId), fundId, month)
                .map(new Function<OptionalValue<CreditRepayment>, Result<CreditRepayment>>() {
                    @Override
                    public Result<CreditRepayment> apply(OptionalValue<CreditRepayment> value) {
                        return Result.from(value);
                    }
                });
    }

    /** 该账单月的一次性还款 (不含分期)，按还款日期先后。 */
    public Single<List<CreditRepayment>> getMonthRepaymentList(Context context, final String userId, final String fundId,
                                                               final Date month) {
        // The callable keeps only the application context, because it may run well after this call
        // returns.
        final Context app = context.getApplicationContext();
        return Single.fromCallable(new Callable<List<CreditRepayment>>() {
            @Override
            public List<CreditRepayment> call() throws Exception {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM", Locale.CHINA);
                // Formatting to year and month and parsing back truncates month to the first of
                // its month at midnight in the default time zone. For example, a time on the 15th
                // at 14:30 becomes the 1st at 00:00, so eq only matches rows stored at that month
                // start.
                Date monthStart = format.parse(format.format(month));
                // Rows are sorted by apply date, with ties broken by update time. An instalment
                // count of at most 0 keeps instalments out, and rows of operator type 2 are left
                // out. A parse or SQL failure reaches the subscriber as onError.
                return DBHelper.getInstance(app).getCreditRepaymentDao().queryBuilder()
                        .orderBy(CreditRepayment.C_APPLY_DATE, true)
                        .orderBy(CreditRepayment.C_UPDATE_TIME, true)
                        .where().eq(CreditRepayment.C_USER_ID, userId)
                        .and().eq(CreditRepayment.C_CARD_ID, fundId)
                        .and().le(CreditRepayment.C_INSTALMENT_COUNT, 0)
                        .and().eq(CreditRepayment.C_REPAYMENT_MONTH, monthStart)
                        .and().ne(CreditRepayment.C_OPERATOR_TYPE, 2)
                        .query();
            }
        });
    }

    /** 还款 repaymentId 记在信用卡 fundId 上的那笔流水。 */
    public Single<Result<UserCharge>> getRepaymentCharge(Context context, final String fundId, final String repaymentId) {
        final Context app = context.getApplicationContext();
        return Single.fromCallable(new Callable<Result<UserCharge>>() {
            @Override
            public Result<UserCharge> call() throws Exception {
                // queryForFirst yields null when nothing matches, and only one row when several
                // do. The charge must have type 3 and a type id equal to the repayment id.
                return Result.ofNullable(DBHelper.getInstance(app).getUserChargeDao().queryBuilder()
                        .where().eq(UserCharge.C_FID, fundId)
                        .and().eq(UserCharge.C_TYPE_ID, repaymentId)
                        .and().eq(UserCharge.C_TYPE, 3)
                        .and().ne(UserCharge.C_OPERATOR_TYPE, 2)
                        .queryForFirst());
            }
        });
    }
}

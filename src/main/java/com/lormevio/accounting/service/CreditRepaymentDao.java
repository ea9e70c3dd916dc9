/*
 * Declares the credit card repayment operations. Besides saving and looking up repayments by
 * charge, month or id, the interface can record a repayment as a transfer between an outgoing and
 * an incoming fund account. It can also modify or delete a repayment together with its related
 * charges, and sum repayments or interest per card as Double values. Missing records come back as
 * an empty OptionalValue. The version-based query and merge methods used for sync are direct
 * calls.
 */
package com.lormevio.accounting.service;

import io.reactivex.Single;

import android.content.Context;

import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.OptionalValue;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public interface CreditRepaymentDao {

    Single<Integer> saveCreditRepayment(Context context, CreditRepayment repayment);

    Single<OptionalValue<CreditRepayment>> getCreditRepaymentByChargeId(Context context, String chargeId);

    Single<Integer> saveRepaymentTransfer(Context context, CreditRepayment repayment, FundAccount outAccount, FundAccount inAccount, double money, String memo, Date date);

    /**
     * Takes both the source and destination charges plus a confirmed flag, so a repayment and its
     * two charges are handled in one call.
     */
    Single<Integer> modifyOrDeleteCreditRepayCharge(Context context, CreditRepayment repayment, UserCharge fromCharge, UserCharge toCharge, boolean confirmed);

    Single<Integer> modifyOrDeleteCreditRepayment(Context context, CreditRepayment repayment, boolean flag);

    Single<List<CreditRepayment>> getRepayments(Context context, User user, String cardId);

    Single<Double> sumRepayments(Context context, User user, String cardId);

    Single<OptionalValue<UserCharge>> getRelatedCharge(Context context, String chargeId, String repaymentId);

    Single<Boolean> hasRepayment(Context context, String cardId);

    Single<OptionalValue<CreditRepayment>> getRepaymentByMonth(Context context, User user, String creditCardId, java.util.Date date);

    List<CreditRepayment> queryRepaymentsSince(Context context, User user, long ver) throws SQLException;

    boolean saveRepaymentsInRange(Context context, Iterator<CreditRepayment> repayments, long begin, long end);

    /**
     * This per-user delete declares no checked exception, unlike queryRepaymentsSince and
     * queryForSync.
     */
    int deleteForUser(Context context, User user);

    Single<List<UserCharge>> getRepayCharges(Context context, User user, String chargeId);

    Single<Double> sumRepaymentInterest(Context context, User user, String cardId);

    List<CreditRepayment> queryForSync(Context context, User user, long ver) throws SQLException;

    boolean mergeForSync(Context context, Iterator<CreditRepayment> repayments, long begin, long end);

    Single<Double> getExpenseDeduction(Context context, User user, String cardId);

    Single<Integer> generateCreditRepayCharge(Context context, CreditRepayment repayment, FundAccount outAccount, FundAccount inAccount, double money, String memo, Date date);

    Single<OptionalValue<CreditRepayment>> getRepaymentById(Context context, String chargeId);

    Single<OptionalValue<CreditRepayment>> getMonthCreditRepayment(Context context, User user, String creditCardId, Date date);

    Single<Integer> addCreditRepayment(Context context, CreditRepayment repayment);

    Single<OptionalValue<CreditRepayment>> getCreditRepayment(Context context, String chargeId);
}

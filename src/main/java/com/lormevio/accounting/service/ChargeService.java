/*
 * Declares the main charge operations. These cover create, read, update and delete of UserCharge
 * by id, fund account balances and balance adjustment, and transfers between two fund accounts.
 * They also cover fund and member charges, and loan or repayment summaries for a charge. Lookups
 * that may miss return an OptionalValue inside a Single. The list and merge methods used for sync,
 * and the per-user deletes, are direct calls that can throw SQLException. Both deleteByUser and
 * deleteForUser have the same user-only signature.
 */
package com.lormevio.accounting.service;

import io.reactivex.Single;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lormevio.accounting.data.ChargeLoan;
import com.lormevio.accounting.data.ChargeRepayment;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.OptionalValue;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public interface ChargeService {

    Single<Integer> createCharge(Context context, @NonNull UserCharge userCharge);

    Single<OptionalValue<UserCharge>> getChargeById(Context context, @NonNull String chargeId);

    Single<Integer> deleteChargeById(Context context, @NonNull String chargeId);

    Single<Integer> updateCharge(Context context, @NonNull UserCharge userCharge);

    Single<Double> getBalance(Context context, FundAccount fundAccount);

    /**
     * The target amount is a double and is passed alongside a boolean syncFlag; the Integer result
     * arrives through the Single.
     */
    Single<Integer> updateBalance(Context context, FundAccount fundAccount, double targetMoney, boolean syncFlag);

    Single<Integer> createChargeSync(Context context, @NonNull UserCharge userCharge, boolean withConfig);

    Single<Integer> transferFunds(Context context, User user, FundAccount inFundAccount, FundAccount outFundAccount, String memo, double money);

    List<UserCharge> listChargesSince(Context context, User user, long version) throws SQLException;

    /**
     * Merge methods here take the User as well as a single-pass Iterator of charges and two
     * version longs; mergeForSync has the same parameter list.
     */
    boolean restoreCharges(Context context, User user, Iterator<UserCharge> chargeIterator, long syncVersion, long mergeVersion);

    int deleteByUser(Context context, User user) throws SQLException;

    Single<OptionalValue<String>> getChargeNote(Context context, String booksId);

    Single<OptionalValue<Date>> loadUserAccountStartDate(Context context, String userId, @Nullable String booksId);

    /**
     * billId may be null, and allBillTypes is a separate flag, so callers can pass a null bill and
     * still choose which bill types count.
     */
    Single<OptionalValue<Date>> getEarliestChargeDate(Context context, String userId, String booksId, @Nullable String billId, boolean allBillTypes);

    /**
     * booksId must not be null, while billName may be.
     */
    Single<OptionalValue<Date>> getChargeDateByRemind(Context context, @NonNull String booksId, @Nullable String billName);

    Single<Integer> addFundCharge(Context context, User user, FundAccount fundAccount, Date date, String memo, double money, String billId);

    Single<Integer> addDefaultChargeMembers(Context context, User user);

    Single<OptionalValue<UserCharge>> saveCharge(Context context, User user, UserCharge userCharge, boolean all);

    Single<OptionalValue<UserCharge>> getTransferCharge(Context context, String chargeId);

    Single<OptionalValue<UserCharge>> getChargeByWish(Context context, String chargeId);

    Single<ChargeLoan> getChargeSummary(Context context, String chargeId);

    Single<ChargeRepayment> getAccountSummary(Context context, String chargeId);

    List<UserCharge> queryForSync(Context context, User user, long version) throws SQLException;

    boolean mergeForSync(Context context, User user, Iterator<UserCharge> chargeIterator, long syncVersion, long mergeVersion);

    int deleteForUser(Context context, User user) throws SQLException;

    Single<OptionalValue<UserCharge>> getChargeRecordById(Context context, String chargeId);

    Single<OptionalValue<UserCharge>> getChargeRecordsById(Context context, String chargeId);

    Single<OptionalValue<UserCharge>> getUserChargeById(Context context, String chargeId);

    Single<Double> getFundAccountLeftMoney(Context context, FundAccount fundAccount);

    Single<OptionalValue<UserCharge>> getTransferInCharge(Context context, String chargeId);

    Single<OptionalValue<UserCharge>> getTransferOutCharge(Context context, String chargeId);
}

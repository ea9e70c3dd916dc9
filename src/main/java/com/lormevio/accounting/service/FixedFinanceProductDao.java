/*
 * Declares the persistence contract for fixed-term finance products and their UserCharge entries.
 * Interactive operations return RxJava Singles. The sync path (queryProductsSince, queryForSync,
 * importProducts, mergeForSync, deleteForUser) is synchronous: the queries and the per-user delete
 * throw SQLException, and import and merge return a boolean. Lookups by id wrap their result in
 * OptionalValue, because an RxJava 2 Single cannot emit null. Several methods come in pairs with
 * matching parameters, such as insert and addFixedFINProduct, or loadProductsByStatus and
 * getFixedFINProductData.
 */
package com.lormevio.accounting.service;

import io.reactivex.Single;

import android.content.Context;

import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.OptionalValue;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public interface FixedFinanceProductDao {

    Single<Integer> insert(Context context, FixedFinanceProduct product);

    /**
     * The three closing amounts are separate primitive doubles, so none of them can be null, and
     * every call must supply all three.
     */
    Single<Integer> endFixedFINProduct(Context context, FixedFinanceProduct product,
            double originMoney, double interestMoney, double poundageMoney);

    /**
     * The operatorType argument is passed in by the caller. Nothing here fixes its range, so
     * implementations decide how zero or negative values are treated.
     */
    Single<Integer> addModifyDelete(Context context, FixedFinanceProduct product,
            UserCharge chargeInfo, UserCharge typeInfo, int operatorType);

    /**
     * Takes a third charge template, redemptType, in addition to the two that
     * addModifyDelete receives.
     */
    Single<Integer> saveRedeemCharges(Context context, FixedFinanceProduct product,
            UserCharge chargeInfo, UserCharge typeInfo, UserCharge redemptType, int operatorType);

    /**
     * Emits the whole list as one value once loading finishes, rather than streaming charges one
     * by one.
     */
    Single<List<UserCharge>> loadCharges(Context context, FixedFinanceProduct product,
            UserCharge chargeTemplate, String extra);

    Single<List<FixedFinanceProduct>> loadProductsByStatus(Context context, User user, int status);

    Single<List<UserCharge>> loadRelatedCharges(Context context, UserCharge baseCharge);

    Single<OptionalValue<FixedFinanceProduct>> getFixedFinanceProductById(Context context, String productId);

    /**
     * Synchronous, so it returns only once the list is built. A database failure reaches the
     * caller as a checked SQLException rather than through a Single.
     */
    List<FixedFinanceProduct> queryProductsSince(Context context, User user, long timestamp) throws SQLException;

    /**
     * Reads products from an Iterator, which can be walked only once, so a retried import needs a
     * fresh iterator. It declares no checked exception, so its outcome reaches the caller only
     * through the boolean or an unchecked exception.
     */
    boolean importProducts(Context context, Iterator<FixedFinanceProduct> products, long timestamp, long versionTime);

    Single<Integer> update(Context context, FixedFinanceProduct product);

    Single<OptionalValue<FixedFinanceProduct>> getFixedFinanceProduct(Context context, String remindId);

    Single<Integer> delete(Context context, FixedFinanceProduct product);

    Single<List<UserCharge>> getFfpChangedCharges(Context context, FixedFinanceProduct product);

    Single<Double> getInterestMoney(Context context, FixedFinanceProduct product);

    Single<Double> getTotalMoney(Context context, FixedFinanceProduct product);

    Single<List<UserCharge>> getFixedFINProductCharges(Context context, FixedFinanceProduct product);

    /**
     * Emits both figures inside one List<Double>, so callers read them by position and depend on
     * the order the implementation uses.
     */
    Single<List<Double>> getFfpInterestPrincipalMoney(Context context, FixedFinanceProduct product);

    Single<Double> sumYield(Context context, FixedFinanceProduct product);

    Single<Integer> accrueInterest(Context context, FixedFinanceProduct product);

    /**
     * Synchronous delete that throws SQLException on database failure.
     */
    int deleteForUser(Context context, User user) throws SQLException;

    /**
     * Same parameters, return type and SQLException as queryProductsSince.
     */
    List<FixedFinanceProduct> queryForSync(Context context, User user, long timestamp) throws SQLException;

    /**
     * Same parameters as importProducts.
     */
    boolean mergeForSync(Context context, Iterator<FixedFinanceProduct> products, long timestamp, long versionTime);

    Single<Integer> addFixedFINProduct(Context context, FixedFinanceProduct product);

    Single<Integer> modifyFixedFINProduct(Context context, FixedFinanceProduct product);

    Single<Integer> deleteFixedFINProduct(Context context, FixedFinanceProduct product);

    Single<List<UserCharge>> getChangedCharges(Context context, FixedFinanceProduct product);

    Single<List<FixedFinanceProduct>> getFixedFINProductData(Context context, User user, int status);

    Single<List<UserCharge>> getRedeemCharges(Context context, UserCharge charge);

    Single<List<UserCharge>> getRelatedCharges(Context context, UserCharge charge);
}

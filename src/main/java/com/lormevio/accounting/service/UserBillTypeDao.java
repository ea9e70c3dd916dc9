/*
 * Declares the persistence contract for user bill types: grouped trees, lookups by id array or by
 * int type, ordering and saves, plus the synchronous sync and per-user delete methods. Lookups by
 * ids come in three variants with the same signature, and lookups by type in three more.
 * getUserBillTypes is overloaded across both sets, and Java picks the overload by whether a
 * String[] or an int is passed. getUserBillType is the only lookup that emits a Result rather than
 * a list.
 */
package com.lormevio.accounting.service;

import io.reactivex.Single;

import android.content.Context;

import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.utils.Result;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public interface UserBillTypeDao {

    /**
     * Emits a two-level map with Integer keys outside and String keys inside, each leaf a list of
     * bill types. loadGroupedBillTypes emits the same shape.
     */
    Single<Map<Integer, Map<String, List<UserBillType>>>> loadBillTypeTree(Context context, int direction);

    Single<Integer> insertBillType(Context context, UserBillType billType);

    /**
     * keys is an array and may hold any number of bill ids.
     */
    Single<List<UserBillType>> loadBillTypesByKeys(Context context, String userId, String booksId, String[] keys);

    List<UserBillType> queryBillTypesSince(Context context, User user, long timestamp) throws SQLException;

    /**
     * Synchronous and declares no SQLException, unlike the per-user deletes below.
     */
    Map<Integer, List<UserBillType>> loadBillTypeMap(Context context);

    boolean importBillTypes(Context context, Iterator<UserBillType> billTypes, long timestamp, long versionTime);

    /**
     * Both per-user deletes take a String user id rather than a User and return a boxed Integer.
     */
    Integer deleteUserBillsForUser(Context context, String userId) throws SQLException;

    Integer deleteBillTypesForUser(Context context, String userId) throws SQLException;

    List<UserBillType> queryForSync(Context context, User user, long timestamp) throws SQLException;

    boolean mergeForSync(Context context, Iterator<UserBillType> billTypes, long timestamp, long versionTime);

    Single<UserBillType> loadBillTypeByCharge(Context context, String chargeId);

    Single<Integer> updateBillTypeOrders(Context context, List<UserBillType> billTypes);

    Single<Integer> deleteBillType(Context context, UserBillType userBillType);

    /**
     * mode is a primitive int, as in saveUserBillType, and this interface does not fix its values.
     */
    Single<Integer> saveBillType(Context context, UserBillType userBillType, int mode);

    Single<List<UserBillType>> getBillTypesByIds(Context context, String userId, String booksId, String[] billIds);

    Single<List<UserBillType>> getUserBillTypes(Context context, String userId, String booksId, String[] billIds);

    Single<List<UserBillType>> queryUserBillTypesByIds(Context context, String userId, String booksId, String[] billIds);

    Single<List<UserBillType>> getBillTypes(Context context, String userId, String booksId, int type);

    Single<List<UserBillType>> getUserBillTypes(Context context, String userId, String booksId, int type);

    Single<List<UserBillType>> queryBillTypes(Context context, String userId, String booksId, int type);

    /**
     * Synchronous like loadBillTypeMap, and it returns the same Integer-keyed map type.
     */
    Map<Integer, List<UserBillType>> getDefaultUserBillTypes(Context context);

    Single<Map<Integer, Map<String, List<UserBillType>>>> loadGroupedBillTypes(Context context, int type);

    Single<Integer> saveUserBillType(Context context, UserBillType billType, int mode);

    Single<Integer> saveBillTypeOrder(Context context, List<UserBillType> billTypes);

    /**
     * The user's live (not deleted) bill type with this bill id in the books; empty when there is none.
     */
    Single<Result<UserBillType>> getUserBillType(Context context, String userId, String billId, String booksId);
}

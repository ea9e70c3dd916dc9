/*
 * Keeps fixed-term finance products and the type-7 user charges they create in the local ORMLite
 * database, and returns most results as RxJava Singles. Each Single-returning write first gets a
 * base version from the injected UserDataDao. It then takes the DBHelper write lock and, except in
 * accrueInterest, runs inside one ORMLite transaction, stamping every row it touches with that
 * version plus one. Creating, editing or redeeming a product writes charges whose type id starts
 * with the product id. It then marks the bill-19 daily-interest rows and rebuilds them through
 * isInterestDue, accrueDailyInterest, calcInterest and saveDailyInterest. Read methods sum or list
 * those charges by bill id and fund, and the sync methods export rows above a version and merge
 * incoming products.
 */
package com.lormevio.accounting.service.impl;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;

import android.content.Context;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.service.FixedFinanceProductDao;
import com.lormevio.accounting.service.UserDataDao;
import com.lormevio.accounting.util.OptionalValue;
import com.lormevio.accounting.util.Utility2;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Most queries here skip rows whose operatortype is 2, the value delete and markChargesDeleted
 * write in place of removing rows. A product's charges are found through cid, which is compared
 * with type ids throughout. That value is either productId_millis, for transfer, redeem and
 * settlement groups, or the bare product id, for bill-19 and difference rows.
 */
public class FixedFinanceRepository implements FixedFinanceProductDao {

    /**
     * Supplies the base version for writes: queryLatestVersion for the transactional methods and
     * getLastSyncTime for accrueInterest. Each write stores that value plus one.
     */
    private UserDataDao versionProvider;

    public FixedFinanceRepository(UserDataDao versionProvider) {
        this.versionProvider = versionProvider;
    }

    @Override
    public Single<OptionalValue<FixedFinanceProduct>> getFixedFinanceProductById(final Context context, final String productId) {
        // Only the application context is kept by the callback. The query runs when the Single is
        // subscribed, not when this method is called.
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<OptionalValue<FixedFinanceProduct>>() {
            @Override
            public void subscribe(SingleEmitter<OptionalValue<FixedFinanceProduct>> emitter) throws Exception {
                try {
                    QueryBuilder<FixedFinanceProduct, String> builder = DBHelper.getInstance(appContext).getFixedFinanceProductDao().queryBuilder();
                    // and(2) joins the two clauses just added. A product whose row is marked 2
                    // yields an empty OptionalValue, the same as an unknown id.
                    emitter.onSuccess(OptionalValue.ofNullable(builder.where().eq("cproductid", productId).ne("operatortype", 2).and(2).queryForFirst()));
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    @Override
    public Single<Integer> insert(final Context context, final FixedFinanceProduct product) {
        final Context appContext = context.getApplicationContext();
        // The version lookup runs first. The map body then does every write under the write lock
        // and one transaction, so if any create fails, the product, reminder and both charges roll
        // back together and the error reaches the subscriber.
        return versionProvider.queryLatestVersion(appContext, product.getUser().getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(Long version) throws Exception {
                        final DBHelper dbHelper = DBHelper.getInstance(appContext);
                        // The lock is taken before the transaction begins and released in finally
                        // after it commits or rolls back. This keeps the other lock-holding writes
                        // in this class from interleaving with it.
                        dbHelper.getWriteLock().lock();
                        try {
                            return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    Date dateNow = new Date();
                                    // All rows written by this call share one version; for
                                    // example, a latest version of 41 stamps 42 on the product,
                                    // its reminder, both charges and any bill-19 rows.
                                    long newVersion = version + 1;

                                    Dao<FixedFinanceProduct, String> productDao = dbHelper.getFixedFinanceProductDao();
                                    Dao<Remind, String> remindDao = dbHelper.getRemindDao();
                                    Dao<UserCharge, String> chargeDao = dbHelper.getUserChargeDao();

                                    int cnt = 0;
                                    product.setUpdateTime(dateNow);
                                    product.setVersion(newVersion);
                                    product.setOperatorType(0);
                                    // create returns the rows inserted, and these counts add up to
                                    // the number the Single emits.
                                    cnt += productDao.create(product);

                                    Remind remind = product.getRemind();
                                    if (remind != null) {
                                        remind.setUpdateTime(dateNow);
                                        remind.setOperationType(0);
                                        remind.setLastRemindDate(null);
                                        remind.setVersion(newVersion);
                                        cnt += remindDao.create(remind);
                                    }

                                    // One random prefix names both charges, so their ids differ
                                    // only by the _4 and _3 suffix. Both get the same
                                    // productId_millis type id, which update later finds with cid
                                    // LIKE productId%.
                                    String chargePrefix = UUID.randomUUID().toString();
                                    String chargeTypeId = product.getProductId() + "_" + System.currentTimeMillis();
                                    UserCharge addCharge = new UserCharge(chargePrefix + "_4");
                                    addCharge.setBillId("4");
                                    // Bill 4 goes on the target fund and bill 3 on the product's
                                    // own fund, both for the full product money. update tells the
                                    // two apart by which one holds the product's own fund.
                                    addCharge.setFundAccount(product.getTargetFund());
                                    addCharge.setMoney(product.getMoney());
                                    cnt += chargeDao.create(fillCharge(addCharge, product, chargeTypeId, newVersion, dateNow, 0));
                                    UserCharge inCharge = new UserCharge(chargePrefix + "_3");
                                    inCharge.setBillId("3");
                                    inCharge.setFundAccount(product.getThisFund());
                                    inCharge.setMoney(product.getMoney());
                                    cnt += chargeDao.create(fillCharge(inCharge, product, chargeTypeId, newVersion, dateNow, 0));

                                    // With null, only the dates decide. An interestType 1 product
                                    // that started before today gets its daily rows at once, while
                                    // an interestType 0 product gets its row only once today is
                                    // past maturity.
                                    if (isInterestDue(product, null)) {
                                        //计息
                                        cnt += accrueDailyInterest(dbHelper, product, newVersion);
                                    }

                                    return cnt;
                                }
                            });
                        } finally {
                            dbHelper.getWriteLock().unlock();
                        }
                    }
                });
    }

    @Override
    public Single<Integer> update(final Context context, final FixedFinanceProduct product) {
        final Context appContext = context.getApplicationContext();
        // Same lock, transaction and version flow as insert, but it rewrites the existing product,
        // reminder and transfer pair, then rebuilds the interest rows from scratch.
        return versionProvider.queryLatestVersion(appContext, product.getUser().getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(Long version) throws Exception {
                        final DBHelper dbHelper = DBHelper.getInstance(appContext);
                        dbHelper.getWriteLock().lock();
                        try {
                            return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    Date dateNow = new Date();
                                    long newVersion = version + 1;

                                    Dao<FixedFinanceProduct, String> productDao = dbHelper.getFixedFinanceProductDao();
                                    Dao<Remind, String> remindDao = dbHelper.getRemindDao();
                                    Dao<UserCharge, String> chargeDao = dbHelper.getUserChargeDao();

                                    int cnt = 0;
                                    //更新理财产品信息
                                    product.setUpdateTime(dateNow);
                                    product.setVersion(newVersion);
                                    product.setOperatorType(1);
                                    // update matches by id, so a product with no stored row
                                    // changes nothing here and adds 0 to the count.
                                    cnt += productDao.update(product);

                                    //更新提醒信息
                                    Remind remind = product.getRemind();
                                    if (remind != null) {
                                        remind.setUpdateTime(dateNow);
                                        remind.setOperationType(1);
                                        remind.setLastRemindDate(null);
                                        remind.setVersion(newVersion);
                                        cnt += remindDao.update(remind);
                                    }

                                    //更新交易信息
                                    List<UserCharge> charges = chargeDao.queryBuilder().where().eq("cuserid", product.getUser().getUserId()).eq("ichargetype", 7)
                                            .in("ibillid", "3", "4").like("cid", product.getProductId().concat("%")).ne("operatortype", 2).and(5).query();
                                    // The pair is rewritten only when exactly two live bill 3/4
                                    // charges match. With any other count they stay as they were,
                                    // while the product itself is still updated.
                                    if (charges.size() == 2) {
                                        UserCharge charge1 = charges.get(0);
                                        UserCharge charge2 = charges.get(1);
                                        UserCharge addCharge, inCharge;
                                        // The charge already on the product's own fund is taken as
                                        // the incoming side. The other becomes the outgoing side
                                        // and is moved to the current target fund.
                                        if (charge1.getFundAccount().getFundId().equals(product.getThisFund().getFundId())) {
                                            addCharge = charge2;
                                            inCharge = charge1;
                                        } else {
                                            addCharge = charge1;
                                            inCharge = charge2;
                                        }
                                        // A fresh productId_millis type id replaces the pair's old
                                        // one. It still starts with the product id, so later LIKE
                                        // lookups keep finding both rows.
                                        String chargeTypeId = product.getProductId() + "_" + System.currentTimeMillis();

                                        // fillCharge copies the edited money and start date into
                                        // both rows and stamps operation type 1.
                                        cnt += chargeDao.update(fillCharge(inCharge, product, chargeTypeId, newVersion, dateNow, 1));
                                        addCharge.setFundAccount(product.getTargetFund());
                                        cnt += chargeDao.update(fillCharge(addCharge, product, chargeTypeId, newVersion, dateNow, 1));
                                    }

                                    //作废已有的计息交易
                                    cnt += markChargesDeleted(dbHelper, product, newVersion);

                                    // The existing bill-19 rows have just been marked 2, so the
                                    // accrual below rebuilds every daily row from the start date
                                    // with the edited money, rate and term. saveDailyInterest
                                    // rewrites rows whose ids already exist but are marked 2.
                                    if (isInterestDue(product, null)) {
                                        //计息
                                        cnt += accrueDailyInterest(dbHelper, product, newVersion);
                                    }

                                    return cnt;
                                }
                            });
                        } finally {
                            dbHelper.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * Stamps a transfer charge with the product's money, start date, user, version and the shared
     * type id. Its type is set to 7 and its operation type to what the caller passes: 0 on insert,
     * 1 on update. Both the write and client-add dates become dateNow. The same object is returned
     * so it can be passed straight to create or update.
     */
    private UserCharge fillCharge(UserCharge charge, FixedFinanceProduct product, String chargeTypeId, long version, Date dateNow, int operatorType) {
        charge.setMoney(product.getMoney());
        charge.setDate(product.getStartDate());     //到账时间即为开始计息时间
        charge.setUpdateTime(dateNow);
        charge.setClientAddDate(dateNow);
        charge.setUser(product.getUser());
        charge.setVersion(version);
        charge.setOperationType(operatorType);
        charge.setType(7);
        charge.setTypeId(chargeTypeId);

        return charge;
    }

    @Override
    public Single<Integer> delete(final Context context, final FixedFinanceProduct product) {
        final Context appContext = context.getApplicationContext();
        // Marks the product, its reminder and all its charges with operator type 2 under the next
        // version, instead of removing any row.
        return versionProvider.queryLatestVersion(appContext, product.getUser().getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(Long version) throws Exception {
                        final DBHelper dbHelper = DBHelper.getInstance(appContext);
                        dbHelper.getWriteLock().lock();
                        try {
                            return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    Date dateNow = new Date();
                                    long newVersion = version + 1;

                                    Dao<Remind, String> remindDao = dbHelper.getRemindDao();
                                    Dao<UserCharge, String> chargeDao = dbHelper.getUserChargeDao();
                                    Dao<FixedFinanceProduct, String> productDao = dbHelper.getFixedFinanceProductDao();

                                    int cnt = 0;
                                    product.setUpdateTime(dateNow);
                                    product.setVersion(newVersion);
                                    product.setOperatorType(2);

                                    // The product row stays in the table. Readers that skip
                                    // operatortype 2 stop seeing it, and queryProductsSince, which
                                    // has no operator-type filter, still returns it with its new
                                    // version.
                                    cnt += productDao.update(product);

                                    Remind remind = product.getRemind();
                                    if (remind != null) {
                                        remind.setUpdateTime(dateNow);
                                        remind.setOperationType(2);
                                        remind.setLastRemindDate(null);
                                        remind.setVersion(newVersion);
                                        cnt += remindDao.update(remind);
                                    }

                                    // One UPDATE marks every live type-7 charge whose cid starts
                                    // with the product id. That covers transfer, redeem,
                                    // settlement, bill-19 and difference rows alike, and and(4)
                                    // must match the four where clauses.
                                    UpdateBuilder<UserCharge, String> builder = chargeDao.updateBuilder();
                                    builder.updateColumnValue("cwritedate", dateNow)
                                            .updateColumnValue("iversion", newVersion)
                                            .updateColumnValue("operatortype", 2)
                                            .where().eq("cuserid", product.getUser().getUserId())
                                            .eq("ichargetype", 7)
                                            .like("cid", product.getProductId() + "%")
                                            .ne("operatortype", 2).and(4);
                                    // update returns the number of charge rows changed, which is
                                    // added to the product and reminder counts.
                                    cnt += builder.update();

                                    return cnt;
                                }
                            });
                        } catch (SQLException e) {
                            // An SQLException from the transaction comes out as a
                            // RuntimeException, which RxJava passes to the subscriber's onError.
                            throw new RuntimeException(e);
                        } finally {
                            dbHelper.getWriteLock().unlock();
                        }
                    }
                });
    }

    //作废已有的计息交易
    private int markChargesDeleted(DBHelper dbHelper, FixedFinanceProduct product, long newVersion) {
        // Callers run this inside their own lock and transaction. It marks the product's live
        // bill-19 rows (cid equal to the bare product id) with 2 and the new version, and returns
        // how many changed. An SQLException is only printed and 0 is returned, so the caller keeps
        // going.
        int cnt = 0;
        try {
            Dao<UserCharge, String> chargeDao = dbHelper.getUserChargeDao();
            UpdateBuilder<UserCharge, String> builder = chargeDao.updateBuilder();
            builder.updateColumnValue("cwritedate", new Date())
                    .updateColumnValue("iversion", newVersion)
                    .updateColumnValue("operatortype", 2)
                    .where().eq("cuserid", product.getUser().getUserId())
                    .eq("ichargetype", 7)
                    .eq("cid", product.getProductId())
                    .eq("ibillid", "19")
                    .ne("operatortype", 2).and(5);
            cnt = builder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return cnt;
    }

    @Override
    public Single<Integer> saveRedeemCharges(Context context, FixedFinanceProduct product, UserCharge fCharge
            , UserCharge feCharge, UserCharge ffeCharge, int operatorType) {
        Context appContext = context.getApplicationContext();
        // Writes a redeem group the caller supplies. createOrUpdate lets the same path insert new
        // rows or rewrite edited ones by id. All three charges get one new productId_millis type
        // id, which loadRelatedCharges later matches to find the siblings of any one of them.
        return versionProvider.queryLatestVersion(appContext, product.getUser().getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(Long version) throws Exception {
                        final DBHelper dbHelper = DBHelper.getInstance(appContext);
                        dbHelper.getWriteLock().lock();
                        try {
                            return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    Date dateNow = new Date();
                                    long newVersion = version + 1;

                                    Dao<UserCharge, String> chargeDao = dbHelper.getUserChargeDao();

                                    int cnt = 0;
                                    String typeId = product.getProductId() + "_" + System.currentTimeMillis();

                                    fCharge.setUser(product.getUser());
                                    // fCharge becomes bill 16 and feCharge bill 15. getTotalMoney
                                    // and the accrual add bill 15 amounts to the principal and
                                    // subtract bill 16 and 20 amounts.
                                    fCharge.setBillId("16");
                                    fCharge.setType(7);
                                    fCharge.setTypeId(typeId);
                                    fCharge.setUpdateTime(dateNow);
                                    fCharge.setVersion(newVersion);
                                    fCharge.setOperationType(operatorType);
                                    // getNumLinesChanged counts the row whether it was created or
                                    // updated.
                                    cnt += chargeDao.createOrUpdate(fCharge).getNumLinesChanged();

                                    feCharge.setUser(product.getUser());
                                    feCharge.setBillId("15");
                                    feCharge.setType(7);
                                    feCharge.setTypeId(typeId);
                                    feCharge.setUpdateTime(dateNow);
                                    feCharge.setVersion(newVersion);
                                    feCharge.setOperationType(operatorType);
                                    cnt += chargeDao.createOrUpdate(feCharge).getNumLinesChanged();

                                    if (ffeCharge != null) {
                                        ffeCharge.setUser(product.getUser());
                                        ffeCharge.setBillId("20");
                                        ffeCharge.setType(7);
                                        ffeCharge.setTypeId(typeId);
                                        ffeCharge.setUpdateTime(dateNow);
                                        ffeCharge.setVersion(newVersion);
                                        // On an edit (operatorType 1), a zero-money bill-20 row is
                                        // marked 2 instead of kept live, so later sums and
                                        // accruals skip it. For any other operator type the passed
                                        // value is used as given.
                                        if (operatorType == 1) {
                                            if (ffeCharge.getMoney() == 0) {
                                                ffeCharge.setOperationType(2);
                                            } else {
                                                ffeCharge.setOperationType(1);
                                            }
                                        } else {
                                            ffeCharge.setOperationType(operatorType);
                                        }
                                        cnt += chargeDao.createOrUpdate(ffeCharge).getNumLinesChanged();
                                    }

                                    // Redeem rows change the balance from their date on, so the
                                    // daily interest rows are marked and rebuilt from the start
                                    // date with the new amounts.
                                    cnt += markChargesDeleted(dbHelper, product, newVersion);

                                    if (isInterestDue(product, null)) {
                                        //计息
                                        cnt += accrueDailyInterest(dbHelper, product, newVersion);
                                    }

                                    return cnt;
                                }
                            });
                        } catch (SQLException e) {
                            throw new RuntimeException(e);
                        } finally {
                            dbHelper.getWriteLock().unlock();
                        }
                    }
                });
    }

    @Override
    public Single<Integer> addModifyDelete(Context context, FixedFinanceProduct product, UserCharge charge1, UserCharge charge2, int operatorType) {
        Context appContext = context.getApplicationContext();
        // Follows the same flow as saveRedeemCharges, with two caller-supplied charges and no fee
        // row: charge1 becomes bill 15 and charge2 bill 16. operatorType is applied to both
        // unchanged, so passing 2 marks them both and the rebuilt interest no longer counts them.
        return versionProvider.queryLatestVersion(appContext, product.getUser().getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(Long version) throws Exception {
                        final DBHelper dbHelper = DBHelper.getInstance(appContext);
                        dbHelper.getWriteLock().lock();
                        try {
                            return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    Date dateNow = new Date();
                                    long newVersion = version + 1;

                                    Dao<UserCharge, String> chargeDao = dbHelper.getUserChargeDao();

                                    int cnt = 0;
                                    String typeId = product.getProductId() + "_" + System.currentTimeMillis();

                                    charge1.setUser(product.getUser());
                                    charge1.setBillId("15");
                                    charge1.setType(7);
                                    charge1.setTypeId(typeId);
                                    charge1.setUpdateTime(dateNow);
                                    charge1.setVersion(newVersion);
                                    charge1.setOperationType(operatorType);
                                    cnt += chargeDao.createOrUpdate(charge1).getNumLinesChanged();

                                    charge2.setUser(product.getUser());
                                    charge2.setBillId("16");
                                    charge2.setType(7);
                                    charge2.setTypeId(typeId);
                                    charge2.setUpdateTime(dateNow);
                                    charge2.setVersion(newVersion);
                                    charge2.setOperationType(operatorType);
                                    cnt += chargeDao.createOrUpdate(charge2).getNumLinesChanged();

                                    cnt += markChargesDeleted(dbHelper, product, newVersion);

                                    if (isInterestDue(product, null)) {
                                        //计息
                                        cnt += accrueDailyInterest(dbHelper, product, newVersion);
                                    }

                                    return cnt;
                                }
                            });
                        } catch (SQLException e) {
                            throw new RuntimeException(e);
                        } finally {
                            dbHelper.getWriteLock().unlock();
                        }
                    }
                });
    }

    @Override
    public Single<List<UserCharge>> loadRelatedCharges(Context context, UserCharge original) {
        Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<UserCharge>>() {
            @Override
            public void subscribe(SingleEmitter<List<UserCharge>> emitter) throws Exception {
                try {
                    QueryBuilder<UserCharge, String> chargeQueryBuilder = DBHelper.getInstance(appContext).getUserChargeDao().queryBuilder();
                    // Finds the user's other live type-7 charges whose cid equals the original's
                    // type id, leaving out the original by charge id. For a bill-16 row written by
                    // saveRedeemCharges this returns its bill 15 and 20 siblings, and an empty
                    // list when there are none.
                    chargeQueryBuilder.where().eq("cuserid", original.getUser().getUserId())
                            .eq("ichargetype", 7)
                            .eq("cid", original.getTypeId())
                            .ne("ichargeid", original.getChargeId())
                            .ne("operatortype", 2).and(5);
                    // and(5) joins the five clauses just added. An SQLException goes to onError.
                    emitter.onSuccess(chargeQueryBuilder.query());
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    @Override
    public Single<List<UserCharge>> loadCharges(Context context, FixedFinanceProduct product, UserCharge charge, String fundId) {
        Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<UserCharge>>() {
            @Override
            public void subscribe(SingleEmitter<List<UserCharge>> emitter) throws Exception {
                try {
                    QueryBuilder<UserCharge, String> chargeQueryBuilder = DBHelper.getInstance(appContext).getUserChargeDao().queryBuilder();
                    // When fundId is the product's end target fund, only group members on that
                    // fund are returned.
                    if (product.getETargetFund().getFundId().equals(fundId)) {
                        chargeQueryBuilder.where().eq("cuserid", charge.getUser().getUserId())
                                .eq("ichargetype", 7)
                                .eq("ifunsid", fundId)
                                .eq("cid", charge.getTypeId())
                                .ne("ichargeid", charge.getChargeId())
                                .ne("operatortype", 2).and(6);
                    } else {
                        // Otherwise the varargs form of Where.and combines the clauses given as
                        // arguments. The or admits either a bill-20 row on the end target fund or
                        // any row on fundId, and the other group and liveness rules still apply.
                        Where where = chargeQueryBuilder.where();
                        where.and(
                                where.eq("cuserid", charge.getUser().getUserId()),
                                where.eq("ichargetype", 7),
                                where.eq("cid", charge.getTypeId()),
                                where.ne("operatortype", 2),
                                where.ne("ichargeid", charge.getChargeId()),
                                where.or(where.and(where.eq("ifunsid", product.getETargetFund().getFundId()), where.eq("ibillid", "20")),
                                        where.eq("ifunsid", fundId)
                                )
                        );
                    }
                    // The list comes in database order, with no sorting applied.
                    emitter.onSuccess(chargeQueryBuilder.query());
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    @Override
    public Single<Integer> endFixedFINProduct(final Context context, final FixedFinanceProduct product, final double originMoney, final double interestMoney, final double poundageMoney) {
        final Context appContext = context.getApplicationContext();
        // Ends the product under one transaction and version. It sets isEnd 1 with operator type
        // 1, then creates settlement charges dated at the product's end date. Principal returns as
        // bill 4 on the product's own fund and bill 3 on the end target fund. Interest and fee
        // rows appear only when their amounts are nonzero.
        return versionProvider.queryLatestVersion(appContext, product.getUser().getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(Long version) throws Exception {
                        final DBHelper dbHelper = DBHelper.getInstance(appContext);
                        dbHelper.getWriteLock().lock();
                        try {
                            return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    Date dateNow = new Date();
                                    long newVersion = version + 1;

                                    Dao<UserCharge, String> chargeDao = dbHelper.getUserChargeDao();
                                    Dao<FixedFinanceProduct, String> productDao = dbHelper.getFixedFinanceProductDao();

                                    int cnt = 0;
                                    product.setUpdateTime(dateNow);
                                    product.setVersion(newVersion);
                                    // getTotalMoney reads isEnd 1 to switch from accrued rows to
                                    // settled bill-17 interest, and loadProductsByStatus filters
                                    // and sorts on it.
                                    product.setIsEnd(1);
                                    product.setOperatorType(1);
                                    cnt += productDao.update(product);

                                    User user = product.getUser();
                                    // All settlement rows get the product's end date as their bill
                                    // date, not today.
                                    Date payInterestDate = product.getEndDate();

                                    String typeId = product.getProductId() + "_" + System.currentTimeMillis();
                                    // Each settlement charge id is the random prefix plus its bill
                                    // id, and all of them share one productId_millis type id. The
                                    // difference row below instead gets a plain random id and the
                                    // bare product id, like the bill-19 rows.
                                    String chargePrefix = UUID.randomUUID().toString() + "_";

                                    UserCharge inCharge = new UserCharge(chargePrefix + "4");
                                    inCharge.setBillId("4");
                                    inCharge.setFundAccount(product.getThisFund());
                                    cnt += chargeDao.create(fillInterestCharge(inCharge, originMoney, payInterestDate, user, typeId, newVersion, dateNow));

                                    UserCharge takeCharge = new UserCharge(chargePrefix + "3");
                                    takeCharge.setBillId("3");
                                    takeCharge.setFundAccount(product.getETargetFund());
                                    cnt += chargeDao.create(fillInterestCharge(takeCharge, originMoney, payInterestDate, user, typeId, newVersion, dateNow));

                                    // A nonzero interest writes a pair: bill 18 on the product's
                                    // own fund and bill 17 on the end target fund. getTotalMoney
                                    // and getFfpInterestPrincipalMoney later read the bill-17 row
                                    // as the interest paid.
                                    if (interestMoney != 0) {
                                        UserCharge interestInCharge = new UserCharge(chargePrefix + "18");
                                        interestInCharge.setBillId("18");
                                        interestInCharge.setFundAccount(product.getThisFund());
                                        cnt += chargeDao.create(fillInterestCharge(interestInCharge, interestMoney, payInterestDate, user, typeId, newVersion, dateNow));

                                        UserCharge interestOutCharge = new UserCharge(chargePrefix + "17");
                                        interestOutCharge.setBillId("17");
                                        interestOutCharge.setFundAccount(product.getETargetFund());
                                        cnt += chargeDao.create(fillInterestCharge(interestOutCharge, interestMoney, payInterestDate, user, typeId, newVersion, dateNow));
                                    }

                                    // A nonzero poundage becomes a single bill-20 row on the end
                                    // target fund.
                                    if (poundageMoney != 0) {
                                        UserCharge bonusCharge = new UserCharge(chargePrefix + "20");
                                        bonusCharge.setBillId("20");
                                        bonusCharge.setFundAccount(product.getETargetFund());
                                        cnt += chargeDao.create(fillInterestCharge(bonusCharge, poundageMoney, payInterestDate, user, typeId, newVersion, dateNow));
                                    }
                                    //与已生成的19交易合计不一致时，生成一笔差额交易
                                    double sumTurnIn = sumAccruedInterest(chargeDao, product);
                                    // The rounded sum of live bill-19 rows is compared with
                                    // interestMoney. For example, interestMoney 12.50 against an
                                    // accrued 12.34 writes bill 21 for the gap, while 12.00
                                    // against 12.34 writes bill 22 for 0.34. Equal values write
                                    // nothing, and Math.abs keeps the amount positive.
                                    if (interestMoney != sumTurnIn) {
                                        UserCharge diffCharge = new UserCharge(UUID.randomUUID().toString());
                                        diffCharge.setBillId((interestMoney > sumTurnIn) ? "21" : "22");
                                        diffCharge.setFundAccount(product.getThisFund());
                                        cnt += chargeDao.create(fillInterestCharge(diffCharge, Math.abs(interestMoney - sumTurnIn), payInterestDate, user, product.getProductId(), newVersion, dateNow));
                                    }

                                    return cnt;
                                }
                            });
                        } catch (SQLException e) {
                            throw new RuntimeException(e);
                        } finally {
                            dbHelper.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * Fills a settlement charge for create with the amount, bill date, user, type 7, type id and
     * version, and always sets operation type 0. Unlike fillCharge, it takes the money from its
     * argument and leaves the client-add date unset, so one helper serves the principal, interest,
     * fee and difference rows.
     */
    private UserCharge fillInterestCharge(UserCharge charge, double cHasTax, Date payInterestDate, User user, String typeId, long newVersion, Date dateNow) {
        charge.setMoney(cHasTax);
        charge.setDate(payInterestDate);
        charge.setUser(user);
        charge.setType(7);
        charge.setTypeId(typeId);
        charge.setVersion(newVersion);
        charge.setUpdateTime(dateNow);
        charge.setOperationType(0);
        return charge;
    }

    /**
     * Totals the live bill-19 rows on the product's own fund. If the query throws, the error is
     * printed and 0 is returned.
     */
    private double sumAccruedInterest(Dao<UserCharge, String> chargeDao, FixedFinanceProduct product) {
        double sumInterest = 0;
        try {
            Iterator<UserCharge> iterator = chargeDao.queryBuilder().where().eq("cuserid", product.getUser().getUserId())
                    .eq("ibillid", "19")
                    .eq("ifunsid", product.getThisFund().getFundId())
                    .eq("ichargetype", 7)
                    .eq("cid", product.getProductId())
                    .ne("operatortype", 2)
                    .and(6).query().iterator();
            while (iterator.hasNext()) {
                sumInterest += iterator.next().getMoney();
            }
            // Rounding to 2 decimals comes before the exact comparison in endFixedFINProduct. For
            // example, rows of 1.01, 1.01 and 1.02 sum to 3.04 after rounding.
            sumInterest = Utility2.roundDouble(2, sumInterest);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return sumInterest;
    }

    @Override
    public Single<List<FixedFinanceProduct>> loadProductsByStatus(final Context context, final User user, final int status) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<FixedFinanceProduct>>() {
            @Override
            public void subscribe(SingleEmitter<List<FixedFinanceProduct>> emitter) throws Exception {
                // There is no try/catch: Single.create turns an exception thrown from subscribe
                // into onError.
                QueryBuilder<FixedFinanceProduct, String> productQueryBuilder = DBHelper.getInstance(appContext).getFixedFinanceProductDao().queryBuilder();
                // Status 2 lists every live product. Any other value filters isend to that value;
                // for example, 1 lists products endFixedFINProduct has ended.
                if (status == 2) {
                    productQueryBuilder.where()
                            .eq("cuserid", user.getUserId())
                            .ne("operatortype", 2).and(2);
                    // Sorting isend ascending puts products not yet ended before ended ones.
                    // Within each, the newest start date comes first, then the largest money.
                    productQueryBuilder.orderBy("isend", true)
                            .orderBy("cstartdate", false)
                            .orderBy("imoney", false);
                } else {
                    productQueryBuilder.where().eq("cuserid", user.getUserId()).eq("isend", status)
                            .ne("operatortype", 2).and(3);
                    productQueryBuilder.orderBy("cstartdate", false)
                            .orderBy("imoney", false);
                }
                emitter.onSuccess(productQueryBuilder.query());
            }
        });
    }

    @Override
    public Single<List<UserCharge>> getFfpChangedCharges(Context context, FixedFinanceProduct product) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<UserCharge>>() {
            @Override
            public void subscribe(SingleEmitter<List<UserCharge>> emitter) throws Exception {
                QueryBuilder<UserCharge, String> chargeQueryBuilder = DBHelper.getInstance(appContext).getUserChargeDao().queryBuilder();

                Calendar nowDate = Calendar.getInstance();
                Utility2.clearTime(nowDate);

                // Returns the live bill 15, 16 and 20 rows on the product's own fund dated at or
                // before the start of today, oldest first. le keeps rows at today's start, while
                // accrueDailyInterest's own query uses lt.
                chargeQueryBuilder.where().eq("cuserid", product.getUser().getUserId())
                        .eq("ifunsid", product.getThisFund().getFundId())
                        .in("ibillid", "15", "16", "20")
                        .eq("ichargetype", 7)
                        .le("cbilldate", nowDate.getTime())
                        .like("cid", product.getProductId().concat("%"))
                        .ne("operatortype", 2)
                        .and(7);
                chargeQueryBuilder.orderBy("cbilldate", true);
                emitter.onSuccess(chargeQueryBuilder.query());
            }
        });
    }

    @Override
    public Single<Double> getInterestMoney(Context context, FixedFinanceProduct product) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Double>() {
            @Override
            public void subscribe(SingleEmitter<Double> emitter) throws Exception {
                // principal collects only bill-19 amounts. With no rows the result is 0.
                double principal = 0;

                QueryBuilder<UserCharge, String> chargeQueryBuilder = DBHelper.getInstance(appContext).getUserChargeDao().queryBuilder();
                Calendar nowDate = Calendar.getInstance();
                Utility2.clearTime(nowDate);

                Iterator<UserCharge> iterator = chargeQueryBuilder.where()
                        .eq("cuserid", product.getUser().getUserId())
                        .eq("ifunsid", product.getThisFund().getFundId())
                        .eq("ibillid", "19")
                        .eq("ichargetype", 7)
                        .eq("cid", product.getProductId())
                        .ne("operatortype", 2).and(6).query().iterator();
                while (iterator.hasNext()) {
                    principal += iterator.next().getMoney();
                }
                // This sums only the accrued daily interest. It is not rounded.
                emitter.onSuccess(principal);
            }
        });
    }

    @Override
    public Single<Double> getTotalMoney(Context context, FixedFinanceProduct product) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Double>() {
            @Override
            public void subscribe(SingleEmitter<Double> emitter) throws Exception {
                QueryBuilder<UserCharge, String> chargeQueryBuilder = DBHelper.getInstance(appContext).getUserChargeDao().queryBuilder();

                Calendar nowDate = Calendar.getInstance();
                Utility2.clearTime(nowDate);

                double totalRate = 0;

                // The first pass nets the redeem rows: bill 15 adds and any other returned bill
                // (16 or 20) subtracts.
                Iterator<UserCharge> iterator = chargeQueryBuilder.where()
                        .eq("cuserid", product.getUser().getUserId())
                        .eq("ifunsid", product.getThisFund().getFundId())
                        .in("ibillid", "15", "16", "20")
                        .eq("ichargetype", 7)
                        .like("cid", product.getProductId().concat("%"))
                        .ne("operatortype", 2).and(6).query().iterator();
                UserCharge charge;
                while (iterator.hasNext()) {
                    charge = iterator.next();
                    if (charge.getBillId().equals("15")) {
                        totalRate += charge.getMoney();
                    } else {
                        totalRate -= charge.getMoney();
                    }
                }

                // While the product has not ended, accrued bill-19 rows are added; for example,
                // money 1000, a bill-15 row of 200, a bill-16 row of 50 and accrued 3.50 give
                // 1153.50. Calling where() again starts a new where clause on the same
                // QueryBuilder.
                if (product.getIsEnd() == 0) {
                    iterator = chargeQueryBuilder.where()
                            .eq("cuserid", product.getUser().getUserId())
                            .eq("ifunsid", product.getThisFund().getFundId())
                            .eq("ibillid", "19")
                            .eq("ichargetype", 7)
                            .eq("cid", product.getProductId())
                            .ne("operatortype", 2).and(6).query().iterator();
                    while (iterator.hasNext()) {
                        totalRate += iterator.next().getMoney();
                    }
                    emitter.onSuccess(product.getMoney() + totalRate);
                } else {
                    // Once the product has ended, the first live bill-17 row on the end target
                    // fund stands for the interest, or 0 if there is none, and the daily rows are
                    // not added.
                    UserCharge interestCharge = chargeQueryBuilder.where()
                            .eq("cuserid", product.getUser().getUserId())
                            .eq("ifunsid", product.getETargetFund().getFundId())
                            .eq("ibillid", "17")
                            .eq("ichargetype", 7)
                            .like("cid", product.getProductId().concat("%"))
                            .ne("operatortype", 2).and(6).queryForFirst();
                    double interest = interestCharge != null ? interestCharge.getMoney() : 0;
                    emitter.onSuccess(product.getMoney() + totalRate + interest);
                }
            }
        });
    }

    @Override
    public Single<List<UserCharge>> getFixedFINProductCharges(Context context, FixedFinanceProduct product) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<UserCharge>>() {
            @Override
            public void subscribe(SingleEmitter<List<UserCharge>> emitter) throws Exception {
                QueryBuilder<UserCharge, String> chargeQueryBuilder = DBHelper.getInstance(appContext).getUserChargeDao().queryBuilder();
                Calendar nowDate = Calendar.getInstance();
                Utility2.clearTime(nowDate);

                // Lists every live type-7 charge on the product's own fund whose cid starts with
                // the product id. That includes transfers, redeem rows, settlement rows on that
                // fund and bill-19 rows.
                chargeQueryBuilder.where().eq("cuserid", product.getUser().getUserId())
                        .eq("ifunsid", product.getThisFund().getFundId())
                        .eq("ichargetype", 7)
                        .like("cid", product.getProductId().concat("%"))
                        .ne("operatortype", 2).and(5);

                // Newest bill date comes first, and ties go to the newest write date.
                chargeQueryBuilder.orderBy("cbilldate", false);
                chargeQueryBuilder.orderBy("cwritedate", false);
                emitter.onSuccess(chargeQueryBuilder.query());
            }
        });
    }

    /**
     * Returns the newest live bill-19 row for the product, or null when there is none or the query
     * throws. It runs directly on the caller's thread, outside any Single, and uses the context as
     * given. accrueInterest passes the result to isInterestDue.
     */
    public UserCharge findLatestInterestCharge(Context context, FixedFinanceProduct product) {
        UserCharge charge = null;
        try {
            QueryBuilder<UserCharge, String> chargeQueryBuilder = DBHelper.getInstance(context).getUserChargeDao().queryBuilder();
            chargeQueryBuilder.where().eq("cuserid", product.getUser().getUserId())
                    .eq("ifunsid", product.getThisFund().getFundId())
                    .eq("ibillid", "19")
                    .eq("ichargetype", 7)
                    .eq("cid", product.getProductId())
                    .ne("operatortype", 2).and(6);
            chargeQueryBuilder.orderBy("cbilldate", false);
            chargeQueryBuilder.orderBy("cwritedate", false);
            // limit(1) returns only the top row of that ordering.
            chargeQueryBuilder.limit(1L);

            List<UserCharge> charges = chargeQueryBuilder.query();
            if (charges.size() > 0) {
                charge = charges.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return charge;
    }

    @Override
    public Single<List<Double>> getFfpInterestPrincipalMoney(Context context, FixedFinanceProduct product) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<Double>>() {
            @Override
            public void subscribe(@NonNull SingleEmitter<List<Double>> emitter) throws Exception {
                Dao<UserCharge, String> chargeDao = DBHelper.getInstance(appContext).getUserChargeDao();
                UserCharge interestCharge = chargeDao.queryBuilder().where().eq("cuserid", product.getUser().getUserId())
                        .eq("ifunsid", product.getETargetFund().getFundId())
                        .eq("ibillid", "17")
                        .eq("ichargetype", 7)
                        .like("cid", product.getProductId().concat("%"))
                        .ne("operatortype", 2).and(6).queryForFirst();
                List<UserCharge> charges = chargeDao.queryBuilder().where().eq("cuserid", product.getUser().getUserId())
                        .eq("ifunsid", product.getThisFund().getFundId())
                        .in("ibillid", "20", "15", "16")
                        .eq("ichargetype", 7)
                        .like("cid", product.getProductId().concat("%"))
                        .ne("operatortype", 2).and(6).query();
                // The first bill-17 row on the end target fund gives the interest, or 0 when
                // absent.
                double interest = interestCharge == null ? 0 : interestCharge.getMoney();
                double arriveMoney = product.getMoney();
                double bonusMoney = 0;
                // Bill 15 raises the principal, and bills 16 and 20 lower it. Bill 20 amounts are
                // also totalled on their own.
                for (UserCharge charge : charges) {
                    if (charge.getBillId().equals("15")) {
                        arriveMoney += charge.getMoney();
                    } else {
                        arriveMoney -= charge.getMoney();
                        if (charge.getBillId().equals("20")) {
                            bonusMoney += charge.getMoney();
                        }
                    }
                }

                // The result order is fixed: interest, principal after redeem rows, bill-20 total.
                // For example, money 1000 with bill 15 of 100, bill 16 of 300 and bill 20 of 5
                // gives interest, 795, 5.
                List<Double> result = new ArrayList<>(3);
                result.add(interest);
                result.add(arriveMoney);
                result.add(bonusMoney);
                emitter.onSuccess(result);
            }
        });
    }

    @Override
    public Single<Double> sumYield(Context context, FixedFinanceProduct product) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Double>() {
            @Override
            public void subscribe(@NonNull SingleEmitter<Double> emitter) throws Exception {
                QueryBuilder<UserCharge, String> chargeDao = DBHelper.getInstance(appContext).getUserChargeDao().queryBuilder();
                chargeDao.where().eq("cuserid", product.getUser().getUserId())
                        .in("ibillid", "20", "16")
                        .eq("ifunsid", product.getThisFund().getFundId())
                        .eq("ichargetype", 7)
                        .like("cid", product.getProductId().concat("%"))
                        .ne("operatortype", 2).and(6);
                // Adds bills 16 and 20 on the product's own fund, with no sign change. With none
                // the result is 0.
                double money = 0;
                List<UserCharge> charges = chargeDao.query();
                for (UserCharge charge : charges) {
                    money += charge.getMoney();
                }
                emitter.onSuccess(money);
            }
        });
    }

    @Override
    public Single<Integer> accrueInterest(Context context, FixedFinanceProduct product) {
        final Context appContext = context.getApplicationContext();
        // Unlike the other writes, the version comes from getLastSyncTime, and the accrual runs
        // under the write lock without an enclosing transaction.
        return versionProvider.getLastSyncTime(appContext, product.getUser().getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long version) throws Exception {
                final DBHelper dbHelper = DBHelper.getInstance(appContext);
                dbHelper.getWriteLock().lock();
                try {
                    long newVersion = version + 1;

                    int cnt = 0;
                    // Passing the newest bill-19 row means interestType 1 is due only when today
                    // is later than that row's date, and interestType 0 is never due once a row
                    // exists. The accrual then starts again from the product start date, and
                    // saveDailyInterest skips days already stored.
                    UserCharge latestInterestCharge = findLatestInterestCharge(appContext, product);

                    if (isInterestDue(product, latestInterestCharge)) {
                        //计息
                        cnt += accrueDailyInterest(dbHelper, product, newVersion);
                    }
                    // Returns the number of rows saveDailyInterest changed, or 0 when nothing was
                    // due.
                    return cnt;
                } finally {
                    dbHelper.getWriteLock().unlock();
                }
            }
        });
    }

    @Override
    public Single<OptionalValue<FixedFinanceProduct>> getFixedFinanceProduct(Context context, final String remindId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<OptionalValue<FixedFinanceProduct>>() {
            @Override
            public void subscribe(@NonNull SingleEmitter<OptionalValue<FixedFinanceProduct>> emitter) throws Exception {
                Dao<FixedFinanceProduct, String> dao = DBHelper.getInstance(appContext).getFixedFinanceProductDao();
                // Finds the live product that refers to the given reminder id. The OptionalValue
                // is empty when there is none.
                emitter.onSuccess(OptionalValue.ofNullable(dao.queryBuilder().where().eq("cremindid", remindId).ne("operatortype", 2).and(2).queryForFirst()));
            }
        });
    }

    @Override
    public List<FixedFinanceProduct> queryProductsSince(Context context, User user, long syncFrom) throws SQLException {
        DBHelper dbHelper = DBHelper.getInstance(context);
        // forceIgnoreForeignAutoRefresh tells ORMLite not to load foreign objects for each row, so
        // they hold only their ids. No operator-type filter is applied, so rows marked 2 with a
        // version above syncFrom are returned too.
        return dbHelper.getFixedFinanceProductDao()
                .queryBuilder()
                .forceIgnoreForeignAutoRefresh()
                .where().eq("cuserid", user.getUserId())
                .gt("iversion", syncFrom)
                .and(2).query();
    }

    @Override
    public boolean importProducts(Context context, Iterator<FixedFinanceProduct> iterator, long localVersion, long timestamp) {
        DBHelper dbHelper = DBHelper.getInstance(context);
        dbHelper.getWriteLock().lock();
        try {
            Dao<FixedFinanceProduct, String> dao = dbHelper.getFixedFinanceProductDao();
            // Before merging, every local row with iversion above localVersion, for any user, is
            // restamped to timestamp + 1. For example, localVersion 40 and timestamp 100 turn
            // versions 41 to 45 into 101.
            UpdateBuilder<FixedFinanceProduct, String> builder = dao.updateBuilder();
            builder.updateColumnValue("iversion", timestamp + 1);
            builder.where().gt("iversion", localVersion);
            builder.update();
            while (iterator.hasNext()) {
                FixedFinanceProduct product = iterator.next();
                product.restoreForeignId();
                // After restoreForeignId, an incoming product is inserted when its id is new. It
                // overwrites the stored row only when its update time is strictly later; otherwise
                // it is skipped, so on equal times the local row stays.
                FixedFinanceProduct old = dao.queryForId(product.getProductId());
                if (old == null) {
                    dao.create(product);
                } else if (old.getUpdateTime().getTime() < product.getUpdateTime().getTime()) {
                    dao.update(product);
                }
            }
        } catch (SQLException e) {
            // This runs without a transaction, so rows merged before an SQLException stay in place
            // and the exception comes out as a RuntimeException. On success the result is true.
            throw new RuntimeException(e);
        } finally {
            dbHelper.getWriteLock().unlock();
        }
        return true;
    }

    @Override
    public int deleteForUser(Context context, User user) throws SQLException {
        DBHelper dbHelper = DBHelper.getInstance(context);
        // Deletes all of the user's product rows, including those marked 2, and returns the count.
        // Charges and reminders are left alone, and no write lock is taken.
        DeleteBuilder<FixedFinanceProduct, String> builder = dbHelper.getFixedFinanceProductDao().deleteBuilder();
        builder.where().eq("cuserid", user.getUserId());
        return builder.delete();
    }

    /**
     * Decides whether accrual should run now. Maturity is the start date plus the term, minus one
     * day: timeType 0 adds days, 1 months and any other value years. interestType 0 is due only
     * with no bill-19 row and today past maturity. interestType 1 is due after the start date, or
     * after the latest row's date when one is given. Any other interestType is never due.
     */
    private static boolean isInterestDue(FixedFinanceProduct product, UserCharge latestInterestCharge) {
        boolean result = false;

        Calendar nowDate = Calendar.getInstance();
        Utility2.clearTime(nowDate);

        Calendar startDate = Calendar.getInstance();
        Utility2.clearTime(startDate);
        startDate.setTime(product.getStartDate());

        Calendar endDate = Calendar.getInstance();
        endDate.setTime(startDate.getTime());

        int startTime = product.getTime();
        int timeType = product.getTimeType();
        if (timeType == 0) {
            //天
            endDate.add(Calendar.DAY_OF_YEAR, startTime);
        } else if (timeType == 1) {
            //月
            endDate.add(Calendar.MONTH, startTime);
        } else {
            //年
            endDate.add(Calendar.YEAR, startTime);
        }
        // The minus one makes the term inclusive: a 30-day term starting on day 0 ends on day 29,
        // and 3 months from the 10th ends on the 9th three months later.
        endDate.add(Calendar.DAY_OF_YEAR, -1);


        int interestType = product.getInterestType();
        if (latestInterestCharge == null) {
            if (interestType == 0) {
                // Today is a cleared day start, so this becomes true from the day after the last
                // term day.
                result = nowDate.after(endDate);
            } else if (interestType == 1) {
                result = nowDate.after(startDate);
            }
        } else {
            if (interestType == 0) {
                result = false;
            } else if (interestType == 1) {
                // Due again as soon as today's start is later than the newest stored row's date.
                Date timeStart = latestInterestCharge.getDate();
                result = nowDate.getTime().after(timeStart);
            }
        }
        return result;
    }

    /**
     * Writes bill-19 interest rows through saveDailyInterest and returns how many changed.
     * interestType 0 writes one row at maturity for the whole term. interestType 1 writes one row
     * per day from the start date up to yesterday, never past maturity. Because each row id is the
     * product id plus the day, days already stored are skipped, so repeated calls only fill gaps.
     */
    private int accrueDailyInterest(DBHelper dbHelper, FixedFinanceProduct product, long version) {
        int cnt = 0;
        try {
            int startTime = product.getTime();
            int timeType = product.getTimeType();
            int interestType = product.getInterestType();

            Calendar startDate = Calendar.getInstance();
            startDate.setTime(product.getStartDate());
            Utility2.clearTime(startDate);

            Calendar nowDate = Calendar.getInstance();
            Utility2.clearTime(nowDate);

            //计算到息日的
            Calendar endDate = Calendar.getInstance();
            Utility2.clearTime(endDate);
            endDate.setTime(startDate.getTime());
            if (timeType == 0) {
                //天
                endDate.add(Calendar.DAY_OF_YEAR, startTime);
            } else if (timeType == 1) {
                //月
                endDate.add(Calendar.MONTH, startTime);
            } else {
                //年
                endDate.add(Calendar.YEAR, startTime);
            }
            // Same inclusive maturity as isInterestDue.
            endDate.add(Calendar.DAY_OF_YEAR, -1);

            QueryBuilder<UserCharge, String> chargeQueryBuilder = dbHelper.getUserChargeDao().queryBuilder();
            chargeQueryBuilder.where().eq("cuserid", product.getUser().getUserId())
                    .eq("ifunsid", product.getThisFund().getFundId())
                    .in("ibillid", "15", "16", "20")
                    .eq("ichargetype", 7)
                    .lt("cbilldate", nowDate.getTime())
                    .like("cid", product.getProductId().concat("%"))
                    .ne("operatortype", 2)
                    .and(7);
            // Ascending order matters: groupChargesByDate keeps it, and the balance walk below
            // needs the oldest change first.
            chargeQueryBuilder.orderBy("cbilldate", true);
            List<UserCharge> chargeList = chargeQueryBuilder.query();

            // With no balance changes, the product money is the balance for the whole term.
            if (chargeList.size() == 0) {
                double interest = 0;
                // The whole-term amount is computed once; for example, 10000 at a yearly 0.0365
                // over 6 months gives 182.50, saved as one row dated at maturity.
                if (interestType == 0) {
                    //直接计算利息，产生计息交易。
                    interest = calcInterest(product.getMoney(), product, 0);
                    //保存新的交易
                    cnt += saveDailyInterest(dbHelper, product, endDate.getTime(), interest, version);
                } else if (interestType == 1) {
                    // For example, a start three days ago yields rows for the start day and the
                    // two days after it, each calcInterest(money, product, 1). Today is excluded,
                    // and days after maturity are never written.
                    while (startDate.before(nowDate) && !startDate.after(endDate)) {
                        //循环产生交易
                        interest = calcInterest(product.getMoney(), product, 1);
                        //保存新的交易
                        cnt += saveDailyInterest(dbHelper, product, startDate.getTime(), interest, version);
                        startDate.add(Calendar.DAY_OF_YEAR, 1);
                    }
                }
            } else {
                if (interestType == 0) {
                    // Changes are grouped by bill date, and computeInterestWithCharges spreads the
                    // whole-term interest across the stretches between them. The result is still
                    // saved as one row at maturity.
                    Map<Date, List<UserCharge>> billDateFilteredChargeMap = groupChargesByDate(chargeList);
                    double interest = computeInterestWithCharges(product.getMoney(), billDateFilteredChargeMap, startDate.getTime(), product);
                    //保存新的交易
                    cnt += saveDailyInterest(dbHelper, product, endDate.getTime(), interest, version);
                } else if (interestType == 1) {
                    Map<Date, List<UserCharge>> billDateFilteredChargeMap = groupChargesByDate(chargeList);
                    Date firstDate;
                    double money = product.getMoney();
                    // Walks the change dates oldest first. Days before each date earn interest on
                    // the balance in force; then that date's bill 15 rows raise the balance and
                    // its other rows lower it. For example, money 1000 with a bill-15 row of 500
                    // two days after start accrues the first two days on 1000 and later days on
                    // 1500.
                    for (Map.Entry<Date, List<UserCharge>> entry : billDateFilteredChargeMap.entrySet()) {
                        firstDate = entry.getKey();
                        List<UserCharge> values = entry.getValue();
                        while (startDate.getTime().before(firstDate) && !startDate.after(endDate)) {
                            //循环产生交易
                            double interest = calcInterest(money, product, interestType);
                            //保存新的交易
                            cnt += saveDailyInterest(dbHelper, product, startDate.getTime(), interest, version);
                            // Moves one day at a time, and the maturity check stops accrual before
                            // change dates that fall past maturity.
                            startDate.add(Calendar.DAY_OF_YEAR, 1);
                        }

                        //计算存取的金额
                        for (UserCharge userCharge : values) {
                            if (userCharge.getBillId().equals("15")) {
                                money += userCharge.getMoney();
                            } else {
                                money -= userCharge.getMoney();
                            }
                        }

                        // The cursor jumps to the change date itself, so that day's interest uses
                        // the new balance.
                        startDate.setTime(firstDate);
                    }

                    // After the last change, the days left up to yesterday, and not past maturity,
                    // accrue on the final balance.
                    if (startDate.before(nowDate)) {
                        while (startDate.before(nowDate) && !startDate.after(endDate)) {

                            double interest = calcInterest(money, product, interestType);
                            //保存新的交易
                            cnt += saveDailyInterest(dbHelper, product, startDate.getTime(), interest, version);
                            startDate.add(Calendar.DAY_OF_YEAR, 1);
                        }
                    }
                }
            }
        } catch (SQLException e) {
            // Errors are printed and the count so far is returned, so the caller's transaction
            // still commits.
            e.printStackTrace();
        }

        return cnt;
    }

    //按存取变动分段计算到息产品的利息
    private double computeInterestWithCharges(double princial, Map<Date, List<UserCharge>> chargeMap, Date startDate, FixedFinanceProduct product) {

        // Spreads whole-term interest by days. Each stretch contributes days ×
        // calcInterest(balance, 0) / cntDays, and after each change date the balance moves up by
        // bill 15 and down by other bills. If daysBetweenDayStart gives the whole-day gap, a
        // 10-day term on 1000 with term interest 50 and a 1000 deposit on day 3 gives 3 × 50 / 10
        // = 15 plus 7 × 100 / 10 = 70, so 85. The sum is not rounded.
        Calendar start = Calendar.getInstance();
        Utility2.clearTime(start);
        start.setTime(startDate);

        Calendar endDate = Calendar.getInstance();
        Utility2.clearTime(endDate);
        endDate.setTime(start.getTime());

        //在计算之前，需要知道总共会有多少天的利息，两者相除
        int startTime = product.getTime();
        int timeType = product.getTimeType();
        if (timeType == 0) {
            //天
            endDate.add(Calendar.DAY_OF_YEAR, startTime);
        } else if (timeType == 1) {
            //月
            endDate.add(Calendar.MONTH, startTime);
        } else {
            //年
            endDate.add(Calendar.YEAR, startTime);
        }
        endDate.add(Calendar.DAY_OF_YEAR, -1);

        double money = princial;
        double sumInterest = 0;

        // cntDays counts the term inclusively: a 10-day term from day 0 ends on day 9, giving 9 +
        // 1 = 10.
        int cntDays = Utility2.daysBetweenDayStart(start.getTime(), endDate.getTime()) + 1;

        for (Map.Entry<Date, List<UserCharge>> entry : chargeMap.entrySet()) {
            Date billDate = entry.getKey();
            List<UserCharge> chargeList = entry.getValue();

            while (start.getTime().before(billDate)) {
                // Each stretch is its length in days times the whole-term interest on the current
                // balance, divided by the term length.
                sumInterest += (Utility2.daysBetweenDayStart(start.getTime(), billDate) * calcInterest(money, product, 0) / cntDays);
                start.setTime(billDate);
            }
            //计算存取的金额
            for (UserCharge userCharge : chargeList) {
                if (userCharge.getBillId().equals("15")) {
                    money += userCharge.getMoney();
                } else {
                    money -= userCharge.getMoney();
                }
            }
        }

        //到最后一天，如果还有的话
        int remainDays = Utility2.daysBetweenDayStart(start.getTime(), endDate.getTime()) + 1;
        // remainDays is 0 or negative when the last change falls after maturity, and then nothing
        // more is added.
        if (remainDays > 0) {
            sumInterest += (remainDays * calcInterest(money, product, 0) / cntDays);
        }

        return sumInterest;
    }

    //按交易日期分组，保持原有顺序
    private Map<Date, List<UserCharge>> groupChargesByDate(List<UserCharge> chargeList) {
        // LinkedHashMap keeps first-seen order, so the ascending list from accrueDailyInterest
        // yields groups oldest first. Keys are matched by Date equality, which compares exact
        // milliseconds, so two charges on the same day at different times form separate groups.
        Map<Date, List<UserCharge>> chargeMap = new LinkedHashMap<>();
        for (int i = 0; i <= chargeList.size() - 1; i++) {
            UserCharge charge = chargeList.get(i);
            Date chargeBillDate = charge.getDate();
            List<UserCharge> charges;
            if (chargeMap.get(chargeBillDate) == null) {
                charges = new ArrayList<>();
                chargeMap.put(chargeBillDate, charges);
            } else {
                charges = chargeMap.get(chargeBillDate);
            }
            if (charges != null) {
                charges.add(charge);
            }
        }

        return chargeMap;
    }

    //对map保留指定一个月内的交易
    private Map<Date, List<UserCharge>> filterChargesUntil(Map<Date, List<UserCharge>> chargesMap, Date billDate) {
        Calendar startBillDate = Calendar.getInstance();
        Utility2.clearTime(startBillDate);
        startBillDate.setTime(billDate);
        startBillDate.add(Calendar.MONTH, 1);
        startBillDate.add(Calendar.DAY_OF_YEAR, -1);

        Map<Date, List<UserCharge>> filteredChargeMap = new LinkedHashMap<>();
        Date tempDate;
        for (Map.Entry<Date, List<UserCharge>> entry : chargesMap.entrySet()) {
            tempDate = entry.getKey();
            if (!tempDate.before(billDate)) {
                if (!tempDate.after(startBillDate.getTime())) {
                    filteredChargeMap.put(tempDate, entry.getValue());
                }
            }
        }

        return filteredChargeMap;
    }

    private double calcInterest(double money, FixedFinanceProduct product, int calcInterestType) {
        // calcInterestType 0 gives interest for the whole term and 1 for a single day. The
        // conversions show rateType as the rate unit (0 per day, 1 per month, 2 per year) and
        // timeType as the term unit (0 days, 1 months, 2 years). A daily rate counts 30 days per
        // month and 365 per year; a monthly rate is divided by 30 for a day, and a yearly rate by
        // 365. Any value outside these cases leaves 0.
        double rate = product.getRate();
        int rateType = product.getRateType();
        int startTime = product.getTime();
        int timeType = product.getTimeType();

        double cInterest = 0;

        //这里有一个小细节，如果利率是按天的但时间按月来算，则会有一定的误差。利率是按月的但时间按天，则按30天算
        //天利率
        //月利率
        //年利率
        switch (rateType) {
            case 0:
                switch (timeType) {
                    case 0:
                        switch (calcInterestType) {
                            case 0:
                                // For example, 10000 at 0.0001 per day over 90 days gives 90.00.
                                cInterest = money * rate * startTime;
                                break;
                            case 1:
                                cInterest = money * rate;
                                break;
                        }
                        break;
                    case 1:
                        switch (calcInterestType) {
                            case 0:
                                cInterest = money * rate * 30 * startTime;
                                break;
                            case 1:
                                cInterest = money * rate;
                                break;
                        }
                        break;
                    case 2:
                        switch (calcInterestType) {
                            case 0:
                                cInterest = money * rate * 365 * startTime;
                                break;
                            case 1:
                                cInterest = money * rate;
                                break;
                        }
                        break;
                }
                break;
            case 1:
                switch (timeType) {
                    case 0:
                        switch (calcInterestType) {
                            case 0:
                                // For example, 10000 at 0.006 per month over 15 days gives 10000 ×
                                // 0.006 / 30 × 15 = 30.00.
                                cInterest = money * rate / 30 * startTime;
                                break;
                            case 1:
                                cInterest = money * rate / 30;
                                break;
                        }
                        break;
                    case 1:
                        switch (calcInterestType) {
                            case 0:
                                cInterest = money * rate * startTime;
                                break;
                            case 1:
                                cInterest = money * rate / 30;
                                break;
                        }
                        break;
                    case 2:
                        switch (calcInterestType) {
                            case 0:
                                cInterest = money * rate * 12 * startTime;
                                break;
                            case 1:
                                cInterest = money * rate / 30;
                                break;
                        }
                        break;
                }
                break;
            case 2:
                switch (timeType) {
                    case 0:
                        switch (calcInterestType) {
                            case 0:
                                // For example, 10000 at 0.0365 per year over 100 days gives
                                // 100.00.
                                cInterest = money * rate * startTime / 365;
                                break;
                            case 1:
                                cInterest = money * rate / 365;
                                break;
                        }
                        break;
                    case 1:
                        switch (calcInterestType) {
                            case 0:
                                cInterest = money * rate * startTime / 12;
                                break;
                            case 1:
                                cInterest = money * rate / 365;
                                break;
                        }
                        break;
                    case 2:
                        switch (calcInterestType) {
                            case 0:
                                cInterest = money * rate * startTime;
                                break;
                            case 1:
                                cInterest = money * rate / 365;
                                break;
                        }
                        break;
                }
                break;
        }

        // Each result, daily or whole-term, is rounded to 2 decimals here, so stored daily rows
        // hold rounded amounts; for example, 10000 × 0.0365 / 365 gives 1.00.
        return Utility2.roundDouble(2, cInterest);
    }

    private int saveDailyInterest(DBHelper dbHelper, FixedFinanceProduct product, Date date, double interest, long version) {
        int cnt = 0;

        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);

            // The id is the product id, an underscore and the day as yyyyMMdd, so there is at most
            // one row per product per day.
            String rawUUID = product.getProductId() + "_" + dateFormat.format(date);

            Dao<UserCharge, String> chargeDao = dbHelper.getUserChargeDao();
            UserCharge tmp = chargeDao.queryForId(rawUUID);

            // A live row for that day is left as it is, and 0 is returned. A missing row, or one
            // marked 2 as markChargesDeleted leaves them, is written fresh with the new interest,
            // operation type 1 and this version.
            if (tmp == null || tmp.getOperationType() == 2) {
                UserCharge charge = new UserCharge(rawUUID);
                charge.setUser(product.getUser());
                charge.setFundAccount(product.getThisFund());
                charge.setBillId("19");
                charge.setDate(date);
                charge.setMoney(interest);
                charge.setType(7);
                // The bare product id is the type id that markChargesDeleted, sumAccruedInterest
                // and the other bill-19 lookups match exactly on cid.
                charge.setTypeId(product.getProductId());
                charge.setVersion(version);
                charge.setUpdateTime(new Date());
                charge.setOperationType(1);
                Dao.CreateOrUpdateStatus status = chargeDao.createOrUpdate(charge);
                cnt = status.getNumLinesChanged();
            }
        } catch (SQLException e) {
            // A failure is printed and 0 returned, so one bad day does not stop the loops in
            // accrueDailyInterest.
            e.printStackTrace();
        }

        return cnt;
    }

    @Override
    public List<FixedFinanceProduct> queryForSync(Context context, User user, long timestamp) throws SQLException {
        // Returns the same rows as queryProductsSince, with timestamp as the lower version bound.
        return queryProductsSince(context, user, timestamp);
    }

    @Override
    public boolean mergeForSync(Context context, Iterator<FixedFinanceProduct> products, long timestamp, long versionTime) {
        // timestamp becomes importProducts' localVersion and versionTime its timestamp, so local
        // rows above timestamp are restamped to versionTime + 1.
        return importProducts(context, products, timestamp, versionTime);
    }

    /**
     * addFixedFINProduct, modifyFixedFINProduct and deleteFixedFINProduct forward unchanged to
     * insert, update and delete.
     */
    @Override
    public Single<Integer> addFixedFINProduct(Context context, FixedFinanceProduct product) {
        return insert(context, product);
    }

    @Override
    public Single<Integer> modifyFixedFINProduct(Context context, FixedFinanceProduct product) {
        return update(context, product);
    }

    @Override
    public Single<Integer> deleteFixedFINProduct(Context context, FixedFinanceProduct product) {
        return delete(context, product);
    }

    /**
     * getChangedCharges and getFixedFINProductData forward unchanged to getFfpChangedCharges and
     * loadProductsByStatus.
     */
    @Override
    public Single<List<UserCharge>> getChangedCharges(Context context, FixedFinanceProduct product) {
        return getFfpChangedCharges(context, product);
    }

    @Override
    public Single<List<FixedFinanceProduct>> getFixedFINProductData(Context context, User user, int status) {
        return loadProductsByStatus(context, user, status);
    }

    /**
     * getRedeemCharges and getRelatedCharges both return the siblings found by loadRelatedCharges
     * and differ only in name.
     */
    @Override
    public Single<List<UserCharge>> getRedeemCharges(Context context, UserCharge charge) {
        return loadRelatedCharges(context, charge);
    }

    @Override
    public Single<List<UserCharge>> getRelatedCharges(Context context, UserCharge charge) {
        return loadRelatedCharges(context, charge);
    }
}

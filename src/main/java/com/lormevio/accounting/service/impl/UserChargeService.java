/*
 * Reads and writes user charge records and the rows tied to them (member shares, fund accounts,
 * auto-config templates and image records) through the ORMLite DAOs that DBHelper hands out. Each
 * write first asks UserDataDao.queryLatestVersion for the user's latest version and adds one. It
 * then stamps that version, the current time and an operation type onto every row it touches.
 * Writes run inside the map, zip or flatMap step of the returned Single while holding DBHelper's
 * write lock, which a finally block releases; reads run inside Single.create and report failures
 * through the emitter. The sync methods list charges above a version, merge incoming charges and
 * delete a user's charges, and the lookup methods find partner charges through a shared id prefix
 * or matching content.
 */
package com.lormevio.accounting.service.impl;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ChargeLoan;
import com.lormevio.accounting.data.ChargeRepayment;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.ChargeImage;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.ShareBooksMember;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.service.ChargeService;
import com.lormevio.accounting.service.UserDataDao;
import com.lormevio.accounting.service.UserService;
import com.lormevio.accounting.util.ImageUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.OptionalValue;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.Dao.CreateOrUpdateStatus;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * The Singles built with Single.create here run their query again on each subscription, and the
 * ones built on queryLatestVersion rerun the version lookup and the write each time they are
 * subscribed.
 */
public class UserChargeService implements ChargeService {

    private Logger log = new Logger();

    /**
     * Supplies queryLatestVersion, the version that every write here bumps by one before stamping
     * it on rows.
     */
    private UserDataDao accountSource;

    private UserService bookSource;

    public UserChargeService(UserDataDao accountSource, UserService bookSource) {
        this.accountSource = accountSource;
        this.bookSource = bookSource;
    }

    /**
     * Marks the given charge with operation type 2, the value deleteChargeById also writes, plus
     * the next version and the current time, and updates it by primary key. It then brings its
     * member rows and fund data in line. The returned count is the charge update plus the
     * member-row count from syncMemberCharges. A SQLException is logged and rethrown as a
     * RuntimeException, which the map operator turns into an error of the Single.
     */
    @Override
    public Single<Integer> createCharge(Context context, @NonNull final UserCharge userCharge) {
        final Context appContext = context.getApplicationContext();
        // Nothing is written until this version source emits, and an error from it skips the write
        // entirely.
        Single<Long> verObserver = accountSource.queryLatestVersion(appContext, userCharge.getUser().getUserId());
        return verObserver.map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long oldVersion) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                // Held across the charge update, the member sync and the fund sync; the finally
                // block releases it even when a step throws.
                dbHelper.getWriteLock().lock();
                try {
                    // The new version is one past the latest stored one; for example, latest 41
                    // gives 42 for the charge and for its member rows.
                    oldVersion++;
                    Date operatorDate = new Date();
                    Dao<UserCharge, String> chargeDao = dbHelper.getUserChargeDao();
                    // syncMemberCharges branches on this value, so it has to be set before that
                    // call: type 2 makes it bulk-update the member rows instead of deleting and
                    // recreating them.
                    userCharge.setOperationType(2);
                    userCharge.setVersion(oldVersion);
                    userCharge.setUpdateTime(operatorDate);
                    int changeLines = chargeDao.update(userCharge);
                    changeLines += syncMemberCharges(appContext, oldVersion, operatorDate, userCharge);
                    // Receives the charge as just stamped; its row count is not added to the
                    // result here.
                    FundSyncHelper.syncCharge(dbHelper, userCharge);
                    return changeLines;
                } catch (SQLException e) {
                    log.d("deleteChargeRecord failed->" + userCharge, e);
                    throw new RuntimeException(e);
                } finally {
                    dbHelper.getWriteLock().unlock();
                }
            }
        });
    }

    /**
     * Loads the charge by primary key and, when it is found, attaches every member-charge row
     * whose ichargeid matches and the bill type returned by UserBillTypeServiceImpl. A missing
     * charge emits an empty OptionalValue rather than an error. A SQLException goes to onError,
     * and any other exception thrown inside subscribe is turned into an error by Single.create.
     */
    @Override
    public Single<OptionalValue<UserCharge>> getChargeById(final Context context, @NonNull final String chargeId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<OptionalValue<UserCharge>>() {
            @Override
            public void subscribe(SingleEmitter<OptionalValue<UserCharge>> emitter) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    UserCharge userCharge = dbHelper.getUserChargeDao().queryForId(chargeId);
                    if (userCharge == null) {
                        emitter.onSuccess(OptionalValue.<UserCharge>empty());
                    } else {
                        QueryBuilder<MemberCharge, String> builder = dbHelper.getMemberChargeDao().queryBuilder();
                        // Member rows are not filtered by operatortype, so rows already stamped
                        // with type 2 are returned as well.
                        builder.where().eq("ichargeid", chargeId);
                        List<MemberCharge> memberCharges = builder.query();
                        userCharge.setMemberCharges(memberCharges);
                        userCharge.setUserBillType(UserBillTypeServiceImpl.findBillTypeByCharge(appContext, chargeId));
                        emitter.onSuccess(OptionalValue.of(userCharge));
                    }
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Soft-deletes a charge: the row is kept but gets operation type 2, a new version and the
     * current time, and then its member rows are stamped and the fund sync runs. A missing charge,
     * or one whose type is already 2, changes nothing and yields 0, so a repeated call writes
     * nothing.
     */
    @Override
    public Single<Integer> deleteChargeById(final Context context, @NonNull final String chargeId) {
        final Context appContext = context.getApplicationContext();
        Single<OptionalValue<UserCharge>> chargeObservable = getChargeById(appContext, chargeId);
        // The user id needed for the version lookup comes from the loaded charge; when the charge
        // is absent a placeholder 0 is emitted so that the zip below still fires, and the null
        // check there skips the write.
        final Single<Long> optionalVerObservable = chargeObservable.flatMap(new Function<OptionalValue<UserCharge>, Single<Long>>() {
            @Override
            public Single<Long> apply(OptionalValue<UserCharge> optionalUserCharge) {
                if (optionalUserCharge.isPresent()) {
                    return accountSource.queryLatestVersion(appContext, optionalUserCharge.get().getUser().getUserId());
                } else {
                    return Single.just(0L);
                }
            }
        });
        // zipWith subscribes to chargeObservable and also to optionalVerObservable, which
        // subscribes to chargeObservable again, so the charge is read twice; the write uses the
        // copy from the first source.
        return chargeObservable.zipWith(optionalVerObservable, new BiFunction<OptionalValue<UserCharge>, Long, Integer>() {
            @Override
            public Integer apply(OptionalValue<UserCharge> optionalUserCharge, Long oldVersion) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                dbHelper.getWriteLock().lock();
                try {
                    Dao<UserCharge, String> chargeDao = dbHelper.getUserChargeDao();
                    // getOrNull gives null for the empty case, which the check below uses to skip
                    // all writes.
                    UserCharge userCharge = optionalUserCharge.getOrNull();
                    int changeLines = 0;
                    if (userCharge != null && userCharge.getOperationType() != 2) {
                        // Example: a latest version of 7 becomes 8 on the charge and on each of
                        // its member rows.
                        oldVersion++;
                        Date operatorDate = new Date();
                        userCharge.setOperationType(2);
                        userCharge.setVersion(oldVersion);
                        userCharge.setUpdateTime(operatorDate);
                        changeLines = chargeDao.update(userCharge);
                        changeLines += syncMemberCharges(appContext, oldVersion, operatorDate, userCharge);
                        // Here the fund sync's row count is added to the total.
                        changeLines += FundSyncHelper.syncCharge(dbHelper, userCharge);
                    }
                    return changeLines;
                } catch (SQLException e) {
                    log.d("deleteChargeRecord failed->" + chargeId, e);
                    throw new RuntimeException(e);
                } finally {
                    dbHelper.getWriteLock().unlock();
                }
            }
        });
    }

    /**
     * Saves edits to a stored charge with a primary-key update, so a charge that is not stored
     * changes 0 rows in that update. The member list has to be set, because operation type 1 makes
     * syncMemberCharges delete and recreate the member rows, and it throws when the list is null.
     * No fund sync runs on this path.
     */
    @Override
    public Single<Integer> updateCharge(Context context, @NonNull final UserCharge userCharge) {
        final Context appContext = context.getApplicationContext();
        // Stores an edited charge as operation type 1 and rewrites its member rows.
        return accountSource.queryLatestVersion(appContext, userCharge.getUser().getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long oldVersion) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                dbHelper.getWriteLock().lock();
                try {
                    oldVersion++;
                    Date operatorDate = new Date();
                    Dao<UserCharge, String> chargeDao = dbHelper.getUserChargeDao();
                    userCharge.setVersion(oldVersion);
                    userCharge.setUpdateTime(operatorDate);
                    // Set before syncMemberCharges, which reads it to choose the
                    // delete-and-recreate path.
                    userCharge.setOperationType(1);
                    int changeLines = chargeDao.update(userCharge);
                    changeLines += syncMemberCharges(appContext, oldVersion, operatorDate, userCharge);
                    return changeLines;
                } catch (SQLException e) {
                    log.d("deleteChargeRecord failed->" + userCharge, e);
                    throw new RuntimeException(e);
                } finally {
                    dbHelper.getWriteLock().unlock();
                }
            }
        });
    }

    /**
     * Keeps the member-charge rows of one charge in line with it and returns how many rows it
     * touched. Charges of type 6, and charges whose bill id is non-null and shorter than 4
     * characters, return 0 with nothing written; the bill ids "3" and "4" written by transferFunds
     * stop here, while a null bill id goes on. Operation type 2 stamps the existing rows, and any
     * other type replaces them from charge.getMemberCharges().
     */
    private int syncMemberCharges(Context context, final long version, final Date date, final UserCharge charge) throws SQLException {
        // && binds tighter than ||, so the last test reads as (billId != null && billId.length() <
        // 4) and cannot throw on a null bill id.
        if (charge == null || charge.getType() == 6 || charge.getBillId() != null && charge.getBillId().length() < 4) {
            return 0;
        } else {
            final Dao<MemberCharge, String> memberChargeDao = DBHelper.getInstance(context).getMemberChargeDao();
            // One bulk UPDATE sets operatortype, iversion and cwritedate on every member row whose
            // ichargeid matches; the rows stay in the table.
            if (charge.getOperationType() == 2) {
                UpdateBuilder<MemberCharge, String> updateBuilder = memberChargeDao.updateBuilder();
                updateBuilder.updateColumnValue("operatortype", 2);
                updateBuilder.updateColumnValue("iversion", version);
                updateBuilder.updateColumnValue("cwritedate", date);
                Where<MemberCharge, ?> where = updateBuilder.where();
                where.eq("ichargeid", charge.getChargeId());
                return updateBuilder.update();
            } else if (charge.getMemberCharges() == null) {
                // Every other operation type needs the member list. A null list throws a
                // RuntimeException, which is not a SQLException, so the SQLException catches in
                // the callers let it through.
                throw new RuntimeException("流水没有成员信息！！！");
            } else {
                // The delete and the re-inserts run in one transaction, so a failure part way
                // rolls back and leaves the old member rows in place.
                return TransactionManager.callInTransaction(DBHelper.getInstance(context).getConnectionSource(), new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        int changeLines = 0;
                        DeleteBuilder<MemberCharge, String> deleteBuilder = memberChargeDao.deleteBuilder();
                        Where<MemberCharge, ?> where = deleteBuilder.where();
                        where.eq("ichargeid", charge.getChargeId());
                        changeLines += deleteBuilder.delete();
                        // Each member row is stamped with the charge's version and time and with
                        // operation type 1, whatever it held before, and is inserted as a new row.
                        for (MemberCharge memberCharge : charge.getMemberCharges()) {
                            memberCharge.setVersion(version);
                            memberCharge.setUpdateTime(date);
                            memberCharge.setOperationType(1);
                            memberChargeDao.create(memberCharge);
                        }
                        // The count adds one per list entry rather than summing the create
                        // results. Example: 3 old rows deleted and 2 members re-inserted give 3 +
                        // 2 = 5.
                        changeLines += charge.getMemberCharges().size();
                        return changeLines;
                    }
                });
            }
        }
    }

    /**
     * Runs the SQL stored in the string resource getFundAccountLeftMoney with the fund id and the
     * user id as its two parameters, and reads the first column of the first row as a double. A
     * SQL NULL becomes 0.0, and a SQLException is logged and emitted as an error. Nothing is
     * cached, so each subscription runs the query again.
     */
    @Override
    public Single<Double> getBalance(Context context, final FundAccount fundAccount) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Double>() {
            @Override
            public void subscribe(SingleEmitter<Double> emitter) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    // The DataType array makes ORMLite map that single result column to a Double,
                    // which is what the cast on the next line relies on.
                    GenericRawResults<Object[]> result = dbHelper.getUserChargeDao().queryRaw(appContext.getString(R.string.getFundAccountLeftMoney), new DataType[]{DataType.DOUBLE}, fundAccount.getFundId(), fundAccount.getUser().getUserId());
                    Double balance = (Double) result.getFirstResult()[0];
                    // A NULL result column arrives here as a null Double and is reported as a zero
                    // balance.
                    if (balance == null) {
                        balance = 0.0d;
                    }
                    emitter.onSuccess(balance);
                } catch (SQLException e) {
                    log.d("getFundAccountLeftMoney failed", e);
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Sets a fund account's balance to targetMoney by recording the difference as a new charge,
     * then saves the account itself. The current balance and the latest version are fetched
     * together through zipWith, and both rows get version + 1 and the same time inside one
     * transaction. syncFlag picks the account's operation type: 1 when true, 0 when false. A
     * SQLException is logged and yields 0 rather than an error.
     */
    @Override
    public Single<Integer> updateBalance(Context context, final FundAccount fundAccount, final double targetMoney, final boolean syncFlag) {
        final Context appContext = context.getApplicationContext();
        Single<Long> versionObserver = accountSource.queryLatestVersion(appContext, fundAccount.getUser().getUserId());
        Single<Double> balanceObserver = getBalance(appContext, fundAccount);
        return balanceObserver.zipWith(versionObserver, new BiFunction<Double, Long, Integer>() {
            @Override
            public Integer apply(final Double balance, final Long version) {
                final DBHelper dbHelper = DBHelper.getInstance(appContext);
                dbHelper.getWriteLock().lock();
                try {
                    return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            Date operateDate = new Date();
                            int changeLines = 0;
                            Dao<FundAccount, String> fundAccountDao = dbHelper.getFundAccountDao();
                            FundAccount oldFundAccount = fundAccountDao.queryForId(fundAccount.getFundId());
                            // An existing account keeps its stored order, while a new one goes
                            // after the user's highest order; for example, a max iorder of 4 gives
                            // 5.
                            if (oldFundAccount != null) {
                                fundAccount.setOrder(oldFundAccount.getOrder());
                            } else {
                                long order = fundAccountDao.queryRawValue("select max(iorder) from bk_fund_info fi where fi.cuserid = ?", fundAccount.getUser().getUserId());
                                fundAccount.setOrder((int) (order + 1));
                            }
                            // Differences up to 0.009 count as equal, which absorbs rounding noise
                            // in double arithmetic. Example: a balance of 100.00 and a target of
                            // 80.50 give money = -19.50, bill id "2" and a stored amount of 19.50,
                            // while a target of 100.004 writes no charge.
                            if (Math.abs(balance - targetMoney) > 0.009) {
                                double money = targetMoney - balance;
                                // The direction of the change is carried by the bill id, "1" when
                                // money rises and "2" otherwise, while the stored amount is always
                                // positive.
                                String stringBillId = "2";
                                if (money > 0) {
                                    stringBillId = "1";
                                }
                                UserCharge userCharge = new UserCharge();
                                // The adjustment charge gets its own random id, and no member rows
                                // are created for it.
                                userCharge.setChargeId(UUID.randomUUID().toString());
                                userCharge.setBillId(stringBillId);
                                userCharge.setOperationType(1);
                                userCharge.setVersion(version + 1);
                                userCharge.setUser(fundAccount.getUser());
                                userCharge.setDate(operateDate);
                                userCharge.setFundAccount(fundAccount);
                                userCharge.setMoney(Math.abs(money));
                                userCharge.setUpdateTime(operateDate);
                                changeLines += dbHelper.getUserChargeDao().create(userCharge);
                            }
                            // The account row carries the same version and time as the adjustment
                            // charge, and gets them even when no charge was written.
                            fundAccount.setVersion(version + 1);
                            fundAccount.setUpdateTime(operateDate);
                            if (!syncFlag) {
                                fundAccount.setOperationType(0);
                            } else {
                                fundAccount.setOperationType(1);
                            }
                            // createOrUpdate inserts the account when its id is not stored and
                            // updates it otherwise; its line count is added to the charge count.
                            CreateOrUpdateStatus status = fundAccountDao.createOrUpdate(fundAccount);
                            changeLines += status.getNumLinesChanged();
                            return changeLines;
                        }
                    });
                } catch (SQLException e) {
                    log.d("saveFundAccountMoney failed", e);
                    return 0;
                } finally {
                    dbHelper.getWriteLock().unlock();
                }
            }
        });
    }

    /**
     * Inserts a new charge or updates an existing one by id, then syncs its member rows, an
     * optional auto-config template and the image records. The operation type comes from the
     * store: 1 when a row with this id already exists and 0 otherwise, so callers do not need to
     * set it. The returned count adds the charge upsert, the member sync and the template write;
     * image writes are not counted. A SQLException is logged and gives 0.
     */
    @Override
    public Single<Integer> createChargeSync(Context context, @NonNull final UserCharge userCharge, final boolean withConfig) {
        final Context appContext = context.getApplicationContext();
        return accountSource.queryLatestVersion(appContext, userCharge.getUser().getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(Long oldVersion) {
                        DBHelper dbHelper = DBHelper.getInstance(appContext);
                        dbHelper.getWriteLock().lock();
                        try {
                            Date operatorDate = new Date();
                            userCharge.setUpdateTime(operatorDate);
                            userCharge.setVersion(oldVersion + 1);
                            //得到原来的流水
                            UserCharge oldCharge = dbHelper.getUserChargeDao().queryForId(userCharge.getChargeId());
                            // The previous copy is also handed to syncChargeImage, which deletes
                            // the image row only when the old charge had an image and the new one
                            // does not.
                            if (oldCharge != null) {
                                userCharge.setOperationType(1);
                            } else {
                                userCharge.setOperationType(0);
                            }
                            CreateOrUpdateStatus status = dbHelper.getUserChargeDao().createOrUpdate(userCharge);
                            int changeLines = status.getNumLinesChanged();
                            // Because the type here is 0 or 1, this always takes the
                            // delete-and-recreate path. The charge must therefore carry its member
                            // list, or a RuntimeException escapes the SQLException catch and fails
                            // the Single.
                            changeLines += syncMemberCharges(appContext, oldVersion + 1, operatorDate, userCharge);
                            AutoConfig autoConfig = null;
                            // Only charges of type 1 with a non-empty type id look up a template,
                            // using the type id as the template's primary key.
                            if (userCharge.getType() == 1 && !TextUtils.isEmpty(userCharge.getTypeId())) {
                                Dao<AutoConfig, String> configDao = dbHelper.getAutoConfigDao();
                                autoConfig = configDao.queryForId(userCharge.getTypeId());
                            }
                            // With withConfig false, or with no template found, neither the
                            // template nor its image is touched.
                            if (withConfig && autoConfig != null) {
                                autoConfig.setUserCharge(userCharge);
                                Dao<AutoConfig, String> configDao = dbHelper.getAutoConfigDao();
                                // The second lookup, by the template's own id, decides between an
                                // update (type 1) and an insert (type 0); both branches give the
                                // template the charge's version and time.
                                AutoConfig oldConfig = configDao.queryForId(autoConfig.getConfigId());
                                if (oldConfig != null) {
                                    autoConfig.setOperationType(1);
                                    autoConfig.setUpdateTime(operatorDate);
                                    autoConfig.setVersion(oldVersion + 1);
                                    changeLines += configDao.update(autoConfig);
                                } else {
                                    autoConfig.setOperationType(0);
                                    autoConfig.setUpdateTime(operatorDate);
                                    autoConfig.setVersion(oldVersion + 1);
                                    changeLines += configDao.create(autoConfig);
                                }
                                //同步模板图片
                                syncConfigImage(dbHelper, oldConfig, autoConfig);
                            }
                            //同步记一笔图片
                            syncChargeImage(dbHelper, oldCharge, userCharge);
                            return changeLines;
                        } catch (SQLException e) {
                            log.d("addOrModifyChargeRecord failed", e);
                            return 0;
                        } finally {
                            dbHelper.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * Mirrors the charge's image onto the ChargeImage table, keyed by the charge id. A charge with
     * operation type 2 loses its image row. A charge without an image URL loses the row only when
     * the previous copy had one, and with neither an old nor a new image nothing is written.
     * Otherwise the row is created or replaced with image type 0, status 0 and the thumbnail name
     * taken from the charge.
     */
    private void syncChargeImage(DBHelper dbHelper, @Nullable UserCharge oldCharge, UserCharge newCharge) throws SQLException {
        if (newCharge.getOperationType() == 2) {
            dbHelper.getChargeImageDao().deleteById(newCharge.getChargeId());
            return;
        }
        if (TextUtils.isEmpty(newCharge.getImgUrl())) {
            if (oldCharge == null || TextUtils.isEmpty(oldCharge.getImgUrl())) {
                return;
            }
            dbHelper.getChargeImageDao().deleteById(newCharge.getChargeId());
        } else {
            try {
                ChargeImage chargeImage = new ChargeImage();
                chargeImage.setImageId(newCharge.getChargeId());
                chargeImage.setStatus(0);
                chargeImage.setImageName(newCharge.getImgUrl());
                chargeImage.setImageType(0);
                chargeImage.setThumbImageName(newCharge.getImgThumbUrl());
                chargeImage.setUpdateTime(new Date());
                // A SQLException from this write is caught and dropped, so a failed image record
                // does not fail the save, whereas the delete calls above still throw.
                dbHelper.getChargeImageDao().createOrUpdate(chargeImage);
            } catch (SQLException e) {
                //ignore
            }
        }
    }

    /**
     * Does for a template what syncChargeImage does for a charge, keyed by the config id and with
     * image type 1, so template and charge images share one table and differ by type. The
     * thumbnail name is computed from the image name through ImageUtils instead of being read from
     * the template.
     */
    private void syncConfigImage(DBHelper dbHelper, @Nullable AutoConfig oldConfig, AutoConfig newConfig) throws SQLException {
        if (newConfig.getOperationType() == 2) {
            dbHelper.getChargeImageDao().deleteById(newConfig.getConfigId());
            return;
        }
        if (TextUtils.isEmpty(newConfig.getImageUrl())) {
            if (oldConfig == null || TextUtils.isEmpty(oldConfig.getImageUrl())) {
                return;
            }
            dbHelper.getChargeImageDao().deleteById(newConfig.getConfigId());
        } else {
            try {
                ChargeImage chargeImage = new ChargeImage();
                chargeImage.setImageId(newConfig.getConfigId());
                chargeImage.setStatus(0);
                chargeImage.setImageName(newConfig.getImageUrl());
                chargeImage.setImageType(1);
                chargeImage.setThumbImageName(ImageUtils.getThumbImageName(chargeImage.getImageName()));
                chargeImage.setUpdateTime(new Date());
                dbHelper.getChargeImageDao().createOrUpdate(chargeImage);
            } catch (SQLException e) {
                //ignore
            }
        }
    }

    /**
     * Records money leaving outFundAccount and entering inFundAccount for the user, with both
     * charges carrying the same positive amount and memo. The result is the number of inserted
     * rows, 2 when both creates succeed. A SQLException rolls the transaction back and yields 0
     * instead of an error. No member rows are written for either side.
     */
    @Override
    public Single<Integer> transferFunds(Context context, final User user, final FundAccount inFundAccount, final FundAccount outFundAccount, final String memo, final double money) {
        final Context appContext = context.getApplicationContext();
        return accountSource.queryLatestVersion(appContext, user.getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(final Long oldVersion) {
                final DBHelper dbHelper = DBHelper.getInstance(appContext);
                dbHelper.getWriteLock().lock();
                try {
                    // A transfer is two charges that share one random id: "_4" on the outgoing
                    // account and "_3" on the incoming one. Both are created in one transaction
                    // with the same version and time, so neither is stored without the other.
                    return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            Date operateDate = new Date();
                            //在原来的版本上自增1
                            long version = oldVersion + 1;
                            // The random base keeps each pair apart from every other transfer, and
                            // getTransferSide strips the part after the last '_' to find one side
                            // from the other.
                            String uid = UUID.randomUUID().toString();
                            UserCharge inCharge = new UserCharge();
                            inCharge.setChargeId(uid + "_3");
                            inCharge.setDate(operateDate);
                            inCharge.setUpdateTime(operateDate);
                            inCharge.setMoney(money);
                            inCharge.setBillId("3");
                            inCharge.setFundAccount(inFundAccount);
                            inCharge.setMemo(memo);
                            inCharge.setOperationType(0);
                            inCharge.setUser(user);
                            inCharge.setVersion(version);
                            UserCharge outCharge = new UserCharge();
                            outCharge.setChargeId(uid + "_4");
                            outCharge.setDate(operateDate);
                            outCharge.setUpdateTime(operateDate);
                            outCharge.setMoney(money);
                            outCharge.setBillId("4");
                            outCharge.setFundAccount(outFundAccount);
                            outCharge.setMemo(memo);
                            outCharge.setOperationType(0);
                            outCharge.setUser(user);
                            outCharge.setVersion(version);
                            int changeLines = 0;
                            Dao<UserCharge, String> charge = dbHelper.getUserChargeDao();
                            // The outgoing side is inserted first; the sum of the two create
                            // results is returned.
                            changeLines += charge.create(outCharge);
                            changeLines += charge.create(inCharge);
                            return changeLines;
                        }
                    });
                } catch (SQLException e) {
                    return 0;
                } finally {
                    dbHelper.getWriteLock().unlock();
                }
            }
        });
    }

    /**
     * Returns every charge of the user whose version is above the given one. Before the query it
     * appends ".001" to every stored write date exactly 19 characters long, the length of
     * yyyy-MM-dd HH:mm:ss, giving the 23-character yyyy-MM-dd HH:mm:ss.SSS form that
     * addDefaultChargeMembers also writes. That rewrite has no user condition, and its count is
     * only logged. forceIgnoreForeignAutoRefresh makes ORMLite skip loading foreign objects, so
     * they carry only their ids.
     */
    @Override
    public List<UserCharge> listChargesSince(Context context, User user, long version) throws SQLException {
        DBHelper dbHelper = DBHelper.getInstance(context);

        int count = dbHelper.getUserChargeDao().executeRaw("update bk_user_charge set cwritedate = cwritedate || '.001' where length(cwritedate) = 19");
        if (count > 0) {
            log.d("Fix UserCharge cwritedate count->%d", count);
        }

        QueryBuilder<UserCharge, String> chargeQuery = dbHelper.getUserChargeDao().queryBuilder();

        Where<UserCharge, ?> where = chargeQuery.where();

        where.eq("cuserid", user).and().gt("iversion", version);
        return chargeQuery.forceIgnoreForeignAutoRefresh().query();
    }

    /**
     * Merges incoming charges into the local table in one transaction, and returns true on success
     * or false after a logged SQLException. First every local charge above syncVersion is moved to
     * mergeVersion + 1; for example, with syncVersion 10 and mergeVersion 15, local rows at
     * versions 11 and 12 both become 16. Then each incoming charge of type 7 or less is inserted,
     * or overwrites the local row by the rules below, and types above 7 are skipped.
     */
    @Override
    public boolean restoreCharges(Context context, final User user, final Iterator<UserCharge> chargeIterator, final long syncVersion, final long mergeVersion) {
        final DBHelper dbHelper = DBHelper.getInstance(context.getApplicationContext());
        dbHelper.getWriteLock().lock();
        try {
            return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    Dao<UserCharge, String> chargeDao = dbHelper.getUserChargeDao();
                    long newVersion = mergeVersion + 1;

                    UpdateBuilder<UserCharge, String> updateBuilder = chargeDao.updateBuilder();
                    updateBuilder.updateColumnValue("iversion", newVersion);
                    // The filter is on version only, with no user condition.
                    updateBuilder.where().gt("iversion", syncVersion);
                    updateBuilder.update();

                    QueryBuilder<ShareBooksMember, String> booksQuery = dbHelper.getShareBooksMemberDao().queryBuilder();
                    booksQuery.selectColumns("cbooksid");
                    // Collects the ids of books in which this user is a member with an istate
                    // other than 0; and(2) joins the two clauses before it.
                    booksQuery.where().eq("cmemberid", user.getUserId()).ne("istate", 0).and(2);

                    // distinct() over the single selected column gives each book id once, read as
                    // raw string rows.
                    List<String[]> booksResult = booksQuery.distinct().queryRaw().getResults();
                    List<String> userBooksIds = new ArrayList<>(booksResult.size());
                    for (String[] row : booksResult) {
                        userBooksIds.add(row[0]);
                    }

                    while (chargeIterator.hasNext()) {
                        UserCharge serverCharge = chargeIterator.next();
                        // Called on each incoming charge before it is compared or stored.
                        serverCharge.restoreForeignId();
                        if (serverCharge.getType() <= 7) {
                            UserCharge clientCharge = chargeDao.queryForId(serverCharge.getChargeId());
                            // A charge with no local row is inserted as received.
                            if (clientCharge == null) {
                                chargeDao.create(serverCharge);
                            } else if (serverCharge.getUser().getUserId().equals(user.getUserId()) && (serverCharge.getType() != 6 || !userBooksIds.contains(serverCharge.getBooksId()))) {
                                // For the user's own charges, except type-6 charges in one of the
                                // user's books collected above, the newer update time wins: the
                                // incoming copy overwrites only when it is strictly later, so
                                // equal times keep the local row. Charges of other users, and the
                                // user's type-6 charges in those books, are overwritten
                                // unconditionally.
                                if (clientCharge.getUpdateTime().getTime() < serverCharge.getUpdateTime().getTime()) {
                                    chargeDao.update(serverCharge);
                                }
                            } else {
                                chargeDao.update(serverCharge);
                            }
                        }
                    }
                    log.info("mergeUserCharge check OperationType of add success");
                    return true;
                }
            });
        } catch (SQLException e) {
            log.d("mergeUserCharge failed", e);
            return false;
        } finally {
            dbHelper.getWriteLock().unlock();
        }
    }

    /**
     * Hard-deletes every charge row of the user and returns the count; member rows and image rows
     * are not touched here, and no version is written.
     */
    @Override
    public int deleteByUser(Context context, User user) throws SQLException {
        DeleteBuilder<UserCharge, String> deleteBuilder = DBHelper.getInstance(context).getUserChargeDao().deleteBuilder();
        Where<UserCharge, ?> where = deleteBuilder.where();
        where.eq("cuserid", user.getUserId());
        return deleteBuilder.delete();
    }

    private void addDefaultMember(DBHelper dbHelper, UserCharge userCharge, long version, Date operatorDate) throws SQLException {
        Member member = new Member(userCharge.getUser().getUserId() + "-0");
        MemberCharge memberCharge = new MemberCharge(userCharge, member, userCharge.getMoney(), operatorDate, version, 0);
        dbHelper.getMemberChargeDao().create(memberCharge);
    }

    /**
     * Finds the latest cbilldate among charges of charge type 1 whose cid equals the given booksId
     * value, and emits it as the raw stored string, or empty when the aggregate is NULL.
     */
    @Override
    public Single<OptionalValue<String>> getChargeNote(Context context, final String booksId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<OptionalValue<String>>() {
            @Override
            public void subscribe(SingleEmitter<OptionalValue<String>> emitter) {
                GenericRawResults<String[]> rawResults;
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    String sql = "select max(cbilldate) from bk_user_charge where ichargetype = 1 and cid = ?";
                    Dao<UserCharge, String> chargeDao = dbHelper.getUserChargeDao();
                    rawResults = chargeDao.queryRaw(sql, booksId);
                    emitter.onSuccess(OptionalValue.ofNullable(rawResults.getFirstResult()[0]));
                } catch (SQLException e) {
                    emitter.onSuccess((OptionalValue<String>) null);
                }
            }
        });
    }

    /**
     * Earliest bill date of the user's charges, optionally within one book, counting only bill ids
     * of 4 or more characters and leaving out operation type 2.
     */
    @Override
    public Single<OptionalValue<Date>> loadUserAccountStartDate(Context context, String userId, @Nullable String booksId) {
        return getEarliestChargeDate(context, userId, booksId, null, false);
    }

    /**
     * Builds the min(cbilldate) query from optional filters. allBillTypes false keeps only bill
     * ids at least 4 characters long, and a non-empty booksId and billId each add one condition,
     * with the argument list growing in the same order as the placeholders. Example: a userId and
     * billId with an empty booksId give two arguments, bound to cuserid and ibillid. Any
     * exception, including a date parse failure, is emitted as an error.
     */
    @Override
    public Single<OptionalValue<Date>> getEarliestChargeDate(Context context, final String userId, final String booksId, @Nullable final String billId, final boolean allBillTypes) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<OptionalValue<Date>>() {
            @Override
            public void subscribe(SingleEmitter<OptionalValue<Date>> emitter) {
                GenericRawResults<String[]> rawResults;
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                String sql;
                if (!allBillTypes) {
                    sql = "select min(uc.cbilldate) from bk_user_charge uc where uc.cuserid=? and length(uc.ibillid) >= 4 and uc.operatortype != 2";
                } else {
                    sql = "select min(uc.cbilldate) from bk_user_charge uc where uc.cuserid=? and uc.operatortype != 2";
                }

                try {
                    List<String> argList = new LinkedList<>();
                    argList.add(userId);
                    if (!TextUtils.isEmpty(booksId)) {
                        sql += " and cbooksid=? ";
                        argList.add(booksId);
                    }
                    if (!TextUtils.isEmpty(billId)) {
                        sql += " and uc.ibillid = ? ";
                        argList.add(billId);
                    }
                    String[] args = argList.toArray(new String[argList.size()]);

                    Dao<UserCharge, String> chargeDao = dbHelper.getUserChargeDao();
                    rawResults = chargeDao.queryRaw(sql, args);
                    String minDate = rawResults.getFirstResult()[0];
                    // A NULL minimum, when no row matches, arrives as a null string and becomes an
                    // empty OptionalValue.
                    if (TextUtils.isEmpty(minDate)) {
                        emitter.onSuccess(OptionalValue.<Date>empty());
                    } else {
                        // Only the day is parsed, and DateFormat.parse(String) does not need to
                        // consume the whole text, so a stored value with a time part still yields
                        // midnight of that day in the default time zone.
                        emitter.onSuccess(OptionalValue.of(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(minDate)));
                    }
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Earliest bill date in one book, leaving out operation type 2. When billName is given, the
     * charges are joined to bk_user_bill_type within the same book and limited to the bill type
     * with that name. Empty results and parsing are handled as in getEarliestChargeDate.
     */
    @Override
    public Single<OptionalValue<Date>> getChargeDateByRemind(Context context, @NonNull final String booksId, @Nullable final String billName) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<OptionalValue<Date>>() {
            @Override
            public void subscribe(SingleEmitter<OptionalValue<Date>> emitter) {
                GenericRawResults<String[]> rawResults;
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    Dao<UserCharge, String> chargeDao = dbHelper.getUserChargeDao();
                    String sql;
                    if (TextUtils.isEmpty(billName)) {
                        sql = "select min(uc.cbilldate) from bk_user_charge uc where uc.cbooksid = ? and uc.operatortype != 2";
                        rawResults = chargeDao.queryRaw(sql, booksId);
                    } else {
                        sql = "select min(uc.cbilldate) from bk_user_charge uc, bk_user_bill_type bt where uc.cbooksid=? and uc.ibillid = bt.cbillid and bt.cname=? and uc.cbooksid = bt.cbooksid and uc.operatortype != 2";
                        rawResults = chargeDao.queryRaw(sql, booksId, billName);

                    }
                    String minDate = rawResults.getFirstResult()[0];
                    if (TextUtils.isEmpty(minDate)) {
                        emitter.onSuccess(OptionalValue.<Date>empty());
                    } else {
                        emitter.onSuccess(OptionalValue.of(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(minDate)));
                    }
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Inserts one standalone charge on a fund account, using the caller's date as both bill date
     * and update time rather than the current time. A billId of "3" is kept, and any other value
     * is stored as "4". No partner charge and no member rows are written, and a SQLException gives
     * 0 instead of an error.
     */
    @Override
    public Single<Integer> addFundCharge(Context context, final User user, final FundAccount fundAccount, final Date date, final String memo, final double money, final String billId) {
        final Context appContext = context.getApplicationContext();
        Single<Long> observer = accountSource.queryLatestVersion(appContext, user.getUserId());
        return observer.map(new Function<Long, Integer>() {
            @Override
            public Integer apply(final Long oldVersion) {
                final DBHelper dbHelper = DBHelper.getInstance(appContext);
                dbHelper.getWriteLock().lock();
                try {
                    return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            //在原来的版本上自增1
                            long version = oldVersion + 1;
                            UserCharge userCharge = new UserCharge();
                            userCharge.setChargeId(UUID.randomUUID().toString());
                            userCharge.setDate(date);
                            userCharge.setUpdateTime(date);
                            userCharge.setMoney(money);
                            if (billId.equals("3"))
                                userCharge.setBillId("3");
                            else
                                userCharge.setBillId("4");

                            userCharge.setFundAccount(fundAccount);
                            userCharge.setMemo(memo);
                            userCharge.setOperationType(0);
                            userCharge.setUser(user);
                            userCharge.setVersion(version);
                            return dbHelper.getUserChargeDao().create(userCharge);
                        }
                    });
                } catch (SQLException e) {
                    return 0;
                } finally {
                    dbHelper.getWriteLock().unlock();
                }
            }
        });
    }

    /**
     * Runs the SQL held in the string resource addDefaultChargeMemberForOldCharge with three
     * parameters in this order: the current time formatted as yyyy-MM-dd HH:mm:ss.SSS, the next
     * version as a string, and the user id. It emits the affected row count. A SQLException is
     * rethrown and surfaces through flatMap as an error of the Single.
     */
    @Override
    public Single<Integer> addDefaultChargeMembers(Context context, final User user) {
        final Context appContext = context.getApplicationContext();
        Single<Long> observer = accountSource.queryLatestVersion(appContext, user.getUserId());
        return observer.flatMap(new Function<Long, Single<Integer>>() {
            @Override
            public Single<Integer> apply(Long oldVersionCode) {
                long updateVersionCode = oldVersionCode + 1;
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                dbHelper.getWriteLock().lock();
                try {
                    String sql = appContext.getString(R.string.addDefaultChargeMemberForOldCharge);
                    SimpleDateFormat dfs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);
                    int rows = dbHelper.getUserChargeDao().executeRaw(sql, dfs.format(new Date()), String.valueOf(updateVersionCode), user.getUserId());
                    return Single.just(rows);
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                } finally {
                    dbHelper.getWriteLock().unlock();
                }
            }
        });
    }

    /**
     * Looks up the charge paired with the given one and emits it with its bill type attached, or
     * empty; nothing is written. Pairs share the id part before the last '_'. Bill ids "5" and "6"
     * search all of the user's charges with that prefix, "7" and "8" fetch the opposite suffix
     * directly, and any other bill id gives empty.
     */
    @Override
    public Single<OptionalValue<UserCharge>> saveCharge(Context context, final User user, final UserCharge userCharge, final boolean all) {
        final Context appContext = context.getApplicationContext();

        return Single.create(new SingleOnSubscribe<OptionalValue<UserCharge>>() {
            @Override
            public void subscribe(SingleEmitter<OptionalValue<UserCharge>> emitter) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    UserCharge otherUserCharge = null;
                    String conditionBillId = userCharge.getBillId();
                    //查找该流水对应的转账
                    int start = userCharge.getChargeId().lastIndexOf('_') + 1;
                    String chargeId = userCharge.getChargeId().substring(0, start - 1);
                    if (conditionBillId.equals("5") || conditionBillId.equals("6")) {
                        // In LIKE, '_' matches any single character, so "abc_%" matches "abc"
                        // followed by at least one more character; and(3) joins the three clauses
                        // before it.
                        Iterator<UserCharge> iterator = dbHelper.getUserChargeDao().queryBuilder().where()
                                .eq("cuserid", user.getUserId()).like("ichargeid", chargeId + "_%").ne("ichargeid", userCharge.getChargeId()).and(3).query().iterator();
                        UserCharge sameFundCharge = null;
                        // Among the matches, the last one on a different fund account becomes the
                        // partner, and the last one on the same account is kept aside. With all
                        // false, the same-account match is used instead and may be null.
                        while (iterator.hasNext()) {
                            UserCharge tempInterestCharge = iterator.next();
                            if (!tempInterestCharge.getFundAccount().getFundId().equals(userCharge.getFundAccount().getFundId())) {
                                otherUserCharge = tempInterestCharge;
                            } else {
                                sameFundCharge = tempInterestCharge;
                            }
                        }
                        if (!all) {
                            otherUserCharge = sameFundCharge;
                        }
                    } else if (conditionBillId.equals("7") || conditionBillId.equals("8")) {
                        String otherBillId;
                        if (conditionBillId.equals("7"))
                            otherBillId = "8";
                        else
                            otherBillId = "7";
                        // Example: "abc_7" fetches "abc_8" by primary key, and "abc_8" fetches
                        // "abc_7".
                        otherUserCharge = dbHelper.getUserChargeDao().queryForId(chargeId + "_" + otherBillId);
                    }
                    if (otherUserCharge != null) {
                        otherUserCharge.setUserBillType(UserBillTypeServiceImpl.findBillTypeByCharge(appContext, otherUserCharge.getChargeId()));
                    }
                    emitter.onSuccess(OptionalValue.ofNullable(otherUserCharge));
                } catch (SQLException e) {
                    emitter.onError(e);
                    log.d("getLOTransferOrInterest failed->", e);
                }
            }
        });
    }

    /**
     * Finds the other side of a transfer by content rather than by id: the first charge of the
     * same user with an equal amount, bill date, charge type and cid, not of operation type 2, and
     * not this charge. Only charges whose bill id has at most 3 characters are accepted. A longer
     * bill id, or a missing charge, throws a RuntimeException that Single.create reports as an
     * error.
     */
    @Override
    public Single<OptionalValue<UserCharge>> getTransferCharge(Context context, final String chargeId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<OptionalValue<UserCharge>>() {
            @Override
            public void subscribe(SingleEmitter<OptionalValue<UserCharge>> emitter) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    UserCharge source = dbHelper.getUserChargeDao().queryForId(chargeId);
                    if (source == null)
                        throw new RuntimeException("找不到该流水！");
                    QueryBuilder<UserCharge, String> userChargeQueryBuilder = dbHelper.getUserChargeDao().queryBuilder();
                    UserCharge other = null;
                    if (source.getBillId().length() <= 3) {
                        // and(7) joins all seven clauses before it into one AND condition.
                        other = userChargeQueryBuilder.where().ne("ichargeid", chargeId).eq("cuserid", source.getUser().getUserId())
                                .eq("imoney", source.getMoney()).eq("cbilldate", source.getDate()).eq("ichargetype", source.getType())
                                .eq("cid", source.getTypeId()).ne("operatortype", 2).and(7).queryForFirst();
                    } else
                        throw new RuntimeException("非转账流水！");
                    if (other != null) {
                        other.setUserBillType(UserBillTypeServiceImpl.findBillTypeByCharge(appContext, other.getChargeId()));
                    }
                    emitter.onSuccess(OptionalValue.ofNullable(other));
                } catch (SQLException e) {
                    emitter.onError(e);
                    log.d("getTransferCharge failed->", e);
                }
            }
        });
    }

    /**
     * Returns the first other charge of the same user that shares the id part before the last '_',
     * skipping bill ids "5" and "6", with its bill type attached. A missing source, or an id
     * without '_', throws, and the throw is reported as an error.
     */
    @Override
    public Single<OptionalValue<UserCharge>> getChargeByWish(Context context, final String chargeId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<OptionalValue<UserCharge>>() {
            @Override
            public void subscribe(SingleEmitter<OptionalValue<UserCharge>> emitter) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    UserCharge source = dbHelper.getUserChargeDao().queryForId(chargeId);
                    if (source == null) {
                        throw new RuntimeException("找不到该流水！");
                    }
                    int start = source.getChargeId().lastIndexOf('_') + 1;
                    String sourceChargeId = source.getChargeId().substring(0, start - 1);
                    QueryBuilder<UserCharge, String> userChargeQueryBuilder = dbHelper.getUserChargeDao().queryBuilder();
                    UserCharge other = userChargeQueryBuilder.where().ne("ichargeid", chargeId).like("ichargeid", sourceChargeId + "_%").eq("cuserid", source.getUser().getUserId())
                            .notIn("ibillid", "5", "6").and(4).queryForFirst();
                    if (other != null) {
                        other.setUserBillType(UserBillTypeServiceImpl.findBillTypeByCharge(appContext, other.getChargeId()));
                    }
                    emitter.onSuccess(OptionalValue.ofNullable(other));
                } catch (SQLException e) {
                    emitter.onError(e);
                    log.d("getTransferCharge failed->", e);
                }
            }
        });
    }

    /**
     * Pairs a charge, with its bill type attached, with the LoanOwed row whose id is the charge's
     * type id. A missing charge makes the first dereference throw, which Single.create reports as
     * an error, while a missing loan row reaches ChargeLoan as null.
     */
    @Override
    public Single<ChargeLoan> getChargeSummary(Context context, final String chargeId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<ChargeLoan>() {
            @Override
            public void subscribe(SingleEmitter<ChargeLoan> emitter) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    Dao<UserCharge, String> chargeDao = dbHelper.getUserChargeDao();
                    Dao<LoanOwed, String> loanOwedDao = dbHelper.getLoanOwedDao();
                    UserCharge userCharge = chargeDao.queryForId(chargeId);
                    userCharge.setUserBillType(UserBillTypeServiceImpl.findBillTypeByCharge(appContext, userCharge.getChargeId()));
                    LoanOwed loanOwed = loanOwedDao.queryForId(userCharge.getTypeId());

                    ChargeLoan chargeLoan = new ChargeLoan(userCharge, loanOwed);
                    emitter.onSuccess(chargeLoan);
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }


    /**
     * Pairs a charge with the CreditRepayment row keyed by its type id and with an account name.
     * The name stays empty when the charge's fund account has parent fund id "3"; otherwise it is
     * the name of the fund account whose id is the repayment's credit id.
     */
    @Override
    public Single<ChargeRepayment> getAccountSummary(Context context, final String chargeId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<ChargeRepayment>() {
            @Override
            public void subscribe(SingleEmitter<ChargeRepayment> emitter) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    Dao<UserCharge, String> chargeDao = dbHelper.getUserChargeDao();
                    Dao<CreditRepayment, String> creditDao = dbHelper.getCreditRepaymentDao();
                    UserCharge userCharge = chargeDao.queryForId(chargeId);
                    userCharge.setUserBillType(UserBillTypeServiceImpl.findBillTypeByCharge(appContext, userCharge.getChargeId()));
                    CreditRepayment creditRepayment = creditDao.queryForId(userCharge.getTypeId());
                    String account = "";
                    if (!userCharge.getFundAccount().getParent().getFundId().equals("3"))
                        account = dbHelper.getFundAccountDao().queryForId(creditRepayment.getCreditExtra().getCreditId()).getAccountName();
                    ChargeRepayment chargeRepayment = new ChargeRepayment(userCharge, creditRepayment, account);
                    emitter.onSuccess(chargeRepayment);
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Same as listChargesSince, including its write-date rewrite across all charges.
     */
    @Override
    public List<UserCharge> queryForSync(Context context, User user, long version) throws SQLException {
        return listChargesSince(context, user, version);
    }

    /**
     * Same as restoreCharges, so it returns false after a failed merge.
     */
    @Override
    public boolean mergeForSync(Context context, User user, Iterator<UserCharge> chargeIterator, long syncVersion, long mergeVersion) {
        return restoreCharges(context, user, chargeIterator, syncVersion, mergeVersion);
    }

    @Override
    public int deleteForUser(Context context, User user) throws SQLException {
        return deleteByUser(context, user);
    }

    /**
     * getChargeRecordById, getChargeRecordsById and getUserChargeById all return getChargeById's
     * result, so member rows and the bill type are attached in each case.
     */
    @Override
    public Single<OptionalValue<UserCharge>> getChargeRecordById(Context context, String chargeId) {
        return getChargeById(context, chargeId);
    }

    @Override
    public Single<OptionalValue<UserCharge>> getChargeRecordsById(Context context, String chargeId) {
        return getChargeById(context, chargeId);
    }

    @Override
    public Single<OptionalValue<UserCharge>> getUserChargeById(Context context, String chargeId) {
        return getChargeById(context, chargeId);
    }

    @Override
    public Single<Double> getFundAccountLeftMoney(Context context, FundAccount fundAccount) {
        return getBalance(context, fundAccount);
    }

    @Override
    public Single<OptionalValue<UserCharge>> getTransferInCharge(Context context, String chargeId) {
        return getTransferSide(context, chargeId, "3");
    }

    @Override
    public Single<OptionalValue<UserCharge>> getTransferOutCharge(Context context, String chargeId) {
        return getTransferSide(context, chargeId, "4");
    }

    /**
     * One side of a transfer: bill "3" is the charge that receives the money, bill "4" the one
     * it leaves. The given charge is returned when it is that side; otherwise its partner is
     * looked up by the shared id base ("uuid_3" / "uuid_4"), or for older records by user, amount
     * and bill date.
     */
    private Single<OptionalValue<UserCharge>> getTransferSide(Context context, final String chargeId, final String billId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<OptionalValue<UserCharge>>() {
            @Override
            public void subscribe(SingleEmitter<OptionalValue<UserCharge>> emitter) {
                try {
                    Dao<UserCharge, String> chargeDao = DBHelper.getInstance(appContext).getUserChargeDao();
                    UserCharge source = chargeDao.queryForId(chargeId);
                    // An unknown id yields empty rather than an error.
                    if (source == null) {
                        emitter.onSuccess(OptionalValue.<UserCharge>empty());
                        return;
                    }
                    UserCharge result = null;
                    // When the given charge already is the requested side, it is returned as it
                    // is, without checking its operation type.
                    if (billId.equals(source.getBillId())) {
                        result = source;
                    } else {
                        int end = chargeId.lastIndexOf('_');
                        // end > 0 skips the prefix search for ids with no '_' (end -1) or with one
                        // only at the start (end 0). Example: "abc_4" asked for side "3" searches
                        // LIKE "abc_%" with bill "3" and finds "abc_3".
                        if (end > 0) {
                            result = chargeDao.queryBuilder().where()
                                    .like("ichargeid", chargeId.substring(0, end) + "_%")
                                    .ne("ichargeid", chargeId)
                                    .eq("ibillid", billId)
                                    .ne("operatortype", 2)
                                    .and(4).queryForFirst();
                        }
                        // Fallback for pairs that do not share an id prefix: the first charge not
                        // of operation type 2 with the requested bill id and the same user, amount
                        // and bill date. Unlike getTransferCharge, it does not compare charge type
                        // or cid.
                        if (result == null) {
                            result = chargeDao.queryBuilder().where()
                                    .ne("ichargeid", chargeId)
                                    .eq("cuserid", source.getUser().getUserId())
                                    .eq("imoney", source.getMoney())
                                    .eq("cbilldate", source.getDate())
                                    .eq("ibillid", billId)
                                    .ne("operatortype", 2)
                                    .and(6).queryForFirst();
                        }
                    }
                    emitter.onSuccess(OptionalValue.ofNullable(result));
                } catch (SQLException e) {
                    log.d("getTransferSide failed->", e);
                    emitter.onError(e);
                }
            }
        });
    }
}

/*
 * Merges the records of the local not-logged-in user into a registered user's account in the same
 * SQLite database. mergeOnLogin only checks whether the local user has charge rows past a sync
 * version and, if so, opens the merge screen; mergeNoLoginUserData runs the merge itself. In one
 * transaction the merge copies the local user's charges in a date window into tmp_ tables, along
 * with the books, bill types, members, accounts, cards, repayments, reminders, loans, products and
 * periodic configs they reach. A second transaction walks those tables, matches each row against
 * the target user's rows by content, reuses a matched ID or makes a new one, and rewrites
 * references in the tmp tables before inserting. Afterwards the tmp tables are dropped and the
 * user's offline sync version is raised, with tmp table DAOs shared through tmpDaoCache.
 */
package com.lormevio.accounting.sync;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Pair;

import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MergeNoLoginUserDataActivity;
import com.lormevio.accounting.jz.StartActivity;
import com.lormevio.accounting.model.Flag;
import com.lormevio.accounting.model.UserEntry;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.ForegroundTracker;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.Utility2;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.UserExtra;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.TmpTableDao;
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
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * One instance carries one merge. The DAOs it opens for the tmp tables are kept in its cache and
 * reused by the copy, write and remap steps.
 */
public class UserAccountMergeHelper {

    /**
     * The application context is kept instead of the one passed in, so a helper built from an
     * Activity does not hold that Activity alive for as long as the helper lives.
     */
    private final Context appContext;
    /**
     * Created lazily by getTmpDao and keyed only by tmp table name. When a table is dropped and
     * recreated under the same name, the cached DAO keeps serving it. Every write pass and
     * remapRecordIds therefore reuse one DAO per tmp table.
     */
    private Map<String, TmpTableDao> tmpDaoCache;


    UserAccountMergeHelper(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * The entity classes whose versions decide whether there is data to merge and what the maximum
     * version is. Only UserCharge is listed, so the version checks look at charges alone.
     */
    private static Class[] getUserChargeClasses() {
        return new Class[]{UserCharge.class};
    }

    /**
     * True only when three things hold together: the given user has the same ID as the user JZApp
     * currently loads, that user is registered, and ForegroundTracker reports the app in the
     * foreground.
     */
    private boolean isCurrentRegisteredUser(User user) {
        return JZApp.loadCurrentUser().getUserId().equals(user.getUserId()) && user.isUserRegistered()
                && ForegroundTracker.isInForeground();
    }


    /**
     * The check runs before the query and again in the subscriber, because the current user or the
     * foreground state can change while the data check is pending. Failures are only logged, and
     * nothing is merged here; this method only decides whether to open
     * MergeNoLoginUserDataActivity.
     */
    void mergeOnLogin(final User user) {
        if (!isCurrentRegisteredUser(user)) return;
        long offLineSyncVer = user.getUserExtra().getOffLineSyncVer();
        // The stored preference is a string of a long value. Long.valueOf runs synchronously here,
        // before any Rx chain exists, so a non-numeric stored value throws from mergeOnLogin
        // itself.
        String endTime = Utility2.getString(appContext, "SP_NO_LOGIN_USER_CREATE_DATE");
        // The local user's data is compared against the later of the two versions. For example, a
        // stored value "1000" and offLineSyncVer 500 give syncVersion 1000; an empty preference
        // gives 500.
        final long syncVersion = TextUtils.isEmpty(endTime) ? offLineSyncVer :
                Math.max(Long.valueOf(endTime), offLineSyncVer);
        DaoManager2.getInstance().getUserService().getNoLoginUser(appContext)
                .flatMap(new Function<User, Single<Boolean>>() {
                    @Override
                    public Single<Boolean> apply(User dataUser) {
                        // Asks whether the local user has any UserCharge row whose version is past
                        // syncVersion. The registered user passed in is only used for the guard
                        // checks.
                        return DaoManager2.getInstance().getUserDataDao().hasDataAfterVersion(appContext, dataUser,
                                syncVersion, getUserChargeClasses());
                    }
                })
                .filter(new Predicate<Boolean>() {
                    @Override
                    public boolean test(Boolean aBoolean) throws Exception {
                        return aBoolean;
                    }
                })
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        // The same guard again, because the answer can arrive after the user has
                        // logged out, switched account or left the foreground.
                        if (!isCurrentRegisteredUser(user)) return;
                        Activity topActivity = BaseActivity.getTopActivity();
                        // The merge screen is not launched while StartActivity is on top. Classes
                        // are compared by name, so a subclass of StartActivity on top still gets
                        // the screen.
                        if (!topActivity.getClass().getName().equals(StartActivity.class.getName())) {
                            Intent intent = new Intent(appContext, MergeNoLoginUserDataActivity.class);
                            // startActivity is called on the application context, which is not an
                            // Activity, and Android requires FLAG_ACTIVITY_NEW_TASK in that case.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            appContext.startActivity(intent);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // The error path has no user-visible effect; a failed check just leaves
                        // the merge screen unopened.
                        logger.d("mergeOnLogin failed!", throwable);
                    }
                });
    }

    /**
     * Declared below the methods that use it but still initialised at construction, before any of
     * those methods can run.
     */
    private Logger logger = new Logger("UserAccountMergeHelper");

    /**
     * Returns true once the merge chain has been subscribed, meaning both preconditions held, not
     * that the merge succeeded. The outcome is posted later as Flag(true) or Flag(false).
     * deleteRemoteTmpData picks the date column that selects charges. A null startDate falls back
     * to the user's offline sync version, and a null endDate leaves the window open.
     */
    boolean mergeNoLoginUserData(final User user, final boolean deleteRemoteTmpData, @Nullable final Date startDate, @Nullable final Date endDate) {
        boolean success = false;
        if (user.isUserRegistered()) {
            if (user.getUserId().equals(JZApp.loadCurrentUser().getUserId())) {
                // The local user's rows are the source and the registered user is the target.
                // mergeUserDataTables does the copy and write, and its result is the number of
                // rows the write step counted.
                DaoManager2.getInstance().getUserService().getNoLoginUser(appContext).flatMap(new Function<User, Single<Integer>>() {
                    @Override
                    public Single<Integer> apply(User dataUser) {
                        Date finalStartDate = startDate;
                        if (null == finalStartDate) {
                            // The offline sync version is used directly as epoch milliseconds. For
                            // example, offLineSyncVer 5000 gives new Date(5000), so only charges
                            // dated at or after that instant are copied.
                            finalStartDate = new Date(user.getUserExtra().getOffLineSyncVer());
                        }
                        return mergeUserDataTables(appContext, dataUser, user, deleteRemoteTmpData,
                                finalStartDate, endDate);
                    }
                }).subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        // On success the target user's offline sync version is raised first, then
                        // Flag(true) is posted. A UserEntry for the reloaded current user is
                        // posted only when the write step counted at least one row.
                        setToCurrentVersion(appContext, user);
                        JZApp.getSettings().post(new Flag(true));
                        if (integer > 0) {
                            JZApp.getSettings().post(new UserEntry(JZApp.loadCurrentUser()));
                        }
                        // The tmp tables are dropped after the work is done. They outlive both
                        // transactions, and the next copy would otherwise start by dropping them
                        // anyway.
                        dropTmpTables(DBHelper.getInstance(appContext).getWritableDatabase());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // The error path also drops the tmp tables and raises the offline sync
                        // version before posting Flag(false), so the version moves forward whether
                        // or not the merge completed.
                        dropTmpTables(DBHelper.getInstance(appContext).getWritableDatabase());
                        setToCurrentVersion(appContext, user);
                        JZApp.getSettings().post(new Flag(false));
                        logger.d("mergeNoLoginUserData failed!", throwable);
                    }
                });
                // Set right after subscribe returns, before the merge result is known.
                success = true;
            } else {
                logger.d("mergeNoLoginUserData user has changed!");
            }
        } else {
            logger.d("mergeNoLoginUserData to a no login user!");
        }
        return success;
    }

    /**
     * Fire-and-forget wrapper around updateOfflineSyncVersion. Only the success count is
     * inspected, and a count of zero or less is logged.
     */
    private void setToCurrentVersion(Context context, User user) {
        updateOfflineSyncVersion(context, user).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer integer) throws Exception {
                if (integer <= 0) {
                    logger.d("setToCurrentVersion failed!");
                }
            }
        });
    }

    /**
     * The new version is the larger of the current time and the user's highest UserCharge version.
     * For example, a clock of 2000 and a max version of 2500 give 2500, and a max of 1500 gives
     * 2000. The value is written into the passed user's UserExtra, mirrored into the loaded
     * current user when the IDs match, and persisted by updateUserExtra, whose row count the
     * Single emits.
     */
    public static Single<Integer> updateOfflineSyncVersion(Context context, final User user) {
        final Context appContext = context.getApplicationContext();
        return DaoManager2.getInstance().getUserDataDao().getMaxVersion(appContext, user, getUserChargeClasses())
                .map(new Function<Long, UserExtra>() {
                    @Override
                    public UserExtra apply(Long aLong) {
                        long offLineSyncVer = Math.max(System.currentTimeMillis(), aLong);
                        UserExtra userExtra = user.getUserExtra();
                        userExtra.setOffLineSyncVer(offLineSyncVer);
                        User currentUser = JZApp.loadCurrentUser();
                        // loadCurrentUser can return a different object from the one passed in, so
                        // the in-memory current user is updated too; later guard checks and
                        // version reads then see the new value.
                        if (user.getUserId().equals(currentUser.getUserId())) {
                            currentUser.getUserExtra().setOffLineSyncVer(offLineSyncVer);
                        }
                        return userExtra;
                    }
                }).flatMap(new Function<UserExtra, Single<Integer>>() {
                    @Override
                    public Single<Integer> apply(UserExtra userExtra) {
                        return DaoManager2.getInstance().getUserExtraService().updateUserExtra(appContext, userExtra);
                    }
                });
    }

    /**
     * Static so the same list of tmp tables can be dropped from outside an instance. The twelve
     * statements run one by one through execSqlQuietly, because plain "drop table" fails on a
     * table that does not exist yet. A missing table must not stop the rest from being dropped.
     */
    static void dropTmpTables(SQLiteDatabase database) {
        String[] dropSqls = new String[]{"drop table " + userChargeTable,
                "drop table " + userBillTypeTable,
                "drop table " + fundInfoTable,
                "drop table " + autoAccountTable,
                "drop table " + booksTypeTable,
                "drop table " + memberTable,
                "drop table " + memberChargeTable,
                "drop table " + remindTable,
                "drop table " + creditTable,
                "drop table " + loanTable,
                "drop table " + creditRepaymentTable,
                "drop table " + fixedFinanceProductTable};
        for (String dropSql : dropSqls) {
            execSqlQuietly(database, dropSql);
        }
    }

    /**
     * Swallows every exception, not only the one for a missing table, so a caller cannot tell
     * whether a statement took effect.
     */
    private static void execSqlQuietly(SQLiteDatabase database, String sql) {
        try {
            database.execSQL(sql);
        } catch (Exception ignore) {
        }
    }

    /**
     * Three steps chained in order. First the local user's rows are copied into tmp tables in
     * their own transaction, and the copy's result is ignored. Then the target user's highest
     * version is read. Last, the tmp rows are written back in a second transaction with that
     * version plus one. For example, a max version of 41 stamps every inserted row with 42. The
     * tmp tables persist between the two transactions.
     */
    Single<Integer> mergeUserDataTables(final Context context, final User dataUser,
                                            final User user, boolean deleteRemoteTmpData,
                                            final Date startDate, final Date endDate) {
        return copyUserDataInTransaction(context, dataUser, deleteRemoteTmpData,
                startDate, endDate).flatMap(new Function<Integer, Single<Long>>() {
            @Override
            public Single<Long> apply(Integer integer) {
                return DaoManager2.getInstance().getUserDataDao().getUserMaxVersion(context, user.getUserId());
            }
        }).flatMap(new Function<Long, Single<Integer>>() {
            @Override
            public Single<Integer> apply(Long aLong) {
                return writeTmpDataInTransaction(context, user, aLong + 1);
            }
        });
    }

    /**
     * Tmp table names, one per real table taking part in the merge. dropTmpTables, the CREATE
     * TABLE AS statements and getTmpDao all refer to these, so a renamed table must change in all
     * three places.
     */
    private static final String userChargeTable = "tmp_user_charge";
    private static final String userBillTypeTable = "tmp_user_bill_type";
    private static final String fundInfoTable = "tmp_fund_info";
    private static final String autoAccountTable = "tmp_auto_account";
    private static final String booksTypeTable = "tmp_books_type";
    private static final String memberTable = "tmp_member";
    private static final String memberChargeTable = "tmp_member_charge";
    private static final String remindTable = "tmp_remind";
    private static final String creditTable = "tmp_credit";
    private static final String loanTable = "tmp_loan";
    private static final String creditRepaymentTable = "tmp_credit_repayment";
    private static final String fixedFinanceProductTable = "tmp_fixed_finance_product";


    /**
     * Runs the copy inside ORMLite's callInTransaction on the helper's connection source, so an
     * exception rolls the transaction back. Single.create passes an exception thrown from
     * subscribe to the subscriber's error consumer.
     */
    private Single<Integer> copyUserDataInTransaction(final Context context,
                                                  final User user, final boolean deleteRemoteTmpData, final Date startDate, final Date endDate) {
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> emitter) throws Exception {
                int userChargeCount = TransactionManager.callInTransaction(DBHelper.getInstance(context)
                        .getConnectionSource(), new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        return copyUserDataToTmpTables(context, user, deleteRemoteTmpData,
                                startDate, endDate);
                    }
                });
                emitter.onSuccess(userChargeCount);
            }
        });
    }

    /**
     * Builds a chain of ORMLite query builders that starts from the charge selection. Each later
     * builder joins an earlier one, so its generated SELECT carries the charge filter as a nested
     * join. Each builder's statement text is materialised with CREATE TABLE ... AS, so every tmp
     * table has the columns of its source table but only the rows reachable from the selected
     * charges. The order matters because each builder must already be set up before a later one
     * joins it.
     */
    private int copyUserDataToTmpTables(Context context, User user, boolean deleteRemoteTmpData,
                                        Date startDate, @Nullable Date endDate) throws SQLException {
        DBHelper dbHelper = DBHelper.getInstance(context);
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        // Leftover tables from an earlier run are dropped first; otherwise the CREATE TABLE
        // statements below would fail on existing names.
        dropTmpTables(database);
        QueryBuilder<UserCharge, String> chargeQuery = dbHelper.getUserChargeDao().queryBuilder();
        // deleteRemoteTmpData selects by write date, otherwise by bill date. The same column
        // bounds both ends of the window.
        String dateColumn = deleteRemoteTmpData ? "cwritedate" : "cbilldate";
        Where<UserCharge, String> queryWhere = chargeQuery.where();
        // Charges of the source user from startDate on, leaving out rows whose operatortype is 2.
        // That operatortype exclusion recurs in most of the queries and matches below.
        queryWhere.eq("cuserid", user.getUserId()).ge(dateColumn, startDate)
                .ne("operatortype", 2);
        // and(n) combines the last n clauses on the Where stack, so this count must equal the
        // clauses added. For example, with an endDate the four clauses user, start, operatortype
        // and end become one AND.
        int andCount = 3;
        if (null != endDate) {
            queryWhere.le(dateColumn, endDate);
            ++andCount;
        }
        queryWhere.and(andCount);
        // prepareStatementString gives the SQL text the builder would run, and that text is reused
        // as the SELECT part. The builder must be fully configured before this line, because later
        // changes do not reach the created table.
        String createTableSql = String.format("create table %s as %s", userChargeTable, chargeQuery
                .prepareStatementString());
        database.execSQL(createTableSql);
        QueryBuilder<BooksType, String> booksTypeQuery = dbHelper.getBooksTypeDao().queryBuilder();
        // Books joined on cbooksid to the selected charges, distinct, so each books row referenced
        // by at least one charge is copied once.
        booksTypeQuery.distinct().join("cbooksid", "cbooksid", chargeQuery);
        createTableSql = String.format("create table %s as %s", booksTypeTable, booksTypeQuery
                .prepareStatementString());
        database.execSQL(createTableSql);
        QueryBuilder<UserBillType, Long> userBillTypeQuery = dbHelper.getUserBillTypeDao().queryBuilder();
        List<Pair<String, String>> pairs = new ArrayList<>(3);
        pairs.add(new Pair<>("cuserid", "cuserid"));
        pairs.add(new Pair<>("cbooksid", "cbooksid"));
        // Bill types joined on both cuserid and cbooksid to the books query. This copies every
        // bill type of each copied books row under that books row's user, including bill types no
        // selected charge uses.
        userBillTypeQuery.join(pairs, booksTypeQuery, QueryBuilder.JoinType.INNER, QueryBuilder
                .JoinWhereOperation.AND).distinct();
        createTableSql = String.format("create table %s as %s", userBillTypeTable,
                userBillTypeQuery.prepareStatementString());
        database.execSQL(createTableSql);
        QueryBuilder<MemberCharge, String> memberChargeQuery = dbHelper.getMemberChargeDao()
                .queryBuilder();
        // Member charges reached through the join between MemberCharge and UserCharge, excluding
        // rows with operatortype 2.
        memberChargeQuery.join(chargeQuery).where().ne("operatortype", 2);
        createTableSql = String.format("create table %s as %s", memberChargeTable,
                memberChargeQuery.prepareStatementString());
        database.execSQL(createTableSql);
        QueryBuilder<Member, String> memberQuery = dbHelper.getMemberDao().queryBuilder();
        // Members referenced by the copied member charges, once each.
        memberQuery.distinct().join(memberChargeQuery);
        createTableSql = String.format("create table %s as %s", memberTable, memberQuery
                .prepareStatementString());
        database.execSQL(createTableSql);
        QueryBuilder<FundAccount, String> fundAccountQuery = dbHelper.getFundAccountDao().queryBuilder();
        // Fund accounts joined to the selected charges through the entity relationship ORMLite
        // derives, once each.
        fundAccountQuery.distinct().join(chargeQuery);
        createTableSql = String.format("create table %s as %s", fundInfoTable, fundAccountQuery
                .prepareStatementString());
        database.execSQL(createTableSql);
        QueryBuilder<CreditExtra, String> creditExtraQuery = dbHelper.getCreditDao().queryBuilder();
        // Card rows reached through the copied fund accounts. Repayments and reminders below hang
        // off this builder in turn.
        creditExtraQuery.distinct().join(fundAccountQuery);
        createTableSql = String.format("create table %s as %s", creditTable, creditExtraQuery
                .prepareStatementString());
        database.execSQL(createTableSql);

        QueryBuilder<CreditRepayment, String> creditRepaymentQuery = dbHelper.getCreditRepaymentDao()
                .queryBuilder();
        creditRepaymentQuery.distinct().join(creditExtraQuery);
        createTableSql = String.format("create table %s as %s", creditRepaymentTable,
                creditRepaymentQuery.prepareStatementString());
        database.execSQL(createTableSql);

        QueryBuilder<Remind, String> remindQuery = dbHelper.getRemindDao().queryBuilder();
        // Reminders reached through the copied card rows. This statement creates the tmp remind
        // table; reminders reached from loans and products are appended to it later.
        remindQuery.distinct().join(creditExtraQuery);
        createTableSql = String.format("create table %s as %s", remindTable, remindQuery
                .prepareStatementString());
        database.execSQL(createTableSql);

        QueryBuilder<AutoConfig, String> autoConfigQuery = dbHelper.getAutoConfigDao().queryBuilder();
        // A periodic config is copied when a selected charge's cid holds its iconfigid, excluding
        // rows with operatortype 2.
        autoConfigQuery.distinct().join("iconfigid", "cid", chargeQuery).where()
                .ne("operatortype", 2);
        createTableSql = String.format("create table %s as %s", autoAccountTable, autoConfigQuery
                .prepareStatementString());
        database.execSQL(createTableSql);

        QueryBuilder<LoanOwed, String> loanQuery = dbHelper.getLoanOwedDao().queryBuilder();
        // A loan is copied when a selected charge's cid holds its loanid, excluding rows with
        // operatortype 2.
        loanQuery.distinct().join("loanid", "cid", chargeQuery).where()
                .ne("operatortype", 2);
        createTableSql = String.format("create table %s as %s", loanTable, loanQuery
                .prepareStatementString());
        database.execSQL(createTableSql);

        // The remind tmp table already exists at this point, so reminders reached from loans are
        // read into memory and inserted through the tmp DAO instead of through another CREATE
        // TABLE AS.
        List<Remind> reminds = dbHelper.getRemindDao().queryBuilder().distinct().join(loanQuery)
                .query();
        // Skipped when empty, so the tmp DAO is not opened just to insert nothing.
        if (reminds.size() > 0) {
            TmpTableDao<Remind, String> remindTmpDao = getTmpDao(Remind.class, remindTable);
            remindTmpDao.create(reminds);
        }

        QueryBuilder<FixedFinanceProduct, String> fixedFinProdQuery = dbHelper.getFixedFinanceProductDao().queryBuilder();
        List<Pair<String, String>> joins = new ArrayList<>();
        // 流水 cid 的前 36 位即理财产品 ID
        joins.add(Pair.create("bk_fixed_finance_product.cproductid",
                "substr(bk_user_charge.cid, 1, 36)"));
        // customJoin takes raw column expressions, which allows the substr expression on the
        // charge side. A plain column join could not express that prefix match.
        fixedFinProdQuery.distinct().customJoin(joins, chargeQuery, QueryBuilder.JoinType.INNER, QueryBuilder.JoinWhereOperation.AND);
        createTableSql = String.format("create table %s as %s", fixedFinanceProductTable, fixedFinProdQuery
                .prepareStatementString());
        database.execSQL(createTableSql);

        // Reminders reached from fixed finance products are appended to the same tmp table in the
        // same way as those from loans.
        reminds = dbHelper.getRemindDao().queryBuilder().distinct().join(fixedFinProdQuery).query();
        if (reminds.size() > 0) {
            TmpTableDao<Remind, String> remindTmpDao = getTmpDao(Remind.class, remindTable);
            remindTmpDao.create(reminds);
        }

        // Always 0; mergeUserDataTables ignores this value and only needs the step to finish.
        return 0;
    }


    /**
     * Same transaction wrapper as the copy step, but the emitted value is the count
     * writeTmpDataToTables collected. mergeNoLoginUserData uses that count to decide whether to
     * post a UserEntry.
     */
    private Single<Integer> writeTmpDataInTransaction(final Context context, final User user,
                                                  final long version) {
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> emitter) throws Exception {
                int userChargeCount = TransactionManager.callInTransaction(DBHelper.getInstance
                        (context).getConnectionSource(), new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        return writeTmpDataToTables(context, user, version);
                    }
                });
                emitter.onSuccess(userChargeCount);
            }
        });
    }

    /**
     * Writes the tmp rows into the real tables one kind at a time. Reminders, members and books go
     * first, then bill types and fund accounts, then credit, repayment, product, loan and periodic
     * config rows, and charges and member charges last. Each pass looks for a target-user row with
     * the same content, reuses its ID or makes a UUID, and calls remapRecordIds so later tmp rows
     * already reference the kept ID. A row is inserted only when no match exists, and the created
     * rows are counted.
     */
    private int writeTmpDataToTables(Context context, User user, long version) throws SQLException {
        int userChargeCount = 0;
        DBHelper dbHelper = DBHelper.getInstance(context);
        TmpTableDao<Remind, String> remindTmpDao = getTmpDao(Remind.class, remindTable);
        // The row count is read once before the loop. The remaps change values in the tmp rows,
        // not their number, so offsets 0 to count-1 stay valid.
        long remindCount = remindTmpDao.queryRawValue("select count(1) from " + remindTable);
        if (remindCount > 0) {
            Dao<Remind, String> remindDao = dbHelper.getRemindDao();
            QueryBuilder<Remind, String> remindQuery = remindDao.queryBuilder();
            for (long i = 0; i < remindCount; i++) {
                // Reading the tmp table one row at a time lets remapRecordIds rewrite other tmp
                // rows between reads. A row fetched later therefore already carries the updated
                // foreign IDs.
                // query(): ORMLite's queryForFirst adds a second LIMIT 1 after this one on Android.
                Remind remind = remindTmpDao.queryBuilder().limit(1L).offset(i).query().get(0);
                // where() on an ORMLite QueryBuilder starts a new Where, so this one builder can
                // be reused each iteration without earlier conditions piling up. A reminder
                // matches on user, type and name.
                remindQuery.where().eq("cuserid", user.getUserId())
                        .eq("itype", remind.getType())
                        .eq("cremindname", remind.getName())
                        .ne("operatortype", 2)
                        .and(4);
                Remind localRemind = remindQuery.queryForFirst();
                // A matched reminder's ID wins; otherwise a fresh UUID becomes the reminder's new
                // ID.
                String remindId = null == localRemind ? UUID.randomUUID().toString() :
                        localRemind.getRemindId();
                // Called before the insert and whether or not a match exists, so every tmp row
                // still pointing at the local user's reminder ID is moved to the kept one.
                remapRecordIds("bk_user_remind", remind.getRemindId(), remindId);
                // A matched reminder is not inserted, and the target user's existing row stays as
                // it is.
                if (null == localRemind) {
                    remind.setRemindId(remindId);
                    // The copied row is reassigned to the target user and stamped with the merge
                    // version before it is created.
                    remind.setUser(user);
                    remind.setVersion(version);
                    userChargeCount += remindDao.create(remind);
                }
            }
        }

        TmpTableDao<Member, String> memberTmpDao = getTmpDao(Member.class, memberTable);
        long memberCount = memberTmpDao.queryRawValue("select count(1) from " + memberTable);
        if (memberCount > 0) {
            Dao<Member, String> memberDao = dbHelper.getMemberDao();
            QueryBuilder<Member, String> memberQuery = memberDao.queryBuilder();
            for (long i = 0; i < memberCount; i++) {
                Member member = memberTmpDao.queryBuilder().limit(1L).offset(i).query().get(0);
                // Members match on user and name only, so two members with the same name are
                // merged into one.
                memberQuery.where().eq("cuserid", user.getUserId())
                        .eq("cname", member.getName())
                        .ne("operatortype", 2).and(3);
                Member localMember = memberQuery.queryForFirst();
                String memberId = null == localMember ? UUID.randomUUID().toString() :
                        localMember.getMemberId();
                // Moves the member ID in tmp members, tmp member charges and the member list
                // inside tmp periodic configs.
                remapRecordIds("bk_member", member.getMemberId(), memberId);
                if (null == localMember) {
                    member.setMemberId(memberId);
                    member.setUser(user);
                    member.setVersion(version);
                    userChargeCount += memberDao.create(member);
                }
            }
        }

        TmpTableDao<BooksType, String> booksTypeTmpDao = getTmpDao(BooksType.class,
                booksTypeTable);
        long booksTypeCount = booksTypeTmpDao.queryRawValue("select count(1) from " +
                booksTypeTable);
        if (booksTypeCount > 0) {
            Dao<BooksType, String> booksTypeDao = dbHelper.getBooksTypeDao();
            QueryBuilder<BooksType, String> booksTypeQuery = booksTypeDao.queryBuilder();
            for (long i = 0; i < booksTypeCount; i++) {
                BooksType booksType = booksTypeTmpDao.queryBuilder().limit(1L).offset(i)
                        .query().get(0);
                // Books match on user and books name.
                booksTypeQuery.where().eq("cuserid", user.getUserId())
                        .eq("cbooksname", booksType.getName())
                        .ne("operatortype", 2).and(3);
                BooksType localBooksType = booksTypeQuery.queryForFirst();
                String booksId = null == localBooksType ? UUID.randomUUID().toString() :
                        localBooksType.getBooksId();
                // Runs before the bill type pass on purpose. Bill types are matched on cbooksid,
                // which must already hold the target-side books ID by then.
                remapRecordIds("bk_books_type", booksType.getBooksId(), booksId);
                if (null == localBooksType) {
                    booksType.setUser(user);
                    booksType.setVersion(version);
                    booksType.setBooksId(booksId);
                    userChargeCount += booksTypeDao.create(booksType);
                }
            }
        }

        TmpTableDao<UserBillType, String> userBillTypeTmpDao = getTmpDao(UserBillType.class,
                userBillTypeTable);
        long userBillTypeCount = userBillTypeTmpDao.queryRawValue("select count(1) from " +
                userBillTypeTable);
        if (userBillTypeCount > 0) {
            // Every new bill type gets this same order value, the target user's current highest
            // iorder. Nothing increments it in the loop.
            int billOrder = (int) dbHelper.getUserBillTypeDao().queryRawValue(
                    "select max(iorder) from bk_user_bill_type ub where cuserid = ?", user.getUserId());
            // The numeric cid is assigned by hand, counting up from the table's highest value, or
            // from 1 when the table is empty. For example, a current max of 120 gives new bill
            // types 121, 122 and so on.
            GenericRawResults<String[]> results = dbHelper.getUserBillTypeDao().queryRaw
                    ("select ifnull(max(cid), 1) from bk_user_bill_type");
            long billTypeId = Long.valueOf(results.getFirstResult()[0]);
            Dao<UserBillType, Long> userBillTypeDao = dbHelper.getUserBillTypeDao();
            QueryBuilder<UserBillType, Long> userBillTypeQuery = userBillTypeDao.queryBuilder();
            for (long i = 0; i < userBillTypeCount; i++) {
                UserBillType userBillType = userBillTypeTmpDao.queryBuilder().limit(1L)
                        .offset(i).query().get(0);
                // Bill types match on the already-remapped books ID, user and name.
                userBillTypeQuery.where().eq("cbooksid", userBillType.getBooksId())
                        .eq("cuserid", user.getUserId())
                        .eq("cname", userBillType.getName())
                        .ne("operatortype", 2).and(4);
                UserBillType localUserBillType = userBillTypeQuery.queryForFirst();
                String billId = null == localUserBillType ? UUID.randomUUID().toString() :
                        localUserBillType.getBillId();
                // Moves the bill ID in tmp bill types, tmp charges and tmp periodic configs.
                remapRecordIds("bk_user_bill_type", userBillType.getBillId(), billId);
                if (null == localUserBillType) {
                    // Incremented before use, so no new row takes the current maximum cid.
                    billTypeId++;
                    userBillType._setId(billTypeId);
                    userBillType.setBillId(billId);
                    userBillType.setUser(user);
                    userBillType.setVersion(version);
                    userBillType.setOrder(billOrder);
                    // New bill types are written with operation type 1.
                    userBillType.setOperationType(1);
                    userChargeCount += userBillTypeDao.create(userBillType);
                }
            }
        }

        TmpTableDao<FundAccount, String> fundAccountTmpDao = getTmpDao(FundAccount.class,
                fundInfoTable);
        long fundAccountCount = fundAccountTmpDao.queryRawValue("select count(1) from " +
                fundInfoTable);
        if (fundAccountCount > 0) {
            Dao<FundAccount, String> fundAccountDao = dbHelper.getFundAccountDao();
            QueryBuilder<FundAccount, String> fundAccountQuery = fundAccountDao.queryBuilder();
            for (long i = 0; i < fundAccountCount; i++) {
                FundAccount fundAccount = fundAccountTmpDao.queryBuilder().limit(1L).offset(i)
                        .query().get(0);
                // Fund accounts match on user, parent and account name.
                Where<FundAccount, String> fundWhere = fundAccountQuery.where().eq("cuserid", user.getUserId());
                // A top-level account has no parent; eq() refuses a null argument.
                if (fundAccount.getParent() == null) {
                    fundWhere.isNull("cparent");
                } else {
                    fundWhere.eq("cparent", fundAccount.getParent());
                }
                // The and(4) count covers user, the parent clause from either branch, name and the
                // operatortype clause.
                fundWhere.eq("cacctname", fundAccount.getAccountName())
                        .ne("operatortype", 2).and(4);
                FundAccount localFundAccount = fundAccountQuery.queryForFirst();
                String fundId = null == localFundAccount ? UUID.randomUUID().toString() :
                        localFundAccount.getFundId();
                // Moves the fund ID everywhere a tmp row refers to it: charges, periodic configs,
                // card rows, repayments, the loan fund columns and the product fund columns.
                remapRecordIds("bk_fund_info", fundAccount.getFundId(), fundId);
                if (null == localFundAccount) {
                    fundAccount.setFundId(fundId);
                    fundAccount.setUser(user);
                    fundAccount.setVersion(version);
                    userChargeCount += fundAccountDao.create(fundAccount);
                } else {
                    // 信用卡
                    TmpTableDao<CreditExtra, String> creditExtraTmpDao = getTmpDao(CreditExtra.class, creditTable);
                    creditExtraTmpDao.deleteById(fundAccount.getFundId());
                    // 还款信息
                    TmpTableDao<CreditRepayment, String> repaymentTmpDao = getTmpDao(CreditRepayment.class, creditRepaymentTable);
                    DeleteBuilder<CreditRepayment, String> repaymentDeleteBuilder = repaymentTmpDao.deleteBuilder();
                    repaymentDeleteBuilder.where().eq("ccardid", fundAccount.getFundId());
                    repaymentDeleteBuilder.delete();
                }
            }
        }

        TmpTableDao<CreditExtra, String> creditExtraTmpDao = getTmpDao(CreditExtra.class, creditTable);
        long creditCount = creditExtraTmpDao.queryRawValue("select count(1) from " + creditTable);
        if (creditCount > 0) {
            Dao<CreditExtra, String> creditExtraDao = dbHelper.getCreditDao();
            QueryBuilder<CreditExtra, String> creditExtraQuery = creditExtraDao.queryBuilder();
            for (long i = 0; i < creditCount; i++) {
                CreditExtra creditExtra = creditExtraTmpDao.queryBuilder().limit(1L).offset(i)
                        .query().get(0);
                // Card rows have no remap of their own. One is inserted only when the target user
                // has no card row for its fund ID, which the fund pass has already moved to the
                // kept account.
                creditExtraQuery.where().eq("cuserid", user.getUserId())
                        .eq("cfundid", creditExtra.getFundAccount().getFundId())
                        .ne("operatortype", 2).and(3);
                CreditExtra localCreditExtra = creditExtraQuery.queryForFirst();
                if (null == localCreditExtra) {
                    creditExtra.setUser(user);
                    creditExtra.setVersion(version);
                    // Inserted card rows are reset to operation type 0.
                    creditExtra.setOperationType(0);
                    userChargeCount += creditExtraDao.create(creditExtra);
                }
            }
        }

        TmpTableDao<CreditRepayment, String> creditRepaymentTmpDao = getTmpDao(CreditRepayment.class, creditRepaymentTable);
        long creditRepaymentCount = creditRepaymentTmpDao.queryRawValue("select count(1) from " + creditRepaymentTable);
        if (creditRepaymentCount > 0) {
            Dao<CreditRepayment, String> creditRepaymentDao = dbHelper.getCreditRepaymentDao();
            QueryBuilder<CreditRepayment, String> creditRepaymentQuery = creditRepaymentDao.queryBuilder();
            for (long i = 0; i < creditRepaymentCount; i++) {
                CreditRepayment creditRepayment = creditRepaymentTmpDao.queryBuilder().limit(1L).offset(i).
                        query().get(0);
                // 判断条件：  卡ID      还款期数 还款金额  申请时间
                creditRepaymentQuery.where().eq("ccardid", creditRepayment.getCreditExtra().getCreditId())
                        .eq("iinstalmentcount", creditRepayment.getInstalmentCount())
                        .eq("repaymentmoney", creditRepayment.getRepaymentMoney())
                        .eq("capplydate", creditRepayment.getApplyDate())
                        .ne("operatortype", 2).and(5);

                // A match reuses the target user's repayment ID; otherwise a UUID is made.
                CreditRepayment localCreateCreditRepayment = creditRepaymentQuery.queryForFirst();
                String crid = null == localCreateCreditRepayment ? UUID.randomUUID().toString() :
                        localCreateCreditRepayment.getRepaymentId();
                // Moves the repayment ID into tmp charges with ichargetype 3, whose cid holds it.
                remapRecordIds("bk_credit_repayment", creditRepayment.getRepaymentId(), crid);
                if (null == localCreateCreditRepayment) {
                    creditRepayment.setRepaymentId(crid);
                    creditRepayment.setUser(user);
                    creditRepayment.setVersion(version);
                    userChargeCount += creditRepaymentDao.create(creditRepayment);
                }
            }
        }

        TmpTableDao<FixedFinanceProduct, String> fixedFinanceProductTmpDao = getTmpDao(FixedFinanceProduct.class, fixedFinanceProductTable);
        long fixedFinanceProductCount = fixedFinanceProductTmpDao.queryRawValue("select count(1) from " + fixedFinanceProductTable);
        if (fixedFinanceProductCount > 0) {
            Dao<FixedFinanceProduct, String> fixedFinanceProductDao = dbHelper.getFixedFinanceProductDao();
            QueryBuilder<FixedFinanceProduct, String> fixedFinanceProductQuery = fixedFinanceProductDao.queryBuilder();
            for (long i = 0; i < fixedFinanceProductCount; i++) {
                FixedFinanceProduct financeProduct = fixedFinanceProductTmpDao.queryBuilder().limit(1L).offset(i).query().get(0);

                // A product matches when its name, amount, start date, rate and rate type all
                // equal a product of the target user, and the target row's operatortype is not 2.
                fixedFinanceProductQuery.where()
                        .eq("cuserid", user.getUserId())
                        .eq("cproductname", financeProduct.getName())
                        .eq("imoney", financeProduct.getMoney())
                        .eq("cstartdate", financeProduct.getStartDate())
                        .eq("irate", financeProduct.getRate())
                        .eq("iratetype", financeProduct.getRateType())
                        .ne("operatortype", 2)
                        .and(7);

                FixedFinanceProduct localFinanceProduct = fixedFinanceProductQuery.queryForFirst();
                String crid = null == localFinanceProduct ? UUID.randomUUID().toString() :
                        localFinanceProduct.getProductId();
                // Moves the product ID in tmp products and in the cid and ichargeid of tmp charges
                // with ichargetype 7 whose cid starts with the old ID.
                remapRecordIds("bk_fixed_finance_product", financeProduct.getProductId(), crid);
                if (null == localFinanceProduct) {
                    financeProduct.setProductId(crid);
                    financeProduct.setUser(user);
                    financeProduct.setVersion(version);
                    userChargeCount += fixedFinanceProductDao.create(financeProduct);
                }
            }

            // After the product pass, fund accounts with idisplay 0 are made visible when a
            // product row whose operatortype is not 2 refers to them through cthisfundid. They are
            // stamped with the write time, the merge version and operatortype 1. The subquery has
            // no user condition.
            String sql = "UPDATE bk_fund_info " +
                    "SET idisplay = 1, cwritedate=?, iversion=?, operatortype=? " +
                    "WHERE cfundid IN " +
                    "(SELECT ffp.cthisfundid " +
                    "FROM bk_fixed_finance_product ffp " +
                    "INNER JOIN bk_fund_info fi ON ffp.cthisfundid = fi.cfundid " +
                    "WHERE ffp.operatortype != 2 AND fi.idisplay = 0);";
            // The write date is a formatted string in the default locale, and the version and
            // operatortype are passed as strings bound to the three placeholders.
            dbHelper.getFundAccountDao().executeRaw(sql, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(new Date())
                    , String.valueOf(version), "1");
        }

        TmpTableDao<LoanOwed, String> loanOwedTmpDao = getTmpDao(LoanOwed.class, loanTable);
        long loanOwedCount = loanOwedTmpDao.queryRawValue("select count(1) from " + loanTable);
        if (loanOwedCount > 0) {
            Dao<LoanOwed, String> loanOwedDao = dbHelper.getLoanOwedDao();
            QueryBuilder<LoanOwed, String> loanOwedQuery = loanOwedDao.queryBuilder();
            for (long i = 0; i < loanOwedCount; i++) {
                LoanOwed loanOwed = loanOwedTmpDao.queryBuilder().limit(1L).offset(i)
                        .query().get(0);
                // Loans match on user, type and the lender or borrower.
                loanOwedQuery.where().eq("cuserid", user.getUserId())
                        .eq("itype", loanOwed.getType())
                        .eq("lender", loanOwed.getLenderOrBorrower())
                        .ne("operatortype", 2).and(4);
                LoanOwed localLoanOwed = loanOwedQuery.queryForFirst();
                String loanId = null == localLoanOwed ? UUID.randomUUID().toString() :
                        localLoanOwed.getLoanId();
                // Moves the loan ID in tmp loans and into the cid of tmp charges with ichargetype
                // 2.
                remapRecordIds("bk_loan", loanOwed.getLoanId(), loanId);
                if (null == localLoanOwed) {
                    loanOwed.setLoanId(loanId);
                    loanOwed.setUser(user);
                    loanOwed.setVersion(version);
                    userChargeCount += loanOwedDao.create(loanOwed);
                }
            }

            // The same visibility update for accounts referenced through cthefundid by loans with
            // iend 0 whose operatortype is not 2.
            String sql = "UPDATE bk_fund_info " +
                    "SET idisplay = 1, cwritedate=?, iversion=?, operatortype=? " +
                    "WHERE cfundid IN " +
                    "(SELECT lo.cthefundid " +
                    "FROM bk_loan lo " +
                    "INNER JOIN bk_fund_info fi ON lo.cthefundid = fi.cfundid " +
                    "WHERE lo.iend = 0 AND lo.operatortype != 2 AND fi.idisplay = 0);";
            dbHelper.getFundAccountDao().executeRaw(sql, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(new Date())
                    , String.valueOf(version), "1");
        }

        TmpTableDao<AutoConfig, String> autoConfigTmpDao = getTmpDao(AutoConfig.class, autoAccountTable);
        long autoConfigCount = autoConfigTmpDao.queryRawValue("select count(1) from " + autoAccountTable);
        if (autoConfigCount > 0) {
            Dao<AutoConfig, String> autoConfigDao = dbHelper.getAutoConfigDao();
            QueryBuilder<AutoConfig, String> autoConfigQuery = autoConfigDao.queryBuilder();
            for (long i = 0; i < autoConfigCount; i++) {
                AutoConfig autoConfig = autoConfigTmpDao.queryBuilder().limit(1L).offset(i)
                        .query().get(0);
                // Periodic configs match on user, books, bill, amount and the type column that
                // holds the cycle. Books and bill have already been remapped to target-side IDs.
                autoConfigQuery.where().eq("cuserid", user.getUserId())
                        .eq("cbooksid", autoConfig.getBooksId())
                        .eq("ibillid", autoConfig.getbillId())
                        .eq("imoney", autoConfig.getMoney())
                        .eq("itype", autoConfig.getCycle())
                        .ne("operatortype", 2).and(6);
                AutoConfig loacalAutoConfig = autoConfigQuery.queryForFirst();
                String configId = null == loacalAutoConfig ? UUID.randomUUID().toString() :
                        loacalAutoConfig.getConfigId();
                // Moves the config ID in tmp configs and into the cid of tmp charges with
                // ichargetype 1.
                remapRecordIds("bk_charge_period_config", autoConfig.getConfigId(), configId);
                if (null == loacalAutoConfig) {
                    autoConfig.setConfigId(configId);
                    autoConfig.setVersion(version);
                    autoConfig.setUser(user);
                    // A new config whose date is now or earlier is moved forward. The calendar
                    // starts at the current time, goes through Utility2.clearTime and is then
                    // advanced one day.
                    if (autoConfig.getDate().getTime() <= (new Date()).getTime()) {
                        Calendar calendar = Calendar.getInstance();
                        Utility2.clearTime(calendar);
                        calendar.add(Calendar.DATE, 1);
                        autoConfig.setDate(calendar.getTime());
                    }
                    userChargeCount += autoConfigDao.create(autoConfig);
                }
            }
        }

        // Charges come last because their references to books, bill types, funds, loans, configs,
        // repayments and products have all been remapped by now.
        TmpTableDao<UserCharge, String> userChargeTmpDao = getTmpDao(UserCharge.class, userChargeTable);
        long userChargeCount1 = userChargeTmpDao.queryRawValue("select count(1) from " + userChargeTable);
        if (userChargeCount1 > 0) {
            Dao<UserCharge, String> userChargeDao = dbHelper.getUserChargeDao();
            QueryBuilder<UserCharge, String> userChargeQuery = userChargeDao.queryBuilder();
            // Maps the part of a source charge ID before the first '_' to the ID chosen for it.
            // Charges that share that base then keep sharing one base after the merge.
            Map<String, String> allMergedIdMap = new HashMap<>();
            // The bill IDs whose charges come in pairs. Only charges with one of these bill IDs
            // add entries to allMergedIdMap.
            Set<String> billTypeIds = UserBillType.pairBillTypePartMap().keySet();
            for (long i = 0; i < userChargeCount1; i++) {
                // Ordered by ibillid so each offset read walks the tmp table in the same order.
                UserCharge userCharge = userChargeTmpDao.queryBuilder().orderBy("ibillid", true)
                        .limit(1L).offset(i).query().get(0);
                UserCharge localCharge;
                if (userCharge.getType() == 1 && !TextUtils.isEmpty(userCharge
                        .getTypeId())) {
                    //  判断条件：  时间    类型      周期记账ID          用户
                    userChargeQuery.where().eq("cbilldate", userCharge.getDate())
                            .eq("ichargetype", 1)
                            .eq("cid", userCharge.getTypeId())
                            .eq("cuserid", user.getUserId())
                            .ne("operatortype", 2).and(5);
                    // A periodic charge with a config ID matches on date, type, the remapped
                    // config ID and user.
                    localCharge = userChargeQuery.queryForFirst();
                } else {
                    // Other charges match on user, date, amount and type, plus fund, bill, cid and
                    // books when each is present. For example, a charge with fund and books but no
                    // bill or cid gives chargeCondition 6.
                    Where<UserCharge, String> chargeWhere = userChargeQuery.where();
                    chargeWhere.eq("cuserid", user.getUserId())
                            .eq("cbilldate", userCharge.getDate())
                            .eq("imoney", userCharge.getMoney())
                            .eq("ichargetype", userCharge.getType());
                    int chargeCondition = 4;
                    if (userCharge.getFundAccount() != null) {
                        chargeWhere.eq("ifunsid", userCharge.getFundAccount());
                        ++chargeCondition;
                    }
                    if (userCharge.getBillId() != null) {
                        chargeWhere.eq("ibillid", userCharge.getBillId());
                        ++chargeCondition;
                    }
                    if (userCharge.getTypeId() != null) {
                        chargeWhere.eq("cid", userCharge.getTypeId());
                        ++chargeCondition;
                    }
                    if (userCharge.getBooksId() != null) {
                        chargeWhere.eq("cbooksid", userCharge.getBooksId());
                        ++chargeCondition;
                    }
                    // chargeCondition counts exactly the clauses added above, so and() joins all
                    // of them.
                    chargeWhere.and(chargeCondition);
                    localCharge = userChargeQuery.queryForFirst();
                }
                String chargeId;
                // Charges with bill ID "19" keep their source charge ID and skip the remap
                // entirely.
                if ("19".equals(userCharge.getBillId())) {
                    chargeId = userCharge.getChargeId();
                } else {
                    // The base is the text before the first '_', and the rest, underscore
                    // included, is the suffix. For example, "abc_1" splits into base "abc" and
                    // suffix "_1"; an ID without '_' is its own base.
                    int splitIndex = userCharge.getChargeId().indexOf('_');
                    String baseChargeId = splitIndex != -1 ? userCharge.getChargeId().substring(0,
                            splitIndex) : userCharge.getChargeId();
                    // A base seen earlier reuses the mapped base and keeps its own suffix. For
                    // example, if "abc_1" became "X_1", then "abc_2" becomes "X_2".
                    if (allMergedIdMap.containsKey(baseChargeId)) {
                        // 已经出现过该流水ID
                        chargeId = allMergedIdMap.get(baseChargeId);
                        if (splitIndex != -1) {
                            chargeId += userCharge.getChargeId().substring(splitIndex);
                        }
                    } else {
                        // 成对类别的流水
                        if (billTypeIds.contains(userCharge.getBillId())) {
                            // Only a freshly made base is stored in the map. When a local match
                            // supplies the base it is not stored, so a later partner with the same
                            // base looks for its own match.
                            if (null == localCharge) {
                                chargeId = UUID.randomUUID().toString();
                                allMergedIdMap.put(baseChargeId, chargeId);
                            } else {
                                // 已经存在本地流水ID，使用本地流水的格式
                                int localSplitIndex = localCharge.getChargeId().indexOf('_');
                                if (localSplitIndex != -1) {
                                    chargeId = localCharge.getChargeId().substring(0, localSplitIndex);
                                } else {
                                    chargeId = localCharge.getChargeId();
                                }
                            }
                            // The source suffix is appended to either base, so paired charges keep
                            // the pattern of their source IDs.
                            if (splitIndex != -1) {
                                chargeId += userCharge.getChargeId().substring(splitIndex);
                            }
                        } else {
                            // 其他流水
                            chargeId = null == localCharge ? UUID.randomUUID().toString() :
                                    localCharge.getChargeId();
                        }
                    }
                    // Moves the charge ID in the ichargeid column of tmp charges and tmp member
                    // charges, so the member charge pass below writes links to the kept charge
                    // IDs.
                    remapRecordIds("bk_user_charge", userCharge.getChargeId(), chargeId);
                }
                // Only unmatched charges are inserted, owned by the target user, stamped with the
                // merge version and carrying the chosen ID.
                if (null == localCharge) {
                    userCharge.setUser(user);
                    userCharge.setVersion(version);
                    userCharge.setChargeId(chargeId);
                    userChargeCount += userChargeDao.create(userCharge);
                }
            }
        }

        // Member charges have no content match. Each tmp row goes through createIfNotExists, which
        // looks the row up by ID and creates it only when missing.
        TmpTableDao<MemberCharge, String> memberChargeTmpDao = getTmpDao(MemberCharge.class,
                memberChargeTable);
        long memberChargeCount = memberChargeTmpDao.queryRawValue("select count(1) from " +
                memberChargeTable);
        if (memberChargeCount > 0) {
            Dao<MemberCharge, String> memberChargeDao = dbHelper.getMemberChargeDao();
            for (long i = 0; i < memberChargeCount; i++) {
                MemberCharge memberCharge = memberChargeTmpDao.queryBuilder().limit(1L).offset
                        (i).query().get(0);
                memberCharge.setId(memberCharge.getId());
                memberCharge.setVersion(version);
                memberChargeDao.createIfNotExists(memberCharge);
                // Counted once per tmp row, whether or not createIfNotExists actually inserted it.
                ++userChargeCount;
            }
        }
        return userChargeCount;
    }


    // 将各临时表中引用 oldId 的记录改为引用 newId
    private void remapRecordIds(String tableName, String oldId, String newId) throws SQLException {
        if ("bk_user_remind".equals(tableName)) {
            TmpTableDao<Remind, String> remindTmpDao = getTmpDao(Remind.class, remindTable);
            UpdateBuilder<Remind, String> remindUpdateBuilder = remindTmpDao.updateBuilder();
            // Reminder IDs are held by the tmp reminders themselves and by the cremindid column of
            // tmp card rows, loans and products.
            remindUpdateBuilder.updateColumnValue("cremindid", newId);
            remindUpdateBuilder.where().eq("cremindid", oldId);
            remindUpdateBuilder.update();
            TmpTableDao<CreditExtra, String> creditExtraTmpDao = getTmpDao(CreditExtra.class, creditTable);
            UpdateBuilder<CreditExtra, String> creditExtraUpdateBuilder = creditExtraTmpDao.updateBuilder();
            creditExtraUpdateBuilder.updateColumnValue("cremindid", newId);
            creditExtraUpdateBuilder.where().eq("cremindid", oldId);
            creditExtraUpdateBuilder.update();
            TmpTableDao<LoanOwed, String> loanOwedTmpDao = getTmpDao(LoanOwed.class, loanTable);
            UpdateBuilder<LoanOwed, String> loanOwedUpdateBuilder = loanOwedTmpDao.updateBuilder();
            loanOwedUpdateBuilder.updateColumnValue("cremindid", newId);
            loanOwedUpdateBuilder.where().eq("cremindid", oldId);
            loanOwedUpdateBuilder.update();
            TmpTableDao<FixedFinanceProduct, String> fixedFinanceProductTmpDao = getTmpDao(FixedFinanceProduct.class, fixedFinanceProductTable);
            UpdateBuilder<FixedFinanceProduct, String> fixedFinanceProductBuilder = fixedFinanceProductTmpDao.updateBuilder();
            fixedFinanceProductBuilder.updateColumnValue("cremindid", newId);
            fixedFinanceProductBuilder.where().eq("cremindid", oldId);
            fixedFinanceProductBuilder.update();
        } else if ("bk_member".equals(tableName)) {
            TmpTableDao<Member, String> memberTmpDao = getTmpDao(Member.class, memberTable);
            UpdateBuilder<Member, String> memberUpdateBuilder = memberTmpDao.updateBuilder();
            memberUpdateBuilder.updateColumnValue("cmemberid", newId);
            memberUpdateBuilder.where().eq("cmemberid", oldId);
            memberUpdateBuilder.update();
            TmpTableDao<MemberCharge, String> memberChargeTmpDao = getTmpDao(MemberCharge.class,
                    memberChargeTable);
            UpdateBuilder<MemberCharge, String> memberChargeUpdateBuilder = memberChargeTmpDao
                    .updateBuilder();
            memberChargeUpdateBuilder.updateColumnValue("cmemberid", newId);
            memberChargeUpdateBuilder.where().eq("cmemberid", oldId);
            memberChargeUpdateBuilder.update();
            // 自动记账中多个成员ID
            TmpTableDao<AutoConfig, String> autoConfigTmpDao = getTmpDao(AutoConfig.class,
                    autoAccountTable);
            QueryBuilder<AutoConfig, String> autoConfigQuery = autoConfigTmpDao.queryBuilder();
            // cmemberids holds member IDs as text, so matching rows are found with LIKE and every
            // occurrence is replaced in Java. For example, "m1,m2" with m1 replaced by n1 becomes
            // "n1,m2".
            autoConfigQuery.where().like("cmemberids", "%" + oldId + "%");
            List<AutoConfig> autoConfigs = autoConfigQuery.query();
            for (AutoConfig config : autoConfigs) {
                config.setMemberIds(config.getMemberIds().replace(oldId, newId));
                // Each changed config is written back through the tmp DAO, one update per row.
                autoConfigTmpDao.update(config);
            }
        } else if ("bk_user_bill_type".equals(tableName)) {
            TmpTableDao<UserBillType, String> userBillTypeTmpDao = getTmpDao(UserBillType.class,
                    userBillTypeTable);
            UpdateBuilder<UserBillType, String> userBillTypeUpdateBuilder = userBillTypeTmpDao
                    .updateBuilder();
            // Bill type IDs are held by tmp bill types, the ibillid of tmp charges and the ibillid
            // of tmp periodic configs.
            userBillTypeUpdateBuilder.updateColumnValue("cbillid", newId);
            userBillTypeUpdateBuilder.where().eq("cbillid", oldId);
            userBillTypeUpdateBuilder.update();
            TmpTableDao<UserCharge, String> userChargeTmpDao = getTmpDao(UserCharge.class,
                    userChargeTable);
            UpdateBuilder<UserCharge, String> userChargeUpdateBuilder = userChargeTmpDao
                    .updateBuilder();
            userChargeUpdateBuilder.updateColumnValue("ibillid", newId);
            userChargeUpdateBuilder.where().eq("ibillid", oldId);
            userChargeUpdateBuilder.update();
            TmpTableDao<AutoConfig, String> autoConfigTmpDao = getTmpDao(AutoConfig.class,
                    autoAccountTable);
            UpdateBuilder<AutoConfig, String> autoConfigUpdateBuilder = autoConfigTmpDao
                    .updateBuilder();
            autoConfigUpdateBuilder.updateColumnValue("ibillid", newId);
            autoConfigUpdateBuilder.where().eq("ibillid", oldId);
            autoConfigUpdateBuilder.update();
        } else if ("bk_fund_info".equals(tableName)) {
            TmpTableDao<FundAccount, String> fundAccountTmpDao = getTmpDao(FundAccount.class,
                    fundInfoTable);
            UpdateBuilder<FundAccount, String> fundAccountUpdateBuilder = fundAccountTmpDao
                    .updateBuilder();
            // The fund ID is rewritten in the tmp fund table itself first, then in every table
            // referring to it.
            fundAccountUpdateBuilder.updateColumnValue("cfundid", newId);
            fundAccountUpdateBuilder.where().eq("cfundid", oldId);
            fundAccountUpdateBuilder.update();

            TmpTableDao<UserCharge, String> userChargeTmpDao = getTmpDao(UserCharge.class,
                    userChargeTable);
            UpdateBuilder<UserCharge, String> userChargeUpdateBuilder = userChargeTmpDao
                    .updateBuilder();
            userChargeUpdateBuilder.updateColumnValue("ifunsid", newId);
            userChargeUpdateBuilder.where().eq("ifunsid", oldId);
            userChargeUpdateBuilder.update();

            TmpTableDao<AutoConfig, String> autoConfigTmpDao = getTmpDao(AutoConfig.class,
                    autoAccountTable);
            UpdateBuilder<AutoConfig, String> autoConfigUpdateBuilder = autoConfigTmpDao
                    .updateBuilder();
            autoConfigUpdateBuilder.updateColumnValue("ifunsid", newId);
            autoConfigUpdateBuilder.where().eq("ifunsid", oldId);
            autoConfigUpdateBuilder.update();

            // 信用卡
            TmpTableDao<CreditExtra, String> creditExtraTmpDao = getTmpDao(CreditExtra.class, creditTable);
            UpdateBuilder<CreditExtra, String> creditExtraUpdate = creditExtraTmpDao.updateBuilder();
            // Both card columns take the new ID, but rows are chosen by ccardid alone.
            creditExtraUpdate.updateColumnValue("cfundid", newId);
            creditExtraUpdate.updateColumnValue("ccardid", newId);
            creditExtraUpdate.where().eq("ccardid", oldId);
            creditExtraUpdate.update();
            // 还款信息
            TmpTableDao<CreditRepayment, String> repaymentTmpDao = getTmpDao(CreditRepayment.class, creditRepaymentTable);
            UpdateBuilder<CreditRepayment, String> repaymentUpdateBuilder = repaymentTmpDao.updateBuilder();
            repaymentUpdateBuilder.updateColumnValue("ccardid", newId);
            repaymentUpdateBuilder.where().eq("ccardid", oldId);
            repaymentUpdateBuilder.update();
            // 借贷
            TmpTableDao<LoanOwed, String> loanOwedTmpDao = getTmpDao(LoanOwed.class, loanTable);
            UpdateBuilder<LoanOwed, String> loanOwedUpdateBuilder = loanOwedTmpDao.updateBuilder();
            loanOwedUpdateBuilder.updateColumnValue("ctargetfundid", newId);
            loanOwedUpdateBuilder.where().eq("ctargetfundid", oldId);
            loanOwedUpdateBuilder.update();
            // reset() clears the SET and WHERE parts of the builder. Without it the next update
            // would also carry the previous column assignment and condition.
            loanOwedUpdateBuilder.reset();
            loanOwedUpdateBuilder.updateColumnValue("cetarget", newId);
            loanOwedUpdateBuilder.where().eq("cetarget", oldId);
            loanOwedUpdateBuilder.update();
            loanOwedUpdateBuilder.reset();
            loanOwedUpdateBuilder.updateColumnValue("cthefundid", newId);
            loanOwedUpdateBuilder.where().eq("cthefundid", oldId);
            loanOwedUpdateBuilder.update();
            // 理财产品
            TmpTableDao<FixedFinanceProduct, String> fixedFinanceProductTmpDao = getTmpDao(FixedFinanceProduct.class, fixedFinanceProductTable);
            UpdateBuilder<FixedFinanceProduct, String> fixedFinanceProductBuilder = fixedFinanceProductTmpDao.updateBuilder();
            fixedFinanceProductBuilder.updateColumnValue("cthisfundid", newId);
            fixedFinanceProductBuilder.where().eq("cthisfundid", oldId);
            fixedFinanceProductBuilder.update();
            fixedFinanceProductBuilder.reset();
            fixedFinanceProductBuilder.updateColumnValue("ctargetfundid", newId);
            fixedFinanceProductBuilder.where().eq("ctargetfundid", oldId);
            fixedFinanceProductBuilder.update();
            fixedFinanceProductBuilder.reset();
            fixedFinanceProductBuilder.updateColumnValue("cetargetfundid", newId);
            fixedFinanceProductBuilder.where().eq("cetargetfundid", oldId);
            fixedFinanceProductBuilder.update();
        } else if ("bk_user_credit".equals(tableName)) {
            // 信用卡表无需处理
        } else if ("bk_books_type".equals(tableName)) {
            TmpTableDao<BooksType, String> booksTypeTmpDao = getTmpDao(BooksType.class,
                    booksTypeTable);
            UpdateBuilder<BooksType, String> booksTypeUpdateBuilder = booksTypeTmpDao
                    .updateBuilder();
            booksTypeUpdateBuilder.updateColumnValue("cbooksid", newId);
            booksTypeUpdateBuilder.where().eq("cbooksid", oldId);
            booksTypeUpdateBuilder.update();
            TmpTableDao<UserCharge, String> userChargeTmpDao = getTmpDao(UserCharge.class,
                    userChargeTable);
            UpdateBuilder<UserCharge, String> userChargeUpdateBuilder = userChargeTmpDao
                    .updateBuilder();
            userChargeUpdateBuilder.updateColumnValue("cbooksid", newId);
            userChargeUpdateBuilder.where().eq("cbooksid", oldId);
            userChargeUpdateBuilder.update();

            TmpTableDao<AutoConfig, String> autoConfigTmpDao = getTmpDao(AutoConfig.class,
                    autoAccountTable);
            UpdateBuilder<AutoConfig, String> autoConfigUpdateBuilder = autoConfigTmpDao
                    .updateBuilder();
            autoConfigUpdateBuilder.updateColumnValue("cbooksid", newId);
            autoConfigUpdateBuilder.where()
                    .eq("cbooksid", oldId);
            autoConfigUpdateBuilder.update();

            TmpTableDao<UserBillType, String> userBillTypeTmpDao = getTmpDao(UserBillType.class,
                    userBillTypeTable);
            UpdateBuilder<UserBillType, String> userBillTypeUpdateBuilder = userBillTypeTmpDao
                    .updateBuilder();
            userBillTypeUpdateBuilder.updateColumnValue("cbooksid", newId);
            userBillTypeUpdateBuilder.where().eq("cbooksid", oldId);
            userBillTypeUpdateBuilder.update();
        } else if ("bk_loan".equals(tableName)) {
            TmpTableDao<LoanOwed, String> loanOwedTmpDao = getTmpDao(LoanOwed.class,
                    loanTable);
            UpdateBuilder<LoanOwed, String> loanOwedUpdateBuilder = loanOwedTmpDao.updateBuilder();
            // Loan IDs appear as loanid in tmp loans and as cid in tmp charges, but only for
            // charges with ichargetype 2, so other charge kinds sharing a cid value are left
            // alone.
            loanOwedUpdateBuilder.updateColumnValue("loanid", newId);
            loanOwedUpdateBuilder.where().eq("loanid", oldId);
            loanOwedUpdateBuilder.update();

            TmpTableDao<UserCharge, String> userChargeTmpDao = getTmpDao(UserCharge.class,
                    userChargeTable);
            UpdateBuilder<UserCharge, String> userChargeUpdateBuilder = userChargeTmpDao
                    .updateBuilder();
            userChargeUpdateBuilder.updateColumnValue("cid", newId);
            userChargeUpdateBuilder.where().eq("cid", oldId).eq("ichargetype", 2).and(2);
            userChargeUpdateBuilder.update();

        } else if ("bk_charge_period_config".equals(tableName)) {
            TmpTableDao<AutoConfig, String> autoConfigTmpDao = getTmpDao(AutoConfig.class,
                    autoAccountTable);
            UpdateBuilder<AutoConfig, String> autoConfigUpdateBuilder = autoConfigTmpDao
                    .updateBuilder();
            // Config IDs appear as iconfigid in tmp configs and as cid in tmp charges with
            // ichargetype 1.
            autoConfigUpdateBuilder.updateColumnValue("iconfigid", newId);
            autoConfigUpdateBuilder.where().eq("iconfigid", oldId);
            autoConfigUpdateBuilder.update();

            TmpTableDao<UserCharge, String> userChargeTmpDao = getTmpDao(UserCharge.class,
                    userChargeTable);
            UpdateBuilder<UserCharge, String> userChargeUpdateBuilder = userChargeTmpDao
                    .updateBuilder();
            userChargeUpdateBuilder.updateColumnValue("cid", newId);
            userChargeUpdateBuilder.where().eq("cid", oldId).eq("ichargetype", 1).and(2);
            userChargeUpdateBuilder.update();

        } else if ("bk_user_charge".equals(tableName)) {
            TmpTableDao<UserCharge, String> userChargeTmpDao = getTmpDao(UserCharge.class,
                    userChargeTable);
            UpdateBuilder<UserCharge, String> userChargeUpdateBuilder = userChargeTmpDao
                    .updateBuilder();
            // A charge ID appears in the ichargeid column of tmp charges and of tmp member
            // charges.
            userChargeUpdateBuilder.updateColumnValue("ichargeid", newId);
            userChargeUpdateBuilder.where().eq("ichargeid", oldId);
            userChargeUpdateBuilder.update();

            TmpTableDao<MemberCharge, String> memberChargeTmpDao = getTmpDao(MemberCharge.class,
                    memberChargeTable);
            UpdateBuilder<MemberCharge, String> memberChargeUpdateBuilder = memberChargeTmpDao
                    .updateBuilder();
            memberChargeUpdateBuilder.updateColumnValue("ichargeid", newId);
            memberChargeUpdateBuilder.where().eq("ichargeid", oldId);
            memberChargeUpdateBuilder.update();
        } else if ("bk_credit_repayment".equals(tableName)) {
            TmpTableDao<UserCharge, String> userChargeTmpDao = getTmpDao(UserCharge.class,
                    userChargeTable);
            UpdateBuilder<UserCharge, String> userChargeUpdateBuilder = userChargeTmpDao
                    .updateBuilder();
            // Repayment IDs appear as cid only in tmp charges with ichargetype 3.
            userChargeUpdateBuilder.updateColumnValue("cid", newId);
            userChargeUpdateBuilder.where().eq("cid", oldId).eq("ichargetype", 3).and(2);
            userChargeUpdateBuilder.update();
        } else if ("bk_fixed_finance_product".equals(tableName)) {
            TmpTableDao<FixedFinanceProduct, String> fixedFinanceProductTmpDao = getTmpDao(FixedFinanceProduct.class, fixedFinanceProductTable);
            UpdateBuilder<FixedFinanceProduct, String> fixedFinanceProductBuilder = fixedFinanceProductTmpDao.updateBuilder();
            fixedFinanceProductBuilder.updateColumnValue("cproductid", newId);
            fixedFinanceProductBuilder.where().eq("cproductid", oldId);
            fixedFinanceProductBuilder.update();
            TmpTableDao<UserCharge, String> userChargeTmpDao = getTmpDao(UserCharge.class, userChargeTable);
            UpdateBuilder<UserCharge, String> userChargeUpdateBuilder = userChargeTmpDao.updateBuilder();
            // The charge columns keep any text after the product ID, so SQL replace() swaps only
            // that part. Rows are chosen by cid starting with the old ID and ichargetype 7. For
            // example, cid "P_x" with old ID "P" and new ID "Q" becomes "Q_x", and ichargeid is
            // rewritten the same way.
            final String replaceExpression = "replace(%s, '%s', '%s')";
            // ID 直接写入 SQL 表达式，单引号需转义
            String escapedOldId = oldId == null ? null : oldId.replace("'", "''");
            String escapedNewId = newId == null ? null : newId.replace("'", "''");
            String cidExpr = String.format(replaceExpression, "cid", escapedOldId, escapedNewId);
            String ichargeIdExpr = String.format(replaceExpression, "ichargeid", escapedOldId, escapedNewId);
            userChargeUpdateBuilder.updateColumnExpression("cid", cidExpr)
                    .updateColumnExpression("ichargeid", ichargeIdExpr)
                    .where().like("cid", oldId + "%")
                    .eq("ichargetype", 7)
                    .and(2);
            userChargeUpdateBuilder.update();
        }
    }

    /**
     * Creates the instance cache on first use and delegates, so all tmp DAOs of one helper come
     * from a single map.
     */
    private <D extends Dao<T, ?>, T> D getTmpDao(Class<T> dataClass, String tableName)
            throws SQLException {
        if (null == tmpDaoCache) {
            tmpDaoCache = new HashMap<>();
        }
        return getOrCreateTmpDao(appContext, tmpDaoCache, dataClass, tableName);
    }

    /**
     * Static so code outside an instance can open the same kind of DAO. A non-null map serves as a
     * cache keyed by table name. A null map means a new TmpTableDao is built on every call and
     * nothing is stored. The result is cast unchecked to the caller's DAO type, so the dataClass
     * given for a table name must match the one first cached for it.
     */
    public static <D extends Dao<T, ?>, T> D getOrCreateTmpDao(Context context,
                                                               Map<String, TmpTableDao> tmpDaoCache,
                                                               Class<T> dataClass,
                                                               String tableName)
            throws SQLException {
        if (null != tmpDaoCache) {
            TmpTableDao<T, ?> dao = tmpDaoCache.get(tableName);
            if (null != dao) {
                return (D) dao;
            }
        }
        DBHelper dbHelper = DBHelper.getInstance(context);
        // The DAO is bound to the entity's mapping but to the tmp table name, so entity fields map
        // onto the tmp table's columns.
        TmpTableDao<T, ?> dao = new TmpTableDao<>(dbHelper.getConnectionSource(), dataClass,
                tableName);
        if (null != tmpDaoCache) {
            tmpDaoCache.put(tableName, dao);
        }
        return (D) dao;
    }
}

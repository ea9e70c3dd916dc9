/*
 * Opens the app's SQLite file through ORMLite, builds every table on first install and brings
 * older schemas forward one version step at a time. onUpgrade queues a DbUpgrade object for each
 * version from the stored one up to 20. It runs every structure change before any data change, all
 * inside one transaction. Failed upgrades are counted in shared preferences across app starts: the
 * first two back up and rethrow so the next open retries, and the third drops and rebuilds every
 * table. One process-wide instance hands out DAOs built lazily per table, which close resets, and
 * exposes a read-write lock for callers to share.
 */
package com.lormevio.accounting.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.text.TextUtils;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.dbDataCompat.LoanOwedDataUpgrade;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.SharedPreferencesUtil;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.sync.SignatureService;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Extends ORMLite's Android open helper. The platform calls onCreate when the file has no stored
 * version and onUpgrade when the stored version is below the one given to the constructor, and it
 * stores the new version only when that call returns normally.
 */
public class DBHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Holds the shared instance built by getInstance. Helpers made through the protected
     * constructor are separate objects and are never stored here.
     */
    private static DBHelper mHelper;
    /**
     * Written into the file by the platform after a successful create or upgrade. The switch in
     * onUpgrade reaches upgradeV20, so a file at 20 that opens against 21 runs only that step.
     * Raising this value needs a new case and step for the current top version.
     */
    private static final int DATABASE_VERSION = 21;
    /**
     * Shared-preferences key whose value is the number of upgrades in a row that have failed, kept
     * as a decimal string. It lives outside the database, so it survives the rollback of a failed
     * upgrade.
     */
    private static final String SP_DB_UPGRADE_FAILED = "DB_UPGRADE_FAILED";
    /**
     * Operation codes. The OPERATOR_TYPE annotation below declares no members, and its source
     * retention leaves nothing of it at runtime.
     */
    public static final int TYPE_ADD = 0;
    public static final int TYPE_MODIFY = 1;
    public static final int TYPE_DELETE = 2;
    /**
     * Handed out through the three lock getters. The helper's own methods never acquire it, so it
     * only orders reads and writes among callers that all take it.
     */
    private ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();

    @Retention(RetentionPolicy.SOURCE)
    public @interface OPERATOR_TYPE {
    }

    private Logger log = new Logger();

    /**
     * Each DAO field starts null, is filled by its getter on first use and is set back to null by
     * close. The deprecated ones still back tables that onCreate creates and that upgradeV3 and
     * upgradeV14 write through.
     */
    @Deprecated
    private Dao<BillType, String> billTypeDao;

    private Dao<FundAccount, String> fundAccountDao;

    private Dao<User, String> userDao;

    @Deprecated
    private Dao<UserBill, String> userBillDao;

    private Dao<UserCharge, String> userChargeDao;

    private Dao<Sync, Long> syncDao;

    private Dao<ChargeImage, String> chargeImageDao;

    private Dao<AutoConfig, String> autoConfigDao;

    private Dao<Budget, String> budgetDao;

    @Deprecated
    private Dao<AccountRemind, String> oldRemindDao;

    private Dao<BooksType, String> booksTypeDao;

    private Dao<Member, String> memberDao;

    private Dao<MemberCharge, String> memberChargeDao;

    private Dao<Remind, String> remindDao;

    private Dao<CreditExtra, String> creditExtraDao;

    private Dao<LoanOwed, String> loanOwedDao;

    private Dao<UserExtra, String> userExtraDao;

    private Dao<SearchHistory, Long> searchHistoryDao;

    private Dao<CreditRepayment, String> creditRepaymentDao;

    private Dao<TransferCycle, String> transferCycleDao;

    private Dao<ShareBooks, String> shareBooksDao;

    private Dao<ShareBooksFriendsMark, String> shareBooksFriendsMarksDao;

    private Dao<ShareBooksMember, String> shareBooksMemberDao;

    private Dao<Wish, String> wishDao;

    private Dao<WishCharge, String> wishChargeDao;

    /**
     * Keyed by Long, like the Sync and SearchHistory DAOs. Every other DAO here uses a String id.
     */
    private Dao<UserBillType, Long> userBillTypeDao;

    private Dao<FixedFinanceProduct, String> fixedFinanceProductDao;

    private Dao<RecycleBin, String> recycleBinDao;

    private DBHelper(final Context context) {
        // Fixes the file name and passes the raw ormlite_config resource, from which ORMLite reads
        // table configurations instead of scanning entity annotations when it starts.
        super(context, "jz.db", null, DATABASE_VERSION, R.raw.ormlite_config);
    }

    /**
     * For helpers on another database file with the same tables, such as the sample database.
     */
    protected DBHelper(final Context context, final String databaseName, final int databaseVersion) {
        // Uses the same table configuration and the same create and upgrade code, so the version
        // given here decides which upgrade steps run on that file.
        super(context, databaseName, null, databaseVersion, R.raw.ormlite_config);
    }

    /**
     * Double-checked creation under the class lock, so concurrent first callers build only one
     * helper. Only the application context is kept, so the helper never holds on to an Activity. A
     * context passed after the first call is ignored.
     */
    public static DBHelper getInstance(final Context context) {

        if (mHelper == null) {
            synchronized (DBHelper.class) {
                if (mHelper == null) {
                    mHelper = new DBHelper(context.getApplicationContext());
                }
            }
        }
        return mHelper;
    }

    public Lock getReadLock() {
        // Returns the same read lock on every call. Any number of threads may hold it at once
        // while no thread holds the write lock.
        return mLock.readLock();
    }

    public Lock getWriteLock() {
        // Excludes readers and other writers. It is reentrant, so a thread that holds it may take
        // it again and must release it as many times.
        return mLock.writeLock();
    }

    public ReentrantReadWriteLock getReadWriteLock() {
        // Gives callers the whole lock when they need both views or its state queries, such as
        // whether the current thread holds the write lock.
        return mLock;
    }

    @Override
    public void onCreate(final SQLiteDatabase database, final ConnectionSource connectionSource) {
        final long startTime = System.currentTimeMillis();
        try {
            // Plain createTable throws on a table that already exists. That is why
            // reCreateAllTablesAfterFailed drops every table before it calls this method.
            TableUtils.createTable(connectionSource, BillType.class);
            TableUtils.createTable(connectionSource, FundAccount.class);
            TableUtils.createTable(connectionSource, User.class);
            TableUtils.createTable(connectionSource, UserBill.class);
            TableUtils.createTable(connectionSource, UserCharge.class);
            TableUtils.createTable(connectionSource, Sync.class);
            TableUtils.createTable(connectionSource, Budget.class);
            TableUtils.createTable(connectionSource, AutoConfig.class);
            TableUtils.createTable(connectionSource, ChargeImage.class);
            TableUtils.createTable(connectionSource, AccountRemind.class);
            TableUtils.createTable(connectionSource, BooksType.class);
            TableUtils.createTable(connectionSource, Member.class);
            TableUtils.createTable(connectionSource, MemberCharge.class);
            TableUtils.createTable(connectionSource, Remind.class);
            TableUtils.createTable(connectionSource, CreditExtra.class);
            TableUtils.createTable(connectionSource, LoanOwed.class);
            TableUtils.createTable(connectionSource, UserExtra.class);
            TableUtils.createTable(connectionSource, SearchHistory.class);
            TableUtils.createTable(connectionSource, CreditRepayment.class);
            TableUtils.createTable(connectionSource, TransferCycle.class);
            TableUtils.createTable(connectionSource, ShareBooks.class);
            TableUtils.createTable(connectionSource, ShareBooksFriendsMark.class);
            TableUtils.createTable(connectionSource, ShareBooksMember.class);
            TableUtils.createTable(connectionSource, Wish.class);
            TableUtils.createTable(connectionSource, WishCharge.class);
            TableUtils.createTable(connectionSource, UserBillType.class);
            TableUtils.createTable(connectionSource, FixedFinanceProduct.class);
            TableUtils.createTable(connectionSource, RecycleBin.class);
        } catch (SQLException e) {
            // Rethrowing aborts creation, so the version is not stored and creation runs again on
            // the next open.
            log.error("createTableFailed", e);
            throw new RuntimeException("createTableFailed", e);
        }
        try {
            // Turns on ORMLite's object cache for the bill-type DAO stored in billTypeDao, so
            // repeated lookups by id can return the same instance. If this throws, caching stays
            // off and creation goes on.
            getBillTypeDao().setObjectCache(true);
        } catch (final SQLException ignored) {
        }
        try {
            // Inserts the default rows through this helper's own DAOs, and the returned count is
            // only logged. A failure is not rethrown, so the tables and the new version are kept
            // even when defaults are missing, and nothing retries the inserts on a later open.
            final int count = GenerateDefaultData.addDefaultData(this);
            log.info("addDefaultData count=%d", count);
        } catch (SQLException e) {
            log.error("createTableFailed", e);
        }

        final long endTime = System.currentTimeMillis();
        // Wall-clock time for the whole create, default data included, unlike onUpgrade, which
        // logs thread CPU time.
        log.info("DBHelper onCreate cost time->" + (endTime - startTime));
    }

    /**
     * Last resort after repeated upgrade failures. It drops every table that onCreate makes,
     * passing ignoreErrors so a table an old schema never had does not stop the loop. It then
     * builds them all afresh with default data, and every stored row is lost.
     */
    private void reCreateAllTablesAfterFailed(final SQLiteDatabase database, final ConnectionSource connectionSource) {
        try {
            TableUtils.dropTable(connectionSource, BillType.class, true);
            TableUtils.dropTable(connectionSource, FundAccount.class, true);
            TableUtils.dropTable(connectionSource, User.class, true);
            TableUtils.dropTable(connectionSource, UserBill.class, true);
            TableUtils.dropTable(connectionSource, UserCharge.class, true);
            TableUtils.dropTable(connectionSource, Sync.class, true);
            TableUtils.dropTable(connectionSource, Budget.class, true);
            TableUtils.dropTable(connectionSource, AutoConfig.class, true);
            TableUtils.dropTable(connectionSource, ChargeImage.class, true);
            TableUtils.dropTable(connectionSource, AccountRemind.class, true);
            TableUtils.dropTable(connectionSource, BooksType.class, true);
            TableUtils.dropTable(connectionSource, Member.class, true);
            TableUtils.dropTable(connectionSource, MemberCharge.class, true);
            TableUtils.dropTable(connectionSource, Remind.class, true);
            TableUtils.dropTable(connectionSource, CreditExtra.class, true);
            TableUtils.dropTable(connectionSource, LoanOwed.class, true);
            TableUtils.dropTable(connectionSource, UserExtra.class, true);
            TableUtils.dropTable(connectionSource, SearchHistory.class, true);
            TableUtils.dropTable(connectionSource, CreditRepayment.class, true);
            TableUtils.dropTable(connectionSource, TransferCycle.class, true);
            TableUtils.dropTable(connectionSource, ShareBooks.class, true);
            TableUtils.dropTable(connectionSource, ShareBooksMember.class, true);
            TableUtils.dropTable(connectionSource, ShareBooksFriendsMark.class, true);
            TableUtils.dropTable(connectionSource, Wish.class, true);
            TableUtils.dropTable(connectionSource, WishCharge.class, true);
            TableUtils.dropTable(connectionSource, UserBillType.class, true);
            TableUtils.dropTable(connectionSource, FixedFinanceProduct.class, true);
            TableUtils.dropTable(connectionSource, RecycleBin.class, true);
            // Runs inside the same onUpgrade call. When it succeeds, onUpgrade returns normally
            // and the rebuilt file is stored at the new version.
            onCreate(database, connectionSource);
        } catch (final SQLException e) {
            // Only a failed drop lands here. A table creation failure inside onCreate is rethrown
            // unchecked and passes through.
            throw new RuntimeException("无法删除重建数据库！", e);
        }
    }

    @Override
    public void onUpgrade(final SQLiteDatabase sqLiteDatabase, final ConnectionSource connectionSource, final int oldVersion, final int newVersion) {
        log.info("DBHelper onUpgrade from version %d to version %d", oldVersion, newVersion);
        try {
            // Measures thread CPU time, so time spent waiting on disk is not part of the logged
            // cost.
            final long startTime = SystemClock.currentThreadTimeMillis();
            // The factories below only build step objects and run no SQL, so filling this list
            // cannot fail the upgrade.
            final List<DbUpgrade> upgradeRun = new ArrayList<>();
            // Cases deliberately fall through, so every step from oldVersion up to 20 is queued in
            // ascending order. For example, oldVersion 15 queues V15, V16, V17 and V18. An
            // oldVersion with no matching case queues nothing, and the transaction below then does
            // no work.
            switch (oldVersion) {
                case 1:
                    upgradeRun.add(upgradeV1());
                case 2:
                    upgradeRun.add(upgradeV2());
                case 3:
                    upgradeRun.add(upgradeV3());
                case 4:
                    upgradeRun.add(upgradeV4());
                case 5:
                    upgradeRun.add(upgradeV5());
                case 6:
                    upgradeRun.add(upgradeV6());
                case 7:
                    upgradeRun.add(upgradeV7());
                case 8:
                    upgradeRun.add(upgradeV8());
                case 9:
                    upgradeRun.add(upgradeV9());
                case 10:
                    upgradeRun.add(upgradeV10());
                case 11:
                    upgradeRun.add(upgradeV11());
                case 12:
                    upgradeRun.add(upgradeV12());
                case 13:
                    upgradeRun.add(upgradeV13());
                case 14:
                    upgradeRun.add(upgradeV14());
                case 15:
                    upgradeRun.add(upgradeV15());
                case 16:
                    upgradeRun.add(upgradeV16());
                case 17:
                    upgradeRun.add(upgradeV17());
                case 18:
                    upgradeRun.add(upgradeV18());
                case 19:
                    upgradeRun.add(upgradeV19());
                case 20:
                    upgradeRun.add(upgradeV20());
            }
            // Every queued step runs inside one ORMLite transaction. A throw from any step rolls
            // back all of them and leaves the schema as it was at oldVersion, so a retry starts
            // again from the same point.
            TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // All structure changes run first, so every data step sees the final schema.
                    // For example, with oldVersion 3, the data pass of upgradeV3 runs after the
                    // structure pass of upgradeV20, with every later column already present.
                    for (final DbUpgrade dbUpgrade : upgradeRun) {
                        dbUpgrade.updateStructure(sqLiteDatabase, connectionSource, oldVersion);
                    }
                    for (final DbUpgrade dbUpgrade : upgradeRun) {
                        // Data steps run in ascending version order. Several of them branch on
                        // oldVersion to skip work that another queued step in this run has already
                        // done.
                        dbUpgrade.updateData(DBHelper.this, oldVersion, newVersion);
                    }
                    return null;
                }
            });
            final long endTime = SystemClock.currentThreadTimeMillis();
            log.info("DBHelper onUpgrade cost time->%dms", (endTime - startTime));
        } catch (final SQLException e) {
            // Reads the count of earlier failed attempts saved by previous app starts.
            final String failedStr = SharedPreferencesUtil.getString(JZApp.getAppContext(), SP_DB_UPGRADE_FAILED);
            // A missing or empty value counts as zero failures.
            final int failedCount = TextUtils.isEmpty(failedStr) ? 0 : Integer.valueOf(failedStr);
            // Allows two retries. With counts 0 and 1 it stores 1 and 2, backs up and throws, so
            // the platform keeps the old version and runs onUpgrade again on the next open. With a
            // stored 2, the third failure goes to the rebuild.
            if (failedCount <= 1) {
                SharedPreferencesUtil.saveString(JZApp.getAppContext(), SP_DB_UPGRADE_FAILED, String.valueOf(failedCount + 1));
                // Called before the throw. The transaction has already rolled back, so the data it
                // sees is still the data as it was before the upgrade.
                SignatureService.backupDatabase();
                // Unchecked, so the open of the database fails. The count stored just above
                // survives because it is not kept in the database.
                throw new RuntimeException("升级数据库失败！", e);
            } else {
                log.error("无法升级数据库，尝试删除重建！");
                // Replaces every table and default row. If it succeeds, control reaches the reset
                // below and the open completes.
                reCreateAllTablesAfterFailed(sqLiteDatabase, connectionSource);
            }
        }
        // Reached only after a successful chain or a successful rebuild, so the next failure
        // counts from zero again.
        SharedPreferencesUtil.saveString(JZApp.getAppContext(), SP_DB_UPGRADE_FAILED, "0");
    }

    /**
     * One version step. updateStructure changes the schema and updateData rewrites rows, and
     * onUpgrade calls every step's updateStructure before any step's updateData.
     */
    interface DbUpgrade {
        void updateStructure(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion) throws SQLException;

        void updateData(DBHelper dbHelper, int oldVersion, int newVersion) throws SQLException;
    }

    /**
     * Step queued for stored version 1. createTableIfNotExists leaves a table that is already
     * present untouched.
     */
    private DbUpgrade upgradeV1() {
        return new DbUpgrade() {
            @Override
            public void updateStructure(final SQLiteDatabase sqLiteDatabase, final ConnectionSource connectionSource, final int oldVersion) throws SQLException {
                TableUtils.createTableIfNotExists(connectionSource, Budget.class);// 预算
                TableUtils.createTableIfNotExists(connectionSource, AutoConfig.class);// 自动记账
                TableUtils.createTableIfNotExists(connectionSource, ChargeImage.class);// 记账图片
                TableUtils.createTableIfNotExists(connectionSource, AccountRemind.class);// 记账提醒

                // Adding a column throws when the column already exists, so each unguarded alter
                // in these steps assumes the column is absent at that stored version. Such a throw
                // fails and rolls back the whole upgrade.
                sqLiteDatabase.execSQL("alter table bk_user add column usersource text");
                sqLiteDatabase.execSQL("alter table bk_user_charge add column cmemo varchar");
                sqLiteDatabase.execSQL("alter table bk_user_charge add column cimgurl varchar");
                sqLiteDatabase.execSQL("alter table bk_user_charge add column thumburl varchar");
                sqLiteDatabase.execSQL("alter table bk_user_charge add column iconfigid varchar");
            }

            @Override
            public void updateData(final DBHelper dbHelper, final int oldVersion, final int newVersion) throws SQLException {

            }
        };
    }

    /**
     * Adds one column to bk_user and changes no data.
     */
    private DbUpgrade upgradeV2() {
        return new DbUpgrade() {
            @Override
            public void updateStructure(final SQLiteDatabase sqLiteDatabase, final ConnectionSource connectionSource, final int oldVersion) throws SQLException {
                sqLiteDatabase.execSQL("alter table bk_user add column usersignature varchar");
            }

            @Override
            public void updateData(final DBHelper dbHelper, final int oldVersion, final int newVersion) throws SQLException {

            }
        };
    }


    /**
     * Adds order and custom-flag columns, then fills defaults for bill types and user bills
     * through the deprecated DAOs.
     */
    private DbUpgrade upgradeV3() {
        return new DbUpgrade() {
            @Override
            public void updateStructure(final SQLiteDatabase sqLiteDatabase, final ConnectionSource connectionSource, final int oldVersion) throws SQLException {
                sqLiteDatabase.execSQL("alter table bk_user_bill add column iorder integer");
                sqLiteDatabase.execSQL("alter table bk_bill_type add column icustom integer");
                sqLiteDatabase.execSQL("alter table bk_bill_type add column cparent varchar");
                sqLiteDatabase.execSQL("alter table bk_bill_type add column iorder integer");
                sqLiteDatabase.execSQL("alter table bk_fund_info add column iorder integer");
            }

            @Override
            public void updateData(final DBHelper dbHelper, final int oldVersion, final int newVersion) throws SQLException {
                // Calls the enclosing helper's getters, not the dbHelper parameter. onUpgrade
                // passes DBHelper.this, so both are the same instance.
                GenerateDefaultData.upgradeV3(getBillTypeDao());
                GenerateDefaultUserData.upgradeV3(getUserBillDao());
            }
        };
    }

    private DbUpgrade upgradeV4() {
        return new DbUpgrade() {
            @Override
            public void updateStructure(final SQLiteDatabase sqLiteDatabase, final ConnectionSource connectionSource, final int oldVersion) throws SQLException {
                // Creates the books-type table that later guards test with oldVersion greater than
                // 4.
                TableUtils.createTableIfNotExists(connectionSource, BooksType.class);// books
                sqLiteDatabase.execSQL("alter table bk_user_charge add column cbooksid text");
                sqLiteDatabase.execSQL("alter table bk_user add column booksType text");
                // 预算有版本限制
                if (oldVersion > 1) {
                    // Skipped when oldVersion is 1. In that case upgradeV1 has just created its
                    // tables in this same run, and tables made from the current classes already
                    // carry these columns.
                    sqLiteDatabase.execSQL("alter table bk_charge_period_config add column cbooksid text");
                    sqLiteDatabase.execSQL("alter table bk_user_budget add column cbooksid text");
                }
            }

            @Override
            public void updateData(final DBHelper dbHelper, final int oldVersion, final int newVersion) throws SQLException {
                // Takes the helper, so the data step can reach any DAO, including the ones for
                // tables created earlier in this run.
                GenerateDefaultUserData.upgradeV4(dbHelper);
            }
        };
    }

    private DbUpgrade upgradeV5() {
        return new DbUpgrade() {
            @Override
            public void updateStructure(final SQLiteDatabase sqLiteDatabase, final ConnectionSource connectionSource, final int oldVersion) throws SQLException {
                TableUtils.createTableIfNotExists(connectionSource, Member.class);// member
                TableUtils.createTableIfNotExists(connectionSource, MemberCharge.class);// member charge
                // 预算有版本限制
                if (oldVersion > 1) {
                    sqLiteDatabase.execSQL("alter table bk_charge_period_config add column cmemberids text");
                    sqLiteDatabase.execSQL("alter table bk_user_budget add column islastday text");
                }
            }

            @Override
            public void updateData(final DBHelper dbHelper, final int oldVersion, final int newVersion) throws SQLException {
                GenerateDefaultUserData.upgradeV5(dbHelper);
            }
        };
    }

    private DbUpgrade upgradeV6() {
        return new DbUpgrade() {
            @Override
            public void updateStructure(final SQLiteDatabase sqLiteDatabase, final ConnectionSource connectionSource, final int oldVersion) throws SQLException {
                // Creates the remind, credit and loan tables. Later guards written as oldVersion
                // greater than 6 skip these tables when this step ran in the same pass.
                TableUtils.createTableIfNotExists(connectionSource, Remind.class);// remind
                TableUtils.createTableIfNotExists(connectionSource, CreditExtra.class);
                TableUtils.createTableIfNotExists(connectionSource, LoanOwed.class);
                sqLiteDatabase.execSQL("alter table bk_fund_info add column idisplay text");
                sqLiteDatabase.execSQL("alter table bk_user_charge add column loanid text");
            }

            @Override
            public void updateData(final DBHelper dbHelper, final int oldVersion, final int newVersion) throws SQLException {
                // Receives oldVersion so the data step can tell which earlier steps ran in this
                // pass.
                GenerateDefaultUserData.upgradeV6(dbHelper, oldVersion);
            }
        };
    }

    private DbUpgrade upgradeV7() {
        return new DbUpgrade() {
            @Override
            public void updateStructure(final SQLiteDatabase sqLiteDatabase, final ConnectionSource connectionSource, final int oldVersion) throws SQLException {
                TableUtils.createTableIfNotExists(connectionSource, UserExtra.class);
                TableUtils.createTableIfNotExists(connectionSource, SearchHistory.class);
                sqLiteDatabase.execSQL("alter table bk_user add column userExtra text");
                // Seeds userExtra with each existing user's own cuserid. Without it, the new
                // column would be null on every old row.
                sqLiteDatabase.execSQL("update bk_user set userExtra = cuserid");
                // member order
                if (oldVersion > 5) {
                    // Below 6, upgradeV5 creates the member table in this same run, so only a
                    // member table left over from an older schema needs the column.
                    sqLiteDatabase.execSQL("alter table bk_member add column iorder text");
                }
                sqLiteDatabase.execSQL("alter table bk_user_charge add column clientadddate text");
            }

            @Override
            public void updateData(final DBHelper dbHelper, final int oldVersion, final int newVersion) throws SQLException {
                GenerateDefaultUserData.upgradeV7(dbHelper);
            }
        };
    }

    private DbUpgrade upgradeV8() {
        return new DbUpgrade() {
            @Override
            public void updateStructure(final SQLiteDatabase sqLiteDatabase, final ConnectionSource connectionSource, final int oldVersion) throws SQLException {
                // Each guard below skips a table that an earlier step creates in this run: books
                // type up to 4, user extra up to 7, period config at 1, loan up to 6. For example,
                // oldVersion 6 adds iparenttype and cbilldateend but skips bk_user_extra and
                // bk_loan, because upgradeV6 and upgradeV7 create those.
                sqLiteDatabase.execSQL("alter table bk_user_bill add column cbooksid text");
                if (oldVersion > 4) {
                    sqLiteDatabase.execSQL("alter table bk_books_type add column iparenttype text DEFAULT (0)");
                }
                if (oldVersion > 7) {
                    sqLiteDatabase.execSQL("alter table bk_user_extra add column treeurl text");
                    sqLiteDatabase.execSQL("alter table bk_user_extra add column treegifurl text");
                    sqLiteDatabase.execSQL("alter table bk_user_extra add column treetime text");
                    sqLiteDatabase.execSQL("alter table bk_user_extra add column treedays integer default '0'");
                }
                if (oldVersion > 1) {
                    sqLiteDatabase.execSQL("alter table bk_charge_period_config add column cbilldateend text");
                }
                if (oldVersion > 6) {
                    sqLiteDatabase.execSQL("alter table bk_loan add column interesttype integer");
                }
            }

            @Override
            public void updateData(final DBHelper dbHelper, final int oldVersion, final int newVersion) throws SQLException {
                GenerateDefaultUserData.upgradeV8(dbHelper);
            }
        };
    }

    private DbUpgrade upgradeV9() {
        return new DbUpgrade() {
            @Override
            public void updateStructure(final SQLiteDatabase sqLiteDatabase, final ConnectionSource connectionSource, final int oldVersion) throws SQLException {
                // createTableIfNotExists leaves an existing credit-repayment table unchanged.
                TableUtils.createTableIfNotExists(connectionSource, CreditRepayment.class); // credit repayment
                if (oldVersion > 1) {
                    // Skipped at oldVersion 1, which follows the same rule that a table built in
                    // this run already has its columns.
                    sqLiteDatabase.execSQL("alter table bk_user_charge add column ichargetype integer default '0'");
                    sqLiteDatabase.execSQL("alter table bk_user_charge add column cid text");
                }
            }

            @Override
            public void updateData(final DBHelper dbHelper, final int oldVersion, final int newVersion) throws SQLException {
                // Receives oldVersion so the data step can tell which earlier steps ran in this
                // pass.
                GenerateDefaultUserData.upgradeV9(dbHelper, oldVersion);
            }
        };
    }

    private DbUpgrade upgradeV10() {
        return new DbUpgrade() {
            @Override
            public void updateStructure(final SQLiteDatabase sqLiteDatabase, final ConnectionSource connectionSource, final int oldVersion) throws SQLException {
                // Dropped with errors ignored and then created again, so every pass through this
                // step leaves the transfer-cycle table empty, whatever rows it held.
                TableUtils.dropTable(connectionSource, TransferCycle.class, true);
                TableUtils.createTableIfNotExists(connectionSource, TransferCycle.class); // Transfer Cycle

                // add cdetaildate field
                if (oldVersion > 1) {
                    sqLiteDatabase.execSQL("alter table bk_user_charge add column cdetaildate text");
                }

                // add field lastReplyDate to UserExtra table
                if (oldVersion > 7) {
                    // SQLite accepts any type name, and a declared type of String gives the column
                    // numeric affinity.
                    sqLiteDatabase.execSQL("alter table bk_user_extra add column lastReplyDate String default '0'");
                }
            }

            @Override
            public void updateData(final DBHelper dbHelper, final int oldVersion, final int newVersion) throws SQLException {
                GenerateDefaultUserData.upgradeV10(dbHelper, oldVersion);
            }
        };
    }

    private DbUpgrade upgradeV11() {
        return new DbUpgrade() {
            @Override
            public void updateStructure(final SQLiteDatabase sqLiteDatabase, final ConnectionSource connectionSource, final int oldVersion) throws SQLException {
                Cursor cursor = null;
                try {
                    // Reads the stored CREATE statement of the table to judge its layout without
                    // querying its columns.
                    cursor = sqLiteDatabase.rawQuery("SELECT sql FROM sqlite_master WHERE tbl_name = 'bk_transfer_cycle' AND type = 'table'", null);
                    // No row from sqlite_master means the table is absent, and then nothing is
                    // done.
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToNext();
                        final String createSQL = cursor.getString(0);
                        cursor.close();
                        // Looks for the column name anywhere in the statement text. When it is not
                        // found, the table is rebuilt empty from the current class.
                        if (!createSQL.contains("ctransferoutaccountid")) {
                            sqLiteDatabase.execSQL("drop table bk_transfer_cycle");
                            TableUtils.createTableIfNotExists(connectionSource, TransferCycle.class); // Transfer Cycle
                        }
                    }
                } catch (final Exception e) {
                    // Errors are logged and swallowed, so this step never fails the upgrade, even
                    // when the rebuild itself throws.
                    log.error("upgradeV11 failed!", e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

            @Override
            public void updateData(final DBHelper dbHelper, final int oldVersion, final int newVersion) throws SQLException {
            }
        };
    }

    private DbUpgrade upgradeV12() {
        return new DbUpgrade() {
            @Override
            public void updateStructure(final SQLiteDatabase sqLiteDatabase, final ConnectionSource connectionSource, final int oldVersion) throws SQLException {
                // Skipped at oldVersion 1, where the fund table is expected to have these columns
                // already.
                if (oldVersion > 1) {
                    sqLiteDatabase.execSQL("alter table bk_fund_info add column cstartcolor text");
                    sqLiteDatabase.execSQL("alter table bk_fund_info add column cendcolor text");
                }
            }

            @Override
            public void updateData(final DBHelper dbHelper, final int oldVersion, final int newVersion) throws SQLException {
                final Context context = JZApp.getAppContext();
                // Uses the application context, not the dbHelper parameter.
                GenerateDefaultUserData.upgradeV12FundAccountData(context);
            }
        };
    }

    private DbUpgrade upgradeV13() {
        return new DbUpgrade() {
            @Override
            public void updateStructure(final SQLiteDatabase sqLiteDatabase, final ConnectionSource connectionSource, final int oldVersion) throws SQLException {
            }

            @Override
            public void updateData(final DBHelper dbHelper, final int oldVersion, final int newVersion) throws SQLException {
                // No schema change here; this step only runs the fund-account data pass.
                final Context context = JZApp.getAppContext();
                GenerateDefaultUserData.upgradeV13FundAccountData(context);
            }
        };
    }

    private DbUpgrade upgradeV14() {
        return new DbUpgrade() {
            @Override
            public void updateStructure(final SQLiteDatabase sqLiteDatabase, final ConnectionSource connectionSource, final int oldVersion) throws SQLException {
                // Plain createTable, so these three tables must not exist yet. If one does, the
                // step throws and the whole upgrade rolls back.
                TableUtils.createTable(connectionSource, ShareBooks.class);
                TableUtils.createTable(connectionSource, ShareBooksFriendsMark.class);
                TableUtils.createTable(connectionSource, ShareBooksMember.class);
                if (oldVersion > 7) {
                    // Below 8, upgradeV7 creates bk_user_extra in this run with every column
                    // already present.
                    sqLiteDatabase.execSQL("alter table bk_user_extra add column curissharebook integer default 0");
                    sqLiteDatabase.execSQL("alter table bk_user_extra add column sharebook text");
                }
            }

            @Override
            public void updateData(final DBHelper dbHelper, final int oldVersion, final int newVersion) throws SQLException {
                // createIfNotExists keeps any row whose id 13 or 14 is already present, so a
                // repeated run adds nothing.
                getBillTypeDao().createIfNotExists(new BillType("13", "共享账本平账收入", 0, "0", "bt_sb_pingzhang_in", 2, 13, 0, null, "#9382ad"));
                getBillTypeDao().createIfNotExists(new BillType("14", "共享账本平账支出", 1, "0", "bt_sb_pingzhang_out", 2, 14, 0, null, "#2b5e7d"));
            }
        };
    }


    private DbUpgrade upgradeV15() {
        return new DbUpgrade() {
            @Override
            public void updateStructure(final SQLiteDatabase sqLiteDatabase, final ConnectionSource connectionSource, final int oldVersion) throws SQLException {
                // Unguarded, so bk_fund_info must lack itype at every stored version that reaches
                // this step.
                sqLiteDatabase.execSQL("alter table bk_fund_info add column itype text"); // type
                if (oldVersion > 6) {
                    // Below 7, upgradeV6 creates the credit table in this run.
                    sqLiteDatabase.execSQL("alter table bk_user_credit add column itype integer");
                }
                if (oldVersion > 7) {
                    sqLiteDatabase.execSQL("alter table bk_user_extra add column selfundids text default 'all'");
                }
            }

            @Override
            public void updateData(final DBHelper dbHelper, final int oldVersion, final int newVersion) throws SQLException {
                final Context context = JZApp.getAppContext();
                // The fund-account pass and then the remind pass for every user, both through the
                // application context.
                GenerateDefaultUserData.upgradeV15FundAccountData(context);
                GenerateDefaultUserData.add260ExtraRemindForAllUser(context);
            }
        };

    }

    private DbUpgrade upgradeV16() {
        return new DbUpgrade() {
            @Override
            public void updateStructure(final SQLiteDatabase sqLiteDatabase, final ConnectionSource connectionSource, final int oldVersion) throws SQLException {
                // Plain createTable: these tables must not exist yet, or the upgrade rolls back.
                TableUtils.createTable(connectionSource, UserBillType.class);
                TableUtils.createTable(connectionSource, Wish.class);
                TableUtils.createTable(connectionSource, WishCharge.class);
            }

            @Override
            public void updateData(final DBHelper dbHelper, final int oldVersion, final int newVersion) throws SQLException {
                final Context context = JZApp.getAppContext();
                // Writes the special bill types for upgrades from 16 or below. upgradeV18 and
                // upgradeV20 skip their own pass on exactly that range.
                GenerateDefaultData.addUserBillTypeSpecialBills(dbHelper);
                GenerateDefaultUserData.upgradeV16UserBill(context);
            }
        };

    }

    private DbUpgrade upgradeV17() {
        return new DbUpgrade() {
            @Override
            public void updateStructure(final SQLiteDatabase sqLiteDatabase, final ConnectionSource connectionSource, final int oldVersion) throws SQLException {
            }

            @Override
            public void updateData(final DBHelper dbHelper, final int oldVersion, final int newVersion) throws SQLException {
                final Context context = JZApp.getAppContext();
                // No schema change; this step runs only the fund-account update.
                GenerateDefaultUserData.updateV17FundAccount(context);
            }
        };
    }

    private DbUpgrade upgradeV18() {
        return new DbUpgrade() {
            @Override
            public void updateStructure(final SQLiteDatabase sqLiteDatabase, final ConnectionSource connectionSource, final int oldVersion) throws SQLException {
                // Plain createTable: these tables must not exist yet.
                TableUtils.createTable(connectionSource, FixedFinanceProduct.class);
                TableUtils.createTable(connectionSource, RecycleBin.class);
                // The same as a guard of greater than 16, because below 17 upgradeV16 creates
                // bk_wish in this run.
                if (oldVersion >= 17) {
                    sqLiteDatabase.execSQL("alter table bk_wish add column corder integer");
                }
            }

            @Override
            public void updateData(final DBHelper dbHelper, final int oldVersion, final int newVersion) throws SQLException {
                final Context context = JZApp.getAppContext();
                // At 18 the switch starts past upgradeV17, so its fund-account update is repeated
                // here. At 17 or below it has already run in this pass.
                if (oldVersion == 18) {
                    GenerateDefaultUserData.updateV17FundAccount(context);
                }

                // At 17 and 18 upgradeV16 is not queued, so the special bill types are written
                // here instead.
                if (oldVersion > 16) {
                    GenerateDefaultData.addUserBillTypeSpecialBillsOnUpgrade(dbHelper);
                }

                // Runs at every stored version that reaches this step, with null as its second
                // argument.
                LoanOwedDataUpgrade.upgradeLoanOwed(context, null);
                //update account type
                GenerateDefaultData.updateAccountType(dbHelper);

                // Runs after the account type update above, in that order.
                GenerateDefaultUserData.addFixedFINProductFundAccount(context);

            }
        };
    }

    private DbUpgrade upgradeV19() {
        return new DbUpgrade() {
            @Override
            public void updateStructure(final SQLiteDatabase sqLiteDatabase, final ConnectionSource connectionSource, final int oldVersion) throws SQLException {
                // Forms screen choices and the server's level and beans in bk_user_extra, the
                // transfer fee in bk_transfer_cycle. Tables created or rebuilt by an earlier step of
                // this run already have the columns, so each one is added only where it is missing.
                addColumnIfMissing(sqLiteDatabase, "bk_user_extra", "formbooks", "text");
                // Each call checks the table's current columns on its own, so this step can run on
                // any stored version.
                addColumnIfMissing(sqLiteDatabase, "bk_user_extra", "formmembers", "text");
                addColumnIfMissing(sqLiteDatabase, "bk_user_extra", "formshowpie", "integer default 1");
                addColumnIfMissing(sqLiteDatabase, "bk_user_extra", "userlevel", "integer default 0");
                addColumnIfMissing(sqLiteDatabase, "bk_user_extra", "userbeans", "text default '0'");
                addColumnIfMissing(sqLiteDatabase, "bk_transfer_cycle", "ipoundage", "double precision default 0");
            }

            @Override
            public void updateData(final DBHelper dbHelper, final int oldVersion, final int newVersion) throws SQLException {
            }
        };
    }

    private DbUpgrade upgradeV20() {
        return new DbUpgrade() {
            @Override
            public void updateStructure(final SQLiteDatabase sqLiteDatabase, final ConnectionSource connectionSource, final int oldVersion) throws SQLException {
            }

            @Override
            public void updateData(final DBHelper dbHelper, final int oldVersion, final int newVersion) throws SQLException {
                // The fixed-income bill types 15-22. Up to 18, upgradeV16 or upgradeV18 has
                // written every special bill type in this run already.
                if (oldVersion > 18) {
                    GenerateDefaultData.addUserBillTypeSpecialBillsOnUpgrade(dbHelper);
                }
            }
        };
    }

    /**
     * Table and column names are the fixed ones of the upgrade steps, never user input.
     */
    private static void addColumnIfMissing(final SQLiteDatabase db, final String table, final String column, final String definition) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
            final int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                // Compared without case, because SQLite column names ignore case.
                if (column.equalsIgnoreCase(cursor.getString(nameIndex))) {
                    // Returning inside the try still runs the finally block, which closes the
                    // cursor.
                    return;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The definition is inserted as it is, so it carries the type and any default, such as
        // integer default 1.
        db.execSQL("alter table " + table + " add column " + column + " " + definition);
    }

    @Override
    public void close() {
        // Closes the connection source first. Clearing the fields then makes every getter build a
        // new DAO on its next call instead of reusing one from the closed source.
        super.close();
        billTypeDao = null;
        fundAccountDao = null;
        userDao = null;
        userBillDao = null;
        userChargeDao = null;
        syncDao = null;
        chargeImageDao = null;
        autoConfigDao = null;
        budgetDao = null;
        booksTypeDao = null;
        remindDao = null;
        loanOwedDao = null;
        creditExtraDao = null;
        userExtraDao = null;
        searchHistoryDao = null;
        shareBooksDao = null;
        shareBooksFriendsMarksDao = null;
        shareBooksMemberDao = null;
        userBillTypeDao = null;
        recycleBinDao = null;
        oldRemindDao = null;
        memberDao = null;
        memberChargeDao = null;
        creditRepaymentDao = null;
        transferCycleDao = null;
        wishDao = null;
        wishChargeDao = null;
        fixedFinanceProductDao = null;
    }

    /**
     * Each getter follows this pattern. It builds the DAO from the current connection source on
     * the first call and keeps it until close. It takes no lock, so two threads calling it first
     * at the same moment may each call createDao.
     */
    public Dao<BillType, String> getBillTypeDao() throws SQLException {
        if (billTypeDao == null) {
            billTypeDao = DaoManager.createDao(getConnectionSource(), BillType.class);
        }
        return billTypeDao;
    }

    public Dao<FundAccount, String> getFundAccountDao() throws SQLException {
        if (fundAccountDao == null) {
            fundAccountDao = DaoManager.createDao(getConnectionSource(), FundAccount.class);
        }
        return fundAccountDao;
    }

    public Dao<User, String> getUserDao() throws SQLException {
        if (userDao == null) {
            userDao = DaoManager.createDao(getConnectionSource(), User.class);
        }
        return userDao;
    }

    public Dao<UserBill, String> getUserBillDao() throws SQLException {
        if (userBillDao == null) {
            userBillDao = DaoManager.createDao(getConnectionSource(), UserBill.class);
        }
        return userBillDao;
    }

    public Dao<UserCharge, String> getUserChargeDao() throws SQLException {
        if (userChargeDao == null) {
            userChargeDao = DaoManager.createDao(getConnectionSource(), UserCharge.class);
        }
        return userChargeDao;
    }

    public Dao<Sync, Long> getSyncDao() throws SQLException {
        if (syncDao == null) {
            syncDao = DaoManager.createDao(getConnectionSource(), Sync.class);
        }
        return syncDao;
    }

    public Dao<ChargeImage, String> getChargeImageDao() throws SQLException {
        if (chargeImageDao == null) {
            chargeImageDao = DaoManager.createDao(getConnectionSource(), ChargeImage.class);
        }
        return chargeImageDao;
    }

    public Dao<AutoConfig, String> getAutoConfigDao() throws SQLException {
        if (autoConfigDao == null) {
            autoConfigDao = DaoManager.createDao(getConnectionSource(), AutoConfig.class);
        }
        return autoConfigDao;
    }

    public Dao<Budget, String> getBudgetDao() throws SQLException {
        if (budgetDao == null) {
            budgetDao = DaoManager.createDao(getConnectionSource(), Budget.class);
        }
        return budgetDao;
    }

    @Deprecated
    public Dao<AccountRemind, String> getOldRemindDao() throws SQLException {
        if (oldRemindDao == null) {
            oldRemindDao = DaoManager.createDao(getConnectionSource(), AccountRemind.class);
        }
        return oldRemindDao;
    }

    public Dao<BooksType, String> getBooksTypeDao() throws SQLException {
        if (booksTypeDao == null) {
            booksTypeDao = DaoManager.createDao(getConnectionSource(), BooksType.class);
        }
        return booksTypeDao;
    }

    public Dao<Member, String> getMemberDao() throws SQLException {
        if (memberDao == null) {
            memberDao = DaoManager.createDao(getConnectionSource(), Member.class);
        }
        return memberDao;
    }

    public Dao<MemberCharge, String> getMemberChargeDao() throws SQLException {
        if (memberChargeDao == null) {
            memberChargeDao = DaoManager.createDao(getConnectionSource(), MemberCharge.class);
        }
        return memberChargeDao;
    }

    public Dao<Remind, String> getRemindDao() throws SQLException {
        if (remindDao == null) {
            remindDao = DaoManager.createDao(getConnectionSource(), Remind.class);
        }
        return remindDao;
    }

    /**
     * Serves the CreditExtra table that upgradeV6 creates.
     */
    public Dao<CreditExtra, String> getCreditDao() throws SQLException {
        if (creditExtraDao == null) {
            creditExtraDao = DaoManager.createDao(getConnectionSource(), CreditExtra.class);
        }
        return creditExtraDao;
    }

    /**
     * Serves the LoanOwed table, keyed by String.
     */
    public Dao<LoanOwed, String> getLoanOwedDao() throws SQLException {
        if (loanOwedDao == null) {
            loanOwedDao = DaoManager.createDao(getConnectionSource(), LoanOwed.class);
        }
        return loanOwedDao;
    }

    public Dao<UserExtra, String> getUserExtraDao() throws SQLException {
        if (userExtraDao == null) {
            userExtraDao = DaoManager.createDao(getConnectionSource(), UserExtra.class);
        }
        return userExtraDao;
    }

    public Dao<SearchHistory, Long> getSearchHistoryDao() throws SQLException {
        if (searchHistoryDao == null) {
            searchHistoryDao = DaoManager.createDao(getConnectionSource(), SearchHistory.class);
        }
        return searchHistoryDao;
    }

    public Dao<CreditRepayment, String> getCreditRepaymentDao() throws SQLException {
        if (creditRepaymentDao == null) {
            creditRepaymentDao = DaoManager.createDao(getConnectionSource(), CreditRepayment.class);
        }
        return creditRepaymentDao;
    }

    public Dao<TransferCycle, String> getTransferCycleDao() throws SQLException {
        if (transferCycleDao == null) {
            transferCycleDao = DaoManager.createDao(getConnectionSource(), TransferCycle.class);
        }
        return transferCycleDao;
    }

    public Dao<ShareBooks, String> getShareBooksDao() throws SQLException {
        if (shareBooksDao == null) {
            shareBooksDao = DaoManager.createDao(getConnectionSource(), ShareBooks.class);
        }
        return shareBooksDao;
    }

    public Dao<ShareBooksFriendsMark, String> getShareBooksFriendsMarksDao() throws SQLException {
        if (shareBooksFriendsMarksDao == null) {
            shareBooksFriendsMarksDao = DaoManager.createDao(getConnectionSource(), ShareBooksFriendsMark.class);
        }
        return shareBooksFriendsMarksDao;
    }

    public Dao<ShareBooksMember, String> getShareBooksMemberDao() throws SQLException {
        if (shareBooksMemberDao == null) {
            shareBooksMemberDao = DaoManager.createDao(getConnectionSource(), ShareBooksMember.class);
        }
        return shareBooksMemberDao;
    }

    public Dao<Wish, String> getWishDao() throws SQLException {
        if (wishDao == null) {
            wishDao = DaoManager.createDao(getConnectionSource(), Wish.class);
        }
        return wishDao;
    }

    /**
     * Returns the WishCharge DAO under this getter's name as it stands.
     */
    public Dao<WishCharge, String> getWishChargerDao() throws SQLException {
        if (wishChargeDao == null) {
            wishChargeDao = DaoManager.createDao(getConnectionSource(), WishCharge.class);
        }
        return wishChargeDao;
    }

    /**
     * Long-keyed, unlike most DAOs here, so callers pass a Long id.
     */
    public Dao<UserBillType, Long> getUserBillTypeDao() throws SQLException {
        if (userBillTypeDao == null) {
            userBillTypeDao = DaoManager.createDao(getConnectionSource(), UserBillType.class);
        }
        return userBillTypeDao;
    }

    public Dao<FixedFinanceProduct, String> getFixedFinanceProductDao() throws SQLException {
        if (fixedFinanceProductDao == null) {
            fixedFinanceProductDao = DaoManager.createDao(getConnectionSource(), FixedFinanceProduct.class);
        }
        return fixedFinanceProductDao;
    }

    /**
     * Serves the recycle-bin table that onCreate and upgradeV18 create.
     */
    public Dao<RecycleBin, String> getRecycleBinDao() throws SQLException {
        if (recycleBinDao == null) {
            recycleBinDao = DaoManager.createDao(getConnectionSource(), RecycleBin.class);
        }
        return recycleBinDao;
    }
}

/*
 * Runs account operations for one user at a time on the IntentService worker thread: the static
 * starters pack an action and extras into an Intent, and onHandleIntent resolves the user and
 * branches on that action. The main path is a sync round. It exports the rows changed since the
 * user's sync version to a JSON file and records a sync point, both under the database write lock.
 * It then zips and uploads the file with a hashed token, unpacks the server's reply and merges it
 * table by table, again under the write lock. Outcomes are reported only as objects posted to
 * JZApp.getSettings() or JZApp.getEBus(). State shared across calls lives in the static
 * syncingUserId and in the "userId", "appId", "accessToken", "SP_KEY_SYNC_ALL_NET" and
 * "SP_LAST_VERSION" preferences.
 */
package com.lormevio.accounting.sync;

import io.reactivex.Single;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import com.lormevio.accounting.AppEnv;
import com.lormevio.accounting.R;
import com.lormevio.accounting.data.BackupStream;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.GenerateDefaultUserData;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.dbDataCompat.LoanOwedDataUpgrade;
import com.lormevio.accounting.db.dbDataCompat.TransferChargeFixer;
import com.lormevio.accounting.db.dbDataCompat.UserBillTypeFixer;
import com.lormevio.accounting.event.MergeDataEvent;
import com.lormevio.accounting.event.SyncEvent;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.model.CodeMessage;
import com.lormevio.accounting.model.IdLabel;
import com.lormevio.accounting.model.IndexLabel;
import com.lormevio.accounting.model.UserChoice;
import com.lormevio.accounting.model.UserEntry;
import com.lormevio.accounting.model.UserItem;
import com.lormevio.accounting.model.UserSelectionState;
import com.lormevio.accounting.data.ApiResponse;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.UserDataDao;
import com.lormevio.accounting.service.UserService;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.ShareBookRemovalDialog;
import com.lormevio.accounting.util.Utility2;
import com.lormevio.accounting.util.ZipUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.youyu.yystat.StatHelper;

import retrofit2.Call;
import retrofit2.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class SyncService extends IntentService {

    /**
     * Each action string picks exactly one branch in onHandleIntent; each starter method sets
     * exactly one of them on its Intent.
     */
    private static final String ACTION_LOGOUT = "ACTION_DO_LOGOUT";

    private static final String ACTION_CHECK_USER = "ACTION_CHECK_USER";

    private static final String ACTION_CHECK_SYNC = "ACTION_CHECK_FOR_SYNC";

    private static final String ACTION_FORCE_SYNC = "ACTION_FORCE_SYNC";

    private static final String ACTION_REPULL_DATA = "ACTION_REPULL_ALL_DATA";

    private static final String ACTION_CLEAN_DATA = "ACTION_CLEAN_ALL_DATA";

    private static final String ACTION_MERGE_NO_LOGIN_DATA = "ACTION_MERGE_NO_LOGIN_USER_DATA";

    private static final String ACTION_PUSH_DATA = "ACTION_PUSH_ALL_DATA";

    private static final String ACTION_MERGE_BOOK = "ACTION_MERGE_ACCOUNT_BOOK";

    private static final String ACTION_MERGE_USER = "ACTION_MERGE_USER_DATA";

    /**
     * Source account id for ACTION_MERGE_USER; the target account travels in EXTRA_USER_ID.
     */
    private static final String EXTRA_MERGE_FROM_USER_ID = "PARAM_MERGE_FROM_USER_ID";

    /**
     * Read for every action; when absent or empty, loadUser falls back to the current user.
     */
    private static final String EXTRA_USER_ID = "PARAM_USER_ID";

    /**
     * Read with a default of true, so an intent without this extra merges by modify date.
     */
    private static final String EXTRA_MERGE_BY_MODIFY_DATE = "PARAM_MERGE_BY_MODIFY_DATE";

    /**
     * Range bounds travel as epoch milliseconds; 0 means no bound and is turned back into a null
     * Date on the worker side.
     */
    private static final String EXTRA_MERGE_DATE_START = "PARAM_MERGE_DATE_START";

    private static final String EXTRA_MERGE_DATE_END = "PARAM_MERGE_DATE_END";

    private static final String EXTRA_MERGE_OLD_BOOK_ID = "PARAM_MERGE_OLD_BOOKID";

    private static final String EXTRA_MERGE_NEW_BOOK_ID = "PARAM_MERGE_NEW_BOOKID";

    /**
     * unzipServerFile uses this suffix to pick the data file out of the server's zip.
     */
    private static final String JSON_SUFFIX = ".json";

    /**
     * Holds the id of the registered user whose sync is running; runSync sets it, onHandleIntent
     * resets it to null after each intent, and getSyncingUserId exposes it.
     */
    private static String syncingUserId = null;

    /**
     * No branch in onHandleIntent matches ACTION_CHECK_USER, so only the steps common to every
     * intent run: ensureUserLoaded, the duplicate-charge fix, loadUser and the reminder check.
     */
    public static void startCheckUser(Context context) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_CHECK_USER);
        context.startService(intent);
    }

    /**
     * Makes the given (just logged-in) user the one the service works for: loadCurrentUser reads
     * it back from the "userId" preference.
     */
    public static void bindUser(Context context, User user) {
        Utility2.saveString(context.getApplicationContext(), "userId", user.getUserId());
    }

    /**
     * Queues ACTION_LOGOUT without a user id, so the worker applies it to the current user.
     */
    public static void startLogout(Context context) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_LOGOUT);
        context.startService(intent);
    }

    /**
     * Queues a full re-download; the worker only proceeds for a registered user and reports
     * through CodeMessage.
     */
    public static void startRepullAllData(Context context, String userId) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_REPULL_DATA);
        intent.putExtra(EXTRA_USER_ID, userId);
        context.startService(intent);
    }

    /**
     * Queues ACTION_CLEAN_DATA; cleanAllData reports the result as an IdLabel on
     * JZApp.getSettings().
     */
    public static void startCleanAllData(Context context, String userId) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_CLEAN_DATA);
        intent.putExtra(EXTRA_USER_ID, userId);
        context.startService(intent);
    }

    /**
     * force selects ACTION_FORCE_SYNC, which skips the network-preference check that
     * ACTION_CHECK_SYNC applies before uploading images and syncing.
     */
    public static void startSync(Context context, boolean force, String userId) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(force ? ACTION_FORCE_SYNC : ACTION_CHECK_SYNC);
        intent.putExtra(EXTRA_USER_ID, userId);
        context.startService(intent);
    }

    /**
     * Non-forced sync, so the network preference and Wi-Fi state decide whether anything is
     * uploaded.
     */
    public static void startSync(Context context, String userId) {
        startSync(context, false, userId);
    }

    /**
     * Merges by modify date with no start or end bound.
     */
    public static void startMergeNoLoginData(Context context, String targetUserId) {
        startMergeNoLoginDataInRange(context, targetUserId, true, null, null);
    }

    /**
     * A null date is sent as 0 milliseconds, which the worker reads back as no bound.
     */
    public static void startMergeNoLoginDataInRange(Context context,
                                                    String targetUserId,
                                                    boolean byModify,
                                                    @Nullable Date startDate,
                                                    @Nullable Date endDate) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_MERGE_NO_LOGIN_DATA);
        intent.putExtra(EXTRA_USER_ID, targetUserId);
        intent.putExtra(EXTRA_MERGE_BY_MODIFY_DATE, byModify);
        intent.putExtra(EXTRA_MERGE_DATE_START, startDate == null ? 0 : startDate.getTime());
        intent.putExtra(EXTRA_MERGE_DATE_END, endDate == null ? 0 : endDate.getTime());
        context.startService(intent);
    }

    /**
     * Only the action is set; userId is not put on the intent, so the worker resolves the current
     * user through loadUser's empty-id path.
     */
    public static void startPushAllData(Context context, String userId) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_PUSH_DATA);
        context.startService(intent);
    }

    /** 退出登录 (DataCleanActivity: 格式化后账户失效时) */
    public static void logoutUser(Context context) {
        // Same as startLogout.
        startLogout(context);
    }

    /** 数据格式化：清空该用户本地和云端的数据，结果以 IdLabel 发到 JZApp.getSettings() */
    public static void formatData(Context context, String userId) {
        // Same as startCleanAllData.
        startCleanAllData(context, userId);
    }

    /**
     * Stops the service; intents still queued are dropped (used when the login has expired or the
     * user logs out).
     */
    public static void stopSync(Context context) {
        context.stopService(new Intent(context, SyncService.class));
    }

    /**
     * Both book ids are checked for emptiness on the worker side; either empty posts
     * IndexLabel(-1) and skips the merge.
     */
    public static void startMergeAccountBook(Context context, String userId, String oldBookId, String newBookId) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_MERGE_BOOK);
        intent.putExtra(EXTRA_USER_ID, userId);
        intent.putExtra(EXTRA_MERGE_OLD_BOOK_ID, oldBookId);
        intent.putExtra(EXTRA_MERGE_NEW_BOOK_ID, newBookId);
        context.startService(intent);
    }

    /**
     * 绑定合并：把 fromUserId 的本地数据并入 toUserId，结果以 MergeDataEvent 发到 JZApp.getEBus()
     */
    public static void startMerge(Context context, String fromUserId, String toUserId) {
        // toUserId goes in the common user extra, so onHandleIntent loads the target account as
        // the user and mergeUser receives the source id separately.
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_MERGE_USER);
        intent.putExtra(EXTRA_USER_ID, toUserId);
        intent.putExtra(EXTRA_MERGE_FROM_USER_ID, fromUserId);
        context.startService(intent);
    }

    /**
     * Used from the worker thread and from the Rx callbacks of the methods below.
     */
    private Logger logger = new Logger();

    public SyncService() {
        // IntentService uses this name for its single worker thread, which handles queued intents
        // one at a time.
        super("SyncService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent carries no action and is ignored, including the reset of syncingUserId
        // below.
        if (intent != null) {
            // Ensures JZApp holds a current user before loadUser, whose empty-id path reads
            // JZApp.loadCurrentUser.
            ensureUserLoaded();

            // Runs before every action, so every branch below sees charges after this fix.
            UserBillTypeFixer.duplicateChargeFix(this);

            // May be null, for example for logout and push intents, in which case the current user
            // is used.
            String userId = intent.getStringExtra(EXTRA_USER_ID);
            loadUser(userId)
                    .subscribe(new Consumer<User>() {
                        @Override
                        public void accept(User user) throws Exception {
                            // Periodic path: images and the server sync run only when
                            // isSyncAllNetEnabled allows, but the local generators below run
                            // regardless of the network.
                            if (ACTION_CHECK_SYNC.equals(intent.getAction())) {
                                boolean canSync = isSyncAllNetEnabled();
                                if (canSync) {
                                    ImageSyncService.startUploadImage(getApplicationContext());
                                }

                                // Each generator returns how many records it touched and the
                                // counts are summed; for example 2 charges, 0 budgets, 1 transfer
                                // and 0 flows give 3, which is above 0 and posts a UserEntry so
                                // views refresh.
                                AutoChargeSyncer AutoChargeSyncer = new AutoChargeSyncer();
                                int affected = AutoChargeSyncer.generateCharges(getApplicationContext(), user);
                                affected += BudgetSyncHelper.renewBudgets(getApplicationContext(), user);
                                affected += TransferRecordGenerator.addTransferRecords(getApplicationContext(), user);
                                affected += FixedFinanceFlowGenerator.generateFixedFinanceFlows(getApplicationContext(), user);
                                if (affected > 0) {
                                    JZApp.getSettings().post(new UserEntry(user));
                                }

                                if (canSync) {
                                    runSync(user);
                                }
                            } else if (ACTION_FORCE_SYNC.equals(intent.getAction())) {
                                // Forced path: the same steps as the periodic one but without any
                                // network-preference check.
                                ImageSyncService.startUploadImage(getApplicationContext());

                                AutoChargeSyncer AutoChargeSyncer = new AutoChargeSyncer();
                                int affected = AutoChargeSyncer.generateCharges(getApplicationContext(), user);
                                affected += BudgetSyncHelper.renewBudgets(getApplicationContext(), user);
                                affected += TransferRecordGenerator.addTransferRecords(getApplicationContext(), user);
                                affected += FixedFinanceFlowGenerator.generateFixedFinanceFlows(getApplicationContext(), user);
                                if (affected > 0) {
                                    JZApp.getSettings().post(new UserEntry(user));
                                }

                                runSync(user);
                            } else if (ACTION_LOGOUT.equals(intent.getAction())) {
                                logout(user);
                            } else if (ACTION_REPULL_DATA.equals(intent.getAction())) {
                                repullAllData(user);
                            } else if (ACTION_CLEAN_DATA.equals(intent.getAction())) {
                                cleanAllData(user);
                            } else if (ACTION_MERGE_NO_LOGIN_DATA.equals(intent.getAction())) {
                                // Defaults match the starters: modify-date mode, and 0 for a
                                // missing bound, which becomes a null Date.
                                boolean byModify = intent.getBooleanExtra(EXTRA_MERGE_BY_MODIFY_DATE, true);
                                long startMills = intent.getLongExtra(EXTRA_MERGE_DATE_START, 0);
                                long endMills = intent.getLongExtra(EXTRA_MERGE_DATE_END, 0);
                                Date startDate = startMills == 0 ? null : new Date(startMills);
                                Date endDate = endMills == 0 ? null : new Date(endMills);
                                UserAccountMergeHelper mergeHelper = new UserAccountMergeHelper(getApplicationContext());
                                boolean merged = mergeHelper.mergeNoLoginUserData(user, byModify, startDate, endDate);
                                // Only a merge that changed something triggers a refresh and a
                                // sync that uploads the merged records.
                                if (merged) {
                                    JZApp.getSettings().post(new UserEntry(user));
                                    runSync(user);
                                }
                            } else if (ACTION_PUSH_DATA.equals(intent.getAction())) {
                                // Wipes and resyncs only if the user has synced before; see
                                // forceSyncIfDirty.
                                forceSyncIfDirty(user);
                            } else if (ACTION_MERGE_BOOK.equals(intent.getAction())) {
                                String oldBookId = intent.getStringExtra(EXTRA_MERGE_OLD_BOOK_ID);
                                String newBookId = intent.getStringExtra(EXTRA_MERGE_NEW_BOOK_ID);
                                if (TextUtils.isEmpty(oldBookId) || TextUtils.isEmpty(newBookId)) {
                                    JZApp.getSettings().post(new IndexLabel(-1, "账本id异常"));
                                    // Returning from accept skips AccountRemindService.startCheck
                                    // for this intent.
                                    return;
                                }
                                mergeAccountBook(user, oldBookId, newBookId);
                            } else if (ACTION_MERGE_USER.equals(intent.getAction())) {
                                mergeUser(intent.getStringExtra(EXTRA_MERGE_FROM_USER_ID), user);
                            }
                            // Reached after every branch except the early return for bad book ids.
                            AccountRemindService.startCheck(getApplicationContext());
                        }
                    });
            // Cleared once per handled intent after the subscribe call returns.
            syncingUserId = null;
        }
    }

    /**
     * Posts IndexLabel(1, "") plus a UserEntry when the DAO reports success; a false result or an
     * error both post IndexLabel(-1) with the same message, and an error is also logged.
     */
    private void mergeAccountBook(final User user, String oldBookId, String newBookId) {
        final Context context = getApplicationContext();
        DaoManager2.getInstance()
                .getBooksTypeDao()
                .mergeAccountBook(context, user, oldBookId, newBookId)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        if (aBoolean) {
                            JZApp.getSettings().post(new IndexLabel(1, ""));
                            JZApp.getSettings().post(new UserEntry(user));
                        } else {
                            JZApp.getSettings().post(new IndexLabel(-1, "合并失败"));
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        JZApp.getSettings().post(new IndexLabel(-1, "合并失败"));
                        logger.error("mergeAccountBook failed ", throwable);
                    }
                });
    }

    /**
     * Reports only through MergeDataEvent on JZApp.getEBus(): false for an empty source id, a
     * source equal to the target, or any failure, and true after the tables are merged.
     */
    private void mergeUser(String fromUserId, final User toUser) {
        final Context context = getApplicationContext();
        final UserAccountMergeHelper mergeHelper = new UserAccountMergeHelper(context);
        // Merging an account into itself is refused before any database work.
        if (TextUtils.isEmpty(fromUserId) || fromUserId.equals(toUser.getUserId())) {
            JZApp.getEBus().post(new MergeDataEvent(false));
            return;
        }
        // Loads the source account first; an error from this lookup goes to the same failure
        // consumer as an error from the merge.
        DaoManager2.getInstance().getUserService().getUser(context, fromUserId)
                .flatMap(new Function<User, Single<Integer>>() {
                    @Override
                    public Single<Integer> apply(User fromUser) {
                        // All of the other account's records, whatever their date.
                        return mergeHelper.mergeUserDataTables(context, fromUser, toUser, false, new Date(0), null);
                    }
                })
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer count) throws Exception {
                        // The merge helper's temporary tables are dropped on both the success and
                        // the error path, so neither path leaves them behind.
                        UserAccountMergeHelper.dropTmpTables(DBHelper.getInstance(context).getWritableDatabase());
                        JZApp.getSettings().post(new UserEntry(toUser));
                        JZApp.getEBus().post(new MergeDataEvent(true));
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        UserAccountMergeHelper.dropTmpTables(DBHelper.getInstance(context).getWritableDatabase());
                        logger.error("merge user data failed!", throwable);
                        JZApp.getEBus().post(new MergeDataEvent(false));
                    }
                });
    }

    /**
     * An empty or null id resolves to JZApp's current user, read right away and wrapped in
     * Single.just; any other id is looked up through UserService.
     */
    private Single<User> loadUser(String userId) {
        Single<User> obs;
        if (TextUtils.isEmpty(userId)) {
            obs = Single.just(JZApp.loadCurrentUser());
        } else {

            obs = DaoManager2.getInstance().getUserService().getUser(getApplicationContext(), userId);
        }
        return obs;
    }

    private boolean isSyncAllNetEnabled() {
        // The preference is kept as a string; a missing or empty value is written back as "true"
        // once, so later reads find it set.
        String allNet = Utility2.getString(this, "SP_KEY_SYNC_ALL_NET");
        if (TextUtils.isEmpty(allNet)) {
            // 默认为true
            allNet = String.valueOf(true);
            Utility2.saveString(this, "SP_KEY_SYNC_ALL_NET", allNet);
        }
        // Allows sync when the preference is true or the device is on Wi-Fi; for example "false"
        // on mobile data gives false, and "false" on Wi-Fi gives true.
        return Boolean.valueOf(allNet)
                || Utility2.isWifiConnected(this);
    }

    /**
     * For a registered user, switches the current user to the no-login user, or to the default
     * user if there is none, then clears the stored credentials and announces the current user.
     */
    private void logout(User user) {
        if (user.isUserRegistered()) {
            final UserService userService = DaoManager2
                    .getInstance()
                    .getUserService();
            userService.getNoLoginUser(this)
                    .flatMap(new Function<User, Single<User>>() {
                        @Override
                        public Single<User> apply(User user) throws Exception {
                            // This parameter shadows the outer user; a null no-login user falls
                            // back to getDefaultUser.
                            if (user == null)
                                return userService.getDefaultUser(getApplicationContext());
                            else
                                return Single.just(user);
                        }
                    })
                    .subscribe(new Consumer<User>() {
                        @Override
                        public void accept(User user) throws Exception {
                            if (user != null) {
                                JZApp.setCurrentUser(user);
                            } else {
                                throw new RuntimeException("无法创建新用户！");
                            }
                        }
                    });
        }

        // Clearing "userId" means the static loadCurrentUser no longer finds the logged-out
        // account through this preference.
        Utility2.saveString(getApplicationContext(), "userId", (String) null);
        Utility2.saveString(getApplicationContext(), "appId", (String) null);
        Utility2.saveString(getApplicationContext(), "accessToken", (String) null);

        // Posts the user JZApp holds at this point, then marks it as the selected user.
        JZApp.getSettings().post(new UserEntry(JZApp.loadCurrentUser()));
        JZApp.getSettings().post(new UserSelectionState(JZApp.loadCurrentUser())
                .setSelected(true));
        // runSync is given the new current user; for an unregistered user it only posts the
        // not-logged-in hint.
        runSync(JZApp.loadCurrentUser());
        // Reminders and the signature service are refreshed for the user that is now current.
        AccountRemindService.startCheck(getApplicationContext());
        SignatureService.startSignature(this);
    }

    /**
     * Does nothing when JZApp already holds a user; a null result or a lookup error ends in a
     * RuntimeException.
     */
    private void ensureUserLoaded() {
        if (JZApp.getCurrentUser() == null) {
            loadCurrentUser(this)
                    .subscribe(new Consumer<User>() {
                        @Override
                        public void accept(User user) throws Exception {
                            if (user != null) {
                                JZApp.setCurrentUser(user);
                                // Announces the restored user so listeners can select it.
                                JZApp.getSettings().post(new UserSelectionState(user));
                            } else {
                                throw new RuntimeException("无法创建用户！");
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            throw new RuntimeException("无法创建用户！", throwable);
                        }
                    });
        }
    }

    /**
     * Reads the id saved by bindUser; if the lookup by that id fails, the no-login user is used.
     */
    public static Single<User> loadCurrentUser(Context context) {
        String userId = Utility2.getString(context, "userId");
        UserService userService = DaoManager2
                .getInstance()
                .getUserService();
        Context appContext = context.getApplicationContext();
        return userService
                .getUser(appContext, userId)
                .onErrorResumeNext(userService.getNoLoginUser(appContext));
    }

    /**
     * An unregistered user only gets a UserItem with code 0 and the not-logged-in hint; a
     * registered user goes through the full sync round, with results posted as UserEntry or
     * UserItem and a SyncEvent.
     */
    private void runSync(User user) {
        if (!user.isUserRegistered()) {
            JZApp.getSettings().post(new UserItem(user, 0, getString(R.string.hint_no_login_sync_err)));
        } else {
            // Published through getSyncingUserId while this round runs.
            syncingUserId = user.getUserId();
            // UserChoice marks the start of a sync round for listeners.
            JZApp.getSettings().post(new UserChoice(user));
            final String lastVersionName = Utility2.getString(getApplicationContext(), "SP_LAST_VERSION");
            // The whole Sync table is emptied once per stored version name; the finally block
            // saves the name even when the delete fails, so the delete is not retried on later
            // rounds.
            if (!"2.8.2".equals(lastVersionName)) {
                try {
                    // 版本变化后只执行一次：清空同步记录
                    DBHelper.getInstance(getApplicationContext())
                            .getSyncDao()
                            .deleteBuilder().delete();
                } catch (SQLException e) {
                    logger.error("after upgrade, clear Sync record failed!", e);
                } finally {
                    Utility2.saveString(getApplicationContext(), "SP_LAST_VERSION", "2.8.2");
                }
            }

            try {
                UserDataDao configDao = DaoManager2
                        .getInstance()
                        .getUserDataDao();
                // The last sync timestamp and the sync version are both read per user;
                // syncWithServer uses the first to stamp this round and the second to choose which
                // rows to export.
                final long lastSyncTime = configDao.loadVersionTimestamp(this, user.getUserId());
                long syncVersion = configDao.getVersionNumber(this, user.getUserId());

                logger.debug("SyncService start sync \nsyncVersion->%d\nuser->%s\nversionCode->%d\nversionName->%s\nbuildType->%s\nflavor->%s\ndomain->%s",
                        syncVersion,
                        user.toString(),
                        68,
                        "2.8.2",
                        "release",
                        "闪电记账",
                        com.lormevio.accounting.util.AppConfig.getDomain());
                //开始同步
                boolean synced = syncWithServer(user, syncVersion, lastSyncTime);
                // 同步完成后进行数据升级
                try {
                    // A SQLException from the data fixes is only logged and leaves synced as it
                    // is; other exceptions reach the outer catch and mark the round as failed.
                    runDataUpgrade(user);
                } catch (SQLException e) {
                    logger.error("dataFixAfterSync failed!", e);
                }

                // On success listeners get a UserEntry; on a false merge they get a UserItem with
                // code 0 and an empty message.
                if (synced) {
                    JZApp.getSettings().post(new UserEntry(user));
                } else {
                    JZApp.getSettings().post(new UserItem(user, 0, ""));
                }
                // SyncEvent carries 1 for success and 0 otherwise, along with the user id.
                JZApp.getEBus().post(new SyncEvent(synced ? 1 : 0, user.getUserId()));
                // The selection is re-posted only when the synced user is still JZApp's current
                // user.
                if (user.getUserId().equals(JZApp.loadCurrentUser().getUserId())) {
                    JZApp.getSettings().post(new UserSelectionState(JZApp.loadCurrentUser()));
                }

                ShareBookRemovalDialog.showRemovedShareBooksDialog(getApplicationContext());
            } catch (Exception e) {
                // Every failure of the round lands here, including a SyncException thrown from the
                // upload, the unzip or the merge.
                logger.error("sync failed with unCatch exception", e);
                StatHelper.logEvent(getApplicationContext(), "sync_failed", e.getMessage());

                // A SyncException carries the server's or this class's code, for example -1 for
                // network errors; any other exception is reported with code 0.
                if (e instanceof SyncException) {
                    JZApp.getSettings().post(new UserItem(user, ((SyncException) e).code, e.getMessage()));
                } else {
                    JZApp.getSettings().post(new UserItem(user, 0, e.getMessage()));
                }
                JZApp.getEBus().post(new SyncEvent(0, user.getUserId()));
            } finally {
                // mergeOnLogin runs whether the round succeeded or threw.
                UserAccountMergeHelper mergeHelper = new UserAccountMergeHelper(getApplicationContext());
                mergeHelper.mergeOnLogin(user);
            }
        }
    }

    /**
     * Applies the post-sync data fixes in a fixed order; only checkUpgradeV8UserBill and the raw
     * bill-id update catch their own errors, and any other failure stops the remaining steps and
     * propagates.
     */
    private void runDataUpgrade(User user) throws SQLException {

        // 数据更新要使用的版本时间戳应为最新更新时间戳 + 1
        long versionTimestamp = DaoManager2.getInstance().getUserDataDao().loadVersionTimestamp(this, user.getUserId()) + 1;

        DBHelper dbHelper = DBHelper.getInstance(this);
        try {
            GenerateDefaultUserData.checkUpgradeV8UserBill(dbHelper, user, versionTimestamp);
        } catch (Exception e) {
            logger.error("checkUpgradeV8UserBill failed!", e);
        }
        // Charges are generated again after the server's records have been merged.
        new AutoChargeSyncer().generateCharges(this, user);
        GenerateDefaultUserData.setupUserChargeClientDate(dbHelper);
        GenerateDefaultUserData.setupUserChargeDetailTime(dbHelper);
        GenerateDefaultUserData.updateV8LoanOwedCharge(dbHelper, versionTimestamp);
        GenerateDefaultUserData.updateV8LoanOwedAccountColor(dbHelper, versionTimestamp);
        GenerateDefaultUserData.updateV8LoanOwedChargeItem(dbHelper, versionTimestamp);
        TransferChargeFixer.fixTransferCharge(this, user.getUserId(), versionTimestamp);
        GenerateDefaultUserData.fixOldBkAaDelete(this, versionTimestamp);
        GenerateDefaultUserData.fixLownChargeDelete(this, versionTimestamp);
        GenerateDefaultUserData.upgradeV12FundAccountData(this);
        GenerateDefaultUserData.upgradeV15FundAccountData(this);
        GenerateDefaultUserData.updateV17FundAccount(this);
        GenerateDefaultUserData.checkAndGenerateShareBookUserBill(this, user.getUserId(),versionTimestamp);
        GenerateDefaultUserData.add260ExtraRemindForAllUser(this);
        // 清空账单类型id长度小于4（13、14除外）的流水的账本id，失败时忽略
        try {
            // The user id is bound as a query parameter, so only this user's charges change.
            dbHelper.getUserChargeDao()
                    .executeRaw("update bk_user_charge set cbooksid = null where length(ibillid) < 4 and ibillid != 13 and ibillid != 14 and cuserid = ?"
                    , user.getUserId());
        } catch (Exception ignored) {}

        LoanOwedDataUpgrade.upgradeLoanOwed(this,user);
        LoanOwedDataUpgrade.loanJMoneyReCalculate(this, user.getUserId(), versionTimestamp);

        GenerateDefaultUserData.addFixedFINProductFundAccount(this);
        UserBillTypeFixer.losingUserBillTypeFix(this,user.getUserId(),versionTimestamp);
    }

    /**
     * 与服务器同步
     *
     * @param user          用户
     * @param syncVersion   版本号
     * @param lastSyncStamp 上次同步时间戳
     */
    private boolean syncWithServer(User user, long syncVersion, long lastSyncStamp) {
        // This round's stamp is the last sync timestamp plus 2; for example 5000 gives 5002, used
        // both for the upload record below and as the merge's versionTimestamp.
        long currentStamp = lastSyncStamp + 2;
        //生成同步文件
        DBHelper dbHelper = DBHelper.getInstance(this);
        File syncFile;
        // Export and the sync record run under the database write lock, so no other writer can
        // change rows between reading them for the file and recording the sync point.
        dbHelper.getWriteLock().lock();
        try {
            //导出数据到文件
            syncFile = exportSyncData(user, syncVersion);

            // With type 1, this adds a sync record at currentStamp for this upload; a result of
            // zero is only logged and the upload still goes ahead.
            long deleteCount = DaoManager2
                    .getInstance()
                    .getUserDataDao()
                    .addSyncRecord(this, user, currentStamp, 1);
            if (deleteCount == 0) {
                logger.error("添加同步记录失败！");
            }
        } finally {
            // Released before the zip and the network call, so other writers can continue during
            // the upload.
            dbHelper.getWriteLock().unlock();
        }

        //压缩同步文件
        File compressedFile = new File(syncFile.getAbsolutePath().replace(".json", ".zip"));
        try {
            ZipUtil.zipFilesWithComment(compressedFile, "同步文件", syncFile);
            // AppEnv.keepSyncFile keeps the raw JSON on disk; otherwise only the zip remains.
            if (!AppEnv.keepSyncFile) {
                syncFile.delete();
            }
        } catch (IOException e) {
            logger.error("zip sync file failed!");
            throw new SyncException(-1, "压缩同步文件失败！");
        }

        //上传同步文件并获取服务器返回文件
        File serverFile = uploadSyncFile(user, syncVersion, compressedFile);
        // 上传完立即删除已压缩同步文件
        compressedFile.delete();

        File jsonFile = unzipServerFile(serverFile);
        // The downloaded file is deleted when unzipping produced a separate JSON file or nothing
        // usable; it is kept only when unzipServerFile returned that same file because it was not
        // a zip.
        if (jsonFile == null || !jsonFile.getPath().equals(serverFile.getPath())) {
            serverFile.delete();
        }

        //合并服务器端数据
        return mergeData(jsonFile, user, currentStamp, false, syncVersion);
    }

    /**
     * Sends the zip as a multipart "file" part with identifying fields and a hashed token, then
     * streams the reply to cache/server.zip; every I/O failure becomes a SyncException with code
     * -1.
     */
    private File uploadSyncFile(User user, long syncVersion, File zipFile) {
        long t = System.currentTimeMillis();
        String uuid = Utility2.getDeviceId2(getApplicationContext());
        if (TextUtils.isEmpty(uuid)) {
            // An empty device id is sent, and hashed, as an empty string.
            uuid = "";
        }
        //压缩文件的md5
        String md5 = ZipUtil.getFileMd5(zipFile);
        String utmSource = Utility2.getSource(this);
        //token规则：userid+uuid+currentTimeMillis+utm_source+syncVersion+accountbook
        String key = user.getUserId() + uuid + t + utmSource + syncVersion + "accountbook";
        String token = Utility2.computeHash(key, false);
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", zipFile.getName(),
                RequestBody.create(MediaType.parse("application/zip"), zipFile));

        //使用retrofit发送请求
        Call<ResponseBody> call = JZApp.getApiService()
                .uploadSync(user.getUserId(), uuid, t, android.net.Uri.encode(utmSource), syncVersion, md5, token, body);

        try {
            Response<ResponseBody> response = call.execute();
            // 返回json或html时视为同步异常
            String type = response.headers().get("Content-Type");
            // A successful sync reply is expected to be a zip; a JSON or HTML content type is read
            // as an error page, and its body text is put in the exception message.
            if (type != null && (type.contains("json") || type.contains("html"))) {
                throw new SyncException(-1, String.format(Locale.getDefault(),
                        "同步异常code=%d,desc=%s\n%s", response.code(),
                        response.message(),
                        response.body() == null ? "" : response.body().string()));
            }

            //读取响应到文件
            InputStream in = response.body().byteStream();
            File syncFile = new File(getCacheDir(), "server.zip");
            // Opened with append false, so each round overwrites the previous server.zip.
            FileOutputStream out = new FileOutputStream(syncFile, false);
            final int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];
            int numReads;
            while ((numReads = in.read(buffer, 0, bufferSize)) != -1) {
                out.write(buffer, 0, numReads);
            }
            out.flush();
            Utility2.closeQuietly(in);
            Utility2.closeQuietly(out);

            return syncFile;
        } catch (SocketTimeoutException e) {
            // 连接超时
            throw new SyncException(-1, "连接超时，请检查网络连接！");
        } catch (SocketException e) {
            // 权限问题，无法连接
            if (e.getMessage() != null && e.getMessage().contains("Permission denied")) {
                throw new SyncException(-1, "没有联网权限，无法同步！");
            } else {
                throw new SyncException(-1, "连接失败，请重试！\n" + e.getMessage());
            }
        } catch (UnknownHostException e) {
            // 无法连接到服务器
            throw new SyncException(-1, "无法连接到服务器，请检查网络连接！");
        } catch (IOException e) {
            logger.error("sync execute call failed", e);
            throw new SyncException(-1, "同步失败，请重试！\n" + e.getMessage());
        } finally {
            // Logs the elapsed time on success and on every failure path.
            t = System.currentTimeMillis() - t;
            logger.info("server execute cost time %dms", t);
        }
    }

    /**
     * Unpacks the server reply into cache/unZipDir and returns the first JSON file in it; returns
     * the input file unchanged when it cannot be unzipped, and null when the zip holds no JSON
     * file.
     */
    private File unzipServerFile(File zipFile) {
        File unzipTempDir = new File(getCacheDir(), "unZipDir");
        if (!unzipTempDir.isDirectory()) {
            unzipTempDir.mkdirs();
        } else {
            // 清空解压目录中遗留的文件
            File[] oldFiles = unzipTempDir.listFiles();
            for (File f : oldFiles) {
                f.delete();
            }
        }

        try {
            //尝试解压文件，如果解压失败就当原始文件处理
            ZipUtil.unzip(zipFile, unzipTempDir);
            File[] files = unzipTempDir.listFiles();
            //遍历解压目录，返回第一个json文件，其它文件直接删除
            for (File f : files) {
                if (f.isFile() && f.getName().endsWith(JSON_SUFFIX)) {
                    zipFile = f;
                    return zipFile;
                }
                f.delete();
            }
            logger.error("Could't find *%s file from server zip file. No json file ?", JSON_SUFFIX);
            zipFile = null;
        } catch (Throwable ignored) {
            // Any failure, including a non-zip reply, falls through and returns the original file.
            logger.error("not a zip file, just return this file!");
        }

        return zipFile;
    }

    private File createSyncFile() {
        // Names the file after the current time to the second; two calls within the same second
        // produce the same path.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA);
        String timeDesc = format.format(new Date());
        String fileName = String.format("sync_%s.json", timeDesc);
        return new File(getCacheDir(), fileName);
    }

    /**
     * Writes code 1 and then, per table, the rows that queryForSync returns for this user and
     * syncVersion into a new JSON file; on failure the writer is closed and the error is rethrown
     * as a RuntimeException.
     */
    private File exportSyncData(User user, long syncVersion) {
        File syncFile = createSyncFile();
        DaoManager2 daoManager = DaoManager2.getInstance();
        Context context = getApplicationContext();
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
                .create();
        BackupStream stream = null;
        try {
            stream = new BackupStream(syncFile, gson, false);
            // mergeData treats a code of 1 in a file's header as success, the same code written
            // here.
            stream.writeCode(1);

            stream.writeUsers(daoManager.getUserService().queryForSync(context, user, syncVersion));
            stream.writeUserBillTypes(daoManager.getUserBillTypeService().queryForSync(context, user, syncVersion));
            stream.writeFundAccounts(daoManager.getAccountDao().queryForSync(context, user, syncVersion));
            stream.writeUserCharges(daoManager.getLedgerDao().queryForSync(context, user, syncVersion));
            stream.writeAutoConfigs(daoManager.getAutoConfigDao().queryForSync(context, user, syncVersion));
            stream.writeBudgets(daoManager.getBudgetDao().queryForSync(context, user, syncVersion));
            stream.writeBooksTypes(daoManager.getBooksTypeDao().queryForSync(context, user, syncVersion));

            stream.writeMembers(daoManager.getMemberDao().queryForSync(context, user, syncVersion));
            stream.writeMemberCharges(daoManager.getMemberChargeDao().queryForSync(context, user, syncVersion));

            stream.writeReminds(daoManager.getRemindDao().queryForSync(context, user, syncVersion));
            stream.writeCreditExtras(daoManager.getCreditExtraDao().queryForSync(context, user, syncVersion));
            stream.writeLoans(daoManager.getLoanOwedDao().queryForSync(context, user, syncVersion));
            stream.writeCreditRepayments(daoManager.getRepaymentDao().queryForSync(context, user, syncVersion));
            stream.writeTransferCycles(daoManager.getTransferCycleDao().queryForSync(context, user, syncVersion));

            stream.writeShareBooks(daoManager.getShareBooksDao().queryForSync(context, user, syncVersion));
            stream.writeShareBooksFriendsMarks(daoManager.getShareBooksFriendsMarkDao().queryForSync(context, user, syncVersion));

            stream.writeWishes(daoManager.getWishDao().queryForSync(context, user, syncVersion));
            stream.writeWishCharges(daoManager.getWishChargeDao().queryForSync(context, user, syncVersion));

            stream.writeRecycleBins(daoManager.getRecycleBinDao().queryForSync(context, user, syncVersion));

            stream.writeFixedFinanceProducts(daoManager.getFixedFinanceProductDao().queryForSync(context,user,syncVersion));

        } catch (Exception e) {
            if (stream != null) {
                stream.closeWriter();
            }
            throw new RuntimeException(e);
        } finally {
            if (stream != null) {
                try {
                    // finishWriting runs on both paths, including after closeWriter on failure;
                    // its IOException is ignored.
                    stream.finishWriting();
                } catch (IOException ignored) {
                }
            }
        }
        return syncFile;
    }


    /**
     * versionTimestamp is the stamp passed to each table merge, timestamp is where
     * deleteSyncRecordsSince starts, and fullPull wipes the user's tables before merging; the
     * result is true only when every table merged.
     */
    private boolean mergeData(File dataFile, User user, long versionTimestamp,
                              boolean fullPull, long timestamp) {
        BackupStream stream;
        try {
            Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
                    .create();
            stream = new BackupStream(dataFile, gson, true);
            // A header code other than 1 means the server refused the round; code -2000 also
            // starts forceSyncIfDirty, and the code and description are thrown as a SyncException.
            if (stream.readCode() != 1) {
                logger.error("mergeData failed! server code = %d, desc = %s",
                        stream.readCode(), stream.readDesc());
                if (stream.readCode() == -2000) {
                    forceSyncIfDirty(user);
                }
                // 同步异常
                throw new SyncException(stream.readCode(), stream.readDesc());
            }
        } catch (Exception e) {
            // Header problems are thrown before the write lock is taken, so the finally block
            // below only unlocks a lock this call holds.
            if (e instanceof SyncException) {
                throw (SyncException) e;
            }
            if (e instanceof JsonSyntaxException) {
                throw new SyncException(-1, "同步文件格式异常！");
            } else {
                throw new RuntimeException(e);
            }
        }

        //加写锁
        DBHelper dbHelper = DBHelper.getInstance(this);
        dbHelper.getWriteLock().lock();
        try {
            try {
                if (fullPull) {
                    // A full pull removes all of the user's local rows first, so the server's copy
                    // replaces them.
                    dropUserData(user);
                }
                DaoManager2 daoManager = DaoManager2.getInstance();

                // The server's new version; each table merge receives it, and it becomes the sync
                // record on success.
                long newVersion = stream.readSyncVersion();

                Context context = getApplicationContext();
                boolean merged = true;

                // Restoring the user row does not count toward merged.
                daoManager.getUserService().restoreUsers(context, stream.readUsers());

                // The non-short-circuit & runs every table merge even after one fails; for example
                // bill types false and books true leave merged false, but both merges still run.
                merged = merged & daoManager.getUserBillTypeService().mergeForSync(context, stream.readUserBillTypes(),
                        versionTimestamp, newVersion);
                merged = merged & daoManager.getBooksTypeDao().mergeForSync(context, user, stream.readBooksTypes(),
                        versionTimestamp, newVersion);
                // Kept separately because charges and member charges depend on the accounts.
                boolean fundAccountsMerged = daoManager.getAccountDao().mergeForSync(context, stream.readFundAccounts(),
                        versionTimestamp, newVersion);
                merged = merged & fundAccountsMerged;
                merged = merged & daoManager.getAutoConfigDao().mergeForSync(context, stream.readAutoConfigs(),
                        versionTimestamp, newVersion);
                merged = merged & daoManager.getBudgetDao().mergeForSync(context, stream.readBudgets(),
                        versionTimestamp, newVersion);
                merged = merged & daoManager.getMemberDao().mergeForSync(context, stream.readMembers(),
                        versionTimestamp, newVersion);
                merged = merged & daoManager.getRemindDao().mergeForSync(context, stream.readReminds(),
                        versionTimestamp, newVersion);
                merged = merged & daoManager.getCreditExtraDao().mergeForSync(context, stream.readCreditExtras(),
                        versionTimestamp, newVersion);
                merged = merged & daoManager.getLoanOwedDao().mergeForSync(context, stream.readLoans(),
                        versionTimestamp, newVersion);
                merged = merged & daoManager.getRepaymentDao().mergeForSync(context, stream.readCreditRepayments(),
                        versionTimestamp, newVersion);
                merged = merged & daoManager.getTransferCycleDao().mergeForSync(context, stream.readTransferCycles(),
                        versionTimestamp, newVersion);

                merged = merged & daoManager.getShareBooksFriendsMarkDao().mergeForSync(context, stream.readShareBooksFriendsMarks(),
                        versionTimestamp, newVersion);
                merged = merged & daoManager.getShareBooksDao().mergeForSync(context, user, stream.readShareBooks(),
                        stream.readShareBooksMembers(), versionTimestamp, newVersion);

                merged = merged & daoManager.getWishDao().mergeForSync(context, stream.readWishes(),
                        versionTimestamp, newVersion);
                merged = merged & daoManager.getWishChargeDao().mergeForSync(context, stream.readWishCharges(),
                        versionTimestamp, newVersion);

                merged = merged & daoManager.getRecycleBinDao().mergeForSync(context, stream.readRecycleBins(),
                        versionTimestamp, newVersion);

                merged = merged & daoManager.getFixedFinanceProductDao().mergeForSync(context, stream.readFixedFinanceProducts(),
                        versionTimestamp, newVersion);

                // 资金账户合并成功后才合并流水
                if (fundAccountsMerged) {
                    merged = merged & daoManager.getLedgerDao().mergeForSync(context, user, stream.readUserCharges(),
                            versionTimestamp, newVersion);
                    merged = merged & daoManager.getMemberChargeDao().mergeForSync(context, stream.readMemberCharges(),
                            versionTimestamp, newVersion);
                    // Returning before the sync record keeps the old version, so the next round
                    // exports from the same point.
                    if (!merged) {
                        return false;
                    }
                    // The user's temporary sync records from timestamp on are deleted, and only
                    // then is a sync record with the server's new version added (type 0); both
                    // steps are skipped when any merge failed.
                    daoManager.getUserDataDao().deleteSyncRecordsSince(context, user, timestamp);

                    daoManager.getUserDataDao().addSyncRecord(context, user, newVersion, 0);
                } else {
                    return false;
                }

                // 同步完后重新查询用户，若为当前用户则重设当前用户
                DaoManager2
                        .getInstance()
                        .getUserService()
                        .getUser(getApplication(), user.getUserId())
                        .subscribe(new Consumer<User>() {
                            @Override
                            public void accept(User user) throws Exception {
                                User oldUser = JZApp.loadCurrentUser();
                                if (oldUser.getUserId().equals(user.getUserId())) {
                                    JZApp.setCurrentUser(user);
                                }
                            }
                        });

                DaoManager2 dao2 = DaoManager2.getInstance();
                // Fills in default members on charges that lack them; the count is only logged.
                dao2.getLedgerDao()
                        .addDefaultChargeMembers(getApplicationContext(), user)
                        .subscribe(new Consumer<Integer>() {
                            @Override
                            public void accept(Integer insertCount) throws Exception {
                                if (insertCount > 0) {
                                    logger.info("添加流水成员数：%d条", insertCount);
                                }
                            }
                        });

                return true;
            } catch (Exception e) {
                // Any error during the merge is wrapped, and runSync or repullAllData reports it
                // with code 0.
                throw new RuntimeException("合并异常", e);
            }
        } finally {
            //关闭数据文件
            stream.closeWriter();
            DBHelper.getInstance(this).getWriteLock().unlock();
        }

    }

    /**
     * Deletes the user's rows table by table and returns the summed count; a SQLException stops at
     * that table, keeps the deletions already done, and returns 0.
     */
    private int dropUserData(User user) {
        int res = 0;
        DaoManager2 daoManager = DaoManager2.getInstance();
        try {
            res += daoManager.getUserBillTypeService().deleteUserBillsForUser(getApplicationContext(), user.getUserId());
            res += daoManager.getUserBillTypeService().deleteBillTypesForUser(getApplicationContext(), user.getUserId());
            res += daoManager.getBooksTypeDao().deleteForUser(getApplicationContext(), user);
            res += daoManager.getAccountDao().deleteForUser(getApplicationContext(), user);
            res += daoManager.getAutoConfigDao().deleteForUser(getApplicationContext(), user);
            res += daoManager.getBudgetDao().deleteForUser(getApplicationContext(), user);
            res += daoManager.getMemberChargeDao().deleteForUser(getApplicationContext(), user);
            res += daoManager.getMemberDao().deleteForUser(getApplicationContext(), user);
            res += daoManager.getLedgerDao().deleteForUser(getApplicationContext(), user);
            res += daoManager.getRemindDao().deleteForUser(getApplicationContext(), user);
            res += daoManager.getLoanOwedDao().deleteForUser(getApplicationContext(), user);
            res += daoManager.getCreditExtraDao().deleteForUser(getApplicationContext(), user);
            res += daoManager.getRepaymentDao().deleteForUser(getApplicationContext(), user);
            res += daoManager.getTransferCycleDao().deleteForUser(getApplicationContext(), user);
            res += daoManager.getShareBooksDao().deleteForUser(getApplicationContext(), user);
            res += daoManager.getShareBooksMemberDao().deleteForUser(getApplicationContext(), user);
            res += daoManager.getShareBooksFriendsMarkDao().deleteForUser(getApplicationContext(), user);
            res += daoManager.getWishDao().deleteForUser(getApplicationContext(), user);
            res += daoManager.getWishChargeDao().deleteForUser(getApplicationContext(), user);
            res += daoManager.getRecycleBinDao().deleteForUser(getApplicationContext(), user);

            res += daoManager.getFixedFinanceProductDao().deleteForUser(getApplicationContext(), user);
        } catch (SQLException e) {
            logger.error("drop dropUserPrimaryData failed!", e);
            return 0;
        }
        logger.info("drop dropUserData count->" + res);
        return res;
    }

    /**
     * Does nothing for a user whose last sync time is 0 or less; otherwise it clears the user's
     * sync data and, if that cleared any rows, queues a forced sync.
     */
    private void forceSyncIfDirty(final User user) {
        final UserDataDao userDataDao = DaoManager2.getInstance().getUserDataDao();
        userDataDao.getLastSyncTime(getApplicationContext(), user.getUserId())
                .filter(new Predicate<Long>() {
                    @Override
                    public boolean test(Long aLong) throws Exception {
                        return aLong > 0;
                    }
                })
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(Long aLong) throws Exception {
                        // blockingGet waits for the clear on the current thread before the count
                        // is checked.
                        Integer count = userDataDao
                                .clearUserData(getApplicationContext(), user)
                                .blockingGet();
                        return count;
                    }
                })
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        if (integer > 0) {
                            logger.error("强制重新同步所有数据！");
                            // Goes through the service queue, so the forced sync runs after the
                            // current intent finishes.
                            startSync(getApplicationContext(), true, user.getUserId());
                        }
                    }
                });
    }

    /**
     * Re-downloads everything for a registered user: uploads a file holding only the user record
     * with version 0, then merges the reply with fullPull set. It posts a CodeMessage with 1 or 0,
     * or the SyncException's code.
     */
    private void repullAllData(User user) {
        if (!user.isUserRegistered()) {
            JZApp.getSettings().post(new CodeMessage(0, "未登录用户无法重新拉取数据！"));
        } else {
            try {
                File syncFile = createSyncFile();
                Gson gson = new GsonBuilder()
                        .setDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
                        .create();
                try {
                    BackupStream stream = new BackupStream(syncFile, gson, false);
                    stream.writeUsers(Collections.singletonList(user));
                    stream.finishWriting();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                File compressFile = new File(syncFile.getAbsolutePath().replace(".json", ".zip"));
                try {
                    ZipUtil.zipFilesWithComment(compressFile, "同步文件", syncFile);
                    syncFile.delete();
                } catch (IOException e) {
                    logger.error("zip sync file failed!");
                    throw new RuntimeException("zip sync file failed!");
                }
                // Version 0 asks the server for data from the start rather than from a later sync
                // point.
                File serverFile = uploadSyncFile(user, 0, compressFile);
                File jsonFile = unzipServerFile(serverFile);
                if (jsonFile == null || !jsonFile.getPath().equals(serverFile.getPath())) {
                    serverFile.delete();
                }
                // fullPull drops local data first, and timestamp 0 makes deleteSyncRecordsSince
                // start from 0.
                boolean res = mergeData(jsonFile, user, 0, true, 0);
                // Assumes unzipServerFile found a file; a null here throws and is reported with
                // code 0.
                jsonFile.delete();
                if (res) {
                    logger.info("rePullAllData success");
                    JZApp.getSettings().post(new UserEntry(user));
                    JZApp.getSettings().post(new UserSelectionState(user));
                } else {
                    logger.info("rePullAllData failed");
                }

                JZApp.getSettings().post(new CodeMessage(res ? 1 : 0, ""));
            } catch (Exception e) {
                logger.error("rePullAllData failed", e);

                if (e instanceof SyncException) {
                    JZApp.getSettings().post(new CodeMessage(((SyncException) e).code, e.getMessage()));
                } else {
                    JZApp.getSettings().post(new CodeMessage(0, e.getMessage()));
                }
            }
        }
    }

    private void cleanAllData(final User user) {
        // The same request id goes to the server clear call and to updateUser, tying both records
        // to this wipe.
        final String requestId = UUID.randomUUID().toString();
        // 如果是登录用户则先删除服务器数据
        Single<Boolean> obs;
        // Only a registered user has server data to clear; the local wipe for other users starts
        // right away.
        if (user.isUserRegistered()) {
            obs = JZApp
                    .getApiService()
                    .clearServerData(user.getUserId(), requestId)
                    .map(new Function<ApiResponse, Boolean>() {
                        @Override
                        public Boolean apply(ApiResponse apiResponse) {
                            if (apiResponse.isSuccess()) {
                                return true;
                            } else {
                                // A non-success reply stops the chain before any local data is
                                // deleted and reaches the error consumer with the server's code.
                                throw new SyncException(apiResponse.getCode(),
                                        apiResponse.getMessage());
                            }
                        }
                    });
        } else {
            obs = Single.just(true);
        }

        // 如果服务器删除成功则再删除客户端数据并更新用户记录标识
        obs
                .map(new Function<Boolean, Boolean>() {
                    @Override
                    public Boolean apply(Boolean aBoolean) {
                        // The deleted-row count is only logged; this step always passes true on,
                        // including when dropUserData returned 0 after a SQLException.
                        int deleteCount = dropUserData(user);
                        logger.info("cleanAllData delete count -> " + deleteCount);
                        return true;
                    }
                })
                .flatMap(new Function<Boolean, Single<User>>() {
                    @Override
                    public Single<User> apply(Boolean aBoolean) {
                        return DaoManager2
                                .getInstance()
                                .getUserService()
                                .updateUser(getApplicationContext(), user, requestId);
                    }
                })
                .map(new Function<User, User>() {
                    @Override
                    public User apply(User user) {
                        try {
                            // Recreates the default records for the emptied account; a failure
                            // here ends the chain with code 0.
                            GenerateDefaultUserData.addDefaultData(getApplicationContext(), user);
                            return user;
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                })
                .flatMap(new Function<User, Single<User>>() {
                    @Override
                    public Single<User> apply(User user) {
                        // Reloads the user so the steps below see the record as updateUser and
                        // addDefaultData left it.
                        return DaoManager2.getInstance().getUserService()
                                .getUser(getApplicationContext(), user.getUserId());
                    }
                })
                .subscribe(new Consumer<User>() {
                    @Override
                    public void accept(final User user) throws Exception {
                        // Makes this user the stored and current user before syncing, then posts
                        // IdLabel(1) after runSync returns.
                        Utility2.saveString(getApplicationContext(), "userId", user.getUserId());
                        JZApp.setCurrentUser(user);
                        JZApp.getSettings().post(new UserEntry(user));
                        JZApp.getSettings().post(new UserSelectionState(user));
                        runSync(user);
                        JZApp.getSettings().post(new IdLabel(1, null));
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A SyncException passes its code through; any other error is reported
                        // with code 0 and its message.
                        if (throwable instanceof SyncException) {
                            JZApp.getSettings().post(new IdLabel(((SyncException) throwable).code,
                                    throwable.getMessage()));
                            logger.error("cleanAllData failed!->code=" + ((SyncException) throwable).code, throwable);
                        } else {
                            JZApp.getSettings().post(new IdLabel(0, throwable.getMessage()));
                            logger.error("cleanAllData failed!", throwable);
                        }
                    }
                });
    }

    /**
     * Carries a numeric code alongside the text; runSync, repullAllData and cleanAllData read code
     * directly into the objects they post.
     */
    private static class SyncException extends RuntimeException {
        int code;

        SyncException(int code, String desc) {
            // The message embeds both parts; for example code -1 with desc "x" gives "code=-1;
            // desc=x".
            super("code=" + code + "; desc=" + desc);
            this.code = code;
        }
    }

    /**
     * Returns null when no registered user's sync has started since the last intent finished.
     */
    public static String getSyncingUserId() {
        return syncingUserId;
    }
}

/*
 * Provides user storage over the local ORMLite database from DBHelper.getInstance, with most
 * operations wrapped in a Single that runs its queries only when subscribed. Reads go through
 * loadUser, which loads a user row and repairs the user's extra record when its current account
 * book is missing, marked deleted (operation type 2), or a share book the user no longer belongs
 * to. It then fills in the book's name. Writes hold DBHelper's write lock and release it in
 * finally. Version numbers come from the injected UserDataDao and are raised before each write, so
 * sync queries can select rows by iversion. Several public methods only delegate to others.
 */
package com.lormevio.accounting.service.impl;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;

import android.content.Context;
import android.text.TextUtils;

import com.lormevio.accounting.data.LoginResult;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.GenerateDefaultUserData;
import com.lormevio.accounting.db.ShareBooksMember;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.UserDataDao;
import com.lormevio.accounting.service.UserService;
import com.lormevio.accounting.util.AppUtil;
import com.lormevio.accounting.util.Logger;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class UserRepository implements UserService {

    /**
     * Source of version numbers: queryLatestVersion feeds getUserVersion and getLastSyncTime feeds
     * saveUser.
     */
    private UserDataDao localSource;
    private Logger logger = new Logger();

    public UserRepository(UserDataDao dataDao) {
        this.localSource = dataDao;
    }

    @Override
    public Single<User> getNoLoginUser(Context context) {
        // Only the application context is captured for the deferred database work.
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<User>() {
            @Override
            public void subscribe(SingleEmitter<User> emitter) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<User, String> buildQuery = helper.getUserDao().queryBuilder();
                    // A user with neither username nor mobile number is treated as the
                    // not-logged-in user; the first such row is reused. isLoggedIn checks for the
                    // opposite case.
                    buildQuery.where().isNull("cusername").and().isNull("cmobileno");
                    User lastUser = buildQuery.queryForFirst();
                    if (lastUser == null) {
                        // When no such row exists, a new default user is created and stored
                        // synchronously on the subscribing thread, and its id is used below.
                        lastUser = getDefaultUser(appContext).blockingGet();
                    }
                    // Reloads the user through loadUser so the extra record and current account
                    // book are checked and filled in before emitting.
                    User curUser = loadUser(helper, lastUser.getUserId());
                    emitter.onSuccess(curUser);
                } catch (SQLException e) {
                    logger.d("getDefaultUser failed", e);
                    emitter.onError(e);
                }
            }
        });
    }

    @Override
    public Single<User> getDefaultUser(Context context) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<User>() {
            @Override
            public void subscribe(SingleEmitter<User> emitter) {
                Date time = new Date();
                User defUser = new User();
                // A random UUID becomes the id, the version is the current time in milliseconds,
                // and operation type 0 marks the row as new.
                defUser.setUserId(UUID.randomUUID().toString());
                // Only a purely numeric channel is recorded; for example "123" gives 123 and "abc"
                // gives null.
                defUser.setSource(sourceId(AppUtil.getSource(appContext)));
                defUser.setVersion(System.currentTimeMillis());
                defUser.setOperationType(0);
                defUser.setUpdateTime(time);
                defUser.setIMEI(AppUtil.getIMEI(appContext));

                // The user's own BooksType, keyed by the user id, becomes the current book.
                // loadUser falls back to this same id when it repairs the extra.
                UserExtra userExtra = new UserExtra(defUser);
                BooksType curBook = new BooksType(defUser.getUserId());
                userExtra.setCurBooksType(curBook);
                defUser.setUserExtra(userExtra);

                DBHelper helper = DBHelper.getInstance(appContext);
                // The lock covers the user insert, the default data and the extra insert, so other
                // lock holders never see only part of the new user.
                helper.getWriteLock().lock();
                try {
                    helper.getUserDao().create(defUser);
                    GenerateDefaultUserData.addDefaultData(appContext, defUser);
                    helper.getUserExtraDao().create(userExtra);
                    AppUtil.putSpString(appContext, "SP_NO_LOGIN_USER_CREATE_DATE",
                            String.valueOf(System.currentTimeMillis()));
                    // Emits the reloaded stored user rather than defUser, so the caller gets the
                    // account book in its resolved form.
                    emitter.onSuccess(loadUser(helper, defUser.getUserId()));
                } catch (Exception e) {
                    logger.d("generateNewUser failed", e);
                    emitter.onError(e);
                } finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
    }

    @Override
    public Single<User> getUser(Context context, final String userName) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<User>() {

            @Override
            public void subscribe(SingleEmitter<User> emitter) {
                // A null or empty id fails at once without touching the database. The value is
                // used as the user id for loadUser.
                if (TextUtils.isEmpty(userName)) {
                    emitter.onError(new NullPointerException("uid is null!"));
                    return;
                }

                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    emitter.onSuccess(loadUser(helper, userName));
                } catch (SQLException e) {
                    logger.d("getUserById failed, uid->" + userName, e);
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Returns null when no row has this id. Otherwise the attached extra is trusted only if it has
     * an account book. If not, the extra is reread and checked, and is reset to the user's own
     * BooksType (id equal to userId) and saved when the book is gone or no longer valid. Finally,
     * a book whose name is empty is replaced by the full record from the share-books or books-type
     * table.
     */
    private User loadUser(DBHelper helper, String userId) throws SQLException {
        User ret = helper.getUserDao().queryForId(userId);
        if (ret != null) {
            UserExtra extra = ret.getUserExtra();
            if (extra == null || extra.getAccountBook() == null) {
                extra = helper.getUserExtraDao().queryForId(userId);
                boolean needUpdate = true;
                //先检验帐本是否被删除
                if (extra.getAccountBook() != null && extra.getAccountBook().getOperationType() != 2) {
                    if (!extra.isShareBook()) {
                        needUpdate = false;
                    } else {//首先确认一下是否共享账本已经不再共享
                        QueryBuilder<ShareBooksMember, String> builder = helper.getShareBooksMemberDao().queryBuilder();;
                        // and(3) joins the three preceding clauses with AND. The membership counts
                        // only when a member row for this book and user has istate other than 0.
                        builder.where().eq("cbooksid", extra.getAccountBook().getBooksId())
                                .eq("cmemberid", userId).ne("istate", 0).and(3);
                        if (builder.queryForFirst() != null) {
                            needUpdate = false;
                        }
                    }
                }

                if (needUpdate) {//更新脏数据
                    BooksType booksType = helper.getBooksTypeDao().queryForId(userId);
                    extra.setCurBooksType(booksType);
                    helper.getUserExtraDao().update(extra);
                }
                // The repaired extra replaces whatever was attached, so later calls on this
                // instance skip the reread.
                ret.setUserExtra(extra);
            }

            // If the reread branch was skipped, extra is the already attached record, which has an
            // account book.
            AccountBook accountBook = extra.getAccountBook();
            // An empty name means only the id is known; the full record is read from the
            // share-books table when isShareBook is set, otherwise from the books-type table.
            if (TextUtils.isEmpty(accountBook.getName())) {
                AccountBook realBooks = extra.isShareBook() ?
                        helper.getShareBooksDao().queryForId(accountBook.getBooksId()) :
                        helper.getBooksTypeDao().queryForId(accountBook.getBooksId());
                extra.setAccountBook(realBooks);
            }
        }
        return ret;
    }

    @Override
    public Single<Long> getUserVersion(Context context, @android.support.annotation.NonNull final User user) {
        final Context appContext = context.getApplicationContext();
        // Takes the latest stored version, saves the user with version plus one, operation type 1
        // and the current update time, and also saves the extra when one is attached. The emitted
        // value is the version read, not the new one: with a latest version of 41 the row gets 42
        // and the Single emits 41.
        return localSource.queryLatestVersion(appContext, user.getUserId()).map(new Function() {
            @Override
            public Object apply(Object o) throws Exception {
                // Raw Function, so the emitted value is cast to Long here.
                return updateVersion((Long) o);
            }

            public Long updateVersion(Long version) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                dbHelper.getWriteLock().lock();
                try {
                    user.setUpdateTime(new Date());
                    user.setVersion(version + 1);
                    user.setOperationType(1);
                    dbHelper.getUserDao().update(user);
                    if (user.getUserExtra() != null) {
                        dbHelper.getUserExtraDao().update(user.getUserExtra());
                    }
                } catch (SQLException e) {
                    logger.d("save user msg failed ->" + user, e);
                    // Rethrown unchecked so it reaches the subscriber as the Single's error; the
                    // lock is still released.
                    throw new RuntimeException(e);
                } finally {
                    dbHelper.getWriteLock().unlock();
                }
                return version;
            }
        });
    }

    @Override
    public List<User> listUsersSince(Context context, User user, long version) throws SQLException {
        DBHelper dbHelper = DBHelper.getInstance(context);
        QueryBuilder<User, String> builder = dbHelper.getUserDao().queryBuilder();
        Where<User, String> where = builder.where();
        where.eq("cuserid", user.getUserId()).and().gt("iversion", version);
        builder.forceIgnoreForeignAutoRefresh();
        return builder.query();
    }

    @Override
    public boolean restoreUsers(Context context, Iterator<User> userList) {
        DBHelper dbHelper = DBHelper.getInstance(context);
        dbHelper.getWriteLock().lock();
        try {
            Dao<User, String> userDao = dbHelper.getUserDao();
            User curUser = JZApp.loadCurrentUser();
            User user;
            while (userList.hasNext()) {
                user = userList.next();
                UserExtra ext = new UserExtra(user.getUserId());
                user.setUserExtra(ext);
                userDao.update(user);
                //检查是否需要更新朴当前用户

                if (curUser.getUserId().equals(user.getUserId())) {
                    User nUser = loadUser(dbHelper, user.getUserId());
                    JZApp.setCurrentUser(nUser);
                }

            }
        } catch (SQLException e) {
            logger.d("mergeUserList failed!", e);
            return false;
        } finally {
            dbHelper.getWriteLock().unlock();
        }
        return true;
    }

    @Override
    public Single<Boolean> isLoggedIn(Context context) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Boolean>() {
            @Override
            public void subscribe(SingleEmitter<Boolean> emitter) {
                try {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    QueryBuilder<User, String> queryBuilder = helper.getUserDao().queryBuilder();
                    queryBuilder.where().isNotNull("cmobileno").or().isNotNull("cusername");
                    User lastUser = queryBuilder.queryForFirst();
                    emitter.onSuccess(lastUser != null);
                } catch (SQLException e) {
                    logger.d("check hasLoginUser failed!", e);
                    emitter.onError(e);
                }
            }
        });
    }

    @Override
    public Single<List<User>> getAllUsers(Context context) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<User>>() {
            @Override
            public void subscribe(SingleEmitter<List<User>> emitter) {
                try {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    // Returns every user row without filtering by operation type.
                    emitter.onSuccess(helper.getUserDao().queryForAll());
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    @Override
    public Single<User> updateUser(Context context, final User user, final String uid) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<User>() {
            @Override
            public void subscribe(SingleEmitter<User> emitter) {
                final DBHelper dbHelper = DBHelper.getInstance(appContext);
                dbHelper.getWriteLock().lock();
                try {
                    Dao<User, String> userDao = dbHelper.getUserDao();
                    User oldUser = loadUser(dbHelper, user.getUserId());
                    // nUser is the same object as oldUser, so the loaded instance itself is
                    // changed.
                    User nUser = oldUser;
                    nUser.setUserId(uid);
                    Date now = new Date();
                    nUser.setOperationType(0);
                    nUser.setUpdateTime(now);
                    nUser.setVersion(now.getTime() + 1);
                    UserExtra extra = nUser.getUserExtra();
                    if (extra != null) {
                        extra.setUserId(uid);
                    } else {
                        extra = new UserExtra(uid);
                    }
                    extra.setCurBooksType(new BooksType(uid));
                    nUser.setUserExtra(extra);
                    // Deletion keys on the argument's id, which was not changed above, while
                    // create writes the row under uid.
                    userDao.deleteById(user.getUserId());
                    userDao.create(nUser);
                    //需要更新当前账本类型
                    UpdateBuilder<UserExtra, String> ub = dbHelper.getUserExtraDao().updateBuilder();
                    // The extra row is rewritten in SQL, matched on the old user id, because its
                    // key column itself changes. It switches to the uid books type and clears the
                    // share-book flag and link.
                    ub.updateColumnValue("cuserid", uid).updateColumnValue("cbookstype", uid)
                            .updateColumnValue("curissharebook", 0).updateColumnValue("sharebook", null);
                    ub.where().eq("cuserid", user.getUserId());
                    ub.update();
                    emitter.onSuccess(nUser);
                } catch (SQLException e) {
                    emitter.onError(e);
                } finally {
                    dbHelper.getWriteLock().unlock();
                }
            }
        });
    }

    /**
     * Delegates unchanged to listUsersSince.
     */
    @Override
    public List<User> queryForSync(Context context, User user, long version) throws SQLException {
        return listUsersSince(context, user, version);
    }

    @Override
    public Single<List<User>> loadAllUsers(Context context) {
        // loadAllUsers and loadUsers both return getAllUsers unchanged.
        return getAllUsers(context);
    }

    @Override
    public Single<List<User>> loadUsers(Context context) {
        return getAllUsers(context);
    }

    @Override
    public Single<Boolean> shouldPromptLogin(Context context) {
        // Emits isLoggedIn's value unchanged.
        return isLoggedIn(context);
    }

    @Override
    public Single<Long> updateUser(Context context, final User user) {
        // Update-only mode: a user without a stored row makes the Single fail.
        return saveUser(context, user, false);
    }

    @Override
    public Single<Long> addOrUpdateUser(Context context, final User user) {
        return saveUser(context, user, true);
    }

    @Override
    public Single<Boolean> saveLoginUser(Context context, User user, LoginResult.LoginData data) {
        // The extra login data is not used. Since saveUser never returns less than 1, a completed
        // save always emits true, and failures arrive as errors.
        return saveUser(context, user, true).map(new Function<Long, Boolean>() {
            @Override
            public Boolean apply(Long version) {
                return version > 0;
            }
        });
    }

    /**
     * Stamps the user with the next data version (so the next sync uploads it) and writes it; a
     * stored row is marked changed, a new one added. create also adds a missing extra row.
     */
    private Single<Long> saveUser(Context context, final User user, final boolean create) {
        final Context appContext = context.getApplicationContext();
        return localSource.getLastSyncTime(appContext, user.getUserId()).map(new Function<Long, Long>() {
            @Override
            public Long apply(Long version) throws Exception {
                DBHelper helper = DBHelper.getInstance(appContext);
                helper.getWriteLock().lock();
                try {
                    Dao<User, String> userDao = helper.getUserDao();
                    // Without create, a missing row throws, which map turns into the Single's
                    // error.
                    boolean exists = userDao.idExists(user.getUserId());
                    if (!exists && !create) {
                        throw new SQLException("no user " + user.getUserId());
                    }
                    // The new version is the last sync time plus one, but never below 1: 500 gives
                    // 501, -5 gives 1, and Long.MAX_VALUE overflows to MIN_VALUE and becomes 1.
                    long newVersion = Math.max(version + 1, 1);
                    user.setVersion(newVersion);
                    user.setUpdateTime(new Date());
                    if (exists) {
                        // Type 0 on an existing row becomes 1 (changed), and any other type, such
                        // as 2, is kept.
                        user.setOperationType(user.getOperationType() == 0 ? 1 : user.getOperationType());
                        userDao.update(user);
                    } else {
                        user.setOperationType(0);
                        userDao.create(user);
                    }
                    // Only in create mode, and only when no extra row exists, the attached extra
                    // or a new one is stored under the user's id.
                    if (create && !helper.getUserExtraDao().idExists(user.getUserId())) {
                        UserExtra extra = user.getUserExtra() != null ? user.getUserExtra() : new UserExtra(user);
                        extra.setUserId(user.getUserId());
                        helper.getUserExtraDao().create(extra);
                        user.setUserExtra(extra);
                    }
                    return newVersion;
                } finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
    }

    /** 注册来源: 渠道是数字时按数字记, 否则不记。 */
    private static Integer sourceId(String source) {
        // The whole string must be 1 to 9 digits, so Integer.valueOf cannot overflow: at most
        // 999,999,999, below 2,147,483,647.
        return source != null && source.matches("\\d{1,9}") ? Integer.valueOf(source) : null;
    }
}

/*
 * Manages which bill categories a user has enabled in an account book, over the old two-table
 * model. Reads combine the system types in bk_bill_type with the user's bk_user_bill rows, matched
 * by category id. Every write goes through inTransaction, which holds the helper's write lock
 * around one ORMLite transaction. Each write stamps the current time and a version equal to the
 * user's max version plus one, and deletion is soft, setting operatortype 2. All public methods
 * return cold Observables, so nothing touches the database until subscription.
 */
package com.lormevio.accounting.repository;

import android.content.Context;
import android.text.TextUtils;

import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.error.BizException;
import com.lormevio.accounting.service.DaoManager2;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import rx.Observable;

/**
 * 旧版类别数据：bk_bill_type 是类别本身 (系统类别与自定义类别)，bk_user_bill 是用户在某个账本下用到的类别
 * (istate 1 为在用，operatortype 2 为已删除)。
 */
public class BillTypeRepository {

    /**
     * 尚未在用的类别：custom 为 false 时是系统 (精选) 类别，为 true 时是用户建过的自定义类别；已删除的不在其中。
     */
    public Observable<List<UserBill>> getUserBills(Context context, final User user, final int type,
                                                   final AccountBook books, final boolean custom) {
        final Context appContext = context.getApplicationContext();
        return Observable.fromCallable(new Callable<List<UserBill>>() {
            @Override
            public List<UserBill> call() throws Exception {
                // With no book, or a book whose id is empty, the user id is used as the books id.
                String booksId = booksIdOf(user, books);
                Map<String, UserBill> userBills = loadUserBills(appContext, user, booksId);
                List<UserBill> result = new ArrayList<>();
                // The custom branch keeps user rows whose category exists, has a name, matches the
                // direction and is not a system type, and that are neither in use nor deleted.
                if (custom) {
                    for (UserBill userBill : userBills.values()) {
                        BillType billType = userBill.getBillType();
                        if (billType != null && billType.getName() != null && billType.getType() == type
                                && !isSystemType(billType) && userBill.getState() != 1
                                && userBill.getOperationType() != 2) {
                            result.add(userBill);
                        }
                    }
                } else {
                    // The system branch walks the system types in their order. A type the user
                    // never touched becomes a fresh unsaved UserBill with state 0. One that is
                    // disabled but not deleted is returned as stored. Types that are in use or
                    // deleted are left out.
                    for (BillType billType : loadSystemTypes(appContext, type, books)) {
                        UserBill userBill = userBills.get(billType.getId());
                        if (userBill == null) {
                            result.add(newUserBill(billType, user, booksId, 0));
                        } else if (userBill.getState() != 1 && userBill.getOperationType() != 2) {
                            result.add(userBill);
                        }
                    }
                }
                return result;
            }
        });
    }

    /**
     * 新建自定义类别时可选的图标模板：该收支方向的系统类别。
     */
    public Observable<List<UserBill>> getTemplateUserBills(Context context, final User user, final AccountBook books, final int type) {
        final Context appContext = context.getApplicationContext();
        return Observable.fromCallable(new Callable<List<UserBill>>() {
            @Override
            public List<UserBill> call() throws Exception {
                String booksId = booksIdOf(user, books);
                List<UserBill> result = new ArrayList<>();
                // Every template is a new unsaved UserBill, so the user's existing rows play no
                // part here.
                for (BillType billType : loadSystemTypes(appContext, type, books)) {
                    result.add(newUserBill(billType, user, booksId, 0));
                }
                return result;
            }
        });
    }

    /** 同 getTemplateUserBills (AddCustomUserBillActivity)。 */
    public Observable<List<UserBill>> getUserBills(Context context, User user, AccountBook books, int type) {
        return getTemplateUserBills(context, user, books, type);
    }

    /**
     * 把选中的类别设为在用，给出写入的行数。
     */
    public Observable<Integer> addUserBill(Context context, final UserBill userBill) {
        final Context appContext = context.getApplicationContext();
        return Observable.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return inTransaction(appContext, new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        return enable(appContext, userBill);
                    }
                });
            }
        });
    }

    /**
     * 保存自定义类别并设为在用。账本里已有同名 (同收支方向) 的在用或未删除类别时以 BizException 报错，其中带着
     * 那个类别；add 为 true 时同名的已删除类别也报错，由用户选择合并或分开，重试时 add 为 false。
     */
    public Observable<Integer> addCustomUserBill(Context context, final UserBill userBill, final boolean add) {
        final Context appContext = context.getApplicationContext();
        return Observable.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                final BillType billType = userBill.getBillType();
                // A category with no name, or a bill with no user, is rejected before any query,
                // because the later steps read both.
                if (billType == null || TextUtils.isEmpty(billType.getName()) || userBill.getUser() == null) {
                    throw new IllegalArgumentException("类别名称不能为空");
                }
                // The duplicate check runs before the transaction and outside the lock, so it sees
                // the database as committed at that moment.
                UserBill existing = findSameName(appContext, userBill, add);
                if (existing != null) {
                    // The clashing row travels inside the BizException, so the caller can offer
                    // the merge-or-separate choice and retry with add set to false.
                    throw new BizException("已有同名称类别", existing);
                }
                return inTransaction(appContext, new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        int count = 0;
                        // Only non-system categories are written to bk_bill_type, marked custom
                        // with operatortype 1. System types are left unchanged, so for them the
                        // count covers just the user row.
                        if (!isSystemType(billType)) {
                            billType.setCustom(1);
                            billType.setOperationType(1);
                            billType.setUpdateTime(new Date());
                            billType.setVersion(nextVersion(appContext, userBill.getUser().getUserId()));
                            Dao.CreateOrUpdateStatus status = DBHelper.getInstance(appContext).getBillTypeDao().createOrUpdate(billType);
                            count += status.getNumLinesChanged();
                        }
                        count += enable(appContext, userBill);
                        return count;
                    }
                });
            }
        });
    }

    /** 同 addCustomUserBill (AddCustomUserBillActivity 修改自定义类别)。 */
    public Observable<Integer> addUserBill(Context context, UserBill userBill, boolean add) {
        return addCustomUserBill(context, userBill, add);
    }

    /**
     * 标记为已删除 (operatortype 2)，给出删除的条数。
     */
    public Observable<Integer> deleteUserBills(Context context, final Collection<UserBill> userBills) {
        final Context appContext = context.getApplicationContext();
        // The collection is copied when the Observable is built, so the caller can change its own
        // collection afterwards without affecting the deletion.
        final List<UserBill> items = new ArrayList<>(userBills);
        return Observable.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return inTransaction(appContext, new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        Dao<UserBill, String> dao = DBHelper.getInstance(appContext).getUserBillDao();
                        int count = 0;
                        for (UserBill item : items) {
                            // A missing row is created directly in the deleted state. Rows already
                            // deleted are skipped and not counted, so the result counts only rows
                            // that changed.
                            UserBill stored = dao.queryForId(item.getId());
                            if (stored == null) {
                                stored = newUserBill(item.getBillType(), item.getUser(), item.getBooksId(), 0);
                            } else if (stored.getOperationType() == 2) {
                                continue;
                            }
                            stored.setUser(item.getUser());
                            stored.setState(0);
                            stored.setOperationType(2);
                            stored.setUpdateTime(new Date());
                            stored.setVersion(nextVersion(appContext, item.getUser().getUserId()));
                            dao.createOrUpdate(stored);
                            count++;
                        }
                        return count;
                    }
                });
            }
        });
    }

    /**
     * Enables one category in its book and returns the lines changed. A row that is new, disabled
     * or deleted goes to the end of the book's order at max(iorder)+1; e.g. existing orders 1 to 7
     * give 8. A row already in use keeps its place. operatortype becomes 0 for a row not yet
     * stored and 1 for an existing one.
     */
    private static int enable(Context context, UserBill userBill) throws SQLException {
        Dao<UserBill, String> dao = DBHelper.getInstance(context).getUserBillDao();
        String userId = userBill.getUser().getUserId();
        String[] max = dao.queryRaw("select max(iorder) from bk_user_bill where cuserid = ? and cbooksid = ?",
                userId, userBill.getBooksId()).getFirstResult();
        // max() returns one row even when nothing matches, holding null; both null checks cover
        // this, giving order 1 for an empty book.
        int order = max == null || max[0] == null ? 1 : Integer.parseInt(max[0]) + 1;
        UserBill stored = dao.queryForId(userBill.getId());
        if (stored == null || stored.getState() != 1 || stored.getOperationType() == 2) {
            userBill.setOrder(order);
        } else {
            userBill.setOrder(stored.getOrder());
        }
        userBill.setState(1);
        userBill.setOperationType(stored == null ? 0 : 1);
        userBill.setUpdateTime(new Date());
        userBill.setVersion(nextVersion(context, userId));
        return dao.createOrUpdate(userBill).getNumLinesChanged();
    }

    /**
     * Looks for a clash by trimmed name in the same direction, ignoring the category itself. A
     * user row matches if it is not deleted, or even if it is deleted when includeDeleted is set.
     * Otherwise a system type with that name that the user has no row for counts as a clash,
     * returned as a fresh UserBill. If nothing matches, the result is null.
     */
    private static UserBill findSameName(Context context, UserBill userBill, boolean includeDeleted) throws SQLException {
        BillType billType = userBill.getBillType();
        String name = billType.getName().trim();
        Map<String, UserBill> userBills = loadUserBills(context, userBill.getUser(), userBill.getBooksId());
        for (UserBill item : userBills.values()) {
            BillType other = item.getBillType();
            if (other == null || other.getId().equals(billType.getId()) || other.getType() != billType.getType()
                    || !name.equals(other.getName())) {
                continue;
            }
            if (item.getOperationType() != 2 || includeDeleted) {
                return item;
            }
        }
        // 没有加入过的系统类别也算同名
        List<BillType> systemTypes = DBHelper.getInstance(context).getBillTypeDao().queryBuilder().where()
                .eq(BillType.C_NAME, name).and().eq(BillType.C_TYPE, billType.getType())
                .and().eq(BillType.C_CUSTOM, 0).query();
        for (BillType other : systemTypes) {
            if (!other.getId().equals(billType.getId()) && !userBills.containsKey(other.getId())) {
                return newUserBill(other, userBill.getUser(), userBill.getBooksId(), 0);
            }
        }
        return null;
    }

    /** 用户在账本下的全部类别记录，按类别 id。 */
    private static Map<String, UserBill> loadUserBills(Context context, User user, String booksId) throws SQLException {
        // The order sort is lost once rows go into the HashMap, so lists built from values() have
        // no set order. If two rows share a category id, the later one wins. setUser attaches the
        // caller's User object to every row.
        List<UserBill> list = DBHelper.getInstance(context).getUserBillDao().queryBuilder()
                .orderBy(UserBill.C_ORDER, true).where()
                .eq(UserBill.C_USER_ID, user.getUserId())
                .and().eq(UserBill.C_BOOKS_ID, booksId).query();
        Map<String, UserBill> map = new HashMap<>();
        for (UserBill item : list) {
            item.setUser(user);
            if (item.getBillType() != null) {
                map.put(item.getBillType().getId(), item);
            }
        }
        return map;
    }

    /** 该收支方向、适用于账本场景的系统类别 (特殊类别除外)。 */
    private static List<BillType> loadSystemTypes(Context context, int type, AccountBook books) throws SQLException {
        // Without a book the parent type is "0", so the in-clause holds "0" twice and only general
        // types match; with a book whose parent type is 3, types with books type 0 or 3 match.
        String parentType = books == null ? "0" : String.valueOf(books.getParentType());
        return DBHelper.getInstance(context).getBillTypeDao().queryBuilder()
                .orderBy(BillType.C_ORDER, true).where()
                .eq(BillType.C_TYPE, type)
                .and().eq(BillType.C_CUSTOM, 0)
                .and().ne(BillType.C_STATE, BillType.STATE_SPECIAL)
                .and().in(BillType.C_BOOKS_TYPE, "0", parentType)
                .query();
    }

    /**
     * A type counts as system when custom is 0 and the parent is empty or the literal root; e.g.
     * custom 0 with parent root is system, while custom 0 with another type's id as its parent is
     * not.
     */
    private static boolean isSystemType(BillType billType) {
        String parent = billType.getParentId();
        return billType.getCustom() == 0 && (TextUtils.isEmpty(parent) || "root".equals(parent));
    }

    /**
     * Builds an unsaved row stamped with the current time; it reaches the database only through a
     * later createOrUpdate.
     */
    private static UserBill newUserBill(BillType billType, User user, String booksId, int state) {
        return new UserBill(billType, user, booksId, state, new Date(), 0, 0);
    }

    private static String booksIdOf(User user, AccountBook books) {
        return books == null || TextUtils.isEmpty(books.getBooksId()) ? user.getUserId() : books.getBooksId();
    }

    /**
     * The next version is the user's current max version from the user data table plus one; e.g. a
     * max of 120 gives 121.
     */
    private static long nextVersion(Context context, String userId) throws SQLException {
        return DaoManager2.getInstance().getUserDataDao().getMaxVersion(context, userId) + 1;
    }

    /**
     * The write lock is taken before the transaction and released in finally, so it is freed even
     * when work throws; ORMLite rolls the transaction back on any exception.
     */
    private static int inTransaction(Context context, Callable<Integer> work) throws SQLException {
        DBHelper helper = DBHelper.getInstance(context);
        helper.getWriteLock().lock();
        try {
            return TransactionManager.callInTransaction(helper.getConnectionSource(), work);
        } finally {
            helper.getWriteLock().unlock();
        }
    }
}

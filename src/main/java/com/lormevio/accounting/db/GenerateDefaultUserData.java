/*
 * Seeds and migrates each user's accounting data in the local SQLite database through ORMLite DAOs
 * obtained from DBHelper. A new user gets default fund accounts, one book, three members,
 * reminders and per-book bill types, all written in one transaction and stamped with a sync
 * version one above the user's stored version. The upgradeVn, update…, fix… and merge methods
 * rewrite existing rows when the stored data format changes, mostly through raw SQL and query
 * builders. Several of them read the version from an RxJava source supplied by DaoManager2 and do
 * their writes inside the subscriber callback. Rows marked with operatortype 2 are treated as
 * deleted and skipped by most queries here.
 */
package com.lormevio.accounting.db;

import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.lormevio.accounting.util.AppConfig;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.dbDataCompat.TransferChargeFixer;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.net.data.BookSyncData;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.RegexPatterns;
import com.lormevio.accounting.util.Utility2;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Has no fields or instance state, so callers depend only on the database contents and on what
 * DaoManager2 and JZApp return.
 */
public class GenerateDefaultUserData {


    /**
     * Returns the total number of rows created for the user. The transaction rolls back every
     * default row if any step throws, so a new user never ends up with only some of the defaults.
     */
    public static int addDefaultData(final Context context, final User user) throws Exception {
        final DBHelper dbHelper = DBHelper.getInstance(context.getApplicationContext());
        // callInTransaction runs the Callable on the helper's connection source and commits only
        // if call() returns normally.
        return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                // The count is kept in an AtomicInteger because the anonymous Function cannot
                // assign a local of the enclosing call(). blockingGet's own return value is
                // discarded.
                AtomicInteger res = new AtomicInteger();
                // blockingGet waits for the stored version, so every insert below finishes inside
                // the transaction before call() returns.
                DaoManager2.getInstance()
                        .getUserDataDao()
                        .getVersion(context, user.getUserId())
                        .map(new Function<Long, Integer>() {
                            @Override
                            public Integer apply(Long aLong) {
                                // Rows are stamped one above the stored version; for example a
                                // stored 41 gives 42 on every created row.
                                long version = aLong + 1;
                                try {
                                    // addDefaultUserBillData reads the user's books through the
                                    // books-type DAO, so it runs after addDefaultBooksType has
                                    // created the default book.
                                    int result = 0;
                                    // 添加默认资金账户
                                    result += addDefaultFundAccountData(dbHelper, user, version);
                                    // 添加默认账本
                                    result += addDefaultBooksType(dbHelper, user, version);
                                    // 添加默认成员
                                    result += addDefaultMember(dbHelper, user, version);
                                    // 添加默认提醒
                                    result += addDefaultRemind(dbHelper, user, version);
                                    // 添加默认账本下收支类型
                                    result += addDefaultUserBillData(dbHelper, user, version);
                                    // Each add… call returns its own created-row count, and their
                                    // sum is what addDefaultData finally returns.
                                    res.getAndAdd(result);
                                    return result;
                                } catch (Exception e) {
                                    // The checked SQLException is wrapped so it can leave the
                                    // Function. blockingGet then rethrows it, which makes
                                    // callInTransaction roll back.
                                    throw new RuntimeException(e);
                                }
                            }
                        })
                        .blockingGet();
                // Read after blockingGet has returned, so the map step has already added its sum.
                return res.get();
            }
        });
    }

    /**
     * Creates the user's reminder with id suffix "-0" through create, then the "-1" and "-2"
     * reminders through add260ExtraRemind's createIfNotExists. The result is create's count plus
     * the fixed 2 returned by that helper.
     */
    private static Integer addDefaultRemind(DBHelper dbHelper, User user, long version) throws SQLException {

        int result = 0;

        Remind remind = new Remind(user.getUserId() + "-0");
        remind.setCycle(0);
        remind.setState(0);
        remind.setType(1);
        remind.setName("精打细算，有吃有穿，小主来记账啦～");
        // The start date is today with the clock set to 20:00:00, taken from the current Calendar.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 20);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        remind.setStartDate(c.getTime());
        remind.setOperationType(0);
        remind.setUpdateTime(new Date());
        remind.setUser(user);
        remind.setVersion(version);
        // Unlike the two extra reminders, this one goes through create, not createIfNotExists.
        result += dbHelper.getRemindDao().create(remind);

        // Receives only the user id, so it can also be called for users loaded as raw rows.
        result += add260ExtraRemind(dbHelper, user.getUserId(), version);

        return result;

    }

    /**
     * Adds the reminders with ids userId-1 and userId-2, both starting today at 20:00:00.
     * createIfNotExists leaves an existing row with the same id untouched, so repeated calls add
     * nothing. The method still returns 2 either way.
     */
    private static int add260ExtraRemind(DBHelper dbHelper, String userId, long version) throws SQLException {
        // Builds its own User from the id, so the foreign reference carries only the user id.
        Remind remind = new Remind(userId + "-1");
        remind.setCycle(0);
        remind.setState(0);
        remind.setType(1);
        remind.setName("来记账咯，money money go my home");
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 20);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        remind.setStartDate(c.getTime());
        remind.setOperationType(0);
        remind.setUpdateTime(new Date());
        remind.setUser(new User(userId));
        remind.setVersion(version);
        dbHelper.getRemindDao().createIfNotExists(remind);

        // The second reminder reuses Calendar c, so both reminders share the same start instant.
        Remind remind1 = new Remind(userId + "-2");
        remind1.setCycle(0);
        remind1.setState(0);
        remind1.setType(1);
        remind1.setName("记的是账，理的是生活，继续坚持");
        remind1.setStartDate(c.getTime());
        remind1.setOperationType(0);
        remind1.setUpdateTime(new Date());
        remind1.setUser(new User(userId));
        remind1.setVersion(version);
        dbHelper.getRemindDao().createIfNotExists(remind1);

        // The count is fixed, not the number of rows actually inserted.
        return 2;

    }

    /**
     * Backfills the two extra reminders for every user that lacks a reminder whose id is the user
     * id followed by "-1". Returns the number of reminders attempted, or 0 on any failure.
     */
    public static int add260ExtraRemindForAllUser(Context context) {
        int result = 0;
        try {
            DBHelper dbHelper = DBHelper.getInstance(context);
            // The raw query returns whole bk_user rows as string arrays. v[0] is used as the user
            // id, so this relies on cuserid being the first column of bk_user.
            List<String[]> results = dbHelper.getUserDao()
                    .queryRaw("select * from bk_user where cuserid not in (select cuserid from bk_user_remind where cremindid = cuserid || '-1')")
                    .getResults();
            // No transaction wraps the loop, so users handled before a failure keep their new
            // reminders.
            for (String[] v : results) {
                // The stored version is passed as is, without the +1 that addDefaultData applies.
                long version = DaoManager2.getInstance().getUserDataDao().getVersionSync(context, v[0]);
                result += add260ExtraRemind(dbHelper, v[0], version);
            }
        } catch (Exception e) {
            // Any exception resets the count to 0 even though earlier users were already written,
            // and it is logged only in debug builds.
            result = 0;
            if (AppConfig.DEBUG)
                Log.e("---", "add260ExtraRemindForAllUser failed!", e);
        }
        return result;
    }

    /**
     * Creates exactly one book row for the user, passing the user id as the first constructor
     * argument and "bk_moren" as the icon. Returns create's row count.
     */
    public static Integer addDefaultBooksType(DBHelper dbHelper, User user, long version) throws SQLException {
        int result = 0;
        Date currentTime = new Date();

        // Called both for new users from addDefaultData and for every existing user from
        // upgradeV4.
        Dao<BooksType, String> booksTypeDao = dbHelper.getBooksTypeDao();
        // 初始化账本类型数据
        result += booksTypeDao.create(new BooksType(user.getUserId(), "日常账本", "#fc6eac,#fb92bd", 0, user, currentTime, version, 0, "bk_moren", 0));

        return result;
    }

    /**
     * Creates eight fund accounts with ids userId-1 to userId-8, each hanging under a parent fund
     * id. In the current layout the Alipay account sits under "14" and the WeChat wallet under
     * "13", which matches the ids after updateV17FundAccount's swap.
     */
    public static Integer addDefaultFundAccountData(DBHelper dbHelper, User user, long version) throws SQLException {
        int result = 0;
        Date currentTime = new Date();

        Dao<FundAccount, String> fundAccountDao = dbHelper.getFundAccountDao();
        // 初始化账户数据
        FundAccount cash = generateFundAccountMoney(user.getUserId() + "-1", user, "1", "现金", "#fc7a60", "ft_cash", currentTime, version, "", result, 1, "#fc6eac", "#fb94be");
        result += fundAccountDao.create(cash);
        FundAccount saving = generateFundAccountMoney(user.getUserId() + "-2", user, "2", "储蓄卡", "#b1c23e", "ft_chuxuka", currentTime, version, "", result, 1, "#f96566", "#ff8989");
        result += fundAccountDao.create(saving);
        FundAccount credit = generateFundAccountMoney(user.getUserId() + "-3", user, "3", "信用卡", "#5a98de", "ft_creditcard", currentTime, version, "", result, 1, "#7c91f8", "#9fb0fc");
        result += fundAccountDao.create(credit);
        // The suffix and parent pairs are not sequential: -4 is placed under "14", -7 under "13"
        // and -8 under "17", while -5 and -6 are created last.
        FundAccount zhifubao = generateFundAccountMoney(user.getUserId() + "-4", user, "14", "支付宝", "#fab059", "ft_zhifubao", currentTime, version, "", result, 1, "#7fb4f1", "#8ddcf0");
        result += fundAccountDao.create(zhifubao);
        FundAccount weixin = generateFundAccountMoney(user.getUserId() + "-7", user, "13", "微信钱包", "#ef6161", "ft_weixin", currentTime, version, "", result, 1, "#39d4da", "#7fe8e0");
        result += fundAccountDao.create(weixin);
        FundAccount gushou = generateFundAccountMoney(user.getUserId() + "-8", user, "17", "固定收益理财", "#4ea2ff", "ft_gushou", currentTime, version, "", result, 1, "#4ea2ff", "#84befd");
        result += fundAccountDao.create(gushou);
        // Ids userId-5 and userId-8 are the ones that addV6UserFundAccount and
        // addFixedFINProductFundAccount check before creating these accounts for existing users.
        FundAccount folow = generateFundAccountMoney(user.getUserId() + "-5", user, "10", "借出款", "#a883d8", "ft_jiechukuan", currentTime, version, "", result, 1, "#55d696", "#9be2a1");
        result += fundAccountDao.create(folow);
        FundAccount owed = generateFundAccountMoney(user.getUserId() + "-6", user, "11", "欠款", "#ef6161", "ft_qiankuan", currentTime, version, "", result, 1, "#f9b656", "#f7cf70");
        result += fundAccountDao.create(owed);

        return result;
    }

    /**
     * Creates three members with ids userId-0, userId-1 and userId-2, all stamped with the given
     * version. Returns the summed create counts.
     */
    public static Integer addDefaultMember(DBHelper dbHelper, User user, long version) throws SQLException {
        int result = 0;
        Date currentTime = new Date();

        // 初始化成员数据
        Dao<Member, String> memberDao = dbHelper.getMemberDao();
        Member self = new Member(user.getUserId() + "-0", "我", user, "#fc7a60", currentTime, version, 0);
        result += memberDao.create(self);

        Member lover = new Member(user.getUserId() + "-1", "爱人", user, "#b1c23e", currentTime, version, 0);
        result += memberDao.create(lover);

        Member baby = new Member(user.getUserId() + "-2", "小宝宝", user, "#25b4dd", currentTime, version, 0);
        result += memberDao.create(baby);

        return result;

    }

    /**
     * Builds an unsaved child FundAccount that points at its parent fund by id only. The parent
     * object exists just to carry that id into the foreign field and is never written.
     */
    public static FundAccount generateFundAccountMoney(String uuid, User user, String parentId, String accountName, String color, String icon, Date currentTime, long version, String memo, int order, int isShow) {
        FundAccount fundAccount = new FundAccount();
        // Only the fund id is set on the parent, so the child's parent reference holds nothing but
        // the key.
        fundAccount.setFundId(parentId);
        // The third constructor argument is passed as null here, and accountMemo is then set
        // separately from memo.
        FundAccount account = new FundAccount(uuid, accountName, null, icon, fundAccount, user, color, isShow);
        account.setOperationType(0);
        account.setVersion(version);
        account.setAccountMemo(memo);
        account.setUpdateTime(currentTime);
        account.setOrder(order);
        // isShow goes to both the constructor and setIsDisplay.
        account.setIsDisplay(isShow);
        return account;
    }

    /**
     * Same as the overload above, plus start and end gradient colours passed through the
     * constructor. Used for the default accounts created for new users.
     */
    public static FundAccount generateFundAccountMoney(String uuid, User user, String parentId, String accountName, String color, String icon, Date currentTime, long version, String memo, int order, int isShow,String startColor ,String endColor) {
        FundAccount fundAccount = new FundAccount();
        fundAccount.setFundId(parentId);
        // The gradient colours are the only difference from the shorter overload.
        FundAccount account = new FundAccount(uuid, accountName, null, icon, fundAccount, user, color, isShow ,startColor ,endColor);
        account.setOperationType(0);
        account.setVersion(version);
        account.setAccountMemo(memo);
        account.setUpdateTime(currentTime);
        account.setOrder(order);
        account.setIsDisplay(isShow);
        return account;
    }

    /**
     * Inserts a copy of every default bill type for each of the user's books. The templates are
     * chosen by the book's parent type. Returns the number of rows created.
     */
    public static Integer addDefaultUserBillData(DBHelper dbHelper, User user, long version) throws SQLException {
        int result = 0;
        // The Context comes from JZApp rather than from a parameter, so it needs the application
        // to be initialised.
        Context context = JZApp.getAppContext();
        Date currentTime = new Date();
        // The defaults are a map from parent book type to the list of template bill types for that
        // type.
        Map<Integer, List<UserBillType>> tp = DaoManager2.getInstance().getUserBillTypeService().getDefaultUserBillTypes(context);
        Dao<UserBillType, Long> userBillTypeDao = dbHelper.getUserBillTypeDao();

        // The query text is a string resource. It is run with the user id bound to two
        // placeholders, and its rows give the book id in column 0 and the parent type in column 1.
        String sql = context.getString(R.string.userAccountBookIds);
        List<String[]> result1 = dbHelper.getBooksTypeDao().queryRaw(sql, user.getUserId(), user.getUserId()).getResults();
        for (String[] v : result1) {
            String bookId = v[0];
            // Integer.valueOf throws NumberFormatException if column 1 is not numeric.
            int parentType = Integer.valueOf(v[1]);
            List<UserBillType> srcList = tp.get(parentType);
            // A parent type with no template list is logged and that book gets no bill types.
            if (srcList == null) {
                Log.e("---", "mergeOldUserBillToNew parentType not found!" + parentType);
                continue;
            }
            for (UserBillType v1 : srcList) {
                // Each row is built through UserBillType.copyFrom, rather than by setting fields
                // on the template list entries as addBookUserBill does.
                UserBillType newItem = UserBillType.copyFrom(v1);
                newItem.setBooksId(bookId);
                newItem.setUser(user);
                newItem.setVersion(version);
                // New bill-type rows here carry operation type 1, while the other seeded rows in
                // addDefaultData use 0.
                newItem.setOperationType(1);
                newItem.setUpdateTime(currentTime);
                result += userBillTypeDao.create(newItem);
            }
        }
        return result;
    }

    /**
     * For each shared book returned by the resource query for this user, ensures the user has
     * default bill types in that book. Any exception is logged and ends the loop, so later shared
     * books are not processed.
     */
    public static void checkAndGenerateShareBookUserBill(Context context, String userId, long version) {

        try {
            // The SQL text is a string resource, bound only to userId. Column 0 of each row is
            // used as a share-book id.
            String sql = context.getString(R.string.checkShareBookUserBillCount);

            List<String[]> asList = DBHelper.getInstance(context)
                    .getShareBooksDao().queryRaw(sql, userId).getResults();

            if (asList.size() > 0) {

                // Each shared book is reloaded by id to obtain its books id and parent type.
                for (String[] v : asList) {
                    String csbid = v[0];
                    ShareBooks value = DBHelper.getInstance(context).getShareBooksDao().queryForId(csbid);

                    // addBookUserBill inserts only when the book has no short-id bill rows for
                    // this user, so repeated checks add nothing.
                    addBookUserBill(context, userId, value.getBooksId(), value.getParentType(), version);
                }
            }
        } catch (Exception e) {
            new Logger().d("checkAndGenerateShareBookUserBill failed!", e);
        }
    }

    /**
     * Inserts the default bill types for parentType into one book, but only when the user has no
     * bill-type rows in that book whose bill id is shorter than 10 characters. Returns the number
     * created, or 0 when rows already exist.
     */
    public static int addBookUserBill(Context context, String userId, String booksId, int parentType, long version) throws SQLException {
        DBHelper dbHelper = DBHelper.getInstance(context);
        QueryBuilder<UserBillType, Long> builder = dbHelper.getUserBillTypeDao().queryBuilder();
        // and(3) joins the book match, the user match and the raw length test. Longer bill ids are
        // ignored by this check.
        builder.where().eq("cbooksid", booksId)
                .eq("cuserid", userId)
                .raw("length(cbillid) < 10")
                .and(3);

        // For example, a book that already holds one short-id row for this user makes countOf 1
        // and skips the insert.
        if (builder.countOf() <= 0) {
            Dao<UserBillType, Long> userBillTypeDao = dbHelper.getUserBillTypeDao();

            // getDefaultUserBillTypes is given the Context, and the list is picked by parentType.
            // A parent type missing from the map yields null here.
            List<UserBillType> billTypes = DaoManager2.getInstance().getUserBillTypeService().getDefaultUserBillTypes(context).get(parentType);
            User user = new User(userId);
            Date currentTime = new Date();
            // The list entries are changed in place rather than copied, and then saved in one
            // batch.
            for (UserBillType v1 : billTypes) {
                v1.setUser(user);
                v1.setUpdateTime(currentTime);
                v1.setOperationType(1);
                v1.setVersion(version);
                v1.setBooksId(booksId);
            }
            // Dao.create on a collection returns the total rows created.
            return userBillTypeDao.create(billTypes);
        }

        return 0;

    }

    /**
     * Finds users that appear in bk_user_bill but have no row with bill id "2018", and adds the
     * fixed set of rows to each. Returns the total rows added.
     */
    static int upgradeV3(Dao<UserBill, String> userBillDao) throws SQLException {
        // 1.查询未添加新行的用户。
        String sql = "select distinct ub.cuserid from bk_user_bill ub where ub.cuserid not in ( select distinct cuserid from bk_user_bill where cbillid = '2018')";

        int done = 0;
        // Each result row holds only the distinct cuserid, read as v[0].
        List<String[]> datas = userBillDao.queryRaw(sql).getResults();
        // With no matching users, nothing is written and 0 is returned.
        if (datas != null && datas.size() != 0) {
            Date currentTime = new Date();
            for (String[] v : datas) {
                // One BillType instance is passed for every user, and addV3UserBillMsg overwrites
                // its id before each insert.
                done += addV3UserBillMsg(userBillDao, new User(v[0]), currentTime, new BillType());
            }
        }
        return done;
    }

    /**
     * Adds a fixed list of bill rows for one user unless the "2018" row already exists, then
     * copies orders from bk_bill_type. Null date or type arguments are replaced with fresh
     * objects. Returns the number of rows inserted, or 0 if the user was already done.
     */
    private static int addV3UserBillMsg(Dao<UserBill, String> userBillDao, User u, @Nullable Date currentTime, @Nullable BillType t) throws SQLException {
        if (t == null)
            t = new BillType();
        /*
        1.查询这个用户是否存在2018 如果不存在则执行下一步，存在直接返回。
        2.插入所有行
         */
        if (currentTime == null)
            currentTime = new Date();
        // The existence check keys only on the "2018" row, so a user who has it gets no other rows
        // either.
        UserBill ub = userBillDao.queryBuilder().where().eq("cbillid", "2018").eq("cuserid", u.getUserId()).and(2).queryForFirst();
        if (ub != null)
            return 0;
        // uu is passed as the third UserBill argument, beside the User object itself.
        String uu = u.getUserId();
        int done = 0;
        // t.setId returns t and create runs right away, so each row is written with the id set
        // just before its insert even though the same object is reused.
        userBillDao.create(new UserBill(t.setId("2018"), u, uu, 1, currentTime, 1, 0, 2018));
        userBillDao.create(new UserBill(t.setId("2020"), u, uu, 1, currentTime, 1, 0, 2019));
        done += 2;
        // Ids 2021 to 2026 add six rows with 0 as the fourth argument.
        for (int i = 2021; i <= 2026; i++) {
            userBillDao.create(new UserBill(t.setId(String.valueOf(i)), u, uu, 0, currentTime, 1, 0, i));
            done++;
        }
        // Ids 1034 to 1042 add nine rows with 1 as the fourth argument.
        for (int i = 1034; i <= 1042; i++) {
            userBillDao.create(new UserBill(t.setId(String.valueOf(i)), u, uu, 1, currentTime, 1, 0, i));
            done++;
        }
        // Ids 1043 to 1057 add fifteen rows with 0 as the fourth argument, so a fresh user gets 2
        // + 6 + 9 + 15 = 32 rows.
        for (int i = 1043; i <= 1057; i++) {
            userBillDao.create(new UserBill(t.setId(String.valueOf(i)), u, uu, 0, currentTime, 1, 0, i));
            done++;
        }
        // For this user's rows with non-zero istate that match a bk_bill_type id, iorder is copied
        // from that type. The write date is set to local now, and iversion becomes (latest bk_sync
        // time in seconds + 1) × 1000. For example, a latest time of 1000 s gives 1001000. The
        // user id is bound twice, once for the subquery and once for the exists test.
        userBillDao.updateRaw("update bk_user_bill set iorder = (select bt.iorder from bk_bill_type bt where bt.id = bk_user_bill.cbillid and bk_user_bill.istate != 0 and bk_user_bill.cuserid = ?) " +
                ", cwritedate = (select strftime('%Y-%m-%d %H:%M:%f','now','localtime')), iversion = (select (strftime('%s', max(time)) + 1)* 1000 from bk_sync), operatortype=1 " +
                "where exists (select * from bk_bill_type bt where bt.id = bk_user_bill.cbillid and bk_user_bill.istate != 0 and bk_user_bill.cuserid = ?) ", u.getUserId(), u.getUserId());
        // The count covers inserts only, not rows changed by the update.
        return done;
    }

    /**
     * Runs the same check for one user with a fresh date and BillType. Any failure is logged and
     * reported as 0.
     */
    public static int checkUpdateV3(Context context, User u) {
        int done = 0;
        try {
            DBHelper dbHelper = DBHelper.getInstance(context);
            Dao<UserBill, String> userBillDao = dbHelper.getUserBillDao();
            // Needs no upgrade bookkeeping, since addV3UserBillMsg returns 0 for a user who
            // already has the "2018" row.
            done = addV3UserBillMsg(userBillDao, u, new Date(), new BillType());
        } catch (Exception e) {
            done = 0;
            new Logger().d("checkUpdateV3 user failed!", e);
        }

        return done;
    }

    /**
     * Gives charges and budgets without a book the user's own id as their book id. Then, for every
     * non-deleted user, creates the default book and fills bill rows for books that have none.
     * Returns only the row count of the two bulk updates.
     */
    static int upgradeV4(final DBHelper dbHelper) {
        int result = 0;
        try {
            Dao<UserCharge, String> chargeDao = dbHelper.getUserChargeDao();
            // Charges whose book id is null, empty or '0' are moved to the book whose id equals
            // the user id.
            result += chargeDao.updateRaw("update bk_user_charge set cbooksid = bk_user_charge.cuserid  where bk_user_charge.cbooksid is null or bk_user_charge.cbooksid = '' or bk_user_charge.cbooksid = '0' ");

            Dao<Budget, String> budgetDao = dbHelper.getBudgetDao();
            // Budgets are matched only on null or empty book ids, not on '0'.
            result += budgetDao.updateRaw("update bk_user_budget set cbooksid = cuserid where cbooksid is null or cbooksid = ''");

            // getAllUserIds emits on the subscribing thread. Exceptions raised inside these
            // Consumers go to RxJava's global error handler, because subscribe(Consumer) has no
            // error callback, so this method's catch never sees them.
            getAllUserIds(dbHelper)
                    .subscribe(new Consumer<User>() {
                        @Override
                        public void accept(final User user) {
                            // Each user gets its own stored version, and everything written for
                            // that user uses that version + 1.
                            DaoManager2.getInstance()
                                    .getUserDataDao()
                                    .getVersion(JZApp.getAppContext(), user.getUserId())
                                    .subscribe(new Consumer<Long>() {
                                        @Override
                                        public void accept(Long aLong) {
                                            try {
                                                // Creates the user's default book before
                                                // checkUpgradeV8UserBill looks for books without
                                                // bill rows.
                                                addDefaultBooksType(dbHelper, user, aLong + 1);
                                                // Runs in its own transaction and returns 0 when
                                                // every book of the user already has bill rows.
                                                checkUpgradeV8UserBill(dbHelper, user, aLong + 1);
                                            } catch (SQLException e) {
                                                throw new RuntimeException(e);
                                            }
                                        }
                                    });
                        }
                    });

        } catch (Exception e) {
            // Only exceptions from the two bulk updates or from subscribing reach this catch.
            new Logger().d("upgradeV4 failed!", e);
            result = 0;
        }
        return result;
    }

    /**
     * Adds the three default members for every non-deleted user, stamped with that user's version
     * + 1, and starts adding default charge members. Errors inside the Consumers go to RxJava's
     * global error handler, not to this catch.
     */
    static void upgradeV5(final DBHelper dbHelper) {
        try {
            // Users come from getAllUserIds, so only the columns it selects are filled on each
            // User.
            getAllUserIds(dbHelper)
                    .subscribe(new Consumer<User>() {
                        @Override
                        public void accept(final User user) {
                            DaoManager2.getInstance()
                                    .getUserDataDao()
                                    .getVersion(JZApp.getAppContext(), user.getUserId())
                                    .subscribe(new Consumer<Long>() {
                                        @Override
                                        public void accept(Long aLong) {
                                            try {
                                                // addDefaultMember uses create, so ids userId-0 to
                                                // userId-2 are expected not to exist yet.
                                                addDefaultMember(dbHelper, user, aLong + 1);
                                            } catch (SQLException e) {
                                                throw new RuntimeException(e);
                                            }
                                        }
                                    });

                            // addDefaultChargeMembers is started on the network scheduler and not
                            // awaited, so it can finish after upgradeV5 returns.
                            DaoManager2.getInstance()
                                    .getLedgerDao()
                                    .addDefaultChargeMembers(JZApp.getAppContext(), user)
                                    .subscribeOn(JZApp.getNetworkScheduler())
                                    .subscribe();
                        }
                    });
        } catch (Exception e) {
            new Logger().d("upgradeV5 failed!", e);
        }

    }

    /**
     * Adds three top-level fund accounts with no parent or user, and adds two bill types when the
     * old schema version is above 3. Then gives books with no icon the default "bk_moren" icon and
     * runs addV6UserFundAccount for every non-deleted user. A failure in any create jumps to the
     * catch and skips every later step.
     */
    static void upgradeV6(final DBHelper dbHelper, int oldVersion) {
        try {
            new Date();
            // Ids "10", "11" and "12" become the parent ids that the per-user accounts -5 and -6
            // refer to.
            Dao<FundAccount, String> fundDao = dbHelper.getFundAccountDao();
            FundAccount tmp = new FundAccount("10", "借出款", "应收钱款", "ft_yingshouqian", null, null, "#f1658c");
            // These use create, not createIfNotExists, so an existing id throws and skips the rest
            // of this method.
            fundDao.create(tmp);
            FundAccount tmp1 = new FundAccount("11", "欠款", null, "ft_qiankuan", null, null, "#5a98de");
            fundDao.create(tmp1);
            FundAccount tmp2 = new FundAccount("12", "社保", "医保", "bt_shebao", null, null, "#aecc50");
            fundDao.create(tmp2);

            // Only databases coming from a schema version above 3 get bill types "5" and "6".
            if (oldVersion > 3) {
                Dao<BillType, String> billTypeDao = dbHelper.getBillTypeDao();
                BillType tmpBill = new BillType("5", "借贷利息收入", 0, "0", "bt_interest", 2, 0, 0, null, "#993f84");
                billTypeDao.create(tmpBill);
                BillType tmpBill1 = new BillType("6", "借贷利息支出", 1, "0", "bt_interest", 2, 0, 0, null, "#4a8984");
                billTypeDao.create(tmpBill1);
            }

            // 未设置图标的账本设为默认图标bk_moren
            UpdateBuilder<BooksType, String> booksUpdateBuilder = dbHelper.getBooksTypeDao().updateBuilder();
            // The update builder sets cicon only where it is currently NULL. Books that already
            // have an icon keep it.
            booksUpdateBuilder.updateColumnValue("cicon", "bk_moren");
            booksUpdateBuilder.where().isNull("cicon");
            booksUpdateBuilder.update();

            // The per-user work runs inside subscribers, so its exceptions go to RxJava's global
            // error handler rather than this method's catch.
            getAllUserIds(dbHelper)
                    .subscribe(new Consumer<User>() {
                        @Override
                        public void accept(final User user) {
                            DaoManager2.getInstance()
                                    .getUserDataDao()
                                    .getVersion(JZApp.getAppContext(), user.getUserId())
                                    .subscribe(new Consumer<Long>() {
                                        @Override
                                        public void accept(Long aLong) {
                                            // addV6UserFundAccount is given the user's stored
                                            // version + 1.
                                            addV6UserFundAccount(aLong + 1, user, dbHelper);
                                        }
                                    });// 为每个用户添加基本的资金账户
                        }
                    });
        } catch (Exception e) {
            // Catches only failures from the synchronous steps above the subscription.
            new Logger().d("updateV6 failed！", e);
        }
    }

    /**
     * Returns a cold Observable that, on each subscription, queries all users whose operatortype
     * is not 2, emits them one by one and completes. It has no scheduler, so the query runs on the
     * subscribing thread. A SQLException ends the stream with onError.
     */
    private static Observable<User> getAllUserIds(final DBHelper dbHelper) {
        return Observable.create(new ObservableOnSubscribe<User>() {
            @Override
            public void subscribe(ObservableEmitter<User> e) {
                try {
                    // A new query builder is made per subscription, so each subscriber sees the
                    // table as it is at that moment.
                    QueryBuilder<User, String> builder = dbHelper.getUserDao().queryBuilder();
                    // Leaves out users with operatortype 2, the value the code elsewhere treats as
                    // deleted.
                    builder.where().ne("operatortype", 2);
                    // Only cuserid, booksType and cfpwd are loaded, plus the id column that
                    // ORMLite adds. Other User fields stay at their defaults.
                    builder.selectColumns("cuserid")
                            .selectColumns("booksType")
                            .selectColumns("cfpwd");
                    // builder.query loads the whole list before the first emission.
                    for (User v : builder.query()) {
                        e.onNext(v);
                    }
                    // onComplete is sent only after every user has been emitted.
                    e.onComplete();
                } catch (SQLException e1) {
                    // The SQLException is forwarded to the subscriber. The callers here subscribe
                    // without an error Consumer, so it reaches RxJava's global handler.
                    e.onError(e1);
                }
            }
        });

    }

    /**
     * Turns on display for existing child fund accounts and creates the lent-out (-5) and owed
     * (-6) accounts for the user if -5 is missing. Then adds the default reminders. SQLExceptions
     * are rethrown unchecked, which sends them to RxJava's global error handler through the
     * calling subscriber.
     */
    private static void addV6UserFundAccount(long version, User user, DBHelper dbHelper) {
        Date currentTime = new Date();
        try {
            Dao<FundAccount, String> fundAccountDao = dbHelper.getFundAccountDao();
            // 更新以前的用户 给他们默认都打开
            UpdateBuilder<FundAccount, String> u = fundAccountDao.updateBuilder();
            // The update has no user filter, so every call updates all users' rows again.
            u.updateColumnValue("idisplay", 1);
            // In SQL, cparent <> '10' is NULL for a NULL cparent, so top-level accounts with no
            // parent are not matched and keep their idisplay.
            u.where().ne("cparent", "10")
                    .ne("cparent", "11").and(2);
            // Accounts under "10" or "11" keep their current idisplay value.
            u.update();

            // The check looks only at -5. If -5 already exists, -6 is not created here even when
            // it is missing.
            if (dbHelper.getFundAccountDao().queryForId(user.getUserId() + "-5") == null) {
                // Orders 100 and 101 place these accounts after the orders 0 to 7 that
                // addDefaultFundAccountData assigns to new users.
                FundAccount folow = generateFundAccountMoney(user.getUserId() + "-5", user, "10", "借出款", "#a883d8", "ft_jiechukuan", currentTime, version, "", 100, 1);
                fundAccountDao.create(folow);
                FundAccount owed = generateFundAccountMoney(user.getUserId() + "-6", user, "11", "欠款", "#ef6161", "ft_qiankuan", currentTime, version, "", 101, 1);
                // createIfNotExists lets an already present -6 survive while -5 is still created.
                fundAccountDao.createIfNotExists(owed);
            }

            // The reminders are stamped with the current time in milliseconds as their version,
            // not with the version parameter. addDefaultRemind uses create for the -0 reminder.
            addDefaultRemind(dbHelper, user, currentTime.getTime());


        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * For every non-deleted user, builds a UserExtra from the User, moves the local-only settings
     * into it and saves it with createOrUpdate. Then fills missing charge client dates and sets
     * every budget's bill type to "all". Exceptions inside the Consumer go to RxJava's global
     * error handler.
     */
    static void upgradeV7(final DBHelper dbHelper) {
        // getAllUserIds emits on this thread, so all UserExtra rows are saved before the charge
        // and budget updates run.
        getAllUserIds(dbHelper)
                .subscribe(new Consumer<User>() {
                    @Override
                    public void accept(final User user) {
                        // The UserExtra is built from the partially loaded User returned by
                        // getAllUserIds.
                        final UserExtra userExtra = new UserExtra(user);
                        moveUserUnSyncField(user, userExtra);// 将用户一些无需同步的信息从User表转移到UserExtra表中

                        // The in-memory current user gets the same UserExtra object, so it matches
                        // what is about to be saved.
                        User cu = JZApp.getCurrentUser();
                        if (cu != null && cu.getUserId().equals(user.getUserId())) {
                            cu.setUserExtra(userExtra);
                        }

                        try {
                            // createOrUpdate means running this step again replaces the existing
                            // UserExtra row instead of failing.
                            dbHelper.getUserExtraDao().createOrUpdate(userExtra);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                });

        // Fills clientadddate first, because setupUserChargeDetailTime later derives cdetaildate
        // from that column.
        setupUserChargeClientDate(dbHelper);


        // Swallows its own errors, as does setupUserChargeClientDate, so this step always runs.
        updateOldBudgetBillType(dbHelper);
    }

    /**
     * Derives book parent types, rebuilds bill types and regenerates user bill rows for all users.
     * Then fixes loan charge dates, loan account colours and charges of deleted loans. Unlike the
     * other upgrade steps, a failure here is logged and rethrown as an unchecked exception.
     */
    static void upgradeV8(final DBHelper dbHelper) {
        try {
            int total = 0;
            // Must run first, because upgradeV8UserBill selects books whose iparenttype is
            // non-zero.
            updateBooksParentTypeV8(dbHelper, null);   // 增加books的父账本信息
            // 删除无效的Billtype
            total += dbHelper.getBillTypeDao().executeRaw("delete from bk_bill_type where cparent is null or cparent = 'root' or cparent = ''");
            // 清楚收支类型的账本信息
            total += dbHelper.getBillTypeDao().executeRaw("update bk_bill_type set ibookstype = 0");
            // 加入细分类型
            total += GenerateDefaultData.addBillTypeData(dbHelper.getBillTypeDao());
            // 生产user_bill
            total += upgradeV8UserBill(dbHelper, null, null);
            // A null user id is passed, and the result + 1 is the single version used for all
            // three loan fixes.
            long version = DaoManager2.getInstance()
                    .getUserDataDao()
                    .getVersionSync(JZApp.getAppContext(), null) + 1;
            // The three loan fixes catch their own SQLExceptions, so a failure in one still lets
            // the next run.
            updateV8LoanOwedCharge(dbHelper, version);  // 修正借贷流水的日期
            updateV8LoanOwedAccountColor(dbHelper, version); // 还原借款和欠款资金账户的颜色
            updateV8LoanOwedChargeItem(dbHelper, version);    // 删除已删除借贷下的流水
            new Logger().info("数据升级->upgradeV8 总更新行数：%d", total);
        } catch (Exception e) {
            new Logger().d("数据升级出错!", e);
            // The unchecked exception leaves upgradeV8 and reaches its caller.
            throw new RuntimeException(e);
        }


    }

    /**
     * Adds two bill types when the old schema version is above 3, then tags auto-record and loan
     * charges. For each user, runs TransferChargeFixer with that user's version + 1. A failure
     * creating the bill types is only printed and the other steps still run.
     */
    static void upgradeV9(final DBHelper dbHelper, int oldVersion) {
        // Databases from schema version 3 or below do not get bill types "11" and "12".
        if (oldVersion > 3) {
            try {
                Dao<BillType, String> billTypeDao = dbHelper.getBillTypeDao();
                BillType tmpBill = new BillType("11", "分期还款本金", 1, "0", "ft_cash", 2, 0, 0, null, "#FC7A60");
                billTypeDao.create(tmpBill);

                BillType tmpBill2 = new BillType("12", "分期还款费率", 1, "0", "bt_shouxufei", 2, 0, 0, null, "#CCB530");
                billTypeDao.create(tmpBill2);
            } catch (SQLException e) {
                // The exception is printed and the method goes on to the charge updates.
                e.printStackTrace();
            }
        }
        // Reads its version asynchronously through a subscription, and its work is not waited for
        // here.
        updateV9AutoConfigOrLoanCharge(dbHelper);
        // getAllUsers yields one list, which is turned into a Flowable and flattened into single
        // users.
        DaoManager2.getInstance()
                .getUserService()
                .getAllUsers(JZApp.getAppContext())
                .toFlowable()
                .flatMap(new Function<List<User>, Flowable<User>>() {
                    @Override
                    public Flowable<User> apply(List<User> users) {
                        // fromIterable emits each user in list order.
                        return Flowable.fromIterable(users);
                    }
                })
                .subscribe(new Consumer<User>() {
                    @Override
                    public void accept(User user) {
                        // blockingGet runs inside the subscriber, so each user's version is read
                        // before that user's transfer fix starts.
                        long version = DaoManager2.getInstance()
                                .getUserDataDao()
                                .getVersion(JZApp.getAppContext(), user.getUserId())
                                .blockingGet();
                        // The fixer receives the application context, not dbHelper.
                        TransferChargeFixer.fixTransferCharge(JZApp.getAppContext(),
                                user.getUserId(),
                                version + 1);
                    }
                });
    }

    /**
     * Only fills charge detail times through setupUserChargeDetailTime.
     */
    static void upgradeV10(final DBHelper dbHelper, int oldVersion) {
        setupUserChargeDetailTime(dbHelper);
    }


    /**
     * Fills the missing time-of-day column of charges. For charges not of type 1, it is cut from
     * clientadddate; type 1 charges get "00:00". A SQLException is printed and the rest is
     * skipped.
     */
    public static void setupUserChargeDetailTime(DBHelper dbHelper) {
        try {
            Dao<UserCharge, String> chargeDao = dbHelper.getUserChargeDao();
            // SQLite's substr is 1-based. With a "yyyy-MM-dd HH:mm:ss" value, characters 12 to 16
            // are "HH:mm"; for example "yyyy-MM-dd 08:30:00" gives "08:30". A NULL clientadddate
            // gives NULL, so that row stays unset.
            String detailTimeSql = "update bk_user_charge set cdetaildate = substr(clientadddate, 12, 5)\n" +
                    "where cdetaildate is null and ichargetype != 1";
            // Depends on clientadddate, which setupUserChargeClientDate fills in upgradeV7.
            chargeDao.updateRaw(detailTimeSql);
            // The two updates cover disjoint charge types, so their order does not matter.
            String detailTimeSql1 = "update bk_user_charge set cdetaildate = '00:00'\n" +
                    "where cdetaildate is null and ichargetype = 1";
            // Only type 1 charges whose cdetaildate is still NULL are set.
            chargeDao.updateRaw(detailTimeSql1);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Using the global stored version, not + 1: updates the icon and memo of top-level fund "7"
     * and adds top-level funds "13" and "14" if absent. It then gives the current user's child
     * accounts without gradient colours a colour pair and moves an Alipay child of "7" under the
     * new "13" parent. SQLExceptions are logged; other exceptions from accept go to RxJava's
     * global error handler.
     */
    public static void upgradeV12FundAccountData(Context context) {
        // A null user id is passed, so the version is not tied to one user.
        DaoManager2.getInstance()
                .getUserDataDao()
                .getVersion(JZApp.getAppContext(), (String) null)
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        try {
                            Dao<FundAccount, String> dao = DBHelper.getInstance(context)
                                    .getFundAccountDao();
                            Date d = new Date();
                            // Picks the top-level account with fund id "7", meaning one whose
                            // cparent is NULL.
                            FundAccount wl = dao.queryBuilder()
                                    .where()
                                    .eq("cfundid", "7")
                                    .and()
                                    .isNull("cparent")
                                    .queryForFirst();
                            // Nothing is changed if that parent does not exist.
                            if (wl != null) {
                                wl.setIcon("ft_wangluochongzhi");
                                wl.setAccountMemo("9188彩票、摩拜");
                                wl.setUpdateTime(d);
                                // aLong is stored as is, without the + 1 that most other steps
                                // add.
                                wl.setVersion(aLong);
                                dao.update(wl);
                            }


                            // Here "13" is Alipay and "14" is the WeChat wallet;
                            // updateV17FundAccount later swaps these two ids.
                            FundAccount zhifubao = new FundAccount("13", "支付宝", null, "ft_zhifubao", null, null, "#2793cb");
                            dao.createIfNotExists(zhifubao);
                            FundAccount weixin = new FundAccount("14", "微信钱包", null, "ft_weixin", null, null, "#2793cb");
                            dao.createIfNotExists(weixin);


                            // Only the currently loaded user's accounts are recoloured below.
                            // Other users' accounts keep NULL colours.
                            String userId = JZApp.loadCurrentUser()
                                    .getUserId();


                            // Matches non-deleted child accounts of this user whose start and end
                            // colours are both NULL.
                            List<FundAccount> fundAccounts = dao.queryBuilder()
                                    .where()
                                    .isNotNull("cparent")
                                    .ne("operatortype", 2)
                                    .eq("cuserid", userId)
                                    .isNull("cstartcolor")
                                    .isNull("cendcolor")
                                    .and(5)
                                    .query();

                            // Eight fixed start/end colour pairs, handed out in turn by list
                            // position.
                            String[][] fundColorsArr = new String[8][2];
                            fundColorsArr[0] = new String[]{"#fc6eac", "#fb92bd"};
                            fundColorsArr[1] = new String[]{"#f96566", "#ff8989"};
                            fundColorsArr[2] = new String[]{"#7c91f8", "#9fb0fc"};
                            fundColorsArr[3] = new String[]{"#7fb4f1", "#8ddcf0"};
                            fundColorsArr[4] = new String[]{"#39d4da", "#7fe8e0"};
                            fundColorsArr[5] = new String[]{"#55d696", "#9be2a1"};
                            fundColorsArr[6] = new String[]{"#f9b656", "#f7cf70"};
                            fundColorsArr[7] = new String[]{"#fc8258", "#feb473"};

                            // With an empty or null list, no account is recoloured.
                            if (fundAccounts != null && fundAccounts.size() > 0) {
                                for (int i = 0; i < fundAccounts.size(); i++) {
                                    FundAccount vs = fundAccounts.get(i);
                                    // Colours cycle with i % 8; for example the tenth account (i =
                                    // 9) gets the second pair.
                                    vs.setStartColor(fundColorsArr[i % 8][0]);
                                    vs.setEndColor(fundColorsArr[i % 8][1]);
                                    vs.setUpdateTime(d);
                                    vs.setVersion(aLong);
                                    dao.update(vs);
                                }
                            }

                            // Looks for the user's first non-deleted child of "7" named Alipay.
                            // Only that one row is moved.
                            FundAccount zhb = dao.queryBuilder()
                                    .where()
                                    .eq("cuserid", userId)
                                    .eq("cparent", "7")
                                    .eq("cacctname", "支付宝")
                                    .ne("operatortype", 2)
                                    .and(4)
                                    .queryForFirst();

                            if (zhb != null) {  // 将以前的支付宝账户挂到'支付宝'父账户上
                                FundAccount newParent = dao.queryBuilder()
                                        .where()
                                        .eq("cfundid", "13")
                                        .and()
                                        .isNull("cparent")
                                        .queryForFirst();
                                // The new parent is set and then written back. Where "13" is
                                // not a top-level account the child is left unchanged.
                                if (newParent != null) {
                                    zhb.setParent(newParent);
                                    zhb.setUpdateTime(d);
                                    zhb.setVersion(aLong);
                                    dao.update(zhb);
                                }
                            }
                        } catch (SQLException e) {
                            new Logger().d("upgradeV12FundAccountData failed->" + e);
                        }
                    }
                });
    }

    /**
     * Creates top-level fund "15" if it does not exist. A failure is only logged.
     */
    public static void upgradeV13FundAccountData(Context context) {
        try {
            Dao<FundAccount, String> dao = DBHelper.getInstance(context)
                    .getFundAccountDao();
            // No user or parent is given, so this is a parent-level account shared by all users.
            FundAccount wl = new FundAccount("15", "其他资产", null, "ft_qita", null, null, "#57A9EE");
            dao.createIfNotExists(wl);
        } catch (SQLException e) {
            new Logger().d("createParentFundAccount failed->" + e);
        }
    }

    /**
     * With the global stored version, adds top-level fund "16", then sets type and display order
     * on every top-level fund whose itype is NULL. Credit rows without a type get type 0 and
     * version + 1. SQLExceptions are logged.
     */
    public static void upgradeV15FundAccountData(Context context) {
        // The work runs inside the subscriber, so it is not finished when this method returns
        // unless the source emits synchronously.
        DaoManager2.getInstance().getUserDataDao().getVersion(JZApp.getAppContext(), (String) null).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long aLong) throws Exception {
                try {
                    DBHelper  dbHelper = DBHelper.getInstance(context);
                    Dao<FundAccount, String>  dao = dbHelper.getFundAccountDao();
                    // This FundAccount constructor takes two extra string arguments, "1" and "14".
                    FundAccount hba = new FundAccount("16", "蚂蚁花呗", null, "ft_mayihuabei", null, null, "#69B3F0","1","14");
                    dao.createIfNotExists(hba);

                    // Only top-level funds with a NULL itype are touched, so running this again
                    // skips funds it already typed.
                    List<FundAccount> allParentFund = dao.queryBuilder().where().isNull("cparent").and().isNull("itype").query();
                    if (allParentFund != null && allParentFund.size() > 0) {
                        for (FundAccount fund : allParentFund) {
                            String fundId = fund.getFundId();
                            // Ids "3", "11" and "16" get type "1", and every other matched fund
                            // gets "0".
                            if (fundId.equals("3") || fundId.equals("11") || fundId.equals("16")) {
                                fund.setType("1");
                            } else {
                                fund.setType("0");
                            }

                            // Fixes the display order for known parent ids; for example "13" gets
                            // 3 and "14" gets 4. Ids not listed, such as "17", keep their current
                            // order.
                            switch (fundId) {
                                case "1":
                                    fund.setOrder(1);
                                    break;
                                case "2":
                                    fund.setOrder(2);
                                    break;
                                case "3":
                                    fund.setOrder(13);
                                    break;
                                case "4":
                                    fund.setOrder(5);
                                    break;
                                case "5":
                                    fund.setOrder(6);
                                    break;
                                case "6":
                                    fund.setOrder(7);
                                    break;
                                case "7":
                                    fund.setOrder(8);
                                    break;
                                case "8":
                                    fund.setOrder(9);
                                    break;
                                case "10":
                                    fund.setOrder(11);
                                    break;
                                case "11":
                                    fund.setOrder(15);
                                    break;
                                case "12":
                                    fund.setOrder(10);
                                    break;
                                case "13":
                                    fund.setOrder(3);
                                    break;
                                case "14":
                                    fund.setOrder(4);
                                    break;
                                case "15":
                                    fund.setOrder(12);
                                    break;
                                case "16":
                                    fund.setOrder(14);
                                    break;
                                default:
                                    break;
                            }
                            // Every matched fund is saved even when its order is unchanged. Its
                            // version and update time are not touched.
                            dao.update(fund);
                        }
                    }

                    // The credit update is independent of the fund loop and runs even when no fund
                    // matched.
                    Dao<CreditExtra, String> creditDao = dbHelper.getCreditDao();
                    // Only credit rows with a NULL itype are updated, so a second run finds none.
                    List<CreditExtra> allCredits = creditDao.queryBuilder().where().isNull("itype").query();
                    if (allCredits != null && allCredits.size() > 0) {
                        // Credits are stamped with the stored version + 1, while the funds above
                        // keep their own versions.
                        long version = aLong + 1;
                        Date now = new Date();
                        for (CreditExtra credit : allCredits) {
                            credit.setType(0);
                            credit.setOperationType(1);
                            credit.setUpdateTime(now);
                            credit.setVersion(version);
                            creditDao.update(credit);
                        }
                    }
                } catch (SQLException e) {
                    new Logger().d("upgradeV15FundAccountData failed->" ,e);
                }
            }
        });
    }


    /**
     * @param dbHelper 数据库
     * @param userId   为null时为更新所有用户的booktype数据  否则为指定用户的booktype数据
     */
    public static int updateBooksParentTypeV8(final DBHelper dbHelper, @Nullable String userId) throws SQLException {
        // The Javadoc's null case is tested with TextUtils.isEmpty here but with userId != null
        // below. An empty userId therefore updates all users in the first statement, while the
        // named-book statements filter on cuserid = ''.
        int d = 0;
        // Decides whether the first statement adds a cuserid filter.
        boolean hasUserId = !TextUtils.isEmpty(userId);

        // Books whose id starts with the user id and is longer get the text after the user id and
        // one separator character as their parent type; others get '0'. For user "u1" and book
        // "u1-3", substr starts at 2 + 2 = 4 with length 4 − 2 − 1 = 1, giving "3". Only named
        // books whose iparenttype is still 0 are touched.
        String updateSql = "update bk_books_type set iparenttype = case when length(cbooksid) != length(cuserid) and cbooksid like cuserid || '%' then substr(cbooksid, length(cuserid) + 2, length(cbooksid) - length(cuserid) - 1) else '0' end where cbooksname is not null and cbooksname != '' and iparenttype = 0 __EXTRA ";
        if (hasUserId) {
            updateSql = updateSql.replace("__EXTRA", "and cuserid = ?");
        } else {
            updateSql = updateSql.replace("__EXTRA", "");
        }
        // The user id is stripped of spaces before binding in the first statement, but not in the
        // named-book statements below.
        Dao<BooksType, String> booksTypeDao = dbHelper.getBooksTypeDao();
        // 根据他的booksId来更新对应的parentType(特殊) 根据特殊字符来更新
        d += hasUserId
                ? booksTypeDao.executeRaw(updateSql, userId.replace(" ", ""))
                : booksTypeDao.executeRaw(updateSql);

        // Books that still have parent type 0 and carry one of four fixed names get parent types 1
        // to 4. The earlier prefix update has already set parent types derived from ids, and those
        // rows are skipped here.
        String updateSm = "update bk_books_type set iparenttype = ? where cbooksname = ? and iparenttype = 0 __EXTRA ";

        // Both branches run the same four name-to-type updates, with or without the cuserid
        // filter.
        if (userId != null) {
            updateSm = updateSm.replace("__EXTRA", " and cuserid = ?");
            d += booksTypeDao.executeRaw(updateSm, "1", "生意账本", userId);
            d += booksTypeDao.executeRaw(updateSm, "2", "结婚账本", userId);
            d += booksTypeDao.executeRaw(updateSm, "3", "装修账本", userId);
            d += booksTypeDao.executeRaw(updateSm, "4", "旅行账本", userId);
        } else {
            updateSm = updateSm.replace("__EXTRA", "");
            d += booksTypeDao.executeRaw(updateSm, "1", "生意账本");
            d += booksTypeDao.executeRaw(updateSm, "2", "结婚账本");
            d += booksTypeDao.executeRaw(updateSm, "3", "装修账本");
            d += booksTypeDao.executeRaw(updateSm, "4", "旅行账本");
        }

        return d;
    }

    /**
     * @param user     为null时为更新所有用户的usebill数据，否则为指定用户的数据
     */
    public static int upgradeV8UserBill(final DBHelper dbHelper, @Nullable final User user, SimpleArrayMap<String, List<String>> amendBooksId) throws SQLException {

        // Regenerates bk_user_bill rows for all users or for one user: rows without a proper book
        // are reset to the user's own book, rows are added for each typed book from matching
        // system bill types, copies are added from charges and from shared books, and optional
        // sync items are inserted. Returns the summed row counts.
        int d = 0;
        Date date = new Date();
        // dTime becomes the version of the rows created from amendBooksId at the end.
        long dTime = date.getTime();
        // A single timestamp string serves as the write date for every raw insert and update in
        // this call.
        String updateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(date);
        // The version is the current time in milliseconds as text, not a stored user data version.
        String version = String.valueOf(date.getTime());

        // Rows with no book, or already in the user's own book, get the user id as their book and
        // their id rebuilt as "billId/userId". For example, bill "12" of user "u1" gets id
        // "12/u1".
        String updateAllBookIdSql = "update bk_user_bill set cbooksid = cuserid, cwritedate=?, iversion=?, operatortype=1, id= cbillid || '/' || cuserid where (cbooksid == cuserid or cbooksid is null or cbooksid = '') USER_EXTRA ";

        // The USER_EXTRA placeholder is replaced with a cuserid filter or with nothing before
        // execution.
        Dao<UserBill, String> userBillDao = dbHelper.getUserBillDao();
        if (user != null) {
            updateAllBookIdSql = updateAllBookIdSql.replace("USER_EXTRA", " and cuserid = ?");
        } else {
            updateAllBookIdSql = updateAllBookIdSql.replace("USER_EXTRA", "");
        }

        // The user id is bound only when the filter was inserted, so the parameter count matches
        // the SQL.
        d += user != null
                ? userBillDao.executeRaw(updateAllBookIdSql, updateTime, version, user.getUserId())
                : userBillDao.executeRaw(updateAllBookIdSql, updateTime, version);

        // 将公用的账本id 设置给他

        List<BillType> allBillTypes = dbHelper.getBillTypeDao().queryBuilder()
                .where()
                .isNull("cparent")
                .or()
                .eq("cparent", "")
                .eq("icustom", "0")
                .ne("istate", 2)
                .and(3)
                .query();

        // System bill types are those whose cparent is NULL or empty, with icustom '0' and istate
        // not 2. and(3) combines the OR clause with the other two tests.
        List<BooksType> parentTypes;

        // Only books with a non-zero parent type, as set by updateBooksParentTypeV8, get rows from
        // the templates.
        if (user == null) {
            parentTypes = dbHelper.getBooksTypeDao().queryBuilder()
                    .where()
                    .ne("iparenttype", 0)
                    .query();
        } else {
            parentTypes = dbHelper.getBooksTypeDao().queryBuilder()
                    .where().ne("iparenttype", 0)
                    .eq("cuserid", user.getUserId())
                    .and(2)
                    .query();
        }

        // 将所有父账本类型对应的子账本类型拼接出来   如果是个人 则整个数据为个人的
        String sqlBase = "insert or replace into bk_user_bill(id, cbillid, cuserid, istate, cwritedate, iversion, operatortype, iorder, cbooksid) ";

        // 超过20条时执行一次
        StringBuilder sb = new StringBuilder(sqlBase);

        List<String> params = new ArrayList<>();

        // Rows are collected into one INSERT … SELECT … UNION ALL statement, with seven bound
        // values per row.
        int count = 0;
        // The flush test is count > limit, so a batch is written after 21 rows. For 45 matches,
        // that gives batches of 21, 21 and a final 3.
        int limit = 20;

        // Rows for a book are built from every system bill type whose booksType list contains the
        // book's parent type.
        for (BooksType b : parentTypes) {
            String bType = String.valueOf(b.getParentType());
            for (BillType bill : allBillTypes) {
                // An empty booksType list counts as "0". Such types never match, because these
                // books all have non-zero parent types.
                String[] bkTypes = TextUtils.isEmpty(bill.getBooksType()) ? new String[]{"0"} : bill.getBooksType().split(",");
                for (String t : bkTypes) {
                    // A bill type listed for several parent types yields one row per matching
                    // book.
                    if (bType.equals(t)) {
                        // UNION ALL is placed only between selects, never before the first one
                        // after sqlBase.
                        if (count != 0)
                            sb.append(" union all ");
                        sb.append(" select ?, ?, ?, '1', ?, ?, '1', ?, ? ");
                        // The id is "billId/booksId", the same key the other inserts use. insert
                        // or replace therefore overwrites an existing row for that pair.
                        params.add(bill.getId() + "/" + b.getBooksId());
                        params.add(bill.getId());
                        params.add(b.getUser().getUserId());
                        params.add(updateTime);
                        params.add(version);
                        params.add(String.valueOf(bill.getOrder()));
                        params.add(b.getBooksId());
                        count++;
                        // The SQL text and the parameter list are cleared together, keeping
                        // placeholders and values in step.
                        if (count > limit) {
                            d += userBillDao
                                    .executeRaw(sb.toString(), params.toArray(new String[params.size()]));
                            // Count restarts at 0, so the next select is appended without a
                            // leading UNION ALL.
                            count = 0;
                            params.clear();
                            // Cuts the text back to sqlBase for the next batch.
                            sb.delete(sqlBase.length(), sb.length());
                        }
                    }
                }
            }
        }
        // Writes the last partial batch. If nothing matched, no statement runs.
        if (count > 0)
            d += userBillDao.executeRaw(sb.toString(), params.toArray(new String[params.size()]));

        // 将旧的usserbill不在复杂账本的明细 复制到复杂账本中
        String extra = "insert or replace into bk_user_bill(id, cbillid, cuserid, istate, cwritedate, iversion, operatortype, iorder, cbooksid) " +
                "select distinct uc.ibillid || '/' || uc.cbooksid, uc.ibillid, uc.cuserid, '1',  ?, ?, 1, 0, uc.cbooksid " +
                "from bk_user_charge uc where uc.operatortype != 2 and uc.cuserid != uc.cbooksid and uc.cbooksid like uc.cuserid || '%' and uc.ibillid != '1033' ";

        // Only the all-users run copies bill ids from charges in books whose id starts with the
        // user id but differs from it, excluding bill "1033". These rows get order 0.
        if (user == null)   // 更新修复所有user的数据
            d += userBillDao.executeRaw(extra, updateTime, version);
        // 将遗失的usercount 全部显示
        extra = "insert or replace into bk_user_bill(id, cbillid, cuserid, istate, cwritedate, iversion, operatortype, iorder, cbooksid) " +
                "select ub.cbillid || '/' || bt.cbooksid, ub.cbillid, ub.cuserid, ub.istate,  ?, ?, 1, ub.iorder, bt.cbooksid " +
                "from bk_user_bill ub inner join (select bk.cuserid, bk.cbooksid from bk_books_type bk " +
                "       where bk.operatortype != 2 and bk.cbooksname is not null " +
                "       and bk.cbooksname != '' and bk.cbooksid not like bk.cuserid || '%' " +
                "    ) bt on ub.cuserid = bt.cuserid where ub.cbooksid = ub.cuserid and length(ub.cbillid) < 10 USER_EXTRA order by cbillid";

        // This statement copies each user's short-id rows from the user's own book into named,
        // non-deleted books whose id does not start with that user's id. State and order are kept.
        if (user != null)
            extra = extra.replace("USER_EXTRA", " and ub.cuserid = ?");
        else
            extra = extra.replace("USER_EXTRA", "");
        // Binds the user id only when the filter was added.
        d += user != null
                ? userBillDao.executeRaw(extra, updateTime, version, user.getUserId())
                : userBillDao.executeRaw(extra, updateTime, version);

        // For all users, charges that use bill ids longer than 10 characters in books not prefixed
        // with the user id get rows whose state and order come from bk_bill_type.
        if (user == null) { // 补充usercharge中存在的明细
            extra = "insert or replace into bk_user_bill(id, cbillid, cuserid, istate, cwritedate, iversion, operatortype, iorder, cbooksid) " +
                    "select distinct  uc.ibillid || '/' || uc.cbooksid, uc.ibillid, uc.cuserid, bt.istate, ?, ?, 1, bt.iorder, uc.cbooksid " +
                    "from bk_user_charge uc inner join bk_bill_type bt on uc.ibillid = bt.id " +
                    "where uc.operatortype != 2 and length(ibillid) > 10 and uc.cbooksid not like uc.cuserid || '%' ";
            d += userBillDao.executeRaw(extra, updateTime, version);
        }

        // amendBooksId is used only in the single-user run; it maps a book id to the bill ids to
        // add.
        if (user != null) {
            if (amendBooksId != null && amendBooksId.size() > 0) {
                List<UserBill> generateItem = new ArrayList<>();
                List<UserBill> notUserBookItem = new ArrayList<>();
                int k = amendBooksId.size();
                for (int i = 0; i < k; i++) {
                    List<String> items = amendBooksId.valueAt(i);
                    String bId = amendBooksId.keyAt(i);
                    // A book counts as someone else's when its id does not start with this user's
                    // id.
                    boolean notUserBook = !bId.startsWith(user.getUserId());
                    for (String u : items) {
                        // Short bill ids in other users' books go through createOrUpdate one by
                        // one. Everything else is created in a single batch.
                        if (notUserBook && u.length() < 10) {
                            notUserBookItem.add(new UserBill(new BillType(u), user, bId, 1, date, dTime, 1, 0));
                        } else {
                            generateItem.add(new UserBill(new BillType(u), user, bId, 1, date, dTime, 1, 0));
                        }
                    }
                }
                // A batch create fails if any of these rows already exists.
                d += userBillDao.create(generateItem);
                // createOrUpdate replaces an existing row with the same id instead of failing.
                for (UserBill ub : notUserBookItem) {
                    d += userBillDao.createOrUpdate(ub)
                            .getNumLinesChanged();
                }
            }
        }
        return d;
    }

    /**
     * Fills bill rows for the user's non-deleted books that have none at all. Parent type "0"
     * books copy the user's base rows, other books get matching system bill types, and each book
     * also gets rows for long bill ids used by its charges. Returns 0 when every book already has
     * rows; otherwise all writes happen in one transaction.
     */
    public static int checkUpgradeV8UserBill(final DBHelper dbHelper, final User user, final long version) throws SQLException {


        // The left join with "ub.id is null" keeps only books that have no bk_user_bill row. Each
        // result gives the book id and its parent type.
        List<String[]> desBooksType = dbHelper.getBooksTypeDao()
                .queryRaw("select bt.cbooksid, bt.iparenttype from bk_books_type bt left join bk_user_bill ub on bt.cbooksid = ub.cbooksid where bt.cuserid = ? and ub.id is null and bt.operatortype != 2 ", user.getUserId())
                .getResults();
        // Returns before any transaction or bill-type query when there is nothing to fill.
        if (desBooksType.size() == 0)
            return 0;
        final Date date = new Date();
        final String updateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(date);
        // Uses the same system bill-type filter as upgradeV8UserBill.
        final List<BillType> allBillTypes = dbHelper.getBillTypeDao()
                .queryBuilder()
                .where()
                .isNull("cparent")
                .or()
                .eq("cparent", "")
                .eq("icustom", "0")
                .ne("istate", 2)
                .and(3)
                .query();

        // Batches are flushed at count > 20, so each holds 21 rows.
        int commitLimit = 20;


        // A failing insert rolls back every book handled in this call.
        return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                String sqlBase = "insert or replace into bk_user_bill(id, cbillid, cuserid, istate, cwritedate, iversion, operatortype, iorder, cbooksid) ";

                StringBuilder sb = new StringBuilder(sqlBase);

                List<String> params = new ArrayList<>();

                int count = 0;

                int done = 0;

                String stringVersion = String.valueOf(version);
                // count and the SQL buffer carry over from book to book, so one batch can mix rows
                // of several books.
                for (String[] entry : desBooksType) {
                    String cBooksId = entry[0];
                    String parentId = entry[1];
                    // Parent type "0" books copy the user's short-id rows from the user's own
                    // book, keeping each row's state, order and operation type.
                    if ("0".equals(parentId)) {
                        // The book id is bound twice, once for the row id and once for cbooksid,
                        // with the user id last.
                        done += dbHelper.getUserBillDao().executeRaw("insert or replace into bk_user_bill(id, cbillid, cuserid, istate, cwritedate, iversion, operatortype, iorder, cbooksid) " +
                                "select ub.cbillid || '/' || ?, ub.cbillid, ub.cuserid, ub.istate,  ?, ?, ub.operatortype, ub.iorder, ? " +
                                "from bk_user_bill ub where ub.cbooksid = ub.cuserid and ub.cuserid = ? and length(ub.cbillid) < 10 order by cbillid;", cBooksId, updateTime, stringVersion, cBooksId, user.getUserId());
                    } else {
                        // Typed books get one row per system bill type whose booksType list
                        // includes the parent type. An empty list counts as "0".
                        for (BillType bt : allBillTypes) {
                            // "0" here means the books-type list was empty.
                            String[] dbtypes = TextUtils.isEmpty(bt.getBooksType()) ? new String[]{"0"} : bt.getBooksType().split(",");
                            for (String dt : dbtypes) {
                                if (parentId.equals(dt)) {
                                    if (count > 0)
                                        sb.append(" union all ");
                                    sb.append(" select ?, ?, ?, '1', ?, ?, '1', ?, ? ");
                                    params.add(bt.getId() + "/" + cBooksId);
                                    params.add(bt.getId());
                                    params.add(user.getUserId());
                                    params.add(updateTime);
                                    params.add(stringVersion);
                                    params.add(String.valueOf(bt.getOrder()));
                                    params.add(cBooksId);
                                    count++;
                                    // The same 21-row flush as in upgradeV8UserBill, clearing the
                                    // parameters and the SQL text together.
                                    if (count > commitLimit) {
                                        done += dbHelper.getUserBillDao().executeRaw(sb.toString(), params.toArray(new String[params.size()]));
                                        params.clear();
                                        count = 0;
                                        sb.delete(sqlBase.length(), sb.length());
                                    }
                                }
                            }
                        }
                    }
                    //  将compose类型的明细更新
                    done += dbHelper.getUserBillDao().executeRaw("insert or replace into bk_user_bill(id, cbillid, cuserid, istate, cwritedate, iversion, operatortype, iorder, cbooksid) " +
                            "select distinct  uc.ibillid || '/' || uc.cbooksid, uc.ibillid, uc.cuserid, bt.istate, ?, ?, 1, bt.iorder, uc.cbooksid " +
                            "from bk_user_charge uc inner join bk_bill_type bt on uc.ibillid = bt.id " +
                            "where uc.operatortype != 2 and length(ibillid) > 10 and uc.cbooksid = ? ", updateTime, stringVersion, cBooksId);

                }

                // Writes the final partial batch left over after the last book.
                if (count > 0) {
                    done += dbHelper.getUserBillDao().executeRaw(sb.toString(), params.toArray(new String[params.size()]));
                }
                return done;
            }
        });

    }


    /**
     * 将借贷流水的日期修正为借贷日期
     *
     * @param dbHelper
     */
    public static void updateV8LoanOwedCharge(DBHelper dbHelper, long version) {
        // Fixes the date of loan charges with bill ids "3" or "4". Charges of a loan that is not
        // finished always take the loan date. For a finished loan, only the charge whose bill and
        // fund pair the loan's own movement gets the loan date. Every matched charge is saved with
        // the new version even when its date is unchanged.
        try {
            Dao<UserCharge, String> chargeDao = dbHelper.getUserChargeDao();
            Dao<LoanOwed, String> loanOwedDao = dbHelper.getLoanOwedDao();
            // Only charges with a loan id are read, so regular charges with these bill ids are
            // untouched.
            List<UserCharge> allErrorCharge = chargeDao.queryBuilder().where().in("ibillid", "3", "4").isNotNull("loanid").and(2).query();
            for (UserCharge c : allErrorCharge) {
                LoanOwed loanOwed = loanOwedDao.queryForId(c.getLoanId());
                // 首先判断是否为借款
                if (loanOwed.getType() == 0) {    //  为借款
                    // For loan type 0, a finished loan redates bill "3" on thisFund or bill "4" on
                    // targetFund.
                    if (loanOwed.getIsEnd() == 0) { // 尚未结束
                        c.setDate(loanOwed.getLoanOwedDate());
                    } else {
                        // The fund comparison uses the fund id stored on the charge's fund
                        // account.
                        String billId = c.getBillId();
                        String fundId = c.getFundAccount().getFundId();
                        // && binds tighter than ||, so each bill id is checked together with its
                        // own fund.
                        if (billId.equals("3") && fundId.equals(loanOwed.getThisFund().getFundId()) || billId.equals("4") && fundId.equals(loanOwed.getTargetFund().getFundId())) {
                            c.setDate(loanOwed.getLoanOwedDate());
                        }
                    }
                } else {
                    // For other loan types, the finished-loan pairing is reversed: bill "3" on
                    // targetFund or bill "4" on thisFund.
                    if (loanOwed.getIsEnd() == 0) { // 尚未结束
                        c.setDate(loanOwed.getLoanOwedDate());
                    } else {
                        String billId = c.getBillId();
                        String fundId = c.getFundAccount().getFundId();
                        if (billId.equals("3") && fundId.equals(loanOwed.getTargetFund().getFundId()) || billId.equals("4") && fundId.equals(loanOwed.getThisFund().getFundId())) {
                            c.setDate(loanOwed.getLoanOwedDate());
                        }
                    }
                }
                // The version is set outside the branches, so every matched charge is rewritten.
                c.setVersion(version);
                chargeDao.update(c);
            }
        } catch (SQLException e) {
            if (AppConfig.DEBUG)
                Log.e("---", "updateV8LoanOwedCharge failed!", e);
        }
    }


    /**
     * Restores the default colours of accounts under parents "10" and "11". Each changed row gets
     * the shared version, operation type 1 and the current time.
     */
    public static void updateV8LoanOwedAccountColor(DBHelper dbHelper, long version) {
        try {
            Dao<FundAccount, String> fundAccountDao = dbHelper.getFundAccountDao();
            // 将之前被修改颜色的借款或欠款账户 的颜色还原回默认颜色。
            List<FundAccount> funds = fundAccountDao.queryBuilder()
                    .where()
                    .eq("cparent", "10")
                    .ne("ccolor", "#a883d8")
                    .and(2)
                    .eq("cparent", "11")
                    .ne("ccolor", "#ef6161")
                    .and(2)
                    .or(2)
                    .query();
            // One timestamp is shared by all changed accounts.
            Date now = new Date();
            // The query is (parent "10" and colour not the default) or (parent "11" and colour not
            // its default). Rows with a NULL colour do not match, because != against NULL is not
            // true in SQL.
            for (FundAccount fd : funds) {
                if (fd.getParent()
                        .getFundId()
                        .equals("10")) {
                    fd.setColor("#a883d8");
                }
                // The two checks cannot both succeed, since a row has only one parent id.
                if (fd.getParent()
                        .getFundId()
                        .equals("11")) {
                    fd.setColor("#ef6161");
                }
                // Saved only for accounts the query returned, so accounts that already have the
                // right colour keep their version.
                fd.setVersion(version);
                fd.setOperationType(1);
                fd.setUpdateTime(now);
                fundAccountDao.update(fd);
            }
        } catch (SQLException e) {
            if (AppConfig.DEBUG)
                Log.e("---", "updateV8LoanOwedAccountColor failed!", e);
        }
    }

    /**
     * Marks as deleted every non-deleted charge that belongs to a deleted loan, stamping each with
     * the given version. A SQLException is printed and stops the step.
     */
    public static void updateV8LoanOwedChargeItem(DBHelper dbHelper, long version) {
        try {
            Dao<LoanOwed, String> loanOwedDao = dbHelper.getLoanOwedDao();
            Dao<UserCharge, String> chargeDao = dbHelper.getUserChargeDao();

            // Deleted loans are those with operatortype 2.
            List<LoanOwed> loanOweds = loanOwedDao.queryBuilder()
                    .where()
                    .eq("operatortype", 2)
                    .query();

            List<UserCharge> needDeleteCharges = new ArrayList<>();

            // Runs one charge query per deleted loan and collects the results before any update.
            for (LoanOwed owed : loanOweds) {
                List<UserCharge> charges = chargeDao.queryBuilder()
                        .where()
                        .eq("loanid", owed.getLoanId())
                        .and()
                        .ne("operatortype", 2)
                        .query();

                if (charges.size() > 0) {

                    needDeleteCharges.addAll(charges);
                }

            }

            // Charges are marked with operation type 2 and kept, not removed from the table.
            for (UserCharge c : needDeleteCharges) {
                c.setVersion(version);
                c.setOperationType(2);
                chargeDao.update(c);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    // 为自动记账和借贷的流水设置类型和关联id
    private static void updateV9AutoConfigOrLoanCharge(DBHelper dbHelper) {
        // With the global stored version, tags each charge that has an auto-record config id or a
        // loan id with type 1 or type 2 and the matching related id. All matched rows get
        // operation type 1. Runs inside a subscription, so it can finish after upgradeV9's next
        // steps have started.
        DaoManager2.getInstance()
                .getUserDataDao()
                .getVersion(JZApp.getAppContext(), (String) null)
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) {
                        try {
                            Dao<UserCharge, String> chargeDao = dbHelper.getUserChargeDao();
                            // The OR of the two NOT NULL tests also returns charges whose ids are
                            // empty strings. These are still saved below, with only their version
                            // and operation type changed.
                            List<UserCharge> finds = chargeDao.queryBuilder()
                                    .where()
                                    .isNotNull("iconfigid")
                                    .or()
                                    .isNotNull("loanid")
                                    .query();
                            if (finds != null) {
                                for (UserCharge v : finds) {
                                    // A config id gives type 1 with the config id as the related
                                    // id.
                                    if (!TextUtils.isEmpty(v.getAutoConfigId())) {
                                        v.setType(1);
                                        v.setTypeId(v.getAutoConfigId());
                                    }
                                    // Checked after the config id, so a charge with both ends up
                                    // as type 2 with the loan id.
                                    if (!TextUtils.isEmpty(v.getLoanId())) {
                                        v.setType(2);
                                        v.setTypeId(v.getLoanId());
                                    }
                                    // aLong is stored without + 1.
                                    v.setVersion(aLong);
                                    v.setOperationType(1);
                                    chargeDao.update(v);
                                }
                            }
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Copies cwritedate into clientadddate for every charge where it is NULL. Returns the updated
     * count, or 0 after logging a failure.
     */
    public static int setupUserChargeClientDate(DBHelper dbHelper) {
        int done = 0;
        try {
            // Charges that already have a client date keep it.
            done += dbHelper.getUserChargeDao()
                    .updateRaw("update bk_user_charge set clientadddate = cwritedate where clientadddate is null");
        } catch (Exception e) {
            new Logger().d("setupUserChargeClientDate failed!", e);
        }
        return done;
    }

    /**
     * Fills a UserExtra with settings kept only on this device: the current book type, an email
     * account saved under the user's id, and clearing of gesture and fingerprint flags when a fund
     * password is found. Finally clears the value saved under the user's id.
     */
    private static void moveUserUnSyncField(User user, final UserExtra extra) {
        // The books type comes from the User's old field, one of the columns getAllUserIds loads.
        extra.setCurBooksType(user.getOldBooksType());
        // The preference "userId" holds the last logged-in user id.
        String lastUserId = Utility2.getString(JZApp.getAppContext(), "userId");

        Context context = JZApp.getAppContext();
        // A string saved under the user's own id may hold an email account or a password,
        // depending on the branch below.
        String lastAccount = Utility2.getString(context, user.getUserId());
        // A null value counts as not an email.
        boolean lastIsEmail = lastAccount != null && RegexPatterns.EMAIL_PATTERN.matcher(lastAccount).matches();
        // An empty saved id never matches, so that branch is skipped.
        boolean isLastUserId = !TextUtils.isEmpty(lastUserId) && lastUserId.equals(user.getUserId());

        String fpwd;
        // An email value goes to lastEmail, and the password check uses the user's fund password.
        if (lastIsEmail) {
            extra.setLastEmail(lastAccount);
            fpwd = user.getFundPwd();
        } else if (isLastUserId) {
            // For the last logged-in user with a non-email value, that saved value is used in the
            // password check.
            fpwd = lastAccount;
        } else {
            fpwd = user.getFundPwd();
        }

        // Any password longer than one character clears the gesture password and fingerprint flag.
        // A null, empty or one-character value leaves them as they are.
        if (fpwd != null && fpwd.length() > 1) {
            extra.setGesturePwd(null);
            extra.setHasFingerPwd(JZApp.getAppContext(), false);
        }

        // 清除lastEmail的userDefaultValue
        if (!TextUtils.isEmpty(lastAccount))
            Utility2.saveString(context, user.getUserId(), "");
    }

    /**
     * Sets cbilltype to "all" on every budget row, since the update builder has no where clause.
     * Returns the updated count, or 0 after logging a failure.
     */
    private static int updateOldBudgetBillType(DBHelper dbHelper) {

        int row;
        try {
            // A fresh update builder means no condition from elsewhere can narrow the update.
            UpdateBuilder<Budget, String> updateBuilder = dbHelper.getBudgetDao().updateBuilder();
            // "all" is the value mergeOldUserBillToNew later excludes when rebuilding budget
            // bill-type lists.
            updateBuilder.updateColumnValue("cbilltype", "all");
            row = updateBuilder.update();
        } catch (SQLException e) {
            row = 0;
            new Logger().d("updateOldBudgetBillType failed!", e);
        }
        return row;
    }

    /**
     * Marks as deleted, with the given version, the period configs of deleted books that are not
     * yet deleted and have istate 1. The number fixed is logged when non-zero, and failures are
     * logged.
     */
    public static void fixOldBkAaDelete(Context context, long version) {
        try {
            DBHelper dbHelper = DBHelper.getInstance(context);

            // The subquery joins configs to their books on cbooksid, and only configs of books
            // with operatortype 2 are picked.
            String sql = "update bk_charge_period_config set operatortype = 2, iversion = ? where iconfigid in (select cp.iconfigid from bk_charge_period_config cp, bk_books_type bt where cp.cbooksid = bt.cbooksid and bt.operatortype = 2 and cp.operatortype != 2 and cp.istate = 1)";
            // The version is bound as a string, so the updated count is what decides whether to
            // log.
            int count = dbHelper.getAutoConfigDao()
                    .updateRaw(sql, String.valueOf(version));
            if (count > 0) {
                new Logger().d("修复%d条删除账本未删除相应的周期记账的周期记账配置", count);
            }
        } catch (SQLException e) {
            new Logger().d("fixOldBkAaDelete failed!", e);
        }
    }

    /**
     * Marks as deleted, with the given version, the non-deleted charges of type 2 whose cid
     * matches the loan id of a deleted loan. The count is logged when non-zero, and failures are
     * logged.
     */
    public static void fixLownChargeDelete(Context context, long version) {
        try {
            DBHelper dbHelper = DBHelper.getInstance(context);

            // Charges of other types are not touched even when their cid matches a deleted loan.
            String sql = "update bk_user_charge set operatortype = 2, iversion = ? where ichargetype = 2 and operatortype != 2 and cid in (" +
                    "    select loanid from bk_loan where operatortype = 2" +
                    ")";
            int count = dbHelper.getUserChargeDao()
                    .updateRaw(sql, String.valueOf(version));
            if (count > 0) {
                new Logger().d("修复%d条删除借贷未删除对应的流水的流水条数", count);
            }
        } catch (SQLException e) {
            new Logger().d("fixLownChargeDelete failed!", e);
        }
    }

    /**
     * Runs mergeOldUserBillToNew for every row in bk_user, deleted users included, and returns the
     * total bill-type rows created.
     */
    static int upgradeV16UserBill(Context context) throws SQLException {

        int change = 0;
        DBHelper dbHelper = DBHelper.getInstance(context);
        // Only the user id column is read, so v[0] of each row is that id.
        List<String[]> allUsers = dbHelper.getUserDao()
                .queryRaw("select cuserid from bk_user")
                .getResults();
        for (String[] users : allUsers) {
            // Users that already have bill-type rows return 0 from the merge, so the upgrade can
            // be run again.
            change += mergeOldUserBillToNew(context, users[0], null);
        }
        return change;
    }

    /**
     * In one transaction, swaps the ids of the top-level WeChat and Alipay funds so that Alipay
     * becomes "14" and WeChat "13". Then moves their child accounts to the matching new parent,
     * with the stored version + 1. SQLExceptions are logged.
     */
    public static void updateV17FundAccount(final Context context) {
        DaoManager2.getInstance()
                .getUserDataDao()
                .getVersion(context, (String) null)
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(final Long aLong) {
                        try {
                            final DBHelper dbHelper = DBHelper.getInstance(context);
                            // The id swap and the two parent moves commit together or not at all.
                            TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Object>() {
                                @Override
                                public Object call() throws Exception {
                                    // All changes in this transaction share version aLong + 1 and
                                    // one write time.
                                    long version = aLong + 1;
                                    Date now = new Date();
                                    Dao<FundAccount, String> fundAccountDao = dbHelper.getFundAccountDao();


                                    // Both lookups match only the pre-swap pairing of id and icon.
                                    // After a completed swap neither pair matches, so a second run
                                    // skips the swap.
                                    FundAccount weixinAccount = fundAccountDao.queryBuilder()
                                            .where()
                                            .eq("cfundid", "14")
                                            .eq("cicoin", "ft_weixin")
                                            .and(2)
                                            .queryForFirst();

                                    FundAccount zhifubaoAccount = fundAccountDao.queryBuilder()
                                            .where()
                                            .eq("cfundid", "13")
                                            .eq("cicoin", "ft_zhifubao")
                                            .and(2)
                                            .queryForFirst();


                                    // 否则说明已经改完
                                    if (zhifubaoAccount != null && weixinAccount != null) {
                                        // Going through "-14" keeps two rows from holding id "14"
                                        // at once. The third call finds the row by the "-14" that
                                        // ORMLite's updateId stored on the object.
                                        fundAccountDao.updateId(weixinAccount, "-14"); // 微信钱包先临时改为 -14
                                        fundAccountDao.updateId(zhifubaoAccount, "14");  //  支付宝改为 14
                                        fundAccountDao.updateId(weixinAccount, "13");
                                    }

                                    // Moves non-deleted WeChat-icon children from parent "14" to
                                    // "13".
                                    UpdateBuilder<FundAccount, String> updateBuilder = fundAccountDao.updateBuilder();

                                    updateBuilder.updateColumnValue("cparent", "13")
                                            .updateColumnValue("iversion", version)
                                            .updateColumnValue("cwritedate", now)
                                            .where().eq("cparent", "14")
                                            .eq("cicoin", "ft_weixin")
                                            .ne("operatortype", 2) // 剔除已删除的账户
                                            .and(3);
                                    updateBuilder.update();

                                    // Runs after the first move; the icon filter keeps the WeChat
                                    // children just moved to "13" from being moved back.
                                    UpdateBuilder<FundAccount, String> updateBuilder1 = fundAccountDao.updateBuilder();

                                    updateBuilder1.updateColumnValue("cparent", "14")
                                            .updateColumnValue("iversion", version)
                                            .updateColumnValue("cwritedate", now)
                                            .where().eq("cparent", "13")
                                            .eq("cicoin", "ft_zhifubao")
                                            .ne("operatortype", 2)  // 剔除已删除的账户
                                            .and(3);
                                    updateBuilder1.update();
                                    return null;
                                }
                            });
                        } catch (SQLException e) {
                            new Logger().d("updateV17FundAccount failed!", e);
                        }
                    }
                });

    }


    /**
     * Builds the per-book bill-type list of a user from the old bk_user_bill rows. It takes rows
     * used by charges and by auto-record configs, budget bill ids (rewriting each budget's list to
     * the ids found), sync items, and finally the defaults for every book. All rows are created in
     * one batch with the user's version + 1. Returns 0 without writing if the user already has any
     * bill-type row.
     */
    public static int mergeOldUserBillToNew(Context context, String userId, List<BookSyncData.BookBillItem> users) throws SQLException {
        DBHelper dbHelper = DBHelper.getInstance(context);

        // This guard makes the merge a no-op for a user who has already been converted.
        QueryBuilder<UserBillType, Long> builder = dbHelper
                .getUserBillTypeDao()
                .queryBuilder();
        builder.where()
                .eq("cuserid", userId);
        // Any single existing row, even a deleted one, skips the whole merge.
        if (builder.countOf() > 0) {
            return 0;
        }


        // The version is read synchronously, and every row below uses version + 1.
        long version = DaoManager2.getInstance()
                .getUserDataDao()
                .getVersionSync(context, userId);
        User user = new User(userId);
        Date now = new Date();
        // The set keeps insertion order. It drops repeats only as far as UserBillType's equals and
        // hashCode treat them as equal.
        Set<UserBillType> newBillTypeItems = new LinkedHashSet<>();

        QueryBuilder<UserCharge, String> subQuery = dbHelper
                .getUserChargeDao()
                .queryBuilder();

        // Builds the filter cuserid = ? AND (ichargeid IS NOT NULL OR length(ibillid) > 10),
        // because or(2) pairs the last two clauses and and(2) joins the result with the user test.
        subQuery.where()
                .eq("cuserid", userId).isNotNull("ichargeid")
                .raw("length(bk_user_charge.ibillid) > 10").or(2).and(2);

        // distinct avoids one bill row per matching charge.
        QueryBuilder<UserBill, String> outerQuery = dbHelper.
                getUserBillDao().
                queryBuilder().
                distinct();

        // Join keys are user, book, and the old bill id against the charge's ibillid.
        List<Pair<String, String>> ons = new ArrayList<>(3);
        ons.add(new Pair<>("cuserid", "cuserid"));
        ons.add(new Pair<>("cbooksid", "cbooksid"));
        ons.add(new Pair<>("cbillid", "ibillid"));

        // The join's where clauses are combined with the outer query by AND, so only bill rows
        // that have a matching charge come back.
        outerQuery.join(ons, subQuery, QueryBuilder.JoinType.LEFT, QueryBuilder.JoinWhereOperation.AND);

        // Tracks the highest old order seen, so the default rows added at the end sort after every
        // imported row.
        int orderIndex = 0;

        // Imported rows keep their old order.
        for (UserBill v1 : outerQuery.query()) {
            UserBillType newItem = UserBillType.fromOldUserBill(v1);

            if (v1.getOrder() > orderIndex)
                orderIndex = v1.getOrder();

            newItem.setVersion(version + 1);
            // An old row that was hidden (state 0) or deleted becomes a deleted bill type; every
            // other row becomes operation type 1.
            newItem.setOperationType((v1.getState() == 0) || (v1.getOperationType() == 2) ? 2 : 1);
            newItem.setUpdateTime(now);
            newBillTypeItems.add(newItem);
        }

        // A second source: bill rows referenced by this user's non-deleted auto-record configs.
        QueryBuilder<AutoConfig, String> configQuery = dbHelper
                .getAutoConfigDao()
                .queryBuilder();

        configQuery.where()
                .eq("cuserid", userId)
                .ne("operatortype", 2)
                .and(2);

        outerQuery = dbHelper
                .getUserBillDao()
                .queryBuilder()
                .distinct();

        ons = new ArrayList<>(3);
        ons.add(new Pair<>("cuserid", "cuserid"));
        ons.add(new Pair<>("cbooksid", "cbooksid"));
        ons.add(new Pair<>("cbillid", "ibillid"));

        // An INNER join on the same three keys returns only bill rows that have a matching config.
        outerQuery.join(ons, configQuery, QueryBuilder.JoinType.INNER, QueryBuilder.JoinWhereOperation.AND);

        // 从自动记账加入billtype
        for (UserBill v1 : outerQuery.query()) {
            UserBillType newItem = UserBillType.fromOldUserBill(v1);

            if (v1.getOrder() > orderIndex)
                orderIndex = v1.getOrder();

            newItem.setVersion(version + 1);
            newItem.setOperationType((v1.getState() == 0) || (v1.getOperationType() == 2) ? 2 : 1);
            newItem.setUpdateTime(now);
            newBillTypeItems.add(newItem);
        }

        // Budgets whose list is "all" need no bill ids, so only the other non-deleted budgets of
        // the user are read.
        QueryBuilder<Budget, String> userBudgets = dbHelper
                .getBudgetDao()
                .queryBuilder();
        userBudgets.where()
                .ne("cbilltype", "all")
                .ne("operatortype", 2)
                .eq("cuserid", userId)
                .and(3);

        List<Budget> budgets = userBudgets.query();
        QueryBuilder<UserBill, String> ubQuery = dbHelper.getUserBillDao().queryBuilder();

        // Each old bill id of a budget is looked up in that budget's book. Only ids with a bill
        // row survive into the new comma-separated list.
        for (Budget budget : budgets) {
            // Empty entries from a leading, trailing or doubled comma are skipped below.
            String[] oldBillIds = budget.getBillType().split(",");
            String newBudgetBillTypes;

            String bookId = budget.getBooksType().getBooksId();
            StringBuilder sb = new StringBuilder();

            for (String oid : oldBillIds) {
                if (TextUtils.isEmpty(oid))
                    continue;
                // where() starts a new condition on each call, so the reused query builder does
                // not stack the previous id's filter.
                ubQuery.where()
                        .eq("cuserid", userId)
                        .eq("cbooksid", bookId)
                        .eq("cbillid", oid)
                        .and(3);

                UserBill bill = ubQuery.queryForFirst();
                if (bill == null)
                    continue;

                if (bill.getOrder() > orderIndex)
                    orderIndex = bill.getOrder();


                // Commas go only between kept ids; for example "1,,7", with no row for 7, becomes
                // "1".
                if (sb.length() > 0)
                    sb.append(",");
                sb.append(bill.getBillType().getId());


                UserBillType newItem = UserBillType.fromOldUserBill(bill);

                newItem.setVersion(version + 1);

                newItem.setOperationType((bill.getState() == 0) || (bill.getOperationType() == 2) ? 2 : 1);
                newItem.setUpdateTime(now);
                newBillTypeItems.add(newItem);
            }

            // An empty result is stored too, when no listed id had a bill row.
            newBudgetBillTypes = sb.toString();

            // The budget is saved only when its list actually changed, so untouched budgets keep
            // their version.
            if (!TextUtils.equals(newBudgetBillTypes, budget.getBillType())) {
                budget.setBillType(newBudgetBillTypes);
                budget.setVersion(version + 1);
                budget.setOperationType(1);
                budget.setUpdateTime(now);
                dbHelper.getBudgetDao()
                        .update(budget);
            }
        }

        // Sync items add their book and bill pairs when the old bill row exists locally.
        if (users != null && users.size() > 0) {

            QueryBuilder<UserBill, String> builder2 = dbHelper.getUserBillDao().queryBuilder();
            for (BookSyncData.BookBillItem v : users) {
                builder2.where()
                        .eq("cuserid", userId)
                        .eq("cbooksid", v.getBookId())
                        .eq("cbillid", v.getBillId())
                        .and(3);

                UserBill r = builder2.queryForFirst();
                if (r == null)
                    continue;

                if (r.getOrder() > orderIndex)
                    orderIndex = r.getOrder();

                // A missing bill type is filled from the item's bill id, because fromOldUserBill
                // is given the row's bill type.
                if (r.getBillType() == null) {
                    r.setBillType(new BillType(v.getBillId()));
                }
                UserBillType newItem = UserBillType.fromOldUserBill(r);

                newItem.setVersion(version + 1);
                newItem.setOperationType((r.getState() == 0) || (r.getOperationType() == 2) ? 2 : 1);
                newItem.setUpdateTime(now);
                newBillTypeItems.add(newItem);
            }
        }
        // The defaults come from the same template map and resource query that
        // addDefaultUserBillData uses.
        Map<Integer, List<UserBillType>> tp = DaoManager2.getInstance().getUserBillTypeService().getDefaultUserBillTypes(context);

        String sql = context.getString(R.string.userAccountBookIds);
        List<String[]> result1 = dbHelper.getBooksTypeDao().queryRaw(sql, userId, userId).getResults();
        for (String[] v : result1) {
            String bookId = v[0];
            int parentType = Integer.valueOf(v[1]);
            List<UserBillType> srcList = tp.get(parentType);
            if (srcList == null) {
                Log.e("---", "mergeOldUserBillToNew parentType not found!" + parentType);
                continue;
            }
            for (UserBillType v1 : srcList) {
                UserBillType newItem = UserBillType.copyFrom(v1);
                // Default rows continue after the highest imported order; if the largest old order
                // was 37, the first default gets 38.
                newItem.setOrder(++orderIndex);
                newItem.setBooksId(bookId);
                newItem.setUser(user);
                newItem.setVersion(version + 1);
                newItem.setOperationType(1);
                newItem.setUpdateTime(now);
                newBillTypeItems.add(newItem);
            }
        }
        // One batch create writes all collected rows, so the returned count is the number created.
        return dbHelper.getUserBillTypeDao().create(newBillTypeItems);

    }

    /**
     * Adds the fixed-income account userId-8 for the current user if it is missing, with the
     * stored version + 1. Exceptions go to RxJava's global error handler.
     */
    public static void addFixedFINProductFundAccount(final Context context) {
        DaoManager2.getInstance()
                .getUserDataDao()
                .getVersion(context, (String) null)
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        User user = JZApp.loadCurrentUser();
                        Dao<FundAccount, String> dao = DBHelper.getInstance(context).getFundAccountDao();

                        // The lookup uses the same userId-8 id that addDefaultFundAccountData
                        // gives new users, so those users are skipped.
                        FundAccount checkRepeat = dao.queryForId(user.getUserId() + "-8");
                        if (checkRepeat == null) {
                            // Integer.MAX_VALUE is the largest possible order value.
                            // createOrUpdate replaces a row with that id if one appears between
                            // the check and the write.
                            FundAccount fundAccount = GenerateDefaultUserData.generateFundAccountMoney(user.getUserId() + "-8", user, "17", "固定收益理财", "#4ea2ff", "ft_gushou", new Date(), aLong + 1, "", Integer.MAX_VALUE, 1, "#4ea2ff", "#84befd");
                            dao.createOrUpdate(fundAccount);
                        }
                    }
                });
    }

}

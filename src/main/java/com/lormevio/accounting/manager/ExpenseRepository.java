/*
 * Stores and reads reimbursement data. Charges sit in the user charge table under the user's own
 * books id (user id plus "_expense"), and projects sit in their own table. Every write runs inside
 * a Single, takes the DBHelper write lock, stamps its rows with one version one above the user's
 * stored version timestamp, and soft-deletes by setting operator type 2. Writes that touch several
 * rows also run in a transaction. Reads either load a Snapshot of a user's projects, pay and
 * settle records, extras and category names and shape it into list rows, or look up one record by
 * id. After every change to a project's charges, refreshProjectEnd recomputes that project's iend
 * flag.
 */
package com.lormevio.accounting.manager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.TableUtils;
import com.lormevio.accounting.data.expense.EChargeItemData;
import com.lormevio.accounting.data.expense.ExpenseFlowData;
import com.lormevio.accounting.data.expense.ExpenseItem;
import com.lormevio.accounting.data.expense.ExpenseSummary;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.ExpenseCharge;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.utils.Result;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import io.reactivex.Single;

/**
 * 报销：项目存在 bk_expense_project；报销流水是账本 “用户id_expense” 里的记录。
 * 垫付为付款账户上的一笔支出 (ichargetype 8, cid 为项目 id)，领款结清为结算账户上的一笔 “报销” 收入
 * (id 为流水 id + "_s", ichargetype 9, cid 为流水 id)，补贴/坏账为 25/26 类别的一笔
 * (id 为流水或项目 id + "_e", cid 同)。
 */
public class ExpenseRepository {

    /**
     * Appended to a user id to form the expense books id. getExpenseProjectCharges strips it off
     * again to recover the user id.
     */
    public static final String BOOKS_SUFFIX = "_expense";
    /**
     * Pay records hold the advance. The settle type covers both settle income and extra records,
     * which are told apart only by bill id.
     */
    public static final int CHARGE_TYPE_PAY = 8;
    public static final int CHARGE_TYPE_SETTLE = 9;
    public static final String BILL_SETTLE = "2008";
    /**
     * Extra income and loss amounts are stored as positive money, and signedExtra negates loss
     * records when they are read.
     */
    public static final String BILL_EXTRA_INCOME = "25";
    public static final String BILL_EXTRA_LOSS = "26";

    /**
     * Settle and extra record ids are the pay charge id (or project id) plus these suffixes. They
     * are therefore found with queryForId, and settling the same charge again would reuse the same
     * id.
     */
    private static final String SETTLE_SUFFIX = "_s";
    private static final String EXTRA_SUFFIX = "_e";

    /** 报销账本的默认类别：{id, 名称, 图标, 颜色}，最后一个为领款收入 */
    private static final String[][] DEFAULT_OUT_TYPES = {
            {"1000", "餐饮", "bt_food", "#ee9d29"},
            {"1002", "交通", "bt_car", "#83AA3F"},
            {"1041", "出差", "bt_chuchai", "#5a98de"},
            {"1043", "酒店", "bt_jiudian", "#d56335"},
            {"1044", "机票", "bt_jipiao", "#11a4d4"},
            {"1007", "话费", "bt_phone", "#27a26f"},
            {"1029", "邮费", "bt_youfei", "#be7330"},
            {"1033", "其它", "bt_others", "#9382ad"},
    };

    public static String booksIdOf(String userId) {
        return userId + BOOKS_SUFFIX;
    }

    // ---------------- 项目 ----------------

    public Single<List<ExpenseProject>> getProjects(Context context, final String userId) {
        // Only the application context is captured, so the deferred callable never holds an
        // activity. Every public method here follows the same pattern.
        final Context app = context.getApplicationContext();
        // Nothing runs until the Single is subscribed, and the work runs on whatever scheduler the
        // caller chooses.
        return Single.fromCallable(new Callable<List<ExpenseProject>>() {
            @Override
            public List<ExpenseProject> call() throws Exception {
                // loadProjects returns projects newest by date first, then by update time, and its
                // LinkedHashMap keeps that order.
                return new ArrayList<>(loadProjects(app, userId).values());
            }
        });
    }

    public Single<Result<ExpenseProject>> getExpenseProject(Context context, final String projectId) {
        final Context app = context.getApplicationContext();
        return Single.fromCallable(new Callable<Result<ExpenseProject>>() {
            @Override
            public Result<ExpenseProject> call() throws Exception {
                ExpenseProject project = projectDao(app).queryForId(projectId);
                // A soft-deleted project (operator type 2) is reported the same way as a missing
                // one.
                if (project == null || project.getOperatorType() == 2) {
                    return Result.empty();
                }
                return Result.of(project);
            }
        });
    }

    public Single<Result<ExpenseProject>> getProject(Context context, String projectId) {
        return getExpenseProject(context, projectId);
    }

    public Single<Integer> addProject(Context context, ExpenseProject project) {
        return saveProject(context, project, false);
    }

    public Single<Integer> updateProject(Context context, ExpenseProject project) {
        return saveProject(context, project, true);
    }

    /**
     * @return 写入行数；-1 已有同名项目，-2 项目日期晚于项目里最早一笔流水的日期
     */
    private Single<Integer> saveProject(Context context, final ExpenseProject project, final boolean isEdit) {
        final Context app = context.getApplicationContext();
        return Single.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                DBHelper helper = DBHelper.getInstance(app);
                // Holding the lock across the name check and createOrUpdate keeps other writers
                // that take the same lock from inserting in between.
                helper.getWriteLock().lock();
                try {
                    Dao<ExpenseProject, String> dao = projectDao(app);
                    // Counts the user's live projects with the same name but a different id, so an
                    // edit may keep its own name. Example: renaming project A to the name of live
                    // project B gives a count of 1, and the method returns -1.
                    long same = dao.queryBuilder().where().eq(ExpenseProject.C_USER_ID, project.getUserId())
                            .and().eq(ExpenseProject.C_NAME, project.getpName())
                            .and().ne(ExpenseProject.C_ID, project.getpId())
                            .and().ne(ExpenseProject.C_OPERATOR_TYPE, 2).countOf();
                    if (same > 0) {
                        return -1;
                    }
                    // Only edits are checked, because a new project has no charges yet. Both dates
                    // are cut to the day, so a charge on the project's own day passes.
                    if (isEdit && project.getpDate() != null) {
                        for (UserCharge pay : projectPayCharges(helper, project.getpId())) {
                            if (dayOf(pay.getDate()).before(dayOf(project.getpDate()))) {
                                return -2;
                            }
                        }
                    }
                    // The stored row is read after the checks, to decide between insert and
                    // update.
                    ExpenseProject old = dao.queryForId(project.getpId());
                    project.setVersion(newVersion(app, project.getUserId()));
                    project.setUpdateTime(new Date());
                    // 0 marks a new row and 1 an updated one, the same codes used on charges.
                    project.setOperatorType(old == null ? 0 : 1);
                    if (old != null) {
                        // iend is carried over from the stored row, and the caller's value is
                        // ignored. Elsewhere in this file only refreshProjectEnd changes it.
                        project.setIend(old.getIend());
                    }
                    // Returns ORMLite's count of changed lines.
                    return dao.createOrUpdate(project).getNumLinesChanged();
                } finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
    }

    /**
     * 项目下没有报销流水时直接删除并返回 true；有流水时不删，返回 false
     */
    public Single<Boolean> tryDeleteProject(Context context, final ExpenseProject project) {
        final Context app = context.getApplicationContext();
        return Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                DBHelper helper = DBHelper.getInstance(app);
                // Only live pay charges count, so a project whose charges were all deleted is
                // deleted here.
                if (!projectPayCharges(helper, project.getpId()).isEmpty()) {
                    return false;
                }
                // True whenever the project row exists, because the update does not skip a project
                // already marked deleted.
                return deleteProjectWithCharges(app, project) > 0;
            }
        });
    }

    public Single<Integer> forceDeleteProject(Context context, ExpenseProject project) {
        // Unlike tryDeleteProject, this deletes the project even when it still has charges.
        return deleteExpenseProject(context, project);
    }

    /**
     * 删除项目和项目里的全部报销流水 (连同它们的结清记录、补贴坏账与图片)
     */
    public Single<Integer> deleteExpenseProject(Context context, final ExpenseProject project) {
        final Context app = context.getApplicationContext();
        return Single.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return deleteProjectWithCharges(app, project);
            }
        });
    }

    private int deleteProjectWithCharges(final Context app, final ExpenseProject project) throws SQLException {
        final DBHelper helper = DBHelper.getInstance(app);
        helper.getWriteLock().lock();
        try {
            // The project, its pay charges and all their dependent records are marked in one
            // transaction, so a failure leaves none of them marked.
            return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    // Every row this delete touches shares one version and one timestamp.
                    long version = newVersion(app, project.getUserId());
                    Date now = new Date();
                    UpdateBuilder<ExpenseProject, String> ub = projectDao(app).updateBuilder();
                    ub.updateColumnValue(ExpenseProject.C_OPERATOR_TYPE, 2)
                            .updateColumnValue(ExpenseProject.C_VERSION, version)
                            .updateColumnValue(ExpenseProject.C_UPDATE_TIME, now)
                            .where().eq(ExpenseProject.C_ID, project.getpId());
                    int changed = ub.update();
                    List<String> ids = new ArrayList<>();
                    // The pay ids are collected while the charges are still live; the charges are
                    // marked only afterwards.
                    for (UserCharge pay : projectPayCharges(helper, project.getpId())) {
                        ids.add(pay.getChargeId());
                    }
                    // For each pay id, its settle record, its extra record and its images are
                    // marked as well.
                    changed += markChargesDeleted(app, ids, version, now);
                    // Also marks an extra that was recorded on the project as a whole when the
                    // project was settled in one go.
                    changed += markRecordDeleted(helper, project.getpId() + EXTRA_SUFFIX, version, now);
                    return changed;
                }
            });
        } finally {
            helper.getWriteLock().unlock();
        }
    }

    // ---------------- 列表 ----------------

    /**
     * 报销项目 (已结清或未结清)：每个有流水的项目一行 ExpenseFlowData
     */
    public Single<List<ExpenseItem>> getProjects(Context context, final String userId, final boolean isDone) {
        final Context app = context.getApplicationContext();
        return Single.fromCallable(new Callable<List<ExpenseItem>>() {
            @Override
            public List<ExpenseItem> call() throws Exception {
                List<ExpenseItem> items = new ArrayList<>();
                // The caller's isDone is passed straight to projectRows, and the returned totals
                // are dropped.
                projectRows(Snapshot.load(app, userId), isDone, items);
                return items;
            }
        });
    }

    /**
     * 报销页的项目部分：首行为汇总 (领款或待报销合计、补贴坏账合计)，其后每个项目一行
     */
    public Single<List<ExpenseItem>> getProjectList(Context context, final String userId, final boolean isReceived) {
        final Context app = context.getApplicationContext();
        return Single.fromCallable(new Callable<List<ExpenseItem>>() {
            @Override
            public List<ExpenseItem> call() throws Exception {
                List<ExpenseItem> rows = new ArrayList<>();
                // totals[0] is the reimbursed sum when isReceived is true and the pending sum when
                // it is false.
                double[] totals = projectRows(Snapshot.load(app, userId), isReceived, rows);
                // No summary row is added when there are no project rows, so an empty page stays
                // empty.
                if (rows.isEmpty()) {
                    return rows;
                }
                rows.add(0, new ExpenseSummary(totals[0], totals[1]));
                return rows;
            }
        });
    }

    /**
     * 报销页的单笔部分：不属于项目的报销流水，首行为汇总
     */
    public Single<List<ExpenseItem>> getExpenseList(Context context, final String userId, final boolean isReceived) {
        final Context app = context.getApplicationContext();
        return Single.fromCallable(new Callable<List<ExpenseItem>>() {
            @Override
            public List<ExpenseItem> call() throws Exception {
                Snapshot s = Snapshot.load(app, userId);
                List<ExpenseItem> rows = new ArrayList<>();
                double received = 0;
                double extra = 0;
                for (ExpenseCharge charge : s.charges) {
                    // Keeps charges that have no project and whose settled state matches
                    // isReceived. A pay whose project was deleted resolves to a null project, so
                    // it also appears here.
                    if (charge.getProject() != null || (charge.getiEnd() == 1) != isReceived) {
                        continue;
                    }
                    rows.add(s.chargeRow(charge));
                    // Money is summed the same way on both tabs, so on the pending tab the first
                    // total is the pending sum.
                    received += charge.getMoney();
                    // Only an extra recorded on the charge itself counts here; project-level
                    // extras do not.
                    extra += s.extraOf(charge.getId());
                }
                if (!rows.isEmpty()) {
                    rows.add(0, new ExpenseSummary(received, extra));
                }
                return rows;
            }
        });
    }

    /**
     * 全部报销流水 (已结清或未结清)，每笔一行 EChargeItemData
     */
    public Single<List<ExpenseItem>> getCharges(Context context, final String userId, final boolean isDone) {
        final Context app = context.getApplicationContext();
        return Single.fromCallable(new Callable<List<ExpenseItem>>() {
            @Override
            public List<ExpenseItem> call() throws Exception {
                Snapshot s = Snapshot.load(app, userId);
                List<ExpenseItem> rows = new ArrayList<>();
                for (ExpenseCharge charge : s.charges) {
                    // iEnd is 1 exactly when the Snapshot found a live settle income record for
                    // the charge.
                    if ((charge.getiEnd() == 1) == isDone) {
                        rows.add(s.chargeRow(charge));
                    }
                }
                return rows;
            }
        });
    }

    /**
     * 项目详情：项目里每笔流水一行 ExpenseFlowData (已领款或待报销)，结清时的补贴/坏账各一行 EChargeItemData；
     * 按日期从近到远
     */
    public Single<List<ExpenseItem>> getExpenseProjectCharges(Context context, final String projectId,
                                                              boolean isDone, final String booksId) {
        final Context app = context.getApplicationContext();
        return Single.fromCallable(new Callable<List<ExpenseItem>>() {
            @Override
            public List<ExpenseItem> call() throws Exception {
                // The user id is found by stripping the suffix. A books id without the suffix is
                // taken as the user id itself.
                String userId = booksId.endsWith(BOOKS_SUFFIX)
                        ? booksId.substring(0, booksId.length() - BOOKS_SUFFIX.length()) : booksId;
                Snapshot s = Snapshot.load(app, userId);
                List<ExpenseItem> rows = new ArrayList<>();
                List<String> cids = new ArrayList<>();
                // The project id goes first, so an extra recorded on the whole project is found
                // along with the per-charge extras.
                cids.add(projectId);
                for (ExpenseCharge charge : s.charges) {
                    if (charge.getProject() == null || !projectId.equals(charge.getProject().getpId())) {
                        continue;
                    }
                    boolean done = charge.getiEnd() == 1;
                    // A settled charge is shown on its settle date with its money as received. A
                    // pending charge is shown on its pay date with its money as pending.
                    Date date = done ? charge.getSettleDate() : charge.getPayDate();
                    rows.add(new ExpenseFlowData(charge.getId(), formatDay(date), s.nameOf(charge.getBillId()),
                            done ? charge.getMoney() : 0, done ? 0 : charge.getMoney()));
                    cids.add(charge.getId());
                }
                // With no charges, nothing is returned, even if the project carries an extra of
                // its own.
                if (rows.isEmpty()) {
                    return rows;
                }
                for (String cid : cids) {
                    UserCharge extra = s.extras.get(cid);
                    if (extra != null) {
                        rows.add(s.extraRow(cid, extra));
                    }
                }
                // Sorts on the yyyy-MM-dd texts, newest first. For this format, string order
                // equals date order.
                Collections.sort(rows, new Comparator<ExpenseItem>() {
                    @Override
                    public int compare(ExpenseItem a, ExpenseItem b) {
                        return String.valueOf(dateOf(b)).compareTo(String.valueOf(dateOf(a)));
                    }
                });
                return rows;
            }
        });
    }

    private static String dateOf(ExpenseItem item) {
        // Rows here are only ExpenseFlowData or EChargeItemData; any other type would throw
        // ClassCastException.
        return item instanceof ExpenseFlowData ? ((ExpenseFlowData) item).date : ((EChargeItemData) item).date;
    }

    /**
     * 把已结清 (或未结清) 的项目加入 rows，返回 {领款或待报销合计, 补贴坏账合计}
     */
    private static double[] projectRows(Snapshot s, boolean isDone, List<ExpenseItem> rows) {
        double[] totals = new double[2];
        for (ExpenseProject project : s.projects.values()) {
            double reimbursed = 0;
            double pending = 0;
            // Starts from the extra recorded on the project itself. Per-charge extras are added
            // below, only for settled charges.
            double extra = s.extraOf(project.getpId());
            Date lastSettle = null;
            int count = 0;
            for (ExpenseCharge charge : s.charges) {
                if (charge.getProject() == null || !project.getpId().equals(charge.getProject().getpId())) {
                    continue;
                }
                count++;
                if (charge.getiEnd() == 1) {
                    reimbursed += charge.getMoney();
                    extra += s.extraOf(charge.getId());
                    // lastSettle ends up as the latest settle date among the settled charges and
                    // becomes the date of a done project's row.
                    if (lastSettle == null || charge.getSettleDate().after(lastSettle)) {
                        lastSettle = charge.getSettleDate();
                    }
                } else {
                    pending += charge.getMoney();
                }
            }
            // A project is done only when it has charges and none of them is pending. Example: one
            // charge of 100 settled and one of 50 pending give reimbursed 100, pending 50 and done
            // false, so the project is listed only when isDone is false.
            boolean done = count > 0 && pending == 0;
            // A project with no charges never appears in either list.
            if (count == 0 || done != isDone) {
                continue;
            }
            // A done project shows its last settle day, and an open one shows its own project
            // date.
            rows.add(new ExpenseFlowData(project.getpId(), formatDay(done ? lastSettle : project.getpDate()),
                    project.getpName(), reimbursed, pending));
            // The first total sums received money for done lists and pending money for open lists.
            // The extra total is summed either way.
            totals[0] += isDone ? reimbursed : pending;
            totals[1] += extra;
        }
        return totals;
    }

    // ---------------- 报销流水 ----------------

    public Single<ExpenseCharge> getCharge(Context context, final String chargeId) {
        final Context app = context.getApplicationContext();
        return Single.fromCallable(new Callable<ExpenseCharge>() {
            @Override
            public ExpenseCharge call() throws Exception {
                DBHelper helper = DBHelper.getInstance(app);
                UserCharge pay = helper.getUserChargeDao().queryForId(chargeId);
                // Unlike the other lookups, a missing id or a non-pay record makes the Single fail
                // with SQLException instead of returning empty. A soft-deleted pay still loads,
                // and its operator type is copied onto the result.
                if (pay == null || pay.getType() != CHARGE_TYPE_PAY) {
                    throw new SQLException("no expense charge " + chargeId);
                }
                String userId = pay.getUser().getUserId();
                // All of the user's live projects are loaded so the charge's project id can be
                // resolved.
                ExpenseCharge charge = toExpenseCharge(pay, settleOf(helper, chargeId), loadProjects(app, userId));
                charge.setOperatorType(pay.getOperationType());
                return charge;
            }
        });
    }

    /**
     * 流水的类别名与结清时的补贴 (正) 或坏账 (负) 金额
     */
    public Single<Pair<String, Double>> getChargeInfo(Context context, final String chargeId, final String fundId,
                                                      final String billId, final String booksId) {
        final Context app = context.getApplicationContext();
        return Single.fromCallable(new Callable<Pair<String, Double>>() {
            @Override
            public Pair<String, Double> call() throws Exception {
                DBHelper helper = DBHelper.getInstance(app);
                String name = billTypeName(helper, billId, booksId);
                // Only an extra recorded on the charge itself is looked up, never one recorded on
                // its project.
                UserCharge extra = helper.getUserChargeDao().queryForId(chargeId + EXTRA_SUFFIX);
                double money = 0;
                // When fundId is given, it must match the extra's account; an empty or null fundId
                // accepts any account. Example: a live loss record of 30 gives -30.
                if (extra != null && extra.getOperationType() != 2
                        && (TextUtils.isEmpty(fundId) || fundId.equals(extra.getFundAccount().getFundId()))) {
                    money = signedExtra(extra);
                }
                // A missing category name becomes an empty string.
                return new Pair<>(name == null ? "" : name, money);
            }
        });
    }

    /**
     * 一笔报销流水的摘要 (类别名、付款账户、金额、日期)
     */
    public Single<Result<EChargeItemData>> getChargeItem(Context context, final String chargeId, final String booksId) {
        final Context app = context.getApplicationContext();
        return Single.fromCallable(new Callable<Result<EChargeItemData>>() {
            @Override
            public Result<EChargeItemData> call() throws Exception {
                DBHelper helper = DBHelper.getInstance(app);
                UserCharge pay = helper.getUserChargeDao().queryForId(chargeId);
                // A deleted record, or a record of another type, gives an empty Result rather than
                // an error.
                if (pay == null || pay.getOperationType() == 2 || pay.getType() != CHARGE_TYPE_PAY) {
                    return Result.empty();
                }
                // The date is the pay day as yyyy-MM-dd, and the account name is null when the pay
                // has no fund account.
                return Result.of(new EChargeItemData(chargeId, billTypeName(helper, pay.getBillId(), booksId),
                        pay.getFundAccount() == null ? null : pay.getFundAccount().getAccountName(),
                        pay.getMoney(), formatDay(pay.getDate())));
            }
        });
    }

    /**
     * 项目里还没结清的报销流水，按付款日期从早到晚
     */
    public Single<List<ExpenseCharge>> getProjectCharges(Context context, final String projectId) {
        final Context app = context.getApplicationContext();
        return Single.fromCallable(new Callable<List<ExpenseCharge>>() {
            @Override
            public List<ExpenseCharge> call() throws Exception {
                DBHelper helper = DBHelper.getInstance(app);
                ExpenseProject project = projectDao(app).queryForId(projectId);
                // A missing or deleted project yields an empty list.
                if (project == null || project.getOperatorType() == 2) {
                    return new ArrayList<>();
                }
                // Only this project is needed to resolve the charges' project reference.
                Map<String, ExpenseProject> projects = Collections.singletonMap(projectId, project);
                List<ExpenseCharge> result = new ArrayList<>();
                for (UserCharge pay : projectPayCharges(helper, projectId)) {
                    ExpenseCharge charge = toExpenseCharge(pay, settleOf(helper, pay.getChargeId()), projects);
                    // Settled charges are dropped. iEnd comes from settleOf, so only a live "_s"
                    // record counts as settled.
                    if (charge.getiEnd() == 0) {
                        result.add(charge);
                    }
                }
                Collections.sort(result, new Comparator<ExpenseCharge>() {
                    @Override
                    public int compare(ExpenseCharge a, ExpenseCharge b) {
                        // Oldest pay date first, the reverse of the Snapshot's order.
                        return a.getPayDate().compareTo(b.getPayDate());
                    }
                });
                return result;
            }
        });
    }

    public Single<Integer> addCharge(Context context, ExpenseCharge charge) {
        return saveCharge(context, charge, false);
    }

    public Single<Integer> updateCharge(Context context, ExpenseCharge charge) {
        return saveCharge(context, charge, true);
    }

    /**
     * 写入垫付的一笔 (付款账户、日期、金额、类别、备注、项目)；已结清的流水不改，返回 0
     */
    private Single<Integer> saveCharge(Context context, final ExpenseCharge charge, final boolean isEdit) {
        final Context app = context.getApplicationContext();
        return Single.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                final DBHelper helper = DBHelper.getInstance(app);
                // Default categories are ensured before this method takes the write lock;
                // ensureBillTypes takes and releases the lock itself.
                ensureBillTypes(app, charge.getUserId());
                helper.getWriteLock().lock();
                try {
                    return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            Dao<UserCharge, String> dao = helper.getUserChargeDao();
                            UserCharge old = dao.queryForId(charge.getId());
                            // An edit is refused, returning 0, when the charge is gone, deleted or
                            // already settled. For an add, an existing row with the same id is
                            // reused and updated.
                            if (isEdit && (old == null || old.getOperationType() == 2 || settleOf(helper, charge.getId()) != null)) {
                                return 0;
                            }
                            long version = newVersion(app, charge.getUserId());
                            Date now = new Date();
                            // Reusing the loaded row keeps columns that are not set below, such as
                            // the client add date.
                            UserCharge pay = old == null ? new UserCharge(charge.getId()) : old;
                            pay.setUser(new User(charge.getUserId()));
                            pay.setBooksId(booksIdOf(charge.getUserId()));
                            pay.setBillId(charge.getBillId());
                            pay.setFundAccount(charge.getPayFund());
                            // Stored cut to midnight in the default time zone.
                            pay.setDate(dayOf(charge.getPayDate()));
                            pay.setMoney(charge.getMoney());
                            pay.setMemo(charge.getMemo());
                            pay.setType(CHARGE_TYPE_PAY);
                            // The project id is stored in typeId; null means a charge with no
                            // project.
                            pay.setTypeId(charge.getProject() == null ? null : charge.getProject().getpId());
                            pay.setVersion(version);
                            pay.setUpdateTime(now);
                            pay.setOperationType(old == null ? 0 : 1);
                            if (old == null) {
                                pay.setClientAddDate(now);
                            }
                            String oldProject = old == null ? null : old.getTypeId();
                            int changed = dao.createOrUpdate(pay).getNumLinesChanged();
                            // iend is recomputed on the charge's project, because adding an open
                            // charge reopens a done project.
                            changed += refreshProjectEnd(app, pay.getTypeId(), version);
                            if (oldProject != null && !oldProject.equals(pay.getTypeId())) {
                                changed += refreshProjectEnd(app, oldProject, version);
                            }
                            return changed;
                        }
                    });
                } finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
    }

    /**
     * 删除一笔报销流水 (连同结清记录、补贴坏账与图片)
     */
    public Single<Integer> deleteCharge(Context context, final ExpenseCharge charge) {
        final Context app = context.getApplicationContext();
        return Single.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                final DBHelper helper = DBHelper.getInstance(app);
                helper.getWriteLock().lock();
                try {
                    return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            UserCharge pay = helper.getUserChargeDao().queryForId(charge.getId());
                            // A missing or already deleted charge returns 0 and takes no new
                            // version.
                            if (pay == null || pay.getOperationType() == 2) {
                                return 0;
                            }
                            long version = newVersion(app, pay.getUser().getUserId());
                            // The pay record, its settle and extra records, and its images are all
                            // marked with one version.
                            int changed = markChargesDeleted(app, Collections.singletonList(charge.getId()), version, new Date());
                            // The project's iend is recomputed. Removing the last open charge can
                            // make it 1, and removing the last charge makes it 0.
                            return changed + refreshProjectEnd(app, pay.getTypeId(), version);
                        }
                    });
                } finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
    }

    public Single<Integer> settleCharge(Context context, ExpenseCharge charge, double extraMoney) {
        // With a single charge, charges.size() is 1, so any extra always goes on the charge
        // itself.
        return settleCharges(context, Collections.singletonList(charge), extraMoney);
    }

    /**
     * 领款结清：每笔在结算账户 (未选时为付款账户) 上记一笔报销收入；extraMoney 不为 0 时再记一笔补贴 (正) 或坏账 (负)，
     * 整个项目一起结清时记在项目上。已结清的流水跳过。返回写入行数
     */
    public Single<Integer> settleCharges(Context context, final List<ExpenseCharge> charges, final double extraMoney) {
        final Context app = context.getApplicationContext();
        return Single.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                // Null or empty input writes nothing and takes no lock.
                if (charges == null || charges.isEmpty()) {
                    return 0;
                }
                final DBHelper helper = DBHelper.getInstance(app);
                // Every record written uses the first charge's user for its books id, version and
                // categories.
                final String userId = charges.get(0).getUserId();
                ensureBillTypes(app, userId);
                helper.getWriteLock().lock();
                try {
                    return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            Dao<UserCharge, String> dao = helper.getUserChargeDao();
                            long version = newVersion(app, userId);
                            Date now = new Date();
                            Date today = dayOf(now);
                            int changed = 0;
                            ExpenseCharge first = null;
                            List<String> projectIds = new ArrayList<>();
                            for (ExpenseCharge charge : charges) {
                                UserCharge pay = dao.queryForId(charge.getId());
                                // Missing, deleted or already settled charges are skipped, so
                                // settling the same charges a second time writes nothing.
                                if (pay == null || pay.getOperationType() == 2 || settleOf(helper, charge.getId()) != null) {
                                    continue;
                                }
                                // first is the first charge actually settled, and it supplies the
                                // account and date for the extra.
                                if (first == null) {
                                    first = charge;
                                }
                                // The settle account defaults to the pay account, and the date
                                // defaults to today; both dates are cut to the day.
                                FundAccount fund = charge.getSettleFund() != null ? charge.getSettleFund() : pay.getFundAccount();
                                Date date = charge.getSettleDate() != null ? dayOf(charge.getSettleDate()) : today;
                                // The income amount is the stored pay money, not the money on the
                                // caller's copy.
                                UserCharge settle = newRecord(charge.getId() + SETTLE_SUFFIX, userId, BILL_SETTLE, fund, date,
                                        pay.getMoney(), charge.getId(), version, now);
                                changed += dao.createOrUpdate(settle).getNumLinesChanged();
                                if (pay.getTypeId() != null && !projectIds.contains(pay.getTypeId())) {
                                    projectIds.add(pay.getTypeId());
                                }
                            }
                            // If nothing was settled, no extra is written either, even when
                            // extraMoney is non-zero.
                            if (first == null) {
                                return 0;
                            }
                            if (extraMoney != 0) {
                                // 整个项目一起结清时补贴/坏账记在项目上
                                String cid = charges.size() > 1 && projectIds.size() == 1 ? projectIds.get(0) : first.getId();
                                // The first charge's pay row is read again to get its account.
                                UserCharge pay = dao.queryForId(first.getId());
                                FundAccount fund = first.getSettleFund() != null ? first.getSettleFund() : pay.getFundAccount();
                                Date date = first.getSettleDate() != null ? dayOf(first.getSettleDate()) : today;
                                // The sign picks the category, and the amount is stored positive.
                                // Example: -20 writes a loss record of 20.
                                UserCharge extra = newRecord(cid + EXTRA_SUFFIX, userId,
                                        extraMoney > 0 ? BILL_EXTRA_INCOME : BILL_EXTRA_LOSS, fund, date,
                                        Math.abs(extraMoney), cid, version, now);
                                changed += dao.createOrUpdate(extra).getNumLinesChanged();
                            }
                            // Each touched project gets its iend recomputed; it becomes 1 only if
                            // every live charge now has a settle record.
                            for (String projectId : projectIds) {
                                changed += refreshProjectEnd(app, projectId, version);
                            }
                            return changed;
                        }
                    });
                } finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
    }

    private static UserCharge newRecord(String id, String userId, String billId, FundAccount fund, Date date,
                                        double money, String cid, long version, Date now) {
        // Builds a settle-type record in the expense books, with cid in typeId pointing back at
        // the pay charge or project. It always carries operator type 0 and a new add date, even
        // when createOrUpdate then overwrites a deleted row with the same id.
        UserCharge record = new UserCharge(id);
        record.setUser(new User(userId));
        record.setBooksId(booksIdOf(userId));
        record.setBillId(billId);
        record.setFundAccount(fund);
        record.setDate(date);
        record.setMoney(money);
        record.setType(CHARGE_TYPE_SETTLE);
        record.setTypeId(cid);
        record.setVersion(version);
        record.setUpdateTime(now);
        record.setClientAddDate(now);
        record.setOperationType(0);
        return record;
    }

    /**
     * 报销账本的报销类别 (支出类别)；账本还没有类别时先建默认类别
     */
    public Single<List<UserBillType>> getBillTypes(Context context, final String userId) {
        final Context app = context.getApplicationContext();
        return Single.fromCallable(new Callable<List<UserBillType>>() {
            @Override
            public List<UserBillType> call() throws Exception {
                // Defaults are ensured first, so a user with no expense categories gets them
                // before the query runs.
                ensureBillTypes(app, userId);
                // blockingGet waits for the DAO's Single inside this callable.
                return DaoManager2.getInstance().getUserBillTypeService()
                        .getBillTypes(app, userId, booksIdOf(userId), UserBillType.TYPE_OUT).blockingGet();
            }
        });
    }

    // ---------------- 存储 ----------------

    static Dao<ExpenseProject, String> projectDao(Context context) throws SQLException {
        DBHelper helper = DBHelper.getInstance(context);
        // The table is created on demand each time a project DAO is requested, so no separate
        // schema step is needed.
        TableUtils.createTableIfNotExists(helper.getConnectionSource(), ExpenseProject.class);
        return helper.getDao(ExpenseProject.class);
    }

    private static long newVersion(Context context, String userId) throws SQLException {
        // One above the user's stored version timestamp. Each write computes it once and puts it
        // on every row it touches.
        return DaoManager2.getInstance().getUserDataDao().loadVersionTimestamp(context, userId) + 1;
    }

    private static Map<String, ExpenseProject> loadProjects(Context context, String userId) throws SQLException {
        QueryBuilder<ExpenseProject, String> qb = projectDao(context).queryBuilder();
        qb.orderBy(ExpenseProject.C_DATE, false).orderBy(ExpenseProject.C_UPDATE_TIME, false);
        // Deleted projects are left out, so charges that point at them resolve to a null project.
        qb.where().eq(ExpenseProject.C_USER_ID, userId).and().ne(ExpenseProject.C_OPERATOR_TYPE, 2);
        Map<String, ExpenseProject> projects = new LinkedHashMap<>();
        for (ExpenseProject project : qb.query()) {
            projects.put(project.getpId(), project);
        }
        return projects;
    }

    private static List<UserCharge> projectPayCharges(DBHelper helper, String projectId) throws SQLException {
        // Live pay records of one project, in no fixed order.
        return helper.getUserChargeDao().queryBuilder().where().eq(UserCharge.C_TYPE, CHARGE_TYPE_PAY)
                .and().eq(UserCharge.C_TYPE_ID, projectId)
                .and().ne(UserCharge.C_OPERATOR_TYPE, 2).query();
    }

    private static UserCharge settleOf(DBHelper helper, String chargeId) throws SQLException {
        UserCharge settle = helper.getUserChargeDao().queryForId(chargeId + SETTLE_SUFFIX);
        // A deleted settle record is treated as absent, so its charge reads as open.
        return settle == null || settle.getOperationType() == 2 ? null : settle;
    }

    private static ExpenseCharge toExpenseCharge(UserCharge pay, UserCharge settle, Map<String, ExpenseProject> projects) {
        // The pay record supplies the money, date and account. A present settle sets iEnd to 1 and
        // supplies the settle date and account. A project id missing from projects gives a null
        // project.
        ExpenseCharge charge = new ExpenseCharge(pay.getChargeId());
        charge.setUserId(pay.getUser().getUserId());
        charge.setBillId(pay.getBillId());
        charge.setMoney(pay.getMoney());
        charge.setMemo(pay.getMemo());
        charge.setPayDate(pay.getDate());
        charge.setPayFund(pay.getFundAccount());
        charge.setProject(pay.getTypeId() == null ? null : projects.get(pay.getTypeId()));
        if (settle != null) {
            charge.setiEnd(1);
            charge.setSettleDate(settle.getDate());
            charge.setSettleFund(settle.getFundAccount());
        }
        return charge;
    }

    private static double signedExtra(UserCharge extra) {
        // Loss records read negative. Example: a loss of 30 gives -30, and an income extra of 30
        // gives 30.
        return BILL_EXTRA_LOSS.equals(extra.getBillId()) ? -extra.getMoney() : extra.getMoney();
    }

    /**
     * 项目的流水全部结清时 iend 为 1，否则为 0
     */
    private static int refreshProjectEnd(Context context, String projectId, long version) throws SQLException {
        if (projectId == null) {
            // A charge with no project has no iend to update.
            return 0;
        }
        Dao<ExpenseProject, String> dao = projectDao(context);
        ExpenseProject project = dao.queryForId(projectId);
        if (project == null || project.getOperatorType() == 2) {
            return 0;
        }
        DBHelper helper = DBHelper.getInstance(context);
        List<UserCharge> pays = projectPayCharges(helper, projectId);
        // Done means at least one live pay and every pay settled. Example: two charges with only
        // one settled give 0, and no charges at all give 0.
        int end = pays.isEmpty() ? 0 : 1;
        for (UserCharge pay : pays) {
            if (settleOf(helper, pay.getChargeId()) == null) {
                end = 0;
                break;
            }
        }
        // If iend is unchanged, nothing is written and the project keeps its version.
        if (end == project.getIend()) {
            return 0;
        }
        project.setIend(end);
        project.setVersion(version);
        project.setUpdateTime(new Date());
        // Operator type 1 marks the row as updated.
        project.setOperatorType(1);
        return dao.update(project);
    }

    private static int markChargesDeleted(Context context, List<String> chargeIds, long version, Date now) throws SQLException {
        DBHelper helper = DBHelper.getInstance(context);
        int changed = 0;
        for (String id : chargeIds) {
            // Each charge id covers three records: the pay, its settle and its extra. Records that
            // do not exist simply update 0 rows.
            for (String recordId : Arrays.asList(id, id + SETTLE_SUFFIX, id + EXTRA_SUFFIX)) {
                changed += markRecordDeleted(helper, recordId, version, now);
            }
            // Images are marked by the pay charge id.
            changed += UserImageManager.markImagesDeleted(context, id, version, now);
        }
        return changed;
    }

    private static int markRecordDeleted(DBHelper helper, String chargeId, long version, Date now) throws SQLException {
        UpdateBuilder<UserCharge, String> ub = helper.getUserChargeDao().updateBuilder();
        ub.updateColumnValue(UserCharge.C_OPERATOR_TYPE, 2)
                .updateColumnValue(UserCharge.C_VERSION, version)
                .updateColumnValue(UserCharge.C_UPDATE_TIME, now)
                .where().eq(UserCharge.C_CHARGE_ID, chargeId).and().ne(UserCharge.C_OPERATOR_TYPE, 2);
        return ub.update();
    }

    private static String billTypeName(DBHelper helper, String billId, String booksId) throws SQLException {
        // A category of the given books wins; otherwise a global one with no books id is used. The
        // first match's name is returned.
        List<UserBillType> types = helper.getUserBillTypeDao().queryBuilder().where()
                .eq(UserBillType.C_BILL_ID, billId).and().eq(UserBillType.C_BOOKS_ID, booksId).query();
        if (types.isEmpty()) {
            types = helper.getUserBillTypeDao().queryBuilder().where()
                    .eq(UserBillType.C_BILL_ID, billId).and().isNull(UserBillType.C_BOOKS_ID).query();
        }
        return types.isEmpty() ? null : types.get(0).getName();
    }

    /**
     * 报销账本没有类别时建默认的报销类别与领款收入类别；补贴收入 25、坏账损失 26 两个特殊类别不存在时补上
     */
    static void ensureBillTypes(Context context, String userId) throws SQLException {
        DBHelper helper = DBHelper.getInstance(context);
        Dao<UserBillType, Long> dao = helper.getUserBillTypeDao();
        String booksId = booksIdOf(userId);
        helper.getWriteLock().lock();
        try {
            Date now = new Date();
            // Defaults are seeded only when the user has no category rows at all in the expense
            // books.
            if (dao.queryBuilder().where().eq(UserBillType.C_USER_ID, userId).and().eq(UserBillType.C_BOOKS_ID, booksId).countOf() == 0) {
                long version = newVersion(context, userId);
                int order = 0;
                for (String[] t : DEFAULT_OUT_TYPES) {
                    // The order numbers follow the array from 0, and the settle income type gets
                    // the next number.
                    dao.create(newBillType(t[0], userId, booksId, UserBillType.TYPE_OUT, t[1], t[2], t[3], order++, version, now));
                }
                // Its bill id is BILL_SETTLE, the id that settle records use.
                dao.create(newBillType(BILL_SETTLE, userId, booksId, UserBillType.TYPE_IN, "报销", "bt_baoxiao", "#6691e9",
                        order, version, now));
            }
            // The fifth field of each entry is parsed as the category type passed to newBillType.
            String[][] specials = {{BILL_EXTRA_INCOME, "补贴收入", "bt_fuli", "#2bbeb2", "0"},
                    {BILL_EXTRA_LOSS, "坏账损失", "bt_huaizhang", "#5a98de", "1"}};
            for (String[] t : specials) {
                // Global rows, with null user and books, are shared by all users, added once and
                // given version 0.
                if (dao.queryBuilder().where().eq(UserBillType.C_BILL_ID, t[0]).and().isNull(UserBillType.C_BOOKS_ID).countOf() == 0) {
                    dao.create(newBillType(t[0], null, null, Integer.parseInt(t[4]), t[1], t[2], t[3], 0, 0, now));
                }
            }
        } finally {
            helper.getWriteLock().unlock();
        }
    }

    private static UserBillType newBillType(String billId, String userId, String booksId, int type, String name,
                                            String icon, String color, int order, long version, Date now) {
        UserBillType billType = new UserBillType(billId, userId, booksId);
        billType.setType(type);
        billType.setName(name);
        billType.setIcon(icon);
        billType.setColor(color);
        billType.setOrder(order);
        billType.setVersion(version);
        billType.setUpdateTime(now);
        billType.setOperationType(0);
        return billType;
    }

    private static Date dayOf(Date date) {
        Calendar c = Calendar.getInstance();
        // Uses the default time zone; a null date means now.
        c.setTime(date == null ? new Date() : date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    private static String formatDay(Date date) {
        // A null date passes through as null.
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
    }

    /**
     * 一个用户的全部报销数据：项目、流水 (按付款日期从近到远) 、补贴坏账、类别名
     */
    private static class Snapshot {
        /**
         * Filled from loadProjects, so it holds only live projects.
         */
        Map<String, ExpenseProject> projects;
        final List<ExpenseCharge> charges = new ArrayList<>();
        final Map<String, UserCharge> extras = new HashMap<>();
        final Map<String, String> names = new HashMap<>();

        static Snapshot load(Context context, String userId) throws SQLException {
            DBHelper helper = DBHelper.getInstance(context);
            Snapshot s = new Snapshot();
            s.projects = loadProjects(context, userId);
            QueryBuilder<UserCharge, String> qb = helper.getUserChargeDao().queryBuilder();
            // Newest first by date, then by add date. The charges list keeps this order.
            qb.orderBy(UserCharge.C_DATE, false).orderBy(UserCharge.C_C_ADD_DATE, false);
            // Only live pay and settle-type records of the expense books are loaded.
            qb.where().eq(UserCharge.C_USER_ID, userId).and().eq(UserCharge.C_BOOKS_ID, booksIdOf(userId))
                    .and().in(UserCharge.C_TYPE, CHARGE_TYPE_PAY, CHARGE_TYPE_SETTLE)
                    .and().ne(UserCharge.C_OPERATOR_TYPE, 2);
            List<UserCharge> records = qb.query();
            Map<String, UserCharge> settles = new HashMap<>();
            for (UserCharge record : records) {
                // The first pass sorts settle-type records by bill id: settle income goes to
                // settles and anything else to extras. Both maps are keyed by typeId, so a later
                // record for the same target replaces an earlier one.
                if (record.getType() != CHARGE_TYPE_SETTLE) {
                    continue;
                }
                if (BILL_SETTLE.equals(record.getBillId())) {
                    settles.put(record.getTypeId(), record);
                } else {
                    s.extras.put(record.getTypeId(), record);
                }
            }
            // The second pass pairs each pay with its settle by charge id. Doing it in two passes
            // means record order does not matter.
            for (UserCharge record : records) {
                if (record.getType() == CHARGE_TYPE_PAY) {
                    s.charges.add(toExpenseCharge(record, settles.get(record.getChargeId()), s.projects));
                }
            }
            for (UserBillType type : helper.getUserBillTypeDao().queryBuilder().where()
                    .eq(UserBillType.C_BOOKS_ID, booksIdOf(userId)).or().isNull(UserBillType.C_BOOKS_ID).query()) {
                // A book-specific name always overrides a global one, whatever the query order,
                // and a global name only fills a gap.
                if (type.getBooksId() != null || !s.names.containsKey(type.getBillId())) {
                    s.names.put(type.getBillId(), type.getName());
                }
            }
            return s;
        }

        String nameOf(String billId) {
            String name = names.get(billId);
            // An unknown bill id gives an empty name.
            return name == null ? "" : name;
        }

        double extraOf(String cid) {
            UserCharge extra = extras.get(cid);
            // 0 when no extra is recorded for this id.
            return extra == null ? 0 : signedExtra(extra);
        }

        EChargeItemData chargeRow(ExpenseCharge charge) {
            boolean done = charge.getiEnd() == 1;
            // A settled charge shows its settle account and day, and an open charge shows its pay
            // account and day.
            FundAccount fund = done ? charge.getSettleFund() : charge.getPayFund();
            return new EChargeItemData(charge.getId(), nameOf(charge.getBillId()),
                    fund == null ? null : fund.getAccountName(), charge.getMoney(),
                    formatDay(done ? charge.getSettleDate() : charge.getPayDate()));
        }

        EChargeItemData extraRow(String cid, UserCharge extra) {
            // The amount is signed, so a loss shows as negative.
            return new EChargeItemData(cid, nameOf(extra.getBillId()),
                    extra.getFundAccount() == null ? null : extra.getFundAccount().getAccountName(),
                    signedExtra(extra), formatDay(extra.getDate()));
        }
    }
}

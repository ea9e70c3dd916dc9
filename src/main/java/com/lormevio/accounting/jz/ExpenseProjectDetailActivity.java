/*
 * Shows one expense project's detail screen. It reads a project id and a done flag from the
 * intent, loads the project and then its items, folds those items into a SettleSummary of totals,
 * settle date and fund names, and binds that summary into a list header and the item list.
 * initViews must run before a load completes, because bindSummary reads the adapter's header view,
 * which initViews sets up. Any ChargeChangedEvent2 on the app bus triggers a fresh load. The
 * settle, delete and add-record buttons open other screens or delete the project, and a successful
 * delete posts that same event type.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ExpenseProjectFlowAdapter;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.expense.EChargeItemData;
import com.lormevio.accounting.data.expense.ExpenseFlowData;
import com.lormevio.accounting.data.expense.ExpenseItem;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.event.ChargeChangedEvent2;
import com.lormevio.accounting.exception.ChargeLoadException;
import com.lormevio.accounting.manager.DataManager;
import com.lormevio.accounting.ui.GradientColorDrawable;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.utils.Result;
import com.skin.core.SkinManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ExpenseProjectDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Per-load accumulator filled by loadProject's subscriber and read once by bindSummary; each
     * load makes a new instance, so totals never carry over between reloads.
     */
    static class SettleSummary {
        ExpenseProject project;
        List<ExpenseItem> items;
        /**
         * Sum of reimbursedMoney over every ExpenseFlowData item.
         */
        double reimbursedTotal;
        /**
         * Sum of pendingMoney over every ExpenseFlowData item.
         */
        double pendingTotal;
        /**
         * Sum of the money of ChargeItemData and EChargeItemData items; it may be negative.
         */
        double profitLoss;
        /**
         * Date of the first ExpenseFlowData in list order, set only for a done project; otherwise
         * it stays null.
         */
        String settleDate;
        /**
         * Fund names of EChargeItemData items in a done project, without duplicates and ordered by
         * last appearance.
         */
        List<String> settledNames = new ArrayList<>();
    }

    /**
     * Extra keys shared by createIntent, onCreate and onNewIntent.
     */
    private static final String EXTRA_PROJECT = "PARAM_PROJECT";
    private static final String EXTRA_DONE = "PARAM_DONE";


    /**
     * Start and end colours of the title gradient, used only when no external skin is active.
     */
    private static final int COLOR_START = 0xFF5FAFFD;
    private static final int COLOR_END = 0xFF7BE2FE;

    /**
     * The done value only seeds isDone; loadProject overwrites it from the loaded project's
     * getIend().
     */
    public static Intent createIntent(Context context, String projectID, boolean done) {

        Intent intent = new Intent(context, ExpenseProjectDetailActivity.class);
        intent.putExtra(EXTRA_PROJECT, projectID);
        intent.putExtra(EXTRA_DONE, done);
        return intent;
    }

    /**
     * Set only by bindSummary from the latest successful load; delete and add-record act on this
     * object.
     */
    private ExpenseProject project;
    private String projectId;
    private boolean isDone;
    private ExpenseProjectFlowAdapter flowAdapter;
    /**
     * Tracks whether ll_p_msg is shown; starts true and flips on each arrow tap.
     */
    private boolean detailsVisible = true;

    /**
     * Reuses this instance for a new id: the fields are replaced and the data is reloaded, while
     * the views and bus subscription from onCreate stay as they are. An empty id closes the
     * screen.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        projectId = intent.getStringExtra(EXTRA_PROJECT);
        isDone = intent.getBooleanExtra(EXTRA_DONE, false);

        if (TextUtils.isEmpty(projectId)) {
            finish();
            return;
        }

        loadProject();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expense_project_detail);

        // Without an id there is nothing to load, so the activity finishes before any view setup
        // or subscription.
        projectId = getIntent().getStringExtra(EXTRA_PROJECT);
        isDone = getIntent().getBooleanExtra(EXTRA_DONE, false);

        if (TextUtils.isEmpty(projectId)) {
            finish();
            return;
        }

        // Must come before loadProject's result arrives, since bindSummary returns early when the
        // adapter has no header view.
        initViews();

        loadProject();

        //监听事件
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {

                // Only this event type reloads the summary; all other bus objects are ignored.
                if(o instanceof ChargeChangedEvent2){
                    loadProject();
                }
            }
        }));
    }

    /**
     * Chains two queries: the project by id, then its items, which are requested with the done
     * state and a key made of the project's user id plus "_expense". The items are folded into a
     * new SettleSummary and bound. An empty list or any failure closes the screen.
     */
    private void loadProject() {

        final SettleSummary summary = new SettleSummary();

        final DataManager dataManager = DataManager.getInstance();

        addDisposable(dataManager.getExpenseProjectService().getExpenseProject(this, projectId)
                .flatMap(new Function<Result<ExpenseProject>, SingleSource<List<ExpenseItem>>>() {
                    @Override
                    public SingleSource<List<ExpenseItem>> apply(Result<ExpenseProject> result) throws Exception {

                        ExpenseProject project = null;

                        if (result.isPresent())
                            project = result.get();

                        // A missing project becomes a ChargeLoadException, so it reaches the error
                        // consumer, which shows a toast and finishes.
                        if (project == null)
                            throw new ChargeLoadException("get project by id failed");

                        // isDone follows the stored project, not the intent, so both the item
                        // query and the binding use its real state.
                        isDone = (project.getIend() == 1);

                        summary.project = project;

                        return dataManager.getChargeService().getExpenseProjectCharges(getContext(), projectId, isDone, project.getUserId() + "_expense");
                    }
                })
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<ExpenseItem>>() {
                    @Override
                    public void accept(List<ExpenseItem> items) throws Exception {
                        if (items != null && items.size() > 0) {
                            summary.items = items;

                            // Each item is counted by type: flow rows add to the reimbursed and
                            // pending totals, and both charge types add to profitLoss. The final
                            // branch casts without a check, so any other item is taken as
                            // EChargeItemData.
                            for (ExpenseItem item : items) {

                                if (item instanceof ExpenseFlowData) {
                                    ExpenseFlowData flowData = (ExpenseFlowData) item;
                                    // Only the first flow row's date is kept, because later rows
                                    // fail the null check.
                                    if (isDone && summary.settleDate == null)
                                        summary.settleDate = flowData.date;

                                    summary.reimbursedTotal += flowData.reimbursedMoney;
                                    summary.pendingTotal += flowData.pendingMoney;
                                } else if (item instanceof ChargeItemData) {
                                    ChargeItemData charge = (ChargeItemData) item;
                                    summary.profitLoss += charge.getMoney();
                                } else {
                                    EChargeItemData echarge = (EChargeItemData) item;
                                    summary.profitLoss += echarge.money;
                                    if (isDone) {
                                        // 去重并移到末尾
                                        String name = echarge.fundName;
                                        // Example: names A, B, A leave the list as B, A.
                                        summary.settledNames.remove(name);
                                        summary.settledNames.add(name);
                                    }
                                }
                            }

                            bindSummary(summary);
                        } else {
                            //没有对应的收支记录
                            finish();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        log.d("get project or chargelist failed ", throwable);
                        showToast("加载失败了! ");
                        finish();
                    }
                }));
    }

    private void bindSummary(SettleSummary summary) {

        View headerView = flowAdapter.getHeaderView();
        if (headerView == null)
            return;

        // Buttons depend on isDone. A done project hides add-record, the divider and delete, and
        // btn_settle reads as delete. An open project wires delete and add-record. Listeners are
        // set again on every bind.
        TextView btnSettle = (TextView) findViewById(R.id.btn_settle);
        btnSettle.setOnClickListener(this);

        if (isDone) {
            findViewById(R.id.btn_add_record).setVisibility(View.GONE);
            findViewById(R.id.v_div).setVisibility(View.GONE);
            findViewById(R.id.btn_delete).setVisibility(View.GONE);
            btnSettle.setText("删除");
        } else {
            View btnDelte = findViewById(R.id.btn_delete);
            btnDelte.setVisibility(View.VISIBLE);
            btnDelte.setOnClickListener(this);

            findViewById(R.id.btn_add_record).setOnClickListener(this);
        }


        project = summary.project;

        TextView tvHeadName = (TextView) headerView.findViewById(R.id.head_name);
        TextView tvHeadMoney = (TextView) headerView.findViewById(R.id.head_money);

        TextView tvCenterName = (TextView) headerView.findViewById(R.id.center_name);
        TextView tvCenterMoney = (TextView) headerView.findViewById(R.id.center_money);
        if (isDone) {

            // For a done project the head shows reimbursed plus profit/loss, so 100 reimbursed
            // with -5 shows 95; when reimbursedTotal is 0 or less, the text is not set.
            tvHeadName.setText("已领款金额");
            if (summary.reimbursedTotal > 0)
                tvHeadMoney.setText(AppUtils.formatMoney(summary.reimbursedTotal + summary.profitLoss));

            tvCenterName.setText("报销损益");
            tvCenterMoney.setText(AppUtils.formatMoney(summary.profitLoss));

        } else {

            tvHeadName.setText("待报销金额");

            // A zero or negative pending total prints as "0.00".
            if (summary.pendingTotal > 0)
                tvHeadMoney.setText(AppUtils.formatMoney(summary.pendingTotal));
            else
                tvHeadMoney.setText("0.00");

            // With no profit/loss, the centre row shows the reimbursed amount instead, and only
            // when that total is positive.
            if (summary.profitLoss == 0) {
                tvCenterName.setText("领款金额");
                if (summary.reimbursedTotal > 0)
                    tvCenterMoney.setText(AppUtils.formatMoney(summary.reimbursedTotal));

            } else {
                tvCenterName.setText("报销损益");
                tvCenterMoney.setText(AppUtils.formatMoney(summary.profitLoss));
            }
        }

        TextView tvTotalMoney = (TextView) headerView.findViewById(R.id.total_money);
        TextView tvProjectName = (TextView) headerView.findViewById(R.id.tv_project);
        TextView tvProjectDate = (TextView) headerView.findViewById(R.id.project_date);

        // The total is reimbursed plus pending and leaves out profitLoss: 100 reimbursed and 50
        // pending shows 150.
        tvTotalMoney.setText(AppUtils.formatMoney(summary.reimbursedTotal + summary.pendingTotal));

        tvProjectName.setText(project.getpName());
        // A new formatter is built on each bind, and the project date prints as year-month-day.
        tvProjectDate.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(project.getpDate()));

        TextView tvSettleDate = (TextView) headerView.findViewById(R.id.settle_date);
        TextView tvSettleFund = (TextView) headerView.findViewById(R.id.settle_fund);

        if (isDone) {

            headerView.findViewById(R.id.rl_s_date).setVisibility(View.VISIBLE);
            headerView.findViewById(R.id.rl_s_fund).setVisibility(View.VISIBLE);
            // settleDate is null here when a done project has no flow rows.
            tvSettleDate.setText(summary.settleDate);

            List<String> settledNames = summary.settledNames;

            if (settledNames != null && settledNames.size() > 0) {
                // 最多显示两个账户名，其余用"等"表示
                StringBuilder fundNames = new StringBuilder();
                // At most two names are joined by a comma, and "等" is appended once a third
                // exists: A, B, C, D gives "A,B等".
                for (int i = 0; i < settledNames.size(); ++i) {
                    if (i >= 2) {
                        fundNames.append("等");
                        break;
                    }
                    if (i == 0)
                        fundNames.append(settledNames.get(i));
                    else
                        fundNames.append("," + settledNames.get(i));
                }

                tvSettleFund.setText(fundNames.toString());
            }

        } else {
            headerView.findViewById(R.id.rl_s_date).setVisibility(View.GONE);
            headerView.findViewById(R.id.rl_s_fund).setVisibility(View.GONE);
        }

        // The settled mark shows only for done projects.
        headerView.findViewById(R.id.iv_settle).setVisibility(isDone ? View.VISIBLE : View.GONE);

        headerView.findViewById(R.id.arrow_iv_container).setOnClickListener(this);

        // The item list is handed over only after the header is filled.
        flowAdapter.setData(summary.items);
    }

    /**
     * The adapter is created once. While it has no header, the title background is picked by skin
     * state, and rl_header is detached from its parent and given to the adapter. If rl_header is
     * absent, no header is set and bindSummary does nothing.
     */
    private void initViews() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        RecyclerView rvList = (RecyclerView) findViewById(R.id.rv_p_flow);
        rvList.setLayoutManager(new LinearLayoutManager(this));
        if (flowAdapter == null) {
            flowAdapter = new ExpenseProjectFlowAdapter(this);
        }
        rvList.setAdapter(flowAdapter);
        if (flowAdapter.getHeaderView() == null) {

            View headerPlaceholder = findViewById(R.id.rl_header);

            if (headerPlaceholder != null) {

                View titleLayout = findViewById(R.id.ll_title);

                if (!SkinManager.getInstance().isExternalSkin()) {
                    titleLayout.setBackground(new GradientColorDrawable(this, COLOR_START, COLOR_END, false));
                } else {
                    titleLayout.setBackground(AppUtils.createColorDrawable(this,
                            R.color.skin_color_bg_loan_detail, 30));
                }

                View headerView = AppUtils.detachFromParent(headerPlaceholder);

                flowAdapter.setHeaderView(headerView);
            }
        }
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();

        switch (id) {
            // Matches the label bindSummary gave it: delete on a done project, and the settle
            // screen on an open one.
            case R.id.btn_settle:
                if (isDone)
                    showDeleteConfirm();
                else {
                    EventTracker.trackEvent(getContext(), "ep_settle", "项目详情-全领款结清");
                    startActivity(ExpenseSettleActivity.createIntent(this, projectId));
                }
                break;
            case R.id.btn_delete:
                showDeleteConfirm();
                break;
            case R.id.btn_add_record:
                EventTracker.trackEvent(getContext(), "ep_add_record", "项目详情--再记一笔");
                // Passes the project from the latest bind to the record editor.
                startActivity(ExpenseEditActivity.newChargeIntent(this, project));
                break;

            case R.id.arrow_iv_container: {
                View arrowView = findViewById(R.id.arrow_iv_container);
                View msgView = findViewById(R.id.ll_p_msg);

                // The arrow at 180 degrees means the details are shown. A tap hides them and turns
                // it to 0, and the next tap reverses both.
                if (detailsVisible) {
                    arrowView.setRotation(0);
                    msgView.setVisibility(View.GONE);
                } else {
                    arrowView.setRotation(180);
                    msgView.setVisibility(View.VISIBLE);
                }

                detailsVisible = !detailsVisible;
            }
            break;
        }
    }


    /**
     * Deletion runs only from the positive button; the negative button just closes the dialog.
     */
    private void showDeleteConfirm() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(ExpenseProjectDetailActivity.this);
        builder.setMessage("删除此项目后，项目里的所有流水将会被删除哦")
                .setPositiveButton("确认删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteProject();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * A result above 0 counts as success: a ChargeChangedEvent2(4) is posted, doDelaySync is
     * called and the screen closes. A result of 0 or less, or an error, only shows a toast and
     * leaves the screen open.
     */
    private void deleteProject() {
        addDisposable(DataManager.getInstance().getExpenseProjectService().deleteExpenseProject(this, project)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer res) throws Exception {
                        // The Integer is unboxed here, so a null result would throw inside this
                        // consumer.
                        if (res > 0) {
                            showToast("删除成功!");

                            JZApp.getEBus().post(new ChargeChangedEvent2(4));
                            JZApp.doDelaySync();

                            finish();
                        } else
                            showToast("删除出错了!");

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        log.d("delete expenseProject failed ", throwable);
                        showToast("删除出错了!");
                    }
                }));
    }
}

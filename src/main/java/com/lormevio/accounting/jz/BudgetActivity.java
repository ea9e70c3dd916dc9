/*
 * Shows the current user's budgets for the current books type as a list, pairing each budget with
 * the money spent in its date range and labelling it with bill-type names and colors. onCreate
 * builds the views, runs loadBudgets, and runs it again whenever the settings stream emits a
 * BudgetChangedEvent or a ChargeSelection. loadBudgets orders the budgets and pairs each one with
 * its spending in budgetOutDataList. Once every budget has a row, it calls loadBillTypes, which
 * fills billNames and billColors. When every budget other than an "all" budget is resolved,
 * loadBillTypes hands the data to the adapter and item decoration and scrolls to budgetId. The add
 * button toggles a popup that opens the screens for a total or a per-category budget.
 */
package com.lormevio.accounting.jz;

import io.reactivex.Single;
import io.reactivex.functions.Action;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Flowable;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BudgetAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.data.BudgetOutData;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.model.BudgetChangedEvent;
import com.lormevio.accounting.model.ChargeSelection;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.ui.BudgetItemDecoration;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.Utility2;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BudgetActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Bill-type value for a budget that covers every bill type. isAllBillType compares against it,
     * and loadBillTypes builds a placeholder UserBillType with this same id.
     */
    public static final String ALL_BILL_TYPE = "all";
    /**
     * Holds one row per budget with its spent amount, appended in arrival order. When its size
     * reaches the size of budgets, bill-type loading starts.
     */
    List<BudgetOutData> budgetOutDataList = new ArrayList<>();
    /**
     * Maps each bill id to its name. For a budget of several types the key is the comma-joined ids
     * and the value is the comma-joined names, cut to four names.
     */
    Map<String, String> billNames = new HashMap<>();
    /**
     * Filled only for budgets of exactly one bill type, keyed by that bill id.
     */
    Map<String, String> billColors = new HashMap<>();

    private BudgetAdapter adapter;
    RecyclerView recyclerView;
    private BudgetItemDecoration itemDecoration;
    private View budgetView;
    private PopupWindow popupWindow;
    /**
     * Lets one click on the add button open the popup and the next click close it. The dismiss
     * listener clears it when the popup closes any other way.
     */
    private boolean popupShowing = false;
    /**
     * Ordered budgets from the latest load. It is assigned inside the pipeline on the network
     * scheduler and read on the main thread to tell when every row has arrived.
     */
    private List<Budget> budgets;
    /**
     * Id from the last BudgetChangedEvent. After each reload, scrollToBudget brings that budget
     * into view.
     */
    private String budgetId;
    private User user;
    /**
     * Counts the bill-type lists received for budgets that are not "all" budgets. When it equals
     * countNonAllBudgets, the names and colors are complete.
     */
    private int loadedBillTypeCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_budget);
        user = JZApp.loadCurrentUser();
        initViews();
        loadBudgets(); //首次加载
        addDisposable(JZApp.getSettings().observe().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                if (o instanceof BudgetChangedEvent) {
                    BudgetChangedEvent budgetChangedEvent = (BudgetChangedEvent) o;
                    //记录当前编辑的预算，刷新后滚动到该处
                    budgetId = budgetChangedEvent.budgetId;
                    loadBudgets();
                } else if (o instanceof ChargeSelection) {
                    loadBudgets();
                }
            }
        }));
    }

    private void initViews() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        budgetView = findViewById(R.id.ll_budget);
        recyclerView = (RecyclerView) ViewFinder.findViewCached(budgetView, R.id.budget_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        itemDecoration = new BudgetItemDecoration(this);
        recyclerView.addItemDecoration(itemDecoration);
        adapter = new BudgetAdapter(this);
        recyclerView.setAdapter(adapter);

        ViewFinder.findViewCached(budgetView, R.id.add_new_budget).setOnClickListener(this);
        // The popup content offers two choices, total and per-category, and both are routed to
        // onClick.
        View popView = LayoutInflater.from(this).inflate(R.layout.pop_buget_classify, null, false);
        popView.findViewById(R.id.tv_budget_total).setOnClickListener(this);
        popView.findViewById(R.id.tv_budget_classify).setOnClickListener(this);
        popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        // An empty bitmap background is set alongside outside-touchable so that a touch outside
        // the popup can dismiss it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable((Bitmap) null));
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Resets the button's rotation and the flag here, so closing by an outside touch
                // leaves the same state as closing by a click.
                ViewFinder.findViewCached(budgetView, R.id.add_new_budget).animate().rotation(0).start();
                popupShowing = false;
            }
        });
    }

    /**
     * Empties the previous rows and resets the bill-type counter before querying, so rows from an
     * earlier load are not mixed into this one or miscounted.
     */
    private synchronized void loadBudgets() {
        if (budgets != null) {
            budgets.clear();
        }
        if (budgetOutDataList != null) {
            budgetOutDataList.clear();
        }
        if (loadedBillTypeCount > 0) {
            loadedBillTypeCount = 0;
        }
        addDisposable(DaoManager2.getInstance().getBudgetDao()
                .getBudgets(this, user, user.getUserExtra().getCurBooksType(), new Date())
                .flatMap(new Function<List<Budget>, Single<List<Budget>>>() {
                    @Override
                    public Single<List<Budget>> apply(List<Budget> budgets) throws Exception {
                        List<Budget> ordered = new LinkedList<>();
                        int total = 0;
                        int part = 0;
                        for (Budget budget : budgets) {
                            ordered.add(budget);
                            Budget tmp = ordered.get(ordered.size() - 1);
                            if (tmp.getType() == 0) {
                                total++;
                                if (isAllBillType(tmp)) {
                                    ordered.remove(tmp);
                                    ordered.add(0, tmp);
                                }
                            } else if (tmp.getType() == 1) {
                                part++;
                                if (isAllBillType(tmp)) {
                                    ordered.remove(tmp);
                                    ordered.add(total, tmp);
                                }
                            } else {
                                if (isAllBillType(tmp)) {
                                    ordered.remove(tmp);
                                    ordered.add(total + part, tmp);
                                }
                            }
                        }
                        return Single.just(ordered);
                    }
                })
                .toFlowable()
                .flatMap(new Function<List<Budget>, Flowable<Budget>>() {
                    @Override
                    public Flowable<Budget> apply(List<Budget> budgets) throws Exception {
                        // Stored before the rows are built, because the subscriber compares row
                        // count against this list to detect the last row.
                        BudgetActivity.this.budgets = budgets;
                        return Flowable.fromIterable(budgets);
                    }
                })
                .flatMap(new Function<Budget, Flowable<BudgetOutData>>() {
                    @Override
                    public Flowable<BudgetOutData> apply(Budget budget) throws Exception {
                        // Zips each budget with the single spent amount for its own date range and
                        // bill types. Rows from different budgets can arrive in any order as their
                        // queries finish.
                        return Flowable.just(budget).zipWith(
                                DaoManager2.getInstance().getStatisticsDao()
                                .getSpendMoney(getContext(), user, user.getUserExtra().getCurBooksType(), budget.getStartDate(), budget.getEndDate(), budget.getBillType()).toFlowable()
                                , new BiFunction<Budget, Double, BudgetOutData>() {
                                    @Override
                                    public BudgetOutData apply(Budget budget, Double aDouble) {
                                        return new BudgetOutData(budget, aDouble);
                                    }
                                });
                    }
                })
                .subscribeOn(JZApp.getNetworkScheduler())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .unsubscribeOn(JZApp.getNetworkScheduler())
                .subscribe(new Consumer<BudgetOutData>() {
                    @Override
                    public void accept(BudgetOutData o) throws Exception {
                        if (o != null) {
                            budgetOutDataList.add(o);
                        }
                        // Starts bill-type loading only when every budget has its row. Example:
                        // with 3 budgets, this happens on the third emission.
                        if (budgets.size() == budgetOutDataList.size()) {
                            loadBillTypes(budgets);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("loadBudgets failed ->", throwable);
                        showToastDebounced("读取预算失败");
                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {
                        // With no budgets no row is emitted, so the emptied list is shown here.
                        // setBudgets ignores an empty list, so a fresh adapter replaces the rows.
                        if (budgets != null && budgets.isEmpty()) {
                            itemDecoration.setBudgets(budgetOutDataList);
                            adapter = new BudgetAdapter(BudgetActivity.this);
                            recyclerView.setAdapter(adapter);
                        }
                    }
                }));
    }

    /**
     * Resolves each budget's bill ids to UserBillType records for names and colors. Each budget
     * yields one list, and once every budget that is not an "all" budget has reported, the
     * collected data is pushed to the list.
     */
    private void loadBillTypes(final List<Budget> budgets) {
        final User user = JZApp.loadCurrentUser();
        final String curBooksId = user.getBooksType().getBooksId();
        addDisposable(Flowable.fromIterable(budgets)
                .flatMap(new Function<Budget, Flowable<List<UserBillType>>>() {
                    @Override
                    public Flowable<List<UserBillType>> apply(Budget budget) throws Exception {
                        Flowable<List<UserBillType>> ret = null;
                        // An "all" budget needs no lookup, so a one-item list with the "all" id
                        // stands in for it.
                        if (isAllBillType(budget)) {
                            List<UserBillType> userBillTypes = new ArrayList<>(1);
                            UserBillType userBillType = new UserBillType("all", user.getUserId(), curBooksId);
                            userBillTypes.add(userBillType);
                            ret = Flowable.just(userBillTypes);
                        } else {
                            // A budget's bill type holds comma-separated ids, for example "3,5",
                            // which are looked up together.
                            String billTypes[] = budget.getBillType().split(",");
                            ret = DaoManager2.getInstance().getUserBillTypeService().getBillTypesByIds(BudgetActivity.this,
                                    user.getUserId(), curBooksId, billTypes).toFlowable();
                        }
                        return ret;
                    }
                })
                .subscribeOn(JZApp.getNetworkScheduler())
                .observeOn(((io.reactivex.android.schedulers.AndroidSchedulers) null).mainThread())
                .unsubscribeOn(JZApp.getNetworkScheduler())
                .subscribe(new Consumer<List<UserBillType>>() {
                    @Override
                    public void accept(List<UserBillType> userBillTypes) throws Exception {
                        // Lists for "all" budgets add nothing to the maps or the counter, but
                        // still reach the completion check below.
                        if (!userBillTypes.get(0).getBillId().equals("all")) {
                            loadedBillTypeCount++;
                            if (userBillTypes.size() == 1) {
                                billColors.put(userBillTypes.get(0).getBillId(), userBillTypes.get(0).getColor());
                                billNames.put(userBillTypes.get(0).getBillId(), userBillTypes.get(0).getName());
                            } else {
                                StringBuilder billIds = new StringBuilder();
                                StringBuilder billNameIds = new StringBuilder();
                                for (int i = 0; i < userBillTypes.size(); i++) {
                                    billIds.append(userBillTypes.get(i).getBillId());
                                    billNameIds.append(userBillTypes.get(i).getName());
                                    if (i < userBillTypes.size() - 1) {
                                        billIds.append(",");
                                        billNameIds.append(",");
                                    }
                                }
                                String[] names = billNameIds.toString().split(",");
                                // A budget of more than four types shows only the first four names
                                // followed by "等". Example: six names A to F become "A,B,C,D等".
                                if (names.length > 4) {
                                    billNameIds.delete(0, billNameIds.length());
                                    billNameIds.append(names[0] + "," + names[1] + "," + names[2] + "," + names[3] + "等");
                                }
                                billNames.put(billIds.toString(), billNameIds.toString());
                            }
                        }
                        // Example: with budgets "all" and "3,5", the "all" list leaves the count
                        // at 0 against 1, and the "3,5" list makes it 1, which triggers the
                        // update. If every budget is "all", the target is 0 and the first list
                        // triggers it.
                        if (loadedBillTypeCount == countNonAllBudgets(budgets)) {
                            adapter.setPartNames(billNames);
                            adapter.setColors(billColors);
                            adapter.setBudgets(budgetOutDataList);
                            itemDecoration.setBudgets(budgetOutDataList);
                            scrollToBudget(budgetOutDataList);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("readBillTypeFromBudget failed ->", throwable);
                        showToastDebounced("读取类型失败");
                    }
                }));
    }

    private void scrollToBudget(List<BudgetOutData> dataList) {
        // Scrolls to the first row whose budget id matches the recorded budgetId. Nothing happens
        // when no id is recorded or none matches.
        if (!TextUtils.isEmpty(budgetId)) {
            for (BudgetOutData dataTmp : dataList) {
                String curBudgetId = dataTmp.budget.getBudgetId();
                if (budgetId.equals(curBudgetId)) {
                    int pos = dataList.indexOf(dataTmp);
                    recyclerView.scrollToPosition(pos);
                    break;
                }
            }
        }
    }

    /**
     * Gives the number of bill-type lists that loadBillTypes must count before the list is
     * complete.
     */
    private int countNonAllBudgets(List<Budget> budgets) {
        int count = 0;
        for (Budget budget : budgets) {
            if (!isAllBillType(budget)) {
                count++;

            }
        }
        return count;
    }

    private boolean isAllBillType(Budget budget) {
        return budget.getBillType().equals(ALL_BILL_TYPE);
    }

    @Override
    public void onClick(View v) {
        // The add button toggles the popup and rotates itself 45 degrees while the popup is open.
        // Both popup entries close the popup before starting the next screen.
        switch (v.getId()) {
            case R.id.add_new_budget:
                if (popupShowing) {
                    v.animate().rotation(0).start();
                    popupWindow.dismiss();
                } else {
                    v.animate().rotation(45).start();
                    // Offsets the popup left by 76 dp and up by 9 dp from the button's lower-left
                    // corner, converted to pixels for this device.
                    popupWindow.showAsDropDown(v, Utility2.dpToPx(this, -76), Utility2.dpToPx(this, -9));
                    popupShowing = true;
                }
                break;
            case R.id.tv_budget_total:
                Analytics.trackEvent(this, "budget_total",  "添加预算-总预算");
                v.animate().rotation(0).start();
                popupWindow.dismiss();
                startActivity(AddBudgetActivity.createEditIntent(this, null));
                break;
            case R.id.tv_budget_classify:
                Analytics.trackEvent(this, "budget_classify",  "添加预算-分类预算");
                v.animate().rotation(0).start();
                popupWindow.dismiss();
                Intent intent = SelectBillTypeActivity.createIntent(this, "", false);
                startActivity(intent);
                break;
        }
    }
}

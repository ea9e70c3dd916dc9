/*
 * Lists expense items for the current user, either grouped by project or as single charges, and
 * either settled or open, as chosen by two intent flags. The list is fetched from the project
 * manager or the charge manager accordingly. It is fetched again on each ChargeChangedEvent2, and
 * a load failure shows a toast and closes the screen.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ExpenseListAdapter;
import com.lormevio.accounting.manager.DataManager;
import com.lormevio.accounting.event.ChargeChangedEvent2;
import com.lormevio.accounting.data.expense.ExpenseItem;

import java.util.List;

public class ExpenseListActivity extends BaseActivity {

    /**
     * Extra keys filled only by newIntent. When an extra is absent, its flag reads as false.
     */
    private static final String DONE_EXTRA = "PARAM_DONE";
    private static final String PROJECT_EXTRA = "PARAM_PROJECT";
    /**
     * Picks settled (true) or open (false) items; it is passed to both loaders and chooses the
     * title prefix.
     */
    private boolean isDone;
    /**
     * Picks project rows (true) or single charge rows (false); it selects the loader and the title
     * suffix.
     */
    private boolean isProject;

    public static Intent newIntent(Context context, boolean isDone, boolean isProject) {
        Intent intent = new Intent(context, ExpenseListActivity.class);
        intent.putExtra(DONE_EXTRA, isDone);
        intent.putExtra(PROJECT_EXTRA, isProject);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The toolbar is set up before any load starts, since its title depends only on the two
        // flags.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expense_list);
        isDone = getIntent().getBooleanExtra(DONE_EXTRA, false);
        isProject = getIntent().getBooleanExtra(PROJECT_EXTRA, false);
        setupToolbar();
        if (isProject) {
            loadProjects();
        } else {
            loadCharges();
        }
        // Reloads through the same branch as the first load, so one screen never mixes project
        // rows and charge rows.
        addDisposable(
                JZApp.getEBus().toFlowable()
                        .subscribe(new Consumer<Object>() {
                            @Override
                            public void accept(Object o) throws Exception {
                                if (o instanceof ChargeChangedEvent2) {
                                    if (isProject) {
                                        loadProjects();
                                    } else {
                                        loadCharges();
                                    }
                                }
                            }
                        }));
    }

    /**
     * Loads projects for the current user filtered by isDone and shows them. Any error shows a
     * toast and finishes the activity.
     */
    private void loadProjects() {
        addDisposable(
                DataManager.getInstance().getProjectManager().getProjects(this, JZApp.getCurrentUser().getUserId(), isDone)
                        .compose(JZApp.workerSThreadChange())
                        .subscribe(new Consumer<List<ExpenseItem>>() {
                            @Override
                            public void accept(List<ExpenseItem> expenseCharges) throws Exception {
                                // A null result leaves the previous list in place
                                // instead of clearing it.
                                if (expenseCharges != null) {
                                    showList(expenseCharges);
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                logger.d("load expenseProjects failed ", throwable);
                                showToast("获取列表失败了! ");
                                finish();
                            }
                        }));
    }

    /**
     * Same flow as loadProjects but reads single charges from the charge manager; a null list
     * likewise leaves the current list shown.
     */
    private void loadCharges() {
        addDisposable(
                DataManager.getInstance().getChargeManager().getCharges(this, JZApp.getCurrentUser().getUserId(), isDone)
                        .compose(JZApp.workerSThreadChange())
                        .subscribe(new Consumer<List<ExpenseItem>>() {
                            @Override
                            public void accept(List<ExpenseItem> expenseCharges) throws Exception {
                                if (expenseCharges != null) {
                                    showList(expenseCharges);
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                logger.d("load expenseCharges failed ", throwable);
                                showToast("获取列表失败了! ");
                                finish();
                            }
                        }));
    }

    /**
     * Each call creates a new layout manager and adapter and attaches them to the RecyclerView, so
     * a reload replaces the whole list.
     */
    private void showList(List<ExpenseItem> data) {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_expense_charge);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        ExpenseListAdapter adapter = new ExpenseListAdapter(getContext(), data, false);
        recyclerView.setAdapter(adapter);
    }

    /**
     * The title combines two parts, one chosen by isDone and one by isProject; for example, isDone
     * false with isProject true gives the reimbursement prefix followed by the project suffix. The
     * title is set before the toolbar becomes the support action bar.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        StringBuilder sb = new StringBuilder();
        if (isDone) {
            sb.append("领款结清");
        } else {
            sb.append("报销");
        }
        if (isProject) {
            sb.append("项目");
        } else {
            sb.append("流水");
        }
        toolbar.setTitle(sb.toString());
        setSupportActionBar(toolbar);
    }

}

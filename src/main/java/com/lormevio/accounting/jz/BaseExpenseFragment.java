/*
 * Loads one user's expense data for either the received view or the pending view, and shows a
 * combined total with a list. loadExpenses reads the project list and then the expense list in
 * sequence. It collects both into one list and adds up the summary rows that either list may start
 * with. The subscriber then hands the result to showSummary. showSummary needs rootView, so
 * loadExpenses must be called after onCreateView has run. An error in either step shows the empty
 * state.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ExpenseListAdapter;
import com.lormevio.accounting.data.expense.ExpenseItem;
import com.lormevio.accounting.data.expense.ExpenseSummary;
import com.lormevio.accounting.manager.DataManager;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseExpenseFragment extends BaseFragment {

    /**
     * Set in onCreateView and read by showSummary; it is null until the view is created.
     */
    protected View rootView;
    Logger logger = new Logger();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.view_expense_list, container, false);
        return rootView;
    }

    public void loadExpenses(final boolean isReceived) {
        final DataManager dataManager = DataManager.getInstance();
        final List<ExpenseItem> expenses = new ArrayList<>();
        // Totals keyed "0" for received and "1" for extra, shared by both steps of the chain.
        final Map<String, Double> summary = new HashMap<>();
        final String userId = JZApp.getCurrentUser().getUserId();
        addDisposable(dataManager.getExpenseProjectService().getProjectList(getContext(), userId, isReceived)
                .flatMap(new Function<List<ExpenseItem>, SingleSource<? extends List<ExpenseItem>>>() {
                    @Override
                    public SingleSource<? extends List<ExpenseItem>> apply(List<ExpenseItem>
                                                                         firstPage)
                            throws Exception {
                        // A list counts as having a summary only when its first element is an
                        // ExpenseSummary; otherwise it records no totals.
                        if (firstPage != null && firstPage.size() > 0
                                && firstPage.get(0) instanceof ExpenseSummary) {
                            summary.put("0", ((ExpenseSummary) firstPage.get(0)).receivedAmount);
                            summary.put("1", ((ExpenseSummary) firstPage.get(0)).extraAmount);
                        }
                        // The whole first list, summary row included, goes into the combined list
                        // ahead of the expense list.
                        expenses.addAll(firstPage);
                        // The second request is made only after the first result arrives, inside
                        // flatMap, so the two lists keep this order.
                        return dataManager.getExpenseService().getExpenseList(getContext(), userId, isReceived);
                    }
                })
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<ExpenseItem>>() {
                    @Override
                    public void accept(List<ExpenseItem> secondPage) throws Exception {
                        if (secondPage != null && secondPage.size() > 0
                                && secondPage.get(0) instanceof ExpenseSummary) {
                            // These totals are added to the first list's totals, and a missing
                            // entry counts as 0. For example, received 100 and extra 20 from
                            // projects, plus received 50 and extra 0 from expenses, give 150 and
                            // 20.
                            Double receivedAmount = summary.get("0");
                            Double extraAmount = summary.get("1");
                            double oldReceivedAmount = receivedAmount == null ? 0 : receivedAmount;
                            double oldExtraAmount = extraAmount == null ? 0 : extraAmount;
                            summary.put("0", oldReceivedAmount + ((ExpenseSummary) secondPage.get(0)).receivedAmount);
                            summary.put("1", oldExtraAmount + ((ExpenseSummary) secondPage.get(0)).extraAmount);
                        }
                        expenses.addAll(secondPage);
                        showSummary(isReceived, summary, expenses);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.error("load expense flow failed !", throwable);
                        // Passing a null list takes the empty branch of showSummary, so the null
                        // map is never read.
                        showSummary(isReceived, null, null);
                    }
                }));
    }


    private void showSummary(boolean isReceived, Map<String, Double> summary,
                             List<ExpenseItem> list) {
        final View helperText = rootView.findViewById(R.id.helper_text);
        helperText.setVisibility(View.GONE);
        // An empty combined list, or an error, shows the empty view and hides the list container.
        if (list != null && list.size() > 0) {
            rootView.findViewById(R.id.ll_list).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.empty_list).setVisibility(View.GONE);
            TextView expenseTitle = (TextView) rootView.findViewById(R.id.tv_expense);
            final TextView expenseText = (TextView) rootView.findViewById(R.id.tv_extra);

            // A total that neither list put in the map is shown as 0.
            Double extraAmount = summary.get("1") == null ? 0d : summary.get("1");
            Double receivedAmount = summary.get("0") == null ? 0d : summary.get("0");
            // Received mode shows received plus extra (150 + 20 = 170 in the example), while
            // pending mode shows the received total alone (150).
            if (isReceived) {
                expenseTitle.setText("累计领款: " + AppUtils.formatMoney((receivedAmount + extraAmount)));
            } else {
                expenseTitle.setText("累计待报销款: " + AppUtils.formatMoney(receivedAmount));
            }

            /* 报销费用 */
            if (extraAmount == 0) {
                expenseText.setVisibility(View.GONE);
            } else {
                expenseText.setVisibility(View.VISIBLE);
            }

            final View shuoming = rootView.findViewById(R.id.iv_shuoming);
            shuoming.setVisibility(extraAmount == 0 ? View.GONE : View.VISIBLE);
            shuoming.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the icon toggles the helper text; once shown, it is hidden again
                    // after 3000 ms through the UI handler.
                    if (helperText.getVisibility() == View.GONE) {
                        helperText.setVisibility(View.VISIBLE);
                        JZApp.getDefaultUIHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                helperText.setVisibility(View.GONE);
                            }
                        }, 3000);
                    } else {
                        helperText.setVisibility(View.GONE);
                    }
                }
            });
            if (extraAmount != 0) {
                expenseText.setText("报销损益: " + AppUtils.formatMoney(extraAmount, true, false));
            }
            RecyclerView expenseList = (RecyclerView) rootView.findViewById(R.id.rv_expense);
            expenseList.setLayoutManager(new LinearLayoutManager(getContext()));
            // A new layout manager and adapter are set on every call, so a reload replaces the
            // whole list; the summary rows go to the adapter along with the expense items.
            expenseList.setAdapter(new ExpenseListAdapter(getContext(), list, true));
        } else {
            rootView.findViewById(R.id.ll_list).setVisibility(View.GONE);
            rootView.findViewById(R.id.empty_list).setVisibility(View.VISIBLE);
        }
    }
}

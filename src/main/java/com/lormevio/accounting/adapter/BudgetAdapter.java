/*
 * Lists budgets, drawing each entry whose bill type is "all" as a total budget card and every
 * other entry as a category card. setBudgets fills the list and redraws. setPartNames and
 * setColors fill lookup maps keyed by bill type, which give a category card its name and bar
 * color. Those two setters do not redraw, so their data shows on the next bind, such as the one
 * setBudgets triggers when it is called after them. Each card opens BudgetDetailActivity for its
 * budget id when tapped.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.BudgetOutData;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.jz.BudgetDetailActivity;
import com.lormevio.accounting.ui.BudgetProgressHView;
import com.lormevio.accounting.ui.BudgetProgressView;
import com.lormevio.accounting.util.Analytics;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BudgetAdapter extends RecyclerView.Adapter {

    /**
     * Chosen in getItemViewType: TYPE_TOTAL for bill type "all", TYPE_PART otherwise.
     */
    public static final int TYPE_TOTAL = 1;
    public static final int TYPE_PART = 2;

    private Context context;

    private List<BudgetOutData> budgets = new ArrayList<>();
    private Map<String, String> partNames = new HashMap<>();
    /**
     * Maps a bill type to a color string; values may omit the leading '#', see parseColor.
     */
    Map<String, String> colors = new HashMap<>();

    /**
     * Formats both ends of the budget period, which onBindViewHolder joins with "--".
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CANADA);
    /**
     * Always two decimals with no grouping, so 12.5 becomes 12.50 and 3 becomes 3.00.
     */
    private DecimalFormat moneyFormat = new DecimalFormat("0.00");

    /**
     * Skin colors are read once when the adapter is built, so this instance does not see a later
     * skin change.
     */
    private com.skin.core.SkinConfig skin = com.skin.core.SkinManager.getInstance().getSkinConfig();
    private int textSecondColor = skin.getColor("skin_color_text_second");
    private int textThirdColor = skin.getColor("skin_color_text_third");

    public BudgetAdapter(Context context) {
        this.context = context;
    }

    /**
     * A null or empty list returns early, so it never clears rows already shown; otherwise the
     * list is replaced and every row is redrawn.
     */
    public void setBudgets(List<BudgetOutData> budgets) {

        if (budgets == null || budgets.size() == 0) {
            return;
        }

        if (this.budgets.size() > 0) {
            this.budgets.clear();
        }

        this.budgets.addAll(budgets);

        notifyDataSetChanged();
    }

    /**
     * Follows the same rule as setBudgets for null or empty input, but sends no notify.
     */
    public void setPartNames(Map<String, String> partNames) {

        if (partNames == null || partNames.size() == 0) {
            return;
        }

        if (this.partNames.size() > 0) {
            this.partNames.clear();
        }

        this.partNames.putAll(partNames);
    }

    public void setColors(Map<String, String> colors) {

        if (colors == null || colors.size() == 0) {
            return;
        }

        if (this.colors.size() > 0) {
            this.colors.clear();
        }

        this.colors.putAll(colors);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RecyclerView.ViewHolder clickedHolder;
        if (viewType == TYPE_TOTAL) {
            View view = LayoutInflater.from(context).inflate(R.layout.list_total_budget_item, parent, false);
            clickedHolder = new TotalBudgetViewHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.list_part_budget_item, parent, false);
            clickedHolder = new PartBudgetViewHolder(view);
        }
        // The listener is set once per holder and looks up the item through getAdapterPosition at
        // click time, so a recycled holder opens the budget it currently shows.
        clickedHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = clickedHolder.getAdapterPosition();
                BudgetOutData budgetOutData = budgets.get(pos);
                Budget budget = budgetOutData.budget;
                // Only category budgets log the analytics event; total budgets go straight to the
                // detail screen.
                if (!"all".equals(budget.getBillType())) {
                    Analytics.trackEvent(v.getContext(), "budget_part_detail", "分类预算详情");
                }

                String bgId = budget.getBudgetId();
                context.startActivity(BudgetDetailActivity.newIntent(context, bgId));
            }
        });
        return clickedHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position1) {
        // The item is looked up by the holder's own adapter position, not by the position
        // argument.
        int position = holder.getAdapterPosition();
        BudgetOutData budgetOutData = budgets.get(position);

        if (holder instanceof TotalBudgetViewHolder) {

            TotalBudgetViewHolder viewHolder = (TotalBudgetViewHolder) holder;

            // Period code: 0 is weekly, 1 is monthly, and any other value is yearly.
            if (budgetOutData.budget.getType() == 0) {
                viewHolder.typeView.setText("周总预算");
            } else if (budgetOutData.budget.getType() == 1) {
                viewHolder.typeView.setText("月总预算");
            } else {
                viewHolder.typeView.setText("年总预算");
            }

            String timestr = dateFormat.format(budgetOutData.budget.getStartDate()) + "--"
                    + dateFormat.format(budgetOutData.budget.getEndDate());
            viewHolder.timeView.setText(timestr);
            // Ratio of spent to planned, so 150 spent of 200 gives 0.75; spending over budget
            // gives a value above 1.
            viewHolder.progressView.setProgress((float) (budgetOutData.expense / budgetOutData.budget.getBudgetMoney()));

            String spentMoney = moneyFormat.format(budgetOutData.expense);
            SpannableString ss1 = new SpannableString("已花:" + spentMoney);
            // The label prefix is three characters, so the span from 3 to length + 3 covers only
            // the number; for 12.50 that is 3 to 8, drawn at 18 dp.
            ss1.setSpan(new AbsoluteSizeSpan(18, true), 3, spentMoney.length() + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            String totalMoney = moneyFormat.format(budgetOutData.budget.getBudgetMoney());
            SpannableString ss2 = new SpannableString("计划:" + totalMoney);
            ss2.setSpan(new AbsoluteSizeSpan(18, true), 3, totalMoney.length() + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Spending equal to the plan still counts as within budget here and shows the
            // remaining amount in the primary color.
            if (budgetOutData.expense <= budgetOutData.budget.getBudgetMoney()) {
                viewHolder.leftExceedView.setText("剩余");
                viewHolder.leftExceedView.setTextColor(ContextCompat.getColor(context, R.color.text_primary));
                viewHolder.leftMoneyView.setTextColor(ContextCompat.getColor(context, R.color.text_primary));
                ss1.setSpan(new ForegroundColorSpan(textSecondColor), 3, spentMoney.length() + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                viewHolder.leftExceedView.setText("超支");
                viewHolder.leftExceedView.setTextColor(Color.WHITE);
                viewHolder.leftMoneyView.setTextColor(Color.WHITE);
                ss1.setSpan(new ForegroundColorSpan(textThirdColor), 3, spentMoney.length() + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Plan minus spent, so an overspent budget shows a negative amount: a plan of 200 with
            // 250 spent gives -50.00.
            viewHolder.leftMoneyView.setText(moneyFormat.format(budgetOutData.budget.getBudgetMoney() - budgetOutData.expense));

            viewHolder.costMoneyView.setText(ss1);
            viewHolder.budgetMoneyView.setText(ss2);
        } else {

            PartBudgetViewHolder viewHolder = (PartBudgetViewHolder) holder;
            if (budgetOutData.budget.getType() == 0) {
                viewHolder.typeView.setText("周分类预算");
            } else if (budgetOutData.budget.getType() == 1) {
                viewHolder.typeView.setText("月分类预算");
            } else {
                viewHolder.typeView.setText("年分类预算");
            }

            // If partNames has no entry for this bill type, the lookup is null and the text shows
            // empty.
            viewHolder.billTypeView.setText(partNames.get(budgetOutData.budget.getBillType()));

            String timestr = dateFormat.format(budgetOutData.budget.getStartDate()) + "--"
                    + dateFormat.format(budgetOutData.budget.getEndDate());
            viewHolder.timeView.setText(timestr);

            // This bar takes the raw spent and planned amounts rather than a ratio.
            viewHolder.progressView.setProgress((float) budgetOutData.expense, (float) budgetOutData.budget.getBudgetMoney());
            // A missing or empty color falls back to the skin budget color; otherwise the stored
            // string is parsed.
            if (TextUtils.isEmpty(colors.get(budgetOutData.budget.getBillType()))) {
                viewHolder.progressView.setDefaultColor(ContextCompat.getColor(context, R.color.skin_color_detail_budget));
            } else {
                viewHolder.progressView.setDefaultColor(parseColor(colors.get(budgetOutData.budget.getBillType())));
            }
            // The animation restarts on every bind, including when a row scrolls back into view.
            viewHolder.progressView.startAnimation();

            String spentMoney = moneyFormat.format(budgetOutData.expense);
            SpannableString ss1 = new SpannableString("已花:" + spentMoney);
            ss1.setSpan(new AbsoluteSizeSpan(18, true), 3, spentMoney.length() + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            String totalMoney = moneyFormat.format(budgetOutData.budget.getBudgetMoney());
            SpannableString ss2 = new SpannableString("计划:" + totalMoney);
            ss2.setSpan(new AbsoluteSizeSpan(18, true), 3, totalMoney.length() + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Unlike the total card, the test here is strict, so spending equal to the plan gets
            // the third text color.
            if (budgetOutData.expense < budgetOutData.budget.getBudgetMoney()) {
                ss1.setSpan(new ForegroundColorSpan(textSecondColor), 3, spentMoney.length() + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                ss1.setSpan(new ForegroundColorSpan(textThirdColor), 3, spentMoney.length() + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            viewHolder.costMoneyView.setText(ss1);
            viewHolder.budgetMoneyView.setText(ss2);
        }
    }

    @Override
    public int getItemCount() {
        return budgets.size();
    }

    /**
     * Only an exact "all" counts as a total budget; any other value, including a different case,
     * is treated as a category.
     */
    @Override
    public int getItemViewType(int position) {
        BudgetOutData budgetOutData = budgets.get(position);
        return budgetOutData.budget.getBillType().equals("all") ? TYPE_TOTAL : TYPE_PART;
    }

    /**
     * Adds a missing '#', so "FF8800" is parsed as "#FF8800". An empty string, or text that
     * Color.parseColor rejects, yields black.
     */
    private int parseColor(String color) {
        if (!TextUtils.isEmpty(color)) {
            if (!color.startsWith("#")) {
                color = "#" + color;
            }

            try {
                return Color.parseColor(color);
            } catch (Exception e) {
                //ignore
            }
        }

        return Color.BLACK;
    }

    static class TotalBudgetViewHolder extends RecyclerView.ViewHolder {
        TextView typeView;
        TextView timeView;
        BudgetProgressView progressView;
        TextView leftMoneyView;
        TextView leftExceedView;
        TextView costMoneyView;
        TextView budgetMoneyView;

        public TotalBudgetViewHolder(View itemView) {
            super(itemView);
            typeView = (TextView) itemView.findViewById(R.id.budget_type);
            timeView = (TextView) itemView.findViewById(R.id.budget_time);
            progressView = (BudgetProgressView) itemView.findViewById(R.id.budget_ratio);
            leftMoneyView = (TextView) itemView.findViewById(R.id.left_money);
            leftExceedView = (TextView) itemView.findViewById(R.id.left_exceed);
            costMoneyView = (TextView) itemView.findViewById(R.id.cost_money);
            budgetMoneyView = (TextView) itemView.findViewById(R.id.budget_money);
        }
    }

    /**
     * Category card: it has a bill type name field and a different progress view, and no
     * remaining-amount fields.
     */
    static class PartBudgetViewHolder extends RecyclerView.ViewHolder {
        TextView typeView;
        TextView billTypeView;
        TextView timeView;
        BudgetProgressHView progressView;
        TextView costMoneyView;
        TextView budgetMoneyView;

        public PartBudgetViewHolder(View itemView) {
            super(itemView);
            typeView = (TextView) itemView.findViewById(R.id.budget_type);
            billTypeView = (TextView) itemView.findViewById(R.id.budget_bt);
            timeView = (TextView) itemView.findViewById(R.id.budget_time);
            progressView = (BudgetProgressHView) itemView.findViewById(R.id.budget_ratio);
            costMoneyView = (TextView) itemView.findViewById(R.id.cost_money);
            budgetMoneyView = (TextView) itemView.findViewById(R.id.budget_money);

        }
    }
}

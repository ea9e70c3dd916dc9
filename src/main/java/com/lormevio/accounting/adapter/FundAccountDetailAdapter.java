/*
 * Backs the account-detail expandable list: groups are RepaymentSummary rows, and each group's
 * children are the day-and-charge rows cached in GroupedChargeAdapter under the group's label.
 * Callers load groups with setGroups, then push each group's charges through setDayItems, and
 * separately merge lookup maps keyed by charge id (titles, subtitles, icons, colors, loan records,
 * fixed products). Every merge triggers a redraw, so the lookups can arrive in any order relative
 * to the charges; a row picks up its looked-up name on the next bind. The group header reads
 * principal as the inflow or repayment figure and interest as the outflow or spending figure, and
 * the account's parent fund type chooses the labels.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.BillSummary;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.CreditRepaymentEntry;
import com.lormevio.accounting.data.RepaymentSummary;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.util.Utility2;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 资金账户详情/流水页的分组列表：组为每月（信用卡为每个账期）的流入流出汇总，
 * 组内为按天排列的流水；借贷、理财、转账、还款等流水显示查出的名称
 */
public class FundAccountDetailAdapter extends GroupedChargeAdapter<RepaymentSummary> {

    /**
     * Asked per group position whether the "本期应还/已还" line should appear; it is consulted only
     * while a filter is set, and a null checker hides that line everywhere.
     */
    public interface CreditExtraChecker {
        boolean isCreditExtraShown(int position);
    }

    private final CreditExtraChecker checker;
    private FundAccount fundAccount;
    /**
     * Only whether this is null is read here; none of the entry's fields are used by this class.
     */
    private CreditRepaymentEntry filter;

    /**
     * The four lookup maps are keyed by charge id, later merges overwrite earlier values for the
     * same id, and clearData leaves them intact, so names survive a reload of the groups.
     */
    private final Map<String, String> titles = new HashMap<>();
    private final Map<String, String> subtitles = new HashMap<>();
    private final Map<String, String> icons = new HashMap<>();
    private final Map<String, String> colors = new HashMap<>();
    /**
     * Used only to suffix a row's title with the loan party or product name when no explicit title
     * exists.
     */
    private final Map<String, LoanOwed> loanOweds = new HashMap<>();
    private final Map<String, FixedFinanceProduct> fixedProducts = new HashMap<>();

    public FundAccountDetailAdapter(Context context, CreditExtraChecker checker) {
        super(context);
        this.checker = checker;
    }

    public void setFundAccount(FundAccount fundAccount) {
        this.fundAccount = fundAccount;
        notifyDataSetChanged();
    }

    /**
     * 信用卡按账单日分期时，组标题下显示该期账单的还款信息
     */
    public void setFilter(CreditRepaymentEntry entry) {
        this.filter = entry;
        notifyDataSetChanged();
    }

    public void clearFilter() {
        this.filter = null;
        notifyDataSetChanged();
    }

    public void showMemos() {
        showMemos = true;
        notifyDataSetChanged();
    }

    /**
     * Replaces only the group list; charge rows cached under a label stay, so a new group with the
     * same label shows the old rows until setDayItems is called again.
     */
    public void setGroups(List<RepaymentSummary> summaries) {
        groups.clear();
        if (summaries != null) {
            groups.addAll(summaries);
        }
        notifyDataSetChanged();
    }

    /**
     * 清除组和已加载的组内流水，名称缓存保留
     */
    public void clearData() {
        groups.clear();
        clearGroupCharges();
        notifyDataSetChanged();
    }

    @Override
    public String getGroupKey(int groupPosition) {
        // The label is the cache key for a group's rows, so two groups with equal labels share one
        // row list.
        return groups.get(groupPosition).getLabel();
    }

    public RepaymentSummary getGroupItem(int groupPosition) {
        return groups.get(groupPosition);
    }

    public List<ChargeItemData> getDayChargeItems(String key) {
        return getGroupCharges(key);
    }

    public void setDayItems(String key, List<ChargeItemData> items, Map<String, BillSummary> daySummaries) {
        // The base class copies the items and builds the date-header rows; a null daySummaries
        // makes each day total be computed from the charges.
        putGroupCharges(key, items, daySummaries);
    }

    /**
     * @param items 依次为 标题、副标题、图标、颜色 四个以流水id为key的表
     */
    public void addCreditInfo(List<Map<String, String>> items) {
        // Behaves the same as addOtherInfo; both merge positionally into the four lookup maps.
        addLabelMaps(items);
    }

    public void addOtherInfo(List<Map<String, String>> items) {
        addLabelMaps(items);
    }

    private void addLabelMaps(List<Map<String, String>> items) {
        if (items == null) return;
        // Maps are taken by position, and missing or null entries are skipped; for example, a
        // two-element list fills only titles and subtitles.
        if (items.size() > 0 && items.get(0) != null) titles.putAll(items.get(0));
        if (items.size() > 1 && items.get(1) != null) subtitles.putAll(items.get(1));
        if (items.size() > 2 && items.get(2) != null) icons.putAll(items.get(2));
        if (items.size() > 3 && items.get(3) != null) colors.putAll(items.get(3));
        notifyDataSetChanged();
    }

    public void addRefundNames(Map<String, String> names) {
        if (names != null) {
            // Refund and transfer names both go into titles, so they take priority over the
            // product and loan suffixes in getChargeTitle.
            titles.putAll(names);
            notifyDataSetChanged();
        }
    }

    public void addTransferNames(Map<String, String> names) {
        if (names != null) {
            titles.putAll(names);
            notifyDataSetChanged();
        }
    }

    public void addLoanOweds(Map<String, LoanOwed> map) {
        if (map != null) {
            loanOweds.putAll(map);
            notifyDataSetChanged();
        }
    }

    public void addFixedProducts(Map<String, FixedFinanceProduct> map) {
        if (map != null) {
            fixedProducts.putAll(map);
            notifyDataSetChanged();
        }
    }

    @Override
    protected String getChargeTitle(ChargeItemData data) {
        // The title comes from the first source that has a non-empty value: an explicit title,
        // then a fixed product, then a loan record, then the plain name. For example, name "X"
        // with loan party "Y" and no title or product gives "X-Y".
        String id = data.getChargeId();
        String title = titles.get(id);
        if (!TextUtils.isEmpty(title)) {
            return title;
        }
        FixedFinanceProduct product = fixedProducts.get(id);
        if (product != null && !TextUtils.isEmpty(product.getName())) {
            return data.getName() + "-" + product.getName();
        }
        LoanOwed loanOwed = loanOweds.get(id);
        if (loanOwed != null && !TextUtils.isEmpty(loanOwed.getLenderOrBorrower())) {
            return data.getName() + "-" + loanOwed.getLenderOrBorrower();
        }
        return data.getName();
    }

    @Override
    protected String getChargeSubtitle(ChargeItemData data) {
        // Null when no subtitle was merged; the base row then shows only the memo or hides the
        // text line.
        return subtitles.get(data.getChargeId());
    }

    @Override
    protected String getChargeIcon(ChargeItemData data) {
        String icon = icons.get(data.getChargeId());
        // An empty stored icon counts as absent and falls back to the charge's own icon; colors
        // below follow the same rule.
        return TextUtils.isEmpty(icon) ? data.getIcon() : icon;
    }

    @Override
    protected String getChargeColor(ChargeItemData data) {
        String color = colors.get(data.getChargeId());
        return TextUtils.isEmpty(color) ? data.getColor() : color;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        convertView = inflateGroupView(convertView, parent, isExpanded);
        RepaymentSummary summary = groups.get(groupPosition);
        ((TextView) ViewFinder.findViewCached(convertView, R.id.group_title)).setText(summary.getLabel());
        // Credit labels apply only when the account has a parent whose fund id is a credit type; a
        // null account or parent gives the inflow/outflow wording.
        boolean credit = fundAccount != null && fundAccount.getParent() != null
                && FundAccount.isCreditTypeAccount(fundAccount.getParent().getFundId());
        ((TextView) ViewFinder.findViewCached(convertView, R.id.group_in))
                .setText((credit ? "还款 " : "流入 ") + Utility2.formatMoney(summary.principal, false, true));
        ((TextView) ViewFinder.findViewCached(convertView, R.id.group_out))
                .setText((credit ? "消费 " : "流出 ") + Utility2.formatMoney(summary.interest, false, true));
        TextView extra = ViewFinder.findViewCached(convertView, R.id.group_extra);
        // All three conditions are required, so clearing the filter hides the line for every
        // group.
        if (filter != null && checker != null && checker.isCreditExtraShown(groupPosition)) {
            extra.setVisibility(View.VISIBLE);
            // The amount due is interest minus principal, clamped at zero. For example, 500 spent
            // and 200 repaid shows 300; 500 spent and 600 repaid shows 0.
            extra.setText(String.format(Locale.getDefault(), "本期应还 %s，已还 %s",
                    Utility2.formatMoney(summary.interest - summary.principal > 0 ? summary.interest - summary.principal : 0, false, true),
                    Utility2.formatMoney(summary.getPaid(), false, true)));
        } else {
            // The header view is reused, so the line must be hidden explicitly or a previous
            // group's text would remain.
            extra.setVisibility(View.GONE);
        }
        return convertView;
    }
}

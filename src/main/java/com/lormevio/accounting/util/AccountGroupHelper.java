/*
 * Fills the header views of a fund account screen from the current FundAccount and loads one month
 * of that account's charges into the adapter. setFundAccount swaps the shared account, and
 * loadMonthData remembers which account it started with so a late result is dropped once the
 * account has changed. A month label is first reduced to the first day of its month. Then two
 * StatisticsDao queries run together, and their results are joined into the charges plus a
 * per-date summary map.
 */
package com.lormevio.accounting.util;

import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.AccountDetailAdapter;
import com.lormevio.accounting.data.BillSummary;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.StatisticsDao;
import com.lormevio.accounting.ui.GradientBackgroundDrawable;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.reactivex.Single;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;

/**
 * 普通资金账户详情: 账户头部 (名称、备注、账户颜色) 的绑定, 以及按月分组里某个月流水的加载。
 */
public class AccountGroupHelper {

    /**
     * Four digits for the year, any non-digits, then one or two digits for the month; find lets
     * other text surround the match.
     */
    private static final Pattern MONTH_PATTERN = Pattern.compile("(\\d{4})\\D*(\\d{1,2})");

    private final BaseActivity activity;
    private final AccountDetailAdapter adapter;
    private FundAccount fundAccount;
    private final Logger log = new Logger("AccountGroupHelper");

    public AccountGroupHelper(BaseActivity activity, FundAccount fundAccount, AccountDetailAdapter adapter) {
        this.activity = activity;
        this.fundAccount = fundAccount;
        this.adapter = adapter;
    }

    public void setFundAccount(FundAccount fundAccount) {
        this.fundAccount = fundAccount;
        // Compared by reference, so the adapter is only told when a different object is passed in.
        if (adapter.getFundAccount() != fundAccount) {
            adapter.setFundAccount(fundAccount);
        }
    }

    /**
     * 在 view 里找账户头部的控件并填上当前账户; 找不到的控件略过。
     */
    public void bindView(View view) {
        if (view == null || fundAccount == null) {
            return;
        }
        TextView name = (TextView) view.findViewById(R.id.account_name);
        if (name != null) {
            name.setText(fundAccount.getAccountName());
        }
        TextView memo = (TextView) view.findViewById(R.id.account_memo);
        if (memo != null) {
            String text = fundAccount.getAccountMemo();
            memo.setText(text);
            // An empty or null memo hides the view instead of leaving a blank line.
            memo.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
        View background = view.findViewById(R.id.account_bg);
        if (background != null) {
            int startColor = Utility2.parseColorSafe(fundAccount.getStartColor());
            int endColor = Utility2.parseColorSafe(fundAccount.getEndColor());
            // Both gradient ends coming back 0 counts as unset, and the single color is then used
            // for both ends; if that is also 0, the existing background is left alone.
            if (startColor == 0 && endColor == 0) {
                startColor = endColor = Utility2.parseColorSafe(fundAccount.getColor());
            }
            if (startColor != 0 || endColor != 0) {
                background.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                background.setBackgroundDrawable(new GradientBackgroundDrawable(activity, startColor, endColor, false));
            }
        }
    }

    /**
     * 读出某月 (组标题, 如 "2017-05") 在这个账户上的流水和每天的合计, 交给 adapter。
     *
     * @param booksId 只看这个账本的流水; null 为全部账本
     */
    public void loadMonthData(final String monthLabel, @Nullable String booksId) {
        // Captured before the async work so the subscriber can compare it with whatever
        // fundAccount holds when the result arrives.
        final FundAccount account = fundAccount;
        final String monthStart = toMonthStart(monthLabel);
        // An unparseable label or a missing account starts no query.
        if (account == null || monthStart == null) {
            return;
        }
        StatisticsDao dao = DaoManager2.getInstance().getStatisticsDao();
        // zip waits for both queries and combines them once, so the adapter gets items and
        // summaries together, or the error handler runs.
        activity.addDisposable(Single.zip(dao.getChargeItems(activity, account, monthStart, booksId),
                dao.getBillSummaries(activity, account, monthStart, booksId),
                new BiFunction<List<ChargeItemData>, List<BillSummary>, MonthCharges>() {
                    @Override
                    public MonthCharges apply(List<ChargeItemData> items, List<BillSummary> summaries) {
                        Map<String, BillSummary> daySummaries = new HashMap<>();
                        for (BillSummary summary : summaries) {
                            // Summaries without a date are dropped; of two with the same date, the
                            // later one is kept.
                            if (summary.getDate() != null) {
                                daySummaries.put(summary.getDate(), summary);
                            }
                        }
                        return new MonthCharges(items, daySummaries);
                    }
                })
                .compose(JZApp.<MonthCharges>workerSThreadChange())
                .subscribe(new Consumer<MonthCharges>() {
                    @Override
                    public void accept(MonthCharges result) {
                        // 账户已经换了的话, 旧账户的结果不用了
                        if (account == fundAccount) {
                            adapter.setChargeItems(monthLabel, result.items, result.daySummaries);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // Failures are logged with the month label and shown as a short message,
                        // and the adapter is left as it was.
                        log.e("loadMonthData %s failed", monthLabel, throwable);
                        activity.showToast("读取数据失败");
                    }
                }));
    }

    /** "2017-05", "2017-05-01", "2017年5月" 都给出 "2017-05-01"; 认不出时为 null */
    static String toMonthStart(String monthLabel) {
        if (monthLabel == null) {
            return null;
        }
        Matcher matcher = MONTH_PATTERN.matcher(monthLabel);
        // Example: "2017/5" yields 2017 and 5, giving "2017-05-01"; "201713" matches 2017 and 13,
        // which fails the month check below and returns null.
        if (!matcher.find()) {
            return null;
        }
        int month = Integer.parseInt(matcher.group(2));
        if (month < 1 || month > 12) {
            return null;
        }
        // Locale.US keeps the digits ASCII, and %02d pads month 5 to "05".
        return String.format(Locale.US, "%s-%02d-01", matcher.group(1), month);
    }

    /**
     * Carries both query results through zip as one value.
     */
    private static final class MonthCharges {
        final List<ChargeItemData> items;
        final Map<String, BillSummary> daySummaries;

        MonthCharges(List<ChargeItemData> items, Map<String, BillSummary> daySummaries) {
            this.items = items;
            this.daySummaries = daySummaries;
        }
    }
}

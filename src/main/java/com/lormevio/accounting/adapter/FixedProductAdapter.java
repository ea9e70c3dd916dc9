/*
 * Backs a ListView of fixed-income products. Each row shows the product's fund icon, name, memo,
 * start date and the amount stored for its product id, plus a settled or expired marker.
 * setProducts replaces or extends the product list and the id-to-amount map together, and getView
 * reads them together by product id. A tap logs an analytics event, then opens the detail screen
 * for a live product or the settled-detail screen otherwise.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.jz.FixedFINProductDetailActivity;
import com.lormevio.accounting.jz.FixedFINProductEndDetailActivity;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.Utility2;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 固定收益理财列表视图
 */

public class FixedProductAdapter extends BaseAdapter {
    private Context context;
    private List<FixedFinanceProduct> products = new LinkedList<>();
    /**
     * Keyed by product id. getView reads the entry for each product it shows, so the map needs one
     * for every listed product.
     */
    private Map<String, Double> amounts = new HashMap<>();

    public FixedProductAdapter(Context context) {
        this.context = context;
    }

    /**
     * 设置理财品单
     *
     * @param products    产品
     * @param inAddAmount 产品总流入金额
     */
    public void setProducts(List<FixedFinanceProduct> products, Map<String, Double> inAddAmount,
            boolean appendChild) {
        // A null product list is ignored. With appendChild true the old rows stay and the maps are
        // merged, and a repeated id takes the newer amount.
        if (products != null) {
            if (!appendChild) {
                this.products.clear();
                amounts.clear();
            }
            this.products.addAll(products);
            amounts.putAll(inAddAmount);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Object getItem(int position) {
        return products.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across reordering.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused. Its child views are looked up again on each call because no
        // holder is kept.
        if (convertView == null) {
            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.view_fixed_fin_product_list_item, parent, false);
        }
        JZImageView iconView = (JZImageView) convertView.findViewById(R.id.icon);
        TextView nameView = (TextView) convertView.findViewById(R.id.name);
        TextView memoView = (TextView) convertView.findViewById(R.id.memo);
        TextView moneyView = (TextView) convertView.findViewById(R.id.money);
        TextView dateView = (TextView) convertView.findViewById(R.id.date);
        TextView moneyTypeView = (TextView) convertView.findViewById(R.id.money_type);
        JZImageView endIconView = (JZImageView) convertView.findViewById(R.id.end_icon);
        TextView statusView = (TextView) convertView.findViewById(R.id.ffp_status);

        final FixedFinanceProduct product = products.get(position);
        iconView.setImageName(product.getThisFund().getIcon());
        nameView.setText(product.getName());
        memoView.setText(product.getMemo());
        memoView.setVisibility(TextUtils.isEmpty(product.getMemo()) ? View.GONE : View.VISIBLE);
        dateView.setText(String.format("起息日期：%s", Utility2.formatIsoDate(product.getStartDate())));
        // Only the value 1 counts as settled for the labels and icons below.
        final boolean isEnd = product.getIsEnd() == 1;
        // The amount always gets a "+" prefix, whether it is shown as a settlement or a current
        // balance.
        moneyView.setText("+".concat(Utility2.formatDecimal(amounts.get(product.getProductId()).doubleValue())));
        moneyTypeView.setText(isEnd ? "结算金额" : "当前余额");
        endIconView.setVisibility(isEnd ? View.VISIBLE : View.GONE);
        // The expired badge shows only for a product that is not settled and is past its last day.
        statusView.setVisibility(isEnd ? View.GONE : (isExpired(product) ? View.VISIBLE : View.GONE));
        /**
         * 点击条目进入详情
         */
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.trackEvent(context, "fixed_fin_product_detail", "查看固定收益理财详情");
                // Only 0 opens the live detail screen; any other value opens the settled-detail
                // screen.
                if (product.getIsEnd() == 0) {//未结束
                    context.startActivity(
                            FixedFINProductDetailActivity.newIntent(context, product));
                } else {
                    context.startActivity(
                            FixedFINProductEndDetailActivity.createIntent(context, product));
                }
            }
        });
        return convertView;
    }

    /**
     * 固定收益理财是否到期
     *
     * @param product 理财产品
     * @return 是否到期
     */
    private boolean isExpired(FixedFinanceProduct product) {
        Calendar now = Calendar.getInstance();
        // Times are cleared on both calendars so the comparison works by whole days.
        Utility2.clearTime(now);
        Calendar end = Calendar.getInstance();
        end.setTime(product.getStartDate());
        Utility2.clearTime(end);
        // The term length is counted in days for timeType 0, months for 1 and years for any other
        // value.
        int duration = product.getTime();
        int timeType = product.getTimeType();
        // 0: 天, 1: 月, 其他: 年
        if (timeType == 0) {
            end.add(Calendar.DAY_OF_YEAR, duration);
        } else if (timeType == 1) {
            end.add(Calendar.MONTH, duration);
        } else {
            end.add(Calendar.YEAR, duration);
        }
        // Moving back one day gives the last day of the term. A start on the 1st with a 30-day
        // term puts the last day on the 30th, so the product counts as expired from the 31st.
        end.add(Calendar.DAY_OF_YEAR, -1);
        // The current day equal to the last day is not after it, so the product is not yet expired
        // on that day.
        return now.after(end);
    }

}

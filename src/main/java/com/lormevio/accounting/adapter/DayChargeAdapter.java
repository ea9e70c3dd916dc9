/*
 * Shows one day's charge records in a RecyclerView, with a summary header at position 0 and one
 * row per record after it. Adapter positions are therefore one ahead of indexes into items.
 * setData swaps in the records together with the day's date, income and expense. The header shows
 * these as a date title, the two totals and their signed difference coloured from the skin.
 * Tapping a record row opens ChargeDetailActivity for that record's chargeId.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.jz.ChargeDetailActivity;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.Utility2;
import com.skin.loader.SkinManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 当天流水的适配器
 */

public class DayChargeAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<ChargeItemData> items = new ArrayList<>();
    /**
     * Defaults to the current time, so the header reads as today's bill before any setData call.
     */
    private Date date = new Date();
    private double income;
    private double expense;

    public DayChargeAdapter(Context context) {
        this.context = context;
    }

    /**
     * 添加数据
     *
     * @param data    流水数据
     * @param date    日期
     * @param income  收入
     * @param expense 支出
     */
    public void setData(List<ChargeItemData> data, Date date, double income, double expense) {
        // A null list is ignored: the previous records, date and totals stay and no refresh
        // happens. An empty list clears the rows but still updates the header.
        if (data != null) {
            items.clear();
            items.addAll(data);
            this.date = date;
            this.income = income;
            this.expense = expense;
            notifyDataSetChanged();
        }
    }

    public Date getDate() {
        return date;
    }

    public double getIncome() {
        return income;
    }

    public double getExpense() {
        return expense;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header. It exists even with no records, because getItemCount adds
        // one.
        return position == 0 ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == 0) {
            View view = LayoutInflater.from(context).inflate(R.layout.list_fund_account_date_money, parent, false);
            holder = new DayHeaderHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.list_day_charge_record, parent, false);
            final ChargeItemHolder itemHolder = new ChargeItemHolder(view);
            holder = itemHolder;
            // The listener is set once per holder and reads the holder's current position on each
            // click, so a recycled holder opens the record it now shows.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is negative when the holder is not bound to a row, for example
                    // while it is being removed.
                    if (itemHolder.getAdapterPosition() >= 0) {
                        // One is subtracted because the header takes position 0: a click at
                        // position 3 opens items[2].
                        String chargeId = items.get(itemHolder.getAdapterPosition() - 1).getChargeId();
                        context.startActivity(ChargeDetailActivity.createIntent(context, chargeId));
                    }
                }
            });
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == 0) {
            bindDayHeader((DayHeaderHolder) holder, position);
        } else {
            bindChargeItem((ChargeItemHolder) holder, position);
        }
    }

    private void bindDayHeader(DayHeaderHolder holder, int position) {
        holder.incomeView.setText("收入: " + Utility2.formatMoney(income, false, false));
        holder.expenseView.setText("支出: " + Utility2.formatMoney(expense, false, false));

        Calendar c1 = Calendar.getInstance();
        // c2 holds the current time and is compared with the stored date field by field.
        Calendar c2 = Calendar.getInstance();
        c1.setTime(date);
        // Day, year and month are compared instead of instants, so any time on the current
        // calendar day gives the today title.
        if (c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH) && c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)) {
            holder.dateView.setText("今日账单");
        } else {
            // Other days are shown as year.month.day followed by 账单.
            SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd", Locale.CHINA);
            holder.dateView.setText(format.format(date) + "账单");
        }

        // A zero or positive net counts as income and takes the income colour.
        double result = income - expense;
        int resultColorVal = SkinManager.getInstance().getResourceManager().getColor(result >= 0 ? "skin_color_form_curve_view_in_color" : "skin_color_form_curve_view_out_color");
        // A value of -1 from the skin lookup is taken as the skin lacking that colour, and the
        // bundled resource of the same name is used instead.
        if (resultColorVal == -1) {
            //获取默认颜色
            if (result >= 0) {
                resultColorVal = ContextCompat.getColor(context, R.color.skin_color_form_curve_view_in_color);
            } else {
                resultColorVal = ContextCompat.getColor(context, R.color.skin_color_form_curve_view_out_color);
            }
        }
        holder.totalView.setTextColor(resultColorVal);
        holder.totalView.setText(Utility2.formatMoney(result, true, true));
    }

    private void bindChargeItem(ChargeItemHolder holder, int position) {
        // This divider shows only when there is exactly one record, which makes the count 2 with
        // the header.
        holder.divider.setVisibility(getItemCount() == 2 ? View.VISIBLE : View.GONE);
        // The last row hides its bottom divider and the first record row hides its top one.
        // INVISIBLE keeps the space the divider takes.
        holder.dividerBottom.setVisibility(position + 1 == getItemCount() ? View.INVISIBLE : View.VISIBLE);
        holder.dividerTop.setVisibility(position == 1 ? View.INVISIBLE : View.VISIBLE);

        ChargeItemData item = items.get(position - 1);
        holder.timeView.setText(item.getDetailDate());
        holder.typeName.setText(item.getName());
        // Type 0 keeps the amount as stored and any other type negates it: money 50 with type 1 is
        // shown as -50.
        double money = item.getType() == 0 ? item.getMoney() : -item.getMoney();
        holder.moneyView.setText(Utility2.formatMoney(money, true, true));
        holder.typeIcon.setImageState(new JZImageView.ImageStateBuilder().imageName(item.getIcon()).imageColor(item.getColor()).strokeColor(item.getColor()));
        // Builds "mark | memo", adding the separator only when both parts are non-empty.
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(item.getMark())) {
            sb.append(item.getMark());
        }
        if (!TextUtils.isEmpty(item.getMemo())) {
            if (sb.length() > 0) {
                sb.append(" | ");
            }
            sb.append(item.getMemo());
        }
        // The extra section is hidden only when there is neither text nor a thumbnail.
        if (sb.length() == 0 && TextUtils.isEmpty(item.getThumbUrl())) {
            holder.extraLayout.setVisibility(View.GONE);
        } else {
            holder.extraLayout.setVisibility(View.VISIBLE);
            holder.memoView.setText(sb);
            // The memo divider between the picture and the text shows only when the picture is
            // visible and the memo is non-empty. A mark alone does not turn it on.
            holder.markPicture.setVisibility(TextUtils.isEmpty(item.getThumbUrl()) ? View.GONE : View.VISIBLE);
            //当备注具有图片时
            if (holder.markPicture.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(item.getMemo())){
                holder.memoDivider.setVisibility(View.VISIBLE);
            }else {
                holder.memoDivider.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // One extra slot for the header row at position 0.
        return items.size() + 1;
    }

    private static class DayHeaderHolder extends RecyclerView.ViewHolder {
        private TextView dateView;
        private TextView totalView;
        private TextView incomeView;
        private TextView expenseView;

        DayHeaderHolder(View itemView) {
            super(itemView);
            dateView = (TextView) itemView.findViewById(R.id.date);
            totalView = (TextView) itemView.findViewById(R.id.day_total);
            incomeView = (TextView) itemView.findViewById(R.id.day_in);
            expenseView = (TextView) itemView.findViewById(R.id.day_out);
        }
    }

    private static class ChargeItemHolder extends RecyclerView.ViewHolder {
        View divider;
        View dividerTop;
        View dividerBottom;
        JZImageView typeIcon;
        TextView typeName;
        TextView moneyView;
        TextView timeView;
        View markPicture;
        TextView memoView;
        View extraLayout;
        View memoDivider;

        ChargeItemHolder(View itemView) {
            super(itemView);
            divider = itemView.findViewById(R.id.divider);
            dividerTop = itemView.findViewById(R.id.divider_top);
            dividerBottom = itemView.findViewById(R.id.divider_bottom);
            typeIcon = (JZImageView) itemView.findViewById(R.id.type_icon);
            typeName = (TextView) itemView.findViewById(R.id.type_name);
            moneyView = (TextView) itemView.findViewById(R.id.money);
            timeView = (TextView) itemView.findViewById(R.id.time_to_minutes);
            markPicture = itemView.findViewById(R.id.mark_picture);
            memoView = (TextView) itemView.findViewById(R.id.account_memo);
            extraLayout = itemView.findViewById(R.id.ll_extra);
            memoDivider = itemView.findViewById(R.id.divider_memo);
        }
    }

}

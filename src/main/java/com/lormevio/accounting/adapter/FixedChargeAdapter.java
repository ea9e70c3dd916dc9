/*
 * Lists the charges of one fixed-income product in a RecyclerView. Date header strings and
 * UserCharge rows share one untyped list, and getItemViewType tells them apart with instanceof.
 * setCharges builds that list. bindBillType and formatSignedAmount turn each charge's bill id into
 * a label, an icon and a signed amount. A row tap routes by bill id to one of four activities,
 * each given the product passed to the constructor. That product also chooses the interest label
 * wording, and for redemption fees it decides whether the charge's fund matches the product's own.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.FixedFINProductAdditionActivity;
import com.lormevio.accounting.jz.FixedFINProductChargeDetailActivity;
import com.lormevio.accounting.jz.FixedFINProductEndActivity;
import com.lormevio.accounting.jz.FixedFINProductRedeemActivity;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.Utility2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 固定收益理财流水适配器
 */
public class FixedChargeAdapter extends RecyclerView.Adapter {
    /**
     * View types: TYPE_DATE is used for every entry that is not a UserCharge.
     */
    public static final int TYPE_CHARGE = 2;
    public static final int TYPE_DATE = 1;
    private Context context;
    /**
     * Holds String date headers and UserCharge rows in display order.
     */
    private List items = new ArrayList();
    private FixedFinanceProduct product;

    public FixedChargeAdapter(Context context, FixedFinanceProduct product) {
        this.context = context;
        this.product = product;
    }

    /**
     * 设置数据
     *
     * @param charges 流水
     */
    public void setCharges(List<UserCharge> charges) {
        // An empty list returns early. The existing rows are kept and no notification is sent.
        if (charges.size() == 0) {
            return;
        } else if (items.size() > 0) {
            items.clear();
        }
        // Each charge gets its header string computed, and the header is added only the first time
        // that text appears. contains searches the whole list, so a later charge whose header
        // already exists is appended after whatever row came last.
        for (UserCharge ucharge : charges) {
            String dateHeader = formatDateHeader(ucharge.getDate());
            if (!items.contains(dateHeader)) {
                items.add(dateHeader);
            }
            items.add(ucharge);
        }
        notifyDataSetChanged();
    }

    private String formatDateHeader(Date date) {
        String strRes = "";
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar numbers the days of the week from 1 for Sunday to 7 for Saturday.
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case 1:
                strRes = "周日";
                break;
            case 2:
                strRes = "周一";
                break;
            case 3:
                strRes = "周二";
                break;
            case 4:
                strRes = "周三";
                break;
            case 5:
                strRes = "周四";
                break;
            case 6:
                strRes = "周五";
                break;
            case 7:
                strRes = "周六";
                break;
        }
        // The header is month and day followed by the weekday name, with no year, so equal
        // month-days in different years give the same text.
        return Utility2.formatDate(date, "MM月dd日") + " " + strRes;
    }

    private String formatSignedAmount(UserCharge ucharge) {
        String strRes = "";
        // The sign comes only from the bill id, not from the stored amount. An id outside both
        // groups gives an empty string.
        switch (ucharge.getBillId()) {
            /**
             * 3	投资本金	+
             15	追加投资	+
             21	利息平账收入	+
             19	每日利息	+
             4	结算本金	-
             16	部分赎回	-
             18	结算利息	-
             20	赎回手续费	-
             22	利息平账支出	-
             */
            case "3":
            case "15":
            case "21":
            case "19":
                strRes = "+" + Utility2.formatDecimal(ucharge.getMoney());
                break;

            case "4":
            case "16":
            case "18":
            case "20":
            case "22":
                strRes = "-" + Utility2.formatDecimal(ucharge.getMoney());
                break;

        }
        return strRes;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        // Any view type other than TYPE_DATE is inflated as a charge row.
        if (viewType == TYPE_DATE) {
            View vDate = LayoutInflater.from(context).inflate(R.layout.view_ffp_charge_list_date, parent, false);
            viewHolder = new ChargeDateHolder(vDate);
        } else {
            View vChargeRow = LayoutInflater.from(context).inflate(R.layout.view_ffp_charge_list_item, parent, false);
            viewHolder = new ChargeRowHolder(vChargeRow);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_DATE) {
            ChargeDateHolder chargeDateHolder = (ChargeDateHolder) holder;
            // The cast holds because getItemViewType returns TYPE_DATE only for non-UserCharge
            // entries, and setCharges adds only Strings besides charges.
            String strDate = (String) items.get(position);
            chargeDateHolder.dateText.setText(strDate);
        } else {
            ChargeRowHolder chargeRowHolder = (ChargeRowHolder) holder;
            final UserCharge ucharge = (UserCharge) items.get(position);
            bindBillType(chargeRowHolder.nameText, chargeRowHolder.iconView, ucharge);
            chargeRowHolder.moneyText.setText(formatSignedAmount(ucharge));
            chargeRowHolder.memoText.setText(ucharge.getMemo());
            boolean isMemoEmpty = TextUtils.isEmpty(ucharge.getMemo());
            // An empty memo hides the memo line instead of leaving a blank gap.
            chargeRowHolder.memoText.setVisibility((isMemoEmpty) ? View.GONE : View.VISIBLE);
            // The listener is replaced on every bind and captures the charge bound to that
            // position.
            chargeRowHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = null;
                    // Bill ids 3, 19, 21 and 22 open the charge detail, 15 opens the addition
                    // screen, 16 opens the redeem screen, and 4 and 18 open the end screen.
                    String billId = ucharge.getBillId();
                    // 1、普通线流水点击进入账单详情
                    if (billId.equals("3")
                            || billId.equals("19")
                            || billId.equals("21")
                            || billId.equals("22")) {
                        intent = FixedFINProductChargeDetailActivity.createIntent(context,
                                product, ucharge);
                    }
                    // 2、追加投资判断
                    else if (billId.equals("15")) {
                        intent = FixedFINProductAdditionActivity.createIntent(context, product, ucharge);
                    }
                    //3、资金转出线判断
                    else if (
                            billId.equals("16")
                                    || (billId.equals("20") && isSameFund(ucharge))) {
                        // A redemption fee (bill 20) opens the redeem screen when its fund matches
                        // the product's own fund, and otherwise opens the end screen.
                        intent = FixedFINProductRedeemActivity.createIntent(context, product, ucharge);
                    }
                    //4、结算线判断
                    else if (billId.equals("4")
                            || billId.equals("18")
                            || (billId.equals("20") && !isSameFund(ucharge))) {
                        intent = FixedFINProductEndActivity.newIntent(context, product, ucharge);
                    }
                    context.startActivity(intent);
                }
            });
        }
    }

    //当前收益理财的转出资金账户是否含有资金转出流水中所指明的转出账户
    private boolean isSameFund(UserCharge ucharge) {
        // True when the fund id on the charge's fund account equals the fund id of the product's
        // getThisFund account.
        return ucharge.getFundAccount().getFundId().equals(product.getThisFund().getFundId());
    }


    private void bindBillType(TextView textView, JZImageView imageView, UserCharge ucharge) {
        String strBillType = "";
        String iconName = "";
        switch (ucharge.getBillId()) {

            case "3":
                strBillType = "投资本金";
                iconName = "ic_ffp_benjin";
                break;
            case "4":
                strBillType = "结算本金";
                iconName = "ic_ffp_benjin";
                break;

            case "15":
                strBillType = "追加投资";
                iconName = "ic_ffp_zhuijia";
                break;
            case "16":
                strBillType = "部分赎回";
                iconName = "ic_ffp_shuhui";
                break;
            case "18":
                strBillType = "结算利息";
                iconName = "ic_ffp_jiesuan";
                break;
            case "19":
                // The label depends on the product: interest type 1 shows the daily-interest
                // label, and any other value shows the maturity-interest label.
                strBillType = product.getInterestType() == 1 ? "每日利息" : "到期利息";
                iconName = "ic_ffp_lixi";
                break;
            case "20":
                strBillType = "赎回手续费";
                iconName = "ic_ffp_shouxufei";
                break;
            case "21":
                strBillType = "利息平账收入";
                iconName = "ic_ffp_pingzhang_in";
                break;
            case "22":
                strBillType = "利息平账支出";
                iconName = "ic_ffp_pingzhang_out";
                break;

        }
        textView.setText(strBillType);
        // Every bill type's icon is tinted with the skin's secondary text colour. Only the icon
        // name varies per type.
        int secondColor = Utility2.getSkinColor(context, R.color.skin_color_text_second);
        JZImageView.ImageStateBuilder state = new JZImageView.ImageStateBuilder().imageName(iconName).tintColor(secondColor);
        imageView.setImageState(state);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Decided per entry, so the header and row types follow the order setCharges built.
        return items.get(position) instanceof UserCharge ? TYPE_CHARGE : TYPE_DATE;
    }

    static class ChargeDateHolder extends RecyclerView.ViewHolder {
        TextView dateText;

        public ChargeDateHolder(View itemView) {
            super(itemView);
            dateText = (TextView) itemView.findViewById(R.id.date);
        }
    }

    static class ChargeRowHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        TextView memoText;
        TextView moneyText;
        JZImageView iconView;

        public ChargeRowHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.name);
            memoText = (TextView) itemView.findViewById(R.id.memo);
            moneyText = (TextView) itemView.findViewById(R.id.money);
            iconView = (JZImageView) itemView.findViewById(R.id.icon);
        }
    }

}

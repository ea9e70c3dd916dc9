/*
 * Supplies the cards for the spending-review pager: each card shows one expense charge's icon,
 * name, amount, date and memo. While a card is dragged, the pager calls bindCard with a direction,
 * and the matching stamp text is shown. restoreCard and bindViewHolder reuse the same path with
 * the charge's stored organize type, so 0 hides the stamp and 1 to 3 show the saved choice.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.ui.AnalyseCardPager;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.Utility2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 消费梳理的卡片：每张卡片为一笔支出；上滑心动、左滑可有可无、右滑必要，
 * 滑动时卡片上显示对应的印章
 */
public class ChargeCardAdapter extends AnalyseCardPager.Adapter<ChargeCardAdapter.ChargeCard> {

    /**
     * Index 0 is the empty "not sorted" entry; indices 1, 2 and 3 match the up, left and right
     * swipe directions.
     */
    private static final String[] STAMPS = {"", "心动", "可有可无", "必要"};

    private final Context context;
    private final List<ChargeItemData> items = new ArrayList<>();
    /**
     * The date format is created once per adapter and reused for every card.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    public ChargeCardAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<ChargeItemData> data) {
        items.clear();
        if (data != null) {
            items.addAll(data);
        }
        notifyDataChanged();
    }

    public int getCount() {
        return items.size();
    }

    public ChargeItemData getItem(int position) {
        // Returns null for an out-of-range position instead of throwing, so callers can ask about
        // positions past the last card.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    /**
     * 滑动选中某个方向时，卡片上显示该方向的整理类型
     */
    public void bindCard(AnalyseCardPager.AnalyseCard card, int direction) {
        TextView stamp = ViewFinder.findViewCached(card.itemView, R.id.card_stamp);
        // Only 1 to 3 show a stamp; for example, direction 2 shows "可有可无", while 0 or 4 hide the
        // stamp.
        if (direction > 0 && direction < STAMPS.length) {
            stamp.setVisibility(View.VISIBLE);
            stamp.setText(STAMPS[direction]);
        } else {
            stamp.setVisibility(View.GONE);
        }
    }

    /**
     * 卡片退回时恢复显示它原来的整理类型（0 为未整理）
     */
    public void restoreCard(AnalyseCardPager.AnalyseCard card, int organizeType) {
        // An organize type is a direction index, so the card's saved type goes through the same
        // lookup as a live swipe.
        bindCard(card, organizeType);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public ChargeCard createViewHolder(@NonNull ViewGroup parent) {
        return new ChargeCard(LayoutInflater.from(context).inflate(R.layout.item_charge_card, parent, false));
    }

    @Override
    public void bindViewHolder(ChargeCard holder, int position) {
        ChargeItemData data = items.get(position);
        View view = holder.itemView;
        JZImageView icon = ViewFinder.findViewCached(view, R.id.card_icon);
        icon.setImageState(new JZImageView.ImageStateBuilder().imageName(data.getIcon())
                .imageColor(data.getColor()).backgroundColor(data.getColor()));
        ((TextView) ViewFinder.findViewCached(view, R.id.card_name)).setText(data.getName());
        ((TextView) ViewFinder.findViewCached(view, R.id.card_money))
                .setText(Utility2.formatMoney(data.getMoney(), false, true));
        ((TextView) ViewFinder.findViewCached(view, R.id.card_date))
                .setText(data.getBillDate() == null ? "" : dateFormat.format(data.getBillDate()));
        TextView memo = ViewFinder.findViewCached(view, R.id.card_memo);
        memo.setText(data.getMemo());
        memo.setVisibility(TextUtils.isEmpty(data.getMemo()) ? View.GONE : View.VISIBLE);
        // A card that was already sorted shows its stamp as soon as it is bound.
        bindCard(holder, data.getOrganizeType());
    }

    public static class ChargeCard extends AnalyseCardPager.AnalyseCard {
        public ChargeCard(View itemView) {
            super(itemView);
        }
    }
}

/*
 * Binds ranking entries into RecyclerView rows, using the items list and context from
 * BaseRecyclerAdapter. Each row shows a medal image for the top three positions, a name with phone
 * numbers masked, an optional motto, the ranking text, the amount converted from fen to yuan and a
 * round avatar loaded by Picasso.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.SupportUsActivity;
import com.lormevio.accounting.net.data.AwardInfo;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.PicassoTransformations;
import com.lormevio.accounting.util.Utility2;
import com.squareup.picasso.Picasso;

/**
 * 排行榜列表适配器
 */

public class AwardListAdapter extends BaseRecyclerAdapter<AwardInfo.AwardItem,AwardListAdapter.AwardViewHolder> {

    /**
     * The context field comes from BaseRecyclerAdapter, which has no constructor of its own, so it
     * is set here.
     */
    public AwardListAdapter(Context mContext) {
        this.context = mContext;
    }

    @Override
    public AwardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_award_list, parent, false);
        return new AwardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The base class extends the raw RecyclerView.Adapter, so the holder arrives untyped and
        // is cast to the type made by onCreateViewHolder.
        AwardViewHolder viewHolder = (AwardViewHolder) holder;
        AwardInfo.AwardItem awardItem = null;
            awardItem = items.get(position);
        // Positions 0, 1 and 2 get the first, second and third medal images. Later rows hide the
        // image view so recycled rows lose an old medal.
        if(position >= 3){
            viewHolder.topThreeView.setVisibility(View.GONE);
        }else{
            viewHolder.topThreeView.setVisibility(View.VISIBLE);
            switch (position){
                case 0:
                    viewHolder.topThreeView.setImageResource(R.drawable.ic_rank_no1);
                    break;
                case 1:
                    viewHolder.topThreeView.setImageResource(R.drawable.ic_rank_no2);
                    break;
                case 2:
                    viewHolder.topThreeView.setImageResource(R.drawable.ic_rank_no3);
                    break;
            }
        }

        String name = awardItem.getName();
        if(Utility2.isPhoneNumber(name)){
            name = Utility2.maskPhoneNumber(name);
        }
        // An empty or null name falls back to the fixed label meaning "mystery user".
        viewHolder.nameView.setText(TextUtils.isEmpty(name) ? "神秘用户":name);
        String motto = awardItem.getMotto();
        // The motto view is collapsed when there is no motto, so the row has no blank line.
        if(!TextUtils.isEmpty(motto)){
            viewHolder.mottoView.setVisibility(View.VISIBLE);
            viewHolder.mottoView.setText(motto);
        }else{
            viewHolder.mottoView.setVisibility(View.GONE);
        }
        viewHolder.rankingView.setText(awardItem.getRanking());
        // Runs outside the try block, so a bad amount string is not caught there.
        viewHolder.moneyView.setText(formatMoney(awardItem.getMoney()));

        try{
            // Tagged with SupportUsActivity.class so Picasso requests can be paused or cancelled
            // by that tag. Any exception from URL building or loading is logged instead of
            // breaking the bind.
            Picasso.with(context).load(Uri.parse(Utility2.toStaticUrl(awardItem.getHeadImage())))
                    .placeholder(R.drawable.ic_touxiang).transform(new PicassoTransformations.CircleTransformation())
                    .tag(SupportUsActivity.class)
                    .into(viewHolder.headView);
        }catch (Exception e){
            Logger logger = new Logger();
            logger.d("load award head failed ",e);
        }
    }

    /**
     * Converts fen to yuan by dividing by 100; "1250" gives "12.5" and "1200" gives "12.0",
     * without padding to two decimals. Integer.valueOf throws NumberFormatException on a null or
     * non-numeric string.
     */
    private String formatMoney(String fen) {
        int f = Integer.valueOf(fen);
        float y = f/100f;
        return String.valueOf(y);
    }


    static class AwardViewHolder extends RecyclerView.ViewHolder{
        TextView rankingView,moneyView,nameView,mottoView;
        ImageView headView;
        ImageView topThreeView;

        public AwardViewHolder(View itemView) {
            super(itemView);
            rankingView = (TextView) itemView.findViewById(R.id.ranking);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            mottoView = (TextView) itemView.findViewById(R.id.tv_motto);
            moneyView = (TextView) itemView.findViewById(R.id.tv_money);
            headView = (ImageView) itemView.findViewById(R.id.iv_head);
            topThreeView = (ImageView)itemView.findViewById(R.id.iv_topthree);

        }
    }

}

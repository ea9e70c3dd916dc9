/*
 * Shows the tree rank ladder: each row pairs a rank name from the treeRank string array with the
 * picture at the same index in rankPictures. Every row is disabled, so the list is for display
 * only.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;

import java.util.Arrays;

public class TreeRankAdapter extends BaseListAdapter<String> {

    /**
     * Nine drawables in rank order; position indexes both this array and treeRank, so treeRank
     * must have no more than nine entries.
     */
    Integer[] rankPictures = {R.drawable.ic_zhongzi, R.drawable.ic_shumiao,
            R.drawable.ic_xiaoshu, R.drawable.ic_zhuangshu, R.drawable.ic_dashu,
            R.drawable.ic_yinshu, R.drawable.ic_jinshu, R.drawable.ic_zuanshishu,
            R.drawable.ic_huangguan};

    public TreeRankAdapter(Context context) {
        super(context);
        setItems(Arrays.asList(context.getResources().getStringArray(R.array.treeRank)), false);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled convertView is reused and only a new one is inflated.
        if(convertView == null){
            convertView = getInflater().inflate(R.layout.list_tree_picture, parent,false);
        }
        ((ImageView)convertView.findViewById(R.id.tree_picture)).setImageResource(rankPictures[position]);
        ((TextView)convertView.findViewById(R.id.tree_rank)).setText(getItems().get(position));
        return convertView;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False because isEnabled returns false for every position.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }
}

/*
 * Shows a fixed, read-only column of cumulative login-day thresholds, one row per tree level. The
 * items are loaded once in the constructor and never change, and every row reports itself
 * disabled.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;

import java.util.Arrays;

/**
 * 记账树每个等级需要的累计登录天数，与 TreeRankAdapter 的等级一一对应
 */
public class LoginDayAdapter extends BaseListAdapter<Integer> {

    /** 种子、树苗、小树、壮树、大树、银树、金树、钻石树、皇冠树 */
    private static final Integer[] LOGIN_DAYS = {0, 7, 30, 50, 100, 180, 300, 450, 600};

    public LoginDayAdapter(Context context) {
        super(context);
        setItems(Arrays.asList(LOGIN_DAYS), false);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.item_login_day, parent, false);
        }
        // A threshold of 0 is the starting level and shows "开始"; others show the count, e.g. 30
        // becomes "30天".
        int days = getItems().get(position);
        ((TextView) convertView.findViewById(R.id.login_day)).setText(days == 0 ? "开始" : days + "天");
        return convertView;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false here and in isEnabled makes the ListView treat every row as disabled, so
        // no row takes item clicks.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }
}

/*
 * Lets the user pick a two-color gradient for a fund account and hands the edited account back to
 * the caller. Callers build the launch intent with newIntent, which carries a display amount and a
 * parcelable FundAccount. onCreate closes at once if the account is missing; otherwise it draws a
 * preview card and a grid of preset color pairs from ColorCardAdapter. Tapping a grid cell writes
 * that pair into the held account and redraws the preview, and the ok button returns the account
 * with RESULT_OK.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BaseListAdapter;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.ui.GradientBackgroundDrawable;
import com.lormevio.accounting.util.Utility2;

import java.util.ArrayList;
import java.util.List;

public class FundAccountColorActivity extends BaseActivity {
    /**
     * The same key carries the account in and the edited account out, so the caller reads the
     * result under this name too.
     */
    public static final String EXTRA_FUND_ACCOUNT = "PARAM_FUND_ACCOUNT";
    private static final String EXTRA_ACCOUNT_MONEY = "PARAM_ACCOUNT_MONEY";

    /**
     * Fallback start and end colors for accounts with no stored gradient; they equal the first
     * preset pair, so such accounts show that cell as selected.
     */
    private String[] defaultColors = new String[]{"#fc6eac", "#fb92bd"};
    /**
     * Read from the intent in onCreate, changed in place by grid taps and returned unchanged in
     * identity by the ok button.
     */
    private FundAccount account;

    public static Intent newIntent(Context context, String money, FundAccount account) {
        Intent intent = new Intent(context, FundAccountColorActivity.class);
        intent.putExtra(EXTRA_ACCOUNT_MONEY, money);
        intent.putExtra(EXTRA_FUND_ACCOUNT, account);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fund_account_color);
        account = getIntent().getParcelableExtra(EXTRA_FUND_ACCOUNT);
        // With no account there is nothing to edit or return, so the screen closes before any view
        // is bound.
        if (account == null) {
            finish();
            return;
        }
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        TextView name = (TextView) findViewById(R.id.account_name);
        TextView money = (TextView) findViewById(R.id.account_money);
        name.setText(account.getAccountName());
        // The amount is shown exactly as the caller formatted it; nothing here parses it.
        money.setText(getIntent().getStringExtra(EXTRA_ACCOUNT_MONEY));
        final View accountBg = findViewById(R.id.account_bg);
        accountBg.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Start and end fall back independently, so an account with only a start color gets the
        // default end color; Color.parseColor throws IllegalArgumentException on a malformed
        // stored value.
        String accountStartColor = TextUtils.isEmpty(account.getStartColor()) ?
                defaultColors[0] : account.getStartColor();
        String accountEndColor = TextUtils.isEmpty(account.getEndColor()) ?
                defaultColors[1] : account.getEndColor();
        GradientBackgroundDrawable bg = new GradientBackgroundDrawable(this,
                Color.parseColor(accountStartColor), Color.parseColor(accountEndColor), true);
        // The 5dp corner radius is converted to pixels for the current screen density.
        bg.setCornerRadius(Utility2.dpToPx(this, 5f));
        accountBg.setBackgroundDrawable(bg);
        GridView colors = (GridView) findViewById(R.id.account_colors);
        final ColorCardAdapter adapter = new ColorCardAdapter(this);
        colors.setAdapter(adapter);
        // Marks the preset whose colors match the account; if none match, the selection stays at
        // index 0.
        adapter.selectByColors(accountStartColor, accountEndColor);
        colors.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The selection is updated first so getSelectedIndex returns the tapped position
                // when the pair is read back.
                adapter.setSelectedIndex(position);
                String[] colors = (String[]) adapter.getItems().get(adapter.getSelectedIndex());
                GradientBackgroundDrawable newBg = new GradientBackgroundDrawable(asContext(),
                        Color.parseColor(colors[0]), Color.parseColor(colors[1]), true);
                newBg.setCornerRadius(Utility2.dpToPx(asContext(), 5f));
                accountBg.setBackgroundDrawable(newBg);
                // Only the in-memory account changes; nothing is stored until the caller handles
                // the result, and leaving by back sends no data. The plain color is set to the
                // start color.
                FundAccountColorActivity.this.account.setStartColor(colors[0]);
                FundAccountColorActivity.this.account.setEndColor(colors[1]);
                FundAccountColorActivity.this.account.setColor(colors[0]);
            }
        });
        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra(EXTRA_FUND_ACCOUNT, FundAccountColorActivity.this.account);
                FundAccountColorActivity.this.setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    /**
     * Grid adapter over twelve fixed color pairs; its items are the same String[] objects as
     * colorPairs, each drawn as a gradient card.
     */
    static class ColorCardAdapter extends BaseListAdapter {
        private String[][] colorPairs = new String[][]{
                new String[]{"#fc6eac", "#fb92bd"},
                new String[]{"#f96566", "#ff8989"},
                new String[]{"#7c91f8", "#9fb0fc"},
                new String[]{"#7fb4f1", "#8ddcf0"},
                new String[]{"#39d4da", "#7fe8e0"},
                new String[]{"#55d696", "#9be2a1"},
                new String[]{"#f9b656", "#f7cf70"},
                new String[]{"#fc8258", "#feb473"},
                new String[]{"#bfaa37", "#e8d785"},
                new String[]{"#8d79ff", "#afabff"},
                new String[]{"#c260e3", "#e8a8fe"},
                new String[]{"#4ea2ff", "#84befd"}
        };
        /**
         * Index into colorPairs, 0 until a match or a tap changes it.
         */
        private int selectedIndex = 0;

        ColorCardAdapter(Context context) {
            super(context);
            List<String[]> list = new ArrayList<>(colorPairs.length);
            for (String[] pair : colorPairs) {
                list.add(pair);
            }
            setItems(list, false);
        }

        private void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
            notifyDataSetChanged();
        }

        /**
         * Matching is exact and case-sensitive, so an uppercase stored hex value selects nothing;
         * the first matching pair wins. start and end must be non-null, which onCreate ensures
         * through its defaults.
         */
        private void selectByColors(String start, String end) {
            for (int i = 0; i < colorPairs.length; i++) {
                String[] pair = colorPairs[i];
                if (start.equals(pair[0]) && end.equals(pair[1])) {
                    setSelectedIndex(i);
                    break;
                }
            }
        }

        private int getSelectedIndex() {
            return selectedIndex;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells are reused and inflated only when none is given; the gradient is
            // rebuilt on every call so a reused cell shows its new position's colors.
            if (convertView == null) {
                convertView = getInflater().inflate(R.layout.view_account_item_color_card, parent, false);
            }
            ImageView img = (ImageView) convertView.findViewById(R.id.card_img);
            String[] pair = (String[]) getItems().get(position);
            if (selectedIndex == position) {
            }
            GradientBackgroundDrawable bg = new GradientBackgroundDrawable(getContext(),
                    Color.parseColor(pair[0]), Color.parseColor(pair[1]), false);
            img.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            img.setBackgroundDrawable(bg);
            return convertView;
        }
    }
}

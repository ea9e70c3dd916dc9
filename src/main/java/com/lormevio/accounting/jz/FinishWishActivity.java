/*
 * Shows the finished-wish screen and registers this activity as the click listener for its share
 * and gift buttons; the onClick switch has only a default branch.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.Wish;

public class FinishWishActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Key for the Wish extra; putExtra accepts a Wish only because it is Serializable or
     * Parcelable.
     */
    public static String EXTRA_WISH = "param_wish";

    public static Intent newIntent(Context context, Wish wish) {
        Intent intent = new Intent(context, FinishWishActivity.class);
        intent.putExtra(EXTRA_WISH, wish);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finish_wish);
        // Runs right after setContentView, since the view lookups need the inflated layout.
        initListeners();
    }

    private void initListeners() {
        findViewById(R.id.btn_share).setOnClickListener(this);
        findViewById(R.id.get_gift).setOnClickListener(this);
        TextView tvWishMsg = (TextView) findViewById(R.id.wish_msg);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                return;
        }
    }
}

/*
 * Confirmation screen shown after a loan-out or debt record is created. One boolean extra picks
 * the title and the ad position; the ads load asynchronously, and the result decides whether the
 * ad view or the placeholder is visible. Leaving the screen, either through the finish button or
 * back, opens LoanOwedDetailActivity for the record whose id came in the intent.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ad.AdClicker;
import com.lormevio.accounting.ad.model.AdItem2;
import com.lormevio.accounting.ad.view.AdView;
import com.lormevio.accounting.utils.Result;

import java.util.List;

/**
 * 借出款/欠款添加成功页面
 */

public class LoanOwedAddSuccessActivity extends BaseActivity {

    /**
     * Private keys, so newIntent is the only way to fill these extras.
     */
    private static final String EXTRA_IS_LOAN_TYPE = "PARAM_IS_LOAN_TYPE";
    private static final String EXTRA_LOAN_OWED_ID = "PARAM_LOAN_OWED_ID";

    public static Intent newIntent(Context context, String loanOwedId, boolean isLoneType) {
        Intent intent = new Intent(context, LoanOwedAddSuccessActivity.class);
        intent.putExtra(EXTRA_IS_LOAN_TYPE, isLoneType);
        intent.putExtra(EXTRA_LOAN_OWED_ID, loanOwedId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loan_owed_add_success);

        // A missing flag defaults to true, the loan-out case; onBackPressed applies the same
        // default.
        boolean isLoneType = getIntent().getBooleanExtra(EXTRA_IS_LOAN_TYPE, true);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(isLoneType ? "借出款" : "欠款");

        final AdView adView = (AdView) findViewById(R.id.ad_loan_create_ok);
        final View noneView = findViewById(R.id.ad_loan_create_none);
        final String position = isLoneType ? "complete_loan" : "complete_debt";

        // A present result shows the ads and hides the placeholder; an absent one hides the ad
        // view and shows the placeholder instead.
        addDisposable(AdClicker.loadAds(position)
                .compose(JZApp.<Result<List<AdItem2>>>workerIOThreadChange())
                .subscribe(new Consumer<Result<List<AdItem2>>>() {
                    @Override
                    public void accept(Result<List<AdItem2>> result) throws Exception {
                        if (result.isPresent()) {
                            adView.showAds(result.get(), position);
                            noneView.setVisibility(View.GONE);
                        } else {
                            adView.setVisibility(View.GONE);
                            noneView.setVisibility(View.VISIBLE);
                        }
                    }
                }));

        findViewById(R.id.finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routed through onBackPressed so the finish button also opens the detail screen.
                onBackPressed();
            }
        });

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        String dataId = getIntent().getStringExtra(EXTRA_LOAN_OWED_ID);
        // The detail screen receives 0 for a loan-out and 1 for a debt; super.onBackPressed runs
        // first, so this screen finishes before the detail screen starts.
        int anInt = getIntent().getBooleanExtra(EXTRA_IS_LOAN_TYPE, true) ? 0 : 1;

        startActivity(LoanOwedDetailActivity.newIntent(getActivityContext(), dataId, anInt));
    }
}

/*
 * Shows the outcome of an analysis for one activity in two switchable pages: a report page and a
 * read-only list of the organized charges. onCreate reads the activity name, date range and id
 * from the launching intent. It closes the screen at once if the id is empty, and it shows the tab
 * bar only when both dates are present, because the charge page needs a range. selectTab is the
 * single path for switching pages: it creates each page fragment the first time it is needed,
 * after that only shows or hides it, and recolors the tab labels and indicators to match.
 * currentTab is saved across recreation so the same page comes back.
 */
package com.lormevio.accounting.jz.analyse;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.util.Utility2;

/**
 * 账单分析结果：提交整理结果后打开。两页：分析报告，和只读的已整理账单。
 */
public class AnalyseResultActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG_RESULT = "analyse_result";
    private static final String TAG_CHARGE = "analyse_charge";
    private static final String STATE_TAB = "STATE_TAB";

    private String activityName, startDate, endDate, activityId;
    private int currentTab;

    /**
     * Uses the extra keys of AnalyseChargeActivity, so an intent built here is read back in
     * onCreate under the same keys.
     */
    public static Intent createIntent(Context context, String activityName, String startDate, String endDate, String activityId) {
        Intent intent = new Intent(context, AnalyseResultActivity.class);
        intent.putExtra(AnalyseChargeActivity.EXTRA_ACTIVITY_NAME, activityName);
        intent.putExtra(AnalyseChargeActivity.EXTRA_START_DATE, startDate);
        intent.putExtra(AnalyseChargeActivity.EXTRA_END_DATE, endDate);
        intent.putExtra(AnalyseChargeActivity.EXTRA_ACTIVITY_ID, activityId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analyse_result);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        activityName = getIntent().getStringExtra(AnalyseChargeActivity.EXTRA_ACTIVITY_NAME);
        startDate = getIntent().getStringExtra(AnalyseChargeActivity.EXTRA_START_DATE);
        endDate = getIntent().getStringExtra(AnalyseChargeActivity.EXTRA_END_DATE);
        activityId = getIntent().getStringExtra(AnalyseChargeActivity.EXTRA_ACTIVITY_ID);
        // Both pages need the id to load anything, so without it the screen closes before any
        // click listener or fragment is set up.
        if (TextUtils.isEmpty(activityId)) {
            showToast("活动信息有误");
            finish();
            return;
        }
        setTitle(TextUtils.isEmpty(activityName) ? "分析结果" : activityName);
        findViewById(R.id.tab_result).setOnClickListener(this);
        findViewById(R.id.tab_charge).setOnClickListener(this);
        // 账单页要有时间段才能读取
        boolean hasRange = !TextUtils.isEmpty(startDate) && !TextUtils.isEmpty(endDate);
        findViewById(R.id.tab_bar).setVisibility(hasRange ? View.VISIBLE : View.GONE);
        // Restores the last page after recreation. With no date range the report page is forced,
        // since the hidden tab bar leaves no way to reach the charge page.
        currentTab = savedInstanceState == null ? 0 : savedInstanceState.getInt(STATE_TAB, 0);
        selectTab(hasRange ? currentTab : 0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_TAB, currentTab);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_result:
                selectTab(0);
                break;
            case R.id.tab_charge:
                selectTab(1);
                break;
        }
    }

    /**
     * 0 分析报告，1 已整理的账单；页面只建一次，切换时显示/隐藏
     */
    private void selectTab(int tab) {
        currentTab = tab;
        FragmentManager fm = getSupportFragmentManager();
        // Looking up by tag matters after recreation: the fragment manager brings back fragments
        // added earlier, and finding them here keeps a second copy from being stacked in the same
        // container.
        Fragment result = fm.findFragmentByTag(TAG_RESULT);
        Fragment charge = fm.findFragmentByTag(TAG_CHARGE);
        FragmentTransaction transaction = fm.beginTransaction();
        if (tab == 0) {
            if (result == null) {
                transaction.add(R.id.fragment_container, FragmentAnalyseResult.newInstance(activityId), TAG_RESULT);
            } else {
                transaction.show(result);
            }
            if (charge != null) {
                transaction.hide(charge);
            }
        } else {
            if (charge == null) {
                transaction.add(R.id.fragment_container,
                        FragmentAnalyseCharge.newInstance(activityName, startDate, endDate, activityId, false), TAG_CHARGE);
            } else {
                transaction.show(charge);
            }
            if (result != null) {
                transaction.hide(result);
            }
        }
        // Allows the commit even after the state has been saved, at the cost of losing this switch
        // if the activity is then recreated from that saved state.
        transaction.commitAllowingStateLoss();

        // Label colors and indicator visibility are all driven by the same tab value, so the
        // highlighted tab always matches the page just shown.
        int selected = Utility2.getSkinColor(this, R.color.skin_color_text_primary);
        int normal = Utility2.getSkinColor(this, R.color.skin_color_text_second);
        TextView resultTab = (TextView) findViewById(R.id.tab_result);
        TextView chargeTab = (TextView) findViewById(R.id.tab_charge);
        resultTab.setTextColor(tab == 0 ? selected : normal);
        chargeTab.setTextColor(tab == 1 ? selected : normal);
        findViewById(R.id.tab_result_indicator).setVisibility(tab == 0 ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.tab_charge_indicator).setVisibility(tab == 1 ? View.VISIBLE : View.INVISIBLE);
    }
}

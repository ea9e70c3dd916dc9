/*
 * Host screen for FragmentAnalyseCharge. It reads the activity's string extras, closes with a
 * toast when start date, end date or activity id is missing, and otherwise adds the fragment once.
 * canModify is parsed leniently because it may arrive as a string or a boolean.
 */
package com.lormevio.accounting.jz.analyse;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.BaseActivity;

/**
 * 账单分析活动第一步：逐张卡片整理活动时间段内的支出（心动、可有可无、必要）。
 * 由活动的跳转链接打开，参数都是字符串：activityName、startDate、endDate、activityId，
 * 可选 canModify（缺省为可整理）。
 */
public class AnalyseChargeActivity extends BaseActivity {

    public static final String EXTRA_ACTIVITY_NAME = "activityName";
    public static final String EXTRA_START_DATE = "startDate";
    public static final String EXTRA_END_DATE = "endDate";
    public static final String EXTRA_ACTIVITY_ID = "activityId";
    public static final String EXTRA_CAN_MODIFY = "canModify";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analyse_charge);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        String activityName = getIntent().getStringExtra(EXTRA_ACTIVITY_NAME);
        String startDate = getIntent().getStringExtra(EXTRA_START_DATE);
        String endDate = getIntent().getStringExtra(EXTRA_END_DATE);
        String activityId = getIntent().getStringExtra(EXTRA_ACTIVITY_ID);
        // The activity name is optional; the two dates and the id are required.
        if (TextUtils.isEmpty(startDate) || TextUtils.isEmpty(endDate) || TextUtils.isEmpty(activityId)) {
            showToast("活动信息有误");
            finish();
            return;
        }
        // A missing name falls back to "账单分析".
        setTitle(TextUtils.isEmpty(activityName) ? "账单分析" : activityName);

        // On recreation the fragment manager restores the existing fragment, so adding another
        // would stack a duplicate.
        if (savedInstanceState == null) {
            Fragment fragment = FragmentAnalyseCharge.newInstance(activityName, startDate, endDate, activityId, readCanModify());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commit();
        }
    }

    /**
     * 跳转链接带来的是字符串 "true"/"false"（或 "1"/"0"），直接打开时也可能是 boolean
     */
    private boolean readCanModify() {
        // Uses Bundle.get, because the type of the value is not fixed. Examples: "0" or " FALSE "
        // give false (trimmed, case ignored); "no", "" or a missing value give true; Boolean false
        // gives false.
        Bundle extras = getIntent().getExtras();
        Object value = extras == null ? null : extras.get(EXTRA_CAN_MODIFY);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            return !("false".equalsIgnoreCase(text) || "0".equals(text));
        }
        return true;
    }
}

package com.lormevio.accounting.expense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lormevio.accounting.AppTestBase;
import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.StartActivity;
import com.lormevio.accounting.jz.analyse.AnalyseChargeActivity;
import com.lormevio.accounting.jz.analyse.AnalyseResultActivity;
import com.lormevio.accounting.jz.analyse.AnalyseUserMsgActivity;
import com.lormevio.accounting.manager.DataManager;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.Utility2;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The spending analysis: rate the period's records, give the user details, upload, read the result. */
public class AnalyseTest extends AppTestBase {

    private static void swipeRight(View pager) {
        pager.getRootView().measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        pager.getRootView().layout(0, 0, 1080, 1920);
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 400, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 500, 410, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 900, 420, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 900, 420, 0));
        idleFor(2000);
    }

    @Test
    public void rateRecordsAndGetResult() {
        Utility2.saveString(app(), StartActivity.INTRO_VERSION_KEY, "1");
        start(StartActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app(), StartActivity.class.getName()));
        runStartedServices();
        idleFor(2300);
        startNext(MainActivity.class);
        String uid = JZApp.getCurrentUser().getUserId();
        FundAccount fund = DaoManager2.getInstance().getFundAccountDao().loadAccounts(app(), JZApp.getCurrentUser()).blockingGet().get(0);
        UserCharge charge = new UserCharge("analyse-1", uid, uid, "1000", fund.getFundId());
        charge.setUser(JZApp.getCurrentUser());
        charge.setFundAccount(fund);
        charge.setMoney(60.0);
        charge.setDate(new Date());
        charge.setClientAddDate(new Date());
        charge.setMemberCharges(new java.util.ArrayList<com.lormevio.accounting.db.MemberCharge>());
        assertTrue(DaoManager2.getInstance().getLedgerDao().createChargeSync(app(), charge, false).blockingGet() > 0);

        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
        Map<String, String> params = new LinkedHashMap<>();
        params.put("activityName", "月度账单分析");
        params.put("startDate", today);
        params.put("endDate", today);
        params.put("activityId", "act-1");
        Uri link = Utility2.buildJumpUri(AnalyseChargeActivity.class, params);
        start(StartActivity.class, new Intent(Intent.ACTION_VIEW, link).setClassName(app(), StartActivity.class.getName()));
        runStartedServices();
        startNext(MainActivity.class);
        AnalyseChargeActivity rate = startNext(AnalyseChargeActivity.class);

        swipeRight(rate.findViewById(R.id.analyse_card_pager));
        List<ChargeItemData> rated = DataManager.getInstance().getChargeItemService()
                .getAnalyseCharges(app(), uid, today, today, true).blockingGet();
        assertEquals(1, rated.size());
        assertEquals(3, rated.get(0).getOrganizeType());

        AnalyseUserMsgActivity msg = startNext(AnalyseUserMsgActivity.class);
        click(msg, R.id.birth_year);
        ShadowDialog.getLatestDialog().findViewById(R.id.location_ok).performClick();
        click(msg, R.id.location_data);
        ShadowDialog.getLatestDialog().findViewById(R.id.location_ok).performClick();
        click(msg, R.id.sex_male);
        click(msg, R.id.ok_button);
        for (int i = 0; i < 200 && !msg.isFinishing(); i++) idle(); // the upload answers on a network thread

        AnalyseResultActivity result = startNext(AnalyseResultActivity.class);
        idle();
        List<String> texts = visibleTexts(result.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("60.00"));
    }
}

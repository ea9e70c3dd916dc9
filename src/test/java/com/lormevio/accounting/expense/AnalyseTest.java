package com.lormevio.accounting.expense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.AppTestBase;
import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.StartActivity;
import com.lormevio.accounting.jz.analyse.AnalyseChargeActivity;
import com.lormevio.accounting.jz.analyse.AnalyseResultActivity;
import com.lormevio.accounting.jz.analyse.AnalyseUserMsgActivity;
import com.lormevio.accounting.manager.DataManager;
import com.lormevio.accounting.records.RecordsTestSupport;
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

    /**
     * The whole window is measured and laid out at 1080 by 1920, so the pager has a size and can
     * take a drag. Then a down, two moves and an up are sent over 150 ms; for 200 to 900 the
     * middle move is at x 550. The 2000 ms idle lets the pager settle.
     */
    private static void swipe(View pager, int fromX, int toX) {
        pager.getRootView().measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        pager.getRootView().layout(0, 0, 1080, 1920);
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 400, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 410, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, toX, 420, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, toX, 420, 0));
        idleFor(2000);
    }

    @Test
    public void rateRecordsAndGetResult() throws Exception {
        launchToMainScreen();
        String uid = JZApp.getCurrentUser().getUserId();
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
        SimpleDateFormat at = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        // Stored at 10:00, before the 11:00 lunch record. The newer lunch card is swiped first, so
        // 午饭 gets the right swipe and organize type 3, and 演出票 gets the left swipe and type 2.
        String sixty = RecordsTestSupport.storeExpense(60.0, "演出票", at.parse(today + " 10:00")).getChargeId();
        RecordsTestSupport.storeExpense(25.5, "午饭", at.parse(today + " 11:00")); // the newer record comes first
        // A LinkedHashMap keeps the parameters in insertion order when the link is built.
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

        swipe(rate.findViewById(R.id.analyse_card_pager), 200, 900); // right: 必要
        swipe(rate.findViewById(R.id.analyse_card_pager), 900, 200); // left: 可有可无
        List<ChargeItemData> rated = DataManager.getInstance().getChargeItemService()
                .getAnalyseCharges(app(), uid, today, today, true).blockingGet();
        // Both records must be rated, one per swipe.
        assertEquals(2, rated.size());
        for (ChargeItemData item : rated) {
            assertEquals(sixty.equals(item.getChargeId()) ? 2 : 3, item.getOrganizeType());
        }

        AnalyseUserMsgActivity msg = startNext(AnalyseUserMsgActivity.class);
        click(msg, R.id.birth_year);
        // Each picker is confirmed with its preset value, so no scrolling is needed.
        ShadowDialog.getLatestDialog().findViewById(R.id.location_ok).performClick();
        click(msg, R.id.location_data);
        ShadowDialog.getLatestDialog().findViewById(R.id.location_ok).performClick();
        click(msg, R.id.sex_male);
        click(msg, R.id.ok_button);
        // Idles at most 200 times while waiting for the details screen to finish. If the upload
        // never answers, startNext below fails.
        for (int i = 0; i < 200 && !msg.isFinishing(); i++) idle(); // the upload answers on a network thread

        AnalyseResultActivity result = startNext(AnalyseResultActivity.class);
        idle();
        List<String> texts = visibleTexts(result.getWindow().getDecorView());
        // 85.50 is the period's total, 60.0 plus 25.5, printed with two decimals.
        assertTrue(texts.toString(), texts.contains("85.50"));
        assertEquals("100", ((TextView) result.findViewById(R.id.analyse_record)).getText().toString());
        assertEquals("70%", percentOf(result, R.id.item_result_kewu));
        assertEquals("0%", percentOf(result, R.id.item_result_xindong));
        assertEquals("30%", percentOf(result, R.id.item_result_biyao));
    }

    /**
     * Each result item holds its own percent_val view, so the item's view is found first and the
     * percent inside it.
     */
    private static String percentOf(AnalyseResultActivity result, int item) {
        return ((TextView) result.findViewById(item).findViewById(R.id.percent_val)).getText().toString();
    }
}

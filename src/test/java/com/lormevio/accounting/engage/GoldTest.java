package com.lormevio.accounting.engage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dialog.BeanRuleDialog;
import com.lormevio.accounting.jz.CrownTreeActivity;
import com.lormevio.accounting.jz.GoldDetailActivity;
import com.lormevio.accounting.jz.JZApp;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class GoldTest extends EngageSupport {

    /**
     * Throws a ClassCastException if the id is not a TextView.
     */
    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The beans of the day's sign-in are the balance and the first record; 赚金豆 shows the rules. */
    @Test
    public void signInBeansAreListed() {
        launchMain();
        login("13800000292", "gold1234");
        GoldDetailActivity gold = openByLink(GoldDetailActivity.class);
        assertEquals("我的金豆：5个", text(gold, R.id.tv_bean));
        RecyclerView records = (RecyclerView) gold.findViewById(R.id.rv_record);
        // Measured 1080 wide and at most 1920 high, then laid out. Without this,
        // findViewHolderForAdapterPosition would find no holder for position 0.
        records.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        records.layout(0, 0, 1080, records.getMeasuredHeight());
        View row = records.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("+5", ((TextView) row.findViewById(R.id.tv_count)).getText().toString());
        assertEquals("每日签到", ((TextView) row.findViewById(R.id.tv_msg)).getText().toString());

        click(gold, R.id.fl_earn);
        // The earn button shows its rules as a dialog, not as a new activity.
        assertTrue(ShadowDialog.getLatestDialog() instanceof BeanRuleDialog);
    }

    /** Seven days signed in grow a crown, shown with its day; with none the screen says so and closes. */
    @Test
    public void crownTreeAfterSevenSignIns() {
        launchMain();
        String userId = login("13800000293", "gold1234");
        CrownTreeActivity none = openByLink(CrownTreeActivity.class);
        // With no crown yet, the screen finishes as soon as it opens and reports the failure by
        // toast.
        assertTrue(none.isFinishing());
        assertEquals("查询皇冠树失败", ShadowToast.getTextOfLatestToast());

        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        Calendar c = Calendar.getInstance();
        for (int i = 1; i <= 6; i++) { // six earlier days, signed in through the app's own client
            // Steps back one day per pass, so the dates run from yesterday to six days ago, in the
            // same yyyy-MM-dd form used below.
            c.add(Calendar.DATE, -1);
            assertTrue(JZApp.getApiService().signIn(day.format(c.getTime()), userId).blockingGet().isSuccess());
        }
        CrownTreeActivity crown = openByLink(CrownTreeActivity.class);
        assertEquals(View.VISIBLE, crown.findViewById(R.id.fl_tree1).getVisibility());
        // The first crown is shown with today's date, the day of the seventh sign-in.
        assertEquals(day.format(Calendar.getInstance().getTime()), text(crown, R.id.tv1_time1));
    }
}

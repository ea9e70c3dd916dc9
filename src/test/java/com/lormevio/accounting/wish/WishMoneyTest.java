/*
 * Moves money in and out of wishes through the save and withdraw screen, checking both the stored
 * WishCharge rows and the totals the screens show. After a deposit or a delete, the screen waits
 * on a coin animation timer that runs on RxJava's computation scheduler. The test swaps that
 * scheduler for a TestScheduler and moves it on by hand, then runs the main looper's delayed work
 * so the screen finishes.
 */
package com.lormevio.accounting.wish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.Wish;
import com.lormevio.accounting.db.WishCharge;
import com.lormevio.accounting.jz.WishDetailActivity;
import com.lormevio.accounting.jz.WishRecordActivity;
import com.lormevio.accounting.jz.WishSaveMoneyActivity;
import com.lormevio.accounting.jz.WishSuccessActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

public class WishMoneyTest extends WishTestSupport {

    /** The coin animation's timer runs on this clock, moved on by the test. */
    private final TestScheduler clock = new TestScheduler();

    @Before
    public void timerOnTestClock() {
        // Every computation-scheduler lookup now gets the test clock, so the animation timer fires
        // only when advanceTimeBy is called.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
    }

    /**
     * 存钱 on a wish's row: an empty or zero amount is refused; a deposit that reaches the target is
     * stored, and once the coins have dropped the wish's detail opens with the success page.
     */
    @Test
    public void depositFromListReachesTarget() throws Exception {
        launch();
        Wish wish = storeWish("耳机", 500);
        storeDeposit(wish, 200);
        WishRecordActivity record = openWishList();
        row(page(record, 0), 0).findViewById(R.id.save_money).performClick();
        idle();
        WishSaveMoneyActivity save = startNext(WishSaveMoneyActivity.class);
        // Target 500 minus the 200 already saved leaves 300.
        assertEquals("离实现目标还有：300.00元", text(save.getWindow().getDecorView(), R.id.left_money));
        click(save, R.id.save_draw_money);
        // An empty amount and then 0 are both refused, and only the seeded deposit is stored.
        assertEquals("请输入金额", ShadowToast.getTextOfLatestToast());
        type(save, R.id.money, "0");
        click(save, R.id.save_draw_money);
        assertEquals("请输入0元以上金额", ShadowToast.getTextOfLatestToast());
        assertEquals(1, charges(wish).size());

        type(save, R.id.money, "300");
        click(save, R.id.save_draw_money);
        // 300 more brings the saved total to exactly the 500 target, and the new deposit is stored
        // at once, before the animation ends.
        assertEquals(2, charges(wish).size());
        assertEquals(500, saved(wish), 0.001);

        // Two seconds fire the coin timer, and the 1200 ms of looper time let its delayed close
        // run; then the detail opens and shows the success page next.
        clock.advanceTimeBy(2, TimeUnit.SECONDS);
        idleFor(1200);
        assertTrue(save.isFinishing());
        WishDetailActivity detail = startNext(WishDetailActivity.class);
        assertEquals("已存入：500.00", text(detail.getWindow().getDecorView(), R.id.existing_money));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.fl_wish_done).getVisibility());
        startNext(WishSuccessActivity.class);
    }

    /** 取钱 on the detail: more than saved is refused; a smaller amount is stored as money taken out. */
    @Test
    public void withdrawFromDetail() throws Exception {
        launch();
        Wish wish = storeWish("自行车", 1000);
        storeDeposit(wish, 300);
        WishRecordActivity record = openWishList();
        row(page(record, 0), 0).performClick();
        idle();
        WishDetailActivity detail = startNext(WishDetailActivity.class);
        click(detail, R.id.draw_money);
        WishSaveMoneyActivity draw = startNext(WishSaveMoneyActivity.class);
        type(draw, R.id.money, "400");
        click(draw, R.id.save_draw_money);
        // 400 is more than the 300 saved, so the withdrawal is refused and the screen stays open.
        assertEquals("取出金额不能超过存入金额哦", ShadowToast.getTextOfLatestToast());
        assertFalse(draw.isFinishing());

        type(draw, R.id.money, "100");
        type(draw, R.id.memo, "先借用");
        click(draw, R.id.save_draw_money);
        // 300 saved minus the 100 taken out leaves 200.
        assertEquals(200, saved(wish), 0.001);
        // The order of the two charges is not relied on; whichever one is TYPE_OUT is checked.
        WishCharge out = charges(wish).get(0).getType() == WishCharge.TYPE_OUT ? charges(wish).get(0) : charges(wish).get(1);
        assertEquals(WishCharge.TYPE_OUT, out.getType());
        assertEquals(100, out.getMoney(), 0.001);
        assertEquals("先借用", out.getMemo());

        // The withdraw path needs no timer step here, only 900 ms of looper time before the screen
        // closes.
        idleFor(900);
        assertTrue(draw.isFinishing());
        assertEquals("已存入：200.00", text(detail.getWindow().getDecorView(), R.id.existing_money));
    }

    /** Deleting a deposit from its edit screen takes its amount off the saved total the detail shows. */
    @Test
    public void deleteDepositFromEditScreen() throws Exception {
        launch();
        Wish wish = storeWish("相机", 1000);
        storeDeposit(wish, 300);
        storeDeposit(wish, 200);
        WishRecordActivity record = openWishList();
        row(page(record, 0), 0).performClick();
        idle();
        WishDetailActivity detail = startNext(WishDetailActivity.class);
        assertEquals("已存入：500.00", text(detail.getWindow().getDecorView(), R.id.existing_money));
        // Clicking the row's area reveals its edit control, and the 500 ms of looper time let that
        // finish; the row is fetched again after the layout changes.
        chargeRow(detail).findViewById(R.id.click_area).performClick();
        idleFor(500);
        chargeRow(detail).findViewById(R.id.charge_edit).performClick();
        idle();
        WishSaveMoneyActivity edit = startNext(WishSaveMoneyActivity.class);
        // Row 0 is the 200 deposit, the one stored second.
        assertEquals("200.00", text(edit.getWindow().getDecorView(), R.id.money));
        click(edit, R.id.delete_charge);
        // The delete asks for confirmation, and only the positive button removes the charge.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        idle();
        clock.advanceTimeBy(2, TimeUnit.SECONDS);
        idleFor(1200);
        assertTrue(edit.isFinishing());
        assertEquals(1, charges(wish).size());
        // 500 saved minus the deleted 200 leaves 300, with one charge left.
        assertEquals(300, saved(wish), 0.001);
        assertEquals("已存入：300.00", text(detail.getWindow().getDecorView(), R.id.existing_money));
    }

    private static View chargeRow(WishDetailActivity detail) {
        ListView list = (ListView) detail.findViewById(R.id.wish_charge_list);
        // Without a measure and layout pass the ListView creates no child views, so getChildAt
        // would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1800);
        return list.getChildAt(0);
    }
}

/*
 * Saves a wish up to its target, then checks that finishing it from its detail stores status 1
 * with an end date, switches the detail to its finished state and moves the row onto the list's
 * second page.
 */
package com.lormevio.accounting.wish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.Wish;
import com.lormevio.accounting.jz.WishDetailActivity;
import com.lormevio.accounting.jz.WishRecordActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class WishFinishTest extends WishTestSupport {

    /**
     * A wish whose savings reached the target: its detail offers 完成心愿, which marks it finished;
     * the list then shows it on the finished page.
     */
    @Test
    public void finishReachedWish() throws Exception {
        launch();
        Wish wish = storeWish("手表", 800);
        // Saving exactly the 800 target is enough to show the finish button on the detail.
        storeDeposit(wish, 800);
        WishRecordActivity record = openWishList();
        row(page(record, 0), 0).performClick();
        idle();
        WishDetailActivity detail = startNext(WishDetailActivity.class);
        View root = detail.getWindow().getDecorView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.fl_wish_done).getVisibility());
        click(detail, R.id.wish_done);

        assertEquals("心愿已完成", ShadowToast.getTextOfLatestToast());
        // The stored wish is read again after the click, so the status and end date come from the
        // database.
        Wish stored = wishes().get(0);
        assertEquals(1, stored.getStatus());
        assertNotNull(stored.getEndDate());
        // The same detail root is read after the click, so the detail refreshes in place; editing
        // turns into deleting and saving is hidden.
        assertEquals("已完成", text(root, R.id.wish_status));
        assertEquals("删除", text(root, R.id.edit_wish));
        assertEquals(View.GONE, root.findViewById(R.id.draw_save_money).getVisibility());
        // Page index 1 is the finished page; page 0 holds the wishes still under way.
        View row = row(page(record, 1), 0);
        assertEquals("手表", text(row, R.id.wish_name));
        assertEquals("已完成", text(row, R.id.wish_status));
    }
}

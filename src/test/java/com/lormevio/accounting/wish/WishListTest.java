/*
 * Drives the wish screens through the UI: creating a wish from the More tab with a bundled
 * picture, refusing bad input, and editing the target from the detail. Wishes and deposits are
 * seeded or read back through WishTestSupport, and each test checks both the stored Wish and the
 * text the list or detail shows.
 */
package com.lormevio.accounting.wish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.Wish;
import com.lormevio.accounting.jz.AddWishActivity;
import com.lormevio.accounting.jz.WishDetailActivity;
import com.lormevio.accounting.jz.WishImageSelectActivity;
import com.lormevio.accounting.jz.WishRecordActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class WishListTest extends WishTestSupport {

    /**
     * More tab → 心愿存钱 with no wish shows the empty page; 添加心愿 with a name, target and a bundled
     * picture stores the wish, and the list then shows it on the active page.
     */
    @Test
    public void createWishWithImageFromMoreTab() throws Exception {
        launch();
        WishRecordActivity record = openWishList();
        assertEquals(View.VISIBLE, record.findViewById(R.id.wish_empty_container).getVisibility());
        click(record, R.id.tv_add_wish);
        AddWishActivity add = startNext(AddWishActivity.class);
        click(add, R.id.ll_wish_image);
        // The picture screen is started for a result, so the test starts it by hand with the
        // recorded intent and later feeds its result back to the add screen.
        Intent pick = shadowOf(app()).getNextStartedActivity();
        WishImageSelectActivity images = start(WishImageSelectActivity.class, pick);
        // Picking the row at index 2 is what makes wish_image_def_two the stored image name.
        row((RecyclerView) images.findViewById(R.id.image_list), 2).performClick();
        idle();
        assertTrue(images.isFinishing());
        // Robolectric does not deliver the picker's result by itself; without this the add screen
        // would keep no picture.
        shadowOf(add).receiveResult(pick, shadowOf(images).getResultCode(), shadowOf(images).getResultIntent());
        idle();
        type(add, R.id.wish_name, "去旅行");
        type(add, R.id.wish_money, "3000");
        click(add, R.id.save);

        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertTrue(add.isFinishing());
        List<Wish> stored = wishes();
        assertEquals(1, stored.size());
        Wish wish = stored.get(0);
        assertEquals("去旅行", wish.getWishName());
        assertEquals(3000, wish.getWishMoney(), 0.001);
        assertEquals("wish_image_def_two", wish.getWishImage());
        assertEquals(Wish.STATUS_UNDERWAY, wish.getStatus());

        assertEquals(View.VISIBLE, record.findViewById(R.id.wish_list_container).getVisibility());
        View row = row(page(record, 0), 0);
        assertEquals("去旅行", text(row, R.id.wish_name));
        // The list shows the target with two decimals, 3000 as 3000.00.
        assertEquals("目标金额：3000.00", text(row, R.id.target_money));
    }

    /** An empty name and then a zero target are refused; nothing is stored. */
    @Test
    public void emptyNameAndZeroTargetAreRefused() throws Exception {
        launch();
        WishRecordActivity record = openWishList();
        click(record, R.id.tv_add_wish);
        AddWishActivity add = startNext(AddWishActivity.class);
        // The name is checked before the amount: with an amount of 100 but no name the name
        // message appears, and once a name is typed a 0 amount gives the amount message.
        type(add, R.id.wish_money, "100");
        click(add, R.id.save);
        assertEquals("请输入心愿名称", ShadowToast.getTextOfLatestToast());
        type(add, R.id.wish_name, "相机");
        type(add, R.id.wish_money, "0");
        click(add, R.id.save);
        assertEquals("请输入有效的金额", ShadowToast.getTextOfLatestToast());
        // A refused save keeps the screen open and stores nothing.
        assertFalse(add.isFinishing());
        assertEquals(0, wishes().size());
    }

    /** A wish's row opens its detail; 编辑 there changes the target, which the detail then shows. */
    @Test
    public void editWishFromDetail() throws Exception {
        launch();
        Wish wish = storeWish("相机", 5000);
        storeDeposit(wish, 1200);
        WishRecordActivity record = openWishList();
        row(page(record, 0), 0).performClick();
        idle();
        WishDetailActivity detail = startNext(WishDetailActivity.class);
        View root = detail.getWindow().getDecorView();
        assertEquals("相机", text(root, R.id.wish_name));
        assertEquals("进行中", text(root, R.id.wish_status));
        assertEquals("已存入：1200.00", text(root, R.id.existing_money));
        assertEquals("编辑", text(root, R.id.edit_wish));

        click(detail, R.id.edit_wish);
        AddWishActivity edit = startNext(AddWishActivity.class);
        // The edit screen opens prefilled with the target formatted to two decimals.
        assertEquals("5000.00", text(edit.getWindow().getDecorView(), R.id.wish_money));
        type(edit, R.id.wish_money, "6000");
        click(edit, R.id.save);

        Wish stored = wishes().get(0);
        assertEquals(6000, stored.getWishMoney(), 0.001);
        // After the edit the stored operation type is 1.
        assertEquals(1, stored.getOperationType());
        // The detail opened earlier shows the new target, so it reloads when the edit screen
        // saves.
        assertEquals("目标金额：6000.00", text(root, R.id.target_money));
    }
}

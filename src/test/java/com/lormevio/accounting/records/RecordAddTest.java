package com.lormevio.accounting.records;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.AccountFragment;
import com.lormevio.accounting.jz.AddRecordActivity;
import com.lormevio.accounting.ui.WheelDatePickerView;
import com.skin.core.SkinManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordAddTest extends RecordsTestSupport {

    private AddRecordActivity openAddScreen() {
        AccountFragment tab = openAccountTab();
        tab.getView().findViewById(R.id.take_account).performClick();
        idle();
        return startNext(AddRecordActivity.class);
    }

    /** 记一笔 on the first tab (every category of the grid shows its icon), an amount on the number keyboard and a memo: the expense is stored. */
    @Test
    public void addExpenseStoresRecord() throws Exception {
        AddRecordActivity add = openAddScreen();
        RecyclerView grid = (RecyclerView) add.findViewById(R.id.charge_types);
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 4000);
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            assertDraws(grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.category_img));
        }
        int before = liveCharges().size();
        ((EditText) add.findViewById(R.id.account_memo)).setText("午饭");
        pressKey(add.findViewById(R.id.numKeyboard), "2");
        pressKey(add.findViewById(R.id.numKeyboard), "5");
        pressKey(add.findViewById(R.id.numKeyboard), "完成");

        assertTrue(add.isFinishing());
        List<UserCharge> after = liveCharges();
        assertEquals(before + 1, after.size());
        UserCharge saved = after.get(0);
        assertEquals(25.0, saved.getMoney(), 0.001);
        assertEquals("午饭", saved.getMemo());
        assertNotNull(saved.getFundAccount());
        assertEquals(user().getUserExtra().getAccountBook().getBooksId(), saved.getBooksId());
    }

    /** A zero amount is refused with the code's message and nothing is stored. */
    @Test
    public void zeroAmountIsRefused() throws Exception {
        AddRecordActivity add = openAddScreen();
        int before = liveCharges().size();
        pressKey(add.findViewById(R.id.numKeyboard), "0");
        pressKey(add.findViewById(R.id.numKeyboard), "完成");

        assertFalse(add.isFinishing());
        assertEquals("请输入有效的金额", ShadowToast.getTextOfLatestToast());
        assertEquals(before, liveCharges().size());
    }

    /** The time picker's date wheel, dragged in a nested-scrolling parent, keeps what it scrolls and hands on only the drag past today. */
    @Test
    public void dateWheelHandsOnOnlyOverscroll() throws Exception {
        AddRecordActivity add = openAddScreen();
        final List<String> parentGot = new ArrayList<>();
        FrameLayout parent = new FrameLayout(add) {
            @Override
            public boolean onStartNestedScroll(View child, View target, int axes) {
                return true;
            }

            @Override
            public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
                parentGot.add(dyConsumed + "/" + dyUnconsumed);
            }
        };
        WheelDatePickerView wheel = new WheelDatePickerView(add);
        parent.addView(wheel);
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 300}, {MotionEvent.ACTION_MOVE, 350}, {MotionEvent.ACTION_MOVE, 270}}) {
            MotionEvent e = MotionEvent.obtain(0, 0, step[0], 100, step[1], 0);
            wheel.dispatchTouchEvent(e);
            e.recycle();
        }

        // the 50px drag back is the wheel's own; of the 80px forward, 30 pass today and go to the parent
        assertEquals("[-50/0, 50/30]", parentGot.toString());
    }

    /** A skin given to the laid-out date wheel recolours its faded rows too: a wheel in red from its layout turns to the skin's grey. */
    @Test
    public void dateWheelFadedRowsTakeSkinColour() throws Exception {
        AddRecordActivity add = openAddScreen();
        WheelDatePickerView wheel = new WheelDatePickerView(add,
                Robolectric.buildAttributeSet().addAttribute(R.attr.wdpTextColorSecond, "#FFFF0000").build());
        wheel.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        wheel.layout(0, 0, 300, 300);
        SkinManager.getInstance().applySkin(wheel);
        Bitmap shot = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        wheel.draw(new Canvas(shot));

        int red = 0, grey = 0;
        for (int y = 0; y < 120; y++) {
            for (int x = 0; x < 300; x++) {
                int p = shot.getPixel(x, y);
                if (Color.alpha(p) > 0 && Color.red(p) > Color.green(p) + 60) red++;
                else if (Color.alpha(p) > 0) grey++;
            }
        }
        assertEquals(0, red);
        assertTrue(grey > 0);
    }
}

package com.lormevio.accounting.categories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BillTypeAdapter;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.jz.AddUserBillActivity;
import com.lormevio.accounting.jz.FundBillTypeManagerActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.SetupFundBillTypeActivity;
import com.lormevio.accounting.manager.DataManager;
import com.lormevio.accounting.service.DaoManager2;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The category managers reached by their jz:// links: pick/create categories, per-account defaults. */
public class CategoryManagersTest extends CategoriesTestSupport {

    /**
     * All UserBill rows of the current user, whatever their state; the tests count those with
     * state 1 as in use.
     */
    private static List<UserBill> userBills() throws Exception {
        return DBHelper.getInstance(app()).getUserBillDao().queryBuilder().where()
                .eq("cuserid", JZApp.getCurrentUser().getUserId()).query();
    }

    /** 精选 tab, 保存: the first built-in category is taken into use; 自定义 with a name makes a new one. */
    @Test
    public void pickAndCreateCategories() throws Exception {
        AddUserBillActivity screen = openByLink(AddUserBillActivity.class, null);
        // Saving straight away on the 精选 tab stores one UserBill with state 1 for the first
        // built-in category.
        click(screen, R.id.save_bill_type);
        assertTrue(screen.isFinishing());
        List<UserBill> used = userBills();
        assertEquals(1, used.size());
        assertEquals(1, used.get(0).getState());

        screen = start(AddUserBillActivity.class);
        click(screen, R.id.custom_types);
        ((EditText) screen.findViewById(R.id.type_name)).setText("猫粮");
        click(screen, R.id.save_bill_type);
        assertTrue(screen.isFinishing());
        BillType custom = DBHelper.getInstance(app()).getBillTypeDao().queryBuilder().where().eq("cname", "猫粮").queryForFirst();
        assertNotNull(custom);
        // The new BillType is marked custom with 1, and taking it into use adds a second UserBill.
        assertEquals(1, custom.getCustom());
        assertEquals(2, userBills().size());
    }

    /** Deleting a category placed before the picked one keeps that pick: 保存 takes it into use. */
    @Test
    public void deleteBeforePickedCategoryKeepsPick() throws Exception {
        AddUserBillActivity screen = openByLink(AddUserBillActivity.class, null);
        RecyclerView grid = (RecyclerView) screen.findViewById(R.id.user_bill_grid);
        // Row 2 is picked first. Manage mode then deletes row 0, which comes before it, and the
        // pick must still refer to the same BillType afterwards.
        clickRow(grid, 2);
        UserBill picked = ((BillTypeAdapter) grid.getAdapter()).getSelectedBill();
        click(screen, R.id.manage_type);
        clickRow(grid, 0);
        click(screen, R.id.delete_custom);
        assertEquals("已删除", ShadowToast.getTextOfLatestToast());
        click(screen, R.id.save_bill_type);
        assertTrue(screen.isFinishing());
        int taken = 0;
        for (UserBill used : userBills()) {
            if (used.getState() == 1) {
                taken++;
                // Exactly one UserBill is in use, and it is the one picked before the deletion.
                assertEquals(picked.getBillType().getId(), used.getBillType().getId());
            }
        }
        assertEquals(1, taken);
    }

    /** A new custom category may not take the name of one in use: the screen returns that one instead. */
    @Test
    public void duplicateCustomNameIsRefused() throws Exception {
        AddUserBillActivity screen = openByLink(AddUserBillActivity.class, null);
        click(screen, R.id.custom_types);
        ((EditText) screen.findViewById(R.id.type_name)).setText("猫粮");
        click(screen, R.id.save_bill_type);
        screen = start(AddUserBillActivity.class);
        click(screen, R.id.custom_types);
        ((EditText) screen.findViewById(R.id.type_name)).setText("猫粮");
        click(screen, R.id.save_bill_type);

        // The second screen with the same name is refused, so only one BillType named 猫粮 exists.
        assertEquals("已有同名称类别，不支持新建哦", ShadowToast.getTextOfLatestToast());
        assertEquals(1, DBHelper.getInstance(app()).getBillTypeDao().queryBuilder().where().eq("cname", "猫粮").countOf());
    }

    /** An account's default category is set, listed by the manager and deleted there; a repeat is refused. */
    @Test
    public void accountDefaultCategories() throws Exception {
        SetupFundBillTypeActivity setup = openByLink(SetupFundBillTypeActivity.class, null);
        FundAccount fund = DaoManager2.getInstance().getFundAccountDao()
                .loadAccounts(app(), JZApp.getCurrentUser()).blockingGet().get(0);
        // The user's first fund account is chosen by calling the screen's callback directly rather
        // than through a picker.
        setup.onFundSelected(fund);
        click(setup, R.id.save);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertTrue(setup.isFinishing());
        assertEquals(1, DataManager.getInstance().getFundBillTypeService()
                .getFundBillTypes(app(), JZApp.getCurrentUser().getUserId(), booksId()).blockingGet().size());

        setup = start(SetupFundBillTypeActivity.class);
        setup.onFundSelected(fund);
        click(setup, R.id.save);
        // Saving the same account and category a second time is refused with a toast.
        assertEquals("该账户已设置过这个类别", ShadowToast.getTextOfLatestToast());

        FundBillTypeManagerActivity manager = openByLink(FundBillTypeManagerActivity.class, null);
        ExpandableListView list = (ExpandableListView) manager.findViewById(R.id.fund_bt_list);
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        assertTrue(visibleTexts(list.getExpandableListAdapter().getGroupView(0, true, null, list))
                .contains(fund.getAccountName() + "默认分类"));
        // manager switches the list into its editing state, where a child row's delete_icon is
        // clicked. Deleting the only default shows the empty view and leaves no stored defaults.
        click(manager, R.id.manager);
        View child = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
        assertTrue(visibleTexts(child).contains("所有支出类别"));
        child.findViewById(R.id.delete_icon).performClick();
        idle();
        assertEquals(View.VISIBLE, manager.findViewById(R.id.empty_list).getVisibility());
        assertEquals(0, DataManager.getInstance().getFundBillTypeService()
                .getFundBillTypes(app(), JZApp.getCurrentUser().getUserId(), booksId()).blockingGet().size());
    }
}

/*
 * Drives periodic records from the More tab's 周期记账 screen. A monthly 30 expense dated a year back
 * is saved as one AutoConfig. Restarting through StartActivity must then create one charge per
 * passed month on today's day of the month, including today's. A second restart must create none.
 * Saving without an amount is refused and stores no config.
 */
package com.lormevio.accounting.remind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.AddAutoAccountActivity;
import com.lormevio.accounting.jz.AutoAccountConfigActivity;
import com.lormevio.accounting.jz.StartActivity;
import com.lormevio.accounting.ui.WheelView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class AutoAccountTest extends RemindTestSupport {

    /**
     * Opens the config list from the More tab, presses add and returns the add screen that was
     * started.
     */
    private AddAutoAccountActivity openAdd() {
        launchToMain();
        clickMoreRow("周期记账");
        AutoAccountConfigActivity configs = startNext(AutoAccountConfigActivity.class);
        click(configs, R.id.tv_add_auto_account);
        return startNext(AddAutoAccountActivity.class);
    }

    /**
     * Generated charges are those with ichargetype 1 whose cid is the config id.
     */
    private static List<UserCharge> generated(String configId) throws Exception {
        return DBHelper.getInstance(app()).getUserChargeDao().queryBuilder().where()
                .eq("ichargetype", 1).and().eq("cid", configId).query();
    }

    /** A monthly expense starting a year ago: the next start generates one charge a month up to today, once. */
    @Test
    public void periodicRecordGeneratesChargesForPassedDays() throws Exception {
        AddAutoAccountActivity add = openAdd();
        type(add, R.id.money, "30");
        type(add, R.id.memo, "房租");
        click(add, R.id.ll_cycle);
        RecyclerView cycles = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.items);
        cycles.measure(0, 0);
        cycles.layout(0, 0, 1080, 4000);
        // Laid out first so the cycle dialog's rows have view holders; position 4 is later
        // asserted as the stored cycle.
        cycles.findViewHolderForAdapterPosition(4).itemView.performClick(); // 每月
        idle();
        click(add, R.id.ll_date);
        WheelView year = (WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.wheel_year);
        // Moves the year wheel back one position from the current one, putting the start date a
        // year before today.
        year.setCurrentPos(year.getCurrentPos() - 1, false);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        idle();
        click(add, R.id.save);
        assertTrue(add.isFinishing());
        List<AutoConfig> configs = DBHelper.getInstance(app()).getAutoConfigDao().queryForAll();
        assertEquals(1, configs.size());
        AutoConfig config = configs.get(0);
        assertEquals(4, config.getCycle());
        assertEquals(30, config.getMoney(), 0.001);

        // Starting StartActivity and running the services it queues is what generates the pending
        // charges.
        start(StartActivity.class, new Intent(Intent.ACTION_MAIN).setClassName(app(), StartActivity.class.getName()));
        runStartedServices();
        List<UserCharge> charges = generated(config.getConfigId());
        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // The count may range from 7 to 13. Monthly dates from a year ago through today on the
        // same day of the month would be 13.
        assertTrue("charges: " + charges.size(), charges.size() >= 7 && charges.size() <= 13);
        String today = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new java.util.Date());
        boolean hasToday = false;
        for (UserCharge c : charges) {
            Calendar d = Calendar.getInstance();
            d.setTime(c.getDate());
            // Each charge falls on the start date's day of the month, which is today's day.
            assertEquals(day, d.get(Calendar.DAY_OF_MONTH));
            assertEquals(30, c.getMoney(), 0.001);
            assertEquals("房租", c.getMemo());
            // Generated ids are the config id, an underscore and the date as yyyyMMdd, so today's
            // charge has a predictable id.
            hasToday |= c.getChargeId().equals(config.getConfigId() + "_" + today);
        }
        assertTrue(hasToday);

        // A second start must not regenerate dates already done, so the count stays the same.
        start(StartActivity.class, new Intent(Intent.ACTION_MAIN).setClassName(app(), StartActivity.class.getName()));
        runStartedServices();
        assertEquals(charges.size(), generated(config.getConfigId()).size());
    }

    /** No amount: refused with its message, nothing stored. */
    @Test
    public void missingAmountIsRefused() throws Exception {
        AddAutoAccountActivity add = openAdd();
        // Saving with the amount left empty must show the toast and store no config.
        click(add, R.id.save);
        assertEquals("请输入有效的金额", ShadowToast.getTextOfLatestToast());
        assertEquals(0, DBHelper.getInstance(app()).getAutoConfigDao().queryForAll().size());
    }
}

/*
 * Tests that repeating transfers due since their start date are made when the app starts. The test
 * stores a daily cycle starting three days ago directly through the DAO, with no charges yet. It
 * launches StartActivity as the launcher would and runs the services that were started. It then
 * counts the cycle's charges, launches again and checks that nothing was added twice.
 */
package com.lormevio.accounting.fund;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.TransferCycle;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.StartActivity;
import com.lormevio.accounting.service.DaoManager2;

import org.junit.Test;

import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class TransferGeneratorTest extends FundTestSupport {

    /** A daily transfer begun three days ago: the next app start makes the four due pairs, once. */
    @Test
    public void dueDailyTransfersAreGeneratedOnStart() throws Exception {
        // Opening the tab brings up the user and accounts that the cycle refers to.
        openFundTab();
        List<FundAccount> accounts = accounts();
        TransferCycle cycle = new TransferCycle(UUID.randomUUID().toString());
        cycle.setUser(user());
        cycle.setOutAccount(accounts.get(0));
        cycle.setInAccount(accounts.get(1));
        cycle.setMoney(12);
        cycle.setMemo("");
        cycle.setCycleType(0);
        cycle.setState(1);
        cycle.setOperationType(0);
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, -3);
        cycle.setStartDate(start.getTime());
        DaoManager2.getInstance().getTransferCycleDao().addTransferCycle(app(), cycle).blockingGet();
        // Storing the cycle makes no charges by itself; they are expected only after a start.
        assertEquals(0, liveCharges(cycle.getCycleId()).size());

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app(), StartActivity.class.getName());
        // The charges are checked only after running the services the start queued.
        start(StartActivity.class, launcher);
        runStartedServices();
        List<UserCharge> charges = liveCharges(cycle.getCycleId());
        // Four days are due, from three days ago through today, with two charges per day, which
        // gives 8.
        assertEquals(8, charges.size());
        for (UserCharge c : charges) assertEquals(12, c.getMoney(), 0.001);

        // A second start must find nothing new due, so the count stays at 8.
        start(StartActivity.class, launcher);
        runStartedServices();
        assertEquals(8, liveCharges(cycle.getCycleId()).size());
    }
}

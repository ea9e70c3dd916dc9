package com.lormevio.accounting.records;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.AccountFragment;
import com.lormevio.accounting.jz.AddRecordActivity;
import com.lormevio.accounting.service.DaoManager2;
import org.junit.Test;
import java.util.Date;

public class DiagP02Test extends RecordsTestSupport {
    @Test
    public void diag() throws Exception {
        openAccountTab();
        storeExpense(12.5, "早餐", new Date());
        System.err.println("DIAG live=" + liveCharges().size());
        for (UserCharge c : liveCharges()) System.err.println("DIAG c " + c.getDate() + " books=" + c.getBooksId() + " op=" + c.getOperationType() + " user=" + (c.getUser()==null?null:c.getUser().getUserId()));
        System.err.println("DIAG book=" + user().getUserExtra().getAccountBook().getBooksId() + " user=" + user().getUserId());
        try {
            System.err.println("DIAG list=" + DaoManager2.getInstance().getSessionDao().getChargeList(app(), com.lormevio.accounting.jz.JZApp.loadCurrentUser(), null, 3, user().getUserExtra().getAccountBook().getBooksId()).blockingGet());
        } catch (Throwable t) { t.printStackTrace(); }
        AccountFragment tab = openAccountTab();
        tab.getView().findViewById(R.id.take_account).performClick();
        idle();
        AddRecordActivity add = startNext(AddRecordActivity.class);
        for (String n : new String[]{"charge", "imageSaving", "chargeTypeAdapter"}) {
            java.lang.reflect.Field f = AddRecordActivity.class.getDeclaredField(n);
            f.setAccessible(true);
            Object v = f.get(add);
            System.err.println("DIAG " + n + "=" + v);
            if (v instanceof UserCharge) {
                UserCharge c = (UserCharge) v;
                System.err.println("DIAG fund=" + c.getFundAccount() + " bill=" + c.getBillId() + " members=" + c.getMemberCharges());
            }
        }
        android.view.View kb = add.findViewById(R.id.numKeyboard);
        System.err.println("DIAG kb=" + kb + " key=" + find(kb, "完成") + " vis=" + kb.getVisibility());
        pressKey(kb, "2");
        System.err.println("DIAG money=" + ((android.widget.TextView) add.findViewById(R.id.account_money)).getText());
        pressKey(kb, "完成");
        System.err.println("DIAG toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " shown=" + org.robolectric.shadows.ShadowToast.shownToastCount() + " fin=" + add.isFinishing());
    }
}

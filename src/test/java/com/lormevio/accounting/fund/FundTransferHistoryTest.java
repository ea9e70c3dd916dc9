/*
 * Tests editing a saved transfer from the transfer record list. It first saves a one-off transfer
 * of 60 from the fund tab and returns to the main screen. It then reopens the transfer screen,
 * goes to the records and opens the transfer. After changing the amount to 75, it checks that both
 * stored charges of the pair were updated.
 */
package com.lormevio.accounting.fund;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.FundTransferActivity;
import com.lormevio.accounting.jz.FundTransferDetailActivity;
import com.lormevio.accounting.jz.FundTransferRecordActivity;

import org.junit.Test;

import java.util.List;

public class FundTransferHistoryTest extends FundTestSupport {

    /** Transfer record list, tap the transfer, change its amount: both charges of the pair take it. */
    @Test
    public void editTransferFromHistory() throws Exception {
        com.lormevio.accounting.jz.FundFragment fund = openFundTab();
        fund.getView().findViewById(R.id.btn_transform).performClick();
        idle();
        FundTransferActivity transfer = startNext(FundTransferActivity.class);
        type(transfer, R.id.transfer_money, "60");
        click(transfer, R.id.transfer_ok);
        // Saving is followed by a start of MainActivity, which is taken here before the transfer
        // screen is opened again.
        startNext(com.lormevio.accounting.jz.MainActivity.class);

        fund.getView().findViewById(R.id.btn_transform).performClick();
        idle();
        transfer = startNext(FundTransferActivity.class);
        click(transfer, R.id.transfer_record);
        FundTransferRecordActivity records = startNext(FundTransferRecordActivity.class);
        RecyclerView list = (RecyclerView) records.findViewById(R.id.fund_transfer_data);
        // If row 0 does not have view type 0, the transfer is taken to be in row 1.
        int row = list.getAdapter().getItemViewType(0) == 0 ? 0 : 1;
        holderAt(list, row).itemView.performClick();
        idle();
        FundTransferDetailActivity detail = startNext(FundTransferDetailActivity.class);
        // The detail first shows the saved amount of 60 with two decimals.
        assertEquals("60.00", ((android.widget.TextView) detail.findViewById(R.id.transfer_money)).getText().toString());
        type(detail, R.id.transfer_money, "75");
        click(detail, R.id.transfer_save);

        // Selects the charges with ichargetype 5 that are not marked with operatortype 2. Exactly
        // two, both carrying the new amount, are expected.
        List<UserCharge> pair = DBHelper.getInstance(app()).getUserChargeDao().queryBuilder().where()
                .eq("ichargetype", 5).and().ne("operatortype", 2).query();
        assertEquals(2, pair.size());
        for (UserCharge c : pair) assertEquals(75, c.getMoney(), 0.001);
    }
}

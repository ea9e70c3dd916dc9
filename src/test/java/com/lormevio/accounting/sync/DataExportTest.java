/*
 * Tests the data-export screen under settings. A valid address sends the logged-in user's records
 * through the test backend's outbox and is saved on the user. An empty or malformed address is
 * refused with a toast. The outbox entry is checked as one pipe-separated string of address, user
 * id, start date, end date and a last field.
 */
package com.lormevio.accounting.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.DataExportActivity;
import com.lormevio.accounting.jz.JZApp;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DataExportTest extends SyncTestSupport {

    private DataExportActivity openExport() throws Exception {
        launchToMain();
        return open(openSetup(), R.id.setup_export, DataExportActivity.class);
    }

    /** 设置 → 数据导出: the synced records of today are sent to the typed address, which is remembered. */
    @Test
    public void exportSendsRecordsByMail() throws Exception {
        launchToMain();
        String userId = loginAs("13900000031", "abc123");
        // The record is synced before the export, so the backend holds one record for today.
        storeExpense(8, "导出");
        JZApp.scheduleSync();
        idleFor(5000);
        runStartedServices();
        DataExportActivity export = open(openSetup(), R.id.setup_export, DataExportActivity.class);
        ((EditText) export.findViewById(R.id.email_address)).setText("me@example.com");
        click(export, R.id.commit);

        // Both dates in the expected entry are today, formatted as yyyy-MM-dd.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
        // The whole outbox is the failure message, so a mismatch shows what was actually sent.
        assertTrue(server.getOutbox().toString(), server.getOutbox().contains("me@example.com|" + userId + "|" + today + "|" + today + "|1"));
        assertEquals("数据已导出，请稍后检查您的邮箱！", ShadowToast.getTextOfLatestToast());
        assertTrue(export.isFinishing());
        // The typed address is stored as the user's last email.
        assertEquals("me@example.com", JZApp.loadCurrentUser().getUserExtra().getLastEmail());
    }

    /** An empty or malformed address is refused before anything is sent. */
    @Test
    public void badAddressIsRefused() throws Exception {
        DataExportActivity export = openExport();
        // The outbox size is noted first; the same size at the end shows neither refused attempt
        // sent anything.
        int sent = server.getOutbox().size();
        EditText address = (EditText) export.findViewById(R.id.email_address);
        address.setText("");
        click(export, R.id.commit);
        assertEquals("请输入邮箱地址", ShadowToast.getTextOfLatestToast());
        // An address with no part after the domain name fails the format check.
        address.setText("me@example");
        click(export, R.id.commit);
        assertEquals("邮箱格式不正确", ShadowToast.getTextOfLatestToast());
        assertEquals(sent, server.getOutbox().size());
    }
}

/*
 * Exercises the data-clean screen reached from settings: clearing the cache, and formatting the
 * account's data behind a confirmation code. The code dialog shows a code in a text view and takes
 * it back through a row of one-digit boxes. shownCode reads the shown code and enterCode types it
 * back, so no test hard-codes a code. SyncTestSupport supplies login, record storage and the
 * backend checks.
 */
package com.lormevio.accounting.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.DataCleanActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DaoManager2;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

public class DataCleanTest extends SyncTestSupport {

    private DataCleanActivity openClean() {
        return open(openSetup(), R.id.setup_clean, DataCleanActivity.class);
    }

    /** Types the given code into the code dialog's boxes and presses 格式化. */
    private static void enterCode(Dialog dialog, String code) {
        ViewGroup boxes = (ViewGroup) dialog.findViewById(R.id.cv_code);
        int digit = 0;
        // Only EditText children of cv_code take a digit, in order. The code must have at least as
        // many characters as there are boxes, or charAt throws.
        for (int i = 0; i < boxes.getChildCount(); i++) {
            if (boxes.getChildAt(i) instanceof EditText) {
                ((EditText) boxes.getChildAt(i)).setText(String.valueOf(code.charAt(digit++)));
            }
        }
        dialog.findViewById(R.id.btn_del).performClick();
        // idle() runs the looper work the click posts before the caller checks anything.
        idle();
    }

    private static String shownCode(Dialog dialog) {
        // Spaces in the displayed code are removed, so "1 2 3 4" reads as "1234".
        return ((TextView) dialog.findViewById(R.id.tv_code)).getText().toString().replace(" ", "");
    }

    /** 清除数据 → 清理缓存: cached files are deleted and the size shows zero. */
    @Test
    public void cacheCleanDeletesCachedFiles() throws Exception {
        launchToMain();
        File cached = new File(app().getCacheDir(), "picasso-cache/img.bin");
        cached.getParentFile().mkdirs();
        // A 4096-byte file under the cache directory makes the shown cache size non-zero before
        // cleaning.
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[4096]);
        }
        DataCleanActivity clean = openClean();
        assertFalse("0kb".equals(((TextView) clean.findViewById(R.id.cache_data_size)).getText().toString()));
        click(clean, R.id.cache_clean);
        clickDialogButton(R.id.btn_negative); // 清理
        assertFalse(cached.exists());
        assertEquals("0kb", ((TextView) clean.findViewById(R.id.cache_data_size)).getText().toString());
    }

    /** 数据格式化 with the shown code: the account's records go, locally and on the backend; default data is made again. */
    @Test
    public void formatWipesLocalAndServerData() throws Exception {
        launchToMain();
        String userId = loginAs("13900000041", "abc123");
        String chargeId = storeExpense(20, "格式化").getChargeId();
        // scheduleSync queues a delayed sync. idleFor(5000) passes that delay and
        // runStartedServices runs the sync, so the row reaches the backend before the format.
        JZApp.scheduleSync();
        idleFor(5000);
        runStartedServices();
        assertTrue(serverHasRow("bk_user_charge", userId, chargeId));

        DataCleanActivity clean = openClean();
        click(clean, R.id.data_format);
        Dialog codeDialog = ShadowDialog.getLatestDialog();
        // The shown code is typed back unchanged, which is the accepted code.
        enterCode(codeDialog, shownCode(codeDialog));
        // The format work runs in a started service.
        runStartedServices();

        assertTrue(chargesWithMemo(userId, "格式化").isEmpty());
        assertFalse(serverHasRow("bk_user_charge", userId, chargeId));
        // After the wipe, default accounts exist again and the user is still logged in.
        assertFalse(DaoManager2.getInstance().getFundAccountDao().loadAccounts(app(), JZApp.getCurrentUser()).blockingGet().isEmpty());
        assertTrue(JZApp.getCurrentUser().isUserRegistered());
        assertEquals("数据已全部清空，如果您在其它设备上有登录此账户，请重新登录",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    /** A wrong code is refused: a new code is shown and nothing is deleted. */
    @Test
    public void wrongCodeIsRefused() throws Exception {
        launchToMain();
        storeExpense(5, "保留");
        DataCleanActivity clean = openClean();
        click(clean, R.id.data_format);
        Dialog codeDialog = ShadowDialog.getLatestDialog();
        String code = shownCode(codeDialog);
        // Raises the first digit by one modulo 10 and keeps the rest, so 4821 becomes 5821 and
        // 9821 wraps to 0821; the code is always wrong and keeps its length.
        String wrong = String.valueOf((Integer.parseInt(code.substring(0, 1)) + 1) % 10) + code.substring(1);
        enterCode(codeDialog, wrong);
        runStartedServices();
        assertEquals("验证码错误, 请重新输入", ShadowToast.getTextOfLatestToast());
        // The dialog stays open and the record stored before the attempt remains.
        assertTrue(codeDialog.isShowing());
        assertEquals(1, chargesWithMemo(JZApp.getCurrentUser().getUserId(), "保留").size());
    }
}

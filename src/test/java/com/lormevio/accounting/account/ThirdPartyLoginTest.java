/*
 * Checks that the QQ and WeChat buttons on the login screen each fail with a toast and leave the
 * guest signed in. The user id read before the taps is compared with the one read after them.
 */
package com.lormevio.accounting.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LoginsActivity;
import com.lormevio.accounting.jz.MainActivity;

import org.junit.Test;

public class ThirdPartyLoginTest extends AccountFlows {

    /** QQ and WeChat sign-in can't be had: each tap on the login screen reports the failure; the guest stays. */
    @Test
    public void qqAndWechatReportFailure() {
        MainActivity main = launchToMain();
        // Taken before any tap, so the end of the test can show that neither failed login replaced
        // the current user.
        String guestId = JZApp.getCurrentUser().getUserId();
        mineTab(main).getView().findViewById(R.id.mine_header).performClick();
        idle();
        LoginsActivity logins = startNext(LoginsActivity.class);
        idle();
        click(logins, R.id.login_qq);
        assertEquals("无法连接QQ，登录失败", lastToast());
        click(logins, R.id.login_weixin);
        assertEquals("无法连接微信，登录失败", lastToast());

        assertEquals(guestId, JZApp.getCurrentUser().getUserId());
        assertFalse(JZApp.getCurrentUser().isUserRegistered());
    }
}

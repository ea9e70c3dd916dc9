/*
 * Covers the unknown-phone path of the login screen: registration with an SMS code, resetting a
 * forgotten password, and the local password format check. RegisterNewFragment serves both
 * registration and 忘记密码; here they are told apart by its title text, and btn_register submits
 * both. Codes are read from the server's last SMS to the phone.
 */
package com.lormevio.accounting.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LoginsActivity;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.RegisterNewFragment;
import com.lormevio.accounting.service.DaoManager2;

import org.junit.Test;

public class RegisterTest extends AccountFlows {

    /** A new phone: 下一步 sends a code and opens 注册; code and password register the guest user under that phone. */
    @Test
    public void newPhoneRegistersWithSmsCode() {
        MainActivity main = launchToMain();
        String guestId = JZApp.getCurrentUser().getUserId();
        LoginsActivity logins = enterPhone(main, "13900000001");
        // For an unknown phone, 下一步 shows RegisterNewFragment instead of the password page, and
        // the server has issued a code.
        assertNotNull(logins.getSupportFragmentManager().findFragmentByTag(RegisterNewFragment.class.getName()));
        type(logins, R.id.et_code, server.getLastSmsCode("13900000001"));
        type(logins, R.id.et_pwd, "abc123");
        click(logins, R.id.btn_register);

        // Registration keeps the guest's id rather than creating a new one; the server account and
        // the current user both carry it.
        assertEquals(guestId, server.getAccountByMobile("13900000001").userId);
        User current = JZApp.getCurrentUser();
        assertEquals(guestId, current.getUserId());
        assertTrue(current.isUserRegistered());
        assertEquals("13900000001", DaoManager2.getInstance().getUserService().getUser(app(), guestId).blockingGet().getMobileNo());
    }

    /** 忘记密码 on the password page: a new code and password reset it, and the app logs in with it. */
    @Test
    public void forgottenPasswordIsResetAndLogsIn() {
        // The account is registered with old111 and reset to new222; the unchanged user id
        // afterwards shows the same account was logged in.
        String userId = server.registerAccount("13900000002", sent("old111"));
        MainActivity main = launchToMain();
        LoginsActivity logins = enterPhone(main, "13900000002");
        click(logins, R.id.btn_forget_pwd);
        assertEquals("忘记密码", ((android.widget.TextView) logins.getSupportFragmentManager()
                .findFragmentByTag(RegisterNewFragment.class.getName()).getView().findViewById(R.id.fragment_title)).getText().toString());
        type(logins, R.id.et_code, server.getLastSmsCode("13900000002"));
        type(logins, R.id.et_pwd, "new222");
        click(logins, R.id.btn_register);

        assertEquals(userId, JZApp.getCurrentUser().getUserId());
        assertTrue(JZApp.getCurrentUser().isUserRegistered());
    }

    /** An all-digit password is refused before anything is sent. */
    @Test
    public void allDigitPasswordIsRefused() {
        MainActivity main = launchToMain();
        LoginsActivity logins = enterPhone(main, "13900000003");
        type(logins, R.id.et_code, server.getLastSmsCode("13900000003"));
        type(logins, R.id.et_pwd, "123456");
        click(logins, R.id.btn_register);

        assertEquals("请输入6-15位字母、数字组合", lastToast());
        // No server account exists for the phone, so the refusal happened before any registration
        // reached the server.
        assertNull(server.getAccountByMobile("13900000003"));
    }
}

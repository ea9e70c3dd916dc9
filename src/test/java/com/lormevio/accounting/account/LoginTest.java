/*
 * Checks phone-and-password login against accounts registered on the server with the app's hash.
 * enterPhone drives the 更多 header to the login screen, where a known phone leads to
 * PhoneLoginFragment. The tests then assert on JZApp's current user, the stored user row and the
 * next started activity.
 */
package com.lormevio.accounting.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LoginsActivity;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.PhoneLoginFragment;
import com.lormevio.accounting.service.DaoManager2;

import org.junit.Test;

public class LoginTest extends AccountFlows {

    /** A registered phone: 下一步 opens the password page; the right password switches to that user and opens Main. */
    @Test
    public void phoneAndPasswordLogsIn() {
        String userId = server.registerAccount("13800000001", sent("abc123"));
        MainActivity main = launchToMain();
        LoginsActivity logins = enterPhone(main, "13800000001");
        // The last toast is put in the message, so a failure shows why the password page did not
        // appear.
        assertTrue("toast: " + lastToast(), logins.getSupportFragmentManager().findFragmentByTag(PhoneLoginFragment.class.getName()) != null);
        type(logins, R.id.et_pwd, "abc123");
        click(logins, R.id.btn_login);

        User current = JZApp.getCurrentUser();
        assertEquals(userId, current.getUserId());
        assertEquals("13800000001", current.getMobileNo());
        assertTrue(current.isUserRegistered());
        // The switch is also persisted: the stored row for that id carries the phone.
        User stored = DaoManager2.getInstance().getUserService().getUser(app(), userId).blockingGet();
        assertEquals("13800000001", stored.getMobileNo());
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    /** A wrong password is refused with the server's message; the guest user stays. */
    @Test
    public void wrongPasswordIsRefused() {
        server.registerAccount("13800000002", sent("abc123"));
        MainActivity main = launchToMain();
        // The guest's id is taken before the attempt, so the refusal can be checked against it.
        String guestId = JZApp.getCurrentUser().getUserId();
        LoginsActivity logins = enterPhone(main, "13800000002");
        type(logins, R.id.et_pwd, "abc999");
        click(logins, R.id.btn_login);

        assertEquals("账号或密码错误", lastToast());
        assertEquals(guestId, JZApp.getCurrentUser().getUserId());
        assertFalse(JZApp.getCurrentUser().isUserRegistered());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}

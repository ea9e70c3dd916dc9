/*
 * Opens the old-and-new password screen through a jump link passed to StartActivity, submits
 * changes and reads the verdict from the toast shown. submit counts toasts before the tap and
 * polls until a new one appears, since the reply arrives on another thread. After a successful
 * change, the user is logged out and LoginActivity is checked page by page. Its login, register
 * and forgotten-password fragments must show hinted fields and worded buttons inside the window.
 */
package com.lormevio.accounting.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.ChangePwdActivity;
import com.lormevio.accounting.jz.ForgetPwdFragment;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LoginActivity;
import com.lormevio.accounting.jz.LoginFragment;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.RegisterFragment;
import com.lormevio.accounting.jz.StartActivity;
import com.lormevio.accounting.util.Utility2;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** 修改密码 (old and new password); nothing in the app opens it, so a jz:// link does. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChangePwdTest extends AccountFlows {

    static ChangePwdActivity openByLink() {
        // StartActivity gets the link as ACTION_VIEW, goes on to MainActivity after the idle, and
        // MainActivity then starts ChangePwdActivity, so all three come off the queue in that
        // order.
        Uri link = Utility2.buildJumpUri(ChangePwdActivity.class, null);
        start(StartActivity.class, new Intent(Intent.ACTION_VIEW, link).setClassName(app(), StartActivity.class.getName()));
        runStartedServices();
        idleFor(2300);
        startNext(MainActivity.class);
        return startNext(ChangePwdActivity.class);
    }

    /** Fills the three fields, taps 确认, and waits for the toast (the server's answer comes on OkHttp's thread). */
    static String submit(ChangePwdActivity activity, String old, String pwd, String again) throws InterruptedException {
        type(activity, R.id.old_pwd, old);
        type(activity, R.id.new_pwd, pwd);
        type(activity, R.id.ensure_new_pwd, again);
        // The count is taken before the tap, so an earlier toast with the same text cannot end the
        // wait.
        int toasts = ShadowToast.shownToastCount();
        click(activity, R.id.make_sure_change);
        // Up to 1000 rounds of 10 ms, about 10 seconds; each round idles the main looper so a
        // callback posted from OkHttp's thread can show its toast. If no toast appears, the
        // previous toast's text is returned and the caller's assert fails on it.
        for (int i = 0; i < 1000 && ShadowToast.shownToastCount() == toasts; i++) {
            Thread.sleep(10);
            idle();
        }
        return lastToast();
    }

    /**
     * The new password replaces the old one on the server: the user is logged out, and on the login
     * screen the app then opens (its register and forgotten-password pages open from it) logs in with it.
     */
    @Test
    public void changedPasswordLogsInAgain() throws Exception {
        MainActivity main = launchToMain();
        String userId = loginAs(main, "13500000001", "abc123");
        ChangePwdActivity change = openByLink();

        assertEquals("密码修改成功", submit(change, "abc123", "xyz789", "xyz789"));
        // Started services are run before LoginActivity is taken from the queue, so work begun by
        // the logout has finished when the user is checked.
        runStartedServices();
        LoginActivity login = startNext(LoginActivity.class);
        assertFalse(JZApp.getCurrentUser().isUserRegistered());
        assertTrue(shown(login) instanceof LoginFragment);
        assertWorded((TextView) login.findViewById(R.id.log_in));
        assertWorded((TextView) login.findViewById(R.id.register));
        assertUsable(login, new int[]{R.id.login_phone, R.id.login_pwd},
                new int[]{R.id.login_submit, R.id.forget_pwd, R.id.login_qq, R.id.login_weixin});

        // The register and forgotten-password pages swap into the same fragment_container, so each
        // is checked while it is the shown fragment.
        tap(login.findViewById(R.id.register));
        assertTrue(shown(login) instanceof RegisterFragment);
        assertUsable(login, new int[]{R.id.login_phone, R.id.login_yzm, R.id.login_pwd}, new int[]{R.id.get_yzm, R.id.ok});
        tap(login.findViewById(R.id.log_in));
        tap(shown(login).getView().findViewById(R.id.forget_pwd));
        assertTrue(shown(login) instanceof ForgetPwdFragment);
        assertUsable(login, new int[]{R.id.login_phone, R.id.login_yzm, R.id.login_pwd}, new int[]{R.id.get_yzm, R.id.ok});
        // Back pops the forgotten-password page, leaving LoginFragment, whose login_phone and
        // login_pwd are typed into next.
        login.onBackPressed();
        idle();

        type(login, R.id.login_phone, "13500000001");
        type(login, R.id.login_pwd, "xyz789");
        // Cleared so the loop below waits for an activity started by this login, not by an earlier
        // step.
        shadowOf(app()).clearNextStartedActivities();
        tap(login.findViewById(R.id.login_submit));
        // Login finishes asynchronously, so the loop polls with peek, which leaves the queue
        // intact, until something starts. The assert then reads that activity.
        for (int i = 0; i < 1000 && shadowOf(app()).peekNextStartedActivity() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(userId, JZApp.getCurrentUser().getUserId());
    }

    /** The shown page's fields carry hints and its buttons words, all inside the window. */
    private static void assertUsable(LoginActivity login, int[] fields, int[] buttons) {
        View page = shown(login).getView();
        for (int id : fields) {
            TextView field = (TextView) page.findViewById(id);
            assertInWindow(field);
            // An empty hint fails, and so does a field outside the window.
            assertTrue(field.getHint().length() > 0);
        }
        for (int id : buttons) assertWorded((TextView) page.findViewById(id));
    }

    private static void assertWorded(TextView button) {
        assertInWindow(button);
        assertTrue(button.getText().length() > 0);
    }

    /** The fragment LoginActivity shows in its container. */
    private static Fragment shown(LoginActivity login) {
        return login.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Empty fields, digits only, a differing confirmation and a wrong old password are refused; the user stays. */
    @Test
    public void refusedChanges() throws Exception {
        MainActivity main = launchToMain();
        loginAs(main, "13500000002", "abc123");
        ChangePwdActivity change = openByLink();

        assertEquals("密码不能为空", submit(change, "", "xyz789", "xyz789"));
        // 123456 has six digits and no letter, so the format rule refuses it; in the next case,
        // xyz788 differs from xyz789 only in the confirmation.
        assertEquals("请输入6-15位字母、数字组合", submit(change, "abc123", "123456", "123456"));
        assertEquals("两次输入的密码不一致", submit(change, "abc123", "xyz789", "xyz788"));
        assertEquals("原密码错误", submit(change, "abc999", "xyz789", "xyz789"));
        // None of the four refusals logged the user out or closed the screen.
        assertTrue(JZApp.getCurrentUser().isUserRegistered());
        assertFalse(change.isFinishing());
    }
}

/*
 * Collects the UI steps the account tests share, all static and all acting on the app and server
 * from AppTestBase. loginAs registers the phone on the server with the hashed password and drives
 * the login pages. It then checks the current user and clears the started activities, so a test
 * continues from a clean queue. openSettings and enterPhone reach 更多 through mineTab, which picks
 * the tab fragment by its pager index.
 */
package com.lormevio.accounting.account;

import static org.junit.Assert.assertNotNull;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.lormevio.accounting.AppTestBase;
import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FragmentTabPagerAdapter;
import com.lormevio.accounting.jz.LoginsActivity;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.util.Utility2;

import org.robolectric.shadows.ShadowToast;

/** Steps the account tests share: launch to the main screen, open the login screen from 更多. */
abstract class AccountFlows extends AppTestBase {

    static final String SALT = "http://www.salt-host.example/";

    /** The password as the app sends it (hashed with the app's salt). */
    static String sent(String pwd) {
        // Accounts registered directly on the server get this hash of password plus SALT so that a
        // password typed in the app matches them; a different salt would make every login here
        // fail.
        return Utility2.computeHash(pwd + SALT, false);
    }

    static MainActivity launchToMain() {
        return launchToMainScreen();
    }

    /** The 更多 tab's fragment. */
    static Fragment mineTab(MainActivity main) {
        main.findViewById(R.id.me_layout).performClick();
        idle();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // Index 3 is taken as the 更多 tab. The tap and idle come first because callers use the
        // fragment's view right away.
        return ((FragmentTabPagerAdapter) pager.getAdapter()).getFragment(3);
    }

    /** 更多 → header (not logged in) → the login screen, phone entered, 下一步 tapped. */
    static LoginsActivity enterPhone(MainActivity main, String phone) {
        mineTab(main).getView().findViewById(R.id.mine_header).performClick();
        idle();
        LoginsActivity logins = startNext(LoginsActivity.class);
        idle();
        // Fails with a clear message if the login fragment never appeared, rather than with a
        // NullPointerException on the cast below.
        assertNotNull("login fragment not shown", logins.findViewById(R.id.et_phone));
        ((EditText) logins.findViewById(R.id.et_phone)).setText(phone);
        click(logins, R.id.btn_next_step);
        return logins;
    }

    /** Logs in through the phone and password pages; returns the logged-in user's id. */
    static String loginAs(MainActivity main, String phone, String pwd) {
        String userId = server.registerAccount(phone, sent(pwd));
        LoginsActivity logins = enterPhone(main, phone);
        type(logins, R.id.et_pwd, pwd);
        click(logins, R.id.btn_login);
        runStartedServices();
        org.junit.Assert.assertEquals(userId, com.lormevio.accounting.jz.JZApp.getCurrentUser().getUserId());
        // Clears what the login started, so a later startNext sees only the activity opened by the
        // next step.
        org.robolectric.Shadows.shadowOf(app()).clearNextStartedActivities();
        return userId;
    }

    /** Opens 更多 → 设置. */
    static com.lormevio.accounting.jz.SetupMoreActivity openSettings(MainActivity main) {
        mineTab(main).getView().findViewById(R.id.mine_setting).performClick();
        idle();
        return startNext(com.lormevio.accounting.jz.SetupMoreActivity.class);
    }

    static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        // Idling runs main-looper work queued by the text change before the next step.
        idle();
    }

    static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}

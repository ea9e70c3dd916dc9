package com.lormevio.accounting.engage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;

import com.lormevio.accounting.AppTestBase;
import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.MineMenuAdapter;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LoginsActivity;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.StartActivity;
import com.lormevio.accounting.util.Utility2;

import java.util.Collections;

/** Launch, log in through 更多, open a screen by its jz:// link, click a 更多 menu row. */
abstract class EngageSupport extends AppTestBase {

    /**
     * Set by launchMain and read by every helper that touches the 更多 tab; null before the launch.
     */
    protected MainActivity main;

    protected MainActivity launchMain() {
        main = launchToMainScreen();
        return main;
    }

    /** The 更多 tab, shown so that its content is built. */
    protected Fragment mineTab() {
        // The tab's fragment is only built after the click, so idle runs before the pager adapter
        // is asked for it. Page index 3 is the 更多 page.
        main.findViewById(R.id.me_layout).performClick();
        idle();
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) main.findViewById(R.id.pager);
        return ((com.lormevio.accounting.adapter.FragmentTabPagerAdapter) pager.getAdapter()).getFragment(3);
    }

    /** 更多 -> header -> phone and password pages; runs the services the login starts (sign-in among them). */
    protected String login(String phone, String pwd) {
        // The server account stores a hash of the password joined with a fixed salt string, so the
        // plain password typed below matches it. The returned id is what the login must yield.
        String userId = server.registerAccount(phone, Utility2.computeHash(pwd + "http://www.salt-host.example/", false));
        mineTab().getView().findViewById(R.id.mine_header).performClick();
        idle();
        // Takes the login screen from the activities the header click started; the phone page
        // comes first, then the password page on the same activity.
        LoginsActivity logins = startNext(LoginsActivity.class);
        ((EditText) logins.findViewById(R.id.et_phone)).setText(phone);
        click(logins, R.id.btn_next_step);
        ((EditText) logins.findViewById(R.id.et_pwd)).setText(pwd);
        click(logins, R.id.btn_login);
        runStartedServices();
        // Proves the login replaced the current user with the account registered above.
        assertEquals(userId, JZApp.getCurrentUser().getUserId());
        // Drops whatever the login queued, so the next startNext in a test meets only the screen
        // it opens.
        org.robolectric.Shadows.shadowOf(app()).clearNextStartedActivities();
        return userId;
    }

    /** The screen a jz:// link opens when handed to the launcher (as banners, widgets and notifications do). */
    protected <T extends Activity> T openByLink(Class<T> cls) {
        // The link carries no parameters and is addressed explicitly to StartActivity, the way an
        // outside sender would hand it over.
        Intent link = new Intent(Intent.ACTION_VIEW, Utility2.buildJumpUri(cls, Collections.<String, String>emptyMap()))
                .setClassName(app(), StartActivity.class.getName());
        start(StartActivity.class, link);
        runStartedServices();
        // Lets 2300 ms of looper time pass. After that, the main screen and then the linked screen
        // are expected, in that order.
        idleFor(2300);
        startNext(MainActivity.class);
        return startNext(cls);
    }

    /** Clicks the 更多 menu row with the given title. */
    protected void clickMenu(String title) {
        ListView list = (ListView) mineTab().getView().findViewById(R.id.mine_menu_list);
        MineMenuAdapter adapter = (MineMenuAdapter) list.getAdapter();
        // Searches the adapter's items by name and takes the first match; with no match it throws
        // an AssertionError naming the title.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (title.equals(adapter.getItems().get(i).getName())) {
                // A fresh row view is built with no recycled view and clicked, so the row's own
                // click handling runs.
                adapter.getView(i, null, list).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no menu row " + title);
    }

    /** 更多 -> 爱的鼓励. */
    protected com.lormevio.accounting.jz.LovePraiseActivity openPraise() {
        launchMain();
        clickMenu("爱的鼓励");
        return startNext(com.lormevio.accounting.jz.LovePraiseActivity.class);
    }

    /**
     * Fails with an assertion, not a cast or null error, when the id is missing from the activity.
     */
    protected static void type(Activity a, int id, String text) {
        EditText edit = (EditText) a.findViewById(id);
        assertNotNull(edit);
        edit.setText(text);
    }
}

package com.lormevio.accounting.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.lormevio.accounting.AppTestBase;
import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FragmentTabPagerAdapter;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LoginsActivity;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.StartActivity;
import com.lormevio.accounting.util.Utility2;

import org.robolectric.Shadows;

import java.util.Map;

/** Steps the community and ads tests share: launch, log in from 更多, open a jz:// link, read list rows. */
public abstract class CommunityTestSupport extends AppTestBase {

    public static MainActivity launchToMain() {
        return launchToMainScreen();
    }

    public static View mineTab(MainActivity main) {
        main.findViewById(R.id.me_layout).performClick();
        idle();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // Page index 3 is taken as the tab the me_layout tap selects.
        return ((FragmentTabPagerAdapter) pager.getAdapter()).getFragment(3).getView();
    }

    /** Taps the 更多 tab's menu row with the given title. */
    public static void clickMoreRow(MainActivity main, String title) {
        android.widget.ListView menu = (android.widget.ListView) mineTab(main).findViewById(R.id.mine_menu_list);
        android.widget.ListAdapter rows = menu.getAdapter();
        // Asks the adapter for each row instead of reading the ListView's laid-out children, so
        // rows that were never laid out are checked as well.
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, menu);
            if (visibleTexts(row).contains(title)) {
                row.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** 更多 → header → phone and password pages; returns the logged-in user's id. */
    public static String loginAs(MainActivity main, String phone, String pwd) {
        // The server stores the hash computeHash gives for the password joined with a fixed
        // suffix, so the password typed on the login page has to produce that same hash.
        String userId = server.registerAccount(phone, Utility2.computeHash(pwd + "http://www.salt-host.example/", false));
        mineTab(main).findViewById(R.id.mine_header).performClick();
        idle();
        LoginsActivity logins = startNext(LoginsActivity.class);
        ((EditText) logins.findViewById(R.id.et_phone)).setText(phone);
        // Login takes two pages: the phone number with next step, then the password with login.
        click(logins, R.id.btn_next_step);
        ((EditText) logins.findViewById(R.id.et_pwd)).setText(pwd);
        click(logins, R.id.btn_login);
        // Runs the services the login queued before checking that the current user is the
        // registered one.
        runStartedServices();
        assertEquals(userId, JZApp.getCurrentUser().getUserId());
        // Drops the activities the login started, so the caller's next startNext sees only what
        // the test starts after this.
        Shadows.shadowOf(app()).clearNextStartedActivities();
        return userId;
    }

    /** A jz:// link handed to the launcher: StartActivity → MainActivity → the linked screen. */
    public static <T extends Activity> T openByLink(Class<T> cls, Map<String, String> params) {
        Uri link = Utility2.buildJumpUri(cls, params);
        // The splash receives the link, starts MainActivity and then the linked screen, and the
        // two startNext calls take them in that order.
        start(StartActivity.class, new Intent(Intent.ACTION_VIEW, link).setClassName(app(), StartActivity.class.getName()));
        runStartedServices();
        startNext(MainActivity.class);
        return startNext(cls);
    }

    /** The row of the list that shows text (the stand-in server lives for the whole test class). */
    public static View rowWith(RecyclerView list, String text) {
        // Checks each position in turn; a position that does not fit in the 4000 px layout fails
        // in holderAt rather than being skipped.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = holderAt(list, i).itemView;
            if (visibleTexts(row).contains(text)) return row;
        }
        throw new AssertionError("no row " + text);
    }

    public static RecyclerView.ViewHolder holderAt(RecyclerView list, int position) {
        // EXACTLY 1080 wide and AT_MOST 4000 tall gives the list a real size to bind rows into,
        // unlike the zero specs the other support classes pass.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 4000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder;
    }
}

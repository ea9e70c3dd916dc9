/*
 * Base class for the sync tests: it walks the real app from launch to the main screen, logs a user
 * in through the app's own password login against the test server, stores charges locally and
 * reads them back or looks for them among the server's synced rows. launchToMain must run before
 * loginAs and openSetup, because both work on the main field it sets. loginAs also drains the
 * activities its login started into startedByLogin, so a test's later startNext calls begin after
 * them.
 */
package com.lormevio.accounting.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.lormevio.accounting.AppTestBase;
import com.lormevio.accounting.R;
import com.lormevio.accounting.records.RecordsTestSupport;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.AccountAuthHelper;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.MineFragment;
import com.lormevio.accounting.jz.SetupMoreActivity;
import com.lormevio.accounting.util.Utility2;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Steps of the data tests: launch, log in through the app's login code, store a record, open the settings. */
abstract class SyncTestSupport extends AppTestBase {

    /**
     * Appended to the password before hashing, so the hash registered on the test server and the
     * hash sent by the login are the same.
     */
    static final String SALT = "http://www.salt-host.example/";

    /**
     * Set only by launchToMain; null until then, and loginAs and openSetup fail without it.
     */
    protected MainActivity main;

    /** The activities the login started (collected before they are cleared). */
    protected List<Intent> startedByLogin = new ArrayList<>();

    protected void launchToMain() {
        main = launchToMainScreen();
    }

    /** Logs in through the app's password login (as the login screen does); returns the user's id. */
    protected String loginAs(String phone, String pwd) {
        String hashed = Utility2.computeHash(pwd + SALT, false);
        // Registers the phone with the already salted hash, so the password login below finds a
        // matching account and the returned id can be compared with the logged-in user.
        String userId = server.registerAccount(phone, hashed);
        AccountAuthHelper.loginWithPassword(main, hashed, phone, false, false);
        // The login's queued work and the services it started have to finish before the current
        // user is checked.
        idle();
        runStartedServices();
        assertEquals(userId, JZApp.getCurrentUser().getUserId());
        // Each call replaces the list; draining the shadow's started-activity queue here also
        // keeps later startNext calls from landing on login screens.
        startedByLogin.clear();
        for (Intent i = Shadows.shadowOf(app()).getNextStartedActivity(); i != null; i = Shadows.shadowOf(app()).getNextStartedActivity()) {
            startedByLogin.add(i);
        }
        return userId;
    }

    /** More tab → 设置 (the gear of the user header). */
    protected SetupMoreActivity openSetup() {
        click(main, R.id.me_layout);
        // The settings button lives in MineFragment's view, so the fragment is looked up after the
        // tab click has attached it.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MineFragment) {
                f.getView().findViewById(R.id.mine_setting).performClick();
                idle();
                return startNext(SetupMoreActivity.class);
            }
        }
        throw new AssertionError("no MineFragment in the main pager");
    }

    /** Stores an expense of the current book through the app's ledger DAO, as the add screen does. */
    protected static UserCharge storeExpense(double money, String memo) throws Exception {
        return RecordsTestSupport.storeExpense(money, memo, new Date());
    }

    /** The live (not deleted) charges of the user with this memo. */
    protected static List<UserCharge> chargesWithMemo(String userId, String memo) throws Exception {
        // Rows whose operatortype is 2 are left out, which is what keeps the result to live
        // charges; the user and memo must both match.
        return DBHelper.getInstance(app()).getUserChargeDao().queryBuilder().where()
                .eq("cuserid", userId).and().eq("cmemo", memo).and().ne("operatortype", 2).query();
    }

    protected static boolean serverHasRow(String table, String userId, String text) {
        // A plain substring test on each raw row, so a match in any column of that user's rows
        // counts.
        for (String row : server.getSyncedRows(table, userId)) {
            if (row.contains(text)) return true;
        }
        return false;
    }

    protected static void clickDialogButton(int id) {
        // Looks only in the most recently shown dialog; a missing id fails the assert rather than
        // throwing a NullPointerException.
        android.view.View button = ShadowDialog.getLatestDialog().findViewById(id);
        assertNotNull(button);
        button.performClick();
        idle();
    }

    protected static <T extends Activity> T open(Activity from, int id, Class<T> cls) {
        // Clicks and then expects the next started activity to be of class cls.
        click(from, id);
        return startNext(cls);
    }
}

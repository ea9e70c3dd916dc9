/*
 * Helpers for the network tests: launching to the main screen, logging in through the app's own
 * password login against the test server, and storing an expense. Each test registers a phone
 * number and password on the server with the same salted hash that login sends, so login succeeds.
 */
package com.lormevio.accounting.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.lormevio.accounting.AppTestBase;
import com.lormevio.accounting.records.RecordsTestSupport;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.AccountAuthHelper;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.util.Utility2;

import org.robolectric.Shadows;

import java.util.Date;

/** Steps of the network tests: launch, log in through the app's login code, store a record. */
abstract class NetTestSupport extends AppTestBase {

    /**
     * The same value the member tests add to the password before hashing; both sides must use it
     * for the hashes to match.
     */
    static final String SALT = "http://www.salt-host.example/";

    /** The password as the app sends it (hashed with the app's salt). */
    static String sent(String pwd) {
        return Utility2.computeHash(pwd + SALT, false);
    }

    static MainActivity launchToMain() {
        return launchToMainScreen();
    }

    /** Logs in through the app's password login (AccountAuthHelper, as the login screen does); returns the user's id. */
    static String loginAs(MainActivity main, String phone, String pwd) {
        String userId = server.registerAccount(phone, sent(pwd));
        AccountAuthHelper.loginWithPassword(main, sent(pwd), phone, false, false);
        idle();
        runStartedServices();
        // The current user's id must equal the one the server gave at registration, and the user
        // must count as registered; on failure the latest toast is shown in the message.
        assertEquals("login: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast(), userId, JZApp.getCurrentUser().getUserId());
        assertTrue(JZApp.getCurrentUser().isUserRegistered());
        // Activities started by login are dropped so that later checks see only activities started
        // by the test.
        Shadows.shadowOf(app()).clearNextStartedActivities();
        return userId;
    }

    /** Stores an expense of the current book through the app's ledger DAO, as the add screen does. */
    static UserCharge storeExpense(double money, String memo) throws Exception {
        // The record is stored with the current time as its date.
        return RecordsTestSupport.storeExpense(money, memo, new Date());
    }
}

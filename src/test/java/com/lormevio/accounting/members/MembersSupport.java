/*
 * Helpers for the member and shared-book UI tests. Each test launches to the main screen,
 * registers a phone number on the test server and logs in with the same salted hash. It then
 * reaches views through these helpers, which lay out lists, click rows, type into fields, press
 * keys found by their label, and read the latest dialog or toast.
 */
package com.lormevio.accounting.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.AppTestBase;
import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.AccountAuthHelper;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.util.Utility2;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Steps of the member and shared-book tests: launch, log in, find rows and keys. */
abstract class MembersSupport extends AppTestBase {

    /**
     * Appended to every password before hashing, so the hash registered on the server and the hash
     * sent at login match.
     */
    static final String SALT = "http://www.salt-host.example/";

    static String sent(String pwd) {
        // The same password always gives the same value, so registration and login agree on the
        // credential.
        return Utility2.computeHash(pwd + SALT, false);
    }

    static MainActivity launchToMain() {
        return launchToMainScreen();
    }

    /** Logs in through the app's password login, as the login screen does; returns the user's id. */
    static String loginAs(MainActivity main, String phone) {
        // Every account here uses the fixed password "abc123", so only the phone number tells test
        // users apart.
        String userId = server.registerAccount(phone, sent("abc123"));
        AccountAuthHelper.loginWithPassword(main, sent("abc123"), phone, false, false);
        idle();
        // Work queued during login is run before the current user is checked; checking earlier
        // would still see the state from before login.
        runStartedServices();
        assertEquals("login: " + lastToast(), userId, JZApp.getCurrentUser().getUserId());
        // Drops the activities that login started, so the next activity a test waits for is one
        // its own step opened.
        Shadows.shadowOf(app()).clearNextStartedActivities();
        return userId;
    }

    static RecyclerView.ViewHolder holderAt(RecyclerView list, int position) {
        // The list is measured at an exact width of 1080 and a height of at most 4000, then laid
        // out. Without layout, findViewHolderForAdapterPosition finds no bound rows and returns
        // null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        // Math.max keeps the height at 1 or more, so a list that measures 0 tall still gets a
        // layout pass.
        list.layout(0, 0, 1080, Math.max(list.getMeasuredHeight(), 1));
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder;
    }

    static void clickRow(RecyclerView list, int position) {
        holderAt(list, position).itemView.performClick();
        idle();
    }

    static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        idle();
    }

    /**
     * Depth-first search that checks the root before its children, in child order. It returns the
     * first TextView whose text exactly equals text, or null if none matches.
     */
    static View find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    static void pressKey(View keyboard, String key) {
        // Keys are found by their label, so a keyboard with two keys of the same label always
        // presses the first one in view order.
        View v = find(keyboard, key);
        assertNotNull("no key " + key, v);
        v.performClick();
        idle();
    }

    static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog shown", dialog);
        return dialog;
    }

    static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}

/*
 * Shared helpers for the record tests. openAccountTab launches to the main screen and returns its
 * month-list fragment. storeExpense writes an expense through the app's own ledger service, for
 * the current user's book, first fund account, first member and first matching category. The UI
 * helpers find and press keyboard keys by their text, build list rows, and confirm the latest
 * dialog, each idling the main looper afterwards so the click's effects are settled before the
 * asserts run.
 */
package com.lormevio.accounting.records;

import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.AppTestBase;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.AccountFragment;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.service.DaoManager2;

import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/** Shared steps of the record tests: launch to the main screen, whose first tab is the month list. */
public abstract class RecordsTestSupport extends AppTestBase {

    /**
     * Set on every openAccountTab call, so it always holds the most recently launched main screen.
     */
    protected MainActivity main;

    /**
     * Relaunches the main screen on every call. Tests call it once so the user exists before
     * storing data, and again afterwards so the list is built from what was stored. Idling before
     * returning lets pending work on the fragment finish; if no AccountFragment is in the fragment
     * manager, the test fails.
     */
    protected AccountFragment openAccountTab() {
        main = launchToMainScreen();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof AccountFragment) {
                idle();
                return (AccountFragment) f;
            }
        }
        throw new AssertionError("no AccountFragment in the main pager");
    }

    /**
     * Reads the app's current user, which storeExpense and liveCharges depend on, so a screen must
     * have been launched first.
     */
    protected static User user() {
        return JZApp.getCurrentUser();
    }

    /** The user's records that are not removed, newest write first. */
    protected static List<UserCharge> liveCharges() throws Exception {
        // Records with operatortype 2 count as removed and are excluded. Sorting by cwritedate
        // descending puts the latest write first.
        return DBHelper.getInstance(app()).getUserChargeDao().queryBuilder()
                .orderBy("cwritedate", false).where()
                .eq("cuserid", user().getUserId()).and().ne("operatortype", 2).query();
    }

    /** Stores an expense of the current book through the app's own service, as the add screen does. */
    public static UserCharge storeExpense(double money, String memo, Date date) throws Exception {
        DBHelper db = DBHelper.getInstance(app());
        // Takes the first fund account; an empty list makes get(0) throw.
        FundAccount fund = DaoManager2.getInstance().getAccountDao().getUserFundAccounts(app(), user()).blockingGet().get(0);
        UserBillType billType = null;
        // The type argument 1 is passed as given. The first category whose bill id has at least
        // four characters is used.
        for (UserBillType t : DaoManager2.getInstance().getUserBillTypeService()
                .getBillTypes(app(), user().getUserId(), user().getUserExtra().getAccountBook().getBooksId(), 1).blockingGet()) {
            if (t.getBillId() != null && t.getBillId().length() >= 4) {
                billType = t;
                break;
            }
        }
        assertNotNull("no expense category", billType);
        // The whole amount is assigned to the first member.
        Member member = DaoManager2.getInstance().getMemberDao().getMembers(app(), user()).blockingGet().get(0);
        // A random UUID gives each call a distinct charge id, so repeated calls never collide.
        UserCharge charge = new UserCharge(UUID.randomUUID().toString());
        charge.setUser(user());
        charge.setBooksId(user().getUserExtra().getAccountBook().getBooksId());
        charge.setUserBillType(billType);
        charge.setFundAccount(fund);
        charge.setMoney(money);
        charge.setMemo(memo);
        charge.setDate(date);
        // The time of day is kept as HH:mm, so a date at 21:05 stores "21:05".
        charge.setDetailTime(new SimpleDateFormat("HH:mm", Locale.CHINA).format(date));
        // A single split carrying the full amount, wrapped in an ArrayList so it stays mutable.
        List<MemberCharge> members = new ArrayList<>(Collections.singletonList(new MemberCharge(charge, member, money)));
        charge.setMemberCharges(members);
        // blockingGet waits until the save completes, so the read that follows sees it.
        DaoManager2.getInstance().getLedgerDao().createChargeSync(app(), charge, false).blockingGet();
        // Re-read from the database, so the caller gets the stored state rather than the object
        // that was built.
        return db.getUserChargeDao().queryForId(charge.getChargeId());
    }

    /** Clicks the key with the given text on a number keyboard. */
    protected static void pressKey(View keyboard, String key) {
        // Fails with the missing key's text rather than a NullPointerException.
        View v = find(keyboard, key);
        assertNotNull("no key " + key, v);
        v.performClick();
        idle();
    }

    /**
     * Searches depth-first and returns the first TextView whose text equals the given text, or
     * null if none matches. contentEquals compares against any CharSequence, including spanned
     * text.
     */
    protected static View find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** The list row view at position, laid out as the list shows it. */
    protected static View row(ListView list, int position) {
        // Builds a new row view with no convertView, not the one attached on screen, so it
        // reflects the adapter's state at the time of the call.
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Presses the positive button of the most recent dialog and fails if no dialog was shown.
     */
    protected static void confirmLatestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog shown", dialog);
        dialog.findViewById(R.id.btn_positive).performClick();
        idle();
    }
}

/*
 * Follows the account tree's day count, read straight from the user extra rows in the database.
 * Before any login, the main screen's sign-in leaves the count at 0. Logging in signs in for today
 * and sets it to 1. A later start of the main screen on the same day leaves it at 1. The tree
 * screen reports that count, and its guide lists the ranks.
 */
package com.lormevio.accounting.engage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.jz.AccountTreeActivity;
import com.lormevio.accounting.jz.AccountTreeHelpActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.TreeGridView;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TreeTest extends EngageSupport {

    /**
     * Each call queries the row again by user id, so it reflects the latest sign-in written by the
     * services.
     */
    private static UserExtra extra(String userId) throws Exception {
        return DBHelper.getInstance(app()).getUserExtraDao().queryForId(userId);
    }

    /**
     * No sign-in while not logged in; logging in signs in for the day (once, however often the app starts),
     * and the tree opened by its link tells how many days it has grown; 成长攻略 shows the ranks.
     */
    @Test
    public void dailySignInGrowsTheTree() throws Exception {
        launchMain();
        runStartedServices(); // the sign-in the main screen starts
        assertEquals(0, extra(JZApp.getCurrentUser().getUserId()).getTreeDays());

        String userId = login("13800000291", "tree1234");
        // Formatted the same way the tree time is stored, so the two strings can be compared
        // directly.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
        assertEquals(1, extra(userId).getTreeDays());
        assertEquals(today, extra(userId).getTreeTime());

        AccountTreeActivity tree = openByLink(AccountTreeActivity.class);
        // Opening by link starts the main screen again, and with it a second sign-in for the same
        // day.
        runStartedServices(); // the main screen signs in again: already done today
        assertEquals(1, extra(userId).getTreeDays());
        String note = ((TextView) tree.findViewById(R.id.account_tree_note)).getText().toString();
        // The full note is passed as the failure message, so a mismatch shows the text actually
        // displayed.
        assertTrue(note, note.contains("你的记账树已成长1天了") && note.contains("还需6天就变树苗啦"));

        click(tree, R.id.tree_guide);
        AccountTreeHelpActivity help = startNext(AccountTreeHelpActivity.class);
        // The guide's grid of ranks must hold at least one entry.
        assertTrue(((TreeGridView) help.findViewById(R.id.account_tree_picture)).getAdapter().getCount() > 0);
    }
}

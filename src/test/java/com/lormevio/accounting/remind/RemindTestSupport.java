/*
 * Gives the remind tests their shared steps. launchToMain stores the launched screen in main, and
 * clickMoreRow uses main, so launchToMain must run first. clickMoreRow shows the More tab, finds
 * the MineFragment among the activity's fragments, builds each menu row from the adapter and
 * clicks the first row whose name text matches. type fills a text view by id, and pickYear works
 * the date sheet that a tap has just opened.
 */
package com.lormevio.accounting.remind;

import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.AppTestBase;
import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.MineFragment;

import org.robolectric.shadows.ShadowDialog;

/** Steps of the remind tests: launch to the main screen and open a row of the More tab. */
abstract class RemindTestSupport extends AppTestBase {

    /**
     * Set by launchToMain and null until then; clickMoreRow needs it set.
     */
    protected MainActivity main;

    protected void launchToMain() {
        main = launchToMainScreen();
    }

    /** Opens the More tab and clicks its menu row named name (as the user taps it). */
    protected void clickMoreRow(String name) {
        click(main, R.id.me_layout);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MineFragment) {
                ListView list = (ListView) f.getView().findViewById(R.id.mine_menu_list);
                // Each row is built fresh from the adapter with no recycled view, so the click
                // goes to a row that is not attached to the list, and only the first matching name
                // is clicked.
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    android.view.View row = list.getAdapter().getView(i, null, list);
                    if (name.equals(((TextView) row.findViewById(R.id.mine_menu_name)).getText().toString())) {
                        row.performClick();
                        idle();
                        return;
                    }
                }
                // Only the first MineFragment is searched; a missing row fails the test at once
                // instead of moving on to other fragments.
                throw new AssertionError("no row " + name);
            }
        }
        throw new AssertionError("no MineFragment in the main pager");
    }

    protected static void type(android.app.Activity activity, int id, String text) {
        TextView view = (TextView) activity.findViewById(id);
        assertNotNull(view);
        view.setText(text);
    }

    /**
     * On the date sheet just opened: its title, wheels, 取消 and 确定 lie in the window; a finger
     * drags the year wheel by rows (40dp each; up gives later years), then taps 确定.
     */
    protected static void pickYear(int rows) {
        // Runs idleFor(600) first so the sheet has finished opening before the positions of its
        // views are checked.
        idleFor(600);
        Dialog sheet = ShadowDialog.getLatestDialog();
        for (int id : new int[]{R.id.title, R.id.close, R.id.wheel_month, R.id.wheel_day}) {
            assertInWindow(sheet.findViewById(id));
        }
        View year = sheet.findViewById(R.id.wheel_year);
        Rect r = assertInWindow(year);
        // The drag distance is rows × 40 dp converted to pixels and negated, so a positive rows
        // drags upward from the wheel's centre; for example, rows 2 at density 3.0 gives −240 px.
        touch(year.getRootView(), r.exactCenterX(), r.exactCenterY(), -rows * 40 * year.getResources().getDisplayMetrics().density);
        tap(sheet.findViewById(R.id.ok));
    }
}

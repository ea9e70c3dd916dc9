/*
 * Drives the app from the splash to the record screen's category grid and gives the category tests
 * direct database reads. launch marks the intro as seen, starts StartActivity with whatever intent
 * it is given, runs the queued services and waits out the splash. openAddRecord and openByLink
 * build on launch and then take the started activities in the order the app starts them. The grid
 * helpers lay the RecyclerView out before touching rows, and editBubble puts the adapter in edit
 * mode before its tap, so the tap opens a popup. rows and liveByName query the current user's
 * current book by column name.
 */
package com.lormevio.accounting.categories;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.PopupWindow;

import com.lormevio.accounting.AppTestBase;
import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BillTypeAdapter5;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.jz.AccountFragment;
import com.lormevio.accounting.jz.AddRecordActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.StartActivity;
import com.lormevio.accounting.util.Utility2;

import java.util.List;
import java.util.Map;

/** Shared steps: launch to the main screen, open the record screen, reach its category grid. */
abstract class CategoriesTestSupport extends AppTestBase {

    protected static void launch(Intent intent) {
        Utility2.saveString(app(), StartActivity.INTRO_VERSION_KEY, "1");
        // setClassName points any intent, launcher or link, at StartActivity, so the splash always
        // decides where to go next.
        start(StartActivity.class, intent.setClassName(app(), StartActivity.class.getName()));
        runStartedServices();
        idleFor(2300);
    }

    /** 记一笔 on the first tab of the main screen. */
    protected static AddRecordActivity openAddRecord() {
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        MainActivity main = startNext(MainActivity.class);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof AccountFragment) {
                // The take_account button starts the record screen; idle lets that start reach the
                // started-activity queue before startNext takes it.
                f.getView().findViewById(R.id.take_account).performClick();
                idle();
                return startNext(AddRecordActivity.class);
            }
        }
        throw new AssertionError("no AccountFragment in the main pager");
    }

    /** The screen's jz:// link handed to the launcher, which opens it over the main screen. */
    protected static <T extends Activity> T openByLink(Class<T> cls, Map<String, String> params) {
        Uri link = Utility2.buildJumpUri(cls, params);
        // The splash opens the main screen before the linked screen, so MainActivity has to be
        // taken off the queue first.
        launch(new Intent(Intent.ACTION_VIEW, link));
        startNext(MainActivity.class);
        return startNext(cls);
    }

    /** The category grid of the record screen, laid out so its rows exist. */
    protected static RecyclerView grid(AddRecordActivity add) {
        RecyclerView grid = (RecyclerView) add.findViewById(R.id.charge_types);
        // Layout makes the RecyclerView create holders for the rows that fit in 1080 by 4000.
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 4000);
        return grid;
    }

    protected static BillTypeAdapter5 adapter(RecyclerView grid) {
        return (BillTypeAdapter5) grid.getAdapter();
    }

    protected static void clickRow(RecyclerView grid, int position) {
        // Lays the grid out again before each lookup, so rows added or moved since grid() was
        // called have holders.
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 4000);
        RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(position);
        assertNotNull("no grid row " + position, holder);
        holder.itemView.performClick();
        idle();
    }

    /** Long press puts the grid into edit mode; a tap on a row then shows its 修改/删除 bubble. */
    protected static PopupWindow editBubble(RecyclerView grid, int position) {
        // Sets edit mode directly, standing in for the long press; the tap that follows shows the
        // bubble, which Robolectric reports as the latest popup window.
        adapter(grid).setMode(BillTypeAdapter5.MODE_EDITING);
        clickRow(grid, position);
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        assertNotNull("no edit bubble", popup);
        return popup;
    }

    protected static String booksId() {
        return JZApp.getCurrentUser().getUserExtra().getAccountBook().getBooksId();
    }

    /** The stored rows of this user's current book with the given bill id. */
    protected static List<UserBillType> rows(String billId) throws Exception {
        // Returns removed rows as well, so a test can count duplicates or see a delete mark.
        return DBHelper.getInstance(app()).getUserBillTypeDao().queryBuilder().where()
                .eq("cuserid", JZApp.getCurrentUser().getUserId()).and().eq("cbooksid", booksId())
                .and().eq("cbillid", billId).query();
    }

    protected static UserBillType liveByName(String name) throws Exception {
        // Skips rows with operatortype 2; queryForFirst returns null when no row matches.
        return DBHelper.getInstance(app()).getUserBillTypeDao().queryBuilder().where()
                .eq("cuserid", JZApp.getCurrentUser().getUserId()).and().eq("cbooksid", booksId())
                .and().eq("cname", name).and().ne("operatortype", 2).queryForFirst();
    }
}

/*
 * Tests the search screen opened from the floating button on the account tab. Records are stored
 * through the service, a keyword is typed and the search button clicked, and then the results,
 * totals, sorting and stored search history are checked. History is read straight from the
 * database by the current user's id, so each check reflects what the screen saved.
 */
package com.lormevio.accounting.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.SearchHistory;
import com.lormevio.accounting.jz.ChargeDetailActivity;
import com.lormevio.accounting.jz.SearchActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class SearchTest extends SearchSupport {

    private SearchActivity openSearch() {
        // Launches only when no main screen is kept yet, so a test can launch itself, store
        // records, and then open search.
        if (main == null) launchMain();
        accountTab().getView().findViewById(R.id.btn_float_search).performClick();
        idle();
        return startNext(SearchActivity.class);
    }

    private static void search(SearchActivity search, String keyword) {
        ((EditText) search.findViewById(R.id.search_input)).setText(keyword);
        // A keyword is submitted by clicking the search button, not through a keyboard action.
        click(search, R.id.search_btn);
    }

    private static String text(SearchActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static List<SearchHistory> history() throws Exception {
        return DBHelper.getInstance(app()).getSearchHistoryDao().queryForEq("cuserid", user().getUserId());
    }

    /** 搜索 on the first tab: records whose memo holds the keyword, totals, sorted by amount, a hit opens its detail. */
    @Test
    public void searchByKeywordSortsAndOpensRecord() throws Exception {
        launchMain();
        storeExpense(12, "午饭");
        storeExpense(30, "公司午饭");
        storeExpense(5, "打车");
        SearchActivity search = openSearch();
        search(search, "午饭");

        // 午饭 matches both 午饭 and 公司午饭 but not 打车, giving two rows that total 12 + 30 = 42, shown
        // negative because they are expenses.
        assertEquals("搜索到2条相关流水", text(search, R.id.search_result_count_text));
        assertEquals("总支出：-42.00元", text(search, R.id.search_result_total_one));
        click(search, R.id.order_by_money);
        assertNotNull(ShadowDialog.getLatestDialog()); // the once-only note on sorting by amount
        ListView results = (ListView) search.findViewById(R.id.list_search_result);
        // After sorting by amount, the last row is expected to be the 12 record, the smaller of
        // the two hits.
        int last = results.getAdapter().getCount() - 1;
        TextView money = (TextView) results.getAdapter().getView(last, null, results).findViewById(R.id.money);
        assertTrue(money.getText().toString(), money.getText().toString().contains("12"));
        results.getAdapter().getView(last, null, results).performClick();
        idle();
        // Opening a hit has saved the keyword in history exactly once.
        assertEquals(1, history().size());
        startNext(ChargeDetailActivity.class);
    }

    /** Each search is kept once in the history shown on the next visit; 清除历史记录 empties it. */
    @Test
    public void historyIsKeptAndCleared() throws Exception {
        SearchActivity search = openSearch();
        search(search, "房租");
        // The same keyword searched twice must still give a single history entry.
        search(search, "房租");
        search.finish();
        search = start(SearchActivity.class);
        ListView list = (ListView) search.findViewById(R.id.history_list);
        // Counts only data rows by taking the header and footer views out of the adapter count.
        assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        assertEquals("房租", history().get(0).getSearchStr());

        click(search, R.id.clear_history);
        assertEquals(0, history().size());
        assertEquals("开启第一次神奇的搜索吧", text(search, R.id.empty_list));
    }

    /** A blank keyword is ignored: no search, nothing kept. */
    @Test
    public void blankKeywordIsIgnored() throws Exception {
        SearchActivity search = openSearch();
        // A keyword of only spaces stores nothing, and the results container stays GONE.
        search(search, "   ");
        assertEquals(0, history().size());
        assertEquals(android.view.View.GONE, search.findViewById(R.id.search_result_container).getVisibility());
    }
}

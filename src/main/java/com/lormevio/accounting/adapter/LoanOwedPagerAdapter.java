/*
 * Drives a three-page ViewPager whose pages all share one LoanOwedAdapter, so every list shows
 * whatever items were passed to updateTotal most recently. updateTotal replaces those items,
 * builds the count-and-sum line for the given page and rebinds that page. instantiateItem inflates
 * a page, stores its view in pages and binds it, and destroyItem forgets the view. bindPage uses
 * the stored total to tell "not loaded yet" apart from "loaded but empty". pageType can force a
 * page empty whatever the data.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.jz.LoanOwedRecordActivity;
import com.lormevio.accounting.util.Utility2;

import java.util.List;

/**
 * 借出款/欠款记录的三页（未结清、已结清、全部），共用一个列表适配器；
 * 每次显示某页时由 updateTotal 填入该页的记录和合计
 */
public class LoanOwedPagerAdapter extends PagerAdapter {

    private static final int PAGE_COUNT = 3;

    private final Context context;
    private final LoanOwedAdapter adapter;
    /** LoanOwedRecordActivity.PAGE_*：哪几页有记录 */
    private final int pageType;
    /**
     * 0 labels the records as lent money; any other value labels them as debt.
     */
    private final int recordType;
    /**
     * Views indexed by page position, null while that page is not instantiated, so updateTotal for
     * an off-screen page only stores its total.
     */
    private final View[] pages = new View[PAGE_COUNT];
    /**
     * Null until updateTotal has run for that page; bindPage relies on this to tell an unloaded
     * page from an empty one.
     */
    private final String[] totals = new String[PAGE_COUNT];

    public LoanOwedPagerAdapter(Context context, LoanOwedAdapter adapter, int pageType, int recordType) {
        this.context = context;
        this.adapter = adapter;
        this.pageType = pageType;
        this.recordType = recordType;
    }

    /**
     * Example: records of 100 and 50 with recordType 0 give "共2笔，借出 " followed by the formatted
     * 150. A null list counts as zero records summing to 0. page must be 0 to 2, or the array
     * write throws.
     */
    public void updateTotal(List<LoanOwed> data, int page) {
        adapter.setItems(data, false);
        double sum = 0;
        if (data != null) {
            for (LoanOwed owed : data) {
                sum += owed.getLoanOwedMoney();
            }
        }
        int count = data == null ? 0 : data.size();
        totals[page] = String.format("共%d笔，%s %s", count, recordType == 0 ? "借出" : "欠款",
                Utility2.formatMoney(sum, false, true));
        bindPage(page);
    }

    /**
     * PAGE_EMPTY blanks every page. A settled-only record set blanks the unsettled tab, and an
     * unsettled-only set blanks the settled tab. The all-records page is never forced empty by
     * pageType alone.
     */
    private boolean isPageEmpty(int page) {
        if (pageType == LoanOwedRecordActivity.PAGE_EMPTY) {
            return true;
        }
        if (page == LoanOwedRecordActivity.TAB_NOT_ENDED) {
            return pageType == LoanOwedRecordActivity.PAGE_SETTLED;
        }
        if (page == LoanOwedRecordActivity.TAB_ENDED) {
            return pageType == LoanOwedRecordActivity.PAGE_UNSETTLED;
        }
        return false;
    }

    private void bindPage(int page) {
        View view = pages[page];
        // The page has no view yet; instantiateItem binds it later from the stored total.
        if (view == null) {
            return;
        }
        TextView total = ViewFinder.findViewCached(view, R.id.page_total);
        TextView empty = ViewFinder.findViewCached(view, R.id.page_empty);
        ListView list = ViewFinder.findViewCached(view, R.id.page_list);
        // && binds tighter than ||: a page counts as empty when pageType forces it, or when it has
        // been loaded (total set) and the shared adapter has no rows. Before its first load, a
        // page shows the list with the total hidden rather than the empty message.
        boolean noData = isPageEmpty(page) || adapter.getCount() == 0 && totals[page] != null;
        if (noData) {
            list.setVisibility(View.GONE);
            total.setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);
            String kind = recordType == 0 ? "借出款" : "欠款";
            // The empty text names the tab: the unsettled or settled wording for those two tabs,
            // and a general "no records" wording for any other page.
            empty.setText(page == LoanOwedRecordActivity.TAB_NOT_ENDED ? "暂无未结清的" + kind
                    : page == LoanOwedRecordActivity.TAB_ENDED ? "暂无已结清的" + kind : "暂无" + kind + "记录");
        } else {
            list.setVisibility(View.VISIBLE);
            empty.setVisibility(View.GONE);
            // The total line stays hidden until updateTotal has produced text for this page.
            total.setVisibility(totals[page] == null ? View.GONE : View.VISIBLE);
            total.setText(totals[page]);
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_list_page, container, false);
        ListView list = ViewFinder.findViewCached(view, R.id.page_list);
        list.setAdapter(adapter);
        // Stored before binding so that a later updateTotal can reach this view.
        pages[position] = view;
        bindPage(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        // The slot is cleared only if it still holds this view, so a newer view created for the
        // same position is not dropped.
        if (pages[position] == object) {
            pages[position] = null;
        }
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}

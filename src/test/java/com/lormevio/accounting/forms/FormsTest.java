/*
 * Robolectric tests of the reports tab and related screens. They launch the main screen, store
 * expenses straight through the ledger DAO, and then check the pie and line charts, a custom date
 * range, a member's expense records and the all-books totals. Lists are driven by clicking adapter
 * positions after the header views. Each step idles for a while so that the asynchronous loads
 * finish, and the next activity is read back with startNext, or with Robolectric's record of
 * started intents.
 */
package com.lormevio.accounting.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.AppTestBase;
import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FundStatisticsAdapter;
import com.lormevio.accounting.data.ChartEntry;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.AllBooksTypeActivity;
import com.lormevio.accounting.jz.DataExportSegmentPickActivity;
import com.lormevio.accounting.jz.FormBillFlowActivity;
import com.lormevio.accounting.jz.FormsFragment;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.service.DaoManager2;

import org.junit.Test;

import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Native graphics mode lets views draw and report real positions, which scrollIntoSight and
 * assertInWindow depend on.
 */
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class FormsTest extends AppTestBase {

    private MainActivity launchMain() {
        return launchToMainScreen(new android.content.Intent(android.content.Intent.ACTION_MAIN));
    }

    /** One expense of the given money today, in the current book's first expense category, for the first member. */
    private UserBillType addExpense(double money) throws Exception {
        User user = JZApp.getCurrentUser();
        String booksId = user.getUserExtra().getAccountBook().getBooksId();
        // Takes the first category that the bill-type query returns for the current book with
        // argument 1, so every call in a test books into the same category.
        UserBillType bill = DaoManager2.getInstance().getUserBillTypeService()
                .queryBillTypes(app(), user.getUserId(), booksId, 1).blockingGet().get(0);
        FundAccount fund = DaoManager2.getInstance().getFundAccountDao().loadAccounts(app(), user).blockingGet().get(0);
        com.lormevio.accounting.db.Member member = DaoManager2.getInstance().getMemberDao().loadMembers(app(), user).blockingGet().get(0);
        UserCharge c = new UserCharge(UUID.randomUUID().toString());
        c.setUser(user);
        c.setMoney(money);
        c.setUserBillType(bill);
        c.setBooksId(booksId);
        c.setFundAccount(fund);
        c.setDate(new Date());
        // One member charge carries the full amount for the first member, so the member views
        // count the whole expense.
        c.setMemberCharges(new java.util.ArrayList<>(java.util.Collections.singletonList(
                new com.lormevio.accounting.db.MemberCharge(c, member, money))));
        DaoManager2.getInstance().getLedgerDao().createChargeSync(app(), c, false).blockingGet();
        return bill;
    }

    private FormsFragment openFormsTab(MainActivity main) {
        tap(main.findViewById(R.id.forms_layout));
        idleFor(500);
        // The reports fragment may be attached at the top level or as a child of another fragment,
        // so both levels are searched.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            List<Fragment> children = f.getChildFragmentManager().getFragments();
            if (f instanceof FormsFragment) return (FormsFragment) f;
            for (Fragment c : children) if (c instanceof FormsFragment) return (FormsFragment) c;
        }
        throw new AssertionError("报表 tab not shown");
    }

    /** Scrolls the list that holds view, as a finger would, until the view's bottom is in sight. */
    private static void scrollIntoSight(View view) {
        View list = view;
        while (!(list instanceof ListView)) list = (View) list.getParent();
        int[] at = new int[2];
        int[] listAt = new int[2];
        view.getLocationInWindow(at);
        list.getLocationInWindow(listAt);
        ((ListView) list).scrollListBy(Math.max(0, at[1] + view.getHeight() - listAt[1] - list.getHeight()));
        idle();
    }

    /** Pie: this month's spending by category; tapping the slice row opens the records behind it. */
    @Test
    public void pieShowsMonthSpendingAndOpensRecords() throws Exception {
        MainActivity main = launchMain();
        // Both expenses land in the same first category, so the pie has one slice worth 12.5 + 7.5
        // = 20.
        UserBillType bill = addExpense(12.5);
        addExpense(7.5);
        FormsFragment forms = openFormsTab(main);
        idleFor(1000);
        ListView list = (ListView) forms.getView().findViewById(R.id.form_list);
        FundStatisticsAdapter adapter = (FundStatisticsAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        assertEquals(1, adapter.getCount());
        ChartEntry entry = adapter.getItems().get(0);
        assertEquals(bill.getName(), ((com.lormevio.accounting.data.IconChartItem) entry).getTitle());
        assertEquals(20.0, entry.getValue(), 0.001);
        // Adapter positions count the list's header views, so the first slice row sits at
        // getHeaderViewsCount().
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        FormBillFlowActivity flow = startNext(FormBillFlowActivity.class);
        idleFor(500);
        // All visible texts on the records screen are joined into one string so that both amounts
        // can be looked for and, on failure, shown in the message.
        String shown = String.join("|", visibleTexts(flow.getWindow().getDecorView()));
        assertTrue(shown, shown.contains("-12.50") && shown.contains("-7.50"));
    }

    /** 自定义时间: the picked start and end become the chart's range, shown over it. */
    @Test
    public void dateRangeIsPickedAndShown() throws Exception {
        MainActivity main = launchMain();
        FormsFragment forms = openFormsTab(main);
        tap(forms.getView().findViewById(R.id.date_range_sel));
        // Robolectric records the picker intent instead of starting the picker, so it is started
        // here from that same intent, and its result is fed back below with receiveResult.
        android.content.Intent request = org.robolectric.Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
        DataExportSegmentPickActivity pick = start(DataExportSegmentPickActivity.class, request);
        java.util.Calendar from = java.util.Calendar.getInstance();
        from.add(java.util.Calendar.DATE, -3);
        java.util.Calendar to = java.util.Calendar.getInstance();
        pick.onDateSegmentPicked(from, null); // what the picker reports on the first tap, then on the second
        pick.onDateSegmentPicked(from, to);
        idleFor(400);
        assertTrue(pick.isFinishing());
        // The result is handed back under the original request intent so the reports tab matches
        // it to its own call.
        org.robolectric.Shadows.shadowOf(main).receiveResult(request, android.app.Activity.RESULT_OK,
                org.robolectric.Shadows.shadowOf(pick).getResultIntent());
        idle();
        java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA);
        TextView title = (TextView) forms.getView().findViewById(R.id.date_range_title);
        assertEquals(android.view.View.VISIBLE, title.getVisibility());
        assertEquals(day.format(from.getTime()) + " ~ " + day.format(to.getTime()), title.getText().toString());
        tap(forms.getView().findViewById(R.id.date_range_del));
        assertEquals(View.GONE, title.getVisibility());
        // After the range is cleared the picker entry must be back within the window.
        assertInWindow(forms.getView().findViewById(R.id.date_range_sel));
    }

    /** A member row of the v2 pie on the expense tab opens that member's expenses (bt.itype 1), not its income. */
    @Test
    public void memberRowOpensItsExpenses() throws Exception {
        MainActivity main = launchMain();
        addExpense(9);
        User user = JZApp.getCurrentUser();
        String memberId = DaoManager2.getInstance().getMemberDao().loadMembers(app(), user).blockingGet().get(0).getMemberId();
        java.util.ArrayList<com.lormevio.accounting.data.FormMember> members = new java.util.ArrayList<>();
        members.add(new com.lormevio.accounting.data.FormMember(memberId, true, "我", "0"));
        java.util.ArrayList<com.lormevio.accounting.db.AccountBook> books = new java.util.ArrayList<>();
        books.add(user.getUserExtra().getAccountBook());
        java.util.List<com.lormevio.accounting.data.FormPieItem> items = com.lormevio.accounting.manager.DataManager.getInstance().getFormRepository()
                .getPieItems(app(), false, user.getUserId(), books, members, new Date(0), new Date(), 0, false).blockingGet();
        com.lormevio.accounting.adapter.FormPieAdapter adapter = new com.lormevio.accounting.adapter.FormPieAdapter(main, null);
        adapter.setData(false, user.getUserId(), books, members, new Date(0), new Date(), 0, false, items);
        android.widget.FrameLayout parent = new android.widget.FrameLayout(main);
        com.lormevio.accounting.adapter.RecyclerViewHolder holder = adapter.createViewHolder(parent, adapter.getItemViewType(0));
        adapter.bindViewHolder(holder, 0);
        holder.itemView.performClick();
        android.content.Intent next = org.robolectric.Shadows.shadowOf(main).getNextStartedActivity();
        // The started intent must carry 1 in PARAM_IN_OUT_TYPE, which is the value used here for
        // the expense side.
        assertEquals(1, next.getIntExtra("PARAM_IN_OUT_TYPE", -1));
        com.lormevio.accounting.jz.Form2BillFlowActivity flow = start(com.lormevio.accounting.jz.Form2BillFlowActivity.class, next);
        // The records screen staying open is taken as proof that it found expenses for the member.
        assertTrue("no expenses shown", !flow.isFinishing());
    }

    /** Lines: the line chart shows the period totals; a category row opens its curve, a period of it its records. */
    @Test
    public void lineChartShowsTotals() throws Exception {
        MainActivity main = launchMain();
        addExpense(30);
        FormsFragment forms = openFormsTab(main);
        tap(forms.getView().findViewById(R.id.type_line_chart));
        idleFor(1000);
        TextView out = (TextView) forms.getView().findViewById(R.id.total_out);
        assertTrue(out.getText().toString(), out.getText().toString().contains("30"));
        // After switching to the weekly cycle, the help entry may sit below the visible part of
        // the list, so it is scrolled into sight before the tap.
        tap(forms.getView().findViewById(R.id.cycle_week));
        View help = forms.getView().findViewById(R.id.axis_help);
        scrollIntoSight(help);
        tap(help);
        assertEquals(View.VISIBLE, forms.getView().findViewById(R.id.axis_help_msg).getVisibility());
        ListView categories = (ListView) forms.getView().findViewById(R.id.form_list);
        // Opens the first category row after the headers, which leads to its curve; that screen's
        // first period row then leads to the records.
        categories.performItemClick(null, categories.getHeaderViewsCount(), 0);
        com.lormevio.accounting.jz.FormCurveItemActivity curve = startNext(com.lormevio.accounting.jz.FormCurveItemActivity.class);
        idleFor(500);
        ListView bars = (ListView) curve.findViewById(R.id.form_list);
        assertTrue("no period rows", bars.getAdapter().getCount() > bars.getHeaderViewsCount());
        bars.performItemClick(null, bars.getHeaderViewsCount(), 0);
        startNext(FormBillFlowActivity.class);
    }

    /** All books: the drawer's 总账本 sums every book. */
    @Test
    public void allBooksFromDrawerShowsTotals() throws Exception {
        MainActivity main = launchMain();
        addExpense(42);
        // The 总账本 entry sits in the drawer but is clicked directly, without opening the drawer
        // first.
        main.findViewById(R.id.all_books_type).performClick();
        AllBooksTypeActivity all = startNext(AllBooksTypeActivity.class);
        idleFor(1000);
        assertTrue(((TextView) all.findViewById(R.id.total_out)).getText().toString().contains("42"));
        tap(all.findViewById(R.id.date_range_sel));
        // From the all-books screen, the range selector must ask for the segment picker, shown by
        // the class of the started-for-result intent.
        assertEquals(DataExportSegmentPickActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(all).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}

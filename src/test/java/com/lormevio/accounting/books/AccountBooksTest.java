/*
 * Robolectric tests that drive the main screen's account-book drawer through its views and then
 * check the stored rows through the database helpers. Each test first calls launch, which starts
 * the app from its launcher intent, adds the named books through the DAO, waits past the splash
 * and returns the main screen. launch also sets the user field that the stored* queries filter on,
 * so those helpers only work after it. books and findGrid find and lay out the drawer's grid so
 * view holders exist before clickBook or bookDialog clicks a cell, and returnResult hands a
 * finished screen's result to the screen that opened it.
 */
package com.lormevio.accounting.books;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.lormevio.accounting.AppTestBase;
import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.AccountBookAdapter;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.RecycleBin;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.jz.AddBookTypeActivity;
import com.lormevio.accounting.jz.BooksParentListActivity;
import com.lormevio.accounting.jz.ColorCardListActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.MigrateBookActivity;
import com.lormevio.accounting.jz.StartActivity;
import com.lormevio.accounting.model.UserEntry;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.Utility2;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Account books in the drawer: switch, create, edit, delete, sort and move. */
public class AccountBooksTest extends AppTestBase {

    /**
     * Current user, set by launch and null until then; every stored-book query filters on its id.
     */
    private User user;

    /** Launcher → splash → main screen; the given books are added before the drawer loads. */
    private MainActivity launch(String... extraBooks) throws Exception {
        Utility2.saveString(app(), StartActivity.INTRO_VERSION_KEY, "1");
        start(StartActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app(), StartActivity.class.getName()));
        // Services started during launch are run now, before the current user is loaded on the
        // next line.
        runStartedServices();
        user = JZApp.loadCurrentUser();
        for (String name : extraBooks) {
            BooksType book = new BooksType(UUID.randomUUID().toString());
            book.setUser(user);
            book.setName(name);
            book.setColor("#7c91f8,#9fb0fc");
            book.setParentType(1);
            // addOrModifyBookType is blocked on, and each new book must report 1, so a failed
            // insert stops the test here rather than in a later assertion.
            assertEquals(1, (int) DaoManager2.getInstance().getBooksTypeDao().addOrModifyBookType(app(), book).blockingGet());
        }
        // Advances 2300 ms of simulated time so the splash has moved on to MainActivity before
        // startNext picks it up; the extra books are stored by then.
        idleFor(2300);
        return startNext(MainActivity.class);
    }

    /** The drawer's grid (the reports tab has a view with the same id). */
    private static RecyclerView books(Activity main) {
        RecyclerView list = findGrid(main.getWindow().getDecorView());
        // A measure of exactly 1080 pixels wide and at most 4000 high, then a layout, makes the
        // RecyclerView bind its cells, which findViewHolderForAdapterPosition needs in order to
        // return a holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list;
    }

    /**
     * Depth-first search that returns the first RecyclerView with id account_books, or null if
     * there is none. A view with that id that is not a RecyclerView is not returned, and its
     * children are searched.
     */
    private static RecyclerView findGrid(View v) {
        if (v instanceof RecyclerView && v.getId() == R.id.account_books) return (RecyclerView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                RecyclerView found = findGrid(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the drawer cell of the named book (or the trailing add cell for null). */
    private static void clickBook(Activity main, String name) {
        RecyclerView list = books(main);
        AccountBookAdapter adapter = (AccountBookAdapter) list.getAdapter();
        // The add cell is the last adapter position, so pos starts there and stays there when name
        // is null or matches nothing; the loop stops one short of it. With two books and the add
        // cell, itemCount is 3 and a match on the second book gives pos 1. With duplicate names
        // the last match wins.
        int pos = adapter.getItemCount() - 1;
        for (int i = 0; name != null && i < adapter.getItemCount() - 1; i++) {
            if (name.equals(adapter.getItems().get(i).getName())) pos = i;
        }
        list.findViewHolderForAdapterPosition(pos).itemView.performClick();
        idle();
    }

    private List<BooksType> storedBooks() throws Exception {
        // Books of the current user in ascending iorder, leaving out rows whose operatortype is 2;
        // deleteBookButKeepDailyBook shows that deletion sets that value, so deleted books drop
        // out here.
        return DBHelper.getInstance(app()).getBooksTypeDao().queryBuilder().orderBy("iorder", true)
                .where().eq("cuserid", user.getUserId()).and().ne("operatortype", 2).query();
    }

    private BooksType storedBook(String name) throws Exception {
        // First stored book with exactly this name, or null; deleted books are already left out by
        // storedBooks.
        for (BooksType book : storedBooks()) if (name.equals(book.getName())) return book;
        return null;
    }

    private String storedCurrentBookId() throws Exception {
        UserExtra extra = DBHelper.getInstance(app()).getUserExtraDao().queryForId(user.getUserId());
        // The current book as written in the user's extra row in the database, not as held by the
        // in-memory user.
        return extra.getAccountBook().getBooksId();
    }

    /** Hands the result of a screen opened for result back to the screen that opened it. */
    private static void returnResult(Activity opener, Activity opened) {
        // The opened screen must already have called finish. Its request intent, result code and
        // result intent are then delivered to the opener, and the looper is idled so the opener
        // can act on them.
        assertTrue(opened.isFinishing());
        shadowOf(opener).receiveResult(opened.getIntent(), shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
        idle();
    }

    /** Manage mode, then a click on the book opens its edit dialog; returns that dialog. */
    private static Dialog bookDialog(MainActivity main, String name) {
        // The first books_manager click turns on manage mode, in which a cell click opens the edit
        // dialog instead of switching books. A second click leaves the mode, which
        // dragBooksThenFinishSavesOrder relies on.
        click(main, R.id.books_manager);
        clickBook(main, name);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(R.id.ll_book_edit));
        return dialog;
    }

    @Test
    public void switchBookInDrawer() throws Exception {
        MainActivity main = launch("旅行");
        final List<Object> events = new ArrayList<>();
        // Subscribes before the click so every settings event caused by the switch is recorded,
        // including the UserEntry that tells the tabs to reload.
        JZApp.getSettings().toObservable().subscribe(events::add);
        clickBook(main, "旅行");
        String id = storedBook("旅行").getBooksId();
        // The switch must show both in the reloaded current user and in the stored UserExtra row.
        assertEquals(id, JZApp.loadCurrentUser().getUserExtra().getAccountBook().getBooksId());
        assertEquals(id, storedCurrentBookId());
        boolean reloaded = false;
        for (Object e : events) reloaded |= e instanceof UserEntry;
        assertTrue("tabs are told to reload", reloaded);
    }

    @Test
    public void createBookWithSceneAndColour() throws Exception {
        MainActivity main = launch();
        // null clicks the trailing add cell, which opens AddBookTypeActivity.
        clickBook(main, null);
        AddBookTypeActivity add = startNext(AddBookTypeActivity.class);

        click(add, R.id.rl_book_parent);
        BooksParentListActivity scenes = startNext(BooksParentListActivity.class);
        RecyclerView rows = (RecyclerView) scenes.findViewById(R.id.rv_book_parent);
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        rows.layout(0, 0, 1080, rows.getMeasuredHeight());
        // Adapter position 2 is the scene the book is later expected to store as parent type 1,
        // and colour position 2 below is the one expected to be stored as "#7c91f8,#9fb0fc".
        rows.findViewHolderForAdapterPosition(2).itemView.performClick(); // 生意
        click(scenes, R.id.complete);
        // Each chooser was opened for result, so its answer reaches AddBookTypeActivity only
        // through returnResult.
        returnResult(add, scenes);

        click(add, R.id.rl_book_color);
        ColorCardListActivity colours = startNext(ColorCardListActivity.class);
        GridView grid = (GridView) colours.findViewById(R.id.color_grid);
        // Clicks position 2, with id 2, on a freshly built cell view, so the GridView does not
        // need to be laid out first.
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
        click(colours, R.id.complete);
        returnResult(add, colours);

        ((EditText) add.findViewById(R.id.et_book_name)).setText("生意经");
        click(add, R.id.add_modify_book);
        returnResult(main, add);

        BooksType book = storedBook("生意经");
        assertNotNull(book);
        assertEquals(1, book.getParentType());
        assertEquals("#7c91f8,#9fb0fc", book.getColor());
        // Creating a book with a scene also stores bill types under the new book's id.
        assertFalse("scene categories", DBHelper.getInstance(app()).getUserBillTypeDao().queryBuilder()
                .where().eq("cbooksid", book.getBooksId()).query().isEmpty());
        // A new book becomes the current one. The drawer's items then hold the daily book and the
        // new book, 1 + 1, without the add cell.
        assertEquals(book.getBooksId(), storedCurrentBookId());
        assertEquals(1 + 1, ((AccountBookAdapter) books(main).getAdapter()).getItems().size());
    }

    @Test
    public void editBook() throws Exception {
        MainActivity main = launch("装修");
        bookDialog(main, "装修").findViewById(R.id.ll_book_edit).performClick();
        AddBookTypeActivity edit = startNext(AddBookTypeActivity.class);
        EditText name = (EditText) edit.findViewById(R.id.et_book_name);
        assertEquals("装修", name.getText().toString());
        name.setText("新家");
        click(edit, R.id.add_modify_book);
        returnResult(main, edit);
        assertEquals(null, storedBook("装修"));
        assertNotNull(storedBook("新家"));
        // Index 1, because the daily book stays at index 0 of the drawer's items.
        assertEquals("新家", ((AccountBookAdapter) books(main).getAdapter()).getItems().get(1).getName());
    }

    /** A book whose stored colour is null: its edit screen says so and closes. */
    @Test
    public void editBookWithoutColourCloses() throws Exception {
        MainActivity main = launch("装修");
        BooksType book = storedBook("装修");
        book.setColor(null);
        // Started directly with createIntent on a book whose colour was set to null in memory, so
        // the edit screen receives a null colour without going through the dialog.
        AddBookTypeActivity edit = start(AddBookTypeActivity.class, AddBookTypeActivity.createIntent(main, book, false));
        assertEquals("读取账本颜色异常", ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isFinishing());
    }

    @Test
    public void bookNameIsChecked() throws Exception {
        MainActivity main = launch("旅行");
        clickBook(main, null);
        AddBookTypeActivity add = startNext(AddBookTypeActivity.class);
        EditText name = (EditText) add.findViewById(R.id.et_book_name);
        // Three refusals in turn: an empty name, a six-character name refused with the
        // length-limit string, and the name of an existing book. The screen stays open, and only
        // the daily book and 旅行 are stored, hence the count of 2.
        click(add, R.id.add_modify_book);
        assertEquals("请输入账本名称", ShadowToast.getTextOfLatestToast());
        name.setText("一二三四五六");
        click(add, R.id.add_modify_book);
        assertEquals(add.getString(R.string.book_name_length_limit_tost), ShadowToast.getTextOfLatestToast());
        name.setText("旅行");
        click(add, R.id.add_modify_book);
        assertEquals("已存在同名的账本", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        assertEquals(2, storedBooks().size());
    }

    @Test
    public void deleteBookButKeepDailyBook() throws Exception {
        MainActivity main = launch("结婚");
        String id = storedBook("结婚").getBooksId();
        bookDialog(main, "结婚").findViewById(R.id.ll_book_delete).performClick();
        idle();
        assertEquals(null, storedBook("结婚"));
        // Deletion is soft: the row is still found by id with operation type 2, and a recycle-bin
        // entry keyed by the book's id is added.
        assertEquals(2, DBHelper.getInstance(app()).getBooksTypeDao().queryForId(id).getOperationType());
        assertFalse("in the recycle bin", DBHelper.getInstance(app()).getRecycleBinDao().queryBuilder()
                .where().eq(RecycleBin.C_ID, id).query().isEmpty());
        assertEquals(1, ((AccountBookAdapter) books(main).getAdapter()).getItems().size());

        // The daily book's id equals the user id, so it is looked up by that id to get its name.
        String dailyName = DBHelper.getInstance(app()).getBooksTypeDao().queryForId(user.getUserId()).getName();
        bookDialog(main, dailyName).findViewById(R.id.ll_book_delete).performClick();
        // Deleting the daily book is refused with a toast, and the book stays stored.
        assertEquals("日常账本不能删除", ShadowToast.getTextOfLatestToast());
        assertNotNull(storedBook(dailyName));
    }

    @Test
    public void dragBooksThenFinishSavesOrder() throws Exception {
        MainActivity main = launch("宝宝", "旅行");
        click(main, R.id.books_manager);
        AccountBookAdapter adapter = (AccountBookAdapter) books(main).getAdapter();
        // Drawer items start as the daily book, 宝宝, 旅行. Moving index 2 to 0 gives 旅行, the daily
        // book, 宝宝, which is the stored order checked below.
        assertEquals("旅行", adapter.getItems().get(2).getName());
        adapter.onItemMove(2, 0); // what the drag helper reports when 旅行 is dropped first
        // The second books_manager click leaves manage mode and writes the new order to iorder,
        // which storedBooks sorts by.
        click(main, R.id.books_manager);
        List<BooksType> stored = storedBooks();
        assertEquals("旅行", stored.get(0).getName());
        assertEquals(user.getUserId(), stored.get(1).getBooksId());
        assertEquals("宝宝", stored.get(2).getName());
    }

    @Test
    public void moveBookRecordsToAnotherBook() throws Exception {
        MainActivity main = launch("生意");
        BooksType source = storedBook("生意");
        DBHelper db = DBHelper.getInstance(app());
        // Any bill type of the source book will do. The charge also needs a fund account, and the
        // user's first one is used.
        UserBillType billType = db.getUserBillTypeDao().queryBuilder()
                .where().eq("cbooksid", source.getBooksId()).queryForFirst();
        FundAccount fund = DaoManager2.getInstance().getFundAccountDao().loadAccounts(app(), user).blockingGet().get(0);
        UserCharge charge = new UserCharge(UUID.randomUUID().toString(), user.getUserId(), source.getBooksId(),
                billType.getBillId(), fund.getFundId());
        charge.setUser(user);
        charge.setFundAccount(fund);
        charge.setMoney(88d);
        charge.setDate(new java.util.Date());
        charge.setUpdateTime(new java.util.Date());
        // The charge is created straight through the DAO, so it exists before the move is started.
        db.getUserChargeDao().create(charge);

        bookDialog(main, "生意").findViewById(R.id.ll_move_book).performClick();
        MigrateBookActivity migrate = startNext(MigrateBookActivity.class);
        click(migrate, R.id.to_book_container);
        ListView picker = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // Index 0 of the target picker is the daily book, the only other book; this click is given
        // no view.
        picker.performItemClick(null, 0, 0); // the daily book, the only other one
        click(migrate, R.id.migrate);
        // The confirmation dialog's positive button runs the move, and idle lets it finish before
        // the toast and the rows are checked.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        idle();

        assertEquals("迁移成功", ShadowToast.getTextOfLatestToast());
        UserCharge moved = db.getUserChargeDao().queryForId(charge.getChargeId());
        // The charge now carries the daily book's id, which is the user id, and no live charge is
        // left under the source book.
        assertEquals(user.getUserId(), moved.getBooksId());
        assertEquals(0, db.getUserChargeDao().queryBuilder().where().eq("cbooksid", source.getBooksId())
                .and().ne("operatortype", 2).countOf());
    }
}

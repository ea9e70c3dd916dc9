/*
 * Tests the recycle bin screen end to end through the UI. Records are stored and then deleted
 * through the app's service, and the bin is reached from the More tab by way of settings. Restore,
 * purge and book deletion are each checked on screen and in the database. Rows are always rebuilt
 * from the list adapter, so every check after a click fetches row(list, 0) again instead of
 * reusing an earlier view. Database state is read through DBHelper DAOs: operation reads a
 * charge's operation type, and binOf reads the first bin entry whose cid is the charge id.
 */
package com.lormevio.accounting.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.AccountBookAdapter;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.RecycleBin;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.dialog.RecycleBinTipDialog;
import com.lormevio.accounting.jz.RecycleBinActivity;
import com.lormevio.accounting.jz.SetupMoreActivity;
import com.lormevio.accounting.service.DaoManager2;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

public class RecycleBinTest extends SearchSupport {

    /** A record stored and then deleted through the app's service, so that it lies in the bin. */
    private UserCharge deletedExpense(double money, String memo) throws Exception {
        // The record is stored first and then deleted; blockingGet waits for the delete to finish,
        // so the bin holds the record before the screen is opened.
        UserCharge charge = storeExpense(money, memo);
        DaoManager2.getInstance().getLedgerDao().deleteChargeById(app(), charge.getChargeId()).blockingGet();
        return charge;
    }

    /** 更多 tab -> 设置 -> 回收站. */
    private RecycleBinActivity openBin() {
        // Clicks the settings entry on the More tab's view directly; idle lets the start request
        // be recorded before startNext reads it.
        mineTab().getView().findViewById(R.id.mine_setting).performClick();
        idle();
        SetupMoreActivity setup = startNext(SetupMoreActivity.class);
        click(setup, R.id.setup_recycle_bin);
        return startNext(RecycleBinActivity.class);
    }

    /**
     * Builds a fresh row view with no recycled view, so it reflects the adapter's state at the
     * moment of the call.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static int operation(UserCharge c) throws Exception {
        return DBHelper.getInstance(app()).getUserChargeDao().queryForId(c.getChargeId()).getOperationType();
    }

    private static RecycleBin binOf(UserCharge c) throws Exception {
        // Takes the first bin entry whose cid matches; if the record never reached the bin the
        // list is empty and get(0) throws IndexOutOfBoundsException.
        return DBHelper.getInstance(app()).getRecycleBinDao().queryForEq("cid", c.getChargeId()).get(0);
    }

    /** A deleted record is listed; 还原 brings it back and empties the bin. */
    @Test
    public void restoreBringsRecordBack() throws Exception {
        launchMain();
        UserCharge charge = deletedExpense(18, "电影");
        // The delete leaves operation type 2 on the charge, and restore must change it.
        assertEquals(2, operation(charge));
        RecycleBinActivity bin = openBin();
        ListView list = (ListView) bin.findViewById(R.id.recycle_list);
        assertEquals(1, list.getAdapter().getCount());
        View r = row(list, 0);
        // The title ends with the signed amount to two decimals: 18 shows as -18.00.
        assertTrue(((TextView) r.findViewById(R.id.recycle_title)).getText().toString().endsWith("-18.00"));
        r.performClick(); // expand
        idle();
        // The row is rebuilt after the expand click, so the restore control comes from the
        // adapter's current state.
        row(list, 0).findViewById(R.id.recycle_restore).performClick();
        idle();

        assertEquals("恢复成功", ShadowToast.getTextOfLatestToast());
        assertNotEquals(2, operation(charge));
        // Restore marks the bin entry with 1, and with the bin now empty its empty view shows.
        assertEquals(1, binOf(charge).getOperationType());
        assertEquals(View.VISIBLE, bin.findViewById(R.id.empty_list).getVisibility());
    }

    /** 编辑, tick records, 彻底删除 with the right code: they leave the bin for good; a wrong code keeps them. */
    @Test
    public void purgeSelectedNeedsTheCode() throws Exception {
        launchMain();
        UserCharge first = deletedExpense(3, "一");
        UserCharge second = deletedExpense(4, "二");
        RecycleBinActivity bin = openBin();
        ListView list = (ListView) bin.findViewById(R.id.recycle_list);
        assertEquals(2, list.getAdapter().getCount());
        // Pressing delete with nothing ticked only shows a toast and opens no dialog.
        click(bin, R.id.delete);
        assertEquals("请勾选要删除的项", ShadowToast.getTextOfLatestToast());

        // In edit mode a row click ticks that row; one record, the one at position 0, is ticked.
        click(bin, R.id.edit);
        row(list, 0).performClick();
        idle();
        assertEquals(View.VISIBLE, bin.findViewById(R.id.delete).getVisibility());
        click(bin, R.id.delete);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Chooses a code that surely differs from the one shown: "1  1  1  1" if the dialog shows
        // "0  0  0  0", and "0  0  0  0" otherwise.
        typeCode(dialog, "0  0  0  0".equals(code(dialog)) ? "1  1  1  1" : "0  0  0  0");
        dialog.findViewById(R.id.btn_del).performClick();
        idle();
        assertEquals("验证码错误, 请重新输入", ShadowToast.getTextOfLatestToast());
        // The wrong code leaves the bin entries at 0, and the same dialog is used for the second
        // try.
        assertEquals(0, binOf(first).getOperationType());

        // Types the code the dialog displays, then presses delete again.
        typeCode(dialog, code(dialog));
        dialog.findViewById(R.id.btn_del).performClick();
        idle();
        assertEquals(1, list.getAdapter().getCount());
        // The order of the two rows is not fixed, so the check adds both bin types instead of
        // naming the purged entry.
        int purged = binOf(first).getOperationType() + binOf(second).getOperationType();
        assertEquals(2, purged); // exactly one of the two is now 2 (removed from the bin)
        // The charge itself keeps operation type 2, whichever bin entry was purged.
        assertEquals(2, operation(first));
    }

    /** Deleting a book in the drawer shows the bin tip; the book is listed in the bin and can be restored. */
    @Test
    public void deletedBookShowsTipAndIsRestored() throws Exception {
        // The book id is random, so each run stores a new book. Its fields are filled inside the
        // launch hook because user() only exists once the start screen has set up the user.
        final BooksType book = new BooksType(UUID.randomUUID().toString());
        launchMain(() -> {
            book.setUser(user());
            book.setName("旅行");
            book.setColor("#7c91f8");
            book.setParentType(1);
            DaoManager2.getInstance().getBooksTypeDao().addOrModifyBookType(app(), book).blockingGet();
        });
        click(main, R.id.books_manager);
        RecyclerView books = drawerBooks(main.getWindow().getDecorView());
        // The drawer's RecyclerView is measured and laid out by hand at 1080 px wide, so view
        // holders exist for findViewHolderForAdapterPosition.
        books.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        books.layout(0, 0, 1080, books.getMeasuredHeight());
        AccountBookAdapter adapter = (AccountBookAdapter) books.getAdapter();
        // The loop stops one short of the item count, so the last adapter item is never examined;
        // every item named 旅行 before it is clicked.
        for (int i = 0; i < adapter.getItemCount() - 1; i++) {
            if ("旅行".equals(adapter.getItems().get(i).getName())) books.findViewHolderForAdapterPosition(i).itemView.performClick();
        }
        idle();
        // The latest dialog is the one the book click opened; its delete row is pressed, and the
        // tip dialog is expected next.
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_book_delete).performClick();
        idle();
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip instanceof RecycleBinTipDialog);
        assertEquals(main.getString(R.string.tip_to_recycle_bin_fundAccount),
                ((TextView) tip.findViewById(R.id.tip_title)).getText().toString());
        tip.findViewById(R.id.tip_ok).performClick();
        // Confirming the tip closes it.
        assertFalse(tip.isShowing());

        RecycleBinActivity bin = openBin();
        ListView list = (ListView) bin.findViewById(R.id.recycle_list);
        assertEquals("旅行", ((TextView) row(list, 0).findViewById(R.id.recycle_title)).getText().toString());
        row(list, 0).performClick();
        idle();
        row(list, 0).findViewById(R.id.recycle_restore).performClick();
        idle();
        // Restore moves the book's operation type away from 2.
        assertNotEquals(2, DBHelper.getInstance(app()).getBooksTypeDao().queryForId(book.getBooksId()).getOperationType());
    }

    /**
     * Searches the view tree depth-first for the RecyclerView with id account_books and returns
     * the first match, or null if there is none.
     */
    private static RecyclerView drawerBooks(View v) {
        if (v instanceof RecyclerView && v.getId() == R.id.account_books) return (RecyclerView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                RecyclerView found = drawerBooks(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String code(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.tv_code)).getText().toString();
    }

    /**
     * Splits the code on two spaces, the separator shown in tv_code, and writes the pieces in
     * order into the EditText children of cv_code, skipping any other children; "1  2  3  4" fills
     * four boxes with 1, 2, 3 and 4. More boxes than digits throws ArrayIndexOutOfBoundsException.
     */
    private static void typeCode(Dialog dialog, String code) {
        ViewGroup boxes = (ViewGroup) dialog.findViewById(R.id.cv_code);
        String[] digits = code.split("  ");
        int d = 0;
        for (int i = 0; i < boxes.getChildCount(); i++) {
            if (boxes.getChildAt(i) instanceof EditText) ((EditText) boxes.getChildAt(i)).setText(digits[d++]);
        }
    }
}

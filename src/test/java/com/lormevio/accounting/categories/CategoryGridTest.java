/*
 * Exercises the record screen's category grid through its UI and checks the results in the
 * database. Each test opens the record screen and lays out the grid. It then either taps the last
 * row to open the editor, or puts the grid in edit mode and uses a row's bubble. openEditor takes
 * the editor's intent off the started-activity queue and starts the editor by hand. The add test
 * also hands the editor's result back to the record screen to check that the new category ends up
 * selected.
 */
package com.lormevio.accounting.categories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.jz.AddRecordActivity;
import com.lormevio.accounting.jz.AddUserBillTypeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The record screen's category grid: add, edit, reorder and delete categories. */
public class CategoryGridTest extends CategoriesTestSupport {

    /**
     * The array hands the editor's start intent back to the caller, which needs it later to return
     * the editor's result with receiveResult.
     */
    private AddUserBillTypeActivity openEditor(AddRecordActivity add, Intent[] request) {
        request[0] = shadowOf(app()).getNextStartedActivity();
        assertNotNull("no editor opened", request[0]);
        assertEquals(AddUserBillTypeActivity.class.getName(), request[0].getComponent().getClassName());
        return start(AddUserBillTypeActivity.class, request[0]);
    }

    /** 添加 at the end of the grid, a name, 完成: the category is stored and offered, selected, in the grid. */
    @Test
    public void addCategoryFromGrid() throws Exception {
        AddRecordActivity add = openAddRecord();
        RecyclerView grid = grid(add);
        // The last grid position is the add entry, so tapping it opens the editor.
        clickRow(grid, grid.getAdapter().getItemCount() - 1);
        Intent[] request = new Intent[1];
        AddUserBillTypeActivity editor = openEditor(add, request);
        ((EditText) editor.findViewById(R.id.type_name)).setText("宠物");
        click(editor, R.id.finish);

        assertTrue(editor.isFinishing());
        UserBillType saved = liveByName("宠物");
        assertNotNull(saved);
        assertEquals(1, saved.getType());
        assertFalse(saved.getIcon().isEmpty());

        // Delivers the editor's result to the record screen as the answer to that same request, as
        // the framework would once the editor finishes.
        shadowOf(add).receiveResult(request[0], Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        idle();
        assertEquals("宠物", adapter(grid).getSelectedBillType().getName());
        assertEquals(saved.getBillId(), adapter(grid).getSelectedBillType().getBillId());
    }

    /** A name over 4 characters and the name of an existing category are refused; nothing is stored. */
    @Test
    public void badNamesAreRefused() throws Exception {
        AddRecordActivity add = openAddRecord();
        RecyclerView grid = grid(add);
        // Reads the first shown name, so the duplicate check uses a name that already exists in
        // the book.
        String existing = adapter(grid).getItems().get(0).getName();
        clickRow(grid, grid.getAdapter().getItemCount() - 1);
        AddUserBillTypeActivity editor = openEditor(add, new Intent[1]);

        ((EditText) editor.findViewById(R.id.type_name)).setText("很长的名字");
        click(editor, R.id.finish);
        assertEquals("仅限4个字符哦", ShadowToast.getTextOfLatestToast());

        ((EditText) editor.findViewById(R.id.type_name)).setText(existing);
        click(editor, R.id.finish);
        assertEquals("不可添加同名的收支类别！", ShadowToast.getTextOfLatestToast());
        // Both refusals keep the editor open.
        assertFalse(editor.isFinishing());
        assertEquals(null, liveByName("很长的名字"));
    }

    /** Edit mode, tap a category, 修改, a new name: the same category is stored under the new name. */
    @Test
    public void editCategory() throws Exception {
        AddRecordActivity add = openAddRecord();
        RecyclerView grid = grid(add);
        UserBillType first = adapter(grid).getItems().get(0);
        PopupWindow bubble = editBubble(grid, 0);
        bubble.getContentView().findViewById(R.id.edit_type).performClick();
        idle();
        AddUserBillTypeActivity editor = openEditor(add, new Intent[1]);
        EditText name = (EditText) editor.findViewById(R.id.type_name);
        assertEquals(first.getName(), name.getText().toString());
        name.setText("早饭");
        click(editor, R.id.finish);

        assertTrue(editor.isFinishing());
        // The bill id is unchanged and exactly one row holds it, so the edit renamed the category
        // in place and added no copy.
        assertEquals("早饭", rows(first.getBillId()).get(0).getName());
        assertEquals(1, rows(first.getBillId()).size());
    }

    /** Dragging a category one place on stores the new order; 删除 in edit mode removes one. */
    @Test
    public void reorderAndDelete() throws Exception {
        AddRecordActivity add = openAddRecord();
        RecyclerView grid = grid(add);
        UserBillType a = adapter(grid).getItems().get(0);
        UserBillType b = adapter(grid).getItems().get(1);
        // Moves the first category to the second place; the 1600 ms wait lets the new order be
        // written before the rows are read.
        assertTrue(adapter(grid).onItemMove(0, 1));
        idleFor(1600);
        // Orders count from 1: after the swap b holds 1 and a holds 2.
        assertEquals(1, rows(b.getBillId()).get(0).getOrder());
        assertEquals(2, rows(a.getBillId()).get(0).getOrder());

        int count = adapter(grid).getItems().size();
        UserBillType victim = adapter(grid).getItems().get(2);
        editBubble(grid, 2).getContentView().findViewById(R.id.delete_type).performClick();
        idle();
        assertEquals(count - 1, adapter(grid).getItems().size());
        // The deleted row stays in the table with operatortype 2, so rows still finds it while the
        // adapter shows one item fewer.
        assertEquals(2, rows(victim.getBillId()).get(0).getOperationType());
    }
}

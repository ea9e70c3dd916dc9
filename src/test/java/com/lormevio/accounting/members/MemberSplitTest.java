/*
 * Works the member features reached from the record screen: the member picker dialog opened by
 * 记一笔, adding a member, renaming and removing members on the manage screen, and the rules those
 * screens enforce. openPicker launches to the main screen and keeps the add-record screen in add,
 * which the tests read after the picker has changed it. Members are read back straight from the
 * member table, either all of the user's rows or only those with istate 1, and a record's split is
 * read from the member charge table.
 */
package com.lormevio.accounting.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.AddMemberActivity;
import com.lormevio.accounting.jz.AddRecordActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.MemberManageActivity;

import org.junit.Test;

import java.util.List;

/** Members of a record: the picker on the add screen, adding a member, managing members. */
public class MemberSplitTest extends MembersSupport {

    /**
     * Set by openPicker; its member row shows what the picker chose.
     */
    private AddRecordActivity add;

    /** Launch, 记一笔 on the first tab, then the member row opens the picker; returns its list. */
    private RecyclerView openPicker() {
        MainActivity main = launchToMain();
        main.findViewById(R.id.take_account).performClick();
        idle();
        add = startNext(AddRecordActivity.class);
        click(add, R.id.account_member);
        return (RecyclerView) latestDialog().findViewById(R.id.member_list);
    }

    /**
     * Taps the picker's last row and takes the add-member screen it starts.
     */
    private AddMemberActivity openAddMember(RecyclerView picker) {
        clickRow(picker, picker.getAdapter().getItemCount() - 1); // 添加新成员
        return startNext(AddMemberActivity.class);
    }

    /**
     * With activeOnly set, only the current user's rows with istate 1 are returned; otherwise
     * every row of that user, removed ones included.
     */
    private static List<Member> members(boolean activeOnly) throws Exception {
        return activeOnly
                ? DBHelper.getInstance(app()).getMemberDao().queryBuilder().where()
                        .eq("cuserid", JZApp.getCurrentUser().getUserId()).and().eq("istate", 1).query()
                : DBHelper.getInstance(app()).getMemberDao().queryForEq("cuserid", JZApp.getCurrentUser().getUserId());
    }

    /** A new member added from the picker joins the record; saving splits the amount evenly. */
    @Test
    public void newMemberSharesTheRecord() throws Exception {
        RecyclerView picker = openPicker();
        AddMemberActivity addMember = openAddMember(picker);
        type(addMember, R.id.member_name, "小明");
        click(addMember, R.id.member_ok);
        assertTrue(addMember.isFinishing());
        // The new member is picked along with the member already picked, so the row shows two
        // people.
        assertEquals("2人", ((android.widget.TextView) add.findViewById(R.id.account_member)).getText().toString());

        // Pressing 4, then 0, on the number keyboard enters 40, and 完成 saves the record and closes
        // the screen.
        pressKey(add.findViewById(R.id.numKeyboard), "4");
        pressKey(add.findViewById(R.id.numKeyboard), "0");
        pressKey(add.findViewById(R.id.numKeyboard), "完成");
        assertTrue(add.isFinishing());

        // The saved charge is found by its amount of 40.
        UserCharge saved = DBHelper.getInstance(app()).getUserChargeDao().queryBuilder()
                .where().eq("imoney", 40.0).queryForFirst();
        List<MemberCharge> split = DBHelper.getInstance(app()).getMemberChargeDao()
                .queryForEq("ichargeid", saved.getChargeId());
        assertEquals(2, split.size());
        // 40 split over 2 members gives 20 each.
        for (MemberCharge mc : split) assertEquals(20.0, mc.getMoney(), 0.001);
        boolean hasNew = false;
        // Each split's member is loaded by id so its name can be compared.
        for (MemberCharge mc : split) hasNew |= "小明".equals(DBHelper.getInstance(app()).getMemberDao().queryForId(mc.getMember().getMemberId()).getName());
        assertTrue(hasNew);
    }

    /** 管理: a member is renamed (row → edit screen); 编辑 → delete marks a member removed, no longer offered; "我" has no delete. */
    @Test
    public void managedMemberIsRemoved() throws Exception {
        RecyclerView picker = openPicker();
        // The picker's row count before any removal, which must drop by one at the end.
        int offered = picker.getAdapter().getItemCount();
        latestDialog().findViewById(R.id.member_manage).performClick();
        idle();
        MemberManageActivity manage = startNext(MemberManageActivity.class);
        RecyclerView list = (RecyclerView) manage.findViewById(R.id.member_list);
        // The manage list holds exactly the active members.
        assertEquals(members(true).size(), list.getAdapter().getItemCount());
        int lover = -1;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Finds the row named 爱人; lover stays -1 if there is none.
            if ("爱人".contentEquals(((android.widget.TextView) holderAt(list, i).itemView.findViewById(R.id.member_name)).getText())) lover = i;
        }
        clickRow(list, lover);
        AddMemberActivity edit = startNext(AddMemberActivity.class);
        type(edit, R.id.member_name, "老婆");
        click(edit, R.id.member_ok);
        assertTrue("edit: " + lastToast(), edit.isFinishing());
        // The renamed member shows its new name in the same row of the manage list.
        assertEquals("老婆", ((android.widget.TextView) holderAt(list, lover).itemView.findViewById(R.id.member_name)).getText().toString());
        click(manage, R.id.member_edit);
        // In edit mode the button reads 完成.
        assertEquals("完成", ((android.widget.TextView) manage.findViewById(R.id.member_edit)).getText().toString());
        int self = -1;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if ("我".equals(((android.widget.TextView) holderAt(list, i).itemView.findViewById(R.id.member_name)).getText().toString())) self = i;
        }
        // The row of 我 has no visible delete button.
        assertFalse(holderAt(list, self).itemView.findViewById(R.id.member_delete).getVisibility() == android.view.View.VISIBLE);
        // The first row is removed unless it is 我, in which case the second row is.
        int victim = self == 0 ? 1 : 0;
        String name = ((android.widget.TextView) holderAt(list, victim).itemView.findViewById(R.id.member_name)).getText().toString();
        holderAt(list, victim).itemView.findViewById(R.id.member_delete).performClick();
        idle();

        // Any stored member with the removed name must have state 0.
        for (Member m : members(false)) if (name.equals(m.getName())) assertEquals(0, m.getState());
        // The picker no longer offers the removed member.
        assertEquals(offered - 1, picker.getAdapter().getItemCount());
    }

    /** The rules the member screens check: an empty name, a name already used, the last picked member. */
    @Test
    public void memberRulesAreEnforced() throws Exception {
        RecyclerView picker = openPicker();
        int picked = -1;
        // The last row is skipped as the add-member entry; picked ends at the last row marked as
        // picked.
        for (int i = 0; i < picker.getAdapter().getItemCount() - 1; i++) {
            if (holderAt(picker, i).itemView.findViewById(R.id.member_picked).getVisibility() == android.view.View.VISIBLE) picked = i;
        }
        clickRow(picker, picked);
        // Tapping the picked row to unpick it is refused with this toast.
        assertEquals("最少选择一个成员", lastToast());

        AddMemberActivity addMember = openAddMember(picker);
        int before = members(false).size();
        // Saving with an empty name is refused.
        click(addMember, R.id.member_ok);
        assertEquals("请输入成员名称", lastToast());
        // 爱人 is already in use, so adding it again is refused; the screen stays open and the
        // member count is unchanged.
        type(addMember, R.id.member_name, "爱人");
        click(addMember, R.id.member_ok);
        assertEquals("添加成员失败：不能添加同名成员", lastToast());
        assertFalse(addMember.isFinishing());
        assertEquals(before, members(false).size());
    }
}

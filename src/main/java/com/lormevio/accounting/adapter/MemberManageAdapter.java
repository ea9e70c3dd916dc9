/*
 * Holds the members behind a RecyclerView in one of two modes. In browsing mode, tapping a row
 * opens the member editor; in edit mode, every row except the user's own shows a delete button. A
 * long press in browsing mode switches to edit mode, scrolls to the pressed row and posts a
 * MemberSelection through JZApp.getSettings() so the page can change its own controls. Deleting
 * deactivates the member through the member DAO asynchronously. Only on success is the row removed
 * and a second MemberSelection posted carrying the removed member.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.jz.AddMemberActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.model.MemberSelection;
import com.lormevio.accounting.service.DaoManager2;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.functions.Consumer;

/**
 * 成员管理列表。普通模式(0)点击成员进入编辑；编辑模式(1)可删除成员（"我"不能删除）。
 * 长按进入编辑模式，并通知页面把按钮改为"完成"
 */
public class MemberManageAdapter extends RecyclerView.Adapter<RecyclerViewHolder> {

    public static final int MODE_NORMAL = 0;
    public static final int MODE_EDIT = 1;

    /**
     * Used to scroll to the pressed row when entering edit mode; the context used for inflating
     * and starting activities is taken from it.
     */
    private final RecyclerView recyclerView;
    private final Context context;
    /**
     * The adapter's own list; setItems copies into it rather than keeping the caller's list.
     */
    private final List<Member> members = new ArrayList<>();
    private int mode = MODE_NORMAL;

    public MemberManageAdapter(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        this.context = recyclerView.getContext();
    }

    /**
     * With append false, the list is cleared first, so a null list with append false empties it.
     * Every call redraws all rows.
     */
    public void setItems(List<Member> list, boolean append) {
        if (!append) {
            members.clear();
        }
        if (list != null) {
            members.addAll(list);
        }
        notifyDataSetChanged();
    }

    public int getMode() {
        return mode;
    }

    /**
     * @param position 需要滚动到可见的行，-1 为不滚动
     */
    public void setMode(int mode, int position) {
        // Every row is rebound because the delete button and arrow visibility depend on the mode.
        this.mode = mode;
        notifyDataSetChanged();
        // Out-of-range positions skip scrolling. This covers -1, which is also what
        // getAdapterPosition returns for a holder without a position.
        if (position >= 0 && position < members.size()) {
            recyclerView.scrollToPosition(position);
        }
    }

    /**
     * The user's own member is recognised by an id ending in "-0", and a null id is never self.
     * For example, "abc-0" is self but "abc-10" is not.
     */
    private boolean isSelf(Member member) {
        return member.getMemberId() != null && member.getMemberId().endsWith("-0");
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerViewHolder(LayoutInflater.from(context).inflate(R.layout.item_member_manage, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerViewHolder holder, int position) {
        final Member member = members.get(position);
        String name = member.getName() == null ? "" : member.getName();
        holder.setText(R.id.member_name, name);
        TextView avatar = holder.getView(R.id.member_avatar);
        // The avatar shows the name's first character; an empty name leaves it blank.
        avatar.setText(name.isEmpty() ? "" : name.substring(0, 1));
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        int color;
        // The color may be stored with or without a leading '#', e.g. "FF8800" is parsed as
        // "#FF8800". Empty or unparseable values fall back to gray instead of failing the bind.
        try {
            String c = member.getColor();
            color = TextUtils.isEmpty(c) ? Color.GRAY : Color.parseColor(c.startsWith("#") ? c : "#" + c);
        } catch (Exception e) {
            color = Color.GRAY;
        }
        circle.setColor(color);
        avatar.setBackgroundDrawable(circle);

        boolean edit = mode == MODE_EDIT;
        // In edit mode the user's own row keeps an INVISIBLE delete slot rather than GONE, so its
        // name lines up with rows that show the button. Outside edit mode the button takes no
        // space.
        holder.setVisibility(R.id.member_delete, edit && !isSelf(member) ? View.VISIBLE : edit ? View.INVISIBLE : View.GONE);
        holder.setVisibility(R.id.member_arrow, edit ? View.GONE : View.VISIBLE);
        // Listeners are set on every bind because holders are reused; each closure captures the
        // member bound this time.
        holder.getView(R.id.member_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteMember(member);
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode is read at click time, so a tap after switching to edit mode opens
                // nothing.
                if (mode == MODE_NORMAL) {
                    context.startActivity(AddMemberActivity.createIntent(context, member));
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mode == MODE_EDIT) {
                    // Already editing: the long press is left unconsumed.
                    return false;
                }
                // getAdapterPosition gives the holder's current position, which can differ from
                // the bind-time position after rows were removed.
                setMode(MODE_EDIT, holder.getAdapterPosition());
                JZApp.getSettings().post(new MemberSelection(null, MemberSelection.VIEW_TYPE_3));
                return true;
            }
        });
    }

    private void deleteMember(final Member member) {
        // The user's own member is never deactivated, even if this is reached.
        if (isSelf(member)) {
            return;
        }
        // The list changes only in the success callback, so a failed deactivation leaves every row
        // in place and shows a toast instead.
        DaoManager2.getInstance().getMemberDao().deactivateMember(context, member)
                .compose(JZApp.<Integer>getSingleTransformer())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer count) throws Exception {
                        // The member is looked up again when the result arrives, since rows may
                        // have moved or been removed meanwhile. If it is no longer listed, only
                        // the event is posted.
                        int index = members.indexOf(member);
                        if (index >= 0) {
                            members.remove(index);
                            notifyItemRemoved(index);
                        }
                        JZApp.getSettings().post(new MemberSelection(member, 1));
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public int getItemCount() {
        return members.size();
    }
}

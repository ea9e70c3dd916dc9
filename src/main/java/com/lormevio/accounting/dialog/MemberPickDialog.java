/*
 * Bottom-sheet list for choosing which members an entry belongs to, always keeping at least one
 * member picked. The dialog owns a MemberAdapter whose members list and pickedMembers set are the
 * shared state. setMembers and setPickedMembers fill that state from outside, and row taps toggle
 * picks inside the adapter. setMembers and row taps both push the picked set to the same
 * OnMemberPickListener. A trailing extra row opens the add-member screen, and the manage button
 * opens member management, each logging analytics events.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.jz.AddMemberActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MemberManageActivity;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.ui.LetterAvatarDrawable;
import com.lormevio.accounting.util.Analytics;
import com.skin.loader.SkinManager;
import com.youyu.yystat.StatHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class MemberPickDialog extends BaseBottomSheetDialog implements View.OnClickListener {
    private OnMemberPickListener listener;
    private MemberAdapter adapter;
    private View dialogView;
    private int maxHeight;

    public MemberPickDialog(Context context, OnMemberPickListener listener) {
        super(context);
        this.listener = listener;
        setContentView(R.layout.view_member_pick);

        // Pixel ceiling that adjustHeight applies once the sheet is shown.
        maxHeight = context.getResources().getDimensionPixelSize(R.dimen.bottom_dialog_max_height);


        findViewById(R.id.member_manage).setOnClickListener(this);
        findViewById(R.id.member_ok).setOnClickListener(this);

        dialogView = findViewById(R.id.dialog_view);

        RecyclerView memberList = (RecyclerView) findViewById(R.id.member_list);
        memberList.setLayoutManager(new LinearLayoutManager(context));
        adapter = new MemberAdapter(context, listener);
        memberList.setAdapter(adapter);
        // Draws a divider along the top edge of each visible row, inset by the list's horizontal
        // padding; the colour is read from the current skin on every draw.
        memberList.addItemDecoration(new RecyclerView.ItemDecoration() {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                int count = parent.getChildCount();
                paint.setColor(SkinManager.getInstance().getResourceManager().getColor("skin_color_divider"));
                for (int i = 0; i < count; i++) {
                    View child = parent.getChildAt(i);
                    c.drawLine(parent.getPaddingLeft(), child.getTop(), parent.getWidth() - parent.getPaddingRight(), child.getTop(), paint);
                }
            }
        });
    }

    @Override
    public void show() {
        super.show();
        // Height is capped after super.show() because the dialog view only has a measured height
        // once it has been laid out.
        adjustHeight();
    }

    private void adjustHeight() {
        // Posting defers the check until after layout; if the content is no taller than maxHeight,
        // the layout params are left untouched.
        dialogView.post(new Runnable() {
            @Override
            public void run() {
                if (dialogView.getHeight() > maxHeight) {
                    ViewGroup.LayoutParams layoutParams = dialogView.getLayoutParams();
                    layoutParams.height = maxHeight;
                    dialogView.setLayoutParams(layoutParams);
                }
            }
        });
    }

    public void setMembers(List<Member> members) {
        if (members == null)
            return;

        adapter.members.clear();
        adapter.members.addAll(members);
        adapter.notifyDataSetChanged();

        // Drops picks that are no longer in the new list; this check goes through List.contains,
        // so it relies on Member.equals.
        Iterator<Member> it = adapter.pickedMembers.iterator();
        while (it.hasNext()) {
            if (!adapter.members.contains(it.next())) {
                it.remove();
            }
        }
        // When nothing stays picked, the default is the member whose id is the first member's user
        // id followed by "-0". If no member has that id, the first member is used; with several
        // matches the last one wins because the loop never breaks.
        if (adapter.pickedMembers.size() == 0 && members.size() > 0) {
            //默认不选成员, 默认选成员是本人
            Member selfMember = adapter.members.get(0);
            String targetMemberId = selfMember.getUser().getUserId() + "-0";
            for (Member member : adapter.members) {
                if (!member.getMemberId().equals(targetMemberId))
                    continue;
                selfMember = member;
            }
            adapter.pickedMembers.add(selfMember);
        }

        // Reports the picked set even when it did not change, so the listener sees the defaulted
        // selection after every load.
        if (listener != null) {
            listener.onPicked(getPickedMembers());
        }
    }

    public List<Member> getMembers() {
        return Collections.unmodifiableList(adapter.members);
    }

    public Set<Member> getPickedMembers() {
        return adapter.getPickedMembers();
    }

    public void setPickedMembers(Set<Member> pickedMembers) {
        // Copies into a new TreeSet, so order and membership tests follow Member's natural
        // ordering, and later changes to the caller's set do not reach the adapter. No listener
        // call is made here.
        adapter.pickedMembers = new TreeSet<>(pickedMembers);
        if (adapter.pickedMembers.size() == 0 && adapter.members.size() != 0) {
            //默认不选成员, 默认选成员是本人
            Member selfMember = adapter.members.get(0);
            // Each member is checked against its own user id plus "-0"; if none matches, the first
            // member is the fallback.
            for (Member member : adapter.members) {
                String targetId = member.getUser().getUserId() + "-0";
                if (!member.getMemberId().equals(targetId)) {
                    continue;
                }
                selfMember = member;
            }
            adapter.pickedMembers.add(selfMember);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.member_ok:
                dismiss();
                return;
            case R.id.member_manage:
                // Opens member management without dismissing, so the sheet is still showing when
                // the user comes back.
                Analytics.trackEvent(getContext().getApplicationContext(), "member_manage", "管理成员");
                StatHelper.onEvent(JZApp.getAppContext(), "member_manage", null);
                getContext().startActivity(new Intent(getContext(), MemberManageActivity.class));
                return;
        }
    }

    /**
     * Rows 0 to members.size()-1 show members, and one extra last row of view type 0 is the
     * add-member entry. Its lists are package-visible so the dialog edits them directly.
     */
    static class MemberAdapter extends RecyclerView.Adapter {
        private Context context;
        List<Member> members = new ArrayList<>();
        Set<Member> pickedMembers = new TreeSet<>();
        private OnMemberPickListener listener;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((MemberViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            // The +1 is the add-member row; with no members the list still shows that single row.
            return members.size() + 1;
        }

        public MemberAdapter(Context context, OnMemberPickListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public Set<Member> getPickedMembers() {
            return Collections.unmodifiableSet(pickedMembers);
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 marks the extra row at index members.size(), e.g. index 3 for three members;
            // every other index is type 1.
            return position == members.size() ? 0 : 1;
        }

        public MemberViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            final View memberView = LayoutInflater.from(context).inflate(R.layout.list_member_dialog_item, parent, false);
            final MemberViewHolder holder = new MemberViewHolder(memberView);
            // RecyclerView keeps holders per view type, so this padding change stays on add-member
            // holders and never reaches member rows.
            if (viewType == 0) {
                holder.avatarView.setPadding(0, 0, 0, 0);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time because rows can shift after binding. A
                    // negative NO_POSITION or any index past the add-member row is ignored.
                    int pos = holder.getAdapterPosition();
                    if (pos < 0 || pos > members.size())
                        return;
                    if (pos == members.size()) {
                        Analytics.trackEvent(context.getApplicationContext(), "dialog_add_member", "添加新成员");
                        StatHelper.onEvent(JZApp.getAppContext(), "dialog_add_member", null);
                        context.startActivity(AddMemberActivity.createIntent(context, null));
                        return;
                    }

                    Member member = members.get(pos);
                    // Toggles the tapped member but refuses to remove the last picked one, showing
                    // a toast instead, so taps can never empty the set.
                    if (!pickedMembers.contains(member)) {
                        pickedMembers.add(member);
                    } else {
                        if (pickedMembers.size() == 1) {
                            Toast.makeText(context, "最少选择一个成员", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        pickedMembers.remove(member);
                    }

                    if (listener != null) {
                        listener.onPicked(getPickedMembers());
                    }
                    // Only the tapped row is rebound, since a toggle changes no other row's check
                    // mark.
                    notifyItemChanged(pos);

                }
            });
            return holder;
        }

        public void bindItem(MemberViewHolder holder, int position) {
            if (getItemViewType(position) == 0) {
                holder.nameView.setText("添加新成员");
                holder.pickedView.setVisibility(View.GONE);
                int targetColor = SkinManager.getInstance().getResourceManager().getColor("skin_color_text_second");
                holder.nameView.setTextColor(targetColor);

                holder.avatarView.setImageResource(R.drawable.ic_add);
                holder.avatarView.clearStroke();
                holder.avatarView.setImageColor(targetColor);
                return;
            }

            Member member = members.get(position);
            holder.nameView.setText(member.getName());
            holder.pickedView.setVisibility(pickedMembers.contains(member) ? View.VISIBLE : View.GONE);
            int targetColor = SkinManager.getInstance().getResourceManager().getColor("skin_color_text_primary");
            holder.nameView.setTextColor(targetColor);

            // A member's own colour, when set, replaces the primary text colour for the avatar
            // stroke and tint but not for the name. Color.parseColor throws
            // IllegalArgumentException on a string it cannot parse.
            if (!TextUtils.isEmpty(member.getColor())) {
                targetColor = Color.parseColor(member.getColor());
            }

            LetterAvatarDrawable avatarDrawable = new LetterAvatarDrawable(member.getName(), Color.BLACK);
            holder.avatarView.setImageDrawable(avatarDrawable);
            holder.avatarView.setStroke(targetColor);
            holder.avatarView.setImageColor(targetColor);
        }
    }

    static class MemberViewHolder extends RecyclerView.ViewHolder {
        JZImageView avatarView;
        TextView nameView;
        ImageView pickedView;

        public MemberViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.member_name);
            pickedView = (ImageView) itemView.findViewById(R.id.member_picked);
            avatarView = (JZImageView) itemView.findViewById(R.id.add_member);
        }
    }

    public interface OnMemberPickListener {
        void onPicked(Set<Member> pickedMembers);
    }
}

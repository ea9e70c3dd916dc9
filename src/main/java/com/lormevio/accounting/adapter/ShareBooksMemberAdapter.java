/*
 * Shows the members of the current user's shared book as avatar-and-name cells. When the logged-in
 * user is the book's admin, one extra "add member" cell is appended at the end. The admin flag is
 * computed once in the constructor, and getItemCount, binding and the click handler all use it to
 * decide whether the last position is the add cell. Members arrive through setMembers as
 * TextTriple values, read as user id, avatar path and display name. Tapping a member opens its
 * detail screen, and tapping the add cell opens the add-member screen.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.TextTriple;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.AddShareBooksMbActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.ShareBooksMbDetailActivity;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.AppConfig;
import com.lormevio.accounting.utils.ImageTransformations;
import com.lormevio.accounting.util.Utility2;
import com.skin.loader.SkinConfig;
import com.skin.loader.SkinManager;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;

public class ShareBooksMemberAdapter extends RecyclerView.Adapter {

    private Context context;
    private boolean isAdmin;
    private SkinConfig skinManager;
    /**
     * Holds a copy of the members. setMembers replaces the contents rather than the list
     * reference.
     */
    private List<TextTriple> members = new ArrayList<>();

    /**
     * A null argument is ignored, so the members already shown stay. Otherwise the contents are
     * replaced and every row is redrawn.
     */
    public void setMembers(List<TextTriple> members) {
        if (members != null) {
            this.members.clear();
            this.members.addAll(members);
            notifyDataSetChanged();
        }
    }

    /**
     * Requires a loaded current user with a current shared book, since both are dereferenced
     * without checks. isAdmin is fixed here, so later admin changes only show up in a new adapter.
     */
    public ShareBooksMemberAdapter(Context context) {
        this.context = context;
        skinManager = SkinManager.getInstance().getSkinConfig();
        //判断当前登录的用户是否是管理员
        User user = JZApp.loadCurrentUser();
        ShareBooks shareBook = user.getUserExtra().getCurShareBooks();
        isAdmin = TextUtils.equals(user.getUserId(), shareBook.getAdminId());
    }

    /**
     * Unlike the cached isAdmin, this re-reads the admin id from the current user on every call.
     * It then compares that id with the row's first text (the user id) to decide whether to show
     * the admin badge.
     */
    private boolean isAdminPosition(int position) {
        ShareBooks shareBooks = JZApp.loadCurrentUser().getUserExtra().getCurShareBooks();
        String adminId = shareBooks.getAdminId();
        return TextUtils.equals(members.get(position).getFirstText(), adminId);
    }


    public MemberViewHolder createMemberViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_share_books_member_item, parent, false);
        return new MemberViewHolder(view);
    }

    /**
     * Works from the holder's adapter position rather than the position parameter. For an admin
     * with 3 members, getItemCount is 4, so position 3 is the add cell and positions 0–2 are
     * members. For a non-admin the count is 3 and there is no add cell.
     */
    public void bindMemberViewHolder(final MemberViewHolder holder, int position) {
        final int currPosition = holder.getAdapterPosition();

        boolean isAddMode = currPosition == getItemCount() - 1 && isAdmin;//是否是add模式 管理员才能添加 所以判断必须为管理员

        if (isAddMode) {
            holder.adminIcon.setVisibility(View.INVISIBLE);
            holder.memberName.setVisibility(View.GONE);
            holder.addMemberIcon.setVisibility(View.VISIBLE);

            //优先使用皮肤中的图片
            Drawable drawable = skinManager.getDrawable("skin_bg_share_books_mb_img");
            // A drawable supplied by the active skin wins; the bundled resource is only the
            // fallback.
            if (drawable == null) {
                drawable = ContextCompat.getDrawable(context, R.drawable.skin_bg_share_books_mb_img);
            }
            holder.memberImage.setImageDrawable(drawable);
        } else {

            holder.adminIcon.setVisibility(isAdminPosition(currPosition) ? View.VISIBLE : View.INVISIBLE);//管理员信息
            holder.memberName.setVisibility(View.VISIBLE);
            holder.addMemberIcon.setVisibility(View.GONE);

            //成员信息
            bindMemberInfo(holder, members.get(currPosition));
        }


        // Reads the adapter position again at click time, so the add-cell test stays correct after
        // rows move since binding.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position == getItemCount() - 1 && isAdmin) {
                    //add模式
                    Analytics.trackEvent(JZApp.getAppContext(), "sb_add_share_books_member", "共享记账-添加共享账本成员");
                    context.startActivity(AddShareBooksMbActivity.createIntent(context));
                } else {
                    openMemberDetail(position);//成员详情
                }

            }
        });
    }

    /**
     * 绑定成员的头像及名称
     */
    private void bindMemberInfo(MemberViewHolder holder, TextTriple member) {
        // An empty avatar loads the bundled default. A path not starting with "http" gets the
        // configured HTTP domain prefixed, e.g. "/a.png" becomes domain + "/a.png". Anything
        // starting with "http" is used unchanged.
        String img = member.getSecondText();
        RequestCreator request;
        if (TextUtils.isEmpty(img)) {
            request = Picasso.with(context).load(R.drawable.ic_touxiang);
        } else {
            if (!img.startsWith("http")) {
                img = AppConfig.getHttpDomain().concat(img);
            }
            request = Picasso.with(context)
                    .load(img)
                    .placeholder(R.drawable.ic_touxiang);
        }

        // Every avatar request carries the same tag, so Picasso can pause or cancel them as a
        // group. Each image is cropped to a circle and sized to fit the view.
        request.tag((Object) "SHARE_BOOK_SMB_LIST_ACTIVITY")
                .transform(new ImageTransformations.CircleTransformation())
                .fit()
                .into(holder.memberImage);

        holder.memberName.setText(member.getThirdText());
    }


    /**
     * Builds the avatar the same way as bindMemberInfo, except that an empty avatar becomes the
     * default avatar's resource URI string. If that URI is null, the avatar stays empty.
     */
    private void openMemberDetail(int position) {
        TextTriple member = members.get(position);
        String userId = member.getFirstText();

        String avatar = member.getSecondText();
        if (TextUtils.isEmpty(avatar)) {
            Uri uri = Utility2.getResourceUri(context, R.drawable.ic_touxiang);
            if (uri != null) {
                avatar = uri.toString();
            }
        } else if (!avatar.startsWith("http")) {
            avatar = AppConfig.getHttpDomain().concat(avatar);
        }

        context.startActivity(
                ShareBooksMbDetailActivity.createIntent(context, userId, avatar, member.getThirdText())
        );
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindMemberViewHolder((MemberViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMemberViewHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        // Admins get one extra row for the add cell.
        return isAdmin ? members.size() + 1 : members.size();
    }

    static class MemberViewHolder extends RecyclerView.ViewHolder {

        public JZImageView adminIcon;
        public JZImageView memberImage;
        public TextView memberName;
        public JZImageView addMemberIcon;

        MemberViewHolder(View itemView) {
            super(itemView);

            adminIcon = (JZImageView)itemView.findViewById(R.id.icon_admin);
            memberImage = (JZImageView)itemView.findViewById(R.id.member_img);
            addMemberIcon = (JZImageView)itemView.findViewById(R.id.add_member);
            memberName = (TextView)itemView.findViewById(R.id.member_name);
        }

    }


}

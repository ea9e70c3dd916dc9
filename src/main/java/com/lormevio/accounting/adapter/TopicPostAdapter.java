/*
 * Binds topic posts in a paging list: nickname, time, content, like state with count, avatar, and
 * the first of the post's images. Tapping that image opens TopicPicActivity with all of the post's
 * image urls converted to Uris, starting at index 0.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.TopicPost;
import com.lormevio.accounting.jz.TopicPicActivity;
import com.lormevio.accounting.ui.recyclerview.PagingAdapter;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * 话题下的帖子列表（最热/最新），分页加载；点图片查看大图
 */
public class TopicPostAdapter extends PagingAdapter<TopicPost> {

    public TopicPostAdapter(Context context) {
        super(context);
    }

    @Override
    public int getLayoutId(int viewType) {
        return R.layout.item_topic_post;
    }

    @Override
    public void onBind(RecyclerViewHolder holder, TopicPost post, int position) {
        holder.setText(R.id.post_nick, post.getNickName());
        holder.setText(R.id.post_time, post.getTime());
        holder.setText(R.id.post_content, post.getContent());
        // For example, a liked post with 5 likes shows "已赞 5", otherwise "赞 5".
        holder.setText(R.id.post_like, (post.isLiked() ? "已赞 " : "赞 ") + post.getLikeCount());
        ImageView avatar = holder.getView(R.id.post_avatar);
        // A missing avatar gets the default icon, so a recycled holder does not keep another
        // post's picture.
        if (TextUtils.isEmpty(post.getAvatar())) {
            avatar.setImageResource(android.R.drawable.sym_def_app_icon);
        } else {
            Picasso.with(context).load(post.getAvatar()).into(avatar);
        }
        ImageView image = holder.getView(R.id.post_image);
        final List<String> images = post.getImages();
        if (images == null || images.isEmpty()) {
            image.setVisibility(View.GONE);
            // The listener is cleared so a recycled row without images does not open the previous
            // post's pictures.
            image.setOnClickListener(null);
        } else {
            image.setVisibility(View.VISIBLE);
            // Only the first image is shown in the row; the click handler passes the full list.
            Picasso.with(context).load(images.get(0)).into(image);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Urls are turned into Uris only when the image is tapped, not on every bind.
                    List<Uri> uris = new ArrayList<>(images.size());
                    for (String url : images) {
                        uris.add(Uri.parse(url));
                    }
                    context.startActivity(TopicPicActivity.createIntent(context, uris, 0));
                }
            });
        }
    }
}

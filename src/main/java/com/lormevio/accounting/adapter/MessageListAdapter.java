/*
 * Shows announcements in a RecyclerView, with a red unread dot driven by a set of read ids kept
 * beside the message list. setMessages replaces the list and setReadIds replaces the read set, and
 * both redraw everything. addMessages appends a page with a range insert. Tapping a row marks its
 * id read locally and in MessageCache, then opens its url as a web page if it has one.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.net.data.MessageData;
import com.lormevio.accounting.util.MessageCache;
import com.lormevio.accounting.util.Utility2;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 消息中心列表：标题、图片、内容、日期，未读的有红点；点击打开消息页面并记为已读
 */
public class MessageListAdapter extends RecyclerView.Adapter<RecyclerViewHolder> {

    private final Context context;
    private final List<MessageData.Announcement> messages = new ArrayList<>();
    /**
     * Ids are held as strings of getAid so that lookups match the form stored in MessageCache.
     */
    private final Set<String> readIds = new HashSet<>();

    public MessageListAdapter(Context context) {
        this.context = context;
    }

    public void setMessages(List<MessageData.Announcement> list) {
        messages.clear();
        if (list != null) {
            messages.addAll(list);
        }
        notifyDataSetChanged();
    }

    /**
     * A range insert rather than a full refresh leaves existing rows alone. For example, adding 5
     * messages to 10 notifies positions 10 to 14. A null or empty list does nothing.
     */
    public void addMessages(List<MessageData.Announcement> list) {
        if (list != null && !list.isEmpty()) {
            int start = messages.size();
            messages.addAll(list);
            notifyItemRangeInserted(start, list.size());
        }
    }

    public void setReadIds(Set<String> ids) {
        readIds.clear();
        if (ids != null) {
            readIds.addAll(ids);
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerViewHolder(LayoutInflater.from(context).inflate(R.layout.item_message, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerViewHolder holder, int position) {
        final MessageData.Announcement message = messages.get(position);
        // Converted once to a string so the dot check and the click handler use the same key as
        // readIds.
        final String id = String.valueOf(message.getAid());
        holder.setText(R.id.message_title, message.getAnnouncementTitle());
        holder.setText(R.id.message_content, message.getAnnouncementContent());
        holder.setText(R.id.message_date, message.getAnnouncementDate());
        int type = message.getAnnouncementType();
        holder.setText(R.id.message_tag, type == MessageData.Announcement.TYPE_NEW ? "新"
                : type == MessageData.Announcement.TYPE_HOT ? "热" : "");
        // INVISIBLE rather than GONE, so the dot's space stays reserved and read and unread rows
        // line up.
        holder.setVisibility(R.id.message_dot, readIds.contains(id) ? View.INVISIBLE : View.VISIBLE);
        ImageView image = holder.getView(R.id.message_image);
        if (TextUtils.isEmpty(message.getAnnouncementImg())) {
            image.setVisibility(View.GONE);
        } else {
            image.setVisibility(View.VISIBLE);
            // The tag lets callers pause or cancel all of this list's image requests together
            // through Picasso.
            Picasso.with(context).load(message.getAnnouncementImg()).tag("MessageListAdapter").into(image);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set.add returns false for an id already read, so the cache write and row refresh
                // happen only on the first tap; the url still opens on every tap.
                if (readIds.add(id)) {
                    MessageCache.getInstance().markMessageClicked(context, id);
                    // Uses the holder's position at click time rather than the bind-time position,
                    // which may be stale after inserts.
                    notifyItemChanged(holder.getAdapterPosition());
                }
                if (!TextUtils.isEmpty(message.getAnnouncementUrl())) {
                    Utility2.openWebPage(context, message.getAnnouncementTitle(), message.getAnnouncementUrl());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }
}

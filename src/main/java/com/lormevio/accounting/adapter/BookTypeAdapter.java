/*
 * Lists book types from a map of type key to name, in insertion order, and marks the selected one.
 * The selection is kept as a key. A tap therefore turns its row position into the map entry,
 * selects that key and posts a BookTypeChangedEvent on the JZApp.getSettings() bus. Each name is
 * drawn vertically. The selected row gets a transparent background and an arrow; the others get a
 * skin white fill with a skin divider stroke.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.model.BookTypeChangedEvent;
import com.skin.core.SkinManager;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class BookTypeAdapter extends RecyclerView.Adapter<BookTypeAdapter.BookViewHolder> {

	private LinkedHashMap<Integer, String> bookTypes = new LinkedHashMap<Integer, String>();

	/**
	 * A type key, not a list position.
	 */
	private int selectedBookType = 0;

	private Context context;

	public BookTypeAdapter(Context context) {
		this.context = context;
	}

	/**
	 * A null map is ignored; otherwise the entries are copied into this adapter's own map.
	 */
	public void setBookTypes(LinkedHashMap<Integer, String> bookTypes) {
		if (bookTypes != null) {
			this.bookTypes.clear();
			this.bookTypes.putAll(bookTypes);
			notifyDataSetChanged();
		}
	}

	public void setSelectedBookType(int bookType) {
		this.selectedBookType = bookType;
		// The old row is not tracked by position, so every row is rebound.
		notifyItemRangeChanged(0, getItemCount());
	}

	public int getSelectedBookType() {
		return selectedBookType;
	}

	/**
	 * Null when the selected key is not in the map.
	 */
	public String getSelectedName() {
		return bookTypes.get(selectedBookType);
	}

	@Override
	public BookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(context).inflate(R.layout.list_add_bill_type_books, parent, false);
		final BookViewHolder holder = new BookViewHolder(view);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int pos = holder.getAdapterPosition();
				if (pos >= 0) {
					Map.Entry<Integer, String> type = getEntryAt(pos);
					setSelectedBookType(type.getKey());
					BookTypeChangedEvent event = new BookTypeChangedEvent(getSelectedBookType());
					JZApp.getSettings().post(event);
				}
			}
		});
		return holder;
	}

	/**
	 * Walks the entry set pos steps, since a LinkedHashMap has no index access; a pos at or past
	 * the size throws.
	 */
	private Map.Entry<Integer, String> getEntryAt(int pos) {
		if (pos >= bookTypes.size())
			throw new IllegalArgumentException("position bigger than bookTypes size!");
		Set<Map.Entry<Integer, String>> values = bookTypes.entrySet();
		Iterator<Map.Entry<Integer, String>> iterator = values.iterator();
		for (int i = 0; i < pos; i++) {
			iterator.next();
		}
		return iterator.next();
	}

	@Override
	public void onBindViewHolder(final BookViewHolder holder, final int position) {
		Map.Entry<Integer, String> entry = getEntryAt(position);
		int type = entry.getKey();
		String value = entry.getValue();
		// One character per line, with the last newline removed: "Home" becomes H, o, m, e on four
		// lines, and an empty name gives empty text.
		StringBuilder sb = new StringBuilder();
		char chars[] = value.toCharArray();
		for (char ch : chars) {
			sb.append(ch).append("\n");
		}
		if (sb.length() > 0)
			sb.deleteCharAt(sb.length() - 1);
		holder.nameView.setText(sb);
		// Both branches set the background and the arrow, because holders are recycled.
		if (selectedBookType != type) {
			GradientDrawable drawable = new GradientDrawable();
			int color = SkinManager.getInstance().getResourceManager().getColor("skin_color_bg_white");
			drawable.setStroke(1, SkinManager.getInstance().getResourceManager().getColor("skin_color_divider"));
			drawable.setColor(color);
			holder.nameView.setBackgroundDrawable(drawable);
			holder.arrowView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
		} else {
			holder.nameView.setBackgroundColor(Color.TRANSPARENT);
			holder.arrowView.setImageResource(R.drawable.ic_add_bill_type_arrow);
		}
	}

	@Override
	public int getItemCount() {
		return bookTypes.size();
	}

	static class BookViewHolder extends RecyclerView.ViewHolder {

		TextView nameView;
		ImageView arrowView;

		BookViewHolder(View itemView) {
			super(itemView);

			nameView = (TextView) itemView.findViewById(R.id.bk_title);
			arrowView = (ImageView) itemView.findViewById(R.id.bk_arrow);
		}
	}
}

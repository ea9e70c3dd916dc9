/*
 * Keeps the selection as a color rather than a position, so every position lookup goes through
 * indexOfColor. Selecting by color, by position or by a tap redraws the old and new swatches
 * through RecyclerView notifications. It also tells GridView observers through a separate
 * DataSetObservable. A tap then posts a ColorChangedEvent on the JZApp.getSettings() bus. The
 * selected swatch is drawn without padding so it fills its cell; the others are inset.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.model.ColorChangedEvent;
import com.lormevio.accounting.util.Utility2;

import java.util.ArrayList;
import java.util.List;

/**
 * Color swatches from the type_colors resource; colors compare with alpha forced to opaque.
 * Serves a RecyclerView and, as a ListAdapter, a GridView.
 */
public class ColorAdapter extends RecyclerView.Adapter<ColorAdapter.ColorViewHolder> implements ListAdapter {
	private final Context context;
	private final List<Integer> colors;
	/**
	 * These pixel values are converted once from 5 dp, 3 dp and 4 dp. The two paddings inset
	 * unselected swatches, and the radius rounds every swatch.
	 */
	private final int paddingHorizontal;
	private final int paddingVertical;
	private final int cornerRadius;	
	
	private int selectedColor = -1;

	/**
	 * Holds observers registered by a GridView through the ListAdapter methods; RecyclerView uses
	 * its own notifications.
	 */
	private final DataSetObservable listObservable = new DataSetObservable();

	public ColorAdapter(Context context) {
		this(context, R.array.type_colors);
	}

	public ColorAdapter(Context context, int colorArrayRes) {
		this.context = context;
		paddingHorizontal = Utility2.dpToPx(context, 5f);
		paddingVertical = Utility2.dpToPx(context, 3f);
		cornerRadius = Utility2.dpToPx(context, 4f);
		// The color array resource is copied into a boxed list in resource order.
		int[] colorsArray = context.getResources().getIntArray(colorArrayRes);
		colors = new ArrayList<>(colorsArray.length);
		for (int color : colorsArray) {
			colors.add(color);
		}
	}

	public void setSelectedColor(int selectedColor) {
		// Both positions are found before the field is overwritten, since the old one needs the
		// previous color.
		int oldPos = indexOfColor(this.selectedColor);
		int newPos = indexOfColor(selectedColor);
		// Stored with alpha forced to 0xff (e.g. 0x12345678 becomes 0xff345678), so
		// onBindViewHolder can compare it directly with each swatch color made opaque.
		this.selectedColor = selectedColor | 0xff000000;
		notifyItemChanged(oldPos);
		notifyItemChanged(newPos);
		listObservable.notifyChanged();
	}

	public int getSelectedPosition() {
		return indexOfColor(selectedColor);
	}

	public void setSelectedPosition(int position) {
		// Out-of-range positions are ignored and leave the selection unchanged.
		if (position >= 0 && position < colors.size()) {
			setSelectedColor(colors.get(position));
		}
	}

	public void selectPosition(int position) {
		setSelectedPosition(position);
	}

	public int getSelectedColor() {
		return selectedColor;
	}

	/**
	 * Returns the first index whose color matches when alpha is ignored, or -1.
	 */
	private int indexOfColor(int color) {
		int size = colors.size();
		for (int i = 0; i < size; i++) {
			if ((colors.get(i) | 0xff000000) == (color | 0xff000000))
				return i;
		}
		return -1;
	}

	@Override
	public ColorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(context).inflate(R.layout.list_add_bill_type_colors, parent, false);
		final ColorViewHolder holder = new ColorViewHolder(view);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int pos = holder.getAdapterPosition();
				if (pos >= 0) {
					// The selection is updated before the event is posted, so listeners reading
					// getSelectedColor see the new color.
					setSelectedColor(colors.get(pos));
					JZApp.getSettings().post(new ColorChangedEvent());
				}
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ColorViewHolder holder, int position) {
		int color = colors.get(position);
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(color);
		drawable.setCornerRadius(cornerRadius);
		holder.swatchView.setImageDrawable(drawable);
		// Only the selected swatch loses its padding and fills the cell.
		if ((color | 0xff000000) == selectedColor) {
			holder.swatchView.setPadding(0, 0, 0, 0);
		} else {
			holder.swatchView.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
		}
	}

	@Override
	public int getItemCount() {
		return colors.size();
	}

	static class ColorViewHolder extends RecyclerView.ViewHolder {
		final ImageView swatchView;

		ColorViewHolder(View itemView) {
			super(itemView);
			swatchView = (ImageView) itemView.findViewById(R.id.color_item);
		}
	}

	// ListAdapter (GridView)

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		listObservable.registerObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		listObservable.unregisterObserver(observer);
	}

	@Override
	public int getCount() {
		return colors.size();
	}

	@Override
	public Object getItem(int position) {
		return colors.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled GridView cell carries its holder as a tag keyed by R.id.color_item. Both list
		// kinds bind through onBindViewHolder, so they look the same.
		ColorViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.list_add_bill_type_colors, parent, false);
			holder = new ColorViewHolder(convertView);
			convertView.setTag(R.id.color_item, holder);
		} else {
			holder = (ColorViewHolder) convertView.getTag(R.id.color_item);
		}
		onBindViewHolder(holder, position);
		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		// All cells share one layout, and all of them are enabled.
		return 1;
	}

	@Override
	public boolean isEmpty() {
		return colors.isEmpty();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}
}

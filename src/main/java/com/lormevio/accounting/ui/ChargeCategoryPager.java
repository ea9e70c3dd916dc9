/*
 * Lays out the items of a ListAdapter as a paged grid: each ViewPager page is a vertical
 * LinearLayout of rows, and each row holds `columns` weighted FrameLayout cells that host the list
 * adapter's views. setAdapter wraps the ListAdapter in GridPagerAdapter and registers an observer,
 * so a data change rebinds every attached page in place and then notifies the pager. setMaxHeight
 * and setPageLineCount turn available height into a row count, which changes the page size to
 * columns × rows and triggers the same rebind. onMeasure sizes the pager to its first page when
 * the height is not exact.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.lormevio.accounting.R;

public class ChargeCategoryPager extends ViewPager {

	private GridPagerAdapter adapter;
	private int columnCount = 3;

	/**
	 * Finds attached pages by the position tag set in instantiateItem; pages not attached return
	 * null and are skipped. notifyDataSetChanged then lets getItemPosition drop pages whose index
	 * is past the new page count.
	 */
	private DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			if (adapter != null) {
				for (int i = 0; i < adapter.getCount(); ++i) {
					ViewGroup page = (ViewGroup) findViewWithTag(i);
					if (page != null)
						adapter.bindPage(page, i);
				}
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onInvalidated() {
			// Invalidation is handled exactly like a change.
			onChanged();
		}
	};


	public ChargeCategoryPager(Context context) {
		super(context);
	}

	public ChargeCategoryPager(Context context, AttributeSet attrs) {
		super(context, attrs);

		Resources.Theme theme = context.getTheme();
		TypedArray a = theme.obtainStyledAttributes(attrs, R.styleable.ChargeCategoryPager, 0, 0);
		// Attribute index 0 is the column count, defaulting to 3; the single-argument constructor
		// keeps that default as well.
		columnCount = a.getInteger(0, 3);
		a.recycle();
	}

	/**
	 * Values below 1 are raised to 1 in updatePageSize, and pages are rebound only when the page
	 * size really changes. This dereferences the grid adapter, so setAdapter must be called first.
	 */
	public void setPageLineCount(int lines) {
		if (adapter.updatePageSize(lines)) {
			dataObserver.onChanged();
		}
	}

	public void setMaxHeight(int maxHeight) {
		int numKeyboardItemHeight = getResources().getDimensionPixelSize(R.dimen.numKeyboardItemHeight);
		// Integer division floors the row count: a 500 px limit with 120 px items gives 4 rows. A
		// limit smaller than one item gives 0, which updatePageSize raises to 1.
		setPageLineCount(maxHeight / numKeyboardItemHeight);
	}

	/**
	 * Moves the observer from the previously wrapped ListAdapter to the new one. The new grid
	 * adapter takes the current column count and starts with one row per page.
	 */
	public void setAdapter(@NonNull ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.getListAdapter().unregisterDataSetObserver(dataObserver);
		}
		adapter.registerDataSetObserver(dataObserver);
		this.adapter = new GridPagerAdapter(adapter, getContext(), columnCount);
		super.setAdapter(this.adapter);
	}

	@Override
	public void setAdapter(PagerAdapter adapter) {
		throw new RuntimeException("不要使用PagerAdapter, 用ListAdapter");
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Measures the first page with the pager's own specs so its natural height can be used
		// below.
		View firstChild = getChildAt(0);
		if (firstChild != null) {
			firstChild.measure(widthMeasureSpec, heightMeasureSpec);
		}
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		// EXACTLY keeps the given height. AT_MOST caps the page height (a 300 px page under
		// AT_MOST 200 gives 200), and UNSPECIFIED uses the page height as is.
		if (heightMode != MeasureSpec.EXACTLY) {
			int childHeight = 0;
			if (firstChild != null) {
				childHeight = firstChild.getMeasuredHeight();
			}
			if (heightMode == MeasureSpec.AT_MOST) {
				childHeight = Math.min(childHeight, heightSize);
			}
			heightSize = childHeight;
		}
		setMeasuredDimension(getMeasuredWidth(), heightSize);
	}

	private static class GridPagerAdapter extends PagerAdapter {
		ListAdapter listAdapter;
		Context context;
		int pageSize;
		final int columns;

		GridPagerAdapter(@NonNull ListAdapter listAdapter, @NonNull Context context, int columns) {
			this.listAdapter = listAdapter;
			this.context = context;
			this.columns = columns;
			this.pageSize = columns;
		}

		/**
		 * Returns true only on a real change; for example, 3 columns going from 1 line to 2 gives
		 * 6 ≠ 3.
		 */
		boolean updatePageSize(int lines) {
			if (lines < 1) {
				lines = 1;
			}
			if (columns * lines != pageSize) {
				pageSize = columns * lines;
				return true;
			}
			return false;
		}

		public ListAdapter getListAdapter() {
			return listAdapter;
		}

		/**
		 * Uses ceiling division: 7 items with a page size of 6 give (7 + 5) / 6 = 2 pages, and 0
		 * items give 0 pages.
		 */
		@Override
		public int getCount() {
			// a partly filled last page still counts as a page
			return (listAdapter.getCount() + pageSize - 1) / pageSize;
		}

		@Override
		public int getItemPosition(Object object) {
			// Each page carries its position as a tag. Positions past the new count are removed
			// and all others are kept, since the observer already rebound them in place.
			int index = (int) ((View) object).getTag();
			return index >= getCount() ? POSITION_NONE : POSITION_UNCHANGED;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@SuppressWarnings("all")
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			bindPage(layout, position);
			container.addView(layout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// The tag is read by the observer's findViewWithTag and by getItemPosition.
			layout.setTag(position);
			return layout;
		}

		/**
		 * First reshapes the page to pageSize / columns rows, appending empty rows or trimming
		 * from the end. Each cell then asks the list adapter for its view, passing the cell's
		 * current child as convertView and swapping the child only if a different view comes back.
		 */
		public void bindPage(ViewGroup view, int position) {
			int rows = pageSize / columns;
			if (view.getChildCount() != rows) {
				while (view.getChildCount() < rows) {
					view.addView(createRow(), LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				}
				while (view.getChildCount() > rows) {
					view.removeViewAt(view.getChildCount() - 1);
				}
			}

			int total_page = getCount();
			int total = listAdapter.getCount();
			// On the last page, only indices below the item total are filled. Example: 7 items,
			// page size 6, page 1: index 6 fills cell 0 and the loop stops at 7.
			if (position == total_page - 1) {
				int startIndex = pageSize * position;
				int index = startIndex;
				for (; index < total; ++index) {
					ViewGroup cell = findCell(view, index);
					cell.setVisibility(View.VISIBLE);
					if (cell.getChildCount() > 0) {
						View convertView = cell.getChildAt(0);
						View child = listAdapter.getView(index, convertView, cell);
						if (child != convertView) {
							cell.removeAllViews();
							cell.addView(child);
						}
					} else {
						cell.addView(listAdapter.getView(index, null, cell));
					}
				}
				// Continuing the example, 7 < 12, so cells 7 % 6 = 1 through 5 are set to GONE. A
				// full last page ends with index equal to pageSize × total_page, so nothing is
				// hidden.
				if (index < pageSize * total_page) {
					for (int i = index % pageSize; i < pageSize; ++i) {
						ViewGroup cell = findCell(view, i);
						cell.setVisibility(View.GONE);
					}
				}
			} else {
				// Every other page is full. Cells are made VISIBLE again because an earlier bind
				// as the last page may have hidden them.
				for (int index = 0; index < pageSize; ++index) {
					int normalIndex = pageSize * position + index;
					ViewGroup cell = findCell(view, normalIndex);
					cell.setVisibility(View.VISIBLE);
					if (cell.getChildCount() > 0) {
						View convertView = cell.getChildAt(0);
						View child = listAdapter.getView(normalIndex, convertView, cell);
						if (child != convertView) {
							cell.removeAllViews();
							cell.addView(child);
						}
					} else {
						cell.addView(listAdapter.getView(normalIndex, null, cell));
					}
				}
			}
		}

		private ViewGroup createRow() {
			LinearLayout row = new LinearLayout(context);
			row.setOrientation(LinearLayout.HORIZONTAL);
			for (int i = 0; i < columns; ++i) {
				FrameLayout cell = new FrameLayout(context);
				LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
				// Equal weights split the row width evenly across the columns.
				cellParams.weight = 1;
				row.addView(cell, cellParams);
			}
			return row;
		}

		private ViewGroup findCell(ViewGroup view, int dataIndex) {
			// Maps a data index to a row and column within its page: with page size 6 and 3
			// columns, index 10 → 4 → row 1, column 1.
			int index = dataIndex % pageSize;
			int row = index / columns;
			int column = index % columns;
			return (ViewGroup) ((ViewGroup) view.getChildAt(row)).getChildAt(column);
		}

		@SuppressWarnings("all")
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

}

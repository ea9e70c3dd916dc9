/*
 * Presents a list of cycle titles in a bottom sheet, reports the tapped row to a CycleListener as
 * a (value, title) pair, then dismisses. An optional values array maps each row position to the
 * value that is reported; without it, the position itself is the value. The inner adapter owns the
 * selected position and its check mark. getSelectedValue, getSelectedText and setSelectedValue
 * translate between values and positions through that adapter.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;

public class AutoAccountCycleDialog extends BaseBottomSheetDialog implements View.OnClickListener {
    private CycleListener listener;
    private TextView titleView;
    /**
     * Runs parallel to the titles array; null means row positions are reported as values.
     */
    private int[] values;
    private CycleAdapter adapter;

    public AutoAccountCycleDialog(Context context, CycleListener listener) {
        // Titles come from a resource array and values stay null, so a tap on the third row
        // reports 2.
        this(context, listener, null, context.getResources().getStringArray(R.array.wvAutoCycle));
    }

    public AutoAccountCycleDialog(Context context, CycleListener listener, final int[] values, final String[] titles) {
        super(context);
        // Rejects a missing titles array or a values array of another length; for example, values
        // {7, 30} with three titles throws IllegalArgumentException.
        if (titles == null || (values != null && values.length != titles.length)) {
            throw new IllegalArgumentException();
        }
        this.listener = listener;
        setContentView(R.layout.view_auto_account_cycle);
        findViewById(R.id.close).setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.title);
        this.values = values;
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.items);
        adapter = new CycleAdapter(context, titles, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (AutoAccountCycleDialog.this.listener != null) {
                    // The adapter has already moved the check mark when this runs.
                    // values[position] turns the row into its value, so with values {1, 7, 30} a
                    // tap on row 1 reports 7.
                    AutoAccountCycleDialog.this.listener.onCycleSelected(values == null ? position : values[position], titles[position]);
                }
                dismiss();
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                int childCount = parent.getChildCount();
                // The divider color is read from the skin configuration on every draw, so a skin
                // change shows at the next redraw.
                paint.setColor(com.skin.core.SkinManager.getInstance().getSkinConfig().getColor("skin_color_divider"));
                for (int i = 0; i < childCount; i++) {
                    View child = parent.getChildAt(i);
                    // Draws one line across the top of each visible row, inset by the list's left
                    // and right padding.
                    c.drawLine(parent.getPaddingLeft(), child.getTop(),
                            parent.getWidth() - parent.getPaddingRight(), child.getTop(), paint);
                }
            }
        });
        recyclerView.setAdapter(adapter);

        findViewById(R.id.close).setOnClickListener(this);

    }

    public void setTypeTitle(int type) {
        // Type 0 shows the first title text; any other value shows the second.
        titleView.setText((type == 0) ? "周期收入" : "周期支出");
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    /**
     * Returns the mapped value of the selected row, or the row position itself when there is no
     * values array.
     */
    public int getSelectedValue() {
        int selectedPos = adapter.getSelectedPosition();
        if (values != null) {
            selectedPos = values[selectedPos];
        }
        return selectedPos;
    }

    public String getSelectedText() {
        return adapter.getSelectedItem();
    }

    /**
     * Finds the first position whose value equals v; if nothing matches, v itself is used as the
     * position.
     */
    public void setSelectedValue(int v) {
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                if (values[i] == v) {
                    v = i;
                    break;
                }
            }
        }
        adapter.setSelectedPosition(v);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                dismiss();
                break;
        }
    }

    public interface CycleListener {
        void onCycleSelected(int value, String title);
    }

    /**
     * Holds the titles, the selected position (0 at start) and the row tap callback; each row
     * shows a title and a check icon.
     */
    static class CycleAdapter extends RecyclerView.Adapter<CycleAdapter.CycleHolder> {

        private Context context;
        private String[] items;

        private AdapterView.OnItemClickListener itemClickListener;
        private int selected;

        @Override
        public CycleHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public CycleAdapter(Context context, String[] items, AdapterView.OnItemClickListener listener) {
            this.context = context;
            this.items = items;
            itemClickListener = listener;

        }

        public CycleHolder createHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_bottom_dialog, parent, false);
            return new CycleHolder(itemView);
        }

        @Override
        public void onBindViewHolder(CycleHolder holder, int position) {
            bindHolder(holder, position);
        }

        public void bindHolder(final CycleHolder holder, int position) {
            holder.titleView.setText(items[position]);
            holder.checkView.setVisibility(selected == position ? View.VISIBLE : View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the holder's current adapter position rather than the bound one, so the
                    // tap hits the right row even if rows have moved since binding.
                    setSelectedPosition(holder.getAdapterPosition());
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(null, v, holder.getAdapterPosition(), holder.getItemId());
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.length;
        }

        public int getSelectedPosition() {
            return selected;
        }

        public String getSelectedItem() {
            return items == null || selected >= items.length ? null : items[selected];
        }

        /**
         * Rebinds the old row and the new row so the check mark moves, notifying each one only if
         * it lies inside the item range. For example, moving from 2 to 5 rebinds row 2 to hide its
         * check and row 5 to show it.
         */
        public void setSelectedPosition(int position) {
            if (items != null && selected >= 0 && selected < items.length) {
                notifyItemChanged(selected);
            }
            selected = position;
            if (items != null && selected >= 0 && selected < items.length) {
                notifyItemChanged(selected);
            }
        }

        static class CycleHolder extends RecyclerView.ViewHolder {

            TextView titleView;
            ImageView checkView;

            public CycleHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.title);
                checkView = (ImageView) itemView.findViewById(R.id.check);
            }
        }
    }

}

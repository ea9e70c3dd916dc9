/*
 * Shows the books in a bottom sheet list, with a check icon on the book whose id matches the
 * selected id, and passes a tapped book to a BooksTypeListener. The adapter keeps its own copy of
 * the list and the selected id. A tap, or a call to selectBooksId, changes that id and redraws
 * every row. A tap does not dismiss the dialog; only the close button does.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.BooksType;

import java.util.ArrayList;
import java.util.List;

public class BooksTypeDialog extends BaseBottomSheetDialog implements View.OnClickListener {

    private View rootView;
    private TextView titleView;
    private BooksTypeAdapter adapter;

    public BooksTypeDialog(Context context, List<BooksType> data, String selectId, BooksTypeListener listener) {
        super(context);
        setContentView(R.layout.view_common_bottom_dialog);
        rootView = findViewById(R.id.rootview);
        findViewById(R.id.close).setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.title);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.items);
        // The listener goes straight to the adapter; the dialog itself does not react to a
        // selection.
        adapter = new BooksTypeAdapter(context, data, selectId, listener);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                int childCount = parent.getChildCount();
                // The divider color is read from the skin on each draw, so a skin change appears
                // at the next redraw.
                paint.setColor(com.skin.core.SkinManager.getInstance().getSkinConfig().getColor("skin_color_divider"));
                for (int i = 0; i < childCount; i++) {
                    View child = parent.getChildAt(i);
                    // Draws one line at the top of each visible row, inset by the list padding.
                    c.drawLine(parent.getPaddingLeft(), child.getTop(),
                            parent.getWidth() - parent.getPaddingRight(), child.getTop(), paint);
                }
            }
        });
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    /**
     * Moves the check mark to the book with this id; an id that matches no book leaves every row
     * unchecked.
     */
    public void selectBooksId(String booksId) {
        adapter.setSelectedId(booksId);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                dismiss();
                break;
        }
    }

    public interface BooksTypeListener {
        void onBooksTypeSelected(BooksType booksType);
    }

    static class BooksTypeAdapter extends RecyclerView.Adapter<BooksTypeAdapter.BooksTypeHolder> {

        private final Context context;
        private String selectedId;
        private BooksTypeListener listener;
        private List<BooksType> items = new ArrayList<>();

        @Override
        public BooksTypeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public BooksTypeAdapter(Context context, List<BooksType> list, String selectId
                , BooksTypeListener listener) {
            this.context = context;
            this.listener = listener;
            // The list is copied, so adding to or removing from the caller's list later does not
            // change the rows; the list must be non-null.
            items.addAll(list);
            this.selectedId = selectId;
        }

        public BooksTypeHolder createHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_bottom_dialog, parent, false);
            return new BooksTypeHolder(itemView);
        }

        @Override
        public void onBindViewHolder(BooksTypeHolder holder, int position) {
            bindHolder(holder, position);
        }

        public void bindHolder(BooksTypeHolder holder, int position) {
            final BooksType booksType = items.get(position);
            final String booksId = booksType.getBooksId();
            holder.titleView.setText(booksType.getName());
            // selectedId must be non-null here because equals is called on it.
            holder.checkView.setVisibility(selectedId.equals(booksId) ? View.VISIBLE : View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedId = booksId;
                    // The whole list is redrawn because the row that held the old check is not
                    // tracked by position.
                    notifyDataSetChanged();
                    // The listener is called without a null check, so it must be set.
                    listener.onBooksTypeSelected(booksType);
                }
            });
        }

        public void setSelectedId(String selectId) {
            this.selectedId = selectId;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class BooksTypeHolder extends RecyclerView.ViewHolder {

            private TextView titleView;
            private ImageView checkView;

            public BooksTypeHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.title);
                checkView = (ImageView) itemView.findViewById(R.id.check);
            }
        }
    }

}

/*
 * Shows a list of account books in a RecyclerView, marks the one equal to the current book with a
 * check icon and reports taps through OnBookSelectedListener. The holder's click handler looks up
 * the book by adapter position when the tap happens, so it follows the list as rows shift.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.AccountBook;

import java.util.List;

public class AccountBookAdapter2 extends RecyclerView.Adapter<AccountBookAdapter2.BookViewHolder> {

    private Context context;
    private List<AccountBook> books;
    private OnBookSelectedListener listener;
    /**
     * Compared with equals against each bound book, so the check mark follows AccountBook's
     * equality, not object identity.
     */
    private final AccountBook currentBook;

    public AccountBookAdapter2(Context context, AccountBook currentBook,
                               List<AccountBook> bookList, OnBookSelectedListener listener) {
        this.context = context;
        this.books = bookList;
        this.currentBook = currentBook;
        this.listener = listener;
    }

    @Override
    public BookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_books_array, parent, false);
        final BookViewHolder holder = new BookViewHolder(view);
        // Attached once per holder rather than per bind, so rebinding a recycled holder never
        // stacks listeners.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = holder.getAdapterPosition();
                // NO_POSITION means the row was removed or is waiting for layout, so the tap is
                // dropped rather than indexing a stale position.
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onBookSelected(books.get(position));
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(BookViewHolder holder, int position) {
        AccountBook book = books.get(position);
        holder.nameView.setText(book.getName());
        holder.checkView.setVisibility(book.equals(currentBook) ? View.VISIBLE : View.GONE);
        // Hides the divider under the final row only; with 3 books, position 2 gets GONE. Both
        // branches set visibility because recycled holders keep the last state.
        if (position == getItemCount() - 1) {
            holder.dividerView.setVisibility(View.GONE);
        } else {
            holder.dividerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    public class BookViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        ImageView checkView;
        View dividerView;

        public BookViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_book_name);
            checkView = (ImageView) itemView.findViewById(R.id.iv_sel);
            dividerView = itemView.findViewById(R.id.divider);
        }
    }

    public interface OnBookSelectedListener {
        void onBookSelected(AccountBook book);
    }
}

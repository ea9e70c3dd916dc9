/*
 * Shows the account books as a selectable title list and keeps the chosen book on the current
 * user's extra data. setBooks copies the given books into the adapter's own list and selects an
 * index without saving. A tap on a row that is not selected calls select with notifyChange true.
 * That writes the book to the user extra, saves it through DaoManager2 on the app's Rx schedulers,
 * and posts a BooksChangedEvent. The selected index also drives the title colour on the next bind.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.model.BooksChangedEvent;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.Logger;
import com.skin.manager.SkinConfig;
import com.skin.manager.SkinManager;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.functions.Consumer;

public class AccountBookTitleAdapter extends RecyclerView.Adapter<AccountBookTitleAdapter.AccountBookViewHolder> {

    /**
     * Owned list that is cleared and refilled by setBooks, so callers' lists are never kept.
     */
    private List<AccountBook> books;
    private Context context;
    /**
     * Index into books of the highlighted row; -1 until the first select call.
     */
    private int selectedIndex = -1;
    private Logger log = new Logger("AccountBooksTitleAdapter");

    public AccountBookTitleAdapter(Context ctx) {
        this.books = new ArrayList<>();
        context = ctx;
    }

    /**
     * A null list is ignored and leaves the current books and selection as they are. Otherwise
     * selectedIndex must be a valid index into the new list, because select reads
     * books.get(selectedIndex).
     */
    public void setBooks(List<AccountBook> books, int selectedIndex) {
        if (books != null) {
            this.books.clear();
            this.books.addAll(books);
            // Passing false updates the in-memory user extra only, so loading the list does not
            // trigger a save or an event.
            select(selectedIndex, false);
        }
    }

    @Override
    public AccountBookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_account_book_title, parent, false);
        return new AccountBookViewHolder(itemView);
    }

    /**
     * The whole list is redrawn so the old and new rows both get their colours rebound. books.get
     * throws for an index outside the list, including -1.
     */
    public void select(int selectedIndex, boolean notifyChange) {
        this.selectedIndex = selectedIndex;
        notifyDataSetChanged();
        JZApp.getCurrentUser().getUserExtra().setAccountBook(books.get(selectedIndex));
        if (notifyChange) {
            saveCurrentBooksType();
        }
    }

    @Override
    public void onBindViewHolder(final AccountBookViewHolder holder, final int position) {
        final AccountBook book = books.get(position);
        holder.bookTitle.setText(book.getName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the already selected row does nothing, so no redundant save or event is
                // sent.
                if (position != selectedIndex) {
                    select(position, true);
                }
            }
        });
        // BooksType instances get the normal book icon; any other AccountBook gets the share icon.
        if (book instanceof BooksType ){
            holder.bookTypeIcon.setImageResource(R.drawable.ic_books_normal);
        } else{
            holder.bookTypeIcon.setImageResource(R.drawable.ic_books_share);
        }
        SkinConfig skinConfig = SkinManager.getInstance().getConfig();
        // The selected title uses the skin's third text colour and other rows use the primary
        // colour, read at each bind.
        int titleSelected = skinConfig.getColor("skin_color_text_third");
        int titleNormal = skinConfig.getColor("skin_color_text_primary");
        if (position == selectedIndex) {
            holder.bookTitle.setTextColor(titleSelected);
        } else {
            holder.bookTitle.setTextColor(titleNormal);
        }
    }

    private void saveCurrentBooksType() {
        DaoManager2 manager = DaoManager2.getInstance();
        // The save runs asynchronously, and both outcomes are only logged.
        manager.getUserExtraService().setUserExtra(context, JZApp.getCurrentUser().getUserExtra())
                .compose(JZApp.rxSchedulers())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        log.debug("saveCurrentBooksType ok");
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        log.debug("saveCurrentBooksType failed: " + throwable);
                    }
                });

        // 发送消息通知数据变化
        JZApp.getEventBus().post(new BooksChangedEvent(2, false));
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    public class AccountBookViewHolder extends RecyclerView.ViewHolder {

        TextView bookTitle;
        JZImageView bookTypeIcon;

        public AccountBookViewHolder(View itemView) {
            super(itemView);
            bookTitle = (TextView) itemView.findViewById(R.id.tv_books_title);
            bookTypeIcon = (JZImageView) itemView.findViewById(R.id.book_type_icon);
        }
    }

}

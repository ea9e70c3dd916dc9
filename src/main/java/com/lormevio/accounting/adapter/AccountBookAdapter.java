/*
 * Shows account books as tall tiles in a RecyclerView, each with its name stacked one character
 * per line, followed by an "add book" tile except in select mode. The three-argument constructor
 * is for managing books: a tap makes a book current, dragging enters sort mode, and a tap in sort
 * mode opens an edit/move/delete dialog whose choices go to an OnBookActionListener. The
 * one-argument constructor is for select mode: taps tick and untick books by id, and drag is off.
 * The current book lives in the user's UserExtra from JZApp; switching it is written back through
 * DaoManager2 and announced with a BooksChangedEvent. A new order is saved only when the mode goes
 * back to normal.
 */
package com.lormevio.accounting.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.annotation.IntDef;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.model.BooksChangedEvent;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.ui.GradientBackgroundDrawable;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.Utility2;

import io.reactivex.functions.Consumer;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AccountBookAdapter extends BaseDragAdapter<AccountBook, AccountBookAdapter.AccountBookViewHolder> implements View.OnClickListener {

    /**
     * Looks up the tile's subviews once per holder. Its drag callbacks switch the adapter into
     * sort mode on the first drag and enlarge the tile while it is held.
     */
    static class AccountBookViewHolder extends DragItemHolder {
        TextView nameView;
        ImageView markView;
        RelativeLayout editView;
        View veilView;
        TextView membersView;
        View veilTopView;
        View veilBottomView;
        View addProgressView;
        private AccountBookAdapter adapter;

        public AccountBookViewHolder(AccountBookAdapter adapter, View itemView) {
            super(adapter, itemView);
            this.adapter = adapter;
            nameView = (TextView) itemView.findViewById(R.id.account_name);
            markView = (ImageView) itemView.findViewById(R.id.account_mark);
            editView = (RelativeLayout) itemView.findViewById(R.id.edit_view);
            veilView = itemView.findViewById(R.id.veil);
            membersView = (TextView) itemView.findViewById(R.id.share_book_members);
            veilTopView = itemView.findViewById(R.id.veil_top);
            veilBottomView = itemView.findViewById(R.id.veil_bottom);
            addProgressView = itemView.findViewById(R.id.add_progress);
        }

        @Override
        public void onItemSelected() {
            // The holder's own position is passed so that changeMode rebinds every tile except the
            // one being dragged.
            if (adapter.getMode() != MODE_SORT) {
                adapter.changeMode(MODE_SORT, getAdapterPosition());
                Analytics.trackEvent(JZApp.getAppContext(), "book_type_sort", "账本-排序");
            }
            // Hides the edit overlay that sort mode shows, but only on the tile being dragged.
            itemView.findViewById(R.id.edit_view).setVisibility(View.GONE);
            itemView.setScaleX(1.1f);
            itemView.setScaleY(1.1f);
        }

        @Override
        public void onItemClear() {
            // Undoes the 1.1 scale from onItemSelected before the base class clears the drag
            // state.
            itemView.setScaleX(1);
            itemView.setScaleY(1);
            super.onItemClear();
        }
    }

    /**
     * Lets lint check that values marked with this annotation are MODE_NORMAL or MODE_SORT; with
     * source retention it has no effect at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({MODE_NORMAL, MODE_SORT})
    public @interface BookMarker {

    }

    public static final int MODE_NORMAL = 0;
    public static final int MODE_SORT = 1;

    private Logger logger = new Logger("AccountBooksAdapter");
    private int mode = MODE_NORMAL;
    private int veilColor = 0x26000000;
    private OnBookActionListener listener;
    private boolean shareMode;
    private Dialog editDialog;
    private AccountBook selectedBook;
    private Activity activity;
    /**
     * Keyed by AccountBook instance rather than id, so replaceBook has to move the count to the
     * new instance. In share mode bindItem unboxes this value, so every book shown needs an entry.
     */
    private Map<AccountBook, Integer> memberCounts = new HashMap<>();
    /**
     * Position of the current book as of the last bind; used to refresh the old tile when another
     * book becomes current.
     */
    private int currentPos = 0;
    /**
     * Set by onItemMove and cleared when the mode returns to normal, so saveOrder writes only when
     * a drag actually happened.
     */
    private boolean orderChanged;
    private boolean selectMode;
    private boolean selectionInitialized;
    /**
     * Holds book ids rather than instances, so ticks survive when setData supplies new objects for
     * the same books.
     */
    private final Set<String> selectedIds = new HashSet<>();

    /**
     * Management constructor: swipe-to-dismiss is turned off and drag is left as the base class
     * sets it.
     */
    public AccountBookAdapter(RecyclerView recyclerView, Activity activity, boolean shareMode) {
        super(recyclerView);
        this.activity = activity;
        this.shareMode = shareMode;
        getTouchCallback().setSwipeEnable(false);
    }

    /**
     * 选择账本用：只列出账本（没有"添加账本"格），点击勾选，不能拖动
     */
    public AccountBookAdapter(Activity activity) {
        super(activity);
        this.activity = activity;
        this.selectMode = true;
        getTouchCallback().setSwipeEnable(false);
        getTouchCallback().setDragEnable(false);
    }

    /**
     * 选择模式下设置账本。第一次设置的账本全部勾选（即传入的已选账本），之后再设置时保留仍在列表中的勾选
     */
    public void setData(List<? extends AccountBook> books) {
        // The first call ticks every book it is given; later calls only drop ticks for books no
        // longer present. Example: the first call gets {A, B}, the user unticks B, and a later
        // call gets {A, B, C}: the selection becomes {A}, and C arrives unticked.
        if (!selectionInitialized) {
            selectionInitialized = true;
            selectedIds.clear();
            if (books != null) {
                for (AccountBook book : books) {
                    selectedIds.add(book.getBooksId());
                }
            }
        } else {
            Set<String> ids = new HashSet<>();
            if (books != null) {
                for (AccountBook book : books) {
                    ids.add(book.getBooksId());
                }
            }
            selectedIds.retainAll(ids);
        }
        super.setItems(books == null ? null : new ArrayList<AccountBook>(books), false);
    }

    /**
     * Returns true for an empty list, because no book fails the check.
     */
    public boolean isAllSelected() {
        for (AccountBook book : items) {
            if (!selectedIds.contains(book.getBooksId())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rebinds all tiles so that each tick mark matches the new state.
     */
    public void setAllSelected(boolean selected) {
        selectedIds.clear();
        if (selected) {
            for (AccountBook book : items) {
                selectedIds.add(book.getBooksId());
            }
        }
        notifyDataSetChanged();
    }

    /**
     * 按列表顺序返回勾选的账本
     */
    public ArrayList<AccountBook> getSelectedBooks() {
        // Walks items rather than selectedIds, so the result follows the on-screen order, and ids
        // with no book in the list are left out.
        ArrayList<AccountBook> books = new ArrayList<>();
        for (AccountBook book : items) {
            if (selectedIds.contains(book.getBooksId())) {
                books.add(book);
            }
        }
        return books;
    }

    @Override
    public void onBindViewHolder(AccountBookViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public AccountBookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Positions at items.size() or beyond belong to the add tile; refusing the move keeps that
        // tile last.
        if (toPosition >= items.size()) {
            return false;
        } else {
            // Marks the order as changed so that the next switch to normal mode saves it.
            orderChanged = true;
            super.onItemMove(fromPosition, toPosition);
            return true;
        }
    }

    @Override
    public void onItemDismiss(int position) {

    }

    @Override
    public void setItems(List items, boolean retainChecked) {
        super.setItems(items, retainChecked);
    }

    /**
     * With retain false the old counts are dropped first; either way, entries in members overwrite
     * existing ones for the same keys.
     */
    public void updateBooks(List<? extends AccountBook> books,Map<? extends AccountBook, Integer> members,boolean retain){
        if(!retain){
            memberCounts.clear();
        }
        memberCounts.putAll(members);
        super.setItems(books == null ? null : new ArrayList<AccountBook>(books),retain);
    }

    @BookMarker
    public int getMode() {
        return mode;
    }

    public void setMode(@BookMarker int mode) {
        // Passing -1 as the selected position makes changeMode rebind every tile.
        if (this.mode != mode) {
            changeMode(mode, -1);
        }
    }

    /**
     * Going to normal mode saves any new order, clears the flag and rebinds everything. Going to
     * sort mode rebinds every tile except the selected one and posts an event. Example: 5 books
     * with selected 2 gives the ranges 0..1 (count 2) and 3..5 (count 3), and position 5 is the
     * add tile.
     */
    public void changeMode(@BookMarker int mode, int selected) {
        this.mode = mode;
        if (mode == MODE_NORMAL) {
            saveOrder();
            orderChanged = false;
            notifyDataSetChanged();
        } else {
            if (selected >= 0 && selected < items.size()) {
                notifyItemRangeChanged(0, selected);
                notifyItemRangeChanged(selected + 1, items.size() - selected);
            } else {
                notifyDataSetChanged();
            }
            JZApp.getSettings().post(new BooksChangedEvent(4, shareMode));
        }
    }

    /**
     * Gives each book a 1-based order from its list position, so [X, Y, Z] becomes X=1, Y=2, Z=3.
     * Shared books go to the share-books DAO; own books become BooksType rows tagged with the
     * current user.
     */
    private void saveOrder() {
        if (orderChanged) {
            Analytics.trackEvent(getContext(), "account_book_sort", "账本排序");
            if (shareMode) {
                List<ShareBooks> shareList = new ArrayList<>(items.size());
                int order = 1;
                ShareBooks item;
                for (AccountBook book : items) {
                    item = new ShareBooks(book.getBooksId());
                    item.setOrder(order++);
                    shareList.add(item);
                }
                saveShareBooksOrder(shareList);
            } else {
                List<BooksType> list = new ArrayList<>(items.size());
                int order = 1;
                BooksType item;
                for (AccountBook book : items) {
                    item = new BooksType(book.getBooksId());
                    item.setUser(JZApp.loadCurrentUser());
                    item.setOrder(order++);
                    list.add(item);
                }
                saveBooksOrder(list);
            }
        }
    }

    /**
     * Matches by booksId rather than by instance; returns -1 when no book has that id.
     */
    public int indexOf(AccountBook book) {
        int count = items.size();
        for (int i = 0; i < count; i++) {
            if (items.get(i).getBooksId().equals(book.getBooksId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Swaps the instance in place and moves its member count from the old key to the new one,
     * because memberCounts is keyed by instance.
     */
    public void replaceBook(AccountBook book) {
        int index = indexOf(book);
        if (index >= 0 && index < items.size()) {
            Integer count = memberCounts.remove(items.get(index));
            memberCounts.put(book,count);
            items.remove(index);
            items.add(index, book);
            notifyItemChanged(index);
        }
    }

    /**
     * Adds the book at the end. The add tile after it moves down one slot. In share mode the new
     * book starts with a count of 1 member.
     */
    public void addBook(AccountBook book) {
        items.add(book);
        if(shareMode) {
            memberCounts.put(book, 1);
        }
        notifyItemInserted(items.size() - 1);
    }

    /**
     * Tapping the book that is already current only posts an event. Otherwise the book is set on
     * the in-memory UserExtra, the old and new tiles are refreshed, and the choice is saved.
     * Positions out of range are only logged.
     */
    public void setCurrentBook(int pos) {
        if (pos >= 0 && pos < items.size()) {
            AccountBook book = items.get(pos);
            UserExtra extra = JZApp.loadCurrentUser().getUserExtra();
            if (extra.getAccountBook().getBooksId().equals(book.getBooksId())) {
                JZApp.getSettings().post(new BooksChangedEvent(5, shareMode));
            } else {
                extra.setAccountBook(book);
                notifyItemChanged(currentPos);
                notifyItemChanged(pos);
                saveCurrentBook(false);
            }
        } else {
            logger.error("setCurrentBooksTypePos with invalidate pos! ->" + pos);
        }
    }

    /**
     * Returns true if the id is already current or is found and made current, and false if no book
     * in items has that id. It saves with changeByShareFragment set to true, unlike
     * setCurrentBook.
     */
    public boolean selectBookById(String bookId) {
        boolean selected = false;
        UserExtra extra = JZApp.loadCurrentUser().getUserExtra();
        if (!extra.getAccountBook().getBooksId().equals(bookId)) {
            int index = 0;
            for (AccountBook eachBook : items) {
                if (eachBook.getBooksId().equals(bookId)) {
                    Analytics.trackEvent(JZApp.getAppContext(), "change_account_book", "切换账本");
                    extra.setAccountBook(eachBook);
                    notifyItemChanged(currentPos);
                    notifyItemChanged(index);
                    saveCurrentBook(true);
                    selected = true;
                    break;
                }
                index++;
            }
        } else {
            selected = true;
        }

        return selected;
    }

    public void notifyCurrentChanged() {
        // Refreshes the tile that was last bound as current.
        notifyItemChanged(currentPos);
    }

    /**
     * Matches by booksId and removes only the first match; the memberCounts entry is not touched.
     */
    public boolean removeBook(AccountBook book) {
        boolean succeed = false;
        int pos = -1;
        int count = items.size();
        for (int i = 0; i < count; i++) {
            if (items.get(i).getBooksId().equals(book.getBooksId())) {
                pos = i;
                break;
            }
        }
        if (pos != -1) {
            items.remove(pos);
            notifyItemRemoved(pos);
            succeed = true;
        }
        return succeed;
    }

    @Override
    public long getItemId(int position) {
        // The add tile gets Long.MAX_VALUE; a book gets its hashCode widened to long.
        return position >= items.size() ? Long.MAX_VALUE : items.get(position).hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 marks the slot right after the last book, which is the add tile. In select mode
        // getItemCount equals items.size(), so type 1 never occurs there.
        return position == items.size() ? 1 : 0;
    }

    /**
     * Both view types inflate the same layout. Only book tiles get the per-mode click handling and
     * the long-click handler.
     */
    public AccountBookViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(getContext()).inflate(R.layout.list_account_book_item, parent, false);
        final AccountBookViewHolder holder = new AccountBookViewHolder(this, itemView);
        if (viewType == 1) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The add tile adds nothing itself; it posts an event for whoever handles book
                    // creation.
                    JZApp.getSettings().post(new BooksChangedEvent(3, shareMode));
                    Analytics.trackEvent(JZApp.getAppContext(), "sb_add_share_book", " 共享记账-添加账本");
                }
            });
        } else {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time because drags move holders after they are
                    // created.
                    int pos = holder.getAdapterPosition();
                    if (selectMode) {
                        if (pos >= 0 && pos < items.size()) {
                            String id = items.get(pos).getBooksId();
                            // Set.remove returns false when the id was not ticked, so this toggles
                            // the tick in one step.
                            if (!selectedIds.remove(id)) {
                                selectedIds.add(id);
                            }
                            notifyItemChanged(pos);
                        }
                        // In select mode a tap never changes the current book and never opens the
                        // dialog.
                        return;
                    }
                    if (pos >= 0 && pos < items.size()) {
                        if (mode == MODE_NORMAL) {
                            setCurrentBook(pos);
                        } else {
                            AccountBook book = items.get(pos);
                            showEditDialog(book);
                        }
                        Analytics.trackEvent(JZApp.getAppContext(),"select_share_books","选中共享账本");
                    }
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Analytics.trackEvent(JZApp.getAppContext(), "edit_share_books", "长按编辑-删除共享账本");
                    int pos = holder.getAdapterPosition();
                    // Returning true consumes the long press, but only on a book tile outside
                    // select mode.
                    return !selectMode && pos >= 0 && pos < items.size();
                }
            });
        }

        // Sets the tile height to 1.05 times a third of the parent's width. The division by 3 is
        // integer division: a width of 1080 gives 360 × 1.05 = 378.
        holder.itemView.getLayoutParams().height = (int) (parent.getMeasuredWidth() / 3 * 1.05f);

        return holder;

    }

    /**
     * The dialog is created once and reused; selectedBook records which book the buttons act on.
     * The delete label reads "quit book" for shared books. The listeners are reattached on every
     * call.
     */
    private void showEditDialog(AccountBook book) {
        if (book != null) {
            selectedBook = book;
            if (editDialog == null) {
                editDialog = new Dialog(activity, R.style.dialog2);
                editDialog.setContentView(R.layout.dialog_books_edit_delete);
            }
            TextView text_book_delete = (TextView) editDialog.findViewById(R.id.text_book_delete);
            text_book_delete.setText(book instanceof ShareBooks ? "退出账本" : "删除账本");
            editDialog.findViewById(R.id.ll_book_edit).setOnClickListener(this);
            editDialog.findViewById(R.id.ll_move_book).setOnClickListener(this);
            editDialog.findViewById(R.id.ll_book_delete).setOnClickListener(this);
            editDialog.findViewById(R.id.btn_cancel).setOnClickListener(this);
            editDialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        // Edit, move and delete close the dialog only when a listener is set; cancel always closes
        // it.
        switch (v.getId()) {
            case R.id.ll_book_edit:
                if (listener != null) {
                    listener.onEditBook(selectedBook);
                    editDialog.dismiss();
                }
                break;
            case R.id.ll_move_book:
                if (listener != null) {
                    listener.onMoveBook(selectedBook);
                    editDialog.dismiss();
                }
                break;
            case R.id.ll_book_delete:
                // A book whose id equals the user's id is the daily book, which cannot be deleted,
                // so a toast is shown and the dialog stays open.
                if (selectedBook.getBooksId().equals(JZApp.loadCurrentUser().getUserId())) {
                    Toast.makeText(activity, "日常账本不能删除", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (listener != null) {
                    listener.onDeleteBook(selectedBook);
                    editDialog.dismiss();
                }
                break;
            case R.id.btn_cancel:
                editDialog.dismiss();
                break;
        }
    }

    public interface OnBookActionListener {
        void onEditBook(AccountBook book);

        void onDeleteBook(AccountBook book);

        void onMoveBook(AccountBook book);
    }

    public void setListener(OnBookActionListener listener) {
        this.listener = listener;
    }

    /**
     * The add tile gets grey stacked text, no mark, no edit overlay and a white background. A book
     * tile shows its member count in share mode, its stacked name, a mark when it is selected, and
     * a gradient made from its colour.
     */
    public void bindItem(final AccountBookAdapter.AccountBookViewHolder holder, int position) {
        if (getItemViewType(position) == 1) {
            holder.nameView.setText("添\n加\n账\n本");
            holder.nameView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_second));
            holder.markView.setVisibility(View.GONE);
            holder.editView.setVisibility(View.GONE);
            holder.itemView.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.shape_white_book_bg));
        } else {
            if (shareMode) {
                holder.membersView.setVisibility(View.VISIBLE);
                // The count is unboxed to int, so this book must have an entry in memberCounts.
                int count = memberCounts.get(items.get(position));
                holder.membersView.setText(count + "人");
            }
            AccountBook book = items.get(position);

            // Sort mode shows the edit overlay with a ripple veil. Otherwise the overlay is
            // INVISIBLE rather than GONE, so the layout keeps its space.
            if (mode == MODE_SORT) {
                holder.editView.setVisibility(View.VISIBLE);
                holder.veilView.setBackgroundDrawable(createRippleBackground(ContextCompat.getColor(activity, R.color.color_account_book_veil)));
            } else {
                holder.editView.setVisibility(View.INVISIBLE);
            }

            // "Selected" means ticked in select mode and current otherwise; only the current-book
            // case updates currentPos.
            boolean selected;
            if (selectMode) {
                selected = selectedIds.contains(book.getBooksId());
            } else {
                UserExtra extra = JZApp.loadCurrentUser().getUserExtra();
                selected = book.getBooksId().equals(extra.getAccountBook().getBooksId());
            }
            if (selected && !selectMode) {
                currentPos = position;
            }

            StringBuilder name = new StringBuilder();
            // Puts a newline between characters so the name reads top to bottom, for example "AB"
            // becomes "A\nB". An empty or null name leaves the tile blank.
            if (!TextUtils.isEmpty(book.getName()))
                for (char ch : book.getName().toCharArray()) {
                    if (name.length() > 0)
                        name.append("\n");
                    name.append(ch);
                }
            holder.nameView.setText(name);
            holder.nameView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            holder.markView.setVisibility(selected ? View.VISIBLE : View.GONE);

            // Uses the first two parsed colours as the two ends of the gradient, drawn at angle 0
            // with the default corner radius.
            int[] colors = Utility2.parseGradientColors(book.getColor());
            GradientBackgroundDrawable drawable = new GradientBackgroundDrawable(activity, colors[0], colors[1], false, true);
            int radius = (int) getContext().getResources().getDimension(R.dimen.def_corner_radius);
            drawable.setAngle(0);
            drawable.setCornerRadius(radius);

            holder.itemView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            holder.itemView.setBackgroundDrawable(drawable);

        }
    }

    /**
     * Uses the default corner radius. On Lollipop and later it builds a RippleDrawable with a
     * rounded mask; earlier versions get a StateListDrawable whose pressed and default states both
     * use normalColor.
     */
    private Drawable createRippleBackground(int normalColor) {
        float radius = getContext().getResources().getDimension(R.dimen.def_corner_radius);
        //内容背景
        GradientDrawable contentDrawable = new GradientDrawable();
        contentDrawable.setColor(normalColor);
        contentDrawable.setCornerRadius(radius);
        Drawable bg;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //API for Lollipop:使用RippleDrawable
            GradientDrawable maskDrawable = new GradientDrawable();
            //圆角矩形
            maskDrawable.setCornerRadius(radius);
            maskDrawable.setColor(ContextCompat.getColor(getContext(), R.color.ripple_mask));
            bg = new RippleDrawable(ColorStateList.valueOf(normalColor), contentDrawable, maskDrawable);
        } else {
            GradientDrawable focused = new GradientDrawable();
            //设置颜色
            focused.setColor(normalColor);
            //设置圆角
            focused.setCornerRadius(radius);

            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, focused);
            stateListDrawable.addState(StateSet.WILD_CARD, contentDrawable);

            bg = stateListDrawable;
        }

        return bg;

    }

    @Override
    public int getItemCount() {
        // The extra slot is the add-book cell; the select mode has none.
        return selectMode ? items.size() : items.size() + 1;
    }

    /**
     * Saves the current UserExtra asynchronously and only logs the result. The event is posted
     * right away, without waiting for the save to finish.
     */
    private void saveCurrentBook(final boolean changeByShareFragment) {
        DaoManager2.getInstance()
                .getUserExtraService()
                .saveCurrentBooksType(getContext(), JZApp.loadCurrentUser().getUserExtra())
                .compose(JZApp.<Integer>getSingleTransformer())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer count) throws Exception {
                        logger.log("saveCurrentBooksType ok");
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.log("saveCurrentBooksType failed !",throwable);
                    }
                });
        JZApp.getSettings().post(new BooksChangedEvent(null, 2, shareMode, changeByShareFragment));
    }

    /**
     * Writes the BooksType orders asynchronously; the number of changed rows or the error is only
     * logged.
     */
    private void saveBooksOrder(List<BooksType> list) {
        DaoManager2.getInstance()
                .getBooksTypeDao()
                .updateOrder(JZApp.getAppContext(), list)
                .compose(JZApp.<Integer>getSingleTransformer())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer count) throws Exception {
                        logger.log("saveOrder ok, change count %d", count);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.log("saveOrder failed!", throwable);
                    }
                });
    }

    /**
     * Same as saveBooksOrder, but for shared books, scoped to the current user's id.
     */
    private void saveShareBooksOrder(List<ShareBooks> list) {
        DaoManager2.getInstance()
                .getShareBooksDao()
                .updateShareBooksOrder(getContext(), list, JZApp.loadCurrentUser().getUserId())
                .compose(JZApp.<Integer>getSingleTransformer())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer count) throws Exception {
                        logger.log("saveOrder ok, change count %d", count);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.log("saveOrder failed!", throwable);
                    }
                });
    }
}

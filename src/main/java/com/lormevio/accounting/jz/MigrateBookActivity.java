/*
 * Moves the user's charges from one account book into another. onCreate takes an optional source
 * book from the intent, binds both selectors and loads the user's books in the background. Both
 * selectors share one BottomRadioDialog whose rows are rebuilt on each opening, and selectingFrom
 * records which side the pick belongs to. confirmMigrate validates the two books and asks for
 * confirmation. performMigrate then calls mergeAccountBook and, on success, posts change events,
 * schedules a sync and closes.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.dialog.BottomRadioDialog;
import com.lormevio.accounting.dialog.CommonAlertDialog;
import com.lormevio.accounting.event.AccountBookChangedEvent;
import com.lormevio.accounting.event.ChargeChangedEvent;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.Utility2;

import java.util.ArrayList;
import java.util.List;

/**
 * 账本迁移：把一个账本下自己记的账单（及自动记账）移到另一个账本。
 * 从账本列表打开时迁出账本已定，从合并页面打开时两边都要选。
 */
public class MigrateBookActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Holds a Parcelable AccountBook. When it is absent, the user must pick both books.
     */
    public static final String EXTRA_FROM_BOOK = "PARAM_FROM_BOOK";

    private View rootView;
    /**
     * Null until loadBooks succeeds, and it stays null if loading fails. showBookPicker refuses to
     * open while it is null.
     */
    private List<AccountBook> books;
    private AccountBook fromBook, toBook;
    /**
     * Fixed at creation. It decides whether the source selector is clickable.
     */
    private boolean hasFromBook;
    /**
     * Set in onClick just before the picker opens. onBookSelected and the picker title read it
     * back, because one dialog serves both sides.
     */
    private boolean selectingFrom;
    private BottomRadioDialog bookPicker;
    /**
     * Parallel to the names given to the picker: dialog row i maps to pickerBooks.get(i), so both
     * lists are rebuilt together.
     */
    private List<AccountBook> pickerBooks = new ArrayList<>();

    public static Intent createIntent(Context context, AccountBook fromBook) {
        Intent intent = new Intent(context, MigrateBookActivity.class);
        intent.putExtra(EXTRA_FROM_BOOK, fromBook);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_migrate_book);
        fromBook = getIntent().getParcelableExtra(EXTRA_FROM_BOOK);
        hasFromBook = fromBook != null;
        initViews();
        loadBooks();
    }

    private void initViews() {
        rootView = findViewById(R.id.root_view);
        setSupportActionBar((Toolbar) ViewFinder.findViewCached(rootView, R.id.toolbar));
        setTitle("账本迁移");
        bindFromBook();
        bindToBook();

        View fromContainer = ViewFinder.findViewCached(rootView, R.id.from_book_container);
        View fromArrow = ViewFinder.findViewCached(rootView, R.id.from_book_arrow);
        // 账本列表里点的“迁移”，迁出账本不可再改
        if (hasFromBook) {
            fromContainer.setEnabled(false);
            fromArrow.setVisibility(View.GONE);
        } else {
            fromContainer.setOnClickListener(this);
            fromArrow.setVisibility(View.VISIBLE);
        }
        ViewFinder.findViewCached(rootView, R.id.to_book_container).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.migrate).setOnClickListener(this);

        bookPicker = new BottomRadioDialog(this, new BottomRadioDialog.OnItemSelectListener() {
            @Override
            public void onItemSelected(int position) {
                // The position indexes the filtered pickerBooks, not books.
                onBookSelected(pickerBooks.get(position));
            }
        });
    }

    private void loadBooks() {
        addDisposable(DaoManager2.getInstance().getBooksTypeDao()
                .getAccountBooks(getApplicationContext(), JZApp.loadCurrentUser())
                .compose(JZApp.<List<AccountBook>>getSingleTransformer())
                .subscribe(new Consumer<List<AccountBook>>() {
                    @Override
                    public void accept(List<AccountBook> accountBooks) throws Exception {
                        // Only stores the list and does not refresh the UI. A picker opened before
                        // this point shows the loading toast instead.
                        books = accountBooks;
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToastDebounced("读取账本失败！");
                        logger.d("loadAccountBooks failed->", throwable);
                    }
                }));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.from_book_container:
                selectingFrom = true;
                showBookPicker(fromBook, toBook);
                break;
            case R.id.to_book_container:
                selectingFrom = false;
                showBookPicker(toBook, fromBook);
                break;
            case R.id.migrate:
                confirmMigrate();
                break;
            default:
                break;
        }
    }

    /**
     * 列出其余账本；另一边已选的账本不能再选
     */
    private void showBookPicker(AccountBook selected, AccountBook other) {
        if (books == null) {
            showToastDebounced("账本读取中，请稍后");
            return;
        }
        pickerBooks.clear();
        List<String> names = new ArrayList<>();
        int selectedPos = -1;
        for (AccountBook book : books) {
            // The book chosen on the other side is skipped. With books A, B and C and A as the
            // source, the target picker lists only B and C.
            if (other != null && other.getBooksId().equals(book.getBooksId())) {
                continue;
            }
            if (selected != null && selected.getBooksId().equals(book.getBooksId())) {
                // selectedPos is read before the add, so it is an index in the filtered list. With
                // other = A and selected = C, pickerBooks is [B, C] and selectedPos is 1. It stays
                // -1 when nothing is selected.
                selectedPos = pickerBooks.size();
            }
            pickerBooks.add(book);
            // Shared books get a suffix so they can be told apart from personal books with the
            // same name.
            names.add(book.isShareBook() ? book.getName() + "(共享)" : book.getName());
        }
        // This happens when the only book is already chosen on the other side.
        if (pickerBooks.isEmpty()) {
            showToastDebounced("没有可选的账本");
            return;
        }
        bookPicker.setTitleText(selectingFrom ? "选择迁出账本" : "选择迁入账本");
        bookPicker.setItems(names);
        bookPicker.selectItem(selectedPos);
        // A second tap while the dialog is open only refreshes its items.
        if (!bookPicker.isShowing()) {
            bookPicker.show();
        }
    }

    private void onBookSelected(AccountBook book) {
        if (selectingFrom) {
            fromBook = book;
            bindFromBook();
        } else {
            toBook = book;
            bindToBook();
        }
    }

    private void bindFromBook() {
        bindBook(fromBook, R.id.from_book_name, R.id.from_book_type, "迁出账本");
    }

    private void bindToBook() {
        bindBook(toBook, R.id.to_book_name, R.id.to_book_type, "迁入账本");
    }

    /**
     * An empty side shows its placeholder in the secondary skin colour; a chosen book shows its
     * name in the primary colour and its type.
     */
    private void bindBook(AccountBook book, int nameId, int typeId, String placeholder) {
        TextView name = (TextView) ViewFinder.findViewCached(rootView, nameId);
        TextView type = (TextView) ViewFinder.findViewCached(rootView, typeId);
        if (book == null) {
            name.setText(placeholder);
            name.setTextColor(Utility2.getSkinColor(this, R.color.skin_color_text_second));
            type.setText("请选择账本");
        } else {
            name.setText(book.getName());
            name.setTextColor(Utility2.getSkinColor(this, R.color.skin_color_text_primary));
            type.setText(book.isShareBook() ? "共享账本" : "个人账本");
        }
    }

    private void confirmMigrate() {
        // When the screen is opened with a source book, only the target can be missing here.
        if (fromBook == null || toBook == null) {
            showToastDebounced("迁入迁出账本不能为空哦");
            return;
        }
        // Books are compared by booksId, not by object identity, because the book from the intent
        // is a separately unparcelled instance.
        if (fromBook.getBooksId().equals(toBook.getBooksId())) {
            showToastDebounced("迁入迁出账本不能为同一个账本");
            return;
        }
        String message = String.format("确定把【%s】中你记的账单迁移到【%s】吗？迁移后不可撤销。",
                fromBook.getName(), toBook.getName());
        new CommonAlertDialog(this)
                .setMessage(message)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        performMigrate();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void performMigrate() {
        // Captured before the call so the success handler posts the change event for the same user
        // the merge ran for.
        final User user = JZApp.loadCurrentUser();
        showProgressDialog();
        addDisposable(DaoManager2.getInstance().getBooksTypeDao()
                .mergeAccountBook(getApplicationContext(), user, fromBook.getBooksId(), toBook.getBooksId())
                .compose(JZApp.<Boolean>getSingleTransformer())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean success) throws Exception {
                        // The progress dialog is dismissed first in both handlers, so it never
                        // stays up after the call ends.
                        dismissProgressDialog();
                        // A false result means the merge reported failure. The screen stays open
                        // and posts no events.
                        if (success) {
                            showToastDebounced("迁移成功");
                            // 两个账本的账单都变了：各界面重新读取，稍后同步
                            JZApp.getSettings().post(new ChargeChangedEvent(1));
                            JZApp.getSettings().post(new AccountBookChangedEvent(user));
                            JZApp.scheduleSync();
                            finish();
                        } else {
                            showToastDebounced("迁移失败！");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        dismissProgressDialog();
                        showToastDebounced("迁移失败！");
                        logger.d("migrate books failed->", throwable);
                    }
                }));
    }
}

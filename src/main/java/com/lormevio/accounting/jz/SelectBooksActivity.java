/*
 * Lets the user pick account books from two grids, one for the user's own books and one for shared
 * books, and returns the picks to the caller. getStartIntent packs an initial selection into the
 * intent. onCreate builds both grids through initViews and then runs loadAccountBooks, which needs
 * both adapter fields to be set already. Books are fetched by two chained queries, own book types
 * first and shared books second, and both grids are filled together once the second query
 * finishes. The select-all control and the next button work across both adapters, and the result
 * intent carries the combined selection under the same key used for input.
 */
package com.lormevio.accounting.jz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.AccountBookAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.manager.DataManager;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class SelectBooksActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Key for the initial selection in the start intent and for the chosen books in the result
     * intent, so a caller reads the result with the same constant.
     */
    public static final String PARAM_SEL_BOOKS = "PARAM_SEL_BOOKS";

    private View rootView;
    /**
     * One adapter per grid; the select-all control and the result both combine the two.
     */
    private AccountBookAdapter accountBooksAdapter, shareBooksAdapter;
    /**
     * Selection passed in through the intent; null when the caller passed none.
     */
    private ArrayList<AccountBook> selectedBooks;

    /**
     * The list goes in as a Serializable extra, so the AccountBook objects in it must be
     * serializable for the intent to be delivered.
     */
    public static Intent getStartIntent(Context context, ArrayList<AccountBook> selectedBooks) {
        Intent intent = new Intent(context, SelectBooksActivity.class);
        intent.putExtra(PARAM_SEL_BOOKS, selectedBooks);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_books);
        initViews();
        loadAccountBooks();
    }

    private void initViews() {
        rootView = findViewById(R.id.rootview);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setupRecyclerView(ViewFinder.<RecyclerView>find(rootView, R.id.account_books), false);
        setupRecyclerView(ViewFinder.<RecyclerView>find(rootView, R.id.account_books_share), true);
        ViewFinder.find(rootView, R.id.sel_all_nor).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.btn_next).setOnClickListener(this);
    }

    /**
     * Sets up the own-book grid and the shared-book grid the same way; the flag only decides which
     * adapter field receives the new adapter.
     */
    private void setupRecyclerView(RecyclerView recyclerView, boolean isShareBook) {
        recyclerView.setNestedScrollingEnabled(false);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Each cell gets 22dp left and right and 11dp top and bottom, so neighbouring cells end up
        // 44dp apart across and 22dp apart down.
        final int padding = AppUtils.dip2px(this, 22f);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.left = padding;
                outRect.top = padding / 2;
                outRect.right = padding;
                outRect.bottom = padding / 2;
            }
        });
        AccountBookAdapter adapter = new AccountBookAdapter(this);
        if (isShareBook) {
            shareBooksAdapter = adapter;
        } else {
            accountBooksAdapter = adapter;
        }
        // The field is assigned here, before loadAccountBooks runs, because that method and the
        // click handler use both adapters without null checks.
        recyclerView.setAdapter(isShareBook ? shareBooksAdapter : accountBooksAdapter);
    }

    private void loadAccountBooks() {
        // The intent's selection is split by runtime type: ShareBooks instances go to the shared
        // grid and everything else goes to the own-book grid. A null or empty list leaves both
        // adapters untouched until the load finishes.
        selectedBooks = (ArrayList<AccountBook>) getIntent().getSerializableExtra(PARAM_SEL_BOOKS);
        List<AccountBook> shareBooks = new ArrayList<>(), primaryBooks = new ArrayList<>();
        if (selectedBooks != null && selectedBooks.size() > 0) {
            for (AccountBook book : selectedBooks) {
                if (book instanceof ShareBooks) shareBooks.add(book); else primaryBooks.add(book);
            }
            shareBooksAdapter.setData(shareBooks);
            accountBooksAdapter.setData(primaryBooks);
        }

        final DataManager dataManager = DataManager.getInstance();
        final List<AccountBook> localAccountBooks = new ArrayList<>();
        final List<ShareBooks> localShareBooks = new ArrayList<>();
        final String userId = JZApp.getCurrentUserId();
        final Context context = getApplicationContext();
        // The two service calls run one after the other through flatMap. The first result is only
        // stored in localAccountBooks, and nothing reaches the grids until the shared-book query
        // succeeds. A failure in either query goes to the error consumer, which only logs it, so
        // both grids keep whatever the intent supplied.
        io.reactivex.disposables.Disposable disposable = dataManager.getBooksTypeService().getUserBooksTypes(context, userId)
                .flatMap(new Function<List<BooksType>, SingleSource<List<ShareBooks>>>() {
                    @Override
                    public SingleSource<List<ShareBooks>> apply(List<BooksType> books) throws Exception {
                        localAccountBooks.addAll(books);
                        return dataManager.getShareBooksService().getUserShareBooks(context, userId);
                    }
                })
                .compose(JZApp.<List<ShareBooks>>workerSThreadChange())
                .subscribe(new Consumer<List<ShareBooks>>() {
                    @Override
                    public void accept(List<ShareBooks> shareBooks) throws Exception {
                        localShareBooks.addAll(shareBooks);
                        shareBooksAdapter.setData(localShareBooks);
                        // The shared-books heading is shown when the loaded shared list has
                        // entries and hidden when it is empty.
                        findViewById(R.id.ll_share_title).setVisibility(shareBooks.size() > 0 ? View.VISIBLE : View.GONE);
                        accountBooksAdapter.setData(localAccountBooks);
                        // Runs after both setData calls so the label reflects the freshly loaded
                        // data.
                        updateSelectAllText();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable t) throws Exception {
                        logger.d("loadAccountBooks failed ", t);
                    }
                });
        addDisposable(disposable);
    }

    private void updateSelectAllText() {
        TextView tvAll = ViewFinder.find(rootView, R.id.sel_all_nor);
        // Both adapters must report every book selected for the deselect label to appear. For
        // example, all own books picked but one shared book left out gives the select-all label.
        if (shareBooksAdapter.isAllSelected() && accountBooksAdapter.isAllSelected()) {
            tvAll.setText("取消");
        } else {
            tvAll.setText("全选");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                // Own-book selections come first and shared ones are appended, so the result lists
                // primary books before shared books.
                ArrayList<AccountBook> selectedBooks = accountBooksAdapter.getSelectedBooks();
                selectedBooks.addAll(shareBooksAdapter.getSelectedBooks());
                // An empty combined selection keeps the screen open with a toast instead of
                // returning a result.
                if (selectedBooks.size() == 0) {
                    showToast("请至少选择一个账本");
                } else {
                    Intent result = new Intent();
                    result.putExtra(PARAM_SEL_BOOKS, selectedBooks);
                    setResult(Activity.RESULT_OK, result);
                    finish();
                }
                break;
            case R.id.sel_all_nor:
                // toggle is true when either grid has an unselected book, so one tap selects
                // everything in both grids. Only when both grids are fully selected does a tap
                // clear both.
                boolean toggle = !shareBooksAdapter.isAllSelected() || !accountBooksAdapter.isAllSelected();
                shareBooksAdapter.setAllSelected(toggle);
                accountBooksAdapter.setAllSelected(toggle);
                updateSelectAllText();
                break;
        }
    }

}

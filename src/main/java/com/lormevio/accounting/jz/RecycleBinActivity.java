/*
 * Shows the current user's recycle records in a list. The user can switch into a select mode and
 * delete the chosen records after confirming in a CodeVerifyDialog. Records come from the recycle
 * bin DAO into RecycleBinAdapter, and a data-set observer on that adapter decides which of the
 * list, empty view, tip, edit button and delete button are visible. The settings event stream
 * reloads the list on a UserEntry and shows or hides the delete button on an EditModeEvent. A
 * successful delete clears the selection and queries the records again, so the observer refreshes
 * the views.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.RecycleBinAdapter;
import com.lormevio.accounting.data.RecycleRecord;
import com.lormevio.accounting.dialog.CodeVerifyDialog;
import com.lormevio.accounting.model.EditModeEvent;
import com.lormevio.accounting.model.UserEntry;
import com.lormevio.accounting.service.DaoManager2;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class RecycleBinActivity extends BaseActivity implements View.OnClickListener {

    private TextView editView;
    /**
     * Delete button; it is visible only while the adapter is in select mode and has at least one
     * item.
     */
    private View deleteView;
    private RecycleBinAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycle_bin);
        // initViews must run before loadRecycleRecords and the event subscription, because both
        // the load result and the event handler dereference adapter.
        initViews();
        loadRecycleRecords();
        addDisposable(JZApp.getSettings().events().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object event) {
                if (event instanceof UserEntry) {
                    //user changed get data for the new user
                    loadRecycleRecords();
                } else if (event instanceof EditModeEvent) {
                    // Keeps the delete button in step with the adapter's select mode; the edit
                    // label is changed only in onClick.
                    if (adapter.isSelectMode()) {
                        deleteView.setVisibility(View.VISIBLE);
                    } else {
                        deleteView.setVisibility(View.GONE);
                    }
                }
            }
        }));
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        editView = (TextView) findViewById(R.id.edit);
        deleteView = findViewById(R.id.delete);
        editView.setOnClickListener(this);
        deleteView.setOnClickListener(this);

        final ListView listView = (ListView) findViewById(R.id.recycle_list);
        final View emptyView = findViewById(R.id.empty_list);
        final View tipView = findViewById(R.id.recycle_tip);
        adapter = new RecycleBinAdapter(this);
        listView.setAdapter(adapter);
        // Every adapter change passes through this observer, so visibility never has to be set by
        // hand after setItems or clearSelection.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // With zero items everything except the empty view is hidden, including the edit
                // button, so select mode cannot be entered on an empty list.
                if (adapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    editView.setVisibility(View.GONE);
                    tipView.setVisibility(View.GONE);
                    deleteView.setVisibility(View.GONE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                    editView.setVisibility(View.VISIBLE);
                    tipView.setVisibility(View.VISIBLE);
                    // With items present, the delete button still depends on select mode; for
                    // example, after a reload outside select mode it stays GONE.
                    deleteView.setVisibility(adapter.isSelectMode() ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The first back press only leaves select mode; a second back press closes the activity.
        if (adapter.isSelectMode()) {
            adapter.setSelectMode(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edit:
                // Toggles select mode; the label reads "取消" (cancel) while selecting and "编辑"
                // (edit) otherwise.
                adapter.setSelectMode(!adapter.isSelectMode());
                editView.setText(adapter.isSelectMode() ? "取消" : "编辑");
                break;
            case R.id.delete:
                deleteSelected();
                break;
        }
    }

    /**
     * Queries the recycle records for whoever is the current user at call time and replaces the
     * adapter items. It is called again after a user change and after a successful delete.
     */
    private void loadRecycleRecords() {
        addDisposable(DaoManager2.getInstance().getRecycleBinDao().getRecycleRecords(this, JZApp.loadCurrentUser().getUserId())
                .compose(JZApp.getSingleTransformer()).subscribe(new Consumer<List<RecycleRecord>>() {
                    @Override
                    public void accept(List<RecycleRecord> records) throws Exception {
                        adapter.setItems(records, false);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // On failure the error is only logged; the adapter keeps its previous
                        // items and the views stay as they were.
                        logger.d("getRecycleRecords failed!", throwable);
                    }
                }));
    }

    private void deleteSelected() {
        final Collection<String> rids = adapter.getSelectedRids();
        // A null or empty selection shows a toast and opens no dialog.
        if (rids == null || rids.size() == 0) {
            showToastDebounced("请勾选要删除的项");
            return;
        }
        new CodeVerifyDialog(this).setDeleteButton(null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The array is built only when the dialog's delete button is tapped, from the
                // collection fetched before the dialog opened.
                String[] rs = rids.toArray(new String[rids.size()]);
                deleteRecords(rs);
            }
        }).show();
    }

    private void deleteRecords(final String[] rids) {
        showProgressDialog();
        // The progress dialog cannot be cancelled while the delete runs; both result callbacks
        // dismiss it.
        setProgressCancelable(false);
        addDisposable(DaoManager2.getInstance().getRecycleBinDao().deleteRecycleRecords(this, JZApp.loadCurrentUser(), rids)
                .compose(JZApp.getSingleTransformer()).subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        // Clears the selection, then starts an asynchronous reload, so the
                        // progress dialog closes before the new records arrive.
                        adapter.clearSelection();
                        loadRecycleRecords();
                        dismissProgressDialog();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // On failure the selection is not cleared, so the same records stay
                        // checked for another attempt.
                        dismissProgressDialog();
                        logger.d("deleteSelectedRecords failed!->rids=" + Arrays.toString(rids), throwable);
                    }
                }));
    }
}

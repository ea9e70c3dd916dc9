/*
 * Lets the user pick bill categories for a budget from the current account book and hands the
 * choice back. The incoming selection string, either ALL_TYPES or the adapter's id text, is kept
 * as originalBillTypes, marks the preselected rows once the list loads, and is compared with the
 * confirmed choice. Confirming with no original selection opens AddBudgetActivity; otherwise the
 * choice returns as the activity result, with a reset warning first when modifying and the choice
 * changed. allSelected and the select-all icon are kept in step by the load callback, the
 * select-all button and BillTypeEditEvent events.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BillTypeAdapter;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.dialog.CommonAlertDialog;
import com.lormevio.accounting.model.BillTypeEditEvent;
import com.lormevio.accounting.service.DaoManager2;

import java.util.List;

public class SelectBillTypeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Used both for the incoming selection and for the selection returned in the result.
     */
    public static final String EXTRA_BILL_TYPE_LIST = "PARAM_BILL_TYPE_LIST";
    public static final String EXTRA_IS_MODIFY = "PARAM_IS_MODIFY";
    /**
     * Marks a selection of every type; only this exact string sets the select-all state.
     */
    public static final String ALL_TYPES = "all";

    /**
     * A result with this request code and RESULT_OK carries a new UserBillType to add to the list.
     */
    public static final int REQUEST_SELECT = 1;

    /**
     * billTypes is stored as given, so null or empty later means there was no prior selection.
     */
    public static Intent createIntent(Context context, String billTypes, boolean isMofify) {
        Intent intent = new Intent(context, SelectBillTypeActivity.class);
        intent.putExtra(EXTRA_BILL_TYPE_LIST, billTypes);
        intent.putExtra(EXTRA_IS_MODIFY, isMofify);
        return intent;
    }

    private BillTypeAdapter billTypeAdapter;
    /**
     * Mirrors the select-all icon; every place that changes one changes the other.
     */
    private boolean allSelected;
    private ImageView selectAllIcon;
    private String originalBillTypes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_type);
        initViews();
        originalBillTypes = getIntent().getStringExtra(EXTRA_BILL_TYPE_LIST);
        // Loads the types with the original selection, so those rows are marked once the query
        // returns.
        loadBillTypes(1, originalBillTypes);
        addDisposable(JZApp.getSettings().eventsOf(BillTypeEditEvent.class)
                .subscribe(new Consumer<BillTypeEditEvent>() {
                    @Override
                    public void accept(BillTypeEditEvent billTypeEditEvent) {
                        // Edit events switch only the select-all icon and flag; the adapter's
                        // selection is not touched here.
                        if (billTypeEditEvent.editing) {
                            selectAllIcon.setImageResource(R.drawable.ic_book_edit_sel);
                            allSelected = true;
                        } else {
                            selectAllIcon.setImageResource(R.drawable.ic_book_edit_nol);
                            allSelected = false;
                        }
                    }
                }));
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final RecyclerView billTypeList = (RecyclerView) findViewById(R.id.bill_type_list);
        billTypeList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        billTypeList.setLayoutManager(layoutManager);
        billTypeAdapter = new BillTypeAdapter(this);
        billTypeList.setAdapter(billTypeAdapter);

        findViewById(R.id.fl_select_all).setOnClickListener(this);
        findViewById(R.id.select_bill_ok).setOnClickListener(this);
        selectAllIcon = (ImageView) findViewById(R.id.select_all);
    }

    private void loadBillTypes(int type, final String billTypes) {
        // 读取数据库
        User user = JZApp.loadCurrentUser();
        String bookId = user.getUserExtra().getAccountBook().getBooksId();
        addDisposable(DaoManager2.getInstance().getUserBillTypeService().queryBillTypes(SelectBillTypeActivity.this, user.getUserId(), bookId, type)
                .compose(JZApp.getSingleTransformer())
                .subscribe(new Consumer<List<UserBillType>>() {
                    @Override
                    public void accept(List<UserBillType> userBillTypes) {
                        billTypeAdapter.setBillTypes(userBillTypes);
                        // The selection is applied only after the rows are in the adapter, so the
                        // ids are matched against the freshly loaded list.
                        updateSelectAllState(billTypes);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) {
                        // On a query failure the list stays as it was and the user gets a short
                        // toast.
                        logger.d("loanUserBill failed ->", e);
                        showToastDebounced("读取类型失败！");
                    }
                }));
    }

    private void updateSelectAllState(String billTypes) {
        // Only the exact ALL_TYPES string sets the flag; id text leaves it false even if it names
        // every type.
        if (ALL_TYPES.equals(billTypes)) {
            selectAllIcon.setImageResource(R.drawable.ic_book_edit_sel);
            allSelected = true;
        } else {
            selectAllIcon.setImageResource(R.drawable.ic_book_edit_nol);
            allSelected = false;
        }
        billTypeAdapter.selectByIds(billTypes);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SELECT && resultCode == RESULT_OK) {
            UserBillType billType = data.getParcelableExtra("RESULT_USER_BILL");
            // Appends the type returned by the child screen to the current list.
            billTypeAdapter.addBillType(billType);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.select_bill_ok:
                String selected = billTypeAdapter.getSelectedIdsText();
                // An empty selection is refused with a toast and the screen stays open.
                if (TextUtils.isEmpty(selected))
                    showToastDebounced("请至少选择一个类别哦");
                else {
                    // Missing extra means not modifying, which never asks for confirmation.
                    boolean isModify = getIntent().getBooleanExtra(EXTRA_IS_MODIFY, false);
                    // The confirmation appears only when modifying and the selection changed.
                    // originalBillTypes may be null here; selected is non-empty on this path.
                    if (selected.equals(originalBillTypes) || !isModify)
                        finishWithSelection(selected);
                    else confirmChangeType(selected);
                }
                break;
            case R.id.fl_select_all:
                // Toggles select-all and passes null or ALL_TYPES to the adapter, the same values
                // updateSelectAllState hands over.
                if (allSelected) {
                    allSelected = false;
                    selectAllIcon.setImageResource(R.drawable.ic_book_edit_nol);
                    billTypeAdapter.selectByIds(null);
                } else {
                    allSelected = true;
                    selectAllIcon.setImageResource(R.drawable.ic_book_edit_sel);
                    billTypeAdapter.selectByIds(ALL_TYPES);
                }
                break;
        }
    }

    private void confirmChangeType(final String billTypes) {
        new CommonAlertDialog(this)
                .setMessage("更改类别后，该预算的历史预算数据将清除重置哦 ")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finishWithSelection(billTypes);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling reloads the list with the original selection, undoing the
                        // on-screen changes before the dialog closes.
                        loadBillTypes(1, originalBillTypes);
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void finishWithSelection(String selected) {
        // With no original selection (null or empty), AddBudgetActivity is started with the
        // choice; otherwise the choice is set as the result under EXTRA_BILL_TYPE_LIST. In both
        // cases this screen then finishes.
        if (TextUtils.isEmpty(originalBillTypes)) {
            Intent intent = AddBudgetActivity.createBillTypeIntent(this, selected);
            startActivity(intent);
        } else {
            Intent data = new Intent();
            data.putExtra(EXTRA_BILL_TYPE_LIST, selected);
            setResult(RESULT_OK, data);
        }
        finish();
    }
}

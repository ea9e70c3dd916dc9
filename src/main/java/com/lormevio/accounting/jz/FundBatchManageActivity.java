/*
 * Shows the charges of one fund account so the user can select several and either delete them or
 * move them to another of their accounts. onCreate reads the fund id and builds the list, then
 * loadFundAccount fetches the account, rebuilds the target-account picker and picks the list's
 * start day. For credit-type accounts the start day comes from the stored bill date via
 * loadCreditExtra; otherwise it is 1, and loadCharges fills the adapter. Delete and merge both act
 * on the adapter's selected ids after a confirm dialog, then post events on the JZApp bus. The
 * activity listens to that same bus, so its own posts lead back to reloading the account and
 * charges, and it closes once the account is gone or no charges remain.
 */
package com.lormevio.accounting.jz;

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

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ChargeAdapter;
import com.lormevio.accounting.manager.DataManager;
import com.lormevio.accounting.event.AccountBookChangedEvent;
import com.lormevio.accounting.event.AccountChangeEvent;
import com.lormevio.accounting.dialog.AccountPickerDialog;
import com.lormevio.accounting.dialog.ConfirmDialog;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.utils.Result;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 资金账户批量流水管理界面
 */

public class FundBatchManageActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Intent extra keys shared by newIntent, which writes them, and onCreate, which reads the fund
     * id.
     */
    private static final String EXTRA_FUND_NAME = "PARAM_FUND_NAME";
    private static final String EXTRA_FUND_ID = "PARAM_FUND_ID";

    private HashSet<String> unsupportedFundTypeIds = new HashSet<String>() {
        {
            add("10");
            add("11");
            add("17");
            add("22");
        }
    };

    private ChargeAdapter chargeAdapter;
    /**
     * Id of the account being managed, set once in onCreate; every load uses it, and it is left
     * out of the merge targets.
     */
    private String fundId;
    /**
     * Latest account loaded by loadFundAccount; mergeCharges posts it as the source side of a
     * merge.
     */
    private FundAccount fundAccount;

    /**
     * Null until loadFundAccount first runs; each later run replaces it with a new instance.
     */
    private AccountPickerDialog accountPickerDialog;

    public static Intent newIntent(Context context, String fundName, String fundId) {
        Intent intent = new Intent(context, FundBatchManageActivity.class);
        intent.putExtra(EXTRA_FUND_NAME, fundName);
        intent.putExtra(EXTRA_FUND_ID, fundId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fund_batch_manage);

        fundId = getIntent().getStringExtra(EXTRA_FUND_ID);
        // isEmpty rejects both a missing extra and an empty string, so no load ever runs without
        // an id.
        if (TextUtils.isEmpty(fundId)) {
            throw new IllegalArgumentException("PARAM_FUND_ID not set!");
        }
        initViews();
        loadFundAccount();

        // Subscribed after loadFundAccount has already created the picker, so
        // loadMergeTargetAccounts never finds it null when called from here.
        addDisposable(JZApp.getEBus().toObservable()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        if (o instanceof AccountBookChangedEvent) {
                            if(((AccountBookChangedEvent)o).needRefresh) {
                                loadFundAccount();
                            }
                        } else if (o instanceof AccountChangeEvent) {
                            AccountChangeEvent event = (AccountChangeEvent) o;
                            //加载可用于迁移的账户
                            loadMergeTargetAccounts();
                            // A null account counts as a possible change to this one; otherwise
                            // only events carrying this fundId reload it. After a merge, the event
                            // for the source account lands here and refreshes the list.
                            if (event.account==null || TextUtils.equals(event.account.getFundId(), fundId)) {
                                //当用于编辑的账户发生变化
                                loadFundAccount();
                            }
                        }
                    }
                }));
    }

    private void initViews() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("批量操作流水");

        final ImageView checkAllIcon = (ImageView) findViewById(R.id.ic_check_all);

        final RecyclerView chargeList = (RecyclerView) findViewById(R.id.list_charges);
        chargeList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter reports selection changes so the check-all icon stays in step with
        // toggleSelectAll and with single taps.
        chargeAdapter = new ChargeAdapter(this, new ChargeAdapter.SelectionListener() {
            @Override
            public void onAllSelectedChanged(boolean isAllSelected) {
                checkAllIcon.setImageResource(isAllSelected ? R.drawable.ic_book_edit_sel : R.drawable.ic_book_edit_nol);
            }
        });
        chargeList.setAdapter(chargeAdapter);

        findViewById(R.id.btn_merge).setOnClickListener(this);
        findViewById(R.id.btn_delete).setOnClickListener(this);
        findViewById(R.id.check_all).setOnClickListener(this);
    }

    /**
     * setupAccountPicker runs right after subscribing, not inside the callback, so it does not
     * wait for the account result; each call builds a fresh picker and reloads its targets.
     */
    private void loadFundAccount() {
        addDisposable(DataManager.getInstance().getFundAccountService().getFundAccount(this, JZApp.getCurrentUserId(), fundId)
                .compose(JZApp.<Result<FundAccount>>workerSThreadChange())
                .subscribe(new Consumer<Result<FundAccount>>() {
                    @Override
                    public void accept(Result<FundAccount> result) throws Exception {
                        // An absent account, for example one deleted elsewhere, closes the screen,
                        // since nothing is left to manage.
                        if (!result.isPresent()) {
                            logger.d("fund account not found!!!");
                            finish();
                        } else {
                            FundAccount fundAccount = result.get();
                            FundBatchManageActivity.this.fundAccount = fundAccount;
                            setTitle(fundAccount.getAccountName());

                            if (unsupportedFundTypeIds.contains(fundAccount.getParent().getFundId())) {
                                logger.d("not support fund account type!->" + fundAccount);
                                //不支持操作的资金账户类型
                            }
                            // The account type is decided by the parent's fund id, not this
                            // account's own id.
                            if (FundAccount.isCreditTypeAccount(fundAccount.getParent().getFundId())) {
                                //需要从账单日开始显示流水
                                loadCreditExtra(fundId);
                            } else {
                                loadCharges(fundId, 1);
                            }
                        }
                    }
                }));
        //设置账户选择框
        setupAccountPicker();
    }

    private void loadCreditExtra(final String fundId) {
        addDisposable(DataManager.getInstance().getCreditExtraService().getCreditExtra(this, fundId)
                .compose(JZApp.<Result<CreditExtra>>workerSThreadChange())
                .subscribe(new Consumer<Result<CreditExtra>>() {
                    @Override
                    public void accept(Result<CreditExtra> result) throws Exception {
                        if (!result.isPresent()) {
                            logger.d("CreditExtra msg not found for fundId->" + fundId);
                            // Without credit data the list falls back to starting at day 1, like a
                            // non-credit account.
                            loadCharges(fundId, 1);
                        } else {
                            CreditExtra creditExtra = result.get();
                            int startDay;
                            // With bill date 15, a flag of 1 gives start day 15; any other flag
                            // gives 16.
                            if(creditExtra.getBillDateInBill()==1){
                                startDay = creditExtra.getBillDate();
                            }else{
                                startDay = creditExtra.getBillDate()+1;
                            }
                            loadCharges(fundId, startDay);
                        }
                    }
                }));
    }

    private void loadCharges(String fundId, final int startDay) {
        addDisposable(DataManager.getInstance().getChargeItemService()
                .getFundCharges(this, JZApp.getCurrentUserId(), fundId)
                .compose(JZApp.<List<ChargeItemData>>workerSThreadChange())
                .subscribe(new Consumer<List<ChargeItemData>>() {
                    @Override
                    public void accept(List<ChargeItemData> chargeItemDatas) throws Exception {
                        // The adapter gets the data before the size check. When a delete or merge
                        // removes the last charges, the reload returns an empty list and the
                        // screen closes.
                        chargeAdapter.setData(chargeItemDatas, startDay);
                        if(chargeItemDatas.size()==0){
                            //已没有待管理的流水
                            finish();
                        }
                    }
                }));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_merge:
                onMergeClicked();
                break;
            case R.id.btn_delete:
                showDeleteConfirm();
                break;
            case R.id.check_all:
                chargeAdapter.toggleSelectAll();
                break;
        }
    }

    private void onMergeClicked() {
        // Stops here with a hint when nothing is checked, so the picker only opens when there are
        // charges to move.
        if(chargeAdapter.getSelectedIds().size()==0){
            showToast("请先勾选要迁移的流水");
            return;
        }

        accountPickerDialog.setSelection(-1);
        accountPickerDialog.show();
    }

    private void setupAccountPicker(){
        accountPickerDialog = new AccountPickerDialog(this, new AccountPickerDialog.AccountPickerListener() {
            @Override
            public void onAccountSelected(final FundAccount fundAccount) {
                // A null pick is ignored; the empty option is hidden in setupAccountPicker.
                if(fundAccount==null){
                    return;
                }

                new ConfirmDialog(getContext())
                        .setMessage("你确认要迁移这些流水吗？")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Uses the picked target from the callback parameter, not the
                                // activity's own fundAccount field.
                                mergeCharges(fundAccount);
                            }
                        })
                        .show();
            }
        });
        // The title is set and the add-account and empty options are hidden before the target list
        // is loaded.
        accountPickerDialog.setTitle("请选择迁移的账户");
        accountPickerDialog.setAddAccountVisible(false);
        accountPickerDialog.setEmptyOptionVisible(false);
        loadMergeTargetAccounts();
    }

    private void loadMergeTargetAccounts(){
        // Guards calls made before setupAccountPicker has run.
        if(accountPickerDialog==null){
            return;
        }

        addDisposable(DataManager.getInstance().getFundAccountService().getUserFundAccounts(this, JZApp.getCurrentUserId())
                .map(new Function<List<FundAccount>, List<FundAccount>>() {
                    @Override
                    public List<FundAccount> apply(List<FundAccount> fundAccounts) throws Exception {
                        List<FundAccount> filterFundAccounts = new ArrayList<>(fundAccounts.size());
                        for(FundAccount fundAccount : fundAccounts){
                            // Drops the account being managed, so charges cannot be merged into
                            // their own account.
                            if(!TextUtils.equals(fundAccount.getFundId(), fundId)){
                                filterFundAccounts.add(fundAccount);
                            }
                        }
                        return filterFundAccounts;
                    }
                })
                .compose(JZApp.<List<FundAccount>>workerSThreadChange())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> accounts) throws Exception {
                        // Each load replaces the picker's whole list, so targets stay current
                        // after account changes.
                        accountPickerDialog.setData(accounts, null);
                    }
                }));
    }

    private void showDeleteConfirm() {
        // Same guard as onMergeClicked: the confirm dialog only appears when at least one charge
        // is checked.
        if(chargeAdapter.getSelectedIds().size()==0){
            showToast("请先勾选要删除的流水");
            return;
        }

        new ConfirmDialog(this)
                .setMessage("你确认要删除这些流水吗？")
                .setNegativeButton("取消", null)
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteCharges();
                    }
                })
                .show();
    }

    private void deleteCharges(){
        // The ids are read when the user confirms, so checks made while the dialog was open are
        // included.
        Set<String> selectedIds = chargeAdapter.getSelectedIds();
        addDisposable(DataManager.getInstance().getChargeService().deleteCharges(this, JZApp.getCurrentUserId(), selectedIds)
        .compose(JZApp.<Integer>workerSThreadChange())
        .subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer count) throws Exception {
                showToast("删除成功");

                // The activity's own subscriber reloads from this event only if its needRefresh
                // flag is set.
                AccountBookChangedEvent event = new AccountBookChangedEvent(JZApp.getCurrentUser());
                JZApp.getEBus().post(event);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // On failure nothing is posted, so the list keeps its current rows and selection.
                logger.d("doDeleteCharges failed!", throwable);
                showToast("删除异常...");
            }
        }));
    }

    private void mergeCharges(final FundAccount fundAccount){
        Set<String> selectedIds = chargeAdapter.getSelectedIds();
        addDisposable(DataManager.getInstance().getFundAccountService().mergeCharges(this, JZApp.getCurrentUserId(), fundAccount.getFundId(), selectedIds)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer count) throws Exception {
                        showToast("迁移成功");

                        // One event for each side of the merge: the target account first, then
                        // this screen's own account, which triggers its reload.
                        JZApp.getEBus().post(new AccountChangeEvent(fundAccount, 1));
                        JZApp.getEBus().post(new AccountChangeEvent(FundBatchManageActivity.this.fundAccount, 1));
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("doMergeCharges failed!", throwable);
                        showToast("迁移数据异常...");
                    }
                }));
    }
}

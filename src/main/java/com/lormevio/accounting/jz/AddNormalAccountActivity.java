/*
 * Runs the screen that creates a fund account under a parent account or edits an existing one,
 * depending on which intent extras are present. onCreate reads the extras and fills the form. Edit
 * mode then starts three background loads: the balance hint, the user's account count and whether
 * the account has records. The save path checks the input, checks for a duplicate name, writes the
 * balance and posts a selection event. The delete path checks how many accounts exist before a
 * dialog offers to migrate the records or delete them, and any AccountChangedEvent on the app
 * event bus closes the screen.
 */
package com.lormevio.accounting.jz;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.dialog.CommonAlertDialog;
import com.lormevio.accounting.dialog.RecycleBinTipDialog;
import com.lormevio.accounting.model.AccountChangedEvent;
import com.lormevio.accounting.model.FundAccountSelection;
import com.lormevio.accounting.model.UserEntry;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.ui.GradientBackgroundDrawable;
import com.lormevio.accounting.util.Utility2;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class AddNormalAccountActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Key for the account being edited; onActivityResult also reads the colour picker's returned
     * account under this same key.
     */
    private static final String EXTRA_FUND_ACCOUNT = "PARAM_FUND_ACCOUNT";
    private static final String EXTRA_PARENT_FUND_ACCOUNT = "PARAM_PARENT_FUND_ACCOUNT";
    /**
     * One limit for both the name and the description fields; text typed past it is cut off by
     * addLengthLimit.
     */
    private static final int MAX_NAME_LENGTH = 13;
    /**
     * In edit mode this is the account from the intent, in add mode a fresh one from
     * initNewAccount, and after a colour pick it is swapped for the picker's returned copy.
     */
    private FundAccount fundAccount;
    /**
     * Set once in onCreate and drives the title, the delete button's visibility, the operation
     * type, the balance update mode and the event type posted after saving.
     */
    private boolean isEditing = false;
    private View rootView;
    /**
     * Filled asynchronously by loadAccountCount in edit mode only; it stays 0 until that query
     * returns.
     */
    private int accountCount;
    /**
     * Filled asynchronously by checkAccountData; while the check is pending it is false, so the
     * delete dialog offers a plain delete.
     */
    private boolean hasRecords;


    /**
     * Passing a null account selects add mode, which needs a non-null parent; onCreate closes the
     * screen when both are null.
     */
    public static Intent createIntent(Context context, @Nullable FundAccount fundAccount,
                                      @Nullable FundAccount parent) {
        Intent intent = new Intent(context, AddNormalAccountActivity.class);
        intent.putExtra(EXTRA_FUND_ACCOUNT, fundAccount);
        intent.putExtra(EXTRA_PARENT_FUND_ACCOUNT, parent);
        return intent;
    }

    public static Intent newIntent(Context context, @Nullable FundAccount fundAccount,
                                   @Nullable FundAccount parent) {
        return createIntent(context, fundAccount, parent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_fund_account);
        fundAccount = getIntent().getParcelableExtra(EXTRA_FUND_ACCOUNT);
        FundAccount parent = getIntent().getParcelableExtra(EXTRA_PARENT_FUND_ACCOUNT);
        // Add mode copies the parent's icon, so with neither an account to edit nor a parent there
        // is nothing to build from.
        if (fundAccount == null && parent == null) {
            logger.d("add fundAccount with empty parent fundAccount!");
            finish();
            return;
        }

        // An account extra means edit mode even when a parent is also supplied.
        isEditing = fundAccount != null;
        // initViews runs before initNewAccount, which works because resolveParentAccount reads the
        // parent extra first and only falls back to fundAccount when that extra is absent, that
        // is, in edit mode.
        initViews();
        if (!isEditing) {
            initNewAccount(parent);
        } else {
            // These three loads run independently, and the order in which they finish is not
            // fixed.
            loadAccountDetails();
            loadAccountCount();
            checkAccountData();
        }

        // Any AccountChangedEvent closes this screen, whichever account it concerns; this is how
        // the screen goes away after a merge started from the delete dialog.
        addDisposable(JZApp.getEventBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                if (o instanceof AccountChangedEvent) {
                    finish();
                }
            }
        }));
    }

    private void initNewAccount(FundAccount parent) {
        // The new account gets a random UUID as its id and the default pink pair, so its stored
        // colours match the gradient initViews already drew.
        fundAccount = new FundAccount(UUID.randomUUID().toString());
        fundAccount.setParent(parent);
        fundAccount.setIcon(parent.getIcon());
        fundAccount.setStartColor(colors[0]);
        fundAccount.setColor(colors[0]);
        fundAccount.setEndColor(colors[1]);
    }

    private void loadAccountCount() {
        User user = JZApp.getCurrentUser();
        addDisposable(DaoManager2.getInstance().getAccountDao()
                .loadFundAccounts(this, user)
                .compose(JZApp.ioMainTransformer())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        // The raw Consumer gets an untyped value, so it is cast to a List before
                        // it is counted.
                        handleAccounts((List) o);
                    }

                    public void handleAccounts(List<FundAccount> accounts) {
                        // This counts all of the current user's fund accounts, and the delete
                        // dialog's negative button reads the count.
                        accountCount = accounts.size();
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        handleError((Throwable) o);
                    }

                    public void handleError(Throwable throwable) {
                        // On failure accountCount stays 0, so the "keep at least one" check in the
                        // delete dialog does not trigger.
                        showToast("加载账户失败");
                        logger.d("loadFundAccounts failed->", throwable);
                    }
                }));
    }

    private void checkAccountData() {
        DaoManager2.getInstance().getAccountDao()
                .checkAccountHasData(this, JZApp.getCurrentUser(), fundAccount.getFundId())
                .compose(JZApp.ioMainTransformer())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        handleAccountExists((Boolean) o);
                    }

                    public void handleAccountExists(Boolean exists) {
                        // True when the account already has records, which switches the delete
                        // dialog to its migrate-or-delete-all buttons.
                        hasRecords = exists;
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        handleError((Throwable) o);
                    }

                    public void handleError(Throwable throwable) {
                        showToast("读取数据失败");
                        logger.d("checkAccountData->", throwable);
                    }
                });
    }

    @Override
    public boolean isStatusBarTinted() {
        // Tinting needs both the base class's setting and an API level above KitKat (19).
        return super.isStatusBarTinted() && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT;
    }

    private void initViews() {
        rootView = findViewById(R.id.rootView);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isStatusBarTinted()) {
            // Pads the toolbar down by the status bar height so its content does not sit under a
            // tinted status bar.
            toolbar.setPadding(0, Utility2.getStatusBarHeight(this), 0, 0);
        }
        setSupportActionBar(toolbar);
        String parentName = resolveParentAccount().getAccountName();
        // Strips a trailing "账户" so the title does not say it twice; for example, a parent named
        // "信用卡账户" gives "信用卡" and the title "添加信用卡账户".
        if (parentName.endsWith("账户")) {
            parentName = parentName.substring(0, parentName.lastIndexOf("账户"));
        }
        setTitle(!isEditing ? String.format("添加%s账户", parentName)
                : String.format("编辑%s账户", parentName));

        ViewFinder.findViewCached(rootView, R.id.account_add).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.account_color).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.account_delete).setOnClickListener(this);
        // The delete button is shown only when editing, and onClick checks isEditing again.
        ViewFinder.findViewCached(rootView, R.id.account_delete)
                .setVisibility(isEditing ? View.VISIBLE : View.GONE);
        EditText etName = (EditText) ViewFinder.findViewCached(rootView, R.id.account_name);
        EditText etDesc = (EditText) ViewFinder.findViewCached(rootView, R.id.account_desc);
        EditText etMoney = (EditText) ViewFinder.findViewCached(rootView, R.id.account_money);
        etName.requestFocus();
        // A single watcher instance is shared by the name and description fields.
        addLengthLimit(MAX_NAME_LENGTH, etName, etDesc);
        Utility2.addDecimalInputWatcher(etMoney);
        // Draws the default gradient; in edit mode loadAccountDetails replaces it at once with the
        // account's stored colours.
        setCardGradient(Color.parseColor(colors[0]), Color.parseColor(colors[1]));
    }

    /**
     * Default start and end colours as hex strings for Color.parseColor. The field initialiser
     * runs at construction, so the values are ready before onCreate uses them, even though the
     * field is declared below initViews.
     */
    private String[] colors = {"#fc6eac", "#fb92bd"};

    /**
     * Name and memo are filled at once, and the gradient comes from the stored colours. The
     * balance arrives later from the ledger query and goes into the hint rather than the text, so
     * the amount field stays empty unless the user types.
     */
    public void loadAccountDetails() {
        EditText etName = (EditText) ViewFinder.findViewCached(rootView, R.id.account_name);
        EditText etDesc = (EditText) ViewFinder.findViewCached(rootView, R.id.account_desc);
        etName.setText(fundAccount.getAccountName());
        etDesc.setText(fundAccount.getAccountMemo());
        DaoManager2.getInstance()
                .getLedgerDao()
                .getFundAccountLeftMoney(this, fundAccount)
                .compose(JZApp.ioMainTransformer())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        handleLeftMoney((Double) o);
                    }

                    public void handleLeftMoney(Double leftMoney) throws Exception {
                        EditText etMoney = (EditText) ViewFinder.findViewCached(rootView, R.id.account_money);
                        // Shown with two decimals; for example, a balance of 1234.5 appears as the
                        // hint "1234.50".
                        etMoney.setHint(String.format(Locale.CHINA, "%.2f", leftMoney));
                        // kept so an unchanged balance can be saved without retyping it
                        etMoney.setTag(R.id.account_money, leftMoney);
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        handleError((Throwable) o);
                    }

                    public void handleError(Throwable throwable) throws Exception {
                        logger.d("getFundAccountLeftMoney failed!", throwable);
                        // Without a known balance the edit form cannot be saved correctly, so a
                        // failed load closes the screen.
                        finish();
                    }
                });

        setCardGradient(Color.parseColor(fundAccount.getStartColor()),
                Color.parseColor(fundAccount.getEndColor()));
    }

    public void setCardGradient(int start, int end) {
        ImageView imageView = (ImageView) ViewFinder.findViewCached(rootView, R.id.card_img);
        imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        GradientBackgroundDrawable drawable = new GradientBackgroundDrawable(this, start, end, false);
        // The corner radius of 5 is passed straight to the drawable.
        drawable.setCornerRadius(5);
        imageView.setImageDrawable(drawable);
    }

    private void addLengthLimit(final int maxLength, TextView... texts) {
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Deleting inside afterTextChanged fires the watcher once more, but the length
                // then equals maxLength, so the tip is not shown again and there is no loop. For
                // example, pasting 15 characters with a limit of 13 removes the last 2 and shows
                // the tip once.
                if (s.length() > maxLength) {
                    showTip("名称/备注字数不可超过" + maxLength + "个字哦");
                    s.delete(maxLength, s.length());
                }
            }
        };
        for (TextView text : texts) {
            text.addTextChangedListener(watcher);
        }
    }

    /**
     * Prefers the parent extra; when it is absent (edit mode launched with a null parent), the
     * parent stored on the account is used.
     */
    private FundAccount resolveParentAccount() {
        FundAccount parent = getIntent().getParcelableExtra(EXTRA_PARENT_FUND_ACCOUNT);
        return parent == null ? fundAccount.getParent() : parent;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.account_add: {
                saveAccount();
            }
            break;
            case R.id.account_color: {
                openColorPicker(rootView);
            }
            break;
            case R.id.account_delete: {
                if (isEditing) {
                    confirmDelete();
                }
            }
            break;
        }
    }

    private void openColorPicker(View v) {
        TextView etMoney = (TextView) ViewFinder.findViewCached(v, R.id.account_money);
        // If nothing has been typed, the hint is sent instead, which in edit mode is the loaded
        // balance.
        String money = TextUtils.isEmpty(etMoney.getText().toString()) ?
                etMoney.getHint().toString() : etMoney.getText().toString();
        // The picker gets the current account and amount, and returns the updated account under
        // EXTRA_FUND_ACCOUNT.
        startActivityForResult(FundAccountColorActivity.newIntent(this, money, fundAccount), REQUEST_COLOR);
    }

    static final int REQUEST_COLOR = 291;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == REQUEST_COLOR) {
            // Replaces the whole account with the picker's copy; name and memo are not lost,
            // because saveAccount reads them from the fields.
            fundAccount = data.getParcelableExtra(EXTRA_FUND_ACCOUNT);
            setCardGradient(Color.parseColor(fundAccount.getStartColor()),
                    Color.parseColor(fundAccount.getEndColor()));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void saveAccount() {
        EditText etName = (EditText) ViewFinder.findViewCached(rootView, R.id.account_name);
        EditText etMoney = (EditText) ViewFinder.findViewCached(rootView, R.id.account_money);
        EditText etDesc = (EditText) ViewFinder.findViewCached(rootView, R.id.account_desc);
        double money;

        // Checks run in order (name, then amount), and each failure marks the field, shows a toast
        // and stops before anything is written.
        if (TextUtils.isEmpty(etName.getText())) {
            etName.setError("账户名不可为空");
            showToast("账户名不可为空");
            return;
        } else if (isEditing && TextUtils.isEmpty(etMoney.getText())
                && etMoney.getTag(R.id.account_money) != null) {
            // When editing, an empty amount field means the balance was left unchanged, so the
            // value stored in the tag by loadAccountDetails is used. If that load has not finished
            // yet, the tag is null and the empty amount is rejected by the next branch.
            money = (double) etMoney.getTag(R.id.account_money);
        } else if (TextUtils.isEmpty(etMoney.getText())) {
            etMoney.setError("账户金额不可为空");
            showToast("账户金额不可为空");
            return;
        } else {
            try {
                // Parses, then rounds to two decimals by formatting and parsing again; for
                // example, "12.346" becomes 12.35. A parse failure lands in the catch below.
                money = Double.valueOf(etMoney.getText().toString());
                money = Double.valueOf(String.format(Locale.CHINA, "%.2f", money));
                if (money < 0) {
                    etMoney.setError("金额错误");
                    showToast("金额错误");
                    return;
                }
            } catch (Exception e) {
                etMoney.setError("金额错误");
                showToast("金额错误");
                return;
            }
        }
        // The name and memo are trimmed only here, after the emptiness check.
        fundAccount.setAccountName(etName.getText().toString().trim());
        fundAccount.setAccountMemo(etDesc.getText().toString().trim());
        fundAccount.setUser(JZApp.getCurrentUser());
        // Operation type 1 marks an edit and 0 an addition.
        fundAccount.setOperationType(isEditing ? 1 : 0);
        // A final copy is needed so the anonymous flatMap function can read the amount.
        final double finalMoney = money;
        addDisposable(DaoManager2
                .getInstance()
                .getAccountDao()
                .isAccountNameExists(this, fundAccount)
                .map(new Function() {
                    @Override
                    public Object apply(Object o) throws Exception {
                        return toSaveResult((Boolean) o);
                    }

                    // -1 marks a duplicate account name
                    public Integer toSaveResult(Boolean exists) {
                        return exists ? -1 : 0;
                    }
                })
                .flatMap(new Function() {
                    @Override
                    public Object apply(Object o) throws Exception {
                        return saveOrSkip((Integer) o);
                    }

                    // A duplicate passes straight through without touching the ledger. Otherwise
                    // the Integer result of updateBalance flows on, and only values above 0 count
                    // as success below.
                    public SingleSource<Integer> saveOrSkip(Integer flag) throws Exception {
                        if (flag == -1) {
                            return Single.just(flag);
                        } else {
                            return DaoManager2
                                    .getInstance()
                                    .getLedgerDao()
                                    .updateBalance(asContext(), fundAccount, finalMoney, isEditing);
                        }
                    }
                })
                .compose(JZApp.ioMainTransformer())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        handleSaveResult((Integer) o);
                    }

                    public void handleSaveResult(Integer result) {
                        // -1 means a duplicate name and above 0 means saved; 0 or any other
                        // negative value is reported as a failure.
                        if (result == -1) {
                            showTip("账户名重复");
                        } else if (result > 0) {
                            showToast("保存成功");
                            int type = isEditing ? 1 : 0;
                            // The event type matches the operation type: 1 for an edit, 0 for an
                            // addition, and deleteAccount posts 2.
                            JZApp.getEventBus().post(new FundAccountSelection(fundAccount, type));
                            finish();
                        } else {
                            showToast("保存失败！");
                        }
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        handleError((Throwable) o);
                    }

                    public void handleError(Throwable throwable) {
                        showToast("保存失败！");
                    }
                }));
    }

    private void confirmDelete() {
        addDisposable(DaoManager2.getInstance().getAccountDao()
                .queryUserFundAccounts(this, JZApp.getCurrentUser())
                .compose(JZApp.ioMainTransformer())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        handleAccounts((List) o);
                    }

                    public void handleAccounts(List<FundAccount> allAccounts) throws Exception {
                        // A null list or a single account refuses deletion, so the user always
                        // keeps at least one fund account.
                        if (allAccounts != null && allAccounts.size() > 1) {
                            showDeleteDialog();
                        } else {
                            showToast("至少保留一个资金");
                        }
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        handleError((Throwable) o);
                    }

                    public void handleError(Throwable throwable) throws Exception {
                        logger.d("query user Fund failed ", throwable);
                        showToast("删除失败");
                    }
                }));
    }

    private void showDeleteDialog() {
        // With records, the positive button opens the merge screen and the negative one deletes
        // everything. Without records, they simply confirm or cancel the deletion.
        String yes = hasRecords ? "迁移数据" : "确定";
        String no = hasRecords ? "一并删除" : "取消";

        new CommonAlertDialog(this)
                .setMessage("删除该资金账户，\n其对应的记账数据将一并删除")
                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (hasRecords) {
                            // Only the merge screen opens here; this screen stays until an
                            // AccountChangedEvent closes it.
                            startActivity(AccountMergeActivity.createIntent(asContext(),
                                    fundAccount));
                        } else {
                            deleteAccount();
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (hasRecords) {
                            // A count of 1 means this is the user's only account. Returning here
                            // leaves the dialog open, and a count not yet loaded (0) does not
                            // block the delete.
                            if (accountCount == 1) {
                                showToast("至少要保留一个资金账户哦");
                                return;
                            }
                            deleteAccount();
                        }
                        // Without records the negative button is a plain cancel.
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public void deleteAccount() {
        addDisposable(DaoManager2.getInstance().getAccountDao()
                .deleteFundAccount(this, fundAccount)
                .compose(JZApp.ioMainTransformer())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        handleDeleteResult((Integer) o);
                    }

                    public void handleDeleteResult(Integer result) throws Exception {
                        // A result above 0 is treated as the account having been removed.
                        if (result > 0) {
                            showToast("删除成功");
                            // Tells other screens about the deletion: a selection event with type
                            // 2, a user refresh and a global data-changed notice.
                            JZApp.getEventBus().post(new FundAccountSelection(fundAccount, 2));
                            JZApp.getEventBus().post(new UserEntry(JZApp.getCurrentUser()));
                            JZApp.notifyDataChanged();
                            Dialog dialog = new RecycleBinTipDialog(asContext(), 0);
                            // The result is set and the screen closed only after the recycle-bin
                            // tip is dismissed, so the user sees the tip first.
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            });
                            dialog.show();
                        } else {
                            showToast("删除失败");
                        }
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        handleError((Throwable) o);
                    }

                    public void handleError(Throwable throwable) throws Exception {
                        showToast("删除失败");
                    }
                }));
    }
}

/*
 * Lets the user link a fund account in a book to a default category: either one real income or
 * expense category, or the ALL_IN / ALL_OUT placeholder for every category in one direction. It
 * can add a new link or replace an existing one. newIntent packs any existing link into extras
 * field by field, and parseIntent turns them back into the state fields fundAccount, billKind and
 * billId. The fund dialog, the kind dialog and FundBillTypeSelActivity (started for a result) each
 * change one of those fields and then re-render it. save builds a new FundBillType from the
 * current state and hands the old and new links to the service, finishing once a row is written.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.FundBillType;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.dialog.BottomRadioDialog;
import com.lormevio.accounting.dialog.FundAccountDialog;
import com.lormevio.accounting.event.FundBillEvent;
import com.lormevio.accounting.manager.DataManager;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.utils.Result;

import java.util.Arrays;
import java.util.List;

/**
 * 设置资金账户的默认收支类别：选账户、收入或支出、类别（或该方向的所有类别）。
 * 传入 fundBillType 时为修改这一条，否则为给 fundAccount（可为空）添加一条。
 */
public class SetupFundBillTypeActivity extends BaseActivity implements View.OnClickListener, FundAccountDialog.FundAccountSelectListener {

    /**
     * EXTRA_OLD_* are set only by newIntent when an existing link is given. A non-empty
     * EXTRA_OLD_BILL_ID is what parseIntent uses to tell edit mode from add mode.
     */
    private static final String EXTRA_FUND_ACCOUNT = "PARAM_FUND_ACCOUNT";
    private static final String EXTRA_OLD_FUND = "PARAM_OLD_FUND";
    private static final String EXTRA_OLD_BILL_ID = "PARAM_OLD_BILL_ID";
    private static final String EXTRA_OLD_BOOKS_ID = "PARAM_OLD_BOOKS_ID";
    private static final String EXTRA_OLD_USER_ID = "PARAM_OLD_USER_ID";
    /**
     * Sent with the category picker in onClick and matched again in onActivityResult.
     */
    private static final int REQUEST_SELECT_BILL_TYPE = 0x21;

    /**
     * These values double as positions in kindDialog's item list ("收入" at 0, "支出" at 1), so the
     * selected position is stored straight into billKind.
     */
    private static final int KIND_INCOME = 0;
    private static final int KIND_EXPENSE = 1;

    private View rootView;
    /**
     * Non-null only in edit mode. It picks the title, supplies the booksId used for lookup and
     * saving, and is passed to saveFundBillType as the link to replace.
     */
    private FundBillType oldFundBillType;
    private FundAccount fundAccount;
    /**
     * Holds either a real category id or ALL_IN / ALL_OUT. parseIntent guarantees it is non-empty
     * from then on.
     */
    private String billId;
    /**
     * Starts as expense. parseIntent switches it to income only for ALL_IN, and bindBillType may
     * later overwrite it from the loaded category's type.
     */
    private int billKind = KIND_EXPENSE;
    private FundAccountDialog fundDialog;
    private BottomRadioDialog kindDialog;
    /**
     * Null until loadFundAccounts delivers a list. showFundPicker refuses to open while it is
     * null.
     */
    private List<FundAccount> fundAccounts;

    /**
     * fundAccount is always written, but when fundBillType is non-null parseIntent ignores it and
     * uses the old link's own account instead.
     */
    public static Intent newIntent(Context context, FundAccount fundAccount, FundBillType fundBillType) {
        Intent intent = new Intent(context, SetupFundBillTypeActivity.class);
        intent.putExtra(EXTRA_FUND_ACCOUNT, fundAccount);
        if (fundBillType != null) {
            // FundBillType 不能打包，按字段传
            intent.putExtra(EXTRA_OLD_FUND, fundBillType.getFundAccount());
            intent.putExtra(EXTRA_OLD_BILL_ID, fundBillType.getBillId());
            intent.putExtra(EXTRA_OLD_BOOKS_ID, fundBillType.getBooksId());
            intent.putExtra(EXTRA_OLD_USER_ID, fundBillType.getUserId());
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_fund_bill_type);
        // Must run before initViews, because the title and the fund name shown there depend on
        // oldFundBillType and fundAccount.
        parseIntent(getIntent());
        initViews();
        // Asynchronous. The account list may arrive after the user is already interacting with the
        // screen.
        loadFundAccounts();
        // Runs after initViews because it looks up its views under rootView.
        bindBillType();
    }

    private void parseIntent(Intent intent) {
        String oldBillId = intent.getStringExtra(EXTRA_OLD_BILL_ID);
        if (!TextUtils.isEmpty(oldBillId)) {
            FundAccount oldFund = intent.getParcelableExtra(EXTRA_OLD_FUND);
            oldFundBillType = new FundBillType(oldFund, intent.getStringExtra(EXTRA_OLD_USER_ID),
                    intent.getStringExtra(EXTRA_OLD_BOOKS_ID), oldBillId);
            // In edit mode the screen starts with the link's existing account and category, so
            // saving without changes rewrites the same values.
            fundAccount = oldFund;
            billId = oldBillId;
        } else {
            fundAccount = intent.getParcelableExtra(EXTRA_FUND_ACCOUNT);
        }
        // Examples: billId ALL_IN gives income; an empty id (add mode) becomes ALL_OUT with the
        // expense default; a real category id keeps expense until bindBillType reads the
        // category's actual type.
        if (FundBillTypeSelActivity.ALL_IN.equals(billId)) {
            billKind = KIND_INCOME;
        } else if (TextUtils.isEmpty(billId)) {
            billId = FundBillTypeSelActivity.ALL_OUT;
        }
    }

    private void initViews() {
        rootView = findViewById(R.id.root_view);
        setSupportActionBar((Toolbar) ViewFinder.find(rootView, R.id.toolbar));
        setTitle(oldFundBillType == null ? "添加默认类别" : "修改默认类别");
        ((TextView) ViewFinder.find(rootView, R.id.books_name))
                .setText(JZApp.getCurrentUser().getUserExtra().getAccountBook().getName());
        ViewFinder.find(rootView, R.id.ll_fund).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.ll_kind).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.ll_bill_type).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.save).setOnClickListener(this);

        // Passing this as listener routes the user's choice to onFundSelected.
        fundDialog = new FundAccountDialog(this, this);
        kindDialog = new BottomRadioDialog(this, new BottomRadioDialog.OnItemSelectListener() {
            @Override
            public void onItemSelected(int position) {
                // Picking the kind already selected keeps the chosen category. Switching, for
                // example from expense with some category to income, replaces billId with ALL_IN
                // and re-renders.
                if (position != billKind) {
                    billKind = position;
                    // 换了收支方向，类别回到该方向的全部类别
                    billId = billKind == KIND_INCOME ? FundBillTypeSelActivity.ALL_IN : FundBillTypeSelActivity.ALL_OUT;
                    bindBillType();
                }
            }
        });
        kindDialog.setTitleText("收支类型");
        kindDialog.setItems(Arrays.asList("收入", "支出"));
        // Shows the account from parseIntent, or a prompt if there is none.
        bindFundAccount();
    }

    private void loadFundAccounts() {
        // Loads the current user's accounts. On failure fundAccounts stays null, so every later
        // tap on the account row shows the loading toast.
        addDisposable(DataManager.getInstance().getFundAccountService()
                .getFundAccounts(getApplicationContext(), JZApp.getCurrentUser().getUserId())
                .compose(JZApp.<List<FundAccount>>workerSThreadChange())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> accounts) throws Exception {
                        fundAccounts = accounts;
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        log.d("loadFundAccounts failed ->", throwable);
                        showToast("读取账户失败！");
                    }
                }));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_fund:
                showFundPicker();
                break;
            case R.id.ll_kind:
                // Marks the current kind before showing, so the dialog reflects state even after
                // bindBillType corrected billKind.
                kindDialog.selectItem(billKind);
                kindDialog.show();
                break;
            case R.id.ll_bill_type:
                // Passes the current kind and id so the picker can open on them. The choice comes
                // back through onActivityResult.
                startActivityForResult(FundBillTypeSelActivity.createIntent(this, billKind, billId), REQUEST_SELECT_BILL_TYPE);
                break;
            case R.id.save:
                save();
                break;
        }
    }

    private void showFundPicker() {
        if (fundAccounts == null) {
            showToast("账户读取中，请稍后");
            return;
        }
        fundDialog.setAutoSelect(false);
        fundDialog.setAddItemVisible(false);
        // The list is re-set on every open, so it always reflects the latest loaded accounts. The
        // add item and auto-select are turned off first.
        fundDialog.setFunds(fundAccounts, null);
        fundDialog.selectFundQuietly(fundAccount);
        // Avoids calling show on a dialog that is already visible.
        if (!fundDialog.isShowing()) {
            fundDialog.show();
        }
    }

    @Override
    public void onFundSelected(FundAccount account) {
        // A null selection is ignored and the previous account stays.
        if (account != null) {
            fundAccount = account;
            bindFundAccount();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SELECT_BILL_TYPE && resultCode == RESULT_OK && data != null) {
            String selected = data.getStringExtra(FundBillTypeSelActivity.EXTRA_BT_ID);
            // A cancelled pick, an empty id or BT_NULL leaves billId unchanged. Any other id
            // replaces it and the row is re-rendered.
            if (!TextUtils.isEmpty(selected) && !FundBillTypeSelActivity.BT_NULL.equals(selected)) {
                billId = selected;
                bindBillType();
            }
        }
    }

    private void bindFundAccount() {
        TextView fundName = (TextView) ViewFinder.find(rootView, R.id.fund_name);
        fundName.setText(fundAccount == null ? "请选择账户" : fundAccount.getAccountName());
    }

    /**
     * 全部收入/支出用固定图标和名称，单个类别读取它的名称、图标和收支方向
     */
    private void bindBillType() {
        // The kind label is set from billKind right away. For a real category the async callback
        // below may replace it with the category's own direction.
        final TextView kindName = (TextView) ViewFinder.find(rootView, R.id.kind_name);
        final TextView btName = (TextView) ViewFinder.find(rootView, R.id.bt_name);
        final JZImageView btIcon = (JZImageView) ViewFinder.find(rootView, R.id.bt_icon);
        kindName.setText(billKind == KIND_INCOME ? "收入" : "支出");
        if (FundBillTypeSelActivity.ALL_IN.equals(billId) || FundBillTypeSelActivity.ALL_OUT.equals(billId)) {
            boolean income = FundBillTypeSelActivity.ALL_IN.equals(billId);
            btIcon.reset();
            btIcon.setImageState(new JZImageView.ImageStateBuilder()
                    .icon(income ? "bt_all_shouru" : "bt_all_zhichu")
                    .tintColor(AppUtils.getColor(this, R.color.skin_color_text_second)));
            btName.setText(income ? "所有收入类别" : "所有支出类别");
            return;
        }
        User user = JZApp.getCurrentUser();
        // In edit mode the link's own book is used if it has one; otherwise the current book. save
        // applies the same rule, so the category is read from the same book it will be saved
        // under.
        String booksId = oldFundBillType != null && !TextUtils.isEmpty(oldFundBillType.getBooksId())
                ? oldFundBillType.getBooksId() : user.getUserExtra().getAccountBook().getBooksId();
        addDisposable(DataManager.getInstance().getUserBillTypeService()
                .getUserBillType(this, user.getUserId(), billId, booksId)
                .compose(JZApp.<Result<UserBillType>>workerSThreadChange())
                .subscribe(new Consumer<Result<UserBillType>>() {
                    @Override
                    public void accept(Result<UserBillType> result) throws Exception {
                        UserBillType billType = result.orNull();
                        // A missing category only changes the label text; billId keeps its value.
                        if (billType == null) {
                            btName.setText("类别已删除，请重新选择");
                            return;
                        }
                        // Type 0 maps to income and any other value to expense. The kind row
                        // therefore follows the category even if it differs from the direction
                        // guessed in parseIntent.
                        billKind = billType.getType() == 0 ? KIND_INCOME : KIND_EXPENSE;
                        kindName.setText(billKind == KIND_INCOME ? "收入" : "支出");
                        btIcon.setImageState(new JZImageView.ImageStateBuilder().icon(billType.getIcon())
                                .color(billType.getColor()));
                        btName.setText(billType.getName());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // The error is only logged; the label text set before the request stays in
                        // place.
                        log.d("getUserBillType failed ->", throwable);
                    }
                }));
    }

    private void save() {
        // An account is required. In add mode fundAccount can still be null if none was passed in
        // and none was picked.
        if (fundAccount == null) {
            showToast("请选择账户");
            return;
        }
        if (TextUtils.isEmpty(billId)) {
            showToast("请选择类别");
            return;
        }
        User user = JZApp.getCurrentUser();
        String booksId = oldFundBillType != null && !TextUtils.isEmpty(oldFundBillType.getBooksId())
                ? oldFundBillType.getBooksId() : user.getUserExtra().getAccountBook().getBooksId();
        // The new link is built from the current screen state. The old one travels separately so
        // the service can replace it rather than add a second row.
        FundBillType fundBillType = new FundBillType(fundAccount, user.getUserId(), booksId, billId);
        addDisposable(DataManager.getInstance().getFundBillTypeService()
                .saveFundBillType(this, oldFundBillType, fundBillType)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer count) throws Exception {
                        // A positive count means a row was written, so FundBillEvent is posted on
                        // the app event bus and the screen closes. Zero is reported to the user as
                        // this account already having this category.
                        if (count > 0) {
                            showToast("保存成功");
                            JZApp.getEBus().post(new FundBillEvent());
                            finish();
                        } else {
                            showToast("该账户已设置过这个类别");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        log.d("saveFundBillType failed ->", throwable);
                        showToast("保存失败！");
                    }
                }));
    }
}

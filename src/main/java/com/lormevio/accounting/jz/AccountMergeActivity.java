/*
 * Lets the user move one fund account into another account of the same parent type. onCreate reads
 * an optional preset source account from the intent, binds both account cards and starts an
 * asynchronous load of the user's accounts into accountList. Clicking either card opens one shared
 * FundAccountDialog, filtered by the other side's parent type, and onFundSelected writes the pick
 * back to whichever side selectingFrom names. performMerge checks that both sides are set and
 * differ, then runs the DAO merge; on success it posts an AccountChangedEvent, schedules a sync
 * and closes the screen.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.model.AccountChangedEvent;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.dialog.FundAccountDialog;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.Utility2;
import com.lormevio.accounting.ui.GradientBackgroundDrawable;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.adapter.ViewFinder;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen that picks a source and a target fund account, acts as its own click listener and
 * receives the picker's selection callback.
 */
public class AccountMergeActivity extends BaseActivity implements View.OnClickListener, FundAccountDialog.FundAccountSelectListener {

    private View rootView;
    /**
     * Fixed in onCreate to whether the intent carried a source account; later picks change
     * fromAccount but not this flag, which is passed to the merge call.
     */
    private boolean hasFromAccount;
    private List<FundAccount> accountList;
    private FundAccount fromAccount, toAccount;
    /**
     * A single dialog instance serves both the source and the target picker.
     */
    private FundAccountDialog accountPicker;
    /**
     * Last account picked on either side; handed to selectFundQuietly so the picker reopens with
     * it marked.
     */
    private FundAccount selectedAccount;
    /**
     * Tells onFundSelected which side to fill; onClick sets it just before it opens the picker.
     */
    private boolean selectingFrom;
    public static final String FROM_ACCOUNT_KEY = "PARAM_FROM_ACCOUNT";

    /**
     * Puts the account under FROM_ACCOUNT_KEY; when no account is given, getParcelableExtra in
     * onCreate yields null and the user picks the source instead.
     */
    public static Intent createIntent(Context context, FundAccount fromAccount) {
        Intent intent = new Intent(context, AccountMergeActivity.class);
        intent.putExtra(FROM_ACCOUNT_KEY, fromAccount);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_merge);
        fromAccount = getIntent().getParcelableExtra(FROM_ACCOUNT_KEY);
        hasFromAccount = fromAccount != null;
        // Views are bound before the load starts, so the cards show at once while the account list
        // arrives later.
        initViews();
        loadFundAccounts();
    }

    private void initViews() {
        rootView = findViewById(R.id.root_view);
        setSupportActionBar((Toolbar) ViewFinder.findViewCached(rootView, R.id.toolbar));
        bindFromAccount(fromAccount);
        // On a fresh screen toAccount is still null, so the target card shows its placeholder.
        bindToAccount(toAccount);

        View fromContainer = ViewFinder.findViewCached(rootView, R.id.from_account_container);
        JZImageView fromArrow = (JZImageView) ViewFinder.findViewCached(rootView, R.id.from_account_arrow);
        View toContainer = ViewFinder.findViewCached(rootView, R.id.to_account_container);
        TextView merge = (TextView) ViewFinder.findViewCached(rootView, R.id.merge);
        // A preset source account cannot be changed
        if (fromAccount != null) {
            fromContainer.setEnabled(false);
            fromArrow.setVisibility(View.GONE);
        } else {
            fromContainer.setOnClickListener(this);
            fromArrow.setVisibility(View.VISIBLE);
        }
        toContainer.setOnClickListener(this);
        merge.setOnClickListener(this);

        // The activity is both the dialog's context and the listener that receives onFundSelected.
        accountPicker = new FundAccountDialog(this, this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.from_account_container:
                selectingFrom = true;
                // The other side supplies both the excluded account and the type filter. Example:
                // if the target is an account whose parent type is X, the source picker lists only
                // type-X accounts, minus the target itself.
                showAccountPicker(toAccount, toAccount);
                break;
            case R.id.to_account_container:
                selectingFrom = false;
                showAccountPicker(fromAccount, fromAccount);
                break;
            case R.id.merge:
                performMerge();
                break;
            default:
                break;
        }
    }

    private void loadFundAccounts() {
        // The result is only stored here; showAccountPicker reads it when a card is clicked.
        addDisposable(DaoManager2.getInstance().getAccountDao()
                .getUserFundAccounts(getApplicationContext(), JZApp.loadCurrentUser())
                .compose(JZApp.getSingleTransformer())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> fundAccounts) throws Exception {
                        onAccountsLoaded(fundAccounts);
                    }

                    public void onAccountsLoaded(List<FundAccount> fundAccounts) {
                        accountList = fundAccounts;
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onLoadError(throwable);
                    }

                    public void onLoadError(Throwable throwable) {
                        // On failure accountList is left unset, so later card clicks open no
                        // picker.
                        showToastDebounced("读取数据失败！");
                        logger.d("loadFundAccount failed->", throwable);
                    }
                }));
    }

    private String getAccountType(FundAccount account) {
        // Yields null for a null account; otherwise it reads the parent's type, so each loaded
        // account needs a parent.
        return account == null ? null : account.getParent().getType();
    }

    private void showAccountPicker(FundAccount selectedAccount, FundAccount typeAccount) {
        if (accountList == null) {
            return;
        }
        // Offer only accounts of the same parent type as the other side
        String type = getAccountType(typeAccount);
        List<FundAccount> filteredAccounts = new ArrayList<>();
        // The type is empty while the other side has no account yet, so every loaded account is
        // offered.
        if (TextUtils.isEmpty(type)) {
            // accountList stays null until the load in loadFundAccounts succeeds, so the
            // picker does not open before then or after a failed load.
            filteredAccounts.addAll(accountList);
        } else {
            for (FundAccount account : accountList) {
                String childType = getAccountType(account);
                if (childType.equals(type)) {
                    filteredAccounts.add(account);
                }
            }
        }

        // The account already chosen on the other side cannot be picked again
        if (selectedAccount != null) {
            for (FundAccount account : filteredAccounts) {
                if (selectedAccount.getFundId().equals(account.getFundId())) {
                    // The loop breaks right after removing, so the for-each iterator never
                    // advances over the changed list; only the first account with a matching fund
                    // id is dropped.
                    filteredAccounts.remove(account);
                    break;
                }
            }
        }

        // Selection comes only from the user, and the dialog shows no entry for adding an account.
        accountPicker.setAutoSelect(false);
        accountPicker.setAddItemVisible(false);
        accountPicker.setFunds(filteredAccounts, null);
        accountPicker.selectFundQuietly(this.selectedAccount);
        // A picker that is already open is refilled in place rather than shown a second time.
        if (!accountPicker.isShowing()) {
            accountPicker.show();
        }
    }

    @Override
    public void onFundSelected(FundAccount account) {
        // A null selection leaves both sides and selectedAccount unchanged.
        if (account != null) {
            if (selectingFrom) {
                fromAccount = account;
                bindFromAccount(fromAccount);
            } else {
                toAccount = account;
                bindToAccount(toAccount);
            }
            this.selectedAccount = account;
        }
    }

    private void bindFromAccount(FundAccount account) {
        ImageView cardView = (ImageView) ViewFinder.findViewCached(rootView, R.id.from_account_card);
        TextView name = (TextView) ViewFinder.findViewCached(rootView, R.id.from_account_name);
        TextView type = (TextView) ViewFinder.findViewCached(rootView, R.id.from_account_type);
        // True when no account is set: the card then gets the skin-colored outline drawable, the
        // second-level skin text color and placeholder texts; otherwise it gets the account's
        // gradient, white text and its parent's name.
        boolean presentable = account == null;
        cardView.setBackgroundDrawable(presentable ? createDefaultCardDrawable() : createCardBackground(account));
        name.setText(presentable ? "迁出帐户" : account.getAccountName());
        name.setTextColor(presentable ? Utility2.getSkinColor(this, R.color.skin_color_text_second) : ContextCompat.getColor(this, R.color.white));
        type.setText(presentable ? "请选择账户" : account.getParent().getAccountName());
    }

    private void bindToAccount(FundAccount account) {
        ImageView cardView = (ImageView) ViewFinder.findViewCached(rootView, R.id.to_account_card);
        TextView name = (TextView) ViewFinder.findViewCached(rootView, R.id.to_account_name);
        TextView type = (TextView) ViewFinder.findViewCached(rootView, R.id.to_account_type);
        // Same rules as bindFromAccount, applied to the target card's views and its placeholder
        // texts.
        boolean presentable = account == null;
        cardView.setBackgroundDrawable(presentable ? createDefaultCardDrawable() : createCardBackground(account));
        name.setText(presentable ? "迁入账户" : account.getAccountName());
        name.setTextColor(presentable ? Utility2.getSkinColor(this, R.color.skin_color_text_second) : ContextCompat.getColor(this, R.color.white));
        type.setText(presentable ? "请选择账户" : account.getParent().getAccountName());
    }

    private void performMerge() {
        // Both sides must be chosen before any merge is attempted; otherwise a toast is shown.
        if (fromAccount != null && toAccount != null) {
            // Accounts are compared by fund id, not by object identity, so two copies of one
            // account still count as the same.
            if (fromAccount.getFundId().equals(toAccount.getFundId())) {
                showToastDebounced("迁入迁出账户不能为同一个账户");
            } else {
                // A failed merge shows the user a message and the screen stays open.
                DaoManager2.getInstance().getAccountDao().mergeFundAccount(this, JZApp.loadCurrentUser(), fromAccount, toAccount, hasFromAccount)
                        .compose(JZApp.getSingleTransformer())
                        .subscribe(new Consumer<Integer>() {
                            @Override
                            public void accept(Integer integer) throws Exception {
                                onMergeSuccess(integer);
                            }

                            public void onMergeSuccess(Integer integer) {
                                showToastDebounced("迁移成功");
                                // The event is posted and a sync scheduled before finish, so
                                // listeners and the sync see the merged data once the screen
                                // closes.
                                JZApp.getSettings().post(new AccountChangedEvent());
                                JZApp.scheduleSync();
                                finish();
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                showToastDebounced("迁移失败");
                                logger.d("mergeFundAccount failed->", throwable);
                            }
                        });
            }
        } else {
            showToastDebounced("迁入迁出账户不能为空哦");
        }
    }

    private GradientBackgroundDrawable createCardBackground(FundAccount account) {
        // Each card gradient is built from the account's stored start and end color strings.
        int start = Utility2.parseColorSafe(account.getStartColor());
        int end = Utility2.parseColorSafe(account.getEndColor());
        return new GradientBackgroundDrawable(this, start, end, false);
    }

    private GradientDrawable createDefaultCardDrawable() {
        com.skin.core.SkinConfig config = com.skin.core.SkinManager.getInstance().getSkinConfig();
        // -1 means the skin defines no such color; fall back to the resource
        int bgColor = config.getColor("skin_color_bg_white");
        // Each color is read from the active skin first and falls back to the app resource only
        // when the skin returns -1.
        bgColor = (bgColor == -1) ? ContextCompat.getColor(getSelf(), R.color.skin_color_bg_white) : bgColor;
        int lineColor = config.getColor("skin_color_divider");
        lineColor = (lineColor == -1) ? ContextCompat.getColor(getSelf(), R.color.skin_color_divider) : lineColor;

        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(bgColor);
        // The stroke width is 4 raw pixels, while the corner radius of 8 dp is converted to pixels
        // for the device.
        drawable.setStroke(4, lineColor);
        drawable.setCornerRadius(Utility2.dpToPx(getSelf(), 8.0F));
        return drawable;
    }
}

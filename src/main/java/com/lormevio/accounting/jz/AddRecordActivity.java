/*
 * Screen for entering or editing one income or expense record. A custom numeric keypad writes the
 * amount, a bottom-sheet grid picks the bill type, and dialogs pick the fund account, date and
 * time, members, account book and an optional photo. The static intent builders choose add or edit
 * mode. onCreate builds a new UserCharge, loads one by id, or restores one from saved state;
 * bindCharge and refreshCharge then fill the views and start independent asynchronous loads of
 * bill types, fund accounts, members and books. The charge field is the shared state that picker
 * callbacks and event-bus handlers write into, and most of them return early while it is null, as
 * it is during an edit load. saveCharge validates the fields, splits the amount among members for
 * personal books, writes the record through the ledger DAO, posts a ChargeSelection event and
 * returns the charge as the activity result.
 */
package com.lormevio.accounting.jz;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.AccountBookTitleAdapter;
import com.lormevio.accounting.adapter.BillTypeAdapter5;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.dialog.BaseBottomSheetDialog;
import com.lormevio.accounting.dialog.CommonAlertDialog;
import com.lormevio.accounting.dialog.DetailTimePickerDialog;
import com.lormevio.accounting.dialog.FundAccountDialog;
import com.lormevio.accounting.dialog.MemberPickDialog;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.model.BillTypeHolder;
import com.lormevio.accounting.model.BillTypeSelection;
import com.lormevio.accounting.model.BooksChangedEvent;
import com.lormevio.accounting.model.ChargeSelection;
import com.lormevio.accounting.model.ChargeTypeSelectedEvent;
import com.lormevio.accounting.model.FundAccountSelection;
import com.lormevio.accounting.model.MemberSelection;
import com.lormevio.accounting.model.UserEntry;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.sync.ImageSyncService;
import com.lormevio.accounting.ui.NumInputView;
import com.lormevio.accounting.ui.NumKeyboardView;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.ColorAnimator;
import com.lormevio.accounting.util.ImageUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.OptionalValue;
import com.lormevio.accounting.util.Utility2;
import com.skin.core.SkinConfig;
import com.skin.core.SkinManager;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * 记一笔界面
 */
public class AddRecordActivity extends BaseActivity implements View.OnClickListener, DetailTimePickerDialog
        .DateTimeListener, FundAccountDialog.FundAccountSelectListener, MemberPickDialog.OnMemberPickListener {

    /**
     * Extra key under which saveCharge puts the saved UserCharge into the RESULT_OK intent just
     * before finishing.
     */
    public static final String RESULT_ADD_RECORD_KEY = "RESULT_ADD_RECORD";
    /**
     * Request code that onActivityResult matches to take an updated UserBillType from the
     * "RESULT_USER_BILL" extra and hand it to the bill-type adapter.
     */
    public static final int REQUEST_BILL_TYPE = 0x0035;

    /**
     * Add mode. It is also the default when an intent carries no show-type extra, as with
     * newIntentForFund.
     */
    private static final int SHOW_TYPE_ADD = 0x0000;
    /**
     * Edit mode. Besides setting modifyingCharge, it decides whether the ChargeSelection posted
     * after a save carries 1 (edit) or 0 (add).
     */
    private static final int SHOW_TYPE_EDIT = 0x0001;
    private static final String EXTRA_SHOW_TYPE_KEY = "PARAM_SHOW_TYPE";
    private static final String EXTRA_CHARGE_ID_KEY = "PARAM_CHARGE_ID";
    private static final String EXTRA_CHARGE_DATE_KEY = "PARAM_CHARGE_DATE";
    /**
     * FundAccount parcelable that onCreate preselects on a new charge when present.
     */
    private static final String EXTRA_FUND_KEY = "PARAM_FUND";
    /**
     * Boolean extra read in showFundAccounts. Only an explicit false opens the fund picker
     * automatically, and then just once, because the extra is removed afterwards.
     */
    private static final String EXTRA_AUTO_CONFIG_FUND_KEY = "PARAM_AUTO_CONFIG_HAS_FUND_ACCOUNT";
    /**
     * Read with getStringExtra in refreshCharge, so only a String extra equal to "0" selects
     * income; an int extra under this key is not matched.
     */
    private static final String EXTRA_IN_OUT_KEY = "PARAM_IN_OUT";
    private final static String SP_FIRST_RUN_KEY = "SP_FIRST_IN_1.3";

    private Logger logger3 = new Logger();
    /**
     * Set from the intent or the restored bundle. After that it only picks the flag in the
     * ChargeSelection event sent on a successful save.
     */
    private int currentShowType = SHOW_TYPE_ADD;

    private AccountBookTitleAdapter booksAdapter;
    private PopupWindow booksPopup;
    private MemberPickDialog memberPicker;
    private BaseBottomSheetDialog pictureDialog;
    private FundAccountDialog fundPicker; // 资金账户弹出窗口
    private BottomSheetBehavior bottomSheet;
    private BillTypeAdapter5 chargeTypeAdapter;
    private DetailTimePickerDialog datePicker;
    /**
     * HH:mm time captured when the date picker opens. saveCharge compares it with the charge's
     * final detail time to decide whether to send the time-select analytics event.
     */
    private String lastDetailTime;
    /**
     * The record being entered. In edit mode it stays null until loadModifiedCharge delivers,
     * which is why most handlers check it first. It survives recreation through
     * onSaveInstanceState.
     */
    private UserCharge charge;
    private View rootView;
    /**
     * True while uploadImage is writing a photo. onKeyboardConfirm refuses to save during that
     * time and shows a wait toast instead.
     */
    private boolean imageSaving = false;
    /**
     * True when editing an existing record. It locks the book selector for shared books and keeps
     * already-assigned members whose state is not 1 in the member list. It also stops saveCharge
     * from stamping a new client add date.
     */
    private boolean modifyingCharge = false;
    private int storagePermissionAttempts = 0; // 请求读取存储权限的次数，超过上限后引导到应用设置页
    private static final int REQUEST_STORAGE_PERMISSION = 0x0022;
    private static final int MAX_PERMISSION_ATTEMPTS = 0x0005;
    private static final int REQUEST_ACCOUNT_IMAGE = 0x0033;

    /**
     * Running colour animation on the amount area. It is kept so that updateChargeTypeMoney can
     * cancel it before starting the next one.
     */
    ColorAnimator chargeMoneyAnimator;

    /**
     * 启动记一笔页面，chargeId 为空时为添加模式，否则为修改模式
     */
    public static Intent newIntentForCharge(Context context, String chargeId) {

        // The analytics event fires only for new records; opening an existing record for editing
        // is not counted.
        if (TextUtils.isEmpty(chargeId)) {
            Analytics.trackEvent(context, "ab_accounting", "记一笔账");
        }

        Intent i = new Intent(context, AddRecordActivity.class);
        // The mode comes from the id alone: null or "" gives add mode, anything else gives edit
        // mode. The id extra is stored in both cases.
        i.putExtra(EXTRA_SHOW_TYPE_KEY, TextUtils.isEmpty(chargeId) ? SHOW_TYPE_ADD : SHOW_TYPE_EDIT);
        i.putExtra(EXTRA_CHARGE_ID_KEY, chargeId);
        return i;
    }

    /**
     * Opens add mode with a preselected fund account. No show-type extra is set, so onCreate falls
     * back to add mode.
     */
    public static Intent newIntentForFund(Context context, FundAccount fundAccount) {

        Analytics.trackEvent(context, "ab_accounting", "记一笔账");

        Intent i = new Intent(context, AddRecordActivity.class);
        i.putExtra(EXTRA_FUND_KEY, fundAccount);
        return i;
    }

    /**
     * Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-Activity
     * context such as a service or the application context, so the flag is added only in that
     * case.
     */
    public static Intent createIntent(Context context, String chargeId) {
        Intent i = newIntentForCharge(context, chargeId);
        if (!(context instanceof Activity)) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return i;
    }

    public static Intent newIntent(Context context, FundAccount fundAccount) {
        return newIntentForFund(context, fundAccount);
    }

    /**
     * Add mode with the record date preset to the given epoch milliseconds. onCreate pairs that
     * date with the current clock time.
     */
    public static Intent newIntentForDate(Context context, long time) {

        Analytics.trackEvent(context, "ab_accounting", "记一笔账");

        Intent i = new Intent(context, AddRecordActivity.class);
        i.putExtra(EXTRA_SHOW_TYPE_KEY, SHOW_TYPE_ADD);
        i.putExtra(EXTRA_CHARGE_DATE_KEY, time);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_record);

        // initViews must run before any binding, because it assigns rootView and bindCharge and
        // the loaders look their views up under it.
        initViews();

        // A fresh start builds state from the intent. After recreation, the charge, the mode and
        // the member splits come from the bundle written in onSaveInstanceState.
        if (savedInstanceState == null) {
            final String chargeId = getIntent().getStringExtra(EXTRA_CHARGE_ID_KEY);
            currentShowType = getIntent().getIntExtra(EXTRA_SHOW_TYPE_KEY, SHOW_TYPE_ADD);
            if (currentShowType == SHOW_TYPE_EDIT) {
                modifyingCharge = true;
                // The charge stays null here; the asynchronous load calls bindCharge itself once
                // the record arrives.
                loadModifiedCharge(chargeId);
            } else {
                // A new record gets a random UUID, the current user and the user's current book
                // id. Its date stays null unless one is supplied, so that bindCharge fills in
                // today and the current time.
                charge = new UserCharge(UUID.randomUUID().toString());
                // 当前用户
                charge.setUser(JZApp.getCurrentUser());
                charge.setBooksId(JZApp.getCurrentUser().getBooksType().getBooksId());
                // -1 is the "no date extra" sentinel. A date-only start keeps the given day but
                // takes HH:mm from the present moment.
                long time = getIntent().getLongExtra(EXTRA_CHARGE_DATE_KEY, -1);
                if (time != -1) {
                    charge.setDate(new Date(time));
                    SimpleDateFormat detailTimeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                    charge.setDetailTime(detailTimeFormat.format(new Date()));
                }
                FundAccount fundAccount = getIntent().getParcelableExtra(EXTRA_FUND_KEY);
                if (fundAccount != null) {
                    charge.setFundAccount(fundAccount);
                }
                bindCharge();
            }
        } else {
            charge = savedInstanceState.getParcelable("mCharge");
            modifyingCharge = savedInstanceState.getBoolean("isModifyCharge");
            currentShowType = savedInstanceState.getInt("mCurrentShowType");

            // Restore member charge
            Parcelable[] memberCharges = savedInstanceState.getParcelableArray("mCharge.memberCharges");
            // Member charges are saved apart from the charge, so they are copied back here. Bundle
            // returns a Parcelable[], which cannot be cast to MemberCharge[], hence the element
            // copy into a typed array.
            if (memberCharges != null) {
                MemberCharge[] array = new MemberCharge[memberCharges.length];
                System.arraycopy(memberCharges, 0, array, 0, memberCharges.length);
                charge.setMemberCharges(new ArrayList<>(Arrays.asList(array)));
            }

            bindCharge();
        }
        // These three steps run on both start paths. subscribeEvents registers the bus handlers
        // after the views and the charge, or its pending load, are set up.
        createShortcutPrompt();
        checkLoginPrompt();
        subscribeEvents();
    }

    /**
     * Fills the book title and the books popup adapter. In the shared-book edit case, or when
     * fewer than two books come back, the selector is made unclickable and its arrow hidden.
     */
    private void loadAccountBooks() {

        boolean isSharedBook = JZApp.getCurrentUser().getUserExtra().isShareBook();

        if (modifyingCharge && isSharedBook) {
            findViewById(R.id.books_type).setClickable(false);
            findViewById(R.id.show_book_type).setVisibility(View.GONE);
        } else {
            addDisposable(DaoManager2.getInstance().getBooksTypeDao()
                    .getAccountBooks(this, JZApp.getCurrentUser()).compose(JZApp.workerThreadChange())
                    .subscribe(new Consumer<List<AccountBook>>() {
                        @Override
                        public void accept(List<AccountBook> books) throws Exception {
                            if (books == null || books.size() <= 1) {
                                findViewById(R.id.books_type).setClickable(false);
                                findViewById(R.id.show_book_type).setVisibility(View.GONE);
                                return;
                            }

                            // The loop runs at most twice. In edit mode the first pass looks for
                            // the charge's own book. If that id is not in the list, it is cleared
                            // and the second pass falls back to the user's current book. If that
                            // also misses, booksId is cleared and the adapter is not filled.
                            int index = -1;
                            while (true) {
                                // 获取当前正在使用的那本账
                                String currentId;
                                if (modifyingCharge && charge.getBooksId() != null) {
                                    currentId = charge.getBooksId();
                                } else {
                                    currentId = JZApp.getCurrentUser().getUserExtra().getAccountBook().getBooksId();
                                }
                                // 获取显示账本的view
                                TextView booksType = ViewFinder.findViewCached(rootView, R.id.books_type);
                                for (int i = 0; i < books.size(); i++) {
                                    if (currentId.equals(books.get(i).getBooksId())) {
                                        // 账本名
                                        booksType.setText(books.get(i).getName());
                                        index = i;
                                        break;
                                    }
                                }
                                if (index == -1) {
                                    boolean fromCharge = modifyingCharge && charge.getBooksId() != null;
                                    charge.setBooksId(null);
                                    if (!fromCharge) {
                                        return;
                                    }
                                }
                                // The list and the matched index go to the adapter that backs the
                                // books popup.
                                if (index != -1) {
                                    booksAdapter.setBooks(books, index);
                                    return;
                                }
                            }
                        }
                    }));
        }
    }

    /**
     * Routes each event-bus object by its type to a handler and ignores objects of any other type.
     * The subscription is tied to the activity through addDisposable.
     */
    private void subscribeEvents() {
        addDisposable(JZApp.getEventBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                if (o instanceof BillTypeHolder) {
                    applyChargeType((BillTypeHolder) o);
                } else if (o instanceof FundAccountSelection) {
                    onFundAccountEvent((FundAccountSelection) o);
                } else if (o instanceof BillTypeSelection) {
                    onBillTypeEvent((BillTypeSelection)o);
                } else if (o instanceof UserEntry) {
                    onChargeEvent((UserEntry)o);
                } else if (o instanceof ChargeTypeSelectedEvent) {
                    onChargeTypeSelected((ChargeTypeSelectedEvent) o);
                } else if (o instanceof MemberSelection) {
                    if (charge != null) {
                        MemberSelection ms = (MemberSelection)o;
                        // position 0 appends a zero-money MemberCharge for the event's member. Any
                        // other position only reloads the member list.
                        if (ms.position == 0) {
                            charge.getMemberCharges().add(new MemberCharge(null, ms.member, 0d));
                        }
                        loadMembers();
                    }
                } else if (o instanceof BooksChangedEvent) {
                    onBooksEvent((BooksChangedEvent) o);
                }
            }
        }));
    }

    /**
     * Date picker callback. The date is cut to the start of the day by Utility2.clearTime, and the
     * time is kept separately as zero-padded HH:mm text; for example, hour 9 and minute 5 give
     * "09:05".
     */
    @SuppressLint({"SetTextI18n", "SimpleDateFormat"})
    @Override
    public void onDateTimeSelected(Date date, int hour, int min) {
        if (charge != null) {
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            Utility2.clearTime(c);
            charge.setDate(c.getTime());
            String detailTime = (hour < 10 ? "0" + hour : hour + "") + ":"
                    + (min < 10 ? "0" + min : min + "");
            charge.setDetailTime(detailTime);
            refreshCharge2();
        }
    }

    /**
     * Runs only for unregistered users and asks the user service whether to prompt. When the
     * answer is true, a long Snackbar offers a login action that opens the phone login screen.
     */
    private void checkLoginPrompt() {
        if (!JZApp.getCurrentUser().isUserRegistered()) {
            DaoManager2.getInstance().getUserService().shouldPromptLogin(this)
                    .compose(JZApp.workerThreadChange()).subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean bool) throws Exception {
                            if (bool) {
                                Snackbar.make(rootView, "未登录数据会无法保存到账号哦", Snackbar.LENGTH_LONG).setAction("登录", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = LoginsActivity.createPhoneIntent(AddRecordActivity.this, null, 0);
                                        startActivity(intent);
                                    }
                                }).show();
                            }
                        }
                    });
        }
    }

    /**
     * The charge is written whole, and its member charges are also written as a separate array,
     * which onCreate reads back and puts on the restored charge. When there are none, a null array
     * is stored, and onCreate skips it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("mCharge", charge);
        outState.putBoolean("isModifyCharge", modifyingCharge);
        outState.putInt("mCurrentShowType", currentShowType);
        Collection<MemberCharge> memberCharges = charge == null ? null : charge.getMemberCharges();
        if (memberCharges != null) {
            outState.putParcelableArray("mCharge.memberCharges",
                    memberCharges.toArray(new MemberCharge[memberCharges.size()]));
        } else {
            outState.putParcelableArray("mCharge.memberCharges", null);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Loads the record for edit mode. A missing record only shows a toast and leaves charge null.
     */
    private void loadModifiedCharge(final String chargeId) {
        addDisposable(DaoManager2.getInstance().getLedgerDao().getChargeById(this, chargeId)
                .compose(JZApp.workerThreadChange()).subscribe(new Consumer<OptionalValue<UserCharge>>() {
                    @Override
                    public void accept(OptionalValue<UserCharge> userCharge) {
                        if (!userCharge.isPresent()) {
                            showToastDebounced("读取失败！");
                        } else {
                            UserCharge byId = userCharge.get();
                            // Type 6 is the type saveCharge gives to shared-book records, and one
                            // owned by another user is rejected. RxJava 2 routes an exception
                            // thrown in an onNext consumer to the error consumer, so this path
                            // logs and finishes the activity.
                            if (byId.getType() == 6 && !byId.getUser().getUserId().equals(JZApp.getCurrentUser().getUserId())) {
                                // 防止修改别人的数据
                                throw new RuntimeException("Modify other people charge!!!");
                            }

                            charge = byId;
                            bindCharge();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger3.error("initModify failed!", throwable);
                        finish();
                    }
                }));
    }

    /**
     * Pushes the charge's values into the views. refreshCharge then starts the loaders and
     * refreshCharge2 sets the labels. A null charge closes the screen instead.
     */
    private void bindCharge() {
        if (charge == null) {
            finish();
            return;
        }
        NumInputView moneyBox = ViewFinder.findViewCached(rootView, R.id.account_money);
        // A zero amount leaves the input untouched. Any other amount is shown with two decimals;
        // for example, 12.5 becomes "12.50".
        if (charge.getMoney() != 0d) {
            moneyBox.setText(new DecimalFormat("0.00").format(charge.getMoney()));
            moneyBox.setClearTextOnNextChange();
            moneyBox.resetState();
        }
        EditText memoBox = ViewFinder.findViewCached(rootView, R.id.account_memo);
        memoBox.setText(charge.getMemo());
        // A record without a date gets today and the current HH:mm, so refreshCharge2 and the date
        // picker can rely on a non-null date.
        if (charge.getDate() == null) {
            charge.setDate(new Date());
            SimpleDateFormat detailTimeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            charge.setDetailTime(detailTimeFormat.format(new Date()));
        }
        ((TextView)ViewFinder.findViewCached(rootView, R.id.books_type)).setText(JZApp.getCurrentUser().getUserExtra().getAccountBook().getName());
        boolean isSharedBook = JZApp.getCurrentUser().getUserExtra().isShareBook();
        if (modifyingCharge && isSharedBook) {
            ViewFinder.findViewCached(rootView, R.id.layout_books_select).setClickable(false);
            ViewFinder.findViewCached(rootView, R.id.show_book_type).setVisibility(View.GONE);
        }

        refreshCharge();
        refreshCharge2();
    }

    @Override
    protected boolean isBlurBackground() {
        return false;
    }

    /**
     * Picks the income or expense tab from the saved bill type. It then starts the bill-type,
     * fund-account, member and book loads, which run independently; each one updates its own views
     * when it completes.
     */
    private void refreshCharge() {
        if (charge == null) {
            logger3.error("update data with null Charge!");
        } else {
            // 若原有billId，代表类型已经选择，新增时，默认为支出类型
            int type = "0".equals(getIntent().getStringExtra(EXTRA_IN_OUT_KEY)) ? 0 : 1;
            // Without a bill id the record defaults to type 1 (expense), or to 0 (income) when the
            // jz:// link's PARAM_IN_OUT is "0". With a bill id but no loaded UserBillType it also
            // falls back to that.
            if (charge.getBillId() != null) {
                if (charge.getUserBillType() == null) {
                    logger3.error("updateData get null userBillType value!");
                } else {
                    type = charge.getUserBillType().getType();
                }
            }
            // 计算收支
            selectRecordType(type);
            // 从数据库读取资金账户
            loadFundAccounts();
            // 读取成员
            loadMembers();
            loadAccountBooks();
        }
    }

    /**
     * Wires the click listeners, the bill-type grid and its bottom sheet, the numeric keypad, the
     * memo box, and a layout listener that swaps between the system keyboard and the numeric
     * keypad.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        rootView = findViewById(R.id.rootView);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(null);
        booksAdapter = new AccountBookTitleAdapter(this);
        ViewFinder.findViewCached(rootView, R.id.account_type).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.account_camera).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.account_date).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.account_edit_finish).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.recordType_in).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.recordType_out).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.account_member).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.layout_books_select).setOnClickListener(this);

        final RecyclerView chargeTypes = ViewFinder.findViewCached(rootView, R.id.charge_types);
        final View bottomSheetView = ViewFinder.findViewCached(rootView, R.id.bottom_sheet);
        chargeTypes.setLayoutManager(new GridLayoutManager(this, 5));
        // After the first layout, the bottom padding becomes the smaller of the grid height and
        // the sheet height, so the grid's content can scroll past its last row by that amount.
        chargeTypes.post(new Runnable() {
            @Override
            public void run() {
                chargeTypes.setPadding(chargeTypes.getPaddingLeft(), chargeTypes.getPaddingTop(),
                        chargeTypes.getPaddingRight(), Math.min(chargeTypes.getHeight(), bottomSheetView.getHeight()));
            }
        });
        chargeTypes.setHasFixedSize(true);
        chargeTypeAdapter = new BillTypeAdapter5(chargeTypes);
        chargeTypes.setAdapter(chargeTypeAdapter);
        // Turns the first move of each drag into a bottom-sheet action. Returning false lets the
        // RecyclerView still scroll as usual.
        chargeTypes.setOnTouchListener(new View.OnTouchListener() {

            private float lastY;
            private boolean moving = false;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_MOVE:

                        // Acts once per gesture, because moving is cleared on down, up and cancel.
                        // It does not act at all in adapter mode 1.
                        if (moving || chargeTypeAdapter.getMode() == 1) {
                            break;
                        }

                        // Primitive gestures detection
                        boolean isSlideDown = motionEvent.getY() - lastY > 0;
                        lastY = motionEvent.getY();

                        boolean canScrollDown = ViewCompat.canScrollVertically(view, 1);
                        boolean canScrollUp = ViewCompat.canScrollVertically(view, -1);

                        // If the grid can scroll in the tested direction, the sheet collapses. If
                        // it cannot scroll at all, or is already at that end, the sheet toggles
                        // between expanded and collapsed.
                        if ((canScrollUp || canScrollDown) // Vertical scrollable
                                && ((isSlideDown && canScrollDown) || (!isSlideDown && canScrollUp))) {
                            bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        } else {
                            toggleBottomSheet();
                        }

                        moving = true;
                        break;
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        moving = false;
                        break;
                }

                return false;
            }
        });

        final EditText memoEdit = ViewFinder.findViewCached(rootView, R.id.account_memo);
        final NumInputView moneyEdit = ViewFinder.findViewCached(rootView, R.id.account_money);
        final TextView moneyEquationView = ViewFinder.findViewCached(rootView, R.id.money_equation);
        final NumKeyboardView keyboardView = ViewFinder.findViewCached(rootView, R.id.numKeyboard);

        // The keypad writes into the amount field. Its confirm key goes through onKeyboardConfirm,
        // and the equation line mirrors the expression being typed.
        keyboardView.setInputView(moneyEdit);
        moneyEdit.setOnClickListener(this);
        moneyEdit.resetState();

        keyboardView.setKeyboardListener(new NumKeyboardView.KeyboardListener() {
            @Override
            public void onConfirm() {
                onKeyboardConfirm();
            }

            @Override
            public void onEquationChanged(List<NumKeyboardView.KeyItem> list, String equationString) {
                moneyEquationView.setText(equationString);
            }
        });

        // The sheet starts expanded. setHideable(false) further down keeps it from being swiped
        // fully out of view.
        bottomSheet = BottomSheetBehavior.from(ViewFinder.findViewCached(rootView, R.id.bottom_sheet));
        bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);

        memoEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // 备注获得焦点时隐藏自定义键盘
                if (hasFocus) {
                    keyboardView.setVisibility(View.GONE);
                    Analytics.trackEvent(JZApp.getAppContext(), "addRecord_memo", "记一笔-备注");
                } else {
                    // we need to restore selection when losing focus
                    final int selectionStart = moneyEdit.getSelectionStart();
                    final int selectionEnd = moneyEdit.getSelectionEnd();
                    moneyEdit.post(new Runnable() {
                        @Override
                        public void run() {
                            moneyEdit.setSelection(selectionStart, selectionEnd);
                        }
                    });
                }
            }
        });
        // Caps the memo at 500 characters. For example, pasting 520 characters shows the toast and
        // deletes the last 20, from index 500 to the end.
        memoEdit.addTextChangedListener(new TextWatcher() {

            private final int maxLength = 500;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > maxLength) {
                    showToastDebounced("最多支持输入500个字哦...");
                    editable.delete(maxLength, editable.length());
                }
            }
        });
        memoEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int aid, KeyEvent event) {
                logger3.debug("onEditorAction->aid=%d", aid);
                // The IME Done key moves focus back to the amount, ends keypad input with
                // finishInput and saves. Any other action returns false, so the system handles it.
                if (aid == EditorInfo.IME_ACTION_DONE) {
                    moneyEdit.requestFocus();
                    keyboardView.finishInput();
                    saveCharge();
                    return true;
                }
                return false;
            }
        });
        // When the amount gains focus, the system keyboard is hidden and the numeric keypad
        // returns with the sheet expanded.
        moneyEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Utility2.hideKeyboard(v);
                    ViewFinder.findViewCached(rootView, R.id.numKeyboard).setVisibility(View.VISIBLE);
                    bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });
        moneyEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the amount reopens the keypad when the sheet is not expanded. It also
                // leaves adapter mode 1, refreshing the manage button and padding through
                // onChargeTypeSelected.
                if (bottomSheet.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                    showKeyboard();
                }
                if (chargeTypeAdapter.getMode() == 1) {
                    chargeTypeAdapter.setMode(0);
                    onChargeTypeSelected(null);
                }
                Utility2.hideKeyboard(rootView);
            }
        });

        bottomSheet.setHideable(false);
        // Any new state other than settling or expanded, such as dragging or collapsed, hides the
        // system keyboard, forces the collapsed state and shows the keypad again. lastState
        // filters out repeated reports of the same state.
        bottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

            private int lastState;

            @Override
            public void onStateChanged(@NonNull View sheet, int newState) {
                if (newState != lastState) {
                    if (newState != BottomSheetBehavior.STATE_SETTLING
                            && newState != BottomSheetBehavior.STATE_EXPANDED) {
                        Utility2.hideKeyboard(rootView);
                        bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        ViewFinder.findViewCached(rootView, R.id.numKeyboard).setVisibility(View.VISIBLE);
                    }
                    lastState = newState;
                }
                // Each report of the expanded state requests a fresh layout of the sheet.
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    sheet.requestLayout();
                }
            }

            @Override
            public void onSlide(@NonNull View sheet, float slideOffset) {
            }
        });

        // 系统键盘显示或隐藏时切换自定义键盘
        final View decorView = rootView.getRootView();
        // offset is how much shorter the content root is than the window. A change larger than a
        // quarter of the window height counts as the system keyboard opening or closing. For
        // example, with a 2000 px window, offset going from 0 to 800 means it opened and the
        // keypad is hidden; going from 800 back to 0 brings the keypad back.
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            int previousOffset = 0;

            @Override
            public void onGlobalLayout() {
                int offset = decorView.getHeight() - rootView.getHeight();
                if (Math.abs(offset - previousOffset) > decorView.getHeight() / 4) {
                    // 系统键盘和自定义键盘切换的时候回触发
                    if (offset < previousOffset) {
                        showKeyboard();
                    } else {
                        hideKeyboard();
                    }
                }
                previousOffset = offset;
            }
        };
        // The same instance is removed again in onDestroy.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Collapses an expanded sheet. From any other state it shows the keypad and expands the sheet.
     */
    private void toggleBottomSheet() {
        if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            ViewFinder.findViewCached(rootView, R.id.numKeyboard).setVisibility(View.VISIBLE);
            bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * Kept in a field so that onDestroy can remove the exact listener instance that was added.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    @Override
    public boolean isStatusBarTinted() {
        return false;
    }

    // 显示键盘
    private void showKeyboard() {
        // Shows the keypad, expands the sheet and focuses the amount, which also fires the
        // amount's focus listener that hides the system keyboard.
        ViewFinder.findViewCached(rootView, R.id.numKeyboard).setVisibility(View.VISIBLE);
        bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        ViewFinder.findViewCached(rootView, R.id.account_money).requestFocus();
    }

    /**
     * Only hides the keypad; the sheet state and focus are left as they are.
     */
    private void hideKeyboard() {
        ViewFinder.findViewCached(rootView, R.id.numKeyboard).setVisibility(View.GONE);
    }

    /**
     * In adapter mode 1 the confirm key only leaves that mode and does not save. Otherwise it
     * saves, unless a photo is still being written.
     */
    private void onKeyboardConfirm() {
        if (chargeTypeAdapter.getMode() == 1) {
            chargeTypeAdapter.setMode(0);
        } else {
            if (imageSaving) {
                showToastDebounced("图片保存中，请稍后...");
            } else {
                Analytics.trackEvent(AddRecordActivity.this,
                        "addRecord_save", "记一笔-保存");
                saveCharge();
            }
        }
    }

    /**
     * Refreshes the labels that need no database work: fund account name, date, member summary and
     * photo button colour.
     */
    private void refreshCharge2() {
        if (charge != null) {
            ((TextView) ViewFinder.findViewCached(rootView, R.id.account_type)).setText(charge.getFundAccount() == null ?
                    "资金类型" : charge.getFundAccount().getAccountName());

            Calendar c = Calendar.getInstance();
            int currentYear = c.get(Calendar.YEAR);
            c.setTime(charge.getDate());
            TextView date = ViewFinder.findViewCached(rootView, R.id.account_date);
            // 判断是否为同一年
            if (c.get(Calendar.YEAR) != currentYear) {
                date.setText(new SimpleDateFormat("yyyy年M月d日", Locale.CHINA).format(c.getTime()));
            } else {
                date.setText(new SimpleDateFormat("MM - dd", Locale.CHINA).format(c.getTime()));
            }

            TextView accountMember = ViewFinder.findViewCached(rootView, R.id.account_member);
            boolean isSharedBook = JZApp.getCurrentUser().getUserExtra().isShareBook();
            // Member assignment is hidden for shared books. Otherwise the label shows "我" for no
            // members, the single member's name for one, or the count followed by 人 for more, such
            // as "3人".
            if (isSharedBook) {
                accountMember.setVisibility(View.GONE);
            } else {
                accountMember.setVisibility(View.VISIBLE);
                Collection<MemberCharge> memberCharges = charge.getMemberCharges();
                if (memberCharges == null || memberCharges.size() == 0) {
                    accountMember.setText("我");
                } else if (memberCharges.size() == 1) {
                    accountMember.setText(memberCharges.iterator().next().getMember().getName());
                } else {
                    accountMember.setText(memberCharges.size() + "人");
                }
            }

            TextView cameraTextView = ViewFinder.findViewCached(rootView, R.id.account_camera);
            SkinConfig skinConfig = SkinManager.getInstance().getSkinConfig();
            // The camera label uses the primary text colour once the charge has an image URL, and
            // the secondary colour otherwise.
            cameraTextView.setTextColor(charge.getImgUrl() == null ?
                    skinConfig.getColor("skin_color_text_second") : skinConfig.getColor("skin_color_text_primary"));
        }
    }

    /**
     * Any running animation is cancelled first, so two animators never write the background at
     * once.
     */
    private void updateChargeTypeMoney(int from, int to) {
        View chargeTypeMoney = ViewFinder.findViewCached(rootView, R.id.charge_type_money);
        if (chargeMoneyAnimator != null) {
            chargeMoneyAnimator.cancel();
        }
        chargeMoneyAnimator = new ColorAnimator(chargeTypeMoney, from, to).start();
    }

    /**
     * overridePendingTransition must follow finish directly to replace the exit animation with
     * hold and bottom_out.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void finish() {
        super.finish();
        this.overridePendingTransition(R.anim.hold, R.anim.bottom_out);
    }

    /**
     * Replaces the whole member list with zero-money entries for the picked set. The amounts are
     * filled in later by the even split in saveCharge.
     */
    @Override
    public void onPicked(Set<Member> checkedMembers) {
        if (charge != null) {
            List<MemberCharge> memberCharges = new ArrayList<>(checkedMembers.size());
            for (Member member : checkedMembers) {
                memberCharges.add(new MemberCharge(null, member, 0d));
            }
            charge.setMemberCharges(memberCharges);
            refreshCharge2();
        }
    }

    /**
     * In adapter mode 1, Back clicks the manage button to leave that mode instead of closing the
     * screen.
     */
    @Override
    public void onBackPressed() {
        if (chargeTypeAdapter.getMode() == 1) {
            ViewFinder.findViewCached(rootView, R.id.account_edit_finish).performClick();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * A null selection clears the fund account. If the picker is missing or already at index 0,
     * the label shows the prompt; otherwise the picker is only moved back to index 0, and the
     * label is not changed here.
     */
    @Override
    public void onFundSelected(FundAccount selected) {
        if (charge != null) {
            TextView selector = ViewFinder.findViewCached(rootView, R.id.account_type);
            if (selected == null) {
                charge.setFundAccount(null);
                if (fundPicker == null || fundPicker.getSelectedIndex() == 0) {
                    selector.setText("请选择资金账户");
                } else {
                    fundPicker.setSelectedIndex(0);
                }
            } else {
                selector.setText(selected.getAccountName());
                charge.setFundAccount(selected);
            }
        }
    }

    // 读取资金账户列表
    private void loadFundAccounts() {
        // Loads the user's fund accounts and hands them to the picker. A failure only shows a
        // toast.
        addDisposable(DaoManager2.getInstance().getAccountDao().getUserFundAccounts(getApplicationContext(), JZApp.getCurrentUser())
                .compose(JZApp.workerThreadChange()).subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> fundAccounts) {
                        showFundAccounts(fundAccounts);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        showToastDebounced("读取资金账户失败");
                    }
                }));
    }

    /**
     * Loads members and keeps those with state 1. In edit mode it also keeps members already on
     * the record whatever their state, so an existing split can still be shown.
     */
    private void loadMembers() {
        if (charge != null) {
            addDisposable(DaoManager2.getInstance().getMemberDao().getMembers(this, JZApp.getCurrentUser())
                    .map(new Function<List<Member>, List<Member>>() {

                        @Override
                        public List<Member> apply(List<Member> list) throws Exception {
                            Collection<MemberCharge> memberCharges = charge.getMemberCharges();
                            Set<Member> chargedMembers = null;
                            if (memberCharges != null) {
                                chargedMembers = new HashSet<>(memberCharges.size());
                                for (MemberCharge memberCharge : memberCharges) {
                                    chargedMembers.add(memberCharge.getMember());
                                }
                            }

                            List<Member> availableMembers = new ArrayList<>(list.size());
                            for (Member member : list) {
                                if (member.getState() == 1 ||
                                        modifyingCharge && chargedMembers != null && chargedMembers.contains(member)) {
                                    availableMembers.add(member);
                                }
                            }
                            return availableMembers;
                        }
                    })
                    .compose(JZApp.workerThreadChange())
                    .subscribe(new Consumer<List<Member>>() {
                        @Override
                        public void accept(List<Member> list) throws Exception {
                            showMembers(list);
                        }
                    }));
        }
    }

    /**
     * Creates the picker lazily and marks the members already on the charge, skipping entries
     * without a member. Only then does it give the picker the full list.
     */
    private void showMembers(List<Member> members) {
        if (charge != null) {
            if (memberPicker == null) {
                memberPicker = new MemberPickDialog(this, this);
            }
            Collection<MemberCharge> memberCharges = charge.getMemberCharges();
            if (memberCharges != null) {
                Set<Member> chargedMembers = new HashSet<>(memberCharges.size());
                for (MemberCharge memberCharge : memberCharges) {
                    if (memberCharge.getMember() != null) {
                        chargedMembers.add(memberCharge.getMember());
                    }
                }
                memberPicker.setPickedMembers(chargedMembers);
            }
            memberPicker.setMembers(members);
        }
    }

    /**
     * Gives the picker the accounts together with the charge's current account so it can mark that
     * one.
     */
    private void showFundAccounts(List<FundAccount> fundAccounts) {
        if (charge != null) {
            if (fundPicker == null) {
                fundPicker = new FundAccountDialog(this, this);
            }
            FundAccount selectedFund = charge.getFundAccount();
            fundPicker.setFunds(fundAccounts, selectedFund);

            // The extra defaults to true, so only an explicit false opens the picker. Removing the
            // extra stops later reloads, such as those triggered by fund events, from opening it
            // again.
            if (!getIntent().getBooleanExtra(EXTRA_AUTO_CONFIG_FUND_KEY, true)) {
                getIntent().removeExtra(EXTRA_AUTO_CONFIG_FUND_KEY);

                showFundPicker();
            }
        }
    }

    /**
     * Single click handler for the header controls and the photo sheet buttons. Most branches also
     * log an analytics event and expand the sheet.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_books_select:
                // The popup is built on the first tap. A tap while it is already showing does
                // nothing further.
                showBooksPopup();
                if (!booksPopup.isShowing()) {
                    Analytics.trackEvent(AddRecordActivity.this,
                            "addRecord_changeBooks", "记一笔-切换账本");
                    // The popup opens only when there is more than one book, 10 dp higher than a
                    // plain drop-down. The arrow turns 180 degrees until the dismiss listener
                    // turns it back.
                    if (booksAdapter.getItemCount() > 1) {
                        int size = Utility2.dpToPx(asContext(), -10);
                        booksPopup.showAsDropDown(v, 0, size);
                        ViewFinder.findViewCached(rootView, R.id.show_book_type).animate().rotation(180).start();
                    }
                    // 退出收支类型管理
                    if (chargeTypeAdapter.getMode() == 1) {
                        chargeTypeAdapter.setMode(0);
                        onChargeTypeSelected(null);
                    }
                }
                break;
            case R.id.account_edit_finish:
                // Toggles between adapter modes 0 and 1. onChargeTypeSelected then updates the
                // button text, padding, sheet state and header to match.
                if (chargeTypeAdapter.getMode() == 0) {
                    chargeTypeAdapter.setMode(1);
                } else {
                    chargeTypeAdapter.setMode(0);
                }
                Analytics.trackEvent(AddRecordActivity.this,
                        "addRecord_manage", "记一笔-管理");
                onChargeTypeSelected(null);
                break;
            case R.id.recordType_out:
                Analytics.trackEvent(AddRecordActivity.this,
                        "addRecord_type_out", "记一笔-支出");
                bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                selectRecordType(1);
                break;
            case R.id.recordType_in:
                Analytics.trackEvent(AddRecordActivity.this,
                        "addRecord_type_in", "记一笔-收入");
                bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                selectRecordType(0);
                break;
            case R.id.account_type:
                Analytics.trackEvent(AddRecordActivity.this,
                        "addRecord_fund", "记一笔-资金");
                bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                showFundPicker(); // 显示账户弹出窗口
                break;
            case R.id.account_date:
                Analytics.trackEvent(AddRecordActivity.this,
                        "addRecord_calendar", "记一笔-日历");
                bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                showDatePicker(); // 显示日期选择对话框
                break;
            case R.id.account_member:
                Analytics.trackEvent(AddRecordActivity.this,
                        "addRecord_member", "记一笔-成员");
                if (memberPicker == null) {
                    memberPicker = new MemberPickDialog(this, this);
                }
                memberPicker.show();
                break;
            case R.id.account_camera:
                if (charge != null) {
                    Analytics.trackEvent(AddRecordActivity.this,
                            "addRecord_photo", "记一笔-相机");
                    bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                    // Without a photo, the source chooser opens. With one, the image viewer opens,
                    // and its result can replace or clear the photo.
                    if (TextUtils.isEmpty(charge.getImgUrl())) {
                        showPictureDialog();
                    } else {
                        Intent intent = AccountBigImageActivity.newAutoAccountIntent(
                                this, charge.getChargeId(), charge.getImgUrl());
                        startActivityForResult(intent, REQUEST_ACCOUNT_IMAGE);
                    }
                }
                break;
            case R.id.from_album:
                Analytics.trackEvent(AddRecordActivity.this,
                        "addRecord_album", "记一笔-相册");
                // Each tap resets the permission attempt count, so every album request gets its
                // own retries.
                storagePermissionAttempts = 0;
                pickFromAlbum();
                break;
            case R.id.take_picture:
                Analytics.trackEvent(AddRecordActivity.this,
                        "addRecord_camera", "记一笔-拍照");
                // The picture dialog closes right after the camera is started; the photo comes
                // back through onActivityResult.
                ImageUtils.takePicture(this);
                dismissPictureDialog();
                break;
            case R.id.cancel:
                Analytics.trackEvent(AddRecordActivity.this,
                        "addRecord_photo_cancel", "记一笔-拍照取消");
                dismissPictureDialog();
                break;
        }
    }

    /**
     * Builds the books popup once. The adapter's item count at that moment decides the height: a
     * fixed 255 dp above six books, content height otherwise.
     */
    private void showBooksPopup() {
        if (booksPopup == null) {
            View root = LayoutInflater.from(this).inflate(R.layout.pop_books_type_select, null);
            RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.rv_account_books_list);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(booksAdapter);
            if (booksAdapter.getItemCount() > 6) {
                booksPopup = new PopupWindow(root,
                        Utility2.dpToPx(asContext(), 166),
                        Utility2.dpToPx(asContext(), 255),
                        true);
            } else {
                booksPopup = new PopupWindow(root,
                        Utility2.dpToPx(asContext(), 166),
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        true);
            }
            booksPopup.setTouchable(true);
            booksPopup.setOutsideTouchable(true);
            // A non-null background drawable is what lets PopupWindow dismiss on outside touches
            // on older Android versions.
            booksPopup.setBackgroundDrawable(new BitmapDrawable((Bitmap) null));
            booksPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // The arrow rotates back 100 ms after the popup closes.
                    JZApp.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ViewFinder.findViewCached(rootView, R.id.show_book_type).animate().rotation(0).start();
                        }
                    }, 100);
                }
            });
        }
    }

    /**
     * Validates in this order: fund account, bill type, members (for personal books), then amount.
     * The first failure shows a toast and returns without saving.
     */
    private void saveCharge() {
        if (charge != null) {
            if (charge.getFundAccount() == null) {
                showToastDebounced("请选择资金账户");
            } else if (charge.getBillId() == null) {
                showToastDebounced("请选择收支类型");
            } else {
                AccountBook book = JZApp.getCurrentUser().getUserExtra().getAccountBook();
                // The user's current book, not charge.getBooksId(), decides the shared-book
                // handling and the book id that is saved.
                if (book.isShareBook()) {
                    // 共享账本不设置成员信息
                    charge.setMemberCharges(null);
                } else {
                    if (charge.getMemberCharges() == null || charge.getMemberCharges().size() == 0) {
                        showToastDebounced("请选择成员");
                        return;
                    }
                }
                NumInputView moneyEdit = ViewFinder.findViewCached(rootView, R.id.account_money);
                try {
                    // The amount text is parsed as a double. Empty or non-numeric text throws and
                    // is reported as an invalid amount, zero is also invalid, and negative values
                    // get their own message.
                    double money = Double.valueOf(moneyEdit.getText().toString());
                    if (money > 0) {
                        charge.setMoney(money);
                    } else if (money == 0) {
                        showToastDebounced("请输入有效的金额");
                        return;
                    } else {
                        showToastDebounced("金额不能为负数哦");
                        return;
                    }
                } catch (Exception e) {
                    showToastDebounced("请输入有效的金额");
                    return;
                }
                EditText memoBox = ViewFinder.findViewCached(rootView, R.id.account_memo);
                charge.setMemo(memoBox.getText().toString());
                if (charge.getUser() == null) {
                    charge.setUser(JZApp.getCurrentUser());
                }
                charge.setBooksId(book.getBooksId());
                // 添加个人账本记录
                if (!book.isShareBook()) {
                    // Personal records get type 0 and no type id. Shared-book records get type 6
                    // with the book id as type id, which loadChargeTypes reads back.
                    charge.setType(0);
                    charge.setTypeId(null);
                } else {
                    charge.setType(6);
                    charge.setTypeId(book.getBooksId());
                }
                if (!book.isShareBook()) {
                    // 个人账本按成员平均分摊金额
                    double perMoney = charge.getMoney() / charge.getMemberCharges().size();
                    for (MemberCharge memberCharge : charge.getMemberCharges()) {
                        memberCharge.setUserCharge(charge);
                        memberCharge.setMoney(perMoney);
                    }
                }
                // Only new records get a client add date; edits keep the one they already have.
                if (!modifyingCharge) {
                    charge.setClientAddDate(new Date());
                }

                if (!charge.getDetailTime().equals(lastDetailTime)) {
                    Analytics.trackEvent(AddRecordActivity.this,
                            "add_record_time_select", "记一笔日历-选时分");
                }

                // The returned flag must be positive to count as saved. On failure the screen
                // stays open with a toast so the user can try again.
                addDisposable(DaoManager2.getInstance().getLedgerDao()
                        .createChargeSync(getApplicationContext(), charge, true)
                        .compose(JZApp.workerThreadChange()).subscribe(new Consumer<Integer>() {
                            @Override
                            public void accept(Integer flag) throws Exception {
                                if (flag <= 0) {
                                    showToastDebounced("保存失败");
                                } else {
                                    // On success, the bus event carries 1 in edit mode and 0 in
                                    // add mode, image conversion starts, the charge is returned as
                                    // the result and the screen closes.
                                    JZApp.getEventBus().post(new ChargeSelection(charge, currentShowType == SHOW_TYPE_EDIT ? 1 : 0));
                                    ImageSyncService.startConvertImage(getApplicationContext());
                                    Intent intent = new Intent();
                                    intent.putExtra(RESULT_ADD_RECORD_KEY, charge);
                                    setResult(Activity.RESULT_OK, intent);
                                    finish();
                                    JZApp.onChargeSaved();
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                showToastDebounced("保存失败");
                                logger3.error("保存失败", throwable);
                            }
                        }));
            }
        }
    }

    // 选择记录类型（收入、支出）
    private void selectRecordType(int type) {
        // Type 0 highlights the income tab; any other value highlights the expense tab. Mode 1 is
        // left first, so the grid is back to normal before the types reload.
        TextView selectIn = ViewFinder.findViewCached(rootView, R.id.recordType_in);
        TextView selectOut = ViewFinder.findViewCached(rootView, R.id.recordType_out);
        // 退出管理模式
        if (chargeTypeAdapter.getMode() == 1) {
            chargeTypeAdapter.setMode(0);
            onChargeTypeSelected(null);
        }

        SkinConfig skinConfig = SkinManager.getInstance().getSkinConfig();
        int colorNormal = skinConfig.getColor("skin_color_text_third");
        int colorPressed = skinConfig.getColor("skin_color_text_second");
        Drawable drawableOutNor = skinConfig.getDrawable("skin_bg_title_tab_left_nor");
        Drawable drawableOutSel = skinConfig.getDrawable("skin_bg_title_tab_left_sel");
        Drawable drawableInNor = skinConfig.getDrawable("skin_bg_title_tab_right_nor");
        Drawable drawableInSel = skinConfig.getDrawable("skin_bg_title_tab_right_sel");

        // 选中状态的切换
        if (type == 0) {
            selectIn.setTextColor(colorNormal);
            selectOut.setTextColor(colorPressed);
            selectOut.setBackgroundDrawable(drawableOutNor);
            selectIn.setBackgroundDrawable(drawableInSel);
        } else {
            selectIn.setTextColor(colorPressed);
            selectOut.setTextColor(colorNormal);
            selectOut.setBackgroundDrawable(drawableOutSel);
            selectIn.setBackgroundDrawable(drawableInNor);
        }
        // 加载
        loadChargeTypes(type);
    }

    /**
     * After the base class handles the permission change, the whole charge is refreshed, so all
     * the loaders run again.
     */
    @Override
    public void onPermissionChanged(boolean isDenied) {
        super.onPermissionChanged(isDenied);
        if (charge != null) {
            refreshCharge();
        }
    }

    // 读取收支类型
    private void loadChargeTypes(final int type) {
        // The loading view stays visible until the bill types arrive or the load fails.
        ViewFinder.findViewCached(rootView, R.id.charge_loading).setVisibility(View.VISIBLE);
        User user = JZApp.getCurrentUser();
        String booksId;
        // Type 6 records keep their book id in typeId, and other records keep it in booksId.
        // Without a charge, the user's current book is used.
        if (charge != null) {
            booksId = charge.getType() == 6 ? charge.getTypeId() : charge.getBooksId();
        } else {
            booksId = user.getUserExtra().getAccountBook().getBooksId();
        }

        addDisposable(DaoManager2.getInstance().getUserBillTypeService().getBillTypes(this, user.getUserId(), booksId, type)
                .compose(JZApp.workerThreadChange())
                .subscribe(new Consumer<List<UserBillType>>() {
                    @Override
                    public void accept(final List<UserBillType> userBillTypes) throws Exception {
                        ViewFinder.findViewCached(rootView, R.id.charge_loading).setVisibility(View.GONE);
                        ViewFinder.findViewCached(rootView, R.id.charge_types).setVisibility(View.VISIBLE);
                        // The adapter is filled on a later main-thread pass through rootView.post,
                        // after the visibility changes above.
                        rootView.post(new Runnable() {
                            @Override
                            public void run() {
                                showChargeTypes(userBillTypes, type);
                            }
                        });
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        ViewFinder.findViewCached(rootView, R.id.charge_loading).setVisibility(View.GONE);
                        showToastDebounced("读取类型失败！");
                        logger3.error("loadUserBill failed!", throwable);
                    }
                }));
    }

    /**
     * Replaces the adapter items and then decides which item is selected.
     */
    private void showChargeTypes(List<UserBillType> billTypes, int type) {
        if (charge != null) {
            chargeTypeAdapter.setItems(billTypes, false);
            chargeTypeAdapter.setCategoryType(type);
            UserBillType userBillType = charge.getUserBillType();
            // If there is no saved type, or it belongs to the other category, the first item is
            // selected. If the list has one item or fewer, nothing is selected (-1).
            if (userBillType == null || userBillType.getType() != type) {
                chargeTypeAdapter.setSelectedPosition(chargeTypeAdapter.getItemCount() <= 1 ? -1 : 0);
            } else {
                // A saved type that is missing from the list is still applied directly, so the
                // header and the charge keep it.
                if (!chargeTypeAdapter.selectBillType(userBillType)) {
                    applyChargeType(new BillTypeHolder(userBillType));
                }
            }
        }
    }

    /**
     * removeOnGlobalLayoutListener exists from API 16, so the listener is removed only there. Open
     * dialogs and the popup are dismissed so they do not outlive the activity's window.
     */
    @Override
    protected void onDestroy() {
        if (layoutListener != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                rootView.getViewTreeObserver()
                        .removeOnGlobalLayoutListener(layoutListener);
            }
        }
        dismissPopups();
        super.onDestroy();
    }

    /**
     * Creates the dialog lazily; its list arrives from showFundAccounts when loadFundAccounts
     * returns.
     */
    private void showFundPicker() { // 显示资金账户选择器
        if (fundPicker == null) {
            fundPicker = new FundAccountDialog(this, this);
        }
        fundPicker.show();
    }

    /**
     * Dismisses whichever of the fund, date and picture dialogs and the books popup are showing.
     */
    private void dismissPopups() {
        if (fundPicker != null && fundPicker.isShowing()) {
            fundPicker.dismiss();
        }
        if (datePicker != null && datePicker.isShowing()) {
            datePicker.dismiss();
        }
        if (pictureDialog != null && pictureDialog.isShowing()) {
            pictureDialog.dismiss();
        }
        if (booksPopup != null && booksPopup.isShowing()) {
            booksPopup.dismiss();
        }
    }

    /**
     * The detail time is split on its colon; for example, "08:30" gives 8 and 30 for the picker.
     * Without a date or time the picker keeps its own state, and only lastDetailTime is set to
     * now.
     */
    @SuppressLint("SimpleDateFormat")
    private void showDatePicker() {
        if (charge != null) {
            if (datePicker == null) {
                datePicker = new DetailTimePickerDialog(this, this);
            }
            if (charge.getDate() == null || charge.getDetailTime() == null) {
                lastDetailTime = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
            } else {
                String[] m = charge.getDetailTime().split(":");
                lastDetailTime = m[0] + ":" + m[1];
                datePicker.setDateTime(charge.getDate(), Integer.valueOf(m[0]), Integer.valueOf(m[1]));
            }
            datePicker.show();
        }
    }

    /**
     * Keeps the colour's red, green and blue and sets alpha to 255, or to 127 for one particular
     * external skin. For example, 0xFF3366CC becomes 0x7F3366CC under that skin.
     */
    public int getThemeColor(int color) {
        SkinManager skinManager = SkinManager.getInstance();
        int argb = 255;
        if (skinManager.isExternalSkin() && "skinSky".equals(skinManager.getSkinConfig().getString("app_name"))) {
            argb = 127;
        }
        return Color.argb(argb, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Updates the type name and amount colour for the chosen type. It then stores the type on the
     * charge, null included, and scrolls the grid to the adapter's selection.
     */
    private void applyChargeType(BillTypeHolder holder) {
        // 显示类别，如“餐费”
        UserBillType billType = holder.getBillType();
        TextView typeName = ViewFinder.findViewCached(rootView, R.id.type_name);
        if (billType != null) {
            // The colour animation runs only when the view is attached, laid out and visible;
            // before that, the background is set directly.
            if (typeName.getWindowToken() != null
                    && ViewCompat.isLaidOut(typeName) && typeName.isShown()) {
                String selectedColor = chargeTypeAdapter.getSelectedColor();
                // The animation starts from the adapter's selected colour, or card_1 when none is
                // set, and ends at the new type's colour after getThemeColor.
                int start = TextUtils.isEmpty(selectedColor) ?
                        ContextCompat.getColor(getApplicationContext(), R.color.card_1) : Utility2.parseColorSafe(selectedColor);
                typeName.setText(billType.getName());
                int end = Utility2.parseColorSafe(billType.getColor());
                updateChargeTypeMoney(start, getThemeColor(end));
            } else {
                typeName.setText(billType.getName());
                ViewFinder.findViewCached(rootView, R.id.charge_type_money).setBackgroundColor(getThemeColor(Utility2.parseColorSafe(billType.getColor())));
            }
            // Picking a type outside mode 1 brings the keypad back for entering the amount.
            if (chargeTypeAdapter.getMode() != 1) {
                showKeyboard();
            }
        } else {
            typeName.setText("");
        }
        if (charge != null) {
            charge.setUserBillType(billType);
            // The cast works because the grid uses GridLayoutManager, which extends
            // LinearLayoutManager.
            LinearLayoutManager layoutManager = (LinearLayoutManager) ((RecyclerView) ViewFinder
                    .findViewCached(rootView, R.id.charge_types)).getLayoutManager();
            layoutManager.scrollToPosition(chargeTypeAdapter.getSelectedPosition());
        }
    }

    /**
     * position 0 puts the event's account on the charge. Every such event reloads the account list
     * so the picker shows current data.
     */
    private void onFundAccountEvent(FundAccountSelection event) {
        if (charge != null) {
            if (event.position == 0) {
                charge.setFundAccount(event.account);
            }
            loadFundAccounts();
        }
    }

    /**
     * Events for the other category are ignored. position 0 passes the single type to setItems
     * with true, instead of the false used for full loads, and selects it. Other positions reload
     * the current category.
     */
    private void onBillTypeEvent(BillTypeSelection event) {
        if (event.billType == null || event.billType.getType() != chargeTypeAdapter.getCategoryType()) {
            return;
        }
        if (event.position == 0) {
            List<UserBillType> insertedItems = new ArrayList<>(1);
            insertedItems.add(event.billType);
            chargeTypeAdapter.setItems(insertedItems, true);
            chargeTypeAdapter.selectBillType(event.billType);
        } else {
            loadChargeTypes(chargeTypeAdapter.getCategoryType());
        }
    }

    /**
     * Only events marked mine reload fund accounts, members and books; bill types are not reloaded
     * here.
     */
    private void onChargeEvent(UserEntry chargeEvent) {
        if (chargeEvent.mine && charge != null) {
            // 加载资金账户
            loadFundAccounts();
            // 读取成员
            loadMembers();
            loadAccountBooks();
        }
    }

    /**
     * eventType 2 moves the charge to the user's current book and clears its bill type. It also
     * closes the popup, updates the title and reloads type 1, the value the expense tab selects.
     */
    private void onBooksEvent(BooksChangedEvent event) {
        AccountBook book = JZApp.getCurrentUser().getUserExtra().getAccountBook();
        if (event.eventType == 2) {
            charge.setBooksId(book.getBooksId());
            charge.setUserBillType(null);
            if (booksPopup != null && booksPopup.isShowing()) {
                booksPopup.dismiss();
            }
            ((TextView)ViewFinder.findViewCached(rootView, R.id.books_type)).setText(book.getName());
            loadChargeTypes(1);
        }
    }

    /**
     * Mode 1 collapses the sheet, relabels the button 完成, stores the current bottom padding in the
     * grid's tag and shrinks that padding to the top padding. Mode 0 expands the sheet, relabels
     * the button 管理 and reapplies the adapter's selected type.
     */
    private void onChargeTypeSelected(ChargeTypeSelectedEvent event) {
        Utility2.hideKeyboard(rootView);
        TextView manageView = ViewFinder.findViewCached(rootView, R.id.account_edit_finish);
        RecyclerView chargeTypes = ViewFinder.findViewCached(rootView, R.id.charge_types);

        if (chargeTypeAdapter.getMode() == 1) {
            bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            manageView.setText("完成");
            chargeTypes.setTag(chargeTypes.getPaddingBottom());
            chargeTypes.setPadding(chargeTypes.getPaddingLeft(), chargeTypes.getPaddingTop(),
                    chargeTypes.getPaddingRight(), chargeTypes.getPaddingTop());
        } else {
            bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
            manageView.setText("管理");
            // 恢复进入管理模式前保存的底部边距
            if (chargeTypes.getTag() != null) {
                int padding = (int)chargeTypes.getTag();
                chargeTypes.setPadding(chargeTypes.getPaddingLeft(), chargeTypes.getPaddingTop(),
                        chargeTypes.getPaddingRight(), padding);
            }
        }
        if (chargeTypeAdapter.getMode() == 0) {
            applyChargeType(new BillTypeHolder(chargeTypeAdapter.getSelectedBillType()));
        }
    }

    /**
     * Saves a picked or captured image under a new UUID key in the app's image directory, on the
     * image thread. imageSaving blocks keypad saves until success or failure clears it.
     */
    private void uploadImage(@Nullable Observable<OptionalValue<String>> imageRx) {
        if (charge != null && imageRx != null) {
            showToastDebounced("存储图片中，请稍后...");
            showProgressDialog();
            final String key = UUID.randomUUID().toString();
            final File tempDir = ImageUtils.getImageDir(getApplicationContext());
            imageSaving = true;

            imageRx
                    .map(new Function<OptionalValue<String>, String>() {
                        @Override
                        public String apply(OptionalValue<String> stringOptionalValue) throws Exception {
                            // An absent path is passed on to saveImage as an empty string.
                            return ImageUtils.saveImage(stringOptionalValue.isPresent()
                                    ? stringOptionalValue.get() : "", tempDir, key);
                        }
                    })
                    .compose(JZApp.imageThreadChange())
                    .subscribe(new Consumer<String>() {
                        @Override
                        public void accept(String path) throws Exception {
                            Bitmap.CompressFormat format = ImageUtils.IMAGE_FORMAT;
                            // The charge stores full and thumbnail names derived from the key and
                            // ImageUtils.IMAGE_FORMAT, not the path that saveImage returned.
                            charge.setImgUrl(ImageUtils.getImageName(key, format, false));
                            charge.setImgThumbUrl(ImageUtils.getImageName(key, format, true));
                            refreshCharge2();
                            imageSaving = false;
                            dismissProgressDialog();
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            imageSaving = false;
                            dismissProgressDialog();
                            showToastDebounced("获取图片失败！");
                            Logger logger = new Logger();
                            logger.error("获取图片失败！", throwable);
                        }
                    });
        }
    }

    /**
     * Does nothing when the dialog was never built or is not showing.
     */
    private void dismissPictureDialog() {
        if (pictureDialog != null && pictureDialog.isShowing()) {
            pictureDialog.dismiss();
        }
    }

    /**
     * Built once with the album, camera and cancel buttons routed to onClick, then reused.
     */
    private void showPictureDialog() {
        if (pictureDialog == null) {
            BaseBottomSheetDialog dialog = new BaseBottomSheetDialog(this);
            dialog.setContentView(R.layout.view_account_picture_taker);
            dialog.findViewById(R.id.from_album).setOnClickListener(this);
            dialog.findViewById(R.id.take_picture).setOnClickListener(this);
            dialog.findViewById(R.id.cancel).setOnClickListener(this);
            pictureDialog = dialog;
        }
        if (!pictureDialog.isShowing()) {
            pictureDialog.show();
        }
    }

    /**
     * From Android 6 the read-storage permission is checked at runtime. On older versions the
     * album opens directly.
     */
    private void pickFromAlbum() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {

                // Once the attempts exceed MAX_PERMISSION_ATTEMPTS, or the system asks for a
                // rationale, a dialog explains the need. Its button opens app settings past the
                // limit and requests the permission again otherwise.
                if (storagePermissionAttempts > MAX_PERMISSION_ATTEMPTS ||
                        ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    (new CommonAlertDialog(this)).setMessage("请授予读取存储卡权限，不然无法读取相册图片").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (storagePermissionAttempts > MAX_PERMISSION_ATTEMPTS) {
                                openAppSettings();
                            } else {
                                ActivityCompat.requestPermissions(AddRecordActivity.this,
                                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        REQUEST_STORAGE_PERMISSION);
                            }
                        }
                    })
                            .show();
                } else {
                    // After "don't ask again" a request is denied at once, and
                    // onRequestPermissionsResult calls back here, so this counter is what ends the
                    // loop. Six direct requests raise it to 6, which is over 5, and the next pass
                    // shows the settings dialog.
                    storagePermissionAttempts++;
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
                }
                return;
            }
        }
        ImageUtils.openAlbum(this);
        dismissPictureDialog();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first result, read storage, decides. A denial goes back through pickFromAlbum
        // and its attempt count.
        if (requestCode == REQUEST_STORAGE_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // 同意读取权限
                ImageUtils.openAlbum(this);
                dismissPictureDialog();
            } else {
                pickFromAlbum();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Opens this app's details page in system settings, where the user can grant storage access by
     * hand.
     */
    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 拍照或相册选图返回
        if (requestCode == 529 || requestCode == 528) {
            // Only RESULT_OK is handled. ImageUtils.handleResult turns the result into a file-name
            // stream for uploadImage.
            if (resultCode == Activity.RESULT_OK) {
                Observable<OptionalValue<String>> filename = ImageUtils
                        .handleResult(getApplicationContext(), requestCode, resultCode, data);
                uploadImage(filename);
            }
        } else if (requestCode == REQUEST_ACCOUNT_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                if (charge == null) {
                    return;
                }
                // An empty name means the image was removed, so both URLs are cleared. Otherwise
                // the extension is dropped and the names are rebuilt; for example, "k1.png" gives
                // key "k1".
                String uuid = data.getStringExtra("RESULT_IMAGE_NAME");
                if (TextUtils.isEmpty(uuid)) {
                    charge.setImgThumbUrl(null);
                    charge.setImgUrl(null);
                } else {
                    String key = uuid.substring(0, uuid.lastIndexOf("."));
                    Bitmap.CompressFormat format = ImageUtils.IMAGE_FORMAT;
                    charge.setImgUrl(ImageUtils.getImageName(key, format, false));
                    charge.setImgThumbUrl(ImageUtils.getImageName(key, format, true));
                }
                refreshCharge2();
            }
        } else if (requestCode == REQUEST_BILL_TYPE) {
            if (resultCode == Activity.RESULT_OK) {
                UserBillType billType = data.getParcelableExtra("RESULT_USER_BILL");
                // Replaces the matching adapter item with the returned bill type.
                chargeTypeAdapter.updateItem(billType);
            }
        }
        // super.onActivityResult runs for every request code, including the ones handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface ShowType {}

    private void createShortcutPrompt() {
        // The flag is written before the dialog shows, so the prompt appears once whether the user
        // accepts or cancels.
        if (!Utility2.getBoolean(this, "SP_CREATE_SHORT_CUT", false)) {
            Utility2.saveBoolean(this, "SP_CREATE_SHORT_CUT", true);
            new CommonAlertDialog(this).setMessage("创建桌面快捷图标，可实现2秒记账，是否创建？")
                    .setPositiveButton("创建", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Sends the launcher install-shortcut broadcast with duplicate set to
                            // false. Tapping the icon starts StartActivity with a jump URI
                            // pointing to this screen.
                            Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
                            shortcut.putExtra("duplicate", false);
                            shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, "记一笔");

                            Intent.ShortcutIconResource icon = Intent.ShortcutIconResource
                                    .fromContext(getApplicationContext(), R.mipmap.ic_launcher);
                            shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
                            Intent clickIntent = new Intent(getApplicationContext(), StartActivity.class);
                            clickIntent.setData(Utility2.buildJumpUri(AddRecordActivity.class, null));
                            shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, clickIntent);
                            sendBroadcast(shortcut);
                        }
                    }).setNegativeButton("取消", null).show();
        }
    }
}

/*
 * Drives the home ledger screen: a paged list of charges, the month income and spending header, a
 * pill that shows a budget, a month balance or a shared-book member count, a set of floating
 * buttons, and a pull-down gesture that opens the add-record screen. Charges flow from
 * loadMonthData through the statistics DAO and ChargeListRow.buildRows into showChargeList, which
 * fills the adapter; onLoadMore appends further pages from the adapter's last date. Events posted
 * on JZApp.getSettings() are dispatched by runtime type in onCreateView and trigger the matching
 * reloads. onActivityResult stores the returned charge in pendingRecord before reloading, so
 * scrollToPendingRecord can find it, scroll to it and open its edit or delete action.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Flowable;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatDelegate;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.AccountMainListAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.data.BudgetOutData;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.ChargeItemHolder;
import com.lormevio.accounting.data.ChargeListRow;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.dialog.BudgetRemindDialog;
import com.lormevio.accounting.model.BooksChangedEvent;
import com.lormevio.accounting.model.BudgetChangedEvent;
import com.lormevio.accounting.model.ChargeSelection;
import com.lormevio.accounting.model.LoadingStartEvent;
import com.lormevio.accounting.model.Marker;
import com.lormevio.accounting.model.TypeLabel;
import com.lormevio.accounting.model.UserEntry;
import com.lormevio.accounting.model.UserItem;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.ui.AnimatedCoinDrawable;
import com.lormevio.accounting.ui.DotsLoadingDrawable;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.ui.MainPullView;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.LoadMoreFooter;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.Utility2;
import com.skin.core.SkinConfig;
import com.skin.core.SkinManager;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class AccountFragment extends BaseFragment implements View.OnClickListener, LoadMoreFooter.LoadMoreListener {
    /**
     * Passed as the span argument of every getChargeList query, so the first page and each
     * load-more page ask for the same span.
     */
    private final static int DAY_SPAN = 7;

    /**
     * Both request codes are handled in onActivityResult, which maps the add code to 0 and the
     * edit code to 1 for PendingRecord.
     */
    private static final int REQUEST_ADD_RECORD = 0x111;
    private static final int REQUEST_EDIT_RECORD = REQUEST_ADD_RECORD + 1;
    private AccountMainListAdapter listAdapter;
    TextView dateText;

    /**
     * True while the add or edit screen is open; onChargeChanged skips reloading the list while it
     * is set, unless the selection position is 2. It is kept across recreation through
     * onSaveInstanceState.
     */
    private boolean toAddRecord = false;

    /**
     * Set when the add or edit screen returns OK; scrollToPendingRecord reads it after the list
     * reloads.
     */
    private PendingRecord pendingRecord = null;
    private Logger logger = new Logger("AccountFragment");

    FloatingActionButton moreButton;
    FloatingActionButton searchButton;
    FloatingActionButton scrollTopButton;

    /**
     * Vertical distance from the top of the pull view to the date header, measured after layout;
     * it is added to the list scroll offset to find the row that sits under the header.
     */
    private float headerOffset;
    /**
     * Row height used by the offset arithmetic in updateDateHeader, which treats every row as this
     * tall.
     */
    private float itemHeight;

    private final int pullThreshold = 200;
    private View rootView;

    /**
     * Compared with each new scroll offset so the adapter's selected row is cleared only when the
     * list has actually moved; the starting value of -1 makes the first event with a zero offset
     * count as a change.
     */
    private float lastOffset = -1f;//last visible scroll offset
    /**
     * Date last passed to loadMonthSummary; onListScrolled compares the visible row's date with it
     * to avoid requesting the same summary again.
     */
    private Date currentDate = null;

    private Animator.AnimatorListener collapseListener;
    private Animator.AnimatorListener expandListener;
    /**
     * Holds the one month-summary request in flight; loadMonthSummary disposes it before starting
     * another, so a slower earlier reply cannot overwrite the header after a newer one.
     */
    private io.reactivex.disposables.Disposable loadDisposable;
    /**
     * Limits the budget reminder dialog to one showing for the life of this fragment instance.
     */
    private boolean budgetDialogShown = false;
    /**
     * Set by onEventRefresh when the date header was visible as the books changed; onResume then
     * hides the header once and clears the flag.
     */
    private boolean refreshOnResume = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initViews must run before the loads below, because their callbacks use listAdapter,
        // dateText and the floating buttons it assigns.
        rootView = inflater.inflate(R.layout.fragment_main, container, false);

        initViews();
        if (savedInstanceState != null) {
            // Restores the add-in-progress flag, so a result arriving after recreation is still
            // treated as coming from the add or edit screen.
            toAddRecord = savedInstanceState.getBoolean("mIsToAddRecord");
        }

        // Fills the pill with the budget for a personal book or the member count for a shared one.
        refreshBookData();

        // A null date with load-more off replaces the whole list rather than appending to it.
        loadMonthData(null, false, false);
        // Summary for the current month; showBalance false leaves the pill text as the budget load
        // set it.
        loadMonthSummary(new Date(), false);

        // Subscribes to the app-wide event stream, registered through addDisposable; each event is
        // dispatched by its runtime type, and types not listed here are ignored.
        this.addDisposable(JZApp.getSettings()
                .toObservable()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) {
                        if (o instanceof ChargeSelection) {
                            onChargeChanged((ChargeSelection) o);
                        } else if (o instanceof ChargeItemHolder) {
                            onRecordEdit((ChargeItemHolder) o);
                        } else if (o instanceof BudgetChangedEvent) {
                            onRefresh((BudgetChangedEvent) o);
                        } else if (o instanceof UserEntry) {
                            onDataChanged((UserEntry) o);
                        } else if (o instanceof BooksChangedEvent) {
                            onEventRefresh((BooksChangedEvent) o);
                        } else if (o instanceof LoadingStartEvent) {
                            showLoading();
                        } else if (o instanceof UserItem) {
                            hideLoading();
                        } else if (o instanceof TypeLabel) {
                            // A type-label change only reloads the charge list; budgets and the
                            // summary are left as they are.
                            loadMonthData(null, false, false);
                        }
                    }
                }));
        return rootView;
    }

    final void showLoading() {
        // Swaps the divider for the loading row and starts a new dots drawable; hideLoading
        // reverses both and drops the drawable.
        ViewFinder.findViewCached(rootView, R.id.iv_divider).setVisibility(View.GONE);
        ViewFinder.findViewCached(rootView, R.id.ll_loading).setVisibility(View.VISIBLE);
        ImageView ivLoading = (ImageView) ViewFinder.findViewCached(rootView, R.id.iv_dataloading);
        // The skin config returns -1 when no color is set under this key, so the gray fallback
        // applies.
        int dotColor = SkinManager.getInstance().getSkinConfig().getColor("skin_color_data_loading");
        if (dotColor == -1) {   /* no skin color configured */
            dotColor = Color.LTGRAY;//default gray
        }
        DotsLoadingDrawable loadingDrawable = new DotsLoadingDrawable(dotColor);
        ivLoading.setImageDrawable(loadingDrawable);
        loadingDrawable.start();
    }

    private void refreshBookData() {
        // The pill shows the budget state for a personal book and the member count for a shared
        // book.
        if (!JZApp.loadCurrentUser().getUserExtra().isShareBook()) {
            loadBudgets();
        } else {
            loadShareMemberCount();
        }
    }

    private void loadShareMemberCount() {
        // Guards against being called for a personal book, where the pill must keep the budget
        // text.
        if (!JZApp.loadCurrentUser().getUserExtra().isShareBook()) {
            logger.d("loadShareMemberCount at not shareBook!!!");
            return;
        }

        String booksId = JZApp.loadCurrentUser().getUserExtra().getAccountBook().getBooksId();
        addDisposable(DaoManager2.getInstance()
                .getShareBooksMemberDao()
                .getShareMemberCount(getContext(), booksId)
                .compose(JZApp.<Integer>getSingleTransformer())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        // The subscriber is raw, so the count arrives as Object and is cast back
                        // to the Integer the DAO emits.
                        Integer cnt = (Integer) o;
                        showMemberCount(cnt);
                    }

                    private void showMemberCount(Integer count) {
                        TextView budgetTv = (TextView) ViewFinder.findViewCached(rootView, R.id.budget_msg);
                        SkinConfig config = SkinManager.getInstance().getSkinConfig();
                        // Uses the secondary text color, unlike showBudgetMsg, which uses the
                        // primary one; each value is applied only when the skin provides it.
                        int textColor = config.getColor("skin_color_text_second");
                        Drawable bg = config.getDrawable("skin_btn_full_round_corner");
                        if (textColor != -1) {
                            budgetTv.setTextColor(textColor);
                        }
                        if (bg != null) {
                            budgetTv.setBackgroundDrawable(bg);
                        }
                        // Shows the count followed by the person unit, for example 3 becomes "3人".
                        budgetTv.setText(String.format(Locale.getDefault(), "%d人", count));
                    }
                }));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Persists the add-in-progress flag so the request survives the fragment being recreated
        // while the add screen is open.
        outState.putBoolean("mIsToAddRecord", toAddRecord);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // Stops a pending summary reply so its callback does not update views that are being torn
        // down.
        if (loadDisposable != null && !loadDisposable.isDisposed()) {
            loadDisposable.dispose();
        }
        // Cancels image loads tagged with the adapter's tag string.
        Picasso.with(getContext()).cancelTag((Object) "AccountMainListAdapter");
        super.onDestroyView();
    }

    @Override
    protected void onLazyLoad() {
        super.onLazyLoad();
        // The cached listeners capture a tint when they are built, so clearing them here makes the
        // next expand or collapse rebuild them with the current skin colors.
        collapseListener = null;
        expandListener = null;
        ImageView ivLoading = (ImageView) ViewFinder.findViewCached(rootView, R.id.iv_dataloading);
        // The drawable is null after hideLoading, so the null check below covers the case where no
        // loading is shown.
        DotsLoadingDrawable loadingDrawable = ((DotsLoadingDrawable) ivLoading.getDrawable());
        if (ivLoading.getVisibility() == View.VISIBLE && loadingDrawable != null) {
            int dotColor = SkinManager.getInstance().getSkinConfig().getColor("skin_color_data_loading");
            if (dotColor != -1) {
                loadingDrawable.setDotColor(dotColor);
            }
        }

        // Re-applies skin tints and title padding, as the skin or status bar state may have
        // changed while the fragment was out of view.
        updateFabTint();
        updateTitlePadding();
    }

    private void updateTitlePadding() {
        final View title = ViewFinder.findViewCached(rootView, R.id.title);
        // When the activity tints the status bar the title is padded by the status bar height so
        // its content sits below the bar; otherwise the padding is reset to zero.
        boolean tintStatusBar = ((BaseActivity) getActivity()).isStatusBarTinted();
        if (tintStatusBar) {
            // Padding is applied through post so it runs on the title's message queue rather than
            // during the current call.
            title.post(new Runnable() {
                @Override
                public void run() {
                    title.setPadding(0, Utility2.getStatusBarHeight(getContext()), 0, 0);
                }
            });
        } else {
            title.post(new Runnable() {
                @Override
                public void run() {
                    title.setPadding(0, 0, 0, 0);
                }
            });
        }
    }

    private void initViews() {
        updateTitlePadding();
        // Views are looked up through ViewFinder's cache; later methods repeat the same lookups
        // instead of keeping fields.
        final ListView listView = (ListView) ViewFinder.findViewCached(rootView, R.id.account_list);
        final ImageView ivAddBill = (ImageView) ViewFinder.findViewCached(rootView, R.id.take_account);
        final AnimatedCoinDrawable coinDrawable = new AnimatedCoinDrawable();
        ivAddBill.setImageDrawable(coinDrawable);

        TextView tvBudget = (TextView) ViewFinder.findViewCached(rootView, R.id.budget_msg);
        tvBudget.setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.account_books).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.btn_float_search).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.btn_float_scroll_up).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.btn_float_more).setOnClickListener(this);

        dateText = (TextView) rootView.findViewById(R.id.btn_date_time);
        moreButton = (FloatingActionButton) rootView.findViewById(R.id.btn_float_more);
        searchButton = (FloatingActionButton) rootView.findViewById(R.id.btn_float_search);
        scrollTopButton = (FloatingActionButton) rootView.findViewById(R.id.btn_float_scroll_up);
        // Read once here; updateDateHeader depends on every list row having this height.
        itemHeight = getResources().getDimension(R.dimen.charge_flow_item_height);

        ivAddBill.setOnClickListener(this);
        rootView.findViewById(R.id.calendar_container).setOnClickListener(this);
        listAdapter = new AccountMainListAdapter(getContext());
        // The adapter calls onLoadMore when it needs the next page.
        listAdapter.setLoadMoreListener(this);
        listView.setAdapter(listAdapter);

        updateDayOfMonth();
        // A scroll state change refreshes the budget or month summary; every scroll event updates
        // the date header and the floating buttons.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                onListScrolled(view);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                updateDateHeader(view, firstVisibleItem);
            }
        });

        // Measures the empty image and stores its base height in its tag, which setPullOffset
        // reads.
        updateEmptyListHeight();
        final ImageView emptyListView = (ImageView) ViewFinder.findViewCached(rootView, R.id.empty_list_main);
        final MainPullView pullView = (MainPullView) ViewFinder.findViewCached(rootView, R.id.account_content);
        pullView.setPullListener(new MainPullView.PullListener() {
            @Override
            public void onDragStart() {
                // Resets any stretch left from an earlier drag before the coin animation starts.
                setPullOffset(0);
                coinDrawable.start();
            }

            @Override
            public void onPull(float dragY) {
                // The empty image is stretched only when the list is empty; with charges the drag
                // still runs the coin but changes no height.
                if (emptyListView.getVisibility() == View.VISIBLE) {
                    setPullOffset((int) dragY);
                }
            }

            @Override
            public void onRelease(boolean shouldTrigger) {
                setPullOffset(0);
                coinDrawable.stop();
                // A release past the gesture's threshold simulates a tap on the add button, so the
                // same path runs as for a real tap: analytics, startActivityForResult and setting
                // toAddRecord.
                if (shouldTrigger) {
                    Analytics.trackEvent(JZApp.getAppContext(), "pull_add_record", "下拉记一笔");
                    // callOnClick exists only from API 15, so older devices use performClick
                    // instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        ViewFinder.findViewCached(rootView, R.id.take_account).callOnClick();
                    } else {
                        ViewFinder.findViewCached(rootView, R.id.take_account).performClick();
                    }
                }
            }

            void setPullOffset(int offset) {
                // The tag holds the height measured by updateEmptyListHeight; for example a base
                // of 600 with a drag of 120 gives 720, and a release resets it to 600. If no
                // height has been stored yet, a measurement is requested instead.
                if (emptyListView.getTag() != null) {
                    int h = (int) emptyListView.getTag();
                    ViewGroup.LayoutParams lp = emptyListView.getLayoutParams();
                    lp.height = h + offset;
                    emptyListView.setLayoutParams(lp);
                } else {
                    updateEmptyListHeight();
                }
            }
        });

        updateBookIcon();
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        // getTop returns its laid-out value only after layout, so the header offset is taken in a
        // posted task.
        listView.post(new Runnable() {
            @Override
            public void run() {
                // This offset lets updateDateHeader compute which row lies behind the date header.
                headerOffset = dateText.getTop() - pullView.getTop();
            }
        });
        updateFabTint();
    }

    private void updateFabTint() {
        SkinConfig config = SkinManager.getInstance().getSkinConfig();
        ColorStateList primaryCl = config.getColorStateList("skin_color_float_btn_primary");
        ColorStateList secondCl = config.getColorStateList("skin_color_float_btn_second");
        if (primaryCl != null) {
            // The more button uses the secondary tint while the buttons are expanded, that is when
            // the scroll-to-top button is visible, and the primary tint when collapsed, matching
            // what the expand and collapse listeners apply.
            moreButton.setBackgroundTintList(scrollTopButton.getVisibility() != View.VISIBLE ? primaryCl : secondCl);
            searchButton.setBackgroundTintList(primaryCl);
            scrollTopButton.setBackgroundTintList(primaryCl);
        } else {
            // Without a skin value the bundled color lists are used, with the same primary and
            // secondary rule.
            ColorStateList priccl = ContextCompat.getColorStateList(getContext(), R.color.skin_color_float_btn_primary);
            ColorStateList seccl = ContextCompat.getColorStateList(getContext(), R.color.skin_color_float_btn_second);
            moreButton.setBackgroundTintList(scrollTopButton.getVisibility() != View.VISIBLE ? priccl : seccl);
            searchButton.setBackgroundTintList(priccl);
            scrollTopButton.setBackgroundTintList(priccl);
        }
    }

    /**
     * 更新 收起按钮
     */
    private void updateDateHeader(AbsListView view, int firstVisibleItem) {
        // The first child is the topmost visible row; with no child the list is empty and the
        // header is hidden in the else branch.
        View v = view.getChildAt(0);
        if (v != null) {
            // Estimates pixels scrolled from the top, assuming uniform rows; for example first
            // visible item 3, item height 100 and a child top of -40 give 340. The int cast drops
            // any fraction.
            float offset = (int)(firstVisibleItem * itemHeight - v.getTop());
            // Any movement clears the adapter's selected row, and the new offset is recorded for
            // the next comparison.
            if(lastOffset!=offset){
                listAdapter.selectItem(-1);
                lastOffset=offset;
            }
            // When the first row is within 10 pixels of the top padding the list is treated as at
            // the top and the header and buttons are hidden; otherwise they are shown if the more
            // button is not already visible.
            if (firstVisibleItem == 0 && v.getTop() <= view.getPaddingTop()+10) {
                animateTitleVisibility(false);
            } else if (ViewFinder.findViewCached(rootView, R.id.btn_float_more).getVisibility() != View.VISIBLE) {
                animateTitleVisibility(true);
            }

            // Adding the header offset and half the difference between header and row heights
            // finds the row behind the header's middle; with offset 340, header offset 20, header
            // height 60 and row height 100 this gives 360 - 20 = 340, so row 3.
            float offset2 = offset + headerOffset;
            float centerOffset = offset2 + (dateText.getHeight() - itemHeight) / 2;
            int centerPosition = (int) (centerOffset / itemHeight);

            List<ChargeListRow> items = listAdapter.getItems();
            if (centerPosition >= 0 && centerPosition < items.size()) {
                Date date;
                // For a row of type 0 the date is read from the row after it instead.
                if (items.get(centerPosition).type == 0) {
                    date = items.get(centerPosition + 1).charge.getBillDate();
                } else {
                    date = items.get(centerPosition).charge.getBillDate();
                }
                Date curDate = (Date) dateText.getTag();
                // The tag caches the Date on show, so the text is reformatted only when the day
                // actually changes.
                if (curDate == null || date.getTime() != curDate.getTime()) {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    dateText.setText(format.format(date));
                    dateText.setTag(date);
                }
            }
        }else{//it means no item in List
            animateTitleVisibility(false);
        }
    }

    private void onListScrolled(AbsListView view) {
        // Shared books skip this, so their pill keeps the member count.
        if (!JZApp.loadCurrentUser().getUserExtra().isShareBook()) {
            int first = view.getFirstVisiblePosition();
            boolean atTop = first == 0;
            // Returning to the top reloads budgets, which replaces the month balance text with the
            // budget text.
            if (atTop) {
                loadBudgets();
            }

            List<ChargeListRow> items = listAdapter.getItems();
            if (first >= 0 && first < items.size()) {
                // Rows of type 0 are stepped over to reach the next row's charge and date.
                if (items.get(first).type == 0) {
                    first++;
                }
                ChargeItemData charge = items.get(first).charge;
                // The != compares Date references, so the summary reloads whenever the row
                // supplies a different Date object than the one last passed; away from the top it
                // also shows the month balance in the pill.
                if (charge != null && charge.getBillDate() != currentDate) {
                    loadMonthSummary(charge.getBillDate(), !atTop);
                }
            }
        }
    }


    private void updateBookIcon() {
        JZImageView accountBooks = (JZImageView) ViewFinder.findViewCached(rootView, R.id.account_books);
        UserExtra userExtra = JZApp.loadCurrentUser().getUserExtra();
        // The parent type indexes the icon array; a value outside it falls back to the first icon.
        int parent = userExtra.getAccountBook().getParentType();
        String[] icons = getResources().getStringArray(R.array.bookParentIcon);
        if (parent < 0 || parent >= icons.length) {
            parent = 0;
        }
        String icon = icons[parent];
        String curColor = userExtra.getAccountBook().getColor();

        // An empty color leaves the icon as it was; a comma-separated color uses only its first
        // entry.
        if (!TextUtils.isEmpty(curColor)) {
            int color = curColor.contains(",") ? Color.parseColor(curColor.split(",")[0]) : Color.parseColor(curColor);
            accountBooks.setImageState(new JZImageView.ImageStateBuilder().setIcon(icon).setColor(color));
        }
    }

    private void updateDayOfMonth() {
        TextView calendar = (TextView) ViewFinder.findViewCached(rootView, R.id.calendar);
        int date = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // Pads single-digit days, so 7 is shown as "07".
        calendar.setText(date <= 9 ? "0" + date : date + "");
    }


    private void showBudgetMsg(BudgetOutData data) {
        TextView budgetTv = (TextView) ViewFinder.findViewCached(rootView, R.id.budget_msg);
        SkinConfig config = SkinManager.getInstance().getSkinConfig();
        // Each skin value is applied only if present; -1 and null mean the skin does not set it.
        int textColor = config.getColor("skin_color_text_primary");
        Drawable btnBg = config.getDrawable("skin_btn_full_round_corner");
        if (textColor != -1) {
            budgetTv.setTextColor(textColor);
        }
        if (btnBg != null) {
            budgetTv.setBackgroundDrawable(btnBg);
        }
        DecimalFormat format = new DecimalFormat("0.00");
        // A null budget shows the add-budget prompt; onClick compares the pill text with this
        // exact string to open the add-budget screen.
        if (data == null) {
            budgetTv.setText("添加预算");
        } else {
            double outMoney = data.outMoney;
            double budgetMoney = data.budget.getBudgetMoney();
            // Positive or zero is money left, negative is overspending; for example budget 1000
            // and spending 1250 give -250, shown as "超支 250.00".
            double diff = budgetMoney - outMoney;
            String budgetMsg;
            if (diff >= 0.0) {
                budgetMsg = "剩余 " + format.format(Math.abs(diff));
            } else {
                budgetMsg = "超支 " + format.format(Math.abs(diff));
            }
            budgetTv.setText(budgetMsg);
        }


    }

    private void onChargeChanged(ChargeSelection selection) {
        // While the add screen is open the list reload is skipped, unless the selection position
        // is 2; budgets and the current month summary are always reloaded here.
        if (!toAddRecord || selection.position == 2) {
            loadMonthData(null, false, false);
        }
        if (!JZApp.loadCurrentUser().getUserExtra().isShareBook()) {
            loadBudgets();
        }
        loadMonthSummary(new Date(), false);
    }


    @Override
    public boolean onLoadMore() {
        loadMonthData(listAdapter.getLastDate(), true, false);
        return true;
    }

    /**
     * 加载数据
     */
    private void loadMonthData(final Date date, final boolean isLoadMore, final boolean toPendingRecord) {
        // The current user and active book id are read on each call, so a book switch takes effect
        // at the next load.
        User user = JZApp.loadCurrentUser();
        String booksId = user.getUserExtra().getAccountBook().getBooksId();
        addDisposable(DaoManager2.getInstance().getStatisticsDao()
                .getChargeList(getContext(), user, date, DAY_SPAN, booksId)
                .map(new Function<List<ChargeItemData>, List<ChargeListRow>>() {
                    @Override
                    public List<ChargeListRow> apply(List<ChargeItemData> list) throws Exception {
                        return toChargeRows(list);
                    }

                    private List<ChargeListRow> toChargeRows(List<ChargeItemData> list) {
                        return ChargeListRow.buildRows(list);
                    }
                })
                .compose(JZApp.<List<ChargeListRow>>getSingleTransformer())
                .subscribe(new Consumer<List<ChargeListRow>>() {
                    @Override
                    public void accept(List<ChargeListRow> chargeItemData) throws Exception {
                        handleChargeRows(chargeItemData);
                    }

                    private void handleChargeRows(List<ChargeListRow> chargeItemData) {
                        // An empty result on a first load shows the empty view; on a load-more it
                        // only turns off further paging and the loading footer.
                        if (chargeItemData == null || chargeItemData.size() == 0) {
                            if (!isLoadMore)
                                showChargeList(null, false, toPendingRecord);//no data -> show special view
                            else {
                                listAdapter.setHasMore(false);
                                listAdapter.setLoadingMore(false);
                            }
                        } else {
                            showChargeList(chargeItemData, isLoadMore, toPendingRecord);
                        }
                    }
                }));
    }

    /**
     * 更新 空列表的高度，以便填满 整个列表页
     */
    private void updateEmptyListHeight() {
        final ImageView takeAccount = (ImageView) ViewFinder.findViewCached(rootView, R.id.take_account);
        final ImageView emptyImgV = (ImageView) ViewFinder.findViewCached(rootView, R.id.empty_list_main);
        emptyImgV.post(new Runnable() {
            @Override
            public void run() {
                Drawable drawable = emptyImgV.getDrawable();
                if (drawable != null) {
                    // Scales the image's intrinsic aspect ratio to the view width and adds half
                    // the add button's height plus one; for example a 400 by 200 image in a
                    // 1000-wide view with an 80-high button gives 500 + 40 + 1 = 541.
                    int calH = (int) ((float) drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth() * emptyImgV.getWidth());
                    ViewGroup.LayoutParams lp = emptyImgV.getLayoutParams();
                    lp.height = calH + takeAccount.getHeight() / 2 + 1;
                    emptyImgV.setLayoutParams(lp);
                    // The height is stored in the tag as the base that setPullOffset stretches
                    // from; with no drawable nothing changes and any old tag stays.
                    emptyImgV.setTag(lp.height);
                }
            }
        });
    }

    /**
     * 展示数据
     */
    private void showChargeList(List<ChargeListRow> chargeRows, boolean isLoadMore, boolean toPendingRecord) {
        ImageView emptyV = (ImageView) ViewFinder.findViewCached(rootView, R.id.empty_list_main);
        ListView listView = (ListView) ViewFinder.findViewCached(rootView, R.id.account_list);
        // Paging is switched off first; the data branch then turns the loading footer on while the
        // empty branch turns it off.
        listAdapter.setHasMore(false);
        if (chargeRows == null || chargeRows.size() == 0) {
            listAdapter.setLoadingMore(false);
            emptyV.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            updateEmptyListHeight();

            // Clearing the adapter keeps scroll and header code from reading stale rows while the
            // empty view is shown.
            listAdapter.setItems(null, false);
            if (dateText.getVisibility() == View.VISIBLE) {
                animateTitleVisibility(false);
            }
        } else {
            emptyV.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            listAdapter.setLoadingMore(true);
            // isLoadMore decides whether the rows are appended to the list or replace it.
            listAdapter.setItems(chargeRows, isLoadMore);
            // Both follow-ups are posted so they run after the list has laid out the new rows and
            // positions are valid.
            if (toPendingRecord) {
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollToPendingRecord();
                    }
                });
            } else {
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshListHeader();
                    }
                });
            }
        }

    }

    /**
     * 滚动到 刚添加的那条记录
     */
    private void scrollToPendingRecord() {
        if (pendingRecord != null) {
            final PendingRecord pending = pendingRecord;
            // A negative index means the charge is not in the loaded pages yet.
            final int index = listAdapter.indexOfCharge(pending.charge);
            if (index < 0) {
                // Loads the next page with the pending flag set, which brings control back here
                // after the append; this repeats until the charge is found or an empty page ends
                // the paging.
                loadMonthData(listAdapter.getLastDate(), true, true);
            } else {
                final ListView listView = (ListView) ViewFinder.findViewCached(rootView, R.id.account_list);
                // Leaves up to two rows above the record so it does not sit flush at the top.
                listView.setSelection(Math.max(0, index - 2));
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Request code 0 marks a newly added record, which gets the edit action;
                        // an edited record gets the delete action.
                        if (pending.requestCode == 0) {
                            listAdapter.showEditAt(index);
                        } else {
                            listAdapter.showDeleteAt(index);
                        }

                    }
                });
            }
        }
    }

    private void refreshListHeader() {

        ListView listView = (ListView) ViewFinder.findViewCached(rootView, R.id.account_list);
        // Re-runs the header update for the current position, as a reload does not fire a scroll
        // event.
        int first = listView.getFirstVisiblePosition();
        updateDateHeader(listView, first);
    }

    private boolean isAllBudget(Budget budget) {
        // A bill type equal to "all" marks the budget that sortBudgets moves ahead of the others
        // of its type.
        return budget.getBillType().equals("all");
    }

    /**
     * 加载账本预算信息
     */
    private void loadBudgets() {
        final Context context = getContext();
        // Returns when the fragment has no context.
        if (context == null) {
            return;
        }
        final User user = JZApp.loadCurrentUser();
        // Shared books show a member count instead, so budgets are not loaded.
        if (user.getUserExtra().isShareBook()) {
            return;
        }
        addDisposable(DaoManager2.getInstance().getBudgetDao()
                .getBudgets(context, user, user.getUserExtra().getCurBooksType(), new Date())
                .toFlowable()
                .flatMap(new Function<List<Budget>, Flowable<List<Budget>>>() {
                    @Override
                    public Flowable<List<Budget>> apply(List<Budget> budgets) throws Exception {
                        return sortBudgets(budgets);
                    }

                    /**
                     * 排序
                     */
                    private Flowable<List<Budget>> sortBudgets(List<Budget> budgets) {
                        // Positions are computed from the counts of each type seen so far: an
                        // "all" budget of type 0 moves to index 0, of type 1 to the first slot
                        // after the type-0 items, and of another type after both. For example
                        // food-0, all-0, all-1, food-1 end as all-0, food-0, all-1, food-1.
                        LinkedList<Budget> data = new LinkedList<>();
                        // An empty input passes through as an empty list.
                        if (budgets.size() > 0) {
                            int pCnt = 0;
                            int mCnt = 0;
                            for (Budget o : budgets) {
                                data.add(o);
                                // This is the element just added, the same one as o.
                                Budget budget = data.get(data.size() - 1);
                                if (budget.getType() == 0) {
                                    pCnt++;
                                    if (isAllBudget(budget)) {
                                        data.remove(budget);
                                        data.add(0, budget);
                                    }
                                } else if (budget.getType() == 1) {
                                    mCnt++;
                                    if (isAllBudget(budget)) {
                                        data.remove(budget);
                                        data.add(pCnt, budget);
                                    }
                                } else {
                                    if (isAllBudget(budget)) {
                                        data.remove(budget);
                                        data.add(pCnt + mCnt, budget);
                                    }
                                }
                            }
                        }
                        return Flowable.just(data);
                    }
                })
                .flatMap(new Function<List<Budget>, Flowable<Budget>>() {
                    @Override
                    public Flowable<Budget> apply(List<Budget> budgets) throws Exception {
                        return flattenBudgets(budgets);
                    }

                    /**
                     * 拆解为 预算项
                     */
                    private Flowable<Budget> flattenBudgets(List<Budget> budgets) {
                        // Emits each budget in the sorted order; the map that follows keeps that
                        // order through toList.
                        return Flowable.fromIterable(budgets);
                    }
                })
                .map(new Function<Budget, BudgetOutData>() {
                    @Override
                    public BudgetOutData apply(Budget budget) throws Exception {
                        return toBudgetOutData(budget);
                    }

                    // Runs a blocking total-spending query over the budget's own date range and
                    // bill type; this runs on the network scheduler set by subscribeOn below.
                    private BudgetOutData toBudgetOutData(Budget budget) throws Exception {
                        double totalOut = DaoManager2.getInstance().getStatisticsDao()
                                .getTotalMoney(getContext(), user, user.getUserExtra().getCurBooksType(),
                                        budget.getStartDate(), budget.getEndDate(), budget.getBillType())
                                .blockingGet();
                        return new BudgetOutData(budget, totalOut);
                    }
                })
                .toList()
                .subscribeOn(JZApp.getNetworkScheduler())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .unsubscribeOn(JZApp.getNetworkScheduler())
                .subscribe(new Consumer<List<BudgetOutData>>() {
                    @Override
                    public void accept(List<BudgetOutData> budgetOutData) throws Exception {
                        applyBudgetOutData(budgetOutData);
                    }

                    private void applyBudgetOutData(List<BudgetOutData> data) throws Exception {
                        // The pill is filled first, then the reminder is checked against the same
                        // list.
                        pickBudgetForDisplay(data);
                        showBudgetReminder(data);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logLoadError(throwable);
                    }

                    private void logLoadError(Throwable e) throws Exception {
                        logger.d("getBudgetWithDate failed->", e);
                        // Falls back to the application context when the fragment has been
                        // detached, so the toast can still be shown.
                        Context context = getContext();
                        if (context == null) {
                            context = JZApp.getAppContext();
                        }
                        Toast.makeText(context, "读取预算支出数据失败", Toast.LENGTH_SHORT)
                                .show();
                    }
                }));
    }

    private void showBudgetReminder(List<BudgetOutData> data) {
        BudgetOutData budgetData = null;
        if (data.size() > 0) {
            for (BudgetOutData d : data) {
                // Picks the first budget whose remaining money is at or below its reminder amount
                // and that has not been reminded yet; for example budget 1000, spending 850 and
                // reminder 200 give -50, so it qualifies.
                if (d.budget.getBudgetMoney() - d.outMoney - d.budget.getRemindMoney() <= 0.0 && d.budget.getHasRemind() == 0) {
                    budgetData = d;
                    break;
                }
            }
        }
        // A null result shows no dialog.
        showRemindDialog(budgetData);
    }

    private void pickBudgetForDisplay(List<BudgetOutData> data) {
        BudgetOutData outData = null;
        if (data.size() > 0) {
            for (BudgetOutData d : data) {
                // The first overspent budget takes priority; if none is overspent the first in the
                // sorted order is shown.
                if (d.budget.getBudgetMoney() < d.outMoney) {//超支
                    outData = d;
                    break;
                }
            }
            if (outData == null) {//未超支
                outData = data.get(0);
            }
        }
        // An empty list leaves outData null, which shows the add-budget prompt.
        showBudgetMsg(outData);
    }

    /**
     * 加载 收入/支出数据
     */
    private void loadMonthSummary(final Date date, final boolean showBalance) {
        final Context context = getContext();
        if (context == null) {
            return;
        }
        // Recorded before the request so onListScrolled can compare against it even while the
        // reply is pending.
        currentDate = date;
        User user = JZApp.loadCurrentUser();
        String booksId = user.getUserExtra().getAccountBook().getBooksId();
        // Only one summary request is kept alive; the older one is dropped before the new one
        // starts.
        if (loadDisposable != null && !loadDisposable.isDisposed()) {
            loadDisposable.dispose();
        }
        // Shared books use the book-wide query without the user; personal books also pass the
        // user.
        if (JZApp.loadCurrentUser().getUserExtra().isShareBook()) {
            loadDisposable = DaoManager2.getInstance().getStatisticsDao()
                    .getShareMonthInOut(getContext(), booksId, date)
                    .compose(JZApp.<double[]>getSingleTransformer())
                    .subscribe(new Consumer<double[]>() {
                        @Override
                        public void accept(double[] doubles) throws Exception {
                            // Both branches deliver to the same handler, so the display does not
                            // depend on the book kind.
                            showSummary(doubles, date, showBalance);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            onSummaryError(throwable);
                        }
                    });
        } else {
            loadDisposable = DaoManager2.getInstance().getStatisticsDao().getMonthInOut(getContext(), user, booksId, date)
                    .compose(JZApp.<double[]>getSingleTransformer())
                    .subscribe(new Consumer<double[]>() {
                        @Override
                        public void accept(double[] doubles) throws Exception {
                            showSummary(doubles, date, showBalance);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            onSummaryError(throwable);
                        }
                    });
        }
    }

    private void showSummary(final double[] doubles, Date date, boolean showBalance) {
        // Returns when the fragment has been detached before the reply arrived.
        Context context = getContext();
        if (context == null) {
            return;
        }
        DecimalFormat format = new DecimalFormat("0.00");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar months start at 0, so 1 is added to show the month number.
        String income = (calendar.get(Calendar.MONTH) + 1) + "月收入";
        String spend = (calendar.get(Calendar.MONTH) + 1) + "月支出";
        ((TextView) ViewFinder.findViewCached(rootView, R.id.month_income)).setText(income);
        ((TextView) ViewFinder.findViewCached(rootView, R.id.month_spend)).setText(spend);
        ((TextView) ViewFinder.findViewCached(rootView, R.id.income_money)).setText(format.format(doubles[0]));
        ((TextView) ViewFinder.findViewCached(rootView, R.id.spend_money)).setText(format.format(doubles[1]));
        // Shows the month balance in the pill when scrolled away from the top; income 3000 and
        // spending 3500 give a balance of -500.00 with the over-spending colors. onClick ignores
        // taps on this text because it contains "结余".
        if (showBalance) {
            TextView balance = (TextView) ViewFinder.findViewCached(rootView, R.id.budget_msg);
            balance.setText((calendar.get(Calendar.MONTH) + 1) + "月结余:" + format.format(doubles[0] - doubles[1]));
            if (doubles[0] < doubles[1]) {
                balance.setTextColor(ContextCompat.getColor(context, R.color.jieyu));
                balance.setBackgroundResource(R.drawable.btn_full_round_corner_jieyu);
            } else {
                balance.setTextColor(ContextCompat.getColor(context, R.color.yusuan));
                balance.setBackgroundResource(R.drawable.btn_full_round_corner_yusuan);
            }
        }
    }

    private void onSummaryError(Throwable throwable) {
        Toast.makeText(JZApp.getAppContext(), "读取收入支出数据失败", Toast.LENGTH_SHORT)
                .show();
    }

    private void updateBudget(Budget budget) {
        // Persists the reminded flag; with no observeOn the callbacks run off the main thread, and
        // they only log.
        addDisposable(DaoManager2.getInstance().getBudgetDao()
                .updateBudget(getContext(), budget)
                .subscribeOn(JZApp.getNetworkScheduler())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        logUpdateResult(integer);
                    }

                    private void logUpdateResult(Integer integer) {
                        new Logger().info("integer ->" + integer);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onUpdateError(throwable);
                    }

                    private void onUpdateError(Throwable throwable) {
                        new Logger().d("updateBudget failed ->", throwable);
                    }
                }));
    }

    private void showRemindDialog(final BudgetOutData data) {
        // A null argument means no budget needs a reminder.
        if (data != null) {
            BudgetRemindDialog dialog = new BudgetRemindDialog(getActivity());
            dialog.showBudget(data);
            // On dismiss the budget is marked as reminded and saved, so showBudgetReminder does
            // not pick it again.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Budget budget = data.budget;
                    budget.setHasRemind(1);
                    updateBudget(budget);
                }
            });
            // The dialog is created on each call, so the field limits it to one showing per
            // fragment instance.
            if (!dialog.isShowing() && !budgetDialogShown) {
                dialog.show();

                budgetDialogShown = true;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.take_account:
                Analytics.trackEvent(getContext(), "main_add_record", "首页-记一笔");
                startActivityForResult(new Intent(getContext(), AddRecordActivity.class),
                        REQUEST_ADD_RECORD);
                getActivity().overridePendingTransition(R.anim.bottom_in, R.anim.fade_out);
                // Marks the add screen as open so chargeable events do not reload the list until
                // the result returns.
                toAddRecord = true;
                break;
            case R.id.calendar_container:
                Analytics.trackEvent(getContext(), "main_calendar", "首页-日历");
                startActivity(new Intent(getContext(), DayChargeActivity.class));
                break;
            case R.id.account_books:
                Analytics.trackEvent(getContext(), "open_account_books", "首页-打开账本");
                // Posts a Marker event on the shared stream for another subscriber to open the
                // book list.
                JZApp.getSettings().post(new Marker());
                break;
            case R.id.budget_msg:
                if (JZApp.loadCurrentUser().getUserExtra().isShareBook()) {
                    Analytics.trackEvent(JZApp.getAppContext(), "sb_home_member_count", "共享记账-首页-共享账本人数");
                    startActivity(ShareBooksMbListActivity.newIntent(getContext()));
                } else {
                    Analytics.trackEvent(getContext(), "tab_budget", "首页-预算");
                    TextView bm = (TextView) ViewFinder.findViewCached(rootView, R.id.budget_msg);

                    String budget = bm.getText().toString();
                    // The pill's text decides the target: the add prompt opens add-budget, a
                    // budget message opens the budget list, and a month-balance text does nothing.
                    if ("添加预算".equals(budget)) {
                        startActivity(AddBudgetActivity.createEditIntent(getContext(), null));
                    } else if (!budget.contains("结余")) {
                        startActivity(new Intent(getContext(), BudgetActivity.class));
                    }
                }
                break;
            case R.id.btn_float_search:
                Analytics.trackEvent(getContext(), "main_search", "首页-搜索");
                startActivity(new Intent(getContext(), SearchActivity.class));
                break;
            case R.id.btn_float_scroll_up:
                Analytics.trackEvent(getContext(), "main_to_top", "首页-回到顶部");
                ListView listView = (ListView) ViewFinder.findViewCached(rootView, R.id.account_list);
                listView.smoothScrollToPosition(0);
                break;
            case R.id.btn_float_more:
                // Returns without animating when the scroll-to-top button has not been assigned.
                if (scrollTopButton == null) {
                    logger.d("???? vScrollTop is null!");
                    return;
                }
                // The buttons are collapsed when the scroll-to-top button is not visible, so a tap
                // expands them, and otherwise collapses them.
                boolean expand = (scrollTopButton.getVisibility() != View.VISIBLE);
                if (expand) {
                    Analytics.trackEvent(getContext(), "main_float_expand", "首页-按键展开");
                } else {
                    Analytics.trackEvent(getContext(), "main_float_collapsed", "首页-按键收起");
                }
                animateFloatButtons(expand);
                break;
        }
    }

    /**
     * 展开或收起 按钮动画
     *
     * @param expand 展开或收起
     */
    private void animateFloatButtons(boolean expand) {
        // The current icon is treated as an animatable morph; a run in progress is stopped so a
        // new toggle starts cleanly.
        Animatable moreDraw = (Animatable) moreButton.getDrawable();
        if (moreDraw.isRunning()) {
            moreDraw.stop();
        }
        // In-flight slides are cancelled first so the new animation starts from a known position.
        scrollTopButton.animate().cancel();
        searchButton.animate().cancel();
        // Each translation is the distance from a button to the more button, so the buttons start
        // or end stacked on it.
        int btnMaxTranslation = moreButton.getTop() - searchButton.getTop();
        int btnTranslation = moreButton.getTop() - scrollTopButton.getTop();
        try {
            if (expand) {
                moreButton.setImageResource(R.drawable.ic_close_to_plus_ad);
                searchButton.setVisibility(View.VISIBLE);
                scrollTopButton.setVisibility(View.VISIBLE);
                // On expand the buttons are placed on the more button and slide back to their own
                // positions; the expand listener switches the more button to the secondary tint.
                searchButton.setTranslationY(btnMaxTranslation);
                scrollTopButton.setTranslationY(btnTranslation);
                searchButton.animate().translationY(0).setDuration(200)
                        .start();
                scrollTopButton.animate().translationY(0).setDuration(200).setListener(createExpandListener())
                        .start();
            } else {
                moreButton.setImageResource(R.drawable.ic_plus_to_close_ad);
                // On collapse the buttons slide from their places onto the more button, and the
                // collapse listener hides them at the end and restores the primary tint.
                searchButton.setTranslationY(0);
                scrollTopButton.setTranslationY(0);
                searchButton.animate().translationY(btnMaxTranslation).setDuration(200)
                        .start();
                scrollTopButton.animate().translationY(btnTranslation).setDuration(200).setListener(createCollapseListener())
                        .start();
            }
        } catch (Throwable e) {
            logger.d("animFloatBtnPlusClose failed! Vector support=" + AppCompatDelegate.isCompatVectorFromResourcesEnabled(), e);
            return;
        }
        moreDraw.start();
    }

    /**
     * 显示或隐藏 标题动画
     *
     * @param show 显示或隐藏
     */
    private void animateTitleVisibility(boolean show) {
        // Cancels any running fade so a quick show after a hide does not finish in the wrong
        // state.
        dateText.animate().cancel();
        moreButton.animate().cancel();
        if (show) {
            // Showing the header also expands the floating buttons; hiding collapses them.
            animateFloatButtons(true);
            // The header and the more button's background start fully transparent and fade in over
            // 200 ms.
            dateText.setAlpha(0.0f);
            moreButton.getContentBackground().setAlpha(0);
            dateText.setVisibility(View.VISIBLE);
            moreButton.setVisibility(View.VISIBLE);
            ObjectAnimator.ofInt(moreButton.getContentBackground(), "alpha", 0, 255)
                    .setDuration(200)
                    .start();
            dateText.animate().alpha(1.0f).setDuration(200).setListener(null).start();
        } else {
            animateFloatButtons(false);
            dateText.setAlpha(1.0f);
            moreButton.getContentBackground().setAlpha(1);
            ObjectAnimator.ofInt(moreButton.getContentBackground(), "alpha", 255, 0)
                    .setDuration(200)
                    .start();
            // The views become invisible only when the fade ends; EmptyAnimatorListener routes a
            // cancel to the same handler, so they are hidden even if the fade is cut short.
            dateText.animate().alpha(0.0f).setDuration(200).setListener(new EmptyAnimatorListener()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    moreButton.setVisibility(View.INVISIBLE);
                    dateText.setVisibility(View.INVISIBLE);
                }
            }).start();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ADD_RECORD || requestCode == REQUEST_EDIT_RECORD) {
            // Cleared for any result, so the list reloads normally again after the add or edit
            // screen closes.
            toAddRecord = false;
            if (resultCode == Activity.RESULT_OK) {
                // Converts the request code to the 0 or 1 flag that scrollToPendingRecord uses to
                // choose the edit or delete action.
                int reqCode = requestCode == REQUEST_ADD_RECORD ? 0 : 1;
                UserCharge userCharge = data.getParcelableExtra("RESULT_ADD_RECORD");
                pendingRecord = new PendingRecord(userCharge, reqCode);
                // Reloads from the start with the pending flag, so showChargeList scrolls to the
                // returned record; pendingRecord must be set before this call.
                loadMonthData(null, false, true);
                loadMonthSummary(new Date(), false);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void onRecordEdit(ChargeItemHolder holder) {
        // Marks an edit as in progress, like an add, until onActivityResult clears it.
        toAddRecord = true;
        startActivityForResult(AddRecordActivity.newIntentForCharge(getContext(),
                holder.item.getChargeId()), REQUEST_EDIT_RECORD);
    }

    private void onRefresh(BudgetChangedEvent e) {
        // Only personal books have budgets to reload.
        if (!JZApp.loadCurrentUser().getUserExtra().isShareBook()) {
            loadBudgets();
        }
    }

    private void onDataChanged(UserEntry userEntry) {
        // Only events for the current user cause the full reload of list, pill, summary, day and
        // book icon.
        if (userEntry.mine) {
            hideLoading();
            updateDayOfMonth();
            loadMonthData(null, false, false);
            refreshBookData();
            loadMonthSummary(new Date(), false);
            updateBookIcon();
        }
    }

    final void hideLoading() {
        // Acts only while the loading row is visible; dropping the drawable lets onLazyLoad see
        // that no loading is running.
        if (ViewFinder.findViewCached(rootView, R.id.ll_loading).getVisibility() == View.VISIBLE) {
            ViewFinder.findViewCached(rootView, R.id.iv_divider).setVisibility(View.VISIBLE);
            ImageView ivLoading = (ImageView) ViewFinder.findViewCached(rootView, R.id.iv_dataloading);
            DotsLoadingDrawable loadingDrawable = ((DotsLoadingDrawable) ivLoading.getDrawable());
            if (loadingDrawable != null) {
                loadingDrawable.stop();
                ivLoading.setImageDrawable(null);
            }
            ViewFinder.findViewCached(rootView, R.id.ll_loading).setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears any row selection left from before the fragment was paused.
        if (listAdapter.getSelectedPosition() >= 0) {
            listAdapter.clearSelection();
        }
        // Hides the header once when the books changed while it was visible.
        if (refreshOnResume) {
            animateTitleVisibility(false);
            refreshOnResume = false;
        }
    }

    private void onEventRefresh(BooksChangedEvent e) {
        // Only change type 2 updates the icon and pill; other types are ignored here.
        if (e.type == 2) {
            if (dateText.getVisibility() == View.VISIBLE) {
                refreshOnResume = true;
            }
            updateBookIcon();
            refreshBookData();
        }
    }

    /**
     * Routes a cancel to onAnimationEnd and a repeat to onAnimationStart, so subclasses that
     * override only one method also run on those events.
     */
    class EmptyAnimatorListener implements Animator.AnimatorListener {

        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            onAnimationEnd(animation);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            onAnimationStart(animation);
        }
    }

    /**
     * Built once and cached; the primary tint is captured at creation, and onLazyLoad clears the
     * cache so the next build picks up a new skin.
     */
    private Animator.AnimatorListener createCollapseListener() {
        if (collapseListener == null) {
            final ColorStateList ptint;
            ColorStateList cl = SkinManager.getInstance().getSkinConfig().getColorStateList("skin_color_float_btn_primary");
            if (cl != null) {
                ptint = cl;
            } else {
                ptint = ContextCompat.getColorStateList(getContext(), R.color.skin_color_float_btn_primary);
            }
            collapseListener = new EmptyAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // At the end of the collapse the secondary buttons are hidden and the more
                    // button returns to the primary tint.
                    searchButton.setVisibility(View.INVISIBLE);
                    scrollTopButton.setVisibility(View.INVISIBLE);
                    moreButton.setBackgroundTintList(ptint);
                }
            };
        }
        return collapseListener;
    }

    /**
     * Built once and cached like the collapse listener; at the start of the expand it switches the
     * more button to the secondary tint.
     */
    private Animator.AnimatorListener createExpandListener() {
        if (expandListener == null) {
            final ColorStateList tint;
            ColorStateList cl = SkinManager.getInstance().getSkinConfig().getColorStateList("skin_color_float_btn_second");
            if (cl != null) {
                tint = cl;
            } else {
                tint = ContextCompat.getColorStateList(getContext(), R.color.skin_color_float_btn_second);
            }
            expandListener = new EmptyAnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    moreButton.setBackgroundTintList(tint);
                }
            };
        }
        return expandListener;
    }


    /**
     * Pairs the returned charge with the 0 or 1 flag for add or edit, for use after the list
     * reloads.
     */
    private static class PendingRecord {
        final UserCharge charge;
        final int requestCode;

        PendingRecord(UserCharge charge, int requestCode) {
            this.charge = charge;
            this.requestCode = requestCode;
        }
    }
}

/*
 * Lists charge items filtered in one of three ways, chosen by a show-type extra that one of the
 * three static intent builders sets: 0 for a bill type, 1 for a single member, 2 for a single
 * account book. onCreate builds the list and the header from the intent extras, then reloadData
 * sends control to the matching loader, which queries the charge service and fills the one shared
 * adapter. Charge and account-book change events from the app event bus run the same reload, so
 * the list re-queries while the screen is open. Each loader closes the screen when its query
 * returns no items, and tapping the books or members header shows a popup with the full selected
 * names.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ChargeItemAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.manager.DataManager;
import com.lormevio.accounting.event.AccountBookChangedEvent;
import com.lormevio.accounting.event.ChargeChangedEvent;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.FormMember;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.ui.RoundedBackgroundDrawable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Form2BillFlowActivity extends BaseActivity {

    /**
     * Each builder writes extras under these keys, and bindHeader and the loaders read them back
     * under the same keys, so both ends must use one constant.
     */
    private static final String EXTRA_USER_ID = "PARAM_USER_ID";
    private static final String EXTRA_BOOKS = "PARAM_BOOKS";
    private static final String EXTRA_START_DATE = "PARAM_START_DATE";
    private static final String EXTRA_END_DATE = "PARAM_END_DATE";
    private static final String EXTRA_SHOW_TYPE = "PARAM_SHOW_TYPE";
    private static final String EXTRA_IS_SAMPLE_DATA = "PARAM_IS_SAMPLE_DATA";
    private static final String EXTRA_MEMBERS = "PARAM_MEMBERS";
    //  for bill type
    private static final String EXTRA_BILL_TYPE = "PARAM_BILL_TYPE";
    private static final String EXTRA_BILL_NAME = "PARAM_BILL_NAME";
    //  for member and book
    private static final String EXTRA_MEMBER_ID = "PARAM_MEMBER_ID";
    private static final String EXTRA_IN_OUT_TYPE = "PARAM_IN_OUT_TYPE";

    /**
     * Root of the inflated layout, which bindHeader and both popups search through ViewFinder; it
     * must be set before bindHeader runs.
     */
    private View rootView;

    /**
     * Created once in onCreate; every loader replaces its contents rather than creating a new
     * adapter.
     */
    private ChargeItemAdapter adapter;

    /**
     * Builds the show-type 0 intent. startTime and endTime are stored as epoch milliseconds, so
     * both must be non-null. No member id or in/out type is written, so those extras stay unset
     * for this mode.
     */
    public static Intent buildBillTypeIntent(Context context, boolean isSampleData, String userId,
                                             ArrayList<AccountBook> books, ArrayList<FormMember> members,
                                             Date startTime, Date endTime, int billType, String billName) {
        Intent intent = new Intent(context, Form2BillFlowActivity.class);
        intent.putExtra(EXTRA_IS_SAMPLE_DATA, isSampleData);
        intent.putExtra(EXTRA_SHOW_TYPE, 0);
        intent.putExtra(EXTRA_USER_ID, userId);
        intent.putExtra(EXTRA_BOOKS, books);
        intent.putExtra(EXTRA_MEMBERS, members);
        intent.putExtra(EXTRA_START_DATE, startTime.getTime());
        intent.putExtra(EXTRA_END_DATE, endTime.getTime());
        intent.putExtra(EXTRA_BILL_TYPE, billType);
        intent.putExtra(EXTRA_BILL_NAME, billName);
        return intent;
    }

    /**
     * Builds the show-type 1 intent. After writing the extras it requires mbs to hold exactly the
     * member named by memberId, because bindHeader takes the title from the first element.
     */
    public static Intent buildMemberIntent(Context context, boolean isSampleData, String userId,
                                           ArrayList<AccountBook> books, ArrayList<FormMember> mbs, Date startTime,
                                           Date endTime, String memberId, int inOutType) {
        Intent intent = new Intent(context, Form2BillFlowActivity.class);
        intent.putExtra(EXTRA_IS_SAMPLE_DATA, isSampleData);
        intent.putExtra(EXTRA_SHOW_TYPE, 1);
        intent.putExtra(EXTRA_USER_ID, userId);
        intent.putExtra(EXTRA_BOOKS, books);
        intent.putExtra(EXTRA_MEMBERS, mbs);
        intent.putExtra(EXTRA_START_DATE, startTime.getTime());
        intent.putExtra(EXTRA_END_DATE, endTime.getTime());
        intent.putExtra(EXTRA_MEMBER_ID, memberId);
        intent.putExtra(EXTRA_IN_OUT_TYPE, inOutType);
        // mbs = [A] with memberId "A" passes. mbs = [A, B] throws IllegalArgumentException. An
        // empty mbs fails earlier inside get(0).
        if (mbs.size() > 1 || !mbs.get(0).memberId.equals(memberId))
            throw new IllegalArgumentException("mbs param error!");
        return intent;
    }

    /**
     * Builds the show-type 2 intent. The single book is wrapped in a one-element list so that
     * bindHeader reads EXTRA_BOOKS the same way in every mode. The sample flag is forced to false,
     * and no bill or member id is written.
     */
    public static Intent buildBookIntent(Context context, String userId, AccountBook book,
                                         ArrayList<FormMember> mbs, Date startTime, Date endTime, int inOutType) {
        Intent intent = new Intent(context, Form2BillFlowActivity.class);
        ArrayList<AccountBook> books = new ArrayList<>(1);
        books.add(book);
        intent.putExtra(EXTRA_BOOKS, books);
        intent.putExtra(EXTRA_IS_SAMPLE_DATA, false);
        intent.putExtra(EXTRA_SHOW_TYPE, 2);
        intent.putExtra(EXTRA_USER_ID, userId);
        intent.putExtra(EXTRA_MEMBERS, mbs);
        intent.putExtra(EXTRA_START_DATE, startTime.getTime());
        intent.putExtra(EXTRA_END_DATE, endTime.getTime());
        intent.putExtra(EXTRA_IN_OUT_TYPE, inOutType);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout, adapter and rootView are all set up before bindHeader and reloadData,
        // because both use them and the load callback writes into the adapter.
        setContentView(R.layout.activity_form2_bill_flow);
        rootView = findViewById(R.id.rootView);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        RecyclerView list = (RecyclerView) findViewById(R.id.detail_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ChargeItemAdapter(this);
        list.setAdapter(adapter);
        boolean isSampleData = getIntent().getBooleanExtra(EXTRA_IS_SAMPLE_DATA, false);
        // The sample-data mark appears only when the intent flag is true; a missing flag hides it.
        findViewById(R.id.sample_data_mark).setVisibility(isSampleData ? View.VISIBLE : View.GONE);
        bindHeader();
        reloadData();
        // Both event kinds lead to the same full reload under the current show type; any other
        // event is ignored.
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object event) throws Exception {
                if (event instanceof ChargeChangedEvent) {
                    reloadData();
                } else if (event instanceof AccountBookChangedEvent) {
                    reloadData();
                }
            }
        }));
    }

    /**
     * Fills the header from the intent. Book names and member names are joined with commas, so
     * books "Home" and "Trip" show "Home,Trip". The date range falls back to the current time when
     * an extra is missing. The title depends on the show type.
     */
    private void bindHeader() {
        Intent intent = getIntent();
        ArrayList<AccountBook> books = intent.getParcelableArrayListExtra(EXTRA_BOOKS);
        ArrayList<FormMember> members = intent.getParcelableArrayListExtra(EXTRA_MEMBERS);
        Date startTime = new Date(intent.getLongExtra(EXTRA_START_DATE, System.currentTimeMillis()));
        Date endTime = new Date(intent.getLongExtra(EXTRA_END_DATE, System.currentTimeMillis()));
        TextView tv = (TextView) ViewFinder.find(rootView, R.id.form_books);
        StringBuilder sb = new StringBuilder();
        for (AccountBook book : books) {
            sb.append(book.getName()).append(',');
        }
        // The trailing comma is removed only when something was appended, so an empty list leaves
        // the text empty instead of failing on index -1.
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        tv.setText(sb);
        tv = (TextView) ViewFinder.find(rootView, R.id.form_members);
        sb = new StringBuilder();
        for (FormMember member : members) {
            sb.append(member.memberName).append(',');
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        tv.setText(sb);
        tv = (TextView) findViewById(R.id.form_date_range);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
        // Both ends use the year.month.day pattern and are joined by a hyphen.
        tv.setText(dateFormat.format(startTime) + "-" + dateFormat.format(endTime));
        ViewFinder.find(rootView, R.id.form_books).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBooksPopup();
            }
        });
        ViewFinder.find(rootView, R.id.form_members).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMembersPopup();
            }
        });
        // 0 uses the passed bill name, 1 uses the first member's name (buildMemberIntent ensures
        // there is only one member), and 2 uses fixed text. Any other value leaves the title
        // unchanged.
        int showType = getIntent().getIntExtra(EXTRA_SHOW_TYPE, 0);
        if (showType == 0) {
            setTitle(getIntent().getStringExtra(EXTRA_BILL_NAME));
        } else if (showType == 1) {
            setTitle(members.get(0).memberName);
        } else if (showType == 2) {
            setTitle("流水");
        }

    }

    /**
     * Each call reads the show type again and starts a fresh query; a value other than 0, 1 or 2
     * loads nothing. The event subscription also calls this.
     */
    private void reloadData() {
        int showType = getIntent().getIntExtra(EXTRA_SHOW_TYPE, 0);
        if (showType == 0) {
            loadBillTypeData();
        } else if (showType == 1) {
            loadMemberData();
        } else if (showType == 2) {
            loadMonthData();
        }
    }

    /**
     * Queries the charges for one bill type over the selected books, members and date range. The
     * bill id defaults to 1 when the extra is missing. The loading indicator is shown first and is
     * hidden on success or error.
     */
    private void loadBillTypeData() {
        final Intent intent = getIntent();
        final boolean isSampleData = intent.getBooleanExtra(EXTRA_IS_SAMPLE_DATA, false);
        final String userId = intent.getStringExtra(EXTRA_USER_ID);
        final ArrayList<AccountBook> books = intent.getParcelableArrayListExtra(EXTRA_BOOKS);
        final ArrayList<FormMember> mbs = intent.getParcelableArrayListExtra(EXTRA_MEMBERS);
        final Date startTime = new Date(intent.getLongExtra(EXTRA_START_DATE, System.currentTimeMillis()));
        final Date endTime = new Date(intent.getLongExtra(EXTRA_END_DATE, System.currentTimeMillis()));
        int billId = intent.getIntExtra(EXTRA_BILL_TYPE, 1);
        String name = intent.getStringExtra(EXTRA_BILL_NAME);
        showLoading();
        addDisposable(DataManager.getInstance().getChargeService()
                .getBillTypeCharges(getContext(), isSampleData, userId, books, mbs, startTime, endTime, billId, name)
                .compose(JZApp.workerSThreadChange()).subscribe(new Consumer<List<ChargeItemData>>() {
                    @Override
                    public void accept(List<ChargeItemData> data) throws Exception {
                        // An empty result closes the screen instead of showing an empty list. A
                        // reload that follows deleting the last matching charge therefore closes
                        // it too.
                        if (data.size()==0){
                            finish();
                            return;
                        }
                        // The sample flag is passed along so the adapter can treat sample items
                        // differently.
                        adapter.setData(data, isSampleData);
                        hideLoading();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // On failure the list keeps whatever it showed before and only the
                        // indicator is hidden.
                        log.d("updateBillTypeData failed!", throwable);
                        hideLoading();
                    }
                }));
    }

    /**
     * Same flow as the bill-type loader, but it filters by member id and in/out type (default 0)
     * and does not pass the members list.
     */
    private void loadMemberData() {
        final Intent intent = getIntent();
        final boolean isSampleData = intent.getBooleanExtra(EXTRA_IS_SAMPLE_DATA, false);
        final String userId = intent.getStringExtra(EXTRA_USER_ID);
        final ArrayList<AccountBook> books = intent.getParcelableArrayListExtra(EXTRA_BOOKS);
        final Date startTime = new Date(intent.getLongExtra(EXTRA_START_DATE, System.currentTimeMillis()));
        final Date endTime = new Date(intent.getLongExtra(EXTRA_END_DATE, System.currentTimeMillis()));
        String memberId = intent.getStringExtra(EXTRA_MEMBER_ID);
        final int inOutType = intent.getIntExtra(EXTRA_IN_OUT_TYPE, 0);
        showLoading();
        addDisposable(DataManager.getInstance().getChargeService()
                .getMemberCharges(getContext(), isSampleData, userId, books, startTime, endTime, memberId, inOutType)
                .compose(JZApp.workerSThreadChange()).subscribe(new Consumer<List<ChargeItemData>>() {
                    @Override
                    public void accept(List<ChargeItemData> data) throws Exception {
                        if (data.size()==0){
                            finish();
                            return;
                        }
                        adapter.setData(data, isSampleData);
                        hideLoading();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        log.d("updateBillTypeData failed!", throwable);
                        hideLoading();
                    }
                }));
    }

    /**
     * Loads the charges of the first book in the list only. buildBookIntent puts exactly one book
     * there. The adapter always receives false for the sample flag, matching the builder.
     */
    private void loadMonthData() {
        Intent intent = getIntent();
        String userId = intent.getStringExtra(EXTRA_USER_ID);
        ArrayList<AccountBook> books = intent.getParcelableArrayListExtra(EXTRA_BOOKS);
        Date monthStart = new Date(intent.getLongExtra(EXTRA_START_DATE, System.currentTimeMillis()));
        Date monthEnd = new Date(intent.getLongExtra(EXTRA_END_DATE, System.currentTimeMillis()));
        int inOutType = intent.getIntExtra(EXTRA_IN_OUT_TYPE, 0);
        showLoading();
        addDisposable(DataManager.getInstance().getChargeService()
                .getBookCharges(this, userId, books.get(0), monthStart, monthEnd, inOutType)
                .compose(JZApp.workerSThreadChange()).subscribe(new Consumer<List<ChargeItemData>>() {
                    @Override
                    public void accept(List<ChargeItemData> data) {
                        if (data.size()==0){
                            finish();
                            return;
                        }
                        adapter.setData(data, false);
                        hideLoading();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        log.d("updateMonthData failed!", throwable);
                        hideLoading();
                    }
                }));
    }

    /**
     * Shows the full book list in a small white 12dp label on a dark rounded background. The popup
     * is focusable and touchable outside, so a touch elsewhere dismisses it.
     */
    private void showBooksPopup() {
        TextView tv = (TextView) ViewFinder.find(rootView, R.id.form_books);
        View descView = ViewFinder.find(rootView, R.id.form_books_desc);
        int padding = AppUtils.dpToPx(this, 4);
        int padding2 = AppUtils.dpToPx(this, 16);
        int rr = AppUtils.dpToPx(this, 4);
        // Half of the width difference between the name text and its description view; for example
        // 200 px and 40 px give 80. It is passed to the background drawable.
        int ox = (tv.getWidth() - descView.getWidth()) / 2;
        TextView textView = new TextView(this);
        textView.setTextColor(0xffffffff);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        textView.setPadding(padding2, padding, padding2, padding);
        PopupWindow popupWindow = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new RoundedBackgroundDrawable(rr, 0xff333333, ox,
                rr, 0xff000000, 2));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        textView.setText("所选账本：" + tv.getText());
        // Anchored below the description view, moved left by the name text's width and down by
        // 4dp.
        popupWindow.showAsDropDown(descView, -tv.getWidth(), padding);
    }

    /**
     * Same popup as the books one, but built for the members header, with a different offset.
     */
    private void showMembersPopup() {
        TextView tv = (TextView) ViewFinder.find(rootView, R.id.form_members);
        View descView = ViewFinder.find(rootView, R.id.form_members_desc);
        int padding = AppUtils.dpToPx(this, 4);
        int padding2 = AppUtils.dpToPx(this, 16);
        int rr = AppUtils.dpToPx(this, 4);
        // Negative half of the summed widths; for example 200 px and 40 px give -120. The same
        // value goes both to the background drawable and to the window's x offset.
        int ox = -(tv.getWidth() + descView.getWidth()) / 2;
        TextView textView = new TextView(this);
        textView.setTextColor(0xffffffff);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        textView.setPadding(padding2, padding, padding2, padding);
        PopupWindow popupWindow = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new RoundedBackgroundDrawable(rr, 0xff333333, ox,
                rr, 0xff000000, 2));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        textView.setText("所选成员：" + tv.getText());
        popupWindow.showAsDropDown(descView, ox, padding);
    }
}

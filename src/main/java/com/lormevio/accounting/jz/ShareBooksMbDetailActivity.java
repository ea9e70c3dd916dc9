/*
 * Shows one member of the current shared books: avatar, nickname, admin badge and a per-category
 * statistics list for that member, split by expense or income and limited to a period. The period
 * is held either in startDate, whose day-of-month encodes month, year or all-time, or in the
 * rangeStart/rangeEnd pair for a custom range. getPeriodType and getPeriodStart decode that state,
 * and loadMemberCharges maps it to the query type sent to the statistics DAO before
 * showMemberCharges fills the adapter. Tab clicks, the month picker callback and the range picker
 * result each change that state and then reload the list. The rename and delete dialogs write to
 * the local database or the server and post a TypeLabel on the settings bus so other screens can
 * refresh.
 */
package com.lormevio.accounting.jz;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FundStatisticsAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.data.ChartEntry;
import com.lormevio.accounting.data.IconChartItem;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.ShareBooksMember;
import com.lormevio.accounting.model.TypeLabel;
import com.lormevio.accounting.data.ApiResponse;
import com.lormevio.accounting.net.data.ShareBookContent;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.ui.FormMonthPickerView;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.OptionalValue;
import com.lormevio.accounting.util.PicassoTransformations;
import com.lormevio.accounting.util.Utility2;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ShareBooksMbDetailActivity extends BaseActivity implements DialogInterface.OnKeyListener, View.OnClickListener, FormMonthPickerView.OnDateSelectedListener {

    /**
     * Extra keys shared by createIntent and the reads in onCreate and showMemberInfo; a caller
     * that builds its own Intent must use the same keys.
     */
    public static final String EXTRA_MEMBER_ID = "PARAM_SHARE_BOOKS_MB_ID";
    public static final String EXTRA_MEMBER_ICON = "PARAM_SHARE_BOOKS_MB_ICON";
    public static final String EXTRA_MEMBER_NAME = "PARAM_SHARE_BOOKS_MB_NAME";
    /**
     * Request code that both range buttons pass to startActivityForResult; onActivityResult
     * handles only results carrying this code.
     */
    private static final int REQUEST_CODE_DATE_RANGE = 16;
    private View container;
    private String memberId;
    /**
     * Created in initViews; both showMemberCharges and the item click handler read from it, so
     * initViews must run before the first query result arrives.
     */
    private FundStatisticsAdapter chargeAdapter;
    /**
     * Encodes the picked span in its day-of-month, as set by onDateSelected and read by
     * getPeriodType: day 1 means all time, day 2 a whole year, day 3 a single month. It stays null
     * until the picker first reports, and getPeriodType then treats the span as all time.
     */
    private Date startDate;
    /**
     * A custom range is active only while both rangeStart and rangeEnd are non-null; one null
     * value is treated as no range.
     */
    private Date rangeStart;
    private Date rangeEnd;
    private String memberName;
    private Dialog nameDialog;
    /**
     * Lower bound passed to the month picker and to the range picker. loadMinDate gives it a fixed
     * default before its query runs, so the range buttons always have a value to pass.
     */
    private Date minDate;
    /**
     * 0 selects the expense tab (recordType_out) and 1 the income tab (recordType_in);
     * loadMemberCharges sends the opposite number to the DAO.
     */
    private int recordType = 0;


    /**
     * Builds the launch Intent carrying the member's id, avatar URL and display name; an empty
     * icon makes showMemberInfo fall back to the default avatar.
     */
    public static Intent createIntent(Context context, String member, String icon, String name) {
        Intent intent = new Intent(context, ShareBooksMbDetailActivity.class);
        intent.putExtra(EXTRA_MEMBER_ID, member);
        intent.putExtra(EXTRA_MEMBER_ICON, icon);
        intent.putExtra(EXTRA_MEMBER_NAME, name);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_books_mb_detail);
        // The extras are read before initViews, because showMemberInfo and updateDeleteButton
        // compare memberId with the current user and with the books admin.
        memberId = getIntent().getStringExtra(EXTRA_MEMBER_ID);
        memberName = getIntent().getStringExtra(ShareBooksMbDetailActivity.EXTRA_MEMBER_NAME);
        initViews();

        // loadMinDate runs before the first charge load so the picker bounds are requested early.
        // Both calls are asynchronous and may finish in either order.
        loadMinDate();

        // First load happens with no date picked: startDate is null, so getPeriodType returns 2
        // and the query covers all time.
        loadMemberCharges();
    }

    /**
     * Looks up the toolbar, member header, month picker, charge list and the clickable controls,
     * and routes their clicks to this activity's onClick. The item listener reads the period state
     * at click time, not at setup time.
     */
    private void initViews() {
        container = findViewById(R.id.container);
        Toolbar bar = (Toolbar) ViewFinder.findViewCached(container, R.id.toolbar);
        setSupportActionBar(bar);

        showMemberInfo();
        updateDeleteButton();
        FormMonthPickerView dp = (FormMonthPickerView) ViewFinder.findViewCached(container, R.id.date_picker);
        dp.setListener(this);

        ListView chargeList = (ListView) ViewFinder.findViewCached(container, R.id.member_charge_list);
        chargeAdapter = new FundStatisticsAdapter(this);
        chargeList.setAdapter(chargeAdapter);
        chargeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter holds ChartEntry values, but the items come from the IconChartItem
                // list given to showMemberCharges, so the cast holds for data loaded by this
                // screen.
                ChartEntry entry = chargeAdapter.getItems().get(position);
                IconChartItem item = (IconChartItem) entry;
                boolean shareBooksType = JZApp.loadCurrentUser().getUserExtra().isShareBook();
                String color = Utility2.formatColorHex(entry.getColor());
                // In shared-books mode the item's title is passed as the category name; otherwise
                // its name is used.
                String name = shareBooksType ? item.getTitle() : item.getName();
                int periodType = getPeriodType();
                Date start = getPeriodStart(periodType);
                // The detail screen receives the same period as the list: the period start from
                // getPeriodStart, and rangeEnd, which is non-null only while a custom range is
                // active. For the default all-time state both dates are null.
                Intent intent = FormBillFlowActivity.createStatisticsIntent(
                        asContext(),
                        color,
                        name,
                        periodType,
                        start,
                        rangeEnd,
                        false,
                        shareBooksType,
                        memberId);
                startActivity(intent);
            }
        });
        ViewFinder.findViewCached(container, R.id.delete_member).setOnClickListener(this);
        ViewFinder.findViewCached(container, R.id.member_name_container).setOnClickListener(this);
        ViewFinder.findViewCached(container, R.id.recordType_in).setOnClickListener(this);
        ViewFinder.findViewCached(container, R.id.recordType_out).setOnClickListener(this);
        ViewFinder.findViewCached(container, R.id.date_range_title).setOnClickListener(this);
        ViewFinder.findViewCached(container, R.id.date_range_sel).setOnClickListener(this);
        ViewFinder.findViewCached(container, R.id.date_range_del).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels image loads tagged with this class in showMemberInfo.
        Picasso.with(this).cancelTag(getClass());
    }

    /**
     * Fills the header from the launch extras and the current user. The rename pen is hidden when
     * the member is the current user, matching the onClick check that blocks renaming yourself.
     * The admin badge shows when this member is the books admin.
     */
    private void showMemberInfo() {
        JZImageView icon_admin = (JZImageView) ViewFinder.findViewCached(container, R.id.icon_admin);
        JZImageView icon = (JZImageView) ViewFinder.findViewCached(container, R.id.member_image);
        JZImageView memberNamePen = (JZImageView) ViewFinder.findViewCached(container, R.id.member_name_pen);
        TextView name = (TextView) ViewFinder.findViewCached(container, R.id.member_name);
        memberNamePen.setVisibility(isCurrentUser(memberId) ? View.GONE : View.VISIBLE);
        icon_admin.setVisibility(isAdmin() ? View.VISIBLE : View.INVISIBLE);
        // With no icon URL the default avatar drawable is loaded directly; otherwise the URL loads
        // with that drawable as placeholder. Both requests are tagged with the class, cropped to a
        // circle and fitted to the view.
        String img = getIntent().getStringExtra(ShareBooksMbDetailActivity.EXTRA_MEMBER_ICON);
        (TextUtils.isEmpty(img)
                ? Picasso.with(this).load(R.drawable.ic_touxiang)
                : Picasso.with(this).load(img).placeholder(R.drawable.ic_touxiang))
                .tag(getClass())
                .transform(new PicassoTransformations.CircleTransformation())
                .fit()
                .into(icon);
        name.setText(memberName);
    }

    /**
     * Compares with equals called on the current user's id, so a null memberId simply gives false.
     */
    private boolean isCurrentUser(String userId) {
        return JZApp.loadCurrentUser().getUserId().equals(userId);
    }

    /**
     * Shows the delete action only when the viewer is the books admin and the viewed member is
     * not. For example, an admin sees it on an ordinary member's page but not on their own.
     */
    private void updateDeleteButton() {
        boolean isAdmin = TextUtils.equals(JZApp.loadCurrentUser().getUserExtra().getCurShareBooks().getAdminId(),
                JZApp.loadCurrentUser().getUserId());
        // isAdmin() checks the viewed member, not the viewer; the local isAdmin above checks the
        // viewer.
        boolean isAdminSelf = isAdmin();
        TextView deleteTv = (TextView) ViewFinder.findViewCached(container, R.id.delete_member);
        deleteTv.setVisibility((isAdmin && !isAdminSelf) ? View.VISIBLE : View.GONE);
    }


    /**
     * Converts period state into the DAO's type code and calendars: month (0) gives type 1
     * starting on the first of that month, year (1) gives type 2 starting on Jan 1, custom range
     * (3) gives type 4 with both bounds, and all time gives type 3 with a null start. The result
     * replaces the list through showMemberCharges; on failure a toast is shown and the old list
     * stays.
     */
    private void loadMemberCharges() {
        int pt = getPeriodType();
        Date ps = getPeriodStart(pt);
        int type = 0;
        Calendar start = Calendar.getInstance();
        Calendar end = null;
        if (pt == 1) {
            type = 2;
            // For a month or a year, ps is startDate moved to day 1. A year pick is stored on Jan
            // 2, so its start becomes Jan 1.
            start.setTime(ps);
        } else if (pt == 0) {
            type = 1;
            start.setTime(ps);
        } else if (pt == 3) {
            type = 4;
            // rangeStart and rangeEnd are non-null here, because getPeriodType returns 3 only when
            // both are set.
            start.setTime(rangeStart);
            end = Calendar.getInstance();
            end.setTime(rangeEnd);
        } else {
            type = 3;
            start = null;
        }
        // The tab value is inverted for the DAO: the expense tab (0) sends 1 and the income tab
        // (1) sends 0.
        int recType = 1;
        if (recordType == 1) {
            recType = 0;
        }
        String booksId = JZApp.loadCurrentUser().getUserExtra().getCurShareBooks().getBooksId();
        // Copies into final locals so the query call gets fixed values even if the fields are
        // reassigned while it runs.
        final Calendar finalStart = start;
        final Calendar finalEnd = end;
        addDisposable(DaoManager2
                .getInstance()
                .getStatisticsDao()
                .loadCalendarBookDetails(asContext().getApplicationContext(), finalStart, type, memberId, recType, booksId, finalEnd)
                .compose(JZApp.<List<IconChartItem>>getSingleTransformer())
                .subscribe(new io.reactivex.functions.Consumer<List<IconChartItem>>() {
                    @Override
                    public void accept(List<IconChartItem> dailySummary) throws Exception {
                        showMemberCharges(dailySummary);
                    }
                }, new io.reactivex.functions.Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToastDebounced("统计数据失败");
                        logger.d("loadMemberCharge failed!", throwable);
                    }
                }));
    }

    /**
     * Colors the selected tab with the skin's "third" text color and the other with the "second"
     * one, then animates the indicator. It stays at x 0 under the expense tab and moves right by
     * the income tab's measured width when income is selected.
     */
    private void updateRecordTypeTabs() {
        int type = recordType;
        com.skin.core.SkinConfig config = com.skin.core.SkinManager.getInstance().getSkinConfig();
        int color_active = config.getColor("skin_color_text_third");
        int color_deactive = config.getColor("skin_color_text_second");
        TextView typeOut = (TextView) ViewFinder.findViewCached(container, R.id.recordType_out);
        TextView typeIn = (TextView) ViewFinder.findViewCached(container, R.id.recordType_in);
        View title_indicator = ViewFinder.findViewCached(container, R.id.title_indicator);
        typeOut.setTextColor(type == 0 ? color_active : color_deactive);
        typeIn.setTextColor(type == 1 ? color_active : color_deactive);
        // getWidth is 0 until layout has run; tab switches only happen from clicks, after layout.
        int w = typeIn.getWidth();
        int x = type == 1 ? w : 0;
        title_indicator.animate().translationX(x).start();
    }

    /**
     * True when the viewed member, not the viewer, is the admin of the current shared books; no
     * current books gives false.
     */
    private boolean isAdmin() {
        ShareBooks sb = JZApp.loadCurrentUser().getUserExtra().getCurShareBooks();
        return sb != null && TextUtils.equals(memberId, sb.getAdminId());
    }

    /**
     * Asks the server to remove this member from the current books. With no network it only shows
     * a toast and returns, before the progress dialog is shown. The progress dialog is dismissed
     * on both the success and the error path.
     */
    private void deleteMember() {
        if (!Utility2.isNetworkAvailable(this)) {
            showToastDebounced(getResources().getString(R.string.network_not_connected));
            return;
        }
        showProgressDialog();
        String booksId = JZApp.loadCurrentUser().getUserExtra().getCurShareBooks().getBooksId();
        // The role value 2 is sent as a string parameter of the removal request.
        String adminRole = String.valueOf(2);

        addDisposable(JZApp.getApiService()
                .removeShareBooksMember(memberId, booksId, adminRole)
                .compose(JZApp.<ApiResponse<ShareBookContent>>getSingleIoTransformer())
                .subscribe(new io.reactivex.functions.Consumer<ApiResponse<ShareBookContent>>() {
                    @Override
                    public void accept(ApiResponse<ShareBookContent> response) throws Exception {
                        if (response.isSuccess()) {
                            // Only the first returned member record is applied locally. An empty
                            // list leaves local data unchanged and the screen open, with no
                            // message.
                            List<ShareBooksMember> members = response.getData().getShareMember();
                            if (members.size() > 0) {
                                removeMemberLocal(members.get(0));
                            }
                        } else {
                            showToastDebounced(response.getMessage());
                        }
                        dismissProgressDialog();
                    }
                }, new io.reactivex.functions.Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("deleteShareBooksMb failed->", throwable);
                        showToastDebounced("删除成员失败");
                        dismissProgressDialog();
                    }
                }));
    }

    /**
     * Writes the server's member record into the local database for the current user. When at
     * least one row changes, it posts TypeLabel(null, 1) so listeners refresh and closes this
     * screen. Zero rows keep the screen open silently; an error shows a failure toast.
     */
    private void removeMemberLocal(ShareBooksMember bean) {
        String user = JZApp.loadCurrentUser().getUserId();

        addDisposable(DaoManager2.getInstance().getShareBooksMemberDao().updateLocalMember(this, bean, user)
                .compose(JZApp.<Integer>getSingleTransformer())
                .subscribe(new io.reactivex.functions.Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        if (integer > 0) {
                            JZApp.getSettings().post(new TypeLabel(null, 1));
                            finish();
                        }
                    }
                }, new io.reactivex.functions.Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("updateShareBooksMbLocalData failed->", throwable);
                        showToastDebounced("删除成员失败");
                    }
                }));

    }

    /**
     * Builds a new confirmation dialog on each call, 80% of the screen width, naming the member in
     * the title. Confirm starts deleteMember, which shows its own progress dialog, and then closes
     * this one. Tapping outside cancels it.
     */
    private void showDeleteDialog() {
        final Dialog dialog = new Dialog(this, R.style.dialog2);
        dialog.setContentView(R.layout.view_delete_share_boobs_mb);
        Display display = getWindowManager().getDefaultDisplay();
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            // The width is taken from the deprecated Display.getWidth, in pixels; for example, a
            // 1080-pixel-wide display gives a 864-pixel dialog.
            lp.width = (int) (display.getWidth() * 0.8);
            dialogWindow.setAttributes(lp);
        }
        TextView dialog_title = (TextView) dialog.findViewById(R.id.dialog_title);
        dialog_title.setText(String.format("您确定要删除共享帐本成员%s？", memberName));

        dialog.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.dialog_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteMember();
                dialog.dismiss();
            }
        });

        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Reuses a single rename dialog across calls, so the EditText and label keep their state. Each
     * call refills the text from memberName, sets the width, wires the buttons, shows the dialog
     * and raises the keyboard. The name is limited to 10 chars and chars that fail isValidXmlChar
     * are stripped.
     */
    private void showRenameDialog() {
        if (nameDialog == null) {
            nameDialog = new Dialog(this, R.style.dialog2);
            nameDialog.setContentView(R.layout.view_share_books_mbname_dialog);
        }
        Display display = getWindowManager().getDefaultDisplay();
        Window dialogWindow = nameDialog.getWindow();
        if (dialogWindow != null) {
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = (int) (display.getWidth() * 0.8);
            dialogWindow.setAttributes(lp);
        }
        final TextView leftWords = (TextView) nameDialog.findViewById(R.id.left_words);
        final EditText editName = (EditText) nameDialog.findViewById(R.id.edit_name);

        // Prefills the current nickname and puts the cursor after it. An empty memberName leaves
        // whatever text the reused field already holds.
        if (!TextUtils.isEmpty(memberName)) {
            editName.setText(memberName);
            int index = editName.length();
            editName.setSelection(index);
        }
        if (editName.isFocusable()) {
            // The label shows 10 minus the text length, floored at 0; for example, a 7-char name
            // shows 3 left.
            int leftWordsCount = 10 - editName.getText().toString().length();
            leftWordsCount = leftWordsCount < 0 ? 0 : leftWordsCount;
            leftWords.setText(String.format("剩余%s个字", leftWordsCount));
        }

        // addTextChangedListener adds a watcher; it does not replace one added by an earlier call
        // on this reused dialog.
        editName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Checks char by char, so each half of a surrogate pair is tested on its own; any
                // char rejected by isValidXmlChar is dropped and flagged.
                boolean hasEmoji = false;
                SpannableStringBuilder sb = new SpannableStringBuilder();
                int length = s.length();
                for (int i = 0; i < length; i++) {
                    char chars = s.charAt(i);
                    if (Utility2.isValidXmlChar(chars)) {
                        sb.append(chars);
                    } else {
                        hasEmoji = true;
                    }
                }
                if (hasEmoji) {
                    showToastDebounced("不支持输入表情哦！");
                    // setText fires this watcher again with the new text, so the filter and the
                    // length limit are applied again to the replacement before the cursor moves to
                    // the end.
                    editName.setText(sb);
                    editName.setSelection(editName.length());
                }
                // Checks s as received by this call; text over 10 chars keeps its first 10, and
                // the nested call that setText triggers then sees at most 10.
                if (s.length() > 10) {
                    showToastDebounced("最多只能输入10个字哦！");
                    editName.setText(s.subSequence(0, 10));
                    editName.setSelection(editName.length());
                }
            }

            // Runs after each edit, including those made by the setText calls above, so the
            // remaining count matches the final text.
            @Override
            public void afterTextChanged(Editable s) {
                int current = s.length();
                int leftWordsCount = 10 - current;
                leftWordsCount = leftWordsCount < 0 ? 0 : leftWordsCount;
                leftWords.setText(String.format("剩余%s个字", leftWordsCount));
            }
        });

        // setOnClickListener replaces the previous listener, so repeated calls leave one cancel
        // handler and one confirm handler.
        nameDialog.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utility2.hideKeyboard(editName);
                nameDialog.dismiss();
            }
        });

        nameDialog.findViewById(R.id.dialog_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty name keeps the dialog open with a prompt; otherwise the rename is
                // started and the dialog closes before its result arrives, so a failed write is
                // only logged.
                final String newName = editName.getText().toString();
                if (TextUtils.isEmpty(newName)) {
                    showToastDebounced("请输入昵称");
                    return;
                }
                ShareBooksMbDetailActivity.this.renameMember(newName);
                Utility2.hideKeyboard(editName);
                nameDialog.dismiss();
            }
        });

        // Touches outside do not close the dialog, but the back key can; onKey dismisses it when
        // the back key is released.
        nameDialog.setCanceledOnTouchOutside(false);
        nameDialog.setCancelable(true);
        // Skips show when the reused dialog is already visible.
        if (!nameDialog.isShowing()) {
            nameDialog.show();
        }
        nameDialog.setOnKeyListener(this);
        Utility2.showKeyboardDelayed(editName);
    }

    /**
     * Stores the nickname the current user gives this member in the current books. After a row is
     * written, the header TextView and memberName are updated, so later rename and delete dialogs
     * show the new name, and TypeLabel(booksId, 2) is posted. Errors are only logged.
     */
    private void renameMember(final String newName) {
        String curUserid = JZApp.loadCurrentUser().getUserId();
        String booksId = JZApp.loadCurrentUser().getUserExtra().getCurShareBooks().getBooksId();
        addDisposable(DaoManager2.getInstance().getShareBooksFriendsMarkDao().updateMemberName(this, curUserid, memberId, booksId, newName)
                .compose(JZApp.<Integer>getSingleTransformer())
                .subscribe(new io.reactivex.functions.Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        if (integer > 0) {
                            ((TextView) ViewFinder.findViewCached(container, R.id.member_name)).setText(newName);
                            memberName = newName;
                            String shareBook = JZApp.loadCurrentUser().getUserExtra().getCurShareBooks().getBooksId();
                            JZApp.getSettings().post(new TypeLabel(shareBook, 2));
                        }
                    }
                }, new io.reactivex.functions.Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("updateMemberName failed->", throwable);
                    }
                }));
    }

    /**
     * Used by the rename dialog: on back-key release it dismisses the dialog. It returns false, so
     * the key event is not marked as handled.
     */
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP) {
            dialog.dismiss();
        }
        return false;
    }

    /**
     * Turns the picker's choice into startDate, using the day to encode the span: year -1 (all
     * time) gives day 1, month -1 (whole year) gives Jan 2 of that year, and any month gives day 3
     * of that month. For example, year Y with month index 4 becomes May 3 of Y, and getPeriodType
     * then returns 0. Other Calendar fields, such as the time of day, keep the current values.
     */
    @Override
    public void onDateSelected(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        if (year == -1) {
            calendar.set(0, 0, 1);
        } else if (month == -1) {
            calendar.set(year, 0, 2);
        } else {
            calendar.set(year, month, 3);
        }
        // Any pick cancels a custom range; the range views are refreshed only when a range was
        // active, so the picker is shown again.
        boolean hadRange = rangeEnd != null;
        startDate = calendar.getTime();
        rangeStart = null;
        rangeEnd = null;
        if (hadRange) {
            refreshDateRangeViews();
        }
        loadMemberCharges();
    }

    /**
     * With no full range, shows the month picker and the range button; with a full range, hides
     * both and shows the range as "yyyy-MM-dd ~ yyyy-MM-dd" with a button that clears it.
     */
    private void refreshDateRangeViews() {
        if (rangeStart == null || rangeEnd == null) {
            ViewFinder.findViewCached(container, R.id.date_picker).setVisibility(View.VISIBLE);
            ViewFinder.findViewCached(container, R.id.date_range_sel).setVisibility(View.VISIBLE);
            ViewFinder.findViewCached(container, R.id.date_range_title).setVisibility(View.GONE);
            ViewFinder.findViewCached(container, R.id.date_range_del).setVisibility(View.GONE);
        } else {
            ViewFinder.findViewCached(container, R.id.date_picker).setVisibility(View.GONE);
            ViewFinder.findViewCached(container, R.id.date_range_sel).setVisibility(View.GONE);
            ViewFinder.findViewCached(container, R.id.date_range_title).setVisibility(View.VISIBLE);
            ViewFinder.findViewCached(container, R.id.date_range_del).setVisibility(View.VISIBLE);
            TextView tv = (TextView) ViewFinder.findViewCached(container, R.id.date_range_title);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            tv.setText(sdf.format(rangeStart) + " ~ " + sdf.format(rangeEnd));
        }
    }

    /**
     * A null or empty result hides the list and shows the empty view, and the adapter keeps its
     * previous items. Otherwise the adapter gets a copy of the records, highlighting is turned on
     * only for a single month, and the date is set to the period start.
     */
    private void showMemberCharges(List<IconChartItem> records) {
        if (records == null || records.size() == 0) {
            ViewFinder.findViewCached(container, R.id.member_charge_list).setVisibility(View.GONE);
            ViewFinder.findViewCached(container, R.id.empty_list).setVisibility(View.VISIBLE);
        } else {
            ViewFinder.findViewCached(container, R.id.empty_list).setVisibility(View.GONE);
            ViewFinder.findViewCached(container, R.id.member_charge_list).setVisibility(View.VISIBLE);
        }
        if (records != null && records.size() > 0) {
            int periodType = getPeriodType();
            Date d = getPeriodStart(periodType);
            List<ChartEntry> items = new ArrayList<>(records);
            chargeAdapter.setItems(items, false);
            chargeAdapter.setHighlighted(periodType == 0);
            chargeAdapter.setDate(d);
        }
    }

    /**
     * Accepts only OK results for the range request. A missing start falls back to minDate and a
     * missing end to now. A value of 0 or less becomes null, which leaves the range incomplete, so
     * getPeriodType falls back to startDate. The views are refreshed before the reload so both
     * reflect the same range.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_DATE_RANGE) {
            long start = data.getLongExtra("RESULT_START_DATE", minDate.getTime());
            long end = data.getLongExtra("RESULT_END_DATE", System.currentTimeMillis());
            rangeStart = start > 0 ? new Date(start) : null;
            rangeEnd = end > 0 ? new Date(end) : null;
            refreshDateRangeViews();
            loadMemberCharges();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Custom range returns rangeStart and all time returns startDate, which may be null. Month and
     * year return startDate moved to day 1: a month pick stored on day 3 becomes day 1, and a year
     * pick stored on Jan 2 becomes Jan 1.
     */
    private Date getPeriodStart(int periodType) {
        if (periodType == 3) {
            return rangeStart;
        } else if (periodType == 2) {
            return startDate;
        } else {
            // Month and year both reach this branch; startDate is non-null here, because
            // getPeriodType returns 0 or 1 only when startDate is set.
            Calendar c = Calendar.getInstance();
            c.setTime(startDate);
            c.set(Calendar.DAY_OF_MONTH, 1);
            return c.getTime();
        }
    }

    /**
     * Sets a fixed default lower bound when none exists, then asks the ledger DAO for this
     * member's earliest charge date in the current books. A found date replaces minDate; no date
     * sets it to now. The picker gets the resulting year and month as its minimum, and a custom
     * range reloads the charges. Errors are only logged and the default stays.
     */
    private void loadMinDate() {
        if (minDate == null) {
            Calendar c = Calendar.getInstance();
            c.set(2015, 11, 1);
            minDate = c.getTime();
        }
        String booksId = JZApp.loadCurrentUser().getUserExtra().getCurShareBooks().getBooksId();

        addDisposable(DaoManager2.getInstance().getLedgerDao().getEarliestChargeDate(asContext(), memberId, booksId, null, true)
                .compose(JZApp.<OptionalValue<Date>>getSingleTransformer())
                .subscribe(new io.reactivex.functions.Consumer<OptionalValue<Date>>() {
                    @Override
                    public void accept(OptionalValue<Date> date) throws Exception {
                        minDate = date.isPresent() ? date.get() : new Date();
                        Calendar c = Calendar.getInstance();
                        c.setTime(minDate);
                        ((FormMonthPickerView) ViewFinder.
                                findViewCached(container, R.id.date_picker))
                                .setMinDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH));
                        if (getPeriodType() == 3) {
                            loadMemberCharges();
                        }
                    }
                }, new io.reactivex.functions.Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("loadMinDate failed->", throwable);
                    }
                }));
    }

    /**
     * Decodes the period: 3 when both range ends are set, otherwise from startDate's day, 2 for
     * day 1 (all time), 1 for day 2 (a year) and 0 for any other day (a month). A null startDate
     * also gives 2, the all-time default.
     */
    private int getPeriodType() {
        if (rangeStart != null && rangeEnd != null) {
            return 3;
        }
        // the day of startDate marks the picked span: 1 = all time, 2 = whole year, otherwise one month
        if (startDate != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(startDate);
            int day = cal.get(Calendar.DAY_OF_MONTH);
            if (day == 1) {
                return 2;
            } else if (day == 2) {
                return 1;
            }
            return 0;
        }
        return 2;
    }

    /**
     * Dispatches clicks on the tabs, range controls, delete action and name header. Tab clicks set
     * recordType, recolor the tabs and reload.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.recordType_out:
                recordType = 0;
                updateRecordTypeTabs();
                loadMemberCharges();
                break;
            case R.id.recordType_in:
                recordType = 1;
                updateRecordTypeTabs();
                loadMemberCharges();
                break;
            // The range button opens the picker only while no range start exists; the title opens
            // it every time so an active range can be changed. Both pass minDate as the earliest
            // allowed day and -1 for the second time argument.
            case R.id.date_range_sel:
                if (rangeStart == null) {
                    Intent i = DataExportSegmentPickActivity.createIntent(this, minDate.getTime(), -1L, "自定义时间");
                    startActivityForResult(i, REQUEST_CODE_DATE_RANGE);
                }
                break;
            case R.id.date_range_title:
                Intent intent = DataExportSegmentPickActivity.createIntent(this, minDate.getTime(), -1L, "自定义时间");
                startActivityForResult(intent, REQUEST_CODE_DATE_RANGE);
                break;
            // Clears both ends, so getPeriodType falls back to startDate, and restores the picker
            // views.
            case R.id.date_range_del:
                rangeEnd = rangeStart = null;
                refreshDateRangeViews();
                break;
            case R.id.delete_member:
                showDeleteDialog();
                Analytics.trackEvent(JZApp.getAppContext(), "sb_delete_share_books_member", "共享记账-删除成员");

                break;
            // The same check that hides the rename pen in showMemberInfo: the current user cannot
            // rename their own entry.
            case R.id.member_name_container:
                if (!JZApp.loadCurrentUser().getUserId().equals(memberId)) {
                    showRenameDialog();
                    Analytics.trackEvent(JZApp.getAppContext(), "sb_rename_share_books_member_nickname", "共享记账-更改成员昵称");
                }
                break;
            default:
                break;
        }
    }
}

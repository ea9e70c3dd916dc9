/*
 * Creates or edits an account book, either a personal BooksType or a ShareBooks shared with
 * others, depending on the intent extras. onCreate reads the extras first and only then builds the
 * views; in add mode the views step also creates the new book object. The user picks a parent
 * category and a two-colour gradient in other activities whose results return through
 * onActivityResult. saveBook then validates the name. A personal book is written through the DAO.
 * A new shared book is first created on the server, and the returned book, member and mark are
 * then saved locally through updateShareBook. In every path the book is returned as the activity
 * result and the screen closes only when the local save returns a non-zero count.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.ShareBooksFriendsMark;
import com.lormevio.accounting.db.ShareBooksMember;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.data.ApiResponse;
import com.lormevio.accounting.net.data.ShareBookDetail;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.ui.ClearEditText;
import com.lormevio.accounting.ui.GradientBackgroundDrawable;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.Utility2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class AddBookTypeActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request codes that tell onActivityResult whether the colour picker or the parent-type picker
     * is answering.
     */
    private static final int REQUEST_BOOK_COLOR = 0x11;
    private static final int REQUEST_PARENT_TYPE = 0x12;
    private static final String EXTRA_BOOK_TYPE = "PARAM_BOOK_TYPE";
    private static final String EXTRA_IS_SHARE = "PARAM_IS_SHARE";

    private AccountBook book;
    private boolean isEdit;
    /**
     * Selects the ShareBooks path (server call plus share DAO) instead of the BooksType DAO.
     */
    private boolean isShare;
    private View container;
    /**
     * Comma-joined pair of colour strings for the gradient, in the form "#fc6eac,#fb92bd". It is
     * stored on the book when saving.
     */
    private String colorValue;
    private ClearEditText nameEdit;

    /**
     * Filled only by createShareBook from the server response. It stays null when an existing
     * shared book is edited.
     */
    private ShareBooksMember adminMember;
    private ShareBooksFriendsMark friendsMark;
    /**
     * The book's parentType is an index into this array, so valid values are 0 to 5.
     */
    private String[] parentTypeNames = new String[]{"日常", "生意", "结婚", "装修", "旅行", "宝宝"};

    /**
     * Intent for edit mode: a non-null book switches the screen to editing that book.
     */
    public static Intent createIntent(Context context, AccountBook book, boolean isShare) {
        Intent intent = new Intent(context, AddBookTypeActivity.class);
        intent.putExtra(EXTRA_BOOK_TYPE, book);
        intent.putExtra(EXTRA_IS_SHARE, isShare);
        return intent;
    }

    /**
     * Intent for add mode. Without a book extra, a new book is built in initViews.
     */
    public static Intent createIntent(Context context, boolean isShare) {
        Intent intent = new Intent(context, AddBookTypeActivity.class);
        intent.putExtra(EXTRA_IS_SHARE, isShare);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_book_type);
        readIntentExtras();
        if (!isFinishing()) {
            initViews();
        }
    }

    /**
     * If the stored colour is empty or the parent type is outside 0..5, the activity shows a toast
     * and finishes. onCreate checks isFinishing so initViews never runs on such a book.
     */
    private void readIntentExtras() {
        // Reads the extras before any view setup, because initViews depends on isEdit,
        // isShare and book.
        isShare = getIntent().getBooleanExtra(EXTRA_IS_SHARE, false);
        book = getIntent().getParcelableExtra(EXTRA_BOOK_TYPE);
        isEdit = book != null;//编辑模式
        if (isEdit) {
            if (TextUtils.isEmpty(book.getColor())) { //账本颜色为空，异常
                showToastDebounced("读取账本颜色异常");
                finish();
            }
            if (book.getParentType() < 0 || book.getParentType() >= parentTypeNames.length) {//父类类型异常
                showToastDebounced("读取账本父类异常");
                finish();
            }
        }
    }

    private void initViews() {
        container = findViewById(R.id.container);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        StringBuilder title = new StringBuilder();
        if (isEdit) {
            title.append("编辑");
        } else {
            title.append("添加");
        }
        if (isShare) {
            title.append("共享");
        } else {
            title.append("个人");
        }
        // The hint next to the parent row is hidden in edit mode, matching the missing click
        // listener on that row below.
        findViewById(R.id.click_flag).setVisibility(isEdit ? View.GONE : View.VISIBLE);
        title.append("账本");
        setTitle(title);

        TextView tipTextView = (TextView) findViewById(R.id.tv_tip);
        if (isShare) {
            tipTextView.setText("Tip：共同记账，账本可共享给ta");
        } else {
            tipTextView.setText("Tip：个人记账,账本仅自己可见");
        }

        findViewById(R.id.add_modify_book).setOnClickListener(this);
        // The parent category can be chosen only while adding; an edited book keeps its parent
        // type.
        if (!isEdit) {
            findViewById(R.id.rl_book_parent).setOnClickListener(this);
        }
        findViewById(R.id.rl_book_color).setOnClickListener(this);

        nameEdit = (ClearEditText) ViewFinder.findViewCached(container, R.id.et_book_name);
        if (isEdit && !TextUtils.isEmpty(book.getName())) {
            nameEdit.setText(book.getName());
            nameEdit.setSelection(book.getName().length());
        }

        // In add mode book is still null here, so the parent label is not set from a book. The
        // parent type is fixed to 0 further down.
        if (book != null) {
            setParentType(book.getParentType());
        }

        if (book != null) {
            String color = book.getColor();
            colorValue = color;
            // A stored colour is either a gradient pair or a single colour. A single value such as
            // "#fc6eac" is used for both ends. A pair like "#fc6eac," splits into one element, so
            // no preview is drawn.
            if (color.contains(",")) {
                String[] array = color.split(",");
                if (array.length >= 2) {
                    setColorPreview(array[0], array[1]);
                }
            } else {
                setColorPreview(color, color);
            }
        } else {
            setColorPreview("#fc6eac", "#fb92bd");
            colorValue = "#fc6eac,#fb92bd";
        }
        // The new book is created only after the preview setup, which relied on book being null to
        // pick the defaults. Its id is a fresh random UUID, and the current user is recorded as
        // admin and creator of a shared book or as owner of a personal one.
        if (book == null) {
            if (isShare) {
                book = new ShareBooks(UUID.randomUUID().toString());
                User loginUser = JZApp.loadCurrentUser();
                ((ShareBooks) book).setAdminId(loginUser.getUserId());
                ((ShareBooks) book).setCreatorId(loginUser.getUserId());
            } else {
                book = new BooksType(UUID.randomUUID().toString());
                ((BooksType) book).setUser(JZApp.loadCurrentUser());
            }
            book.setParentType(0);
        }
        // operationType 1 marks an edit and 0 an add; createShareBook sends this value to the
        // server as a string.
        book.setOperationType(isEdit ? 1 : 0);
    }

    /**
     * Any out-of-range index falls back to 0 ("日常"). The label and the book therefore always agree
     * on a valid entry, including values returned by the picker.
     */
    private void setParentType(int parentType) {
        if (parentType < 0 || parentType >= parentTypeNames.length) {
            parentType = 0;
        }
        ((TextView) findViewById(R.id.tv_book_parent)).setText(parentTypeNames[parentType]);
        if (book != null) {
            book.setParentType(parentType);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_BOOK_COLOR) {
            if (resultCode == RESULT_OK) {
                // Only an answer with exactly two colours is accepted. Anything else leaves the
                // preview and colorValue as they were.
                String[] colorArray = data.getStringArrayExtra("PARAM_BOOK_COLOR_ARRAY");
                if (colorArray != null && colorArray.length == 2) {
                    setColorPreview(colorArray[0], colorArray[1]);
                    colorValue = colorArray[0] + "," + colorArray[1];
                }
            }
        }
        if (requestCode == REQUEST_PARENT_TYPE) {
            if (resultCode == RESULT_OK) {
                // A missing extra defaults to 0, and setParentType range-checks the value again.
                setParentType(data.getIntExtra("RESULT_PARENT_TYPE", 0));
            }
        }
    }

    /**
     * Color.parseColor throws IllegalArgumentException on malformed input. If either colour fails,
     * both ends fall back to the default pink pair, so a half-valid pair is never drawn.
     */
    public void setColorPreview(String color1, String color2) {
        int color_1;
        int color_2;
        try {
            color_1 = Color.parseColor(color1);
            color_2 = Color.parseColor(color2);
        } catch (Exception e) {
            color_1 = Color.parseColor("#fc6eac");
            color_2 = Color.parseColor("#fb92bd");
            logger.d("addBookType parseColor failed! ", e);
        }
        ImageView preview = (ImageView) ViewFinder.findViewCached(container, R.id.iv_book_color);
        // The gradient drawable is drawn with a software layer on this ImageView. It runs
        // horizontally (orientation 0) with 5dp rounded corners.
        preview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        GradientBackgroundDrawable background = new GradientBackgroundDrawable(asContext(), color_1, color_2, false);
        background.setOrientation(0);
        background.setCornerRadius(Utility2.dpToPx(this, 5f));
        preview.setImageDrawable(background);
    }

    private void saveBook() {
        // Names must be non-empty and at most 5 characters. The progress dialog is shown only
        // after both checks pass, and every later branch must dismiss it.
        if (TextUtils.isEmpty(nameEdit.getText().toString())) {
            showToastDebounced("请输入账本名称");
        }  else if (nameEdit.getText().length()>5) {
            showToastResDebounced(R.string.book_name_length_limit_tost);
        } else {
            showProgressDialog();
            book.setName(nameEdit.getText().toString());
            book.setColor(colorValue);
            final Context context = getApplicationContext();
            if (isShare) {

                // The update time is set before branching because createShareBook formats it into
                // the request. The analytics event is sent as soon as the request starts, whether
                // or not it succeeds.
                Date nowTime = new Date();
                book.setUpdateTime(nowTime);
                if (isEdit) {
                    updateShareBook();
                } else {
                    createShareBook();
                }
                if (isEdit) {
                    Analytics.trackEvent(JZApp.getAppContext(), "edit_share_books","编辑共享账本");
                } else {
                    Analytics.trackEvent(JZApp.getAppContext(), "new_share_books","新建共享账本");
                }
            } else {
                addDisposable(DaoManager2.getInstance().getBooksTypeDao()
                        .addOrModifyBookType(context, (BooksType) book)
                        .compose(JZApp.getSingleTransformer())
                        .subscribe(new Consumer<Integer>() {
                            @Override
                            public void accept(Integer integer) throws Exception {
                                // The DAO returns an Integer, and 0 is reported as a same-name
                                // book, which keeps the screen open for renaming. In both cases
                                // the dialog is dismissed and a sync is scheduled.
                                if (integer == 0) {
                                    showToastDebounced("已存在同名的账本");
                                } else {
                                    Intent result = new Intent();
                                    result.putExtra(EXTRA_BOOK_TYPE, book);
                                    setResult(RESULT_OK, result);
                                    finish();
                                }
                                dismissProgressDialog();
                                JZApp.scheduleSync();
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                dismissProgressDialog();
                                showToastDebounced("保存账本失败！");
                                logger.d("addOrModifyBookType failed！", throwable);
                            }
                        }));
            }
        }
    }

    /**
     * Without a network connection the request is skipped and the progress dialog opened in
     * saveBook is dismissed here.
     */
    private void createShareBook() {
        if (!Utility2.isNetworkAvailable(this)) {
            showToastResDebounced(R.string.network_not_connected);
            dismissProgressDialog();
        } else {
            ShareBooks shareBooks = (ShareBooks) book;
            // The update time is sent with millisecond precision in the pattern yyyy-MM-dd
            // HH:mm:ss.SSS, formatted in the CHINA locale.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);
            addDisposable(JZApp.getApiService()
                    .addShareBook(shareBooks.getCreatorId(),
                            shareBooks.getName(),
                            shareBooks.getColor(),
                            String.valueOf(shareBooks.getParentType()),
                            simpleDateFormat.format(shareBooks.getUpdateTime()),
                            String.valueOf(shareBooks.getOperationType()))
                    .compose(JZApp.getSingleIoTransformer())
                    .subscribe(new Consumer<ApiResponse<ShareBookDetail>>() {
                        @Override
                        public void accept(ApiResponse<ShareBookDetail> response) throws Exception {
                            // A code of 1 means success. The shared book and both lists must be
                            // present before anything is saved locally.
                            if (response.getCode() == 1) {
                                ShareBookDetail shareBookDetail = response.getData();
                                List<ShareBooksMember> shareMembers = shareBookDetail.getShareMembers();
                                List<ShareBooksFriendsMark> shareFriendsMarks = shareBookDetail.getShareFriendsMarks();
                                if (shareBookDetail.getShareBook() != null && shareMembers != null && shareFriendsMarks != null) {
                                    // The locally built ShareBooks is replaced by the server's
                                    // copy, so the local save and the activity result carry the
                                    // server's version. Only the first member and the first
                                    // friends mark are kept.
                                    book = shareBookDetail.getShareBook();
                                    if (shareMembers.size() > 0) {
                                        adminMember = shareMembers.get(0);
                                    }
                                    if (shareFriendsMarks.size() > 0) {
                                        friendsMark = shareFriendsMarks.get(0);
                                    }
                                    updateShareBook();
                                } else {
                                    showToastDebounced("返回数据异常");
                                    dismissProgressDialog();
                                }
                            } else {
                                showToastDebounced("创建失败: " + response.getMessage());
                                dismissProgressDialog();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            showToastDebounced("请求失败! ");
                            logger.d("request addSharebook failed! ", throwable);
                            dismissProgressDialog();
                        }
                    }));
        }
    }

    /**
     * Writes the shared book with the current user and whatever adminMember and friendsMark hold,
     * both null on the edit path. It handles the result like the personal branch of saveBook: 0
     * shows the same-name toast, anything else returns the book and finishes.
     */
    public void updateShareBook() {
        User user = JZApp.loadCurrentUser();
        addDisposable(DaoManager2.getInstance()
                .getShareBooksDao()
                .addOrModifyShareBooks(this, user, (ShareBooks) book, adminMember, friendsMark)
                .compose(JZApp.getSingleTransformer())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        if (integer == 0) {
                            showToastDebounced("已存在同名的账本");
                        } else {
                            Intent result = new Intent();
                            result.putExtra(EXTRA_BOOK_TYPE, book);
                            setResult(RESULT_OK, result);
                            finish();
                        }
                        dismissProgressDialog();
                        JZApp.scheduleSync();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        dismissProgressDialog();
                        showToastDebounced("保存账本失败！");
                        logger.d("addOrModifyShareBooks failed！", throwable);
                    }
                }));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_modify_book:
                saveBook();
                break;
            case R.id.rl_book_parent:
                // The picker opens at the current parent type. Its answer comes back under
                // REQUEST_PARENT_TYPE.
                startActivityForResult(BooksParentListActivity.newIntent(this, book.getParentType()), REQUEST_PARENT_TYPE);
                break;
            case R.id.rl_book_color:
                // The colour picker receives the name typed so far and the current colour pair.
                startActivityForResult(ColorCardListActivity.newIntent(this, nameEdit.getText().toString(), colorValue), REQUEST_BOOK_COLOR);
                break;
        }
    }
}

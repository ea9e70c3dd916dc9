/*
 * Runs a screen that creates a new user-defined income or expense category, or edits an existing
 * one. Which mode applies depends only on whether the launching intent carries an existing
 * UserBillType; otherwise a fresh one is built from the type id and an optional books id. onCreate
 * builds the views, fills them when editing, then loads grouped template categories in the
 * background. Events from the settings stream refresh the grid, apply a picked template or apply a
 * picked color. One billType object is shared and changed by the name watcher, template selection
 * and applyColor, and checkAndSave submits it, resubmitting with another option code when the user
 * answers the merge prompt.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BookTypeAdapter;
import com.lormevio.accounting.adapter.BillTypeAdapter3;
import com.lormevio.accounting.adapter.ColorAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.dialog.CommonAlertDialog;
import com.lormevio.accounting.event.BillTypeEvent;
import com.lormevio.accounting.model.BookTypeChangedEvent;
import com.lormevio.accounting.model.ColorChangedEvent;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.Utility2;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import io.reactivex.functions.Consumer;

/**
 * 创建用户自定义账单类型
 */
public class AddUserBillTypeActivity extends BaseActivity implements View.OnClickListener {

    private static final String BILL_TYPE_EXTRA = "PARAM_BILL_TYPE";
    private static final String OLD_BILL_EXTRA = "PARAM_OLD_BILL";
    private static final String BOOKS_ID_EXTRA = "booksid";
    /**
     * Public key under which the saved UserBillType is returned to the caller together with
     * RESULT_OK.
     */
    public static final String RESULT_USER_BILL_EXTRA = "RESULT_USER_BILL";

    /**
     * Preference flag read with a default of true and written false when the intro popup is
     * dismissed, so the intro keeps appearing until it has been dismissed once.
     */
    private static final String FIRST_IN_PREF_KEY = "AddUserBillTypeActivity_FIRST_IN";

    /**
     * New-category mode without a books id, so onCreate falls back to the current user's books.
     */
    public static Intent createIntent(Context context, int billType) {
        Intent i = new Intent(context, AddUserBillTypeActivity.class);
        i.putExtra(BILL_TYPE_EXTRA, billType);
        return i;
    }

    /**
     * 为指定booksId的账本添加账单类型
     */
    public static Intent createIntentWithBooks(Context context, int billType, String booksId) {
        Intent i = new Intent(context, AddUserBillTypeActivity.class);
        i.putExtra(BILL_TYPE_EXTRA, billType);
        i.putExtra(BOOKS_ID_EXTRA, booksId);
        return i;
    }

    /**
     * Edit mode: the presence of this parcelable extra is what makes onCreate set isEditing, and
     * the income/expense type then comes from the object itself.
     */
    public static Intent createEditIntent(Context context, UserBillType userBillType) {
        Intent i = new Intent(context, AddUserBillTypeActivity.class);
        i.putExtra(OLD_BILL_EXTRA, userBillType);
        return i;
    }

    private boolean isEditing;
    private BookTypeAdapter bookTypeAdapter;
    private BillTypeAdapter3 billTypeAdapter;
    private ColorAdapter colorAdapter;

    private UserBillType billType;
    /**
     * Template categories keyed first by book parent type, then by a group string; stays null
     * until the query in loadBillTypes delivers, and refreshBillTypes does nothing while it is
     * null.
     */
    private Map<Integer, Map<String, List<UserBillType>>> billTypesByParent;

    private View rootView;
    private int selectedColor = Color.BLACK;
    /**
     * Once true, choosing a template no longer overwrites the color; set by the edit-mode fill and
     * by every color-picker event.
     */
    private boolean colorUserSet = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_user_bill_type);
        Intent intent = getIntent();
        // getParcelableExtra gives null when the extra is absent, which selects new-category mode.
        billType = intent.getParcelableExtra(OLD_BILL_EXTRA);
        if (billType == null) {
            // Defaults to 1 when missing; elsewhere type 0 is treated as income and any other
            // value as expense.
            int billTypeId = intent.getIntExtra(BILL_TYPE_EXTRA, 1);
            String booksId = intent.getStringExtra(BOOKS_ID_EXTRA);
            billType = new UserBillType();
            billType.setUser(JZApp.loadCurrentUser());
            billType.setBillId(UUID.randomUUID().toString());
            // A null or empty books id falls back to the current user's books.
            billType.setBooksId(TextUtils.isEmpty(booksId) ? JZApp.loadCurrentUser().getBooksType().getBooksId() : booksId);
            billType.setType(billTypeId);
            isEditing = false;
        } else {
            isEditing = true;
        }

        // The order matters. initViews sets rootView and creates the adapters, and both the
        // edit-mode fill and loadBillTypes use them.
        initViews();
        if (isEditing) bindBillType();
        loadBillTypes();

        // Posting defers the popup until the root view has been laid out and attached, because a
        // PopupWindow anchored to a view needs that view's window.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                showIntroPopup();
            }
        });

        //监听事件变化
        addDisposable(JZApp.getSettings()
                .toObservable()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) {
                        if (o instanceof BookTypeChangedEvent) {
                            refreshBillTypes();
                        } else if (o instanceof BillTypeEvent) {
                            onBillTypeSelected(((BillTypeEvent) o).userBillType);
                        } else if (o instanceof ColorChangedEvent) {
                            // retrieve color
                            colorUserSet = true;
                            // colorUserSet is raised before applying so later template picks keep
                            // this color, and the picker closes once a color is chosen.
                            applyColor(colorAdapter.getSelectedColor());
                            View containerView = ViewFinder.findViewCached(rootView,R.id.color_pick_container);
                            if (containerView.getVisibility() == View.VISIBLE)
                                containerView.setVisibility(View.GONE);
                        }
                    }
                }));
    }

    private void initViews() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // For example an edit of a type 0 category gives "修改收入类别", and a new expense category
        // gives "添加支出类别".
        setTitle(String.format(Locale.getDefault(), "%s%s类别",
                isEditing ? "修改" : "添加",
                billType.getType() == 0 ? "收入" : "支出"));
        rootView = findViewById(R.id.rootView);

        findViewById(R.id.finish).setOnClickListener(this);
        findViewById(R.id.color_container).setOnClickListener(this);
        findViewById(R.id.color_mask).setOnClickListener(this);

        int spanCount = 4;

        RecyclerView bookTypes = (RecyclerView) ViewFinder.findViewCached(rootView, R.id.book_types);
        RecyclerView billTypes = (RecyclerView) ViewFinder.findViewCached(rootView, R.id.bill_types);
        RecyclerView colorList = (RecyclerView) ViewFinder.findViewCached(rootView, R.id.color_grid);
        // Income (type 0) hides the book-type list, drops the grid's left margin so it fills the
        // width, and uses 5 columns; expense keeps 4 columns beside the list.
        if (billType.getType() == 0) {
            spanCount = 5;

            bookTypes.setVisibility(View.GONE);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) billTypes.getLayoutParams();
            lp.leftMargin = 0;
            billTypes.setLayoutParams(lp);
        }

        bookTypes.setLayoutManager(new LinearLayoutManager(this));
        billTypes.setLayoutManager(new GridLayoutManager(this, spanCount));
        colorList.setLayoutManager(new GridLayoutManager(this, 5));

        bookTypeAdapter = new BookTypeAdapter(this);
        billTypeAdapter = new BillTypeAdapter3(billTypes);
        colorAdapter = new ColorAdapter(this);
        bookTypes.setAdapter(bookTypeAdapter);
        billTypes.setAdapter(billTypeAdapter);
        colorList.setAdapter(colorAdapter);

        EditText typeNameInput = (EditText) ViewFinder.findViewCached(rootView, R.id.type_name);
        typeNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                billType.setName(s.toString());
            }
        });
    }

    private void bindBillType() {
        if (isEditing) {
            // 填充输入框信息
            EditText typeNameInput = (EditText) ViewFinder.findViewCached(rootView, R.id.type_name);
            // The old name also goes into the hint, so clearing the field and saving keeps the old
            // name through the hint fallback in checkAndSave.
            typeNameInput.setHint(billType.getName());
            typeNameInput.setText(billType.getName());
            // Marks the stored color as chosen so selecting the category's icon in
            // refreshBillTypes does not replace it with the template's color.
            colorUserSet = true;
            int color = Utility2.parseColorSafe(billType.getColor());
            applyColor(color);
            JZImageView icon = (JZImageView) ViewFinder.findViewCached(rootView, R.id.type_icon);
            icon.setImageName(billType.getIcon(), billType.getColor());
            colorAdapter.setSelectedColor(color);
        }
    }

    private void loadBillTypes() {
        // Ids and names are paired by index, so the names array must be at least as long as the
        // ids array; LinkedHashMap keeps resource order, and a repeated id keeps its first
        // position but takes the later name.
        int[] bookTypeIds = getResources().getIntArray(R.array.booksTypeName_short_parentType);
        String[] bookTypeNames = getResources().getStringArray(R.array.booksTypeName_short);
        LinkedHashMap<Integer, String> bookTypes = new LinkedHashMap<>();
        for (int i = 0; i < bookTypeIds.length; i++) {
            bookTypes.put(bookTypeIds[i], bookTypeNames[i]);
        }
        bookTypeAdapter.setBookTypes(bookTypes);

        // The list starts on the current user's books parent type, which is also the key used for
        // income even though the list is hidden there.
        int bookType = JZApp.loadCurrentUser().getBooksType().getParentType();
        bookTypeAdapter.setSelectedBookType(bookType);

        // Queries templates for the same income/expense type; on delivery the map is stored and
        // the grid refreshed.
        addDisposable(DaoManager2.getInstance().getUserBillTypeService().loadGroupedBillTypes(this, billType.getType())
                .compose(JZApp.<Map<Integer, Map<String, List<UserBillType>>>>getSingleTransformer())
                .subscribe(new Consumer<Map<Integer, Map<String, List<UserBillType>>>>() {
                    @Override
                    public void accept(Map<Integer, Map<String, List<UserBillType>>> typeMap) throws Exception {
                        billTypesByParent = typeMap;
                        refreshBillTypes();
                    }
                }));
    }

    private void refreshBillTypes() {
        if (billTypesByParent != null) {
            int type = bookTypeAdapter.getSelectedBookType();
            // If the map has no entry for the selected key, get returns null and that null is what
            // the adapter receives.
            billTypeAdapter.setGroupedTypes(billTypesByParent.get(type), type);
            // 选择默认选项/原标识
            if (TextUtils.isEmpty(billType.getIcon())) {
                onBillTypeSelected(billTypeAdapter.resetSelection());
            } else {
                int selectedItem = billTypeAdapter.selectByIcon(billType.getIcon());
                if (selectedItem != -1) {
                    RecyclerView billTypes = (RecyclerView) ViewFinder.findViewCached(rootView, R.id.bill_types);
                    billTypes.scrollToPosition(billTypeAdapter.findGroupOf(selectedItem));
                }
            }
        }
    }

    /**
     * Copies only the icon, plus the color while colorUserSet is false; the template name only
     * becomes the hint, so text the user has typed is kept.
     */
    private void onBillTypeSelected(UserBillType userBillType) {
        if (userBillType != null) {
            billType.setIcon(userBillType.getIcon());
            if (!colorUserSet)
                applyColor(Utility2.parseColorSafe(userBillType.getColor()));
            EditText typeNameInput = (EditText) ViewFinder.findViewCached(rootView, R.id.type_name);
            typeNameInput.setHint(userBillType.getName());
            typeNameInput.setError(null);
            JZImageView icon = (JZImageView) ViewFinder.findViewCached(rootView, R.id.type_icon);
            // Uses billType's color, which applyColor has just updated when the template color was
            // taken.
            icon.setImageName(userBillType.getIcon(), billType.getColor());
        }
    }

    /**
     * Keeps three things in step: the int field, the hex string on billType, and the tint of both
     * the icon and the swatch.
     */
    private void applyColor(int color) {
        selectedColor = color;
        billType.setColor(Utility2.formatColorHex(selectedColor));
        ((JZImageView) ViewFinder.findViewCached(rootView, R.id.type_icon)).setImageColor(color);
        ImageView colorIndicator = (ImageView) ViewFinder.findViewCached(rootView, R.id.type_color);
        GradientDrawable d;
        // Reusing the existing GradientDrawable keeps its corner radius; the first call creates
        // one with 4dp corners.
        if (colorIndicator.getDrawable() != null &&
                colorIndicator.getDrawable() instanceof GradientDrawable) {
            d = (GradientDrawable) colorIndicator.getDrawable();
        } else {
            d = new GradientDrawable();
            d.setCornerRadius(Utility2.dpToPx(this, 4.0f));
        }
        d.setColor(color);
        colorIndicator.setImageDrawable(d);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.finish: {
                View colorPicker = ViewFinder.findViewCached(rootView, R.id.color_pick_container);
                // An open color picker is closed first instead of saving, so saving then needs a
                // second tap; 0 marks a first save attempt.
                if (colorPicker.getVisibility() == View.VISIBLE) {
                    colorPicker.setVisibility(View.GONE);
                } else {
                    checkAndSave(0);
                }
                break;
            }
            case R.id.color_container:
            case R.id.color_mask: {
                toggleColorPicker();
                break;
            }
            default: {
                break;

            }
        }
    }

    private void toggleColorPicker() {
        View colorPicker = ViewFinder.findViewCached(rootView, R.id.color_pick_container);
        View indicator = ViewFinder.findViewCached(rootView, R.id.type_color_indicator);
        if (colorPicker.getVisibility() == View.VISIBLE) {
            colorPicker.setVisibility(View.GONE);
        } else {
            colorPicker.setVisibility(View.VISIBLE);
        }
        // Rotation pivots on the centre of the indicator and animates to an absolute 180 degrees.
        indicator.setPivotX(indicator.getWidth() / 2.f);
        indicator.setPivotY(indicator.getHeight() / 2.f);
        indicator.animate().rotation(180).start();
    }

    /**
     * 检查名称并保存，名称可能和已经存在的账单类型重名
     */
    private void checkAndSave(final int forceOpt) {
        EditText typeNameInput = (EditText) ViewFinder.findViewCached(rootView, R.id.type_name);
        // An empty field falls back to the hint, which holds the template name or the old name.
        billType.setName(typeNameInput.length() == 0 ? typeNameInput.getHint().toString() : typeNameInput.getText().toString());

        if (TextUtils.isEmpty(billType.getName())) {
            showToastDebounced("类别名称不可为空");
        } else if (billType.getName().length() > 4) {
            showToastDebounced("仅限4个字符哦");
        } else { //先检查是否已存在相同命名的账单类型
            addDisposable(DaoManager2.getInstance().getUserBillTypeService().saveUserBillType(this, billType, forceOpt)
                    .compose(JZApp.<Integer>getSingleTransformer())
                    .subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(final Integer code) throws Exception {
                            // code is an Integer and is unboxed for each comparison.
                            if (code == -2) {
                                //询问用户是否合并之前的流水
                                new CommonAlertDialog(asContext())
                                        .setMessage("该类别名称曾经使用过，是否将之前的流水合并过来？")
                                        .setPositiveButton("合并", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Resubmits through the whole method, so the name is
                                                // read from the field and checked again before
                                                // saving with the chosen option.
                                                checkAndSave(2);
                                            }
                                        })
                                        .setNegativeButton("不合并", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                checkAndSave(1);
                                            }
                                        })
                                        .show();
                            } else if (code == -1) {
                                showToastDebounced("不可添加同名的收支类别！");
                            } else if (code > 0) {
                                Intent data = new Intent();
                                data.putExtra(RESULT_USER_BILL_EXTRA, billType);
                                setResult(RESULT_OK, data);
                                finish();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            // Any failure in the save chain ends here: the user sees a toast, the
                            // error is logged and the screen stays open.
                            showToastDebounced("保存类别失败！");
                            logger.d("checkAndSave failed!", throwable);
                        }
                    }));
        }
    }

    private void showIntroPopup() {
        // The intro appears only for expense categories and only while the preference flag is
        // still true.
        if (billType.getType() == 0 || !Utility2.getBoolean(this, FIRST_IN_PREF_KEY, true)) return;
        // An empty full-screen view catches taps to dismiss while the popup's background drawable
        // supplies the intro image; dismissal by any route clears the flag.
        View contentView = new View(this);
        final PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.bg_user_bill_type_intro));
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                Utility2.saveBoolean(asContext(), FIRST_IN_PREF_KEY, false);
            }
        });
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
    }
}

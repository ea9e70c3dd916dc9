/*
 * Lets the user pick or create a bill type and return it to the caller as an activity result.
 * tabMode picks one of three lists: built-in types, existing custom types, or templates for a new
 * custom type. Each tab click changes tabMode and calls refreshTabs. refreshTabs starts the
 * asynchronous loadBillTypes and restyles the headers, inputs and buttons for the new mode.
 * saveBillType sends the selection to the bill-type repository and, on completion, finishes with
 * the saved UserBill. A duplicate-name error either opens a dialog that retries the save, or goes
 * to handleSavedBill, which may switch tabs and leave pendingBill for the next load to select.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BillTypeAdapter;
import com.lormevio.accounting.adapter.ColorAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.repository.BillTypeRepository;
import com.lormevio.accounting.event.BillTypeEvent;
import com.lormevio.accounting.event.BillChangedEvent;
import com.lormevio.accounting.error.BizException;
import com.lormevio.accounting.manager.DataManager;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventLogger;
import com.lormevio.accounting.ui.ClearEditText;
import com.lormevio.accounting.ui.JZImageView;
import com.theme.skin.SkinManager;
import com.theme.skin.SkinResources;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class AddUserBillActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Extra key for the UserBill in the result Intent; it is written by onCompleted and
     * handleSavedBill and read back from the edit screen's result in onActivityResult.
     */
    public static final String EXTRA_RESULT_USER_BILL = "RESULT_USER_BILL";
    /**
     * Written only by createIntent and read in onCreate and initViews, both with a default of 1
     * when absent.
     */
    private static final String EXTRA_PARAM_BILL_TYPE = "PARAM_BILL_TYPE";
    /**
     * Request code for the custom-type edit screen started from edit_custom; onActivityResult
     * ignores any other code.
     */
    static final int REQUEST_EDIT_CUSTOM_BILL_TYPE = 801;

    private BillTypeAdapter userBillAdapter;
    private ColorAdapter colorAdapter;

    private View rootView;

    /**
     * A value of 0 picks the "in" colour array and the "_in" log events; any other value picks the
     * "out" ones. The value is also passed to every repository query.
     */
    private int billType;

    /**
     * Set by handleSavedBill when it must switch tabs. The next non-empty load in
     * onBillTypesLoaded uses its type and colour for the selection instead of item 0, then clears
     * it.
     */
    private UserBill pendingBill;
    // 0: built-in types, 1: existing custom types, 2: new custom type
    private int tabMode = 0;

    /**
     * Builds the launch intent that carries the bill type; a successful save comes back as
     * RESULT_OK with EXTRA_RESULT_USER_BILL.
     */
    public static Intent createIntent(Context context, int billType) {
        Intent intent = new Intent(context, AddUserBillActivity.class);
        intent.putExtra(EXTRA_PARAM_BILL_TYPE, billType);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_user_bill);

        // A missing extra falls back to 1, so such an intent behaves as the non-zero "out" case.
        billType = getIntent().getIntExtra(EXTRA_PARAM_BILL_TYPE, 1);

        // initViews must run first, because refreshTabs and loadBillTypes use rootView and both
        // adapters, which are created there.
        initViews();
        refreshTabs();
        // Listens to the app event bus through addSubscription. A BillTypeEvent may reload the
        // list, a BillChangedEvent only refreshes the manage button, and any other event is
        // ignored.
        addSubscription(JZApp.getEBus().toObservable().subscribe(new io.reactivex.functions.Consumer<Object>() {
            @Override
            public void accept(Object event) {
                if (event instanceof BillTypeEvent) {
                    onReloadEvent((BillTypeEvent) event);
                } else if (event instanceof BillChangedEvent) {
                    updateManageButton();
                }
            }
        }));
    }

    private void initViews() {
        // Shadows the field but reads the same extra with the same default, so both always agree.
        final int billType = getIntent().getIntExtra(EXTRA_PARAM_BILL_TYPE, 1);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        setTitle("");

        rootView = findViewById(R.id.rootView);

        RecyclerView userBillList = (RecyclerView) ViewFinder.find(rootView, R.id.user_bill_grid);

        final GridLayoutManager layoutManager = new GridLayoutManager(this, 5);

        // Converts 4.5dp to pixels and truncates: density 2.0 gives 9px, and density 1.5 gives
        // 6.75, which becomes 6px.
        final int padding = (int) (4.5f * getResources().getDisplayMetrics().density);
        userBillList.setLayoutManager(layoutManager);

        // The same padding is applied on all four sides, so two neighbouring cells are 2 × padding
        // apart, e.g. 18px at density 2.0.
        userBillList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.top = padding;
                outRect.left = padding;
                outRect.right = padding;
                outRect.bottom = padding;
            }
        });

        userBillAdapter = new BillTypeAdapter(this, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In the create tab, or outside manage mode, a tap selects one type and refreshes
                // the preview icon. In manage mode, the adapter's selected set is read instead:
                // the edit button is shown only on tab 1 and is enabled only when exactly one bill
                // is selected.
                if (tabMode == 2 || !userBillAdapter.isManageMode()) {
                    userBillAdapter.selectItem(position);
                    updateTypeIcon(userBillAdapter.getSelectedBill());
                } else {
                    View editView = ViewFinder.find(rootView, R.id.edit_custom);
                    Set<UserBill> selectedUserBills = userBillAdapter.getSelectedBills();
                    editView.setVisibility(tabMode == 0 ? View.GONE : View.VISIBLE);
                    editView.setEnabled(selectedUserBills.size() == 1);
                }
            }
        });

        userBillList.setAdapter(userBillAdapter);

        GridView colorList = (GridView) ViewFinder.find(rootView, R.id.type_color_grid);

        // The palette depends on billType; the chosen colour is applied to the grid icons and to
        // the preview icon.
        colorAdapter = new ColorAdapter(this, billType == 0 ? R.array.type_in_colors : R.array.type_out_colors);

        colorList.setAdapter(colorAdapter);

        colorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                colorAdapter.selectPosition(position);

                selectColor(colorAdapter.getSelectedColor());
            }
        });

        // The skin's selector is applied only when the skin provides that drawable; otherwise the
        // GridView keeps its default selector.
        Drawable drawable = SkinManager.getInstance().getResourceManager().getDrawable("skin_bg_transparent_view_selector");

        if (drawable != null) {
            colorList.setSelector(drawable);
        }

        final ClearEditText name = (ClearEditText) ViewFinder.find(rootView, R.id.type_name);

        name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Caps the name at four characters. Longer text shows a toast, keeps only the
                // first four and puts the cursor at the end; pasting six characters keeps the
                // first four. setText calls back into this listener with length 4, which fails the
                // check, so there is no loop. The length counts UTF-16 chars.
                if (s.length() > 4) {
                    showToast("只能输入4个字哦");
                    name.setText(s.subSequence(0, 4));

                    name.setSelection(4);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // All tab headers, sub-tabs and action buttons go through the single onClick switch below.
        ViewFinder.find(rootView, R.id.def_types).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.custom_types).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.exist_types).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.new_type).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.save_bill_type).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.manage_type).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.bill_type_list_none).setOnClickListener(this);

        TextView editCustom = (TextView) ViewFinder.find(rootView, R.id.edit_custom);
        // The span covers index 2 up to the end, so every character after the first two is drawn
        // at 12dp, because the true flag means dip units. The first two keep the view's own text
        // size.
        final SpannableString title = new SpannableString("编辑 (单选)");
        final AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(12, true);
        title.setSpan(absoluteSizeSpan, 2, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        editCustom.setText(title);
        editCustom.setOnClickListener(this);
        ViewFinder.find(rootView, R.id.delete_custom).setOnClickListener(this);

        // Default selections made before any data arrives; onBillTypesLoaded selects again once
        // the list is loaded.
        colorAdapter.selectPosition(0);
        userBillAdapter.selectItem(0);
    }

    private void updateTypeIcon(UserBill selectedBill) {
        // If nothing is selected, the preview keeps its previous image. The icon comes from the
        // bill's type, but the colour comes from the palette's current selection, not from the
        // bill.
        if (selectedBill != null) {
            final JZImageView.Builder builder = new JZImageView.Builder().icon(selectedBill.getBillType().getIcon()).color(colorAdapter.getSelectedColor());
            ((JZImageView) ViewFinder.find(rootView, R.id.type_icon)).setImageState(builder);
        }
    }

    /**
     * Logs an event on every colour tap, then recolours both the grid icons and the preview.
     */
    private void selectColor(int color) {
        EventLogger.log(JZApp.getAppContext(), "add_user_bill_color", "记一笔-选颜色");
        userBillAdapter.setIconColor(color);
        ((JZImageView) ViewFinder.find(rootView, R.id.type_icon)).setImageColor(color);
    }

    private void updateManageButton() {
        TextView manageButton = (TextView) ViewFinder.find(rootView, R.id.manage_type);

        // Manage mode is not offered on the create tab or for an empty list. Forcing it off here
        // keeps the adapter in line with the hidden buttons.
        if (tabMode == 2 || userBillAdapter.getItemCount() == 0) {
            manageButton.setVisibility(View.GONE);
            ViewFinder.find(rootView, R.id.edit_or_delete_bill_type).setVisibility(View.GONE);

            userBillAdapter.setManageMode(false);
            return;
        }

        manageButton.setVisibility(View.VISIBLE);

        // In manage mode the save button gives way to the edit/delete bar, and the button text
        // switches between done and manage.
        if (userBillAdapter.isManageMode()) {
            manageButton.setText("完成");
            ViewFinder.find(rootView, R.id.edit_or_delete_bill_type).setVisibility(View.VISIBLE);
            ViewFinder.find(rootView, R.id.save_bill_type).setVisibility(View.GONE);
        } else {
            manageButton.setText("管理");
            ViewFinder.find(rootView, R.id.edit_or_delete_bill_type).setVisibility(View.GONE);
            ViewFinder.find(rootView, R.id.save_bill_type).setVisibility(View.VISIBLE);
        }
        // This log fires on every call made on tabs 0 and 1, including calls from the event bus,
        // refreshTabs and deletes, not only on manage clicks.
        if (tabMode == 0) {
            EventLogger.log(JZApp.getAppContext(), "build_in_type_manage", "精选类别-管理");
        } else if (tabMode == 1) {
            EventLogger.log(JZApp.getAppContext(), "custom_type_manage", "自定义已建类别-管理");
        }
    }

    private void refreshTabs() {
        // The load is asynchronous, so the rest of this method still works on the adapter's old
        // data. The preview set here is replaced once onBillTypesLoaded runs.
        loadBillTypes();

        final SkinResources skinResources = SkinManager.getInstance().getResourceManager();

        final int txt3color = skinResources.getColor("skin_color_text_third");
        final int txt2color = skinResources.getColor("skin_color_text_second");

        final TextView customTypes = (TextView) ViewFinder.find(rootView, R.id.custom_types);
        final TextView defTypes = (TextView) ViewFinder.find(rootView, R.id.def_types);

        // Create mode and manage mode are tied to tab 2: the create tab disables management, and
        // the other two enable it.
        userBillAdapter.setCreateMode(tabMode == 2);
        userBillAdapter.setManageEnabled(tabMode != 2);

        if (tabMode != 2) {
            AppUtils.styleTab(customTypes);
        }

        // Restores the views that an earlier empty result may have hidden; onBillTypesLoaded can
        // hide them again if the new list is also empty.
        ViewFinder.find(rootView, R.id.save_bill_type).setVisibility(View.VISIBLE);

        ViewFinder.find(rootView, R.id.bill_type_list_none).setVisibility(View.GONE);
        ViewFinder.find(rootView, R.id.user_bill_grid).setVisibility(View.VISIBLE);

        updateTypeIcon(userBillAdapter.getSelectedBill());
        userBillAdapter.setIconColor(colorAdapter.getSelectedColor());

        final View customTypeInput = ViewFinder.find(rootView, R.id.custom_type_input);
        final View manageButtons = ViewFinder.find(rootView, R.id.edit_or_delete_bill_type);
        final View customColor = ViewFinder.find(rootView, R.id.type_color_grid);
        final View customTypeParent = ViewFinder.find(rootView, R.id.custom_types_parent);

        // The edit button is only ever visible on the existing-custom tab.
        ViewFinder.find(rootView, R.id.edit_custom).setVisibility(tabMode == 1 ? View.VISIBLE : View.GONE);

        // Tab 0 highlights the left header and hides all custom controls. Tabs 1 and 2 both sit
        // under the right header and show the sub-tab row.
        if (tabMode == 0) {
            final Drawable def_t = skinResources.getDrawable("skin_bg_title_tab_left_sel");
            final Drawable exist_t = skinResources.getDrawable("skin_bg_title_tab_right_nor");

            customTypes.setTextColor(txt2color);
            defTypes.setTextColor(txt3color);
            defTypes.setBackgroundDrawable(def_t);
            customTypes.setBackgroundDrawable(exist_t);

            customTypeInput.setVisibility(View.GONE);
            customTypeParent.setVisibility(View.GONE);
            manageButtons.setVisibility(View.GONE);
            customColor.setVisibility(View.GONE);
        } else {
            final Drawable def_t = skinResources.getDrawable("skin_bg_title_tab_left_nor");
            final Drawable exist_t = skinResources.getDrawable("skin_bg_title_tab_right_sel");

            customTypes.setTextColor(txt3color);
            defTypes.setTextColor(txt2color);
            defTypes.setBackgroundDrawable(def_t);
            customTypes.setBackgroundDrawable(exist_t);

            customTypeParent.setVisibility(View.VISIBLE);
            manageButtons.setVisibility(View.GONE);

            // Only the create tab shows the name input and the colour grid.
            if (tabMode == 1) {
                customTypeInput.setVisibility(View.GONE);
                customColor.setVisibility(View.GONE);
            } else {
                customTypeInput.setVisibility(View.VISIBLE);
                customColor.setVisibility(View.VISIBLE);
            }
        }


        // On the custom tabs the selected sub-tab gets the third text colour and the other gets
        // the second; the indicator then slides under it.
        if (tabMode != 0) {
            TextView existButton = (TextView) ViewFinder.find(rootView, R.id.exist_types);
            TextView newButton = (TextView) ViewFinder.find(rootView, R.id.new_type);

            if (tabMode == 1) {
                existButton.setTextColor(txt3color);
                newButton.setTextColor(txt2color);
            } else {
                existButton.setTextColor(txt2color);
                newButton.setTextColor(txt3color);
            }

            animateIndicator();
        }

        // Run last, so that manage visibility reflects the tabMode and adapter state set above.
        updateManageButton();
    }

    private void animateIndicator() {
        final View indicator = ViewFinder.find(rootView, R.id.type_indicator);
        indicator.post(new Runnable() {
            @Override
            public void run() {
                // Posted so that the indicator has been measured. It moves to 0 for tab 1 and to
                // its own width for tab 2, e.g. 180px for a 180px-wide indicator.
                indicator.animate().translationX(tabMode == 1 ? 0 : indicator.getWidth()).start();
            }
        });
    }

    /**
     * add is true from the save button and false on retries from the duplicate dialog. existType
     * is the conflicting type when the user chose to reuse it. Both are used only on tab 2; tabs 0
     * and 1 save the selected UserBill as it is.
     */
    private void saveBillType(boolean add, @Nullable BillType existType) {
        UserBill selectedBill = userBillAdapter.getSelectedBill();

        if (selectedBill == null) {
            showToast("请选择类型");
            return;
        }

        final Observable task;

        if (tabMode == 2) {
            // The name is trimmed, so input that is only whitespace is rejected like an empty one.
            String billName = ((ClearEditText) ViewFinder.find(rootView, R.id.type_name)).getText().toString().trim();

            if (TextUtils.isEmpty(billName)) {
                showToast("请输入类别名称");
                return;
            }

            // On tab 2 the selected item is a template. It supplies the kind and icon, and its id
            // becomes the last constructor argument of the new type.
            final BillType builtinType = selectedBill.getBillType();

            final User user = JZApp.getCurrentUser();

            BooksType booksType = user.getUserExtra().getCurBooksType();

            // When the user has no current books type, a new one is built from the user id and
            // attached to the bill.
            if (booksType == null) {
                booksType = new BooksType(user.getUserId());
            }

            String parentId = String.valueOf(booksType.getParentType());

            BillType newType;

            if (existType != null) {
                // A conflicting type with a null or "root" parent is reused unchanged. Any other
                // conflict gets a new BillType that keeps the existing id but takes the entered
                // name, the template data and the chosen colour.
                if (existType.getParentId() == null || "root".equals(existType.getParentId())) {
                    newType = existType;
                } else {
                    newType = new BillType(existType.getId(), billName, builtinType.getType(), parentId, builtinType.getIcon(), 1, Integer.MAX_VALUE, 1, builtinType.getId());

                    // Masking drops the alpha byte and %06X pads to six hex digits: 0xFF3A7BD5
                    // becomes "#3A7BD5", and 0xFF0000FF becomes "#0000FF".
                    newType.setColor(String.format("#%06X", colorAdapter.getSelectedColor() & 0xffffff));
                }
            } else {
                // A brand-new custom type gets a random UUID as its id.
                newType = new BillType(UUID.randomUUID().toString(), billName, builtinType.getType(), parentId, builtinType.getIcon(), 1, Integer.MAX_VALUE, 1, builtinType.getId());

                newType.setColor(String.format("#%06X", colorAdapter.getSelectedColor() & 0xffffff));
            }

            // The selection is replaced by a new UserBill in state 1 for the current user and
            // books type; this object is what the caller receives.
            selectedBill = new UserBill();

            selectedBill.setBillType(newType);
            selectedBill.setState(1);
            selectedBill.setUser(user);
            selectedBill.setBooksType(booksType);

            task = DataManager.getInstance().getBillTypeRepository().addCustomUserBill(getApplicationContext(), selectedBill, add);
        } else {
            task = DataManager.getInstance().getBillTypeRepository().addUserBill(getApplicationContext(), selectedBill);
        }

        showLoading();

        // A final copy is needed because selectedBill was reassigned above and the anonymous
        // subscriber can only capture final locals.
        final UserBill savedBill = selectedBill;

        // The emitted count is ignored; completion alone triggers the result. hideLoading still
        // runs after finish(), because finish() only schedules the teardown.
        addSubscription(task.compose(JZApp.workerThreadChange()).subscribe(new Subscriber<Integer>() {

            @Override
            public void onNext(Integer result) {
            }

            @Override
            public void onCompleted() {
                final Intent data = new Intent();
                data.putExtra(EXTRA_RESULT_USER_BILL, savedBill);
                setResult(RESULT_OK, data);
                finish();
                hideLoading();
            }

            @Override
            public void onError(Throwable e) {
                hideLoading();

                // On tab 2 a BizException carries the conflicting UserBill. Operation type 2 asks
                // the user what to do; any other type shows a toast and goes through
                // handleSavedBill. Errors on other tabs, or of other kinds, show their message.
                if (tabMode == 2 && e instanceof BizException) {
                    // 同名称
                    final UserBill userBill = ((BizException) e).userBill;
                    if (userBill.getOperationType() == 2) {// 需要选择合并或分开
                        showDuplicateNameDialog(userBill);
                    } else {
                        showToast("已有同名称类别，不支持新建哦");
                        handleSavedBill(userBill);
                    }
                } else if (e != null) {
                    showToast(e.getMessage());
                    logger.d("add user bill failed!", e);
                } else {
                    showToast("添加失败！");
                    logger.d("add user bill failed!", e);
                }
            }
        }));
    }

    /**
     * Both branches wire the same actions and differ only in the message, which depends on whether
     * the conflict has a null or "root" parent. Positive retries with the conflicting type,
     * negative retries with null (a new UUID type), and both pass add=false.
     */
    private void showDuplicateNameDialog(final UserBill userBill) {
        final BillType billType = userBill.getBillType();
        if (billType.getParentId() == null || "root".equals(billType.getParentId())) {
            new AlertDialog.Builder(this).setMessage("系统已有过同名的类别，您是否要将该名称已两类进行分别统计？")
                    .setPositiveButton("恢复系统类别", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveBillType(false, userBill.getBillType());
                        }
                    }).setNegativeButton("分为两类别", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveBillType(false, null);
                }
            }).show();
        } else {
            new AlertDialog.Builder(this).setMessage("已创建过同名称的自定义类别了，是否要将同名的类别合并统计？")
                    .setPositiveButton("确定合并", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveBillType(false, userBill.getBillType());
                        }
                    }).setNegativeButton("分为两类别", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveBillType(false, null);
                }
            }).show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save_bill_type:
                saveBillType(true, null);
                break;
            case R.id.def_types:
                if (tabMode != 0) {
                    tabMode = 0;
                    if (billType == 0) {
                        EventLogger.log(JZApp.getAppContext(), "add_user_bill_in", "类别-收入类别");
                    } else {
                        EventLogger.log(JZApp.getAppContext(), "add_user_bill_out", "类别-支出类别");
                    }
                    refreshTabs();
                }
                break;
            case R.id.custom_types:
                // Reacts only when on tab 0, and opens the create tab rather than the
                // existing-custom tab. Clicking it while already on tab 1 or 2 does nothing.
                if (tabMode == 0) {
                    tabMode = 2;
                    if (billType == 0) {
                        EventLogger.log(JZApp.getAppContext(), "add_user_bill_in_custom", "类别-自定义收入类别");
                    } else {
                        EventLogger.log(JZApp.getAppContext(), "add_user_bill_out_custom", "类别-自定义支出类别");
                    }
                    refreshTabs();
                }
                break;
            case R.id.manage_type:
                // Leaving manage mode is always allowed; entering it is refused on the create tab.
                if (userBillAdapter.isManageMode()) {
                    userBillAdapter.setManageMode(false);
                } else if (tabMode != 2) {
                    userBillAdapter.setManageMode(true);
                }
                updateManageButton();
                break;
            case R.id.exist_types:
                if (tabMode != 1) {
                    tabMode = 1;
                    refreshTabs();
                }
                break;
            case R.id.new_type:
                if (tabMode != 2) {
                    tabMode = 2;
                    refreshTabs();
                }
                break;
            case R.id.bill_type_list_none:
                // The empty-list placeholder forwards to the new-type sub-tab, so it takes the
                // same path as that click.
                ViewFinder.find(rootView, R.id.new_type).performClick();
                break;
            case R.id.edit_custom: {
                // Editing needs exactly one selected bill. After launching the edit screen, manage
                // mode is left so that the buttons reset.
                final Set<UserBill> selectedUserBills = userBillAdapter.getSelectedBills();
                if (selectedUserBills.size() == 1) {
                    EventLogger.log(JZApp.getAppContext(), "custom_type_edit", "自定义已建类别-编辑");
                    final UserBill userBill = selectedUserBills.iterator().next();
                    startActivityForResult(AddCustomUserBillActivity.createIntent(this, userBill.getBillType(), userBill.getBooksType()), REQUEST_EDIT_CUSTOM_BILL_TYPE);
                    userBillAdapter.setManageMode(false);
                    updateManageButton();
                }
                break;
            }
            case R.id.delete_custom: {
                final Set<UserBill> selectedUserBills = userBillAdapter.getSelectedBills();
                // Returning here has the same effect as break, since nothing follows the switch.
                if (selectedUserBills == null || selectedUserBills.size() == 0) {
                    return;
                }
                if (tabMode == 0) {
                    EventLogger.log(JZApp.getAppContext(), "build_in_type_delete", "精选类别-删除");
                } else {
                    EventLogger.log(JZApp.getAppContext(), "custom_type_delete", "自定义已建类别-删除");
                }
                deleteBillTypes(selectedUserBills);
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {

        // The edit result is used only while still on the existing-custom tab.
        if (requestCode == REQUEST_EDIT_CUSTOM_BILL_TYPE) {
            if (resultCode == RESULT_OK && tabMode == 1) {
                final UserBill userBill = data.getParcelableExtra(EXTRA_RESULT_USER_BILL);
                handleSavedBill(userBill);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void handleSavedBill(UserBill userBill) {
        // State 1 ends the screen with the bill as the result. The second setResult replaces the
        // first, so the returned Intent carries the bill.
        if (userBill.getState() == 1) {
            setResult(RESULT_OK);
            final Intent data = new Intent();
            data.putExtra(EXTRA_RESULT_USER_BILL, userBill);
            setResult(RESULT_OK, data);

            finish();
        } else {
            // Otherwise the bill's tab is worked out. A result of -1 (operation type 2) does
            // nothing; the current tab selects the bill in place.
            int tab = resolveTab(userBill);
            if (tab >= 0) {
                if (tab != tabMode) {
                    if (tab == 0) {
                        ViewFinder.find(rootView, R.id.def_types).performClick();
                    } else {
                        // From tab 0, custom_types moves to tab 2 and exist_types then to tab 1,
                        // so two reloads start. From tab 2, only exist_types acts. pendingBill is
                        // left for onBillTypesLoaded to select from the reloaded list.
                        ViewFinder.find(rootView, R.id.custom_types).performClick();
                        ViewFinder.find(rootView, R.id.exist_types).performClick();
                    }
                    pendingBill = userBill;
                } else {
                    userBillAdapter.selectUserBill(userBill);
                }
            }
        }
    }

    private int resolveTab(UserBill userBill) {
        // Operation type 2 gives -1. A null or empty parent id gives tab 0. Any other parent id
        // gives tab 1, including "root".
        return userBill.getOperationType() == 2 ? -1 : TextUtils.isEmpty(userBill.getBillType().getParentId()) ? 0 : 1;
    }

    private void loadBillTypes() {
        Observable<List<UserBill>> task;

        User user = JZApp.getCurrentUser();
        BillTypeRepository repository = DataManager.getInstance().getBillTypeRepository();

        // Tabs 0 and 1 query the same user bills and differ only in the final flag. Tab 2 asks for
        // template bills. All three use the user's own books type.
        if (tabMode == 0) {
            task = repository.getUserBills(this, user, billType, user.getBooksType(), false);
        } else if (tabMode == 1) {
            task = repository.getUserBills(this, user, billType, user.getBooksType(), true);
        } else {
            task = repository.getTemplateUserBills(this, user, user.getBooksType(), billType);
        }

        showLoading();
        addSubscription(task.compose(JZApp.workerThreadChange()).subscribe(new Action1<List<UserBill>>() {
            @Override
            public void call(List<UserBill> userBills) {
                onBillTypesLoaded(userBills);
            }

            public void onBillTypesLoaded(List<UserBill> userBills) {
                hideLoading();

                // An empty list shows a toast on tab 0, passes silently on tab 1, and on tab 2
                // shows a toast and finishes. Tabs 0 and 1 then show the placeholder and hide the
                // grid, colours, save and manage.
                if (userBills == null || userBills.size() == 0) {
                    if (tabMode == 0) {
                        showToast("你已经添加了所有的精选类型哦");
                    } else if (tabMode != 1) {
                        showToast("空类型！");
                        finish();
                        return;
                    }
                    ViewFinder.find(rootView, R.id.manage_type).setVisibility(View.GONE);
                    ViewFinder.find(rootView, R.id.bill_type_list_none).setVisibility(View.VISIBLE);
                    ViewFinder.find(rootView, R.id.user_bill_grid).setVisibility(View.GONE);
                    ViewFinder.find(rootView, R.id.type_color_grid).setVisibility(View.GONE);
                    ViewFinder.find(rootView, R.id.save_bill_type).setVisibility(View.GONE);
                } else {
                    ViewFinder.find(rootView, R.id.manage_type).setVisibility(tabMode == 2 ? View.GONE : View.VISIBLE);

                    // Clearing before setData replaces the previous tab's items instead of
                    // appending to them.
                    userBillAdapter.clear();

                    userBillAdapter.setData(userBills);

                    if (pendingBill != null) {
                        // Any failure to parse the stored colour, such as a missing or malformed
                        // string, falls back to the first palette entry.
                        try {
                            colorAdapter.setSelectedColor(Color.parseColor(pendingBill.getBillType().getColor()));
                        } catch (Exception e) {
                            colorAdapter.selectPosition(0);
                        }
                        userBillAdapter.setIconColor(colorAdapter.getSelectedColor());
                        // The pending bill is matched by its bill type, not by position, and then
                        // cleared so that later loads select item 0.
                        userBillAdapter.selectBillType(pendingBill.getBillType());
                        pendingBill = null;
                    } else {
                        userBillAdapter.selectItem(0);
                        userBillAdapter.setIconColor(colorAdapter.getSelectedColor());
                    }
                    updateTypeIcon(userBillAdapter.getSelectedBill());

                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                onLoadError(throwable);
            }

            // On error the list keeps its previous contents; only the loading state, a toast and a
            // log entry change.
            public void onLoadError(Throwable throwable) {
                hideLoading();
                showToast("读取数据失败！");
                logger.d("update userBill list failed!", throwable);
            }
        }));
    }

    private void deleteBillTypes(final Collection<UserBill> billTypes) {
        // Captures the tab when the delete starts, so the result is applied only if the user has
        // not switched tabs since. For example, deleting on tab 1 and switching to tab 0 before it
        // finishes leaves the adapter untouched.
        final int tab = tabMode;
        addSubscription(DataManager.getInstance().getBillTypeRepository().deleteUserBills(this, billTypes).compose(JZApp.workerThreadChange()).subscribe(new Subscriber<Integer>() {
            @Override
            public void onNext(Integer deletedCount) {
                onDeleteResult(deletedCount);
            }

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                showToast("删除出错！" + e.getMessage());
                logger.d("deleteUserBill failed!", e);
            }

            public void onDeleteResult(Integer deletedCount) {
                // A count of 0 changes nothing and shows no message; otherwise the removed items
                // leave the grid and manage mode ends.
                if (deletedCount > 0 && tabMode == tab) {
                    userBillAdapter.removeItems(billTypes);
                    showToast("已删除");
                    userBillAdapter.setManageMode(false);
                    updateManageButton();
                }
            }
        }));
    }

    /**
     * A BillTypeEvent with reload false is ignored; a true flag reloads the current tab's list.
     */
    private void onReloadEvent(BillTypeEvent event) {
        if (event.reload) {
            loadBillTypes();
        }
    }
}

/*
 * Lets the user create a custom bill category by picking a base category from a five-column grid,
 * a colour from a palette and a name of up to four characters, starting from the BillType passed
 * in the launching intent. initViews builds the adapters and preview first, and loadUserBills then
 * fills the grid and restores the selection and colour. Grid and palette clicks keep the preview
 * icon in step. Saving builds a new UserBill, sends it through the user bill service and returns
 * it to the caller under resultUserBillKey. Reloads are repeated whenever a refreshing
 * BillTypeEvent arrives.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BillTypeAdapter;
import com.lormevio.accounting.adapter.ColorAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.manager.DataManager;
import com.lormevio.accounting.event.BillTypeEvent;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.error.BizException;
import com.lormevio.accounting.util.EventLogger;
import com.lormevio.accounting.ui.ClearEditText;
import com.lormevio.accounting.ui.JZImageView;

import rx.Subscriber;
import rx.functions.Action1;

import java.util.List;

public class AddCustomUserBillActivity extends BaseActivity implements View.OnClickListener {
    private static final String billTypeKey = "PARAM_BILL_TYPE";
    private static final String booksTypeKey = "param_books_type";
    public static final String resultUserBillKey = "RESULT_USER_BILL";
    private BillType billType;
    private View rootView;
    private BillTypeAdapter userBillAdapter;
    private ColorAdapter colorAdapter;
    private BooksType booksType;

    /**
     * Both extras are read back in onCreate; although billType is marked nullable here, the screen
     * closes at once if either extra is missing.
     */
    public static Intent createIntent(Context context, @Nullable BillType billType, final BooksType booksType) {
        Intent intent = new Intent(context, AddCustomUserBillActivity.class);
        intent.putExtra(billTypeKey, billType);
        intent.putExtra(booksTypeKey, booksType);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_custom_user_bill);
        billType = getIntent().getParcelableExtra(billTypeKey);
        booksType = getIntent().getParcelableExtra(booksTypeKey);
        // Closing before initViews means every later method can rely on billType, booksType,
        // rootView and both adapters being set.
        if (billType == null || booksType == null) {
            finish();
        } else {
            initViews();
            // Must follow initViews, because the load callback writes into userBillAdapter and
            // colorAdapter and looks up views under rootView.
            loadUserBills();
            addSubscription(JZApp.getEBus().toObservable(BillTypeEvent.class).subscribe(new io.reactivex.functions.Consumer<BillTypeEvent>() {
                @Override
                public void accept(BillTypeEvent billTypeEvent) {
                    // Any BillTypeEvent goes to onBillTypeEvent, which reloads the grid only when
                    // the event asks for a refresh.
                    onBillTypeEvent(billTypeEvent);
                }
            }));
        }
    }


    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        rootView = findViewById(R.id.rootView);
        RecyclerView billTypeGrid = ViewFinder.findView(rootView, R.id.user_bill_grid);

        GridLayoutManager layoutManager = new GridLayoutManager(this, 5);
        // The cast truncates, so at density 2.0 each side gets 9 px, while at density 1.5 it gets
        // 6.75, which becomes 6.
        final int padding = (int) (4.5f * getResources().getDisplayMetrics().density);
        billTypeGrid.setLayoutManager(layoutManager);
        billTypeGrid.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.top = padding;
                outRect.left = padding;
                outRect.right = padding;
                outRect.bottom = padding;
            }
        });
        // A grid click moves the selection and redraws the preview with the new item's icon,
        // keeping the currently chosen colour.
        userBillAdapter = new BillTypeAdapter(this, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                userBillAdapter.setSelectedPosition(position);
                updateTypeIcon(userBillAdapter.getSelectedUserBill());
            }
        });

        billTypeGrid.setAdapter(userBillAdapter);
        GridView colorGrid = ViewFinder.findView(rootView, R.id.type_color_grid);
        colorAdapter = new ColorAdapter(this,
                billType.getType() == 0 ? R.array.type_in_colors : R.array.type_out_colors);
        colorGrid.setAdapter(colorAdapter);
        colorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                colorAdapter.setSelectedPosition(position);
                onColorSelected(colorAdapter.getSelectedColor());
            }
        });
        final ClearEditText typeName = ViewFinder.findView(rootView, R.id.type_name);
        typeName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // For example, pasting six characters keeps only the first four and shows the
                // toast.
                if (s.length() > 4) {
                    showToast("只能输入4个字哦");
                    // setText fires onTextChanged again, but with length 4 the check fails, so
                    // there is no loop; setSelection puts the cursor back at the end.
                    typeName.setText(s.subSequence(0, 4));
                    typeName.setSelection(4);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        View saveButton = ViewFinder.findView(rootView, R.id.save_bill_type);
        saveButton.setOnClickListener(this);
        userBillAdapter.setSelectMode(true);
        userBillAdapter.setEditMode(false);
        // Starts from the edited type's stored colour; if that string cannot be parsed, the first
        // palette entry is chosen instead.
        try {
            colorAdapter.setSelectedColor(Color.parseColor(billType.getColor()));
        } catch (Exception e) {
            colorAdapter.setSelectedPosition(0);
        }
        // The grid is tinted with the same colour as the preview so both match before any click.
        userBillAdapter.setColor(colorAdapter.getSelectedColor());
        typeName.setText(billType.getName());
        JZImageView typeIcon = ViewFinder.findView(rootView, R.id.type_icon);
        // Until a grid item is selected, the preview shows the icon of the type being edited.
        typeIcon.setImageState(new JZImageView.Builder().setIcon(
                billType.getIcon()).setColor(colorAdapter.getSelectedColor()));
    }

    /**
     * A null selection leaves the preview as it was.
     */
    private void updateTypeIcon(UserBill selection) {
        if (selection != null) {
            JZImageView typeIcon = ViewFinder.findView(rootView, R.id.type_icon);
            typeIcon.setImageState(new JZImageView.Builder().setIcon(selection.getBillType().getIcon()
            ).setColor(colorAdapter.getSelectedColor()));
        }
    }

    /**
     * Logs the choice, then retints the grid and the preview icon without changing which icon is
     * shown.
     */
    private void onColorSelected(int color) {
        EventLogger.onEvent(JZApp.getAppContext(),"add_user_bill_color","记一笔-选颜色");
        userBillAdapter.setColor(color);
        JZImageView typeIcon = ViewFinder.findView(rootView, R.id.type_icon);
        typeIcon.setImageColor(color);
    }

    /**
     * 保存用户自定义类别，成功后返回结果并关闭页面
     */
    private void saveUserBillType() {
        // A selected grid item and a non-empty trimmed name are both required before anything is
        // built.
        final UserBill selected = userBillAdapter.getSelectedUserBill();
        if (selected == null) {
            showToast("请选择类型");
            return;
        }
        ClearEditText editText = ViewFinder.findView(rootView, R.id.type_name);
        String billName = editText.getText().toString().trim();
        if (TextUtils.isEmpty(billName)) {
            showToast("请输入类别名称");
            return;
        }
        BillType selectedType = selected.getBillType();
        // The new type keeps the id of the edited type, takes its kind, books type and icon from
        // the chosen grid item, and stores that item's id as the last argument.
        BillType sBillType = new BillType(billType.getId(), billName, selectedType.getType(), selectedType.getBooksType()
                , selectedType.getIcon(), 1, Integer.MAX_VALUE, 1, selectedType.getId());
        // Alpha is masked off and six hex digits are written, so 0xFF3A7BD5 becomes "#3A7BD5".
        sBillType.setColor(String.format("#%06X", (0xFFFFFF & colorAdapter.getSelectedColor())));
        final UserBill newUseBill = new UserBill();
        newUseBill.setBillType(sBillType);
        // The bill is tied to the current user and to the books type from the intent, not to the
        // one used for loading.
        newUseBill.setState(1);
        newUseBill.setUser(JZApp.getCurrentUser());
        newUseBill.setBooksType(booksType);
        addSubscription(DataManager.getInstance().getUserBillService().addUserBill(this.getApplicationContext(), newUseBill, false)
                .compose(JZApp.workerThreadChange())
                .subscribe(new Subscriber<Integer>() {

                    // Emitted values are ignored; the result is delivered only once the stream
                    // completes.
                    @Override
                    public void onNext(Integer integer) {
                    }

                    @Override
                    public void onCompleted() {
                        //保存成功，返回新建的类别
                        Intent user = new Intent();
                        user.putExtra(resultUserBillKey, newUseBill);
                        setResult(RESULT_OK, user);
                        showToast("保存成功");
                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (e instanceof BizException) {
                            // The exception carries an existing bill with the same name, which is
                            // returned with RESULT_OK, so the caller receives a usable bill in
                            // place of the new one.
                            UserBill errorBill = ((BizException) e).userBill;
                            Intent user = new Intent();
                            user.putExtra(resultUserBillKey, errorBill);
                            setResult(RESULT_OK, user);
                            finish();
                            showToast("已有同名称类别，不支持新建哦");
                        } else if (e != null) {
                            showToast(e.getMessage());
                        } else {
                            showToast("添加失败！");
                        }
                    }
                }));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save_bill_type:
                saveUserBillType();
                break;
        }
    }

    private void loadUserBills() {
        User user = JZApp.getCurrentUser();
        // Loads the current user's bills for that user's books type, filtered by the edited type's
        // kind.
        addSubscription(DataManager.getInstance().getUserBillService().getUserBills(this.getApplicationContext(), user, user.getBooksType(), billType.getType())
                .compose(JZApp.workerThreadChange())
                .subscribe(new Action1<List<UserBill>>() {
                    @Override
                    public void call(List<UserBill> billTypes) {
                        // With nothing to choose from, the screen cannot be used, so it closes.
                        if (null == billTypes || billTypes.size() == 0) {//类型为空，返回
                            showToast("空类型！");
                            finish();
                        } else {
                            userBillAdapter.setData(billTypes);
                            // The selection is cleared before the new data is matched against the
                            // edited type, so no stale position survives a reload.
                            userBillAdapter.resetSelection();
                            userBillAdapter.setSelectedBillType(billType);
                            try {
                                // Repeats the colour restore from initViews after a reload and
                                // scrolls the palette to it, falling back to the first colour if
                                // parsing fails.
                                colorAdapter.setSelectedColor(Color.parseColor(billType.getColor()));
                                GridView colorGrid = ViewFinder.findView(rootView, R.id.type_color_grid);
                                colorGrid.setSelection(colorAdapter.getSelectedPosition());
                            } catch (Exception e) {
                                colorAdapter.setSelectedPosition(0);
                            }
                            userBillAdapter.setColor(colorAdapter.getSelectedColor());
                            // Scrolling to the selected position keeps the highlighted category
                            // visible in the grid.
                            updateTypeIcon(userBillAdapter.getSelectedUserBill());
                            ((RecyclerView) ViewFinder.findView(rootView, R.id.user_bill_grid)).getLayoutManager()
                                    .scrollToPosition(userBillAdapter.getSelectedPosition());
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        showToast("读取数据失败！");
                        logger.d("update billType list failed!", throwable);
                    }
                }));

    }

    /**
     * Deletions and additions both send refresh events, and both cause a full reload.
     */
    private void onBillTypeEvent(BillTypeEvent event) {
        //删除或者新增 都重新读一次
        if (event.refresh) {
            loadUserBills();
        }
    }
}

/*
 * Displays one expense charge and lets the user edit it, settle it, delete it and attach photos to
 * it. Loading runs as one reactive chain: it fetches the charge, then its type name and extra
 * amount, then its images. refreshViews then fills the layout in either its open or its settled
 * form. The fields charge, typeName, extraMoney, images and isDone are written by that chain and
 * read by the click handlers, the dialogs and the image callbacks. A subscription to the app event
 * bus reloads the screen on each ChargeChangedEvent2 and closes it when the event type is 3, which
 * deleteCharge posts.
 */
package com.lormevio.accounting.jz;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Flowable;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ChargeImageAdapter;
import com.lormevio.accounting.manager.DataManager;
import com.lormevio.accounting.manager.ImageManager;
import com.lormevio.accounting.manager.UserImageManager;
import com.lormevio.accounting.event.ChargeChangedEvent2;
import com.lormevio.accounting.dialog.PictureTakerDialog;
import com.lormevio.accounting.db.ExpenseCharge;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.UserImages;
import com.lormevio.accounting.exception.ChargeLoadException;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.ImageUtils;
import com.lormevio.accounting.utils.Result;
import com.lormevio.accounting.ui.GridSpacingDecoration;
import com.zfdang.multiple_images_selector.ImagesSelectorActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class ExpenseChargeDetailActivity extends BaseActivity implements View.OnClickListener, ChargeImageAdapter.ImageActionListener {

    /**
     * The album picker may return at most this cap minus the images already attached, so with 1
     * image attached the user can pick 3 more.
     */
    private static final int MAX_IMAGE_COUNT = 4;//最大图片照片数量

    /**
     * Key for the charge id, read by onCreate and onNewIntent. An absent or empty value makes the
     * activity finish at once.
     */
    public static final String CHARGE_ID_EXTRA = "PARAM_CHARGE_ID";

    /**
     * Images of the current charge as last loaded. Its size is the base for new image ids and
     * lowers the album pick limit, and the same list object is passed to the adapter and to
     * ChargeImageActivity.
     */
    private ArrayList<UserImages> images = new ArrayList<>();

    private ChargeImageAdapter adapter;

    /**
     * Last loaded charge. It is assigned inside loadCharge's chain before the null check, and
     * refreshViews and every button action read it.
     */
    private ExpenseCharge charge;

    /**
     * True when the charge's iEnd value is 1. It selects the settled layout and decides whether
     * the bottom button deletes the charge or opens settlement.
     */
    private boolean isDone;

    private String chargeId;

    /**
     * Both values come from getChargeInfo. A positive extraMoney and a negative one get different
     * row labels, and zero hides the extra row.
     */
    private String typeName;
    private double extraMoney;

    /**
     * The only builder of the launch intent shown here; it fills CHARGE_ID_EXTRA with the given
     * id.
     */
    public static Intent newIntent(Context context, String chargeId) {
        Intent intent = new Intent(context, ExpenseChargeDetailActivity.class);
        intent.putExtra(CHARGE_ID_EXTRA, chargeId);
        return intent;
    }

    /**
     * Replaces the id and reloads without calling initViews again, because the views and adapter
     * were set up when the activity was first created.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        chargeId = intent.getStringExtra(CHARGE_ID_EXTRA);
        if (TextUtils.isEmpty(chargeId)) {
            finish();
            return;
        }
        loadCharge();
    }

    /**
     * initViews must run before loadCharge, because refreshViews writes into the adapter that
     * initViews creates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expense_charge_detail);
        chargeId = getIntent().getStringExtra(CHARGE_ID_EXTRA);
        if (TextUtils.isEmpty(chargeId)) {
            finish();
            return;
        }
        initViews();
        loadCharge();
        // Keeps the screen in step with changes made elsewhere, such as on the edit or settle
        // screens, by reacting to every ChargeChangedEvent2 on the bus.
        addDisposable(
                JZApp.getEBus().toFlowable()
                        .subscribe(new Consumer<Object>() {
                            @Override
                            public void accept(Object o) throws Exception {
                                if (o instanceof ChargeChangedEvent2) {
                                    //3 为删除流水的事件
                                    if (((ChargeChangedEvent2) o).type == 3) {
                                        finish();
                                    } else {
                                        // Any other event type reloads, including type 4, which
                                        // saveImages posts after a successful insert.
                                        loadCharge();
                                    }
                                }
                            }
                        }));
    }

    /**
     * Runs three dependent loads in order. It gets the charge by chargeId, then its type name and
     * extra money, then its images. Only the final image list reaches the success consumer, and
     * the earlier results are stored in fields along the way. Any error in the chain, including
     * the ChargeLoadException thrown below, ends in a toast and finish().
     */
    private void loadCharge() {
        DataManager dataManager = DataManager.getInstance();
        addDisposable(
                dataManager.getChargeManager().getCharge(getContext(), chargeId)
                        .flatMap(new Function<ExpenseCharge, SingleSource<Pair<String, Double>>>() {
                            @Override
                            public SingleSource<Pair<String, Double>> apply(ExpenseCharge expenseCharge) throws Exception {
                                charge = expenseCharge;
                                // A charge whose operator type is 2 is rejected the same way as a
                                // missing charge, so the screen closes instead of rendering it.
                                if (charge == null || charge.getOperatorType() == 2) {
                                    throw new ChargeLoadException("load expenseCharge null");
                                }
                                // A charge with no settle fund is queried with an empty fund id
                                // instead of null.
                                String fundId = charge.getSettleFund() == null ? "" : charge.getSettleFund().getFundId();
                                // The last argument is the user id followed by "_expense"; for
                                // user id "u1" it is "u1_expense".
                                return dataManager.getChargeManager().getChargeInfo(getContext(), charge.getId(), fundId, charge.getBillId(), charge.getUserId() + "_expense");
                            }
                        })
                        .flatMap(new Function<Pair<String, Double>, SingleSource<List<UserImages>>>() {
                            @Override
                            public SingleSource<List<UserImages>> apply(Pair<String, Double> pair) throws Exception {
                                // pair.first becomes the type name and pair.second the extra
                                // amount. The second value is auto-unboxed into a double.
                                typeName = pair.first;
                                extraMoney = pair.second;
                                return dataManager.getUserImageManager().getImages(getContext(), chargeId);
                            }
                        })
                        .compose(JZApp.workerSThreadChange())
                        .subscribe(new Consumer<List<UserImages>>() {
                            @Override
                            public void accept(List<UserImages> list) throws Exception {
                                // The list is cleared and refilled rather than replaced, so the
                                // object already handed to the adapter and to other screens stays
                                // the same one.
                                images.clear();
                                images.addAll(list);
                                refreshViews();
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                logger.d("load expensecharge failed ", throwable);
                                showToast("加载数据出错了..");
                                finish();
                            }
                        }));
    }

    /**
     * Fills every view from charge, typeName, extraMoney and images. The layout switches between
     * the settled and the open form according to isDone, and the rows visible only when settled
     * are toggled at the end.
     */
    private void refreshViews() {
        if (charge == null) {
            showToast("获取数据失败!");
            finish();
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        // isDone is recomputed on every refresh, so a charge settled elsewhere switches to the
        // settled layout on the next reload.
        isDone = charge.getiEnd() == 1;
        TextView tvType = (TextView) findViewById(R.id.tv_type);
        TextView tvMonEnd = (TextView) findViewById(R.id.tv_head_money);
        TextView tvStatus = (TextView) findViewById(R.id.tv_head_name);
        TextView tvEMoney = (TextView) findViewById(R.id.tv_emoney);
        TextView tvFund = (TextView) findViewById(R.id.tv_fund);
        TextView tvSFund = (TextView) findViewById(R.id.tv_settlefund);
        TextView tvRemind = (TextView) findViewById(R.id.tv_remind);
        TextView tvPayDate = (TextView) findViewById(R.id.tv_paydate);
        TextView tvSettleDate = (TextView) findViewById(R.id.tv_settledate);
        TextView tvPName = (TextView) findViewById(R.id.tv_pname);
        TextView tvMemo = (TextView) findViewById(R.id.tv_memo);
        TextView tvBottom = (TextView) findViewById(R.id.btn_bottom);

        tvPayDate.setText(sdf.format(charge.getPayDate()));
        tvType.setText(typeName);
        FundAccount fa = charge.getPayFund();
        if (fa != null) {
            tvFund.setText(fa.getAccountName());
        }
        ExpenseProject project = charge.getProject();
        if (project != null) {
            tvPName.setText(project.getpName());
        }
        // The project row is shown only when the charge has a project.
        findViewById(R.id.rl_p).setVisibility(project != null ? View.VISIBLE : View.GONE);
        String memo = charge.getMemo();
        if (TextUtils.isEmpty(memo)) {
            findViewById(R.id.rl_memo).setVisibility(View.GONE);
        } else {
            findViewById(R.id.rl_memo).setVisibility(View.VISIBLE);
            tvMemo.setText(memo);
        }
        View llExtra = findViewById(R.id.ll_extra);
        boolean showImages = true;
        // Settled form: it shows the paid-out total, the original amount, the settle date and
        // fund, and a bottom button that deletes.
        if (isDone) {
            findViewById(R.id.btn_edit).setVisibility(View.GONE);//已结清无编辑界面
            if (extraMoney == 0) {
                llExtra.setVisibility(View.GONE);
            } else {
                llExtra.setVisibility(View.VISIBLE);
                TextView tvExtraMoney = (TextView) findViewById(R.id.tv_extra_money);
                TextView tvExtraName = (TextView) findViewById(R.id.tv_extra_name);
                tvExtraName.setText(extraMoney > 0 ? "补贴金额" : "坏账金额");
                tvExtraMoney.setText(AppUtils.formatMoney(extraMoney, true, false));
            }
            // The headline is the amount plus the extra. For example, money 100 with extra -20
            // shows 80 at the top, while tv_emoney still shows 100 and the extra row shows -20
            // with the negative label.
            tvMonEnd.setText(AppUtils.formatMoney(charge.getMoney() + extraMoney));
            tvStatus.setText("已领款金额");
            tvEMoney.setText(AppUtils.formatMoney(charge.getMoney()));
            tvSettleDate.setText(sdf.format(charge.getSettleDate()));
            tvSFund.setText(charge.getSettleFund().getAccountName());
            tvBottom.setText("删除");
            // A settled charge shows the photo section only when it has images, while an open
            // charge always shows it so photos can still be added.
            showImages = images.size() > 0;
        } else {
            llExtra.setVisibility(View.GONE);
            tvMonEnd.setText(AppUtils.formatMoney(charge.getMoney()));
            tvStatus.setText("待报销金额");

            Remind remind = charge.getRemind();
            // The reminder row appears only when a reminder exists, its operation type is not 2
            // and its state is 1.
            boolean showRemind = remind != null && remind.getOperationType() != 2 && remind.getState() == 1;
            if (showRemind) {
                tvRemind.setText(sdf.format(remind.getStartDate()));
            }
            findViewById(R.id.rl_remind).setVisibility(showRemind ? View.VISIBLE : View.GONE);
            tvBottom.setText("领款结清");
        }
        // These four rows are visible only for settled charges.
        findViewById(R.id.iv_done).setVisibility(isDone ? View.VISIBLE : View.GONE);
        findViewById(R.id.ll_emoney).setVisibility(isDone ? View.VISIBLE : View.GONE);
        findViewById(R.id.rl_sdate).setVisibility(isDone ? View.VISIBLE : View.GONE);
        findViewById(R.id.rl_sfund).setVisibility(isDone ? View.VISIBLE : View.GONE);

        findViewById(R.id.tv_photo).setVisibility(showImages ? View.VISIBLE : View.GONE);
        findViewById(R.id.rv_images).setVisibility(showImages ? View.VISIBLE : View.GONE);
        if (showImages) {
            // The adapter receives isDone along with the list, so it can render settled and open
            // charges differently.
            adapter.setData(images, isDone);
        }
    }

    /**
     * Binds the toolbar and both buttons to this activity and sets up a two-column image grid. The
     * grid spacing comes from a 10dp square drawable in the background colour, used by
     * GridSpacingDecoration.
     */
    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        findViewById(R.id.btn_bottom).setOnClickListener(this);
        findViewById(R.id.btn_edit).setOnClickListener(this);
        RecyclerView rvImages = (RecyclerView) findViewById(R.id.rv_images);
        int spanCount = 2;
        int space = AppUtils.dpToPx(this, 10.0F);
        rvImages.setLayoutManager(new GridLayoutManager(this, spanCount, GridLayoutManager.VERTICAL, false));
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(getBgColor());
        drawable.setSize(space, space);
        rvImages.addItemDecoration(new GridSpacingDecoration(drawable));
        adapter = new ChargeImageAdapter(this, this);
        rvImages.setAdapter(adapter);
    }

    /**
     * Uses the skin's white background colour. A skin value of -1 falls back to the app's own
     * resource colour.
     */
    private int getBgColor() {
        int color = com.skin.core.SkinManager.getInstance().getSkinConfig().getColor("skin_color_bg_white");
        if(color == -1){
            color = ContextCompat.getColor(getContext(), R.color.skin_color_bg_white);
        }
        return color;
    }

    /**
     * Request code for the album picker. onActivityResult also accepts 528, whose result is
     * decoded by ImageUtils.getPickResult.
     */
    private static final int REQUEST_CODE_ALBUM = 578;

    /**
     * Serves the activity's edit and bottom buttons as well as the three photo dialog buttons,
     * which showPhotoPicker wires to this listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                dismissPhotoPicker();
                break;
            case R.id.from_album:
                EventTracker.trackEvent(this, "addRecord_album", "记一笔-相册");
                Intent intent = new Intent(getContext(), ImagesSelectorActivity.class);
                // The pick limit shrinks as images accumulate; with 4 already attached it is 0.
                intent.putExtra("selector_max_image_number", MAX_IMAGE_COUNT - images.size());
                intent.putExtra("selector_min_image_size", 100000);
                intent.putExtra("selector_show_camera", false);
                startActivityForResult(intent, REQUEST_CODE_ALBUM);
                dismissPhotoPicker();
                break;
            case R.id.take_picture:
                EventTracker.trackEvent(this, "addRecord_camera", "记一笔-拍照");
                ImageUtils.openCamera(this);
                dismissPhotoPicker();
                break;
            case R.id.btn_edit: {
                EventTracker.trackEvent(getContext(), "ec_edit_btn", "单条流水详情--编辑");
                startActivity(ExpenseEditActivity.newChargeIntent(this, charge));
            }
            break;
            case R.id.btn_bottom: {
                // The bottom button deletes a settled charge after confirmation, and opens the
                // settle screen for an open charge.
                if (isDone) {
                    EventTracker.trackEvent(getContext(), "ec_delete", "单条结清流水详情--删除");
                    showDeleteConfirm();
                } else {
                    EventTracker.trackEvent(getContext(), "ec_settle", "单条流水详情--领款结清");
                    Intent settleIntent = ExpenseSettleActivity.createIntent(getContext(), charge);
                    startActivity(settleIntent);
                }
            }
            break;
        }
    }

    /**
     * Deletion happens only after the positive button is tapped. The negative button has no
     * listener, so it just closes the dialog.
     */
    private void showDeleteConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("确定要删除此流水吗？")
                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        deleteCharge();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * Only RESULT_OK results are handled. Album results carry a path list under
     * "selector_results", and results with code 528 are converted by ImageUtils before saving.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_ALBUM) {
                List<String> list = data.getStringArrayListExtra("selector_results");
                saveImages(list);
            } else if (requestCode == 528) {
                handlePickResult(ImageUtils.getPickResult(getApplicationContext(), requestCode, resultCode, data));
            }
        }
    }

    /**
     * Blocks until the first pick result arrives and saves its path as a single image. Nothing is
     * saved if the charge has not loaded yet or the result is null or empty.
     */
    private void handlePickResult(@Nullable Observable<Result<String>> pickResult) {
        if (charge == null || pickResult == null) {
            return;
        }
        String uri = pickResult.blockingFirst().getData();
        if (!TextUtils.isEmpty(uri)) {
            saveImages(Collections.singletonList(uri));
        }
    }

    /**
     * Compresses each picked path, builds a UserImages row for it and inserts all rows in one
     * call. A count above zero is reported as success, and loading cannot be cancelled while this
     * runs. An empty or null list does nothing.
     */
    private void saveImages(final List<String> list) {
        if (list == null || list.size() == 0) {
            return;
        }
        showToast("存储图片中，请稍后...");
        showLoading();
        setLoading(false);//无法取消图片保存
        final ImageManager imageManager = DataManager.getInstance().getImageManager();
        final UserImageManager userImageManager = DataManager.getInstance().getUserImageManager();
        // New ids continue from the current image count. With 2 images attached, two new picks get
        // ids ending in _3 and _4.
        final AtomicInteger imageIndex = new AtomicInteger(images.size());

        addDisposable(
                Flowable.fromIterable(list)
                        .map(new Function<String, UserImages>() {
                            @Override
                            public UserImages apply(String s) throws Exception {
                                UserImages imageInfo = new UserImages(charge.getId() + "_" + imageIndex.incrementAndGet(),
                                        charge.getUserId());
                                imageInfo.setPid(charge.getId());
                                imageInfo.setImageType(1);
                                imageInfo.setOpetatorType(0);
                                // Each image is compressed synchronously inside map, so images are
                                // processed one by one in list order.
                                String savePath = imageManager.compressImage(getContext(), s, null, false, 0).blockingGet();
                                // The stored URL is the compressed save path with ".webp"
                                // appended.
                                imageInfo.setImageUrl(savePath + ".webp");
                                return imageInfo;
                            }
                        })
                        .toList()
                        .flatMap(new Function<List<UserImages>, SingleSource<Integer>>() {
                            @Override
                            public SingleSource<Integer> apply(List<UserImages> userImages) throws Exception {
                                return userImageManager.insertImages(getContext(), userImages);
                            }
                        })
                        .compose(JZApp.workerSThreadChange())
                        .subscribe(new Consumer<Integer>() {
                            @Override
                            public void accept(Integer result) throws Exception {
                                hideLoading();
                                if (result > 0) {
                                    showToast("添加图片成功!");
                                    // Other screens are told through the bus, then this screen
                                    // reloads so the new images appear.
                                    JZApp.getEBus().post(new ChargeChangedEvent2(4));
                                    loadCharge();//保存图片成功后，刷新此界面
                                    JZApp.doDelaySync();
                                } else {
                                    showToast("保存图片出错了!");
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                hideLoading();
                                showToast("保存图片出错了!");
                            }
                        }));
    }

    /**
     * Deletes the charge and, when at least one row was affected, starts a delayed sync and posts
     * a type 3 event. That event reaches the subscription registered in onCreate, which closes
     * this screen, because the method does not call finish itself. A zero result shows nothing.
     */
    private void deleteCharge() {
        addDisposable(
                DataManager.getInstance().getChargeManager().deleteCharge(this, charge)
                        .compose(JZApp.workerSThreadChange())
                        .subscribe(new Consumer<Integer>() {
                            @Override
                            public void accept(Integer integer) throws Exception {
                                if (integer > 0) {
                                    showToast("删除成功");
                                    JZApp.doDelaySync();
                                    JZApp.getEBus().post(new ChargeChangedEvent2(3));
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                logger.d("delete expensecharge failed ", throwable);
                                showToast("删除出错了");
                            }
                        }));
    }

    @Override
    public void onImageClick(int position) {
        startActivity(ChargeImageActivity.newIntent(this, images, position, charge, extraMoney, typeName));
    }

    @Override
    public void onAddPhotoClick() {
        EventTracker.trackEvent(getContext(), "ec_detail_add_photo", "单条流水详情--添加相片");
        showPhotoPicker();
    }

    /**
     * Created on first use and reused afterwards, so its button listeners are bound only once.
     */
    private PictureTakerDialog photoDialog;

    private void showPhotoPicker() {
        if (photoDialog == null) {
            photoDialog = new PictureTakerDialog(this);
            photoDialog.setContentView(R.layout.view_account_picture_taker);
            photoDialog.findViewById(R.id.from_album).setOnClickListener(this);
            photoDialog.findViewById(R.id.take_picture).setOnClickListener(this);
            photoDialog.findViewById(R.id.cancel).setOnClickListener(this);
        }
        if (!photoDialog.isShowing()) {
            photoDialog.show();
        }
    }

    /**
     * Safe to call when the dialog was never created, because of the null check.
     */
    private void dismissPhotoPicker() {
        if (photoDialog != null && photoDialog.isShowing()) {
            photoDialog.dismiss();
        }
    }
}

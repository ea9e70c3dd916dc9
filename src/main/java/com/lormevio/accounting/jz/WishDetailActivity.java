/*
 * Shows one savings wish with its image, status, target and saved amounts, a progress bar and its
 * list of charges, and offers edit, delete, mark-done, save and draw actions. The wish arrives in
 * one of two ways: as a parcelable in the intent, or as an id that is looked up asynchronously. In
 * both cases the fields wish, existMoney, accessFirstTime and saveMoneyFull are set first, and
 * refreshScreen then rebuilds the views from them. An app-wide event stream keeps the screen
 * current. Money events and wish-selection events replace that shared state and trigger another
 * full rebuild, including the events this activity posts itself after marking a wish done or
 * deleting it.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.adapter.WishChargeAdapter;
import com.lormevio.accounting.db.Wish;
import com.lormevio.accounting.db.WishCharge;
import com.lormevio.accounting.model.WishItem;
import com.lormevio.accounting.model.WishSelection;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.ui.PopupBubbleDrawable;
import com.lormevio.accounting.ui.WishProgressView;
import com.lormevio.accounting.util.AppConfig;
import com.lormevio.accounting.util.ImageUtils;
import com.lormevio.accounting.util.OptionalValue;
import com.lormevio.accounting.util.Utility2;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WishDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Keys for the launch extras. The same keys carry typed values from newIntent but strings from
     * newIntentForWishId, and loadWish reads them in the matching form.
     */
    public static final String EXTRA_WISH_ID = "PARAM_WISH_ID";
    public static final String EXTRA_WISH = "PARAM_WISH";
    public static final String EXTRA_EXIST_MONEY = "PARAM_EXIST_MONEY";
    public static final String EXTRA_ACCESS_FIRST_TIME = "PARAM_ACCESS_FIRST_TIME";
    public static final String EXTRA_SAVE_MONEY_FULL = "PARAM_SAVE_MONEY_FULL";
    /**
     * Image names starting with this prefix refer to bundled drawables; any other name is fetched
     * from the sync server.
     */
    public static final String WISH_IMAGE_PREFIX = "wish_image";
    private Wish wish;
    /**
     * Amount saved toward the wish so far; it drives the labels, the button styles, the done badge
     * and the progress ratio.
     */
    private double existMoney;
    /**
     * When true, the next setupViews shows the guide dialog; showGuideDialog clears it so it
     * appears once.
     */
    private boolean accessFirstTime;
    /**
     * When true, the next setupViews starts the success transition; setupViews clears it right
     * after.
     */
    private boolean saveMoneyFull;
    private WishChargeAdapter wishChargeAdapter;
    /**
     * Always two decimals, e.g. 12.5 is shown as 12.50.
     */
    private DecimalFormat moneyFormat = new DecimalFormat("0.00");
    private View containerView;
    /**
     * Set while the success screen is in front, so onResume knows to undo the dimming when the
     * user comes back.
     */
    private boolean successAnimating = false;

    /**
     * Carries the wish object itself, so loadWish can build the screen at once without a database
     * lookup.
     */
    public static Intent newIntent(Context context, Wish wish, double existMoney, boolean accessFirstTIme, boolean saveMoneyFull) {
        Intent intent = new Intent(context, WishDetailActivity.class);
        intent.putExtra(EXTRA_WISH, wish);
        intent.putExtra(EXTRA_EXIST_MONEY, existMoney);
        intent.putExtra(EXTRA_ACCESS_FIRST_TIME, accessFirstTIme);
        intent.putExtra(EXTRA_SAVE_MONEY_FULL, saveMoneyFull);

        return intent;
    }

    /**
     * Carries only the wish id and writes every other value as a string, because loadWish parses
     * them on this path; Boolean.valueOf yields true only for "true" in any letter case and false
     * for anything else or a missing extra.
     */
    public static Intent newIntentForWishId(Context context, String wishId, double existMoney, String
            accessFirstTime, String flag) {
        Intent intent = new Intent(context, WishDetailActivity.class);
        intent.putExtra(EXTRA_WISH_ID, wishId);
        intent.putExtra(EXTRA_EXIST_MONEY, String.valueOf(existMoney));
        intent.putExtra(EXTRA_ACCESS_FIRST_TIME, accessFirstTime);
        intent.putExtra(EXTRA_SAVE_MONEY_FULL, flag);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wish_detail);
        loadWish(getIntent());

        // Registered with addDisposable so it ends with the activity. A WishItem replaces the
        // saved amount with its wish's money and may start the success transition; a WishSelection
        // replaces the whole wish. Either case rebuilds the screen.
        addDisposable(JZApp.getSettings().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                if (o instanceof WishItem) {
                    WishItem item = (WishItem) o;
                    existMoney = item.wish.getMoney();
                    playSuccessTransition(item.flag);
                    refreshScreen();
                } else if (o instanceof WishSelection) {
                    WishSelection item = (WishSelection) o;
                    wish = item.wish;
                    refreshScreen();
                }
            }
        }));
    }

    /**
     * Takes the parcelable wish when present and builds the screen immediately. Otherwise it looks
     * the id up, and builds the screen only after the lookup succeeds. A missing wish or a failed
     * read shows a toast and closes the activity instead.
     */
    private void loadWish(Intent intent) {
        wish = intent.getParcelableExtra(EXTRA_WISH);
        if (wish == null) {
            String wishId = intent.getStringExtra(EXTRA_WISH_ID);
            addDisposable(DaoManager2.getInstance().getWishService().findWishById(this, wishId).compose(JZApp.getSingleTransformer())
                    .subscribe(new Consumer() {
                        @Override
                        public void accept(Object o) throws Exception {
                            onWishLoaded((OptionalValue<Wish>) o);
                        }

                        public void onWishLoaded(OptionalValue<Wish> wish) {
                            if (!wish.isPresent()) {
                                showToast("心愿不存在或已删除");
                                finish();
                                return;
                            }

                            WishDetailActivity.this.wish = wish.get();
                            // On this path the extras were written as strings by
                            // newIntentForWishId, so they are parsed rather than read as a double
                            // and booleans.
                            existMoney = Double.valueOf(intent.getStringExtra(EXTRA_EXIST_MONEY));
                            accessFirstTime = Boolean.valueOf(intent.getStringExtra(EXTRA_ACCESS_FIRST_TIME));
                            saveMoneyFull = Boolean.valueOf(intent.getStringExtra(EXTRA_SAVE_MONEY_FULL));
                            refreshScreen();
                        }
                    }, new Consumer() {
                        @Override
                        public void accept(Object o) throws Exception {
                            onWishLoadFailed((Throwable) o);
                        }

                        public void onWishLoadFailed(Throwable throwable) {
                            showToast("读取失败");
                            finish();
                        }
                    }));
        } else {
            // Missing extras fall back to zero saved, no guide dialog and no success transition.
            existMoney = intent.getDoubleExtra(EXTRA_EXIST_MONEY, 0.0);
            accessFirstTime = intent.getBooleanExtra(EXTRA_ACCESS_FIRST_TIME, false);
            saveMoneyFull = intent.getBooleanExtra(EXTRA_SAVE_MONEY_FULL, false);
            refreshScreen();
        }
    }

    /**
     * Order matters: setupViews sets containerView and creates the adapter, and
     * bindWishInfo and loadCharges both depend on them.
     */
    private void refreshScreen() {
        setupViews();
        bindWishInfo();
        loadCharges();
    }

    /**
     * Lays out the toolbar, list, bottom panel and buttons for the current
     * wish. It may run many times, once per bus event, and each run builds a new adapter.
     */
    private void setupViews() {

        if (wish == null) {
            logger.d("wish is null");
            finish();
        } else {

            // Root that every cached lookup below and in bindWishInfo searches, so this must be
            // assigned before bindWishInfo runs.
            containerView = findViewById(R.id.container);
            Toolbar toolbar = ViewFinder.findViewCached(containerView, R.id.toolbar);
            setSupportActionBar(toolbar);

            ListView wishChargeList = ViewFinder.findViewCached(containerView, R.id.wish_charge_list);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) wishChargeList.getLayoutParams();
            // The larger bottom margin keeps the last charge clear of the save/draw panel, which
            // is only visible while the wish is in progress.
            if (isInProgress()) {
                params.setMargins(0, 0, 0, Utility2.dpToPx(this, 50));
            } else {
                params.setMargins(0, 0, 0, Utility2.dpToPx(this, 10));
            }
            wishChargeList.setLayoutParams(params);
            // Each rebuild gets a fresh adapter bound to the current wish and amount; loadCharges
            // fills it afterwards.
            wishChargeAdapter = new WishChargeAdapter(this, wish, existMoney);
            wishChargeList.setAdapter(wishChargeAdapter);

            View bottomLine = ViewFinder.findViewCached(containerView, R.id.bottom_line);
            LinearLayout bottomPannel = ViewFinder.findViewCached(containerView, R.id.draw_save_money);
            TextView drawLabel = ViewFinder.findViewCached(containerView, R.id.draw_money);
            TextView saveLabel = ViewFinder.findViewCached(containerView, R.id.save_money);
            View line = ViewFinder.findViewCached(containerView, R.id.line);

            // Drawing money out is offered only when something has been saved; at zero the label
            // is hidden.
            if (existMoney > 0) {
                drawLabel.setVisibility(View.VISIBLE);
            } else {
                drawLabel.setVisibility(View.GONE);
            }

            if (!isInProgress()) {
                bottomPannel.setVisibility(View.GONE);
                bottomLine.setVisibility(View.GONE);
            } else {
                bottomPannel.setVisibility(View.VISIBLE);
                bottomLine.setVisibility(View.VISIBLE);
            }

            int skinColorPrimary = Utility2.getSkinColor(this, R.color.skin_color_text_primary);
            int skinColorThird = Utility2.getSkinColor(this, R.color.skin_color_text_third);
            int skinColorBackground = Utility2.getSkinColor(this, R.color.skin_color_bg_dialog);

            // Muted style while the wish is not in progress or the target is not reached, e.g. 60
            // saved toward 100. Once an active wish has 100 or more saved, both labels take the
            // primary color and the divider line shows.
            if (!isInProgress() || existMoney < wish.getWishMoney()) {
                drawLabel.setTextColor(skinColorThird);
                drawLabel.setBackgroundColor(skinColorBackground);
                saveLabel.setTextColor(Color.WHITE);
                saveLabel.setBackgroundColor(skinColorThird);
                line.setVisibility(View.GONE);
            } else {
                drawLabel.setTextColor(skinColorPrimary);
                saveLabel.setTextColor(skinColorPrimary);
                drawLabel.setBackgroundColor(skinColorBackground);
                saveLabel.setBackgroundColor(skinColorBackground);
                line.setVisibility(View.VISIBLE);
            }

            TextView editWish = ViewFinder.findViewCached(containerView, R.id.edit_wish);
            // The same view edits an active wish and deletes any other; onClick makes the same
            // choice through isInProgress.
            String editText = isInProgress() ? "编辑" : "删除";
            editWish.setText(editText);
            editWish.setOnClickListener(this);

            if (accessFirstTime) {
                showGuideDialog();
            }

            // Called on every rebuild. The flag is cleared so the success screen starts only
            // once per intent load.
            playSuccessTransition(saveMoneyFull);
            saveMoneyFull = false;

            ViewFinder.findViewCached(containerView, R.id.draw_money).setOnClickListener(this);
            ViewFinder.findViewCached(containerView, R.id.save_money).setOnClickListener(this);
            ViewFinder.findViewCached(containerView, R.id.wish_done).setOnClickListener(this);
        }
    }

    /**
     * Shows the guide bubble centered at the bottom, lifted 50dp, drawn with the skin's dialog and
     * divider colors.
     */
    private void showGuideDialog() {
        Dialog guideDialog = new Dialog(getSelf(), R.style.dialog_transparent);
        guideDialog.setContentView(R.layout.view_guide_save_money_dialog);
        int skinColorBackground = Utility2.getSkinColor(asContext(), R.color.skin_color_bg_dialog);
        int skinColorDivider = Utility2.getSkinColor(asContext(), R.color.skin_color_divider);
        Window dialogWindow = guideDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        lp.y = Utility2.dpToPx(asContext(), 50);
        dialogWindow.setAttributes(lp);
        dialogWindow.setBackgroundDrawable(new PopupBubbleDrawable(asContext(), skinColorBackground, skinColorDivider, 30));
        guideDialog.show();
        accessFirstTime = false;
    }

    /**
     * Fills the header views from wish and existMoney, looking them up under the containerView set
     * by setupViews.
     */
    private void bindWishInfo() {
        if (wish == null) {
            logger.d("wish is null");
            finish();
        } else {
            final ImageView wishImage = ViewFinder.findViewCached(containerView, R.id.wish_image);
            TextView wishName = ViewFinder.findViewCached(containerView, R.id.wish_name);
            View wishDone = ViewFinder.findViewCached(containerView, R.id.fl_wish_done);
            TextView wishStatus = ViewFinder.findViewCached(containerView, R.id.wish_status);
            TextView targetMoney = ViewFinder.findViewCached(containerView, R.id.target_money);
            TextView existingMoney = ViewFinder.findViewCached(containerView, R.id.existing_money);
            final WishProgressView wishProgress = ViewFinder.findViewCached(containerView, R.id.wish_progress);

            final String imageName = wish.getWishImage();
            // Bundled names resolve to a drawable by name; other names are loaded from the
            // server's wish image path.
            if (isLocalImage(imageName)) {
                wishImage.setImageDrawable(Utility2.getDrawableByName(this, imageName));
            } else {
                Picasso.with(this)
                        .load(AppConfig.getHttpDomain() + "/image/sync/wish/" + wish.getWishImage())
                        .into(wishImage, new Callback() {
                            @Override
                            public void onSuccess() {
                            }

                            // When the server image cannot be loaded, a local file load with the
                            // default placeholder is issued instead.
                            @Override
                            public void onError() {
                                Picasso.with(WishDetailActivity.this)
                                        .load(ImageUtils.getLocalImageUri(WishDetailActivity.this, imageName))
                                        .placeholder(R.drawable.wish_image_def)
                                        .into(wishImage);
                            }
                        });
            }

            wishName.setText(wish.getWishName());

            // Status 0 counts as in progress, the same test isInProgress uses. The done badge
            // shows only for an active wish whose saved amount has reached the target. Status 1
            // gets a different label when the amount is strictly above the target, and every other
            // status gets a third label.
            boolean wishMet = existMoney >= wish.getWishMoney();
            if (wish.getStatus() == 0) {
                wishDone.setVisibility(wishMet ? View.VISIBLE : View.GONE);
                wishStatus.setText("进行中");
            } else {
                wishDone.setVisibility(View.GONE);
                if (wish.getStatus() == 1) {
                    boolean extra = existMoney > wish.getWishMoney();
                    String text = "已完成";
                    text = extra ? "超额完成" : text;
                    wishStatus.setText(text);
                } else {
                    wishStatus.setText("已终止");
                }
            }

            targetMoney.setText(String.format("目标金额：%s", moneyFormat.format(wish.getWishMoney())));
            existingMoney.setText(String.format("已存入：%s", moneyFormat.format(existMoney)));

            // The ratio is computed 100 ms later on the main handler and clamped at 1, e.g. 150
            // saved toward 100 gives 1.5, drawn as a full bar.
            JZApp.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    float progress = (float) (existMoney / WishDetailActivity.this.wish.getWishMoney());
                    progress = progress > 1f ? 1 : progress;
                    wishProgress.setProgress(progress);
                    wishProgress.animateProgress();
                }
            }, 100);
        }
    }

    /**
     * The name must be non-null; only the prefix decides between a bundled drawable and a server
     * image.
     */
    private boolean isLocalImage(String name) {
        return name.startsWith(WISH_IMAGE_PREFIX);
    }

    private GradientDrawable createRoundedBackground(int color, int radiusDp) {
        int color1 = Utility2.getSkinColor(this, color);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(color1);
        bg.setCornerRadius(Utility2.dpToPx(asContext(), radiusDp));
        return bg;
    }

    /**
     * Loads the charges for the current wish id and hands them to the adapter created by the
     * latest setupViews.
     */
    private void loadCharges() {
        addDisposable(DaoManager2.getInstance().getWishChargeService().getWishCharges(this, wish.getWishId())
                .compose(JZApp.getSingleTransformer())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onChargesLoaded((List<WishCharge>) o);
                    }

                    public void onChargesLoaded(List<WishCharge> wishCharges) {
                        wishChargeAdapter.setItems(wishCharges, false);
                    }
                }));
    }


    /**
     * Deletes the wish for the current user. If at least one row was affected, it shows a toast,
     * posts the deletion on the event stream with code 2 and closes the screen. A sync is
     * scheduled in either case.
     */
    private void deleteWish() {
        DaoManager2.getInstance().getWishService().deleteWish(this, wish, JZApp.loadCurrentUser())
                .compose(JZApp.getSingleTransformer())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onDeleteResult((Integer) o);
                    }

                    public void onDeleteResult(Integer effect) throws Exception {
                        if (effect > 0) {
                            showToast("删除成功");
                            JZApp.getSettings().post(new WishSelection(wish, 2));
                            finish();
                        }
                        JZApp.scheduleSync();
                    }
                });
    }

    /**
     * Stamps today's date as yyyy-MM-dd, sets status 1 and saves. The in-memory wish is changed
     * before the update runs, so the WishSelection posted on success carries the new state. The
     * subscription in onCreate then rebuilds the screen with it, and a sync is scheduled either
     * way.
     */
    private void markWishDone() {
        wish.setEndDate(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date()));
        wish.setStatus(1);
        addDisposable(DaoManager2.getInstance().getWishService().updateWish(this, wish, JZApp.loadCurrentUser(), 0)
                .compose(JZApp.getSingleTransformer())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onMarkDoneResult((Integer) o);
                    }

                    public void onMarkDoneResult(Integer effect) throws Exception {
                        if (effect > 0) {
                            showToast("心愿已完成");
                            JZApp.getSettings().post(new WishSelection(wish, 1));
                        }
                        JZApp.scheduleSync();
                    }
                }));
    }

    /**
     * When saveFull is set, dims the window to 70% opacity, hides the done button and opens
     * WishSuccessActivity with a shared-element transition from the success icon, using the
     * transition name from resources. successAnimating tells onResume to undo this on return. When
     * saveFull is false, nothing happens.
     */
    private void playSuccessTransition(boolean saveFull) {
        if (saveFull) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.alpha = 0.7f;
            getWindow().setAttributes(lp);
            findViewById(R.id.wish_done).setAlpha(0);
            successAnimating = true;
            View successIcon = findViewById(R.id.iv_success);
            final Intent intent = new Intent(asContext(), WishSuccessActivity.class);
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getSelf(),
                    successIcon, getResources().getString(R.string.t_event_success));
            ActivityCompat.startActivity(asContext(), intent, options.toBundle());
        }
    }

    /**
     * Restores the window and the done button to full opacity once after the success screen,
     * before the base class resumes.
     */
    @Override
    protected void onResume() {
        if (successAnimating) {
            View doneButton = findViewById(R.id.wish_done);
            doneButton.setAlpha(1);
            ViewCompat.animate(doneButton).alpha(0.0f).alpha(1.0f).setDuration(200L).start();
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.alpha = 1f;
            getWindow().setAttributes(lp);
            successAnimating = false;
        }

        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Edit or delete follows isInProgress. The save and draw buttons open the same money
        // screen, passing true for saving, false for drawing, and this class name.
        switch (v.getId()) {
            case R.id.edit_wish:
                if (isInProgress()) {
                    Intent intent = AddWishActivity.newIntent(this, wish);
                    startActivity(intent);
                } else {
                    deleteWish();
                }
                break;
            case R.id.wish_done:
                markWishDone();
                break;
            case R.id.draw_money:
                startActivity(WishSaveMoneyActivity.newIntent(this, wish, existMoney, null, false, WishDetailActivity.class.getName()));
                break;
            case R.id.save_money:
                startActivity(WishSaveMoneyActivity.newIntent(this, wish, existMoney, null, true, WishDetailActivity.class.getName()));
                break;
        }
    }

    /**
     * Status 0 means the wish is still in progress; bindWishInfo applies the same test to pick the
     * status label.
     */
    private boolean isInProgress() {
        return wish.getStatus() == 0;
    }
}

/*
 * Records a deposit into or a withdrawal from one wish's savings, or edits or deletes an existing
 * record, and animates the wish picture as the saved amount changes. onCreate reads the extras,
 * builds the views, then either creates a new charge dated today or fills the fields from the
 * passed charge. saveCharge checks the amount, adjusts existMoney and hands the charge to
 * submitCharge, which writes it through the DAO. When rows were affected, playCoinAnimation drops
 * coins for deposits, then refreshWishImage resizes the picture and animates its margin, and the
 * animation's end posts a WishItem event and finishes. The picture's shown height and margin are
 * stored per wish, so progress carries over between visits.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.Observable;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.data.WishData;
import com.lormevio.accounting.db.Wish;
import com.lormevio.accounting.db.WishCharge;
import com.lormevio.accounting.dialog.CommonAlertDialog;
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.model.WishItem;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.ui.CoinDropDownLayout;
import com.lormevio.accounting.util.Utility2;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class WishSaveMoneyActivity extends BaseActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener {

    /**
     * Extra keys read back by readIntentExtras; the caller's class name is only read again in
     * finishWithResult, where it goes into the posted WishItem.
     */
    public static final String EXTRA_WISH = "PARAM_WISH";
    public static final String EXTRA_WISH_CHARGE = "PARAM_WISH_CHARGE";
    public static final String EXTRA_SAVE_MONEY = "PARAM_SAVE_MONEY";
    public static final String EXTRA_EXIST_MONEY = "PARAM_EXIST_MONEY";
    public static final String EXTRA_FROM_ACTIVITY = "PARAM_FROM_ACTIVITY";
    /**
     * Appended to the wish id by wishPrefKey to build the preference keys for the picture's shown
     * height and its top margin, which is stored as a positive number.
     */
    public static final String KEY_IMG_HEIGHT_SUFFIX = "SUFFIX_IMG_HEIGHT";
    public static final String KEY_TOP_MARGIN_SUFFIX = "SUFFIX_TOP_MARGIN";
    /**
     * Operation code for modifyWishCharge meaning delete; saveCharge passes 0 for a new charge and
     * 1 for an edited one.
     */
    public static final int DELETE_TYPE = 2;

    private Wish wish;
    private WishCharge wishCharge;
    /**
     * Amount already saved toward the wish; applyMoneyChange and the delete path change it locally
     * before it is posted in finishWithResult.
     */
    private double existMoney;
    private boolean isEditing;
    /**
     * True for a deposit; on delete it is set from the charge type so the animation runs as the
     * reverse of that charge.
     */
    private boolean isSaving;
    private View rootView;
    private DatePickerDialog dateDialog;
    private Bitmap wishBitmap;
    /**
     * Counts applyMoneyChange calls; existMoney is only adjusted while this is 0.
     */
    private int applyCount = 0;
    /**
     * Set by the delayed runnable in initCoinLayout and used as the range of the margin animation;
     * stays 0 until that runnable has run.
     */
    private int coinLayoutHeight = 0;

    /**
     * A null charge opens the screen for a new record; a non-null one opens it in edit mode.
     */
    public static Intent createIntent(Context context, Wish wish, double existMoney, WishCharge charge, boolean isSaving, String fromClass) {
        Intent t = new Intent(context, WishSaveMoneyActivity.class);
        t.putExtra(EXTRA_WISH, wish);
        t.putExtra(EXTRA_EXIST_MONEY, existMoney);
        t.putExtra(EXTRA_WISH_CHARGE, charge);
        t.putExtra(EXTRA_SAVE_MONEY, isSaving);
        t.putExtra(EXTRA_FROM_ACTIVITY, fromClass);
        return t;
    }

    public static Intent newIntent(Context context, Wish wish, double existMoney, WishCharge charge, boolean isSaving, String fromClass) {
        return createIntent(context, wish, existMoney, charge, isSaving, fromClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wish_save_money);
        readIntentExtras(getIntent());
        initViews();
        // createNewCharge must run before setTodayDate, because onDateSet writes the chosen date
        // into wishCharge.
        if (!isEditing) {
            createNewCharge();
            setTodayDate();
        } else {
            fillChargeFields();
        }
    }

    private void readIntentExtras(Intent t) {
        wish = t.getParcelableExtra(EXTRA_WISH);
        existMoney = t.getDoubleExtra(EXTRA_EXIST_MONEY, 0.0);
        wishCharge = t.getParcelableExtra(EXTRA_WISH_CHARGE);
        isSaving = t.getBooleanExtra(EXTRA_SAVE_MONEY, false);
        isEditing = wishCharge != null;
    }

    private void initViews() {
        rootView = findViewById(R.id.container);
        Toolbar bar = (Toolbar) ViewFinder.findViewCached(rootView, R.id.toolbar);
        setSupportActionBar(bar);
        // Title is edit, deposit or withdraw; edit mode wins over the deposit flag.
        setTitle(isEditing ? "编辑" : (isSaving ? "存钱" : "取钱"));

        TextView save_draw_text = (TextView) ViewFinder.findViewCached(rootView, R.id.save_draw_text);
        save_draw_text.setText(isSaving ? "存钱" : "取钱");

        TextView save_draw_money = (TextView) ViewFinder.findViewCached(rootView, R.id.save_draw_money);
        save_draw_money.setText(isEditing ? "确认" : (isSaving ? "存钱" : "取钱"));

        EditText money = (EditText) ViewFinder.findViewCached(rootView, R.id.money);
        limitAmountInput(money);
        final EditText memo = (EditText) ViewFinder.findViewCached(rootView, R.id.memo);
        final TextView memo_left_len = (TextView) ViewFinder.findViewCached(rootView, R.id.memo_left_len);
        // Memo is capped at 20 characters: deleting the excess fires afterTextChanged again at
        // length 20, and that second pass sets the counter to 0.
        final int MAX_MEMO_LEN = 20;
        memo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > MAX_MEMO_LEN) {
                    s.delete(MAX_MEMO_LEN, s.length());
                } else {
                    memo_left_len.setText(String.valueOf(MAX_MEMO_LEN - s.length()));
                }
            }
        });

        TextView target_money = (TextView) ViewFinder.findViewCached(rootView, R.id.target_money);
        TextView left_money = (TextView) ViewFinder.findViewCached(rootView, R.id.left_money);
        DecimalFormat format = new DecimalFormat("0.00");
        target_money.setText(String.format("目标金额：%s元", format.format(wish.getWishMoney())));
        double leftMoney = wish.getWishMoney() - existMoney;
        // With a target of 100 and 120 already saved, leftMoney is -20, so the exceeded-target
        // message is shown instead of a remaining amount.
        left_money.setText(leftMoney >= 0.0 ? String.format("离实现目标还有：%s元", format.format(leftMoney)) : "已超出目标金额");

        ViewFinder.findViewCached(rootView, R.id.date_container).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.delete_charge).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.save_draw_money).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.delete_charge).setVisibility(isEditing ? View.VISIBLE : View.GONE);
        initCoinLayout();
    }

    private void initCoinLayout() {
        // Runs 50 ms later so coin_down has a screen position; its height becomes the screen
        // height minus its top, e.g. 1920 - 400 = 1520 pixels.
        JZApp.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                CoinDropDownLayout coin_down = (CoinDropDownLayout) ViewFinder.findViewCached(rootView, R.id.coin_down);
                int[] parent_pos = new int[2];
                coin_down.getLocationOnScreen(parent_pos);
                int parent_top = parent_pos[1];
                Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
                Point point = new Point();
                display.getSize(point);
                int screen_height = point.y;
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) coin_down.getLayoutParams();
                params.height = screen_height - parent_top;
                coin_down.setLayoutParams(params);
                coinLayoutHeight = params.height;

                final ImageView image = (ImageView) ViewFinder.findViewCached(rootView, R.id.wish_money);
                if (wishBitmap == null) {
                    wishBitmap = BitmapFactory.decodeResource(WishSaveMoneyActivity.this.getResources(), R.drawable.ic_wish_money);
                }
                // Restores the picture's stored height, default 1, by cropping that many rows from
                // the top of the bitmap; Math.max keeps the crop height at least 1.
                int wishImgHeight = Utility2.getInt(asContext(), wishPrefKey(KEY_IMG_HEIGHT_SUFFIX), 1);
                image.setImageBitmap(Bitmap.createBitmap(wishBitmap, 0, 0, wishBitmap.getWidth(), Math.max(1, wishImgHeight)));
                int topMargin = Utility2.getInt(asContext(), wishPrefKey(KEY_TOP_MARGIN_SUFFIX), 0);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) image.getLayoutParams();
                // The stored margin is positive, so it is applied negated to pull the picture up.
                layoutParams.topMargin = -topMargin;
                image.setLayoutParams(layoutParams);
            }
        }, 50);
    }

    private void createNewCharge() {
        wishCharge = new WishCharge(UUID.randomUUID().toString());
        wishCharge.setUser(JZApp.loadCurrentUser());
        wishCharge.setWish(wish);
        // Type 0 is a deposit and 1 a withdrawal; applyMoneyChange, submitCharge and
        // playCoinAnimation rely on these values.
        wishCharge.setType(isSaving ? 0 : 1);
    }

    private void setTodayDate() {
        Calendar calendar = Calendar.getInstance();
        // Goes through onDateSet so today's date is checked against the wish start date and
        // formatted the same way as a picked date.
        onDateSet(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    private void limitAmountInput(final EditText amount) {
        amount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each setText here fires this watcher again on the rewritten text. A second dot
                // cuts the text just after the first one, e.g. "1.2." becomes "1."; more than two
                // decimals are cut to two, e.g. "1.234" becomes "1.23".
                if (s.toString().contains(".")) {
                    int count1 = 0;
                    for (int i = 0; i < s.length(); i++) {
                        if (s.charAt(i) == '.') {
                            count1++;
                        }
                        if (count1 > 1) {
                            s = s.subSequence(0, s.toString().indexOf(".") + 1);
                            amount.setText(s);
                            amount.setSelection(s.length());
                            break;
                        }
                    }
                    if (s.length() - 1 - s.toString().indexOf(".") > 2) {
                        s = s.toString().subSequence(0, s.toString().indexOf(".") + 2 + 1);
                        amount.setText(s);
                        amount.setSelection(s.length());
                        return;
                    }
                }

                // A leading dot gets a zero in front, e.g. ".5" becomes "0.5"; the ".." case
                // returns without changes.
                if (s.toString().startsWith(".")) {
                    if (s.toString().trim().substring(1).equals(".")) {
                        return;
                    } else {
                        s = "0" + s;
                        amount.setText(s);
                        amount.setSelection(amount.length());
                    }
                }

                // A leading zero followed by a digit is reduced: "00" becomes "0" and "05" becomes
                // "5"; "0." is left alone because its second character is a dot.
                if (s.toString().startsWith("0") && s.toString().trim().length() > 1) {
                    if (s.toString().substring(1, 2).equals("0")) {
                        amount.setText(s.subSequence(0, 1));
                        amount.setSelection(1);
                    } else if (s.toString().substring(1, 2).matches("[1-9]")) {
                        amount.setText(s.subSequence(1, 2));
                        amount.setSelection(1);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void fillChargeFields() {
        if (wishCharge == null) {
            log.d("wishCharge is null");
            finish();
        } else {
            final EditText money = (EditText) ViewFinder.findViewCached(rootView, R.id.money);
            DecimalFormat format1 = new DecimalFormat("0.00");
            // Shows the stored amount with two decimals, e.g. 12.5 as "12.50", with the cursor
            // placed at the end.
            money.setText(format1.format(wishCharge.getMoney()));
            money.setSelection(money.length());
            ((EditText) ViewFinder.findViewCached(rootView, R.id.memo)).setText(wishCharge.getMemo());
            Date billDate = wishCharge.getBillDate();
            final Calendar calendar = Calendar.getInstance();
            calendar.setTime(billDate);
            // The stored bill date goes through the same checks as a picked date.
            onDateSet(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        }
    }

    private void showDatePicker() {
        // The dialog is built once, so its title stays the one chosen at that time.
        if (dateDialog == null) {
            dateDialog = new DatePickerDialog(this, this);
            dateDialog.setTitle(isSaving ? "存钱日期" : "取钱日期");
        }
        dateDialog.show();
    }

    @Override
    public void onDateSet(int year, int month, int dayOfMonth) {
        // Calendar months are 0-based here. Both the chosen date and today pass through
        // Utility2.clearTime before comparing. A date before the wish start or after today only
        // shows a toast and leaves the previous date in place.
        Calendar chooseDate = Calendar.getInstance();
        chooseDate.set(year, month, dayOfMonth);
        Utility2.clearTime(chooseDate);
        if (chooseDate.getTime().before(wish.getStartDate())) {
            showToastDebounced("不能早于心愿开始日期哦");
        } else {
            Calendar cal = Calendar.getInstance();
            Utility2.clearTime(cal);
            if (chooseDate.getTime().after(cal.getTime())) {
                showToastDebounced("不能晚于当前日期哦 ");
            } else {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                ((TextView) findViewById(R.id.date)).setText(format.format(chooseDate.getTime()));
                wishCharge.setBillDate(chooseDate.getTime());
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.delete_charge:
                confirmDelete();
                break;
            case R.id.date_container:
                showDatePicker();
                break;
            case R.id.save_draw_money:
                ((TextView) ViewFinder.findViewCached(rootView, R.id.save_draw_money)).requestFocus();
                saveCharge();
                break;
        }
    }

    /**
     * Deletion only proceeds after the user confirms it in the dialog.
     */
    private void confirmDelete() {
        new CommonAlertDialog(this).setMessage("您确定要删除该条存钱记录吗？")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        submitCharge(DELETE_TYPE);
                    }
                })
                .show();
    }

    private void saveCharge() {
        String money_content = ((EditText) ViewFinder.findViewCached(rootView, R.id.money)).getText().toString().trim();
        if (TextUtils.isEmpty(money_content)) {
            showToastDebounced("请输入金额");
        } else {
            // Parses text that limitAmountInput has kept to digits with at most one dot and two
            // decimals. A withdrawal larger than existMoney is refused.
            double money = Double.valueOf(money_content);
            if (money == 0.0) {
                showToastDebounced("请输入0元以上金额");
            } else if (!isSaving && money > existMoney) {
                showToastDebounced("取出金额不能超过存入金额哦");
            } else {
                String memo = ((EditText) ViewFinder.findViewCached(rootView, R.id.memo)).getText().toString();
                // Must come before setMoney, because in edit mode applyMoneyChange needs the
                // charge's old amount from wishCharge.getMoney().
                applyMoneyChange(money);
                wishCharge.setMoney(money);
                wishCharge.setMemo(memo);
                if (!isEditing) {
                    submitCharge(0);
                } else {
                    submitCharge(1);
                }
            }
        }
    }

    /**
     * With 100 saved: a new deposit of 20 gives 120. Editing a deposit from 30 to 50 gives 100 -
     * 30 + 50 = 120. Editing a withdrawal from 30 to 50 gives 100 + 30 - 50 = 80.
     */
    private void applyMoneyChange(double money) {
        // only adjust the existing amount once, even if saving is tapped again
        if (applyCount == 0) {
            if (!isEditing) {//新建
                existMoney = isSaving ? existMoney + money : existMoney - money;
            } else {//编辑
                if (wishCharge.getType() == 0) {//存
                    existMoney = existMoney - wishCharge.getMoney() + money;
                } else {//取
                    existMoney = existMoney + wishCharge.getMoney() - money;
                }
            }
            applyCount++;
        }
    }

    /**
     * A result above 0 means rows were changed, and only then does the animation, and so
     * finishing, follow. Otherwise the screen stays open. Sync is scheduled either way.
     */
    private void submitCharge(final int type) {
        addDisposable(DaoManager2.getInstance()
                .getWishChargeDao()
                .modifyWishCharge(this, JZApp.loadCurrentUser(), wishCharge, type)
                .compose(JZApp.<Integer>getSingleTransformer())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        if (integer > 0) {//说明影响到数据库了,播放金币金币掉落动画或者 图片变化动画
                            if (type == DELETE_TYPE) {
                                // A deleted deposit is backed out like a withdrawal, and a deleted withdrawal like a deposit.
                                existMoney = wishCharge.getType() == 0 ? existMoney - wishCharge.getMoney() : existMoney + wishCharge.getMoney();
                                // A deleted deposit makes isSaving false, so playCoinAnimation
                                // takes the withdrawal path and shrinks the picture instead.
                                isSaving = wishCharge.getType() != 0;
                            }
                            playCoinAnimation();
                        }
                        JZApp.scheduleSync();
                    }
                }));
    }

    private void playCoinAnimation() {
        if (isSaving) {
            // Coins scale with the share of the target, capped at 50 and never below 1: 25 of 100
            // gives 12 coins, and 1 of 1000 gives 0, raised to 1.
            double percent = wishCharge.getMoney() / wish.getWishMoney();
            percent = percent > 1 ? 1 : percent;
            int count = (int) (50 * percent);
            int resultCount = count < 1 ? 1 : count;
            final CoinDropDownLayout coin_down = (CoinDropDownLayout) ViewFinder.findViewCached(rootView, R.id.coin_down);
            long start = 50;
            final int finalCount = resultCount;
            // Ticks start after 50 ms and come every 20 ms. The filter passes ticks 0 to
            // finalCount - 1, and the last one passed starts refreshWishImage.
            addDisposable(Observable.interval(start, 20, TimeUnit.MILLISECONDS)
                    .filter(new Predicate<Long>() {
                        @Override
                        public boolean test(Long aLong) throws Exception {
                            return aLong < finalCount;
                        }
                    })
                    .compose(JZApp.<Long>getObservableTransformer())
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            coin_down.dropCoin();
                            if (aLong == finalCount - 1) {
                                refreshWishImage();
                            }
                        }
                    }));
        } else {
            refreshWishImage();
        }
    }

    private void finishWithResult() {
        // Counts as success only for a deposit that brings existMoney to the target or above, e.g.
        // 100 saved toward 100.
        final boolean success = isSaving && existMoney >= wish.getWishMoney();
        WishData data = new WishData(wish, existMoney);
        String from = getIntent().getStringExtra(EXTRA_FROM_ACTIVITY);
        JZApp.getEventBus().post(new WishItem(data, success, from));
        finish();
    }

    /**
     * A deposit grows the picture at once and then animates the margin. A withdrawal animates the
     * margin first and updates the stored height when the animation ends.
     */
    private void refreshWishImage() {
        if (wishBitmap == null) {
            wishBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_wish_money);
        }
        final double money = wishCharge.getMoney();
        final double wishMoney = wish.getWishMoney();
        final ImageView image = (ImageView) ViewFinder.findViewCached(rootView, R.id.wish_money);
        if (isSaving) {
            updateWishImage(money, wishMoney, image);
        }
        animateTopMargin(money, wishMoney, image);
    }

    private void updateWishImage(double money, double wishMoney, ImageView image) {
        // The change in height is proportional to the amount: for a bitmap 400 rows tall, 25
        // toward 100 gives 100 rows. A stored 150 becomes 250 for a deposit, capped at 400, or 50
        // for a withdrawal, with a floor of 1.
        int h = (int) (wishBitmap.getHeight() * money / wishMoney);
        int id = Utility2.getInt(this, wishPrefKey(KEY_IMG_HEIGHT_SUFFIX), 0);
        id = isSaving ? Math.min(h + id, wishBitmap.getHeight()) : Math.max(id - h, 1);
        // Only deposits redraw the picture here; after a withdrawal only the height is stored, and
        // initCoinLayout shows it on the next visit.
        if (isSaving) {
            image.setImageBitmap(Bitmap.createBitmap(wishBitmap, 0, 0, wishBitmap.getWidth(), Math.max(id, 1)));
        }
        Utility2.saveInt(this, wishPrefKey(KEY_IMG_HEIGHT_SUFFIX), id);
    }

    private void animateTopMargin(final double money, final double wishMoney, final ImageView image) {
        final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) image.getLayoutParams();
        // The margin range is the coin layout height less 40 dp, moved by the same share as the
        // amount. With a range of 1000 and 25 toward 100, it moves 250: from 300 to 550 for a
        // deposit, or to 50 for a withdrawal. Only the upper bound is applied.
        int defaultMargin = coinLayoutHeight - Utility2.dpToPx(this, 40);
        // The layout holds the margin as a negative number, so its absolute value is used as the
        // animation's starting point.
        int topMargin = params.topMargin <= 0 ? -params.topMargin : params.topMargin;
        int max = (int) (defaultMargin * money / wishMoney);
        max = isSaving ? topMargin + max : topMargin - max;
        int min = Math.min(max, defaultMargin);
        ValueAnimator animator = ValueAnimator.ofInt(topMargin, min);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animatedValue = (int) animation.getAnimatedValue();
                params.topMargin = -animatedValue;
                image.setLayoutParams(params);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (!isSaving) {
                    updateWishImage(money, wishMoney, image);
                }
                // The result is posted and the screen closed only once the animation has ended.
                finishWithResult();
            }
        });
        animator.setDuration(isSaving ? 1000 : 800);
        animator.start();
        // Saves the target margin when the animation starts, not when it ends.
        Utility2.saveInt(this, wishPrefKey(KEY_TOP_MARGIN_SUFFIX), min);
    }

    private String wishPrefKey(String suffix) {
        // Keys are per wish, so each wish keeps its own picture height and margin.
        return wish.getWishId().concat(suffix);
    }
}

/*
 * Creates or edits a Wish together with an optional saving remind. onCreate takes the wish from
 * the intent or builds a new one with default type, status, bundled picture and today's start day.
 * It also takes the wish's remind unless that remind is already marked deleted, and keeps that
 * starting value in oldRemind. The picture and the remind are edited in other screens started for
 * a result, and onActivityResult copies their answers into wish and remind. Saving checks the name
 * and the money, writes the remind and then the wish in one chain, and on success posts the change
 * and schedules a sync.
 */
package com.lormevio.accounting.jz;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.Wish;
import com.lormevio.accounting.model.WishSelection;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.sync.AccountRemindService;
import com.lormevio.accounting.util.ImageUtils;
import com.lormevio.accounting.util.Utility2;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Creates a wish (a saving target) or edits one that is still in progress: name, target money,
 * picture and an optional saving remind.
 */
public class AddWishActivity extends BaseActivity implements View.OnClickListener {

    public static final String EXTRA_WISH = "PARAM_WISH";
    /**
     * The two request codes tell the picture and remind answers apart in onActivityResult.
     */
    private static final int REQUEST_IMAGE = 301;
    private static final int REQUEST_REMIND = 302;
    /**
     * Starts with "wish_image", so showImage treats it as a bundled drawable.
     */
    private static final String DEFAULT_IMAGE = "wish_image_def";

    private Wish wish;
    private boolean isEditing;
    /**
     * The remind as currently edited, with null meaning none; it changes only through the remind
     * screen's result or the switch state.
     */
    private Remind remind;
    /**
     * The remind the screen opened with; saveRemind marks it deleted when remind ends up null.
     */
    private Remind oldRemind;

    private EditText nameEdit;
    private EditText moneyEdit;
    private ImageView wishImage;
    private TextView remindDate;
    private android.widget.Switch remindSwitch;

    public static Intent newIntent(Context context, @Nullable Wish wish) {
        Intent intent = new Intent(context, AddWishActivity.class);
        intent.putExtra(EXTRA_WISH, wish);
        return intent;
    }

    public static Intent getStartIntent(Context context, @Nullable Wish wish) {
        return newIntent(context, wish);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_wish);
        wish = getIntent().getParcelableExtra(EXTRA_WISH);
        // Also sent as 1 or 0 to updateWish and to WishSelection.
        isEditing = wish != null;
        if (!isEditing) {
            wish = new Wish(UUID.randomUUID().toString());
            wish.setUser(JZApp.getCurrentUser());
            wish.setWishType(Wish.TYPE_DEF);
            wish.setStatus(Wish.STATUS_UNDERWAY);
            wish.setWishImage(DEFAULT_IMAGE);
            // The start day is stored as a yyyy-MM-dd string of today.
            wish.setStartDate(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date()));
        } else if (wish.getUser() == null) {
            wish.setUser(JZApp.getCurrentUser());
        }
        remind = wish.getRemind();
        // Operation type 2 is the deleted mark that insertUserRemind sets, so a deleted remind is
        // treated as no remind.
        if (remind != null && remind.getOperationType() == 2) {
            remind = null;
        }
        oldRemind = remind;
        initViews();
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(isEditing ? "编辑心愿" : "添加心愿");
        nameEdit = (EditText) findViewById(R.id.wish_name);
        moneyEdit = (EditText) findViewById(R.id.wish_money);
        wishImage = (ImageView) findViewById(R.id.wish_image);
        remindDate = (TextView) findViewById(R.id.remind_date);
        remindSwitch = (android.widget.Switch) findViewById(R.id.remind_switch);
        // The money field gets Utility2's decimal input watcher.
        Utility2.addDecimalInputWatcher(moneyEdit);
        findViewById(R.id.ll_wish_image).setOnClickListener(this);
        findViewById(R.id.ll_remind).setOnClickListener(this);
        findViewById(R.id.save).setOnClickListener(this);
        nameEdit.setText(wish.getWishName());
        nameEdit.setSelection(nameEdit.length());
        // Money is shown with two decimals only when positive, so a new wish starts with an empty
        // field.
        if (wish.getWishMoney() > 0) {
            moneyEdit.setText(String.format(Locale.CHINA, "%.2f", wish.getWishMoney()));
        }
        showImage();
        bindRemind();
    }

    private void showImage() {
        String imageName = wish.getWishImage();
        // Names starting with "wish_image" are bundled drawables looked up by name; any other
        // name, such as a copied wish_<uuid>.jpg, is loaded by Picasso from the local image URI,
        // with the default picture as placeholder.
        if (!TextUtils.isEmpty(imageName) && imageName.startsWith("wish_image")) {
            wishImage.setImageDrawable(Utility2.getDrawableByName(this, imageName));
        } else {
            Picasso.with(this)
                    .load(ImageUtils.getLocalImageUri(this, imageName))
                    .placeholder(R.drawable.wish_image_def)
                    .into(wishImage);
        }
    }

    private void bindRemind() {
        // The listener is detached while the state is set, so setting it from code never fires
        // openRemind.
        remindSwitch.setOnCheckedChangeListener(null);
        remindSwitch.setChecked(remind != null && remind.getState() == 1);
        remindDate.setText(remind == null ? "" : Utility2.formatIsoDate(remind.getStartDate()));
        remindSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // With a remind present, the switch only flips its state between 1 and 0. Without
                // one, switching on opens the remind screen; if that screen is cancelled,
                // bindRemind runs again with remind still null and turns the switch back off.
                if (remind != null) {
                    remind.setState(isChecked ? 1 : 0);
                } else if (isChecked) {
                    openRemind();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_wish_image:
                startActivityForResult(WishImageSelectActivity.newIntent(this), REQUEST_IMAGE);
                break;
            case R.id.ll_remind:
                openRemind();
                break;
            case R.id.save:
                saveWish();
                break;
        }
    }

    private void openRemind() {
        Remind edit = remind;
        if (edit == null) {
            // New wish remind: wish type, weekly, tomorrow at 20:00, named after the wish name
            // when one is typed.
            edit = new Remind(UUID.randomUUID().toString());
            edit.setType(Remind.TYPE_WISH);
            edit.setCycle(Remind.CYCLE_WEEK);
            String name = nameEdit.getText().toString().trim();
            edit.setName(TextUtils.isEmpty(name) ? "心愿存钱提醒" : "为" + name + "存钱");
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 20);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            edit.setStartDate(calendar.getTime());
        }
        // save is false, so AddRemindActivity only hands the remind back and saving waits for
        // saveWish; -1 sets no minimum date.
        startActivityForResult(AddRemindActivity.createIntent(this, edit, false,
                remind == null ? "添加提醒" : "编辑提醒", -1L, AddWishActivity.class.getName()), REQUEST_REMIND);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_IMAGE && resultCode == Activity.RESULT_OK && data != null) {
            String path = data.getStringExtra(WishImageSelectActivity.EXTRA_IMAGE_PATH_OR_NAME);
            if (!TextUtils.isEmpty(path)) {
                wish.setWishImage(storeImage(path));
                showImage();
            }
        } else if (requestCode == REQUEST_REMIND) {
            // The remind is replaced only on RESULT_OK, and can become null when it was deleted
            // there. bindRemind always runs, so the switch resyncs even after a cancel.
            if (resultCode == Activity.RESULT_OK && data != null) {
                remind = data.getParcelableExtra(AddRemindActivity.EXTRA_REMIND);
            }
            bindRemind();
        }
        // Both request codes are also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A bundled picture is kept by its name; a picked one is copied into the image folder under a
     * new name, so it does not look like a bundled "wish_image" name.
     */
    private String storeImage(String pathOrName) {
        File source = new File(pathOrName);
        // A relative path is a bundled name and is returned as it is; an absolute path is a picked
        // file and is copied.
        if (!source.isAbsolute()) {
            return pathOrName;
        }
        String name = "wish_" + UUID.randomUUID().toString() + ".jpg";
        File target = new File(ImageUtils.getImageDir(this), name);
        if (Utility2.copyFile(source.getPath(), target.getPath())) {
            return name;
        }
        showToastDebounced("图片保存失败");
        // When the copy fails, the wish keeps its previous picture.
        return wish.getWishImage();
    }

    private void saveWish() {
        String name = nameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            showToastDebounced("请输入心愿名称");
            return;
        }
        double money;
        try {
            // Empty or malformed text throws NumberFormatException, becomes 0 and is then rejected
            // as not positive.
            money = Double.valueOf(moneyEdit.getText().toString());
        } catch (NumberFormatException e) {
            money = 0;
        }
        if (money <= 0) {
            showToastDebounced("请输入有效的金额");
            return;
        }
        // The current user is set on both the wish and its remind right before saving.
        final User user = JZApp.getCurrentUser();
        wish.setWishName(name);
        wish.setWishMoney(money);
        wish.setUser(user);
        if (remind != null) {
            remind.setUser(user);
        }
        wish.setRemind(remind);
        // The remind is written first, and its count is ignored; the wish write then runs with 1
        // for an update or 0 for an insert, and only its count decides success.
        addDisposable(saveRemind(user)
                .flatMap(new Function<Integer, SingleSource<Integer>>() {
                    @Override
                    public SingleSource<Integer> apply(Integer ignored) {
                        return DaoManager2.getInstance().getWishDao().updateWish(asContext(), wish, user, isEditing ? 1 : 0);
                    }
                })
                .compose(JZApp.<Integer>getSingleTransformer())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer count) {
                        if (count > 0) {
                            showToastDebounced("保存成功");
                            JZApp.getSettings().post(new WishSelection(wish, isEditing ? 1 : 0));
                            JZApp.scheduleSync();
                            finish();
                        } else {
                            showToastDebounced("保存失败");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.error("save wish failed ->", throwable);
                        showToastDebounced("保存失败");
                    }
                }));
    }

    /**
     * Writes the remind before the wish that points at it; a removed remind is marked deleted.
     */
    private Single<Integer> saveRemind(User user) {
        Single<Integer> result;
        // Three cases: a current remind is inserted or updated; a remind that was removed (remind
        // null, oldRemind set) is marked deleted; with neither, Single.just(0) skips the DAO and
        // the remind check.
        if (remind != null) {
            result = DaoManager2.getInstance().getRemindDao().insertRemind(this, remind);
        } else if (oldRemind != null) {
            result = DaoManager2.getInstance().getRemindDao().insertUserRemind(this, user, oldRemind);
        } else {
            return Single.just(0);
        }
        // The remind check restarts only after the remind write succeeds.
        return result.doOnSuccess(new Consumer<Integer>() {
            @Override
            public void accept(Integer integer) {
                AccountRemindService.startCheck(getApplicationContext());
            }
        });
    }
}

/*
 * Gesture-pattern lock screen with three modes: verifying at app entry (with an optional
 * fingerprint dialog), setting a first pattern, and resetting an existing one. The static
 * factories put the mode, and optionally a follow-up Intent, into extras; handleIntent turns the
 * mode into the shared mode and step fields, which the title, hint and eye helpers then read, so
 * it must run before them. LockPwdView hands every drawn pattern to verify, which either advances
 * step or compares a hash against the stored gesture password. On success finishWithAfterSetup
 * starts the follow-up Intent and closes the lock screens.
 */
package com.lormevio.accounting.jz;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.dialog.FingerLockDialog;
import com.lormevio.accounting.model.UserSelectionState;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.ui.LockPwdView;
import com.lormevio.accounting.util.AppConfig;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.PicassoTransformations;
import com.lormevio.accounting.util.Utility2;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Locale;

/**
 * Serves as the click listener for the screen's buttons and as LockPwdView's PwdCallback, so each
 * finished drawing arrives in verify.
 */
public class LockPwdActivity extends BaseActivity implements View.OnClickListener, LockPwdView.PwdCallback {

    //设置状态
    private static final int TYPE_SETUP = 0;
    /**
     * Mode values travel in the KEY_SETUP_TYPE extra; handleIntent throws for any other value,
     * including the -1 default when the extra is absent.
     */
    private static final int TYPE_RESET = 1;
    private static final int TYPE_VERIFY = 2;

    /**
     * Step within a mode: verify uses only STEP_OLD_PWD, setup goes NEW then CONFIRM, and reset
     * goes OLD, then NEW, then CONFIRM.
     */
    private static final int STEP_OLD_PWD = 11;
    private static final int STEP_NEW_PWD = 12;
    private static final int STEP_CONFIRM_PWD = 13;

    private static final String KEY_SETUP_TYPE = "PARAM_SETUP_TYPE";

    /**
     * Holds a nested Intent that finishWithAfterSetup starts after a successful unlock or save.
     */
    private static final String KEY_AFTER_SETUP = "PARAM_AFTER_SETUP";

    /**
     * Wrong patterns allowed in verify mode before logout; updateTitleAndViews copies it into
     * remainingAttempts.
     */
    private static final int MAX_ERROR_COUNT = 5;

    /**
     * Two back presses closer together than this, in verify mode, close every activity.
     */
    private static final int DOUBLE_BACK_INTERVAL_MS = 1500;

    private int mode;
    private int step;

    /**
     * First drawing in setup or reset; handleNewPwd compares the confirmation drawing against it.
     */
    private String mNewPwd;

    private Logger logger = new Logger();


    @Retention(RetentionPolicy.SOURCE)
    private @interface SetupTypeMarker {
    }

    @Retention(RetentionPolicy.SOURCE)
    private @interface ShowModeMarker {
    }

    /**
     * Set in initViews and used as the base for every ViewFinder.findViewCached lookup, so
     * initViews must run before any view helper.
     */
    private View rootView;

    /**
     * Verify mode with no follow-up Intent, so a successful unlock only closes the lock screens.
     */
    public static Intent createVerifyIntent(Context context) {
        Intent intent = new Intent(context, LockPwdActivity.class);
        intent.putExtra(KEY_SETUP_TYPE, TYPE_VERIFY);
        return intent;
    }

    /**
     * Verify mode; afterSetupIntent is started once the pattern or fingerprint is accepted.
     */
    public static Intent createVerifyIntent(Context context, Intent afterSetupIntent) {
        Intent intent = new Intent(context, LockPwdActivity.class);
        intent.putExtra(KEY_SETUP_TYPE, TYPE_VERIFY);
        intent.putExtra(KEY_AFTER_SETUP, afterSetupIntent);
        return intent;
    }


    public static Intent createSetupIntent(Context context) {
        Intent intent = new Intent(context, LockPwdActivity.class);
        intent.putExtra(KEY_SETUP_TYPE, TYPE_SETUP);
        return intent;
    }

    /**
     * Setup mode; afterSetupIntent is started after the new pattern is saved.
     */
    public static Intent createSetupIntent(Context context, Intent afterSetupIntent) {
        Intent intent = new Intent(context, LockPwdActivity.class);
        intent.putExtra(KEY_SETUP_TYPE, TYPE_SETUP);
        intent.putExtra(KEY_AFTER_SETUP, afterSetupIntent);
        return intent;
    }


    /**
     * Reset mode: old pattern first, then the new one twice.
     */
    public static Intent createResetIntent(Context context) {
        Intent intent = new Intent(context, LockPwdActivity.class);
        intent.putExtra(KEY_SETUP_TYPE, TYPE_RESET);
        return intent;
    }

    /**
     * Unlock screen shown at start; afterUnlockIntent opens once the password is verified.
     */
    public static Intent getStartIntent(Context context, Intent afterUnlockIntent) {
        return createVerifyIntent(context, afterUnlockIntent);
    }

    /**
     * Alias for createSetupIntent with no follow-up Intent.
     */
    public static Intent getSetPwdIntent(Context context) {
        return createSetupIntent(context);
    }

    public static Intent getModifyPwdIntent(Context context) {
        return createResetIntent(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_pwd);
        applyWindowBackground();
        initViews();
        handleIntent(getIntent());
        updateTitleAndViews();
        updateHint();
        initVerifyView();

    }

    /**
     * Only in verify mode: with neither gesture nor fingerprint the screen closes, and with a
     * fingerprint only it swaps to the finger-only layout and wires its other-account button.
     */
    private void initVerifyView() {
        if (mode == TYPE_VERIFY) {
            User user = JZApp.loadCurrentUser();
            UserExtra userExtra = user.getUserExtra();
            if (!userExtra.hasGesturePwd() && !userExtra.hasFingerPwd(this)) {
                finish();
            } else if (!userExtra.hasGesturePwd()) {
                findViewById(R.id.has_gesture_view).setVisibility(View.GONE);
                findViewById(R.id.only_finger_lock_view).setVisibility(View.VISIBLE);
                findViewById(R.id.finger_use_other_account).setOnClickListener(this);
                ((TextView) ViewFinder.findViewCached(rootView, R.id.lock_hint)).setText("欢迎回来");
            }
        }
    }

    /**
     * A successful fingerprint takes the same exit as a correct pattern.
     */
    private void showFingerprintDialog() {
        new FingerLockDialog(this).setOnSuccessListener(new Runnable() {
            @Override
            public void run() {
                showToastDebounced("指纹解锁成功！");
                finishWithAfterSetup();
            }
        }).show();
    }

    @Override
    public void applyWindowBackground() {
        if (isBlurBackground()) {
            Drawable drawable = com.skin.core.SkinManager.getInstance().getSkinConfig().getDrawable("skin_bg_pwd_and_mima");
            String uriStr = Utility2.getString(this, "SP_CUSTOM_BG_URI");

            if (drawable == null && !TextUtils.isEmpty(uriStr)) {
                Uri uri = Uri.parse(uriStr);
                drawable = CustomSkinBgHelper.loadDrawable(this, uri);
            }

            if (drawable == null) {
                drawable = ContextCompat.getDrawable(this, R.drawable.skin_bg_pwd_and_mima);
            }
            getWindow().setBackgroundDrawable(drawable);
        } else {
            getWindow().setBackgroundDrawableResource(R.color.skin_color_def_bg);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
        updateTitleAndViews();
        updateHint();
    }

    /**
     * Maps the extra to a mode and its first step: verify and reset begin at STEP_OLD_PWD, setup
     * at STEP_NEW_PWD.
     */
    private void handleIntent(Intent intent) {
        @SetupTypeMarker int setupType = intent.getIntExtra(KEY_SETUP_TYPE, -1);
        if (setupType == TYPE_VERIFY) {
            mode = TYPE_VERIFY;
            step = STEP_OLD_PWD;
        } else if (setupType == TYPE_SETUP) {
            mode = TYPE_SETUP;
            step = STEP_NEW_PWD;
        } else if (setupType == TYPE_RESET) {
            mode = TYPE_RESET;
            step = STEP_OLD_PWD;
        } else {
            throw new RuntimeException("参数异常！");
        }
    }

    /**
     * Overridden with an empty body, so BaseActivity's version of this hook does not run for the
     * lock screen itself.
     */
    @Override
    protected void checkGestureLock() {

    }

    /**
     * The path visibility on LockPwdView is taken from the user's saved preference, where 1 means
     * visible.
     */
    private void initViews() {
        rootView = findViewById(R.id.rootView);
        ViewFinder.findViewCached(rootView, R.id.setup_cancel).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.lock_eye).setOnClickListener(this);
        LockPwdView pwdView = ViewFinder.findViewCached(rootView, R.id.lock_pwd);
        pwdView.setIsShowPath(JZApp.loadCurrentUser().getUserExtra().getLockPwdShowPath() == 1);
        pwdView.setPwdCallback(this);
        findViewById(R.id.forget_lock_pwd).setOnClickListener(this);
        findViewById(R.id.use_other_account).setOnClickListener(this);
        findViewById(R.id.only_finger_icon).setOnClickListener(this);

        User user = JZApp.loadCurrentUser();
        bindUserImage(user);
    }

    /**
     * A placeholder is shown first, and a remote avatar replaces it only if the load succeeds.
     * Picasso's get() blocks, so it runs inside a Single moved off the main thread by
     * applySchedulers, and an IOException is passed to onError.
     */
    private void bindUserImage(User user) {
        final JZImageView view = ViewFinder.findViewCached(rootView, R.id.user_image);

        //加载用户头像，默认fallback到默认头像
        String path = user.getIcon();

        if (TextUtils.isEmpty(path)) {
            view.setImageResource(R.drawable.ic_touxiang);
        } else {
            // Relative paths get the HTTP domain prepended, e.g. "/a.png" becomes domain +
            // "/a.png". The "http" prefix also matches https.
            if (!path.startsWith("http")) {
                path = AppConfig.getHttpDomain() + path;
            }

            view.setImageResource(R.drawable.ic_touxiang);
            final String url = path;
            addDisposable(Single.create(new SingleOnSubscribe<Bitmap>() {
                @Override
                public void subscribe(SingleEmitter<Bitmap> emitter) throws Exception {
                    try {
                        emitter.onSuccess(Picasso.with(LockPwdActivity.this.getApplicationContext())
                                .load(Uri.parse(url))
                                .transform(new PicassoTransformations.CircleTransformation())
                                .get());
                    } catch (IOException e) {
                        emitter.onError(e);
                    }
                }
            }).compose(JZApp.applySchedulers()).subscribe(new Consumer<Bitmap>() {
                @Override
                public void accept(Bitmap bitmap) throws Exception {
                    view.setImageBitmap(bitmap);
                    view.setStroke(Color.WHITE);
                }
            }));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mode == TYPE_VERIFY) {
            UserExtra userExtra = JZApp.loadCurrentUser().getUserExtra();
            boolean hasFingerPwd = userExtra.hasFingerPwd(this);
            if (!userExtra.hasGesturePwd() && !hasFingerPwd) {
                startActivity(new Intent(this, MainActivity.class));
                finishLockActivities();
            } else if (hasFingerPwd) {
                showFingerprintDialog();
            }
        }
    }

    /**
     * In verify mode remainingAttempts goes back to MAX_ERROR_COUNT, so onNewIntent restores the
     * full count. The cancel button appears only in setup and reset, and title_container only in
     * setup.
     */
    private void updateTitleAndViews() {
        switch (mode) {
            case TYPE_VERIFY:
                setTitle("校验解锁密码");
                remainingAttempts = MAX_ERROR_COUNT;
                ViewFinder.findViewCached(rootView, R.id.setup_cancel).setVisibility(View.GONE);
                ViewFinder.findViewCached(rootView, R.id.lock_pwd_extra).setVisibility(View.VISIBLE);
                break;
            case TYPE_SETUP:
                setTitle("设置手势密码");
                ViewFinder.findViewCached(rootView, R.id.setup_cancel).setVisibility(View.VISIBLE);
                ViewFinder.findViewCached(rootView, R.id.lock_pwd_extra).setVisibility(View.INVISIBLE);
                break;
            case TYPE_RESET:
                setTitle("重置手势密码");
                ViewFinder.findViewCached(rootView, R.id.setup_cancel).setVisibility(View.VISIBLE);
                ViewFinder.findViewCached(rootView, R.id.lock_pwd_extra).setVisibility(View.INVISIBLE);
                break;
        }

        ViewFinder.findViewCached(rootView, R.id.title_container).setVisibility(mode == TYPE_SETUP ? View.VISIBLE : View.INVISIBLE);

        updateEyeIcon(JZApp.loadCurrentUser().getUserExtra().getLockPwdShowPath() == 1);
    }

    /**
     * When verifying with no gesture pattern (fingerprint only), the eye toggle and point-count
     * hint are hidden; otherwise the icon and LockPwdView follow show.
     */
    private void updateEyeIcon(boolean show) {
        ImageView img_eye = ViewFinder.findViewCached(rootView, R.id.lock_eye);
        if (mode == TYPE_VERIFY && !JZApp.loadCurrentUser().getUserExtra().hasGesturePwd()) {
            img_eye.setVisibility(View.GONE);
            ViewFinder.findViewCached(rootView, R.id.lock_point_count_hint).setVisibility(View.GONE);
        } else {
            img_eye.setVisibility(View.VISIBLE);
            LockPwdView pwdView = ViewFinder.findViewCached(rootView, R.id.lock_pwd);
            img_eye.setImageResource(show ? R.drawable.ic_eye_open : R.drawable.ic_eye_close);
            pwdView.setIsShowPath(show);
        }

    }

    @Override
    public void setTitle(CharSequence title) {
        TextView halfTrans = ViewFinder.findViewCached(rootView, R.id.setup_title);
        halfTrans.setText(title);
    }


    /**
     * Chooses the prompt from mode and step: reset asks for the old, new, then repeated pattern,
     * and setup skips the old one.
     */
    private void updateHint() {
        String hint = null;
        if (mode == TYPE_VERIFY) {
            hint = "点击隐藏手势密码";
        } else if (mode == TYPE_SETUP) {
            hint = step == STEP_NEW_PWD ? "请绘制解锁图案" : "请再次绘制解锁图案";
        } else if (mode == TYPE_RESET) {
            hint = step == STEP_OLD_PWD ? "请绘制旧解锁图案"
                    : step == STEP_NEW_PWD ? "请绘制新解锁图案" : "请再次绘制解锁图案";

        }
        setHintText(hint, false);
    }

    // 错误提示使用 skin_color_text_third，其余使用 skin_color_text_white_mine
    private void setHintText(String hint, boolean error) {
        // -1 is treated as the skin config having no such colour, and the app resource is used
        // instead.
        int color = -1;
        if (error) {
            color = com.skin.core.SkinManager.getInstance().getSkinConfig().getColor("skin_color_text_third");
            if (color == -1) {
                color = getResources().getColor(R.color.skin_color_text_third);
            }
        } else {
            color = com.skin.core.SkinManager.getInstance().getSkinConfig().getColor("skin_color_text_white_mine");
            if (color == -1) {
                color = getResources().getColor(R.color.skin_color_text_white_mine);
            }
        }

        TextView viewHalf = ViewFinder.findViewCached(rootView, R.id.lock_hint);
        viewHalf.setTextColor(color);
        viewHalf.setText(hint);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.setup_cancel:
                finish();
                break;
            case R.id.lock_eye:
                final UserExtra userExtra = JZApp.loadCurrentUser().getUserExtra();
                boolean show = userExtra.getLockPwdShowPath() == 1;
                if (show) {
                    userExtra.setLockPwdShowPath(0);
                    updateEyeIcon(false);
                } else {
                    userExtra.setLockPwdShowPath(1);
                    updateEyeIcon(true);
                }

                saveUserExtra(userExtra);
                break;
            case R.id.forget_lock_pwd:
                User user = JZApp.loadCurrentUser();
                startActivity(LoginsActivity.createPhoneIntent(this, user.getMobileNo(), 1));
                break;
            case R.id.use_other_account:
            case R.id.finger_use_other_account:
                startActivity(LoginsActivity.createPhoneIntent(this, null, 0));
                break;
            case R.id.only_finger_icon:
                showFingerprintDialog();
                break;
        }
    }

    /**
     * Counts down on wrong patterns in verify mode only.
     */
    private int remainingAttempts = MAX_ERROR_COUNT;

    @Override
    public boolean verify(int lenth, String isShow, String pwd) {
        boolean res;

        if (pwd == null || lenth < 3) {
            showToastDebounced("密码长度过短！");
            return false;
        }

        //验证密码
        if (mode == TYPE_VERIFY) {
            res = checkUserPwd(pwd);
            if (res) {
                finishWithAfterSetup();
            } else {
                remainingAttempts--;
                if (remainingAttempts > 0) {
                    setHintText(String.format(Locale.getDefault(), "密码错误，您还可以输入%d次", remainingAttempts), true);
                } else {
                    showToastDebounced("错误次数过多，请重新登录");
                    SyncService.startLogout(LockPwdActivity.this);
                    ViewFinder.findViewCached(rootView, R.id.forget_lock_pwd).performClick();
                    finish();
                }
            }

        } else if (mode == TYPE_SETUP) { //设置新密码
            // The first drawing is only stored and reported as accepted; the second goes to
            // handleNewPwd.
            if (step == STEP_NEW_PWD) {
                mNewPwd = pwd;
                step = STEP_CONFIRM_PWD;
                updateHint();
                res = true;
            } else {
                res = handleNewPwd(pwd);
            }
        } else { //重置密码
            // The old pattern must match the stored hash before step moves to STEP_NEW_PWD; a
            // mismatch keeps the step and shows a toast.
            if (step == STEP_OLD_PWD) {
                res = checkUserPwd(pwd);
                if (res) {
                    step = STEP_NEW_PWD;
                    updateHint();
                } else {
                    showToastDebounced("解锁图案错误！");
                }
            } else if (step == STEP_NEW_PWD) {
                mNewPwd = pwd;
                step = STEP_CONFIRM_PWD;
                updateHint();
                res = true;
            } else {
                res = handleNewPwd(pwd);
            }
        }

        return res;
    }

    /**
     * The follow-up Intent is optional; lock screens are closed either way.
     */
    private void finishWithAfterSetup() {
        Intent i = getIntent().getParcelableExtra(KEY_AFTER_SETUP);
        if (i != null) {
            startActivity(i);
        }
        finishLockActivities();
    }

    private long lastBackPressTime;

    @Override
    public void onBackPressed() {
        if (mode == TYPE_VERIFY) {
            long current = System.currentTimeMillis();
            if (current - lastBackPressTime < DOUBLE_BACK_INTERVAL_MS) {
                finishEveryActivity();
            } else {
                showToastDebounced("再按一次退出");
                this.lastBackPressTime = current;
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * An empty mNewPwd makes this drawing count as the first one. A match saves the pattern; a
     * mismatch returns false and sends step back to STEP_NEW_PWD, so both drawings must be
     * repeated.
     */
    private boolean handleNewPwd(String pwd) {
        boolean res = true;

        if (TextUtils.isEmpty(mNewPwd)) {
            logger.d("SETUP_TYPE_NEW_SET  SHOW_TYPE_RE_NEW_PWD  mNewPwd = null !");
            mNewPwd = pwd;
            step = STEP_CONFIRM_PWD;
            updateHint();
        } else if (mNewPwd.equals(pwd)) {
            //设置密码
            saveGesturePwd(pwd);
        } else {
            setHintText("与上次绘制不一致，请重新绘制", true);
            res = false;
            step = STEP_NEW_PWD;
            updateHint();
        }
        return res;
    }


    /**
     * With no stored gesture it closes the lock screens and reports success; otherwise the drawn
     * pattern's encryptPwd value must equal the stored string.
     */
    private boolean checkUserPwd(String pwd) {
        boolean res;
        User user = JZApp.loadCurrentUser();
        UserExtra userExtra = user.getUserExtra();

        if (TextUtils.isEmpty(userExtra.getGesturePwd())) {
            finishLockActivities();
            logger.d("checkUserPwd null pwd!");
            res = true;
        } else {
            res = encryptPwd(pwd).equals(userExtra.getGesturePwd());
        }

        return res;
    }

    /**
     * Hashes the pattern, stores it on the current user's UserExtra and updates it through the
     * DAO. On success it posts a UserSelectionState to the settings bus and exits like an unlock;
     * on failure it logs and toasts, and the screen stays open.
     */
    private void saveGesturePwd(final String newPwd) {

        addDisposable(Single.just(newPwd).map(new Function<String, String>() {
            @Override
            public String apply(String s) throws Exception {
                return encryptPwd(s);
            }
        }).map(new Function<String, UserExtra>() {
            @Override
            public UserExtra apply(String s) throws Exception {
                User user = JZApp.loadCurrentUser();
                UserExtra userExtra = user.getUserExtra();
                userExtra.setGesturePwd(s);
                return userExtra;
            }
        }).flatMap(new Function<UserExtra, Single<Integer>>() {
            @Override
            public Single<Integer> apply(UserExtra wrap) throws Exception {
                return DaoManager2.getInstance().getUserExtraService().updateUserExtra(getApplicationContext(), wrap);
            }
        }).compose(JZApp.applySchedulers()).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer integer) throws Exception {
                showToastDebounced("密码设置成功");
                UserSelectionState state = new UserSelectionState(JZApp.loadCurrentUser());
                JZApp.getSettings().post(state);
                finishWithAfterSetup();
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                new Logger().d("设置密码失败！", throwable);
                showToastDebounced("设置密码失败！");
            }
        }));
    }


    /**
     * Passes this class and false to finishActivities.
     */
    private void finishLockActivities() {
        finishActivities(LockPwdActivity.class, false);
    }

    /**
     * The pattern is prepended to a fixed suffix and passed to Utility2.computeHash with false.
     * checkUserPwd and saveGesturePwd share this transform, so changing it would make saved
     * patterns stop matching.
     */
    private String encryptPwd(String pwd) {
        StringBuilder enPwd = new StringBuilder("iwannapie?!");
        enPwd.insert(0, pwd);
        return Utility2.computeHash(enPwd.toString(), false);
    }

    /**
     * Fire-and-forget update on the network scheduler, with no success or error handling.
     */
    private void saveUserExtra(UserExtra wrap) {
        DaoManager2.getInstance().getUserExtraService().updateUserExtra(this, wrap).subscribeOn(JZApp.getNetworkScheduler()).subscribe();
    }
}

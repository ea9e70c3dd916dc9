/*
 * Base class for every screen. It keeps a static list of live activities in creation order. It
 * also owns each screen's Rx containers and a single loading dialog, all torn down in onDestroy,
 * and reapplies skin colours, window background and status bar flags whenever the skin changes.
 * Shared state follows the lifecycle: onStop records when the app left the foreground, and the
 * next onResume compares that time with the lock delay to decide whether to open the unlock
 * screen. Subclasses tune behaviour by overriding the boolean switch methods, and every touch
 * passes through an edge-swipe detector before normal dispatch.
 */
package com.lormevio.accounting.jz;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.dialog.LoadingDialog;
import com.lormevio.accounting.event.LoginEvent;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.util.ForegroundTracker;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.Utility2;
import com.skin.core.SkinManager;
import com.skin.core.SkinResources;
import com.skin.core.callback.SkinChangeListener;
import com.youyu.yystat.StatHelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

/**
 * 所有界面的基类：提示、加载框、订阅管理、界面栈、换肤、状态栏、手势密码、右滑返回
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * 退到后台超过这个时间再回来，需要校验手势密码
     */
    private static final long LOCK_DELAY_MS = 30 * 1000;
    /**
     * Window in which an identical debounced toast is suppressed. It is measured on the
     * elapsedRealtime clock, so changing the wall clock does not affect it.
     */
    private static final long TOAST_DEBOUNCE_MS = 2000;

    /**
     * 已创建未销毁的界面，最后一个在最上面
     */
    private static final List<BaseActivity> activityStack = new ArrayList<>();
    /**
     * 应用退到后台的时间，0 表示在前台
     */
    private static long backgroundSince;

    /**
     * These are static, so the debounce applies across all screens: the same toast repeated right
     * after switching activity is still dropped.
     */
    private static String lastToastText;
    private static long lastToastTime;

    /**
     * Tagged with the runtime subclass name, so each subclass logs under its own name; log points
     * to the same instance.
     */
    protected Logger logger = new Logger(getClass().getSimpleName());
    protected Logger log = logger;
    /**
     * Assigned in onCreate, so it is still null in field initialisers and constructors.
     */
    protected Context context;

    /**
     * Both containers are created lazily on the first add and released in onDestroy. disposables
     * also holds the login-event subscription made in onCreate.
     */
    private CompositeDisposable disposables;
    private CompositeSubscription subscriptions;
    private LoadingDialog loadingDialog;
    /**
     * Remembered so that a dialog created after setProgressCancelable still receives the chosen
     * value.
     */
    private boolean dialogCancelable = true;

    /**
     * Registered in onCreate and removed in onDestroy. The finishing check skips restyling a
     * screen that is already going away.
     */
    private final SkinChangeListener skinChangeListener = new SkinChangeListener() {
        @Override
        public void onSkinChanged(SkinResources skinResources) {
            if (!isActivityDestroyed()) {
                BaseActivity.this.onSkinChanged(SkinManager.getInstance().isExternalSkin());
            }
        }
    };

    /**
     * Touch-down position, and whether the current gesture began at the left edge. Only
     * trackSwipeBack reads or writes these.
     */
    private float swipeDownX;
    private float swipeDownY;
    private boolean swipeTracking;

    /**
     * Adds the screen to the stack first, so getTopActivity and the finish helpers see it even if
     * later steps fail. The current user is loaded only when both login switches are true and no
     * user is cached. Status bar flags are applied before the subclass sets its content. The
     * login-event subscription goes into disposables so it ends with the screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        synchronized (activityStack) {
            activityStack.add(this);
        }
        if (needsLogin() && isLoginRequired() && JZApp.getCurrentUser() == null) {
            JZApp.loadCurrentUser();
        }
        applyStatusBarMode();
        SkinManager.getInstance().addSkinChangeListener(skinChangeListener);
        addDisposable(JZApp.getEBus().toObservable(LoginEvent.class).subscribe(new Consumer<LoginEvent>() {
            @Override
            public void accept(LoginEvent event) {
                onAuthStateChanged(event.isLogin());
            }
        }));
    }

    /**
     * Runs after the subclass's onCreate has called setContentView, so the decor view and the
     * toolbar exist when the skin is applied.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        applySkinState();
    }

    /**
     * The lock check runs before the activity statistic is sent.
     */
    @Override
    protected void onResume() {
        super.onResume();
        checkGestureLock();
        postUserActivity();
    }

    /**
     * Only the first stop after the app loses the foreground records a time. While backgroundSince
     * is non-zero, later stops leave it alone, so the lock delay counts from when the app actually
     * left.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // 最后一个界面停止时应用进入后台
        if (!ForegroundTracker.isInForeground() && backgroundSince == 0) {
            backgroundSince = SystemClock.elapsedRealtime();
        }
    }

    /**
     * The dialog is dismissed and subscriptions are released before super.onDestroy, so no
     * callback runs against a torn-down screen. Removal from the stack uses the same lock as every
     * other access to it.
     */
    @Override
    protected void onDestroy() {
        dismissProgressDialog();
        if (disposables != null) {
            disposables.dispose();
        }
        if (subscriptions != null) {
            subscriptions.unsubscribe();
        }
        SkinManager.getInstance().removeSkinChangeListener(skinChangeListener);
        synchronized (activityStack) {
            activityStack.remove(this);
        }
        super.onDestroy();
    }

    /**
     * denied becomes true if any single result is not granted; for example, results {GRANTED,
     * DENIED} give true. An empty result array leaves denied false.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean denied = false;
        for (int result : grantResults) {
            denied |= result != android.content.pm.PackageManager.PERMISSION_GRANTED;
        }
        onPermissionChanged(denied);
    }

    // ---------------- 子类可重写的开关 ----------------

    /**
     * 窗口背景使用皮肤背景图
     */
    protected boolean usesSkinBackground() {
        // Checked together with useSkinBackground in applySkinState; both must stay true for the
        // skin background to be set.
        return true;
    }

    protected boolean useSkinBackground() {
        return true;
    }

    /**
     * 标题栏使用皮肤颜色
     */
    protected boolean hasSkinToolbar() {
        return true;
    }

    /**
     * 状态栏用深色图标 (浅色背景时)
     */
    protected boolean isStatusBarDark() {
        return false;
    }

    /**
     * 状态栏透明，内容延伸到状态栏下面，由界面自己给标题栏留出状态栏高度
     */
    public boolean isStatusBarTinted() {
        // Defaults to true from API 19. useImmersiveStatusBar requires this plus
        // isImmersiveEnabled and shouldUseImmersiveMode, which both follow this value unless
        // overridden.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public boolean isImmersiveEnabled() {
        return isStatusBarTinted();
    }

    public boolean shouldUseImmersiveMode() {
        return isStatusBarTinted();
    }

    protected boolean useImmersiveStatusBar() {
        return isStatusBarTinted() && isImmersiveEnabled() && shouldUseImmersiveMode();
    }

    /**
     * 内容是否在透明状态栏下面
     */
    public boolean isTranslucentStatus() {
        return useImmersiveStatusBar();
    }

    public boolean isImmersiveStatusBar() {
        return useImmersiveStatusBar();
    }

    /**
     * 使用模糊背景图 (密码、记一笔等界面)，否则用纯色背景
     */
    protected boolean isBlurBackground() {
        // When false, applyWindowBackground skips every image source and sets the plain default
        // colour.
        return true;
    }

    /**
     * 从屏幕左边缘右滑关闭界面
     */
    protected boolean canSwipeBack() {
        // Swipe detection runs only when both this and isSwipeBackEnabled return true.
        return true;
    }

    protected boolean isSwipeBackEnabled() {
        return true;
    }

    /**
     * 布局中的 toolbar 由基类设为标题栏
     */
    protected boolean usesDefaultToolbar() {
        // Read by setContentView(int) to decide whether the view with id toolbar becomes the
        // action bar.
        return true;
    }

    protected boolean isToolbarShown() {
        return true;
    }

    protected boolean isTitleCentered() {
        return true;
    }

    /**
     * The back arrow appears only when this and isHomeEnabled are both true; isHomeEnabled follows
     * this unless overridden.
     */
    protected boolean shouldShowBackButton() {
        return true;
    }

    protected boolean isHomeEnabled() {
        return shouldShowBackButton();
    }

    /**
     * 界面显示当前用户的数据，需要先读取当前用户
     */
    protected boolean needsLogin() {
        // Both this and isLoginRequired must be true for onCreate to load the current user.
        return true;
    }

    protected boolean isLoginRequired() {
        return true;
    }

    /**
     * 登录状态变化
     */
    public void onAuthStateChanged(boolean authed) {
    }

    /**
     * 运行时权限变化
     */
    public void onPermissionChanged(boolean isDenied) {
    }

    // ---------------- 提示 ----------------

    public void showToast(String text) {
        // Uses the application context, so the toast is not tied to this screen's window. Null or
        // empty text shows nothing.
        if (!TextUtils.isEmpty(text)) {
            Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
        }
    }

    public void showToast(@StringRes int resId) {
        showToast(getString(resId));
    }

    public void showToastRes(@StringRes int resId) {
        showToast(getString(resId));
    }

    /**
     * 同一条提示两秒内只显示一次
     */
    public void showToastDebounced(String text) {
        // Example: "A" at 1000 ms is shown, "A" again at 2500 ms is dropped, and "A" at 3100 ms is
        // shown. Any different text is shown at once and becomes the new text to compare against.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // A dropped toast does not update lastToastTime, so the window counts from the last toast
        // actually shown.
        if (text.equals(lastToastText) && now - lastToastTime < TOAST_DEBOUNCE_MS) {
            return;
        }
        lastToastText = text;
        lastToastTime = now;
        showToast(text);
    }

    public void showToastResDebounced(@StringRes int resId) {
        showToastDebounced(getString(resId));
    }

    public void showTip(String text) {
        // Same as showToast, but with the long duration.
        if (!TextUtils.isEmpty(text)) {
            Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 只有“确定”按钮的提示框，onConfirm 可为 null
     */
    public void showConfirmDialog(String message, DialogInterface.OnClickListener onConfirm) {
        // Returns silently when the screen is finishing or destroyed. Back and outside touches
        // cannot dismiss the dialog; only the button closes it. A null onConfirm just closes it.
        if (isActivityDestroyed()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("确定", onConfirm)
                .show();
    }

    // ---------------- 加载框 ----------------

    protected void showProgressDialog() {
        // One LoadingDialog per screen is reused. Cancelable is reapplied on every call, touching
        // outside never closes it, and calling again while it is showing does nothing, so nested
        // callers share one dialog.
        if (isActivityDestroyed()) {
            return;
        }
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.setCancelable(dialogCancelable);
        loadingDialog.setCanceledOnTouchOutside(false);
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    public void dismissProgressDialog() {
        // Does nothing when no dialog was ever created or it is already hidden; onDestroy relies
        // on this.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void setProgressCancelable(boolean cancelable) {
        // Applies at once to an existing dialog, and through dialogCancelable to one created
        // later.
        dialogCancelable = cancelable;
        if (loadingDialog != null) {
            loadingDialog.setCancelable(cancelable);
        }
    }

    public void setDialogCancelable(boolean cancelable) {
        setProgressCancelable(cancelable);
    }

    public void setLoadingCancelable(boolean cancelable) {
        setProgressCancelable(cancelable);
    }

    public void showDialog() {
        showProgressDialog();
    }

    public void dismissDialog() {
        dismissProgressDialog();
    }

    public void showLoading() {
        showProgressDialog();
    }

    public void hideLoading() {
        dismissProgressDialog();
    }

    public void dismissLoading() {
        dismissProgressDialog();
    }

    public void showLoadingDialog() {
        showProgressDialog();
    }

    public void dismissLoadingDialog() {
        dismissProgressDialog();
    }

    public void setLoading(boolean loading) {
        // Maps a boolean loading state straight onto the shared dialog.
        if (loading) {
            showProgressDialog();
        } else {
            dismissProgressDialog();
        }
    }

    // ---------------- 订阅 ----------------

    /**
     * 界面销毁时取消
     */
    public void addDisposable(Disposable disposable) {
        // Once onDestroy has disposed the container, RxJava's CompositeDisposable disposes
        // anything added later right away, so late additions do not outlive the screen.
        if (disposables == null) {
            disposables = new CompositeDisposable();
        }
        disposables.add(disposable);
    }

    public void addSubscription(Disposable disposable) {
        addDisposable(disposable);
    }

    public void addSubscription(Subscription subscription) {
        // Holds RxJava 1 subscriptions apart from the RxJava 2 disposables; onDestroy releases
        // both.
        if (subscriptions == null) {
            subscriptions = new CompositeSubscription();
        }
        subscriptions.add(subscription);
    }

    // ---------------- 上下文 ----------------

    public BaseActivity asContext() {
        return this;
    }

    public BaseActivity getSelf() {
        return this;
    }

    public BaseActivity getSelfActivity() {
        return this;
    }

    public BaseActivity getActivityContext() {
        return this;
    }

    public BaseActivity getActivityInstance() {
        return this;
    }

    public BaseActivity getContext() {
        return this;
    }

    public BaseActivity getActivity() {
        return this;
    }

    public boolean isActivityDestroyed() {
        // isDestroyed exists only from API 17, so older devices rely on isFinishing alone.
        return isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed());
    }

    /**
     * 没有网络时提示并返回 false
     */
    public boolean checkNetwork() {
        // Uses the debounced toast, so several failed checks in a row show the message at most
        // once per two seconds.
        if (Utility2.isNetworkAvailable(this)) {
            return true;
        }
        showToastDebounced(getString(R.string.network_not_connected));
        return false;
    }

    public void setSoftInputVisible(boolean visible) {
        // Showing the keyboard needs a focused view. Hiding falls back to the decor view's window
        // token, so the keyboard can be closed even when nothing has focus.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = getCurrentFocus();
        if (imm == null) {
            return;
        }
        if (visible) {
            if (focus != null) {
                imm.showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT);
            }
        } else {
            View view = focus != null ? focus : getWindow().getDecorView();
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * 退出当前账号
     */
    public void logoutUser() {
        SyncService.startLogout(this);
    }

    // ---------------- 界面栈 ----------------

    public static Activity getTopActivity() {
        // Walks from the newest entry down and skips screens already finishing. Returns null when
        // the stack is empty or every screen is finishing.
        synchronized (activityStack) {
            for (int i = activityStack.size() - 1; i >= 0; i--) {
                BaseActivity activity = activityStack.get(i);
                if (!activity.isFinishing()) {
                    return activity;
                }
            }
        }
        return null;
    }

    /**
     * 关闭某类界面的所有实例；noAnimation 为 true 时关闭没有动画 (被新界面盖住时)
     */
    public static void finishActivities(Class<? extends Activity> cls, boolean noAnimation) {
        // Iterates a copy, so the lock is not held while calling finish; entries stay in the list
        // until their own onDestroy. overridePendingTransition(0, 0) must follow finish() to
        // suppress the exit animation.
        for (BaseActivity activity : snapshot()) {
            if (cls.isInstance(activity) && !activity.isFinishing()) {
                activity.finish();
                if (noAnimation) {
                    activity.overridePendingTransition(0, 0);
                }
            }
        }
    }

    /**
     * 关闭某类界面最上面的一个
     */
    public static void finishActivity(Class<? extends Activity> cls, boolean noAnimation) {
        // Scans from the top, so only the most recently created matching screen that is not
        // finishing is closed.
        List<BaseActivity> list = snapshot();
        for (int i = list.size() - 1; i >= 0; i--) {
            BaseActivity activity = list.get(i);
            if (cls.isInstance(activity) && !activity.isFinishing()) {
                activity.finish();
                if (noAnimation) {
                    activity.overridePendingTransition(0, 0);
                }
                return;
            }
        }
    }

    /**
     * 关闭所有界面 (包括自己)
     */
    public void finishAllActivities() {
        // The current screen is normally in the snapshot too; the final check covers the case
        // where it is not.
        for (BaseActivity activity : snapshot()) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * 退出应用
     */
    public void finishEveryActivity() {
        finishAllActivities();
        // Reported only after finish has been requested on every screen.
        StatHelper.onAppExit(getApplicationContext());
    }

    private static List<BaseActivity> snapshot() {
        // Copies under the lock, so callers can iterate without holding it or seeing later
        // changes.
        synchronized (activityStack) {
            return new ArrayList<>(activityStack);
        }
    }

    // ---------------- 手势密码 ----------------

    /**
     * 从后台回来超过 LOCK_DELAY_MS 且设置了手势或指纹密码时打开解锁界面；启动页、解锁页本身不校验
     */
    protected void checkGestureLock() {
        // The timestamp is cleared before the checks, so only the first screen resumed after
        // returning evaluates the lock; later resumes see 0. Example: the app leaves at 100000 ms.
        // A resume at 125000 ms is 25 s, below 30 s, so no lock. A resume at 140000 ms is 40 s, so
        // the unlock screen opens if the current user has a gesture or fingerprint password. A
        // missing user or extra skips the lock.
        long since = backgroundSince;
        backgroundSince = 0;
        if (since == 0 || SystemClock.elapsedRealtime() - since < LOCK_DELAY_MS) {
            return;
        }
        User user = JZApp.getCurrentUser();
        UserExtra extra = user == null ? null : user.getUserExtra();
        if (extra != null && (extra.hasGesturePwd() || extra.hasFingerPwd(this))) {
            startActivity(LockPwdActivity.createVerifyIntent(this));
            // The unlock screen appears over this one without a transition animation.
            overridePendingTransition(0, 0);
        }
    }

    /**
     * 记录用户在此界面活跃；启动页不记录
     */
    protected void postUserActivity() {
        // Sends the event with the runtime class's simple name on every resume.
        StatHelper.onEvent(this, "user_active", getClass().getSimpleName());
    }

    // ---------------- 标题栏、状态栏、换肤 ----------------

    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        // Nothing is configured when toolbar is null or no action bar results. A hidden toolbar
        // stops here, so it gets neither the back arrow nor skin colours.
        super.setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (toolbar == null || actionBar == null) {
            return;
        }
        if (!isToolbarShown()) {
            actionBar.hide();
            return;
        }
        boolean back = shouldShowBackButton() && isHomeEnabled();
        actionBar.setDisplayHomeAsUpEnabled(back);
        if (back) {
            // The navigation icon goes through onBackPressed, so a subclass's back handling also
            // applies to the arrow.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
        if (hasSkinToolbar()) {
            tintToolbar(toolbar);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // Only this int overload installs the toolbar. The getSupportActionBar() == null check
        // skips it when an action bar already exists, such as one the subclass set earlier.
        super.setContentView(layoutResID);
        View toolbar = findViewById(R.id.toolbar);
        if (usesDefaultToolbar() && toolbar instanceof Toolbar && getSupportActionBar() == null) {
            setSupportActionBar((Toolbar) toolbar);
        }
    }

    /**
     * 换肤后调用；hasCustomSkin 表示正在使用下载的皮肤
     */
    public void onSkinChanged(boolean hasCustomSkin) {
        refreshSkinState(hasCustomSkin);
    }

    /**
     * 按当前皮肤重新设置界面
     */
    public void refreshSkinState(boolean skinInterface) {
        applySkinState();
    }

    /**
     * peekDecorView returns null before the decor exists, so this does not force window creation
     * when called early; the remaining steps still run.
     */
    private void applySkinState() {
        Window window = getWindow();
        View decor = window.peekDecorView();
        if (decor != null) {
            SkinManager.getInstance().applySkin(decor);
        }
        if (usesSkinBackground() && useSkinBackground()) {
            applyWindowBackground();
        }
        View toolbar = findViewById(R.id.toolbar);
        if (hasSkinToolbar() && toolbar instanceof Toolbar) {
            tintToolbar((Toolbar) toolbar);
        }
        // Status bar flags are reapplied last, after the skin pass.
        applyStatusBarMode();
    }

    private void tintToolbar(Toolbar toolbar) {
        // Colours are resolved from the active skin on each call, so calling again after a skin
        // change recolours the toolbar.
        toolbar.setBackgroundColor(Utility2.getSkinColor(this, R.color.skin_color_bg_white));
        toolbar.setTitleTextColor(Utility2.getSkinColor(this, R.color.skin_color_text_primary));
    }

    /**
     * 窗口背景：皮肤背景图；默认皮肤下可用自定义背景图 (SP_CUSTOM_BG_URI)
     */
    public void applyWindowBackground() {
        // Sources are tried in order: the external skin's skin_bg_activity image, then the user's
        // custom image, then the skin config's skin_bg_activity, and finally the default colour.
        // With the default skin and a readable SP_CUSTOM_BG_URI, the custom image wins. With an
        // external skin that supplies the image, the custom image is never loaded.
        Drawable drawable = null;
        if (isBlurBackground()) {
            SkinManager skinManager = SkinManager.getInstance();
            if (skinManager.isExternalSkin()) {
                drawable = skinManager.getSkinConfig().getDrawable("skin_bg_activity");
            }
            if (drawable == null) {
                drawable = loadCustomBackground();
            }
            if (drawable == null) {
                drawable = skinManager.getSkinConfig().getDrawable("skin_bg_activity");
            }
        }
        if (drawable == null) {
            getWindow().setBackgroundDrawableResource(R.color.skin_color_def_bg);
        } else {
            getWindow().setBackgroundDrawable(drawable);
        }
    }

    private Drawable loadCustomBackground() {
        // Any failure to open or decode the stored URI is logged and treated as no image, so the
        // caller falls through to the next source.
        String uri = Utility2.getString(this, "SP_CUSTOM_BG_URI");
        if (TextUtils.isEmpty(uri)) {
            return null;
        }
        InputStream in = null;
        try {
            in = getContentResolver().openInputStream(Uri.parse(uri));
            return in == null ? null : Drawable.createFromStream(in, uri);
        } catch (Exception e) {
            logger.warn("custom background can't be loaded: " + uri, e);
            return null;
        } finally {
            // The stream is closed on every path, including after a successful decode; errors
            // while closing are ignored.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    public Drawable getWindowBackground() {
        return getWindow().getDecorView().getBackground();
    }

    private void applyStatusBarMode() {
        // Before API 19, neither the transparent bar nor the icon colour is touched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        Window window = getWindow();
        if (useImmersiveStatusBar()) {
            // From API 21 the window draws a transparent status bar itself and lays content
            // beneath it, keeping the existing UI flags. API 19 and 20 can only use the
            // translucent flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.TRANSPARENT);
                int flags = window.getDecorView().getSystemUiVisibility()
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                window.getDecorView().setSystemUiVisibility(flags);
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
        // The icon colour is always set from isStatusBarDark, even when immersive mode is off.
        setStatusBarIconsDark(isStatusBarDark());
    }

    /**
     * 状态栏改用深色图标
     */
    public void setDarkStatusBar() {
        setStatusBarIconsDark(true);
    }

    private void setStatusBarIconsDark(boolean dark) {
        // The light-status-bar flag exists only from API 23. Only that bit changes; other system
        // UI flags, such as the layout flags set in applyStatusBarMode, are kept.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        View decor = getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        flags = dark ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decor.setSystemUiVisibility(flags);
    }

    // ---------------- 右滑返回 ----------------

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector only observes. Every event still goes to super, so child views receive
        // touches whether or not a swipe fires.
        if (canSwipeBack() && isSwipeBackEnabled()) {
            trackSwipeBack(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 从左边缘 (20dp 内) 开始、水平滑过屏幕宽度三分之一时返回
     */
    private void trackSwipeBack(MotionEvent ev) {
        // Only down, up and cancel matter; moves are ignored, so the decision uses just the start
        // and end points. Example on a 1080 px wide screen at density 3: a down at x 45 px is
        // within 60 px, so tracking starts. An up at x 450 gives dx 405, which is above 360 and
        // the touch slop; if the vertical drift is under 202.5 px, the screen goes back.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                swipeDownX = ev.getX();
                swipeDownY = ev.getY();
                swipeTracking = swipeDownX <= Utility2.dpToPx(this, 20);
                break;
            case MotionEvent.ACTION_UP:
                if (swipeTracking) {
                    float dx = ev.getX() - swipeDownX;
                    float dy = Math.abs(ev.getY() - swipeDownY);
                    int width = getWindow().getDecorView().getWidth();
                    if (dx > ViewConfiguration.get(this).getScaledTouchSlop() && dx > width / 3f && dy < dx / 2) {
                        onBackPressed();
                    }
                }
                // Cleared after every up, so the next gesture must start at the edge again.
                swipeTracking = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                swipeTracking = false;
                break;
            default:
                break;
        }
    }
}

/*
 * Hosts the login flow. It styles the toolbar, sizes the fragment container to fill the space
 * below a header, and adds LoginNewFragment after the first layout; later screens are pushed with
 * pushFragment and removed by back presses. A global layout listener detects the soft keyboard and
 * notifies a single KeyboardListener, which the fragment uses to call scrollRootView. checkPhone
 * and requestVerifyCode make the phone-flow server calls: checkPhone routes to registration or to
 * PhoneLoginFragment, and requestVerifyCode either pushes RegisterNewFragment or posts a TypeCode
 * through JZApp.getSettings() to the screen already showing. Every subscription is registered
 * through addDisposable.
 */
package com.lormevio.accounting.jz;

import io.reactivex.Observable;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.model.TypeCode;
import com.lormevio.accounting.data.ApiResponse;
import com.lormevio.accounting.net.data.ImageData;
import com.lormevio.accounting.util.AdjustResizeHelper;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.Utility2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.TimeUnit;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

public class LoginsActivity extends BaseActivity {

    public static final String EXTRA_USER_PHONE = "param_user_phone";
    public static final String EXTRA_TYPE = "PARAM_TYPE";
    public static final String EXTRA_PENDING_URI = "PARAM_PENDING_URI";
    /**
     * Screen modes passed in EXTRA_TYPE. TYPE_BIND makes the verify code request send "14" instead
     * of "13" and hides third-party login in the fragment; TYPE_PHONE sets the phone-login flag in
     * the fragment's result handling.
     */
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_PHONE = 1;
    public static final int TYPE_BIND = 2;

    private static final String MERCHANT_ID = "YOUR_MERCHANT_ID";
    private static final String APP_SECRET = "YOUR_APP_SECRET";
    private static final String MOBILE_NO_KEY = "mobileNo";
    private static final String PWD_KEY = "pwd";
    private static final String MERCHANT_ACCT_ID_KEY = "merchantacctId";
    private static final String SIGN_TYPE_KEY = "signType";
    private static final String SIGN_TYPE_VALUE = "1";
    private static final String SOURCE_KEY = "source";
    private static final String SIGN_MSG_KEY = "signMsg";
    private static final String USER_ID_KEY = "cuserid";

    private ScrollView scrollView;

    /**
     * Read from the intent in initToolbarAndFragment; defaults to TYPE_NORMAL (0) when the extra
     * is missing.
     */
    private int loginType;
    private FragmentManager fragmentManager;

    @Retention(RetentionPolicy.SOURCE)
    public @interface LoginMarker {

    }

    /**
     * phone may be null; the fragment then falls back to the stored last number.
     */
    public static Intent createPhoneIntent(Context ctx, @Nullable String phone, int type) {
        Intent intent = new Intent(ctx, LoginsActivity.class);
        intent.putExtra(EXTRA_USER_PHONE, phone);
        intent.putExtra(EXTRA_TYPE, type);
        return intent;
    }

    public static Intent createIntent(Context ctx, @Nullable String phone, int type) {
        return createPhoneIntent(ctx, phone, type);
    }

    /**
     * bind: open the screen to bind a phone number (TYPE_BIND) instead of the given type.
     */
    public static Intent createIntent(Context ctx, int type, boolean bind) {
        // A true bind overrides the given type with TYPE_BIND.
        return createPhoneIntent(ctx, null, bind ? TYPE_BIND : type);
    }

    public static Intent getStartIntent(Context ctx, boolean bind) {
        return createIntent(ctx, TYPE_NORMAL, bind);
    }

    public static Intent createUriIntent(Context ctx, Uri uri) {
        // Sets only the pending uri, so loginType falls back to 0 (TYPE_NORMAL).
        Intent intent = new Intent(ctx, LoginsActivity.class);
        intent.putExtra(EXTRA_PENDING_URI, uri);
        return intent;
    }

    @Override
    protected boolean usesSkinBackground() {
        return false;
    }

    @Override
    public boolean isStatusBarTinted() {
        // The status bar is tinted only above KitKat, even when the base class allows it.
        return super.isStatusBarTinted() && android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT;
    }

    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        // Installs the toolbar through the delegate and then styles it, so the ActionBar read
        // below already wraps this toolbar.
        getDelegate().setSupportActionBar(toolbar);
        toolbar.setContentInsetStartWithNavigation(0);
        toolbar.setTitleTextAppearance(this, R.style.Toolbar_TitleText);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setTitle(getResources().getString(R.string.app_name));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_toolbar_back_arrow);
            if (drawable != null) {
                // mutate() keeps the colour filter from changing other users of the same drawable;
                // -1 as an ARGB int is opaque white.
                final Drawable wrapped = drawable.mutate();
                wrapped.setColorFilter(-1, PorterDuff.Mode.SRC_IN);
                toolbar.setNavigationIcon(wrapped);
            }
        }
    }

    @Override
    protected boolean hasSkinToolbar() {
        return false;
    }

    @Override
    protected boolean isStatusBarDark() {
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static dialog reference in AccountAuthHelper so it does not outlive this
        // activity.
        AccountAuthHelper.imgCodeDialog = null;
        // removeOnGlobalLayoutListener exists from Jelly Bean on; without the removal the keyboard
        // listener stays attached to the view tree.
        if (layoutListener != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logins);
        // Runs after setContentView, because the helpers below look up views in that layout.
        AdjustResizeHelper.install(this);
        initToolbarAndFragment();
        initKeyboardListener();
    }

    //键盘弹出监听
    private View rootView;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private int keyboardHeight;
    private KeyboardListener keyboardListener;

    /**
     * Counts the keyboard as shown when the hidden part of the window is more than a third of the
     * root height. Example: root 1920 and visible bottom 1100 gives 820 > 640, so keyboardHeight
     * becomes 820. Listeners are notified at most once per 300 ms, because layout passes repeat
     * while the keyboard animates.
     */
    private void initKeyboardListener() {
        rootView = findViewById(R.id.logins_rootview);
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int screenHeight = rootView.getRootView().getHeight();
                int heightDifference = screenHeight - r.bottom;
                if (heightDifference > screenHeight / 3) {
                    keyboardHeight = heightDifference;
                    if (keyboardListener != null && System.currentTimeMillis() - lastKeyboardNotifyTime > 300) {
                        keyboardListener.onKeyboardShown();
                        lastKeyboardNotifyTime = System.currentTimeMillis();
                    }
                }
            }
        };
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Starts at -1 so the first keyboard event always passes the 300 ms gap.
     */
    private long lastKeyboardNotifyTime = -1;

    /**
     * Only one listener is kept; each call replaces the previous one.
     */
    public void setKeyboardListener(KeyboardListener listener) {
        keyboardListener = listener;
    }

    public interface KeyboardListener {
        void onKeyboardShown();
    }

    private void initToolbarAndFragment() {
        final Toolbar _toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isStatusBarTinted()) {
            // With a tinted status bar, the toolbar is padded down by the status bar height so its
            // content sits below it.
            _toolbar.setPadding(0, Utility2.getStatusBarHeight(this), 0, 0);
        }
        setSupportActionBar(_toolbar);

        loginType = getIntent().getIntExtra(EXTRA_TYPE, 0);
        final String phone = getIntent().getStringExtra(EXTRA_USER_PHONE);
        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        final int screenHeight = getResources().getDisplayMetrics().heightPixels;
        final View headerView = findViewById(R.id.header_view);
        // Waits for the header to be measured, then removes itself so sizing and the fragment add
        // run only once.
        headerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void onGlobalLayout() {
                headerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Example: screen 1920, header 600 and toolbar 168 give a container height of
                // 1152.
                int fragmentHeight = screenHeight - headerView.getMeasuredHeight() - _toolbar.getHeight();

                View fragmentContainer = findViewById(R.id.fragment_container);
                ViewGroup.LayoutParams params = fragmentContainer.getLayoutParams();
                params.height = fragmentHeight;
                fragmentContainer.setLayoutParams(params);

                // Adds the fragment only if the container is empty, so a fragment restored after
                // re-creation is not added a second time.
                if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    LoginNewFragment fragment = LoginNewFragment.newInstance(phone, loginType);
                    transaction.add(R.id.fragment_container, fragment, LoginNewFragment.class.getName());
                    transaction.commit();
                }
            }
        });

    }

    /**
     * Scrolls only when the view's bottom is covered by the keyboard and the view is not in the
     * top half of the screen. The scroll starts after 100 ms, giving the layout time to settle.
     */
    public void scrollRootView(final View view) {
        final int scrollDistance = computeScrollDistance(view);
        if (scrollView != null && scrollDistance > 0 && !isViewAboveKeyboard(view)) {
            //延迟后再滚动
            Disposable disposable = Observable.timer(100L, TimeUnit.MILLISECONDS).compose(JZApp.getObservableTransformer())
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            scrollView.smoothScrollBy(0, scrollDistance);
                        }
                    });
            addDisposable(disposable);
        }
    }

    /**
     * Returns how far to scroll, or -1 when the view is not covered. Example: screen 1920 and
     * keyboard 820 leave 1100 visible; a view bottom of 1300 gives 200, and with a 100 navigation
     * bar (200 - 100) * 1.2 = 120.
     */
    private int computeScrollDistance(View view) {
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int viewTop = location[1];
        int viewBottom = view.getHeight() + viewTop;
        if (screenHeight - keyboardHeight < viewBottom) {
            int distance = viewBottom - (screenHeight - keyboardHeight);
            distance = (int) ((distance - Utility2.getNavigationBarHeight(asContext())) * 1.2f);
            return distance;
        }
        return -1;
    }

    private boolean isViewAboveKeyboard(View view) {
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int viewBottom = location[1] + view.getHeight();
        // True when the view's bottom lies above the middle of the screen.
        return viewBottom < screenHeight / 2;
    }


    public void pushFragment(BaseFragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Replaces the current screen and records it on the back stack so popFragment or back
        // returns to it.
        transaction.replace(R.id.fragment_container, fragment, fragment.getClass().getName());
        transaction.addToBackStack((String) null);
        transaction.commit();
    }

    public void popFragment() {
        // Fetches the fragment manager lazily and keeps it for later pops.
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        fragmentManager.popBackStack();

    }

    public void checkPhone(final String phone) {
        // The progress dialog is shown before the network check, so every exit path below has to
        // dismiss it.
        showProgressDialog();
        if (!Utility2.isNetworkAvailable(this)) {
            showToastDebounced("额,断网了");
            dismissProgressDialog();
            return;
        }

        Disposable disposable = JZApp.getApiService().checkPhoneNumber(phone)
                .compose(JZApp.getSingleIoTransformer())
                .subscribe(new Consumer<ApiResponse>() {
                    @Override
                    public void accept(ApiResponse response) throws Exception {
                        // Code 0 requests a verify code and goes to registration (afterCheck
                        // true); code 1 opens PhoneLoginFragment; any other code shows the
                        // server's desc.
                        if (response.getCode() == 0) {
                            requestVerifyCode(phone, loginType, null, true);
                        } else if (response.getCode() == 1) {
                            //显示登录界面
                            PhoneLoginFragment frag = PhoneLoginFragment.newInstance(phone);
                            pushFragment(frag);
                        } else {
                            showToastDebounced(response.getDesc());
                        }
                        dismissProgressDialog();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        dismissProgressDialog();
                        showToastDebounced("网络异常, 请稍后重试!");
                        logger.error("checkPhone failed! ", throwable);
                    }
                });
        addDisposable(disposable);
    }

    /**
     * Requests an SMS code signed with a hash of phone, timestamp and key. Code 1 means no image
     * code is needed; 2 carries an image code; 4 opens registration without an image. When
     * afterCheck is true it pushes RegisterNewFragment; otherwise it posts a TypeCode (0 or 1 with
     * the image) for the register screen already showing. The loginType parameter shadows the
     * field.
     */
    public void requestVerifyCode(final String phoneNum, int loginType, String imageCode, final boolean afterCheck) {
        // The same timestamp goes into the signed string and the request, so the server can
        // recompute the hash.
        final long timeStamp = System.currentTimeMillis();
        String ways = loginType == TYPE_BIND ? "14" : "13";
        String data = phoneNum + timeStamp + "YOUR_SIGN_KEY";
        String signMsg = Utility2.computeHash(data, false);
        Disposable disposable = JZApp.getApiService()
                .sendVerifyCode(phoneNum, ways, "0", timeStamp, signMsg, imageCode)
                .compose(JZApp.getSingleIoTransformer())
                .subscribe(new Consumer<ApiResponse<ImageData>>() {
                    @Override
                    public void accept(ApiResponse<ImageData> response) throws Exception {
                        if (response.getCode() == 1) {
                            //不显示图片验证码
                            if (afterCheck) {
                                RegisterNewFragment frag = RegisterNewFragment.newInstanceWithImgCode(phoneNum, null);
                                pushFragment(frag);
                            } else {
                                JZApp.getSettings().post(new TypeCode(0, null));
                            }
                            showToastDebounced("发送验证码成功");
                        } else if (response.getCode() == 2) {
                            ImageData imageData = response.getResult();
                            String image = null;
                            if (imageData != null) image = imageData.getImage();
                            //显示图片验证码
                            if (afterCheck) {
                                Analytics.trackEvent(JZApp.getAppContext(), "register_access_page", "注册-访问注册页面");
                                RegisterNewFragment frag = RegisterNewFragment.newInstanceWithImgCode(phoneNum, image);
                                pushFragment(frag);
                            } else {
                                JZApp.getSettings().post(new TypeCode(1, image));
                            }

                        } else if (response.getCode() == 4) {
                            if (afterCheck) {
                                RegisterNewFragment frag = RegisterNewFragment.newInstanceWithImgCode(phoneNum, null);
                                pushFragment(frag);
                            }
                        } else {
                            // Any other code, including 4 when afterCheck is false, falls through
                            // to or stops before the toast; only unknown codes show the desc.
                            showToastDebounced(response.getDesc());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToastDebounced("网络异常, 请稍后重试!");
                        logger.error("requestVerifyCode failed! ", throwable);
                    }
                });
        addDisposable(disposable);
    }

    @Override
    public void onBackPressed() {
        // Pops a pushed screen while the back stack is non-empty; otherwise back closes the
        // activity.
        int backStackEntryCount = getFragmentManager().getBackStackEntryCount();
        if (backStackEntryCount > 0) {
            popFragment();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Read by LoginNewFragment to decide the phone-login flag passed to onLoginSuccess.
     */
    public int getLoginType() {
        return loginType;
    }
}

/*
 * Hosts the login, registration and forgot-password fragments in one container and gives them
 * shared helpers for scrolling and keyboard-aware layout checks. The start intent's type picks
 * login or registration. showFragment swaps the fragment, switches between the login/register tab
 * header and the forgot-password header, and after a short delay fills the phone field of a
 * visible login fragment. A global layout listener records the keyboard height, which
 * isViewAboveKeyboard combines with the screen size so fragments can decide whether to call
 * scrollTo.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.ActivityUtil;

import rx.Observable;
import rx.functions.Action1;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    public static final String KEY_USER_PHONE = "param_user_phone";

    public static final String TAG_LOGIN_FRAGMENT = "param_login_fragment";
    public static final String TAG_REGISTER_FRAGMENT = "param_register_fragment";
    public static final String TAG_FORGET_PWD_FRAGMENT = "param_forget_pwd_fragment";

    /**
     * Read by isForgetLockPwd. When true, the login fragment is filled with the phone passed under
     * KEY_USER_PHONE instead of the current user's number.
     */
    public static final String KEY_IS_FORGET_LOCK_PWD = "param_is_forget_lock_pwd";
    /**
     * setupViews checks only for TYPE_LOGIN. Any other value, including a missing extra, opens
     * registration.
     */
    public static final String KEY_TYPE = "param_type";
    public static final String TYPE_LOGIN = "param_type_login";
    public static final String TYPE_REGISTER = "param_type_register";


    private TextView loginButton;
    private TextView registerButton;
    private ScrollView scrollView;

    /**
     * Pixel height of the last keyboard seen by the layout listener. It is 0 until one appears and
     * is not reset when the keyboard hides.
     */
    private int keyboardHeight;

    public static Intent newIntent(Context context, String phone, boolean isForgetLockPwd, String type) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(KEY_USER_PHONE, phone);
        intent.putExtra(KEY_IS_FORGET_LOCK_PWD, isForgetLockPwd);
        intent.putExtra(KEY_TYPE, type);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ActivityUtil.setup(this);
        setupViews(getIntent());

        watchKeyboardHeight();
    }

    private void setupViews(Intent intent) {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        loginButton = (TextView) findViewById(R.id.log_in);
        loginButton.setOnClickListener(this);
        registerButton = (TextView) findViewById(R.id.register);
        registerButton.setOnClickListener(this);

        boolean isLogin = TYPE_LOGIN.equals(intent.getStringExtra(KEY_TYPE));
        // showFragment colours loginButton and registerButton, so both are bound before this call.
        // scrollView is bound afterwards, and scrollTo checks it for null.
        showFragment(isLogin ? TAG_LOGIN_FRAGMENT : TAG_REGISTER_FRAGMENT);

        scrollView = (ScrollView) findViewById(R.id.scroll_view);
    }

    @Override
    protected boolean usesDefaultToolbar() {
        return false;
    }

    /**
     * On each layout pass, compares the root view's height with the visible window frame, and
     * counts a gap of more than a third of the root height as the keyboard. Example: root 1920 and
     * visible 1000 give diff 920, which is over 640, so keyboardHeight becomes 920. Visible 1800
     * gives 120 and leaves the stored value unchanged.
     */
    private void watchKeyboardHeight() {
        final View contentView = findViewById(R.id.login_root_view);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final Rect currentVisibleRect = new Rect();
                contentView.getWindowVisibleDisplayFrame(currentVisibleRect);

                int viewHeight = contentView.getRootView().getHeight();
                int visibleHeight = currentVisibleRect.bottom - currentVisibleRect.top;

                int diff = viewHeight - visibleHeight;

                boolean isKeyboardDisplayed = diff > viewHeight / 3;

                if (isKeyboardDisplayed) { //keyboard displayed
                    keyboardHeight = diff;
                }
            }
        });
    }

    /**
     * Every toolbar set here gets the app name as title, no start inset next to the navigation
     * icon, and the back arrow tinted white. SRC_IN keeps the arrow's shape and replaces its
     * colour.
     */
    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        toolbar.setContentInsetStartWithNavigation(0);
        toolbar.setTitle(getResources().getString(R.string.app_name));
        getDelegate().setSupportActionBar(toolbar);

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            final Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.ic_toolbar_back_arrow);
            if (upArrow != null) {
                upArrow.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                toolbar.setNavigationIcon(upArrow);
            }
        }
    }

    /**
     * Called from fragments. It does nothing until scrollView has been bound.
     */
    public void scrollTo(int x, int y) {
        if (scrollView != null) {
            scrollView.smoothScrollTo(x, y);
        }
    }

    public boolean isForgetLockPwd() {
        return getIntent().getBooleanExtra(KEY_IS_FORGET_LOCK_PWD, false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.log_in:
                showFragment(TAG_LOGIN_FRAGMENT);
                break;
            case R.id.register:
                showFragment(TAG_REGISTER_FRAGMENT);
                break;
        }
    }

    /**
     * Only the forgot-password tag hides the tab header and shows the forgot-password header.
     * Every other tag highlights login for TAG_LOGIN_FRAGMENT and register otherwise, so an
     * unknown tag styles the register tab and replaces nothing. Each call commits a replace with a
     * new instance, so the outgoing fragment's state, such as a running code countdown, is not
     * carried over.
     */
    public void showFragment(String tag) {
        if (TAG_FORGET_PWD_FRAGMENT.equals(tag)) {
            findViewById(R.id.log_in_sign_in_container).setVisibility(View.GONE);
            findViewById(R.id.forget_pwd).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.log_in_sign_in_container).setVisibility(View.VISIBLE);
            findViewById(R.id.forget_pwd).setVisibility(View.GONE);

            if (TAG_LOGIN_FRAGMENT.equals(tag)) {
                loginButton.setTextColor(ContextCompat.getColor(this, R.color.text_third));
                loginButton.setBackgroundResource(R.drawable.bg_login_select);
                registerButton.setBackgroundResource(R.drawable.bg_login_normal);
                registerButton.setTextColor(ContextCompat.getColor(this, R.color.text_third_p));
            } else {
                loginButton.setTextColor(ContextCompat.getColor(this, R.color.text_third_p));
                loginButton.setBackgroundResource(R.drawable.bg_login_normal);
                registerButton.setBackgroundResource(R.drawable.bg_login_select);
                registerButton.setTextColor(ContextCompat.getColor(this, R.color.text_third));
            }
        }
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (TAG_LOGIN_FRAGMENT.equals(tag)) {
            fragmentTransaction.replace(R.id.fragment_container, new LoginFragment(), TAG_LOGIN_FRAGMENT);
        } else if (TAG_REGISTER_FRAGMENT.equals(tag)) {
            fragmentTransaction.replace(R.id.fragment_container, new RegisterFragment(), TAG_REGISTER_FRAGMENT);
        } else if (TAG_FORGET_PWD_FRAGMENT.equals(tag)) {
            fragmentTransaction.replace(R.id.fragment_container, new ForgetPwdFragment(), TAG_FORGET_PWD_FRAGMENT);
        }
        fragmentTransaction.commit();

        // commit() runs asynchronously, so the login fragment is looked up after 50 ms and filled
        // only if it is found and visible by then.
        if (TAG_LOGIN_FRAGMENT.equals(tag)) {
            Observable.timer(50, TimeUnit.MILLISECONDS)
                    .compose(JZApp.workerThreadChange())
                    .subscribe(new Action1<Long>() {
                        @Override
                        public void call(Long aLong) {
                            onDelayed(aLong);
                        }

                        void onDelayed(Long aLong) {
                            LoginFragment loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag(TAG_LOGIN_FRAGMENT);
                            if (loginFragment != null && loginFragment.isVisible()) {
                                // A forgot-lock-password launch fills the phone passed in the
                                // intent. Otherwise the current user's stored number is used.
                                loginFragment.fillPhone(isForgetLockPwd() ? getIntent().getStringExtra(KEY_USER_PHONE) : JZApp.getCurrentUser().getMobileNo());
                            }
                        }
                    });
        }
    }

    /**
     * Takes the first non-null entry of getFragments() as the current fragment. Only a
     * ForgetPwdFragment turns Back into a swap to login. Anything else, including an empty list
     * where fragment stays null, gets the default behaviour.
     */
    @Override
    public void onBackPressed() {
        Fragment fragment = null;
        List<android.support.v4.app.Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment f : fragments) {
            if (f != null) {
                fragment = f;
                break;
            }
        }
        if (fragment instanceof ForgetPwdFragment) {
            showFragment(TAG_LOGIN_FRAGMENT);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * True when the view's bottom edge lies above the estimated keyboard top, which is the screen
     * height minus keyboardHeight. Example: screen 1920 and keyboard 800 put the keyboard top at
     * 1120. A view at top 1000 with height 150 ends at 1150, so the result is false.
     */
    public boolean isViewAboveKeyboard(View view) {
        Display display = getWindowManager().getDefaultDisplay();
        Point screenOutSize = new Point();
        display.getSize(screenOutSize);
        int screenHeight = screenOutSize.y;
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int top = location[1];
        return (screenHeight - keyboardHeight) > (top + view.getHeight());
    }

    /**
     * True when the view's top lies strictly between a third and a half of the screen height. For
     * a 1920-pixel-high screen that is 641 to 959.
     */
    public boolean isViewInMiddle(View view) {
        Display display = getWindowManager().getDefaultDisplay();
        Point screenOutSize = new Point();
        display.getSize(screenOutSize);
        int screenHeight = screenOutSize.y;
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int top = location[1];
        if (top > screenHeight / 3 && top < screenHeight / 2) {
            return true;
        }
        return false;
    }
}

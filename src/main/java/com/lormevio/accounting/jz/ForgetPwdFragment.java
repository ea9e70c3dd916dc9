/*
 * Lets a user set a new password from a phone number, a server-sent code and the new password,
 * inside a LoginActivity. Watchers on the three fields enable the OK button only while the input
 * looks valid. submitReset checks the fields again and then chains two requests: checkCode posts
 * the phone and code, and only a response code of 1 leads to resetPassword, which posts them again
 * with the new password and the current user's id. requestCode sends a signed request for a code.
 * On success it starts a one-second Timer whose ticks go through handler to run the countdown on
 * the get-code view.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import okhttp3.FormBody;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ApiResponse;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ApiUrls;
import com.lormevio.accounting.util.HidePasswordTransformation;
import com.lormevio.accounting.util.HttpClient;
import com.lormevio.accounting.util.ResponseCallback;

import rx.Observable;
import rx.functions.Action1;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class ForgetPwdFragment extends Fragment implements View.OnClickListener {

    /**
     * Used as the tag of the partial wake lock taken on each countdown tick.
     */
    private static final String TAG = "ForgotPwdFragment";

    /**
     * Mirrors whether pwdEdit currently masks its text. The hide_pwd branch of onClick flips it
     * together with the transformation method and the icon, and initViews starts masked to match
     * the initial true.
     */
    private boolean pwdHidden = true;

    /**
     * Seconds left before another code can be requested. startCountdown sets it to 60, and each
     * handler tick lowers it by one, clamping at 0.
     */
    private int countdown = 60;

    private EditText phoneEdit;
    private EditText codeEdit;
    private EditText pwdEdit;
    private TextView getCodeView;
    private TextView okView;
    private ImageView hidePwdView;

    /**
     * At most one timer runs at a time, because startCountdown cancels any previous one before
     * creating another. onDestroyView also cancels it.
     */
    private Timer timer;

    /**
     * Set in onCreateView. Every network check, toast, loading indicator and scroll call in this
     * class goes through it.
     */
    private LoginActivity activity;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast throws ClassCastException unless the host is a LoginActivity, whose helpers the
        // rest of the fragment calls.
        activity = (LoginActivity) getActivity();
        View v = inflater.inflate(R.layout.fragment_forget_pwd, container, false);
        initViews(v);
        return v;
    }


    /**
     * All view fields are looked up before the watchers or listeners can fire, because each
     * watcher reads the other two fields and okView. The password field starts masked, matching
     * pwdHidden.
     */
    private void initViews(View v) {
        phoneEdit = (EditText) v.findViewById(R.id.login_phone);
        codeEdit = (EditText) v.findViewById(R.id.login_yzm);
        pwdEdit = (EditText) v.findViewById(R.id.login_pwd);
        addInputWatcher(phoneEdit);
        addInputWatcher(codeEdit);
        addInputWatcher(pwdEdit);

        getCodeView = (TextView) v.findViewById(R.id.get_yzm);
        getCodeView.setOnClickListener(this);

        okView = (TextView) v.findViewById(R.id.ok);
        okView.setOnClickListener(this);

        hidePwdView = (ImageView) v.findViewById(R.id.hide_pwd);
        hidePwdView.setOnClickListener(this);

        phoneEdit.setOnClickListener(this);
        codeEdit.setOnClickListener(this);
        pwdEdit.setOnClickListener(this);

        addFocusListener(phoneEdit);
        addFocusListener(codeEdit);
        addFocusListener(pwdEdit);

        pwdEdit.setTransformationMethod(new HidePasswordTransformation());
    }


    /**
     * Recomputes after every edit whether OK is enabled. Each branch takes the just-edited
     * Editable for its own field and reads the other two from their views, so the rule is the same
     * whichever field changed: a phone number accepted by AppUtils.isPhoneNo, a code of at least 4
     * characters, and a non-empty password. For example, a valid phone, the code "123" and any
     * password leave OK disabled until a fourth code character is typed.
     */
    private void addInputWatcher(final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean enable = false;
                if (editText.equals(phoneEdit)) {
                    enable = AppUtils.isPhoneNo(s.toString())
                            && codeEdit.getText().length() > 3
                            && !TextUtils.isEmpty(pwdEdit.getText().toString());
                } else if (editText.equals(codeEdit)) {
                    enable = AppUtils.isPhoneNo(phoneEdit.getText().toString())
                            && s.length() > 3
                            && !TextUtils.isEmpty(pwdEdit.getText().toString());
                } else if (editText.equals(pwdEdit)) {
                    enable = AppUtils.isPhoneNo(phoneEdit.getText().toString())
                            && !TextUtils.isEmpty(s)
                            && codeEdit.getText().length() > 3;
                }
                // Background and enabled state are always set together, so the button's look
                // matches whether it can be pressed.
                if (enable) {
                    okView.setBackgroundResource(R.drawable.bg_login_after_pwd);
                    okView.setEnabled(true);
                } else {
                    okView.setBackgroundResource(R.drawable.bg_login_before_pwd);
                    okView.setEnabled(false);
                }
            }
        });
    }

    /**
     * Only gaining focus triggers the scroll. A click on a field that already has focus reaches
     * scheduleScrollToButton through onClick instead.
     */
    private void addFocusListener(final EditText editText) {
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    scheduleScrollToButton();
                }
            }
        });
    }

    /**
     * Runs the check through a 100 ms Rx timer, composed with JZApp.workerThreadChange(). It then
     * scrolls the activity's ScrollView to a quarter of the screen height, unless okView is
     * already above the keyboard or in the middle band. Example: on a 1920-pixel-high screen, the
     * scroll target is y = 480.
     */
    private void scheduleScrollToButton() {
        Observable.timer(100, TimeUnit.MILLISECONDS)
                .compose(JZApp.workerThreadChange())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long aLong) {
                        scrollToButton(aLong);
                    }

                    private void scrollToButton(Long aLong) {
                        Display display = activity.getWindowManager().getDefaultDisplay();
                        Point screenOutSize = new Point();
                        display.getSize(screenOutSize);
                        int screenHeight = screenOutSize.y;
                        // Both checks use screen coordinates. isViewAboveKeyboard subtracts the
                        // keyboard height last recorded by LoginActivity's layout listener, which
                        // is 0 until a keyboard has been seen.
                        if (!activity.isViewAboveKeyboard(okView) && !activity.isViewInMiddle(okView)) {
                            activity.scrollTo(0, screenHeight / 4);
                        }
                    }
                });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok:
                submitReset();
                break;
            case R.id.login_phone:
            case R.id.login_yzm:
            case R.id.login_pwd:
                scheduleScrollToButton();
                break;
            case R.id.get_yzm:
                requestCode();
                break;
            // Each branch swaps the transformation method, then moves the cursor back to the end
            // of the text so it stays there after the display changes.
            case R.id.hide_pwd:
                if (pwdHidden) {
                    pwdHidden = false;
                    pwdEdit.setTransformationMethod(null);
                    pwdEdit.setSelection(pwdEdit.length());
                    hidePwdView.setImageResource(R.drawable.ic_eye_open);
                } else {
                    pwdHidden = true;
                    pwdEdit.setTransformationMethod(new HidePasswordTransformation());
                    pwdEdit.setSelection(pwdEdit.length());
                    hidePwdView.setImageResource(R.drawable.ic_eye_close);
                }
                break;
        }
    }

    /**
     * Checks the phone, then the code, then the password, and stops at the first failure with a
     * single toast. After trimming, the code must be longer than 3 characters and the password at
     * least 6. This is stricter than the watcher that enabled OK: a 5-character password enables
     * the button but is rejected here. When checkNetwork returns false, no request is made.
     */
    private void submitReset() {
        if (activity.checkNetwork()) {
            final String phone = phoneEdit.getText().toString().trim();
            if (!AppUtils.isPhoneNo(phone)) {
                activity.showToast(getString(R.string.reg_phone_error));
            } else {
                final String code = codeEdit.getText().toString().trim();
                if (TextUtils.isEmpty(code)) {
                    activity.showToast("请输入验证码!");
                } else if (code.length() <= 3) {
                    activity.showToast("验证码不正确!");
                } else {
                    final String pwd = pwdEdit.getText().toString().trim();
                    if (TextUtils.isEmpty(pwd)) {
                        activity.showToast("请输入密码!");
                    } else if (pwd.length() < 6) {
                        activity.showToast("密码过短!");
                    } else {
                        checkCode(phone, code, pwd);
                    }
                }
            }
        }
    }


    /**
     * First of the two requests, carrying only the code and the phone. The loading indicator stays
     * up on success because resetPassword's callback hides it, so hideLoading runs here only on
     * failure. A failure shows the server's message, or the generic error string when that message
     * is empty.
     */
    private void checkCode(final String phone, final String code, final String pwd) {
        FormBody.Builder paramsBuilder = new FormBody.Builder();
        paramsBuilder.add("yzm", code)
                .add("mobileNo", phone);

        activity.showLoading();

        String operateUrl = ApiUrls.checkCode;
        HttpClient.request(activity, operateUrl, paramsBuilder, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                if (response.getCode() == 1) {
                    resetPassword(phone, code, pwd);
                } else {
                    activity.hideLoading();
                    if (TextUtils.isEmpty(response.getMessage())) {
                        activity.showToast(getString(R.string.friendly_error_toast));
                    } else {
                        activity.showToast(response.getMessage());
                    }
                }
            }
        });

    }


    /**
     * Reached only after checkCode got code 1, with the same phone, code and password. It
     * dereferences JZApp.getCurrentUser() directly, so a current user must exist. On success it
     * shows a toast and swaps back to the login fragment.
     */
    private void resetPassword(String phone, String code, String pwd) {
        if (activity.checkNetwork()) {
            final User currentUser = JZApp.getCurrentUser();
            FormBody.Builder paramsBuilder = new FormBody.Builder();
            paramsBuilder.add("cuserid", currentUser.getUserId())
                    .add("mobileNo", phone)
                    .add("yzm", code)
                    .add("pwd", pwd);
            String operateUrl = ApiUrls.resetPassword;
            HttpClient.request(activity, operateUrl, paramsBuilder, new ResponseCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    activity.hideLoading();
                    if (response.getCode() == 1) {
                        activity.showToast(getString(R.string.forgot_pwd_success_toast));
                        activity.showFragment(LoginActivity.TAG_LOGIN_FRAGMENT);
                    } else {
                        if (TextUtils.isEmpty(response.getMessage())) {
                            activity.showToast(getString(R.string.friendly_error_toast));
                        } else {
                            activity.showToast(response.getMessage());
                        }
                    }
                }
            });
        }
    }


    /**
     * An invalid phone focuses the field and sets an inline error instead of a toast. Otherwise it
     * posts the phone, key, timestamp and signMsg, where signMsg is AppUtils.digest of the ordered
     * string built below. Only a response code of 1 starts the countdown.
     */
    private void requestCode() {
        if (activity.checkNetwork()) {
            final String phone = phoneEdit.getText().toString().trim();
            if (!AppUtils.isPhoneNo(phone)) {
                phoneEdit.requestFocus();
                phoneEdit.setError(getString(R.string.reg_phone_error));
            } else {
                FormBody.Builder paramsBuilder = new FormBody.Builder();
                paramsBuilder.add("mobileNo", phone)
                        .add("key", "YOUR_SIGN_KEY");
                // The signature covers "mobileNo=<phone>&timestamp=<ms>&key=<key>" in exactly this
                // order. The timestamp in the request must be the same value that was signed, so
                // it is captured once and reused.
                long timestamp = System.currentTimeMillis();
                final StringBuilder builder = new StringBuilder();
                builder.append("mobileNo").append("=").append(phone).append("&");
                builder.append("timestamp").append("=").append(timestamp).append("&");
                builder.append("key").append("=").append("YOUR_SIGN_KEY");
                String signMsg = AppUtils.digest(builder.toString(), true);
                paramsBuilder.add("signMsg", signMsg)
                        .add("timestamp", String.valueOf(timestamp));

                activity.showLoading();

                String operateUrl = ApiUrls.requestCode;
                HttpClient.request(activity, operateUrl, paramsBuilder, new ResponseCallback() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        activity.hideLoading();
                        // On success the server's message, if any, replaces the default toast, and
                        // the countdown starts either way.
                        if (response.getCode() == 1) {
                            if (!TextUtils.isEmpty(response.getMessage())) {
                                activity.showToast(response.getMessage());
                            } else {
                                activity.showToast("验证码发送成功");
                            }
                            startCountdown();
                        } else {
                            // A failure without a message shows the generic error string and
                            // returns early. A failure with a message shows that message.
                            if (TextUtils.isEmpty(response.getMessage())) {
                                activity.showToast(getString(R.string.friendly_error_toast));
                                return;
                            }
                            activity.showToast(response.getMessage());
                        }
                    }
                });
            }
        }
    }

    /**
     * Resets countdown to 60 and replaces any running timer, so a second successful request
     * restarts from 60 instead of running two timers. The task fires at once and then every 1000
     * ms on the Timer's own thread. It only posts a message to handler, which updates the views on
     * the Looper of the thread that built this fragment. Trace: the first tick shows "59s", and
     * the 60th tick, about 59 seconds later, reaches 0.
     */
    private void startCountdown() {
        countdown = 60;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // The wake lock is held only while the message is posted, and the finally block
                // releases it even if posting throws.
                PowerManager.WakeLock wakeLock = null;
                try {
                    PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                    wakeLock = powerManager.newWakeLock(
                            PowerManager.PARTIAL_WAKE_LOCK, TAG);
                    wakeLock.acquire();

                    // This what value must equal the case label in handler, or the tick is ignored
                    // by the default branch.
                    final Message msg = handler.obtainMessage(1000 * 10 + 2);
                    handler.sendMessage(msg);
                } finally {
                    if (wakeLock != null) {
                        wakeLock.release();
                    }
                }
            }
        };

        timer = new Timer();
        timer.schedule(task, 0, 1000);
    }

    /**
     * Each tick lowers countdown. At 0 it cancels the timer and shows the resend text; otherwise
     * it shows the seconds left, so countdown 42 displays "42s". updateCountdownView then sets
     * clickability and text size.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1000 * 10 + 2:
                    countdown--;
                    if (countdown <= 0) {
                        timer.cancel();
                        countdown = 0;
                        getCodeView.setText(getString(R.string.forgot_resend_text2));
                    } else {
                        getCodeView.setText(countdown + "s");
                    }
                    updateCountdownView();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * While counting, the view is not clickable, so no second code request can start, and it uses
     * the large text size. At 0 it becomes clickable again with the normal size.
     */
    private void updateCountdownView() {
        // Clickability and text size are updated while the fragment is visible, and always once the
        // countdown ends. Other ticks that arrive while it is hidden change only the text.
        if (isVisible() || countdown <= 0) {
            if (countdown <= 0) {
                getCodeView.setClickable(true);
                getCodeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.login_normal_size));
            } else {
                getCodeView.setClickable(false);
                getCodeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.login_large_size));
            }
        }

    }

    /**
     * Cancelling here stops further ticks once the view is gone. Nulling the field lets a later
     * startCountdown create a fresh timer.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}

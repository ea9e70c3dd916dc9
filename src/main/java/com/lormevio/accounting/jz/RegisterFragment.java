/*
 * Registers a new account from a phone number, an SMS code and a password inside LoginActivity.
 * One shared text watcher enables the submit button when all three fields look plausible.
 * requestCode sends a signed request for an SMS code, and either starts the countdown or shows an
 * image-code dialog. submitRegister then validates strictly, stores the returned appId and
 * accessToken, and saves the current user locally with the new number. Only after that save does
 * AccountAuthHelper.updateUserAndNavigate run. Every request goes into disposables, which is
 * cleared when the view is destroyed.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ApiResponse;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.net.data.AccessData;
import com.lormevio.accounting.net.data.ImageData;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.HidePasswordTransformation;
import com.lormevio.accounting.util.Utility2;

import java.util.HashMap;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

/**
 * LoginActivity 的注册页：手机号、短信验证码和密码，注册成功后以新账号登录。
 */
public class RegisterFragment extends Fragment implements View.OnClickListener {

    // the same suffix LoginFragment appends before hashing, so the account can log in there
    private static final String PWD_SUFFIX = "http://www.site.example/";

    /**
     * True means the password field is masked; it matches the transformation set in onCreateView.
     */
    private boolean pwdHidden = true;
    private EditText phoneEdit;
    private EditText codeEdit;
    private EditText pwdEdit;
    private TextView getCodeView;
    private TextView okView;
    private ImageView hidePwdView;
    private LoginActivity activity;
    /**
     * Holds every request so onDestroyView can cancel callbacks that would otherwise touch views
     * that no longer exist.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the host to be LoginActivity, whose loading, toast and network helpers
        // are used throughout.
        activity = (LoginActivity) getActivity();
        View v = inflater.inflate(R.layout.fragment_register, container, false);
        phoneEdit = (EditText) v.findViewById(R.id.login_phone);
        codeEdit = (EditText) v.findViewById(R.id.login_yzm);
        pwdEdit = (EditText) v.findViewById(R.id.login_pwd);
        getCodeView = (TextView) v.findViewById(R.id.get_yzm);
        okView = (TextView) v.findViewById(R.id.ok);
        hidePwdView = (ImageView) v.findViewById(R.id.hide_pwd);
        getCodeView.setOnClickListener(this);
        okView.setOnClickListener(this);
        hidePwdView.setOnClickListener(this);
        pwdEdit.setTransformationMethod(new HidePasswordTransformation());
        // One watcher serves all three fields and recomputes the state from all of them on every
        // change, whichever field was edited.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: a valid phone, the code "1234" and the five-character password "abc12"
                // leave the button disabled; a sixth password character enables it.
                boolean enable = AppUtils.isPhoneNo(phoneEdit.getText().toString())
                        && codeEdit.getText().length() > 3
                        && pwdEdit.getText().length() > 5;
                okView.setEnabled(enable);
                okView.setBackgroundResource(enable ? R.drawable.bg_login_after_pwd : R.drawable.bg_login_before_pwd);
            }
        };
        phoneEdit.addTextChangedListener(watcher);
        codeEdit.addTextChangedListener(watcher);
        pwdEdit.addTextChangedListener(watcher);
        // The background is only changed by the watcher, so it comes from the layout until the
        // first edit.
        okView.setEnabled(false);
        return v;
    }

    @Override
    public void onDestroyView() {
        // clear disposes the pending requests but keeps the container usable if the view is
        // created again.
        disposables.clear();
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.get_yzm:
                requestCode();
                break;
            case R.id.ok:
                submitRegister();
                break;
            case R.id.hide_pwd:
                pwdHidden = !pwdHidden;
                // A null transformation shows the password as plain text, and the cursor is then
                // moved back to the end.
                pwdEdit.setTransformationMethod(pwdHidden ? new HidePasswordTransformation() : null);
                pwdEdit.setSelection(pwdEdit.length());
                hidePwdView.setImageResource(pwdHidden ? R.drawable.ic_eye_close : R.drawable.ic_eye_open);
                break;
        }
    }

    private void requestCode() {
        if (!activity.checkNetwork()) {
            return;
        }
        // The same trimmed number is used for the request and for the image-code dialog.
        final String phone = phoneEdit.getText().toString().trim();
        if (!AppUtils.isPhoneNo(phone)) {
            phoneEdit.requestFocus();
            phoneEdit.setError(getString(R.string.reg_phone_error));
            return;
        }
        // Signed as in LoginsActivity.requestVerifyCode: phone, then timestamp, then key; "13" is
        // the registration code type.
        long timeStamp = System.currentTimeMillis();
        // The timestamp inside the hash is the same value sent alongside it, so the two must come
        // from one reading.
        String signMsg = Utility2.computeHash(phone + timeStamp + "YOUR_SIGN_KEY", false);
        // Both callbacks hide the loading indicator, whichever way the request ends.
        activity.showLoading();
        disposables.add(JZApp.getApiService().sendVerifyCode(phone, "13", "0", timeStamp, signMsg, null)
                .compose(JZApp.<ApiResponse<ImageData>>getSingleIoTransformer())
                .subscribe(new Consumer<ApiResponse<ImageData>>() {
                    @Override
                    public void accept(ApiResponse<ImageData> response) throws Exception {
                        activity.hideLoading();
                        // Code 1 starts the SMS countdown on the get-code button, and code 2 asks
                        // for an image code, whose image may be null. Any other code shows the
                        // server description or a generic error.
                        if (response.getCode() == 1) {
                            activity.showToast("验证码发送成功");
                            AccountAuthHelper.startSmsCountdown(activity, getCodeView, codeEdit);
                        } else if (response.getCode() == 2) {
                            ImageData imageData = response.getResult();
                            AccountAuthHelper.showImgCodeDialog(activity, imageData == null ? null : imageData.getImage(),
                                    phone, getCodeView, codeEdit);
                        } else {
                            activity.showToast(TextUtils.isEmpty(response.getDesc())
                                    ? getString(R.string.friendly_error_toast) : response.getDesc());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        activity.hideLoading();
                        activity.showToast(getString(R.string.friendly_error_toast));
                    }
                }));
    }

    private void submitRegister() {
        if (!activity.checkNetwork()) {
            return;
        }
        final String phone = phoneEdit.getText().toString().trim();
        String code = codeEdit.getText().toString().trim();
        // The trimmed password is what gets checked and encoded, so leading or trailing spaces
        // never become part of it.
        String pwd = pwdEdit.getText().toString().trim();
        if (!AppUtils.isPhoneNo(phone)) {
            activity.showToast(getString(R.string.reg_phone_error));
            return;
        }
        // Matches the watcher's rule of at least four code characters.
        if (code.length() <= 3) {
            activity.showToast("验证码不正确!");
            return;
        }
        // 6 to 15 letters and digits, not all digits and not all letters. For example "abc123"
        // passes, while "123456", "abcdef" and "abc_123" fail. A 16-character password enables the
        // button but is refused here.
        if (!pwd.matches("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,15}$")) {
            activity.showToast(getString(R.string.reg_pwd_error));
            return;
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("cmobileno", phone);
        map.put("yzm", code);
        map.put("pwd", AppUtils.encode(pwd + PWD_SUFFIX, false));
        // Device details are added to the same request map before it is sent.
        AccountAuthHelper.addDeviceInfo(activity, map);
        activity.showLoading();
        disposables.add(JZApp.getApiService().register(map)
                .compose(JZApp.<ApiResponse<AccessData>>getSingleIoTransformer())
                .subscribe(new Consumer<ApiResponse<AccessData>>() {
                    @Override
                    public void accept(ApiResponse<AccessData> response) throws Exception {
                        activity.hideLoading();
                        if (response.isSuccess()) {
                            AccessData accessData = response.getResult();
                            if (accessData != null) {
                                // Credentials are stored only when the response carries a result.
                                // The toast and the user update happen either way.
                                Utility2.saveString(activity.getApplicationContext(), "appId", accessData.getAppId());
                                Utility2.saveString(activity.getApplicationContext(), "accessToken", accessData.getAccessToken());
                            }
                            activity.showToast(getString(R.string.reg_success_toast));
                            // The current local user is updated in place with the new number
                            // rather than created anew.
                            User user = JZApp.loadCurrentUser();
                            user.setMobileNo(phone);
                            saveUser(user);
                        } else {
                            activity.showToast(TextUtils.isEmpty(response.getDesc())
                                    ? getString(R.string.friendly_error_toast) : response.getDesc());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        activity.hideLoading();
                        activity.showToast(getString(R.string.friendly_error_toast));
                    }
                }));
    }

    private void saveUser(final User user) {
        // Scheduling is set here directly, with the work on the network scheduler and the
        // callbacks on the main thread, because this call is not composed with JZApp's
        // transformer.
        disposables.add(DaoManager2.getInstance().getUserService().addOrUpdateUser(activity.getApplicationContext(), user)
                .subscribeOn(JZApp.getNetworkScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        // Navigation waits until the local save has finished, and the returned
                        // Long is not used.
                        AccountAuthHelper.updateUserAndNavigate(activity, user, "mobile", null, false);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        activity.showToast(getString(R.string.friendly_error_toast));
                    }
                }));
    }
}

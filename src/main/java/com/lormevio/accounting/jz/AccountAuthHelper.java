/*
 * Drives phone sign-in for a BaseActivity: requesting an SMS code (with an image-captcha dialog
 * when the server asks for one), running the resend countdown, logging in with a signed password
 * request, saving the returned session and user, and binding a mobile number. Network calls are
 * RxJava Singles whose disposables are registered on the activity, with its progress dialog shown
 * before a request and dismissed by the handlers. Three static fields are shared by every call:
 * the captcha dialog, the countdown wake lock and the verify type sent with SMS requests. A
 * password login runs loginWithPassword, then onLoginSuccess to store remote data, then
 * updateUserAndNavigate to publish the user, start services and open the next screen.
 */
package com.lormevio.accounting.jz;

import io.reactivex.Observer;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.model.UserEntry;
import com.lormevio.accounting.model.UserSelectionState;
import com.lormevio.accounting.db.GenerateDefaultUserData;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.data.ApiResponse;
import com.lormevio.accounting.net.data.BookSyncData;
import com.lormevio.accounting.net.data.ImageData;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.Base64Util;
import com.lormevio.accounting.util.Utility2;
import com.lormevio.accounting.sync.SignatureService;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.push.util.PushChannelChecker;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class AccountAuthHelper {

    /**
     * Both the login map and the signed source string read this value, so the two stay consistent.
     */
    private static final String MERCHANT_ID = "YOUR_MERCHANT_ID";
    /**
     * Appended as key= to the login source string before hashing; it is never put in the request
     * map itself.
     */
    private static final String SIGN_KEY = "YOUR_SIGN_KEY";
    /**
     * Parameter names for the login map. The signed string in loginWithPassword spells signType,
     * merchantacctId, mobileNo and pwd out literally instead of reading these constants, so
     * renaming a constant leaves the signature built from the old name.
     */
    private static final String MOBILE_NO_KEY = "mobileNo";
    private static final String PWD_KEY = "pwd";
    private static final String MERCHANT_ACCT_ID_KEY = "merchantacctId";
    private static final String SIGN_TYPE_KEY = "signType";
    private static final String SIGN_TYPE_VALUE = "1";
    private static final String SOURCE_KEY = "source";
    private static final String SIGN_MSG_KEY = "signMsg";
    private static final String USER_ID_KEY = "cuserid";
    /**
     * Partial wake lock held while the countdown runs; set in startSmsCountdown and nulled after
     * each release, so a later release attempt is skipped.
     */
    private static PowerManager.WakeLock wakeLock;
    /**
     * The one captcha dialog, static so the SMS response handler, loadImgCode and
     * dismissImgCodeDialog all reach the same instance; the helpers here set it to null after
     * dismissing it.
     */
    public static Dialog imgCodeDialog;

    /**
     * Sent as the verify type on each SMS code request; the captcha dialog's dismiss listener
     * resets it to "13", so any other value lasts only until that dialog closes.
     */
    public static String verifyType = "13";

    /**
     * Asks the server to send an SMS code to mobileNo; imgCode is null on the first attempt and
     * carries the typed captcha when resubmitted from the dialog. The response code picks one of
     * three outcomes in handleImgResponse.
     */
    public static void requestImgCode(final BaseActivity activity, final String mobileNo, @Nullable final String imgCode, final TextView tvCode, final EditText etCode) {
        long time = System.currentTimeMillis();
        // The sign hashes phone, timestamp and salt joined with no separator, and the same time
        // value is sent in the request so the two match.
        String sign = Utility2.computeHash(mobileNo + time + "YOUR_SMS_SIGN_SALT", false);
        JZApp.getApiService().sendSmsCode(mobileNo, verifyType, "0", time, sign, imgCode).compose(JZApp.getSingleIoTransformer()).subscribe(new SingleObserver<ApiResponse<ImageData>>() {
            @Override
            public void onSubscribe(Disposable disposable) {
                // Registered with the activity so it can dispose the request; the progress dialog
                // shown here is dismissed in onError or at the end of handleImgResponse.
                activity.addDisposable(disposable);
                activity.showDialog();
            }

            @Override
            public void onSuccess(final ApiResponse<ImageData> response) {
                handleImgResponse(response);
            }

            @Override
            public void onError(Throwable e) {
                activity.logger.d("getImgCode failed! ", e);
                activity.showToast("请求数据失败!");
                activity.dismissDialog();
            }

            private void handleImgResponse(final ApiResponse<ImageData> response) {
                // Code 1 means the SMS was sent: start the countdown and close any captcha dialog.
                if (response.getCode() == 1) {
                    Analytics.trackEvent(activity, "register_img_success", "注册-图片验证码成功");
                    startSmsCountdown(activity, tvCode, etCode);
                    activity.showToast("发送验证码成功");
                    if (imgCodeDialog != null && imgCodeDialog.isShowing()) {
                        imgCodeDialog.dismiss();
                        imgCodeDialog = null;
                    }
                } else if (response.getCode() == 2) {
                    ImageData data = response.getResult();
                    String img;
                    if (data != null) {
                        img = data.getImage();
                    } else {
                        img = null;
                    }
                    showImgCodeDialog(activity, img, mobileNo, tvCode, etCode);
                } else {
                    activity.showToast(response.getMessage());
                    if (!TextUtils.isEmpty(imgCode)) {
                        loadImgCode(activity, mobileNo);
                    }
                }
                // Runs for all three outcomes, pairing the showDialog in onSubscribe.
                activity.dismissDialog();
            }
        });
    }

    /**
     * Builds a new dialog into the static field, replacing any earlier reference, and wires its
     * refresh and submit buttons; data is the Base64 image text.
     */
    public static void showImgCodeDialog(final BaseActivity activity, String data, final String mobileNo, final TextView tvCode, final EditText etCode) {
        imgCodeDialog = new Dialog(activity, R.style.dialog2);
        imgCodeDialog.setContentView(R.layout.dialog_img_code);
        imgCodeDialog.setCanceledOnTouchOutside(false);
        // Closing the dialog by any route, including back or dismiss calls, resets verifyType.
        imgCodeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                verifyType = "13";
            }
        });
        final EditText etImgCode = (EditText) imgCodeDialog.findViewById(R.id.et_code);
        etImgCode.setText(null);

        // Null data skips decoding, and a null decode result also leaves the image view as laid
        // out.
        byte[] bytes = data == null ? null : Base64Util.decode(data.getBytes());
        if (bytes != null) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            ImageView ivCode = (ImageView) imgCodeDialog.findViewById(R.id.iv_code);
            ivCode.setImageBitmap(bitmap);
        }

        imgCodeDialog.findViewById(R.id.btn_refresh).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Loads a new image into this same dialog through the static field and clears text
                // typed for the old image.
                loadImgCode(activity, mobileNo);
                etImgCode.setText(null);
            }
        });
        imgCodeDialog.findViewById(R.id.btn_send_code).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // An empty entry is rejected locally; otherwise the SMS request is repeated with
                // the captcha, and a code-1 reply closes this dialog.
                String imgCopde = etImgCode.getText().toString();
                if (TextUtils.isEmpty(imgCopde)) {
                    activity.showToast("请输入验证码");
                } else {
                    Analytics.trackEvent(activity, "register_submit_img", "注册-点击提交图片验证码");
                    requestImgCode(activity, mobileNo, imgCopde, tvCode, etCode);
                }
            }
        });

        // Posted to the main thread and skipped once the activity is destroyed, because showing a
        // dialog over a destroyed activity's window fails.
        JZApp.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!activity.isDestroyed()) {
                    imgCodeDialog.show();
                }
            }
        });
    }

    /**
     * Disables tvCode and shows the remaining seconds each second, then re-enables it with a retry
     * label; the wake lock is acquired here and released when the count ends or fails.
     */
    public static void startSmsCountdown(final BaseActivity activity, final TextView tvCode, final EditText etCode) {
        if (imgCodeDialog != null && imgCodeDialog.isShowing()) {
            imgCodeDialog.dismiss();
            imgCodeDialog = null;
        }
        // A new lock is created on each call and stored in the shared field, tagged with the
        // activity's class name.
        wakeLock = ((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                activity.getClass().getName());// 倒计时期间保持CPU运行
        wakeLock.acquire();
        // Clears any previously typed SMS code before the new one arrives.
        etCode.setText(null);
        tvCode.setClickable(false);
        // interval emits 0, 1, 2... starting immediately and map turns tick n into 59 - n, so tick
        // 0 shows 59 and tick 59 shows 0; take(60) stops after that sixtieth value, so onComplete
        // fires about 59 seconds after subscribing.
        Observable.interval(0L, 1L, TimeUnit.SECONDS).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long aLong) throws Exception {
                return 60 - aLong.intValue() - 1;
            }
        }).take(60L).compose(JZApp.<Integer>getObservableTransformer()).subscribe(new Observer<Integer>() {
            @Override
            public void onSubscribe(Disposable disposable) {
                // A disposed countdown reaches neither onComplete nor onError, so in that case the
                // lock is released only through dismissImgCodeDialog.
                activity.addDisposable(disposable);
            }

            @Override
            public void onNext(Integer integer) {
                tvCode.setText(integer + "s后重新获取");
            }

            @Override
            public void onError(Throwable e) {
                // Releases and clears the lock; the label and clickable state are left as they
                // were.
                if (wakeLock != null) {
                    wakeLock.release();
                    wakeLock = null;
                }
            }

            @Override
            public void onComplete() {
                if (wakeLock != null) {
                    wakeLock.release();
                    wakeLock = null;
                }
                // Only normal completion makes tvCode clickable again for another request.
                tvCode.setClickable(true);
                tvCode.setText("重新获取");
            }
        });
    }

    /**
     * Fetches a fresh captcha image for mobileNo into the existing static dialog and shows that
     * dialog if hidden; the dialog must already have been built by showImgCodeDialog, since this
     * method never creates one.
     */
    public static void loadImgCode(final BaseActivity activity, String mobileNo) {
        activity.addDisposable(JZApp.getApiService().getImgCode(mobileNo).compose(JZApp.getSingleIoTransformer()).subscribe(new Consumer<ApiResponse<ImageData>>() {
            @Override
            public void accept(ApiResponse<ImageData> response) throws Exception {
                handleImgResponse(response);
            }

            private void handleImgResponse(final ApiResponse<ImageData> response) throws Exception {
                // Only a success with a result touches the dialog: a null or undecodable image
                // keeps the old picture, but the dialog is still shown. A failed response only
                // shows its message.
                if (response.isSuccess() && response.getResult() != null) {
                    if (response.getResult() != null && response.getResult().getImage() != null) {
                        byte[] bytes = Base64Util.decode(response.getResult().getImage().getBytes());
                        if (bytes != null) {
                            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                            ImageView ivCode = (ImageView) imgCodeDialog.findViewById(R.id.iv_code);
                            ivCode.setImageBitmap(bitmap);
                        }
                    }
                    if (!imgCodeDialog.isShowing()) {
                        imgCodeDialog.show();
                    }
                } else {
                    activity.showToast(response.getMessage());
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // Network errors log and toast but leave the dialog as it is.
                activity.logger.d("getImgCode failed! ", throwable);
                activity.showToast("请求数据失败!");
            }
        }));
    }

    /**
     * Closes the captcha dialog if it is showing, clears the reference either way, and releases
     * the wake lock if held. The countdown subscription is not stopped here; when it completes it
     * finds the lock null and skips the release.
     */
    public static void dismissImgCodeDialog() {
        if (imgCodeDialog != null) {
            if (imgCodeDialog.isShowing()) {
                imgCodeDialog.dismiss();
                imgCodeDialog = null;
            }
            imgCodeDialog = null;
        }

        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Logs in with phone number (userId) and password: builds a signed map, adds device details
     * and, on success, passes the result to onLoginSuccess with type "mobile"; mergeLocal and
     * changePassword are passed through unchanged.
     */
    public static void loginWithPassword(final BaseActivity activity, String password, String userId,
                                         final boolean mergeLocal, final boolean changePassword) {
        // The source lists the four fields in this fixed order and is hashed with the key
        // appended: mobile 138 and pwd abc give
        // signType=1&merchantacctId=<id>&mobileNo=138&pwd=abc&key=<key>. The map below carries the
        // same values, and HashMap order plays no part in the sign.
        String strSource = "signType=1&merchantacctId=" + MERCHANT_ID + "&mobileNo=" + userId + "&pwd=" + password;
        String str = strSource + "&key=" + SIGN_KEY;
        String signMsg = Utility2.computeHash(str, true);

        Map<String, String> param = new HashMap<>();
        param.put(SIGN_TYPE_KEY, SIGN_TYPE_VALUE);
        param.put(MERCHANT_ACCT_ID_KEY, MERCHANT_ID);
        param.put(MOBILE_NO_KEY, userId);
        param.put(PWD_KEY, password);
        param.put(SIGN_MSG_KEY, signMsg);
        // Sends the id of the currently loaded user, so a current user must exist before this
        // call.
        param.put(USER_ID_KEY, JZApp.loadCurrentUser().getUserId());
        param.put(SOURCE_KEY, Utility2.getSource(activity.getApplicationContext()));

        activity.showDialog();
        // The progress dialog cannot be cancelled during the request; both the success and the
        // error handler dismiss it.
        activity.setDialogCancelable(false);
        // Device fields are added after the sign is computed, so they are not part of the signed
        // string.
        addDeviceInfo(activity, param);
        activity.addDisposable(JZApp.getApiService().login(param)
                .compose(JZApp.getSingleIoTransformer()).subscribe(new Consumer<ApiResponse<BookSyncData>>() {
                    @Override
                    public void accept(ApiResponse<BookSyncData> response) throws Exception {
                        handleLoginResponse(response);
                    }

                    private void handleLoginResponse(final ApiResponse<BookSyncData> response) throws Exception {
                        if (response.isSuccess()) {
                            // openId is always null here; updateUserAndNavigate replaces it with
                            // the mobile number when the user has one.
                            AccountAuthHelper.onLoginSuccess(activity, response.getResult(), "mobile", null, mergeLocal, changePassword);
                        } else {
                            activity.logger.d("login failed!->" + response);
                            activity.showToast(response.getMessage());
                        }
                        activity.dismissDialog();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        handleError(throwable);
                    }

                    private void handleError(Throwable e) throws Exception {
                        activity.logger.d("login failed!", e);
                        Toast.makeText(activity.asContext(), "登录失败,result=" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        activity.dismissDialog();
                    }
                }));
    }

    /**
     * Adds model, OS string, brand and screen size to param in place and returns the same map;
     * push ids and the device id are added only when non-empty, so an absent key means that value
     * was unavailable.
     */
    public static Map<String, String> addDeviceInfo(BaseActivity activity, Map<String, String> param) {
        param.put("cmodel", Build.MODEL);
        // Format is Android_<release>_<build display>, e.g. Android_9_ABC123.
        param.put("cphoneos", "Android_" + Build.VERSION.RELEASE + "_" + Build.DISPLAY);
        param.put("cphonebrand", Build.BRAND);

        String gtId = PushChannelChecker.getGetuiId(activity.asContext());
        if (!TextUtils.isEmpty(gtId)) {
            param.put("cgetuiid", gtId);
        }
        String xmId = PushChannelChecker.getXmId(activity.asContext());
        if (!TextUtils.isEmpty(xmId)) {
            param.put("cxmid", xmId);
        }
        String imei = Utility2.getDeviceId2(activity);
        if (!TextUtils.isEmpty(imei)) {
            param.put("cimei", imei);
        }

        Display d = activity.getWindowManager().getDefaultDisplay(); // 为获取屏幕宽、高
        Point p = new Point();
        d.getSize(p);
        // Width*height in pixels, e.g. 1080*1920; getSize reports the area available to the app,
        // which can exclude system decorations.
        String res = p.x + "*" + p.y;
        param.put("cres", res);
        return param;
    }


    /**
     * Stores appId and accessToken before checking the user, then saves the remote data through
     * the DAO; a true result continues to updateUserAndNavigate, and false shows a data-conflict
     * toast.
     */
    protected static void onLoginSuccess(final BaseActivity activity, BookSyncData data, final String loginType, final String openId, boolean mergeLocal, final boolean changePassword) {
        Utility2.saveString(activity, "appId", data.getAppId());
        Utility2.saveString(activity, "accessToken", data.getAccessToken());
        final User user = data.getUser();

        // A missing user, or one with neither mobile number nor nickname, counts as bad server
        // data and stops the login here.
        if (user == null || (TextUtils.isEmpty(user.getMobileNo()) && TextUtils.isEmpty(user.getNickName()))) {
            activity.showToast("服务数据出错!");
        } else {
            DaoManager2.getInstance()
                    .getUserDataDao()
                    .applyRemoteData(activity, user, data, mergeLocal)
                    .compose(JZApp.<Boolean>getSingleTransformer()).subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean aBoolean) throws Exception {
                    handleSaveResult(aBoolean);
                }

                private void handleSaveResult(Boolean save) {
                    if (save) {
                        updateUserAndNavigate(activity, user, loginType, openId, changePassword);
                    } else {
                        activity.showToast("登录失败, 数据冲突");
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    handleError(throwable);
                }

                private void handleError(Throwable e) {
                    activity.showToast("保存出错");
                }
            });

        }
    }

    /**
     * Reloads the saved user, makes it current, posts selection and user events, starts sync and
     * signature services, records last-login details, then opens phone binding for users without a
     * number, settings after a password change, or the main screen's account tab.
     */
    protected static void updateUserAndNavigate(final BaseActivity activity, final User loginUser,
                                                final String loginType, final String openId, final boolean isChangePassword) {
        final Context context = activity.getApplicationContext();
        // No transformer is applied, so the handlers run on whatever thread getUser emits on.
        DaoManager2.getInstance().getUserService().getUser(context, loginUser.getUserId())
                .subscribe(new Consumer<User>() {
                    @Override
                    public void accept(User user) throws Exception {
                        applyUser(user);
                    }

                    private void applyUser(User user) throws Exception {
                        JZApp.setCurrentUser(user);
                        UserSelectionState state = new UserSelectionState(JZApp.loadCurrentUser());
                        // Only a normal login marks the state selected and considers the gesture
                        // reminder, which is saved when the user has neither a gesture nor a
                        // fingerprint password.
                        if (!isChangePassword) {
                            state.setSelected(true);
                            UserExtra extra = user.getUserExtra();
                            if (!extra.hasGesturePwd() && !extra.hasFingerPwd(activity)) {
                                Utility2.saveBoolean(activity, "remindOpenGesture", true);
                            }
                        }
                        JZApp.getSettings().post(state);
                        JZApp.getSettings().post(new UserEntry(user));

                        SyncService.startSync(context, true, user.getUserId());

                        SignatureService.startSignature(context);

                        GenerateDefaultUserData.upgradeV12FundAccountData(context);

                        Utility2.saveString(context, "userId", user.getUserId());
                        Utility2.saveString(context, "SP_LAST_LOGIN_ID", user.getUserId());
                        Utility2.saveString(context, "SP_LAST_LOGIN_TYPE", loginType);
                        // Name defaults to the real name with the passed openId; for a mobile
                        // login with a known number both become that number.
                        String userName = user.getRealName();
                        String openId1 = openId;
                        if ("mobile".equals(loginType) && !TextUtils.isEmpty(user.getMobileNo())) {
                            userName = user.getMobileNo();
                            openId1 = userName;
                        }
                        Utility2.saveString(context, "SP_LAST_LOGIN_NAME", userName);
                        Utility2.saveString(context, "SP_LAST_LOGIN_OPEN_ID", openId1);
                        Utility2.saveString(context, "SP_LAST_LOGIN_NUMBER", user.getMobileNo());

                        activity.dismissDialog();

                        // A pending deep link passed to this activity is stored on the app before
                        // navigating away.
                        Uri pendingUri = activity.getIntent().getParcelableExtra("PARAM_PENDING_URI");
                        if (pendingUri != null) {
                            JZApp.setDeepLinkUri(pendingUri);
                        }

                        // The check uses loginUser from the server response, not the reloaded
                        // user. SP_BIND_JUMP tells bindMobile to continue to the main screen once
                        // binding succeeds.
                        if (TextUtils.isEmpty(loginUser.getMobileNo())) {
                            Utility2.saveBoolean(context, "SP_BIND_JUMP", true);
                            Intent intent = new Intent(context, CheckBphoneActivity.class);
                            activity.startActivity(intent);
                            activity.finish();
                        } else {
                            Intent intent;
                            if (isChangePassword) {
                                activity.showToast("修改密码成功");
                                intent = new Intent(context, SetupMoreActivity.class);
                            } else {
                                intent = new Intent(context, MainActivity.class);
                                intent.putExtra("fragment", AccountFragment.class.getName());
                                intent.putExtra(LoginsActivity.class.getName(), true);
                            }
                            activity.startActivity(intent);
                            BaseActivity.finishActivities(LockPwdActivity.class, true);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        handleError(throwable);
                    }

                    private void handleError(Throwable e) throws Exception {
                        // Lookup failures only log and close the progress dialog; no navigation
                        // happens.
                        activity.logger.d("login updateuser failed ", e);
                        activity.dismissDialog();
                    }
                });
    }

    /**
     * Binds mobile on the server, then writes it to the current local user; both steps are chained
     * in one Single, so a server refusal skips the local update.
     */
    public static void bindMobile(final BaseActivity activity, String userId, final String mobile, String lginToken, @Nullable final String imgCode) {
        JZApp.getApiService().bindMobile(userId, mobile, lginToken, imgCode, "1")
                .flatMap(new Function<ApiResponse, Single<Long>>() {
                    @Override
                    public Single<Long> apply(ApiResponse response) throws Exception {
                        return checkBindResult(response);
                    }

                    private Single<Long> checkBindResult(ApiResponse response) {
                        if (response.isSuccess()) {
                            User user = JZApp.loadCurrentUser();
                            user.setMobileNo(mobile);
                            return DaoManager2.getInstance().getUserService().updateUser(activity, user);
                        } else {
                            // Throwing turns the server message into onError, where it is shown as
                            // a toast.
                            throw new RuntimeException(response.getMessage());
                        }

                    }
                }).compose(JZApp.<Long>getSingleIoTransformer()).subscribe(new SingleObserver<Long>() {
            @Override
            public void onSubscribe(Disposable disposable) {
                activity.addDisposable(disposable);
                activity.showDialog();
            }

            @Override
            public void onSuccess(Long aLong) {
                onBindSuccess(aLong);
            }

            @Override
            public void onError(Throwable e) {
                activity.showToast(e.getMessage());
                activity.dismissDialog();
            }


            private void onBindSuccess(Long aLong) {
                // Records the phone as the last-login identity, matching what a phone login stores
                // in updateUserAndNavigate.
                Utility2.saveString(activity, "SP_LAST_LOGIN_TYPE", "mobile");
                Utility2.saveString(activity, "SP_LAST_LOGIN_NAME", mobile);
                Utility2.saveString(activity, "SP_LAST_LOGIN_NUMBER", mobile);

                JZApp.getSettings().post(new UserSelectionState(JZApp.loadCurrentUser(), true));

                // updateUserAndNavigate sets SP_BIND_JUMP when a login had no number; it is
                // cleared here and that path finishes the activity and opens the main screen's
                // account tab, while otherwise settings opens over this activity.
                if (Utility2.getBoolean(activity.getApplicationContext(), "SP_BIND_JUMP", false)) {
                    Utility2.saveBoolean(activity.getApplicationContext(), "SP_BIND_JUMP", false);
                    Intent intent = new Intent(activity.getApplicationContext(), MainActivity.class);
                    intent.putExtra("fragment", AccountFragment.class.getName());
                    intent.putExtra(LoginsActivity.class.getName(), true);
                    activity.startActivity(intent);
                    activity.finish();
                    BaseActivity.finishActivities(LockPwdActivity.class, true);
                } else {
                    activity.startActivity(new Intent(activity, SetupMoreActivity.class));
                }
                activity.dismissDialog();
            }
        });
    }
}

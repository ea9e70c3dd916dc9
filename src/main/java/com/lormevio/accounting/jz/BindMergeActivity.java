/*
 * Lets the signed-in user bind a phone number, WeChat or QQ identity that already belongs to
 * another account, either by binding only or by first merging that account's data into the current
 * one. newIntent packs the other account's summary, the bind type, an optional third-party auth
 * result and a lower-version flag; onCreate reads them back, builds the screen and subscribes to
 * the app event bus. The bind button calls bindAccount with step "1" directly. The merge button
 * loads the other user and starts a sync for it; the bus subscriber then turns a successful sync
 * into SyncService.startMerge and a successful merge into bindAccount with step "2". Each chain
 * shows a progress dialog, and it is dismissed on that chain's failure paths or when the bind
 * request returns.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.SingleObserver;
import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.manager.DataManager;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.event.MergeDataEvent;
import com.lormevio.accounting.event.SyncEvent;
import com.lormevio.accounting.net.NetResponse;
import com.lormevio.accounting.net.data.BindAccountData;
import com.lormevio.accounting.net.data.SimpleUserData;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ImageTransforms;
import com.squareup.picasso.Picasso;
import com.youyu.yysharelib.auth.AuthResult;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public class BindMergeActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Keys for the intent extras written by newIntent and read back in onCreate.
     */
    private static final String EXTRA_SIMPLE_USER = "PARAM_SIMPLE_USER";
    private static final String EXTRA_BIND_TYPE = "PARAM_BIND_TYPE";
    private static final String EXTRA_THIRD_RES = "PARAM_THIRD_RES";
    private static final String EXTRA_LOWER_VER = "PARAM_LOWER_VER";

    /**
     * Values for bindType; setupViews and bindAccount treat any value other than TYPE_MOBILE or
     * TYPE_WECHAT as QQ.
     */
    public static final int TYPE_MOBILE = 0;
    public static final int TYPE_WECHAT = 1;
    public static final int TYPE_QQ = 2;

    /**
     * Marks ints meant to hold one of the TYPE_ constants; with SOURCE retention it does not exist
     * at runtime, so nothing checks the values.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface BindType {

    }

    /**
     * Summary of the account that already owns the identity; it is non-null once onCreate gets
     * past its null check.
     */
    private SimpleUserData.SimpleUser simpleUser;
    private @BindType
    int bindType;
    /**
     * May be null, for example for mobile binding; bindAccount then leaves uid, token and email
     * null.
     */
    private AuthResult thirdResult;
    /**
     * When true, the merge button only shows a toast and never starts a merge.
     */
    private boolean lowerVersion;

    /**
     * The user extra must be Parcelable and thirdRes Serializable, because onCreate reads them
     * with getParcelableExtra and getSerializableExtra.
     */
    public static Intent newIntent(Context context, SimpleUserData.SimpleUser user, AuthResult thirdRes, @BindType int type, boolean lowerVersion) {
        Intent intent = new Intent(context, BindMergeActivity.class);
        intent.putExtra(EXTRA_SIMPLE_USER, user);
        intent.putExtra(EXTRA_BIND_TYPE, type);
        intent.putExtra(EXTRA_THIRD_RES, thirdRes);
        intent.putExtra(EXTRA_LOWER_VER, lowerVersion);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_merge);
        simpleUser = getIntent().getParcelableExtra(EXTRA_SIMPLE_USER);
        thirdResult = (AuthResult) getIntent().getSerializableExtra(EXTRA_THIRD_RES);
        lowerVersion = getIntent().getBooleanExtra(EXTRA_LOWER_VER, false);
        // This check comes before setupViews and the event subscription because both, and
        // bindAccount, dereference simpleUser.
        if (simpleUser == null) {
            showToast("获取信息失败!");
            finish();
            return;
        }
        // A missing extra defaults to 0, which is TYPE_MOBILE.
        bindType = getIntent().getIntExtra(EXTRA_BIND_TYPE, 0);
        setupViews();
        subscribeToSyncEvents();
    }

    private void subscribeToSyncEvents() {
        // The subscription is registered through addDisposable, and it receives every object
        // posted on the bus, so only the two event types below are handled.
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                if (o instanceof SyncEvent) {
                    SyncEvent event = (SyncEvent) o;
                    // Only state 1 for the other account's id counts as a finished sync; any other
                    // SyncEvent, including one for a different user id, is treated as a failure
                    // and closes the dialog.
                    if (event.state == 1 && TextUtils.equals(event.userId, simpleUser.getUserId())) {
                        showToast("开始数据合并");
                        // The merge takes the other account's id first and the current user's id
                        // second, so data flows into the signed-in account.
                        SyncService.startMerge(getContext(), simpleUser.getUserId(), JZApp.getCurrentUserId());
                    } else {
                        dismissDialog();
                        showToast("数据更新失败！");
                    }
                } else if (o instanceof MergeDataEvent) {
                    // A successful merge completes the flow by binding with step "2"; bindAccount
                    // then dismisses the dialog once the request returns.
                    if (((MergeDataEvent) o).success) {
                        /*数据合并成功*/
                        bindAccount("2");
                    } else {
                        /*数据合并失败*/
                        showToast("数据合并失败, 请重试");
                        dismissDialog();
                    }
                }
            }
        }));
    }

    private void setupViews() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // For example, bindType 2 falls through both checks and gives "QQ", so the title reads
        // "绑定QQ号".
        String title;
        if (bindType == TYPE_MOBILE) {
            title = "手机";
        } else {
            if (bindType == TYPE_WECHAT) {
                title = "微信";
            } else {
                title = "QQ";
            }
        }
        setTitle("绑定" + title + "号");

        TextView titleText = (TextView) findViewById(R.id.tv_title);
        TextView typeText = (TextView) findViewById(R.id.tv_type);
        TextView tip1Text = (TextView) findViewById(R.id.tip1);
        TextView tip2Text = (TextView) findViewById(R.id.tip2);
        TextView oldName = (TextView) findViewById(R.id.old_name);
        TextView newName = (TextView) findViewById(R.id.new_name);
        titleText.setText("将要绑定的" + title + "号已注册过帐号，你想以哪种形式绑定？");
        typeText.setText("将要绑定的" + title + "号");

        // The current user's name falls back to the mobile number when the real name is null or
        // empty.
        String user1 = JZApp.getCurrentUser().getRealName();
        if (TextUtils.isEmpty(user1)) {
            user1 = JZApp.getCurrentUser().getMobileNo();
        }
        String user2 = simpleUser.getNickName();
        // The other user's nickname falls back only when it is null, so an empty nickname is shown
        // as an empty name.
        if (user2 == null) {
            user2 = simpleUser.getMobileNo();
        }
        tip1Text.setText("你的" + title + "号将可登陆当前帐号【" + user1 + "】，【" + user2 + "】中原来的数据会被清空。");
        tip2Text.setText("你的" + title + "号将可登录当前帐号【" + user1 + "】，两个帐号数据会合并。");

        // oldName shows the other account and newName the current one, matching the avatars loaded
        // below.
        oldName.setText(user2);
        newName.setText(user1);

        findViewById(R.id.btn_next).setOnClickListener(this);
        TextView mergeBtn = (TextView) findViewById(R.id.btn_merge);
        mergeBtn.setBackgroundDrawable(AppUtils.getRoundedBorderDrawable(this, R.color.skin_color_text_third, 6, 1.0f));
        mergeBtn.setOnClickListener(this);

        loadAvatars();
    }

    /**
     * Loads two circle-cropped avatars through separate pipelines; each request is tagged with the
     * activity class, so onDestroy can cancel both with one cancelTag call.
     */
    private void loadAvatars() {

        final JZImageView oldHead = (JZImageView) findViewById(R.id.iv_old_head);
        final JZImageView newHead = (JZImageView) findViewById(R.id.iv_new_head);
        final String url1 = AppUtils.toImageUrl(simpleUser.getIcon());

        // The placeholder stays in place if the avatar load fails, because the error handlers
        // only log the failure.
        oldHead.setImageResource(R.drawable.ic_touxiang);

        addDisposable(Observable.create(new ObservableOnSubscribe<Bitmap>() {
            @Override
            public void subscribe(final ObservableEmitter<Bitmap> e) throws Exception {
                try {
                    // Picasso's get() blocks until the bitmap is ready and throws IOException on
                    // failure; that exception is passed to onError, where the error consumer only
                    // logs it.
                    final Bitmap bitmap = Picasso.with(getApplicationContext())
                            .load(Uri.parse(url1))
                            .transform(new ImageTransforms.CircleTransform())
                            .tag(getClass()).get();
                    e.onNext(bitmap);
                    e.onComplete();

                } catch (IOException ex) {
                    e.onError(ex);
                }
            }
        }).compose(JZApp.workerIOThreadChange()).subscribe(new Consumer() {
            @Override
            public void accept(Object o) throws Exception {
                onLoaded((Bitmap) o);
            }

            public void onLoaded(Bitmap bitmap) throws Exception {
                oldHead.setImageBitmap(bitmap);
                oldHead.setStroke(ContextCompat.getColor(getApplicationContext(), R.color.headline));
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable t) throws Exception {
                log.d("load old avatar failed ", t);
            }
        }));

        // Same pipeline for the signed-in user's avatar; unlike oldHead, newHead gets no
        // placeholder here, so it keeps whatever the layout sets.
        final String url2 = AppUtils.toImageUrl(JZApp.getCurrentUser().getIcon());
        addDisposable(Observable.create(new ObservableOnSubscribe<Bitmap>() {
            @Override
            public void subscribe(final ObservableEmitter<Bitmap> e) throws Exception {
                try {
                    final Bitmap bitmap = Picasso.with(getApplicationContext())
                            .load(Uri.parse(url2))
                            .transform(new ImageTransforms.CircleTransform())
                            .tag(getClass()).get();
                    e.onNext(bitmap);
                    e.onComplete();

                } catch (IOException ex) {
                    e.onError(ex);
                }
            }
        }).compose(JZApp.workerIOThreadChange()).subscribe(new Consumer() {
            @Override
            public void accept(Object o) throws Exception {
                onLoaded((Bitmap) o);
            }

            public void onLoaded(Bitmap bitmap) throws Exception {
                newHead.setImageBitmap(bitmap);
                newHead.setStroke(ContextCompat.getColor(getApplicationContext(), R.color.headline));
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable t) throws Exception {
                log.d("load new avatar failed ", t);
            }
        }));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Binds without merging, using step "1".
            case R.id.btn_next:
                bindAccount("1"); // 只绑定
                break;
            case R.id.btn_merge:
                // 合并
                if (lowerVersion) {
                    showToast("将要绑定账号需登录新版软件后才可合并!");
                    return;
                }
                fetchUserAndSync();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Uses the same getClass() tag as loadAvatars, so pending avatar requests stop when the
        // screen goes away.
        Picasso.with(this).cancelTag(getClass());
    }

    /**
     * 更新本地用户数据
     */
    private void fetchUserAndSync() {
        showDialog();
        // Loads the other account as a User and starts a sync for it; completion does not come
        // back here but arrives later as a SyncEvent handled in subscribeToSyncEvents.
        DataManager.getInstance().getUserService().getUser(this, simpleUser.getUserId()).compose(JZApp.workerSThreadChange()).subscribe(new Consumer() {
            @Override
            public void accept(Object o) throws Exception {
                onUserLoaded((User) o);
            }

            public void onUserLoaded(User user) throws Exception {
                SyncService.startSync(getContext(), user.getUserId());
            }
        }, new Consumer() {
            @Override
            public void accept(Object o) throws Exception {
                onError((Throwable) o);
            }

            public void onError(Throwable e1) throws Exception {
                // On failure only the dialog is closed; no toast is shown.
                dismissDialog();
            }
        });

    }

    private void bindAccount(final String step) {
        // unionId starts as the other account's nickname; mobile binding sends the mobile number
        // as name, while WeChat and QQ binding leave name null and replace unionId with the auth
        // result's nickname when an auth result is present.
        String uid = null, name = null, token = null, type = null, unionId = simpleUser.getNickName(), email = null;
        if (bindType == TYPE_MOBILE) {
            type = "mobile";
            name = simpleUser.getMobileNo();
        } else {
            if (bindType == TYPE_WECHAT) {
                type = "wechat";
            } else {
                type = "qq";
            }

            if (thirdResult != null) {
                uid = thirdResult.uid;
                token = thirdResult.token;
                unionId = thirdResult.nickName;
                email = thirdResult.email;
            }
        }

        // step tells the server which path was taken: "1" from the bind button, "2" after a
        // completed merge.
        JZApp.getJzNetApi().bindMergeAccount(JZApp.getCurrentUserId(), name, uid, token, type, unionId, email, step)
                .compose(JZApp.workerSIOThreadChange()).subscribe(new SingleObserver() {
            @Override
            public void onSuccess(Object o) {
                onResult((NetResponse<BindAccountData>) o);
            }

            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable d) {
                // The disposable is registered so the request is tied to the activity, and the
                // dialog is shown as soon as the request starts.
                addDisposable(d);
                showDialog();
            }

            @Override
            public void onError(Throwable e1) {
                dismissDialog();
                showToast("绑定出错了!,请重试");
                log.d("bindMergeAccount failed ", e1);
            }

            public void onResult(NetResponse<BindAccountData> result) {
                dismissDialog();
                // On success, shared books returned by the server are stored locally when the list
                // is non-empty, and then the account screen is opened.
                if (result.isResultOk()) {
                    showToast("绑定成功");
                    BindAccountData r = result.getResult();
                    List<ShareBooks> shareBooks = r.getShareBooks();
                    if (shareBooks != null && shareBooks.size() > 0) {
                        generateShareBooks(shareBooks);
                    }
                    startActivity(new Intent(getContext(), UserAccountActivity.class));
                } else {
                    // A failed step "2" bind shows a fixed retry message; a failed step "1" bind
                    // shows the server's description.
                    if ("2".equals(step)) {
                        showToast("绑定服务失败,请重试");
                    } else {
                        showToast(result.getDesc());
                    }
                    log.d("bindMergeAccount err code = " + result.getCode());
                }
            }
        });
    }

    /**
     * 生成分享账本
     */
    private void generateShareBooks(List<ShareBooks> shareBooks) {
        // Saves the returned shared books under the signed-in user's id; the saved count is
        // ignored and errors are only logged, so a save failure does not affect the bind result
        // already shown.
        DataManager.getInstance().getShareBooksService().saveShareBooks(getContext(), JZApp.getCurrentUserId(), shareBooks)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onSaved((Integer) o);
                    }

                    public void onSaved(Integer s) throws Exception {
                    }

                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onError((Throwable) o);
                    }

                    public void onError(Throwable e) throws Exception {
                        log.d("generateShareBooksDatas failed ", e);
                    }
                });
    }
}

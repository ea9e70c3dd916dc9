/*
 * Settings screen for the gesture lock. One switch turns the lock on or off, another chooses
 * whether the drawn path is shown, and a row opens LockPwdActivity to change the password.
 * refreshSettings rebuilds these controls from the current user's UserExtra on every resume and on
 * each LockPwdChangeEvent from the app bus. onCheckedChanged writes user changes into UserExtra
 * and saves them through DataManager. The lock counts as off when its state is 0 or when no lock
 * password is stored.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Switch;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;

import com.lormevio.accounting.R;
import com.lormevio.accounting.event.LockPwdChangeEvent;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.manager.DataManager;

import io.reactivex.functions.Consumer;
import io.reactivex.observers.DisposableSingleObserver;

public class GestureActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture);

        // Refreshes whenever a LockPwdChangeEvent is posted on the app event bus. Passing the
        // subscription to addSubscription hands it to BaseActivity.
        addSubscription(JZApp.getEBus().toObservable(LockPwdChangeEvent.class).subscribe(new Consumer<LockPwdChangeEvent>() {
            @Override
            public void accept(LockPwdChangeEvent event) {
                refreshSettings();
            }
        }));

    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshSettings();
    }

    /**
     * Runs on every resume and every event, re-setting the toolbar and the click listener each
     * time. Each switch's listener is removed before setChecked and reattached after, so showing
     * stored values does not call onCheckedChanged and save them straight back.
     */
    private void refreshSettings() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        findViewById(R.id.change_gesture_pwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(LockPwdActivity.getModifyPwdIntent((Context) GestureActivity.this));
            }
        });

        Switch gestureSwitch = (Switch) findViewById(R.id.lock_pwd_switch);
        gestureSwitch.setOnCheckedChangeListener(null);

        UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
        boolean isLockStateClosed = userExtra.getLockPwdState() == 0
                || TextUtils.isEmpty(userExtra.getLockPwd());

        if (isLockStateClosed) {
            findViewById(R.id.show_gesture_path_container).setVisibility(View.GONE);
            findViewById(R.id.change_gesture_pwd).setVisibility(View.GONE);
        } else {
            findViewById(R.id.show_gesture_path_container).setVisibility(View.VISIBLE);
            findViewById(R.id.change_gesture_pwd).setVisibility(View.VISIBLE);
        }
        // The switch is on only when the state is nonzero and a password exists.
        gestureSwitch.setChecked(!isLockStateClosed);
        gestureSwitch.setOnCheckedChangeListener(this);

        Switch showPath = (Switch) findViewById(R.id.show_gesture_path);
        showPath.setOnCheckedChangeListener(null);
        showPath.setChecked(userExtra.getLockPwdShowPath() == 1, false);
        showPath.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
        switch (buttonView.getId()) {
            case R.id.lock_pwd_switch:
                // With no stored password the switch cannot turn on. It is reset to off and the
                // user is sent to set a password first. The event listener then refreshes the
                // switch. The listener is detached around the reset, so the reset does not call
                // this method again.
                if (TextUtils.isEmpty(userExtra.getLockPwd())) {
                    buttonView.setOnCheckedChangeListener(null);
                    buttonView.setChecked(false);
                    buttonView.setOnCheckedChangeListener(this);
                    startActivity(LockPwdActivity.getSetPwdIntent((Context) this));
                } else {
                    if (!isChecked) {
                        findViewById(R.id.show_gesture_path_container).setVisibility(View.GONE);
                        findViewById(R.id.change_gesture_pwd).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.show_gesture_path_container).setVisibility(View.VISIBLE);
                        findViewById(R.id.change_gesture_pwd).setVisibility(View.VISIBLE);
                    }
                    userExtra.setLockPwdState(isChecked ? 1 : 0);
                    saveUserExtra(userExtra);
                }
                break;
            case R.id.show_gesture_path:
                userExtra.setLockPwdShowPath(isChecked ? 1 : 0);
                saveUserExtra(userExtra);
                break;
        }
    }

    /**
     * Subscribes on JZApp's network scheduler. Both callbacks are empty, so neither the result nor
     * an error changes the screen.
     */
    private void saveUserExtra(UserExtra userExtra) {
        DataManager.getInstance().getUserExtraService()
                .updateUserExtra(getApplicationContext(), userExtra)
                .subscribeOn(JZApp.getNetworkScheduler())
                .subscribe(new DisposableSingleObserver<Integer>() {
                    @Override
                    public void onSuccess(Integer integer) {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                });
    }
}

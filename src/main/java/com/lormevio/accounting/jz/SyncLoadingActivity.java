/*
 * Shows a full-window loading screen that closes itself once the settings stream reports a user,
 * or else after a fixed wait. pollElapsed counts seconds from the start and shares that count
 * through elapsedSeconds with finishAfterMinWait. finishAfterMinWait delays closing so the screen
 * stays up for about two seconds in total. Back presses and outside touches do not close it.
 */
package com.lormevio.accounting.jz;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.Observable;

import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.WindowManager;

import com.lormevio.accounting.R;
import com.lormevio.accounting.model.UserEntry;
import com.lormevio.accounting.model.UserItem;
import com.lormevio.accounting.sync.SyncService;

import java.util.concurrent.TimeUnit;

public class SyncLoadingActivity extends BaseActivity {

    /**
     * Whole seconds since onCreate, written by the ticking timer.
     */
    private int elapsedSeconds;
    /**
     * After this many ticks the screen closes whether or not the stream has reported anything.
     */
    private int maxWaitSeconds = 8;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        // Sizes the window to the visible display frame and pins it to the top.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        layoutParams.width = rect.width();
        layoutParams.height = rect.height();
        layoutParams.gravity = Gravity.TOP;
        getWindow().setAttributes(layoutParams);
        setFinishOnTouchOutside(false);
        pollElapsed();
        addDisposable(JZApp.getSettings().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                if (o instanceof UserEntry) {
                    finishAfterMinWait();
                } else if (o instanceof UserItem) {
                    finishAfterMinWait();
                    UserItem userItem = (UserItem) o;
                    showToast(userItem.label);
                }
            }
        }));
    }

    // Keeps the loading screen visible for at least two seconds in total.
    private void finishAfterMinWait() {
        // With elapsedSeconds at 0 the timer waits 2 seconds; at 2 or more it waits 0 and finishes
        // on the next main-thread turn.
        addDisposable(Observable.timer(2 - elapsedSeconds >= 0 ? 2 - elapsedSeconds : 0, TimeUnit.SECONDS,
                JZApp.getNetworkScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) {
                        overridePendingTransition(R.anim.hold, R.anim.fade_out);
                        finish();
                    }
                }));
    }

    private void pollElapsed() {
        // The first tick arrives at once with value 0 and then one per second, so the tick at
        // eight seconds reaches maxWaitSeconds.
        addDisposable(Observable.interval(0, 1, TimeUnit.SECONDS, JZApp.getNetworkScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) {
                        elapsedSeconds = aLong.intValue();
                        if (elapsedSeconds >= maxWaitSeconds) {
                            // RESULT_OK is set only while a syncing user id is still recorded;
                            // otherwise the caller gets the default result.
                            if (!TextUtils.isEmpty(SyncService.getSyncingUserId())) {
                                setResult(RESULT_OK);
                            }
                            overridePendingTransition(R.anim.hold, R.anim.fade_out);
                            finish();
                        }
                    }
                }));
    }

    /**
     * Left empty so the back button cannot dismiss the screen.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected boolean usesSkinBackground() {
        return false;
    }

    @Override
    protected boolean hasSkinToolbar() {
        return false;
    }
}

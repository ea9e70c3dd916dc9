/*
 * Exercises the gesture lock: setting it from 设置, being asked for it when StartActivity starts
 * again, and refusing a mismatched confirmation. draw turns dot indices into touch events on the
 * lock view, giving it a 600×600 layout when it has not been laid out yet. The same helper
 * therefore serves the setup and the verify screens. Whether a pattern was saved is read from the
 * user's UserExtra row through DBHelper.
 */
package com.lormevio.accounting.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.jz.GestureActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LockPwdActivity;
import com.lormevio.accounting.jz.LoginsActivity;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.SetupMoreActivity;
import com.lormevio.accounting.jz.StartActivity;
import com.lormevio.accounting.db.DBHelper;

import org.junit.Test;

public class GestureLockTest extends AccountFlows {

    /** Draws through the given dots (0..8, row by row) on the lock view. */
    static void draw(LockPwdActivity activity, int... dots) {
        View v = activity.findViewById(R.id.lock_pwd);
        // An unlaid view has width 0, which would put every dot at the corner, so it is measured
        // and laid out at 600×600 first.
        if (v.getWidth() == 0) {
            v.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
            v.layout(0, 0, 600, 600);
        }
        // Dots sit in a square of the shorter side, centred in the view. For 600×600 the cell is
        // 200, and dot 5 (row 1, column 2) lands at x = 200×2.5 = 500, y = 200×1.5 = 300.
        float side = Math.min(v.getWidth(), v.getHeight());
        float cell = side / 3;
        float left = (v.getWidth() - side) / 2f;
        float top = (v.getHeight() - side) / 2f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            float x = left + cell * (dots[i] % 3 + 0.5f);
            float y = top + cell * (dots[i] / 3 + 0.5f);
            // DOWN at the first dot, MOVE through the rest, then UP at the last point; all events
            // share one timestamp.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
            if (i == dots.length - 1) {
                v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        idle();
    }

    /** 设置 → 手势密码 switch → draw twice: the lock is stored; the next start asks for it; five wrong tries log out. */
    @Test
    public void setLockThenAskedAtStartAndLoggedOutAfterFiveWrong() throws Exception {
        MainActivity main = launchToMain();
        String userId = loginAs(main, "13700000001", "abc123");
        SetupMoreActivity settings = openSettings(main);
        click(settings, R.id.setup_gesture);
        GestureActivity gesture = startNext(GestureActivity.class);
        click(gesture, R.id.lock_pwd_switch);
        LockPwdActivity setup = startNext(LockPwdActivity.class);
        // The pattern is drawn twice, first to enter it and then to confirm it.
        draw(setup, 0, 1, 2, 5);
        draw(setup, 0, 1, 2, 5);
        UserExtra stored = DBHelper.getInstance(app()).getUserExtraDao().queryForId(userId);
        assertTrue(stored.hasGesturePwd());
        shadowOf(app()).clearNextStartedActivities();

        // Starting StartActivity again with a stored lock leads to LockPwdActivity rather than
        // straight to MainActivity.
        start(StartActivity.class, new Intent(Intent.ACTION_MAIN).setClassName(app(), StartActivity.class.getName()));
        runStartedServices();
        idleFor(2300);
        LockPwdActivity verify = startNext(LockPwdActivity.class);
        // Four wrong drawings leave the user registered; the fifth starts LoginsActivity and logs
        // out.
        for (int i = 0; i < 4; i++) {
            draw(verify, 0, 3, 6);
        }
        assertTrue(JZApp.getCurrentUser().isUserRegistered());
        draw(verify, 0, 3, 6);
        assertEquals(LoginsActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        // Started services run before the user is checked, so the logout is complete by then.
        runStartedServices();
        assertFalse(JZApp.getCurrentUser().isUserRegistered());
    }

    /** While setting, a second drawing that differs is refused and nothing is stored. */
    @Test
    public void mismatchedConfirmationIsNotStored() throws Exception {
        launchToMain();
        // createSetupIntent opens the setup screen directly, for the guest, without going through
        // settings.
        LockPwdActivity setup = start(LockPwdActivity.class, LockPwdActivity.createSetupIntent(app()));
        draw(setup, 0, 1, 2, 5);
        draw(setup, 0, 4, 8);
        assertFalse(setup.isFinishing());
        assertFalse(DBHelper.getInstance(app()).getUserExtraDao().queryForId(JZApp.getCurrentUserId()).hasGesturePwd());
    }
}

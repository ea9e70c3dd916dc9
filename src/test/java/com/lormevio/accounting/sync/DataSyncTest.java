package com.lormevio.accounting.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.DataSyncActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.ImageUtils;
import com.lormevio.accounting.util.Utility2;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class DataSyncTest extends SyncTestSupport {

    private DataSyncActivity openDataSync() {
        return open(openSetup(), R.id.setup_sync, DataSyncActivity.class);
    }

    /** Stores an expense with the photo name.webp (thumbnail name-thumb.webp), as the add screen does. */
    private static void storeExpenseWithPhoto(String name) throws Exception {
        UserCharge charge = storeExpense(1, name);
        charge.setImgUrl(name + ".webp");
        charge.setImgThumbUrl(name + "-thumb.webp");
        charge.setMemberCharges(DBHelper.getInstance(app()).getMemberChargeDao().queryForEq("ichargeid", charge.getChargeId()));
        DaoManager2.getInstance().getLedgerDao().createChargeSync(app(), charge, false).blockingGet();
    }

    /** 设置 → 数据同步: upload pushes a new record to the backend; after it is lost locally, re-pull brings it back. */
    @Test
    public void uploadThenRepullRestoresRecord() throws Exception {
        launchToMain();
        String userId = loginAs("13900000021", "abc123");
        UserCharge charge = storeExpense(12.5, "手动同步");
        DataSyncActivity sync = openDataSync();

        click(sync, R.id.sync_upload);
        runStartedServices();
        assertTrue("not uploaded", serverHasRow("bk_user_charge", userId, charge.getChargeId()));

        DeleteBuilder<UserCharge, String> wipe = DBHelper.getInstance(app()).getUserChargeDao().deleteBuilder();
        wipe.where().eq("cuserid", userId);
        wipe.delete();
        click(sync, R.id.sync_pull);
        clickDialogButton(R.id.btn_negative); // 立即拉取
        runStartedServices();
        assertEquals("数据更新成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, chargesWithMemo(userId, "手动同步").size());
    }

    /** Wi-Fi only: an edit's delayed sync uploads nothing on a mobile network, and uploads once Wi-Fi is on. */
    @Test
    public void wifiOnlySyncWaitsForWifi() throws Exception {
        launchToMain();
        String userId = loginAs("13900000022", "abc123");
        DataSyncActivity sync = openDataSync();
        assertEquals(View.VISIBLE, sync.findViewById(R.id.check_all_net).getVisibility());
        click(sync, R.id.sync_on_wifi);
        assertEquals(View.VISIBLE, sync.findViewById(R.id.check_wifi).getVisibility());
        assertEquals("false", Utility2.getString(app(), "SP_KEY_SYNC_ALL_NET"));

        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        UserCharge charge = storeExpense(3, "仅WIFI");
        JZApp.scheduleSync();
        idleFor(5000);
        runStartedServices();
        assertFalse(serverHasRow("bk_user_charge", userId, charge.getChargeId()));

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        JZApp.scheduleSync();
        idleFor(5000);
        runStartedServices();
        assertTrue(serverHasRow("bk_user_charge", userId, charge.getChargeId()));
    }

    /** 上传日志 → 仍然上传: the log (the database) is sent to the backend and success is shown. */
    @Test
    public void uploadLogSendsLog() {
        launchToMain();
        DataSyncActivity sync = openDataSync();
        click(sync, R.id.upload_log);
        clickDialogButton(R.id.btn_negative); // 仍然上传
        runStartedServices();
        assertEquals("上传成功！", ShadowToast.getTextOfLatestToast());
    }

    /** Re-pull needs a logged-in account: a guest is told to log in and no pull starts. */
    @Test
    public void repullRefusedForGuest() {
        launchToMain();
        DataSyncActivity sync = openDataSync();
        click(sync, R.id.sync_pull);
        assertEquals("登录后才可同步数据哦", ShadowToast.getTextOfLatestToast());
    }

    /** 设置 → 退出登录: the device goes back to its not-logged-in user and the login is forgotten. */
    @Test
    public void logoutReturnsToGuest() {
        launchToMain();
        String guestId = JZApp.getCurrentUser().getUserId();
        loginAs("13900000023", "abc123");
        com.lormevio.accounting.jz.SetupMoreActivity setup = openSetup();
        click(setup, R.id.btn_logout);
        clickDialogButton(R.id.btn_positive); // 退出
        runStartedServices();
        assertFalse(JZApp.getCurrentUser().isUserRegistered());
        assertEquals(guestId, JZApp.getCurrentUser().getUserId());
        assertEquals(null, Utility2.getString(app(), "accessToken"));
        assertTrue(setup.isFinishing());
    }

    /** Login hands the main screen over while the sync runs: the wait screen shows and closes after its longest wait. */
    @Test
    public void syncWaitScreenShownDuringLoginSync() throws Exception {
        launchToMain();
        String hashed = Utility2.computeHash("abc123" + SALT, false);
        server.registerAccount("13900000024", hashed);
        com.lormevio.accounting.jz.AccountAuthHelper.loginWithPassword(main, hashed, "13900000024", false, false);
        idle();
        android.content.Intent toMain = null;
        for (android.content.Intent i = shadowOf(app()).getNextStartedActivity(); i != null; i = shadowOf(app()).getNextStartedActivity()) {
            if (com.lormevio.accounting.jz.MainActivity.class.getName().equals(i.getComponent().getClassName())) toMain = i;
        }
        final android.content.Intent handOver = toMain;
        final boolean[] handed = {false};
        io.reactivex.disposables.Disposable d = JZApp.getSettings().toObservable().subscribe(o -> {
            if (o instanceof com.lormevio.accounting.model.UserChoice && !handed[0]) {
                handed[0] = true;
                org.robolectric.Robolectric.buildActivity(com.lormevio.accounting.jz.MainActivity.class, handOver).setup();
            }
        });
        runStartedServices();
        d.dispose();
        assertTrue(handed[0]);

        io.reactivex.schedulers.TestScheduler clock = new io.reactivex.schedulers.TestScheduler();
        java.lang.reflect.Field f = JZApp.class.getDeclaredField("networkScheduler");
        f.setAccessible(true);
        f.set(null, clock);
        com.lormevio.accounting.jz.SyncLoadingActivity wait = null;
        for (android.content.Intent i = shadowOf(app()).getNextStartedActivity(); i != null; i = shadowOf(app()).getNextStartedActivity()) {
            if (com.lormevio.accounting.jz.SyncLoadingActivity.class.getName().equals(i.getComponent().getClassName())) {
                wait = start(com.lormevio.accounting.jz.SyncLoadingActivity.class, i);
            }
        }
        org.junit.Assert.assertNotNull("no wait screen", wait);
        clock.advanceTimeBy(7, java.util.concurrent.TimeUnit.SECONDS);
        idle();
        assertFalse(wait.isFinishing());
        clock.advanceTimeBy(1, java.util.concurrent.TimeUnit.SECONDS);
        idle();
        assertTrue(wait.isFinishing());
    }

    /** Upload sends the records' photos: one whose files are gone fails without an unhandled error that would end the pass. */
    @Test
    public void missingPhotoFailsWithoutError() throws Exception {
        launchToMain();
        loginAs("13900000025", "abc123");
        storeExpenseWithPhoto("gone");
        List<Throwable> errors = new ArrayList<>();
        RxJavaPlugins.setErrorHandler(errors::add);
        click(openDataSync(), R.id.sync_upload);
        runStartedServices();
        assertEquals("[]", errors.toString());
    }

    /** Upload first converts the records' photos to .webp: a photo that cannot be decoded is kept and no empty .webp is written. */
    @Test
    public void undecodablePhotoLeavesNoEmptyWebp() throws Exception {
        launchToMain();
        loginAs("13900000026", "abc123");
        storeExpenseWithPhoto("bad");
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: no bitmap from bytes that are no image
        File dir = ImageUtils.getImageDir(app());
        Files.write(new File(dir, "bad.jpg").toPath(), "not an image".getBytes());
        click(openDataSync(), R.id.sync_upload);
        runStartedServices();
        assertTrue(new File(dir, "bad.jpg").exists());
        assertFalse(new File(dir, "bad.webp").exists());
    }
}

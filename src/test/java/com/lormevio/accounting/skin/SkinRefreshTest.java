/*
 * Checks the two ways an already downloaded skin is refreshed. The first is at start, when the
 * stored skin version differs from the app's. The second is shortly after the main screen opens on
 * Wi-Fi. Each test writes an older build of the skin to the path the download code uses and serves
 * a newer build from the test server, then requires the file on disk to hold exactly the served
 * bytes. The Wi-Fi test swaps the app's static network scheduler through reflection, so the
 * delayed refresh really runs on a background thread.
 */
package com.lormevio.accounting.skin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lormevio.accounting.jz.DownloadService;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.SkinHelper;
import com.lormevio.accounting.jz.StartActivity;
import com.lormevio.accounting.util.Utility2;
import com.skin.loader.SkinManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.nio.file.Files;

public class SkinRefreshTest extends SkinFlows {

    /**
     * A skin downloaded by an older version of the app and in use: the next start drops the
     * downloaded skins, downloads the one in use again from the theme list and applies the new file.
     */
    @Test
    public void startAfterVersionChangeRedownloadsSkinInUse() throws Exception {
        // The server serves this build; the build written to disk below differs in one argument,
        // so an exact byte match proves the file was replaced.
        byte[] current = buildSkin("com.lormevio.skin.blue", 0xFF2255AA, 0xFF00AA55);
        String url = server.addTheme("海蓝", current, 0xFF2255AA);
        MainActivity main = launchToMain();
        openSkinList(main).finish();
        File skin = new File(SkinHelper.getSkinSaveDir(app()), DownloadService.buildFileName(url));
        Files.write(skin.toPath(), buildSkin("com.lormevio.skin.blue", 0xFF880000, 0xFF00AA55));
        SkinManager.getInstance().loadSkin(skin.getAbsolutePath(), null);
        await(() -> SkinManager.getInstance().isExternalSkin());
        // A stored version other than the app's current one makes the next start redownload the
        // skin in use.
        Utility2.saveString(app(), "SKIN_VERSION", "2.4.0");

        // Starting StartActivity again runs the start-up check; runStartedServices then executes
        // the download service it queued.
        start(StartActivity.class, new Intent(Intent.ACTION_MAIN).setClassName(app(), StartActivity.class.getName()));
        runStartedServices();
        // Applying the new file is asynchronous again, so the test waits for the external skin
        // before checking.
        await(() -> SkinManager.getInstance().isExternalSkin());

        assertArrayEquals(current, Files.readAllBytes(skin.toPath()));
        // The skin path is unchanged because the new file replaces the old one under the same
        // name.
        assertEquals(skin.getAbsolutePath(), SkinManager.getInstance().getSkinPath());
        // The start also stores the app's current version, which here is 2.5.0.
        assertEquals("2.5.0", Utility2.getString(app(), "SKIN_VERSION"));
    }

    /**
     * On Wi-Fi, two seconds after the main screen opens (on the app's worker, not the UI thread)
     * the skins already downloaded are fetched again, so an updated skin replaces the old file.
     */
    @Test
    public void mainOnWifiUpdatesDownloadedSkin() throws Exception {
        byte[] current = buildSkin("com.lormevio.skin.green", 0xFF227722, 0xFF00AA55);
        String url = server.addTheme("青草", current, 0xFF227722);
        File skin = new File(SkinHelper.getSkinSaveDir(app()), DownloadService.buildFileName(url));
        Files.write(skin.toPath(), buildSkin("com.lormevio.skin.green", 0xFF880000, 0xFF00AA55));
        // With the stored version already current, the start-up redownload does not apply, so only
        // the Wi-Fi refresh can replace the file.
        Utility2.saveString(app(), "SKIN_VERSION", "2.5.0");
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow connectivity manager reports a connected Wi-Fi network as the active one.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // networkScheduler is a static field of JZApp, which is why set is called with a null
        // target.
        Field scheduler = JZApp.class.getDeclaredField("networkScheduler");
        scheduler.setAccessible(true);
        scheduler.set(null, delayedOnWorker());

        launchToMain();
        // Polls up to 1500 times at 10 ms, about 15 seconds, until a download task is queued;
        // getPendingTasks may still return null before the first task exists.
        for (int i = 0; i < 1500 && (DownloadService.getPendingTasks() == null || DownloadService.getPendingTasks().isEmpty()); i++) {
            Thread.sleep(10);
        }
        Thread.sleep(300); // the worker starts the service right after queueing the task
        // Runs the queued download service on the test thread, so the file is rewritten before the
        // assert.
        runStartedServices();

        assertArrayEquals(current, Files.readAllBytes(skin.toPath()));
    }

    /** Work without a delay runs at once on the caller's thread; delayed work on a worker thread, as the app's pool does. */
    private static Scheduler delayedOnWorker() {
        // The single thread is a daemon, so a task still pending when the test ends does not keep
        // the JVM alive.
        final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "test-network-worker");
            t.setDaemon(true);
            return t;
        });
        return new Scheduler() {
            @Override
            public Worker createWorker() {
                // Trampoline runs undelayed work on the calling thread, queued behind any
                // trampoline work already running there.
                final Worker inline = Schedulers.trampoline().createWorker();
                return new Worker() {
                    @Override
                    public Disposable schedule(Runnable run, long delay, TimeUnit unit) {
                        // A zero or negative delay takes the inline path. A positive delay is
                        // scheduled on the executor thread, and the returned Disposable cancels
                        // that ScheduledFuture.
                        return delay <= 0 ? inline.schedule(run) : Disposables.fromFuture(worker.schedule(run, delay, unit));
                    }

                    @Override
                    public void dispose() {
                        // Disposing this Worker only disposes the inline worker; tasks already
                        // handed to the executor keep their own futures.
                        inline.dispose();
                    }

                    @Override
                    public boolean isDisposed() {
                        return inline.isDisposed();
                    }
                };
            }
        };
    }
}

/*
 * Checks what the main screen's startup services do with what the test server publishes. A newer
 * release opens the update notice, where a force flag hides the later button and stores
 * forceUpdate so the main screen blocks with a dialog. The start picture downloads to a file whose
 * path is kept in preferences. A patch for the running version is downloaded and handed to Tinker.
 */
package com.lormevio.accounting.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;

import com.lormevio.accounting.AppTestBase;
import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.DownloadService;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.NotifyUpdateApkActivity;
import com.lormevio.accounting.tinker.app.BaseBuildInfo;
import com.lormevio.accounting.util.Utility2;
import com.tencent.tinker.lib.tinker.TinkerInstaller;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** The update check that the main screen starts, the start picture it downloads, the patch check. */
public class UpdateTest extends AppTestBase {

    private static MainActivity launchToMain() {
        // Launching only starts the services; running them is what makes the update check, the
        // picture download and the patch check happen before the asserts.
        MainActivity main = launchToMainScreen();
        runStartedServices();
        return main;
    }

    @Test
    public void newerVersionOpensTheNotice() {
        // The "0" flag leaves the notice dismissable, so the later button is shown and closes it.
        server.publishRelease("3.0.0", "0", "新增预算提醒", new byte[]{1, 2, 3});
        launchToMain();
        NotifyUpdateApkActivity notice = startNext(NotifyUpdateApkActivity.class);
        assertTrue(visibleTexts(notice.getWindow().getDecorView()).contains("发现新版本 V3.0.0"));
        assertEquals(View.VISIBLE, notice.findViewById(R.id.btn_later).getVisibility());
        click(notice, R.id.btn_later);
        assertTrue(notice.isFinishing());
    }

    @Test
    public void forcedUpdateCannotBeDismissedAndBlocksTheMainScreen() {
        // With the "1" flag the later button is gone and forceUpdate is saved in preferences, and
        // the main screen reads that flag the next time it starts.
        server.publishRelease("3.1.0", "1", "必须更新", new byte[]{1});
        launchToMain();
        NotifyUpdateApkActivity notice = startNext(NotifyUpdateApkActivity.class);
        assertEquals(View.GONE, notice.findViewById(R.id.btn_later).getVisibility());
        assertTrue(Utility2.getBoolean(app(), "forceUpdate", false));
        // the next time the main screen shows, it asks for the update
        start(MainActivity.class);
        // The dialog is the one the restarted main screen shows; it carries the release note text.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(visibleTexts(dialog.getWindow().getDecorView()).contains("必须更新"));
    }

    @Test
    public void sameVersionOpensNothing() {
        // A release whose version the test treats as the app's own starts nothing and sets no
        // forceUpdate, even with the force flag at "1".
        server.publishRelease("2.8.2", "1", "当前版本", new byte[]{1});
        launchToMain();
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertTrue(!Utility2.getBoolean(app(), "forceUpdate", false));
    }

    @Test
    public void startPictureIsDownloadedThroughTheQueue() throws Exception {
        byte[] picture = "start-picture".getBytes("UTF-8");
        server.setStartImage(picture);
        launchToMain();
        // The downloaded picture's location is kept under SP_START_BG1, and the file must hold
        // exactly the bytes the server served.
        String path = Utility2.getString(app(), "SP_START_BG1");
        assertTrue(path, new File(path).isFile());
        assertArrayEquals(picture, Files.readAllBytes(new File(path).toPath()));
        assertTrue(Utility2.getInt(app(), "SP_START_VERSION", 0) > 1000);
    }

    @Test
    public void patchCheckDownloadsOnlyAPublishedPatchAndHandsItToTinker() throws Exception {
        // Taken before anything runs: with no patch published, a launch must leave Tinker's last
        // result unchanged.
        String lastPatch = TinkerInstaller.getLastResult();
        launchToMain();
        assertEquals(lastPatch, TinkerInstaller.getLastResult());

        byte[] patch = "patch-file".getBytes("UTF-8");
        String path = server.publishPatch(BaseBuildInfo.versionName, patch);
        launchToMain();
        // The local file name is derived from the full download URL by
        // DownloadService.buildFileName and placed in the app's files directory.
        File file = new File(app().getFilesDir(), DownloadService.buildFileName(server.getUrl() + path));
        assertArrayEquals(patch, Files.readAllBytes(file.toPath()));
        // Tinker's last result must name the downloaded file's absolute path, which proves the
        // downloaded file is the one handed to it.
        assertTrue(TinkerInstaller.getLastResult(), TinkerInstaller.getLastResult().contains(file.getAbsolutePath()));
    }
}

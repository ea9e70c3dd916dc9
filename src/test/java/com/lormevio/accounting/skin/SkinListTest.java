/*
 * Exercises the theme list and theme page: a skin built with background colour BG and tab colour
 * TAB is put on the test server, the list is opened from the main screen, and each test checks a
 * different part of the download flow. downloadAndApplyTheme downloads and applies the theme,
 * waits until the skin manager reports an external skin and the page has finished, and then reads
 * colours from the main screen and from a settings toolbar reached through openSettings. The other
 * tests cover the refusal without a network and the progress bar's redraw.
 */
package com.lormevio.accounting.skin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.DownloadService;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.SetupMoreActivity;
import com.lormevio.accounting.jz.SkinDetailActivity;
import com.lormevio.accounting.jz.SkinListActivity;
import com.lormevio.accounting.ui.CHProgressBar;
import com.skin.loader.SkinManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SkinListTest extends SkinFlows {

    /**
     * Opaque ARGB values built into the skin and later compared exactly against the toolbar
     * background and the tab text colour.
     */
    private static final int BG = 0xFF123456;
    private static final int TAB = 0xFF00AA55;

    /**
     * 更多 → 主题皮肤 lists the server's theme after 自定义背景 and 官方白; its page downloads it (on mobile data
     * after the warning) and applies it: the tabs and a screen's toolbar take its colours.
     */
    @Test
    public void downloadAndApplyTheme() throws Exception {
        server.addTheme("海蓝", buildSkin("com.lormevio.skin.blue", BG, TAB), BG);
        MainActivity main = launchToMain();
        SkinListActivity list = openSkinList(main);
        RecyclerView grid = (RecyclerView) list.findViewById(R.id.skin_lists);
        // Three rows means only the one server theme is listed, after the two built-in rows at
        // positions 0 and 1.
        assertEquals(3, grid.getAdapter().getItemCount());
        assertEquals("官方白", text(row(grid, 1), R.id.skin_name));
        View theme = row(grid, 2);
        assertEquals("海蓝", text(theme, R.id.skin_name));
        assertEquals("下载", text(theme, R.id.skin_status_btn));

        theme.performClick();
        idle();
        SkinDetailActivity detail = startNext(SkinDetailActivity.class);
        assertEquals("免费", text(detail.findViewById(R.id.rootView), R.id.skin_status));
        click(detail, R.id.skin_download);
        // Confirming the mobile-data warning lets the download go ahead; runStartedServices then
        // runs the queued service work.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
        runStartedServices();
        // await polls until the external skin is active and the page has closed, since applying
        // the skin finishes after the services have run.
        await(() -> SkinManager.getInstance().isExternalSkin() && detail.isFinishing());

        assertTrue(list.isFinishing());
        assertEquals(TAB, ((TextView) main.findViewById(R.id.accounting_text)).getCurrentTextColor());
        Toolbar toolbar = (Toolbar) openSettings(main).findViewById(R.id.toolbar);
        // The cast expects the skinned toolbar to have a plain colour background, compared with
        // BG.
        assertEquals(BG, ((ColorDrawable) toolbar.getBackground()).getColor());
    }

    /** Without a network a theme is not downloaded: the page says so and starts nothing. */
    @Test
    public void offlineDownloadIsRefused() throws Exception {
        server.addTheme("海蓝", buildSkin("com.lormevio.skin.blue", BG, TAB), BG);
        MainActivity main = launchToMain();
        SkinListActivity list = openSkinList(main);
        row((RecyclerView) list.findViewById(R.id.skin_lists), 2).performClick();
        idle();
        SkinDetailActivity detail = startNext(SkinDetailActivity.class);
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is removed only after the page has opened, so only the download click sees
        // no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(detail, R.id.skin_download);

        assertEquals("请检查网络连接...", ShadowToast.getTextOfLatestToast());
        // Either no task list or an empty one shows that no download was queued.
        assertTrue(DownloadService.getPendingTasks() == null || DownloadService.getPendingTasks().isEmpty());
        assertEquals("下载", text(detail.findViewById(R.id.rootView), R.id.skin_download));
    }

    /** The page's download bar that showed a fill and goes back to the spinner asks for a redraw, so the fill does not stay. */
    @Test
    public void progressBarRedrawsWhenBackToSpinner() throws Exception {
        server.addTheme("海蓝", buildSkin("com.lormevio.skin.blue", BG, TAB), BG);
        SkinListActivity list = openSkinList(launchToMain());
        row((RecyclerView) list.findViewById(R.id.skin_lists), 2).performClick();
        idle();
        CHProgressBar bar = (CHProgressBar) startNext(SkinDetailActivity.class).findViewById(R.id.skin_progress);
        bar.setVisibility(View.VISIBLE);
        bar.setIndeterminate(false);
        // A determinate bar at half fill is drawn once; drawing clears the view's dirty flag, so
        // isDirty afterwards can only be true if setIndeterminate invalidated it.
        bar.setProgress(0.5f);
        idle();
        bar.layout(0, 0, 300, 60);
        bar.draw(new Canvas(Bitmap.createBitmap(300, 60, Bitmap.Config.ARGB_8888)));
        bar.setIndeterminate(true);

        assertTrue(bar.isDirty());
    }

    static SetupMoreActivity openSettings(MainActivity main) {
        click(main, R.id.me_layout);
        // The settings entry belongs to the MineFragment shown after the me tab is clicked; if no
        // such fragment is found, nothing is clicked and startNext fails.
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof com.lormevio.accounting.jz.MineFragment) {
                f.getView().findViewById(R.id.mine_setting).performClick();
                idle();
            }
        }
        return startNext(SetupMoreActivity.class);
    }
}

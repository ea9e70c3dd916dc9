/*
 * Drives a downloaded skin's full delete path through the running app's screens, using helpers
 * from SkinFlows for launching, waiting and looking up rows. The skin file is written by hand to
 * the path the download code would use and then loaded. It is then removed through the manage
 * screen. After that, both the emptied manage list and the theme grid are checked for the return
 * to the built-in skin.
 */
package com.lormevio.accounting.skin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.DownloadService;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.SkinHelper;
import com.lormevio.accounting.jz.SkinListActivity;
import com.lormevio.accounting.jz.SkinManageActivity;
import com.skin.loader.SkinManager;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class SkinManageTest extends SkinFlows {

    /**
     * A downloaded skin in use: 主题皮肤 → 管理 → 删除 removes its file and goes back to the built-in skin;
     * the list shows it as not downloaded again and hides 管理.
     */
    @Test
    public void deleteDownloadedSkinInUse() throws Exception {
        // The same bytes are served by the test server and written to disk, so the file on disk
        // matches the theme entry the list shows.
        byte[] apk = buildSkin("com.lormevio.skin.blue", 0xFF123456, 0xFF00AA55);
        String url = server.addTheme("海蓝", apk, 0xFF123456);
        MainActivity main = launchToMain();
        // The name comes from DownloadService.buildFileName on the served URL, which lets the list
        // match the file to the theme; any other name would leave the theme looking not
        // downloaded.
        File skin = new File(SkinHelper.getSkinSaveDir(app()), DownloadService.buildFileName(url));
        Files.write(skin.toPath(), apk);
        // Loading runs asynchronously, so the test waits until the skin manager reports an
        // external skin before opening the list.
        SkinManager.getInstance().loadSkin(skin.getAbsolutePath(), null);
        await(() -> SkinManager.getInstance().isExternalSkin());

        SkinListActivity list = openSkinList(main);
        RecyclerView grid = (RecyclerView) list.findViewById(R.id.skin_lists);
        // Row 2 is where this theme sits in the grid; the status 使用中 shows the file was recognised
        // as the skin in use.
        assertEquals("使用中", text(row(grid, 2), R.id.skin_status));
        assertEquals(View.VISIBLE, list.findViewById(R.id.skin_manage).getVisibility());
        click(list, R.id.skin_manage);
        SkinManageActivity manage = startNext(SkinManageActivity.class);
        RecyclerView items = (RecyclerView) manage.findViewById(R.id.skin_items);
        View item = row(items, 0);
        assertEquals("海蓝", text(item, R.id.skin_name));
        assertEquals(View.VISIBLE, item.findViewById(R.id.label_current).getVisibility());
        item.findViewById(R.id.skin_delete).performClick();
        // idle() runs the delete's follow-up looper work before the checks below.
        idle();

        assertFalse(skin.exists());
        assertFalse(SkinManager.getInstance().isExternalSkin());
        // With its only item deleted, the manage list is empty and the screen finishes itself.
        assertEquals(0, items.getAdapter().getItemCount());
        assertTrue(manage.isFinishing());
        // The same grid row is read again after the delete to check that it now offers 下载 in place
        // of a status.
        View theme = row(grid, 2);
        assertEquals(View.VISIBLE, theme.findViewById(R.id.skin_status_btn).getVisibility());
        assertEquals("下载", text(theme, R.id.skin_status_btn));
        assertEquals(View.GONE, list.findViewById(R.id.skin_manage).getVisibility());
    }
}

/*
 * Holds the steps the skin tests share: launching to the main screen, opening the 主题皮肤 row of the
 * 更多 tab, taking a laid-out RecyclerView row, polling the main looper, and building a skin APK
 * with aapt. An @After method restores the default skin after each test in a subclass. buildSkin
 * returns the APK's bytes rather than a file, so callers can pass them on, as SkinListTest does
 * with server.addTheme.
 */
package com.lormevio.accounting.skin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.AppTestBase;
import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.MineFragment;
import com.lormevio.accounting.jz.SkinListActivity;

import org.junit.After;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Steps the skin tests share: launch, 更多 → 主题皮肤, skin packages built with aapt. */
abstract class SkinFlows extends AppTestBase {

    @After
    public void restoreSkin() {
        com.skin.core.SkinManager.getInstance().restoreDefaultSkin();
        idle();
    }

    /**
     * A static wrapper around launchToMainScreen that returns the screen instead of storing it.
     */
    static MainActivity launchToMain() {
        return launchToMainScreen();
    }

    /** 更多 tab → the 主题皮肤 row. */
    static SkinListActivity openSkinList(MainActivity main) {
        // Shows the More tab first, so the MineFragment's view exists before its list is read.
        click(main, R.id.me_layout);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MineFragment) {
                ListView list = (ListView) f.getView().findViewById(R.id.mine_menu_list);
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    View row = list.getAdapter().getView(i, null, list);
                    // Each row is built fresh from the adapter and matched by its visible name;
                    // the first match opens SkinListActivity.
                    if ("主题皮肤".equals(((TextView) row.findViewById(R.id.mine_menu_name)).getText().toString())) {
                        row.performClick();
                        idle();
                        return startNext(SkinListActivity.class);
                    }
                }
            }
        }
        // Reached when there is no MineFragment or no matching row.
        throw new AssertionError("no 主题皮肤 row in 更多");
    }

    /** The row at position of a grid or list, laid out on a phone-sized screen. */
    static View row(RecyclerView rv, int position) {
        // Measures exactly 1080 × 5000 px so many rows get holders; a position that does not fit
        // in 5000 px has no holder and fails the assertion.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 5000);
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder.itemView;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until done holds (skins load on their own thread), at most about 10 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 1000 times, sleeping 10 ms and running the looper each time, so about 10 s
        // plus the time the idles take. The condition is checked once more after the loop, so a
        // success on the last pass still counts.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        org.junit.Assert.assertTrue("timed out", done.getAsBoolean());
    }

    /** A skin package as the server hands out: package pkg, colours under the app's skin_* names. */
    static byte[] buildSkin(String pkg, int bg, int tabActive) throws IOException, InterruptedException {
        // Each call uses a new temp folder, so builds of different packages do not clash.
        File dir = Files.createTempDirectory("skin-src").toFile();
        File values = new File(dir, "res/values");
        values.mkdirs();
        write(new File(dir, "AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + pkg + "\"><application/></manifest>");
        // Writes two colours, bg under skin_color_bg_white and tabActive under
        // skin_color_home_tab_active, each as #AARRGGBB.
        write(new File(values, "colors.xml"), String.format("<resources><color name=\"skin_color_bg_white\">#%08X</color>"
                + "<color name=\"skin_color_home_tab_active\">#%08X</color></resources>", bg, tabActive));
        File out = new File(dir, "skin.apk");
        Process p = new ProcessBuilder("aapt", "package", "-f", "-M", new File(dir, "AndroidManifest.xml").getPath(),
                "-S", new File(dir, "res").getPath(), "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", out.getPath()).redirectErrorStream(true).start();
        // The output is read in full before waitFor; a non-zero exit fails the test with aapt's
        // log.
        String log = new String(p.getInputStream().readAllBytes());
        assertEquals("aapt: " + log, 0, p.waitFor());
        return Files.readAllBytes(out.toPath());
    }

    private static void write(File f, String text) throws IOException {
        try (FileWriter w = new FileWriter(f)) {
            w.write(text);
        }
    }
}

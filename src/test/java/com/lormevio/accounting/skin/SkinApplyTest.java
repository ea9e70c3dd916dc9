/*
 * Builds a skin APK with aapt in SkinHelper's skin folder and loads it through
 * com.skin.loader.SkinManager, waiting for the listener. It then checks that SuggestActivity's
 * toolbar and a DividerView added to its content take the skin's colours, and that
 * restoreDefaultSkin brings the white toolbar back. The @After method restores the default skin
 * even when an assertion fails, so the next test starts from the default skin. The skin colours
 * differ from the app's white, so each check can tell which skin is active.
 */
package com.lormevio.accounting.skin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;

import com.lormevio.accounting.AppTestBase;
import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.SkinHelper;
import com.lormevio.accounting.jz.SuggestActivity;
import com.lormevio.accounting.ui.DividerView;
import com.skin.loader.SkinManager;
import com.skin.loader.listener.SkinLoaderListener;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A downloaded skin (an APK of colours under the app's skin_* names, built here with aapt and put
 * where SkinHelper keeps skins) is applied the way the skin list does it; the open screen's
 * toolbar and skin-aware views take its colours, and the default skin gives the app's own back.
 */
public class SkinApplyTest extends AppTestBase {

    /**
     * Written into the skin as skin_color_bg_white; it differs from white 0xFFFFFFFF, so a change
     * is visible.
     */
    private static final int SKIN_BG = 0xFF123456;
    /**
     * Written into the skin as skin_color_divider and checked on the divider's rightColor.
     */
    private static final int SKIN_DIVIDER = 0xFF654321;

    @After
    public void restoreSkin() {
        com.skin.core.SkinManager.getInstance().restoreDefaultSkin();
        idle();
    }

    @Test
    public void appliedSkinRecoloursToolbarAndDivider() throws Exception {
        SuggestActivity activity = start(SuggestActivity.class);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // A DividerView is created and added here, so the skin update reaches a skin-aware view
        // besides the toolbar.
        DividerView divider = new DividerView(activity);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(divider);
        // Before any skin is loaded, the toolbar is white.
        assertEquals(0xFFFFFFFF, ((ColorDrawable) toolbar.getBackground()).getColor());

        File apk = buildSkin(new File(SkinHelper.getSkinSaveDir(activity), "blue.skin"));
        // Holds "ok" or "failed: " followed by the exception; null means the listener has not been
        // called yet.
        final AtomicReference<String> result = new AtomicReference<>();
        SkinManager.getInstance().loadSkin(apk.getAbsolutePath(), new SkinLoaderListener() {
            @Override
            public void onSuccess() {
                result.set("ok");
            }

            @Override
            public void onFailed(Exception e) {
                result.set("failed: " + e);
            }
        });
        // Runs the main looper up to 400 times until a callback sets result; if none comes, the
        // assertion below fails with null.
        for (int i = 0; i < 400 && result.get() == null; i++) {
            idle();
        }
        assertEquals("ok", result.get());
        assertTrue(SkinManager.getInstance().isExternalSkin());

        assertEquals(SKIN_BG, ((ColorDrawable) toolbar.getBackground()).getColor());
        // leftColor takes the background colour and rightColor the divider colour; both are read
        // by reflection as private int fields.
        assertEquals(SKIN_BG, intField(divider, "leftColor"));
        assertEquals(SKIN_DIVIDER, intField(divider, "rightColor"));

        // The default skin is also restored inside the test, to check that the toolbar returns to
        // white.
        com.skin.core.SkinManager.getInstance().restoreDefaultSkin();
        idle();
        assertEquals(0xFFFFFFFF, ((ColorDrawable) toolbar.getBackground()).getColor());
    }

    /** A skin package as the server hands out: its own package name, colours under the app's names. */
    private static File buildSkin(File out) throws IOException, InterruptedException {
        // The sources go into a skin-src folder beside out, and out is deleted first so aapt
        // writes a new file.
        File dir = new File(out.getParentFile(), "skin-src");
        File values = new File(dir, "res/values");
        values.mkdirs();
        write(new File(dir, "AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                        + " package=\"com.lormevio.skin.blue\"><application/></manifest>");
        // %08X prints each colour as eight hex digits in ARGB order, so 0xFF123456 becomes
        // #FF123456.
        write(new File(values, "colors.xml"), String.format(
                "<resources><color name=\"skin_color_bg_white\">#%08X</color>"
                        + "<color name=\"skin_color_divider\">#%08X</color></resources>", SKIN_BG, SKIN_DIVIDER));
        out.delete();
        // Runs aapt against the framework resources at a fixed path. Its output and errors are
        // merged and read in full before waitFor, and any non-zero exit fails the test with the
        // log.
        Process p = new ProcessBuilder("aapt", "package", "-f", "-M", new File(dir, "AndroidManifest.xml").getPath(),
                "-S", new File(dir, "res").getPath(), "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", out.getPath()).redirectErrorStream(true).start();
        String log = new String(p.getInputStream().readAllBytes());
        assertEquals("aapt: " + log, 0, p.waitFor());
        return out;
    }

    private static void write(File f, String text) throws IOException {
        try (FileWriter w = new FileWriter(f)) {
            w.write(text);
        }
    }

    /**
     * Looks only at fields declared by o's own class; a field of a superclass is not found and
     * getDeclaredField throws.
     */
    private static int intField(Object o, String name) throws ReflectiveOperationException {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(o);
    }
}

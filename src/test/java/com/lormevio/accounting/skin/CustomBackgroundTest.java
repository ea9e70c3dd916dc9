/*
 * Tests choosing a custom background. From the skin list, the first tile sends an intent back to
 * the open main screen, which then shows an image picker. pick taps the picker's add tile, answers
 * the album request with a file, and returns the next request the screen makes for a result: the
 * crop request for a picture, or null for a gif. The crop result is imitated by writing the
 * cropped bytes to the output file. The picture must then be stored in the files dir, its uri
 * saved in preferences, and used as the window background.
 */
package com.lormevio.accounting.skin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.SkinListActivity;
import com.lormevio.accounting.util.Utility2;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;

public class CustomBackgroundTest extends SkinFlows {

    /** The picker's add tile opens the album; the picked file comes back as the activity result. */
    private static ShadowActivity.IntentForResult pick(MainActivity main, RecyclerView selector, File picture) {
        // Position 0 of the selector is the add tile.
        row(selector, 0).performClick();
        idle();
        // The test expects request code 529 for the album request.
        ShadowActivity.IntentForResult album = nextForResult(main);
        assertEquals(529, album.requestCode);
        // The album answer carries a file uri for picture as its data.
        shadowOf(main).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idle();
        // Returns null when the screen asks for nothing more, as with the gif.
        return nextForResult(main);
    }

    /** The next screen started for a result (plain starts, recorded with request code -1, are passed over). */
    private static ShadowActivity.IntentForResult nextForResult(Activity activity) {
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        // Passes over entries with a negative request code, and returns null once none are left.
        while (next != null && next.requestCode < 0) {
            next = shadowOf(activity).getNextStartedActivityForResult();
        }
        return next;
    }

    /**
     * 主题皮肤 → 自定义背景 → add tile → album → crop: the picture is kept as custombg.jpg and becomes the
     * window background. A gif is refused.
     */
    @Test
    public void pictureFromAlbumBecomesBackground() throws Exception {
        MainActivity main = launchToMain();
        SkinListActivity list = openSkinList(main);
        row((RecyclerView) list.findViewById(R.id.skin_lists), 0).performClick();
        idle();
        // The skin list's first tile starts MainActivity again rather than opening another screen.
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // the main screen is the task's root (singleTask): the intent reaches the open one
        Method onNewIntent = Activity.class.getDeclaredMethod("onNewIntent", Intent.class);
        onNewIntent.setAccessible(true);
        onNewIntent.invoke(main, next);
        idle();
        MainActivity picker = main;
        assertEquals(View.VISIBLE, picker.findViewById(R.id.image_container).getVisibility());
        RecyclerView selector = (RecyclerView) picker.findViewById(R.id.image_selector);
        // The selector is expected to hold 5 items, with the add tile among them at position 0.
        assertEquals(5, selector.getAdapter().getItemCount());
        // Storage permissions are granted before picking, so no permission request interrupts the
        // flow.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        File gif = new File(app().getCacheDir(), "moving.gif");
        // Only a gif header is written under a .gif name; no full image is needed for the refusal
        // the test expects.
        Files.write(gif.toPath(), new byte[]{'G', 'I', 'F', '8', '9', 'a'});
        assertNull(pick(picker, selector, gif));
        assertEquals("背景不能选择gif图片哦", lastToast());

        File photo = new File(app().getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 48×80 JPEG is written, so the width of 48 checked at the end identifies this
            // picture.
            Bitmap.createBitmap(48, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ShadowActivity.IntentForResult crop = pick(picker, selector, photo);
        assertEquals(530, crop.requestCode);
        // the crop app writes its output where it was asked to
        byte[] cropped = Files.readAllBytes(photo.toPath());
        // The cropped bytes, which equal the photo's bytes, are placed as custombg_croped.jpg in
        // external storage.
        Files.write(new File(Environment.getExternalStorageDirectory(), "custombg_croped.jpg").toPath(), cropped);
        // An empty RESULT_OK intent is enough here, since the output is taken from the file.
        shadowOf(picker).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        idle();

        File target = new File(app().getFilesDir(), "custombg.jpg");
        // The kept custombg.jpg must match the cropped bytes exactly.
        assertArrayEquals(cropped, Files.readAllBytes(target.toPath()));
        assertEquals(Uri.fromFile(target).toString(), Utility2.getString(app(), "SP_CUSTOM_BG_URI"));
        Drawable background = picker.getWindow().getDecorView().getBackground();
        assertTrue(String.valueOf(background), background instanceof BitmapDrawable);
        assertEquals(48, ((BitmapDrawable) background).getBitmap().getWidth());
    }

    private static String lastToast() {
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }
}

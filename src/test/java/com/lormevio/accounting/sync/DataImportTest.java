package com.lormevio.accounting.sync;

import static org.junit.Assert.assertEquals;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.DataInportActivity;
import com.lormevio.accounting.util.Utility2;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class DataImportTest extends SyncTestSupport {

    /** The import guide (its jz:// link): tapping the address copies only the website's URL and says so. */
    @Test
    public void importGuideCopiesWebsiteAddress() {
        // buildJumpUri with null parameters makes a link with no extras; the main screen then
        // starts the guide as its next activity.
        launchToMainScreen(new Intent(Intent.ACTION_VIEW, Utility2.buildJumpUri(DataInportActivity.class, null)));
        DataInportActivity guide = startNext(DataInportActivity.class);
        click(guide, R.id.copy_address);

        // The copied text is read from the first item of the primary clip.
        ClipboardManager cm = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://ledger.example", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制成功，您可粘贴发送至QQ或微信，然后在电脑上打开链接即可。",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString());
    }
}

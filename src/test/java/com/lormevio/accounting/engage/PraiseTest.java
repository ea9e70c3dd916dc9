/*
 * Drives the 爱的鼓励 screen opened from the 更多 menu. The rate button starts a market link. 检查更新 asks
 * the test server twice, before and after a release is published. 关于我们 opens the about screen.
 */
package com.lormevio.accounting.engage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.AboutUsActivity;
import com.lormevio.accounting.jz.LovePraiseActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Its own class: publishing a release changes what every later start of the app shows. */
public class PraiseTest extends EngageSupport {

    /** 更多 -> 爱的鼓励: the rate link goes to the market, 检查更新 asks the server, 关于我们 opens. */
    @Test
    public void praiseScreenRatesChecksAndAbout() {
        LovePraiseActivity praise = openPraise();
        click(praise, R.id.five_star_comment);
        // Takes the intent the rate click started; its data must be the market details link.
        Intent market = shadowOf(app()).getNextStartedActivity();
        assertEquals("market://details?id=com.geren.jz", market.getDataString());

        click(praise, R.id.check_version);
        // With no release published, the check answers by toast only.
        assertEquals("您当前正在使用最新版本~", ShadowToast.getTextOfLatestToast());
        // After a 2.9.0 release with a one-byte package is published, the same button shows the
        // upgrade dialog instead of a toast.
        server.publishRelease("2.9.0", "0", "新版本", new byte[]{1});
        click(praise, R.id.check_version);
        assertEquals("您当前版本过低，请升级到最新版本体验更多功能吧~",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString());

        click(praise, R.id.about_us);
        startNext(AboutUsActivity.class);
    }

}
